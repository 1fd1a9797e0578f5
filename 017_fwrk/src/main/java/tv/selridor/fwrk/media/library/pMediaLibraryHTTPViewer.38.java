/*
 * Serves media-library pages and actions over HTTP. A device-view handler builds a per-user HTML
 * page from the theater view. A library handler takes the first path segment after its prefix as a
 * library name, finds that library in a static map and passes it the rest of the path. Action
 * classes carry out single operations, each behind checkAuth and, for most, checkAdminRole:
 * listing recent paths, adding files or URLs as import tasks, closing the viewer, proxying a
 * download and dumping configuration as JSON. The static maps and the static session handler are
 * shared by all handlers.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.util.pJSONBuilderUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Holds the '|'-separated list of libraries that are open. The Close action removes a folder's
	 * absolute path from this list, and the default points under the user's home folder.
	 */
	public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open", System.getProperty("user.home").concat("/Music/GMS-Library"),true,false,true,false);
	/**
	 * Holds the viewer-level '|'-separated list of recent paths that the GetRecents action reads.
	 * With the empty default, that action's tokenizer loop finds nothing and returns an empty
	 * array.
	 */
	public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent", "",true,false,true,false);
	
	/**
	 * Maps a library folder to its node. GetRecents synchronizes on this map while it reads a
	 * node's status, so any other access should hold the same lock.
	 */
	private static pDefaultHashtableSimpleList<File,pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File,pNode_MediaLibrary>(1);
	
	/**
	 * Maps a library name to a library. ViewLibrary looks the first path segment up here and falls
	 * back to the entry from getOrDefault(0).
	 */
	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues();
	/**
	 * Resolves the user session for a request and gives access to the registered user manager.
	 * Handlers read it directly, so it must be assigned before any of them is called.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session ;
	
	/**
	 * Produces the "device" page for the session user, or, for an admin, for another registered
	 * user named in the query.
	 */
	private class pHTTPRequest_Handler_ViewDevice extends pAbstractHTTPRequestHandler
	{
		public pHTTPRequest_Handler_ViewDevice()
		{
			// This response handler reports itself as always enabled and ignores setEnabled. It
			// only takes effect when the framework has a "folder.monitor" value.
			this.addHandler(new pHTTPResponseHandler(){
				@Override
				public void setEnabled(boolean p_set){}
				@Override
				public boolean isEnabled(){return true;}
				
				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPMessage_Response p_response)
				{
					if(pFramework.getDefaultInstance().getValue("folder.monitor")!=null)
					{
						pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
						Object i_text = pMediaLibraryHTTPViewer.this.getTheaterHTMLView().createXmlView(p_request,i_session,pMediaLibraryHTTPViewer.this.getMediaLibrary(),"view.purchase.xml",null);
						// The response passed in is discarded and replaced with a new 200 response
						// whose body is the purchase view encoded as UTF-8. When "folder.monitor"
						// is unset, the incoming response is returned unchanged.
						p_response = new pHTTPMessage_Response(200,"OK");
						p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
						p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,"text/html; charset=\"UTF-8\"");
					}
					return p_response;
				}
			});
			
			// The page depends on the session cookie, encoding, language and client, so 200
			// responses declare Vary on all of them to stop shared caches from mixing users'
			// pages.
			this.setHeaderValue(200,"Vary","Cookie,Accept-Encoding,Accept-Language,User-Agent");
		}

		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
				pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
				// Without a session no page is built and null is returned.
				if(i_session==null)return null;

				// The cast further down needs this list to be an ArrayList, or the add throws
				// ClassCastException.
				List<? extends Map<CharSequence,Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request);

					HashMap<CharSequence,Object> i_vars = new HashMap<CharSequence,Object>();
					String i_user = p_request.getQueryParameter("user");
					if(i_user!=null)
					{
						pRegisteredObject i_object_user = pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user);
						// An unknown user name yields null before the admin check runs.
						if(i_object_user==null) return null;

							// The admin role is required whenever a user parameter is present,
							// even when it names the caller.
							pHTTPMessage_Response i_reply = checkAdminRole(p_request);
							if(i_reply!=null)return i_reply;

						// If the named user is the caller, the page matches the plain device page.
						// Otherwise it becomes a management page that also lists the names of the
						// served libraries.
						if(pString.fastEquals(i_object_user.getName(),i_session.getUsername()))
						{
							i_vars.put("user",i_session);
							i_vars.put("device-page",true);
						}else{
							i_vars.put("user",pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user));
							i_vars.put("action.manage",true);
							i_vars.put("libraries",m_server_libraries.keyList());
						}
					}else{
						i_vars.put("user",pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request));
						i_vars.put("device-page",true);
					}
				((ArrayList)i_varss).add(i_vars);

				// Builds the "device" view from the session, the media library and the variable
				// list, which now includes the map added above.
				Object i_view = pMediaLibraryHTTPViewer.this.getTheaterHTMLView().createXmlView(p_request,pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request),pMediaLibraryHTTPViewer.this.getMediaLibrary(),(pSimpleList)null,"device",i_varss);
				// The HTML text response first passes through the no-cache handler and then
				// through the inherited two-argument handle, which applies this handler's added
				// response handlers and header values.
				return 
					handle(p_request,
					pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request,
					pHTTPRequestHandler_TextResponse.handle(p_request,"text/html; charset=\"UTF-8\"",i_view.toString(),0L)
				));
		}
	}


	/**
	 * Routes paths under a fixed prefix to a library by name and hands that library the remainder
	 * of the path.
	 */
	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{
		private final String m_prefix;

		public pHTTPRequest_Handler_ViewLibrary(String p_prefix){m_prefix=p_prefix;}

		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			String i_path = p_request.getPath();
				// A path outside the prefix returns null, so this handler produces no response for
				// it.
				if(!i_path.startsWith(m_prefix))return null;

				// the library name is the first path segment after the prefix, reserved characters skipped
				int i = m_prefix.length();
			StringBuilder i_sb = new StringBuilder();
			// Scanning stops at the first '/', which leaves i on that slash. For prefix "/lib/"
			// and path "/lib/music/a.mp3", the name is "music", i is 10, and the library receives
			// "a.mp3".
			for(;i<i_path.length();i++)
			{
				char i_char = i_path.charAt(i);
				// These reserved characters are dropped from the name rather than rejected, so
				// "/lib/mu%sic/x" looks up "music".
				if(i_char=='$'||i_char=='%'||i_char=='&'||i_char==':'||i_char=='<'||i_char=='>'||i_char=='?')
				{
				}else if(i_char=='/')
				{
					break;
				}else{
					i_sb.append(i_char);
				}
			}

				// A path with no '/' after the name, such as "/lib/music", gets a 404 even when
				// that library exists.
				if(i==i_path.length())
				{
					return RESPONSE_JSON_404;
				}else{
					String i_library = i_sb.toString();
						pSmallHashMap_IntValues<pMediaLibrary> i_libraries = m_server_libraries;
					pMediaLibrary i_classic = i_libraries.get(i_library);
						if(i_classic!=null)return i_classic.handle(p_request,i_path.substring(i+1));
					// When the name is unknown, the fallback library gets the same remainder, and
					// the unmatched segment is dropped.
					pMediaLibrary i_library0 = i_libraries.getOrDefault(0);
						if(i_library0!=null)return i_library0.handle(p_request,i_path.substring(i+1));
						if(pStaticTraceImpl.isWarningEnabled())
						{
							pStaticTraceImpl.warning("pMediaLibraryHTTPViewer/View-Library","Unknown path:",p_request.getPath());
						}
					return RESPONSE_JSON_404;
				}
		}

		/**
		 * Base for single library operations. Each one receives the request, the target library
		 * and the viewer.
		 */
		private static abstract class pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action(){}

			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}
		/**
		 * Template that runs the authentication check, then the admin check, then handleImpl. A
		 * null result from handleImpl becomes a JSON reply with no body.
		 */
		private static abstract class pHTTPRequest_Handler_Action_Admin extends pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;
				i_reply = checkAdminRole(p_request); if(i_reply!=null)return i_reply;
				i_reply = handleImpl(p_request,p_library,p_viewer); if(i_reply!=null)return i_reply;
				return returnJSON(p_request,(String)null);
			}
			public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}
		/**
		 * Returns the JSON string of the object that getObject supplies, or a 404 when it supplies
		 * null.
		 */
		private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetObject(){}

			protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer);

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pString.pHasJSONString i_object = getObject(p_request,p_library,p_viewer);
					if(i_object!=null)return returnJSON(p_request,i_object.toJSONString());
				return RESPONSE_JSON_404;
			}
		}

			/**
			 * Lists recent paths that still exist on disk. It needs authentication but not the
			 * admin role.
			 */
			private static class pHTTPRequest_Handler_Action_GetRecents extends pHTTPRequest_Handler_Action
			{
				public pHTTPRequest_Handler_Action_GetRecents(){}

				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
				{
					pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;

					pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
					i_result.addArray("recents");

						String i_recents = new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT);
					// nextSubstring fills this buffer with the start and end offsets of each
					// '|'-separated token, and the substring below uses them.
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
						while(pStringTrimTokenizer.nextSubstring(i_recents,'|',i_data))
						{
							String i_recent = i_recents.substring(i_data[1],i_data[2]);
						File i_folder = new File(i_recent);
							// Paths that no longer exist are skipped without error.
							if(!i_folder.exists())continue;

						i_result.addArrayObject();
							i_result.addMember("path",i_recent);
							i_result.addMember("type",i_folder.isDirectory()?"folder":"file");
							i_result.addMember("ext",pFilenameUtil.getExtension(i_recent));
							synchronized(m_libraries)
							{
								pNode_MediaLibrary i_node = m_libraries.get(i_folder);
									if(i_node!=null)
									{
										// The "library" member is written only when a node exists
										// and is neither STARTING nor RUNNING. Its value says
										// whether the folder passes the library-folder filter.
										switch(i_node.getStatus())
										{
										case STARTING:
										case RUNNING:
											break;
										default:
											i_result.addMember("library",pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(i_folder));
										}
									}
							}
						i_result.closeObject();
						}
					i_result.closeArray();
					return returnJSON(p_request,i_result.toString());
				}
			}

			/**
			 * Starts importing a local file or folder into the library and records it at the front
			 * of that library's recent list.
			 */
			private static class pHTTPRequest_Handler_Action_AddFile extends pHTTPRequest_Handler_Action
			{
				public pHTTPRequest_Handler_Action_AddFile(){}

				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
				{
					pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;
					i_reply = checkAdminRole(p_request); if(i_reply!=null)return i_reply;

						// With status=true, the reply is the import task's status and nothing is
						// added.
						if(pHTTPMessage_RequestUtil.getBoolean(p_request,"status",false))
						{
							return handleTaskStatus(p_request,p_library);
						}

					String i_path = p_request.getQueryParameter("path");
						if(!pString.isValid(i_path))return new pHTTPMessage_Response(200,"Error: Missing path parameter");
						// This keyword is replaced by a library XML path under the user's home
						// folder. If the first candidate file does not exist, a second filename is
						// used instead.
						if(i_path.equals("--itunes"))
						{
							i_path = System.getProperty("user.home").concat("/My Music/iTunes/iTunes Music Library.xml");
						File i_file = new File(i_path);
							if(!i_file.exists())
							{
								i_path = System.getProperty("user.home").concat("/My Music/iTunes/iTunes Library.xml");
							}
						}
					File i_folder = new File(i_path);
						// A missing path returns 404 before the recent list is touched.
						if(!i_folder.exists())return RESPONSE_JSON_404;
							{
								pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(p_library.getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_RECENT),'|');
								// The absolute form is used so the same folder given in a relative
								// form still matches its existing entry and is moved, not
								// duplicated.
								i_path = i_folder.getAbsolutePath();
								i_recents.remove(i_path);
								// After the old entry is removed, the list is cut to 31 entries
								// and the new path is put first, so at most 32 are stored. For
								// example, 40 entries without this path become 31 plus the new
								// one.
								while(i_recents.size()>31){i_recents.remove(i_recents.size()-1);}
								
								pBaseStringBuilder i_sb = new pBaseStringBuilder();
								i_sb.append(i_path);

									for(int i=0;i<i_recents.size();i++){i_sb.append('|');i_sb.append(i_recents.get(i));}
								p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_RECENT,i_sb.toString());
							}
						// The import runs as a task, and the reply carries its status JSON right
						// away. Metadata and import flags come from the request.
						pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(i_folder,pMediaLibraryHTTPViewer.getMetadata(p_request),pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request));
					return returnJSON(p_request,i_task.getStatusJSON());
				}
			}
			/**
			 * Imports a URL. It can optionally target an existing document named by doc_lid and
			 * doc_id together.
			 */
			private static class pHTTPRequest_Handler_Action_AddURL extends pHTTPRequest_Handler_Action
			{
				public pHTTPRequest_Handler_Action_AddURL(){}

				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
				{
					pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;
					i_reply = checkAdminRole(p_request); if(i_reply!=null)return i_reply;

					String i_path = p_request.getQueryParameter("url"); if(!pString.isValid(i_path))return new pHTTPMessage_Response(200,"Error: Missing url parameter");

					String i_doc_lid = p_request.getQueryParameter("doc_lid");
					String i_doc_id = p_request.getQueryParameter("doc_id");
					pMediaLibrary.pMediaDocument i_doc=null;
						// Both ids must be present before a document lookup happens. A lone id is
						// ignored, while two ids that match no document give a 404.
						if(pString.isValid(i_doc_lid)&&pString.isValid(i_doc_id))
						{
							i_doc = p_library.getMediaDocumentByID(i_doc_lid,i_doc_id);
								if(i_doc==null)return pHTTPRequest_Handler_ViewLibrary.RESPONSE_JSON_404;
						}

						pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(pURLUtil.create(i_path),pMediaLibraryHTTPViewer.getMetadata(p_request),i_doc);
					return pHTTPRequest_Handler.handle(p_request,i_task);
				}
			}
			/**
			 * Closes the viewer and removes this library's folder from the open-libraries list.
			 */
			private static class pHTTPRequest_Handler_Action_Close extends pHTTPRequest_Handler_Action
			{
				public pHTTPRequest_Handler_Action_Close(){}

				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
				{
					pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;
					i_reply = checkAdminRole(p_request); if(i_reply!=null)return i_reply;

						try
						{
							// When closing fails with IllegalStateException, the reply is a 400
							// carrying the message and the config is left unchanged.
							p_viewer.close();
						}catch(IllegalStateException ex)
						{
							return returnJSON(HttpURLConnection.HTTP_BAD_REQUEST,ex.getMessage());
						}

						pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
					String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
						i_libs = pStringList.removeFromList(i_libs,p_library.getFolderAbsolutePath(),"|");
					
						// An empty list, or one holding only a separator, is stored as null so the
						// property is cleared.
						i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN,pString.isValid(i_libs)&&!i_libs.trim().equals("|")?i_libs:null);
					return returnJSON(p_request,(CharSequence)null);
				}
			}

			/**
			 * Fetches a remote URL on the server and streams the downloaded file back to the
			 * client.
			 */
			private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action
			{
				public pHTTPRequest_Handler_Action_DownloadURL(){}

				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
				{
					pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;

					i_reply = checkAdminRole(p_request); if(i_reply!=null)return i_reply;

						String i_play_url = p_request.getQueryParameter("url");
					if(!pString.isValid(i_play_url))
					{
						return new pHTTPMessage_Response(200,"Error: Missing or invalid url parameter");
					}

					pHttpClient i_client = new pHttpClient("default");

					String[] i_headers = null;
					String i_accept = p_request.getQueryParameter("accept");
					String i_accept_lang = p_request.getQueryParameter("accept-language");
						// Accept headers are forwarded only when both accept and accept-language
						// are supplied. If only one is given, neither is sent.
						if(i_accept!=null&&i_accept_lang!=null)
						{
							i_headers = new String[]{
									"Accept",i_accept
									,"Accept-Language",i_accept_lang
								};
						}

					try
					{
						pHttpClient.pRequestAndReply i_rfile = i_client.download(pURLUtil.create(i_play_url),null,i_headers,null,pHttpClient.RELOAD.AUTO);
						// The download body is expected to be a File, which is then served as a
						// file response.
						File i_zip = (File)i_rfile.getBody();
						return new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request);
					}catch(UnknownHostException ex)
					{
						if(pStaticTraceImpl.isErrorEnabled())pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to download: ",i_play_url,ex);
						// An unknown host gives status 521 with the message. Any other exception
						// propagates to the caller.
						return new pHTTPMessage_Response(521,pStringUtil.concat("Unknown host exception: ",ex.getMessage()," (Network Unavailable?)"));
					}
				}
			}
			/**
			 * Dumps the library's configuration, its folder, its id and the metadata cache
			 * settings as JSON.
			 */
			private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action
			{
				public pHTTPRequest_Handler_Action_GetProperties(){}

				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
				{
					pHTTPMessage_Response i_reply = checkAuth(p_request); if(i_reply!=null)return i_reply;
					i_reply = checkAdminRole(p_request); if(i_reply!=null)return i_reply;

						boolean i_values = p_request.queryParameterEquals("contents","object","values");
					pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
						// In values mode the settings form one flat array of name and value items
						// in alternating order. Otherwise each setting becomes a member of the
						// object.
						if(i_values)
						{
							i_result.addArray("values");
							pJSONBuilderUtil.appendConfigValuesToArray(i_result,pMediaLibraryConstants.class,p_library.getConfigHandler(),pMediaLibraryConstants.LISTIDS);
							i_result.addArrayValue("library_folder");i_result.addArrayValue(p_library.getFolderAbsolutePath());
							i_result.addArrayValue("library_id");i_result.addArrayValue(p_library.getID());
							pJSONBuilderUtil.appendConfigValuesToArray(i_result,pMetadataCache.class,p_library.getMetadataCache().getConfigHandler(),null);
							i_result.closeArray();
						}else{
							pJSONBuilderUtil.appendConfig(i_result,pMediaLibraryConstants.class,p_library.getConfigHandler(),pMediaLibraryConstants.LISTIDS);
							i_result.addMember("library_folder",p_library.getFolderAbsolutePath());
							i_result.addMember("library_id",p_library.getID());
							pJSONBuilderUtil.appendConfig(i_result,pMetadataCache.class,p_library.getMetadataCache().getConfigHandler(),null);
						}
						// The server's file separator is added as a member in both modes, so
						// clients can split the paths returned above.
						i_result.addMember("file.separator",System.getProperty("file.separator"));
					return returnJSON(p_request,i_result.toString());
				}
			}
	}

}
