/*
 * Holds the configuration and shared server state for serving media libraries over HTTP, along
 * with two per-instance handlers: one for the site root and one for error pages. Static maps and
 * lists tie each pMediaLibrary to its viewer, its file resources and its play handler. The static
 * list of ready libraries drives what the root handler shows. Both handlers get the user session
 * through the static m_data_server_handler_session field, so that field must be assigned before
 * any request reaches them. The root handler either redirects to the single library the user can
 * see or renders a "root" HTML view. The error handler replaces error responses with HTML pages
 * built from generic-<code>.xml views.
 */
package tv.selridor.fwrk.media.library;
import java.awt.TrayIcon;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * HTTP viewer for media libraries: configuration properties, shared server state and the
 * root and error-page handlers.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    public static final String TRACE_PREFIX = "MediaLibraryHTTPViewer";

    public static final Pattern PATTERN_FOLDERNAME = Pattern
        .compile( "" );

    public static final Pattern PATTERN_2FOLDERNAME = Pattern
        .compile( "" );

    public static final Pattern PATTERN_FILENAME_WITH_EXTENSION =
        Pattern.compile( "" );

    public static final Pattern PATTERN_PATHNAME_WITH_EXTENSION =
        Pattern.compile( "" );

    private static String VERSION;

    private static String VERSION_TEXT;

    public static pBooleanUsageArg UARG_HTTP_FILE_CACHE =
        new pBooleanUsageArg( "http-file-cache", null,
            "Caches static files in memory for faster HTTP streaming (default is on/true).", true );

    private static pStringUsageArg UARG_HTTP_RESOURCE_HOME =
        new pStringUsageArg(
            "http-resource-home",
            null,
            "Folder for resource .js and .css files (default is null, which means resources are found from JAR file)." );

    public static final pConfigProperty PROP_PREFERRED_LANGS =
        new pConfigProperty( "server.(${ID}).langs.preferred", "", true, true, true, true, true );

    public static final pConfigBooleanProperty PROP_JMDNS_ENABLED =
        pConfigBooleanProperty.inSystem( new pConfigBooleanProperty(
            "server.(${ID}).jmdns.enabled", true, true, true, true, false, true ) );

    public static final pConfigBooleanProperty PROP_JMDNS_AUTOSTART =
        pConfigBooleanProperty.inSystem( new pConfigBooleanProperty(
            "server.(${ID}).jmdns.autostart.enabled", true, true, true, true, false, true ) );

    public static final pConfigBooleanProperty PROP_DLNA_ENABLED =
        pConfigBooleanProperty.inSystem( new pConfigBooleanProperty(
            "server.(${ID}).dlna.enabled", false, true, true, true, false, true ) );

    public static final pConfigProperty PROP_DLNA_HOSTNAME =
        pConfigProperty.inSystem( new pConfigProperty( "server.(${ID}).dlna.hostname", "", true,
            true, true, false, true ) );

    public static final pConfigBooleanProperty PROP_DLNA_AUTOSTART =
        pConfigBooleanProperty.inSystem( new pConfigBooleanProperty(
            "server.(${ID}).dlna.autostart.enabled", false, true, true, true, false, true ) );

    /**
     * The default is evaluated once, at class initialization, by appending "'s Media Server" to
     * the JVM's user.name property, so it reflects the account that started the process.
     */
    public static final pConfigProperty PROP_SERVER_NAME =
        new pConfigProperty(
            "server.(${ID}).name",
            System.getProperty( "user.name" ).concat( ( "'s Media Server" ) ),
            true,
            false,
            true,
            false );

    /**
     * The default path is built from the user.home system property at class load time.
     */
    public static final pConfigProperty PROP_LIBRARIES_OPEN =
        new pConfigProperty( "server.(${ID}).libraries.open", System
            .getProperty( "user.home" ).concat( ( "/Music/GMS-Library" ) ), true, false, true, false );

    public static final pConfigProperty PROP_LIBRARIES_RECENT =
        new pConfigProperty( "server.(${ID}).libraries.recent", "", true, false, true, false );

    private static final pConfigProperty PROP_TRAY_START_TEXT =
        new pConfigProperty(
            "tray.(*).start.text",
            "Selridor Media Server starting...",
            true,
            false,
            false,
            false,
            false );

    private static final pConfigProperty PROP_TRAY_STOP_TEXT =
        new pConfigProperty(
            "tray.(*).stop.text",
            "Selridor Media Server shutting down...",
            true,
            false,
            false,
            false,
            false );

    /**
     * The three long literals, 2000, 0 and 30000, are milliseconds; 30000 ms is 30 seconds.
     */
    private static final pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS =
        new pConfigLongProperty( "tray.(*).stop.sleep.ms", 2000L, 0L, 30000L, true, true, true,
            false );

    private static final pConfigProperty PROP_TRAY_OPEN_TEXT =
        new pConfigProperty(
            "tray.(open).text",
            "Open Selridor Media Server...",
            true,
            false,
            false,
            false,
            false );

    private static final pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT =
        new pConfigProperty(
            "tray.(open.https).text",
            "Open Selridor Media Server (on HTTPS)...",
            true,
            false,
            false,
            false,
            false );

    private static final pConfigProperty PROP_TRAY_EXIT_TEXT =
        new pConfigProperty( "tray.(exit).text", "Shutdown", true, false, false, false, false );

    public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY =
        new pConfigBooleanProperty( "server.(${ID}).admin.loopback.only", false, true, true, true,
            false, true );

    public static final String ID_PLAY_SESSION_CACHE =
        "pMediaLibraryHTTPViewer.cache.play_sessions";

    public static final String PNAME_GROUP_ID = "group";

    public static final int DEFAULT_PAGE_SIZE = 5000;

    public static final int DEFAULT_PAGE_SIZE_PLUS_ONE = DEFAULT_PAGE_SIZE + 1;

    public static final String DEFAULT_PAGE_SIZE_STRING = pString.toString( DEFAULT_PAGE_SIZE );

    public static final String OBJECT_PROVIDER_ID_SERVER_GETPROPERTIES =
        "pMediaLibraryHTTPViewer.object.provider.server.getproperties";

    public static final String OBJECT_PROVIDER_ID_SERVER_SETPROPERTIES =
        "pMediaLibraryHTTPViewer.object.provider.server.setproperties";

    /**
     * Property names are grouped as arrays of arrays, so whole groups such as
     * pParentalControls.PROP_NAMES can be included without copying their entries.
     */
    private static final String[][] MUTABLE_PROPERTIES_USER =
        new String[][] { new String[] { "preferredLanguages", "preferOriginalVersions", "fullname",
            "password", "showRecommendations", "pin" } };

    private static final String[][] READONLY_PROPERTIES_USER =
        new String[][] { new String[] { "changepwd.enabled", "canDownload" } };

    /**
     * The admin set starts with the parental-control group and adds session-age, visibility, role,
     * comment and download names. changepwd.enabled and canDownload are read-only in the user set
     * but appear here.
     */
    private static final String[][] MUTABLE_PROPERTIES_ADMINUSER =
        new String[][] {
            pParentalControls.PROP_NAMES,
            new String[] { "pHTTPUserSessionHandler.session.age.max",
                "pHTTPUserSessionHandler.session.age.max.default", "visible", "visible_login",
                "role.admin", "role.readonly", "changepwd.enabled", "comments", "canDownload" } };

    /**
     * 20L * 1024 * 1024 evaluates to 20971520 bytes (20 MiB), and 1024L * 1024 to 1048576 bytes (1
     * MiB). The long literals keep the multiplication in long arithmetic.
     */
    private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE =
        new pConfigLongProperty( "object.(${ID}).value.session.cache.maxsize",
            20L * 1024 * 1024, 1024L * 1024, Integer.MAX_VALUE, true, true, true, false, false );

    private static final pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE =
        new pConfigIntegerProperty( "server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE,
            true, true, true, false, false );

    /**
     * The value is a path followed by colon-separated options; maxsize=4194304 is 4 * 1024 * 1024
     * bytes, or 4 MiB. The users and downloads logs below use the same options with different file
     * names.
     */
    private static final pConfigProperty PROP_LOGFILE_ACCESS =
        new pConfigProperty(
            "server.(${ID}).logfile.access",
            "/logs/pMediaLibraryHTTPViewer-access.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",
            true, true, true, false, false );

    private static final pConfigProperty PROP_LOGFILE_USERS =
        new pConfigProperty(
            "server.(${ID}).logfile.users",
            "/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",
            true, true, true, false, false );

    private static final pConfigProperty PROP_LOGFILE_DOWNLOADS =
        new pConfigProperty(
            "server.(${ID}).logfile.downloads",
            "/logs/pMediaLibraryHTTPViewer-downloads.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",
            true, true, true, false, false );

    /**
     * The default has four '|'-separated fields: cache-control, no-cache, content-security-policy,
     * and the policy text. None of the policy directives contain a '|'.
     */
    private static final pConfigProperty PROP_PAGE_HEADERS =
        new pConfigProperty(
            "server.(${ID}).page.headers",
            "cache-control|no-cache|content-security-policy|default-src 'self' *.youtube.com; style-src 'self' 'unsafe-inline'; child-src blob: *.youtube.com; img-src * data:; media-src * data: blob:; script-src blob: 'self' 'unsafe-inline' *.youtube.com *.google.com *.ytimg.com; connect-src 'self'",
            true, true, true, false, false );

    private static final pConfigBooleanProperty PROP_PAGE_HEADERS_ENABLED =
        new pConfigBooleanProperty( "server.(${ID}).page.headers.enabled", true, true, true, true,
            false, false );

    /**
     * Read once at class load; a missing user.country becomes "", and a value such as "US" becomes
     * "us".
     */
    private static final String VALUE_USER_COUNTRY =
        System.getProperty( "user.country", "" ).toLowerCase();

    public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES = new String[] { "image/bmp",
        "image/gif", "image/jpeg", "image/png" };

    /**
     * Fixed query parameters asking for a JPEG image, shared by every caller because the field is
     * static and final.
     */
    public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE =
        new pDefaultQueryParameters( "type=img&format=jpg" );

    /**
     * Static collections below are shared by every viewer instance in the JVM, not owned by any
     * single one.
     */
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers =
        new ArrayList<pMediaLibraryHTTPViewer>( 1 );

    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers =
        new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();

    /**
     * Single static monitor object, shared by all instances.
     */
    private static final Object m_lock = new Object();

    private static pHTTPServerObject m_server;

    private static int m_data_port_nossl;

    private static int m_data_port_ssl;

    private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries =
        new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>( 1 );

    private static boolean m_init = false;

    private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases> m_server_libraries_file_resources =
        new HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases>( 1 );

    private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries =
        new pSmallHashMap_IntValues<pMediaLibrary>();

    /**
     * Both handlers read this list: the root handler counts the entries the user can see and
     * passes the whole list to the root view.
     */
    private static ArrayList<pMediaLibrary> m_server_libraries_ready =
        new ArrayList<pMediaLibrary>( 1 );

    private static pConfigHandler DEFAULT_CONFIG = new pConfigHandler( pMediaLibraryHTTPViewer.class );

    /**
     * Instance-level handler sets, unlike the two static "*" handlers below, which every instance
     * shares.
     */
    private pHTTPMessageHandler m_data_server_http_handlers;

    private pHTTPMessageHandler m_data_server_http_handlers2;

    private static pHTTPMessageHandler m_data_server_http_global_handlers1 =
        new pHTTPMessageHandler( "*", "Library Handler" );

    private static pHTTPMessageHandler m_data_server_http_global_handlers2 =
        new pHTTPMessageHandler( "*", "DLNA Handler" );

    /**
     * Package-private and non-final. The root and error handlers both dereference it for every
     * request they handle.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    private static pHTTPRequest_Handler_Server m_data_server_handler_server;

    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play =
        new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

    private static pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_files;

    /**
     * Root page handler. A request with libraries=all always gets the root view; otherwise a user
     * with exactly one visible library is redirected to it.
     */
    private pAbstractHTTPRequestHandler m_data_handler_root =
        new pAbstractHTTPRequestHandler()
        {
            @Override
            public pHTTPMessage_Response handle( pHTTPMessage_Request p_request )
                throws Throwable
            {
                // Resolves the session first because both the privacy checks and the view need the
                // registered user.
                final pHTTPUserSession i_session =
                    m_data_server_handler_session.getUserSession( p_request );

                final pRegisteredUser i_user = i_session.getRegisteredUser();

                final String i_libraries = p_request.getQueryParameter( "libraries" );

                // Only when the parameter is something other than "all" does the code try to skip
                // the root page.
                if( !pString.equals( i_libraries, "all" ) )
                {
                    // Counts down from the number of ready libraries, once per library that is
                    // private for this user. For example, three ready libraries with two private
                    // give 1, which triggers the redirect.
                    int i_len = m_server_libraries_ready.size();

                    for( final pMediaLibrary i_lib : m_server_libraries_ready )
                    {
                        if( pRegisteredUser.isPrivate( i_lib, i_user ) )
                        {
                            --i_len;
                        }
                    }

                    // a single visible library: redirect straight to it
                    if( i_len == 1 )
                    {
                        // The second pass finds the one library that was not counted out; the
                        // first non-private entry returns. A library with ID 7 sends the client to
                        // "/rose/7/".
                        for( final pMediaLibrary i_lib : m_server_libraries_ready )
                        {
                            if( pRegisteredUser.isPrivate( i_lib, i_user ) )
                            {
                                continue;
                            }

                            final pHTTPRequestHandler_TemporaryRedirect i_handler =
                                new pHTTPRequestHandler_TemporaryRedirect( new StringBuilder()
                                    .append( "/rose/" ).append( i_lib.getID() ).append( "/" )
                                    .toString() );

                            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(
                                p_request, i_handler.handle( p_request ) );
                        }
                    }
                }

                // Reached when zero or several libraries are visible, or when libraries=all. The
                // full ready list is passed here, not only the libraries visible to this user.
                final Object i_view = pMediaLibraryHTTPViewer.this.getTheaterHTMLView().createXmlView( p_request, i_session,
                    null, m_server_libraries_ready, "root",
                    pHTTPRequest_Handler_View.getVariables( p_request ) );

                // The rendered view is sent as UTF-8 HTML and first goes through the no-cache
                // internal response handler.
                return handle(
                    p_request,
                    pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle( p_request,
                        pHTTPRequestHandler_TextResponse.handle( p_request, "text/html; charset=\"UTF-8\"",
                            i_view.toString(), 0L ) ) );
            }
        };

    private static TrayIcon m_data_tray_icon;

    private static String m_data_wifi;

    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;

    private pMediaLibrary m_data_library;

    private static final pJmDNS m_data_jmdns = new pJmDNS();

    private static final pDLNA m_data_dlna = new pDLNA();

    private pTheaterView m_handler_theater_view_html = new pTheaterView( "html" );

    /**
     * Response post-processor that turns missing or failed responses into HTML error pages built
     * from theater views.
     */
    private pHTTPResponseHandler m_handler_errors = new pHTTPResponseHandler()
    {
        // setEnabled ignores its argument and isEnabled always returns true, so callers cannot
        // switch this handler off.
        public void setEnabled( final boolean p_set )
        {
        }

        public boolean isEnabled()
        {
            return true;
        }

        @Override
        public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
            pHTTPMessage_Response p_response )
        {
            // missing responses and errors (except 416) get an HTML error page
            if( ( ( p_response == null )
                || ( p_response.getCode() >= 400 )
                && ( p_response.getCode() != 416 ) ) )
            {
                final pHTTPUserSession i_session =
                    m_data_server_handler_session.getUserSession( p_request );

                Object i_cached = null;

                // JSON callers keep their original error response. The check reads the request's
                // MIME type and runs only when a response exists, so a null response always
                // becomes an HTML page.
                if( p_response != null )
                {
                    final String i_mimetype =
                        pHTTPMessageHeaderUtil.getHeader_MIMEType( p_request );

                    if( pString.fastEquals( i_mimetype, "application/json" ) )
                    {
                        return p_response;
                    }
                }

                if( p_response == null )
                {
                    if( pStaticTraceImpl.isWarningEnabled() )
                    {
                        pStaticTraceImpl.warn( TRACE_PREFIX, "Page Not Found: \n",
                            p_request.toString() );
                    }

                    // Throwing and catching an Exception at once prints the current call stack to
                    // standard error alongside the warning; nothing else depends on it.
                    try
                    {
                        throw new Exception();
                    }
                    catch( final Exception p_exc )
                    {
                        p_exc.printStackTrace();
                    }

                    // A null response means no handler produced a page, so it becomes a 404
                    // rendered from generic-404.xml.
                    p_response = new pHTTPMessage_Response( 404, //
                        "Page not found" );

                    i_cached =
                        pMediaLibraryHTTPViewer.this.getTheaterHTMLView().createXmlView( p_request, i_session,
                            pMediaLibraryHTTPViewer.this.getMediaLibrary(),
                            "generic-404.xml", pHTTPRequest_Handler.getVariables( p_request ) );
                }
                else
                {
                    // Only 404s get the warning and stack trace; other error codes are rewritten
                    // without logging.
                    if( p_response.getCode() == 404 )
                    {
                        if( pStaticTraceImpl.isWarningEnabled() )
                        {
                            pStaticTraceImpl.warn( TRACE_PREFIX, "Page Not Found: \n",
                                p_request.toString() );
                        }

                        try
                        {
                            throw new Exception();
                        }
                        catch( final Exception p_exc )
                        {
                            p_exc.printStackTrace();
                        }
                    }

                    // The new response copies only the code and status text, so the original body
                    // and headers are dropped. A 500 loads "generic-500.xml".
                    p_response = new pHTTPMessage_Response( p_response.getCode(), //
                        p_response.getStatus() );

                    i_cached =
                        pMediaLibraryHTTPViewer.this.getTheaterHTMLView().createXmlView( p_request, i_session,
                            pMediaLibraryHTTPViewer.this.getMediaLibrary(),
                            pStringUtil.concat( "generic-", p_response.getCode(), ".xml" ),
                            pHTTPRequest_Handler.getVariables( p_request ) );
                }

                // The body is replaced only when the view returned something, but the content type
                // below is set to HTML either way.
                if( i_cached != null )
                {
                    p_response.setContent( pByteUtil.getBytes( i_cached, pUseEncoding.CHARSET_UTF_8 ) );
                }

                p_response.setHeaderValue( pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,
                    "text/html; charset=\"UTF-8\"" );
            }

            return p_response;
        }

        @Override
        public String toString()
        {
            return "Error Pages";
        }
    };

    private pHTTPRequestHandler m_handler_dlna_play_get;

    private pHTTPRequestHandler m_handler_dlna_play_head;

    String[] m_data_page_headers;

    boolean m_flag_page_headers = false;

    /**
     * Blank static finals: Java requires each to be assigned exactly once while the class is
     * initialized, before any use.
     */
    private static final pStringBuilder JSON_CONTENT_RATINGS;

    private static final pStringBuilder JSON_MEDIA_TYPES;

    private static final pStringBuilder JSON_LANGS;

    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();

    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();

    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();

    private static final pStringBuilder JSON_MEDIA_TYPES2;

    private static final pJSONArrayBuilder JSON_ARRAY_MONTHS_NAT = new pJSONArrayBuilder();

    private static final String[] STATIC_EXTS;

    private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH;

    private static pProperties m_props_version;

    private static String VERSION_NEW;

    private static List<String> m_preferred_langs;

    private static Object m_preferred_langs_lock;
}
