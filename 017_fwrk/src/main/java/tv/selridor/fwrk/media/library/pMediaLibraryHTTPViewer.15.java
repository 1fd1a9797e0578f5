/*
 * Serves the web viewer's server actions: opening a media library folder, listing open and
 * recently used libraries, reporting one user's settings and listing registered users, each as
 * JSON. Each action is a stateless object whose handle method reads query parameters from the
 * request and builds its reply with pJSONObjectBuilder, prefixed with "while(1);". The actions
 * share the static m_libraries table, which maps a library folder to its node; the open and
 * status-check paths lock on it. They also share the static session handler, which resolves the
 * caller's session and looks up users, and two config properties that keep library paths as
 * "|"-separated lists.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.HttpURLConnection;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Web Media Library Viewer.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    /** Enumerate Libraries to open. */
    public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open", System.getProperty("user.home").concat("/Music/GMS-Library"), true, false, true, false);
    /**
     * Recently used library folders, as a "|"-separated list of paths, empty by default;
     * GetLibraries splits it on '|' and turns each entry into a "recents" item.
     */
    public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent", "", true, false, true, false);
    
    /**
     * Each inner array is a group of property names, and the actions loop over every group in
     * turn. GetUser sends these values back, but masks pin and password as "******".
     */
    private static final String[][] MUTABLE_PROPERTIES_USER = new String[][]{{
        "preferredLanguages",
        "preferOriginalVersions",
        "fullname",
        "password",
        "showRecommendations",
        "pin"}};

    /**
     * Properties GetUser returns after the mutable and help- values; they are masked the same way
     * if named pin or password.
     */
    private static final String[][] READONLY_PROPERTIES_USER = new String[][]{{
        "changepwd.enabled",
        "canDownload"}};
                
    /**
     * The first group is the parental control property names, followed by session, visibility,
     * role and comment settings. GetUser emits these only when checkAdminRole returns null for the
     * request.
     */
    private static final String[][] MUTABLE_PROPERTIES_ADMINUSER = new String[][]{pParentalControls.PROP_NAMES, {
        "pHTTPUserSessionHandler.session.age.max",
        "pHTTPUserSessionHandler.session.age.max.default", 
        "visible",
        "visible_login",
        "role.admin",
        "role.readonly", 
        "changepwd.enabled",
        "comments",
        "canDownload"}};
    
    /**
     * JVM user country in lower case, or "us" when the property is unset; GetUser sends it as
     * "country".
     */
    private static final String VALUE_USER_COUNTRY = System.getProperty("user.country", "us").toLowerCase();
    
    
    /** Contains all nodes. */
    private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);

    /**
     * Static session handler that every action dereferences without a null check to get sessions
     * and users, so it must be assigned before any action runs.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    /**
     * Per-viewer resource handler that GetLibraries passes to the thumbnail URL builder through
     * p_object, so that action needs a non-null viewer.
     */
    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;
    /**
     * Prebuilt JSON for content ratings, embedded by GetUser only when the request asks for it.
     */
    private static final pStringBuilder JSON_CONTENT_RATINGS;



    /**
     * Groups the server-level actions that act across all libraries rather than on one viewer.
     */
    static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
    {
        /**
         * Query parameter name written into the delete links built for each recent library entry.
         */
        public static final String ANAME_DELETE_LIBRARY_RECENT       = "delete-openlibrary-recent";
        
        
        
        /**
         * Folder named "archive-file-cache" under the configuration folder, shared by all
         * instances as a static.
         */
        private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");
        
        /** A server action handling one request for a viewer. */
        private abstract static class pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action()
            {
            }

            /**
             * Builds the response for one request. p_object is the viewer the action runs for, and
             * any Throwable goes to the caller.
             */
            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_message, pMediaLibraryHTTPViewer p_object) throws Throwable;
        }
        
        /**
         * Opens a library for a folder path, unless a node for that folder is already starting or
         * running, and records the path in the open-libraries list.
         */
        private static class pHTTPRequest_Handler_Action_OpenLibrary extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_OpenLibrary()
            {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request i_message, pMediaLibraryHTTPViewer p_object) throws Throwable
            {
                // A missing or empty path gives a 200 reply with plain error text, not an error
                // status or JSON.
                final String i_path = i_message.getQueryParameter("path");
                if (!pString.isValid(i_path))
                {
                    return new pHTTPMessage_Response(HttpURLConnection.HTTP_OK, "Error: Missing path parameter");
                }

                // A relative path resolves against the working directory; the absolute form is
                // logged and saved in the config.
                final File i_folder = new File(i_path);
                final String i_fpath = i_folder.getAbsolutePath();
                // The session is used here only for the username in trace output.
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(i_message);
                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Opening library: ", i_fpath, "...");

                // Paths that do not exist, or are regular files, get the JSON 404 reply.
                if (!i_folder.exists() || !i_folder.isDirectory())
                {
                    return RESPONSE_JSON_404;
                }

                // Under the table lock, a STARTING or RUNNING node for this folder means the
                // library is already open, so success is returned and no second instance is made.
                // Any other status, or no node, falls through to opening it.
                synchronized(m_libraries)
                {
                    final pNode_MediaLibrary i_node = m_libraries.get(i_folder);
                    if (i_node != null)
                    {
                        switch(i_node.getStatus())
                        {
                            case STARTING:
                            case RUNNING:
                                return returnJSON(i_message, null);

                            default:
                                break;
                        }
                    }
                }

                // The viewer is constructed only for its side effects; the reference is not kept
                // here.
                new pMediaLibraryHTTPViewer(i_folder);

                final pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
                final String i_libs = i_handler.getString(PROP_LIBRARIES_OPEN);
                // Appends the absolute path to the "|"-separated open list via
                // pStringList.addToList and writes the result back to the config.
                i_handler.setString(PROP_LIBRARIES_OPEN, pStringList.addToList(i_libs, i_fpath, "|"));
                
                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Opening library: ", i_fpath, "... Done.");

                return returnJSON(i_message, null);
            }
        }

        
        /**
         * Lists every library node, then the recent folders that can still be opened.
         */
        private static class pHTTPRequest_Handler_Action_GetLibraries extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetLibraries()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request i_message, pMediaLibraryHTTPViewer p_object) throws Throwable
            {
                // The last-modified check uses m_libraries; when the helper yields a response, it
                // is returned unchanged and no JSON is built.
                final pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(i_message, m_libraries, "application/json; charset=\"UTF-8\"");
                if (i_response != null) return i_response;
                
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addArray("libraries");
                // A node whose library is not loaded yet reports only name and state. A loaded one
                // also reports id and the thumbnail and backdrop URIs under
                // "/rose/<id>/resources/".
                for(final Object i_obj : m_libraries.getObjectList())
                {
                    final pNode_MediaLibrary i_node = (pNode_MediaLibrary) i_obj;
                    final pMediaLibrary i_library = i_node.getMediaLibrary();
                    i_result.addArrayObject();
                    if (i_library == null)
                    {
                        i_result.addMember("name", i_node.getName());
                        i_result.addMember("state", i_node.getStatus());
                    }
                    else
                    {
                        final String i_name = i_library.getName();
                        i_result.addMember("id", i_library.getID());
                        // Falls back to the node's name when the library name is not valid, for
                        // example when it is empty.
                        i_result.addMember("name", (pString.isValid(i_name))? i_name : i_node.getName());
                        i_result.addMember("thumbnail_uri", "/rose/", i_library.getID(), "/resources/", pTheaterView.getThumbnailHTTPURL(p_object.m_data_handler_file_resources, i_library, i_library));
                        i_result.addMember("backdrop_uri", "/rose/", i_library.getID(), "/resources/", pTheaterView.getBackdropHTTPURL(i_library, i_library));
                        i_result.addMember("state", i_node.getStatus());
                    }

                    i_result.closeObject();
                }

                i_result.closeArray();
                i_result.addArray("recents");
                // Index 1 and 2 of i_data hold the start and end of each token that the tokenizer
                // finds between '|' separators.
                final String i_recents = new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT);
                final int[] i_data = pStringTrimTokenizer.nextSubstringData();
                while(pStringTrimTokenizer.nextSubstring(i_recents, '|', i_data))
                {
                    final String i_recent = i_recents.substring(i_data[1], i_data[2]);
                    final File i_folder = new File(i_recent);
                    // Recent paths that no longer exist, or that are not folders, are left out of
                    // the list.
                    if (i_folder.exists() && i_folder.isDirectory())
                    {
                        // A folder that already has a node is listed only when that node is
                        // STOPPED, so starting or running libraries are not shown as recents.
                        if (m_libraries.containsKey(i_folder))
                        {
                            switch(m_libraries.get(i_folder).getStatus())
                            {
                                case STOPPED:
                                    break;

                                default:
                                    continue;
                            }    
                        }
                        
                        i_result.addArrayObject();
                        i_result.addMember("path", i_folder.getAbsolutePath());
                        i_result.addMember("type", "folder");
                        // The delete link carries the raw recent path, URL-encoded in UTF-8, as
                        // the folder parameter next to the delete action name.
                        i_result.addMember("delete_url", "/server?", ANAME_DELETE_LIBRARY_RECENT, "=&folder=", pURLEncoder.encode(i_recent, pUseEncoding.CHARSET_UTF_8));

                        // The node is read again under the lock. "library" is added only when a
                        // node exists and is neither starting nor running, and its value is
                        // whether the library folder filter accepts the folder. Folders with no
                        // node get no "library" member.
                        synchronized(m_libraries)
                        {
                            final pNode_MediaLibrary i_node = m_libraries.get(i_folder);
                            if (i_node != null)
                            {
                                switch(i_node.getStatus())
                                {
                                    case STARTING:
                                    case RUNNING:
                                        break;

                                    default:
                                        i_result.addMember("library", pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(i_folder));
                                        break;
                                }
                            }
                        }
                        
                        i_result.closeObject();
                    }
                }
                
                i_result.closeArray();
                return returnJSON(i_message, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
            }
        }
        
        
        /**
         * Returns one user's settings as a flat "values" array of alternating name and value
         * entries, plus country and, if requested, content ratings.
         */
        private static class pHTTPRequest_Handler_Action_GetUser extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetUser()
            {
            }

            @SuppressWarnings("incomplete-switch")
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request i_message, pMediaLibraryHTTPViewer p_object) throws Throwable
            {
                // An id that is missing or not valid gives a 200 reply with plain error text.
                final String i_id = i_message.getQueryParameter("id"); 
                if (!pString.isValid(i_id))
                {
                    return new pHTTPMessage_Response(HttpURLConnection.HTTP_OK, "Error: Missing or invalid id parameter");
                }
                
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(i_message);
                // The literal ids "null" and "undefined" select the user of the caller's own
                // session; any other id is looked up by name.
                final pRegisteredUser i_user = ((i_id.equals("null")) || (i_id.equals("undefined")))? i_session.getRegisteredUser() : m_data_server_handler_session.getUser(i_id); 
                if (i_user == null)
                {
                    return RESPONSE_JSON_404;
                }
                
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addArray("values");
                
                i_result.addArrayValue("name");
                i_result.addArrayValue(i_user.getName());

                i_result.addArrayValue("fullname");
                i_result.addArrayValue(i_user.getFullName());

                // Only properties with a valid value are sent. The "pin" case falls through to
                // "password", so both send "******". For example, a stored pin of 1234 comes back
                // as the pair pin, ******.
                for(String[] i_props : MUTABLE_PROPERTIES_USER) { for(String i_prop : i_props) 
                {
                    final String i_value = pString.valueOf(i_user.getValue(i_prop), null);
                    if (pString.isValid(i_value))
                    {
                        i_result.addArrayValue(i_prop);
                        switch(i_prop)
                        {
                            case "pin":
                                
                            case "password":
                                i_result.addArrayValue("******");
                                break;
                                
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }}

                // Each query parameter whose name starts with "help-" echoes the user's stored
                // value under the same name. For example, ?help-intro=1 adds help-intro with the
                // user's value, but only if that value is valid; the parameter's own value is
                // ignored.
                for(int i = 0, i_len = i_message.getQueryParameterCount(); i < i_len; i++)
                {
                    String i_prop = i_message.getQueryParameterName(i);
                    if (i_prop.startsWith("help-"))
                    {
                        String i_value = pString.valueOf(i_user.getValue(i_prop), null);
                        if (pString.isValid(i_value))
                        {
                            i_result.addArrayValue(i_prop);
                            i_result.addArrayValue(i_value);
                        }
                    }
                }
                
                for(String[] i_props : READONLY_PROPERTIES_USER) { for(String i_prop : i_props) 
                {
                    final String i_value = pString.valueOf(i_user.getValue(i_prop), null);
                    if (pString.isValid(i_value))
                    {
                        i_result.addArrayValue(i_prop);
                        switch(i_prop)
                        {
                            case "pin":
                                
                            case "password":
                                i_result.addArrayValue("******");
                                break;
                                
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }}
                
                // The admin flag and admin-only properties are added only when checkAdminRole
                // returns null for this request.
                if (checkAdminRole(i_message) == null) 
                {
                    i_result.addArrayValue("admin");
                    i_result.addArrayValue("true");
                    
                    for(String[] i_props : MUTABLE_PROPERTIES_ADMINUSER) { for(String i_prop : i_props)
                    {
                        String i_value = pString.valueOf(i_user.getValue(i_prop), null);
                        if (pString.isValid(i_value))
                        {
                            i_result.addArrayValue(i_prop);
                            switch(i_prop)
                            {
                                case "pin":
                                    
                                case "password":
                                    i_result.addArrayValue("******");
                                    break;
                                    
                                default:
                                    i_result.addArrayValue(i_value);
                            }
                        }
                        else if (i_prop.equals("pHTTPUserSessionHandler.session.age.max"))
                        {
                            // Default value.
                            i_result.addArrayValue(i_prop);
                            // An unset maximum session age is reported as "0".
                            i_result.addArrayValue("0");
                        }
                        else if (i_prop.equals("pHTTPUserSessionHandler.session.age.max.default"))
                        {
                            // Default value.
                            i_result.addArrayValue(i_prop);
                            // An unset session age default flag is reported as "true".
                            i_result.addArrayValue("true");
                        }
                    }}
                }

                
                // The array must be closed before the top-level members that follow are added.
                i_result.closeArray();
                
                // Content ratings are embedded only when the "content-ratings" query flag is true;
                // it defaults to false.
                if (pHTTPMessage_RequestUtil.getBoolean(i_message, "content-ratings", false))
                {
                    i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
                }
                
                i_result.addMember("country", VALUE_USER_COUNTRY);
                return returnJSON(i_message, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
            }
        }
        
        
        /**
         * Lists registered users that are not read-only, optionally followed by the DLNA directory
         * user.
         */
        private static class pHTTPRequest_Handler_Action_GetUsers extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetUsers()
            {
            }

            /**
             * "visible" and "role_admin" appear only when true. Icon and last connection time are
             * always passed to the builder.
             */
            private void add(pJSONObjectBuilder i_result, pRegisteredUser i_object)
            {
                i_result.addArrayObject();
                i_result.addMember("name", i_object.getName());
                i_result.addMember("fullname", i_object.getFullName());
                if (pBooleanUtil.convert(i_object.getValue("visible"))) i_result.addMember("visible", true);
                if (pRegisteredUser.hasAdminRole(i_object)) i_result.addMember("role_admin", true);
                i_result.addMember("icon", i_object.getValue("icon"));
                i_result.addDateMember("last_connection", i_object.getValue(pHTTPUserSessionHandler.USER_PROP_CONNECTION_DATETIME));
                i_result.closeObject();
            }
            
            
            
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request i_message, pMediaLibraryHTTPViewer p_object) throws Throwable
            {
                final pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();
                // The last-modified check uses the user manager, and any response it yields is
                // returned before the list is built.
                final pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(i_message, i_manager, "application/json; charset=\"UTF-8\"");
                if (i_response != null) return i_response;
                
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addArray("users");
                for(final Object i_object : i_manager.getRegisteredObjects().getObjectList())
                {
                    // Entries that are not pRegisteredUser are skipped, as are users whose
                    // "readonly" value converts to true; an unset value counts as false.
                    if ((i_object instanceof pRegisteredUser) && (!pBooleanUtil.convert(((pRegisteredUser) i_object).getValue("readonly"), false)))
                    {
                        add(i_result, (pRegisteredUser) i_object);
                    }
                }
                
                // The DLNA directory service user is appended only when the system property
                // "server.ui.show.dlna.settings" converts to true.
                if (pBooleanUtil.convert(System.getProperty("server.ui.show.dlna.settings")))
                {
                    add(i_result, pDirectoryService.getUser());    
                }
                
                i_result.closeArray();
                return returnJSON(i_message, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
            }
        }
    }
}
