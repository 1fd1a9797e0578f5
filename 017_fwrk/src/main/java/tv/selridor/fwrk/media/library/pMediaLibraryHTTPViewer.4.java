/*
 * Builds and tears down the HTTP routing for one media library on a web server shared by every
 * viewer, and finds a local IPv4 address for it. openImpl registers per-library views, files, play
 * and image routes under "/rose/<library ID>/", adds DLNA play and resource routes under
 * "/<directory session ID>/<library ID>/", and then starts the server. Static maps shared by all
 * viewers hold a per-library open count, the viewer, play handler and image handler for each
 * library, and the two wildcard dispatchers. close undoes this in reverse, including per-user
 * session state, and must follow a successful open. The getWifi methods scan network interfaces by
 * their display names.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

@SuppressWarnings("serial")
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Config key with an ${ID} placeholder and a default of true; read by readConfigHandler into
     * m_flag_page_headers.
     */
    private static final pConfigBooleanProperty PROP_PAGE_HEADERS_ENABLED = new pConfigBooleanProperty("server.(${ID}).page.headers.enabled", true, true, true, true, false, false);
    /**
     * Static, so shared by every viewer; close removes this instance from it.
     */
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);
    /**
     * One viewer per library; a later open of the same library replaces the earlier entry, and
     * close removes the entry by library.
     */
    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();
    /**
     * Single server shared by every viewer; openImpl starts it and stop stops it for all libraries
     * at once.
     */
    private static pHTTPServerObject m_server;
    /**
     * Library nodes keyed by library folder; close locks on this list while it changes node status
     * and refuses to run when it holds fewer than two entries.
     */
    private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);
    /**
     * Image resource handler per library, as built in openImpl before the field is reused for the
     * DLNA resource handler.
     */
    private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases> m_server_libraries_file_resources = new HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases>(1);
    /**
     * Open count per library. Opening the same library twice gives 2, the first close drops it to
     * 1, and the second close removes the entry.
     */
    private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues<pMediaLibrary>();
    /**
     * Libraries with at least one open viewer, each listed only once.
     */
    private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<pMediaLibrary>(1);
    /**
     * Per-viewer dispatcher for the "/rose/<library ID>/" routes; openImpl clears it before
     * filling it again.
     */
    private pHTTPMessageHandler m_data_server_http_handlers;
    /**
     * Per-viewer dispatcher that holds only this library's play routes.
     */
    private pHTTPMessageHandler m_data_server_http_handlers2;
    /**
     * Wildcard dispatcher; openImpl points the hashed view paths of each library at that viewer's
     * m_data_server_http_handlers.
     */
    private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler("*", "Library Handler");
    /**
     * Wildcard dispatcher for the DLNA play and resource routes of all libraries.
     */
    private static pHTTPMessageHandler m_data_server_http_global_handlers2 = new pHTTPMessageHandler("*", "DLNA Handler");
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    private static pHTTPRequest_Handler_Server m_data_server_handler_server;
    /**
     * Play handler per library; close disposes it only when the library's open count reaches zero.
     */
    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();
    /**
     * After openImpl this holds the DLNA resource handler, not the image handler, and close
     * removes it from m_data_server_http_global_handlers2.
     */
    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;
    private pMediaLibrary m_data_library;
    /**
     * Registrations returned by addHandler, kept so close can remove exactly these two DLNA play
     * routes.
     */
    private pHTTPRequestHandler m_handler_dlna_play_get;
    private pHTTPRequestHandler m_handler_dlna_play_head;
    String[] m_data_page_headers;

    /**
     * Stays false until readConfigHandler reads the configured value.
     */
    boolean m_flag_page_headers = false;

    /**
     * Any Throwable is caught at the end and only traced, so a failing step skips all later
     * registrations and the server start. A trace is still logged, but the count and map updates
     * made before the failure stay in place.
     */
    private void openImpl(pMediaLibrary p_library) {
        m_data_library = p_library;

        try {
            pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter = null;
            // For a library ID "abc" this gives "/rose/abc/", the root of every per-library route
            // below.
            String i_url_prefix_library = pStringUtil.concat("/rose/", getMediaLibrary().getID(), "/");
            createServer();
            createLibraryHandler();

            // A library not yet counted reads as 0 and is stored as 1; otherwise the count goes up
            // by one.
            int i_count = m_server_libraries.get(getMediaLibrary(), 0);
            if (i_count == 0) {
                m_server_libraries.put(getMediaLibrary(), 1);
            } else {
                m_server_libraries.put(getMediaLibrary(), i_count + 1);
            }
            if (m_server_libraries_ready.contains(p_library) == false) {
                m_server_libraries_ready.add(p_library);
            }
            m_data_viewers.put(p_library, this);

            // Empties this viewer's dispatcher so a repeated open does not register every route
            // twice; the files handler is added back further down.
            m_data_server_http_handlers.removeHandler(getHandler_Files());
            m_data_server_http_handlers.removeAllHandlers(true);

            // "/server" route for GET, POST and DELETE, handled by the shared server handler.
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/server");
            m_data_server_http_handlers.addHandler("GET", i_filter, m_data_server_handler_server);
            m_data_server_http_handlers.addHandler("POST", i_filter, m_data_server_handler_server);
            m_data_server_http_handlers.addHandler("DELETE", i_filter, m_data_server_handler_server);

            m_data_server_http_handlers.addHandler(getHandler_Files());
            // Matches any GET path with at least one character after the library prefix and
            // redirects it to the prefix itself.
            m_data_server_http_handlers.addHandler("GET", Pattern.compile(i_url_prefix_library + ".+"), new pHTTPRequestHandler_TemporaryRedirect(i_url_prefix_library));

            pHTTPRequest_Handler_Play i_play = new pHTTPRequest_Handler_Play(this, i_url_prefix_library, getMediaLibrary());
            m_data_server_handlers_play.put(getMediaLibrary(), i_play);
            // @formatter:off
            int i_len = pMediaLibraryConstants.LISTIDS_AND_CLASSES.length;
            // The constant array is flat pairs of list ID and element class, so the loop steps by
            // 2 and reads the class at i + 1.
            for (int i = 0; i < i_len; i += 2) {
                String i_id = (String) pMediaLibraryConstants.LISTIDS_AND_CLASSES[i];
                Class<?> i_class = (Class<?>) pMediaLibraryConstants.LISTIDS_AND_CLASSES[i + 1];
                pHTTPRequest_Handler_View i_handler = null;
                // The element class picks the view type: documents get the plain view, document
                // groups get the group view, and every other class gets the group-of-groups view.
                if (i_class.equals(pMediaLibrary.pMediaDocument.class)) {
                    i_handler = new pHTTPRequest_Handler_View(this, i_url_prefix_library, getMediaLibrary(), i_id, i_play);
                } else if (i_class.equals(pMediaLibrary.pMediaDocumentGroup.class)) {
                    i_handler = new pHTTPRequest_Handler_View_MediaDocumentGroup(this, i_url_prefix_library, getMediaLibrary(), i_id, i_play);
                } else {
                    i_handler = new pHTTPRequest_Handler_View_MediaDocumentGroupGroup(this, i_url_prefix_library, getMediaLibrary(), i_id, i_play);
                }
                String i_prefix = new StringBuilder(i_url_prefix_library).append(i_id).toString();
                // Routes are keyed by the hash code of the exact path; for library "abc" and list
                // "movies" the key is the hash of "/rose/abc/movies".
                m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
                m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
                m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
                m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);
                
                // The same hashed path is also put on the global wildcard dispatcher, pointing at
                // this viewer's dispatcher, so requests reach this library's handler through it.
                m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
                m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
                m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
                m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);


                
                // The second key covers the trailing slash form, for example "/rose/abc/movies/".
                i_prefix = new StringBuilder(i_url_prefix_library).append(i_id).append('/').toString();
                m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
                m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
                m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
                m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);
                
                m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
                m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
                m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
                m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

                // Filename filter on the list path, for requests below it that the two exact
                // hashed keys do not match.
                i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(new StringBuilder(i_url_prefix_library).append(i_id).toString(), null);
                m_data_server_http_handlers.addHandler("HEAD", i_filter, i_handler);
                m_data_server_http_handlers.addHandler("GET", i_filter, i_handler);
                m_data_server_http_handlers.addHandler("POST", i_filter, i_handler);
                m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler);
            }
            // @formatter:on

            pHTTPRequest_Handler_View i_handler_home = new pHTTPRequest_Handler_View(this, i_url_prefix_library, getMediaLibrary(), null, null);
            i_handler_home.addHandler(m_handler_errors);
            // Home view with no list ID and no play handler, bound to GET on the exact library
            // prefix.
            m_data_server_http_handlers.addHandler("GET", i_url_prefix_library, i_handler_home);

            // One filter serves GET, POST and DELETE for "<prefix>library/", and its URI is passed
            // to the handler.
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(new StringBuilder(i_url_prefix_library).append("library/").toString());
            pHTTPRequest_Handler_ViewLibrary i_handler_library = new pHTTPRequest_Handler_ViewLibrary(this, ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter) i_filter).getURI(), getMediaLibrary());
            i_handler_library.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", i_filter, i_handler_library);
            m_data_server_http_handlers.addHandler("POST", i_filter, i_handler_library);
            m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler_library);

            // Image handler under "<prefix>resources/". It sends image/jpeg by default, does not
            // trace missing files, has a hide rule added for one path, and has its access-right
            // table sized for 32000 entries.
            m_data_handler_file_resources = new pHTTPRequest_Handler_Images(getMediaLibrary(), i_url_prefix_library.concat("resources/"));
            m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
            m_data_handler_file_resources.setTraceFileNotFound(false);
            m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
            m_data_handler_file_resources.ensureAccessRightCapacity(32000);
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(m_data_handler_file_resources.getURIPrefix(), null);
            m_data_server_http_handlers.addHandler("HEAD", i_filter, m_data_handler_file_resources);
            m_data_server_http_handlers.addHandler("GET", i_filter, m_data_handler_file_resources);
            getTheaterHTMLView().setResourceFileHandler(m_data_handler_file_resources);
            // Stored before the field is reassigned below, so this map keeps the image handler.
            m_server_libraries_file_resources.put(p_library, m_data_handler_file_resources);
            // The play handler made above answers GET, HEAD and POST on its own path in the second
            // per-viewer dispatcher.
            m_data_server_http_handlers2.addHandler("GET", i_play.getPath(), i_play);
            m_data_server_http_handlers2.addHandler("HEAD", i_play.getPath(), i_play);
            m_data_server_http_handlers2.addHandler("POST", i_play.getPath(), i_play);
            // A second play handler for the DLNA path "/<directory session ID>/<library ID>/"; its
            // registrations are kept in fields for close.
            i_play = new pHTTPRequest_Handler_Play(this, new StringBuilder("/").append(pDirectoryService.m_data_session.getID()).append("/").append(getMediaLibrary().getID()).append("/").toString(), getMediaLibrary());
            m_handler_dlna_play_get = m_data_server_http_global_handlers2.addHandler("GET", i_play.getPath(), i_play);
            m_handler_dlna_play_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_play.getPath(), i_play);
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(new StringBuilder("/").append(pDirectoryService.m_data_session.getID()).append("/").append(getMediaLibrary().getID()).append("/resources/").toString(), null);
            // Serves files from the library folder under ".../resources/" with the same MIME,
            // trace and access-right settings as the image handler.
            m_data_handler_file_resources = new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(getMediaLibrary().getFolder(), ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename) i_filter).getPrefix());
            m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
            m_data_handler_file_resources.setTraceFileNotFound(false);
            m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
            m_data_handler_file_resources.ensureAccessRightCapacity(32000);
            m_data_server_http_global_handlers2.addHandler("HEAD", i_filter, m_data_handler_file_resources);
            m_data_server_http_global_handlers2.addHandler("GET", i_filter, m_data_handler_file_resources);
            pAbstractHTTPRequestHandler i_handler = null;

            // Root, user, device and user-update routes are registered on every open, each except
            // the root with the shared error handler attached.
            m_data_server_http_handlers.addHandler("GET", "/", m_data_handler_root);

            i_handler = new pHTTPRequest_Handler_User();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", "/user", i_handler);

            i_handler = new pHTTPRequest_Handler_ViewDevice();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", "/device", i_handler);

            i_handler = new pHTTPRequest_Handler_UpdateUser();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("POST", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/user-update"), i_handler);

            // Runs only after every route above is in place.
            m_server.start();

            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");
            }

        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Updated HTTP Server Failed", ex);
            }
        }
    }

    /**
     * Returns at once if the viewer was never opened or is already closed, because close sets
     * m_data_library to null at the end.
     */
    public synchronized void close() {
        if (m_data_library == null) {
            return;
        }
        // @formatter:off
        synchronized (m_libraries) {
            // Throws before changing anything when fewer than two libraries are listed, so the
            // last library cannot be closed this way.
            if (m_libraries.size() < 2) {
                throw new IllegalStateException("Cannot close the only open library...");
            }
            ((pNode_MediaLibrary) m_libraries.get(m_data_library.getFolder())).setStatus(pStateHandler.STATE.STOPPING);
            ((pNode_MediaLibrary) m_libraries.get(m_data_library.getFolder())).setMediaLibrary(null);
            // The node is marked STOPPING and detached from its library before teardown; the
            // STOPPED status follows after closeLibrary.
            m_libraries.updated();
        }
        // @formatter:on
        try {
            if (m_server != null) {
                // Server removal has its own catch so a failure there does not skip the rest of
                // the route teardown.
                try {
                    m_server.removeHandler(m_data_handler_root);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                m_data_server_http_handlers.removeHandler(getHandler_Files());
                m_data_server_http_handlers.removeAllHandlers(true);
                m_data_server_http_handlers2.removeAllHandlers(true);
                m_data_server_http_global_handlers1.removeHandler(m_data_server_http_handlers);
                m_data_server_http_global_handlers1.removeHandler(m_data_server_http_handlers2);
                if (m_data_handler_file_resources != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_data_handler_file_resources);
                }
                // -1 means the library was never counted, so nothing is decremented. A count of 1
                // removes the library from both tables and disposes its play handler; a higher
                // count is reduced by one.
                int i_count = m_server_libraries.get(getMediaLibrary(), -1);
                if (i_count >= 0) {
                    if ((i_count - 1) <= 0) {
                        m_server_libraries.remove(getMediaLibrary());
                        m_server_libraries_ready.remove(getMediaLibrary());
                        pHTTPRequest_Handler_Play i_handler = m_data_server_handlers_play.remove(getMediaLibrary());
                        if (i_handler!=null) {
                            i_handler.dispose();
                        }
                    } else {
                        m_server_libraries.put(getMediaLibrary(), i_count - 1);
                    }
                }
                if (m_handler_dlna_play_get != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_get);
                    m_handler_dlna_play_get = null;
                }
                if (m_handler_dlna_play_head != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_head);
                    m_handler_dlna_play_head = null;
                }

            }
            // Removed even when m_server is null.
            m_server_libraries_file_resources.remove(m_data_library);

            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");
            }

            // Reused for every session and cleared before each one, so it holds only the keys of
            // the current user's cache.
            ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key> i_keys = null;
            // Each user session loses this library's theater filter, its play sessions for this
            // library ID, and its cached view objects.
            for (Object i_obj : m_data_server_handler_session.getSessions().getObjectList()) {
                if (i_obj instanceof pHTTPUserSession) {
                    pTheaterView.removeFilter((pHTTPUserSession) i_obj, m_data_library);
                    pHTTPRequest_Handler_Play.pPlaySessionList i_play_sessions = pHTTPRequest_Handler_Play.getSessionList((pHTTPUserSession) i_obj);
                    if (i_play_sessions != null) {
                        i_play_sessions.removeByLibraryID(m_data_library.getID());
                    }
                    pObjectCache i_user_cache = pHTTPRequest_Handler.getCache((pHTTPUserSession) i_obj);
                    // @formatter:off
                    synchronized (i_user_cache) {
                        if (i_keys != null) {
                            i_keys.clear();
                        }
                        // Matching keys are gathered first and removed after the loop, so the key
                        // set is not changed while it is iterated. Keys with no library also count
                        // as a match.
                        for (Object i_key : i_user_cache.keySet()) {
                            if (i_key instanceof pHTTPRequest_Handler_View.pHTTPCachedObject_Key) {
                                pMediaLibrary i_lib = ((pHTTPRequest_Handler_View.pHTTPCachedObject_Key) i_key).getMediaLibrary();
                                if (i_lib == null || i_lib.equals(m_data_library)) {
                                    if (i_keys == null) {
                                        i_keys = new ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key>();
                                    }
                                    i_keys.add((pHTTPRequest_Handler_View.pHTTPCachedObject_Key)i_key);
                                }
                            }
                        }
                        if (i_keys != null) {
                            int i_len = i_keys.size();
                            for (int i=0;i<i_len;++i) {
                                i_user_cache.remove(i_keys.get(i));
                            }
                        }
                    }
                    // @formatter:on
                }
            }

            // Drops this viewer from the static tables and clears the root and error handlers.
            m_data_viewers.remove(m_data_library);
            m_data_main_viewers.remove(this);
            m_data_handler_root = null;
            m_handler_errors = null;
            dispose();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached even when teardown threw, because the catch above only prints the exception; the
        // node status is then set to STOPPED.
        pMediaLibrary.closeLibrary(m_data_library, this);
        // @formatter:off
        synchronized (m_libraries) {
            ((pNode_MediaLibrary) m_libraries.get(m_data_library.getFolder())).setStatus(pStateHandler.STATE.STOPPED);
            m_libraries.updated();
        }
        // A null library marks the viewer closed, so a later close returns at the first check.
        m_data_library = null;
        dispose();
        // @formatter:on
    }

    /**
     * Stops the shared server for all libraries; the registered routes stay in place, and failures
     * are only traced.
     */
    public synchronized void stop() {
        if (m_server != null) {
            try {
                m_server.stop();
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Stop failed", ex);
                }
            }
        }
    }

    /**
     * Splits the configured string on '|', so "A|B" gives two page-header entries.
     */
    public void readConfigHandler() {
        m_flag_page_headers = getConfigHandler().getBoolean(PROP_PAGE_HEADERS_ENABLED);
        m_data_page_headers = pStringTrimTokenizer.splitToArray(getConfigHandler().getString(PROP_PAGE_HEADERS), '|');
    }

    /**
     * Runs UpdateRunnable on the framework's default timer right away and then every 2000 ms; a
     * failure to schedule is only traced.
     */
    protected static void createShutdownFile() {
        try {
            // @formatter:off
            pFramework.getDefaultInstance().getDefaultTimer().scheduleAtFixedRate(new UpdateRunnable(), 0L, 2000L, TimeUnit.MILLISECONDS);
            // @formatter:on
        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to start file service", ex);
            }
        }
    }

    /**
     * First returns the first non-IPv6 address of an interface whose lower-cased display name
     * contains "wireless" or "wifi". If there is none, it tries interfaces containing "ethernet"
     * but not "virtual". It returns null when neither pass finds one or an exception is traced.
     */
    public static InetAddress getWifiAddress() {

        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            // Copied into a list so both passes walk the same interfaces in the same order.
            List<NetworkInterface> ints = Collections.list(nets);
            int i_len = ints.size();
            for (int i = 0; i < i_len; i++) {
                NetworkInterface netint = ints.get(i);
                String i_display = netint.getDisplayName().toLowerCase();
                if ((i_display.indexOf("wireless") >= 0) || (i_display.indexOf("wifi") >= 0)) {
                    Enumeration<InetAddress> iaddress = netint.getInetAddresses();
                    for (InetAddress inetAddress : Collections.list(iaddress)) {
                        if (inetAddress instanceof Inet6Address) {
                            continue;
                        }
                        return inetAddress;
                    }
                }
            }

            for (int i = 0; i < i_len; i++) {
                NetworkInterface netint = ints.get(i);
                String i_display = netint.getDisplayName().toLowerCase();
                if ((i_display.indexOf("ethernet") >= 0) && (i_display.indexOf("virtual") < 0)) {
                    Enumeration<InetAddress> iaddress = netint.getInetAddresses();
                    for (InetAddress inetAddress : Collections.list(iaddress)) {
                        if (inetAddress instanceof Inet6Address) {
                            continue;
                        }
                        return inetAddress;
                    }
                }
            }

            return null;

        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to get Wifi/Ehternet address", ex);
            }
        }
        return null;
    }

    /**
     * Text form of getWifiAddress, or null when no address was found.
     */
    public static String getWifiAddressAsString() {
        InetAddress i_a = getWifiAddress();
        if (i_a != null) {
            return i_a.getHostAddress();
        }
        return null;
    }

    /**
     * Same wireless-only scan as the first pass of getWifiAddress, with no ethernet fallback,
     * returning the text form of the address. Exceptions are ignored without tracing, and null is
     * returned.
     */
    public static String getWifiHostAddress() {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netint = nets.nextElement();
                String i_display = netint.getDisplayName().toLowerCase();
                if ((i_display.indexOf("wireless") >= 0) || (i_display.indexOf("wifi") >= 0)) {
                    Enumeration<InetAddress> iaddress = netint.getInetAddresses();
                    while (iaddress.hasMoreElements()) {
                        InetAddress inetAddress = iaddress.nextElement();
                        if (inetAddress instanceof Inet6Address) {
                            // IPv6 addresses are skipped
                            continue;
                        } else {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

}
