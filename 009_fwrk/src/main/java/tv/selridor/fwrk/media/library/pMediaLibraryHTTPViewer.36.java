package tv.selridor.fwrk.media.library;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pString.pHasJSONString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pURIUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<>();
	
	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{
		private abstract static class pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action()
			{
			}
			
			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}
		
		private abstract static class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetObject()
			{
			}
			
			protected abstract pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer);
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHasJSONString i_object = getObject(p_request, p_library, p_viewer);
				if(i_object != null)
					return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request, i_object.toJSONString());
				else
					return RESPONSE_JSON_404;
			}
		}
		private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetBackdropImages()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null)
					return i_reply;
				
				StringBuilder i_result = new StringBuilder("{\"images\":[");
				int n = 0;
				File i_file = p_library.getDefaultBackdropFile();
				if(i_file.exists())
				{
					i_result.append("{\"uri\":\"data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}");
					++n;
				}
				i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/wallpaper.jpg");
				if(i_file.exists())
				{
					if(n > 0)
						i_result.append(',');
					i_result.append("{\"uri\":\"default\", ");
					i_result.append("\"thumbs\":[{\"uri\":\"data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}]");
					i_result.append('}');
				}
				i_result.append("]}");
				return returnJSON(p_request, i_result.toString());
			}
		}
		private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_SetImage()
			{
			}
			
			protected Object getURI(pHTTPMessage_Request p_request)
			{
				if(! p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				if(! pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;
				
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null)
					return i_reply;
				
				String i_uri = p_request.getBody_QueryParameter("image-uri");
				if(! pString.isValid(i_uri))
					return new pHTTPMessage_Response(200, "Error: Missing image-uri parameter");
				
				try
				{
					if(i_uri.equals("default"))
						return i_uri;
					if(pImageURIDocument.accept(new URI(i_uri)))
						return i_uri;
				}
				catch(URISyntaxException e)
				{
					return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
				}
				return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				return RESPONSE_JSON_404;
			}
		}
		private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage
		{
			public pHTTPRequest_Handler_Action_SetArtworkImage()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				Object i_uri = getURI(p_request);
				if(! (i_uri instanceof String))
					return (pHTTPMessage_Response) i_uri;
				
				String i_v = null;
				if(((String) i_uri).equals("default"))
				{
					if((i_v = p_library.setThumbnail(null)) != null)
						return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
				}
				else
				{
					File i_file = pMediaLibraryHTTPViewer.getArtworkAsFile(p_request, p_library, (String) i_uri, pMediaLibrary.IMAGE_TYPE.ARTWORK.getMaxHeight());
					if(i_file != null)
					{
						try
						{
							if((i_v = p_library.setThumbnail(new pImageURIDocument(i_file.toURI()))) != null)
								return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
						}
						finally
						{
							if(i_file instanceof pTempFile)
								pFileUtil.asyncDelete(i_file);
						}
					}
				}
				return RESPONSE_JSON_500;
			}
		}
		private static class pHTTPRequest_Handler_Action_SetBackdropImage extends pHTTPRequest_Handler_Action_SetImage
		{
			public pHTTPRequest_Handler_Action_SetBackdropImage()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				Object i_uri = getURI(p_request);
				if(! (i_uri instanceof String))
					return (pHTTPMessage_Response) i_uri;
				
				String i_v = null;
				if(((String) i_uri).equals("default"))
				{
					if((i_v = p_library.setBackdrop(null)) != null)
						return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
				}
				else
				{
					File i_file = null;
					for(pHTTPRequest_Handler_Play i_handler_play:m_data_server_handlers_play.values())
					{
						if((i_file = i_handler_play.getFile(p_request, (String) i_uri)) != null)
							break;
					}
					
					if((i_v = p_library.setBackdrop(new pImageURIDocument((i_file != null) ? pURIUtil.toURI(i_file) : new URI((String) i_uri)))) != null)
						return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
				}
				return RESPONSE_JSON_500;
			}
		}
		private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_SetProperties()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				if(! p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				if(! pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;
				
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null)
					return i_reply;
				
				Field[] i_fields = pMediaLibraryConstants.class.getFields();
				if(i_fields != null)
				{
					for(Field i_field:i_fields)
					{
						if(pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
						{
							Object i_value = i_field.get(null);
							if(((pProperty) i_value).getName().indexOf("${1}") >= 0)
							{
								for(String i_id:pMediaLibraryConstants.LISTIDS)
								{
									String p_name = ((pProperty) i_value).getName(i_id);
									String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
									if(i_pvalue != null)
									{
										if(i_value instanceof pConfigBooleanProperty)
										{
											p_library.getConfigHandler().setBoolean(
												(pConfigBooleanProperty) i_value,
												new String[]{i_id},
												pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_value).getDefaultBoolean()));
										}
										else if(i_value instanceof pConfigIntegerProperty)
										{
											p_library.getConfigHandler().setInteger(
												(pConfigIntegerProperty) i_value,
												new String[]{i_id},
												pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_value).getDefaultInteger()));
										}
										else if(i_value instanceof pConfigProperty)
										{
											p_library.getConfigHandler().setString(
												(pConfigProperty) i_value,
												new String[]{i_id},
												i_pvalue);
										}
									}
								}
							}
							else
								updateProperty(p_request, p_library, i_value, ((pHasName) i_value).getName());
						}
					}
				}
				
				return returnJSON(p_request, null);
			}
			
			private void updateProperty(pHTTPMessage_Request p_request, pMediaLibrary p_library, Object i_value, String p_name)
			{
				String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
				if(i_pvalue == null)
					return;
				
				if(i_value instanceof pConfigBooleanProperty)
				{
					p_library.getConfigHandler().setBoolean(
						(pConfigBooleanProperty) i_value,
						pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_value).getDefaultBoolean()));
				}
				else if(i_value instanceof pConfigIntegerProperty)
				{
					p_library.getConfigHandler().setInteger(
						(pConfigIntegerProperty) i_value,
						pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_value).getDefaultInteger()));
				}
				else if(i_value instanceof pConfigProperty)
				{
					p_library.getConfigHandler().setString(
						(pConfigProperty) i_value,
						i_pvalue);
				}
			}
		}
		
		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<>();
		static
		{
			m_actions.put("add-file", new pHTTPRequest_Handler_Action_AddFile());
			m_actions.put("add-url", new pHTTPRequest_Handler_Action_AddURL());
			m_actions.put("close", new pHTTPRequest_Handler_Action_Close());
			m_actions.put("download-url", new pHTTPRequest_Handler_Action_DownloadURL());
			m_actions.put("rename", new pHTTPRequest_Handler_Action_Rename());
			
			m_actions.put("allartworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
			m_actions.put("artworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
			m_actions.put("set-artwork", new pHTTPRequest_Handler_Action_SetArtworkImage());
			
			m_actions.put("backdrops", new pHTTPRequest_Handler_Action_GetBackdropImages());
			m_actions.put("set-backdrop", new pHTTPRequest_Handler_Action_SetBackdropImage());
			
			m_actions.put("get-errors", new pHTTPRequest_Handler_Action_GetErrors());
			m_actions.put("delete-error", new pHTTPRequest_Handler_Action_DeleteError());
			
			m_actions.put("get-owners", new pHTTPRequest_Handler_Action_GetOwners());
			m_actions.put("set-owners", new pHTTPRequest_Handler_Action_SetOwners());
			
			m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
			m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());
			
			m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());
			
			m_actions.put("get-threads", new pHTTPRequest_Handler_Action_GetObject()
				{
					@Override
					protected pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
					{
						pJSONObjectBuilder i_result = new pJSONObjectBuilder();
						p_library.getJSONTaskList().append(i_result);
						
						i_result.addArray("jobs");
						pListUtil.pListIterator<String> i_it = p_library.getUserJobIds();
						int i_len = i_it.size();
						for(int i = 0; i < i_len; i++)
						{
							String i_id = i_it.get(i);
							pAutoAddFileJob i_job = p_library.getUserJob(i_id);
							if(! i_job.isVisible())
								continue;
							
							if(i_job instanceof pHasJSONString)
								i_result.addArrayObject((pHasJSONString) i_job);
						}
						i_result.closeArray();
						return i_result;
					}
				});
			
			m_actions.put("pause-threads", new pHTTPRequest_Handler_Action_Admin()
				{
					@Override
					public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						p_library.pauseTaskList();
						return null;
					}
				});
			
			m_actions.put("resume-threads", new pHTTPRequest_Handler_Action_Admin()
				{
					@Override
					public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						p_library.resumeTaskList();
						return null;
					}
				});
			
			m_actions.put("purge-threads", new pHTTPRequest_Handler_Action_Admin()
				{
					@Override
					public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						p_library.purgeTaskList();
						return null;
					}
				});
		}
		
		private String m_prefix;
		
		public pHTTPRequest_Handler_ViewLibrary(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library)
		{
			super(p_view, p_library);
			
			m_prefix = p_url_prefix;
			
			addHandler(new pHTTPRequest_Handler_GetOrOptions("controller", pMediaLibraryHTTPViewer.m_resources)
				{
					@Override public boolean isDynamic() { return false; }
					
					@Override
					public pHTTPMessage_Response handle(
							pHTTPMessage_Request p_request,
							pHTTPUserSession p_session,
							String p_path, String p_physicalPath, String p_relativePath
						) throws Throwable, IOException
					{
						return Handlers.handle(p_path, p_request, p_session, p_physicalPath, p_relativePath);
					}
				});
		}
		
		@Override
		public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
		{
			String i_path = p_request.getPath();
			if(! i_path.equals(m_prefix))
				return null;
			
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			
			pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
			if(i_response != null)
				return i_response;
			
			String i_paction = p_request.getQueryParameter("action");
			if(pString.isValid(i_paction) && ! i_paction.equals("play"))
			{
				pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
				if(i_action != null)
					return i_action.handle(p_request, getMediaLibrary(), getViewer());
			}
			
			if(pString.equals(i_paction, "get-autoadd-user-jobs"))
				return handle_getAutoAddUserJobs(p_request);
			else if(pString.equals(i_paction, "get-autoadd-user-job"))
				return handle_getAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "create-autoadd-user-job"))
				return handle_createAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "update-autoadd-user-job"))
				return handle_updateAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "delete-autoadd-user-job"))
				return handle_deleteAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "start-autoadd-user-job"))
				return handle_startAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "stop-autoadd-user-job"))
				return handle_stopAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "create-playlist"))
				return handle_createPlaylist(p_request);
			
			Object i_cached = null;
			i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (Collection) null, "library", getVariables(p_request));
			return handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_cached.toString(), System.currentTimeMillis()).handle(p_request));
		}
		
		private pHTTPMessage_Response handle_getAutoAddUserJobs(pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
			if(i_reply != null)
				return i_reply;
			
			i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
			if(i_reply != null)
				return i_reply;
			
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			
			i_result.addArray("jobs");
			pListUtil.pListIterator<String> i_it = getMediaLibrary().getUserJobIds();
			int i_len = i_it.size();
			for(int i = 0; i < i_len; i++)
			{
				String i_id = i_it.get(i);
				pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
				if(! i_job.isVisible())
					continue;
				
				if(i_job instanceof pHasJSONString)
					i_result.addArrayObject((pHasJSONString) i_job);
			}
			i_result.closeArray();
			return returnJSON(p_request, i_result.toString());
		}
		
		private pHTTPMessage_Response handle_getAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
			if(i_reply != null)
				return i_reply;
			
			i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
			if(i_reply != null)
				return i_reply;
			
			String i_id = p_request.getQueryParameter("job-id");
			if(! pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			if(i_job == null || ! i_job.isVisible())
				return RESPONSE_JSON_404;
			
			if(! (i_job instanceof pHasJSONString))
				return RESPONSE_JSON_404;
			
			return returnJSON(p_request, ((pHasJSONString) i_job).toJSONString());
		}
	}
}
