/*
 * Serves the web pages and JSON endpoints of a media library viewer: a handler that edits a
 * registered user's profile, a server handler that dispatches named admin actions, and two
 * resource handlers that each build a string resolver. A server request first gets a bootstrap
 * path that allows user creation while few users exist, then an admin check, then a lookup of the
 * "action" parameter in a static action map, then a lookup of any action name given as a bare
 * query parameter; if none match, the server page is rendered. All handlers share the static
 * session handler for sessions and users, and the server page also uses the static version
 * properties and library map.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver_Properties;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  /**
   * Accepts only POST. It updates the target user's own properties, then the help flags, then
   * admin-only properties if the caller is an admin, and finally replies with JSON passed through
   * this handler's response handlers.
   */
  private class pHTTPRequest_Handler_UpdateUser extends pAbstractHTTPRequestHandler {
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
      pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
      if (i_reply != null) {
        return i_reply;
      }
      // Without a session or a logged-in registered user this returns null and builds no reply of
      // its own.
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
      if (i_session == null) {
        return null;
      }
      if (i_session.getRegisteredUser() == null) {
        return null;
      }
      String i_user = p_request.getQueryParameter("user");
      if (i_user == null) {
        return null;
      }
      pRegisteredUser user;
      // The literal strings "null" and "undefined", which a script client may send for an unset
      // value, select the caller's own account instead of a user looked up by name.
      if (!i_user.equals("null") && !i_user.equals("undefined")) {
        user = m_data_server_handler_session.getUser(i_user);
      } else {
        user = i_session.getRegisteredUser();
      }
      if (user == null) {
        return null;
      }
      pRegisteredUser i_updater = i_session.getRegisteredUser();
      // Users match by identity or by equal name, so a second object for the same name still
      // counts as editing oneself; for example, "alice" editing "bob" must pass the admin check
      // first.
      if (user != i_updater && (user.getName() == null || !user.getName().equals(i_updater.getName()))) {
        pHTTPMessage_Response i_denied = checkAdminRole(p_request);
        if (i_denied != null) {
          return i_denied;
        }
      }
      // Passed to every putValue below so each change is traced with the updater's full name and
      // login name.
      final String i_trace_prefix = new StringBuilder(": User ").append(i_updater.getFullName()).append(" (").append(i_updater.getName()).append(") ").toString();
      try {
        for (String[] i_props : MUTABLE_PROPERTIES_USER) {
          for (String i_prop : i_props) {
            String i_value = p_request.getBody_QueryParameter(i_prop, null);
            if (i_value != null) {
              // Only password and pin are handled here and no case breaks, so every other property
              // falls through to the write below. When the target user's "changepwd.enabled" value
              // converts to false (true is the default passed to the converter), a non-admin's
              // password or pin is skipped by continue and the next property is tried.
              switch (i_prop) {
              case "password":
              case "pin":
                if (!pBooleanUtil.convert(user.getValue("changepwd.enabled"), true)) {
                  if (!pRegisteredUser.hasAdminRole(i_updater)) {
                    continue;
                  }
                }
              }
              // The request name "fullname" is stored under the key "display.name"; every other
              // property keeps its request name.
              user.putValue(i_prop.equals("fullname") ? "display.name" : i_prop, i_value, i_trace_prefix);
            }
          }
        }
        // Any body parameter whose name starts with "help-", such as "help-intro", is stored as
        // given, with no fixed list of names.
        int i_len = p_request.getBody_QueryParameterCount();
        for (int i = 0; i < i_len; i++) {
          String i_prop = p_request.getBody_QueryParameterName(i);
          if (i_prop.startsWith("help-")) {
            String i_value = p_request.getBody_QueryParameter(i_prop, null);
            if (i_value != null) {
              user.putValue(i_prop, i_value, i_trace_prefix);
            }
          }
        }
        // A null result from checkAdminRole means the caller is an admin, so only admins reach the
        // admin property groups.
        if (checkAdminRole(p_request) == null) {
          boolean i_reconnect = false;
          for (String[] i_props : MUTABLE_PROPERTIES_ADMINUSER) {
            for (String i_prop : i_props) {
              String i_value = p_request.getBody_QueryParameter(i_prop, null);
              if (i_value != null) {
                user.putValue(i_prop.equals("fullname") ? "display.name" : i_prop, i_value, i_trace_prefix);
                // The session is not deleted here. A flag is set so the target user's session is
                // deleted once, after all properties are written.
                if (pString.equals(i_prop, pParentalControls.PROP_NAMES)) {
                  i_reconnect = true;
                }
              }
            }
          }
          if (i_reconnect) {
            m_data_server_handler_session.deleteUserSession(p_request, user);
          }
        }
      } catch (java.lang.IllegalArgumentException ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
          pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to update user", ex);
        }
        // Only a message containing "invalid fullname", in any letter case, is sent back to the
        // client; any other message gets the generic text.
        if (ex.getMessage().toLowerCase().indexOf("invalid fullname") >= 0) {
          return new pHTTPMessage_Response(422, "Error: " + ex.getMessage());
        }
        return new pHTTPMessage_Response(422, "Error: Missing or invalid parameter");
      }
      return handle(p_request, pHTTPRequest_Handler.returnJSON(p_request, null));
    }

    /**
     * The response handler added here replaces the JSON reply with the HTML "view.purchase.xml"
     * view, but only when the framework value "folder.monitor" is set. Otherwise the reply passes
     * through unchanged.
     */
    public pHTTPRequest_Handler_UpdateUser() {
      addHandler(new pHTTPResponseHandler() {
        public void setEnabled(boolean enable) {
        }

        public boolean isEnabled() {
          return true;
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
          if (pFramework.getDefaultInstance().getValue("folder.monitor") == null) {
            return p_response;
          }
          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
          Object i_string = pMediaLibraryHTTPViewer.this.getTheaterHTMLView().createXmlView(p_request, i_session, pMediaLibraryHTTPViewer.this.getMediaLibrary(), "view.purchase.xml", null);
          p_response = new pHTTPMessage_Response(200, "OK");
          p_response.setContent(pByteUtil.getBytes(i_string, pUseEncoding.CHARSET_UTF_8));
          p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "text/html; charset=\"UTF-8\"");
          return p_response;
        }
      });
      // The 200 reply depends on cookie, encoding, language and client, so caches must key on
      // those headers.
      setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY, "Cookie,Accept-Encoding,Accept-Language,User-Agent");
    }
  }

  /**
   * Dispatches server administration requests to the action objects in m_actions. handleImpl runs
   * the auth and admin checks, so actions that lack their own checks still run only after those
   * gates.
   */
  static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {

    private static class pHTTPRequest_Handler_Action_ClearCache extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_ClearCache() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Repeats the auth and admin checks, so clearing the HTTP server cache fails even when the
        // action is reached on a path where handleImpl's admin check did not apply.
        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null) {
          return i_reply;
        }
        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null) {
          return i_reply;
        }
        p_request.getHTTPServerConnection().getHTTPServer().clearCache();
        return RESPONSE_JSON_200;
      }
    }

    private static class pHTTPRequest_Handler_Action_DeleteSession extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_DeleteSession() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Any method other than DELETE gets 405. The id must pass pString.isValid or the request
        // gets 422.
        if (!p_request.getMethod().equals("DELETE")) {
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
        }
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id)) {
          return new pHTTPMessage_Response(422, "Error: Missing or invalid id parameter");
        }
        m_data_server_handler_session.deleteSessionByID(p_request, i_id);
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }

    private static class pHTTPRequest_Handler_Action_GetSession extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetSession() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // The JSON is prefixed with "while(1);", so a page that loads it as a script loops instead
        // of reading the session id; a client must strip the prefix before parsing. handleImpl
        // calls this action without checkAuth.
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
        pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        i_result.addMember("id", i_session.getID());
        i_result.addMember("cache", pHTTPRequest_Handler.getCache(p_request));
        return returnJSON(p_request, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
      }
    }

    private static class pHTTPRequest_Handler_Action_Shutdown extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_Shutdown() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        // Shuts down under the session's user name. No role check is made here, because handleImpl
        // has already required the admin role on this path.
        pMediaLibraryHTTPViewer.shutdown(i_session.getUsername());
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }

    /**
     * Subclasses supply only the object. A null object yields the JSON 404 response, otherwise the
     * object's own JSON string is returned.
     */
    private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetObject() {
      }

      protected abstract pString.pHasJSONString getObject();

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pString.pHasJSONString i_object = getObject();
        if (i_object != null) {
          return returnJSON(p_request, i_object.toJSONString());
        }
        return RESPONSE_JSON_404;
      }
    }

    private static abstract class pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action() {
      }

      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
    }

    /**
     * Filled once in the static block below and shared by all handler instances. Keys are matched
     * both against the "action" parameter and against bare query parameter names.
     */
    private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<>();

    /**
     * The archive cache folder, "archive-file-cache" under the configuration folder. The
     * get-archive-cache action uses it to pick its URL file cache instance.
     */
    private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");

    static {
      // Each action object is created once and reused for every request, so actions must keep no
      // per-request state in fields.
      m_actions.put("clear-cache", new pHTTPRequest_Handler_Action_ClearCache());
      m_actions.put("create-folder", new pHTTPRequest_Handler_Action_CreateFolder());
      m_actions.put("rename-file", new pHTTPRequest_Handler_Action_RenameFile());
      m_actions.put("delete-file", new pHTTPRequest_Handler_Action_DeleteFile());
      m_actions.put("open-library", new pHTTPRequest_Handler_Action_OpenLibrary());
      m_actions.put("get-libraries", new pHTTPRequest_Handler_Action_GetLibraries());
      m_actions.put("langs", new pHTTPRequest_Handler_Action_Langs());
      m_actions.put("reboot", new pHTTPRequest_Handler_Action_Reboot());
      m_actions.put("shutdown", new pHTTPRequest_Handler_Action_Shutdown());
      m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
      m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());
      m_actions.put("get-logfile", new pHTTPRequest_Handler_Action_GetLogFile());
      m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());
      m_actions.put("get-networks", new pHTTPRequest_Handler_Action_GetNetworks());
      m_actions.put("reclaim-memory", new pHTTPRequest_Handler_Action_ReclaimMemory());
      m_actions.put("create-user", new pHTTPRequest_Handler_Action_CreateUser());
      m_actions.put("get-user", new pHTTPRequest_Handler_Action_GetUser());
      // The key "refresh-license" is served by the GetEnv action.
      m_actions.put("refresh-license", new pHTTPRequest_Handler_Action_GetEnv());
      m_actions.put("get-users", new pHTTPRequest_Handler_Action_GetUsers());
      m_actions.put("enable-user", new pHTTPRequest_Handler_Action_EnableUser());
      m_actions.put("lock-user", new pHTTPRequest_Handler_Action_LockUser());
      m_actions.put("get-session", new pHTTPRequest_Handler_Action_GetSession());
      m_actions.put("get-sessions", new pHTTPRequest_Handler_Action_GetSessions());
      m_actions.put("delete-session", new pHTTPRequest_Handler_Action_DeleteSession());
      m_actions.put("delete-openlibrary-recent", new pHTTPRequest_Handler_Action_DeleteLibraryRecent());
      m_actions.put("get-transcodings", new pHTTPRequest_Handler_Action_GetObject() {
        @Override
        protected pString.pHasJSONString getObject() {
          return pTranscoderManager.getDefaultInstance();
        }
      });
      m_actions.put("remove-transcoding", new pHTTPRequest_Handler_Action_RemoveTranscoding());
      m_actions.put("get-media-conversions", new pHTTPRequest_Handler_Action_GetObject() {
        @Override
        protected pString.pHasJSONString getObject() {
          return pConversionManager.getDefaultInstance().getMediaConversions();
        }
      });
      m_actions.put("get-static-transcodings", new pHTTPRequest_Handler_Action_GetObject() {
        @Override
        protected pString.pHasJSONString getObject() {
          return pTranscoderManager.getStaticDefaultTranscoder();
        }
      });
      // Reuses the removal logic but points it at the static default transcoder instead of the
      // normal manager.
      m_actions.put("remove-static-transcoding", new pHTTPRequest_Handler_Action_RemoveTranscoding() {
        @Override
        protected pTranscoderManager getTranscoderManager() {
          return pTranscoderManager.getStaticDefaultTranscoder();
        }
      });
      m_actions.put("get-archive-cache", new pHTTPRequest_Handler_Action_GetObject() {
        @Override
        protected pString.pHasJSONString getObject() {
          return pURLFileCache.getDefaultInstance(m_folder_default);
        }
      });
      m_actions.put("get-url-cache", new pHTTPRequest_Handler_Action_GetObject() {
        @Override
        protected pString.pHasJSONString getObject() {
          return pURLFileCache.getDefaultInstance();
        }
      });
      m_actions.put("start-plugin", new pHTTPRequest_Handler_Action_StartPlugin());
      m_actions.put("stop-plugin", new pHTTPRequest_Handler_Action_StopPlugin());
      m_actions.put("start-auth", new pHTTPRequest_Handler_Action_StartAuth());
      m_actions.put("disable-auth", new pHTTPRequest_Handler_Action_DisableAuth());
    }

    /**
     * The response handler added here returns each response unchanged.
     */
    public pHTTPRequest_Handler_Server(pMediaLibraryHTTPViewer p_viewer) {
      super(p_viewer, null);
      addHandler(new pHTTPResponseHandler() {
        public void setEnabled(boolean enable) {
        }

        public boolean isEnabled() {
          return true;
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
          return p_response;
        }
      });
    }

    @Override
    public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable {
      pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
      // While at most two registered objects exist, create-user runs with no auth or admin check,
      // so a fresh install can create its first account.
      if (i_users.size() <= 2) {
        if (p_request.queryParameterEquals("action", null, "create-user")) {
          return m_actions.get("create-user").handle(p_request, m_data_view);
        }
      }
      // Unless get-user is given with an empty value, everything after this needs the admin role.
      // With "get-user=" a non-admin only needs a valid login and is sent to the get-user action,
      // while an admin falls through to the normal dispatch.
      if (!p_request.queryParameterEquals("get-user", null, "")) {
        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null) {
          return i_reply;
        }
      } else if (pMediaLibraryHTTPViewer.checkAdminRole(p_request) != null) {
        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null) {
          return i_reply;
        }
        return m_actions.get("get-user").handle(p_request, m_data_view);
      }
      String i_paction = p_request.getQueryParameter("action");
      if (pString.isValid(i_paction)) {
        // "play" is never dispatched through the action map. Every found action except get-session
        // needs a passing auth check first.
        if (!i_paction.equals("play")) {
          pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
          if (i_action != null) {
            if (!i_paction.equals("get-session")) {
              pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
              if (i_reply != null) {
                return i_reply;
              }
            }
            return i_action.handle(p_request, m_data_view);
          }
        }
      }
      // Action names may also be given as parameters with an empty value, such as "?clear-cache".
      // HashMap order is unspecified, so if several are present, which one runs is not fixed.
      for (String i_query_param : m_actions.keySet()) {
        if (p_request.queryParameterEquals(i_query_param, null, "")) {
          if (!i_query_param.equals("get-session")) {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
              return i_reply;
            }
          }
          return m_actions.get(i_query_param).handle(p_request, m_data_view);
        }
      }
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
      // The server page's own variables are appended to the variable maps from the request, after
      // them, before the view is built.
      List<? extends Map<CharSequence, Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request);
      HashMap<CharSequence, Object> i_vars = new HashMap<>(5);
      i_vars.put("server-page", true);
      i_vars.put("VERSION", VERSION);
      // True only when a newer version string is known and differs from the running one; for
      // example, "2.1" against "2.0" gives true, while a null new version gives false.
      i_vars.put("VERSION_UPG", VERSION_NEW != null && !VERSION_NEW.equals(VERSION));
      i_vars.put("VERSION_NEW", m_props_version.getProperty("new"));
      i_vars.put("OS_WINDOWS", pRuntime.isWindows());
      ((ArrayList) i_varss).add(i_vars);
      Object i_view = m_data_view.getTheaterHTMLView().createXmlView(p_request, i_session, null, m_server_libraries.keyList(), "server", i_varss);
      // The HTML is wrapped as a no-cache internal response and then run through this handler's
      // response handlers, which here return it unchanged.
      return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_view.toString(), 0L)));
    }
  }

  /**
   * Serves files under a URI prefix. Its resolver is built from the "en_us" resource properties
   * with escaping turned off.
   */
  private static class pHTTPRequest_Handler_TextFileResources extends pHTTPRequestHandler_FileResponse_Resource_Files {
    private final pStringResolver_Properties m_data_resolver;

    public pHTTPRequest_Handler_TextFileResources(File p_file, String p_uri_prefix) {
      super(p_file, p_uri_prefix);
      pProperties i_resources = pTheaterView.getProperties("en_us", "include/resources.properties");
      m_data_resolver = new pStringResolver_Properties(i_resources);
      m_data_resolver.setEscape(false);
    }
  }

  /**
   * Same resolver setup as the file-based handler, but resources are read through the given class
   * instead of from a folder.
   */
  private static class pHTTPRequest_Handler_TextResources extends pHTTPRequestHandler_ResourceResponse {
    private final pStringResolver_Properties m_data_resolver;

    public pHTTPRequest_Handler_TextResources(String p_uri_prefix, Class<?> p_class) {
      super(p_uri_prefix, p_class);
      pProperties i_resources = pTheaterView.getProperties("en_us", "include/resources.properties");
      m_data_resolver = new pStringResolver_Properties(i_resources);
      m_data_resolver.setEscape(false);
    }
  }

  /**
   * One group of six names that any user may set on their own account. The password and pin
   * entries are also limited by "changepwd.enabled".
   */
  private static final String[][] MUTABLE_PROPERTIES_USER = { { "preferredLanguages", "preferOriginalVersions", "fullname", "password", "showRecommendations", "pin" } };

  /**
   * Supplies the "new" version string shown on the server page.
   */
  private static pProperties m_props_version = new pProperties();

  private static String VERSION_NEW;

  /**
   * Compared with VERSION_NEW to decide whether an upgrade is offered.
   */
  private static String VERSION;

  /**
   * Shared by the instance handler and the static nested handlers for sessions, user lookup and
   * session deletion.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  /**
   * Only its key list is used here, passed to the server view to list the available libraries.
   */
  private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues<>();

}
