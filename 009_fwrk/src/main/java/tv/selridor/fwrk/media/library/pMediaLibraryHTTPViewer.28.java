package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		private static class pHTTPRequest_Handler_Action_Download extends pHTTPRequest_Handler_Action
		{
			public static final String TRACE_PREFIX = "Download";
			private static final pTraceImpl m_data_trace = new pTraceImpl();

			static
			{
				try
				{
					m_data_trace.setLevelTracing(false);
					m_data_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LOGFILE_DOWNLOADS)));
				}
				catch (final Exception ex) { ex.printStackTrace(); }
			}
			
			public pHTTPRequest_Handler_Action_Download() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				
				if ((i_reply = checkAuth(p_request, false)) != null)
					return (i_reply);
				
				if (p_document != null)
				{
					File                  i_file = null;
					pHTTPUserSession      i_session = null;
					pRegisteredUser       i_user;
					pHTTPRequestHandler_FileResponse i_handler;
					
					i_file = p_document.getResolvedFile();
					i_session = m_data_server_handler_session.getUserSession(p_request);
					i_user = i_session.getRegisteredUser();
					
					if (!pBooleanUtil.convert(i_user.getValue("canDownload"), false))
					{
						if (m_data_trace != null)
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", (i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath()), " (not authorized)");
						
						return (pHTTPMessage_Response.RESPONSE_403);
					}
					else
					if ((i_file != null) && i_file.isFile() && i_file.exists())
					{
						if (m_data_trace != null)
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") downloading file ", i_file.getAbsolutePath());

						i_handler = new pHTTPRequestHandler_FileResponse(i_file);
						
						i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), "inline; filename=\"" + i_file.getName() + "\"");
						
						return (i_handler.handle(p_request));
					}
					else
					{
						if (m_data_trace != null)
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", (i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath()), " (not found)");
					}
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
		
		private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DownloadURL() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                i_play_url;
				File                  i_zip = null;
				pHTTPMessage_Response i_reply;
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((p_document != null) || (p_group != null))
				{
					if (!pString.isValid(i_play_url = p_request.getQueryParameter("url")))
						i_play_url = p_request.getBody_QueryParameter("url");

					if (!pString.isValid(i_play_url))
						return (new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter"));
					
					if (i_play_url.startsWith("data:"))
					{
						String           i_name;
						
						i_name = p_request.getQueryParameter("name");
						
						i_zip = pFileUtil.createTempFile("download/download", (pString.isValid(i_name) ? pFilenameUtil.getExtension(i_name) : ".data"));
						
						pUnix.writeFile(pDataURL.getInputStream(i_play_url), i_zip);
					}
					else
					{
						URL                 i_url;
						pHttpClient         i_client;
						pHttpClient.pRequestAndReply  i_rfile;
						
						i_url = pURLUtil.create(i_play_url);
						i_client = new pHttpClient("default");
					
						i_rfile = i_client.download(i_url, null, null, null, pHttpClient.RELOAD.AUTO);
						
						i_zip = i_rfile.getBody();
					}
					
					if (pString.equals(p_request.getQueryParameter("transcode"), "jpg"))
					{
						pMediaTranscoder i_transcoder;
						File             i_result;
						
						i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_zip, QUERY_PARAMS_TRANSCODE_IMAGE);
						
						i_transcoder.start();
						
						if (i_transcoder instanceof pHasOutputFile)
						{
							i_result = ((pHasOutputFile)i_transcoder).getOutputFile();
							
							if ((i_result != null) && i_result.exists() && i_result.isFile())
							{
								return (new pHTTPRequestHandler_FileResponse(i_zip, null).handleImpl(p_request, i_result, null));
							}
						}
					}
					
					return (new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request));
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
		
		private static class pHTTPRequest_Handler_Action_DeleteItem extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DeleteItem() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                          i_play_url;
				ArrayList<String>               i_play_urls;
				pHTTPMessage_Response           i_reply;
				
				if (!p_request.getMethod().equals("DELETE"))
					return (pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((i_reply = checkAdminRole(p_request)) != null)
					return (i_reply);
				
				if (p_document != null)
				{
					pHTTPUserSession                i_session;
					pHTTPRequest_Handler_Play.pSession i_play_session;
					
					i_play_urls = new ArrayList<String>();

					if (!pString.isValid(i_play_url = p_request.getBody_QueryParameter("play_url")))
					{
						// Let's try multiple play_url[n] parameters:
						
						for (int i=0;i<1000000;i++)
						{
							if (!pString.isValid(i_play_url = p_request.getBody_QueryParameter("play_url" + i)))
								break;
							
							i_play_urls.add(i_play_url);
						}
						
						if (i_play_urls.size() < 1)
							return (new pHTTPMessage_Response(403, "Error: Missing or invalid play_url parameter"));
					}
					else
						i_play_urls.add(i_play_url);
					
					i_session = m_data_server_handler_session.getUserSession(p_request);

					if ((i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session)) != null)
					{
						File                  i_source;
						
						if (i_play_session.getFirstFile() == null)
							return (null);
						
						for (final String i_item_url : i_play_urls)
						{
							i_play_url = new pURIAndQueryParameters(i_item_url).getPath();

							i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_play_url));

							if (!i_source.exists())
								return (new pHTTPMessage_Response(403, "Error: Source file does not exist"));
							
							else
							if (!i_source.isFile())
								return (new pHTTPMessage_Response(403, "Error: Source file is not a file"));
							
							else
							if (i_source.getParentFile() == null)
								return (new pHTTPMessage_Response(403, "Error: Missing or invalid path parameter"));

							if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_source, false, getBoolean(p_request, "recycle", true)))
								return (pHTTPRequest_Handler.RESPONSE_JSON_500);
						}
						
						return (pHTTPRequest_Handler.RESPONSE_JSON_200);
					}
					else
						return (null);
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
	
		private static class pHTTPRequest_Handler_Action_RenameItem extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RenameItem() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                          i_name, i_play_url;
				pHTTPMessage_Response           i_reply;
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((i_reply = checkAdminRole(p_request)) != null)
					return (i_reply);
				
				if (p_document != null)
				{
					if (!pString.isValid(i_play_url = p_request.getQueryParameter("play_url")))
						return (new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter"));

					pHTTPUserSession                i_session;
					pHTTPRequest_Handler_Play.pSession i_play_session;
					
					i_session = m_data_server_handler_session.getUserSession(p_request);

					if ((i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session)) != null)
					{
						File                  i_source, i_new;
						
						if (i_play_session.getFirstFile() == null)
							return (null);
						
						i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_play_url));

						if (!i_source.exists())
							return (new pHTTPMessage_Response(200, "Error: Source file does not exist"));
						
						else
						if (!i_source.isFile())
							return (new pHTTPMessage_Response(200, "Error: Source file is not a file"));
						
						else
						if (i_source.getParentFile() == null)
							return (new pHTTPMessage_Response(200, "Error: Source file parent does not exist"));

						if (!pString.isValid(i_name = p_request.getQueryParameter("name")))
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
						
						else
						if (((i_name.indexOf('/') >= 0)) || (i_name.indexOf('\\') >= 0))
							return (new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\"));
						
						else
						if (!i_name.equals(pFilenameUtil.toFilename(i_name)))
							return (new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters"));
						
						i_new = new File(i_source.getParentFile(), i_name);
						
						if (i_new.equals(i_source) && i_new.getAbsolutePath().equals(i_source.getAbsolutePath()))
							return (pHTTPRequest_Handler.RESPONSE_JSON_200);
						
						else
						{
							boolean i_replace;
							
							i_replace = getBoolean(p_request, "replace", false);
							
							if ((i_new.exists() && !i_name.equalsIgnoreCase(i_source.getName())) && !i_replace)
								return (pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT);
							
							else
							if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new, true, false))
								return (pHTTPRequest_Handler.RESPONSE_JSON_200);
							else
								return (pHTTPRequest_Handler.RESPONSE_JSON_500);
						}
					}
					else
						return (null);
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
	
		private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_CreateFolder() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                   i_name;
				File                     i_file = null, i_child = null;
				pHTTPMessage_Response    i_reply = null;
				pMediaLibrary.pMediaLibrary_FutureTask i_task;
				boolean                  i_book = false;
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((i_reply = checkAdminRole(p_request)) != null)
					return (i_reply);

				if ((p_document instanceof pPictures_PictureFolder) || (p_document instanceof pBooks_Media))
				{
					i_file = p_document.getResolvedFile();
					
					i_book = (p_document instanceof pBooks_Media);
				}
				else
				if ((p_group instanceof pPictures_Group) || (p_group instanceof pBooks_Group))
				{
					i_file = p_group.getResolvedFile();
					
					i_book = (p_group instanceof pBooks_Group);
				}

				if ((i_file != null) && i_file.isDirectory())
				{
					i_name = p_request.getQueryParameter("name");
					
					if (i_name == null)
						return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					
					if (PATTERN_2FOLDERNAME.matcher(i_name).matches()) // Allow folder name in the form of "parentfoldername/foldername"
					{
						i_child = new File(i_file, i_name);
						
						if (i_child.exists())
							return (pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT);
						
						else
						if (i_child.getParentFile() == null)
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					}
					else
					if (PATTERN_FOLDERNAME.matcher(i_name).matches())
					{
						i_child = new File(i_file, i_name);
						
						if (i_child.exists())
							return (pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT);
						
						else
						if (i_child.getParentFile() == null)
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
						
						else
						if (!i_child.getParentFile().exists())
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
						
						else
						if (!i_child.getParentFile().isDirectory())
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					}
					else
					{
						return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					}
					
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_child.getAbsolutePath(), "...");

					pUnix.createFileFolder(new File(i_child, "foo")); // Creates the folders containing the given file, i.e. i_child and its parents.

					if (p_document != null)
						i_task = p_document.getMediaLibrary().add(i_child, (i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER), pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
					else
						i_task = p_group.getMediaLibrary().add(i_child, (i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER), pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
					
					return (pHTTPRequest_Handler.handle(p_request, i_task));
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
	}
	
	public static final Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\<>:\"|?*\\t\\r\\n\\x00-\\x1F\\x{00A0}\\x{200B}]{1,256}$");
	public static final Pattern PATTERN_2FOLDERNAME = Pattern.compile("^[^/\\<>:\"|?*\\t\\r\\n\\x00-\\x1F\\x{00A0}\\x{200B}]{1,256}/[^/\\<>:\"|?*\\t\\r\\n\\x00-\\x1F\\x{00A0}\\x{200B}]{1,256}$");

    private static final pConfigProperty PROP_LOGFILE_DOWNLOADS = new pConfigProperty("server.(${ID}).logfile.downloads", "/logs/" + pMediaLibraryHTTPViewer.class.getSimpleName() + "-downloads.log:append=true:roll=true:folder=true:maxsize=" + (1024 * 1024 * 4) + ":maxfiles=" + 10 + ":rollnaming=standard", true, true, true, false, false);
	public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE = new pQueryParameters("type=img&format=jpg");
	
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
}
