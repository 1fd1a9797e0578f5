package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pHasFullNameUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	private static String VERSION;
	private static String VERSION_TEXT;
	private static String VERSION_NEW;

	private class pHTTPRequest_Handler_UpdateUser extends pAbstractHTTPRequestHandler
	{
		public pHTTPRequest_Handler_UpdateUser()
		{
			addHandler(new pHTTPResponseHandler()
			{
				public void setEnabled(boolean p_set)
				{}

				public boolean isEnabled()
				{
					return true;
				}

				@Override
				public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
					pHTTPMessage_Response p_response)
				{
					if(pFramework.getDefaultInstance().getValue("folder.monitor") == null)
						return p_response;
					final pHTTPUserSession i_session =
						pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
					final Object i_text =
						getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "view.purchase.xml",
							null);
					p_response = new pHTTPMessage_Response(200, "OK");
					p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8));
					p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),
						"text/html; charset=\"UTF-8\"");
					return p_response;
				}
			});
			setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(),
				pHTTPRequest_Handler.HEADER_VALUE_VARY);
		}

		@Override
		public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable
		{
			if(!p_request.getMethod().equals("POST"))
				return null;
			final pHTTPUserSession i_session =
				pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
			if(i_session == null)
				return null;
			if(i_session.getRegisteredUser() == null)
				return null;
			final String i_user = p_request.getQueryParameter("user");
			if(i_user == null)
				return null;
			final pRegisteredUser user =
				(!i_user.equals("null") && !i_user.equals("undefined")) ? pMediaLibraryHTTPViewer.m_data_server_handler_session.getUser(i_user)
					: i_session.getRegisteredUser();
			if(user == null)
				return null;
			final pRegisteredUser i_updater = i_session.getRegisteredUser();
			if(!pString.equals(user.getName(), i_updater.getName()))
			{
				final pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
					return i_reply;
			}
			final String i_trace_prefix =
				": User " + i_updater.getFullName() + " (" + i_updater.getName() + ") ";
			try
			{
				String i_prop;
				String i_value;
				for(final String[] i_props : pMediaLibraryHTTPViewer.MUTABLE_PROPERTIES_USER)
					for(final String element : i_props)
						if((i_value = p_request.getBody_QueryParameter(
							i_prop = element, null)) != null
							&& (!i_prop.equals("password") || pBooleanUtil.convert(
								user.getValue("changepwd.enabled"), true)))
							user.putValue(i_prop.equals("fullname") ? "display.name" : i_prop, i_value,
								i_trace_prefix);
				for(int i = 0, i_len = p_request.getBody_QueryParameterCount(); i < i_len; ++i)
					if((i_prop = p_request.getBody_QueryParameterName(i)).startsWith("help-")
						&& ((i_value = p_request.getBody_QueryParameter(
							i_prop, null)) != null))
						user.putValue(i_prop, i_value, i_trace_prefix);
				if(pMediaLibraryHTTPViewer.checkAdminRole(p_request) == null)
				{
					boolean i_reconnect = false;
					for(final String[] i_props : pMediaLibraryHTTPViewer.MUTABLE_PROPERTIES_ADMINUSER)
						for(final String element : i_props)
							if((i_value = p_request.getBody_QueryParameter(
								i_prop = element, null)) != null)
							{
								user.putValue(i_prop.equals("fullname") ? "display.name" : i_prop, i_value,
									i_trace_prefix);
								if(pString.equals(i_prop, pParentalControls.PROP_NAMES))
									i_reconnect = true;
							}
					if(i_reconnect)
						pMediaLibraryHTTPViewer.m_data_server_handler_session.deleteUserSession(p_request, user);
				}
			} catch(final IllegalArgumentException ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to update user", ex);
				if(ex.getMessage().toLowerCase().indexOf("invalid fullname") >= 0)
					return new pHTTPMessage_Response(422,
						"Error: " + ex.getMessage());
				return new pHTTPMessage_Response(422,
					"Error: Missing or invalid parameter");
			}
			return handle(p_request, pHTTPRequest_Handler.returnJSON(p_request, null));
		}
	}

	private class pHTTPRequest_Handler_User extends pAbstractHTTPRequestHandler
	{
		public pHTTPRequest_Handler_User()
		{
			addHandler(new pHTTPResponseHandler()
			{
				public void setEnabled(boolean p_set)
				{}

				public boolean isEnabled()
				{
					return true;
				}

				@Override
				public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
					pHTTPMessage_Response p_response)
				{
					if(pFramework.getDefaultInstance().getValue("folder.monitor") == null)
						return p_response;
					final pHTTPUserSession i_session =
						pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
					final Object i_text =
						getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "view.purchase.xml",
							null);
					p_response = new pHTTPMessage_Response(200, "OK");
					p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8));
					p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),
						"text/html; charset=\"UTF-8\"");
					return p_response;
				}
			});
			setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(),
				pHTTPRequest_Handler.HEADER_VALUE_VARY);
		}

		@Override
		public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPUserSession i_session =
				pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
			if(i_session == null)
				return null;
			final List<? extends Map<CharSequence, Object>> i_varss =
				pHTTPRequest_Handler_View.getVariables(p_request);
			final HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
			String i_user;
			if((i_user = p_request.getQueryParameter("user")) != null)
			{
				pRegisteredUser user =
					pMediaLibraryHTTPViewer.m_data_server_handler_session.getUser(i_user);
				if(user == null)
					return null;
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
					return i_reply;
				if(pString.equals(user.getName(), i_session.getUsername()))
					i_vars.put("user", i_session);
				else
				{
					i_vars.put("user", user);
					i_vars.put("action.manage", true);
					i_vars.put("action.manage.user", true);
					i_vars.put("libraries", pMediaLibraryHTTPViewer.m_server_libraries.keyList());
				}
			} else
				i_vars.put("user", pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request));
			i_vars.put("user-page", true);
			((ArrayList<Map<CharSequence, Object>>)i_varss).add(i_vars);
			final Object i_view =
				getTheaterHTMLView().createXmlView(p_request,
					pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request),
					getMediaLibrary(), (pSimpleList)null, "user", i_varss);
			return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(
				p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",
					i_view.toString()).handle(p_request)));
		}
	}

	private static final String[][] MUTABLE_PROPERTIES_USER =
		{ {"preferredLanguages", "preferOriginalVersions", "fullname", "password", "showRecommendations"} };
	private static final String[][] MUTABLE_PROPERTIES_ADMINUSER =
		{ pParentalControls.PROP_NAMES,
			{"pHTTPUserSessionHandler.session.age.max",
				"pHTTPUserSessionHandler.session.age.max.default", "visible", "visible_login",
				"role.admin", "role.readonly", "changepwd.enabled", "comments", "canDownload"} };

	private static final pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE =
		new pConfigIntegerProperty("server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE,
			true, true, true, false, false);
	private static final pConfigProperty PROP_LOGFILE_USERS =
		new pConfigProperty("server.(${ID}).logfile.users",
			"/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true:folder=true:maxsize=4194304"
				+ ":maxfiles=10:rollnaming=standard", true, true, true, false, false);

	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
	{
		private abstract static class pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action()
			{}

			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
				pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		};

		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions =
			new HashMap<String, pHTTPRequest_Handler_Action>();

		@Override
		public pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request) throws Throwable
		{
			final pSimpleList i_users =
				m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
			if(i_users.size() <= 2
				&& pString.equals(p_request.getQueryParameter("action"), "create-user"))
				return m_actions.get("create-user").handle(p_request, m_data_view);
			if(!pString.equals(p_request.getQueryParameter("get-user"), ""))
			{
				final pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
					return i_reply;
			}
			String i_paction;
			pHTTPRequest_Handler_Action i_action;
			if(pString.isValid(i_paction = p_request.getQueryParameter("action")))
				if(!i_paction.equals("play"))
					if((i_action = m_actions.get(i_paction)) != null)
					{
						if(!i_paction.equals("get-session"))
						{
							final pHTTPMessage_Response i_reply;
							if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
								return i_reply;
						}
						return i_action.handle(p_request, m_data_view);
					}
			// An action can also be requested as a query parameter with an empty value
			for(final String i_query_param : m_actions.keySet())
				if(pString.equals(p_request.getQueryParameter(i_query_param), ""))
				{
					if(!i_query_param.equals("get-session"))
					{
						final pHTTPMessage_Response i_reply;
						if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
							return i_reply;
					}
					return m_actions.get(i_query_param).handle(p_request, m_data_view);
				}
			final pHTTPUserSession i_session =
				m_data_server_handler_session.getUserSession(p_request);
			final List<? extends Map<CharSequence, Object>> i_varss =
				pHTTPRequest_Handler_View.getVariables(p_request);
			{
				final HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>(5);
				i_vars.put("server-page", true);
				i_vars.put("VERSION", VERSION);
				i_vars.put("VERSION_UPG",
					(VERSION_NEW != null && !VERSION_NEW.equals(VERSION)));
				i_vars.put("VERSION_NEW", m_props_version.getProperty("new"));
				i_vars.put("OS_WINDOWS", pRuntime.isWindows());
				((ArrayList<Map<CharSequence, Object>>)i_varss).add(i_vars);
			}
			final Object i_view =
				m_data_view.getTheaterHTMLView().createXmlView(p_request, i_session, null,
					pMediaLibraryHTTPViewer.m_server_libraries.keyList(), "server", i_varss);
			return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(
				p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",
					i_view.toString()).handle(p_request)));
		}
	}

	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries =
		new pSmallHashMap_IntValues<pMediaLibrary>();
	private static pProperties m_props_version;

	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	class pHTTPRequest_Handler_UserSession extends pHTTPUserSessionHandler
	{
		private File m_file_backup;

		public pHTTPRequest_Handler_UserSession()
		{
			super("0", "Media Library HTTP Viewer: User Sessions");
			setMaxSize(pMediaLibraryHTTPViewer.this.getConfigHandler().getInteger(PROP_USER_SESSIONS_MAXSIZE));
			setComponentProperties(pMediaLibraryHTTPViewer.this.getComponentProperties());
			setUserProperties(pMediaLibraryHTTPViewer.this.getUserProperties());
			m_file_backup =
				new File(pConfigUtil.getConfFolder().getParentFile(), ".backup/gmsdata.cfg");
			final pRegisteredUserManager i_mgr = getRegisteredUserManager();
			pFilePersistentProperties i_props =
				pFilePersistentProperties.open("tv.selridor.fwrk.media.library.pRegisteredUserManager", i_mgr);
			i_props.setBackupFile(m_file_backup);
			i_props.loadOptions();
			pFilePersistentProperties.saveOptions(i_props, m_file_backup);
			pDirectoryService.getUser().setComponentProperties(pMediaLibraryHTTPViewer.this.getComponentProperties());
			pDirectoryService.getUser().setUserProperties(i_props);
			i_mgr.setUserProperties(i_props);
			// Give the "admin" account a random password
			try
			{
				i_mgr.getRegisteredObject("admin").putValue("password",
					pConfigPasswordProperty.mangle(UUID.randomUUID().toString()));
			} catch(final Exception ex)
			{}
			try
			{
				final pTraceImpl i_trace = new pTraceImpl();
				i_trace.setLevelTracing(false);
				i_trace.setOutputStream(new pExtendedFileOutputStream(
					pConfigUtil.getConfFolder().getAbsolutePath()
						+ getConfigHandler().getString(PROP_LOGFILE_USERS)));
				getRegisteredUserManager().setTrace_Access(i_trace);
			} catch(final Exception ex)
			{}
		}

		protected String getLoginPage(final pHTTPMessage_Request p_request, final String p_url,
			final boolean i_unauthorised, final boolean i_expired)
		{
			final List<HashMap<CharSequence, Object>> i_vars =
				new ArrayList<HashMap<CharSequence, Object>>();
			final HashMap<CharSequence, Object> i_varss = new HashMap<CharSequence, Object>();
			String i_host =
				p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST);
			if(i_host.indexOf(':') > 0)
				i_host = i_host.substring(0, i_host.indexOf(':'));
			i_varss.put("request.user-agent", p_request
				.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT));
			i_varss.put("request.ssl.host",
				i_host + ':' + pHTTPServerUtil.getSecurePort(p_request.getHTTPServer()));
			i_varss.put("path", p_url);
			i_varss.put("path-urlencoded", pURLEncoder.encode(p_url, pUseEncoding.CHARSET_UTF_8));
			final List<Object> i_users =
				getRegisteredUserManager().getRegisteredObjects().getObjectList(
					pHasFullNameUtil.COMPARATOR_ASCENDING);
			i_varss.put("users", i_users);
			i_varss.put("users.count", i_users.size());
			if(i_unauthorised)
				i_varss.put("error.unauthorized", true);
			if(i_expired)
				i_varss.put("error.expired", true);
			i_varss.put("preferred_langs", pString.format(getPreferredLangs(), ","));
			i_varss.put("VERSION", VERSION);
			i_varss.put("VERSION_TEXT", VERSION_TEXT);
			i_vars.add(i_varss);
			return getTheaterHTMLView().createXmlView(p_request, (pHTTPUserSession)null, (pMediaLibrary)null,
				(Collection)null, "login", i_vars).toString();
		}

		protected void onDeleteUserSession(final pHTTPMessage_Request p_request,
			final pHTTPUserSession p_session)
		{
			pTheaterView.removeFilters(p_session);
			pHTTPRequest_Handler_Play.deletePlaySessions(p_session);
			pHTTPRequest_Handler.deleteUserSession(p_request, p_session);
		}

		protected void onCreateUserSession(final pHTTPMessage_Request p_request,
			final pHTTPUserSession p_session)
		{
			pMediaLibraryHTTPViewer.onCreateUserSession(p_request, p_session);
		}

		protected void deleteUserSession(final pHTTPMessage_Request p_request, final pRegisteredObject p_user)
		{
			for(final pHTTPUserSession i_session : getSessionsByName(p_user.getName()))
				deleteSessionByID(p_request, i_session.getID());
		}

		public void storeUserSession(final pHTTPUserSession p_session)
		{
			storeSession(p_session);
		}

		public pRegisteredUser getUser(final String p_username)
		{
			pRegisteredUser i_object_user = (pRegisteredUser)getRegisteredUserManager().getRegisteredObject(p_username);
			if(i_object_user == null && pDirectoryService.getUser().getName().equals(p_username))
				i_object_user = pDirectoryService.getUser();
			return i_object_user;
		}
	}

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		private String m_id;
		private String m_prefix;
		private String m_prefix_withid;

		private pHTTPRequest_Handler_Play m_handler_play;
	}
}
