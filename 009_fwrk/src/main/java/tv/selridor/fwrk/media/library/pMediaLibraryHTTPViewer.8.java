package tv.selridor.fwrk.media.library;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

/**
 * Serves media library pages over HTTP.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{

    private static String VERSION;

    private static String VERSION_TEXT;

    /**
     * Whether or not administrative pages should work only for the loopback address.
     */
    public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);

    /**
     * Default is 20 MiB, with a lower bound of 1 MiB and an upper bound of Integer.MAX_VALUE
     * bytes.
     */
    private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize", 1024l * 1024l * 20l, 1024l * 1024l, Integer.MAX_VALUE, true, true, true, false, false);

    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<>(1);

    /**
     * toJSON uses this map to find the theater view for an object's library. Libraries with no
     * entry use pTheaterView.DEFAULT.
     */
    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<>();

    private static pHTTPServerObject m_server;

    private static int m_data_port_nossl;

    private static int m_data_port_ssl;

    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    
    private pTheaterView m_handler_theater_view_html = new pTheaterView("html");
    
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();
    
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();
    
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();
    
    
    /**
     * Superclass for all media HTTP request handlers.
     */
    static abstract class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose
    {

        private pTheaterView m_handler_theater_view_html;

        private static String[] ACTION_LIDS =
        {
            "books.medias", "movies.movies", "music.albums", "pictures.medias", "tvshows.seasons", "books.tags", "movies.tags", "homevideos.tags", "pictures.tags"
        };

        private static HashMap<CharSequence, Object> m_variables_iphone;

        private static HashMap<CharSequence, Object> m_variables_ipad;

        private static HashMap<CharSequence, Object> m_variables_cratings;

        private static pHTTPMessage_Response RESPONSE_JSON_500;

        private static pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM;

        static
        {
            m_variables_iphone = new HashMap<>();

            m_variables_ipad = new HashMap<>();

            m_variables_cratings = new HashMap<>();

            // The 500 response is built once from the standard status code and text. The 422
            // response is built the same way for invalid statusid parameters.
            RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), pHTTPMessage_Response.RESPONSE_500.getStatus());

            RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422, "Error: Missing or invalid statusid parameter");
        }

        /**
         * This is the session value key for the per-session page cache. Creation and deletion must
         * use the same key.
         */
        private static final String SESSION_NAME_CACHE;

        public static List<? extends Map<CharSequence, Object>> getVariables(pHTTPMessage_Request p_request)
        {
            // Device-specific variables come first when the user agent matches, then the content
            // rating variables, and the per-request map is added last.
            ArrayList<HashMap<CharSequence, Object>> i_variables = new ArrayList<HashMap<CharSequence, Object>>();
            if (pDefaultHTTPMessage_Request.userAgentIsIPhone(p_request)) i_variables.add(m_variables_iphone);
            else if (pDefaultHTTPMessage_Request.userAgentIsIPAD(p_request)) i_variables.add(m_variables_ipad);

            i_variables.add(m_variables_cratings);

            HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>(32);

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
            // Session-dependent values, including "admin", are set only when the request has a
            // user session.
            if (i_session != null)
            {
                i_vars.put("cratings", pContentRatingUtil.getContentRatings("movie", "gb"));

                if (p_request instanceof pHasValues) i_vars.put("session", ((pHasValues)p_request).getValue("session"));
                i_vars.put("SID", p_request.getHeader_Cookie("SID", null));
                if (p_request instanceof pHasValues) i_vars.put("session-user", ((pHasValues)p_request).getValue("session-user"));

                boolean i_admin = pRegisteredUser.hasAdminRole(i_session.getRegisteredUser());
                i_vars.put("admin", i_admin);
                // This runs after "admin" was set, so a loopback-only configuration can still
                // downgrade a true value for remote clients. The setting is read from the first
                // registered main viewer.
                if (i_admin && m_data_main_viewers.get(0).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY) && !pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress())) i_vars.put("admin", false);
                i_vars.put("canDownload", i_session.getRegisteredUser().getValue("canDownload"));
            }

            i_vars.put("request.host", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST));
            i_vars.put("request.user-agent", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT));
            i_vars.put("request.via", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_VIA));
            
            i_vars.put("server.ssl.port", m_data_port_ssl);
            i_vars.put("server.nossl.port", m_data_port_nossl);

            String i_value = null;
            int i_min = 1;
            
            i_vars.put("show-min-position", i_value = p_request.getQueryParameter("page_min", "1"));
            // An unparsable or non-positive page_min becomes -1 or less and is reset to 1, so
            // show-min-position is always at least 1.
            i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            if (i_min <= 0)
            {
                i_min = 1;
                i_vars.put("show-min-position", pString.toString(1));
            }

            i_vars.put("show-max-position", i_value = p_request.getQueryParameter("page_max", "10000"));
            int i_v = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            // A page_max below the effective minimum, unparsable ones included, falls back to
            // "10000".
            if (i_v < i_min) i_vars.put("show-max-position", "10000");

            i_vars.put("show-page-size", i_value = p_request.getQueryParameter("page_size", "10000"));
            // i_min is reused here only as a scratch value for page_size. The minimum position is
            // no longer needed.
            i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            if (i_min <= 0) i_vars.put("show-page-size", "10000");
            
            i_vars.put("preferred_langs", pString.format(getPreferredLangs(), ","));
            
            i_vars.put("VERSION", VERSION);
            i_vars.put("VERSION_TEXT", VERSION_TEXT);
            i_vars.put("LANGS_LANG", JSON_ARRAY_LANGS_LANG.toCharSequence());
            i_vars.put("LANGS_ISO", JSON_ARRAY_LANGS_ISO.toCharSequence());
            i_vars.put("LANGS_NAT", JSON_ARRAY_LANGS_NAT.toCharSequence());

            // Milliseconds since the epoch, sent as a string.
            i_vars.put("now", pString.toString(System.currentTimeMillis()));
            
            i_variables.add(i_vars);

            return i_variables;
        }

        public static String toJSON(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables)
        {
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            String i_template = getTemplateParameter(p_request, "object.json");
            pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
            pTheaterView i_theater = i_viewer != null ? i_viewer.m_handler_theater_view_html : null;
            if (i_theater == null) i_theater = pTheaterView.DEFAULT;
            // Templates are always resolved under "json/".
            return i_theater.createTextView(p_request, i_session, i_object.getMediaLibrary(), i_object, "json/" + i_template, p_variables);
        }

        /**
         * Unlike the overload above, the request's template parameter is honoured only when
         * p_template is true. Otherwise "object.json" is always used.
         */
        public static String toJSON(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables, boolean p_template)
        {
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            String i_template = p_template ? getTemplateParameter(p_request, "object.json") : "object.json";
            pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
            pTheaterView i_theater = i_viewer != null ? i_viewer.m_handler_theater_view_html : null;
            if (i_theater == null) i_theater = pTheaterView.DEFAULT;

            return i_theater.createTextView(p_request, i_session, i_object.getMediaLibrary(), i_object, "json/" + i_template, p_variables);
        }

        private static String getTemplateParameter(pHTTPMessage_Request p_request, String p_default)
        {
            String i_template = p_request.getQueryParameter("template", p_default);
            if (i_template == null) return p_default;
            String i_path = i_template.replace('\\', '/');
            // A template of null is treated as absent. Backslashes become slashes before checking,
            // and anything absolute, holding a colon or NUL, or with a ".." segment falls back to
            // p_default. For example, "a/../b" and "\x" both yield p_default, while
            // "list/short.json" is returned as given.
            if (i_path.startsWith("/") || i_path.indexOf(':') >= 0 || i_path.indexOf('\0') >= 0) return p_default;
            // Segments are trimmed before the ".." test, so " .. " is rejected too.
            for (String i_part : i_path.split("/"))
            {
                if (i_part.trim().equals("..")) return p_default;
            }
            return i_template;
        }

        public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_FutureTask p_task, List<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions) throws Throwable
        {
            if (i_actions != null)
            {
                boolean i_log = getBoolean(p_request, "log", true);
                boolean i_log_actions = getBoolean(p_request, "log_actions", true);
                if (i_log)
                {
                    pJSONObjectBuilder i_json = new pJSONObjectBuilder();
                    if (p_library != null)
                    {
                        String i_others = p_request.getQueryParameter("others");
                        if (pString.isValid(i_others))
                        {
                            int  n= 0;
                            StringTokenizer i_st = new StringTokenizer(i_others, ",");
                            i_json.addArray("others");
                            while (i_st.hasMoreTokens())
                            {
                                // Each token has the form "lid/id" and is split at the first
                                // slash, so "movies.movies/42" gives lid "movies.movies" and id
                                // "42". Empty tokens, tokens without a slash and tokens starting
                                // with one are skipped.
                                String i_token = i_st.nextToken().trim();
                                if (!pString.isValid(i_token)) continue;
                                int i_pos = i_token.indexOf('/');
                                if (i_pos < 1) continue;
                                String i_lid = i_token.substring(0, i_pos);
                                String i_id = i_token.substring(i_pos + 1);

                                // Lookup order is group, then group of groups, then document, and
                                // the first match wins. Tokens that match nothing add no element.
                                pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroupByID(i_lid, i_id);
                                if (i_group != null)
                                {
                                    i_json.addArrayJSONValue(toJSON(p_request, i_group, null));
                                    n++;
                                    continue;
                                }

                                pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = p_library.getMediaDocumentGroupGroupByID(i_lid, i_id);
                                if (i_ggroup != null)
                                {
                                    i_json.addArrayJSONValue(toJSON(p_request, i_ggroup, null));
                                    n++;
                                    continue;
                                }

                                pMediaLibrary.pMediaDocument i_doc = p_library.getMediaDocumentByID(i_lid, i_id);
                                if (i_doc != null)
                                {
                                    i_json.addArrayJSONValue(toJSON(p_request, i_doc, null));
                                    n++;
                                }
                            }
                            i_json.closeArray();
                            // The "others" list alone is returned only when log_actions is false
                            // and at least one token resolved. Otherwise the actions are appended
                            // to the same object.
                            if (!i_log_actions && n > 0) return returnJSON(p_request, i_json.toString());
                        }
                    }
                    i_json.addArray("actions");
                    for (pMediaLibrary.pMediaLibrary_FutureTask.pAction i_action : i_actions)
                    {
                        pMediaLibrary.pMediaLibrary_Object i_obj = (pMediaLibrary.pMediaLibrary_Object) i_action.getTarget();
                        String i_lid = i_obj.getListID();
                        // Only actions on objects in the listed ACTION_LIDS are reported. All
                        // other actions are left out of the response.
                        if (pString.equals(i_lid, ACTION_LIDS))
                        {
                            i_json.addArrayObject();
                            i_json.addMember("action", i_action.getAction());
                            Object i_target = p_task.getValue("target");
                            // When the task names a different target, this object is sent as a
                            // bare lid/id reference. Only the target itself is rendered in full
                            // through the template.
                            if ((i_target != null) && !i_target.equals(i_obj))
                            {
                                i_json.addObject("object");
                                i_json.addMember("lid", i_obj.getListID());
                                i_json.addMember("id", i_obj.getID());
                                i_json.closeObject();
                            }
                            else i_json.addJSONMember("object", toJSON(p_request, i_obj, null, true));
                            i_json.closeObject();
                        }
                    }
                    i_json.closeArray();
                    if (p_task != null)
                    {
                        String i_mid = p_task.getNewDocumentMID();
                        if (pString.isValid(i_mid)) i_json.addMember("mid_new", i_mid);
                    }

                    return returnJSON(p_request, i_json.toString());
                }
            }
            // This is sent when there are no actions or logging was turned off with log=false.
            return returnJSON(p_request, "while(1);{}");
        }
        
        public static void wait(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable
        {
            if (i_task == null) return;
            if (getBoolean(p_request, "wait", false))
            {
                long i_timeout = pLongUtil.convert(p_request.getQueryParameter("timeout", "0"), 0L);
                if (i_timeout > 0)
                {
                    try
                    {
                        // The timeout is read as microseconds, so timeout=500 waits half a
                        // millisecond. Hitting it is not an error: the caller then checks
                        // succeeded() and answers 500 if the task is still running.
                        i_task.get(i_timeout, TimeUnit.MICROSECONDS);
                    }
                    catch (TimeoutException x) {}
                }
                else i_task.get();
            }
        }

        public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task, pMediaLibrary.pMediaDocumentGroup p_group_update) throws Throwable
        {
            // A null task or one that did not succeed yields the JSON 500 response, and the group
            // is not marked updated.
            if (i_task == null) return RESPONSE_JSON_500;

            wait(p_request, i_task);

            if (!i_task.succeeded()) return RESPONSE_JSON_500;
            
            // The group is marked updated only after the task has succeeded.
            if (p_group_update != null) p_group_update.updated();

            return handle(p_request, i_task.getMediaLibrary(), i_task, i_task.getActions());
        }

        public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable
        {
            return handle(p_request, i_task, null);
        }

        @Override
        public final pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
        {
            try
            {
                // Any Throwable from handleImpl, or from formatting its response, is turned into a
                // 500 response after printing the stack trace.
                return handle(p_request, handleImpl(p_request));
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
            }
        }

        public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable;

        public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library) throws Throwable
        {
            String i_id = p_request.getQueryParameter("statusid");
            if (!pString.isValid(i_id)) return RESPONSE_JSON_INVALID_STATUSID_PARAM;
            return handleTaskStatus(p_request, i_id, p_library);
        }

        public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, String i_id, pMediaLibrary p_library) throws Throwable
        {
            pFutureTask<?> i_t = pFutureTask.getTask(i_id);
            // Unknown IDs and tasks that are not media library tasks both get the 422 response.
            if (!(i_t instanceof pMediaLibrary.pMediaLibrary_FutureTask)) return RESPONSE_JSON_INVALID_STATUSID_PARAM;

            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status...");

            pMediaLibrary.pMediaLibrary_FutureTask i_task = (pMediaLibrary.pMediaLibrary_FutureTask) i_t;
            try
            {
                // This is a one-microsecond poll. A task that has not finished answers with its
                // current status JSON instead of blocking the request.
                i_task.get(1L, TimeUnit.MICROSECONDS);
            }
            catch (TimeoutException ex)
            {
                if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status... Done.");
                return returnJSON(p_request, i_task.getStatusJSON());
            }

            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status... Done.");

            if (!i_task.succeeded()) return RESPONSE_JSON_500;

            pHTTPMessage_Response i_r = handle(p_request, i_task.getMediaLibrary(), i_task, i_task.getActions());

            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status... Response Formatted...");

            return i_r;
        }

        /**
         * Checks whether the user session has permission to browse the specified object.
         *
         * @param p_request The HTTP request.
         * @param i_session The user session.
         * @param p_group The media document group.
         * @param i_doc The object to check, or NULL for the library itself.
         * @return NULL if the action is allowed; a response to send, otherwise.
         */
        public pHTTPMessage_Response accept(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup p_group, Object i_doc)
        {
            if (i_doc == null)
            {
                // A null i_doc means the library itself. A session with no bound address, or one
                // whose address matches the remote host, is refused only for private users and
                // otherwise allowed. A mismatched address falls through to the filter check with a
                // null object.
                String i_adr = Objects.toString(i_session.getValue("address"), null);
                if (i_adr == null || pInetAddressUtil.hostnameEquals(p_request.getRemoteHost(), i_adr))
                {
                    if (pRegisteredUser.isPrivate(getMediaLibrary(), i_session.getRegisteredUser())) return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_FORBIDDEN);
                    return null;
                }
            }

            if (pTheaterView.getFilter(i_session, getMediaLibrary()).accept(i_doc))
            {
                if (pStaticTraceImpl.isDebugEnabled())
                {
                    StringBuilder i_message = new StringBuilder("access: ");
                    if (i_doc == null) i_message.append("Library - Accepted");
                    else
                    {
                        String p_message = i_doc.toString();
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) p_message = ((pMediaLibrary.pMediaDocument)i_doc).getFile().getAbsolutePath();
                        i_message.append(p_message);
                        i_message.append(" - Accepted");
                    }
                    addDebugTrace(i_message, p_request, i_session);
                    // Accepted access is written to history only when debug tracing is on.
                    // Forbidden access below is always recorded.
                    getMediaLibrary().addToHistory(i_session.getUsername(), i_message.toString());
                }
                return null;
            }

            StringBuilder i_message = new StringBuilder("access: ");
            if (i_doc == null) i_message.append("Library - Forbidden");
            else
            {
                String p_message = i_doc.toString();
                if (i_doc instanceof pMediaLibrary.pMediaDocument) p_message = ((pMediaLibrary.pMediaDocument)i_doc).getFile().getAbsolutePath();
                i_message.append(p_message);
                i_message.append(" - Forbidden");
            }
            addDebugTrace(i_message, p_request, i_session);
            getMediaLibrary().addToHistory(i_session.getUsername(), i_message.toString());
            return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_FORBIDDEN);
        }

        private void addDebugTrace(StringBuilder i_message, pHTTPMessage_Request p_request, pHTTPUserSession i_session)
        {
            // Each block is indented by eight spaces under its heading.
            i_message.append("\n    HTTP Request:\n");
            pString.addPrefix(i_message, Objects.toString(p_request), "        ");
            i_message.append("\n    Remote Host: \n");
            pString.addPrefix(i_message, Objects.toString(p_request.getRemoteHost()), "        ");
            i_message.append("\n    User Session: \n");
            pString.addPrefix(i_message, Objects.toString(i_session), "        ");
        }

        public static void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session_user)
        {
            pObjectCache i_cache = new pObjectCache(p_session_user.getID(), "Page Cache for Session " + p_session_user.getID());
            // With no main viewer registered, the property default applies, which is 1024 * 1024 *
            // 20 = 20,971,520 bytes.
            i_cache.setMaxSizeBytes(m_data_main_viewers.size() > 0 ? m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE) : PROP_USER_SESSION_CACHE_MAXSIZE.getDefaultLong());
            p_session_user.putValue(SESSION_NAME_CACHE, i_cache);
            // The manager view key must match the one built in deleteUserSession, or the runtime
            // list is never removed.
            pDefaultManagerView.addRuntimeList(m_server.getManagerView(), "user.session.page.cache." + i_cache.getID(), i_cache);
            pHTTPRequest_Handler_Play.onCreateUserSession(p_request, p_session_user);
        }

        public static void deleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
        {
            ReentrantReadWriteLock i_lock = p_session.getUserLock();
            try
            {
                // The session write lock keeps this removal from overlapping other users of the
                // same session.
                i_lock.writeLock().lock();

                pObjectCache i_cache = (pObjectCache) p_session.getValue(SESSION_NAME_CACHE);
                if (i_cache != null)
                {
                    i_cache.clear();
                    // Clearing the entry makes a second delete a no-op, because the null check
                    // then skips it.
                    p_session.putValue(SESSION_NAME_CACHE, null);
                    pDefaultManagerView.removeRuntimeList(m_server.getManagerView(), "user.session.page.cache." + i_cache.getID(), i_cache);
                }
            }
            finally
            {
                i_lock.writeLock().unlock();
            }
        }

        public static boolean getBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default)
        {
            // A null request or missing parameter returns p_default.
            return pBooleanUtil.convertXMLvalue(p_request != null ? p_request.getQueryParameter(p_name) : null, p_default);
        }

    }

}
