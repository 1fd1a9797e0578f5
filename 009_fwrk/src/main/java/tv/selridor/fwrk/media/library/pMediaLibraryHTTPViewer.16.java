package tv.selridor.fwrk.media.library;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();

	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();

	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();

	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
		/**
		 * This map is static, so it is shared by every handler instance. GetProperties lists its
		 * keys as "auths".
		 */
		private static HashMap<String, pAPIAuthenticator> m_authenticators = new HashMap<String, pAPIAuthenticator>();

		/**
		 * Base for one server action. handle gets the request and the owning viewer, and may throw
		 * anything.
		 */
		private static abstract class pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action() {
			}

			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}

		private static class pHTTPRequest_Handler_Action_CreateUser extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_CreateUser() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final String i_username = p_request.getQueryParameter("name");

				if (!pString.isValid(i_username))
					return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter");

				// The name must be valid and also match PATTERN_USERNAME. Either failure gives the
				// same 422 text.
				if (!pRegisteredUser.PATTERN_USERNAME.matcher(i_username).matches())
					return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter");

				final String i_fullname = p_request.getQueryParameter("fullname");

				// fullname is optional. An absent value is accepted, but a present one must match
				// PATTERN_FULLNAME.
				if ((i_fullname != null) && !pRegisteredUser.PATTERN_FULLNAME.matcher(i_fullname).matches())
					return new pHTTPMessage_Response(422, "Error: Missing or invalid fullname parameter");

				final pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();

				try {
					final pRegisteredUser i_user = i_manager.createUser(i_username, true);

					if (i_user == null)
						return pHTTPRequest_Handler.RESPONSE_JSON_500;

					i_user.putValue("icon", "user.png");
					i_user.putValue("visible", "true");

					final pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();

					// createUser has already run, so this list includes the new account. While it
					// holds three or fewer entries, the new user gets role.admin and
					// visible_login; the fourth and later entries do not.
					if (i_users.size() <= 3) {
						i_user.putValue("role.admin", "true");
						i_user.putValue("visible_login", "true");
					}

					if (i_fullname != null)
						i_user.setFullname(i_fullname);

					return returnJSON(p_request, null);
				} catch (final IllegalArgumentException ex) {
					return new pHTTPMessage_Response(422, "Error: Missing or invalid parameter");
				} catch (final pDuplicateNameException ex) {
					return pHTTPMessage_Response.RESPONSE_CONFLICT;
				}
			}
		}

		private static class pHTTPRequest_Handler_Action_LockUser extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_LockUser() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final String i_id = p_request.getQueryParameter("id");

				if (!pString.isValid(i_id))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

				final String i_set = p_request.getQueryParameter("set");

				if (!pString.isValid(i_set))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid set parameter");

				final pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);

				if (i_user == null)
					return RESPONSE_JSON_404;

				m_data_server_handler_session.getRegisteredUserManager().lockUser(i_user, pBooleanUtil.convert(i_set));

				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_EnableUser extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_EnableUser() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final String i_id = p_request.getQueryParameter("id");

				if (!pString.isValid(i_id))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

				final String i_set = p_request.getQueryParameter("set");

				if (!pString.isValid(i_set))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid set parameter");

				final pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);

				if (i_user == null)
					return RESPONSE_JSON_404;

				m_data_server_handler_session.getRegisteredUserManager().enableUser(i_user, pBooleanUtil.convert(i_set));

				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		static class pHTTPRequest_Handler_Action_Reboot extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Reboot() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// The session is used for the user name in the reboot trace.
				final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

				// The session is only dereferenced when info tracing is on.
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Rebooting...");

				// The reboot runs on its own thread so this handler can still return its 200
				// response. The thread is non-daemon so the JVM keeps it alive until
				// pFramework.reboot() has run.
				final Thread i_thread_shutdown = new Thread() {
					@Override
					public void run() {
						pFramework.reboot();
					}
				};

				i_thread_shutdown.setDaemon(false);
				i_thread_shutdown.start();

				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_Shutdown extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Shutdown() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// The requesting session's user name is passed on to shutdown.
				final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				pMediaLibraryHTTPViewer.shutdown(i_session.getUsername());
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_StartPlugin extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_StartPlugin() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final String i_id = p_request.getQueryParameter("id");

				if (!pString.isValid(i_id))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

				final pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
				final pPlugin i_plugin = i_mgr.getPluginByID(i_id);

				// An unknown id and a plugin that cannot start right now both answer 404.
				if ((i_plugin == null) || !i_plugin.canStart())
					return RESPONSE_JSON_404;

				i_mgr.startPlugin(i_plugin);

				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_StopPlugin extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_StopPlugin() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final String i_id = p_request.getQueryParameter("id");

				if (!pString.isValid(i_id))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

				final pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
				final pPlugin i_plugin = i_mgr.getPluginByID(i_id);

				// An unknown id and a plugin that cannot stop right now both answer 404.
				if ((i_plugin == null) || !i_plugin.canStop())
					return RESPONSE_JSON_404;

				i_mgr.stopPlugin(i_plugin);

				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		}

		private static class pHTTPRequest_Handler_Action_Langs extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Langs() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final StringBuilder i_result = new StringBuilder();

				// Each ISO name is quoted, with a comma before every entry but the first. With no
				// languages the payload is an empty string.
				for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot()) {
					if (i_result.length() > 0)
						i_result.append(',');

					i_result.append('"');
					i_result.append(i_lang.getISOName());
					i_result.append('"');
				}

				return returnJSON(p_request, i_result.toString());
			}
		}

		private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetProperties() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// contents defaults to "object". Only "values" fills the object, and any other
				// value answers "{}".
				final boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");

				final StringBuilder i_result = new StringBuilder("{");

				if (i_values) {
					i_result.append("\"values\":[");

					// n is the running count handed to each appendValues call, and each call's
					// return is added to it. The order of the four calls fixes the order of
					// entries in the "values" array.
					int n = 0;

					n += appendValues(i_result, n, null, "", pHTTPProxy.class, pHTTPProxy.getDefaultInstance().getConfigHandler());
					n += appendValues(i_result, n, null, "server_(*)_", pMediaLibraryHTTPViewer.class, p_viewer.getConfigHandler());
					n += appendValues(i_result, n, null, "server_(*)_", pHTTPServerConstants.class, p_viewer.getConfigHandler());
					n += appendValues(i_result, n, "transcoder_", null, pTranscoderManager.class, new pConfigHandler(pTranscoderManager.class));

					i_result.append(']');

					i_result.append(",\"langs\":");
					i_result.append(pMediaLibraryHTTPViewer.JSON_ARRAY_LANGS_LANG.toCharSequence());

					i_result.append(",\"langs_iso\":");
					i_result.append(pMediaLibraryHTTPViewer.JSON_ARRAY_LANGS_ISO.toCharSequence());

					i_result.append(",\"langs_native\":");
					i_result.append(pMediaLibraryHTTPViewer.JSON_ARRAY_LANGS_NAT.toCharSequence());

					i_result.append(",\"security_providers\":[");
					// The fixed "Default" entry comes first, so every provider entry can start
					// with a comma.
					i_result.append("{\"name\":\"Default\"}");
					for(final Provider	i_lang : Security.getProviders()) {
						i_result.append(",{\"name\":\"");
						i_result.append(i_lang.getName());
						i_result.append("\",\"info\":\"");
						i_result.append(i_lang.getInfo());
						i_result.append("\",\"version\":\"");
						i_result.append(i_lang.getVersion());
						i_result.append("\"}");
					}
					i_result.append(']');

					i_result.append(",\"trace_debug\":");
					i_result.append(pStaticTraceImpl.isDebugEnabled());

					i_result.append(",\"trace_error\":");
					i_result.append(pStaticTraceImpl.isErrorEnabled());

					i_result.append(",\"trace_info\":");
					i_result.append(pStaticTraceImpl.isInfoEnabled());

					i_result.append(",\"trace_warn\":");
					i_result.append(pStaticTraceImpl.isWarningEnabled());

					// i counts written ids so a comma goes before all but the first. HashMap gives
					// no fixed key order, so the "auths" order can differ between calls.
					if (m_authenticators != null) {
						i_result.append(",\"auths\":[");

						int i = 0;

						for (final String i_id : m_authenticators.keySet()) {
							if (i > 0)
								i_result.append(',');

							i_result.append('"');
							i_result.append(i_id);
							i_result.append('"');

							i++;
						}

						i_result.append(']');
					}
				}

				i_result.append('}');

				return returnJSON(p_request, i_result.toString());
			}
		}

		static class pHTTPRequest_Handler_Action_GetEnv extends pHTTPRequest_Handler_Action {
			private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());

			public pHTTPRequest_Handler_Action_GetEnv() {
			}
		}

	}

	/**
	 * Every action reads this static session handler without a null check, so it must be set
	 * before any action is handled.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

}
