package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandlerUtil;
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

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  /* valid folder name: no path separators, reserved or control characters */
  public static final Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\<>:\"|?*\t\r\n\0-\u001f\u00a0\u200b]{1,256}$");

  public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty(
    "server.(${ID}).libraries.recent",
     "", true, false, true, false
  );

  private static final String[][] MUTABLE_PROPERTIES_USER = new String[][]{
    {
      "preferredLanguages",
      "preferOriginalVersions",
      "fullname",
      "password",
      "showRecommendations"
    }
  };

  private static final String[][] READONLY_PROPERTIES_USER = new String[][]{
    {
      "changepwd.enabled",
      "canDownload"
    }
  };

  private static final String[][] MUTABLE_PROPERTIES_ADMINUSER = new String[][]{
    pParentalControls.PROP_NAMES,
    new String[]{
      "pHTTPUserSessionHandler.session.age.max",
      "pHTTPUserSessionHandler.session.age.max.default",
      "visible",
      "visible_login",
      "role.admin",
      "role.readonly",
      "changepwd.enabled",
      "comments",
      "canDownload"
    }
  };

  private static final String VALUE_USER_COUNTRY = System.getProperty("user.country", "us").toLowerCase();

  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  private static final StringBuilder JSON_CONTENT_RATINGS;

  static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {

    private static abstract class pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action() {
        super();
      }

      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable;

    }

    private static class pHTTPRequest_Handler_Action_GetUser extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_GetUser() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* determine the user */
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id)) {
          return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
        }
        /* poll session */
        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        /* determine the user */
        final pRegisteredUser i_user = (i_id.equals("null") || i_id.equals("undefined")? i_session.getRegisteredUser(): m_data_server_handler_session.getUser(i_id));
        if (i_user == null) {
          /* reply */
          return RESPONSE_JSON_404;
        }
        /* initialize the JSON result */
        final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        i_result.addArray("values");
        /* add user parameters */
        i_result.addArrayValue("name"    ); i_result.addArrayValue(i_user.getName()    );
        i_result.addArrayValue("fullname"); i_result.addArrayValue(i_user.getFullName());
        /* for each mutable property */
        for (final String[] i_props : MUTABLE_PROPERTIES_USER) {
          for (final String i_prop : i_props) {
            /* if string is valid */
            final String i_value = pString.valueOf(i_user.getValue(i_prop), null);
            if (pString.isValid(i_value)) {
              /* add prop and value */
              i_result.addArrayValue(i_prop); i_result.addArrayValue((i_prop.equals("password")? "******": i_value));
            }
          }
        }
        /* for each query parameter */
        for (int i = 0, i_len = p_request.getQueryParameterCount(); i < i_len; i++) {
          /* if is help property */
          String i_prop = p_request.getQueryParameterName(i);
          if (i_prop.startsWith("help-")) {
            /* if string is valid */
            final String i_value = pString.valueOf(i_user.getValue(i_prop), null);
            if (pString.isValid(i_value)) {
              /* add prop and value */
              i_result.addArrayValue(i_prop); i_result.addArrayValue(i_value);
            }
          }
        }
        /* for each read-only property */
        for (final String[] i_props : READONLY_PROPERTIES_USER) {
          for (final String i_prop : i_props) {
            /* if string is valid */
            final String i_value = pString.valueOf(i_user.getValue(i_prop), null);
            if (pString.isValid(i_value)) {
              /* add prop and value */
              i_result.addArrayValue(i_prop); i_result.addArrayValue((i_prop.equals("password")? "******": i_value));
            }
          }
        }
        /* check administrative credentials */
        if (checkAdminRole(p_request) == null) {
          /* add admin parameter */
          i_result.addArrayValue("admin"); i_result.addArrayValue("true");
          /* for each mutable property */
          for (final String[] i_props : MUTABLE_PROPERTIES_ADMINUSER) {
            for (final String i_prop : i_props) {
              /* if string is valid */
              final String i_value = pString.valueOf(i_user.getValue(i_prop), null);
              if (pString.isValid(i_value)) {
                /* add prop and value */
                i_result.addArrayValue(i_prop); i_result.addArrayValue((i_prop.equals("password")? "******": i_value));
              } else if (i_prop.equals("pHTTPUserSessionHandler.session.age.max")) {
                /* add prop and value */
                i_result.addArrayValue(i_prop); i_result.addArrayValue("0");
              } else if (i_prop.equals("pHTTPUserSessionHandler.session.age.max.default")) {
                /* add prop and value */
                i_result.addArrayValue(i_prop); i_result.addArrayValue("true");
              }
            }
          }
        }
        /* close array */
        i_result.closeArray();
        /* add static content rating countries */
        i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
        /* add country*/
        i_result.addMember("country", VALUE_USER_COUNTRY);
        /* reply */
        return returnJSON(p_request, i_result.toString());
      }

    }

    private static class pHTTPRequest_Handler_Action_GetUsers extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_GetUsers() {
        super();
      }

      private void add(final pJSONObjectBuilder p_result, final pRegisteredUser p_object) {
        /* initialize the JSON data */
        p_result.addArrayObject();
        /* add values */
        p_result.addMember("name"    , p_object.getName());
        p_result.addMember("fullname", p_object.getFullName());
        p_result.addMember("visible"  , p_object.getValue("visible" ));
        p_result.addMember("role_admin"  , p_object.getValue("role.admin"));
        p_result.addMember("icon", p_object.getValue("icon"));
        p_result.addDateMember("last_connection",
            p_object.getValue(pHTTPUserSessionHandler.USER_PROP_CONNECTION_DATETIME)
        );
        /* finalize the JSON data */
        p_result.closeObject();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* the users */
        final pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();
        /* handle if-modified-since header */
        pHTTPMessage_Response i_response= pHTTPRequestHandlerUtil.handleLastModified(p_request, i_manager, "application/json; charset=\"UTF-8\"");
        if (i_response != null) {
          return i_response;
        }
        /* initialize the JSON result */
        pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        i_result.addArray("users");
        /* for each user */
        for (final Object i_object : i_manager.getRegisteredObjects().getObjectList()) {
          /* if is a registered user and is not readonly */
          if ((i_object instanceof pRegisteredUser) && (!pBooleanUtil.convert(((pRegisteredUser)i_object).getValue("readonly"), false))) {
            add(i_result, (pRegisteredUser)i_object);
          }
        }
        /* if to show DLNA settings */
        if (pBooleanUtil.convert(System.getProperty("server.ui.show.dlna.settings"))) {
          /* add DLNA directory service user */
          add(i_result, pDirectoryService.getUser());
        }
        i_result.closeArray();
        /* reply */
        return returnJSON(p_request, i_result.toCharSequence());
      }

    }

    private static class pHTTPRequest_Handler_Action_GetSessions extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_GetSessions() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* the sessions */
        final pSimpleList i_list = m_data_server_handler_session.getSessions();
        /* handle if-modified-since header */
        pHTTPMessage_Response i_response = pHTTPRequestHandlerUtil.handleLastModified(p_request, (pHasLastModified) i_list, "application/json; charset=\"UTF-8\"");
        if (i_response != null) {
          return i_response;
        }
        /* initialize the JSON result */
        final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        i_result.addArray("sessions");
        /* for each user session */
        for (final Object i_object : i_list.getObjectList()) {
          /* if is a session */
          if (i_object instanceof pHTTPUserSession) {
            pHTTPUserSession i_session = (pHTTPUserSession)i_object;
            /* if valid */
            Date i_date = (Date) i_session.getValue("connection.date");
            if (i_date != null) {
              i_result.addArrayObject();
                i_result.addMember("id"    , i_session.getID());
                i_result.addMember("name"    , i_session.getUsername());
                i_result.addMember("fullname", i_session.getFullName());
                i_result.addDateMember("expires", i_session.getExpirationDate());
                i_result.addDateMember("connected", i_date);
                i_result.addMember("address" , i_session.getValue("address"));
                i_result.addMember("user_agent", i_session.getValue("request.user-agent"));
              i_result.closeObject();
            }
          }
        }
        i_result.closeArray();
        /* reply */
        return returnJSON(p_request, i_result.toCharSequence());
      }

    }

    private static class pHTTPRequest_Handler_Action_GetSession extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_GetSession() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* initialize the JSON result */
        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
        final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        i_result.addMember("id", i_session.getID());
        i_result.addMember("cache", pHTTPRequest_Handler.getCache(p_request));
        /* reply */
        return returnJSON(p_request, i_result.toString());
      }

    }

    private static class pHTTPRequest_Handler_Action_DeleteSession extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_DeleteSession() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* if method is not DELETE */
        if (!p_request.getMethod().equals("DELETE")) {
          /* reply */
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
        }
        /* get id parameter */
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id)) {
          /* reply */
          return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
        }
        m_data_server_handler_session.deleteSessionByID(p_request, i_id);
          /* reply */
          return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }

    }

    private static class pHTTPRequest_Handler_Action_DeleteLibraryRecent extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_DeleteLibraryRecent() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* if method is not DELETE */
        if (!p_request.getMethod().equals("DELETE")) {
          /* reply */
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
        }
        /* get folder parameter */
        String i_id = p_request.getQueryParameter("folder");
        if (!pString.isValid(i_id)) {
          /* reply */
          return new pHTTPMessage_Response(200, "Error: Missing or invalid folder parameter");
        }
        /* get DB entry */
        final pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT), '|');
        if (i_recents.remove(i_id)) {
          /* save DB entry */
          new pConfigHandler(pMediaLibraryHTTPViewer.class).setString(PROP_LIBRARIES_RECENT, pStringList.toString(i_recents, "|", false));
        }
        /* reply */
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }

    }

    private static class pHTTPRequest_Handler_Action_ClearCache extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_ClearCache() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* check authentication */
        pHTTPMessage_Response i_reply = checkAuth(p_request); if (i_reply != null) {return i_reply;}
        /* check account administration */
        i_reply = checkAdminRole(p_request); if (i_reply != null) {return i_reply;}
        /* clear HTTP server cache */
        p_request.getHTTPServer().clearCache();
        /* reply */
        return pHTTPRequest_Handler.RESPONSE_JSON_200;
      }

    }

    private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_CreateFolder() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* check authentication */
        pHTTPMessage_Response i_reply = checkAuth(p_request); if (i_reply != null) {return i_reply;}
        /* check account administration */
        i_reply = checkAdminRole(p_request); if (i_reply != null) {return i_reply;}
        /* get path parameter */
        String i_path = p_request.getQueryParameter("path");
        if (!pString.isValid(i_path)) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        /* determine the file */
        File i_file = new File(i_path);
        /* if file exists */
        if (i_file.exists()) {
          /* reply */
          return pHTTPMessage_Response.RESPONSE_CONFLICT;
        }
        /* if parent folder is missing or not a folder */
        File i_parent = i_file.getParentFile();
        if (i_parent == null) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        if (!i_parent.exists()) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        if (!i_parent.isDirectory()) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        /* if filename is not matching expected values */
        if (!PATTERN_FOLDERNAME.matcher(i_file.getName()).matches()) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        /* if to trace info */
        if (pStaticTraceImpl.isInfoEnabled()) {pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_file.getAbsolutePath(), "...");}
        /* try */
        try {
          /* if folder was created */
          if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().createFolder(i_file)) {
            /* reply */
            return returnJSON(p_request, null);
          }
        } catch (Throwable p_exception) {
          /* if to trace error */
          if (pStaticTraceImpl.isErrorEnabled()) {pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to create folder: ", i_file.getAbsolutePath(), p_exception);}
          /* reply */
          return return500(p_request, p_exception.getMessage());
        }
        /* reply */
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
      }

    }

    private static class pHTTPRequest_Handler_Action_RenameFile extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_RenameFile() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* check authentication */
        pHTTPMessage_Response i_reply = checkAuth(p_request); if (i_reply != null) {return i_reply;}
        /* check account administration */
        i_reply = checkAdminRole(p_request); if (i_reply != null) {return i_reply;}
        /* get path parameter */
        String i_path = p_request.getQueryParameter("path");
        if (!pString.isValid(i_path)) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter");
        }
        /* determine file */
        File i_file = new File(i_path);
        if (!i_file.exists()) {
          /* reply */
          return RESPONSE_JSON_404;
        }
        /* get name parameter */
        String i_name = p_request.getQueryParameter("name");
        if (!pString.isValid(i_name)) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid name parameter");
        }
        /* if it shouldn't be a path */
        if ((i_name.indexOf('/') >= 0) || (i_name.indexOf('\\') >= 0)) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Invalid name parameter: contains / or \\");
        }
        /* if filename is not valid */
        if (!i_name.equals(pFilenameUtil.toFilename(i_name))) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Invalid name parameter: contains invalid characters");
        }
        /* determine target */
        File i_target = new File(i_file.getParentFile(), i_name);
        if (i_target.exists()) {
          /* reply */
          return pHTTPMessage_Response.RESPONSE_CONFLICT;
        }
        /* if to trace info */
        if (pStaticTraceImpl.isInfoEnabled()) {pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Renaming file: ", i_file.getAbsolutePath(), " into ", i_name, "...");}
        /* try */
        try {
          /* if file was renamed */
          if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file, i_target, true, true)) {
            /* reply */
            return returnJSON(p_request, null);
          }
        } catch (Throwable p_exception) {
          /* if to trace error */
          if (pStaticTraceImpl.isErrorEnabled()) {pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to rename file: ", i_file.getAbsolutePath(), " into ", i_name, p_exception);}
          /* reply */
          return return500(p_request, p_exception.getMessage());
        }
        /* reply */
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
      }

    }

    private static class pHTTPRequest_Handler_Action_DeleteFile extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_DeleteFile() {
        super();
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_library) throws Throwable {
        /* check authentication */
        pHTTPMessage_Response i_reply = checkAuth(p_request); if (i_reply != null) {return i_reply;}
        /* check account administration */
        i_reply = checkAdminRole(p_request); if (i_reply != null) {return i_reply;}
        /* get path parameter */
        String i_path = p_request.getQueryParameter("path");
        if (!pString.isValid(i_path)) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        /* determine file */
        File i_file = new File(i_path);
        /* if file doesn't exist */
        if (!i_file.exists()) {
          /* reply */
          return RESPONSE_JSON_404;
        }
        /* if it is a root path */
        if (i_file.getParentFile() == null) {
          /* reply */
          return new pHTTPMessage_Response(422, "Error: Missing or invalid path parameter");
        }
        /* if to trace info */
        if (pStaticTraceImpl.isInfoEnabled()) {pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Deleting file: ", i_file.getAbsolutePath(), "...");}
        /* try */
        try {
          /* if file was deleted */
          if (pUnix.delete(i_file)) {
            /* reply */
            return returnJSON(p_request, null);
          }
        } catch (Throwable p_exception) {
          /* if to trace error */
          if (pStaticTraceImpl.isErrorEnabled()) {pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to delete file: ", i_file.getAbsolutePath(), p_exception);}
          /* reply */
          return return500(p_request, p_exception.getMessage());
        }
        /* reply */
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
      }

    }

  }

}
