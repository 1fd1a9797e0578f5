package tv.selridor.fwrk.media.library;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
  {
    private static String VERSION_TEXT;

    public static final pConfigProperty PROP_PREFERRED_LANGS = new pConfigProperty("server.(${ID}).langs.preferred", "en", true, true, true, true, true);
    public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);

    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);

    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();

    private static int m_data_port_nossl = 0;

    private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<pMediaLibrary>(1);

    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

    private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

    private static List<String> m_preferred_langs;
    private static Object m_preferred_langs_lock;

    public static String toJSONString(String p_id, pHTTPUserSession p_data_session_user)
      {
        try
          { final pHTTPRequest_Handler_Play.pSession i_session_play = pHTTPRequest_Handler_Play.getSession(p_data_session_user, p_id);
            // Never returns null: a missing session or an encoding failure both give "{}".
            if (i_session_play == null)
              return "{}";
            return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session_play);
          }
        catch (pUnsupportedEncodingException ex)
          { pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex); }
        return "{}";
      }

    public static String createTempJSONPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
      {
        try
          { final pHTTPRequest_Handler_Play.pSession i_session = pHTTPRequest_Handler_Play.createTempPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());
            if (i_session == null)
              return "{}";
            return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session);
          }
        catch (pUnsupportedEncodingException ex)
          { pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex); }
        return "{}";
      }

    private static pHTTPRequest_Handler_Play.pSession getPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
      { return pHTTPRequest_Handler_Play.createPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID()); }

    /**
     * Returns null when the caller may proceed, otherwise the response to send. The loopback check
     * runs first, before any session lookup, and needs m_data_main_viewers to hold an entry at
     * index 0.
     */
    public static pHTTPMessage_Response checkAdminRole(pHTTPMessage_Request p_request)
      {
        if (m_data_main_viewers.get(0).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY))
          if (!pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()))
            return pHTTPMessage_Response.RESPONSE_403;

        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        if (i_session == null)
          return pHTTPMessage_Response.RESPONSE_403;

        if (i_session.getRegisteredUser() == null)
          return pHTTPMessage_Response.RESPONSE_403;

        if (!pRegisteredUser.hasAdminRole(i_session.getRegisteredUser()))
          return pHTTPMessage_Response.RESPONSE_403;

        return null;
      }

    public static pHTTPMessage_Response checkAuth(pHTTPMessage_Request p_request)
      {
        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        if (i_session == null)
          return pHTTPMessage_Response.RESPONSE_403;

        if (i_session.getRegisteredUser() == null)
          return pHTTPMessage_Response.RESPONSE_403;

        // The x-csrf-token header must match the session's COOKIE_ID value, on top of having a
        // registered user.
        if (!pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null)))
          return pHTTPMessage_Response.RESPONSE_403;

        return null;
      }

    /**
     * With p_check_csrf true this does the same checks as checkAuth(p_request). With false, a
     * logged-in session is enough.
     */
    public static pHTTPMessage_Response checkAuth(pHTTPMessage_Request p_request, boolean p_check_csrf)
      {
        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        if (i_session == null)
          return pHTTPMessage_Response.RESPONSE_403;

        if (i_session.getRegisteredUser() == null)
          return pHTTPMessage_Response.RESPONSE_403;

        if (p_check_csrf)
          if (!pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null)))
            return pHTTPMessage_Response.RESPONSE_403;

        return null;
      }

    /**
     * Accepts only form-encoded POST bodies. Any other method gets 405; a missing or different
     * content type gets the JSON 404 response.
     */
    public static pHTTPMessage_Response checkPost(pHTTPMessage_Request p_request)
      {
        if (!p_request.getMethod().equals("POST"))
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        return null;
      }

    // Sets every public config property of p_class from the request's form body parameters.
    private static void updateValues(pHTTPMessage_Request p_request, String p_prefix, String p_remove, Class<?> p_class, pConfigHandler i_handler)
      {
        final Field[] i_fields = p_class.getFields();
        if (i_fields == null)
          return;
        for (final Field i_field : i_fields)
          {
            // Only public fields whose declared type is a config property count. They are read
            // with a null receiver, so they are expected to be static; unreadable ones are
            // skipped.
            if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
              continue;

            Object i_prop;
            try
              { i_prop = i_field.get(null); }
            catch (final IllegalArgumentException ex)
              { continue; }
            catch (final IllegalAccessException ex)
              { continue; }

            // Dots become underscores, p_remove is stripped from the front only if present, and
            // p_prefix is added after that. This must stay in step with appendValues.
            String i_pname = ((pProperty)i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');
            if (p_remove != null)
              if (i_pname.startsWith(p_remove))
                i_pname = i_pname.substring(p_remove.length());
            if (p_prefix != null)
              i_pname = new StringBuilder(p_prefix).append(i_pname).toString();

            final String i_pvalue = p_request.getBody_QueryParameter(i_pname);
            // A parameter missing from the body leaves the property unchanged. For numbers and
            // booleans, the property's own default is passed as the fallback for conversion.
            if (i_pvalue == null)
              continue;
            if (i_prop instanceof pConfigBooleanProperty)
              i_handler.setBoolean((pConfigBooleanProperty)i_prop, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty)i_prop).getDefaultBoolean()));
            else if (i_prop instanceof pConfigIntegerProperty)
              i_handler.setInteger((pConfigIntegerProperty)i_prop, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty)i_prop).getDefaultInteger()));
            else if (i_prop instanceof pConfigLongProperty)
              i_handler.setLong((pConfigLongProperty)i_prop, pLongUtil.convert(i_pvalue, ((pConfigLongProperty)i_prop).getDefaultLong()));
            else if (i_prop instanceof pConfigObfuscatedProperty)
              i_handler.setString((pConfigObfuscatedProperty)i_prop, pConfigObfuscatedProperty.obfuscate(i_pvalue));
            else if (i_prop instanceof pConfigProperty)
              i_handler.setString((pConfigProperty)i_prop, i_pvalue);
          }
      }

    private static int appendValues(StringBuilder i_result, int p, String p_prefix, String p_remove, Class<?> p_class, pConfigHandler i_handler)
      {
        int n = 0;
        final Field[] i_fields = p_class.getFields();
        if (i_fields == null)
          return n;
        for (final Field i_field : i_fields)
          {
            if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
              continue;

            Object i_prop;
            try
              { i_prop = i_field.get(null); }
            catch (final IllegalArgumentException ex)
              { continue; }
            catch (final IllegalAccessException ex)
              { continue; }

            // p counts entries already written by earlier calls into the same builder, so several
            // classes can share one list: the comma and newline go before every entry except the
            // very first overall. For example, with p = 3 even the first field of this class gets
            // ",\n".
            if (p > 0 || n > 0)
              {
                i_result.append(',');
                i_result.append('\n');
              }
            // The name is built the same way as in updateValues, so a form field echoed back under
            // this name updates the same property. For example, a resolved ID "a.b.c" with
            // p_remove "a_" and p_prefix "x_" becomes "x_b_c".
            String i_pname = ((pProperty)i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');
            if (p_remove != null)
              if (i_pname.startsWith(p_remove))
                i_pname = i_pname.substring(p_remove.length());
            if (p_prefix != null)
              i_pname = new StringBuilder(p_prefix).append(i_pname).toString();

            // Each property is written as a name, a comma, then its value, so the output is a flat
            // name/value sequence, not "name":value pairs.
            i_result.append('"');
            i_result.append(i_pname);
            i_result.append('"');
            i_result.append(',');

            if (i_prop instanceof pConfigBooleanProperty)
              i_result.append(i_handler.getBoolean((pConfigBooleanProperty)i_prop));
            else if (i_prop instanceof pConfigIntegerProperty)
              i_result.append(i_handler.getInteger((pConfigIntegerProperty)i_prop));
            else if (i_prop instanceof pConfigLongProperty)
              i_result.append(i_handler.getLong((pConfigLongProperty)i_prop));
            else if (i_prop instanceof pConfigPasswordProperty)
              {
                // A password that still equals its default is sent as an empty string, so the
                // default is never echoed. A null value is sent as JSON null.
                final String i_pvalue = i_handler.getString((pConfigProperty)i_prop);
                if (i_pvalue == null)
                  i_result.append("null");
                else if (i_pvalue.equals(((pConfigPasswordProperty)i_prop).getDefaultValue()))
                  {
                    i_result.append('"');
                    i_result.append('"');
                  }
                else
                  {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('"');
                  }
              }
            else if (i_prop instanceof pConfigObfuscatedProperty)
              {
                final String i_pvalue = i_handler.getString((pConfigObfuscatedProperty)i_prop);
                if (i_pvalue == null)
                  i_result.append("null");
                else if (i_pvalue.equals(((pConfigObfuscatedProperty)i_prop).getDefaultValue()))
                  {
                     i_result.append('"');
                     i_result.append('"');
                  }
                else
                  {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('"');
                  }
              }
            else if (i_prop instanceof pConfigProperty)
              {
                final String i_pvalue = i_handler.getString((pConfigProperty)i_prop);
                if (i_pvalue == null)
                  i_result.append("null");
                else
                  {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('"');
                  }
              }

            n++;
          }
        return n;
      }

    private static pTempFile getArtworkAsFile(pHTTPMessage_Request p_request, pMediaLibrary p_library, String p_uri, int p_max_size)
      {
        final String i_path = new pURIAndQueryParameters(p_uri).getPath();
        File i_file = null;

        // Play handlers are asked first, and the search stops at the first one that resolves the
        // path.
        for (final pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
          if ((i_file = i_handler_play.getFile(p_request, i_path)) != null)
            break;

        if (i_file == null)
          {
            if (p_library != null)
              {
                final int i_pos = i_path.indexOf("/resources/");
                // The theater resource fallback applies only when "/resources/" appears after the
                // start of the path and the library ID in the URL matches p_library.
                if (i_pos > 0)
                  {
                    final pURIAndQueryParameters i_uri = new pURIAndQueryParameters(p_uri);
                    final String i_library_id = pHTTPRequest_Handler.getLibraryIDFromURL(i_uri);
                    if (pString.equals(i_library_id, p_library.getID()))
                      {
                        final pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(p_library);
                        if (i_viewer != null)
                          {
                            final pTheaterView i_theater = i_viewer.m_handler_theater_view_html;
                            if (i_theater.getResourceFileHandler() != null)
                              {
                                try
                                  { i_file = i_theater.getResourceFileHandler().getReturnedFile(i_uri); }
                                catch (final Throwable e)
                                  { e.printStackTrace(); }
                              }
                          }
                      }
                  }
              }
          }

        if (i_file != null)
          return pHandler_ObjectImages.imageFiletoFile(i_file, p_max_size);

        // With no local file, the image is loaded from the URI itself.
        return pHandler_ObjectImages.imageURItoFile(p_uri, p_max_size);
      }

    public static File[] getPictureFolderContent(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_doc)
      { return getPictureFolderContent(p_request, m_data_server_handler_session.getUserSession(p_request), p_doc); }

    public static File[] getPictureFolderContent(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocument p_doc)
      {
        final pHTTPRequest_Handler_Play.pSession i_play_session = getPlaySession(null, p_doc, i_session);
        // Returns null when there is no play session or first file. An empty listing instead
        // returns the shared empty array, so callers must tell the two apart.
        if (i_play_session == null)
          return null;

        if (i_play_session.getFirstFile() == null)
          return null;

        final File[] i_files = p_doc.listFiles(i_play_session.getFirstFile(), pWebImageFileDocumentType.getDefaultInstance());
        if (i_files != null)
          {
            if (i_files.length < 1)
              return pFileUtil.FILES_EMPTY_ARRAY;
            String i_name;
            i_name = p_request != null ? p_request.getQueryParameter("filter_name") : null;
            // filter_name, an exact match, takes priority over filter_iname, which ignores case.
            // Only the first matching file is returned; if none matches, the result is empty.
            if (pString.isValid(i_name))
              {
                for (final File i_file : i_files)
                  if (i_file.getName().equals(i_name))
                    return i_files.length == 1 ? i_files : new File [] { i_file };
                return pFileUtil.FILES_EMPTY_ARRAY;
              }
            i_name = p_request != null ? p_request.getQueryParameter("filter_iname") : null;
            if (pString.isValid(i_name))
              {
                for (final File i_file : i_files)
                  if (i_file.getName().equalsIgnoreCase(i_name))
                    return i_files.length == 1 ? i_files : new File [] { i_file };
                return pFileUtil.FILES_EMPTY_ARRAY;
              }
            switch (i_files.length)
              {
                case 0:
                  return pFileUtil.FILES_EMPTY_ARRAY;
                case 1:
                  return i_files;
                default:
                  // Larger listings use parallelSort. Both branches sort in place the array that
                  // is returned.
                  if (i_files.length < 5000)
                    Arrays.sort(i_files, pFilenameUtil.COMPARATOR_FILE);
                  else
                    Arrays.parallelSort(i_files, pFilenameUtil.COMPARATOR_FILE);
                  return i_files;
              }
          }

        return pFileUtil.FILES_EMPTY_ARRAY;
      }

    private static void appendUser(pJSONObjectBuilder i_juser, pRegisteredUser i_user)
      {
        i_juser.addMember("name", i_user.getName());
        i_juser.addMember("fullname", i_user.getFullName());
        // "admin" is added only for admins; for others it is absent rather than false.
        if (pRegisteredUser.hasAdminRole(i_user))
          i_juser.addMember("admin", true);
        i_juser.addMember("description", i_user.getValue("description"));
        i_juser.addMember("icon", i_user.getValue("icon"));
      }

    private static pJSONArrayBuilder getJSONUserArray()
      {
        final pJSONArrayBuilder i_result = new pJSONArrayBuilder();
        // One builder is cleared and refilled for each user. The directory service user is always
        // appended last, after the registered users.
        final pJSONObjectBuilder i_juser = new pJSONObjectBuilder();
        for (final Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
          {
            final pRegisteredUser i_user = (pRegisteredUser)i_obj;
            i_juser.clear();
            appendUser(i_juser, i_user);
            i_result.addValue(i_juser);
          }
        i_juser.clear();
        appendUser(i_juser, pDirectoryService.getUser());
        i_result.addValue(i_juser);
        return i_result;
      }

    public static List<String> getPreferredLangs()
      { synchronized (m_preferred_langs_lock) { return m_preferred_langs; } }

    private static void resetPreferredLangs()
      {
        synchronized (m_preferred_langs_lock)
          {
            // Cleared first, so the list stays null when the first main viewer entry is null.
            // getPreferredLangs can therefore return null.
            m_preferred_langs = null;
            final pMediaLibraryHTTPViewer i_viewer = m_data_main_viewers.get(0);
            if (i_viewer != null)
              m_preferred_langs = pStringList.split(pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_viewer.getConfigHandler().getString(PROP_PREFERRED_LANGS)));
          }
      }

    /**
     * Backslashes become slashes before encoding. Any '+' in the UTF-8 URL-encoded path is turned
     * into "%20".
     */
    public static String toMRL(File p_file) throws pUnsupportedEncodingException
      {
        return p_file.isDirectory() ?
            new StringBuilder("file:///").append(pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20")).toString()
          :
            new StringBuilder("file:///").append(pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20")).toString();
      }

    public static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(pMediaLibrary.pMediaDocument p_doc)
      {
        HashMap<CharSequence, Object> i_values = null;
        // Technical metadata types are skipped. Only types whose provider returns a non-null value
        // are stored, each under its ID.
        for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
          if (!i_type.isTechnical())
            {
              final String i_key = i_type.getID();
              final String i_value = i_type.getProvider().toString(p_doc);
              if (i_value != null)
                {
                  if (i_values == null)
                    i_values = new HashMap<CharSequence, Object>();
                  i_values.put(i_key, i_value);
                }
            }
        return new pMapUtil.pReadOnlyMap_Map(i_values);
      }

    private static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(pHTTPMessage_Request p_request)
      {
        final pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
        final boolean i_post = p_request.getMethod().equals("POST") && i_content != null && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
        HashMap<CharSequence, Object> i_values = null;
        pMediaUtil.METADATA_TYPE[] types;
        final int length = (types = pMediaUtil.METADATA_TYPE.values()).length;
        for (int i = 0; i < length; i++)
        {
          final pMediaUtil.METADATA_TYPE i_type = types[i];
          // TIME is accepted here even though it is technical. Values are read from the underscore
          // ID and stored under the plain ID.
          if (!i_type.isTechnical() || i_type.equals(pMediaUtil.METADATA_TYPE.TIME))
            {
              final String i_key = i_type.getID();
              String i_value;
              // A form-encoded POST is read only from the body, and anything else only from the
              // query string. The two are never mixed.
              if (i_post)
                i_value = p_request.getBody_QueryParameter(i_type.getUnderscoreID());
              else
                i_value = p_request.getQueryParameter(i_type.getUnderscoreID());
              if (i_value != null)
                {
                  if (i_values == null)
                    i_values = new HashMap<CharSequence, Object>();
                  i_values.put(i_key, i_value);
                }
            }
        }
        return new pMapUtil.pReadOnlyMap_Map(i_values);
      }

    public static String getVersion()
      { return VERSION_TEXT; }

    public static pHTTPRequest_Handler_Play getPlayHandler(pMediaLibrary p_library)
      { return m_data_server_handlers_play.get(p_library); }

    public static int getPort()
      { return m_data_port_nossl; }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public static List<pMediaLibrary> getMediaLibraries()
      { return m_server_libraries_ready; }
  }
