package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent", "", true, false, true, false);
	public static final Pattern	PATTERN_FOLDERNAME              = Pattern.compile("^[^/\\<>:\"|?*\t\r\n\u0000-\u001F\u00A0\u200B]{1,256}$");

	static pHTTPRequest_Handler_UserSession		m_data_server_handler_session;

	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
	{
		private static abstract class pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action()
			{
			}
			
			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}

		private static class pHTTPRequest_Handler_Action_GetSessions extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetSessions()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pSimpleList i_list = m_data_server_handler_session.getSessions();
				pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, (pHasLastModified) i_list, "application/json; charset=\"UTF-8\"");
				if (i_response != null) return i_response;
				
				pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				
				i_result.addArray("sessions");
				
				for (Object i_object : i_list.getObjectList())
				{
					if (i_object instanceof pHTTPUserSession)
					{
						pHTTPUserSession i_session = (pHTTPUserSession) i_object;
						Date i_date = (Date) i_session.getValue("connection.date");
						if (i_date != null)
						{
							i_result.addArrayObject();
							i_result.addMember("id", i_session.getID());
							i_result.addMember("name", i_session.getUsername());
							i_result.addMember("fullname", i_session.getFullName());
							i_result.addDateMember("expires", i_session.getExpirationDate());
							i_result.addDateMember("connected", i_date);
							i_result.addMember("address", i_session.getValue("address"));
							i_result.addMember("user_agent", i_session.getValue("request.user-agent"));
							i_result.addMember("devicetype", i_session.getValue("devicetype"));
							i_result.closeObject();
						}
					}
				}
				
				i_result.closeArray();
				
				return returnJSON(p_request, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
			}
		}

		private static class pHTTPRequest_Handler_Action_GetSession extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetSession()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
				
				pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				i_result.addMember("id", i_session.getID());
				i_result.addMember("cache", getCache(p_request));
				
				return returnJSON(p_request, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
			}
		}

		private static class pHTTPRequest_Handler_Action_DeleteSession extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DeleteSession()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				if (!p_request.getMethod().equals("DELETE")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				String i_id = p_request.getQueryParameter("id");
				if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				m_data_server_handler_session.deleteSessionByID(p_request, i_id);
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_DeleteLibraryRecent extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DeleteLibraryRecent()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				if (!p_request.getMethod().equals("DELETE")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				
				String i_id = p_request.getQueryParameter("folder");
				if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid folder parameter");
				
				pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT), '|');
				if (i_recents.remove(i_id)) new pConfigHandler(pMediaLibraryHTTPViewer.class).setString(PROP_LIBRARIES_RECENT, pStringList.toString(i_recents, "|", false));
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_ClearCache extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_ClearCache()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				
				p_request.getHTTPServerConnection().getHTTPServer().clearCache();
				
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}
		}

		private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_CreateFolder()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				
				String i_path = p_request.getQueryParameter("path");
				if (!pString.isValid(i_path)) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter"); 
				
				File i_file = new File(i_path);
				
				if (i_file.exists()) return pHTTPMessage_Response.RESPONSE_CONFLICT;			
				
				File i_parent = i_file.getParentFile();
				if (i_parent == null) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
				if (!i_parent.exists()) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
				if (!i_parent.isDirectory()) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
				
				if (!PATTERN_FOLDERNAME.matcher(i_file.getName()).matches()) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_file.getAbsolutePath(), "...");
				
				try
				{
					if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().createFolder(i_file)) return returnJSON(p_request, null);
				}
				catch (Throwable ex)
				{
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to create folder: ", i_file.getAbsolutePath(), ex);
					
					return return500(p_request, ex.getMessage());
				}
				
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}
		}

		private static class pHTTPRequest_Handler_Action_RenameFile extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RenameFile()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				
				String i_path = p_request.getQueryParameter("path");
				if (!pString.isValid(i_path)) return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter"); 
				
				File i_file = new File(i_path);
				if (!i_file.exists()) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				
				String i_name = p_request.getQueryParameter("name");
				if (!pString.isValid(i_name)) return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter"); 
				if (i_name.indexOf('/') >= 0 || i_name.indexOf('\\') >= 0) return new pHTTPMessage_Response(422, "Error: Invalid name parameter: contains / or \\");
				if (!i_name.equals(pFilenameUtil.toFilename(i_name))) return new pHTTPMessage_Response(422, "Error: Invalid name parameter: contains invalid characters");
				
				// The new name is placed next to the file, in the same folder
				File i_target = new File(i_file.getParentFile(), i_name);
				if (i_target.exists()) return pHTTPMessage_Response.RESPONSE_CONFLICT;
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Renaming file: ", i_file.getAbsolutePath(), " into ", i_name, "...");
				
				try
				{
					if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file, i_target, true, true)) return returnJSON(p_request, null);
				}
				catch (Throwable ex)
				{
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to rename file: ", i_file.getAbsolutePath(), " into ", i_name, ex);
					
					return return500(p_request, ex.getMessage());
				}
				
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}
		}

		private static class pHTTPRequest_Handler_Action_DeleteFile extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DeleteFile()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				
				String i_path = p_request.getQueryParameter("path");
				if (!pString.isValid(i_path)) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter"); 
				
				File i_file = new File(i_path);
				if (!i_file.exists()) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				if (i_file.getParent() == null) return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Deleting file: ", i_file.getAbsolutePath(), "...");
				
				try
				{
					if (pUnix.delete(i_file)) return returnJSON(p_request, null);
				}
				catch (Throwable ex)
				{
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to delete file: ", i_file.getAbsolutePath(), ex);
					
					return return500(p_request, ex.getMessage());
				}
				
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}
		}

		private static class pHTTPRequest_Handler_Action_CreateUser extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_CreateUser()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				String i_username = p_request.getQueryParameter("name");
				if (!pString.isValid(i_username)) return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter"); 
				if (!pRegisteredUser.PATTERN_USERNAME.matcher(i_username).matches()) return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter");
				
				String i_fullname = p_request.getQueryParameter("fullname");
				if (i_fullname != null && !pRegisteredUser.PATTERN_FULLNAME.matcher(i_fullname).matches()) return new pHTTPMessage_Response(422, "Error: Missing or invalid fullname parameter");
				
				pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();
				try
				{
					pRegisteredUser i_user = i_manager.createUser(i_username, true);
					if (i_user == null) return pHTTPRequest_Handler.RESPONSE_JSON_500;
					
					i_user.putValue("icon", "user.png");
					i_user.putValue("visible", "true");
					
					pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
					if (i_users.size() <= 3)
					{
						i_user.putValue("role.admin", "true");
						i_user.putValue("visible_login", "true");
					}
					
					if (i_fullname != null) i_user.setFullname(i_fullname);
					
					return returnJSON(p_request, null);
				}
				catch (IllegalArgumentException ex)
				{
					return new pHTTPMessage_Response(422, "Error: Missing or invalid parameter"); 
				}
				catch (pDuplicateNameException ex)
				{
					return pHTTPMessage_Response.RESPONSE_CONFLICT;
				}
			}
		}

		private static class pHTTPRequest_Handler_Action_LockUser extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_LockUser()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				String i_id = p_request.getQueryParameter("id");
				if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				String i_set = p_request.getQueryParameter("set");
				if (!pString.isValid(i_set)) return new pHTTPMessage_Response(200, "Error: Missing or invalid set parameter");
				
				pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);
				if (i_user == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				
				m_data_server_handler_session.getRegisteredUserManager().lockUser(i_user, pBooleanUtil.convert(i_set));
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_EnableUser extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_EnableUser()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				String i_id = p_request.getQueryParameter("id");
				if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				String i_set = p_request.getQueryParameter("set");
				if (!pString.isValid(i_set)) return new pHTTPMessage_Response(200, "Error: Missing or invalid set parameter");
				
				pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);
				if (i_user == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				
				m_data_server_handler_session.getRegisteredUserManager().enableUser(i_user, pBooleanUtil.convert(i_set));
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		static class pHTTPRequest_Handler_Action_Reboot extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_Reboot()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Rebooting...");
				
				Thread i_thread_shutdown = new Thread(pFramework.getDefaultInstance().getThreadGroupFramework(), "Reboot")
				{
					public void run()
					{
						try
						{
							Thread.sleep(60);
						}
						catch (Exception ex)
						{
						}
						pFramework.getDefaultInstance().reboot(false);
					}
				};
				i_thread_shutdown.setDaemon(false);
				i_thread_shutdown.start();
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_Shutdown extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_Shutdown()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				
				pMediaLibraryHTTPViewer.shutdown(i_session.getUsername());
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_StartPlugin extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_StartPlugin()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				String i_id = p_request.getQueryParameter("id");
				if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
				pPlugin i_plugin = i_mgr.getPluginByID(i_id);
				
				if (i_plugin == null || !i_plugin.canStart()) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				
				i_mgr.startPlugin(i_plugin);
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}
	}
}
