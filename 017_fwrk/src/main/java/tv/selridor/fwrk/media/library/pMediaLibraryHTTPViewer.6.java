/*
 * Serves as the shared static hub for the media library HTTP viewer. Request handlers use it to
 * check sessions, admin rights, CSRF tokens and POST form bodies, and to find libraries, play
 * handlers, artwork files and picture folder listings. Static maps and lists hold the main
 * viewers, the viewer for each library, the play handler for each library and the session handler,
 * and most methods read these. Settings flow through reflection: updateValues writes form fields
 * into a pConfigHandler, and appendValues writes the current values back out as JSON. Setup and
 * teardown of a user session must run in the paired order shown in onCreateUserSession and
 * onDeleteUserSession.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject{

  private static String VERSION_TEXT;

  /**
   * Per-server language list, with "en" as its default; resetPreferredLangs splits and
   * canonicalizes it into m_preferred_langs.
   */
  public static final pConfigProperty PROP_PREFERRED_LANGS = new pConfigProperty("server.(${ID}).langs.preferred", "en", true, true, true, true, true);
  /**
   * When true, checkAdminRole rejects admin requests that do not come from a loopback address; it
   * defaults to false.
   */
  public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false,  true);


  /**
   * Element 0 is the viewer whose config handler is read for the admin loopback setting and the
   * preferred languages.
   */
  private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);

  /**
   * Maps each library to its viewer; getArtworkAsFile uses it to reach that viewer's theater
   * resource files.
   */
  private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();


  private static int m_data_port_nossl;

  /**
   * Returned as is by getMediaLibraries, so callers see and iterate this live list, not a copy.
   */
  private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<pMediaLibrary>(1);

  /**
   * Resolves the user session for a request; every session, auth and admin check here goes through
   * it.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  /**
   * One play handler per library; getArtworkAsFile asks all of them for a file before it falls
   * back to other sources.
   */
  private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();


  /**
   * Each viewer has its own HTML theater view, whose resource file handler serves files under
   * "/resources/" paths.
   */
  private pTheaterView m_handler_theater_view_html = new pTheaterView("html");


  private static List<String> m_preferred_langs;

  /**
   * Guards both the read and the rebuild of m_preferred_langs, so a reader never sees a list that
   * is half rebuilt.
   */
  private static final Object m_preferred_langs_lock = new Object();


  /**
   * <p>
   * Check if we have admin level access.
   * </p>
   * 
   * @param p_request
   *          the request
   * @return the response or null
   */
  public static pHTTPMessage_Response checkAdminRole(final pHTTPMessage_Request p_request) {
    // // if admin access is restricted to loopback, reject remote connections
    if (m_data_main_viewers.get(0).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY)
        && !pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress())) {
      // This check runs before the session lookup, so a remote caller is refused even when it has
      // a valid admin session.
      return pHTTPMessage_Response.RESPONSE_403;
    }

    // Each failed step returns 403, and null means access is granted: there must be a session,
    // then a registered user, then the admin role.
    final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
    if (i_session == null) {
      return pHTTPMessage_Response.RESPONSE_403;
    }
    if (i_session.getRegisteredUser() == null) {
      return pHTTPMessage_Response.RESPONSE_403;
    }
    if (!pRegisteredUser.hasAdminRole(i_session.getRegisteredUser())) {
      return pHTTPMessage_Response.RESPONSE_403;
    }

    return null;
  }


  /**
   * <p>
   * Get preferred MIME types.
   * </p>
   * 
   * @param p_request
   *          the request
   * @return the set of preferred MIME types or null
   */
  public static pAcceptSet getAccept(final pHTTPMessage_Request p_request) {
    final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
    if (i_session == null) {
      return null;
    }

    // Only a pAcceptSet stored under "accept" counts; a missing value or a value of another type
    // gives null.
    final Object i_accept = i_session.getValue("accept");
    if (i_accept instanceof pAcceptSet) {
      return (pAcceptSet) i_accept;
    }

    return null;
  }


  /**
   * <p>
   * Check if we are authenticated.
   * </p>
   * 
   * @param p_request
   *          the request
   * @return the response or null
   */
  public static pHTTPMessage_Response checkAuth(final pHTTPMessage_Request p_request) {
    final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
    if (i_session == null) {
      return pHTTPMessage_Response.RESPONSE_403;
    }
    if (i_session.getRegisteredUser() == null) {
      return pHTTPMessage_Response.RESPONSE_403;
    }

    // The x-csrf-token header must match the session's COOKIE_ID value turned into a string; any
    // mismatch gives 403 even for a logged-in user.
    if (!pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null))) {
      return pHTTPMessage_Response.RESPONSE_403;
    }

    return null;
  }


  /**
   * <p>
   * Check if we are authenticated.
   * </p>
   * 
   * @param p_request
   *          the request
   * @param p_check_csrf
   *          true if we should check for the CSRF token
   * @return the response or null
   */
  public static pHTTPMessage_Response checkAuth(final pHTTPMessage_Request p_request, final boolean p_check_csrf) {
    final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
    if (i_session == null) {
      return pHTTPMessage_Response.RESPONSE_403;
    }
    if (i_session.getRegisteredUser() == null) {
      return pHTTPMessage_Response.RESPONSE_403;
    }

    // Passing false keeps the session and user checks but skips the CSRF token match, as for
    // requests that carry no token header.
    if (p_check_csrf) {
      if (!pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null))) {
        return pHTTPMessage_Response.RESPONSE_403;
      }
    }

    return null;
  }


  /**
   * <p>
   * Validate POST.
   * </p>
   * 
   * @param p_request
   *          the request
   * @return the response or null
   */
  public static pHTTPMessage_Response checkPost(final pHTTPMessage_Request p_request) {
    // Any failure from the method check is returned as is; null from it means the request is a
    // POST and the body checks go on.
    pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
    if (i_reply != null) {
      return i_reply;
    }

    final pHTTPMessageHeaderUtil.pContentType i_content_type = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
    if (i_content_type == null) {
      // A missing Content-Type header or MIME type gives a JSON 404, not a 400.
      return pHTTPRequest_Handler.RESPONSE_JSON_404;
    }
    final String i_mime = i_content_type.getMIMEType();
    if (i_mime == null) {
      return pHTTPRequest_Handler.RESPONSE_JSON_404;
    }

    // Only form-urlencoded bodies pass; for example "application/json" or "multipart/form-data"
    // both give the JSON 404.
    switch (i_mime) {
      case "application/x-www-form-urlencoded":
        return null;
      default:
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
    }
  }


  /**
   * For each public field of p_class whose type is a config handler property, builds a form field
   * name and, if the request body has that field, stores the converted value in i_handler. A field
   * that is absent leaves the setting unchanged.
   */
  private static void updateValues(final pHTTPMessage_Request p_request, final String p_prefix, final String p_remove,
                                   final Class<?> p_class, final pConfigHandler i_handler) {
    final Field[] i_fields = p_class.getFields();
    if (i_fields != null) {

      for (final Field i_field : i_fields) {
        if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {
          Object i_prop;
          try {
            // Reading with a null target gets the static field value; a field that cannot be read
            // is skipped, not reported.
            i_prop = i_field.get(null);
          } catch (final IllegalArgumentException ex) {
            continue;
          } catch (final IllegalAccessException ex) {
            continue;
          }

          // Example: an ID that resolves to "a.b.c" becomes "a_b_c"; with p_remove "a_" it becomes
          // "b_c"; with p_prefix "x_" it becomes "x_b_c". appendValues builds the same names, so
          // the form round-trips.
          String i_pname = ((pProperty) i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');
          if ((p_remove != null) && i_pname.startsWith(p_remove)) {
            i_pname = i_pname.substring(p_remove.length());
          }
          if (p_prefix != null) {
            i_pname = p_prefix + i_pname;
          }
          final String i_pvalue = p_request.getBody_QueryParameter(i_pname);
          if (i_pvalue != null) {
            // The first matching instanceof branch wins, so this order decides how a property that
            // matches several types is handled.
            if (i_prop instanceof pConfigBooleanProperty) {
              // Text that cannot be parsed falls back to the property's default; for example "abc"
              // for an integer property stores its default integer.
              i_handler.setBoolean((pConfigBooleanProperty) i_prop, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_prop).getDefaultBoolean()));
            } else if (i_prop instanceof pConfigIntegerProperty) {
              i_handler.setInteger((pConfigIntegerProperty) i_prop, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_prop).getDefaultInteger()));
            } else if (i_prop instanceof pConfigLongProperty) {
              i_handler.setLong((pConfigLongProperty) i_prop, pLongUtil.convert(i_pvalue, ((pConfigLongProperty) i_prop).getDefaultLong()));
            } else if (i_prop instanceof pConfigObfuscatedProperty) {
              // Values of this property type are run through its static transform before they are
              // stored, not stored raw.
              i_handler.setString((pConfigObfuscatedProperty) i_prop, pConfigObfuscatedProperty.obfuscate(i_pvalue));
            } else if (i_prop instanceof pConfigProperty) {
              i_handler.setString((pConfigProperty) i_prop, i_pvalue);
            }
          }
        }
      }

    }
  }


  /**
   * Writes each property as two array entries, its form field name and then its value, so the
   * array alternates name and value. The names are built the same way as in updateValues.
   */
  private static void appendValues(final pJSONObjectBuilder i_result, final String p_prefix, final String p_remove, final Class<?> p_class,
                                   final pConfigHandler i_handler) {
    final Field[] i_fields = p_class.getFields();
    if (i_fields != null) {
      for (final Field i_field : i_fields) {
        if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {
          Object i_prop;
          try {
            i_prop = i_field.get(null);
          } catch (final IllegalArgumentException ex) {
            continue;
          } catch (final IllegalAccessException ex) {
            continue;
          }

          String i_pname = ((pProperty) i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');
          if ((p_remove != null) && i_pname.startsWith(p_remove)) {
            i_pname = i_pname.substring(p_remove.length());
          }
          if (p_prefix != null) {
            i_pname = p_prefix.concat(i_pname);
          }
          i_result.addArrayValue(i_pname);

          if (i_prop instanceof pConfigBooleanProperty) {
            i_result.addArrayValue(i_handler.getBoolean((pConfigBooleanProperty) i_prop));
          } else if (i_prop instanceof pConfigIntegerProperty) {
            i_result.addArrayValue(i_handler.getInteger((pConfigIntegerProperty) i_prop));
          } else if (i_prop instanceof pConfigLongProperty) {
            i_result.addArrayValue(i_handler.getLong((pConfigLongProperty) i_prop));
          } else if (i_prop instanceof pConfigPasswordProperty) {
            // A value that equals the property's default is sent as an empty string, and a null
            // value as the text "null".
            final String i_pvalue = i_handler.getString((pConfigProperty) i_prop);
            if (i_pvalue == null) {
              i_result.addArrayValue("null");
            } else if (i_pvalue.equals(((pConfigPasswordProperty) i_prop).getDefaultValue())) {
              i_result.addArrayValue("");
            } else {
              i_result.addArrayValue(i_pvalue);
            }
          } else if (i_prop instanceof pConfigObfuscatedProperty) {
            final String i_pvalue = i_handler.getString((pConfigObfuscatedProperty) i_prop);
            if (i_pvalue == null) {
              i_result.addArrayValue("null");
            } else if (i_pvalue.equals(((pConfigObfuscatedProperty) i_prop).getDefaultValue())) {
              i_result.addArrayValue("");
            } else {
              i_result.addArrayValue(i_pvalue);
            }
          } else if (i_prop instanceof pConfigProperty) {
            // Plain string properties send "null" for a missing value and the raw value otherwise,
            // with no default masking.
            final String i_pvalue = i_handler.getString((pConfigProperty) i_prop);
            if (i_pvalue == null) {
              i_result.addArrayValue("null");
            } else {
              i_result.addArrayValue(i_pvalue);
            }
          }
        }
      }
    }
  }


  /**
   * Resolves an image URI to a temporary file, at most p_max_size, trying local sources in a fixed
   * order: files known to any play handler, then theater resource files of p_library, then loading
   * p_uri itself.
   */
  private static pTempFile getArtworkAsFile(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final String p_uri, final int p_max_size) {
    final String i_path = new pURIAndQueryParameters(p_uri).getPath();

    // // search the files known to the play handlers first
    File i_file = null;

    // HashMap values come in no set order, so if several handlers know the path, any one of them
    // may supply the file; the first non-null wins.
    for(final pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values()) {
      if ((i_file = i_handler_play.getFile(p_request, i_path)) != null) {
        break;
      }
    }

    // // search the wanted media library
    if ((i_file == null) && (p_library != null)) {
      // // search library theater resource files
      final int i_pos = i_path.indexOf("/resources/");
      // Requires "/resources/" after the start of the path (index > 0), so a path that begins with
      // it is not searched here.
      if (i_pos > 0) {
        final pURIAndQueryParameters i_uri = new pURIAndQueryParameters(p_uri);
        final String i_library_id = pHTTPRequest_Handler.getLibraryIDFromURL(i_uri);
        // Resource files are searched only when the library ID in the URL matches p_library, so
        // one library cannot serve another's resources.
        if (pString.fastEquals(i_library_id, p_library.getID())) {
          final pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(p_library);
          if (i_viewer != null) {
            final pTheaterView i_theater = i_viewer.m_handler_theater_view_html;
            if (i_theater.getResourceFileHandler() != null) {
              try {
                i_file = i_theater.getResourceFileHandler().getReturnedFile(i_uri);
              } catch (final Throwable e) {
                // A failed resource lookup is printed and ignored, so the code falls through to
                // loading the image from the URI.
                e.printStackTrace();
              }
            }
          }
        }
      }
    }

    // // convert file to file or process URL into file
    if (i_file != null) {
      // The found file is passed on with p_max_size for conversion; only when no file was found is
      // p_uri loaded directly.
      return pHandler_ObjectImages.imageFiletoFile(i_file, p_max_size);
    }

    // // otherwise load the image from the URI
    return pHandler_ObjectImages.imageURItoFile(p_uri, p_max_size);
  }


  /**
   * <p>
   * Get picture folder content.
   * </p>
   * 
   * @param p_request
   *          the request or null
   * @param p_doc
   *          the media document
   * 
   * @return the list of file names or null
   */
  public static String[] getPictureFolderContent(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_doc) {
    // First overload of a chain: request to user session, user session to play session, then to
    // the method that does the listing.
    return getPictureFolderContent(p_request, m_data_server_handler_session.getUserSession(p_request), p_doc);
  }


  /**
   * <p>
   * Get picture folder content.
   * </p>
   * 
   * @param p_request
   *          the request or null
   * @param i_session
   *          the session
   * @param p_doc
   *          the media document
   * 
   * @return the list of file names or null
   */
  public static String[] getPictureFolderContent(final pHTTPMessage_Request p_request, final pHTTPUserSession i_session, final pMediaLibrary.pMediaDocument p_doc) {
    // The null first argument and the session are passed to getPlaySession to find this document's
    // play session.
    return getPictureFolderContent(p_request, p_doc, getPlaySession(null, p_doc, i_session));
  }


  /**
   * <p>
   * Get picture folder content.
   * </p>
   * 
   * @param p_request
   *          the request or null
   * @param p_doc
   *          the media document
   * @param i_play_session
   *          the session or null
   * 
   * @return the list of file names or null
   */
  public static String[] getPictureFolderContent(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_doc, final pHTTPRequest_Handler_Play.pPlaySession i_play_session) {
    // No play session, no first file, or an invalid session gives null; an empty or null listing
    // gives an empty array instead.
    if (i_play_session == null) {
      return null;
    }

    if (i_play_session.getFirstFile() == null) {
      return null;
    }
    if (!i_play_session.isValid()) {
      return null;
    }

    final String[] i_names = p_doc.listFileNames(i_play_session.getFirstFile());

    if (i_names != null) {
      if (i_names.length < 1) {
        return pString.STRINGS_EMPTY_ARRAY;
      }

      // filter_name has priority: if it is set, filter_iname is never read. Example: names
      // {"B.jpg","a.jpg"} with filter_name "a.jpg" give {"a.jpg"}, and with "A.JPG" they give an
      // empty array.
      String i_name = (p_request != null) ? p_request.getQueryParameter("filter_name") : null;

      if (pString.isValid(i_name)) {
        for(final String f : i_names) {
          if (f.equals(i_name)) {
            return new String[] {f};
          }
        }

        return pString.STRINGS_EMPTY_ARRAY;
      }

      // Case-insensitive match: with filter_iname "A.JPG" and names {"a.jpg"} the result is
      // {"a.jpg"}. No match gives an empty array.
      i_name = (p_request != null) ? p_request.getQueryParameter("filter_iname") : null;

      if (pString.isValid(i_name)) {
        for(final String f : i_names) {
          if (f.equalsIgnoreCase(i_name)) {
            return new String[] {f};
          }
        }

        return pString.STRINGS_EMPTY_ARRAY;
      }

      // With no filter, listings of two or more names are sorted in place with the filename
      // comparator before they are returned.
      switch (i_names.length) {
        case 0:
        case 1:
          break;
        default:
          Arrays.sort(i_names, pFilenameUtil.COMPARATOR_FILENAME);
      }
    } else {
      return pString.STRINGS_EMPTY_ARRAY;
    }

    return i_names;
  }


  /**
   * "admin" is only added for admin users, so a client must treat its absence as false.
   */
  private static void appendUser(final pJSONObjectBuilder i_juser, final pRegisteredUser i_user) {
    i_juser.addMember("name", i_user.getName());

    final String i_fullname = i_user.getFullName();
    i_juser.addMember("fullname", i_fullname);

    if (pRegisteredUser.hasAdminRole(i_user)) {
      i_juser.addMember("admin", true);
    }

    i_juser.addMember("description", i_user.getValue("description"));
    i_juser.addMember("icon", i_user.getValue("icon"));
  }


  /**
   * The caller must have an open JSON array. One object is added per registered user, then a last
   * object for pDirectoryService.getUser().
   */
  private static void appendJSONUserArray(final pJSONObjectBuilder p_object) {
    for(final Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
      final pRegisteredUser i_user = (pRegisteredUser) i_obj;

      p_object.addArrayObject();
      appendUser(p_object, i_user);
      p_object.closeObject();
    }

    p_object.addArrayObject();
    appendUser(p_object, pDirectoryService.getUser());
    p_object.closeObject();
  }


  /**
   * <p>
   * Get the preferred language sequence
   * </p>
   * 
   * @return the preferred language sequence
   */
  public static List<String> getPreferredLangs() {
    // Returns the shared list itself; the lock only makes the read see the latest reference set by
    // resetPreferredLangs.
    synchronized(m_preferred_langs_lock) {
      return m_preferred_langs;
    }
  }


  private static void resetPreferredLangs() {
    synchronized(m_preferred_langs_lock) {
      // Cleared first, so if there is no main viewer the list stays null.
      m_preferred_langs = null;

      final pMediaLibraryHTTPViewer i_viewer = m_data_main_viewers.get(0);
      if (i_viewer != null) {
        // Canonicalizes the configured language text, then splits it into the list that
        // getPreferredLangs returns.
        m_preferred_langs = pStringList.split(pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_viewer.getConfigHandler().getString(PROP_PREFERRED_LANGS)));
      }
    }
  }


  /**
   * <p>
   * Get URL (media resource locator) to a local file.
   * </p>
   * 
   * @param p_file
   *          the file
   * 
   * @return the MRL
   * @throws pUnsupportedEncodingException
   */
  public static String toMRL(final File p_file) throws pUnsupportedEncodingException {
    final StringBuilder i_build = new StringBuilder();
    if (p_file.isDirectory()) {
      i_build.append("file:///");
      i_build.append(pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20"));
    } else {
      i_build.append("file:///");
      i_build.append(pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20"));
    }

    return i_build.toString();
  }


  /**
   * <p>
   * Get the non-technical metadata of a document.
   * </p>
   * 
   * @param p_doc
   *          the document
   * 
   * @return the read-only map of metadata values
   */
  public static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(final pMediaLibrary.pMediaDocument p_doc) {
    // Created only on the first non-null value, so a document with no non-technical metadata
    // passes null to the read-only wrapper.
    HashMap<CharSequence, Object> i_values = null;

    for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
      if (!i_type.isTechnical()) {
        final String i_key = i_type.getID();
        // Each non-technical type's provider renders the value as text; a null result leaves that
        // key out.
        final String i_value = i_type.getProvider().toString(p_doc);
        if (i_value != null) {
          if (i_values == null) {
            i_values = new HashMap<CharSequence, Object>();
          }
          i_values.put(i_key, i_value);
        }
      }
    }

    return new pMapUtil.pReadOnlyMap_Map(i_values);
  }


  /**
   * Reads metadata edits from a request. It takes form body fields when the request is a
   * form-urlencoded POST and query parameters otherwise, using the same rule as checkPost.
   */
  private static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(final pHTTPMessage_Request p_request) {
    final pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
    final boolean i_post =
        (p_request.getMethod().equals("POST") && (i_content != null) && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded"));

    HashMap<CharSequence, Object> i_values = null;

    for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
      // TIME is taken even though it is technical, so it can be edited with the other fields.
      if (!i_type.isTechnical() || i_type.equals(pMediaUtil.METADATA_TYPE.TIME)) {
        final String i_key = i_type.getID();
        // Parameter names use the underscore form of the ID, but the map key is the plain ID,
        // matching the keys of the document-based getMetadata.
        final String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
        if (i_value != null) {
          if (i_values == null) {
            i_values = new HashMap<CharSequence, Object>();
          }
          i_values.put(i_key, i_value);
        }
      }
    }

    return new pMapUtil.pReadOnlyMap_Map(i_values);
  }


  /**
   * <p>
   * Get the version text.
   * </p>
   * 
   * @return the version text
   */
  public static String getVersion() {
    return VERSION_TEXT;
  }


  /**
   * <p>
   * Get the play handler.
   * </p>
   * 
   * @param p_library
   *          the library
   * 
   * @return the play handler or null
   */
  public static pHTTPRequest_Handler_Play getPlayHandler(final pMediaLibrary p_library) {
    return m_data_server_handlers_play.get(p_library);
  }


  /**
   * @return the port
   */
  public static int getPort() {
    return m_data_port_nossl;
  }


  /**
   * @return the media libraries
   */
  public static List<pMediaLibrary> getMediaLibraries() {
    return m_server_libraries_ready;
  }


  /**
   * <p>
   * Search media library by ID.
   * </p>
   * 
   * @param p_id
   *          the ID
   * @return the media library or null
   */
  public static pMediaLibrary getMediaLibraryByID(final String p_id) {
    // Linear scan of the ready libraries; the first library whose ID equals p_id is returned, and
    // none gives null.
    for(final pMediaLibrary i_lib : getMediaLibraries()) {
      if (i_lib.getID().equals(p_id)) {
        return i_lib;
      }
    }

    return null;
  }


  /**
   * <p>
   * Add user session.
   * </p>
   * 
   * @param p_request
   *          the HTTP request
   * @param p_user_session
   *          the user session
   */
  public static void onCreateUserSession(final pHTTPMessage_Request p_request, final pHTTPUserSession p_user_session) {
    // Filters are created before the handlers see the new session; onDeleteUserSession undoes
    // these three steps in reverse order.
    pTheaterView.createFilters(p_user_session);
    pHTTPRequest_Handler.onCreateUserSession(p_request, p_user_session);
    pHTTPRequest_Handler_Play.onCreateUserSession(p_user_session);
  }


  /**
   * <p>
   * Close user session.
   * </p>
   * 
   * @param p_request
   *          the HTTP request
   * @param p_user_session
   *          the user session
   */
  public static void onDeleteUserSession(final pHTTPMessage_Request p_request, final pHTTPUserSession p_user_session) {
    // Teardown runs in reverse of onCreateUserSession: play state first, then the general handler,
    // and the filters last.
    pHTTPRequest_Handler_Play.onDeleteUserSession(p_user_session);
    pHTTPRequest_Handler.deleteUserSession(p_request, p_user_session);
    pTheaterView.removeFilters(p_user_session);
  }
}
