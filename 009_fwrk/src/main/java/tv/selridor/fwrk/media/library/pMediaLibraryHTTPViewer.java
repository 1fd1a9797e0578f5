package tv.selridor.fwrk.media.library;
import java.awt.TrayIcon;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.util.pObjectProviders;
import java.util.Properties;
import java.util.UUID;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.util.pDateFormat;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pReflect;
import java.util.concurrent.TimeUnit;
import tv.selridor.ptools.io.pFileBrowserImpl;
import tv.selridor.ptools.util.pObjectCache;
import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TimerTask;
import javax.swing.ImageIcon;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.desktop.pImagesDesktop;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.util.pPropertiesUtil;
import java.lang.reflect.Field;
import java.util.Arrays;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperty;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.dlna.pServer;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.util.pHasValues;
import java.util.regex.Matcher;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.string.pStringTokenizer;
import java.awt.Dimension;
import java.io.IOException;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.transcode.pDefaultMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pVideoTranscoder_HLS;
import tv.selridor.ptools.io.filter.pTrimmedContentFile;
import tv.selridor.ptools.io.filter.pTrimmedRandomAccessFile;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_Slideshow;
import tv.selridor.ptools.string.pStringProviders;
import java.net.MalformedURLException;
import java.net.URL;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandlerUtil;
import tv.selridor.ptools.util.pListUtil;
import java.util.Date;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pSimpleList;
import java.security.Provider;
import java.security.Security;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.net.pUserAPIAuthenticator;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Comparator;
import javax.crypto.Cipher;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.ptools.data.pDatatypeConverter;
import java.util.Collection;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.util.pHasFullNameUtil;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_FutureTask;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.swing.util.pSwingUtil;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import java.io.InputStream;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.ptools.io.pRelatedFile;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.pMediaLibrary.IMAGE_TYPE;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_Object;
import tv.selridor.ptools.string.pString.pHasJSONString;
import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.ptools.string.pSmallStringCache;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.ptools.util.pURIUtil;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import tv.selridor.ptools.string.pSubString;

/**
 * HTTP viewer for media libraries. The server, the library table and the global handler chains are
 * static and shared by all instances. It opens library folders, manages the Windows tray icon and
 * menu, and checks a remote version file once a day.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Tracks one library folder together with its load state and library. Both setters call
	 * updated(), so the last-modified time moves whenever either changes.
	 */
	private static class pNode_MediaLibrary extends pDefaultHasLastModified
	{
		private pStateHandler m_handler_state;;
		private File m_folder;
		private pMediaLibrary m_library;

		public pNode_MediaLibrary(File p_folder)
		{
			// The last-modified time starts at creation.
			super("", System.currentTimeMillis());
			m_folder = p_folder;
			m_handler_state = new pStateHandler(this, "Media Library (" + p_folder.getAbsolutePath() + ")");
		}

		public void setMediaLibrary(pMediaLibrary p_library) { m_library = p_library; updated(); }

		public File getFolder() { return m_folder; }

		public pMediaLibrary getMediaLibrary() { return m_library; }

		public pStateHandler.STATE getStatus() { return m_handler_state.getState(); }
		public void setStatus(pStateHandler.STATE p_state) { m_handler_state.setState(p_state);  updated();}
	};

	public static final String TRACE_PREFIX = "MediaLibraryHTTPViewer";
	/**
	 * Whole-string match of 1 to 256 characters. It rejects path separators, the characters
	 * <>:"|?*, control characters 0x00 to 0x1f, the non-breaking space and the zero-width space.
	 */
	public static final Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\\\<>:\"|?*\t\r\n\0-\u001f\u00a0\u200b]{1,256}$");
	/**
	 * Exactly two such names joined by a single slash, for example "Music/Jazz".
	 */
	public static final Pattern PATTERN_2FOLDERNAME = Pattern.compile("^[^/\\\\<>:\"|?*\t\r\n\0-\u001f\u00a0\u200b]{1,256}/[^/\\\\<>:\"|?*\t\r\n\0-\u001f\u00a0\u200b]{1,256}$");
	private static String VERSION;
	private static String VERSION_TEXT;

	public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg("http-file-cache", null, "Caches static files in memory for faster HTTP streaming (default is on/true).", true);
	private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg("http-resource-home", null, "Folder for resource .js and .css files (default is null, which means resources are found from JAR file).");

	public static final pConfigProperty PROP_PREFERRED_LANGS = new pConfigProperty("server.(${ID}).langs.preferred", "en", true, true, true, true, true);
	public static final pConfigBooleanProperty PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.enabled", true, true, true, true, false, true));
	public static final pConfigBooleanProperty PROP_JMDNS_AUTOSTART = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.autostart.enabled", true, true, true, true, false, true));
	public static final pConfigBooleanProperty PROP_DLNA_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled", false, true, true, true, false, true));
	public static final pConfigProperty PROP_DLNA_HOSTNAME = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).dlna.hostname", "", true, true, true, false, true));
	public static final pConfigBooleanProperty PROP_DLNA_AUTOSTART = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.autostart.enabled", false, true, true, true, false, true));
	public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name", System.getProperty("user.name") + "'s Media Server", true, false, true, false);
	/**
	 * Defaults to a library folder under the user's home directory.
	 */
	public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open", System.getProperty("user.home") + "/Music/GMS-Library", true, false, true, false);
	public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent", "", true, false, true, false);
	private static final pConfigProperty PROP_TRAY_START_TEXT = new pConfigProperty("tray.(*).start.text", "Selridor Media Server starting...", true, false, false, false, false);
	private static final pConfigProperty PROP_TRAY_STOP_TEXT = new pConfigProperty("tray.(*).stop.text", "Selridor Media Server shutting down...", true, false, false, false, false);
	/**
	 * Pause used when stopping, in milliseconds: 2000 by default, limited to 0 through 30000.
	 */
	private static final pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS = new pConfigLongProperty("tray.(*).stop.sleep.ms", 2000L, 0L, 30000L, true, true, true, false);
	private static final pConfigProperty PROP_TRAY_OPEN_TEXT = new pConfigProperty("tray.(open).text", "Open Selridor Media Server...", true, false, false, false, false);
	private static final pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT = new pConfigProperty("tray.(open.https).text", "Open Selridor Media Server (on HTTPS)...", true, false, false, false, false);
	private static final pConfigProperty PROP_TRAY_EXIT_TEXT = new pConfigProperty("tray.(exit).text", "Shutdown", true, false, false, false, false);

	public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);

	public static final String ID_PLAY_SESSION_CACHE = "pMediaLibraryHTTPViewer.cache.play_sessions";

	public static final String PNAME_GROUP_ID = "group";

	public static final String DEFAULT_PAGE_SIZE = "10000";

	public static final String OBJECT_PROVIDER_ID_SERVER_GETPROPERTIES = "pMediaLibraryHTTPViewer.object.provider.server.getproperties";
	public static final String OBJECT_PROVIDER_ID_SERVER_SETPROPERTIES = "pMediaLibraryHTTPViewer.object.provider.server.setproperties";
	private static final String[][] MUTABLE_PROPERTIES_USER = { {"preferredLanguages", "preferOriginalVersions", "fullname", "password", "showRecommendations"} };
	private static final String[][] READONLY_PROPERTIES_USER = { {"changepwd.enabled", "canDownload"} };
	/**
	 * The first group is the parental-control property names and the second holds the admin-only
	 * user settings.
	 */
	private static final String[][] MUTABLE_PROPERTIES_ADMINUSER = { pParentalControls.PROP_NAMES, { "pHTTPUserSessionHandler.session.age.max", "pHTTPUserSessionHandler.session.age.max.default", "visible", "visible_login", "role.admin", "role.readonly", "changepwd.enabled", "comments", "canDownload"} };
	/**
	 * Defaults to 20 MiB (20971520 bytes), with a minimum of 1 MiB and a maximum of
	 * Integer.MAX_VALUE.
	 */
	private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize", 20L * 1024L * 1024L, 1L * 1024L * 1024L, Integer.MAX_VALUE, true, true, true, false, false);
	/**
	 * Defaults to 20 sessions; at least 1 is required.
	 */
	private static final pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE = new pConfigIntegerProperty("server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE, true, true, true, false, false);
	/**
	 * Rolling log capped at 4 MiB (4194304 bytes) per file, keeping up to 10 files. The users and
	 * downloads logs below use the same limits.
	 */
	private static final pConfigProperty PROP_LOGFILE_ACCESS = new pConfigProperty("server.(${ID}).logfile.access", "/logs/pMediaLibraryHTTPViewer-access.log:append=true:roll=true:folder=true:maxsize=" + (1024 * 1024 * 4) + ":maxfiles=10:rollnaming=standard", true, true, true, false, false);
	private static final pConfigProperty PROP_LOGFILE_USERS = new pConfigProperty("server.(${ID}).logfile.users", "/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true:folder=true:maxsize=" + (1024 * 1024 * 4) + ":maxfiles=10:rollnaming=standard", true, true, true, false, false);
	private static final pConfigProperty PROP_LOGFILE_DOWNLOADS = new pConfigProperty("server.(${ID}).logfile.downloads", "/logs/pMediaLibraryHTTPViewer-downloads.log:append=true:roll=true:folder=true:maxsize=" + (1024 * 1024 * 4) + ":maxfiles=10:rollnaming=standard", true, true, true, false, false);
	/**
	 * The header name and its value are separated by '|'.
	 */
	private static final pConfigProperty PROP_PAGE_HEADERS = new pConfigProperty("server.(${ID}).page.headers", "content-security-policy|default-src 'self' *.youtube.com; style-src 'self' 'unsafe-inline'; img-src * data:; media-src 'self' data: blob:; script-src blob: 'self' 'unsafe-inline' *.youtube.com *.google.com *.ytimg.com; connect-src 'self'", true, true, true, false, false);
	private static final pConfigBooleanProperty PROP_PAGE_HEADERS_ENABLED = new pConfigBooleanProperty("server.(${ID}).page.headers.enabled", true, true, true, true, false, false);

	/**
	 * Falls back to "us" when the JVM has no user.country property. The value is always
	 * lower-cased.
	 */
	private static final String VALUE_USER_COUNTRY = System.getProperty("user.country", "us").toLowerCase();

	public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES = new String[] {"image/bmp", "image/gif", "image/jpeg", "image/png"};
	public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE = new pQueryParameters("type=img&format=jpg");

	/**
	 * Static state shared by every viewer instance in the process.
	 */
	private static  ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);
	private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();
	private static final Object m_lock = new Object();
	private static pHTTPServerObject m_server;
	private static int m_data_port_nossl, m_data_port_ssl;
	private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);
	private static boolean m_init = false;
	private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse> m_server_libraries_file_resources = new HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse>(1);
	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues<pMediaLibrary>();
	private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<pMediaLibrary>(1);
	private pHTTPMessageHandler m_data_server_http_handlers;
	private pHTTPMessageHandler m_data_server_http_handlers2;
	/**
	 * Global handlers that currently defer entirely to the base message handler.
	 */
	private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler()
	{
		public String getName() { return "Library Handler"; }

		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			// handle library sub-server requests...
			return super.handle(p_request);
		}
	};
	private static pHTTPMessageHandler m_data_server_http_global_handlers2 = new pHTTPMessageHandler()
	{
		public String getName() { return "DLNA Handler"; }

		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			// handle DLNA sub-server requests...
			return super.handle(p_request);
		}
	};
  /* package */ static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	private static pHTTPRequest_Handler_Server m_data_server_handler_server;
	private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();
	private static pHTTPRequestHandler_FileResponse m_data_handler_files;
	private pAbstractHTTPRequestHandler m_data_handler_root = new pAbstractHTTPRequestHandler()
	{
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			// Relies on the shared session handler being assigned before any request reaches this
			// handler.
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			pRegisteredUser i_user = i_session.getRegisteredUser();
			String i_libraries =  p_request.getQueryParameter("libraries");
			// Unless the request asks for "libraries=all", a user who can see exactly one ready
			// library is sent straight to it.
			if(!pString.equals(i_libraries, "all"))
			{
				// Starts from the number of ready libraries and subtracts those private to this
				// user. For example, 3 ready libraries with 2 private leaves 1, which triggers the
				// redirect.
				int i_len = m_server_libraries_ready.size();
				for(pMediaLibrary i_lib: m_server_libraries_ready)
				{
					if(pRegisteredUser.isPrivate(i_lib, i_user))
						i_len--;
				}
				// a single library visible to this user: go straight to it
				if(i_len == 1)
				{
					for(pMediaLibrary i_lib: m_server_libraries_ready)
					{
						if(!pRegisteredUser.isPrivate(i_lib, i_user))
						{
							pHTTPRequestHandler i_handler = new pHTTPRequestHandler_TemporaryRedirect("/rose/" + i_lib.getID() + "/");
							// Sent with no-cache because the target depends on the session's user.
							return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
						}
					}
				}
			}
			// Otherwise renders the "root" view from the full list of ready libraries.
			Object i_view = getTheaterHTMLView().createXmlView(p_request, i_session, null, m_server_libraries_ready, "root", pHTTPRequest_Handler_View.getVariables(p_request));
			return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_view.toString()).handle(p_request));
		}
	};
	private static TrayIcon m_data_tray_icon;
	private static String m_data_wifi;
	private pHTTPRequestHandler_FileResponse m_data_handler_file_resources;
	private pMediaLibrary m_data_library;
	private static final pJmDNS m_data_jmdns = new pJmDNS();
	private static final pDLNA m_data_dlna = new pDLNA();
	private pTheaterView m_handler_theater_view_html = new pTheaterView("html");
	private pHTTPResponseHandler m_handler_errors = new pHTTPResponseHandler()
	{
		// Enabling is ignored and isEnabled always returns true, so this error-page handler cannot
		// be switched off.
		public void setEnabled(boolean p_set) { ; }
		public boolean isEnabled() { return true; }
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
		{
			// Rewrites missing responses and every status of 400 or more, except 416 (range not
			// satisfiable), which passes through unchanged. Because && binds tighter than ||, a
			// null response is always rewritten, whatever its code would be.
			if(p_response == null || p_response.getCode() >= 400 && p_response.getCode() != 416)
			{
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				Object i_cached = null;
				// Requests with a JSON MIME type keep their original error response instead of an
				// HTML page. A null response still gets the HTML 404 page.
				if(p_response != null && pString.equals(pHTTPMessageHeaderUtil.getHeader_MIMEType(p_request), "application/json"))
					return p_response;
				if(p_response == null)
				{
					if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "Page Not Found: \n", p_request.toString());
					// Prints the current call stack to standard error next to the warning; the
					// exception never leaves this block.
					try{throw new Exception();}catch(Exception x){x.printStackTrace();}
					p_response = new pHTTPMessage_Response(404, "Page not found");
					i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "generic-404.xml", pHTTPRequest_Handler.getVariables(p_request));
				}
				else
				{
					if(p_response.getCode() == 404)
					{
						if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "Page Not Found: \n", p_request.toString());
						try{throw new Exception();}catch(Exception x){x.printStackTrace();}
					}
					// Builds a fresh response with the same code and status, so the original body
					// and headers are dropped.
					p_response = new pHTTPMessage_Response(p_response.getCode(), p_response.getStatus());
					// The template is picked by status code; for example, a 500 response renders
					// "generic-500.xml".
					i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "generic-" + p_response.getCode() + ".xml", pHTTPRequest_Handler.getVariables(p_request));
				}
				// If no view was produced, the body stays empty but the HTML content type is still
				// set below.
				if(i_cached != null)
					p_response.setContent(pByteUtil.getBytes(i_cached, pUseEncoding.CHARSET_UTF_8));
				p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/html; charset=\"UTF-8\"");
			}
			return p_response;
		}
		public String toString() { return "Error Pages"; }
	};
	private pHTTPRequestHandler m_handler_dlna_play_get;
	private pHTTPRequestHandler m_handler_dlna_play_head;
	String[] m_data_page_headers;
	boolean m_flag_page_headers = false;

	private static final StringBuilder JSON_CONTENT_RATINGS;
	private static final StringBuilder JSON_MEDIA_TYPES;
	private static final StringBuilder JSON_LANGS;
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();
	private static final StringBuilder JSON_MEDIA_TYPES2;
	private static final pJSONArrayBuilder JSON_ARRAY_MONTHS_NAT = new pJSONArrayBuilder();

	/**
	 * Extensions treated as static resources, compared as suffixes, so ".js.map" is listed apart
	 * from ".js".
	 */
	private static final String[] STATIC_EXTS = { ".js", ".js.map", ".css", ".eot", ".svg", ".ttf", ".woff", ".woff2" };

	/**
	 * A single thread runs scheduled tasks one at a time, so a slow task delays the ones after it.
	 */
	static ScheduledExecutorService m_main_timer = Executors.newSingleThreadScheduledExecutor(new pThreadFactory("Main Timer ", true));
	private static pProperties m_props_version = new pProperties();
	private static String VERSION_NEW;
	private static List<String> m_preferred_langs;
	private static Object m_preferred_langs_lock = new Object();

	static {

		{ // builds a numeric version from the dotted version text, each part padded to two digits
			String i_version = pMediaPlugin.getDefaultInstance().getVersion();
			StringBuilder i_result = new StringBuilder();
			// The version text must contain "(" or the substring call throws and the class fails
			// to load. Example: "1.2.15 (x)" gives VERSION_TEXT "1.2.15".
			int i_pos = i_version.indexOf("(");
			StringTokenizer i_st = new StringTokenizer(VERSION_TEXT = i_version.substring(0, i_pos).trim(), ".");
			while (i_st.hasMoreTokens()) {
				int i = Integer.parseInt(i_st.nextToken());
				// Each part is padded to two digits, so "1.2.15" gives VERSION "010215". A part
				// over 99 adds three digits, and a non-numeric part throws NumberFormatException.
				if (i < 10)
					i_result.append('0');
				i_result.append(i);
			}
			VERSION = i_result.toString();
		}

		{
			// The same preferred-languages value is exposed under "langs.preferred" for documents,
			// groups, group groups, libraries and the transcoder manager, whatever the object.
			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocument.class, new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocument>() {

				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocument p_object) {
					return getPreferredLangs();
				}
			});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroup.class,
					new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroup>() {

						@Override
						public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocumentGroup p_object) {
							return getPreferredLangs();
						}
					});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroupGroup.class,
					new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroupGroup>() {

						@Override
						public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocumentGroupGroup p_object) {
							return getPreferredLangs();
						}
					});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.class, new pObjectProviders.pObjectProvider<pMediaLibrary>() {

				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary p_object) {
					return getPreferredLangs();
				}
			});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pTranscoderManager.class, new pObjectProviders.pObjectProvider<pTranscoderManager>() {

				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTranscoderManager p_object) {
					return getPreferredLangs();
				}
			});

		}

		{
			// One counter spans both loops, so commas fall correctly across the tv and movie
			// ratings of every country. With no ratings the result is "[]".
			int count = 0;
			JSON_CONTENT_RATINGS = new StringBuilder("[");
			for (String i_country : pContentRating.getCountryISOCodes()) {
				for (pContentRating i_crating : pContentRatingUtil.getContentRatings("tv", i_country)) {
					if (count > 0)
						JSON_CONTENT_RATINGS.append(',');
					JSON_CONTENT_RATINGS.append(i_crating.toJSONString());
					count++;
				}
				for (pContentRating i_crating : pContentRatingUtil.getContentRatings("movie", i_country)) {
					if (count > 0)
						JSON_CONTENT_RATINGS.append(',');
					JSON_CONTENT_RATINGS.append(i_crating.toJSONString());
					count++;
				}
			}
			JSON_CONTENT_RATINGS.append(']');

		}
		{
			int count = 0;
			JSON_MEDIA_TYPES = new StringBuilder("[");
			// Types are written between quotes as they stand, so they must not contain quotes or
			// backslashes.
			for (String i_type : pMediaLibraryConstants.MEDIA_TYPES) {
				if (count > 0)
					JSON_MEDIA_TYPES.append(',');

				JSON_MEDIA_TYPES.append('"');
				JSON_MEDIA_TYPES.append(i_type);
				JSON_MEDIA_TYPES.append('"');
				count++;
			}
			JSON_MEDIA_TYPES.append(']');

			count = 0;
			JSON_MEDIA_TYPES2 = new StringBuilder("[");
			for (String i_type : pMediaLibraryConstants.MEDIA_TYPES2) {
				if (count > 0)
					JSON_MEDIA_TYPES2.append(',');

				JSON_MEDIA_TYPES2.append('"');
				JSON_MEDIA_TYPES2.append(i_type);
				JSON_MEDIA_TYPES2.append('"');
				count++;
			}
			JSON_MEDIA_TYPES2.append(']');
		}
		{
			int count = 0;
			// This list includes the root entry. The three arrays below walk getAvailableLanguages
			// without it, so their indexes do not line up with JSON_LANGS.
			JSON_LANGS = new StringBuilder("[");
			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot()) {
				if (count > 0)
					JSON_LANGS.append(',');

				JSON_LANGS.append('"');
				JSON_LANGS.append(i_lang.getDisplayName());
				JSON_LANGS.append('"');
				count++;
			}
			JSON_LANGS.append(']');

			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
				JSON_ARRAY_LANGS_LANG.addValue(i_lang.getDisplayName());

			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
				JSON_ARRAY_LANGS_ISO.addValue(i_lang.getISOName());

			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
				JSON_ARRAY_LANGS_NAT.addValue(i_lang.getNativeName());
		}
	}

	public pMediaLibraryHTTPViewer(File p_folder) {
		super("*");
		// Only the first viewer creates and starts the shared static server. Later viewers just
		// register. Errors are printed and swallowed, and the viewer is still added and
		// constructed.
		synchronized (m_data_main_viewers) {
			if (m_server == null) {
				try {
					createServer();
					createLibraryHandler();
					m_server.start();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				m_data_main_viewers.add(this);
				// Preferred languages are reset only when the first viewer is added.
				resetPreferredLangs();
			} else
				m_data_main_viewers.add(this);
		}
		this.readConfigHandler();

		open(p_folder);
		this.m_data_handler_root.setHeaderValue(HttpURLConnection.HTTP_OK, pHTTPMessage.LHEADER_NAME_VARY.toString(), pHTTPRequest_Handler.HEADER_VALUE_VARY);
	}

	@Override
	public void dispose() {
		// The server is static and shared, so only this viewer's own handlers are removed and the
		// server keeps running.
		if (this.m_server != null) {
			try {
				this.m_server.removeHandler(this.m_data_server_http_handlers);
				this.m_server.removeHandler(this.m_data_server_http_handlers2);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// These are cleared even when removal failed, so a second dispose does not try again.
		this.m_data_server_http_handlers = this.m_data_server_http_handlers2 = null;

		if (this.m_data_handler_file_resources != null)
			this.m_data_handler_file_resources.dispose();
		this.m_data_handler_file_resources = null;

		if (this.m_handler_theater_view_html != null)
			this.m_handler_theater_view_html.dispose();
		this.m_handler_theater_view_html = null;

		super.dispose();
	}

	public pMediaLibrary getMediaLibrary() {
		return this.m_data_library;
	}

	private pTheaterView getTheaterHTMLView() {
		return this.m_handler_theater_view_html;
	}
    
    /**
     * create server
     * @throws Throwable 
     */
    private void createServer() throws Throwable
      {
        synchronized(m_lock)
          {
            // The server is static and shared by every viewer. Only the first instance to get here
            // supplies its properties, trace and handlers.
            if(m_server == null)
              {
                m_server = new pHTTPServerObject();
                m_server.setComponentProperties(getComponentProperties());
                m_server.setUserProperties(getUserProperties());
                final pTraceImpl i_trace = new pTraceImpl();
                i_trace.setLevelTracing(false);
                i_trace.setOutputStream(new pExtendedFileOutputStream(new StringBuilder().append(pConfigUtil.getConfFolder().getAbsolutePath()).append(getConfigHandler().getString(PROP_LOGFILE_ACCESS)).toString()));
                m_server.setTrace_Access(i_trace);
                m_server.addHandler(new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET",null,new pHTTPRequestHandler_TemporaryRedirect("/"))
                  {
                    protected boolean accept(pHTTPMessage_Request p_request)
                      {
                        final String i_path = p_request.getPath();
                        // Matches any path longer than "/" and answers with a redirect to "/". An
                        // empty path would throw from charAt(0).
                        if((i_path.charAt(0) == '/') && (i_path.length() > 1)) return(true);
                        return(false);
                      }
                  });
                // These routes are added only if createLibraryHandler already ran on this
                // instance; the server is built once, so a later call does not add them.
                if(m_data_server_http_handlers != null)
                  {
                    pAbstractHTTPRequestHandler i_handler;
                    i_handler = new pHTTPRequest_Handler_User();
                    m_data_server_http_handlers.addHandler("GET","/user",i_handler);
                    i_handler = new pHTTPRequest_Handler_ViewDevice();
                    m_data_server_http_handlers.addHandler("GET","/device",i_handler);
                    i_handler = new pHTTPRequest_Handler_UpdateUser();
                    m_data_server_http_handlers.addHandler("POST",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/user-update"),i_handler);
                  }
                // "/" is served by the library handlers (openImpl), behind the session handler the
                // root page reads its session from; routed here it would run without a session.
                // m_server.addHandler("GET","/",m_data_handler_root);
                
                m_data_port_ssl = pHTTPServerUtil.getSecurePort(m_server.getServer());
                m_data_port_nossl = pHTTPServerUtil.getNormalPort(m_server.getServer());
                
                m_server.addHandler(m_data_server_http_global_handlers1);
                m_server.addHandler(m_data_server_http_global_handlers2);
                
                pHTTPRequestHandler_FileResponse i_handler_files = new pHTTPRequestHandler_FileResponse(getTheaterHTMLView().getTemplateFolder(),"/resources/html/");
                i_handler_files.setMemoryCache(UARG_HTTP_FILE_CACHE.getValue());
                
                m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/html/",null),i_handler_files);
                
               final pDateFormat i_format_date = new pDateFormat();
               // The L on the last factor makes the product a long: 365*24*3600 is 31,536,000
               // (fits an int), times 1000L gives 31,536,000,000 ms for one year. Last-Modified is
               // set two years back.
               final long i_year_ms = 365 * 24 * 3600 * 1000L,i_now = System.currentTimeMillis() - i_year_ms * 2;
              
                i_handler_files = new pHTTPRequestHandler_FileResponse(new File(getTheaterHTMLView().getTemplateFolder(),"images"),"/resources/html/images/");
                // max-age 31536000 seconds is the same 365 days as i_year_ms, so Cache-Control and
                // Expires agree.
                i_handler_files.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"public,max-age=31536000,immutable");
                i_handler_files.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_LAST_MODIFIED.toString(),i_format_date.format(i_now));
                i_handler_files.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_EXPIRES.toString(),i_format_date.format(System.currentTimeMillis() + i_year_ms)); 
                m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/html/images/",null),i_handler_files);
                
                // Bundled resources are served under "/" + VERSION + "/resources/html", so the
                // one-year immutable caching is tied to each VERSION's URLs.
                pHTTPRequestHandler_ResourceResponse i_handler_res = new pHTTPRequestHandler_ResourceResponse("/" + VERSION + "/resources/html",this.getClass());
                i_handler_res.setTextOnly(true);
                i_handler_res.setResourcePrefix("resources/rose/en_us");
                
                i_handler_res.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"public,max-age=31536000,immutable");
                i_handler_res.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_LAST_MODIFIED.toString(),i_format_date.format(i_now));
                i_handler_res.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_EXPIRES.toString(),i_format_date.format(System.currentTimeMillis() + i_year_ms));                
                i_handler_res.setMemoryCache(true);
                                                    
                // With a resource home set, resources come from disk with the "-min" fallback and
                // only a nosniff header. Otherwise they come from the class path with the one-year
                // cache headers and an in-memory cache.
                final String i_resource_folder = UARG_HTTP_RESOURCE_HOME.getValue();
                if(pString.isValid(i_resource_folder))
                  {
                    i_handler_files = new pHTTPRequestHandler_FileResponse(new File(i_resource_folder),new StringBuilder().append("/").append(VERSION).append("/resources/html/").toString())
                      {
                        protected File resolveMissingFile(pHTTPMessage_Request p_request, File i_file) 
                          {
                            final String i_name = i_file.getName();
                            // A missing "-min" file falls back to the unminified one, e.g.
                            // "app-min.css" to "app.css" and "app-min.js" to "app.js"; other names
                            // are returned unchanged.
                            if(i_name.endsWith("-min.css")) return(new File(i_file.getParentFile(),new StringBuilder().append(i_name.substring(0,i_name.length() - "-min.css".length())).append(".css").toString()));
                            if(i_file.getName().endsWith("-min.js")) return(new File(i_file.getParentFile(),new StringBuilder().append(i_name.substring(0,i_name.length() - "-min.js".length())).append(".js").toString()));
                            return(i_file);
                          }
                      };
                    i_handler_files.setHeaderValue(200,"X-Content-Type-Options","nosniff");
                    final String i_prefix = new StringBuilder().append("/").append(VERSION).append("/resources/html/").toString();
                    for(String i_ext : STATIC_EXTS) m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_prefix,i_ext),i_handler_files);
                  }
                else
                  {
                    final String i_prefix = new StringBuilder().append("/").append(VERSION).append("/resources/html/").toString();
                    for(String i_ext : STATIC_EXTS) m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_prefix,i_ext),i_handler_res);
                  }
                // Licenses are served only when pFramework is loaded from a JAR, from the JAR's
                // folder, and only .txt and .html files.
                final File i_jar = pReflect.getJARFile(pFramework.class);
                if(i_jar != null)
                  {
                    i_handler_files = new pHTTPRequestHandler_FileResponse(i_jar.getParentFile(),"/licenses/");
                    m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/licenses/",".txt"),i_handler_files);
                    m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/licenses/",".html"),i_handler_files);
                    
                  }
                
                final pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter_login = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/login");
                m_data_server_http_global_handlers2.addHandler("POST",i_filter_login,m_data_server_handler_session);
                m_data_server_http_global_handlers2.addHandler("GET",i_filter_login,m_data_server_handler_session);
                m_data_server_http_global_handlers2.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/logout"),m_data_server_handler_session);
                     
                pHTTPServerUtil.addFAVICON(m_server.getServer(),this.getClass(),"resources/favicon.png");
                  
                pHTTPRequestHandler_ResourceResponse i_handler;
                // Each icon is registered for both GET and HEAD with the same handler.
                for(String i_icon : new String[]{"/favicon.png","/favicon2.png"}) 
                  {
                    i_handler = new pHTTPRequestHandler_ResourceResponse("image/png",this.getClass(),"resources" + i_icon);
                    m_server.getServer().addHandler("GET",i_icon,i_handler);
                    m_server.getServer().addHandler("HEAD",i_icon,i_handler);
                  }
                 for(String i_icon : new String[]{"/favicon2.jpg"}) 
                  {
                    i_handler = new pHTTPRequestHandler_ResourceResponse("image/jpg",this.getClass(),"resources" + i_icon);
                    m_server.getServer().addHandler("GET",i_icon,i_handler);
                    m_server.getServer().addHandler("HEAD",i_icon,i_handler);
                  }
                
                i_handler = new pHTTPRequestHandler_ResourceResponse("text/json",this.getClass(),"resources/manifest.json");
                m_server.getServer().addHandler("GET","/manifest.json",i_handler);
                m_server.getServer().addHandler("HEAD","/manifest.json",i_handler);
                
                i_handler = new pHTTPRequestHandler_ResourceResponse("text/plain",this.getClass(),"resources/robots.txt");
                m_server.getServer().addHandler("GET","/robots.txt",i_handler);
                m_server.getServer().addHandler("HEAD","/robots.txt",i_handler);
                
                if(getConfigHandler().getBoolean(PROP_JMDNS_AUTOSTART)) m_data_jmdns.start();
                // DLNA is started only if this system property converts to true and the config
                // property is also set.
                if(pBooleanUtil.convert(System.getProperty("server.ui.show.dlna.settings")))
                  {
                    if(getConfigHandler().getBoolean(PROP_DLNA_AUTOSTART)) m_data_dlna.start();
                  }
                
              }
            return;
          }
      }
    
    /**
     * create data-dir library handlers
     * @throws Throwable 
     */
    private void createLibraryHandler() throws Throwable
      {
        if(m_data_server_http_handlers == null)
          {
            m_data_server_http_handlers = new pHTTPMessageHandler()
              {
                public String getName() 
                  {
                    final pMediaLibrary i_library = pMediaLibraryHTTPViewer.this.getMediaLibrary();
                    return(new StringBuilder().append("HTTP Viewer ").append(i_library != null ? new StringBuilder().append("for ").append(i_library.getName()).toString() : "").toString());
                  }
                
                @Override
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable 
                  {
                    return super.handle(p_request);
                  }
              };
            
            // The session handler is static and built once under m_lock. It stores the directory
            // service session and is listed in the server's manager view under a random UUID.
            synchronized(m_lock)
              {
                if(m_data_server_handler_session == null)
                  {
                    m_data_server_handler_session = new pHTTPRequest_Handler_UserSession();
                    m_data_server_handler_session.storeUserSession(pDirectoryService.m_data_session);
                    pDefaultManagerView.addRuntimeList(m_server.getManagerView(),UUID.randomUUID().toString(),m_data_server_handler_session);
                  }
              }
            
            m_data_server_http_handlers.addInternalHandler(m_data_server_handler_session);
            // Each instance chains its own handler into the shared global handler, so every viewer
            // that runs this adds one more.
            m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers);
          }
        if(m_data_server_http_handlers2 == null)
          {
            m_data_server_http_handlers2 = new pHTTPMessageHandler()
              {
                public String getName() 
                  {
                    final pMediaLibrary i_library = pMediaLibraryHTTPViewer.this.getMediaLibrary();
                    return(new StringBuilder().append("HTTP Player ").append(i_library != null ? new StringBuilder().append("for ").append(i_library.getName()).toString() : "").toString());
                  }
              };
              
            // The static field is reassigned, so it holds the handler of the latest instance that
            // created handlers2.
            m_data_server_handler_server = new pHTTPRequest_Handler_Server(this);
            m_data_server_handler_server.addHandler(m_handler_errors);
            m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers2);
          }
        return;
      }
    
    private synchronized void open(File p_folder)
      {
        pNode_MediaLibrary i_node;
        synchronized(m_libraries)
        {
          i_node = m_libraries.get(p_folder);
          if(i_node != null)
            {
              // Only a stopped or failed node is opened again; for any
              // other state the call returns without touching the node.
              switch(i_node.getStatus())
                {
                  case STOPPED:
                  case FAILED:
                    break;
                    
                  default:
                    return;
                }
            }
          else m_libraries.put(p_folder,i_node = new pNode_MediaLibrary(p_folder));
        }
            
        try
          {
            synchronized(m_libraries)
              {
                // Marked STARTING under the lock before the long open, so other callers see the
                // new state.
                i_node.setStatus(pStateHandler.STATE.STARTING);
                m_libraries.updated();
              }
            final pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(getConfigHandler().getString(PROP_LIBRARIES_RECENT),'|');
            if(i_recents.contains(p_folder.getAbsolutePath()) == false)
              {
                while(i_recents.size() > 15) i_recents.remove(0);
                i_recents.add(p_folder.getAbsolutePath());
                getConfigHandler().setString(PROP_LIBRARIES_RECENT,pStringList.toString(i_recents,"|",false));
              }
            
            // The library is opened outside the m_libraries lock, so lookups for other folders are
            // not held up while it loads.
            final pMediaLibrary i_library = pMediaLibrary.openLibrary(p_folder,this,true);
                                    
            i_node.setMediaLibrary(i_library);
            m_libraries.updated();
            
            this.openImpl(i_library);
            
            synchronized(m_libraries)
              {
                // The node is fetched again by folder. It is the same node as i_node, since
                // nothing here removes entries.
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
                m_libraries.updated();
              }
          }
        catch(Throwable ex)
          {
            if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to open library: ",p_folder.getAbsolutePath(),ex);
            synchronized(m_libraries)
              {
                i_node.setStatus(pStateHandler.STATE.FAILED);
                m_libraries.updated();
              }
          }
        // Runs after both success and failure, so reboot folders are restored even if this folder
        // failed.
        this.initForReboot();
        return;
      }
    private void initForReboot()
      {
        synchronized(m_libraries)
          {
            // Guarded by the static flag, so the reboot list is read at most once per process.
            if(m_init == false)
              {
                m_init = true;
                final Map<String, String> i_props = pFramework.getDefaultInstance().getRebootProperties();
                if(i_props != null)
                  {
                    int i = 0;
                    String i_folder;
                    // Reads media-library0, media-library1, ... and stops at the first missing or
                    // invalid key, so a gap ends the scan.
                    while((pString.isValid(i_folder = i_props.get(new StringBuilder().append("media-library").append(i).toString()))))
                      {
                        new pMediaLibraryHTTPViewer(new File(i_folder));
                        i++;
                      }
                  }
              }
          }
        return;
      }
    
    
    /**
     * Unlike open(File), a new node gets the given library at once, the recent list is not
     * changed, and status changes do not call m_libraries.updated().
     */
    private synchronized void open(pMediaLibrary p_library)
      {
        final File p_folder = p_library.getFolder();
        synchronized(m_libraries)
          {
            pNode_MediaLibrary i_node = m_libraries.get(p_folder);
            if(i_node != null)
              {
                // Same gate as open(File): only a stopped or failed node falls through to a
                // reopen, every other state returns at once.
                switch(i_node.getStatus())
                  {
                    case STOPPED:
                    case FAILED:
                      break;
                      
                    default:
                      return;
                  }
              }
            else 
              {
                m_libraries.put(p_folder,i_node = new pNode_MediaLibrary(p_folder));
                i_node.setMediaLibrary(p_library);
              }
          }
            
        try
          {
            synchronized(m_libraries)
              {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.STARTING);
              }
            
            final pMediaLibrary i_library = pMediaLibrary.openLibrary(p_library,this,true);
            
            this.openImpl(i_library);
                 
            synchronized(m_libraries)
              {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
              }
          }
        catch(Throwable e)
          {
            e.printStackTrace();
            synchronized(m_libraries)
              {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.FAILED);
              }
          }
        this.initForReboot();
        return;
      }

	private static synchronized pHTTPRequestHandler_FileResponse getHandler_Files()
	{
		if(m_data_handler_files == null)
		{
			try
			{
				m_data_handler_files = new pHTTPRequestHandler_FileResponse(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW.getRoot(), "/files/");
			}
			catch(Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to get root file: ", ex);
				m_data_handler_files = new pHTTPRequestHandler_FileResponse(new File("/"), "/files/");
			}
			m_data_handler_files.addAccessRights(Pattern.compile(".*"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_FOLDER);
			m_data_handler_files.setAllowAnyFile(true);
			m_data_handler_files.setFileBrowser(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW);
			m_data_handler_files.setIgnoreIfModifiedSince(true);
		}
		return(m_data_handler_files);
	}

	private void openImpl(pMediaLibrary p_library)
	{
		m_data_library = p_library;
		try
		{
			pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter = null;
			final String i_url_prefix_library = "/rose/" + getMediaLibrary().getID() + "/";

			createServer();
			createLibraryHandler();
			Integer i_count = m_server_libraries.get(getMediaLibrary());
			if(i_count == null || i_count.intValue() == 0)
				m_server_libraries.put(getMediaLibrary(), 1);
			else
				m_server_libraries.put(getMediaLibrary(), i_count.intValue() + 1);
			if(!m_server_libraries_ready.contains(p_library))
				m_server_libraries_ready.add(p_library);
			m_data_viewers.put(p_library, this);

			//setup default server
			m_data_server_http_handlers.removeHandler(this.getHandler_Files());
			m_data_server_http_handlers.removeAllHandlers(true);

			//server info page
			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/server");
			m_data_server_http_handlers.addHandler("GET", i_filter, m_data_server_handler_server);
			m_data_server_http_handlers.addHandler("POST", i_filter, m_data_server_handler_server);
			m_data_server_http_handlers.addHandler("DELETE", i_filter, m_data_server_handler_server);

			// add files to http handlers
			m_data_server_http_handlers.addHandler(this.getHandler_Files());

			//default to correct folder
			m_data_server_http_handlers.addHandler("GET", Pattern.compile(i_url_prefix_library + ".+"), new pHTTPRequestHandler_TemporaryRedirect(i_url_prefix_library));

			//create handlers
			pHTTPRequest_Handler_Play i_play = new pHTTPRequest_Handler_Play(this, i_url_prefix_library, this.getMediaLibrary());
			m_data_server_handlers_play.put(getMediaLibrary(), i_play);
			int i_len = pMediaLibraryConstants.LISTIDS_AND_CLASSES.length;
			int i;

			for(i = 0; i < i_len; i += 2)
			{
				String i_id = (String)pMediaLibraryConstants.LISTIDS_AND_CLASSES[i];
				pHTTPRequest_Handler_View i_handler = new pHTTPRequest_Handler_View(this, i_url_prefix_library, this.getMediaLibrary(), i_id, i_play, (Class)pMediaLibraryConstants.LISTIDS_AND_CLASSES[i + 1]);
				String i_prefix = i_url_prefix_library + i_id;
				m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);
				m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

				//same list with a trailing slash
				i_prefix = i_url_prefix_library + i_id + '/';
				m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);
				m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

				i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + i_id, null);

				m_data_server_http_handlers.addHandler("HEAD", i_filter, i_handler);
				m_data_server_http_handlers.addHandler("GET", i_filter, i_handler);
				m_data_server_http_handlers.addHandler("POST", i_filter, i_handler);
				m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler);
			}
			pHTTPRequest_Handler_View i_handler_home = new pHTTPRequest_Handler_View(this, i_url_prefix_library, this.getMediaLibrary(), null, null, null);
			i_handler_home.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("GET", i_url_prefix_library, i_handler_home);

			//library info
			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(i_url_prefix_library + "library/");
			pHTTPRequest_Handler_ViewLibrary i_handler_library = new pHTTPRequest_Handler_ViewLibrary(this, ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter)i_filter).getURI(), this.getMediaLibrary());
			i_handler_library.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("GET", i_filter, i_handler_library);
			m_data_server_http_handlers.addHandler("POST", i_filter, i_handler_library);
			m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler_library);

			//library resource files
			m_data_handler_file_resources = new pHTTPRequest_Handler_Images(this.getMediaLibrary(), i_url_prefix_library + "resources/");
			m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
			m_data_handler_file_resources.setTraceFileNotFound(false);
			m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
			m_data_handler_file_resources.ensureAccessRightCapacity(32000);
			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + "resources/", null);

			m_data_server_http_handlers.addHandler("HEAD", i_filter, m_data_handler_file_resources);
			m_data_server_http_handlers.addHandler("GET", i_filter, m_data_handler_file_resources);
			this.getTheaterHTMLView().setResourceFileHandler(m_data_handler_file_resources);
			m_server_libraries_file_resources.put(p_library, m_data_handler_file_resources);

			//used for html resources
			pHTTPRequestHandler_FileResponse i_handler_file = new pHTTPRequestHandler_FileResponse(getTheaterHTMLView().getTemplateFolder(), i_url_prefix_library + "resources/html/");
			i_handler_file.setDefaultMIMEType("image/jpeg");
			m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + "resources/html/", null), i_handler_file);

			//used for playing files
			i_handler_file = new pHTTPRequestHandler_FileResponse(getMediaLibrary().getFolder(), "/resources/");
			i_handler_file.setMemoryCache(this.UARG_HTTP_FILE_CACHE.getValue());

			m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/", null), i_handler_file);

			//play handlers
			m_data_server_http_handlers2.addHandler("GET", i_play.getPath(), i_play);
			m_data_server_http_handlers2.addHandler("HEAD", i_play.getPath(), i_play);

			//dlna resources handler
			i_play = new pHTTPRequest_Handler_Play(this, "/" + pDirectoryService.m_data_session.getID() + "/" + this.getMediaLibrary().getID() + "/", this.getMediaLibrary());
			m_handler_dlna_play_get = m_data_server_http_global_handlers2.addHandler("GET", i_play.getPath(), i_play);
			m_handler_dlna_play_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_play.getPath(), i_play);

			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/" + pDirectoryService.m_data_session.getID() + "/" + this.getMediaLibrary().getID() + "/resources/", null);
			m_data_handler_file_resources = new pHTTPRequestHandler_FileResponse(this.getMediaLibrary().getFolder(), ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename)i_filter).getPrefix());
			m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
			m_data_handler_file_resources.setTraceFileNotFound(false);
			m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
			m_data_handler_file_resources.ensureAccessRightCapacity(32000);
			m_data_server_http_global_handlers2.addHandler("HEAD", i_filter, m_data_handler_file_resources);
			m_data_server_http_global_handlers2.addHandler("GET", i_filter, m_data_handler_file_resources);

			pAbstractHTTPRequestHandler i_handler = null;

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

			m_server.start();
			if(pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Updated HTTP Server Failed", ex);
		}
	}

	public synchronized void close()
	{
		if(m_data_library == null)
			return;
		synchronized(m_libraries)
		{
			m_libraries.get(m_data_library.getFolder()).setStatus(pStateHandler.STATE.STOPPING);
			m_libraries.get(m_data_library.getFolder()).setMediaLibrary(null);
			m_libraries.updated();
		}

		try
		{
			if(m_server != null)
			{
				//remove the dynamic handlers
				m_data_server_http_handlers.removeHandler(this.getHandler_Files());
				m_data_server_http_handlers.removeAllHandlers(true);
				m_data_server_http_handlers2.removeAllHandlers(true);
				m_data_server_http_global_handlers1.removeHandler(m_data_server_http_handlers);
				m_data_server_http_global_handlers1.removeHandler(m_data_server_http_handlers2);
				if(m_data_handler_file_resources != null)
					m_data_server_http_global_handlers2.removeHandler(m_data_handler_file_resources);
				Integer i_count = m_server_libraries.get(getMediaLibrary());
				if(i_count != null)
				{
					if(i_count.intValue() - 1 <= 0)
					{
						m_server_libraries.remove(getMediaLibrary());
						m_server_libraries_ready.remove(getMediaLibrary());
						pHTTPRequest_Handler_Play i_handler = m_data_server_handlers_play.remove(getMediaLibrary());
						if(i_handler != null)
							i_handler.dispose();
					}
					else
					{
						m_server_libraries.put(getMediaLibrary(), i_count.intValue() - 1);
					}
				}
				if(m_handler_dlna_play_get != null)
				{
					m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_get);
					m_handler_dlna_play_get = null;
				}
				if(m_handler_dlna_play_head != null)
				{
					m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_head);
					m_handler_dlna_play_head = null;
				}
			}

			m_server_libraries_file_resources.remove(m_data_library);
			if(pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");

			//remove user session data and cached views that belong to the closed library
			ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key> i_keys = null;
			for(Object i_obj : m_data_server_handler_session.getSessions().getObjectList())
			{
				if(i_obj instanceof pHTTPUserSession)
				{
					pTheaterView.removeFilter((pHTTPUserSession)i_obj, this.m_data_library);
					pHTTPRequest_Handler_Play.pSessionList i_play_sessions = pHTTPRequest_Handler_Play.getSessionList((pHTTPUserSession)i_obj);
					if(i_play_sessions != null)
						i_play_sessions.removeByLibraryID(this.m_data_library.getID());
					pObjectCache i_user_cache = pHTTPRequest_Handler.getCache((pHTTPUserSession)i_obj);
					synchronized(i_user_cache)
					{
						if(i_keys != null)
							i_keys.clear();
						for(Object i_key : i_user_cache.keySet())
						{
							if(i_key instanceof pHTTPRequest_Handler_View.pHTTPCachedObject_Key)
							{
								pMediaLibrary i_lib = ((pHTTPRequest_Handler_View.pHTTPCachedObject_Key)i_key).getMediaLibrary();
								if((i_lib == null) || (i_lib.equals(m_data_library)))
								{
									if(i_keys == null)
										i_keys = new ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key>();
									i_keys.add((pHTTPRequest_Handler_View.pHTTPCachedObject_Key)i_key);
								}
							}
						}
						if(i_keys != null)
						{
							int i_len = i_keys.size();
							for(int i = 0; i < i_len; i++)
								i_user_cache.remove(i_keys.get(i));
						}
					}
				}
			}
			m_data_viewers.remove(m_data_library);
			m_data_main_viewers.remove(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		pMediaLibrary.closeLibrary(m_data_library, this);
		synchronized(m_libraries)
		{
			m_libraries.get(m_data_library.getFolder()).setStatus(pStateHandler.STATE.STOPPED);
			m_libraries.updated();
		}
		m_data_library = null;

		dispose();
	}

	public synchronized void stop()
	{
		if(m_server != null)
		{
			try
			{
				m_server.stop();
			}
			catch(Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Stop failed", ex);
			}
		}
	}

	//methods
	public void readConfigHandler()
	{
		m_flag_page_headers = getConfigHandler().getBoolean(PROP_PAGE_HEADERS_ENABLED);
		m_data_page_headers = pStringTrimTokenizer.splitToArray(getConfigHandler().getString(PROP_PAGE_HEADERS), '|');
	}

	protected static void createShutdownFile()
	{
		try
		{
			m_main_timer.scheduleAtFixedRate(new UpdateRunnable(), 0L, 2000L, TimeUnit.MILLISECONDS);
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to start file service", ex);
		}
	}

  public static InetAddress getWifiAddress() {
    try {
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

      for (NetworkInterface netint : Collections.list(nets)) {
        String i_display = netint.getDisplayName().toLowerCase();

        // An interface matches only when "wireless" or "wifi" appears after the first character of
        // its lower-cased display name. The first non-IPv6 address of the first matching interface
        // wins, and null means no match or a failure while listing.
        if (i_display.indexOf("wireless") > 0 || i_display.indexOf("wifi") > 0) {
          Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();

          for (InetAddress inetAddress : Collections.list(inetAddresses)) {

            if (inetAddress instanceof Inet6Address) {
              continue;
            }

            return inetAddress;
          }
        }
      }
    } catch (Exception ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to get Wifi address", ex);
      }
    }

    return null;
  }

  public static String getWifiAddressAsString() {
    InetAddress i_a = getWifiAddress();

    if (i_a != null) {
      return pInetAddressUtil.toString(i_a);
    }

    return null;
  }

  public static String getWifiHostAddress() {
    try {
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

      while (nets.hasMoreElements()) {
        NetworkInterface netint = nets.nextElement();
        String i_display = netint.getDisplayName().toLowerCase();

        // Uses the same matching rule as getWifiAddress, but returns the plain host address text
        // and ignores any failure, returning null.
        if (i_display.indexOf("wireless") > 0 || i_display.indexOf("wifi") > 0) {
          Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();

          while (inetAddresses.hasMoreElements()) {
            InetAddress inetAddress = inetAddresses.nextElement();

            if (inetAddress instanceof Inet6Address) {
              continue;
            }

            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (Exception e) {
    }

    return null;
  }

  protected static void createSystemTrayMenu() {
    // The tray menu is only built on Windows, and only after createSystemTrayIcon has set the
    // icon.
    if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
      return;
    }

    if (m_data_tray_icon != null) {
      String i_new = getWifiAddressAsString();

      // The menu is rebuilt only when the Wifi address has changed, when no address is found, or
      // when the icon has no menu yet. With a null address the menu is rebuilt on every call.
      if (pString.equals(m_data_wifi, i_new) && i_new != null && m_data_tray_icon.getPopupMenu() != null) {
        return;
      }

      PopupMenu popup = new PopupMenu();
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

      MenuItem open = new MenuItem(i_config.getString(PROP_TRAY_OPEN_TEXT));
      MenuItem open_https = new MenuItem(i_config.getString(PROP_TRAY_OPEN_HTTPS_TEXT));
      MenuItem exitItem = new MenuItem(i_config.getString(PROP_TRAY_EXIT_TEXT));
      m_data_wifi = i_new;

      popup.add(open);
      popup.add(open_https);

      if (m_data_wifi != null) {
        popup.addSeparator();
        popup.add(new MenuItem("Wifi Address: " + m_data_wifi));
      }

      popup.addSeparator();
      popup.add(exitItem);

      m_data_tray_icon.setPopupMenu(popup);

      open.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // m_server is read when the menu item is clicked, not when the menu is built, so the
            // port reflects whatever server is current at that time.
            pDesktop.getDefaultInstance().browse(pURLUtil.create("http://localhost:" + pHTTPServerUtil.getNormalPort(m_server.getServer())));
          } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
              pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to execute system tray \"open\" menu", ex);
            }
          }
        }
      });

      open_https.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            pDesktop.getDefaultInstance().browse(pURLUtil.create("https://localhost:" + pHTTPServerUtil.getSecurePort(m_server.getServer())));
          } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
              pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to execute system tray \"open-https\" menu", ex);
            }
          }
        }
      });

      exitItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          pMediaLibraryHTTPViewer.shutdown("menu");
        }
      });
    }
  }

  protected static void createSystemTrayIcon() {
    if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
      return;
    }

    // The icon is created at most once, because later calls see the field already set and do
    // nothing.
    if (m_data_tray_icon == null) {
      if (!SystemTray.isSupported()) {
        if (pStaticTraceImpl.isWarningEnabled()) {
          pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "SystemTray is not supported");
        }

        return;
      }

      Class<?> i_class = pMediaUtil.class;
      ImageIcon i_icon = new ImageIcon(i_class.getResource("resources/images/favicon-small.png"));
      m_data_tray_icon = new TrayIcon(i_icon.getImage());

      SystemTray tray = SystemTray.getSystemTray();
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

      try {
        tray.add(m_data_tray_icon);
        m_data_tray_icon.displayMessage(null, i_config.getString(PROP_TRAY_START_TEXT), TrayIcon.MessageType.INFO);

        m_data_tray_icon.addMouseListener(new MouseListener() {
          @Override
          public void mouseClicked(MouseEvent p_event) {
          }

          @Override
          public void mouseEntered(MouseEvent p_event) {
          }

          @Override
          public void mouseExited(MouseEvent p_event) {
          }

          @Override
          public void mousePressed(MouseEvent p_event) {
          }

          @Override
          public void mouseReleased(MouseEvent p_event) {
            // The menu is refreshed on every mouse release, so the Wifi address line follows
            // address changes without a restart.
            pMediaLibraryHTTPViewer.createSystemTrayMenu();
          }
        });
      } catch (AWTException ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
          pStaticTraceImpl.error("MediaLibraryHTTPViewer", "TrayIcon could not be added", ex);
        }

        return;
      }
    }
  }

  public static void main(String[] p_args) {
    // This is a default only. A value that is already set, for example with -D, is left as it is.
    if (!pString.isValid(System.getProperty("device.ui.show.conversion.settings"))) {
      System.setProperty("device.ui.show.conversion.settings", "true");
    }

    try {
      if (pStaticTraceImpl.isInfoEnabled()) {
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main...");
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "OS: ", System.getProperty("os.name"));
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "User Home: ", System.getProperty("user.home"));
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Config Folder: ", pConfigUtil.getConfFolder().getAbsolutePath());
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Local Folder: ", pConfigUtil.getLocalFolder().getAbsolutePath());
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Temp Folder: ", pConfigUtil.getTempFolder().getAbsolutePath());
      }

      for (String i_name : new String[] { "java.io.tmpdir", "user.dir", "user.name", "user.home", "user.language", "user.timezone" }) {
        String i_value = System.getProperty(i_name);

        if (!pString.isValid(i_value)) {
          pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ", i_value);
          System.exit(-6);
        }
      }

      // This runs after the validity loop above, so none of these values can be null or empty when
      // it is turned into a File.
      for (String i_name : new String[] { "java.io.tmpdir", "user.dir", "user.home" }) {
        String i_value = System.getProperty(i_name);

        File i_dir = new File(i_value);

        if (!i_dir.exists() || !i_dir.isDirectory()) {
          pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ", i_value, " incorrect folder path");
          System.exit(-6);
        }
      }

      if (pRuntime.isWindows()) {
        for (String i_name : new String[] { "SystemRoot" }) {
          String i_value = System.getenv(i_name);

          if (!pString.isValid(i_value)) {
            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name, " is invalid: ", i_value);
            System.exit(-6);
          }
        }
      }

      // Likewise, SystemRoot has already been checked for a value before it is used as a folder
      // path.
      if (pRuntime.isWindows()) {
        for (String i_name : new String[] { "SystemRoot" }) {
          String i_value = System.getenv(i_name);

          File i_dir = new File(i_value);

          if (!i_dir.exists() || !i_dir.isDirectory()) {
            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name, " is invalid: ", i_value, " incorrect folder path");
            System.exit(-6);
          }
        }
      }

      pFramework.getDefaultInstance().putValue("folder.monitor", "true");

      pFramework.getDefaultInstance().getConfigHandler().setString(pMediaLibraryHTTPViewer.class.getName() + ".start", pString.toString(System.currentTimeMillis()));

      pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);

      String i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_USER_ARGS);

      // Arguments stored in the configuration are parsed first, user arguments before general
      // ones, and the real command-line arguments are parsed last.
      if (pString.isValid(i_args)) {
        pFramework.getDefaultInstance().getEngine().parseArgs(pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY), false, false);
      }

      i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_ARGS);

      if (pString.isValid(i_args)) {
        pFramework.getDefaultInstance().getEngine().parseArgs(pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY), false, false);
      }

      pUsage p_usageArgs = new pUsage();
      p_usageArgs.add("Media Library HTTP Viewer", new pUsageArg[] { UARG_HTTP_FILE_CACHE, UARG_HTTP_RESOURCE_HOME });

      pStaticCmdLineTool i_engine = pFramework.getDefaultInstance().getEngine();
      i_engine.getComponentProperties().setProperty(pStaticCmdLineTool.PNAME_USAGE_COMPACT_CMDLINE, true);
      i_engine.setUsageArgs(p_usageArgs);
      i_engine.getUsageArgs().setAcceptOtherArgs(true);
      i_engine.parseArgs(p_args, false, false);

      pUsage i_usage = pFramework.getDefaultInstance().getEngine().getUsageArgs();

      if (i_usage != null) {
        if (i_usage.UARG_OTHERS.getSize() > 0) {
          for (String i_path : i_usage.UARG_OTHERS.getValues()) {
            File i_folder = new File(i_path);

            // A path is accepted if it is an existing folder, or if its parent folder exists even
            // though the path itself does not.
            if ((i_folder.exists() && i_folder.isDirectory()) || (i_folder.getParentFile() != null && i_folder.getParentFile().exists())) {
              // The tray icon has to exist before a viewer is created, so the menu built later in
              // main has an icon to attach to.
              pMediaLibraryHTTPViewer.createSystemTrayIcon();
              new pMediaLibraryHTTPViewer(i_folder);
            }
          }
        }
      }

      // Libraries from the configuration are opened only when none of the command-line folders
      // left m_server set.
      if (m_server == null) {
        String i_libs = i_handler.getString(PROP_LIBRARIES_OPEN);

        if (pString.isValid(i_libs)) {
          // Several libraries may be listed, separated by "|". Each entry is trimmed, and empty
          // entries are skipped.
          StringTokenizer i_st = new StringTokenizer(i_libs, "|");

          while (i_st.hasMoreTokens()) {
            String i_lib = i_st.nextToken().trim();

            if (pString.isValid(i_lib)) {
              File i_folder = new File(i_lib);

              if ((i_folder.exists() && i_folder.isDirectory()) || (i_folder.getParentFile() != null && i_folder.getParentFile().exists())) {
                pMediaLibraryHTTPViewer.createSystemTrayIcon();
                new pMediaLibraryHTTPViewer(i_folder);
              }
            }
          }
        }
      }

      pMediaLibraryHTTPViewer.createSystemTrayMenu();
      pMediaLibraryHTTPViewer.createShutdownFile();

      m_main_timer.schedule(new TimerTask() {
        @Override
        public void run() {
          downloadVersion();
        }
      }, 100, TimeUnit.MILLISECONDS);

      updateVersion();

      if (pStaticTraceImpl.isInfoEnabled()) {
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main... Done.");
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  private static void downloadVersion() {
    try {
      pHttpClient i_client = new pHttpClient("default");
      pHttpClient.pRequestAndReply i_file = i_client.download(pURLUtil.create("https://updates.example/releases/version.properties"), null, null, null, pHttpClient.RELOAD.ALWAYS);
      pPropertiesUtil.load(m_props_version, i_file.getBody());

      // Each version number is written with at least two digits
      StringBuilder i_result = new StringBuilder();
      String i_version = m_props_version.getProperty("new");
      // Each dot-separated part must parse as an integer from 0 to 100 and is padded to at least
      // two digits, so "1.2.15" becomes "010215" and "2.100" becomes "02100". A part that is not a
      // number, or is out of range, ends up in the Throwable handler, and VERSION_NEW keeps its
      // previous value.
      StringTokenizer i_st = new StringTokenizer(i_version, ".");

      while (i_st.hasMoreTokens()) {
        String i_token = i_st.nextToken();
        int i = Integer.parseInt(i_token);

        if (i < 0 || i > 100) {
          throw new Exception("Incorrect version digit: " + i_token);
        }

        if (i < 10) {
          i_result.append('0');
        }

        i_result.append(i);
      }

      // Only assigned after every part has passed the check, so a partly valid version string
      // never replaces the last good one.
      VERSION_NEW = i_result.toString();
    } catch (UnknownHostException ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
      }
    } catch (ConnectException ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
      }
    } catch (NoRouteToHostException ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
      }
    } catch (SocketException ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
      }
    } catch (SocketTimeoutException ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
      }
    } catch (Throwable ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to parse version.properties file", ex);
      }
    }
  }

  private static void updateVersion() {
    // Each run schedules the next one a day later, so the daily check is a chain of one-shot tasks
    // rather than a fixed-rate schedule. The first check runs separately, 100 ms after startup,
    // from main.
    m_main_timer.schedule(new TimerTask() {
      @Override
      public void run() {
        downloadVersion();

        updateVersion();
      }
    }, 1, TimeUnit.DAYS);
  }

  public static void start(String[] p_args) {
    pMediaLibraryHTTPViewer.main(p_args);
  }

  public static void stop(String[] p_args) {
    try {
      if (m_data_main_viewers != null) {
        // Each viewer is closed before it is disposed, over a copy as close removes the viewer
        // from the list. The list is cleared before the shared server is stopped.
        for (pMediaLibraryHTTPViewer i_viewer : m_data_main_viewers.toArray(new pMediaLibraryHTTPViewer[0])) {
          i_viewer.close();
          i_viewer.dispose();
        }

        m_data_main_viewers.clear();

        if (m_server != null) {
          m_server.stop();
        }
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public static void shutdown(String p_user) {
    if (pStaticTraceImpl.isInfoEnabled()) {
      pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", p_user, "): Shutting down...");
    }

    if (m_data_tray_icon != null) {
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
      m_data_tray_icon.displayMessage(null, i_config.getString(PROP_TRAY_STOP_TEXT), TrayIcon.MessageType.INFO);

      try {
        // Pauses the calling thread for the configured time, 0 to 30000 ms with a default of 2000,
        // before exit begins, so the tray message can be seen.
        Thread.sleep(i_config.getLong(PROP_TRAY_STOP_SLEEP_MS));
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }

    // The stop-and-exit sequence runs on a daemon thread, so the caller, such as the tray menu's
    // event handler, returns at once. Viewers and the server stop first, then the framework exits,
    // jmDNS stops, and a second exit call follows.
    Thread i_thread_shutdown = new Thread() {
      @Override
      public void run() {
        pMediaLibraryHTTPViewer.stop(new String[] {});

        pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, true);

        pMediaLibraryHTTPViewer.m_data_jmdns.stop();

        pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, false);
      }
    };

    i_thread_shutdown.setDaemon(true);
    i_thread_shutdown.start();
  }

  public static String createPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user) {
    pHTTPRequest_Handler_Play.pSession i_session = pHTTPRequest_Handler_Play.createPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());


    // Returns the play URL, or null when no session could be created.
    return i_session != null ? i_session.getURL() : null;
  }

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

    public static pHTTPRequest_Handler_Play.pSession getPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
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
  
  
  
  /**
   * Returns the first library whose id equals p_id, or null if none does.
   */
  public static pMediaLibrary getMediaLibraryByID(String p_id)
  {
    for (pMediaLibrary i_lib: getMediaLibraries())
    {
      if (i_lib.getID().equals(p_id))
      {
        return i_lib;
      }
    }
    return null;
  }
  
  /**
   * Theater filters are created before the request handler runs its own per-session setup.
   */
  public static void onCreateUserSession(pHTTPMessage_Request p_request,pHTTPUserSession p_session)
  {
    pTheaterView.createFilters(p_session);
    pHTTPRequest_Handler.onCreateUserSession(p_request,p_session);
  }
  
  /**
   * Builds a single modification key for a page. It folds in the library, the object if it has a
   * modification time, the session's user, and the user's deny and allow filters. Any of these
   * changing changes the key.
   */
  public static long lastModifiedKey(pMediaLibrary p_library,pHTTPMessage_Request p_request,pHTTPUserSession p_session,Object p_object)
  {
    long i_r = p_library.lastModified();
    
    if (p_object instanceof pHasLastModified)
    {
      i_r = pDefaultHasLastModified.maxLastModified(i_r,(pHasLastModified)p_object);
    }
    
    i_r = pDefaultHasLastModified.maxLastModified(i_r,p_session.getRegisteredUser());
    i_r = pDefaultHasLastModified.maxLastModified(i_r,p_library.getFilterDeny(p_session.getUsername()));
    i_r = pDefaultHasLastModified.maxLastModified(i_r,p_library.getFilterAllow(p_session.getUsername()));
    
    // The group and group-group branches exclude each other; an object only takes one.
    if (p_object instanceof pMediaLibrary.pMediaDocumentGroup)
    {
      // related groups of other media types also affect the modification time
      
      if (p_object instanceof pPictures_Model &&
        pMediaLibraryUtil.listMoviesActorsEnabled(p_library) == true)
      {
        Object i_artist_name = ((pMediaLibrary.pMediaDocumentGroup)p_object).getValue("metadata.model");
        pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = p_library.getMediaDocumentGroupGroup("movies.actors",pString.valueOf(i_artist_name,null));
        
        if (i_groupgroup != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_groupgroup);
        }
      }
      
      if (p_object instanceof pBooks_Author &&
        pMediaLibraryUtil.listPicturesAuthorsEnabled(p_library) == true)
      {
        pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("pictures.authors",((pBooks_Author)p_object).getGroupKey());
        
        if (i_sgroup != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_sgroup);
        }
      }
      
      if (p_object instanceof pPictures_Author &&
        pMediaLibraryUtil.listBooksAuthorsEnabled(p_library) == true)
      {
        pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("books.authors",((pPictures_Author)p_object).getGroupKey());
        
        if (i_sgroup != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_sgroup);
        }
      }
    }
    else
    if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
    {
      // Actors are matched to picture models by name. Models are matched back through
      // "metadata.model" above.
      if (p_object instanceof pMovies_Actor &&
        pMediaLibraryUtil.listPicturesModelsEnabled(p_library) == true)
      {
        pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroup("pictures.models",((pMovies_Actor)p_object).getName());
        
        if (i_group != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_group);
        }
      }
    }
    
    return i_r;
  }
  
  
  
  private static final class UpdateRunnable implements Runnable
  {
    /**
     * If windir is not set, getenv returns null and the second entry becomes a path relative to
     * the working directory.
     */
    private File[] m_folders = new File[]{
      new File(pConfigUtil.getTempFolder(),"shutdown/"+pMediaLibraryHTTPViewer.class.getName()),
      new File(System.getenv("windir"),"Temp/pFramework/shutdown/"+pMediaLibraryHTTPViewer.class.getName())};

    
    public void run() 
    {
      try
      {
        File[] i_files = null;
        
        for (File i_open: m_folders)
        {
          if (i_open.exists())
          {
            i_files = i_open.listFiles();
            
            if (i_files != null)
            {
              for (File i_file: i_files)
              {
                // Only a readable file named exactly "shutdown" and more than 500 ms old counts. A
                // file touched within the last half second is left for a later run.
                if (i_file.isFile() && i_file.canRead() && 
                    i_file.getName().equals("shutdown") &&
                    i_file.lastModified()+500 < System.currentTimeMillis())
                {
                  // The file is deleted before shutting down, so the trigger is consumed once. The
                  // return below stops the scan after the first match.
                  pFileUtil.delete(i_file,false,false);
                  
                  if (pStaticTraceImpl.isInfoEnabled())
                  {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Auto opening: ",i_file.getAbsolutePath());
                  }
                  
                  shutdown("file");
                  return;
                }
              }
            }
          }
        }
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  
  
  private static class pDLNA extends pDefaultServer
  {
    private pServer m_data_server_dlna;
    
    public pDLNA()
    {
      super("DLNA Server");
    }
    
    public void start()
    {
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
  
      boolean i_enabled = i_config.getBoolean(PROP_DLNA_ENABLED);
      
      if (pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug("MediaLibraryHTTPViewer",getName(),": ",i_enabled?"enabled":"disabled");
      }
      
      // When disabled, super.start() is never reached, so startImpl does not run and no DLNA
      // server exists.
      if (i_enabled == false)
      {
        return;
      }
      
      super.start();
    }
    
    protected void startImpl() throws Exception
    {
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
      
      // Guards against creating a second server if startImpl runs again before stopImpl.
      if (m_data_server_dlna == null)
      {
        String i_hostname = i_config.getString(PROP_DLNA_HOSTNAME);
        
        if (pString.isValid(i_hostname) == false)
        {
          i_hostname = getWifiHostAddress();
        }
        
        // If neither the configured hostname nor the Wi-Fi address is valid, the property is left
        // untouched.
        if (pString.isValid(i_hostname) == true)
        {
          // This property is set before the pServer is constructed and started.
          System.setProperty("org.fourthline.cling.network.useAddresses",i_hostname);
        }
        
        if (pStaticTraceImpl.isInfoEnabled())
        {
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Using hostname for DLNA: ",i_hostname);
        }
        
        m_data_server_dlna = new pServer();
        m_data_server_dlna.start();
        // The device is created only after the server has started.
        m_data_server_dlna.createDevice(i_config.getString(PROP_SERVER_NAME));
      }
    }
    
    protected void stopImpl()
    {
      if (m_data_server_dlna != null)
      {
        m_data_server_dlna.stop();
      }
      // Reset even when already null, so the next startImpl builds a fresh server.
      m_data_server_dlna = null;
    }
  }
  
  
  
  abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose
  {
    public static String HEADER_VALUE_VARY = "Cookie,Accept-Encoding,Accept-Language,User-Agent";
      
    private pMediaLibrary m_data_library;
    private pTheaterView m_handler_theater_view_html;
    
    protected pMediaLibraryHTTPViewer m_data_view;
    
    private static String[] ACTION_LIDS = new String[]{
      "books.medias",
      "movies.movies",
      "music.albums",
      "pictures.medias",
      "tvshows.seasons",
      "books.tags",
      "movies.tags",
      "homevideos.tags",
      "pictures.tags"
    };
    
    
    
    private static HashMap<CharSequence,Object> m_variables_iphone = new HashMap<CharSequence,Object>();
    private static HashMap<CharSequence,Object> m_variables_ipad = new HashMap<CharSequence,Object>();
    private static HashMap<CharSequence,Object> m_variables_cratings = new HashMap<CharSequence,Object>();
    
    static 
    {
      m_variables_iphone.put("device","iphone");
      m_variables_iphone.put("device-iphone","true");
      
      m_variables_ipad.put("device","ipad");
      m_variables_ipad.put("device-ipad","true");
      
      // content ratings
      m_variables_cratings.put("cratings.countries",pContentRating.getCountryISOCodes());
      // The JSON forms are built once at class load, not per request.
      m_variables_cratings.put("cratings.countries.json",pString.toJSONArray(pContentRating.getCountryISOCodes()));
      m_variables_cratings.put("cratings.countries.names",pContentRating.getCountryNames());
      m_variables_cratings.put("cratings.countries.names.json",pString.toJSONArray(pContentRating.getCountryNames()));
      // Ratings are keyed by both ISO code and country name. If a name equals a code, the second
      // loop overwrites that entry.
      for (String i_country: pContentRating.getCountryISOCodes())
      {
        m_variables_cratings.put("cratings."+i_country+"-tv",pContentRatingUtil.getContentRatings("tv",i_country));
        m_variables_cratings.put("cratings."+i_country+"-movie",pContentRatingUtil.getContentRatings("movie",i_country));
      }
      for (String i_country: pContentRating.getCountryNames())
      {
        m_variables_cratings.put("cratings."+i_country+"-tv",pContentRatingUtil.getContentRatings("tv",i_country));
        m_variables_cratings.put("cratings."+i_country+"-movie",pContentRatingUtil.getContentRatings("movie",i_country));
      }
    }
    
    
    
    static pHTTPMessage_Response RESPONSE_JSON_200 = returnJSON(pHTTPMessage_Response.RESPONSE_200.getCode(),pHTTPMessage_Response.RESPONSE_200.getStatus());
    public static pHTTPMessage_Response RESPONSE_JSON_404 = returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),pHTTPMessage_Response.RESPONSE_404.getStatus());
    static pHTTPMessage_Response RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(),pHTTPMessage_Response.RESPONSE_500.getStatus());
    private static pHTTPMessage_Response RESPONSE_JSON_CONFLICT = returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(),pHTTPMessage_Response.RESPONSE_CONFLICT.getStatus());
    /**
     * Both parameter errors use status 422 with their own message text.
     */
    private static pHTTPMessage_Response RESPONSE_JSON_INVALID_NAME_PARAM = returnJSON(422,"Error: Missing or invalid name parameter");
    static pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422,"Error: Missing or invalid statusid parameter");
    
    private pHTTPResponseHandler m_handler_errors = new pMediaLibraryHTTPViewer$pHTTPRequest_Handler$1(this);
    
    /**
     * Including the class name keeps this cache key apart from other session values.
     */
    private static final String SESSION_NAME_CACHE = "session.cache."+pMediaLibraryHTTPViewer.class.getName();
    
    public static final String URL_ARTWORK_PREFIX1 = "//artwork/";
    public static final String URL_ARTWORK_PREFIX2 = "/artwork/";
    
    
    
    public pHTTPRequest_Handler(pMediaLibraryHTTPViewer p_view,pMediaLibrary p_library)
    {
      m_data_view = p_view;
      m_data_library = p_library;
      // With no viewer, the handler has no theater view, and the page headers below are skipped.
      m_handler_theater_view_html = p_view != null?p_view.getTheaterHTMLView():null;
      
      // The Vary value tells HTTP caches that a 200 response differs by cookie, encoding, language
      // and user agent. Cached copies are then kept apart for each of these.
      setHeaderValue(200,pHTTPMessage.LHEADER_NAME_VARY.toString(),HEADER_VALUE_VARY);
      
      addHandler(m_handler_errors);
      
      // Extra headers apply only when the viewer's flag is set. Otherwise m_data_page_headers is
      // not read.
      if (m_data_view != null && m_data_view.m_flag_page_headers == true)
      {
        // Page headers are a flat list of name/value pairs, so the step is 2. For example
        // {"X-A","1","X-B","2"} sets two headers on 200 responses. The array must have an even
        // length, or the last i+1 is out of range.
        for (int i=0;i < m_data_view.m_data_page_headers.length;i+=2)
        {
          setHeaderValue(200,m_data_view.m_data_page_headers[i],m_data_view.m_data_page_headers[i+1]);
        }
      }
    }
    
    /**
     * After dispose the getters return null. Callers must not use the handler afterwards.
     */
    public void dispose()
    {
      m_data_view = null;
      m_data_library = null;
      m_handler_theater_view_html = null;
    }
    
    public pMediaLibrary getMediaLibrary()
    {
      return m_data_library;
    }
    
    public pMediaLibraryHTTPViewer getViewer()
    {
      return m_data_view;
    }
    
    public pTheaterView getTheaterHTMLView()
    {
      return m_handler_theater_view_html;
    }
    
    public static pObjectCache getCache(pHTTPMessage_Request p_request)
    {
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request,null);
      
      if (i_session == null)
      {
        return null;
      }
      
      return getCache(i_session);
    }
    
    public static pObjectCache getCache(final pHTTPUserSession i_session)
    {
      // When the cache already exists it is returned without taking the session lock. Only
      // creation goes through the write lock below.
      pObjectCache i_cache = (pObjectCache)i_session.getValue(SESSION_NAME_CACHE);
      
      if (i_cache != null)
      {
        return i_cache;
      }
      
      ReentrantReadWriteLock i_lock = i_session.getUserLock();
      
      try
      {
        i_lock.writeLock().lock();
        
        // The new cache is stored under SESSION_NAME_CACHE, so later calls for this session return
        // it from the first check above.
        i_session.putValue(SESSION_NAME_CACHE,i_cache = new pObjectCache(i_session.getID(),"Page Cache for Session "+i_session.getID())
        {
          public boolean removeObsoleteObjects()
          {
            return true;
          }
        });
        
        // Requires at least one viewer in m_data_main_viewers, because the size limit is read from
        // the first one's configuration. With an empty list this call throws instead of returning
        // a cache.
        i_cache.setMaxSizeBytes(m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE));
        
        // Also requires m_server to be set. Each cache is listed in the manager view under its own
        // session-based id.
        pDefaultManagerView.addRuntimeList(m_server.getManagerView(),"user.session.page.cache."+i_cache.getID(),i_cache);
        
        return i_cache;
      }
      finally
      {
        i_lock.writeLock().unlock();
      }
    }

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
                // registered main viewer, or from the class configuration when none is left.
                if (i_admin && (m_data_main_viewers.isEmpty() ? new pConfigHandler(pMediaLibraryHTTPViewer.class) : m_data_main_viewers.get(0).getConfigHandler()).getBoolean(PROP_ADMIN_LOOPBACK_ONLY) && !pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress())) i_vars.put("admin", false);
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
                        // millisecond. Hitting it is not an error: the caller then answers with
                        // the status of the task still running.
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
            // is not marked updated. A task still running answers with its status.
            if (i_task == null) return RESPONSE_JSON_500;

            wait(p_request, i_task);

            if (!i_task.isDone()) return returnJSON(p_request, i_task.getStatusJSON());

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
        public static String getString(final pHTTPMessage_Request p_request,
                                       final String p_name,
                                       final String p_default)
        {
            // A null request yields the default instead of failing.
            return((p_request!=null)
                      ? p_request.getQueryParameter(p_name,p_default)
                      : p_default);
        }

        public static boolean getBodyBoolean(final pHTTPMessage_Request p_request,
                                             final String p_name,
                                             final boolean p_default)
        {
          // Reads the flag from the body's form parameters, not from the URL query. A null request
          // gives the default.
          return(pBooleanUtil.convertXMLvalue(((p_request!=null)
                                                  ? p_request.getBody_QueryParameter(p_name)
                                                  : null),
                                              p_default));
        }

        public static String getListIDFromURL(final String p_url_prefix,
                                              final String p_url)
        {
          // p_url must be non-null and non-empty, since its last character is read. A URL ending
          // in '/' never yields an ID.
          if ((p_url.startsWith(p_url_prefix)) && (p_url.charAt(p_url.length()-1)!='/'))
          {
            // i_data carries the tokenizer's position from one call to the next, so the calls must
            // stay in this order.
            final int[] i_data={0};
            String i_result;

              //SKIP FIRST SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //SKIP SECOND SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //GET LIST_ID
              i_result=pStringTokenizer.nextToken(p_url,'/',i_data);
              if (i_result==null) return(null);

              //REQUIRE A FURTHER SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

            // Only reached when a segment follows the list ID, so a URL that names a list and
            // nothing after it yields null.
            return(i_result);
          }

          return(null);
        }

        public static String getObjectIDFromURL(final String p_url_prefix,
                                                final String p_url)
        {
          // Same prefix and trailing-slash rules as getListIDFromURL. Unlike that method, nothing
          // is required after the object ID.
          if ((p_url.startsWith(p_url_prefix)) && (p_url.charAt(p_url.length()-1)!='/'))
          {
            final int[] i_data={0};
            String i_result;

              //SKIP FIRST SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //SKIP SECOND SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //SKIP LIST_ID
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //GET OBJECT_ID
              i_result=pStringTokenizer.nextToken(p_url,'/',i_data);
              if (i_result==null) return(null);

            return(i_result);
          }

          return(null);
        }

        public static String getLibraryIDFromURL(final pURIAndQueryParameters p_uri)
        {
          final String i_path=p_uri.getPath();

          // Only paths under "/rose/" carry a library ID. The query part is not looked at.
          if (i_path.startsWith("/rose/"))
          {
            final int[] i_data={0};
            String i_result;

              //SKIP /rose/
              if (pStringTokenizer.nextToken(i_path,'/',i_data)==null) return(null);

              //GET LIBRARY_ID
              i_result=pStringTokenizer.nextToken(i_path,'/',i_data);
              if (i_result==null) return(null);

              //REQUIRE A FURTHER SEGMENT
              if (pStringTokenizer.nextToken(i_path,'/',i_data)==null) return(null);

            // A path with no segment after the library ID yields null.
            return(i_result);
          }

          return(null);
        }

        public static String getListIDFromArtworkURL(final String p_url)
        {
          int i_pos;

            if (p_url.startsWith("//artwork/"))
            {
              // The search for the closing '/' starts after the prefix, so any match lies past it,
              // and -1 means no segment follows the list ID. Example: "/artwork/L1/obj.jpg" gives
              // "L1".
              i_pos=p_url.indexOf('/',"//artwork/".length());

              if (i_pos>0) return(p_url.substring("//artwork/".length(),i_pos));
            }

            if (p_url.startsWith("/artwork/"))
            {
              i_pos=p_url.indexOf('/',"/artwork/".length());

              if (i_pos>0) return(p_url.substring("/artwork/".length(),i_pos));
            }

          return(null);
        }

        public static String getListIDFromArtworkURL(final String p_url,
                                                     final int p_start,
                                                     final int p_end)
        {
          int i_pos,i_len;

            i_len="//artwork/".length();
            // Offsets are taken from p_start, so the path can still carry a handler prefix before
            // the artwork part.
            if (p_url.regionMatches(p_start,"//artwork/",0,i_len))
            {
              i_pos=p_url.indexOf('/',p_start+i_len);

              if (i_pos>0) return(p_url.substring(p_start+i_len,i_pos));
            }

            i_len="/artwork/".length();
            if (p_url.regionMatches(p_start,"/artwork/",0,i_len))
            {
              i_pos=p_url.indexOf('/',p_start+i_len);

              if (i_pos>0) return(p_url.substring(p_start+i_len,i_pos));
            }

          return(null);
        }

        public static String getObjectIDFromArtworkURL(final String p_url)
        {
          if ((p_url.startsWith("//artwork/")) || (p_url.startsWith("/artwork/")))
          {
          // The object ID is the text between the last '/' and the last '.', so
          // "/artwork/L1/obj.jpg" gives "obj". A URL with no '.' in it yields null.
          final int i_pos=p_url.lastIndexOf('/');

            if (i_pos>0)
            {
            final int i_ext=p_url.lastIndexOf('.');

              if (i_ext>0) return(p_url.substring(i_pos+1,i_ext));
            }
          }

          return(null);
        }

        public static String getObjectIDFromArtworkURL(final String p_url,
                                                       final int p_start)
        {
          if ((p_url.regionMatches(p_start,"//artwork/",0,"//artwork/".length()))
                 || (p_url.regionMatches(p_start,"/artwork/",0,"/artwork/".length())))
          {
          // Only the prefix check uses p_start. The last '/' and '.' are searched across the whole
          // string, so the object name is taken from its end.
          final int i_pos=p_url.lastIndexOf('/');

            if (i_pos>0)
            {
            final int i_ext=p_url.lastIndexOf('.');

              if (i_ext>0) return(p_url.substring(i_pos+1,i_ext));
            }
          }

          return(null);
        }

        protected static pHTTPMessage_Response return500(final pHTTPMessage_Request p_request,
                                                         final String p_message)
          throws Throwable
        {
        final pHTTPMessage_Response i_response=new pHTTPMessage_Response(500,p_message);

          // Error responses are marked no-cache so that clients and proxies do not keep a failure.
          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return(i_response);
        }

        public static pHTTPMessage_Response returnJSON(final int p_code,
                                                       final String p_status)
        {
        // The "while(1);" prefix makes the body loop forever if it is loaded as a script, so
        // clients must strip it before parsing the JSON.
        final pHTTPMessage_Response i_response=new pHTTPMessage_Response(p_code,p_status,"while(1);{}");

          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),"application/json; charset=\"UTF-8\"");
          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return(i_response);
        }

        public static pHTTPMessage_Response returnJSON(final int p_code,
                                                       final pException ex)
        {
          String i_text=ex.getSafeText();
          // An exception without displayable text falls back to the standard 500 status text,
          // whatever p_code is.
          if (!pString.isValid(i_text)) i_text=pHTTPMessage_Response.RESPONSE_500.getStatus();
        final pHTTPMessage_Response i_response=new pHTTPMessage_Response(p_code,i_text,"while(1);{}");

          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),"application/json; charset=\"UTF-8\"");
          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return(i_response);
        }

        public static pHTTPMessage_Response returnJSON(final pHTTPMessage_Request p_request,
                                                       final CharSequence p_json)
           throws Throwable
        {
          return(returnJSON(p_request,p_json,null));
        }

        public static pHTTPMessage_Response returnJSON(final pHTTPMessage_Request p_request,
                                                       final CharSequence p_json,
                                                       final String p_statusID)
          throws Throwable
        {
        pHTTPRequestHandler_TextResponse i_response=null;

          // Null or empty JSON is answered with an empty object, which still carries the prefix.
          if ((p_json==null) || (p_json.length()<1))
          {
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            "while(1);{}",
                                                            System.currentTimeMillis());
          }
          else if (p_json instanceof StringBuilder)
          {
            // A StringBuilder is prefixed in place, so the caller's builder is changed. The check
            // keeps a second call from adding the prefix twice.
            if (((StringBuilder)p_json).indexOf("while(1);")!=0) ((StringBuilder)p_json).insert(0,"while(1);");
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            p_json.toString(),
                                                            System.currentTimeMillis());
          }
          else
          {
          String i_json=p_json.toString();

            // Other sequences are copied to a String, which leaves the caller's object unchanged.
            if (!i_json.startsWith("while(1);")) i_json="while(1);"+i_json;
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            i_json,
                                                            System.currentTimeMillis());
          }

          //SET STATUS 200 CACHE CONTROL HEADER
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");

          //SET STATUS ID (OPTIONAL)
          if (pString.isValid(p_statusID)) i_response.setHeaderValue(200,"x-status-id",p_statusID);

          return(i_response.handle(p_request));
        }

        /**
         * Builds the same prefixed body as returnJSON, but never sets the x-status-id header.
         */
        public static pHTTPMessage_Response returnUnprotectedJSON(final pHTTPMessage_Request p_request,
                                                                  final CharSequence p_json)
          throws Throwable
        {
        pHTTPRequestHandler_TextResponse i_response=null;

          if ((p_json==null) || (p_json.length()<1))
          {
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            "while(1);{}",
                                                            System.currentTimeMillis());
          }
          else if (p_json instanceof StringBuilder)
          {
            if (((StringBuilder)p_json).indexOf("while(1);")!=0) ((StringBuilder)p_json).insert(0,"while(1);");
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            p_json.toString(),
                                                            System.currentTimeMillis());
          }
          else
          {
          final String i_json=p_json.toString();

            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            (i_json.startsWith("while(1);") ? i_json : "while(1);"+i_json),
                                                            System.currentTimeMillis());
          }

          //SET STATUS 200 CACHE CONTROL HEADER
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");

          return(i_response.handle(p_request));
        }

        public static pHTTPMessage_Response returnUnprotectedJSON(final pHTTPMessage_Request p_request,
                                                                  final pHasBytes p_json)
          throws Throwable
        {
        // The byte variant sends the bytes as given, with no "while(1);" prefix added.
        final pHTTPRequestHandler_ByteResponse i_response=new pHTTPRequestHandler_ByteResponse("application/json; charset=\"UTF-8\"",
                                                                                               p_json.getBytes(pUseEncoding.CHARSET_UTF_8),
                                                                                               System.currentTimeMillis());
          //SET STATUS 200 CACHE CONTROL HEADER
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");

          return(i_response.handle(p_request));
        }
  }

    /**
     * Serves files from the library folder. Where one exists, a scaled or "c.jpg" variant is
     * served in place of the requested image.
     */
    private static class pHTTPRequest_Handler_Images extends pHTTPRequestHandler_FileResponse
    {
      private pMediaLibrary m_data_library;

        public pHTTPRequest_Handler_Images(final pMediaLibrary p_library,
                                           final String p_prefix)
        {
          // The library's folder is the file root for this handler's prefix.
          super(p_library.getFolder(),p_prefix);
          m_data_library=p_library;
        }

        @Override
        public void dispose()
        {
          // Drops the library reference so that a disposed handler no longer keeps the library
          // reachable.
          m_data_library=null;
          super.dispose();
        }

        public pMediaLibrary getMediaLibrary()
        {
          return(m_data_library);
        }

        @Override
        protected pHTTPMessage_Response handleImpl_File(final pHTTPMessage_Request p_request,
                                                        final File i_file,
                                                        final String i_type)
        {
        File i_scaled=null;

          //LOOK FOR SCALED IMAGE
          String i_sw=p_request.getQueryParameter("sw");

          if (pString.isValid(i_sw))
          {
          // Both sw and sh must parse to positive integers. Anything else gives -1 and skips the
          // thumbnail search.
          final int i_w=pIntegerUtil.parseInt(i_sw,0,i_sw.length(),10,-1);

            if (i_w>0)
            {
              i_sw=p_request.getQueryParameter("sh");

            int i_h=(pString.isValid(i_sw) ? pIntegerUtil.parseInt(i_sw,0,i_sw.length(),10,-1) : -1);

              if (i_h>0)
              {
              final boolean i_srt=pHTTPRequest_Handler.getBoolean(p_request,"srt",false);

                //IF srt IS SET USE THE LARGER SIDE AS HEIGHT
                if (i_srt) i_h=Math.max(i_w,i_h);

                //LOOK FOR THUMBNAIL SIZE
              final String i_name=i_file.getName();
              final StringBuilder i_basename=new StringBuilder();
              int i_len=0;

                // The loop does not stop at the first fit. Every size whose height is at least i_h
                // is tried, and a later size with an existing file replaces an earlier one.
                for(final pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
                {
                  if (i_h<=i_size.getHeight())
                  {
                    i_basename.setLength(0);
                    // The thumbnail name is the size's folder name followed by the image's base
                    // name. Example: for "photo.png" that folder name plus "photoc.jpg" is tried
                    // first, then plus "photo.jpg".
                    i_basename.append(i_size.getThumbFolderName());
                    pFilenameUtil.removeExtension(i_basename,i_name);

                    //REMOVE TRAILING c
                    i_len=i_basename.length();
                    // Stripping a trailing 'c' lets "photoc.png" and "photo.png" map to the same
                    // thumbnail names.
                    if (i_basename.charAt(i_len-1)=='c') i_basename.setLength(--i_len);

                    //TRY SUFFIX "c.jpg" FIRST, THEN ".jpg"
                    i_basename.append("c.jpg");

                  File i_img=new File(i_file.getParentFile(),i_basename.toString());

                    if (i_img.exists()) i_scaled=i_img;
                    else
                    {
                      // i_len holds the length before the suffix, so truncating to it swaps
                      // "c.jpg" for ".jpg".
                      i_basename.setLength(i_len);
                      i_basename.append(".jpg");
                      i_img=new File(i_file.getParentFile(),i_basename.toString());

                      if (i_img.exists()) i_scaled=i_img;
                    }
                  }
                }
              }
            }
          }

          //NO THUMBNAIL PASSED OR NOT AVAILABLE
          if (i_scaled==null)
          {
          // Without a usable thumbnail, a sibling "<base>c.jpg" is preferred over the file itself.
          // Here no trailing 'c' is stripped.
          final String i_name=i_file.getName();
          final StringBuilder i_basename=new StringBuilder(i_name.length());

            pFilenameUtil.removeExtension(i_basename,i_name);

            //TRY SUFFIX "c.jpg"
            i_basename.append("c.jpg");

          final File i_cfile=new File(i_file.getParentFile(),i_basename.toString());

            //USE IT IF IT EXISTS, OTHERWISE FALL BACK TO FILE
            if (i_cfile.exists()) i_scaled=i_cfile;
          }

          // i_type is passed through unchanged even when a JPEG variant is served.
          return(super.handleImpl_File(p_request,((i_scaled!=null) ? i_scaled : i_file),i_type));
        }

        /**
         * Tried in this order: a sibling "c.jpg" file, then the library's thumbnail for the
         * document, then the one for the group with the same IDs. The given file is returned when
         * none of these resolve.
         */
        protected File resolveMissingFile(final pHTTPMessage_Request p_request,
                                          final File i_file)
        {
        final String i_name=i_file.getName();
        final StringBuilder i_basename=new StringBuilder(i_name.length());

          //TRY FILE WITH SUFFIX "c.jpg"
          pFilenameUtil.removeExtension(i_basename,i_name);
          i_basename.append("c.jpg");

        final File i_cfile=new File(i_file.getParentFile(),i_basename.toString());

          if (i_cfile.exists()) return(i_cfile);

          //RESOLVE LIST ID FROM ARTWORK URL
        final int p_start=getURIPrefix().length();
        final String i_path=p_request.getPath();
        final String i_listid=pHTTPRequest_Handler.getListIDFromArtworkURL(i_path,p_start,i_path.length());

          if (pString.isValid(i_listid))
          {
            //RESOLVE OBJECT ID FROM ARTWORK URL
          final String i_objid=pHTTPRequest_Handler.getObjectIDFromArtworkURL(i_path,p_start);

            if (pString.isValid(i_objid))
            {
              //ASK LIBRARY FOR DOCUMENT THUMBNAIL
            pMediaLibrary.pMediaDocument i_doc=this.getMediaLibrary().getMediaDocumentByID(i_listid,i_objid);

              if (i_doc!=null)
              {
              final File i_resolved=this.getMediaLibrary().resolveMissingThumbnail(i_doc);

                if (i_resolved!=null) return(i_resolved);
              }

              //ASK LIBRARY FOR GROUP THUMBNAIL
            pMediaLibrary.pMediaDocumentGroup i_group=this.getMediaLibrary().getMediaDocumentGroupByID(i_listid,i_objid);

              if (i_group!=null)
              {
              final File i_resolved=this.getMediaLibrary().resolveMissingThumbnail(i_group);

                if (i_resolved!=null) return(i_resolved);
              }
            }
          }

        //FALL BACK TO ORIGINAL FILE
        return(i_file);
        }
    }

    /**
     * Answers play requests by finding the caller's playback session, either from an ID in the
     * path or from the x-playback-session-id header.
     */
    public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler
    {
      public static final int MODE_DEFAULT=0;
      public static final int MODE_LOCAL=1;
      public static final int MODE_FILE=2;
      public static final int MODE_IOS=3;
      public static final int MODE_WEB=4;

      public static final String X_PLAYBACK_SESSION_ID="x-playback-session-id";

		public static final String[] PLAY_QUERY_PARAMETERS = { "vlcurl", "mode", "transcode", "autoscale" };
		private static final pMediaUtil.METADATA_TYPE[] m_technical_types;
		static
		{
			final ArrayList<pMediaUtil.METADATA_TYPE> i_types = new ArrayList<pMediaUtil.METADATA_TYPE>();
			// The technical types and the languages; the dimension is left out, as width and
			// height are sent apart.
			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
			{
				if ((i_type.isTechnical() && i_type != pMediaUtil.METADATA_TYPE.DIMENSIONS) || i_type == pMediaUtil.METADATA_TYPE.LANG || i_type == pMediaUtil.METADATA_TYPE.LANG_SUBTITLES)
					i_types.add(i_type);
			}
			m_technical_types = i_types.toArray(pMediaUtil.METADATA_TYPE.OBJECT_EMPTY_ARRAY);
		}

      private Pattern m_pattern_path;

        /**
         * p_url_prefix is compiled into the regex as given, so any metacharacters in it act as
         * regex syntax. The pattern takes "<prefix>play/<id>" with an optional rest that begins
         * with '/'.
         */
        public pHTTPRequest_Handler_Play(final pMediaLibraryHTTPViewer p_view,
                                         final String p_url_prefix,
                                         final pMediaLibrary p_library)
        {
          super(p_view,p_library);

          //COMPILE REGEX
          m_pattern_path=Pattern.compile(p_url_prefix+"play/([^/]*)(/.*){0,1}");

          //INSERT INTERNAL HANDLER
          this.addHandler(new pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Play$1(this));
        }

        public static pSessionList getSessionList(final pHTTPUserSession p_session_user)
        {
        // Play sessions are stored under "sessions.play" in the user session. A missing value, or
        // one of another type, yields null.
        final Object i_play_sessions=p_session_user.getValue("sessions.play");

          return(i_play_sessions instanceof pSessionList ? (pSessionList)i_play_sessions : null);
        }

        public static pSession getSession(final pHTTPUserSession p_session_user,
                                          final pMediaLibrary.pMediaDocument p_doc)
        {
        final pSessionList i_play_sessions=getSessionList(p_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_doc) : null);
        }

        public static pSession getSession(final pHTTPUserSession p_session_user,
                                          final File p_file)
        {
        final pSessionList i_play_sessions=getSessionList(p_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_file) : null);
        }

        public static pSession getSession(final pHTTPMessage_Request p_request,
                                          final String p_id)
        {
        // Depends on the static session handler being assigned before any request reaches this
        // point.
        final pHTTPUserSession i_session_user=pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
        final pSessionList i_play_sessions=getSessionList(i_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_id,null) : null);
        }

        public static pSession getSession(final pHTTPUserSession p_session_user,
                                          final String p_id)
        {
        final pSessionList i_play_sessions=getSessionList(p_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_id,null) : null);
        }

        public pMediaLibrary.pMediaDocument getMediaDocument(final pHTTPMessage_Request p_request,
                                                             final String p_playback_session_id)
        {
        // This key must match the one built in handleImpl. For the ID "abc" it is
        // "x-playback-session-id:abc".
        final String i_id=new StringBuilder(X_PLAYBACK_SESSION_ID).append(':').append(p_playback_session_id).toString();
        final pSession i_session=pHTTPRequest_Handler_Play.getSession(p_request,i_id);

          if (i_session==null) return(null);

        return(i_session.getFirstMediaDocument());
        }

        @Override
        public pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request)
          throws Throwable
        {
        String i_id=null;
        String i_other="";

        final String i_path=p_request.getPath();
        final Matcher i_matcher=m_pattern_path.matcher(i_path);

          if (i_matcher.matches())
          {
            i_id=i_matcher.group(1);
            // group(2) is null when nothing follows the ID. IDs taken from the path are used as
            // keys without the header prefix.
            i_other=i_matcher.group(2);
          }
          else
          {
            i_id=p_request.getHeaderValue("x-playback-session-id");

            // A request with neither a matching path nor the header yields null.
            if (pString.isValid(i_id)==false) return(null);

            //MAKE COMBINED KEY
            i_id=new StringBuilder(X_PLAYBACK_SESSION_ID).append(':').append(i_id).toString();
          }

        //RESOLVE PLAY SESSION
        final pSession i_session=getSession(p_request,i_id);

          // An unknown session also yields null.
          if (i_session==null) return(null);

          //PLAYBACK ENDED
          if (pString.equals(i_other,"/ended"))
          {
          final pMediaTranscoder i_transcoder=i_session.getMediaTranscoder();

            // The manager is told that playback ended before the session drops the transcoder. A
            // session without a transcoder still gets a 200 reply.
            if (i_transcoder!=null)
            {
              //NOTIFY MANAGER
              i_transcoder.getManager().playEnded(i_transcoder);

              //FREE SESSION
              i_session.setMediaTranscoder(null);
            }

            return(handle(p_request,pHTTPMessage_Response.RESPONSE_200));
          }

        return(handle(p_request,i_id,i_session,i_other));
        }

        public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
                                            final String p_id,
                                            final pSession p_session,
                                            final File p_file)
          throws Throwable
        {
          //TRANSCODE IF THE MIME TYPE IS NEITHER A PLAIN IMAGE TYPE NOR ACCEPTED BY THE CLIENT
        final String i_mime=pHTTPRequestHandler_FileResponse.getMimeType(p_file);

          // The file is converted to JPEG only when its type is not one of the listed image types
          // and the client's Accept weight for that type is zero.
          if ((pString.equals(i_mime,NO_TRANSCODING_MIME_IMAGE_TYPES)==false)
                 && (p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT).weight(i_mime)==0f))
          {
            //TRANSCODE TO JPEG IMAGE
          final pMediaTranscoder i_transcoder=pTranscoderManager.getDefaultInstance().getVideoTranscoder(p_file,QUERY_PARAMS_TRANSCODE_IMAGE);

            // The output is checked right after start. If the transcoder offers no output file, or
            // that file is missing, the original is served.
            i_transcoder.start();

            if (i_transcoder instanceof pHasOutputFile)
            {
            final File i_result=((pHasOutputFile)i_transcoder).getOutputFile();

              if ((i_result!=null) && (i_result.exists()) && (i_result.isFile()))
              {
                //SERVE TRANSCODED FILE
                return(new pHTTPRequestHandler_FileResponse(p_file,null).handleImpl(p_request,i_result,null));
              }
            }
          }

        //SERVE ORIGINAL FILE
        return(new pHTTPRequestHandler_FileResponse(p_file,null).handleImpl(p_request,p_file,null));
        }

		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other, pMediaTranscoder i_transcoder) throws Throwable
		{
			File i_file = p_session.m_data_files[0];
			File i_output = (i_transcoder instanceof pHasOutputFile ? ((pHasOutputFile) i_transcoder).getOutputFile() : new File(i_transcoder.getOutputFolder(), i_file.getName()));

			long i_max_attempts = 3000L;
			long i_delay_ms = 100;

			// Wait for the transcoder to complete or fail, giving up after a bounded number of attempts
			int i = 0;
			while (!i_transcoder.failed() && !i_transcoder.completed())
			{
				if (pStaticTraceImpl.isDebugEnabled())
				{
					pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HTTP stream: ", i_other, "... Waiting ", pString.toString(100L), " ms...");
				}

				Thread.sleep(100L);
				if (i > i_max_attempts)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HTTP stream: ", i_other, "... Failed.");
					}

					break;
				}
				if (i_transcoder.failed())
				{
					break;
				}
				if (i_transcoder.completed())
				{
					break;
				}

				i++;
			}

			if (i_transcoder.failed() || !i_transcoder.completed())
			{
				if (i_transcoder.failed())
				{
					p_session.setMediaTranscoder(null);
				}

				return (handle(p_request, pHTTPMessage_Response.RESPONSE_500));
			}

			pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_output, null);
			i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
			i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_output.getAbsolutePath(), " as HTTP stream");
			}

			return (handle(p_request, i_handler.handle(p_request)));
		}

		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other, pVideoTranscoder_HLS i_transcoder) throws Throwable
		{
			File i_file = p_session.m_data_files[0];

			pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(new File(i_transcoder.getOutputFolder(), i_other), null);
			i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "...");
			}

			if (!i_transcoder.completed())
			{
				if (i_transcoder.getDuration() != null)
				{
					String i_next = i_transcoder.getNextFilename(i_other);
					if (i_next != null)
					{
						File i_tfile = new File(i_transcoder.getOutputFolder(), i_next);

						long i_max_attempts = 3000L;
						long i_delay_ms = 100;

						// Wait until both the requested segment and the next one exist
						int i = 0;
						while (!i_handler.getFile().exists() || !i_tfile.exists())
						{
							if (pStaticTraceImpl.isDebugEnabled())
							{
								pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "... Waiting ", pString.toString(100L), " ms...");
							}

							Thread.sleep(100L);
							if (i > i_max_attempts)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "... Failed.");
								}

								break;
							}
							if (i_transcoder.failed())
							{
								break;
							}
							if (i_transcoder.completed())
							{
								break;
							}

							i++;
						}
					}
				}
				else
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "... no duration ...");
				}
			}
			if (i_transcoder.failed())
			{
				p_session.setMediaTranscoder(null);

				return (handle(p_request, pHTTPMessage_Response.RESPONSE_500));
			}

			return (handle(p_request, i_handler.handle(p_request)));
		}

		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other) throws Throwable
		{
			if (p_session.getHandler() != null)
			{
				return (handle(p_request, p_session.getHandler().handle(p_request)));
			}

			pMediaTranscoder i_transcoder = p_session.getMediaTranscoder();
			if (i_transcoder instanceof pVideoTranscoder_HLS)
			{
				return (handle(p_request, p_id, p_session, i_other, (pVideoTranscoder_HLS) i_transcoder));
			}
			else if (i_transcoder instanceof pMediaTranscoder)
			{
				return (handle(p_request, p_id, p_session, i_other, i_transcoder));
			}

			pHTTPMessage_Response i_response = accept(p_request, p_session.m_data_session_user, null, null);
			if (i_response != null)
			{
				return (i_response);
			}

			File i_file = p_session.m_data_files[0];
			pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();

			// The play mode is not checked when a scaled variant of the file is served
			boolean i_check_mode = true;

			if (!((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder)) || ((i_doc).listFiles(i_file, null) == null))
			{
				if (((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder)))
				{
					pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
					i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), "inline; filename=\"" + i_file.getName() + "\"");

					return (i_handler.handleImpl(p_request, i_file, null));
				}

				String i_scaled = p_request.getQueryParameter("scaled");
				if (pString.isValid(i_scaled))
				{
					File i_sfile = new File(i_file.getParentFile(), i_scaled);
					if (isInsideFolder(i_file.getParentFile(), i_sfile) && i_sfile.exists())
					{
						i_file = i_sfile;
						i_check_mode = false;
					}
				}

				boolean i_transcode = ((pFilenameUtil.extensionMatches(i_file.getName(), ".mp3") && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) || pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("transcode", "false"), false));
				if (!i_transcode && i_check_mode && ((pString.isValid(p_request.getHeader_Cookie("device", null))) || (pString.isValid(p_request.getQueryParameter("mode")))) && !pString.equals(i_other, "/play.mp3"))
				{
					switch (getMode(p_request, p_session))
					{
						case 1:

							return (play_local(p_request, p_session));

						case 2:

							return (play_file(p_request, i_file));

						case 3:

							String i_param_mode = p_request.getQueryParameter("mode", "auto");
							if (i_param_mode.equals("ios/file"))
							{
								return (play_file(p_request, i_file));
							}
							else if (i_param_mode.equals("ios/local"))
							{
								return (play_local(p_request, p_session));
							}

							break;

						case 4:

							break;

						default:

							if (p_request.isRemoteHostLocalhost())
							{
								return (play_local(p_request, p_session));
							}

							break;
					}
				}

				if (!i_transcode && getVLCURL(p_request) && i_file.exists() && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request))
				{
					String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file);
					if (i_mime != null && i_mime.startsWith("video/"))
					{
						if (!pString.equals(i_mime, new String[] { "video/quicktime", "video/mp4" ,	"video/x-m4v", "video/3gpp" }))
						{
							String i_host = p_request.getHeaderValue("Host");

							if (pStaticTraceImpl.isInfoEnabled())
							{
								pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream (VLC URL)");
							}

							return (new pHTTPRequestHandler_TemporaryRedirect("vlc://" + i_host + p_request.getPath()).handle(p_request));
						}
					}
				}

				if (i_transcode)
				{
					pHTTPMessage_Response i_reply = transcode(p_request, p_id, p_session, i_other, i_file, i_doc);
					if (i_reply != null)
					{
						return (i_reply);
					}
				}

				if (i_file.getName().endsWith(".mp3"))
				{
					if ((p_request.getPath().endsWith("/file.m3u") || pString.equals(i_other, "/file.m3u")))
					{
						StringBuilder i_text = new StringBuilder();

						i_text.append("#EXTM3U\n");
						i_text.append("#EXT-X-TARGETDURATION:");
						i_text.append(i_doc.getMetadata().getDuration().getSeconds());
						i_text.append("\n");
						i_text.append("#EXT-X-MEDIA-SEQUENCE:0\n");
						i_text.append("http://");
						i_text.append(p_request.getHeaderValue("host"));
						i_text.append(p_request.getPath());
						i_text.append(".mp3\n");
						i_text.append("#EXT-X-ENDLIST\n");

						pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", i_text.toString());

						return (handle(p_request, i_handler.handle(p_request)));
					}
				}

				pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
				i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
				i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream");
				}

				return (handle(p_request, i_handler.handle(p_request)));
			}

			if (i_other != null)
			{
				File i_ofile = (i_doc).createFile(i_file, i_other);

				if (i_other.equals("/list.ais"))
				{
					return (pHTTPRequestHandler_Slideshow.getDefaultInstance().handle(null, i_ofile, p_request));
				}
				else
				{
					return (handle(p_request, p_id, p_session, i_ofile));
				}
			}
			else
			{
				String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);

				return (new pHTTPRequestHandler_TemporaryRedirect(p_request.getPath() + "/list.ais" + (pString.isValid(i_title) ? ("?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8)) : (""))).handle(p_request));
			}
		}

		private pHTTPMessage_Response transcode(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other, File i_file, pMediaLibrary.pMediaDocument i_doc) throws Throwable, Exception
		{
			String i_path = i_file.getAbsolutePath();

			if (pFilenameUtil.extensionMatches(i_file.getName(), ".mp3"))
			{
				File i_sfile = null;

				Object i_ofile = pObjectProviders.getDefaultInstance("media.transcoder.audiotrim").toObject(i_file);

				pTrimmedContentFile file;
				if (i_ofile instanceof pTrimmedContentFile)
				{
					file = (pTrimmedContentFile) i_ofile;
				}
				else
				{
					file =	new pTrimmedContentFile(i_file, 0L);
				}

				pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse((File) (Object) file, null);
				i_handler.setRandomAccessFileFactory(pTrimmedRandomAccessFile.FACTORY);
				i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
				i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HTTP stream (audiotrim)");
				}

				p_session.setHandler(i_handler);

				return (handle(p_request, i_handler.handle(p_request)));
			}

			Object i_tfile = p_session.getFileForTranscoding();
			Object i_tdoc = p_session.getMediaDocumentForTranscoding();

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "...");
			}

			boolean i_static = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("static", "false"), false);
			pQueryParameters i_params = p_request.getQueryParameters();
			i_params.putValue("static", null);

			pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(pTranscoderManager.FOLDER_STATIC, false);
			i_mgr.setPurgeEnabled(false);

			pMediaTranscoder i_transcoder = i_mgr.getVideoTranscoder((i_tfile instanceof File ? (File) i_tfile : i_file), i_params, i_static);
			if (i_transcoder == null)
			{
				i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder((i_tfile instanceof File ? (File) i_tfile : i_file), i_params);
			}

			i_transcoder.setDocument((i_tdoc instanceof pDocument ? (pDocument) i_tdoc : i_doc));

			i_transcoder.start();

			p_session.setMediaTranscoder(i_transcoder);

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "... Done.");
			}

			if (i_transcoder instanceof pVideoTranscoder_HLS)
			{
				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HLS stream");
				}

				if (pString.equals(i_other, "/index.m3u8"))
				{
					pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(((pVideoTranscoder_HLS) i_transcoder).getOutputFilePlaylist(), null);

					return (handle(p_request, i_handler.handle(p_request)));
				}
				else
				{
					String i_redirect = p_request.getPath() + "/index.m3u8";

					return (new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request));
				}
			}
			else if (i_transcoder instanceof pDefaultMediaTranscoder)
			{
				return (handle(p_request, p_id, p_session, i_other, i_transcoder));
			}
			else
			{
				return (null);
			}
		}

		public pHTTPMessage_Response play_local(pHTTPMessage_Request p_request, pSession p_session) throws Throwable
		{
			if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT).indexOf("VLC") >= 0)
			{
				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.m_data_files[0].getAbsolutePath(), " as local HTML playlist page - User Agent is VLC...");
				}

				return (play_playlist(p_request, p_session));
			}
			else
			{
				pHTTPUserSession i_session =  pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);

				pTheaterView i_hview = getTheaterHTMLView();

				String i_page = i_hview.createXmlView(p_request, i_session, getMediaLibrary(), "vlc-local.xml", getVariables(p_request)).toString();

				pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();

				StringBuilder i_files = new StringBuilder("[ ");

				int i = 0;
				for (File i_file : p_session.m_data_files)
				{
					if (i > 0)
					{
						i_files.append(", ");
					}

					i_files.append('"');
					i_files.append(toMRL(i_file));
					i_files.append('"');

					i++;
				}

				i_page = i_page.replaceAll("m_mrl = \".*\"\\;", "m_mrl = " + i_files + " ]\\;");

				Object i_dim = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_doc);
				if (i_dim instanceof Dimension)
				{
					i_page = i_page.replaceAll("m_width = -1\\;", "m_width = " + ((Dimension) i_dim).width + "\\;");
					i_page = i_page.replaceAll("m_height = -1\\;", "m_height = " + ((Dimension) i_dim).height + "\\;");
				}

				String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(i_doc);
				if (pString.isValid(i_pac))
				{
					i_page = i_page.replaceAll("m_pac = null\\;", "m_pac = \"" + i_pac + "\"\\;");
				}

				String i_options = "[ \":audio-language=fr\"";

				if (i_doc != null)
				{
					Object i_fragment = i_doc.getFragment();
					if (i_fragment instanceof pFragmentPosition)
					{
						pFragmentPosition i_position = (pFragmentPosition) i_fragment;

						i_options += ", \"start-time=" + (i_position.getStartPosition() / 1000L) + "\"";
						i_options += ", \"stop-time=" + (i_position.getEndPosition() / 1000L) + "\"";
					}
				}

				i_page = i_page.replaceAll("m_mrl_options = .*\\;", "m_mrl_options = " + i_options + " ]\\;");

				pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("text/html", i_page);

				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.m_data_files[0].getAbsolutePath(), " as local HTML playlist page");
				}

				return (handle(p_request, i_handler.handle(p_request)));
			}
		}

		/**
		 * Compares canonical paths, so ".." and links are resolved; the folder itself is not inside
		 * it, nor is "/a/bc" inside "/a/b".
		 */
		private static boolean isInsideFolder(File p_base, File p_file) {
			return pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_Convert.isInsideFolder(p_base, p_file);
		}

		public pHTTPMessage_Response play_playlist(pHTTPMessage_Request p_request, pSession p_session) throws Throwable
		{
			pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", p_session.m_data_files[0].getAbsolutePath() + "\n");

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.m_data_files[0].getAbsolutePath(), " as local playlist: \n", i_handler.getText());
			}

			return (handle(p_request, i_handler.handle(p_request)));
		}

		public pHTTPMessage_Response play_file(pHTTPMessage_Request p_request, File i_file) throws Throwable
		{
			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as local file");
			}

			return (new pHTTPRequestHandler_TemporaryRedirect("file:///" + i_file.getAbsolutePath()).handle(p_request));
		}

		@Override
		public String toString()
		{
			StringBuilder i_buffer = new StringBuilder();

			i_buffer.append("Request Handler: Media Library: ");
			i_buffer.append(getMediaLibrary().getName());
			i_buffer.append(" (play)");

			return (i_buffer.toString());
		}

		public Pattern getPath()
		{
			return (m_pattern_path);
		}

		/**
		 * Reads "vlcurl" from the query, else from the "device" cookie, which holds query-style
		 * parameters. "1" and "true" give true, any other non-empty value gives false, and a
		 * missing or empty value gives true.
		 */
		public static boolean getVLCURL(pHTTPMessage_Request p_request) {
			String i_param_vlcurl = p_request.getQueryParameter("vlcurl");
			if (i_param_vlcurl == null) {
				String i_cookie_device = p_request.getHeader_Cookie("device", null);
				if (i_cookie_device != null) {
					pURIAndQueryParameters i_device = new pURIAndQueryParameters(i_cookie_device);
					i_param_vlcurl = i_device.getQueryParameter("vlcurl");
				}
			}
			if (pString.equals(i_param_vlcurl, "1")) {
				return true;
			}
			if (pString.equals(i_param_vlcurl, "true")) {
				return true;
			}
			if (pString.isValid(i_param_vlcurl)) {
				return false;
			}
			return true;
		}

		/**
		 * The query wins, then the play session, then the device cookie. The "auto" default maps
		 * to 0, so it falls through to the next source.
		 */
		public static int getMode(pHTTPMessage_Request p_request, pSession p_session) {
			String i_param_mode = p_request.getQueryParameter("mode", "auto");
			int i_mode = getMode(i_param_mode);
			if (i_mode != 0) {
				return i_mode;
			}
			if (p_session != null) {
				i_param_mode = p_session.getQueryParameter("mode", "auto");
				i_mode = getMode(i_param_mode);
				if (i_mode != 0) {
					return i_mode;
				}
			}
			String i_cookie_device = p_request.getHeader_Cookie("device", null);
			if (i_cookie_device != null) {
				pURIAndQueryParameters i_device = new pURIAndQueryParameters(i_cookie_device);
				// The cookie's value is returned even when it is 0, so a device cookie always ends
				// the lookup.
				return getMode(i_device.getQueryParameter("mode"));
			}
			return 0;
		}

		// 0 when the mode parameter is missing or unknown
		public static int getMode(String i_param_mode) {
			if (pString.equals(i_param_mode, "file")) {
				return 2;
			}
			if (pString.equals(i_param_mode, "local")) {
				return 1;
			}
			if (pString.equals(i_param_mode, "ios")) {
				return 3;
			}
			if (pString.equals(i_param_mode, "ios/file")) {
				return 3;
			}
			if (pString.equals(i_param_mode, "ios/local")) {
				return 3;
			}
			if (pString.equals(i_param_mode, "web")) {
				return 4;
			}
			return 0;
		}

		/**
		 * Does nothing when the user session holds no play session list.
		 */
		protected static void removeSession(String p_id, pSession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
			pSessionList i_play_sessions = getSessionList(p_data_session_user);
			if (i_play_sessions != null) {
				i_play_sessions.remove(p_id, p_session, p_doc);
			}
		}

		protected static void storeSession(String p_id, pSession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
			pSessionList i_play_sessions = getSessionList(p_data_session_user);
			if (i_play_sessions != null) {
				i_play_sessions.put(p_id, p_session, p_doc);
			}
		}

		/**
		 * Removes the list under the same "sessions.play" key that onCreateUserSession fills, and
		 * disposes it if it can be disposed.
		 */
		protected static void deletePlaySessions(pHTTPUserSession p_data_session_user) {
			pObjectCache i_user_cache = getCache(p_data_session_user);
			Object i_play_sessions = i_user_cache.remove("sessions.play");
			if (i_play_sessions instanceof pObject.pCanDispose) {
				((pObject.pCanDispose) i_play_sessions).dispose();
			}
		}

		/**
		 * A random UUID without its dashes, so 32 hex characters.
		 */
		public static String newID() {
			return pPattern.replaceMinus(UUID.randomUUID().toString(), "");
		}

		public static void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session_user) {
			p_session_user.putValue("sessions.play", new pSessionList());
		}

		public static pSession createPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				pHTTPUserSession p_data_session_user) {
			return createPlaySession(p_request, i_group, p_doc, p_data_session_user, null);
		}

		/**
		 * Builds a play session for one document, or reuses a stored one. Returns null only when
		 * checking is on and the new session is invalid.
		 */
		public static pSession createPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				pHTTPUserSession p_data_session_user,
				String p_id) {
			boolean i_check = getBoolean(p_request, "checkPlaySession", true);
			// With checking off, a session already stored for the document is returned before any
			// new one is built.
			if (!i_check) {
				pSession i_session_cached = pHTTPRequest_Handler_Play.getSession(p_data_session_user, p_doc);
				if (i_session_cached != null) {
					return i_session_cached;
				}
			}
			pSession i_session = new pSession(p_id,
					p_doc.getMediaLibrary().getID(),
					i_group,
					p_doc.getPlaylist(),
					p_data_session_user);
			if (i_check)
				if (!i_session.isValid()) {
					return null;
				}
			// A one-item playlist reuses the session stored for that item, so the item and its
			// playlist share one session.
			if (i_session.size() == 1) {
				pSession i_session_cached = pHTTPRequest_Handler_Play.getSession(p_data_session_user, i_session.get(0));
				if (i_session_cached != null) {
					return i_session_cached;
				}
			}
			pSession i_session_cached = pHTTPRequest_Handler_Play.getSession(p_data_session_user, p_doc);
			if (i_session_cached != null) {
				return i_session_cached;
			}
			// The ID is set only once the session is going to be stored, so reused sessions keep
			// their own IDs.
			i_session.setID(p_id != null ? p_id : newID());
			pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.storeSession(i_session.getID(), i_session, p_data_session_user, p_doc);
			return i_session;
		}

		/**
		 * The session is neither validated nor stored, and keeps p_id as given, even null.
		 */
		public static pSession createTempPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				pHTTPUserSession p_data_session_user,
				String p_id) {
			return new pSession(p_id,
					p_doc.getMediaLibrary().getID(),
					i_group,
					p_doc.getPlaylist(),
					p_data_session_user);
		}

		/**
		 * A "sid" naming a session that is still valid after check() is reused. An invalid one is
		 * removed first and then replaced by a new session with a fresh ID.
		 */
		public static pSession createPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pPlaylistFileListDocument i_list,
				pHTTPUserSession p_data_session_user) {
			pSession i_session = null;
			String i_sid = p_request.getQueryParameter("sid");
			if (pString.isValid(i_sid)) {
				i_session = pHTTPRequest_Handler_Play.getSession(p_request, i_sid);
				if (i_session != null) {
					i_session.check();
					if (i_session.isValid()) {
						return i_session;
					}
					pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.removeSession(i_sid, i_session, p_data_session_user, null);
				}
			}

			String i_id = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.newID();
			i_session = new pSession(i_id, i_group.getMediaLibrary().getID(), i_group, i_list, p_data_session_user);

			if (getBoolean(p_request, "checkPlaySession", true)) {
				if (!i_session.isValid()) {
					return null;
				}
			}
			pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.storeSession(i_id, i_session, p_data_session_user, null);
			return i_session;
		}

		// Looks the value up on the document, then the group, then the file, then the async properties
		private static String xgetMetadata(String p_id, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument i_doc, File i_file, boolean p_async) {
			String i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_doc);
			if (!pString.isValid(i_result)) {
				i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_group);
			}
			if (!pString.isValid(i_result)) {
				i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_file);
			}
			if (!pString.isValid(i_result)) {
				if (p_async) {
					i_result = i_doc.getParent().getProperty(i_doc.getID(), "async." + p_id);
					if (!pString.isValid(i_result)) {
						if (p_group != null) {
							i_result = p_group.getParentList().getProperty(p_group.getID(), "async." + p_id);
						}
					}
				}
			}
			return i_result;
		}

		/**
		 * Maps a URL or absolute path to a file inside a play session's folder. The path pattern's
		 * group 1 is the session ID and group 2 is the rest. "data:" URLs never name a file.
		 */
		public File getFile(pHTTPMessage_Request p_request, String p_url) {
			if (p_url.startsWith("data:")) {
				return null;
			}
			String i_id = null;
			String i_other = "";
			String i_path = null;
			try {
				if (p_url.charAt(0) == '/') {
					i_path = p_url;
				} else {
					i_path = pURLUtil.create(p_url).getPath();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			Matcher i_matcher = this.m_pattern_path.matcher(i_path);
			if (i_matcher.matches()) {
				i_id = i_matcher.group(1);
				i_other = i_matcher.group(2);
				pSession p_session = getSession(p_request, i_id);
				if (p_session == null) {
					return null;
				}
				File i_file = p_session.m_data_files[0];
				pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();

				// Only book and picture-folder documents serve inner files, and only when
				// listFiles gives a result for the session's first file.
				if (i_doc instanceof pBooks_Media || i_doc instanceof pPictures_PictureFolder) {
					if (i_doc.listFiles(i_file, null) != null) {
						if (i_other != null) {
							File i_result = i_doc.createFile(i_file, i_other);
							// Rejects a resolved file that lies outside the session folder, for
							// example a remainder containing "../".
							if (i_result != null && !isInsideFolder(i_file, i_result)) {
								return null;
							}
							return i_result;
						}
					}
				}
			}
			return null;
		}

		private static void playJSON(pJSONObjectBuilder i_result,
				pHTTPMessage_Request p_request,
				pHTTPUserSession i_session_user, pURIAndQueryParameters p_uri,
				pMediaLibrary.pMediaDocumentGroup p_group,
				pMediaLibrary.pMediaDocument p_doc,
				File i_file) throws pUnsupportedEncodingException {
			// A local media path ("mrl_local") is offered only to clients on localhost.
			boolean i_local = p_request != null ? p_request.isRemoteHostLocalhost() : false;

			if (!i_file.exists()) {
				i_result.addMember("unavailable", true);
			}
			String i_doc_url = "/rose/" + p_doc.getMediaLibrary().getID() + '/' + p_doc.getParent().getID() + '/' + p_doc.getID();
			i_result.addMember("doc_url", i_doc_url);
			i_result.addMember("lang", p_doc.getValue("metadata.lang"));

			File i_parent = i_file.getParentFile();
			if (i_parent != null) {
				i_result.addObject("file");
				i_result.addObject("parent");
				i_result.addMember("name", i_parent.getName());
				i_result.closeObject();
				i_result.closeObject();
			}
			pDuration i_duration = p_doc.getMetadata().getDuration();
			if (i_duration != null) {
				i_result.addMember("ms", i_duration.getMilliseconds());
			}
			Object i_fragment = p_doc.getFragment();
			if (i_fragment instanceof pFragmentPosition) {
				i_result.addMember("start_time", ((pFragmentPosition) i_fragment).getStartPosition());
				i_result.addMember("stop_time", ((pFragmentPosition) i_fragment).getEndPosition());
			}
			if (p_request != null) {
				i_result.addMember("request_url", p_request.getURI());
			}
			if (pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
				URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
				if (i_url != null) {
					i_result.addMember("url", i_url.toString());
					i_result.addMember("canTranscode", false);
					i_result.addMember("provided", true);
					// The shortcut points to a remote URL, so there is no local file to hand out.
					i_local = false;
				}

			} else {

				i_result.addMember("url", p_uri.toString());
				if (i_file.isFile()) {
					// Clips of 3000 ms or less get a single transcoded MP4, and longer ones get
					// HLS. A 2500 ms clip gets "/output.mp4".
					if (i_duration != null && i_duration.getMilliseconds() <= 3000) {
						i_result.addMember("url_transcode", p_uri.getPath(), "/output.mp4?type=mp4&transcode=1");
					} else {
						i_result.addMember("url_transcode", p_uri.getPath(), "/index.m3u8?type=hls&transcode=1");
					}
				}
			}

			String i_name = i_file.getName();
			i_result.addMember("mime", pHTTPRequestHandler_FileResponse.getMimeType(i_name, null));

			String i_filename_noex = pFilenameUtil.removeExtension(i_name);
			// A sidecar subtitle must sit beside the media file with the same base name, for
			// example movie.ass for movie.mkv.
			File i_ass = new File(i_parent, i_filename_noex + ".ass");
			if (i_ass.exists())
				if (i_ass.isFile())
					if (i_ass.canRead()) {
						i_result.addArray("subtitle_files");
						i_result.addArrayObject();
						i_result.addMember("file", i_filename_noex, ".ass");
						i_result.addJSONMember("tracks", "[{\"type\":\"s\",\"metadata_format\":\"S_TEXT/ASS\",\"metadata_lang\":\"en\",\"name\":\".ass file\"}]");
						i_result.closeObject();
						i_result.closeArray();
					}

			String i_username = i_session_user.getUsername();
			i_result.addMember("play_count", p_doc.getPlayCount(i_username));
			i_result.addMember("play_time", pMetadataConfig.getStartTime(i_file, i_username));
			i_result.addMember("play_updated_url", i_doc_url);
			i_result.addMember("play_ended_url", p_uri.toString(), "/ended");

			File i_lfile = i_file;
			int i_h = 1020;
			if (p_request != null) {
				String i_sh = p_request.getQueryParameter("h", "1020");
				// Any "h" that does not parse becomes -1, and any value of 0 or less skips the
				// thumbnail lookup. Beyond that, the height's value is not used.
				i_h = pIntegerUtil.parseInt(i_sh, 0, i_sh.length(), 10, -1);
			}
			if (i_h > 0) {
				// Use the tallest "<name>-<height>" variant found in the =Thumbs folder
				int i_max = 0;
				String i_ex = pFilenameUtil.getExtension(i_name);
				File i_thumbs = new File(i_parent, "=Thumbs");
				if (i_thumbs.exists()) {
					File[] i_fthumbs = i_thumbs.listFiles();
					if (i_fthumbs != null) {
						for (File i_tfile : i_fthumbs) {
							String i_tname = i_tfile.getName();
							if (i_tname.startsWith(i_filename_noex))
								if (pFilenameUtil.extensionMatches(i_tname, i_ex) || pFilenameUtil.extensionMatches(i_tname, ".m4v")) {
									String i_size = pFilenameUtil.removeExtension(i_tname.substring(i_filename_noex.length()));
									if (i_size.charAt(0) == '-')
										try {
											int i_hh = pIntegerUtil.parseInt(i_size, 1, i_size.length(), 10);
											i_max = Math.max(i_max, i_hh);
										} catch (NumberFormatException e) {
										}
								}
						}
					}
					if (i_max > 0) {
						i_lfile = new File(i_thumbs, i_filename_noex + "-" + i_max + i_ex);
						if (!i_lfile.exists()) {
							i_lfile = new File(i_thumbs, i_filename_noex + "-" + i_max + ".m4v");
						}
					}
				}
			}
			if (i_local) {
				i_result.addMember("mrl_local", toMRL(i_lfile));
			}

			StringBuilder i_rscaled = new StringBuilder();
			// Each scaling size adds at most one entry: the first that exists among the same name,
			// then .m4v, then .mp4. Entries are joined by commas and wrapped in an array.
			for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
				StringBuilder i_scaled = new StringBuilder();
				for (int i_variant = 0; i_variant < 3; i_variant++) {
					i_scaled.setLength(0);
					i_scaled.append(i_size.getThumbFolderName());
					if (i_variant == 0) {
						i_scaled.append(i_name);
					} else if (i_variant == 1) {
						i_scaled.append(i_filename_noex);
						i_scaled.append(".m4v");
					} else {
						i_scaled.append(i_filename_noex);
						i_scaled.append(".mp4");
					}
					String i_sscaled = i_scaled.toString();
					File i_sfile = new File(i_parent, i_sscaled);
					if (i_sfile.exists()) {
						if (i_rscaled.length() > 0) {
							i_rscaled.append(',');
						}
						i_rscaled.append("{\"screen_width\":");
						i_rscaled.append(i_size.getWidthString());
						i_rscaled.append(",\"screen_height\":");
						i_rscaled.append(i_size.getHeightString());
						// Each entry gets its own copy of the URI, so the "scaled" value does not
						// carry over to the next entry.
						pURIAndQueryParameters i_suri = new pURIAndQueryParameters(p_uri.getURI());
						i_suri.putValue("scaled", i_sscaled);
						i_rscaled.append(",\"url\":\"");
						i_rscaled.append(i_suri.toString());
						i_rscaled.append('"');
						if (i_local) {
							i_rscaled.append(",\"mrl_local\":\"");
							pJSON.appendJSON(i_rscaled, toMRL(i_sfile));
							i_rscaled.append('"');
						}
						i_rscaled.append(",\"mime\":\"");
						i_rscaled.append(pHTTPRequestHandler_FileResponse.getMimeType(i_sfile));
						i_rscaled.append("\"}");
						break;
					}
				}
			}
			if (i_rscaled.length() > 0) {
				i_result.addJSONMember("scaled", "[" + i_rscaled + "]");
			}

			Dimension i_dim = p_doc.getMetadata().getDimension();
			if (i_dim != null) {
				i_result.addMember("width", i_dim.width);
				i_result.addMember("height", i_dim.height);
			}
			i_result.addMember("hasAudio", p_doc.hasAudio());
			i_result.addMember("hasMusic", p_doc.hasMusic());
			i_result.addMember("hasVideo", p_doc.getMetadata().hasVideo());

			for (pMediaUtil.METADATA_TYPE i_type : m_technical_types) {
				switch (i_type) {
					case BITRATE:
					case BITRATE_VIDEO:
						// Bit rates are sent converted to kbps.
						i_result.addMember(i_type.getUnderscoreID(), pMediaUtil.METADATA_TYPE.toKbps(i_type.getProvider().toString(p_doc)));
						break;
					case RELEASE_DATE:
						break;
					// Other types are sent only when they have a non-empty value.
					default:
						String i_value = i_type.getProvider().toString(p_doc);
						if (pString.isValid(i_value)) {
							i_result.addMember(i_type.getUnderscoreID(), i_value);
						}
					break;
				}
			}
			pContentRating i_value = pContentRating.getContentRating(p_doc);
			if (i_value != null) {
				i_result.addMember("metadata_tv_content_rating_icon_url", i_value.getBigIconName());
			}
			i_result.addMember("metadata_provider", pStringProviders.getDefaultInstance("metadata.provider", false).toString(p_doc));

			// "tracks" is always written, even as an empty array.
			i_result.addArray("tracks");

			String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(p_doc);
			if (pString.isValid(i_tracks)) {
				pMediaTrackList i_trackss = new pMediaTrackList(i_tracks);
				if (i_trackss.size() > 0) {
					int i_len = i_trackss.size();
					for (int i = 0; i < i_len; i++) {
						pMediaTrack i_track = i_trackss.get(i);
						i_result.addArrayObject();
						i_track.append(i_result);
						i_result.closeObject();
					}
				}
			}
			i_result.closeArray();

			String i_chapters = xgetMetadata("metadata.chapters.json", p_group, p_doc, null, false);
			// "chapters" is always an array, "[]" when no chapters are found.
			i_result.addJSONMember("chapters", pString.isValid(i_chapters) ? i_chapters : "[]");

			// This lookup may fall back to the async properties. "country" is always present,
			// holding the first listed country or "".
			String i_country = xgetMetadata("metadata.countries", p_group, p_doc, null, true);
			if (pString.isValid(i_country)) {
				String i_st = pStringList.first(i_country);
				if (pString.isValid(i_st)) {
					i_result.addMember("country", i_st);
				} else {
					i_result.addMember("country", "");
				}
			} else {
				i_result.addMember("country", "");
			}
			// The file handler is looked up per library in the static map. A library that has none
			// passes null here.
			CharSequence i_thumbnail_url = pTheaterView.getThumbnailHTTPURL(m_server_libraries_file_resources.get(p_doc.getMediaLibrary()), p_doc.getMediaLibrary(), p_doc);
			if (pString.isValid(i_thumbnail_url)) {
				i_result.addMember("metadata_thumbnail_url", "/rose/", p_doc.getMediaLibrary().getID(), "/resources/", i_thumbnail_url);
			}
		}

		public static pHTTPMessage_Response play(
				pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument i_doc,
				pHTTPRequest_Handler_Play p_play) throws Throwable {

			String i_id = p_request.getHeaderValue("x-playback-session-id");
			// With a playback session id header and a handler, the play session is keyed by that
			// id and the request goes straight to the handler; no redirect or JSON is built.
			if (pString.isValid(i_id) && p_play != null) {

				pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
				createPlaySession(p_request, i_group, i_doc, i_session_user, "x-playback-session-id:" + i_id);
				return p_play.handleImpl(p_request);
			}

			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
			pSession i_session = createPlaySession(p_request, i_group, i_doc, i_session_user);
			if (i_session != null) {
				// markAsPlayed defaults to "true"; a value that cannot be converted counts as
				// false.
				boolean i_markAsPlayed = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("markAsPlayed", "true"), false);
				if (i_markAsPlayed) {

					i_doc.playing(i_session_user.getUsername(), true);
				}
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_session.getURL());

				// With urlformat=simple the parameters are stored on the session, leaving the
				// session URL bare; otherwise they are appended to its query.
				if (pString.equals(p_request.getQueryParameter("urlformat", "normal"), "simple")) {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_session.setQueryParameter(i_name, p_request.getQueryParameter(i_name));
					}
				} else {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_uri.putValue(i_name, p_request.getQueryParameter(i_name));
					}
				}

				if (pString.equals(p_request.getQueryParameter("format"), "json")) {

					pJSONObjectBuilder i_result = new pJSONObjectBuilder();
					i_result.addMember("sid", i_session.getID());

					// Only the first file of the session is reported here.
					playJSON(i_result, p_request, i_session_user, i_uri, i_group, i_doc, i_session.m_data_files[0]);

					return returnJSON(p_request, "{\"files\":[" + i_result + "]}");
				} else {

					String i_redirect = i_uri.toString();
					// A directory session is played through its list.ais listing, with the
					// document title as an optional UTF-8 encoded query value.
					if (i_session.m_data_files[0].isDirectory()) {

						i_redirect += "/list.ais";
						String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
						if (pString.isValid(i_title)) {

							i_redirect += "?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8);
						}
					}
					return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
				}
			}
			// No play session could be created.
			return null;
		}

		public static pHTTPMessage_Response play(
				pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument i_doc,
				pPlaylistFileListDocument i_list) throws Throwable {

			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);

			pSession i_session = createPlaySession(p_request, i_group, i_list, i_session_user);

			if (i_session != null) {

				boolean i_markAsPlayed = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("markAsPlayed", "true"), false);
				if (i_markAsPlayed) {

					i_doc.playing(i_session_user.getUsername(), true);
				}
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_session.getURL());

				if (pString.equals(p_request.getQueryParameter("urlformat", "normal"), "simple")) {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_session.setQueryParameter(i_name, p_request.getQueryParameter(i_name));
					}
				} else {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_uri.putValue(i_name, p_request.getQueryParameter(i_name));
					}
				}

				if (pString.equals(p_request.getQueryParameter("format"), "json")) {

					// first.only comes from the playlist values, not from the request.
					boolean i_first_only = pBooleanUtil.convert(i_session.m_data_list.getValue("first.only"));

					int i = 0;
					pJSONObjectBuilder i_result = new pJSONObjectBuilder();
					pSession i_ssession = null;

					i_result.addArray("files");
					for (File i_file : i_session.m_data_files) {

						i_result.addArrayObject();
						// For entries after the first, the sid comes from the play session created
						// for this file in the previous iteration, not from the list session.
						i_result.addMember("sid", i_ssession != null ? i_ssession.getID() : i_session.getID());

						playJSON(i_result, p_request, i_session_user, i_uri, i_group, (pMediaLibrary.pMediaDocument) i_session.m_data_list.elementAt(i), i_file);

						// alternatives: the session's own alternatives if present, otherwise
						// (first only) all further files of the list, after which the loop ends
						if (i_first_only || i_session.m_alts != null && i_session.m_alts.get(i) != null && ((ArrayList<?>) i_session.m_alts.get(i)).size() > 0) {

							i_result.addArray("alt");
							int j = 0;
							// Without session alternatives this is the first.only case: every
							// later file of the list becomes an alternative of the first. Because
							// of the break, this branch closes the entry object itself and the
							// loop ends after one entry.
							if (i_session.m_alts == null || i_session.m_alts.get(i) == null || ((ArrayList<?>) i_session.m_alts.get(i)).size() <= 0) {

								for (File i_afile : i_session.m_data_files) {

									if (j == 0) {

										j++;
										continue;
									}
									i_result.addArrayObject();
									json(i_result, p_request, i_session_user, i_group, (pMediaLibrary.pMediaDocument) i_session.m_data_list.elementAt(j), i_afile);
									i_result.closeObject();
									j++;
								}
								i_result.closeArray();
								i_result.closeObject();
								break;
							} else {

								// m_alts and m_alt_docs are read with the same i and j, so both
								// lists must stay aligned by index.
								for (; j < ((ArrayList<?>) i_session.m_alts.get(i)).size(); j++) {

									i_result.addArrayObject();
									json(
											i_result,
											p_request,
											i_session_user,
											i_group,
											(pMediaLibrary.pMediaDocument) ((ArrayList<?>) i_session.m_alt_docs.get(i)).get(j),
											(File) ((ArrayList<?>) i_session.m_alts.get(i)).get(j));
									i_result.closeObject();
								}
								i_result.closeArray();
							}
						} else {

							// multifile list: each following file gets a play session of its own
							if (i_session.m_data_files.length > 1 && i + 1 < i_session.m_data_files.length) {

								// Reassigns i_doc and i_uri, so the next iteration's playJSON uses
								// this file's own session URL.
								i_doc = (pMediaLibrary.pMediaDocument) i_session.m_data_list.elementAt(i + 1);
								i_ssession = createPlaySession(p_request, i_group, new pPlaylistFileListDocument(i_doc), i_session_user);
								i_uri = new pURIAndQueryParameters(i_ssession.getURL());
							}
						}
						i_result.closeObject();
						i++;
					}
					// Closes the "files" array opened before the loop.
					i_result.closeArray();

					return returnJSON(p_request, i_result.toString());
				} else {

					String i_redirect = i_uri.toString();
					if (i_session.m_data_files[0].isDirectory()) {

						i_redirect += "/list.ais";
						String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
						if (pString.isValid(i_title)) {

							i_redirect += "?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8);
						}
					}
					return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
				}
			}
			// Only JSON callers get a 404 body; other callers get null.
			if (pString.equals(p_request.getQueryParameter("format"), "json")) {

				return pHTTPMessage_Response.RESPONSE_404_JSON;
			}
			return null;
		}

		/**
		 * Each alternative gets its own play session built from its document's playlist, so it has
		 * its own sid.
		 */
		private static void json(
				pJSONObjectBuilder i_result,
				pHTTPMessage_Request p_request,
				pHTTPUserSession i_session_user,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				File i_file) throws pUnsupportedEncodingException
		{
			pSession i_ssession = createPlaySession(p_request, i_group, p_doc.getPlaylist(), i_session_user);
			pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_ssession.getURL());
			i_result.addMember("sid", i_ssession.getID());

			playJSON(i_result,	p_request, i_session_user, i_uri, i_group, p_doc, i_file);
		}

		/**
		 * Builds one JSON object for an existing session from its group, first document and first
		 * file.
		 */
		private static String json(
				pHTTPMessage_Request p_request,
				pHTTPUserSession i_session_user,
				pSession i_ssession) throws pUnsupportedEncodingException
		{
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();

			pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_ssession.getURL());
			i_result.addMember("sid", i_ssession.getID());

			playJSON(i_result,	p_request, i_session_user, i_uri, i_ssession.getGroup(), i_ssession.getFirstMediaDocument(), i_ssession.getFirstFile());

			return i_result.toString();
		}

		/**
		 * A play session as the DLNA directory service sees it; pSession is its form here.
		 */
		public static interface pPlaySession extends tv.selridor.ptools.data.pHasID
		{
			public boolean isValid();
			public String getURL();
			public File getFirstFile();
		}

		public static class pSession extends pDefaultHasID implements pListUtil.pListIterator<File>, pPlaySession {
			private pMediaLibrary.pMediaDocumentGroup m_data_group;
			private File[] m_data_files;
			private boolean m_flag_valid;
			private pPlaylistFileListDocument m_data_list;
			private pHTTPUserSession m_data_session_user;
			private pQueryParameters m_data_params;
			private pMediaTranscoder m_data_transcoder;
			private pMediaLibrary.pMediaDocument m_data_document_first;
			// Alternative files and documents, indexed like m_data_files (null where an entry has none)
			private ArrayList<ArrayList<File>> m_alts;
			private ArrayList<ArrayList<pMediaLibrary.pMediaDocument>> m_alt_docs;
			private File m_data_file_for_transcoding;
			private pMediaLibrary.pMediaDocument m_data_doc_for_transcoding;
			private String m_data_library_id;
			private pHTTPRequestHandler m_handler;

			public pSession(String p_id, String p_library_id, pMediaLibrary.pMediaDocumentGroup p_group, pPlaylistFileListDocument p_list, pHTTPUserSession p_data_session_user) {
				super(p_id);
				m_data_library_id = p_library_id;
				m_data_group = p_group;
				m_data_list = p_list;
				m_data_session_user = p_data_session_user;
				m_data_document_first = (pMediaLibrary.pMediaDocument) p_list.getFirstDocument();
				m_data_files = new File[p_list.size()];
				
				int i_len = p_list.size();
				for (int i = 0; i < i_len; i++) {
					pFileDocument i_sdoc = p_list.elementAt(i);
					int i_alen = p_list.countAlt(i_sdoc);
					m_data_files[i] = i_sdoc.getFile();
					if (i_alen > 0) {
						if (m_alts == null) {
							m_alts = new ArrayList<>(p_list.size());
							m_alt_docs = new ArrayList<>(p_list.size());
							for (int j = 0; j < i; j++) {
								m_alts.add(null);
								m_alt_docs.add(null);
							}
						}
						m_alts.add(new ArrayList<File>(i_alen));
						m_alt_docs.add(new ArrayList<pMediaLibrary.pMediaDocument>(i_alen));
						for (int j = 0; j < i_alen; j++) {
							pFileDocument i_alt = p_list.getAlt(i_sdoc, j);
							m_alts.get(i).add(i_alt.getFile());
							m_alt_docs.get(i).add((pMediaLibrary.pMediaDocument) i_alt);
						}
					} else if (m_alts != null) {
						m_alts.add(null);
						m_alt_docs.add(null);
					}
				}
				
				for (int i = 0; i < m_data_files.length; i++) {
					if (m_data_files[i] != null) {
						pFileDocument i_sdoc = p_list.elementAt(i);
						m_data_files[i] = resolveFile(i_sdoc, m_data_files[i]);
						if (m_alts != null && m_alts.get(i) != null) {
							for (int j = 0; j < m_alts.get(i).size(); j++) {
								pFileDocument i_alt = p_list.getAlt(i_sdoc, j);
								m_alts.get(i).set(j, resolveFile(i_alt, m_alts.get(i).get(j)));
							}
						}
					}
				}
				initFileList();
				
				if (m_data_files[0].isFile()) {
					m_data_file_for_transcoding = m_data_files[0];
					m_data_doc_for_transcoding = (pMediaLibrary.pMediaDocument) p_list.getFirstDocument();
				}
			}

			public File getFileForTranscoding() {
				return m_data_file_for_transcoding;
			}

			public pMediaLibrary.pMediaDocument getMediaDocumentForTranscoding() {
				return m_data_doc_for_transcoding;
			}

			private File resolveFile(pFileDocument p_doc, File p_file) {
				long i_now = System.currentTimeMillis();
				p_file = pFileUtil.resolveFile(p_file);
				long i_now2 = System.currentTimeMillis();
				// Only trace slow resolutions
				if (i_now2 - i_now > 5L && pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Resolving file: ", p_file.getAbsolutePath(), " ", pString.toString(i_now2 - i_now), "ms");
				}
				return p_file;
			}

			private void initFileList() {
				m_flag_valid = true;
				for (File i_file : m_data_files) {
					if (i_file == null || !i_file.exists() && !pFileUtil.trust(i_file)) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ", i_file != null ? i_file.getAbsolutePath() : "null");
						}
						m_flag_valid = false;
						return;
					}
				}
				if (m_alts != null) {
					for (int i = 0; i < m_data_files.length; i++) {
						if (m_data_files[i] != null) {
							ArrayList<File> i_alts = m_alts.get(i);
							if (i_alts != null) {
								for (File i_file : i_alts) {
									if (i_file == null || !i_file.exists() && !pFileUtil.trust(i_file)) {
										if (pStaticTraceImpl.isErrorEnabled()) {
											pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ", i_file != null ? i_file.getAbsolutePath() : "null");
										}
										m_flag_valid = false;
										return;
									}
								}
							}
						}
					}
				}
			}

			public File getFirstFile() {
				return m_data_files[0];
			}

			public String getURL() {
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters("/rose/" + m_data_document_first.getMediaLibrary().getID() + "/play/" + getID());
				return i_uri.toString();
			}

			public pMediaLibrary.pMediaDocumentGroup getGroup() {
				return m_data_group;
			}

			public void check() {
				initFileList();
			}

			public boolean isValid() {
				return m_flag_valid;
			}

			public String getQueryParameter(String p_name, String p_default) {
				return m_data_params != null ? m_data_params.getQueryParameter(p_name, p_default) : p_default;
			}

			public void setQueryParameter(String p_name, String p_value) {
				if (m_data_params == null) {
					m_data_params = new pQueryParameters("");
				}
				m_data_params.putValue(p_name, p_value);
			}

			public void setMediaTranscoder(pMediaTranscoder p_transcoder) {
				m_data_transcoder = p_transcoder;
			}

			public pMediaTranscoder getMediaTranscoder() {
				return m_data_transcoder;
			}

			public pMediaLibrary.pMediaDocument getFirstMediaDocument() {
				return (pMediaLibrary.pMediaDocument) m_data_list.getFirstDocument();
			}

			public void setHandler(pHTTPRequestHandler_FileResponse i_handler) {
				m_handler = i_handler;
			}

			public pHTTPRequestHandler getHandler() {
				return m_handler;
			}

			@Override
			public int size() {
				return m_data_files.length;
			}

			@Override
			public File get(int i) {
				return m_data_files[i];
			}

			@Override
			public boolean contains(File e) {
				int i_len = size();
				for (int i = 0; i < i_len; i++) {
					if (m_data_files[i].equals(e)) {
						return true;
					}
				}
				return false;
			}

			public void setID(String p_id) {
				changeID(p_id);
			}
		}

		private static class pSessionList implements pString.pHasJSONString {
			private pObjectCache m_data_sessions = new pObjectCache("pMediaLibraryHTTPViewer.cache.play_sessions", "Media Library HTTP Viewer: Play Sessions");
			private HashMap<pMediaLibrary.pMediaDocument, String> m_data_session_ids = new HashMap<>();
			private HashMap<File, String> m_data_files = new HashMap<>();

			public void removeByLibraryID(String p_library_id) {
				ArrayList<String> i_to_remove = new ArrayList<>();
				for (Object i_id : m_data_sessions.keySet()) {
					pSession i_session = (pSession) m_data_sessions.get(i_id);
					if (i_session != null && i_session.m_data_library_id.equals(p_library_id)) {
						i_to_remove.add(i_id.toString());
						m_data_files.remove(i_session.get(0));
					}
				}
				int i_len = i_to_remove.size();
				for (int i = 0; i < i_len; i++) {
					m_data_sessions.remove(i_to_remove.get(i));
				}
				
				ArrayList<pMediaLibrary.pMediaDocument> id_to_remove = new ArrayList<>();
				for (pMediaLibrary.pMediaDocument i_doc : m_data_session_ids.keySet()) {
					if (i_doc.getMediaLibrary().getID().equals(p_library_id)) {
						id_to_remove.add(i_doc);
					}
				}
				int i_dlen = id_to_remove.size();
				for (int i = 0; i < i_dlen; i++) {
					m_data_session_ids.remove(id_to_remove.get(i));
				}
			}

			public void put(String p_id, pSession p_session, pMediaLibrary.pMediaDocument p_doc) {
				m_data_sessions.put(p_id, p_session);
				if (p_doc != null) {
					m_data_session_ids.put(p_doc, p_id);
					if (p_session.size() == 1) {
						m_data_files.put(p_session.get(0), p_id);
					}
				}
			}

			public void remove(String p_id, pSession p_session, pMediaLibrary.pMediaDocument p_doc) {
				m_data_sessions.remove(p_id);
				if (p_doc != null) {
					m_data_session_ids.remove(p_doc);
					if (p_session.size() == 1) {
						m_data_files.remove(p_session.get(0), p_id);
					}
				} else if (p_session.size() == 1) {
					m_data_session_ids.remove(p_session.getFirstMediaDocument());
					m_data_files.remove(p_session.get(0), p_id);
				}
			}

			public pSession get(String p_id, Object[] i_obsolete) {
				Object i_ofile = m_data_sessions.get(p_id, i_obsolete);
				if (i_ofile != pObject.NULL && i_ofile instanceof pSession) {
					return (pSession) i_ofile;
				}
				return null;
			}

			public pSession get(pMediaLibrary.pMediaDocument p_doc) {
				String i_id = m_data_session_ids.get(p_doc);
				if (i_id != null) {
					return get(i_id, null);
				}
				return null;
			}

			public pSession get(File p_file) {
				String i_id = m_data_files.get(p_file);
				if (i_id != null) {
					return get(i_id, null);
				}
				return null;
			}

			@Override
			public String toJSONString() {
				return m_data_sessions.toJSONString();
			}

			@Override
			public void append(pJSONObjectBuilder i_result) {
				m_data_sessions.append(i_result);
			}
		}
    }

	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
		public static final String ANAME_DELETE_LIBRARY_RECENT = "delete-openlibrary-recent";

		private abstract static class pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action() {
        super();
      }

			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}
		
		private static class pHTTPRequest_Handler_Action_GetLibraries extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetLibraries() {
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				pHTTPMessage_Response i_response = pHTTPRequestHandlerUtil.handleLastModified(p_request, m_libraries, "application/json; charset=\"UTF-8\"");
				
				if (i_response != null) {
					return i_response;
				}

				StringBuilder i_result = new StringBuilder("while(1);");
				i_result.append("{\"libraries\":[");
				{
					int n = 0;
					for (Object i_obj : m_libraries.getObjectList()) {
						pNode_MediaLibrary i_node = (pNode_MediaLibrary) i_obj;
						pMediaLibrary i_library = i_node.getMediaLibrary();
						if (n > 0) {
							i_result.append(',');
						}

						if (i_library == null) {
							i_result.append("{\"name\":\"");
							pJSON.appendJSON(i_result, i_node.getFolder().getAbsolutePath());
							i_result.append('"');
							i_result.append(",\"state\":\"");
							i_result.append(i_node.getStatus());
							i_result.append("\"}");
						} else {
							i_result.append("{\"id\":\"");
							i_result.append(i_library.getID());
							i_result.append("\",\"name\":\"");
							pJSON.appendJSON(i_result, i_library.getName());
							i_result.append("\",\"thumbnail_uri\":\"/rose/");
							i_result.append(i_library.getID());
							i_result.append("/resources/");
							pJSON.appendJSON(i_result, pTheaterView.getThumbnailHTTPURL(p_viewer.m_data_handler_file_resources, i_library, i_library));
							i_result.append("\",\"backdrop_uri\":\"/rose/");
							i_result.append(i_library.getID());
							i_result.append("/resources/");
							pJSON.appendJSON(i_result, pTheaterView.getBackdropHTTPURL(i_library, i_library));
							i_result.append('"');
							i_result.append(",\"state\":\"");
							i_result.append(i_node.getStatus());
							i_result.append("\"}");
						}
						n++;
					}
				}
				i_result.append("],\"recents\":[");
				{
					int n = 0;
					for (String i_recent : pStringList.split(new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT), "|")) {
						if (n > 0) {
							i_result.append(",{");
						} else {
							i_result.append('{');
						}
						i_result.append("\"file\":\"");
						pJSON.appendJSON(i_result, i_recent);
						i_result.append("\",\"delete_url\":\"/server?");
						i_result.append(ANAME_DELETE_LIBRARY_RECENT);
						i_result.append("=&folder=");
						pJSON.appendJSON(i_result, pURLEncoder.encode(i_recent, pUseEncoding.CHARSET_UTF_8));
						i_result.append("\"}");
						n++;
					}
				}
				i_result.append("]}");
				return returnJSON(p_request, i_result);
			}
		}

		private static class pHTTPRequest_Handler_Action_OpenLibrary extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_OpenLibrary() {
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				String i_path = p_request.getQueryParameter("path");
				if (!pString.isValid(i_path)) {
					return new pHTTPMessage_Response(200, "Error: Missing path parameter");
				}
				File i_folder = new File(i_path);
				String i_fpath = i_folder.getAbsolutePath();

				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				
				if (pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Opening library: ", i_fpath, "...");
				}
				if (i_folder.exists() || i_folder.isDirectory()) {
					synchronized (m_libraries) {
						pNode_MediaLibrary i_node = m_libraries.get(i_folder);
						if (i_node != null) {
							// Already being opened or open
							switch (i_node.getStatus()) {
							case STARTING:
							case RUNNING:
								return returnJSON(p_request, null);
							default:
							}
						}
					}
					
					new pMediaLibraryHTTPViewer(i_folder);
					pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
					String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
					i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN, pStringList.addToList(i_libs, i_fpath, "|"));

					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Opening library: ", i_fpath, "... Done.");
					}
					
					return returnJSON(p_request, null);
				}
				return RESPONSE_JSON_404;
			}
		}
		
		private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");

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
          return new pHTTPMessage_Response(422, "Error: Missing or invalid id parameter");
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
		/**
		 * This map is static, so it is shared by every handler instance. GetProperties lists its
		 * keys as "auths".
		 */
		private static HashMap<String, pAPIAuthenticator> m_authenticators = new HashMap<String, pAPIAuthenticator>();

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
				} catch (final pDuplicateNameException ex) {
					return pHTTPMessage_Response.RESPONSE_CONFLICT;
				} catch (final IllegalArgumentException ex) {
					return new pHTTPMessage_Response(422, "Error: Missing or invalid parameter");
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
				// the framework has exited with the reboot code.
				final Thread i_thread_shutdown = new Thread() {
					@Override
					public void run() {
						pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_REBOOT, false);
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
					return new pHTTPMessage_Response(422, "Error: Missing or invalid id parameter");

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

					// The plug-ins' settings objects: the authenticator of each one that signs its
					// users in is registered once, under a random id, for start-auth.
					for (final Object i_obj : pObjectProviders.getDefaultInstance(OBJECT_PROVIDER_ID_SERVER_GETPROPERTIES).toObjects(this)) {
						if (i_obj instanceof pUserAPIAuthenticator) {
							final pAPIAuthenticator i_auth = ((pUserAPIAuthenticator) i_obj).getAPIAuthenticator(((pUserAPIAuthenticator) i_obj).getID());
							synchronized (m_authenticators) {
								if (!m_authenticators.containsValue(i_auth))
									m_authenticators.put(UUID.randomUUID().toString(), i_auth);
							}
						}
					}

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

		private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_SetProperties() {
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Only a POST with an application/x-www-form-urlencoded body is processed.
				if (!p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null
					|| !pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;

				final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Updating properties...");

				// The old jmDNS and DLNA flags are read before the values are updated, to start or
				// stop the services whose flag changes.
				final boolean i_jmdns = p_viewer.getConfigHandler().getBoolean(PROP_JMDNS_ENABLED);
				final boolean i_dlna = p_viewer.getConfigHandler().getBoolean(PROP_DLNA_ENABLED);

				updateValues(p_request, null, "", pHTTPProxy.class, pHTTPProxy.getDefaultInstance().getConfigHandler());
				pHTTPProxy.getDefaultInstance().apply();
				updateValues(p_request, null, "server_(*)_", pMediaLibraryHTTPViewer.class, p_viewer.getConfigHandler());
				updateValues(p_request, null, "server_(*)_", pHTTPServerConstants.class, p_viewer.getConfigHandler());
				m_server.readConfigHandler();
				if (p_request.getBody_QueryParameter("langs_preferred") != null)
					resetPreferredLangs();
				updateValues(p_request, "transcoder_", null, pTranscoderManager.class, new pConfigHandler(pTranscoderManager.class));
				// The plug-ins' settings objects, each under its simple class name and "_".
				for (final Object i_obj : pObjectProviders.getDefaultInstance(OBJECT_PROVIDER_ID_SERVER_SETPROPERTIES).toObjects(this)) {
					if (i_obj instanceof pHasConfigHandler)
						updateValues(p_request, i_obj.getClass().getSimpleName() + "_", null, i_obj.getClass(), ((pHasConfigHandler) i_obj).getConfigHandler());
				}

				pStaticTraceImpl.getTracer().setLevel("DEBUG", pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "trace_debug", pStaticTraceImpl.isDebugEnabled()));
				pStaticTraceImpl.getTracer().setLevel("ERROR", pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "trace_error", pStaticTraceImpl.isErrorEnabled()));
				pStaticTraceImpl.getTracer().setLevel("INFO", pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "trace_info", pStaticTraceImpl.isInfoEnabled()));
				pStaticTraceImpl.getTracer().setLevel("WARN", pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "trace_warn", pStaticTraceImpl.isWarningEnabled()));

				// A service starts when its flag is turned on and stops when it is turned off.
				final boolean i_jmdns_new = p_viewer.getConfigHandler().getBoolean(PROP_JMDNS_ENABLED);
				final boolean i_dlna_new = p_viewer.getConfigHandler().getBoolean(PROP_DLNA_ENABLED);
				if (!i_jmdns && i_jmdns_new)
					m_data_jmdns.start();
				else if (i_jmdns != i_jmdns_new)
					m_data_jmdns.stop();
				if (!i_dlna && i_dlna_new)
					m_data_dlna.start();
				else if (i_dlna != i_dlna_new)
					m_data_dlna.stop();

				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Updating properties... Done.");
				return returnJSON(p_request, null);
			}
		}

		static class pHTTPRequest_Handler_Action_GetEnv extends pHTTPRequest_Handler_Action {
			private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());

			public pHTTPRequest_Handler_Action_GetEnv() {
			}
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				File licenseFile = new File(System.getProperty("user.home") + "/Downloads/" + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
				if (!licenseFile.exists()) licenseFile = new File(System.getProperty("user.home") + '/' + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
				
				final String monitorKey = "folder.monitor";
				final String expirationKey = "expiration";
				
				if (!licenseFile.exists()) 
				{
					pFramework.getDefaultInstance().putValue(monitorKey, "true");

					// grace period of 15 days after the last modification of any of these files
					File[] sourceFiles = new File[] { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
							                                          new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))
					                                          			+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
						                                          					+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
					                                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))   };
					for (File sourceFile : sourceFiles) 
					{
						if (sourceFile.exists()) 
						{
							long date = sourceFile.lastModified() + 1296000000L;
							if (date > System.currentTimeMillis()) 
							{
								pFramework.getDefaultInstance().putValue(monitorKey, null);
								pFramework.getDefaultInstance().putValue(expirationKey, date);
								break;
							}
						}
					}
				}
				else
				{
					StringBuilder algName = new StringBuilder(); algName.append('R'); algName.append('S'); algName.append('A');
					StringBuilder signatureKey = new StringBuilder(); signatureKey.append('S'); signatureKey.append('i'); signatureKey.append('g'); signatureKey.append('n'); signatureKey.append('a'); signatureKey.append('t'); signatureKey.append('u'); signatureKey.append('r'); signatureKey.append('e');
					Map<String, String> dict = piTunesMetadataPlist.getDictionary(licenseFile);
					String signature = dict.get(signatureKey.toString()).replaceAll("[\r\n\t ]+", "").trim();
					dict.remove(signatureKey.toString());
					ArrayList<String> keys = new ArrayList<>(dict.size());
					for (String key : dict.keySet()) keys.add(key);
					Collections.sort(keys, new Comparator<String>() 
										   {
												@Override
												public int compare(String o1, String o2) 
												{
													int compare = o1.length() - o2.length();
													if (compare == 0) 
													{
														int index1 = 0;
														int index2 = 0;
														while(index1 < o1.length()) 
														{
															compare = o1.charAt(index1++) - o2.charAt(index2++);
															if (compare != 0) break;
														}
													}
													return compare;
												}
									               });
					StringBuilder hashAlg = new StringBuilder(); hashAlg.append('S'); hashAlg.append('H'); hashAlg.append('A'); hashAlg.append('-'); hashAlg.append('1');
					StringBuilder data = new StringBuilder();
					for (String key : keys) data.append(dict.get(key));
					try
					{
						// the signature is the RSA-encrypted SHA-1 of the sorted license values
						KeyFactory keyFactory = KeyFactory.getInstance(algName.toString());
						PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")),
																											 new BigInteger(1, pDatatypeConverter.parseHexBinary("010001")))
						                                              );
						MessageDigest md = MessageDigest.getInstance(hashAlg.toString());
						byte[] sha1 = md.digest(data.toString().getBytes(pUseEncoding.CHARSET_UTF_8));
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					    cipher.init(Cipher.DECRYPT_MODE, publicKey);
					    byte[] decrypted  = cipher.doFinal(Base64.decode(signature));
					    if (pDatatypeConverter.printHexBinary(decrypted).equals(pDatatypeConverter.printHexBinary(sha1)))
					    {
					    	pFramework.getDefaultInstance().putValue(monitorKey, null);
					    	pFramework.getDefaultInstance().putValue(expirationKey, null);
					    }
					    else
						{
							pFramework.getDefaultInstance().putValue(monitorKey, "true");

							File[] sourceFiles = new File[] { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
							                                              new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))
							                                          			+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
							                                          					+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
							                                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))   };
							for (File sourceFile : sourceFiles) 
							{
								if (sourceFile.exists()) 
								{
									long date = sourceFile.lastModified() + 1296000000L;
									System.out.println(sourceFile.getAbsolutePath() + " " + sourceFile.lastModified() + " " + date);
									if (date > System.currentTimeMillis()) 
									{
										pFramework.getDefaultInstance().putValue(monitorKey, null);
										pFramework.getDefaultInstance().putValue(expirationKey, date);
										break;
									}
								}
							}
					    }
					}
					catch(Throwable ex) 
					{
						pFramework.getDefaultInstance().putValue(monitorKey, "true");

						File[] sourceFiles = new File[] { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
						                                          new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))
						                                          			+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
						                                          					+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
						                                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))   };
						for (File sourceFile : sourceFiles) 
						{
							if (sourceFile.exists()) 
							{
								long date = sourceFile.lastModified() + 1296000000L;
								if (date > System.currentTimeMillis()) 
								{
									pFramework.getDefaultInstance().putValue(monitorKey, null);
									pFramework.getDefaultInstance().putValue(expirationKey, date);
									break;
								}
							}
						}
					}
				}
				return returnJSON(p_request, null);
			}
		}

        private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action
        {
        	private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());
        	
        	public pHTTPRequest_Handler_Action_GetStatus() { }
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
   				boolean localhost = pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress());
				
				pJSONObjectBuilder result = new pJSONObjectBuilder("while(1);");
				result.setBuildFilepaths(false);
				result.addMember("started", m_server.getDateStarted());
				pJSONObjectBuilder memory = new pJSONObjectBuilder();
				memory.addMember("free",  Runtime.getRuntime().freeMemory());
				memory.addMember("max",   Runtime.getRuntime().maxMemory());
				memory.addMember("total", Runtime.getRuntime().totalMemory());
				result.addMember("memory", memory);
				if (localhost) result.addMember("properties", new pJSONArrayBuilder(System.getProperties() ) );
				if (localhost) result.addMember("env", m_data_env);
				result.addMember("fwrk", pFramework.getDefaultInstance());
				if (localhost) 
				{
					result.addMember("fwrk_folder_temp", pConfigUtil.getTempFolder() );
					result.addMember("fwrk_folder_conf", pConfigUtil.getConfFolder() );
					result.addMember("fwrk_folder_local", pConfigUtil.getLocalFolder() );
				}
				result.addMember("nonssl_address", pHTTPServerUtil.getNormalAddress(m_server.getServer()));
				result.addMember("ssl_address", pHTTPServerUtil.getSecureAddress(m_server.getServer()));
				result.addMember("website", "www.media-vendor.example");
				result.addMember("company", "Acme Vendor Inc");
				result.addMember("name", "Sample Streaming App");
				result.addMember("version", pMediaPlugin.getDefaultInstance().getVersion());
				
				Object expires = pFramework.getDefaultInstance().getValue("expiration");			
				if (expires != null)
				{
					long expiration = pLongUtil.convert(expires);
					result.addDateMember("expires", expiration);
					result.addMember("expire_days", (int)((expiration - System.currentTimeMillis()) / 86400000L));
				}
								
				return returnJSON(p_request, result.toString());
			}
        }
        
        private static class pHTTPRequest_Handler_Action_GetNetworks extends pHTTPRequest_Handler_Action
        {
        	public pHTTPRequest_Handler_Action_GetNetworks() { }
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				pJSONObjectBuilder result = new pJSONObjectBuilder();
				result.addMember("nonssl_address", pInetAddressUtil.toString(pHTTPServerUtil.getNormalAddress(m_server.getServer())));
				result.addMember("ssl_address", pInetAddressUtil.toString(pHTTPServerUtil.getSecureAddress(m_server.getServer())));
				result.addMember("loopback", pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()));
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				result.addArray("networks");
				for (NetworkInterface netint : Collections.list(nets))
				{
					result.addArrayObject();
					result.addMember("display", netint.getDisplayName());
					result.addMember("name", netint.getName());
					result.addArray("addresses");
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses))
					{
						result.addArrayValue(pInetAddressUtil.toString(inetAddress));
					}
					result.closeArray();
					result.closeObject();
				}
				result.closeArray();
				
				return returnJSON(p_request, result.toString());
			}
        }

        private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
        {
        	public pHTTPRequest_Handler_Action_GetObject() { }

        	protected abstract pString.pHasJSONString getObject();
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				pString.pHasJSONString object = getObject();
				
				if (object != null) return returnJSON(p_request, object.toJSONString());

				return RESPONSE_JSON_404;
			}
        }
        
        private static class pHTTPRequest_Handler_Action_StartAuth extends pHTTPRequest_Handler_Action
        {
        	public pHTTPRequest_Handler_Action_StartAuth() { }
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				String id = p_request.getQueryParameter("id");
				if (!pString.isValid(id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				if (m_authenticators != null)
				{
					pAPIAuthenticator authenticator = m_authenticators.get(id);
					if (authenticator != null)
					{
						if (pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("auth-response"), false))
						{
							authenticator.handleAuthenticationResponse(p_request);
							return returnJSON(p_request, null);
						}
						else
						{
							String url = authenticator.startAuthentication("http://localhost:14080/server?auth-id=" + id + "&auth-response=1");
							return returnJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "url", url).toJSONString());
						}
					}
				}
				return RESPONSE_JSON_404;
			}
        }

		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions =
			new HashMap<String, pHTTPRequest_Handler_Action>();

		static
		{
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
			m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());
			m_actions.put("get-networks", new pHTTPRequest_Handler_Action_GetNetworks());
			m_actions.put("create-user", new pHTTPRequest_Handler_Action_CreateUser());
			m_actions.put("get-user", new pHTTPRequest_Handler_Action_GetUser());
			m_actions.put("refresh-license", new pHTTPRequest_Handler_Action_GetEnv());
			m_actions.put("get-users", new pHTTPRequest_Handler_Action_GetUsers());
			m_actions.put("enable-user", new pHTTPRequest_Handler_Action_EnableUser());
			m_actions.put("lock-user", new pHTTPRequest_Handler_Action_LockUser());
			m_actions.put("get-session", new pHTTPRequest_Handler_Action_GetSession());
			m_actions.put("get-sessions", new pHTTPRequest_Handler_Action_GetSessions());
			m_actions.put("delete-session", new pHTTPRequest_Handler_Action_DeleteSession());
			m_actions.put(ANAME_DELETE_LIBRARY_RECENT, new pHTTPRequest_Handler_Action_DeleteLibraryRecent());
			m_actions.put("get-transcodings", new pHTTPRequest_Handler_Action_GetObject()
			{
				@Override
				protected pString.pHasJSONString getObject() { return pTranscoderManager.getDefaultInstance(); }
			});
			m_actions.put("get-media-conversions", new pHTTPRequest_Handler_Action_GetObject()
			{
				@Override
				protected pString.pHasJSONString getObject() { return pConversionManager.getDefaultInstance().getMediaConversions(); }
			});
			m_actions.put("get-url-cache", new pHTTPRequest_Handler_Action_GetObject()
			{
				@Override
				protected pString.pHasJSONString getObject() { return tv.selridor.fwrk.net.pURLFileCache.getDefaultInstance(); }
			});
			m_actions.put("start-plugin", new pHTTPRequest_Handler_Action_StartPlugin());
			m_actions.put("stop-plugin", new pHTTPRequest_Handler_Action_StopPlugin());
			m_actions.put("start-auth", new pHTTPRequest_Handler_Action_StartAuth());
		}

		public pHTTPRequest_Handler_Server(pMediaLibraryHTTPViewer p_viewer)
		{
			super(p_viewer, null);
			addHandler(new pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$7(this));
		}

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
			else if(pMediaLibraryHTTPViewer.checkAdminRole(p_request) != null)
			{
				// A user who is not an administrator gets the get-user action only.
				final pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
					return i_reply;
				return m_actions.get("get-user").handle(p_request, m_data_view);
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
			if(i_host != null && i_host.indexOf(':') > 0)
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

        /**
         * Cache key whose last-modified time folds together the library, the object (when it has a
         * time), the registered user, and that user's deny and allow filters. A change to any of
         * these moves the key's time. Because the filters are looked up by username, each user's
         * key follows their own filters.
         */
        private static class pHTTPCachedObject_Key
            extends
            pHTTPCachedObject
            {

            public pHTTPCachedObject_Key(
                pMediaLibrary p_library,
                pHTTPMessage_Request p_request,
                pHTTPUserSession p_session,
                Object p_object)
                {
                // The request and object go to the superclass first; every later line then folds
                // one more source into the time already set.
                super(p_request, p_object);
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library));
                // Only objects that expose a modification time take part; any other object adds
                // nothing here.
                if (p_object instanceof pHasLastModified)
                    {
                    setLasModified(pDefaultHasLastModified.maxLastModified(this, (pHasLastModified)p_object));
                    }
                // p_session must not be null; its registered user and username are both read
                // below.
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_session.getRegisteredUser()));
                setLasModified(pDefaultHasLastModified
                    .maxLastModified(this, p_library.getFilterDeny(p_session.getUsername())));
                setLasModified(pDefaultHasLastModified.maxLastModified(this,
                    p_library.getFilterAllow(p_session.getUsername())));
                }

            /**
             * Gives the library behind the wrapped object, whether that is the library itself or
             * an object belonging to one. Any other object gives null.
             */
            public pMediaLibrary getMediaLibrary()
                {
                Object i_obj = getObject();
                if (i_obj instanceof pMediaLibrary)
                    return (pMediaLibrary)i_obj;
                if (i_obj instanceof pMediaLibrary.pMediaLibrary_Object)
                    return ((pMediaLibrary.pMediaLibrary_Object)i_obj).getMediaLibrary();
                return null;
                }
            }

        /**
         * Caches by library ID string rather than by the library object itself.
         */
        private static class pHTTPCachedObject_Library
            extends
            pHTTPCachedObject
            {

            public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library)
                {
                super(p_request, p_library.getID());
                }

            /**
             * The key is the library ID (a string).
             */
            @Override
            public Object getObject()
                {
                // The stored object is the ID, so the library is looked up again on every call. A
                // cached entry therefore follows whatever library is registered under that ID at
                // the time.
                return pMediaLibrary.getLibraryByID(super.getObject().toString());
                }
            }

        /**
         * Base of the view actions, with one handle overload per request form: a group of groups;
         * a group or document with a play handler; and a group or document with a playlist file
         * list. Subclasses answer the forms they don't serve with RESPONSE_JSON_404 or null.
         */
        private static abstract class pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action()
                {
                }

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable;

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable;

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable;

            /**
             * Order: authentication first, then ownership, then the admin role. When a document is
             * given, only the document is checked, never its group. An object under access control
             * is decided by ownership alone: the owner proceeds and anyone else gets 403, without
             * the admin role being consulted. The admin role is checked only for objects without
             * access control, or when both the document and the group are null.
             */
            protected pHTTPMessage_Response handleAdminOrOwner(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                // Reached only after checkAuth has returned null for this request.
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (p_document != null)
                    {
                    if (p_document instanceof pHasSimpleAccessControl)
                        {
                        if (!pRegisteredUser.isOwner(p_document, i_session.getRegisteredUser()))
                            {
                            return pHTTPMessage_Response.RESPONSE_403;
                            }
                        return handleImpl(p_request, p_group, p_document, p_play);
                        }
                    }
                else if (p_group != null)
                    {
                    if (p_group instanceof pHasSimpleAccessControl)
                        {
                        if (!pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser()))
                            {
                            return pHTTPMessage_Response.RESPONSE_403;
                            }
                        return handleImpl(p_request, p_group, p_document, p_play);
                        }
                    }

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                return handleImpl(p_request, p_group, p_document, p_play);
                }

            /**
             * Default does nothing and returns null. Actions routed through handleAdminOrOwner
             * override this to do their work once access is granted.
             */
            protected pHTTPMessage_Response handleImpl(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return null;
                }
            }

        /**
         * Action form keyed by a name and a single document, for handlers that need no group or
         * play context.
         */
        private static abstract class pHTTPRequest_Handler_Action_Document
            {

            public pHTTPRequest_Handler_Action_Document()
                {
                }

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                String p_name,
                pMediaLibrary.pMediaDocument p_document)
                throws
                Throwable;
            }

        static class pHTTPRequest_Handler_Action_ReImport
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_ReImport()
                {
                }

            /**
             * Same as the four-argument form, with the metadata taken from the request.
             */
            public static pHTTPMessage_Response reimport(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocument p_document,
                File i_file)
                throws
                Throwable
                {
                return reimport(p_request, p_document, i_file, pMediaLibraryHTTPViewer.getMetadata(p_request));
                }

            public static pHTTPMessage_Response reimport(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocument p_document,
                File i_file,
                pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
                throws
                Throwable
                {
                // The import flags come from the request, but re-import is always forced on. The
                // file is then imported again whatever the request asked for.
                pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                i_flags.setReImportFiles(true);
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().add(i_file, p_metadata, i_flags);
                // Ties the task to this document and its file.
                i_task.setFiles(p_document, i_file, null);
                // Unlike the group paths in handle, this reply also carries the task ID.
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON(), i_task.getID());
                }

            /**
             * List form: the task is not tied to a document, so no setFiles call is made.
             */
            public static pHTTPMessage_Response reimport(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocument p_document,
                List<File> i_file,
                pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
                throws
                Throwable
                {
                pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                i_flags.setReImportFiles(true);
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().add(i_file, p_metadata, i_flags);
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON(), i_task.getID());
                }

            /**
             * Re-imports the resolved file of the document, or the group's file or the files of its
             * documents. With <I>status=true</I> returns the task status of the library instead.
             */
            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Re-import needs the admin role; unlike handleAdminOrOwner, ownership gives no
                // way in.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                // status=true short-circuits before anything is imported. The cast needs either
                // the document or the group to be non-null.
                if (getBoolean(p_request, "status", false))
                    {
                    return handleTaskStatus(
                        p_request,
                        ((pMediaLibrary.pMediaLibrary_Object)(p_document != null ? p_document : p_group)).getMediaLibrary());
                    }
                // A document without a resolved file falls through to the group handling below.
                if (p_document != null)
                    {
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null)
                        {
                        return reimport(p_request, p_document, i_file);
                        }
                    }
                if (p_group != null)
                    {
                    File i_file = p_group.getResolvedFile();
                    if (i_file != null)
                        {
                        // The group's own file is re-imported as one task with no document
                        // attached.
                        pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                        i_flags.setReImportFiles(true);
                        pMediaLibrary.pMediaLibrary_FutureTask i_task =
                            p_group.getMediaLibrary().add(i_file, pMediaLibraryHTTPViewer.getMetadata(p_request), i_flags);
                        i_task.setFiles(null, i_file, null);
                        return returnJSON(p_request, i_task.getStatusJSON());
                        }
                    // With no file of its own, the group's documents' resolved files are collected
                    // into one list and submitted as a single task.
                    pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                    i_flags.setReImportFiles(true);
                    ArrayList<File> i_files = new ArrayList<File>(p_group.size());
                    for (Object i_obj : p_group.values())
                        {
                        if (i_obj instanceof pMediaLibrary.pMediaDocument)
                            {
                            i_file = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();
                            if (i_file != null)
                                {
                                i_files.add(i_file);
                                }
                            }
                        }
                    pMediaLibrary.pMediaLibrary_FutureTask i_task =
                        p_group.getMediaLibrary().add(i_files, pMediaLibraryHTTPViewer.getMetadata(p_request), i_flags);
                    return returnJSON(p_request, i_task.getStatusJSON());
                    }
                // Neither a document file nor a group yields work, so the reply is a JSON 404.
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }
            }

        private static class pHTTPRequest_Handler_Action_Rename
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_Rename()
                {
                }

            /**
             * Renames a playlist; requires ownership of the document or group, or the admin role.
             */
            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // All checks and work go through handleAdminOrOwner, which calls handleImpl below
                // once access is granted.
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
                }

            @Override
            protected pHTTPMessage_Response handleImpl(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // The name is required. A missing or invalid name is reported as text with status
                // 200, not as an HTTP error code.
                String i_name = p_request.getQueryParameter("name");
                if (!pString.isValid(i_name))
                    {
                    return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
                    }
                // Only playlists can be renamed. Other groups, and requests carrying only a
                // document, get a JSON 404.
                if (p_group instanceof pPlaylists_Playlist)
                    {
                    // A playlist can refuse renaming even after the owner or admin check has
                    // passed.
                    if (!p_group.userCanRename())
                        {
                        return pHTTPMessage_Response.RESPONSE_403;
                        }
                    try
                        {
                        p_group.getMediaLibrary().renameGroup(p_group, i_name);
                        }
                    catch (pDuplicateNameException ex)
                        {
                        if (pStaticTraceImpl.isErrorEnabled())
                            {
                            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);
                            }
                        return pHTTPMessage_Response.RESPONSE_CONFLICT;
                        }
                    catch (pUnauthorizedException ex)
                        {
                        if (pStaticTraceImpl.isErrorEnabled())
                            {
                            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);
                            }
                        return pHTTPMessage_Response.RESPONSE_403;
                        }
                    // The reply carries the name read back from the group after renaming, so the
                    // client sees the name as stored.
                    pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_group.getName());
                    // The name may hold any characters, so the charset is given explicitly.
                    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/plain; charset=\"UTF-8\"");
                    return i_response;
                    }
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }
            }

        private static class pHTTPRequest_Handler_Action_ReImportParentFolder
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_ReImportParentFolder()
                {
                }

            /**
             * Re-imports the parent folder of the document's resolved file, or the parent folders of
             * the group's documents. With <I>status=true</I> returns the task status of the library instead.
             */
            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Same checks as re-import: authentication, then the admin role.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                if (getBoolean(p_request, "status", false))
                    {
                    return handleTaskStatus(
                        p_request,
                        ((pMediaLibrary.pMediaLibrary_Object)(p_document != null ? p_document : p_group)).getMediaLibrary());
                    }
                if (p_document != null)
                    {
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null)
                        {
                        // A file with no parent folder falls through to the group handling.
                        File i_parent = i_file.getParentFile();
                        if (i_parent != null)
                            {
                            // The single-argument add applies neither the request's flags nor its
                            // metadata, unlike the group path below.
                            pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().add(i_parent);
                            return returnJSON(p_request, i_task.getStatusJSON());
                            }
                        }
                    }
                if (p_group != null)
                    {
                    // Re-import is forced on whatever the request flags say, as in the re-import
                    // action.
                    pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                    i_flags.setReImportFiles(true);
                    ArrayList<File> i_files = new ArrayList<File>(p_group.size());
                    for (Object i_obj : p_group.values())
                        {
                        if (i_obj instanceof pMediaLibrary.pMediaDocument)
                            {
                            File i_file = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();
                            if (i_file != null)
                                {
                                File i_parent = i_file.getParentFile();
                                // Documents sharing a folder add that folder only once. For
                                // example, three documents in one folder and one in another give
                                // two entries.
                                if (i_parent != null && !i_files.contains(i_parent))
                                    {
                                    i_files.add(i_parent);
                                    }
                                }
                            }
                        }
                    // No document gave a parent folder, so no task is started and the reply is a
                    // JSON 404.
                    if (i_files.size() > 0)
                        {
                        // The folders are submitted without metadata.
                        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().add(i_files, null, i_flags);
                        return returnJSON(p_request, i_task.getStatusJSON());
                        }
                    }
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }
            }

        private static class pHTTPRequest_Handler_Action_Play
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_Play()
                {
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Playback is delegated as is; this action performs no authentication of its own.
                return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, p_play);
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                // Playlist file lists are played through the same delegate.
                return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, i_list);
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Groups of groups can't be played; null is returned.
                return null;
                }
            }

        private static class pHTTPRequest_Handler_Action_ResetPlay
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_ResetPlay()
                {
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Only POST may change play counts. The method is checked before authentication,
                // so a non-POST request gets 405 even without a session.
                if (!p_request.getMethod().equals("POST"))
                    {
                    return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
                    }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                if (p_document == null)
                    {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                    }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // Resets the plays of the requesting user only.
                p_document.resetPlays(i_session.getUsername());
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return null;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return null;
                }
            }

        private static class pHTTPRequest_Handler_Action_IncrPlay
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_IncrPlay()
                {
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Same order as the reset: POST first, then authentication.
                if (!p_request.getMethod().equals("POST"))
                    {
                    return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
                    }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // Records a play for the requesting user only. p_document must not be null here.
                p_document.playing(i_session.getUsername(), false);
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return null;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return null;
                }
            }

		/**
		 * Removes a document, a group's objects, or a group-group from the playlist named by
		 * playlist-id. Only DELETE is accepted.
		 */
		private static class pHTTPRequest_Handler_Action_RemoveFromPlaylist extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_RemoveFromPlaylist() {}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// The method is checked before authentication, so a wrong verb gets 405 even
				// without a session.
				if (!p_request.getMethod().equals("DELETE"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				// A missing playlist-id is reported as a 200 with an error text, not as a 4xx
				// status.
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				// Either the document or the group must be non-null, because the library is taken
				// from whichever is present.
				pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				// Playlists with access control need the caller to own them, and ownership alone
				// is enough. Any other playlist needs the admin role instead.
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pMediaLibrary_FutureTask i_task = null;
				if (p_document != null) {
					i_task = p_document.getMediaLibrary().removeFromGroup(p_document, i_playlist);
				} else
					if (p_group != null) {
						i_task = p_group.getMediaLibrary().removeFromGroup(p_group.getObjectList(), i_playlist);
					}
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				if (!p_request.getMethod().equals("DELETE"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// The group-group itself is wrapped as the single object removed from the
				// playlist.
				pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().removeFromGroup(new Object[] { p_groupgroup }, i_playlist);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

		}

		/**
		 * Records play progress for a document from the "time" parameter, which defaults to "0".
		 * Only POST is accepted.
		 */
		private static class pHTTPRequest_Handler_Action_PlayUpdate extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_PlayUpdate() {}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				if (!p_request.getMethod().equals("POST"))
					return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				String i_time = p_request.getQueryParameter("time", "0");
				try {
					// Only the digits before the first dot are parsed, so "12.75" gives 12. A dot
					// at index 0 is not treated as a separator and the whole string is passed on.
					int i_dot = i_time.indexOf('.');
					long i_ltime = pLongUtil.parsePositiveLong(i_time, 0, i_dot > 0 ? i_dot : i_time.length(), 10);
					if (pStaticTraceImpl.isDebugEnabled())
						pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing update: ", pString.toString(i_ltime));
					p_document.playingUpdated(i_session.getUsername(), i_ltime, true);
				} catch (NumberFormatException ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return null;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return null;
			}

		}

		/**
		 * Copies a document, or the filtered documents of a group or group-group, into the
		 * playlist named by playlist-id.
		 */
		private static class pHTTPRequest_Handler_Action_AddToPlaylist extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_AddToPlaylist() {}

			private pMediaLibrary_FutureTask handle(pMediaLibrary i_library, final pMediaDocumentGroup i_playlist, List<pMediaDocument> i_list) {
				// Callers never pass an empty list. One document goes through the single-object
				// copy, and two or more go through the array form.
				switch (i_list.size()) {
					case 1:
						return i_library.copyToGroup(i_list.get(0), i_playlist);
					default:
						return i_library.copyToGroup(i_list.toArray(pMediaDocument.OBJECTDOCUMENTS_EMPTY_ARRAY), i_playlist);
				}
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pMediaLibrary_FutureTask i_task = null;
				if (p_document != null) {
					i_task = p_document.getMediaLibrary().copyToGroup(p_document, i_playlist);
				} else
					if (p_group != null) {
						pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
						ArrayList<pMediaDocument> i_list = new ArrayList<pMediaDocument>(p_group.size());
						// Documents are gathered in the group's list order, so the copy keeps the
						// order the user sees. Those hidden by the session's filter are left out.
						for (Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
							if ((i_doc instanceof pMediaDocument) && pTheaterView.getFilter(i_session, ((pMediaDocument) i_doc).getMediaLibrary()).accept(i_doc))
								i_list.add((pMediaDocument) i_doc);
						}
						// If the filter hides every document, an empty JSON reply is returned and
						// no task is started.
						if (i_list.isEmpty()) {
							return pHTTPRequest_Handler_View.returnJSON(p_request, null);
						}
						i_task = handle(p_group.getMediaLibrary(), i_playlist, i_list);
					}
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				ArrayList<pMediaDocument> i_list = new ArrayList<pMediaDocument>();
				for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
					if (!(i_group instanceof pMediaDocumentGroup))
						continue;
					// The filter comes from each group's own library. A group must pass it before
					// any of its documents are looked at, and each document must pass it too.
					pFilter i_filter = pTheaterView.getFilter(i_session, ((pMediaDocumentGroup) i_group).getMediaLibrary());
					if (!i_filter.accept(i_group))
						continue;
					for (Object i_doc : ((pMediaDocumentGroup) i_group).getObjectList(((pMediaDocumentGroup) i_group).getListComparator())) {
						if ((i_doc instanceof pMediaDocument) && i_filter.accept(i_doc))
							i_list.add((pMediaDocument) i_doc);
					}
				}
				if (i_list.isEmpty()) {
					return pHTTPRequest_Handler_View.returnJSON(p_request, null);
				}
				return pHTTPRequest_Handler.handle(p_request, handle(p_groupgroup.getMediaLibrary(), i_playlist, i_list));
			}

		}

		/**
		 * Removes a document or a group from the library once the admin-or-owner check passes.
		 */
		private static class pHTTPRequest_Handler_Action_Remove extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_Remove() {}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return handleAdminOrOwner(p_request, p_group, p_document, p_play);
			}

			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Recycling is on unless the request turns it off.
				boolean i_recycle = getBoolean(p_request, "recycle", true);
				if (p_document != null) {
					// Checked first, so neither force nor delete-file can get past a document that
					// refuses removal.
					if (!p_document.userCanRemove())
						return pHTTPMessage_Response.RESPONSE_403;
					boolean i_delete = getBoolean(p_request, "delete-file", false);
					boolean i_force = getBoolean(p_request, "force", false);
					// Force skips the resolved-file check below. Without it, a document whose file
					// cannot be resolved ends in 404.
					if (i_force) {
						pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);
					}
					File i_file = p_document.getResolvedFile();
					if (i_file != null) {
						pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);
					}
				} else
					if (p_group != null) {
						// Groups never delete files, whatever delete-file says.
						pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().remove(p_group, false, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);
					}
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			}

		}
		
		/**
		 * Starts conversions through the conversion manager for a document, a group (one
		 * concatenated output or one output per input in batch mode) or a file from a play
		 * session. Each conversion runs asynchronously and is polled by statusid.
		 */
		static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action
		{

			public pHTTPRequest_Handler_Action_Convert() {}

			protected static File getOutputFile(pHTTPMessage_Request p_request, File i_file) {
				File i_out = null;
				String i_name = p_request.getQueryParameter("name");
				if (pString.isValid(i_name)) {
					i_out = new File(i_name);
					if (!i_out.isAbsolute())
						i_out = new File(i_file.getParentFile(), i_name);
					// A "name" that resolves outside the source file's folder is dropped, whether
					// it was relative or absolute, and the default below is used.
					if (!isInsideFolder(i_file.getParentFile(), i_out))
						i_out = null;
				}
				if (i_out == null) {
					// The default is the input name with its extension replaced, e.g. "clip.avi"
					// gives "clip.m4v" in the same folder.
					i_out = new File(i_file.getParentFile(),
							pFilenameUtil.removeExtension(i_file.getName()) + ".m4v");
				}
				return i_out;
			}

			private static boolean isInsideFolder(File p_folder, File p_file) {
				try {
					// A null folder (a file with no parent) is checked against the current working
					// directory.
					String i_base = (p_folder != null ? p_folder : new File(".")).getCanonicalPath();
					String i_path = p_file.getCanonicalPath();
					// Without the trailing separator, a base of "/media/tv" would also match
					// "/media/tv2/x.m4v". With it, only paths under "/media/tv/" pass.
					if (!i_base.endsWith(File.separator))
						i_base = i_base + File.separator;
					return i_path.startsWith(i_base);
				} catch (IOException e) {
					return false;
				}
			}

			protected static Runnable getImportRunnable(pHTTPMessage_Request p_request, final pMediaDocument p_document, final File i_file) {
				Runnable p_runnable = null;
				// Import defaults to on. With import=false no runnable is built and null is
				// returned.
				boolean i_import = getBoolean(p_request, "import", true);
				if (i_import) {
					// The request, document and input file travel in the data array and are read
					// back by index in run().
					p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, p_document, i_file }) {

						@Override
						public void run() {
							pHTTPMessage_Request p_request = (pHTTPMessage_Request) getData()[0];
							pMediaDocument p_document = (pMediaDocument) getData()[1];
							File p_file_input = (File) getData()[2];
							try {
								// The output file is worked out again from the request at run
								// time, so it matches the one chosen by getOutputFile.
								pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, pHTTPRequest_Handler_Action_Convert.getOutputFile(p_request, p_file_input), pMediaLibraryHTTPViewer.getMetadata(p_document));
								// Output holds the reply and its x-status-id header. On failure
								// the trace is printed and no output is set.
								setOutputData(new Object[] { i_response, i_response.getHeaderValue("x-status-id") });
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}

					};
				}
				return p_runnable;
			}
			// Returns an error response, or the id of the started conversion
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMetadata p_infile, final Runnable p_runnable) throws Throwable
			{
				if(!(p_infile instanceof pFileUtil.pFileContainer))
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				final File i_file = ((pFileUtil.pFileContainer)p_infile).getFile();
				if(i_file==null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if(i_file.exists()==false)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "Input file does not exist: "+i_file.getName());
				final File i_out = getOutputFile(p_request, i_file);
				// When the output resolves to the input file itself, nothing is converted and the
				// File is returned in place of an id.
				if(i_out.equals(i_file))
					return i_out;
				// An existing output is overwritten only with replace=true. Otherwise the reply is
				// a conflict.
				final boolean i_replace = getBoolean(p_request, "replace", false);
				if(i_out.exists() && i_replace==false)
					return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
				else
				{
					try
					{
						final pMetadataAndFile i_data = new pMetadataAndFile(i_file);
						i_data.setDuration(p_infile.getDuration());
						i_data.setDimension(p_infile.getDimension());
						// start and end are copied unparsed from the query, and only when
						// selecttime=true.
						if(getBoolean(p_request, "selecttime", false))
						{
							i_data.put("start", p_request.getQueryParameter("start"));
							i_data.put("end", p_request.getQueryParameter("end"));
						}
						final String i_id = pConversionManager.getDefaultInstance().convert(i_data, i_out, p_runnable, p_library.getErrorEventHandler());
						// A null id from the conversion manager is reported as 500.
						if(i_id != null)
							return i_id;
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					catch(final IllegalArgumentException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
					catch(final IllegalStateException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
				}
			}
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final File i_out, final Runnable p_runnable) throws Throwable
			{
				File i_efile;
				// This check gives the generic message when no input exists at all. The next check
				// names the first missing input when only some are absent.
				if(pFileUtil.getFirstExistentFile(p_infiles)==null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if((i_efile = pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "Input file does not exist: "+i_efile.getName());
				final boolean i_replace = getBoolean(p_request, "replace", false);
				if(i_out.exists() && i_replace==false)
					return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
				else
				{
					try
					{
						final String i_id = pConversionManager.getDefaultInstance().convert(p_infiles, i_out, p_runnable, p_library.getErrorEventHandler());
						if(i_id != null)
							return i_id;
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					catch(final IllegalArgumentException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
					catch(final IllegalStateException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
				}
			}
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final List<File> p_outfiles, final Runnable p_runnable) throws Throwable
			{
				File i_efile;
				if(pFileUtil.getFirstExistentFile(p_infiles)==null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if((i_efile = pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "Input file does not exist: "+i_efile.getName());
				final boolean i_replace = getBoolean(p_request, "replace", false);
				if(i_replace==false && (i_efile = pFileUtil.getFirstExistentFile(p_outfiles))!=null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), "Output file already exists: "+i_efile.getName());
				else
				{
					try
					{
						final String i_id = pConversionManager.getDefaultInstance().convert(p_infiles, p_outfiles, p_runnable, p_library.getErrorEventHandler());
						if(i_id != null)
							return i_id;
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					catch(final IllegalArgumentException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
					catch(final IllegalStateException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
				}
			}
			
			private pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable
			{
				if(p_document!=null)
				{
					final File i_file = p_document.getResolvedFile();
					if(i_file!=null)
					{
						final Object i_response = handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata(), getImportRunnable(p_request, p_document, i_file));
						// Any result that is not a response is a conversion id. It is wrapped as
						// an async reply whose statusid the client polls with status=true.
						if(i_response instanceof pHTTPMessage_Response)
							return (pHTTPMessage_Response)i_response;
						else
							return returnJSON(p_request, "{\"async\": true, \"statusid\":\""+i_response.toString()+"\"}");
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				// Authentication is checked before everything else, including status polling.
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				if(getBoolean(p_request, "status", false))
				{
					final String i_id = p_request.getQueryParameter("statusid");
					if(pString.isValid(i_id)==false)
						return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;
					try
					{
						// While the conversion runs, the same async reply is sent back so the
						// client keeps polling with the same id.
						if(pConversionManager.getDefaultInstance().isCompleted(i_id)==false)
							return returnJSON(p_request, "{\"async\":true,\"statusid\":\""+i_id+"\"}");
						final Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);
						if(i_runnable_import instanceof pSwingUtil.pRunnable)
						{
							// Slot 1 of the end runnable is read as the id of a follow-up task,
							// and that task's status is reported. With no end runnable, the
							// library's general task status is returned instead.
							final Object i_status_id = (((pSwingUtil.pRunnable)i_runnable_import).getOutputData(1));
							return pHTTPRequest_Handler.handleTaskStatus(p_request, pString.valueOf(i_status_id, null), ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary());
						}
						else if(i_runnable_import==null)
							return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary());
					}
					catch(final pDesktop.pDesktopExecutionException ex)
					{
						return returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex);
					}
					catch(final pSwingUtil.pRunnable.pExecutionFailure ex)
					{
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					return returnJSON(p_request, null);
				}
				if(p_document!=null)
				{
					final String i_play_url = p_request.getQueryParameter("play_url");
					if(pString.isValid(i_play_url)==true)
					{
						final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
						// Without a play session or a first file, no response object is built
						// here.
						final pHTTPRequest_Handler_Play.pSession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
						if(i_play_session==null)
							return null;
						else if(i_play_session.getFirstFile()==null)
							return null;
						// Only the basename of play_url is used. It is resolved against the play
						// session's first file, not as a path of its own.
						final File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_play_url));
						if(i_source.exists()==false)
							return new pHTTPMessage_Response(200, "Error: Source file does not exist");
						else if(i_source.isFile()==false)
							return new pHTTPMessage_Response(200, "Error: Source file is not a file");
						else if(i_source.getParentFile()==null)
							return new pHTTPMessage_Response(200, "Error: Source file parent does not exist");
						final pMetadata i_data = new pMetadataAndFile(i_source);
						if(getBoolean(p_request, "selecttime", false))
						{
							i_data.put("start", p_request.getQueryParameter("start_min")+':'+p_request.getQueryParameter("start_s"));
							i_data.put("end", p_request.getQueryParameter("end_min")+':'+p_request.getQueryParameter("end_s"));
						}
						// No runnable is passed, so a file converted from a play session is not
						// imported. Success returns an empty JSON reply, not a statusid.
						final Object i_response = handle(p_request, p_document.getMediaLibrary(), i_data, null);
						if(i_response instanceof pHTTPMessage_Response)
							return (pHTTPMessage_Response)i_response;
						else
							return returnJSON(p_request, null);
					}
					return handle(p_request, p_document);
				}
				else if(p_group!=null)
				{
					pMediaLibrary.pMediaDocument i_first_doc = null;
					final Object[] i_objs = p_group.getObjectList();
					// A group holding exactly one document takes the single-file path. That path
					// uses the document's own metadata and import runnable instead of a
					// one-element concatenation.
					if(i_objs.length==1 && i_objs[0] instanceof pMediaLibrary.pMediaDocument)
						return handle(p_request, (pMediaLibrary.pMediaDocument)i_objs[0]);
					final ArrayList<pMetadata> i_files = new ArrayList<pMetadata>(i_objs.length);
					for(Object i_obj : i_objs)
					{
						if(i_obj instanceof pMediaLibrary.pMediaDocument)
						{
							if(i_first_doc==null)
								i_first_doc = (pMediaLibrary.pMediaDocument)i_obj;
							i_files.add(((pMediaLibrary.pMediaDocument)i_obj).getMetadata());
						}
					}
					if(i_files.size()>0)
					{
						// The concatenation order is by file name, not group order. i_first_doc
						// was picked before sorting, so the output path comes from the first
						// document in group order.
						Collections.sort(i_files, pFilenameUtil.COMPARATOR_FILEOBJECT);
						// i_first_doc is non-null here, because i_files only grows when a document
						// is found.
						final File i_out = getOutputFile(p_request, i_first_doc.getResolvedFile());
						if(getBoolean(p_request, "batch", false))
							return handleBatch(p_request, i_first_doc, i_files, i_out);
						return handleConcat(p_request, i_first_doc, i_files, i_out);
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			private pHTTPMessage_Response handleBatch(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> p_infiles, final File i_out) throws Throwable
			{
				final int i_len = p_infiles.size();
				final String i_ext = pFilenameUtil.getExtension(i_out.getName());
				final ArrayList<File> i_outfiles = new ArrayList<File>(i_len);
				for(int i=0; i<i_len; i++)
				{
					// Every input metadata must be a pFileContainer. Any other type fails this
					// cast.
					final File i_in = ((pFileUtil.pFileContainer)p_infiles.get(i)).getFile();
					// Each output goes next to its input, using the input's name without its
					// extension plus the extension taken from i_out's name.
					i_outfiles.add(new File(i_in.getParentFile(), pFilenameUtil.removeExtension(i_in.getName())+i_ext));
				}
				Runnable p_runnable = null;
				// import defaults to true. With import=false no runnable is passed and converted
				// files are not added to the library.
				if(getBoolean(p_request, "import", true))
					p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, i_first_doc, p_infiles, i_outfiles })
					{
						@Override
						public void run()
						{
							// getData indices follow the constructor arguments: 0 request, 1
							// first document, 2 input list, 3 output list.
							final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)getData(1);
							try
							{
								// The converted files are imported the way getImportRunnable does it;
								// output holds the reply and its x-status-id header.
								@SuppressWarnings("unchecked")
								final pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport((pHTTPMessage_Request)getData(0), i_doc, (List<File>)getData(3), pMediaLibraryHTTPViewer.getMetadata(i_doc));
								setOutputData(new Object[] { i_response, i_response.getHeaderValue("x-status-id") });
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					};
				final Object i_response = handle(p_request, i_first_doc.getMediaLibrary(), p_infiles, i_outfiles, p_runnable);
				if(i_response instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response)i_response;
				else
					return returnJSON(p_request, "{\"async\": true, \"statusid\":\""+i_response.toString()+"\"}");
			}
			
			private pHTTPMessage_Response handleConcat(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> i_files, final File i_out) throws Throwable
			{
				Runnable p_runnable = null;
				if(getBoolean(p_request, "import", true))
					p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, i_first_doc, i_out })
					{
						@Override
						public void run()
						{
							// Index 2 is i_out and index 1 is the first document, matching the
							// constructor argument order; imported the way getImportRunnable does it, and output
							// holds the reply and its x-status-id header.
							try
							{
								final pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport((pHTTPMessage_Request)getData(0), (pMediaLibrary.pMediaDocument)getData(1), (File)getData(2), pMediaLibraryHTTPViewer.getMetadata((pMediaLibrary.pMediaDocument)getData(1)));
								setOutputData(new Object[] { i_response, i_response.getHeaderValue("x-status-id") });
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					};
				final Object i_response = handle(p_request, i_first_doc.getMediaLibrary(), i_files, i_out, p_runnable);
				if(i_response instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response)i_response;
				else
					return returnJSON(p_request, "{\"async\": true, \"statusid\":\""+i_response.toString()+"\"}");
			}
			
			/**
			 * Playlist targets are not handled by this action.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			/**
			 * Groups of groups are not handled by this action.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_RenameParentFolder extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RenameParentFolder()
			{
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				// Renaming needs the admin role as well as a signed-in user.
				if((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request))!=null)
					return i_reply;
				// A status request returns the library task status before any name parameter is
				// checked.
				if(getBoolean(p_request, "status", false))
					return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary());
				else if(p_document!=null || p_group!=null)
				{
					final String i_name = p_request.getQueryParameter("name");
					// name must be non-empty, contain no slash or backslash and come back
					// unchanged from toFilename.
					if(pString.isValid(i_name)==false)
						return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
					else if(i_name.indexOf('/')>=0 || i_name.indexOf('\\')>=0)
						return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\");
					else if(i_name.equals(pFilenameUtil.toFilename(i_name))==false)
						return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters");
					File i_file = p_document!=null ? p_document.getResolvedFile() : p_group.getResolvedFile();
					if(i_file!=null)
					{
						// The folder renamed is the parent of the resolved file. It needs a parent
						// of its own so the new name is placed beside it.
						i_file = i_file.getParentFile();
						if(i_file!=null && i_file.getParentFile()!=null)
						{
							final File i_new = new File(i_file.getParentFile(), i_name);
							// Another existing folder of that name is a conflict unless
							// rename-replace is set.
							if(i_new.exists() && !i_file.getName().equals(i_name) && !getBoolean(p_request, "rename-replace", false))
								return pHTTPMessage_Response.RESPONSE_CONFLICT;
							// rename-replace defaults to false. The reply is the status JSON of
							// the rename task.
							final pMediaLibrary.pMediaLibrary_FutureTask i_task = ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary().renameParentFolder(p_group, i_file, i_new, getBoolean(p_request, "rename-replace", false));
							return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
						}
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_FindMetadata extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_FindMetadata()
			{
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
				if(p_document!=null)
					i_task = p_document.getMediaLibrary().findMetadata(null, p_document, true);
				else if(p_group!=null)
					i_task = p_group.getMediaLibrary().findMetadata(null, p_group, true);
				if(i_task!=null)
					i_task.setPriority(Thread.MAX_PRIORITY);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable
			{
				// Playlist targets are answered with 500 here, while the other actions answer 404.
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().findMetadata(null, p_groupgroup, true);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}
		}
		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action
		{
			/**
			 * Keys of the library's own bookkeeping, kept apart from media metadata.
			 */
			private static final String[] MEDIA_OTHER_KEYS = new String[]{"metadata.library.owner", "metadata.library.private", "metadata.library.title.sort", "create.metadata.group"};
			private static final String JSON_SEE_METADATA_DESCRIPTION = "{\"see\":\"metadata_description\"}";
			/**
			 * Each key appears in dotted and underscored form, for example
			 * "metadata.right.usage.terms" and "metadata_right_usage_terms", so either spelling
			 * matches.
			 */
			public static final String[] OTHER_KEYS = new String[]{"metadata.orientation.exif", "metadata.orientation.exif".replace('.', '_'), "metadata.right.usage.terms", "metadata.right.usage.terms".replace('.', '_')};
			public pHTTPRequest_Handler_Action_GetMetadata()
			{
			}
			
			private void addSingleArwork(pJSONObjectBuilder i_result, pImageDocument p_doc)
			{
				i_result.addArray("artworks");
				i_result.addArrayObject();
				i_result.addMember("uri", p_doc.toDataURL());
				i_result.closeObject();
				i_result.closeArray();
			}
			
			private void addArtwork(pJSONObjectBuilder i_result, File i_file)
			{
				Object i_artworks = pObjectProviders.getDefaultInstance("metadata.artworks").toObject(i_file);
				
				// Empty arrays and lists are treated as no result. Otherwise an empty "artworks"
				// array would be written and the method would return before trying the
				// single-artwork sources.
				if (i_artworks instanceof Object[] && ((Object[])i_artworks).length < 1)
				{
					i_artworks = null;
				}
				
				if (i_artworks instanceof pSimpleList && ((pSimpleList)i_artworks).size() < 1)
				{
					i_artworks = null;
				}
				
				// Elements that are not image documents are skipped, so the array can still end up
				// empty.
				if (i_artworks instanceof Object[] || i_artworks instanceof pSimpleList)
				{
					i_result.addArray("artworks");
					
					for (Object i_obj : i_artworks instanceof Object[] ? (Object[])i_artworks : ((pSimpleList)i_artworks).getObjectList())
					{
						if (i_obj instanceof pImageDocument)
						{
							i_result.addArrayObject();
							i_result.addMember("uri", ((pImageDocument)i_obj).toDataURL());
							i_result.closeObject();
						}
					}
					
					i_result.closeArray();
					
					return;
				}
				
				Object i_art = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file);
				
				if (i_art != null)
				{
					try
					{
						if (i_art instanceof byte[])
						{
							// The document is built on the media file, and its content is then
							// replaced with the artwork bytes.
							pImageDocument i_doc = new pImageDocument(i_file);
							
							i_doc.setContent((byte[])i_art);
							
							addSingleArwork(i_result, i_doc);
							
							return;
						}
						else if (i_art instanceof InputStream)
						{
							pImageDocument i_doc = new pImageDocument(i_file);
							
							i_doc.setContent(pInputStreamUtil.readBytes((InputStream)i_art));
							
							addSingleArwork(i_result, i_doc);
							
							return;
						}
						else if (i_art instanceof File)
						{
							// A missing artwork file is not an error; it falls through to the
							// library's artwork file.
							if (pUnix.testFileExists((File)i_art))
							{
								pImageDocument i_doc = new pImageDocument(i_file);
								
								i_doc.setContent(pUnix.readFile((File)i_art));
								
								addSingleArwork(i_result, i_doc);
								
								return;
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return;
					}
				}
				
				// This is the last source. If it yields nothing, the result gets no "artworks"
				// member at all.
				File i_artf = pMediaLibrary.getArtworkFile(i_file);
				
				if (i_artf != null)
				{
					try
					{
						pImageDocument i_doc = new pImageDocument(i_file);
						
						i_doc.setContent(pUnix.readFile(i_artf));
						
						addSingleArwork(i_result, i_doc);
						
						return;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return;
					}
				}
			}
			
			/**
			 * The document's value wins over the group's. Only when the stored value is blank and
			 * p_all is set is the string provider consulted.
			 */
			private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all)
			{
				String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()), "").trim();
				
				if (p_all && !pString.isValid(i_value))
				{
					i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
					
					if (pString.isValid(i_value))
					{
						i_value = i_value.trim();
					}
				}
				
				return i_value;
			}
			
			private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all)
			{
				String i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
				
				if (p_all && !pString.isValid(i_value))
				{
					i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
					
					if (pString.isValid(i_value))
					{
						i_value = i_value.trim();
					}
				}
				
				return i_value;
			}
			
			/**
			 * Writes one flat "values" array of alternating name and value entries. Entries with
			 * blank values are left out, and "name" comes first when the group has one.
			 */
			public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all)
			{
				i_result.addArray("values");
				
				if (p_group instanceof pHasName)
				{
					i_result.addArrayValue("name");
					i_result.addArrayValue(((pHasName)p_group).getName());
				}
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = null;
					
					switch (i_type)
					{
						// A rating exists only per document and per user, so a group alone never
						// gets one.
						case RATING:
							if (p_document != null)
							{
								i_value = pUserRatings.canonicalize(p_document.getUserRating(p_username));
							}
							break;
							
						// The type is never taken from a provider, even with p_all.
						case TYPE:
							i_value = pString.valueOf(((p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()))), "").trim();
							break;
							
						// The provider always comes from its string provider, even without p_all.
						case PROVIDER:
							i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
							
							if (pString.isValid(i_value))
							{
								i_value = i_value.trim();
							}
							break;
							
						default:
							i_value = getValue(i_type, p_group, p_document, p_all);
					}
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getUnderscoreID());
						
						// a value equal to the description is sent as a reference to it
						switch (i_type)
						{
							// When the long description differs from the description, control
							// falls through to default and the value itself is written.
							case DESCRIPTION_LONG:
								if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				// This second pass writes the async variants of each type under their own names.
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = pString.valueOf(((p_document != null ? p_document.getValue(i_type.getAsyncID()) : p_group.getValue(i_type.getAsyncID()))), "").trim();
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getAsyncUnderscoreID());
						
						switch (i_type)
						{
							case DESCRIPTION:
								// The reference is used only when the async value is longer than
								// the reference text itself (30 characters), so it never replaces
								// a value shorter than itself. A matching value of 30 characters
								// or fewer is sent in full.
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								i_result.addArrayValue(i_value);
								break;
							// The async long description is checked against the short description
							// first, then against the long one. Either match emits a reference to
							// the matching one. If neither matches, control falls through to default
							// and the value is sent as is.
							case DESCRIPTION_LONG:
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"" + pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG.getUnderscoreID() + "\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				for (String i_key : MEDIA_OTHER_KEYS)
				{
					// Unlike the other values, these are neither trimmed nor defaulted to empty.
					String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key), null);
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_key.replace('.', '_'));
						i_result.addArrayValue(i_value);
					}
				}
				
				// "url" is sent only for a document whose resolved file is accepted as a URL file
				// and yields a URL.
				if (p_document != null)
				{
					File i_file = p_document.getResolvedFile();
	
					if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file))
					{
						URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
	
						if (i_url != null)
						{
							i_result.addArrayValue("url");
							i_result.addArrayValue(i_url.toString());
						}
					}
				}
				
				// MNAME_PRES holds pairs: a source key at each even index and its output name at
				// the following odd index. An odd length would read past the end.
				for (int i = 0;i<pMediaLibraryConstants.MNAME_PRES.length;i+=2)
				{
					String i_key = pMediaLibraryConstants.MNAME_PRES[i];
					
					String i_value = Objects.toString(p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key), "").trim();

					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
						i_result.addArrayValue(i_value);
					}
				}
				
				i_result.closeArray();
			}
			
			/**
			 * This variant covers a group of groups. It sends no user rating, and of the other
			 * keys only the sort title and "create.metadata.group".
			 */
			public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all)
			{
				i_result.addArray("values");
				
				if (p_group instanceof pHasName)
				{
					i_result.addArrayValue("name");
					i_result.addArrayValue(((pHasName)p_group).getName());
				}
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = null;
					
					switch (i_type)
					{
						case RATING:
							break;
							
						case TYPE:
							i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
							break;
							
						case PROVIDER:
							i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
							
							if (pString.isValid(i_value))
							{
								i_value = i_value.trim();
							}
							break;
							
						default:
							i_value = getValue(i_type, p_group, p_all);
					}
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getUnderscoreID());
						
						switch (i_type)
						{
							case DESCRIPTION_LONG:
								if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = pString.valueOf(((p_group.getValue(i_type.getAsyncID()))), "").trim();
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getAsyncUnderscoreID());
						
						switch (i_type)
						{
							case DESCRIPTION:
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								i_result.addArrayValue(i_value);
								break;
							case DESCRIPTION_LONG:
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"" + pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG.getUnderscoreID() + "\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				String i_value = pString.valueOf(p_group.getValue("metadata.library.title.sort"), "").trim();
				
				if (pString.isValid(i_value))
				{
					i_result.addArrayValue("metadata.library.title.sort".replace('.', '_'));
					i_result.addArrayValue(i_value);
				}

				i_value = pString.valueOf(p_group.getValue("create.metadata.group"), "").trim();

				if (pString.isValid(i_value))
				{
					i_result.addArrayValue("create.metadata.group".replace('.', '_'));
					i_result.addArrayValue(i_value);
				}

				for (int i = 0;i<pMediaLibraryConstants.MNAME_PRES.length;i+=2)
				{
					String i_key = pMediaLibraryConstants.MNAME_PRES[i];
					
					i_value = Objects.toString(p_group.getValue(i_key), "").trim();

					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
						i_result.addArrayValue(i_value);
					}
				}
				
				i_result.closeArray();
			}
			
			/**
			 * Values here come straight from providers on the file, not from stored metadata.
			 */
			public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, File i_sfile, boolean p_all)
			{
				i_result.addArray("values");
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = null;
					Object i_v = null;
					
					// String-valued types use their own provider. Of the other types only
					// IMAGE_DIMENSIONS is written, as separate width and height numbers, e.g.
					// 1920.0 becomes 1920.
					if (i_type.getValueClass().equals(String.class))
					{
						i_value = i_type.getProvider().toString(i_sfile);
						
						if (pString.isValid(i_value))
						{
							i_result.addArrayValue(i_type.getUnderscoreID());
							i_result.addArrayValue(i_value);
						}
					}
					else
					{
						switch (i_type)
						{
							case DIMENSIONS:
								i_v = pObjectProviders.getDefaultInstance(i_type.getID()).toObject(i_sfile);
								
								if (i_v instanceof Dimension)
								{
									i_result.addArrayValue("width");
									i_result.addArrayValue((long)((Dimension)i_v).getWidth());
									i_result.addArrayValue("height");
									i_result.addArrayValue((long)((Dimension)i_v).getHeight());
								}
								break;
								
							default:
						}
					}
				}
				
				int i_len = OTHER_KEYS.length;
				
				for (int i = 0;i<i_len;i+=2)
				{
					String i_key = OTHER_KEYS[i];
					
					String i_value = pStringProviders.getDefaultInstance(i_key, false).toString(i_sfile);
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(OTHER_KEYS[i+1]);
						i_result.addArrayValue(i_value);
					}
				}
				
				i_result.closeArray();
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return handleAdminOrOwner(p_request, p_group, p_document, p_play);
			}
        @Override
        protected pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable {
            // Any "contents" value other than "values", including a missing one, gives the object
            // form.
            boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");
            final String i_file = p_request.getQueryParameter("file");
            pRelatedFile file = null;
            // A "file" parameter with no document is ignored: file stays null and the answer
            // describes the group or document as usual.
            if(pString.isValid(i_file)) {
                if(p_document != null) {
                    File i_dfile = p_document.getResolvedFile();
                    // Falls back to the unresolved file so that a base folder can still be found.
                    if(i_dfile == null) i_dfile = p_document.getFile();
                    // When the document is a folder, the requested file is looked up inside it;
                    // otherwise it is looked up next to the document's file.
                    final File i_base = i_dfile.isDirectory() ? i_dfile : i_dfile.getParentFile();
                    final File i_target = new File(i_base, i_file);
                    // A "file" value that resolves outside the base folder, through ".." or a
                    // link, gets a 404 rather than being read.
                    if(!isInside(i_base, i_target)) return RESPONSE_JSON_404;
                    file = new pRelatedFile(i_target, i_dfile);
                }
            }
            final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            if(!i_values) {
                if(p_document instanceof pHasName) i_result.addMember("name", ((pHasName)p_document).getName());
                else if(p_group instanceof pHasName) i_result.addMember("name", ((pHasName)p_group).getName());
                // With a document, every metadata type is written, as "" when unset, so callers
                // always see the same keys; the "async" object below repeats them from the async
                // IDs.
                for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
                    if(p_document != null) i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getID()), "").trim());
                i_result.addObject("async");
                for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
                    if(p_document != null) i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getAsyncID()), "").trim());
                i_result.closeObject();
            } else {
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if(file != null) getJSONValues(i_session.getUsername(), i_result, file, false);
                else getJSONValues(i_session.getUsername(), i_result, p_group, p_document, false);
            }
            // Suggestions are built from the resolved file, not from stored metadata, and are left
            // out when the document has no resolved file.
            if(getBoolean(p_request, "suggestions", true) && (p_document != null)) {
                final File i_dfile = p_document.getResolvedFile();
                if(i_dfile != null) {
                    i_result.addObject("suggestions");
                    
                    i_result.addObject("book");
                    i_result.addMember("author", pBooks_Media.getDefaultAuthor(i_dfile));
                    i_result.addMember("title", pBooks_Media.getDefaultTitle(i_dfile));
                    i_result.closeObject();
                    
                    i_result.addObject("music");
                    i_result.addMember("album", pMusic_Song.getDefaultAlbum(i_dfile));
                    String i_value = pMusic_Song.getDefaultAlbumArtist(i_dfile);
                    if(pString.isValid(i_value)) {
                        // The name is split on featuring separators, and an array is written only
                        // when it splits into more than one token. A single artist adds no member,
                        // and empty tokens are skipped, so the array can hold fewer entries than
                        // were counted.
                        final pStringTokenizer i_st = new pStringTokenizer(i_value, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
                        i_st.rewind();
                        if(i_st.countTokens() > 1) {
                            i_result.addArray("albumArtist");
                            while(i_st.hasMoreTokens()) {
                                final String i_artist = i_st.nextToken();
                                if(pString.isValid(i_artist)) i_result.addArrayValue(i_artist);
                            }
                            i_result.closeArray();
                        }
                    }
                    i_value = pMusic_Song.getDefaultArtist(i_dfile);
                    if(pString.isValid(i_value)) {
                        final pStringTokenizer i_st = new pStringTokenizer(i_value, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
                        i_st.rewind();
                        if(i_st.countTokens() > 1) {
                            i_result.addArray("artist");
                            while(i_st.hasMoreTokens()) {
                                final String i_artist = i_st.nextToken();
                                if(pString.isValid(i_artist)) i_result.addArrayValue(i_artist);
                            }
                            i_result.closeArray();
                        }
                    }
                    i_result.addMember("title", pMusic_Song.getDefaultTitle(i_dfile));
                    i_result.closeObject();
                    
                    i_result.addObject("movie");
                    i_result.addMember("genre", pMovies_Media.getDefaultGenre(i_dfile));
                    i_result.addMember("title", pMovies_Media.getDefaultTitle(i_dfile));
                    i_result.addMember("year", pMovies_Media.getDefaultYear(i_dfile));
                    i_result.closeObject();
                    
                    i_result.closeObject();
                }
            }
            // The document's rating takes precedence; the group's is used only when there is no
            // document.
            String i_content_rating = Objects.toString((p_document != null) ? p_document.getValue("metadata.tv.content.rating") : p_group.getValue("metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
                if(i_rating != null) i_result.addObjectMember("content_rating", i_rating);
            }
            // Async ratings are ';'-separated. Pieces that give no rating are skipped, and repeats
            // are written once, so "a;a;b" gives two entries. The list is only created once a
            // first valid rating is found.
            i_content_rating = Objects.toString((p_document != null) ? p_document.getValue("async.metadata.tv.content.rating") : p_group.getValue("async.metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                i_result.addArray("async_content_ratings");
                ArrayList<pContentRating> i_ratings = null;
                final int [] i_data = pStringTrimTokenizer.nextSubstringData();
                while(pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data)) {
                    // The whole string is passed along with the substring data filled in by
                    // nextSubstring, so no piece is copied out.
                    final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
                    if(i_rating != null) {
                        if((i_ratings != null) && i_ratings.contains(i_rating)) continue;
                        i_result.addArrayObject(i_rating);
                        if(i_ratings == null) i_ratings = new ArrayList<pContentRating>();
                        i_ratings.add(i_rating);
                    }
                }
                i_result.closeArray();
            }
            if(getBoolean(p_request, "content_ratings", true)) i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
            if(getBoolean(p_request, "user_country", true)) i_result.addMember("user_country", VALUE_USER_COUNTRY);
            // A related file takes precedence over the document. It uses the second media type
            // list and carries no added or lastModified dates.
            if(file != null) {
                i_result.addObject("file");
                getHandler_Files().getFolderJSON(file, i_result, false, 0, false);
                i_result.closeObject();
                if(getBoolean(p_request, "artwork", true)) addArtwork(i_result, file);
                if(getBoolean(p_request, "langs", true)) i_result.addJSONMember("langs", JSON_LANGS);
                if(getBoolean(p_request, "types", true)) i_result.addJSONMember("types", JSON_MEDIA_TYPES2);
            } else if(p_document != null) {
                final File i_dfile = p_document.getResolvedFile();
                // Artwork is added only for a resolved file, but the file object still falls back
                // to the unresolved file.
                if((i_dfile != null) && getBoolean(p_request, "artwork", true)) addArtwork(i_result, i_dfile);
                i_result.addObject("file");
                getHandler_Files().getFolderJSON((i_dfile != null) ? i_dfile : p_document.getFile(), i_result, false, 0, false);
                i_result.closeObject();
                if(getBoolean(p_request, "langs", true)) i_result.addJSONMember("langs", JSON_LANGS);
                if(getBoolean(p_request, "types", true)) i_result.addJSONMember("types", JSON_MEDIA_TYPES);
                i_result.addDateMember("added", p_document.getAdded());
                i_result.addDateMember("lastModified", p_document.lastModified());
            } else if(p_group != null) {
                final File i_gfile = p_group.getResolvedFile();
                if(i_gfile != null) {
                    i_result.addObject("file");
                    getHandler_Files().getFolderJSON(i_gfile, i_result, false, 0, false);
                    i_result.closeObject();
                }
                // The child file list is off unless requested, and it only includes documents that
                // have a resolved file.
                if(getBoolean(p_request, "files", false)) {
                    i_result.addArray("files");
                    for(final Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                        if(i_doc instanceof pMediaLibrary.pMediaDocument) {
                            final File i_dfile = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
                            if(i_dfile != null) {
                                i_result.addArrayObject();
                                getHandler_Files().getFolderJSON(i_dfile, i_result, false, 0, false);
                                i_result.closeObject();
                            }
                        }
                    }
                    i_result.closeArray();
                }
                i_result.addDateMember("added", p_group.getAdded());
                i_result.addDateMember("lastModified", p_group.lastModified());
            }
            return returnUnprotectedJSON(p_request, i_result.toString());
        }
        
        private static boolean isInside(final File p_base, final File p_file) throws java.io.IOException {
            // A null base compares against the canonical working directory.
            final String i_base = ((p_base != null) ? p_base : new File("")).getCanonicalPath();
            final String i_path = p_file.getCanonicalPath();
            // Canonical paths remove ".." and links before comparing. The separator is appended so
            // that "/a/bc" is not taken to be inside "/a/b"; the base itself counts as inside.
            return i_path.equals(i_base) || i_path.startsWith(i_base.endsWith(File.separator) ? i_base : i_base + File.separator);
        }
        
        @Override
        public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable {
            return RESPONSE_JSON_404;
        }
        @Override
        public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable {
            // Only a request without "children" reaches the admin check below. With "children",
            // the answer comes from the document handler for the first child group that holds a
            // document.
            if(getBoolean(p_request, "children", false)) {
                // answers with the metadata of the first document found in the child groups
                for(final Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
                    if(i_group instanceof pMediaLibrary.pMediaDocumentGroup)
                        for(final Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
                            if(i_doc instanceof pMediaLibrary.pMediaDocument) return handle(p_request, (pMediaLibrary.pMediaDocumentGroup)i_group, (pMediaLibrary.pMediaDocument)i_doc, (pHTTPRequest_Handler_Play)null);
                // No child group holds a document.
                return RESPONSE_JSON_404;
            }
            // A non-null reply means the request is refused, and that reply is returned as is.
            pHTTPMessage_Response i_reply = checkAdminRole(p_request);
            if(i_reply != null) return i_reply;
            final boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");
            final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            if(i_values) {
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                getJSONValues(i_session.getUsername(), i_result, p_groupgroup, false);
            } else if(p_groupgroup instanceof pHasName) i_result.addMember("name", ((pHasName)p_groupgroup).getName());
            String i_content_rating = Objects.toString(p_groupgroup.getValue("metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
                if(i_rating != null) i_result.addObjectMember("content_rating", i_rating);
            }
            i_content_rating = Objects.toString(p_groupgroup.getValue("async.metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                i_result.addArray("async_content_ratings");
                ArrayList<pContentRating> i_ratings = null;
                final int [] i_data = pStringTrimTokenizer.nextSubstringData();
                while(pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data)) {
                    final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
                    if(i_rating != null) {
                        if((i_ratings != null) && i_ratings.contains(i_rating)) continue;
                        i_result.addArrayObject(i_rating);
                        if(i_ratings == null) i_ratings = new ArrayList<pContentRating>();
                        i_ratings.add(i_rating);
                    }
                }
                i_result.closeArray();
            }
            // Unlike the document view, these members are always sent, whatever the query flags
            // say.
            i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
            i_result.addMember("user_country", VALUE_USER_COUNTRY);
            i_result.addDateMember("added", p_groupgroup.getAdded());
            i_result.addDateMember("lastModified", p_groupgroup.lastModified());
            return returnUnprotectedJSON(p_request, i_result.toString());
        }
		}
        private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action
        {

            /**
             * Public, but the class is private, so only code in this file can construct it.
             */
            public pHTTPRequest_Handler_Action_SetMetadata() {
            }
            private HashMap<String,Object> getValues(pHTTPMessage_Request p_request)
            {
                pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
                boolean i_post = p_request.getMethod().equals("POST") && i_content != null && pString.equals(i_content.getMIMEType(),"application/x-www-form-urlencoded");

                HashMap<String,Object> i_values = new HashMap<>();
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
                {
                    String i_key = i_type.getID();
                    String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
                    if (i_value != null) i_values.put(i_key,i_value);
                }

                // Rename the file.
                boolean i_rename = pBooleanUtil.convertXMLvalue(i_post ? p_request.getBody_QueryParameter("rename_file") : p_request.getQueryParameter("rename_file"),false);
                if (i_rename)
                {
                    String i_filename_new = i_post ? p_request.getBody_QueryParameter("filename_new") : p_request.getQueryParameter("filename_new");
                    if (pString.isValid(i_filename_new)) i_values.put("filename_new",i_filename_new);
                }

                String i_id = "metadata.artwork".replace('.','_');
                String i_artwork = i_post ? p_request.getBody_QueryParameter(i_id) : p_request.getQueryParameter(i_id);
                if (i_artwork != null)
                {
                	File i_file = null;
    				if (i_artwork.startsWith("http"))
    				{
    	                for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values()) if ((i_file = i_handler_play.getFile(p_request,i_artwork)) != null) break;
    				}    	
                	
                	i_file = pHandler_ObjectImages.imageURItoFile((i_file != null) ? tv.selridor.ptools.util.pURLUtil.toURL(i_file).toString() : i_artwork,600);
                	if (i_file != null) i_values.put("metadata.artwork",i_file);
                }
                else if (pBooleanUtil.convertXMLvalue(i_post ? p_request.getBody_QueryParameter("remove_artwork") : p_request.getQueryParameter("remove_artwork"),false)) i_values.put("metadata.artwork",pObject.NULL);

                i_values.put(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName(),pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("savetofile"),false));
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2)
                {
                	String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                	String i_value = i_post ? p_request.getBody_QueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1]) : p_request.getQueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1]);
	                if (pString.isValid(i_value)) i_values.put(i_key,pBooleanUtil.convertXMLvalue(i_value,false));
                }
                return i_values;
			}

			private void deleteArtwork(HashMap<String,Object> p_values)
			{
				if (p_values.get("metadata.artwork") instanceof pTempFile) ((File)p_values.get("metadata.artwork")).delete();
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;
	
				if (getBoolean(p_request,"status",false)) return handleTaskStatus(p_request,((pMediaLibrary.pMediaLibrary_Object)((p_document != null) ? p_document : p_group)).getMediaLibrary());
		
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;

				HashMap<String,Object> i_values = null;
				if (p_document != null)
				{
					i_values = getValues(p_request);

	    			String i_filename = pString.valueOf(i_values.get("filename_new"),null);
	    			File i_rename = (pString.isValid(i_filename)) ? new File(i_filename) : null;
					boolean i_replace = getBodyBoolean(p_request,"rename-replace",false);

	    			if ((i_rename != null) && !p_document.getMediaLibrary().canRenameFile(p_document,i_rename,i_replace))
	    			{
	    				deleteArtwork(i_values);
	    				return new pHTTPMessage_Response(HttpURLConnection.HTTP_CONFLICT,"Error: File cannot be renamed into: " + i_filename);
	    			}

					// getValues always adds the save flag, so a rating alone gives two values.
					if ((i_rename != null) || (i_values.size() != 2) || (i_values.get("metadata.rating") == null))
					{
						if ((i_reply = checkAdminRole(p_request)) != null)
						{
							deleteArtwork(i_values);
							return i_reply;
						}
					}

					File i_file_old = p_document.getFile();
					i_task = p_document.getMediaLibrary().changeMetadata(i_session.getUsername(),p_document,i_values,i_rename,i_replace,getBoolean(p_request,"add",false));
					i_task.setFiles(p_document,i_file_old,i_rename);
					i_task.putValue("target",p_document);
				}
				else if (p_group != null)
				{
					// Is this allowed?
					if (p_group instanceof pHasSimpleAccessControl)
					{
						if (!pRegisteredUser.isOwner(p_group,i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;
					}
					else if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;

					i_values = getValues(p_request);
					boolean p_addvalues = getBoolean(p_request,"add",false);

					boolean i_children = getBoolean(p_request,"children",false);
					if (i_children) i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(),p_group.getObjectList(),i_values,null,false,p_addvalues);
					else
					{
		    			String i_filename = pString.valueOf(i_values.get("filename_new"),null);
		    			File i_rename = (pString.isValid(i_filename)) ? new File(i_filename) : null;
						boolean i_replace = getBodyBoolean(p_request,"rename-replace",false);

		    			if ((i_rename != null) && !p_group.getMediaLibrary().canRenameFile(p_group,i_rename,i_replace)) return new pHTTPMessage_Response(HttpURLConnection.HTTP_CONFLICT,"Error: File cannot be renamed into: " + i_filename);

						i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(),p_group,i_values,i_rename,i_replace,p_addvalues);
					}
					i_task.putValue("target",p_group);

					if (i_values.containsKey("metadata.rating"))
					{
						if (i_values.get("metadata.artwork") instanceof pTempFile) i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
						return pHTTPRequest_Handler.handle(p_request,i_task,p_group);
					}
				}
				if ((i_values != null) && (i_values.get("metadata.artwork") instanceof pTempFile)) i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
				if (getBoolean(p_request,"sync",false)) return pHTTPRequest_Handler.handle(p_request,i_task,null);
				return returnJSON(p_request,i_task.getStatusJSON());
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument p_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;

				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;

				HashMap<String,Object> i_values = null;
				if (p_groupgroup != null)
				{
					if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
					i_values = getValues(p_request);

					boolean p_addvalues = getBoolean(p_request,"add",false);
					boolean i_children = getBoolean(p_request,"children",false);
					if (i_children)
					{
						ArrayList<Object> i_objects = new ArrayList<Object>();
						for (Object i_group: p_groupgroup.getObjectList())
						{
							if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) Collections.addAll(i_objects,((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList());
						}
						if (!i_objects.isEmpty()) i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(),i_objects.toArray(),i_values,null,false,p_addvalues);
					}
					else i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(),p_groupgroup,i_values,null,false,p_addvalues);
				}
				if ((i_values != null) && (i_values.get("metadata.artwork") instanceof pTempFile))
				{
					if (i_task != null) i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
					else deleteArtwork(i_values);
				}
				return pHTTPRequest_Handler.handle(p_request,i_task,null);
			}
        };

        private static class pHTTPRequest_Handler_Action_GetAccess extends pHTTPRequest_Handler_Action
        {
    		public pHTTPRequest_Handler_Action_GetAccess() {}

    		@Override
    		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
    		{
    			return handleAdminOrOwner(p_request,p_group,p_document,p_play);
    		}

    		private void appendAllow(pJSONObjectBuilder i_result,pRegisteredUser i_user,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document)
    		{
    			if (p_group != null)
    			{
					pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_user.getName());
					if (i_filter.contains(p_group)) i_result.addArrayValue(i_user.getName());
    			}
    			else if (p_document != null)
    			{
					pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_user.getName());
					if (i_filter.contains(p_document)) i_result.addArrayValue(i_user.getName());
    			}
    		}

    		private void appendDeny(pJSONObjectBuilder i_result,pRegisteredUser i_user,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document)
    		{
    			if (p_group != null)
    			{
					pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_user.getName());
					if (i_filter.contains(p_group)) i_result.addArrayValue(i_user.getName());
    			}
    			else if (p_document != null)
    			{
					pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_user.getName());
					if (i_filter.contains(p_document)) i_result.addArrayValue(i_user.getName());
    			}
    		}
    		
			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			
				i_result.addArray("allow");
				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
				{
					pRegisteredUser i_user = (pRegisteredUser)i_obj;
					appendAllow(i_result,i_user,p_group,p_document);
				}
				appendAllow(i_result,pDirectoryService.getUser(),p_group,p_document);
				i_result.closeArray();
				
				i_result.addArray("deny");
				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
				{
					pRegisteredUser i_user = (pRegisteredUser)i_obj;
					appendDeny(i_result,i_user,p_group,p_document);
				}
				appendDeny(i_result,pDirectoryService.getUser(),p_group,p_document);
				i_result.closeArray();

				i_result.addJSONMember("users",getJSONUserArray().toString());

				return returnJSON(p_request,i_result.toString());
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument p_list) throws Throwable
			{
				return returnJSON(p_request,null);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return returnJSON(p_request,null);
			}
		};

        private static class pHTTPRequest_Handler_Action_SetAccess extends pHTTPRequest_Handler_Action
        {
    		public pHTTPRequest_Handler_Action_SetAccess() {}

    		@Override
    		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
    		{
    			return handleAdminOrOwner(p_request,p_group,p_document,p_play);
    		}

    		private String getQueryParameter(pHTTPMessage_Request p_request,String p_name)
    		{
				pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
				boolean i_post = p_request.getMethod().equals("POST") && i_content != null && pString.equals(i_content.getMIMEType(),"application/x-www-form-urlencoded");
				return i_post ? p_request.getBody_QueryParameter(p_name) : p_request.getQueryParameter(p_name);
			}

    		private void removeFromAllowFilter(pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,String i_username)
    		{
    			if (p_group != null)
    			{
					pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
					i_filter.remove(p_group);
    			}
    			else if (p_document != null)
    			{
					pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
					i_filter.remove(p_document);
    			}
    		}

    		private void removeFromDenyFilter(pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,String i_username)
    		{
    			if (p_group != null)
    			{
					pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
					i_filter.remove(p_group);
    			}
    			else if (p_document != null)
    			{
					pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
					i_filter.remove(p_document);
    			}
    		}

    		@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
    			String i_allow = getQueryParameter(p_request,"allow");
    			if (pString.isValid(i_allow))
    			{
        			StringTokenizer i_st = new StringTokenizer(i_allow,",");
        			while (i_st.hasMoreTokens())
        			{
        				String i_username = i_st.nextToken().trim();
        				if (!pString.isValid(i_username)) continue;
        				if (m_data_server_handler_session.getUser(i_username) == null) continue;

        				if (p_group != null)
        				{
    						pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
    						i_filter.add(p_group);
        				}
        				else if (p_document != null)
        				{
    						pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
    						i_filter.add(p_document);
        				}
					}
    			}
    			else
    			{
    				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
    				{
						pRegisteredUser i_user = (pRegisteredUser)i_obj;
						removeFromAllowFilter(p_group,p_document,i_user.getName());
    				}
					removeFromAllowFilter(p_group,p_document,pDirectoryService.getUser().getName());
    			}

    			String i_deny = getQueryParameter(p_request,"deny");
    			if (pString.isValid(i_deny))
    			{
        			StringTokenizer i_st = new StringTokenizer(i_deny,",");
        			while (i_st.hasMoreTokens())
        			{
        				String i_username = i_st.nextToken().trim();
        				if (!pString.isValid(i_username)) continue;
        				if (m_data_server_handler_session.getUser(i_username) == null) continue;

        				if (p_group != null)
        				{
    						pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
    						i_filter.add(p_group);
        				}
        				else if (p_document != null)
        				{
    						pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
    						i_filter.add(p_document);
        				}
					}
    			}
    			else
    			{
    				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
    				{
    					pRegisteredUser i_user = (pRegisteredUser)i_obj;
						removeFromDenyFilter(p_group,p_document,i_user.getName());
    				}
					removeFromDenyFilter(p_group,p_document,pDirectoryService.getUser().getName());
    			}
 
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument p_list) throws Throwable
			{
				return returnJSON(p_request,null);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return returnJSON(p_request,null);
			}
		};
    private static class pHTTPRequest_Handler_Action_SuggestFilename extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_SuggestFilename() {
      }

      private HashMap<String, String> getValues(pHTTPMessage_Request p_request)
      {
        boolean i_post = p_request.getMethod().equals("POST") && pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) != null && pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType().equals("application/x-www-form-urlencoded");

        HashMap<String, String> i_values = new HashMap<String, String>();

        for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
        {
          String i_key = i_type.getID();
          String i_value = (i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) :
                                     p_request.getQueryParameter(i_type.getUnderscoreID()));

          if (i_value != null)
            i_values.put(i_key, i_value);
        }

        String i_filename_new = (i_post ? p_request.getBody_QueryParameter("filename_new") :
                                          p_request.getQueryParameter("filename_new"));

        if (i_filename_new != null)
          i_values.put("filename_new", i_filename_new);

        return i_values;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
          return i_reply;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
          return i_reply;

        HashMap<String, String> i_values = getValues(p_request);

        String i_type = pString.valueOf(i_values.get("metadata.type"), null);
        String i_current = pString.valueOf(i_values.get("filename_new"), null);
        CharSequence i_new = null;

        if (pString.equals(i_type, pMediaLibraryConstants.getTypesForTVShowMedias()))
          i_new = pTVShows_Episode.getFilename(p_document, i_current, i_type, i_values.get("metadata.title"), i_values.get("metadata.show"), i_values.get("metadata.season"), i_values.get("metadata.tv.episode"));

        if (pString.equals(i_type, "Movie"))
          i_new = pMovies_Media.getFilename(p_document, i_current, i_values.get("metadata.title"), i_values.get("metadata.year"), i_values.get("metadata.lang"));

        if (pString.equals(i_type, "Music"))
          i_new = pMusic_Song.getFilename(p_document, i_current, i_values.get("metadata.artist"), i_values.get("metadata.title"), i_values.get("metadata.album"), i_values.get("metadata.albumArtist"), i_values.get("metadata.track"));

        if (!pString.isValid(i_new))
        {
          if (p_document != null)
          {
            File i_file = p_document.getFile();

            i_new = i_file.getName();
          }
          else
          if (p_group != null)
          {
            i_new = p_group.getName();
          }
        }

        if (pString.isValid(i_new))
          return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "filename", i_new).toJSONString());
        else
          return pHTTPRequest_Handler_View.returnJSON(p_request, null);
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

    } // pHTTPRequest_Handler_Action_SuggestFilename


    private static class pHTTPRequest_Handler_Action_SaveAsPlaylistFile extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_SaveAsPlaylistFile() {
      }

      private void append(pFilter p_filter, StringBuilder p_result, pMediaLibrary.pMediaDocument p_document)
      {
        if (p_filter.accept(p_document))
        {
          File i_file = p_document.getResolvedFile();

          if (i_file != null)
          {
            if (pURLFileDocumentType.getDefaultInstance().accept(i_file))
            {
              p_result.append(tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString());
              p_result.append('\r');
              p_result.append('\n');
            }
            else
            {
              p_result.append(i_file.getAbsolutePath().replace('\\', '/'));
              p_result.append('\r');
              p_result.append('\n');
            }
          }
        }
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        if (p_document != null)
        {
          pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_document.getMediaLibrary());
          StringBuilder i_result = new StringBuilder();
          append(i_filter, i_result, p_document);

          return handle(p_request, i_result, p_document.getName());
        }
        else
        if (p_group != null)
        {
          pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_group.getMediaLibrary());
          StringBuilder i_result = new StringBuilder();

          for (Object i_doc : p_group.getObjectList(p_group.getListComparator()))
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
              append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);

          return handle(p_request, i_result, p_group.getName());
        }
        else
          return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        if (p_groupgroup == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_groupgroup.getMediaLibrary());
        StringBuilder i_result = new StringBuilder();

        for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
          if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
            for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
              if (i_doc instanceof pMediaLibrary.pMediaDocument)
                append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);

        return handle(p_request, i_result, p_groupgroup.getName());
      }


      private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, StringBuilder p_result, String p_name) throws Throwable
      {
        String i_sresult = p_result.toString();
        boolean i_utf8 = pString.hasNonASCIIChars(i_sresult);
        pHTTPRequestHandler_TextResponse i_response = null;

        if (i_utf8)
        {
          i_response = new pHTTPRequestHandler_TextResponse("application/text", i_sresult, System.currentTimeMillis());
          i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), new StringBuilder("inline; filename=\"").append(pFilenameUtil.toFilename(pFilenameUtil.basename(p_name))).append(".m3u8\"").toString());
        }
        else
        {
          try
          {
            String i_cp = new String(i_sresult.getBytes(), "CP1252");
            i_response = new pHTTPRequestHandler_TextResponse("text/x-mpegurl; charset=\"CP1252\"", i_cp, System.currentTimeMillis());
          }
          catch (UnsupportedEncodingException ex)
          {
            ex.printStackTrace();
            i_response = new pHTTPRequestHandler_TextResponse("application/text", p_result.toString(), System.currentTimeMillis());
          }
          pBaseStringBuilder i_inline = new pBaseStringBuilder();
          i_inline.append("inline; filename=\"");
          pFilenameUtil.toFilename(i_inline, p_name, 0, pFilenameUtil.indexOfBasename(p_name, 0, p_name.length()), '-');
          i_inline.append(".m3u\"");
          i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), i_inline.toString());
        }

        return i_response.handle(p_request);
      }
    } // pHTTPRequest_Handler_Action_SaveAsPlaylistFile


    private static class pHTTPRequest_Handler_Action_AddPictures extends pHTTPRequest_Handler_Action
    {
      private static final String[] IMAGE_URI = new String[256];
      private static final String[] IMAGE_NAME = new String[256];

      static {
        for (int i = 0; i < IMAGE_URI.length; i++)
          IMAGE_URI[i] = "image-uri" + i;

        for (int i = 0; i < IMAGE_NAME.length; i++)
          IMAGE_NAME[i] = "image-name" + i;
      }


      public pHTTPRequest_Handler_Action_AddPictures() {
      }


      private static File getTargetFile(File p_folder, String p_name) throws IOException
      {
        File i_target = new File(p_folder, p_name);
        String i_base = p_folder.getCanonicalPath();
        String i_path = i_target.getCanonicalPath();

        if (!i_base.endsWith(File.separator))
          i_base = i_base + File.separator;

        return (i_path.startsWith(i_base) ? i_target : null);
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if (!p_request.getMethod().equals("POST"))
          return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);

        if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if (!pContentTypeString.valueEquals(p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE.toString()), "application/x-www-form-urlencoded"))
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
          return i_reply;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
          return i_reply;

        if (p_document != null)
        {
          File i_folder = p_document.getResolvedFile();

          if (i_folder != null && i_folder.isDirectory())
          {
            if ((i_reply = handleURLFormData(p_request, i_folder)) != null)
              return i_reply;

            return pHTTPRequest_Handler_View.returnJSON(p_request, null);
          }
        }

        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      private pHTTPMessage_Response handleURLFormData(pHTTPMessage_Request p_request, File p_folder) throws URISyntaxException, Throwable
      {
        int i_n = 0;
        Object i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, "image-uri", true);

        if (i_check instanceof pHTTPMessage_Response)
          return (pHTTPMessage_Response)i_check;

        if (i_check instanceof String)
          i_n++;

        for (int i = 0; i < 1000; i++)
        {
          i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, (i < IMAGE_URI.length ? IMAGE_URI[i] : "image-uri" + i), true);

          if (i_check == null)
            break;
          else
          if (i_check instanceof pHTTPMessage_Response)
            return (pHTTPMessage_Response)i_check;
          else
          if (i_check instanceof String)
            i_n++;
        }

        HashMap<String, Object> i_options = new HashMap<String, Object>(5);

        i_options.put(pImagesDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
        i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
        i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), true);
        i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), true);

        StringBuilder i_errors = null;
        int i_errorc = 0;
        int i_total = 0;

        i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, "image-uri", true);

        if (i_check instanceof String)
        {
          File i_file = null;

          for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
            if ((i_file = i_handler_play.getFile(p_request, (String)i_check)) != null)
              break;

          String i_name = p_request.getBody_QueryParameter("image-name", "picture-001.jpg");

          i_options.put(pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName(), pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong(p_request.getBody_QueryParameter("image-lastModified", "0")));

          File i_fresult;

          File i_target = getTargetFile(p_folder, i_name);

          if (i_target != null && (i_fresult = pImagesDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_file != null ? i_file.toURI() : new URI((String)i_check)), i_target, i_options)) != null)
          {
            tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().created(i_fresult);
            i_total++;
          }
          else
          {
            i_errors = new StringBuilder("{\"error_params\":[\"image-uri\"");
            i_errorc++;
          }
        }

        for (int i = 0; i < 1000; i++)
        {
          String i_param = (i < IMAGE_URI.length ? IMAGE_URI[i] : "image-uri" + i);

          i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, i_param, true);

          if (i_check == null)
            break;
          else
          if (i_check instanceof String)
          {
            File i_file = null;

            for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
              if ((i_file = i_handler_play.getFile(p_request, (String)i_check)) != null)
                break;

            String i_name = p_request.getBody_QueryParameter((i < IMAGE_NAME.length ? IMAGE_NAME[i] : "image-name" + i), "picture-001.jpg");

            i_options.put(pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName(), pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong(p_request.getBody_QueryParameter("image-lastModified" + i, "0")));

            File i_fresult;

            File i_target = getTargetFile(p_folder, (pString.isValid(i_name) ? i_name : "picture-001.jpg"));

            if (i_target != null && (i_fresult = pImagesDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_file != null ? i_file.toURI() : new URI((String)i_check)), i_target, i_options)) != null)
            {
              if (new File(p_folder, "=Thumbs").exists())
                tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().created(i_fresult);

              i_total++;
            }
            else
            {
              if (i_errors == null)
                i_errors = new StringBuilder("{\"error_params\":[");

              if (i_errorc > 0)
                i_errors.append(',');

              i_errors.append('"');
              i_errors.append(i_param);
              i_errors.append('"');
              i_errorc++;
            }
          }
        }

        if (i_total != i_n)
        {
          i_errors.append("]}");

          pHTTPMessage_Response i_result = new pHTTPMessage_JSONResponse(i_errors.toString());

          i_result.setStatus("Error: Some pictures could not be added");

          return i_result;
        }

        return null;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

    } // pHTTPRequest_Handler_Action_AddPictures

    private abstract static class pHTTPRequest_Handler_Action_ManageItem extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_ManageItem()
      {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_doc, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // explicit handling for document
        // behave like being empty at other levels
        if (p_doc != null)
        {
          // fetch sources, either a single play_url or numbered play_url0, play_url1, ...
          String i_play_url;
          ArrayList<String> i_play_urls = new ArrayList<String>();

          i_play_url = p_request.getBody_QueryParameter("play_url");

          if (!pString.isValid(i_play_url))
          {
            for (int i = 0; i < 1000000; i++)
            {
              i_play_url = p_request.getBody_QueryParameter("play_url" + i);

              if (!pString.isValid(i_play_url))
              {
                break;
              }

              i_play_urls.add(i_play_url);
            }

            if (i_play_urls.size() < 1)
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
            }
          }
          else
          {
            i_play_urls.add(i_play_url);
          }

          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if (!pString.isValid(i_to))
          {
            return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
          }

          File i_folder_to = new File(i_to);

          if (!i_folder_to.exists())
          {
            return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
          }

          if (!i_folder_to.isDirectory())
          {
            return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");
          }

          // resolve the session
          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
          pHTTPRequest_Handler_Play.pSession i_play_session = getPlaySession(null, p_doc, i_session);

          if (i_play_session == null)
          {
            return null;
          }

          // check the Play session
          if (i_play_session.getFirstFile() == null)
          {
            return null;
          }

          for (String i_item_url : i_play_urls)
          {
            // ignore query parameters
            i_item_url = new pURIAndQueryParameters(i_item_url).getPath();

            // resolve source file relative to the Play session folder
            File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_item_url));

            if (!i_source.exists())
            {
              return new pHTTPMessage_Response(200, "Error: Source file does not exist");
            }

            if (!i_source.isFile())
            {
              return new pHTTPMessage_Response(200, "Error: Source file is not a file");
            }

            // process
            if (!process(i_source, new File(i_folder_to, i_source.getName())))
            {
              return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else
        {
          return RESPONSE_JSON_404;
        }

      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
          pMediaLibrary.pMediaDocument p_doc, pPlaylistFileListDocument i_list) throws Throwable
      {
        return RESPONSE_JSON_404;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_grp_grp,
          pHTTPRequest_Handler_Play p_handler) throws Throwable
      {
        return RESPONSE_JSON_404;
      }

      protected abstract boolean process(File p_source, File p_target) throws Throwable;
    }

    private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
    {
      public pHTTPRequest_Handler_Action_CopyItem()
      {
      }

      @Override
      protected boolean process(File p_source, File p_target) throws Throwable
      {
        pUnix.copyFile(p_source, p_target);

        return true;
      }

    }

    private static class pHTTPRequest_Handler_Action_Copy extends pHTTPRequest_Handler_Action_CopyItem
    {
      public pHTTPRequest_Handler_Action_Copy()
      {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_doc, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        if (p_doc != null)
        {
          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if ((i_reply = checkTarget(i_to)) != null)
          {
            return i_reply;
          }

          File i_folder_to = new File(i_to);

          if ((i_reply = checkTarget(i_folder_to)) != null)
          {
            return i_reply;
          }

          // resolve source file
          File i_source = p_doc.getResolvedFile();

          if ((i_reply = checkSource(i_source)) != null)
          {
            return i_reply;
          }

          // copy
          if (!process(i_source, new File(i_folder_to, i_source.getName())))
          {
            return pHTTPRequest_Handler.RESPONSE_JSON_500;
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else if (i_group != null)
        {
          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if ((i_reply = checkTarget(i_to)) != null)
          {
            return i_reply;
          }

          File i_folder_to = new File(i_to);

          if ((i_reply = checkTarget(i_folder_to)) != null)
          {
            return i_reply;
          }

          // validate all sources before copying
          for (Object i_doc : i_group.getObjectList())
          {
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
            {
              if ((i_reply = checkSource((pMediaLibrary.pMediaDocument)i_doc)) != null)
              {
                return i_reply;
              }
            }
          }

          for (Object i_doc : i_group.getObjectList())
          {
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
            {
              // resolve source file
              File i_source = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();

              if ((i_reply = checkSource(i_source)) != null)
              {
                return i_reply;
              }

              // copy
              if (!process(i_source, new File(i_folder_to, i_source.getName())))
              {
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
              }
            }
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else
        {
          // return the unsuccessful result
          return RESPONSE_JSON_404;
        }
      }

      private pHTTPMessage_Response checkTarget(String i_to)
      {
        if (!pString.isValid(i_to))
        {
          return new pHTTPMessage_Response(403, "Error: Missing or invalid to parameter");
        }

        return null;
      }

      private pHTTPMessage_Response checkTarget(File i_folder_to)
      {
        if (!i_folder_to.exists())
        {
          return new pHTTPMessage_Response(403, "Error: Target folder does not exist");
        }

        if (!i_folder_to.isDirectory())
        {
          return new pHTTPMessage_Response(403, "Error: Target folder is not a folder");
        }

        return null;
      }

      private pHTTPMessage_Response checkSource(pMediaLibrary.pMediaDocument i_doc)
      {
        return checkSource(i_doc.getResolvedFile());
      }

      private pHTTPMessage_Response checkSource(File i_source)
      {
        if (i_source == null)
        {
          return new pHTTPMessage_Response(403, "Error: Source file does not exist");
        }

        if (!i_source.exists())
        {
          return new pHTTPMessage_Response(403, "Error: Source file does not exist");
        }

        if (!i_source.isFile())
        {
          return new pHTTPMessage_Response(403, "Error: Source file is not a file");
        }

        return null;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_grp_grp,
          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        if (p_grp_grp != null)
        {
          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if ((i_reply = checkTarget(i_to)) != null)
          {
            return i_reply;
          }

          File i_folder_to = new File(i_to);

          if ((i_reply = checkTarget(i_folder_to)) != null)
          {
            return i_reply;
          }

          Object[] i_groups = p_grp_grp.getObjectList();

          // validate all sources of all sub-groups before copying
          for (Object i_group : i_groups)
          {
            if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
            {
              // non-recursive one-level file indexing
              for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList())
              {
                if (i_doc instanceof pMediaLibrary.pMediaDocument)
                {
                  if ((i_reply = checkSource((pMediaLibrary.pMediaDocument)i_doc)) != null)
                  {
                    return i_reply;
                  }
                }
              }
            }
          }

          for (Object i_group : i_groups)
          {
            if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
            {
              // non-recursive one-level file indexing
              for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList())
              {
                if (i_doc instanceof pMediaLibrary.pMediaDocument)
                {
                  // resolve source file
                  File i_source = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();

                  if ((i_reply = checkSource(i_source)) != null)
                  {
                    return i_reply;
                  }

                  // copy
                  if (!process(i_source, new File(i_folder_to, i_source.getName())))
                  {
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                  }
                }
              }
            }
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else
        {
          // return the unsuccessful result
          return RESPONSE_JSON_404;
        }
      }
    }

    private static class pHTTPRequest_Handler_Action_MoveItem extends pHTTPRequest_Handler_Action_Document
    {
      public pHTTPRequest_Handler_Action_MoveItem()
      {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix,
          pMediaLibrary.pMediaDocument p_doc) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        if (p_doc != null)
        {
          // fetch sources, either a single play_url or numbered play_url0, play_url1, ...
          String i_play_url;
          ArrayList<String> i_play_urls = new ArrayList<String>();

          i_play_url = p_request.getBody_QueryParameter("play_url");

          if (!pString.isValid(i_play_url))
          {
            for (int i = 0; i < 1000000; i++)
            {
              i_play_url = p_request.getBody_QueryParameter("play_url" + i);

              if (!pString.isValid(i_play_url))
              {
                break;
              }

              i_play_urls.add(i_play_url);
            }

            if (i_play_urls.size() < 1)
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
            }
          }
          else
          {
            i_play_urls.add(i_play_url);
          }

          // resolve the session
          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
          pHTTPRequest_Handler_Play.pSession i_play_session = getPlaySession(null, p_doc, i_session);

          if (i_play_session == null)
          {
            return null;
          }

          // check the Play session
          if (i_play_session.getFirstFile() == null)
          {
            return null;
          }

          // fetch target
          File i_folder_to = null;
          String i_to_url = p_request.getQueryParameter("to_url");
          String i_to = p_request.getQueryParameter("to");

          if (!pString.isValid(i_to_url) && !pString.isValid(i_to))
          {
            return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
          }

          // resolve the target folder from the media item addressed by the URL
          if (pString.isValid(i_to_url))
          {
            String i_list_id = pHTTPRequest_Handler_View.getListIDFromURL(p_url_prefix, i_to_url);

            if (!pString.isValid(i_list_id))
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
            }

            String i_id = pHTTPRequest_Handler_View.getObjectIDFromURL(p_url_prefix, i_to_url);

            if (!pString.isValid(i_id))
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
            }

            pMediaLibrary.pMediaDocument i_doc = p_doc.getMediaLibrary().getMediaDocumentByID(i_list_id, i_id);

            if (i_doc != null)
            {
              i_folder_to = i_doc.getResolvedFile();

              if (i_folder_to == null)
              {
                return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
              }
            }
            else
            {
              pMediaLibrary.pMediaDocumentGroup i_group = p_doc.getMediaLibrary().getMediaDocumentGroupByID(i_list_id, i_id);

              if (i_group != null)
              {
                i_folder_to = i_group.getResolvedFile();

                if (i_folder_to == null)
                {
                  return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
                }
              }
            }
          }
          else if (pString.isValid(i_to))
          {
            i_folder_to = new File(i_to);
          }

          if (i_folder_to != null)
          {
            if (!i_folder_to.exists())
            {
              return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
            }

            if (!i_folder_to.isDirectory())
            {
              return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");
            }

            boolean i_replace = pHTTPRequest_Handler_View.getBoolean(p_request, "replace", false);
            boolean i_rename = pHTTPRequest_Handler_View.getBoolean(p_request, "rename", true);

            for (String i_item_url : i_play_urls)
            {
              // ignore query parameters
              i_item_url = new pURIAndQueryParameters(i_item_url).getPath();

              // resolve source file relative to the Play session folder
              File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_item_url));

              if (!i_source.exists())
              {
                return new pHTTPMessage_Response(200, "Error: Source file does not exist");
              }

              if (!i_source.isFile())
              {
                return new pHTTPMessage_Response(200, "Error: Source file is not a file");
              }

              // check source against target
              File i_new = new File(i_folder_to, i_source.getName());

              if (i_new.equals(i_source))
              {
                continue;
              }

              if (i_new.exists() && !i_replace)
              {
                // try to rename to the next unused ordinal name e.g. (2), (3), ...
                if (i_rename)
                {
                  for (int i = 2; i < 100; i++)
                  {
                    String i_name = pFilenameUtil.removeExtension(i_source.getName());
                    String i_ext = pFilenameUtil.getExtension(i_source.getName());
                    i_new = new File(i_folder_to, i_name + " (" + i + ")" + i_ext);

                    if (!i_new.exists())
                    {
                      break;
                    }
                  }
                }
              }

              if (i_new.exists() && !i_replace)
              {
                return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
              }

              // move
              if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new))
              {
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
              }
            }

            // return the successful result
            return pHTTPRequest_Handler.RESPONSE_JSON_200;
          }
          else
          {
            // target could not be resolved
            return new pHTTPMessage_Response(422, "Error: Target folder cannot be found");
          }

        }
        else
        {
          // return the unsuccessful result
          return RESPONSE_JSON_404;
        }
      }


    }
		private static class pHTTPRequest_Handler_Action_Download extends pHTTPRequest_Handler_Action
		{
			public static final String TRACE_PREFIX = "Download";
			private static final pTraceImpl m_data_trace = new pTraceImpl();

			static
			{
				try
				{
					m_data_trace.setLevelTracing(false);
					m_data_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LOGFILE_DOWNLOADS)));
				}
				catch (final Exception ex) { ex.printStackTrace(); }
			}
			
			public pHTTPRequest_Handler_Action_Download() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				
				if ((i_reply = checkAuth(p_request, false)) != null)
					return (i_reply);
				
				if (p_document != null)
				{
					File                  i_file = null;
					pHTTPUserSession      i_session = null;
					pRegisteredUser       i_user;
					pHTTPRequestHandler_FileResponse i_handler;
					
					i_file = p_document.getResolvedFile();
					i_session = m_data_server_handler_session.getUserSession(p_request);
					i_user = i_session.getRegisteredUser();
					
					if (!pBooleanUtil.convert(i_user.getValue("canDownload"), false))
					{
						if (m_data_trace != null)
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", (i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath()), " (not authorized)");
						
						return (pHTTPMessage_Response.RESPONSE_403);
					}
					else
					if ((i_file != null) && i_file.isFile() && i_file.exists())
					{
						if (m_data_trace != null)
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") downloading file ", i_file.getAbsolutePath());

						i_handler = new pHTTPRequestHandler_FileResponse(i_file);
						
						i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), "inline; filename=\"" + i_file.getName() + "\"");
						
						return (i_handler.handle(p_request));
					}
					else
					{
						if (m_data_trace != null)
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", (i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath()), " (not found)");
					}
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
		
		private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DownloadURL() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                i_play_url;
				File                  i_zip = null;
				pHTTPMessage_Response i_reply;
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((p_document != null) || (p_group != null))
				{
					if (!pString.isValid(i_play_url = p_request.getQueryParameter("url")))
						i_play_url = p_request.getBody_QueryParameter("url");

					if (!pString.isValid(i_play_url))
						return (new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter"));
					
					if (i_play_url.startsWith("data:"))
					{
						String           i_name;
						
						i_name = p_request.getQueryParameter("name");
						
						i_zip = pFileUtil.createTempFile("download/download", (pString.isValid(i_name) ? pFilenameUtil.getExtension(i_name) : ".data"));
						
						pUnix.writeFile(pDataURL.getInputStream(i_play_url), i_zip);
					}
					else
					{
						URL                 i_url;
						pHttpClient         i_client;
						pHttpClient.pRequestAndReply  i_rfile;
						
						// Fetching a URL is an administrator's step, as the library's download-url
						if ((i_reply = checkAdminRole(p_request)) != null)
							return (i_reply);
						
						i_url = pURLUtil.create(i_play_url);
						i_client = new pHttpClient("default");
					
						i_rfile = i_client.download(i_url, null, null, null, pHttpClient.RELOAD.AUTO);
						
						i_zip = i_rfile.getBody();
					}
					
					if (pString.equals(p_request.getQueryParameter("transcode"), "jpg"))
					{
						pMediaTranscoder i_transcoder;
						File             i_result;
						
						i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_zip, QUERY_PARAMS_TRANSCODE_IMAGE);
						
						i_transcoder.start();
						
						if (i_transcoder instanceof pHasOutputFile)
						{
							i_result = ((pHasOutputFile)i_transcoder).getOutputFile();
							
							if ((i_result != null) && i_result.exists() && i_result.isFile())
							{
								return (new pHTTPRequestHandler_FileResponse(i_zip, null).handleImpl(p_request, i_result, null));
							}
						}
					}
					
					return (new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request));
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
		
		private static class pHTTPRequest_Handler_Action_DeleteItem extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_DeleteItem() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                          i_play_url;
				ArrayList<String>               i_play_urls;
				pHTTPMessage_Response           i_reply;
				
				if (!p_request.getMethod().equals("DELETE"))
					return (pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((i_reply = checkAdminRole(p_request)) != null)
					return (i_reply);
				
				if (p_document != null)
				{
					pHTTPUserSession                i_session;
					pHTTPRequest_Handler_Play.pSession i_play_session;
					
					i_play_urls = new ArrayList<String>();

					if (!pString.isValid(i_play_url = p_request.getBody_QueryParameter("play_url")))
					{
						// Let's try multiple play_url[n] parameters:
						
						for (int i=0;i<1000000;i++)
						{
							if (!pString.isValid(i_play_url = p_request.getBody_QueryParameter("play_url" + i)))
								break;
							
							i_play_urls.add(i_play_url);
						}
						
						if (i_play_urls.size() < 1)
							return (new pHTTPMessage_Response(403, "Error: Missing or invalid play_url parameter"));
					}
					else
						i_play_urls.add(i_play_url);
					
					i_session = m_data_server_handler_session.getUserSession(p_request);

					if ((i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session)) != null)
					{
						File                  i_source;
						
						if (i_play_session.getFirstFile() == null)
							return (null);
						
						for (final String i_item_url : i_play_urls)
						{
							i_play_url = new pURIAndQueryParameters(i_item_url).getPath();

							i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_play_url));

							if (!i_source.exists())
								return (new pHTTPMessage_Response(403, "Error: Source file does not exist"));
							
							else
							if (!i_source.isFile())
								return (new pHTTPMessage_Response(403, "Error: Source file is not a file"));
							
							else
							if (i_source.getParentFile() == null)
								return (new pHTTPMessage_Response(403, "Error: Missing or invalid path parameter"));

							if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_source, false, getBoolean(p_request, "recycle", true)))
								return (pHTTPRequest_Handler.RESPONSE_JSON_500);
						}
						
						return (pHTTPRequest_Handler.RESPONSE_JSON_200);
					}
					else
						return (null);
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
	
		private static class pHTTPRequest_Handler_Action_RenameItem extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RenameItem() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                          i_name, i_play_url;
				pHTTPMessage_Response           i_reply;
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((i_reply = checkAdminRole(p_request)) != null)
					return (i_reply);
				
				if (p_document != null)
				{
					if (!pString.isValid(i_play_url = p_request.getQueryParameter("play_url")))
						return (new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter"));

					pHTTPUserSession                i_session;
					pHTTPRequest_Handler_Play.pSession i_play_session;
					
					i_session = m_data_server_handler_session.getUserSession(p_request);

					if ((i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session)) != null)
					{
						File                  i_source, i_new;
						
						if (i_play_session.getFirstFile() == null)
							return (null);
						
						i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_play_url));

						if (!i_source.exists())
							return (new pHTTPMessage_Response(200, "Error: Source file does not exist"));
						
						else
						if (!i_source.isFile())
							return (new pHTTPMessage_Response(200, "Error: Source file is not a file"));
						
						else
						if (i_source.getParentFile() == null)
							return (new pHTTPMessage_Response(200, "Error: Source file parent does not exist"));

						if (!pString.isValid(i_name = p_request.getQueryParameter("name")))
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
						
						else
						if (((i_name.indexOf('/') >= 0)) || (i_name.indexOf('\\') >= 0))
							return (new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\"));
						
						else
						if (!i_name.equals(pFilenameUtil.toFilename(i_name)))
							return (new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters"));
						
						i_new = new File(i_source.getParentFile(), i_name);
						
						if (i_new.equals(i_source) && i_new.getAbsolutePath().equals(i_source.getAbsolutePath()))
							return (pHTTPRequest_Handler.RESPONSE_JSON_200);
						
						else
						{
							boolean i_replace;
							
							i_replace = getBoolean(p_request, "replace", false);
							
							if ((i_new.exists() && !i_name.equalsIgnoreCase(i_source.getName())) && !i_replace)
								return (pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT);
							
							else
							if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new, true, false))
								return (pHTTPRequest_Handler.RESPONSE_JSON_200);
							else
								return (pHTTPRequest_Handler.RESPONSE_JSON_500);
						}
					}
					else
						return (null);
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
	
		private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_CreateFolder() { }
			
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }
			@Override public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_group, final pHTTPRequest_Handler_Play p_play) throws Throwable { return pHTTPRequest_Handler.RESPONSE_JSON_404; }

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				String                   i_name;
				File                     i_file = null, i_child = null;
				pHTTPMessage_Response    i_reply = null;
				pMediaLibrary.pMediaLibrary_FutureTask i_task;
				boolean                  i_book = false;
				
				if ((i_reply = checkAuth(p_request)) != null)
					return (i_reply);
				
				if ((i_reply = checkAdminRole(p_request)) != null)
					return (i_reply);

				if ((p_document instanceof pPictures_PictureFolder) || (p_document instanceof pBooks_Media))
				{
					i_file = p_document.getResolvedFile();
					
					i_book = (p_document instanceof pBooks_Media);
				}
				else
				if ((p_group instanceof pPictures_Group) || (p_group instanceof pBooks_Group))
				{
					i_file = p_group.getResolvedFile();
					
					i_book = (p_group instanceof pBooks_Group);
				}

				if ((i_file != null) && i_file.isDirectory())
				{
					i_name = p_request.getQueryParameter("name");
					
					if (i_name == null)
						return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					
					if (PATTERN_2FOLDERNAME.matcher(i_name).matches()) // Allow folder name in the form of "parentfoldername/foldername"
					{
						i_child = new File(i_file, i_name);
						
						if (i_child.exists())
							return (pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT);
						
						else
						if (i_child.getParentFile() == null)
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					}
					else
					if (PATTERN_FOLDERNAME.matcher(i_name).matches())
					{
						i_child = new File(i_file, i_name);
						
						if (i_child.exists())
							return (pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT);
						
						else
						if (i_child.getParentFile() == null)
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
						
						else
						if (!i_child.getParentFile().exists())
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
						
						else
						if (!i_child.getParentFile().isDirectory())
							return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					}
					else
					{
						return (pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM);
					}
					
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_child.getAbsolutePath(), "...");

					pUnix.createFileFolder(new File(i_child, "foo")); // Creates the folders containing the given file, i.e. i_child and its parents.

					if (p_document != null)
						i_task = p_document.getMediaLibrary().add(i_child, (i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER), pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
					else
						i_task = p_group.getMediaLibrary().add(i_child, (i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER), pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
					
					return (pHTTPRequest_Handler.handle(p_request, i_task));
				}
				
				return (pHTTPRequest_Handler.RESPONSE_JSON_404);
			}
		}
		private static class pHTTPRequest_Handler_Action_Optimize extends
				pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Optimize() {
			}

			/**
			 * Returns the status of the task identified by the "statusid"
			 * request parameter.
			 */
			public static pHTTPMessage_Response handleTaskStatus(
					pHTTPMessage_Request p_request, pMediaLibrary p_library)
					throws Throwable {
				String i_id = p_request.getQueryParameter("statusid");
				if (!pString.isValid(i_id))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pFutureTask<?> i_t = pFutureTask.getTask(i_id);
				// Also rejects unknown ids, since instanceof is false for null, and tasks that do
				// not report a JSON status.
				if (!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;
				try {
					// A one-microsecond timeout turns get into a non-blocking poll; a
					// TimeoutException means the task is still running and its current status is
					// returned instead.
					i_task.get(1L, TimeUnit.MICROSECONDS);
				} catch (TimeoutException ex) {
					// Still running
					return returnJSON(p_request, i_task.getStatusJSON());
				}
				if (!i_task.succeeded())
					return RESPONSE_JSON_500;
				else
					return returnJSON(p_request, null);
			}

			/**
			 * Metadata that is only saved when a title is already stored for
			 * the file.
			 */
			private static final String[] p_names = {
					"metadata.title",
					"metadata.type", };

			/**
			 * Saves the editable metadata of the specified document and
			 * optimizes its pictures or video.
			 */
			private pHTTPMessage_Response optimize(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocument p_document) throws Throwable {
				// Get file
				File i_file = p_document.getResolvedFile();
				if (i_file != null) {
					ArrayList<String> i_metadata_to_save = null;

					for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE
							.values()) {
						// Only writable, non-technical metadata with String values is copied back
						// to the document.
						if (i_type.isReadOnly() || i_type.isTechnical()
								|| !i_type.getValueClass().equals(String.class))
							continue;
						// Check if stored
						if (pString.equals(i_type.getID(), p_names)) {
							String i_ovalue = pMetadataLiteConfig
									.getMetadata(i_file, "metadata.title",
											null);
							if (!pString.isValid(i_ovalue))
								continue;
						}
						// Get metadata
						String i_value = pStringProviders
								.getDefaultInstance(i_type.getID(), false)
								.toString(p_document);
						// Store metadata
						if (i_metadata_to_save == null)
							i_metadata_to_save = new ArrayList<String>();
						// The list alternates id and value, so changeMetadata receives pairs, e.g.
						// { "metadata.title", "Holiday", "metadata.type", "Movie" }.
						i_metadata_to_save.add(i_type.getID());
						i_metadata_to_save.add(i_value);
					}
					// A null list means no type qualified, so changeMetadata is not called at all.
					if (i_metadata_to_save != null) {
						p_document.changeMetadata(i_metadata_to_save
								.toArray(pString.STRINGS_EMPTY_ARRAY));
					}

					// Specific actions
					if ((p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media)
							&& i_file.isDirectory()) {
						File i_tf = new File(i_file, "=Thumbs");
						if (!i_tf.exists())
							try {
								pUnix.createFileFolder(new File(i_tf, "foo"));
							} catch (Exception ex) {
								// Failure to create the thumbnail folder is only traced; the
								// optimization still starts.
								if (pStaticTraceImpl.isErrorEnabled())
									pStaticTraceImpl.error("MediaLibraryHTTPViewer",
											"Failed to create folder: ",
											i_tf.getAbsolutePath(), ex);
							}
						// Do optimize
						pMediaLibrary.pFutureTask_WithJSONStatus i_task = pPictures_PictureFolder
								.optimize(
										i_file,
										getBoolean(p_request, "scale", false),
										false);
						// The reply carries the task's status JSON, which the "status" request
						// reads back through handleTaskStatus.
						return returnJSON(p_request, i_task.getStatusJSON());
					}

					// Files that are neither a matching folder nor a video fall through to 404.
					if (p_document.getMetadata().hasVideo()) {
						if (pStaticTraceImpl.isInfoEnabled())
							pStaticTraceImpl.info("MediaLibraryHTTPViewer",
									"Optmizing file: ",
									i_file.getAbsolutePath(), "...");
						// Get transcoder
						pTranscoderManager i_mgr = pTranscoderManager
								.getDefaultInstance(
										pTranscoderManager.FOLDER_STATIC, false);
						// Purging is disabled on the transcoder manager before the video
						// transcoder is requested from it.
						i_mgr.setPurgeEnabled(false);

						pMediaTranscoder i_transcoder = i_mgr
								.getVideoTranscoder(i_file,
										p_request.getQueryParameters());
						i_transcoder.setDocument(p_document);
						i_transcoder.start();
						return returnJSON(p_request, null);
					}
				}
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Authentication is checked before the admin role, and both apply to status
				// requests as well.
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Status polling is checked before any document or group work, so a status request
				// never starts a new optimization.
				if (getBoolean(p_request, "status", false)) {
					return handleTaskStatus(
							p_request,
							((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
									: p_group)).getMediaLibrary());
				}

				// A document takes precedence over its group.
				if (p_document != null)
					return optimize(p_request, p_document);

				// Group
				else if (p_group != null) {
					Object[] i_docs = p_group.getObjectList();
					int i_notfound = 0;
					for (Object i_obj : i_docs) {
						if (i_obj instanceof pMediaLibrary.pMediaDocument) {
							pHTTPMessage_Response i_rep = optimize(p_request,
									(pMediaLibrary.pMediaDocument) i_obj);
							// A null reply is counted as not found as well as a 404.
							if (i_rep == null || i_rep.getCode() == 404)
								i_notfound++;
						}
					}
					// 404 is returned only when the not-found count equals the number of objects
					// in the group; any other count gives an OK reply.
					if (i_notfound == i_docs.length)
						return RESPONSE_JSON_404;
					else
						return returnJSON(p_request, null);
				}
				return RESPONSE_JSON_404;
			}

			/**
			 * This action works only on a document or a group, so playlist requests get 404.
			 */
			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			/**
			 * Groups of groups are not optimized.
			 */
			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_SaveAsyncMetadata
				extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_SaveAsyncMetadata() {
			}

			/**
			 * Returns the status of the task identified by the "statusid"
			 * request parameter.
			 */
			public static pHTTPMessage_Response handleTaskStatus(
					pHTTPMessage_Request p_request, pMediaLibrary p_library)
					throws Throwable {
				String i_id = p_request.getQueryParameter("statusid");
				if (!pString.isValid(i_id))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pFutureTask<?> i_t = pFutureTask.getTask(i_id);
				if (!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;
				try {
					i_task.get(1L, TimeUnit.MICROSECONDS);
				} catch (TimeoutException ex) {
					// Still running
					return returnJSON(p_request, i_task.getStatusJSON());
				}
				if (!i_task.succeeded())
					return RESPONSE_JSON_500;
				else
					return returnJSON(p_request, null);
			}

			/**
			 * Saves the asynchronously resolved metadata of the specified
			 * document.
			 */
			private pHTTPMessage_Response save(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocument p_document) throws Throwable {
				// Get file
				File i_file = p_document.getResolvedFile();
				if (i_file != null) {
					ArrayList<String> i_metadata_to_save = null;

					for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE
							.values()) {
						if (i_type.isReadOnly() || i_type.isTechnical()
								|| !i_type.getValueClass().equals(String.class))
							continue;
						// Get metadata
						String i_value = pStringProviders
								.getDefaultInstance(i_type.getAsyncID(), false)
								.toString(p_document);
						// Store metadata
						if (i_metadata_to_save == null)
							i_metadata_to_save = new ArrayList<String>();
						i_metadata_to_save.add(i_type.getID());
						i_metadata_to_save.add(i_value);
					}
					if (i_metadata_to_save != null) {
						p_document.changeMetadata(i_metadata_to_save
								.toArray(pString.STRINGS_EMPTY_ARRAY));
					}
					return returnJSON(p_request, null);
				} else
					return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				if (getBoolean(p_request, "status", false)) {
					return handleTaskStatus(
							p_request,
							((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
									: p_group)).getMediaLibrary());
				}

				if (p_document != null)
					return save(p_request, p_document);
				else
					return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument i_list)
					throws Throwable {
				// Playlists have no metadata to save.
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Groups of groups have no metadata to save.
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_OptimizeFile extends
				pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_OptimizeFile() {
			}

			/**
			 * Converts/optimizes the specified media document.
			 */
			private pHTTPMessage_Response optimize(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocument p_document) throws Throwable {
				File i_file = p_document.getResolvedFile();
				// Only resolved video files with an .mp4 or .m4v extension are accepted; anything
				// else gets 404.
				if (i_file == null
						|| !p_document.getMetadata().hasVideo()
						|| (!pFilenameUtil.extensionMatches(i_file.getName(),
								".mp4") && !pFilenameUtil
								.extensionMatches(i_file.getName(),
										".m4v")))
					// Cannot process this file
					return RESPONSE_JSON_404;

				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer",
							"Optmizing file: ", i_file.getAbsolutePath(),
							"...");

				// The overload returns either a finished reply or a status id; any other result is
				// wrapped as {"async": true, "statusid":"<id>"} so the client can poll with
				// "status" and "statusid".
				Object i_response = handle(p_request,
						p_document.getMediaLibrary(), p_document.getMetadata());
				if (i_response instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response) i_response;
				else
					return returnJSON(p_request, "{\"async\": true" + ", "
							+ "\"statusid\":" + "\""
							+ i_response.toString() + "\"" + "}");
			}

			/**
			 * Starts the optimization of the specified input file.
			 * 
			 * @return An HTTP reply or the status id of the transcoding
			 *         operation.
			 */
			private Object handle(pHTTPMessage_Request p_request,
					pMediaLibrary p_library, pMetadata p_infile)
					throws Throwable {
				// The input metadata must carry its file through pFileContainer; otherwise there
				// is nothing to convert.
				if (!(p_infile instanceof pFileUtil.pFileContainer))
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
							"No input file exists");

				File i_file = ((pFileUtil.pFileContainer) p_infile).getFile();
				if (i_file == null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
							"No input file exists");
				if (!i_file.exists())
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
							"Input file does not exist: " + i_file.getName());

				Object i_response;
				try {
					i_response = pConversionManager.getDefaultInstance()
							.optimize(p_infile, i_file, null,
									p_library.getErrorEventHandler());
					// A null result from the conversion manager is reported as a 500 reply.
					if (i_response == null)
						i_response = RESPONSE_JSON_500;

				} catch (IllegalArgumentException ex) {
					return returnJSON(422, "Error: " + ex.getMessage());
				} catch (IllegalStateException ex) {
					return returnJSON(422, "Error: " + ex.getMessage());
				}

				return i_response;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				if (getBoolean(p_request, "status", false)) {
					String i_id = p_request.getQueryParameter("statusid");
					if (!pString.isValid(i_id))
						return RESPONSE_JSON_INVALID_STATUSID_PARAM;

					try {
						// While the conversion is running, the same async JSON as the start reply
						// is echoed, so the client keeps polling with the same id.
						if (!pConversionManager.getDefaultInstance()
								.isCompleted(i_id))
							return returnJSON(p_request,
									"{\"async\":true,\"statusid\":\"" + i_id
											+ "\"}");

						Runnable i_runnable_import = pConversionManager
								.getDefaultInstance().getConversionEndRunnable(
										i_id);
						// Output slot 0 of the end runnable must hold the final HTTP reply; it is
						// returned as is.
						if (i_runnable_import instanceof pSwingUtil.pRunnable) {
							return (pHTTPMessage_Response) ((pSwingUtil.pRunnable) i_runnable_import)
									.getOutputData(0);
						}
					} catch (pDesktop.pDesktopExecutionException ex) {
						return returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex);
					} catch (pSwingUtil.pRunnable.pExecutionFailure ex) {
						return RESPONSE_JSON_500;
					}
					// Completed conversions with no pRunnable end action answer with an empty JSON
					// reply.
					return returnJSON(p_request, null);
				}

				else if (p_document != null) {
					return optimize(p_request, p_document);
				} else
					return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument i_list)
					throws Throwable {
				// Playlists cannot be converted by this action.
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Groups of groups cannot be converted by this action.
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_GetImages extends
				pHTTPRequest_Handler_Action {
			/**
			 * Provider ids queried in order; the results of every id are merged into one "images"
			 * array.
			 */
			private String[] m_image_ids;

			public pHTTPRequest_Handler_Action_GetImages(String p_id) {
				m_image_ids = new String[] { p_id };
			}

			public pHTTPRequest_Handler_Action_GetImages(String[] p_ids) {
				m_image_ids = p_ids;
			}

			public String[] getImageIDs() {
				return m_image_ids;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");
				for (String i_id : m_image_ids) {
					Object i_list = pObjectProviders.getDefaultInstance(i_id)
							.toObject(p_document != null ? p_document : p_group);
					// Provider results that are not lists, and list items without a JSON form, are
					// skipped silently.
					if (i_list instanceof pSimpleList) {
						for (Object i_obj : ((pSimpleList) i_list)
								.getObjectList()) {
							if (i_obj instanceof pString.pHasJSONString) {
								i_result.addArrayObject((pString.pHasJSONString) i_obj);
							}
						}
					}
				}
				i_result.closeArray();
				return returnJSON(p_request, i_result.toString());
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pPlaylistFileListDocument i_list) throws Throwable {
				// For a playlist, this action plays it instead of listing images.
				return pHTTPRequest_Handler_Play.play(p_request, p_group,
						p_document, i_list);
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Builds the same "images" array as for a single document or group, but with the
				// group of groups as the provider input.
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");
				for (String i_id : m_image_ids) {
					Object i_list = pObjectProviders.getDefaultInstance(i_id)
							.toObject(p_groupgroup);
					if (i_list != null) {
						for (Object i_obj : ((pSimpleList) i_list)
								.getObjectList()) {
							if (i_obj instanceof pString.pHasJSONString) {
								i_result.addArrayObject((pString.pHasJSONString) i_obj);
							}
						}
					}
				}
				i_result.closeArray();
				return returnJSON(p_request, i_result.toString());
			}
		}

		private static class pHTTPRequest_Handler_Action_GetArtworkImages
				extends pHTTPRequest_Handler_Action_GetImages {
			public pHTTPRequest_Handler_Action_GetArtworkImages() {
				super("metadata.images");
			}
		}

		private static class pHTTPRequest_Handler_Action_GetBackdropImages
				extends pHTTPRequest_Handler_Action_GetImages {
			public pHTTPRequest_Handler_Action_GetBackdropImages() {
				super("metadata.backdrops");
			}
		}
        /**
         * Lists poster provider images and then each child's thumbnail, screenshot and default
         * image as one "images" JSON array.
         */
        private static class pHTTPRequest_Handler_Action_GetAllArtworksImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetAllArtworksImages()
            {
                super(new String[]{"metadata.posters", "metadata.season.posters"});
            }

            private void addFile(pJSONObjectBuilder i_result, pMediaDocument i_doc, File i_file) throws MalformedURLException
            {
                // Only files present on disk are listed. getResourceHTTPURL is not called for
                // missing ones.
                if (i_file.exists())
                {
                    addFile(i_result, i_doc, pTheaterView.getResourceHTTPURL(i_doc, i_file));
                }
            }

            private void addFile(pJSONObjectBuilder i_result, pMediaDocument i_doc, CharSequence i_url) throws MalformedURLException
            {
                if (pString.isValid(i_url))
                {
                    i_result.addArrayObject();
                    // Builds "/rose/<library id>/resources/<url>". For example, library id L and
                    // url a.jpg give "/rose/L/resources/a.jpg".
                    i_result.addMember("uri", "/rose/", i_doc.getMediaLibrary().getID(), "/resources/", i_url);
                    i_result.closeObject();
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                //create JSON result
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");
                for (String i_id : getImageIDs())
                {
                    // Metadata providers are applied to the document when one is given, otherwise
                    // to the group. Only pSimpleList results add entries, and only their
                    // pHasJSONString items.
                    Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_document == null ? p_group : p_document);
                    if (i_list instanceof pSimpleList)
                    {
                        for (Object i_obj : ((pSimpleList) i_list).getObjectList())
                        {
                            if (i_obj instanceof pHasJSONString)
                            {
                                i_result.addArrayObject((pHasJSONString) i_obj);
                            }
                        }
                    }
                }
                if (p_group != null)
                {
                    // Every member of the group is cast to pMediaDocument, so the group must hold
                    // only media documents. Members are visited in the group's own list order.
                    for (Object i_doc : p_group.getObjectList(p_group.getListComparator()))
                    {
                        // For each child, the thumbnail, default screenshot and default image are
                        // added in that order. Missing files and invalid URLs are skipped, not
                        // reported.
                        addFile(i_result, (pMediaDocument) i_doc, pTheaterView.getThumbnailHTTPURL(getHandler_Files(), ((pMediaDocument) i_doc).getMediaLibrary(), (pMediaDocument) i_doc));
                        addFile(i_result, (pMediaDocument) i_doc, ((pMediaDocument) i_doc).getDefaultScreenshotFile());
                        addFile(i_result, (pMediaDocument) i_doc, ((pMediaDocument) i_doc).getDefaultImageFile());
                    }
                }
                i_result.closeArray();

                return returnJSON(p_request, i_result.toString());
            }
        }

        /**
         * Uses the same provider IDs as the all-artworks action, but without the per-child files.
         */
        private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetPosterImages() { super(new String []{"metadata.posters","metadata.season.posters"}); }
        }

        private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetSeasonBannerImages()
            {
                super("metadata.season.banners");
            }
        }

        /**
         * Sets an image of one IMAGE_TYPE, either from a posted image-uri or, with capture=true,
         * from a video frame at ms milliseconds.
         */
        private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action
        {
            private IMAGE_TYPE m_data_type;

            public pHTTPRequest_Handler_Action_SetImage(IMAGE_TYPE p_type)
            {
                m_data_type = p_type;
            }

            public IMAGE_TYPE getImageType()
            {
                return m_data_type;
            }

            protected Object getURI(pHTTPMessage_Request p_request)
            {
                if (!p_request.getMethod().equals("POST"))
                {
                    // Non-POST requests get 405. A missing Content-Type or one other than
                    // form-urlencoded gets JSON 404, because the URI is read from the form body.
                    return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
                }
                if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
                {
                    return RESPONSE_JSON_404;
                }
                if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
                {
                    return RESPONSE_JSON_404;
                }

                return checkURI(p_request, "image-uri", false);
            }

            /**
             * Returns null only when the parameter is absent and p_ignore_missing is true;
             * otherwise a String or an error response. Errors go out with status 200 and a text
             * body, so callers must check the body, not the status. The literal "null" passes
             * without pImageURIDocument.accept because it means "remove the image".
             */
            public static Object checkURI(pHTTPMessage_Request p_request, String p_param_name, boolean p_ignore_missing)
            {
                String i_uri = p_request.getBody_QueryParameter(p_param_name);
                if (i_uri == null && p_ignore_missing)
                {
                    return null;
                }
                if (i_uri == null)
                {
                    return new pHTTPMessage_Response(200, "Error: Missing " + p_param_name + " parameter");
                }
                if (!pString.isValid(i_uri))
                {
                    return new pHTTPMessage_Response(200, "Error: Invalid " + p_param_name + " parameter");
                }
                if (i_uri.equals("null"))
                {
                    return i_uri;
                }
                if (pImageURIDocument.accept(i_uri))
                {
                    return i_uri;
                }
                return new pHTTPMessage_Response(200, "Error: Invalid " + p_param_name + " parameter");
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                // Authentication is checked before the method and body, so unauthenticated callers
                // never reach the form parsing.
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                i_reply = checkPost(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                String i_v = null;
                boolean i_capture = pBooleanUtil.convertXMLvalue(p_request.getBody_QueryParameter("capture"), false);
                if (i_capture)
                {
                    // A missing or unparsable ms becomes -1, so capture requires an explicit
                    // offset of 0 or more.
                    long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if (i_ms < 0)
                    {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }

                    if (p_document != null)
                    {
                        File i_file = p_document.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if (i_file != null)
                        {
                            pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);//ms
                            if (i_thumb.exists())
                            {
                                try
                                {
                                    if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, null, p_document, new pImageURIDocument(i_thumb.toURI()), "capture")) != null)
                                    {
                                        return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                                    }
                                }
                                finally
                                {
                                    if (i_thumb instanceof pTempFile)
                                    {
                                        pFileUtil.asyncDelete(i_thumb);
                                    }
                                }
                            }
                        }
                    }

                    // Reached when there is no document, no resolvable file, no screenshot output,
                    // or setImage returned null. All of these give 404 here, while the URI path
                    // below gives 500.
                    return RESPONSE_JSON_404;
                }

                Object i_uri = getURI(p_request);
                // getURI returns either the URI String or a ready error response, so anything that
                // is not a String is sent back as is. The literal "null" asks for the image to be
                // cleared.
                if (!(i_uri instanceof String))
                {
                    return (pHTTPMessage_Response) i_uri;
                }
                // saveToChildren comes from the URL query, not the form body, and only the group
                // branch uses it. When it is absent, the shorter setImage overload is used; when
                // present, it is read as a boolean that defaults to false.
                String i_copy_to_children_file = p_request.getQueryParameter("saveToChildren");
                if (p_document != null)
                {
                    if (i_uri.equals("null"))
                    {
                        // The typed nulls pick the File overload of setImage and clear the image.
                        // A null result means the clear failed and gives 500.
                        if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary_Object) p_document, (File) null, (String) null)) != null)
                        {
                            return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                        }
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    File i_artf = getArtworkAsFile(p_request, p_document.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                    if (i_artf != null)
                    {
                        try
                        {
                            if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, null, p_document, i_artf, (String) i_uri)) != null)
                            {
                                return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                            }
                        }
                        finally
                        {
                            // Only pTempFile results are deleted, and the deletion runs whether
                            // setImage succeeds, returns null or throws. A plain File returned by
                            // getArtworkAsFile is left on disk.
                            if (i_artf instanceof pTempFile)
                            {
                                pFileUtil.asyncDelete(i_artf);
                            }
                        }
                    }
                }
                else if (p_group != null)
                {
                    if (i_uri.equals("null"))
                    {
                        if ((i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary_Object) p_group, (File) null, (String) null)) != null)
                        {
                            return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                        }
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    File i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                    if (i_artf != null)
                    {
                        try
                        {
                            if (!pString.isValid(i_copy_to_children_file))
                            {
                                i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri);
                            }
                            else
                            {
                                i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri, pBooleanUtil.convertXMLvalue(i_copy_to_children_file, false), true);
                            }
                            if (i_v != null)
                            {
                                return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                            }
                        }
                        finally
                        {
                            if (i_artf instanceof pTempFile)
                            {
                                pFileUtil.asyncDelete(i_artf);
                            }
                        }
                    }
                }
                else
                {
                    return RESPONSE_JSON_404;
                }
                // Reached when the artwork could not be fetched or setImage returned null.
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable
            {
                // Image setting is not supported for playlist lists, so the answer is always 404.
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                i_reply = checkPost(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                Object i_uri = getURI(p_request);
                if (!(i_uri instanceof String))
                {
                    return (pHTTPMessage_Response) i_uri;
                }
                String i_v = null;
                // With no group-of-groups, this returns 500, not the 404 used for a missing target
                // in the other handle.
                if (p_groupgroup != null)
                {
                    if (i_uri.equals("null"))
                    {
                        if ((i_v = p_groupgroup.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary_Object) p_groupgroup, (File) null, (String) null)) != null)
                        {
                            return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                        }
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    File i_artf = getArtworkAsFile(p_request, p_groupgroup.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                    if (i_artf != null)
                    {
                        try
                        {
                            if ((i_v = p_groupgroup.getMediaLibrary().setImage(m_data_type, null, p_groupgroup, i_artf, (String) i_uri)) != null)
                            {
                                return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                            }
                        }
                        finally
                        {
                            if (i_artf instanceof pTempFile)
                            {
                                pFileUtil.asyncDelete(i_artf);
                            }
                        }
                    }
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        /**
         * Artwork variant. Stores the image through a metadata change and replies with the artwork
         * version and thumbnail URL instead of the setImage text.
         */
        private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage
        {
            public pHTTPRequest_Handler_Action_SetArtworkImage()
            {
                super(IMAGE_TYPE.ARTWORK);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                i_reply = checkPost(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                boolean i_capture = pBooleanUtil.convertXMLvalue(p_request.getBody_QueryParameter("capture"), false);
                if (i_capture)
                {
                    long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if (i_ms < 0)
                    {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }

                    if (p_document != null)
                    {
                        File i_file = p_document.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if (i_file != null)
                        {
                            pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);//ms
                            // A screenshot that leaves a zero-length file counts as a failure
                            // here, unlike the generic capture path in
                            // pHTTPRequest_Handler_Action_SetImage, which only checks existence.
                            if (i_thumb.exists() && i_thumb.length() > 0)
                            {
                                // The same temp file is passed for every file argument of
                                // saveToJPEG, using the library's configured artwork height. From
                                // here on, handleTask owns the file and deletes it.
                                int i_height = p_document.getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
                                pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
                                return handleTask(p_request, i_thumb, p_document);
                            }
                            pFileUtil.asyncDelete(i_thumb);
                            return pHTTPRequest_Handler.RESPONSE_JSON_500;
                        }
                    }
                    return RESPONSE_JSON_404;
                }
                Object i_uri = getURI(p_request);
                if (!(i_uri instanceof String))
                {
                    return (pHTTPMessage_Response) i_uri;
                }
                if (p_document != null)
                {
                    // The document takes priority over the group when both are given, and with
                    // neither the request gets 404.
                    pTempFile i_artf = getArtworkAsFile(p_request, p_document.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                    if (i_artf != null)
                    {
                        return handleTask(p_request, i_artf, p_document);
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                if (p_group != null)
                {
                    pTempFile i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                    if (i_artf != null)
                    {
                        return handleTask(p_request, p_group, i_artf);
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                return RESPONSE_JSON_404;
            }

            /**
             * Group variant. It is told apart from the document overload by parameter order
             * (group, file) against (file, document).
             */
            private pHTTPMessage_Response handleTask(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pTempFile i_artf) throws Throwable
            {
                try
                {
                    // Artwork goes through changeMetadata with the single key "metadata.artwork"
                    // rather than setImage. The call blocks on the task until it ends, and a
                    // failed task gives 500.
                    Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", (Object) i_artf);
                    pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().changeMetadata(null, p_group, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if (!i_task.succeeded())
                    {
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }

                    toJSON(p_request, p_group, null);
                    // The reply body is "<artwork version>|<thumbnail URL>". For example, version
                    // 3 and URL u give "3|u". The client can use the version to tell a new
                    // thumbnail from a cached one.
                    return new pHTTPRequestHandler_TextResponse(String.valueOf(p_group.getMediaLibrary().getArworkVersion(p_group)) + '|' + pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_group.getMediaLibrary(), p_group)).handle(p_request);
                }
                finally
                {
                    // Runs even when the wait or the metadata change throws, so the temp artwork
                    // never outlives the request through this path.
                    if (i_artf instanceof pTempFile)
                    {
                        pFileUtil.asyncDelete(i_artf);
                    }
                }
            }

            private pHTTPMessage_Response handleTask(pHTTPMessage_Request p_request, pTempFile i_thumb, pMediaDocument p_document) throws Throwable
            {
                try
                {
                    Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", (Object) i_thumb);
                    pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().changeMetadata(null, p_document, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if (!i_task.succeeded())
                    {
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    toJSON(p_request, p_document, null);
                    return new pHTTPRequestHandler_TextResponse(String.valueOf(p_document.getMediaLibrary().getArworkVersion(p_document)) + '|' + pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_document.getMediaLibrary(), p_document)).handle(p_request);
                }
                finally
                {
                    if (i_thumb instanceof pTempFile)
                    {
                        pFileUtil.asyncDelete(i_thumb);
                    }
                }
            }
        }

        /**
         * Returns the absolute path of the resolved file of a document or group as {"file":"..."}.
         */
        private static class pHTTPRequest_Handler_Action_GetFile extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetFile()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                if (p_document != null)
                {
                    // A null resolved file falls through to 404, the same as a missing document or
                    // group.
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null)
                    {
                        // The path is escaped by pJSON.appendJSON inside the quotes, so
                        // backslashes and quotes in paths stay valid JSON.
                        StringBuilder i_result = new StringBuilder("{\"file\":\"");
                        pJSON.appendJSON(i_result, i_file.getAbsolutePath());
                        i_result.append("\"}");
                        return returnJSON(p_request, i_result.toString());
                    }
                }
                else if (p_group != null)
                {
                    File i_file = p_group.getResolvedFile();
                    if (i_file != null)
                    {
                        StringBuilder i_result = new StringBuilder("{\"file\":\"");
                        pJSON.appendJSON(i_result, i_file.getAbsolutePath());
                        i_result.append("\"}");
                        return returnJSON(p_request, i_result.toString());
                    }
                }
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_GetContents extends pHTTPRequest_Handler_Action
        {

            private static pHTTPRequest_Handler_Action_GetContents DEFAULT = null;

    /**
     * Holds per-request flags and reusable scratch state (builder, property names, caches); one
     * instance must not be used by concurrent requests.
     */
    private static class pFormat
     {
      private pDateUtil.pDateFormat m_data_format_imm;
      private pDateUtil.pDateTimeFormat_JSON m_data_format_json;
      private boolean m_flag_date;
      private boolean m_flag_width;
      private boolean m_flag_height;
      private boolean m_flag_orientation;
      private boolean m_flag_orientation_from_file;
      private boolean m_flag_tags;
      private HashMap<File,Properties> m_data_metadata;
      private StringBuilder m_data_builder;

                String i_file_metadata_width_propname = null;
                String i_file_metadata_height_propname = null;
      private pSmallStringCache m_mime_cache;

      public pFormat(pHTTPMessage_Request p_request)
       {
        super();
        m_data_builder = new StringBuilder();
        // Date, width, height and orientation are on by default and tags off; each query parameter
        // can override its default, which is passed as the fallback value.
        m_flag_date = true;
        m_flag_width = true;
        m_flag_height = true;
        m_flag_orientation = true;
        m_flag_orientation_from_file = false;
        m_flag_tags = false;
        i_file_metadata_width_propname = null;
        i_file_metadata_height_propname = null;
        m_mime_cache = new pSmallStringCache(true);
        m_flag_date = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("date"),m_flag_date);
        m_flag_width = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("width"),m_flag_width);
        m_flag_height = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("height"),m_flag_height);
        m_flag_orientation = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("orientation"),m_flag_orientation);
        m_flag_tags = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("tags"),m_flag_tags);
       }

      public Properties getFileMetadata(pMediaLibrary p_library,File p_file)
       {
        Properties i_props;
        File i_parent;
        i_parent = p_file.getParentFile();
        // Metadata is cached per parent folder. An empty Properties is stored even when
        // metadata.cfg is missing or fails to load, so each folder is read at most once per
        // pFormat.
        i_props = (m_data_metadata == null) ? null : m_data_metadata.get(i_parent);
        if (i_props == null)
         {
          if (m_data_metadata == null)
           {
            m_data_metadata = new HashMap<>();
           }
          m_data_metadata.put(i_parent,i_props = new Properties());
          File i_metadata = new File(i_parent,"metadata.cfg");
          if (i_metadata.exists())
           {
            loadProperties(p_library,i_props,i_metadata);
           }
         }

        return(i_props);
       }

      /**
       * Created on first use with a colon-separated date pattern, so requests that never parse
       * dates do not build it.
       */
      public pDateUtil.pDateFormat getDateFormat_ImageMagik()
       {
        if (m_data_format_imm == null)
         {
          m_data_format_imm = new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss");
         }

        return(m_data_format_imm);
       }

      public boolean getOrientationFromFile()
       {
        return(m_flag_orientation_from_file);
       }

      public void setOrientationFromFile(boolean p_set)

       {
        m_flag_orientation_from_file = p_set;
       }

      public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON()
       {
        if (m_data_format_json == null)
         {
          m_data_format_json = new pDateUtil.pDateTimeFormat_JSON();
         }

        return(m_data_format_json);
       }

      public String getMimeType(String i_name)
       {
        String i_value;
        String i_ext;
        int i_start;

        i_start = pFilenameUtil.indexOfExtension(i_name);
        // Looks up the extension range of the name without building a substring; on a miss the
        // extension is resolved and cached, so later files with the same extension hit.
        i_value = m_mime_cache.get(i_name,i_start,i_name.length());
        if (i_value == null)
         {
          i_ext = i_name.substring(i_start);
          m_mime_cache.put(i_ext,i_value = pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(i_ext,null));
         }

        return(i_value);
       }

      /**
       * Failures are reported to the library's error handler when a library is given, and traced;
       * false tells the caller not to use the properties.
       */
      private boolean loadProperties(pMediaLibrary p_library,Properties p_props,File p_file)
       {
        try
         {
          pPropertiesUtil.load(p_props,p_file);
          return(true);
         }
        catch (Exception ex)
         {
          if (p_library != null)
           {
            p_library.getErrorEventHandler().addError(ex,"Failed to load property file: " + p_file.getAbsolutePath(),new Object[]{p_file});
           }
          if (pStaticTraceImpl.isErrorEnabled())
           {
            pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to load property file: ",p_file.getAbsolutePath());
           }
         }
        return(false);
       }

      /**
       * Adds one JSON object per file, with a "scaled" array when the folder has =Thumbs.
       */
      public boolean appendFileList(pJSONObjectBuilder p_json,pMediaLibrary p_library,String p_prefix,File[] i_files)
       {
        boolean i_result;
        File i_first_parent;
        File i_folder_thumb;
        File i_metadata;
        String i_name;
        Properties i_props_1024;
        Properties i_props_thumbs;
        Properties [] i_props_sizes_thumbs;
        Properties [] i_props_sizes;
        Properties i_props;
        boolean i_exists_thumb;
        int i;

        // An empty list adds nothing to the JSON and reports false.
        if (i_files.length < 1)
         {
          return(false);
         }

        // Every file is assumed to share the first file's folder: metadata.cfg, =Thumbs and the
        // scaled folders are resolved once from it and applied to all entries.
        i_first_parent = i_files[0].getParentFile();
        i_folder_thumb = new File(i_first_parent,"=Thumbs");
        i_exists_thumb = i_folder_thumb.exists();

        i_props_thumbs = null;
        i_props_sizes_thumbs = null;
        i_props_sizes = null;
        i_props = null;
        i_metadata = new File(i_first_parent,"metadata.cfg");
        if (i_metadata.exists())
         {
          i_props = new Properties();
          loadProperties(p_library,i_props,i_metadata);
         }
        if (i_exists_thumb)
         {
          i_metadata = new File(i_first_parent,"=Thumbs/metadata.cfg");
          if (i_metadata.exists())
           {
            i_props_thumbs = new Properties();
            loadProperties(p_library,i_props_thumbs,i_metadata);
           }

          // Both arrays are indexed in the same order as SCALING_SIZES and stay null when =Thumbs
          // does not exist; they are read only inside the matching i_exists_thumb branch.
          i_props_sizes = new Properties[pMediaLibraryConstants.SCALING_SIZES.length];
          i_props_sizes_thumbs = new Properties[pMediaLibraryConstants.SCALING_SIZES.length];
          i = 0;
          for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
           {
            i_props_1024 = null;
            i_props_sizes[i] = null;
            i_props_sizes_thumbs[i] = null;

            i_metadata = new File(i_first_parent,i_size.getThumbFolderMetadataCfgName());
            // The size folder's own metadata.cfg wins; the thumb-of-thumb metadata is read only
            // when it is absent, so at most one of the two slots is filled for each size.
            if (i_metadata.exists())
             {
              i_props_1024 = new Properties();
              if (loadProperties(p_library,i_props_1024,i_metadata))
               {
                i_props_sizes[i] = i_props_1024;
               }
             }
            else
             {
              i_metadata = new File(i_first_parent,i_size.getThumbFolderThumbMetadataCfgName());
              if (i_metadata.exists())
               {
                i_props_1024 = new Properties();
                if (loadProperties(p_library,i_props_1024,i_metadata))
                 {
                  i_props_sizes_thumbs[i] = i_props_1024;
                 }
               }
             }
            ++i;
           }
         }

        i_result = true;
        for (File i_file : i_files)
         {
          i_name = i_file.getName();
          p_json.addArrayObject();

          // The overall result stays true only if every file reports a usable date.
          i_result &= getPageFile(p_json,p_prefix,i_props,i_props_thumbs,i_file,i_name,i_first_parent,i_exists_thumb,true);

          if (i_exists_thumb)
           {
            // Only scaled files that exist on disk get an entry, so the array may be empty.
            p_json.addArray("scaled");
            i = 0;
            for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
             {
              String i_prefix = i_size.getThumbFolderName();
              String i_url_prefix;
              File i_sfile;

              i_url_prefix = String.valueOf(p_prefix) + '/' + i_prefix;
              i_sfile = pMediaPlugin.getScaledFile(new File(i_first_parent, i_prefix),i_name);
              if (i_sfile.exists())
               {
                p_json.addArrayObject();
                appendScaled(p_json,i_url_prefix,i_props_sizes[i],i_props_sizes_thumbs[i],i_sfile,i_name);
                p_json.closeObject();
               }
              ++i;
             }
            p_json.closeArray();
           }

          p_json.closeObject();
         }
        return(i_result);
       }

      /**
       * Writes the members of one file entry and returns true only when a date was found.
       */
      private boolean getPageFile(pJSONObjectBuilder p_json,String p_prefix,Properties i_props,Properties i_props_thumbs,File i_file,String i_name,File i_parent,boolean p_thumb,boolean p_get_orientation)
       {
        File i_thumb;
        Dimension i_dim;
        boolean i_result;
        boolean i_exists;
        String i_tname;
        String i_value;
        String i_date;

        i_result = false;
        i_value = null;
        p_json.addMemberURLEncoded("uri",p_prefix,i_name);
        p_json.addMember("name",i_name);
        p_json.addMember("size",i_file.length());

        // Emitted only when false, so writable files carry no canWrite member.
        if (!i_file.canWrite())
         {
          p_json.addMember("canWrite",false);
         }

        i_value = getMimeType(i_name);
        // image/jpeg is left out of the output; only other types add a mime member.
        if (!i_value.equals("image/jpeg"))
         {
          p_json.addMember("mime",i_value);
         }

        // Reset per file so names built for the previous file are never reused; the thumbnail
        // block below may set them, and the width and height lookups in metadata.cfg then reuse
        // the same key strings.
        i_file_metadata_width_propname = null;
        i_file_metadata_height_propname = null;
        if (p_thumb)
         {
          i_thumb = pMediaPlugin.getThumbnailFile(i_parent,i_name);
          i_exists = i_thumb.exists();
          if (i_exists)
           {
            i_tname = i_thumb.getName();
            p_json.addArray("thumbs");
            p_json.addArrayObject();
            p_json.addMemberURLEncoded("uri",p_prefix,"=Thumbs/",i_tname);
            i_value = pHTTPRequestHandler_FileResponse.getMimeType(i_tname,null);
            if (!i_value.equals("image/jpeg"))
             {
              p_json.addMember("thumb_mime",i_value);
             }
            i_dim = null;
            i_value = null;
            if (i_props_thumbs != null)
             {
              m_data_builder.setLength(0);
              // Thumbnail metadata is keyed by the original file name, for example
              // "(a.jpg).metadata.width", not by the thumbnail's name.
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.width");
              i_value = i_props_thumbs.getProperty(i_file_metadata_width_propname = m_data_builder.toString());
             }
            if (!pString.isValid(i_value))
             {
              if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_thumb))) != null)
               {
                i_value = pString.toString((int)i_dim.getWidth());
               }
             }
            if (!pString.isValid(i_value))
             {
              i_value = "-1";
             }
            // Written as a raw JSON value, so it must be a number; "-1" marks an unknown size.
            p_json.addJSONMember("width",i_value);

            i_value = null;
            if (i_props_thumbs != null)
             {
              m_data_builder.setLength(0);
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.height");
              i_value = i_props_thumbs.getProperty(i_file_metadata_height_propname = m_data_builder.toString());
             }
            if (!pString.isValid(i_value))
             {
              if (i_dim != null)
               {
                i_value = pString.toString((int)i_dim.getHeight());
               }
              else
               {
                if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_thumb))) != null)
                 {
                  i_value = pString.toString((int)i_dim.getHeight());
                 }
               }
             }
            if (!pString.isValid(i_value))
             {
              i_value = "-1";
             }
            p_json.addJSONMember("height",i_value);
            p_json.addMember("lastModified",i_thumb.lastModified());
            p_json.closeObject();
            p_json.closeArray();
           }
         }

        p_json.addMember("lastModified",i_file.lastModified());

        if (m_flag_date)
         {
          i_date = getDateTaken(i_file,i_name,i_props,i_props_thumbs);
          p_json.addMember("date",i_date);
          // The result becomes true only when a date is found, i.e. the date is not "-1".
          if (!i_result && !pString.equals(i_date,"-1"))
           {
            i_result = true;
           }
         }

        // Cleared so the thumbnail's dimension is never reported for the main file.
        i_dim = null;
        if (m_flag_width)
         {
          i_value = null;
          if (i_props != null)
           {
            if (i_file_metadata_width_propname == null)
             {
              m_data_builder.setLength(0);
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.width");
              i_file_metadata_width_propname = m_data_builder.toString();
             }
            i_value = i_props.getProperty(i_file_metadata_width_propname);
           }
          if (!pString.isValid(i_value))
           {
            m_data_builder.setLength(0);
            m_data_builder.append('(');
            m_data_builder.append(i_name);
            m_data_builder.append(").metadata.owidth");
            i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
           }
          if (!pString.isValid(i_value))
           {
            if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
             {
              i_value = pString.toString((int)i_dim.getWidth());
             }
           }
          if (!pString.isValid(i_value))
           {
            i_value = "-1";
           }
          p_json.addJSONMember("width",i_value);
         }

        if (m_flag_height)
         {
          i_value = null;
          if (i_props != null)
           {
            if (i_file_metadata_height_propname == null)
             {
              m_data_builder.setLength(0);
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.height");
              i_file_metadata_height_propname = m_data_builder.toString();
             }
            i_value = i_props.getProperty(i_file_metadata_height_propname);
           }
          if (!pString.isValid(i_value))
           {
            m_data_builder.setLength(0);
            m_data_builder.append('(');
            m_data_builder.append(i_name);
            m_data_builder.append(").metadata.oheight");
            i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
           }
          if (!pString.isValid(i_value))
           {
            // Reuses the dimension read for the width so the file is not read twice; it is null
            // when width came from properties or the width flag is off.
            if (i_dim != null)
             {
              i_value = pString.toString((int)i_dim.getHeight());
             }
            else
             {
              if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
               {
                i_value = pString.toString((int)i_dim.getHeight());
               }
             }
           }
          if (!pString.isValid(i_value))
           {
            i_value = "-1";
           }
          p_json.addJSONMember("height",i_value);
         }

        if (m_flag_orientation)
         {
          p_json.addMember("orientation","0",getOrientation(i_file,i_name,i_props,i_props_thumbs));
         }

        if (m_flag_tags)
         {
          p_json.addMember("tags","");
         }

        return(i_result);
       }
                {
                    m_flag_width = true;
                    m_flag_height = true;
                    m_flag_orientation_from_file = false;
                    m_data_builder = new StringBuilder();
                }

                private void appendScaled(
                    pJSONObjectBuilder p_json,
                    String p_prefix,
                    Properties i_props,
                    Properties i_props_thumbs,
                    File i_file,
                    String i_name)
                {
                    String i_value = null;
                    p_json.addMember("uri",p_prefix,pURLEncoder.encode(i_name,pUseEncoding.CHARSET_UTF_8));
                    p_json.addMember("name",i_name);
                    p_json.addMember("size",i_file.length());
                    i_value = getMimeType(i_name);
                    if(!i_value.equals("image/jpeg")) p_json.addMember("mime",i_value);
                    p_json.addMember("lastModified",i_file.lastModified());
                    Dimension i_dim = null;
                    if(m_flag_width)
                    {
                        i_value = null;
                        if(i_props != null)
                        {
                            if(i_file_metadata_width_propname == null)
                            {
                                m_data_builder.setLength(0);
                                m_data_builder.append('(');
                                m_data_builder.append(i_name);
                                m_data_builder.append(").metadata.width");
                                i_file_metadata_width_propname = m_data_builder.toString();
                            }
                            i_value = i_props.getProperty(i_file_metadata_width_propname);
                        }
                        if(!pString.isValid(i_value))
                        {
                            m_data_builder.setLength(0);
                            m_data_builder.append('(');
                            m_data_builder.append(i_name);
                            m_data_builder.append(").metadata.owidth");
                            i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
                        }
                        if(!pString.isValid(i_value) && (i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
                        {
                            i_value = pString.toString((int)i_dim.getWidth());
                        }
                        if(!pString.isValid(i_value)) i_value = "-1";
                        p_json.addJSONMember("width",i_value);
                    }
                    if(m_flag_height)
                    {
                        i_value = null;
                        if(i_props != null)
                        {
                            if(i_file_metadata_height_propname == null)
                            {
                                m_data_builder.setLength(0);
                                m_data_builder.append('(');
                                m_data_builder.append(i_name);
                                m_data_builder.append(").metadata.height");
                                i_file_metadata_height_propname = m_data_builder.toString();
                            }
                            i_value = i_props.getProperty(i_file_metadata_height_propname);
                        }
                        if(!pString.isValid(i_value))
                        {
                            m_data_builder.setLength(0);
                            m_data_builder.append('(');
                            m_data_builder.append(i_name);
                            m_data_builder.append(").metadata.oheight");
                            i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
                        }
                        if(!pString.isValid(i_value))
                        {
                            if(i_dim != null) i_value = pString.toString((int)i_dim.getHeight());
                            else if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
                                i_value = pString.toString((int)i_dim.getHeight());
                        }
                        if(!pString.isValid(i_value)) i_value = "-1";
                        p_json.addJSONMember("height",i_value);
                    }
                }

                public String getOrientation(File i_file,String i_name,Properties i_props,Properties i_props_thumbs)
                {
                    m_data_builder.setLength(0);
                    m_data_builder.append('(');
                    m_data_builder.append(i_name != null ? i_name : i_file.getName());
                    m_data_builder.append(").metadata.orientation.exif");
                    String i_metadata_propname = m_data_builder.toString();
                    String i_value = i_props != null ? i_props.getProperty(i_metadata_propname) : null;
                    if(!pString.isValid(i_value)) i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(i_metadata_propname) : null;
                    if(!pString.isValid(i_value) && m_flag_orientation_from_file && getOrientationFromFile())
                        i_value = pStringProviders.getDefaultInstance("metadata.orientation.exif",false).toString(i_file);
                    if(!pString.isValid(i_value)) return "1";
                    else return i_value;
                }

                public String getDateTaken(File i_file,String i_name,Properties i_props,Properties i_props_thumbs)
                {
                    m_data_builder.setLength(0);
                    m_data_builder.append('(');
                    m_data_builder.append(i_name != null ? i_name : i_file.getName());
                    m_data_builder.append(").metadata.release.date");
                    String i_metadata_propname = m_data_builder.toString();
                    String i_value = i_props != null ? i_props.getProperty(i_metadata_propname) : null;
                    if(!pString.isValid(i_value)) i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(i_metadata_propname) : null;
                    if(pString.isValid(i_value))
                    {
                        Date i_date = getDateFormat_ImageMagik().parse(i_value);
                        if(i_date != null)
                            i_value = getDateFormat_JSON().format(i_date);
                    }
                    if(!pString.isValid(i_value)) i_value = pStringProviders.getDefaultInstance("metadata.release.date",false).toString(i_file);
                    if(!pString.isValid(i_value)) i_value = "-1";
                    return i_value;
                }
     }

            public pHTTPRequest_Handler_Action_GetContents() { }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pJSONObjectBuilder i_result = new pJSONObjectBuilder(65536,"while(1);");
                if(!(p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media))
                {
                    if(p_group != null)
                    {
                        i_result.addArray("images");
                        pFormat i_format = null;
                        for(Object i_doc : p_group.getObjectList(p_group.getListComparator()))
                        {
                            if(!(i_doc instanceof pPictures_PictureFolder || i_doc instanceof pBooks_Media)) continue;
                            File[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(p_request,(pMediaLibrary.pMediaDocument)i_doc);
                            if(i_sfiles != null)
                            {
                                String i_play_url = pMediaLibraryHTTPViewer.createPlaySession(null,(pMediaLibrary.pMediaDocument)i_doc,i_session);
                                if(i_format == null)
                                {
                                    i_format = new pFormat(p_request);
                                    i_format.setOrientationFromFile(pHTTPRequest_Handler_View.getBoolean(p_request,"get_orientation",true));
                                }
                                i_format.appendFileList(i_result,p_group.getMediaLibrary(),i_play_url + "/",i_sfiles);
                            }
                        }
                        i_result.closeArray();
                    }
                }
                else
                {
                    i_result.addArray("images");
                    File[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(p_request,p_document);
                    if(i_sfiles != null)
                    {
                        String i_play_url = pMediaLibraryHTTPViewer.createPlaySession(null,p_document,i_session);
                        boolean i_dates;
                        pFormat i_format = new pFormat(p_request);
                        i_format.setOrientationFromFile(pHTTPRequest_Handler_View.getBoolean(p_request,"get_orientation",true));
                        i_dates = i_format.appendFileList(i_result,p_document.getMediaLibrary(),i_play_url + "/",i_sfiles);
                        i_result.closeArray();
                        if(i_dates) i_result.addMember("dates",true);
                    }
                    else
                    {
                        i_result.closeArray();
                        i_result.addMember("exists",false);
                    }
                }
                return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request,i_result);
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_200;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_200;
            }

            public synchronized static pHTTPRequest_Handler_Action_GetContents getDefaultInstance()
            {
                if(DEFAULT == null) DEFAULT = new pHTTPRequest_Handler_Action_GetContents();
                return DEFAULT;
            }
        }

  private static class pHTTPRequest_Handler_Action_GetURL extends pHTTPRequest_Handler_Action
   {
    public pHTTPRequest_Handler_Action_GetURL()
     {
      super();
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument i_list) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      // Only internet shortcut files are answered: the body is the shortcut's URL as UTF-8 plain
      // text, sent with no-cache. Anything else gets the JSON 404.
      if (p_doc != null)
       {
        File i_file = p_doc.getResolvedFile();
        if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file))
         {
           String i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString();
           String i_ct = "text/plain; charset=\"UTF-8\"";
           pHTTPRequestHandler_TextResponse i_response = new pHTTPRequestHandler_TextResponse(i_ct,i_url,System.currentTimeMillis());
           i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
           return(i_response.handle(p_request));
         }
       }
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }
   }

  private static class pHTTPRequest_Handler_Action_GetTrailers extends pHTTPRequest_Handler_Action
   {
    public pHTTPRequest_Handler_Action_GetTrailers()
     {
      super();
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      // Without a group there is nothing to look up, so the JSON 404 is returned.
      if (p_group != null)
       {
        boolean i_force;
        String i_trailers;
        StringBuilder i_result;

        // "force" defaults to false when the parameter is absent.
        i_force = getBoolean(p_request,"force",false);
        i_trailers = null;
        if (p_group.getMediaLibrary().canFindMetadata(p_group, i_force))
         {
          i_trailers = pStringProviders.getDefaultInstance("async.current.metadata.trailer.uris").toString(p_group);
         }
        // Always answers {"uris":"..."}; the value is an empty string when metadata lookup is not
        // allowed or no trailers are known, and is escaped by appendJSON otherwise.
        i_result = new StringBuilder("{\"uris\":\"");
        if (pString.isValid(i_trailers))
         {
          pJSON.appendJSON(i_result,i_trailers);
         }
        i_result.append("\"}");
        return(returnJSON(p_request,i_result.toString()));
       }
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc,pPlaylistFileListDocument i_list) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }
   }


        private static class pHTTPRequest_Handler_Action_SetFile extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetFile() { }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request); // check auth
                    if(i_reply != null) return i_reply;
                }
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request); // check admin role
                    if(i_reply != null) return i_reply;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                String i_file = p_request.getQueryParameter("file");
                if(pString.isValid(i_file))
                {
                    pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().changeMetadata(
                        i_session.getUsername(),
                        new Object [] {p_document},
                        null,
                        new File(i_file),
                        pHTTPRequest_Handler_View.getBoolean(p_request,"rename-replace",false),
                        false
                        );
                    return pHTTPRequest_Handler.handle(p_request,i_task);
                }
                return RESPONSE_JSON_200;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }


        private static class pHTTPRequest_Handler_Action_SetPosition extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetPosition() { }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request); // check auth
                    if(i_reply != null) return i_reply;
                }
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request); // check admin role
                    if(i_reply != null) return i_reply;
                }
                int i_old = pIntegerUtil.convert(p_request.getQueryParameter("old"),-1);
                int i_new = pIntegerUtil.convert(p_request.getQueryParameter("new"),-1);

                if(p_group instanceof pPlaylists_Playlist && ((pPlaylists_Playlist)p_group).setPosition(i_old,i_new))
                    return RESPONSE_JSON_200;
                else return RESPONSE_JSON_404;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        private static HashMap<String,pHTTPRequest_Handler_Action> m_actions;

        private static HashMap<String,pHTTPRequest_Handler_Action_Document> m_actions_docs;

        private static final String [] AS;
        private static final String [] IDS;

        static
        {
            m_actions = new HashMap<String,pHTTPRequest_Handler_Action>();
            m_actions_docs = new HashMap<String,pHTTPRequest_Handler_Action_Document>();
            m_actions.put("contents",pHTTPRequest_Handler_Action_GetContents.getDefaultInstance());
            m_actions.put("create-folder",new pHTTPRequest_Handler_Action_CreateFolder());
            m_actions.put("copy",new pHTTPRequest_Handler_Action_Copy());
            m_actions.put("copy-item",new pHTTPRequest_Handler_Action_CopyItem());
            m_actions_docs.put("move-item",new pHTTPRequest_Handler_Action_MoveItem());
            m_actions.put("delete-item",new pHTTPRequest_Handler_Action_DeleteItem());
            m_actions.put("rename-item",new pHTTPRequest_Handler_Action_RenameItem());
            m_actions.put("reimport",new pHTTPRequest_Handler_Action_ReImport());
            m_actions.put("reimport-parent-folder",new pHTTPRequest_Handler_Action_ReImportParentFolder());
            m_actions.put("get-access",new pHTTPRequest_Handler_Action_GetAccess());
            m_actions.put("set-access",new pHTTPRequest_Handler_Action_SetAccess());
            m_actions.put("play",new pHTTPRequest_Handler_Action_Play());
            m_actions.put("reset-play",new pHTTPRequest_Handler_Action_ResetPlay());
            m_actions.put("incr-play",new pHTTPRequest_Handler_Action_IncrPlay());
            m_actions.put("play-update",new pHTTPRequest_Handler_Action_PlayUpdate());
            m_actions.put("add-to-playlist",new pHTTPRequest_Handler_Action_AddToPlaylist());
            m_actions.put("remove-from-playlist",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
            m_actions.put("delete",new pHTTPRequest_Handler_Action_Remove());
            m_actions.put("remove",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
            m_actions.put("rename",new pHTTPRequest_Handler_Action_Rename());
            m_actions.put("rename-parent-folder",new pHTTPRequest_Handler_Action_RenameParentFolder());
            m_actions.put("optimize",new pHTTPRequest_Handler_Action_Optimize());
            m_actions.put("optimize-file",new pHTTPRequest_Handler_Action_OptimizeFile());
            m_actions.put("add-picture",new pHTTPRequest_Handler_Action_AddPictures());
            m_actions.put("artworks",new pHTTPRequest_Handler_Action_GetArtworkImages());
            m_actions.put("set-artwork",new pHTTPRequest_Handler_Action_SetArtworkImage());
            m_actions.put("allartworks",new pHTTPRequest_Handler_Action_GetAllArtworksImages());
            m_actions.put("backdrops",new pHTTPRequest_Handler_Action_GetBackdropImages());
            m_actions.put("set-backdrop",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BACKDROP));
            m_actions.put("posters",new pHTTPRequest_Handler_Action_GetPosterImages());
            m_actions.put("set-poster",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.POSTER));
            m_actions.put("season-banners",new pHTTPRequest_Handler_Action_GetSeasonBannerImages());
            m_actions.put("set-season-banner",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BANNER));
            m_actions.put("set-image",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.IMAGE));
            m_actions.put("set-screenshot",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.SCREENSHOT));
            m_actions.put("set-position",new pHTTPRequest_Handler_Action_SetPosition());
            m_actions.put("find-metadata",new pHTTPRequest_Handler_Action_FindMetadata());
            m_actions.put("get-metadata",new pHTTPRequest_Handler_Action_GetMetadata());
            m_actions.put("set-metadata",new pHTTPRequest_Handler_Action_SetMetadata());
            m_actions.put("get-file",new pHTTPRequest_Handler_Action_GetFile());
            m_actions.put("set-file",new pHTTPRequest_Handler_Action_SetFile());
            m_actions.put("get-url",new pHTTPRequest_Handler_Action_GetURL());
            m_actions.put("get-trailers",new pHTTPRequest_Handler_Action_GetTrailers());
            m_actions.put("suggest-filename",new pHTTPRequest_Handler_Action_SuggestFilename());
            m_actions.put("save-as-playlist-file",new pHTTPRequest_Handler_Action_SaveAsPlaylistFile());
            m_actions.put("download",new pHTTPRequest_Handler_Action_Download());
            m_actions.put("download-url",new pHTTPRequest_Handler_Action_DownloadURL());
            m_actions.put("convert-to-mp4",new pHTTPRequest_Handler_Action_Convert());
            // precomputed parameter names "a0".."a999" and "id0".."id999"
            AS = new String[1000];
            IDS = new String[1000];
            for(int i=0;i<AS.length;i++)
            {
                AS[i] = new StringBuilder("a").append(i).toString();
                IDS[i] = new StringBuilder("id").append(i).toString();
            }
        }
        private Class<?> m_data_class;

        public pHTTPRequest_Handler_View(
            pMediaLibraryHTTPViewer p_view,
            String p_url_prefix,
            pMediaLibrary p_library,
            String p_id,
            pHTTPRequest_Handler_Play p_play,
            Class<?> p_class)
        {
            super(p_view,p_library);
            m_id = p_id;
            m_data_class = p_class;
            m_prefix = p_url_prefix;
            m_prefix_withid = m_prefix + p_id + "/";
            m_handler_play = p_play;

            addHandler(new pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$1(this));
        }
		@Override
		public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
		{
			String i_path=p_request.getPath();
			pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
			if(i_path.equals(m_prefix))
			{
				pHTTPMessage_Response i_response=accept(p_request, i_session, null, null);
				if(i_response!=null)
					return i_response;
				Object i_cached=null;
				pHTTPCachedObject i_key=new pHTTPCachedObject_Library(p_request, getMediaLibrary());
				pObjectCache i_cache=getCache(p_request);
				i_cached=i_cache.get(i_key);
				if(i_cached==null||i_cached==pObject.NULL)
				{
                    Object i_text=getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (pSimpleList)null, (String)null, getVariables(p_request));
					i_cache.put(i_key, i_cached=new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis()), i_text.toString().length());
				}
				return ((pHTTPRequestHandler)i_cached).handle(p_request);
			}
			if(i_path.equals(m_prefix_withid))
				return handleList(p_request, i_session);
			else if(i_path.startsWith(m_prefix_withid))
			{
				int i_start=m_prefix_withid.length();
                int i_pos=i_path.indexOf('/', i_start);
                String i_id=(i_pos>0?i_path.substring(i_start, i_pos):i_path.substring(i_start));
                String i_other=(i_pos>0?pString.selectValid(i_path, i_pos+1, i_path.length()):null);
                if(i_other==null||i_other.startsWith("file.m3u"))
				{
					if(i_id.equals("search"))
					{
                        String i_text=p_request.getQueryParameter("text");
						if(pString.isValid(i_text))
						{
							pString.pTextMatch i_m=new pString.pTextMatch(i_text, true);
							i_m.setSameCount(true);
							i_m.setSameWords(true);
							i_m.setPartial(true);
                            pSimpleList i_results=getMediaLibrary().search(i_m);
                            StringBuilder i_result=new StringBuilder("{\"library_id\":\"").append(getMediaLibrary().getID()).append("\",\"reply\":[");
                            int i=0;
                            Object[] i_objects=i_results.getObjectList();
                            int i_max=-1;
                            try { i_max=Integer.parseInt(p_request.getQueryParameter("max", "-1"), 10); } catch(NumberFormatException e) { }
							List<? extends Map<CharSequence,Object>> i_variables=getVariables(p_request);
                            for(Object i_object:i_objects)
							{
								if(!(i_object instanceof pMediaLibrary.pMediaLibrary_Object))
                                    continue;
                                if(!pTheaterView.getFilter(i_session, getMediaLibrary()).accept(i_object))
									continue;
                                if(i>0)
                                    i_result.append(',');
                                i_result.append(toJSON(p_request, (pMediaLibrary.pMediaLibrary_Object)i_object, i_variables));
                                i++;
                                if(i_max>0&&i==i_max)
                                    break;
                            }
                            i_result.append("]}");
                            return returnJSON(p_request, i_result.toString());
						}
					}
					if(m_data_class.equals(pMediaLibrary.pMediaDocumentGroupGroup.class))
					{
						pHTTPMessage_Response i_reply=handleMediaDocumentGroupGroup(p_request, i_session, i_id);
						if(i_reply!=null)
							return i_reply;
                    }
                    if(m_data_class.equals(pMediaLibrary.pMediaDocumentGroup.class))
                    {
                        pHTTPMessage_Response i_reply=handleMediaDocumentGroup(p_request, i_session, i_id);
                        if(i_reply!=null)
                            return i_reply;
                    }
                    String i_playback_session_id=p_request.getHeaderValue("x-playback-session-id");
                    if(pString.isValid(i_playback_session_id))
                    {
                        pMediaLibrary.pMediaDocument i_doc=m_handler_play.getMediaDocument(p_request, i_playback_session_id);
                        if(i_doc!=null)
                            return m_handler_play.handleImpl(p_request);
                    }
                    pMediaLibrary.pMediaDocument i_doc=getMediaLibrary().getMediaDocumentByID(m_id, i_id);
					if(i_doc!=null)
						return handle(p_request, i_session, i_doc);
                    if(getBoolean(p_request, "status", false))
                        return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
                }
                if(pString.equals(i_other, "play.mp3"))
                {
                    pMediaLibrary.pMediaDocument i_doc=getMediaLibrary().getMediaDocumentByID(m_id, i_id);
                    if(i_doc!=null)
					{
						pHTTPRequest_Handler_Play.pSession i_psession=pHTTPRequest_Handler_Play.createPlaySession(p_request, null, i_doc, i_session);
						if(i_id!=null)
							return new pHTTPRequestHandler_TemporaryRedirect(m_prefix+"play/"+i_psession.getID()+"/play.mp3").handle(p_request);
						return null;
					}
                }
			}
			if(p_request.getQueryParameter("action")!=null)
				return pHTTPMessage_Response.RESPONSE_404;
			return null;
		}
		private pHTTPMessage_Response handleMediaDocumentGroupGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id) throws Throwable
		{
			if(i_id.equals("name:"))
				return null;
			if(getBoolean(p_request, "status", false))
				return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
			pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup=null;
			if(i_id.startsWith("name:"))
			{
                String i_name=null;
                if(i_id.equals("name:x"))
                    i_name=p_request.getQueryParameter("name");
                else
                    i_name=i_id.substring("name:".length());
                if(i_name==null)
                    return null;
                i_groupgroup=getMediaLibrary().getMediaDocumentGroupGroup(m_id, i_name);
                if(i_groupgroup==null)
                {
                    String i_username=p_request.getQueryParameter("user");
                    if(pString.isValid(i_username))
                    {
                        pFilter_Allow i_filter=getMediaLibrary().getFilterAllow(i_username);
                        if(i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup=i_filter.getGroupList();
                        }
                    }
                }
                if(i_groupgroup==null)
                {
                    String i_username=p_request.getQueryParameter("user");
                    if(pString.isValid(i_username))
                    {
                        pFilter_Deny i_filter=getMediaLibrary().getFilterDeny(i_username);
                        if(i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup=i_filter.getGroupList();
                        }
                    }
                }
                if(i_groupgroup!=null)
					return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_groupgroup.getID()+"/").handle(p_request);
			}
			else
                i_groupgroup=getMediaLibrary().getMediaDocumentGroupGroupByID(m_id, i_id);
			if(i_groupgroup!=null)
				return handle(p_request, i_session, i_groupgroup);
			return null;
		}
		private pHTTPMessage_Response handleMediaDocumentGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id) throws Throwable
		{
			if(i_id.equals("name:"))
				return null;
			if(getBoolean(p_request, "status", false)&&getString(p_request, "convert-to-mp4", null)==null)
				return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
			pMediaLibrary.pMediaDocumentGroup i_group=null;
			if(i_id.startsWith("name:"))
			{
                String i_name=null;
				if(i_id.equals("name:x"))
					i_name=p_request.getQueryParameter("name");
				else
					i_name=i_id.substring("name:".length());
				if(i_name==null)
					return null;
                pMediaLibrary.pGroupKey i_key=new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, "");
				i_group=getMediaLibrary().getMediaDocumentGroup(m_id, i_key);
				if(i_group==null)
				{
					String i_username=p_request.getQueryParameter("user");
					if(pString.isValid(i_username))
					{
						pFilter_Allow i_filter=getMediaLibrary().getFilterAllow(i_username);
						if(i_key.equals(i_filter.getGroupKey()))
						{
							i_filter.createDocumentList();
							i_group=i_filter.getDocumentList();
						}
						if(i_group==null)
						{
							pFilter_Deny i_dfilter=getMediaLibrary().getFilterDeny(i_username);
							if(i_key.equals(i_dfilter.getGroupKey()))
							{
								i_dfilter.createDocumentList();
								i_group=i_dfilter.getDocumentList();
							}
						}
						if(i_group==null&&i_name.equals(i_username+"\\Recently Played"))
						{
							pMediaLibrary.pMediaLibrary_ObjectList i_olist=getMediaLibrary().getObjectList("playlists.default");
							if(i_olist instanceof pPlaylists_Default)
								i_group=((pPlaylists_Default)i_olist).getRecentlyPlayed(i_username);
						}
                        if(i_group==null&&i_name.equals(i_username+"\\Continue Watching"))
                        {
                            pMediaLibrary.pMediaLibrary_ObjectList i_olist=getMediaLibrary().getObjectList("playlists.default");
                            if(i_olist instanceof pPlaylists_Default)
                                i_group=((pPlaylists_Default)i_olist).getContinueWatching(i_username);
                        }
                        if(i_group==null&&i_name.equals(i_username+"\\Recommended"))
                        {
                            pMediaLibrary.pMediaLibrary_ObjectList i_olist=getMediaLibrary().getObjectList("playlists.default");
                            if(i_olist instanceof pPlaylists_Default)
                                i_group=((pPlaylists_Default)i_olist).getRecommended(i_username);
                        }
                    }
				}
				if(i_group!=null)
                {
                    String i_start=p_request.getQueryParameter("start");
                    if(pString.isValid(i_start))
                        return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/?start="+i_start).handle(p_request);
                    return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/").handle(p_request);
                }
            }
			else if(i_id.equals("search"))
			{
				String i_artist=p_request.getQueryParameter("artist", "");
                String i_name=p_request.getQueryParameter("name");
                if(pString.isValid(i_name))
                {
                    i_group=getMediaLibrary().getMediaDocumentGroup(m_id, new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, i_artist.equals("Season ")?"":i_artist));
                    if(i_group!=null)
                    {
                        String i_start=p_request.getQueryParameter("start");
                        if(pString.isValid(i_start))
                            return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/?start="+i_start).handle(p_request);
                        return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/").handle(p_request);
                    }
                }
			}
			else
                i_group=getMediaLibrary().getMediaDocumentGroupByID(m_id, i_id);
			if(i_group!=null)
				return handle(p_request, i_session, i_group);
			return null;
		}
		private pHTTPMessage_Response handleNames(pHTTPMessage_Request p_request, pHTTPUserSession i_session) throws Throwable
		{
			Object i_cached=null;
			pHTTPCachedObject i_key=new pHTTPCachedObject_Key(getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList(m_id));
			pObjectCache i_cache=getCache(p_request);
			i_cached=i_cache.get(i_key);
			if(i_cached==null||i_cached==pObject.NULL)
			{
				StringBuilder i_result=new StringBuilder("while(1);");
				i_result.append("{\"library_id\":\"").append(getMediaLibrary().getID()).append("\",\"reply\":[");
				int i=0;
				Object[] i_objs=getMediaLibrary().getList(m_id).getObjectList();
                String f=p_request.getQueryParameter("f");
                for(Object i_object:i_objs)
				{
					String i_name=null;
                    if(pString.isValid(f))
                        i_name=pStringProviders.getDefaultInstance(f, false).toString(i_object);
                    else if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
						i_name=((pMediaLibrary.pMediaDocumentGroup)i_object).getName();
					else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
						i_name=((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getName();
					if(i_name!=null)
					{
						if(i>0)
							i_result.append(',');
						i_result.append('\"');
						pJSON.appendJSON(i_result, i_name);
						i_result.append('\"');
						i++;
					}
				}
				i_result.append(']');
				if(m_id.endsWith(".tags"))
				{
					i_result.append(",\"genre\":[");
					i=0;
					for(Object i_object:i_objs)
					{
						String i_name=null;
						if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
						else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
						if(i>0)
							i_result.append(',');
						if(i_name!=null)
						{
							i_result.append('\"');
							pJSON.appendJSON(i_result, i_name);
							i_result.append('\"');
						}
						else
							i_result.append("null");
						i++;
					}
					i_result.append(']');
					i_result.append(",\"description\":[");
					i=0;
					for(Object i_object:i_objs)
					{
						String i_name=null;
						if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
						else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
						if(i>0)
							i_result.append(',');
						if(i_name!=null)
						{
							i_result.append('\"');
							pJSON.appendJSON(i_result, i_name);
							i_result.append('\"');
						}
						else
							i_result.append("null");
						i++;
					}
					i_result.append(']');
				}
				i_result.append('}');
				i_cache.put(i_key, i_cached=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_result.toString(), System.currentTimeMillis()), i_result.length());
			}
			return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}
		private void handleListObjectGenres(StringBuilder i_result, Object[] i_objects)
		{
            int i=0;
			for(Object i_object:i_objects)
			{
				String i_name=null;
				if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
					i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
                else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
					i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
				if(i>0)
					i_result.append(',');
				if(i_name!=null)
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_name);
                    i_result.append('\"');
                }
                else
                    i_result.append("null");
                i++;
            }
        }
        private void handleListObjectDescriptions(StringBuilder i_result, Object[] i_objects)
        {
            int i=0;
            for(Object i_object:i_objects)
            {
                String i_name=null;
                if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
                    i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
                else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
                    i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
                if(i>0)
                    i_result.append(',');
                if(i_name!=null)
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_name);
                    i_result.append('\"');
                }
                else
                    i_result.append("null");
                i++;
            }
        }
        private void handleListObjectNames(StringBuilder i_result, Object[] i_objects)
        {
            int i=0;
            for(Object i_object:i_objects)
            {
                if(!(i_object instanceof pMediaLibrary.pMediaLibrary_Object))
                    continue;
                if(i>0)
                    i_result.append(',');
                i_result.append('\"');
                pJSON.appendJSON(i_result, ((pMediaLibrary.pMediaLibrary_Object)i_object).getName());
                i_result.append('\"');
                i++;
            }
        }
        
        /**
         * The list page (view.<list id>.xml), or the names of the list with names=1. The page is
         * cached under the list's key, as the names are.
         */
        private pHTTPMessage_Response handleList(pHTTPMessage_Request p_request, pHTTPUserSession i_session)
            throws Throwable
        {
            pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
            if (i_response != null)
                return i_response;
            if (getBoolean(p_request, "names", false))
                return handleNames(p_request, i_session);
            pHTTPCachedObject i_key = new pHTTPCachedObject_Key(getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList(m_id));
            pObjectCache i_cache = getCache(p_request);
            Object i_cached = i_cache.get(i_key);
            if (i_cached == null || i_cached == pObject.NULL)
            {
                String i_text = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), getMediaLibrary().getList(m_id), m_id, getVariables(p_request));
                i_cache.put(i_key, i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text, System.currentTimeMillis()), i_text.length());
            }
            return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        /**
         * A document: its actions (action=...), play=1, or its page (view-doc.<list id>.xml).
         * A "group" parameter names the group the document is seen in.
         */
        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocument i_doc)
            throws Throwable
        {
            pMediaLibrary.pMediaDocumentGroup i_group = null;
            String i_group_id = p_request.getQueryParameter("group");
            if (pString.isValid(i_group_id))
                i_group = getMediaLibrary().getMediaDocumentGroupByID(m_id, i_group_id);
            pHTTPMessage_Response i_response = accept(p_request, i_session, i_group, i_doc);
            if (i_response != null)
                return i_response;
            if (p_request.getMethod().equals("HEAD"))
                return pHTTPMessage_Response.RESPONSE_200;
            String i_paction = p_request.getQueryParameter("action");
            if (pString.isValid(i_paction))
            {
                pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
                if (i_action != null)
                    return i_action.handle(p_request, i_group, i_doc, m_handler_play);
                pHTTPRequest_Handler_Action_Document i_action_doc = m_actions_docs.get(i_paction);
                if (i_action_doc != null)
                    return i_action_doc.handle(p_request, m_prefix, i_doc);
            }
            if (getBoolean(p_request, "play", false))
                return m_actions.get("play").handle(p_request, i_group, i_doc, m_handler_play);
            pObjectCache i_cache = getCache(p_request);
            String i_key = p_request.getCanonicalURI();
            Object i_cached = i_cache.get(i_key, lastModifiedKey(getMediaLibrary(), p_request, i_session, i_doc), null);
            if (i_cached == null || i_cached == pObject.NULL || i_cached.toString() == null)
            {
                Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, i_doc, getVariables(p_request));
                if (i_text == null)
                    return null;
                i_cache.put(i_key, i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis()), i_text.toString().length());
            }
            return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        /**
         * A group: its actions (action=...), play=1, or its page (view-group.<list id>.xml).
         */
        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup i_group)
            throws Throwable
        {
            pHTTPMessage_Response i_response = accept(p_request, i_session, i_group, null);
            if (i_response != null)
                return i_response;
            if (p_request.getMethod().equals("HEAD"))
                return pHTTPMessage_Response.RESPONSE_200;
            String i_paction = p_request.getQueryParameter("action");
            if (pString.isValid(i_paction) && !i_paction.equals("play"))
            {
                pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
                if (i_action != null)
                    return i_action.handle(p_request, i_group, null, m_handler_play);
            }
            if (getBoolean(p_request, "play", false))
                return m_actions.get("play").handle(p_request, i_group, null, m_handler_play);
            pObjectCache i_cache = getCache(p_request);
            String i_key = p_request.getCanonicalURI();
            Object i_cached = i_cache.get(i_key, lastModifiedKey(getMediaLibrary(), p_request, i_session, i_group), null);
            if (i_cached == null || i_cached == pObject.NULL || i_cached.toString() == null)
            {
                Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, i_group, getVariables(p_request));
                if (i_text == null)
                    return null;
                i_cache.put(i_key, i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis()), i_text.toString().length());
            }
            return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
            pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) 
            throws Throwable {

            pHTTPMessage_Response i_response = accept(p_request, i_session, null, i_groupgroup);
            if (i_response!=null) {
                return i_response;
            }
            
            if (p_request.getMethod().equals("HEAD")) {
                return pHTTPMessage_Response.RESPONSE_200;
            }

            /* named actions, other than play */
            String i_paction = p_request.getQueryParameter("action");
            if (pString.isValid(i_paction) && (!i_paction.equals("play"))) {
                pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
                if (i_action!=null) {
                    return i_action.handle(p_request, i_groupgroup, this.m_handler_play);
                }
            }
            
            /* play the Artist directly if he has no real album with more than one entry */
            boolean i_play = false;            
            if (i_groupgroup instanceof pMusic_Artist) {
              if (p_request.getQuery()==null) {
                  boolean i_real_album = false;
                  for (Object i_obj : ((pMusic_Artist) i_groupgroup).values()) {
                      if (pMusic_Album.FILTER_REAL_ALBUM.accept(i_obj)) {
                          if (((pMusic_Album)i_obj).size()>1) {
                              i_real_album = true;
                              break;
                          }
                      }
                  }
                  if (!i_real_album) {
                      i_play = true;
                  }
              }  
            }            
           
            if ((!i_play) && 
                ((p_request.getQuery()==null) || 
                (pString.equals(p_request.getQueryParameter("play"), "0")))) {

                /*
                 * View
                 */
                final String i_key = p_request.getCanonicalURI();
                
                Object i_cached;                
                pObjectCache i_cache = getCache(p_request);               
                if (((i_cached = i_cache.get(i_key, 
                    lastModifiedKey(getMediaLibrary(), p_request, i_session, i_groupgroup), null))==null) ||
                    (i_cached==pObject.NULL) || 
                    (i_cached.toString()==null)) {
                    
                    pHTMLUtil.pStringBuilder i_text = getTheaterHTMLView().createXmlView(p_request, 
                        i_session, i_groupgroup, 
                        pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));
                    if (i_text!=null) {
                        i_cache.put(i_key, i_cached = new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"", 
                            i_text.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis()), 
                            i_text.length());
                    } else {
                        return null;
                    }
                }
                
                return handle(p_request, ((pHTTPRequestHandler) i_cached).handle(p_request));
                
            } else if (i_play || 
                pString.equals(p_request.getQueryParameter("play"), "") || 
                pString.isValid(p_request.getQueryParameter("start"))) { 

                /*
                 * Play 
                 */
                Object i_cached = null;
                pHTTPCachedObject i_key = new pHTTPCachedObject(p_request, i_groupgroup);
                
                i_key.addLastModified(i_session.getRegisteredUser());                
                i_key.addLastModified(getMediaLibrary().getFilterDeny(i_session.getUsername()));
                i_key.addLastModified(getMediaLibrary().getFilterAllow(i_session.getUsername()));
                            
                for (Object i_group : i_groupgroup.getObjectList()) {
                    if (i_group instanceof pHasLastModified) {                    
                        i_key.addLastModified((pHasLastModified)i_group);
                    }
                }
                pObjectCache i_cache =  getCache(p_request);
                if (((i_cached = i_cache.get(i_key))==null) || 
                    (i_cached==pObject.NULL) || (i_cached.toString()==null)) {
    
                    pHTMLUtil.pStringBuilder i_text = getTheaterHTMLView().createXmlPlayView(p_request, 
                        i_session, 
                        i_groupgroup, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));                        
                    if (i_text!=null) {
                        i_cache.put(i_key, i_cached = new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"", 
                            i_text.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis()), 
                                i_text.length());
                    } else {
                        return null;
                    }
                }
                return handle(p_request, ((pHTTPRequestHandler) i_cached).handle(p_request));                		
            }
            return null;
        }
    }

    private class pHTTPRequest_Handler_ViewDevice extends pAbstractHTTPRequestHandler {
        
        public pHTTPRequest_Handler_ViewDevice() {
            addHandler(new pHTTPResponseHandler() {
                
                public void setEnabled(boolean p_set) {
                }
                public boolean isEnabled() {
                    return true;
                }
                @Override
                public pHTTPMessage_Response handle(
                    pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
                    
                    if (pFramework.getDefaultInstance().getValue("folder.monitor")!=null) {
                        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                        Object i_text = getTheaterHTMLView().createXmlView(p_request, 
                            i_session, 
                            pMediaLibraryHTTPViewer.this.getMediaLibrary(), "view.purchase.xml", null);
                        p_response = new pHTTPMessage_Response(200, "OK");
                        p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8));
                        p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), 
                            "text/html; charset=\"UTF-8\"");
                    }
                    return p_response;
                }
            });                        
            setHeaderValue(200, "Vary", 
                pHTTPRequest_Handler.HEADER_VALUE_VARY);
        }
        
        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) 
            throws Throwable {

			pHTTPUserSession i_session = 
				m_data_server_handler_session.getUserSession(p_request);
			if (i_session == null) {
				return null;
			}
        	
            List<? extends Map<CharSequence, Object>> i_varss = 
                pHTTPRequest_Handler_View.getVariables(p_request);
            HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
            
            pRegisteredObject i_object_user;
            String i_user = p_request.getQueryParameter("user");
            if (i_user!=null) {
                i_object_user = m_data_server_handler_session.getRegisteredUserManager().
                    getRegisteredObject(i_user);
                if (i_object_user==null) {
                    return null;
                }
                pHTTPMessage_Response i_reply = checkAdminRole(p_request);
                if (i_reply!=null) {
                    return i_reply;
                }
                if (pString.equals(i_object_user.getName(), i_session.getUsername())) {
                    i_vars.put("user", i_session);
                    i_vars.put("device-page", true);
                } else {
                    i_vars.put("user", m_data_server_handler_session.getRegisteredUserManager().
                        getRegisteredObject(i_user));
                    i_vars.put("action.manage", true);
                    i_vars.put("libraries", m_server_libraries.keyList());
                }
            } else {
                i_vars.put("user", m_data_server_handler_session.getUserSession(p_request));
                i_vars.put("device-page", true);
            }
            ((ArrayList) i_varss).add(i_vars);

            
            Object i_view = getTheaterHTMLView().createXmlView(p_request, 
               m_data_server_handler_session.getUserSession(p_request), 
                getMediaLibrary(), (pSimpleList) null, "device", i_varss);
            
            return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.
                handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", 
                    i_view.toString()).handle(p_request)));
        }
        
        
    }
	
	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{     

        @SuppressWarnings("unused")
        private String m_prefix;

		// ------------------------------------------------------------------------

		private abstract static class pHTTPRequest_Handler_Action {

			/**
			 * Each action performs its own authentication, role, method and parameter checks, and
			 * returns the complete response to send.
			 */
			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable;
			public pHTTPRequest_Handler_Action() {
				super();
			}
		}
        
        /**
         * Action reserved to authenticated administrators.
         */
        private abstract static class pHTTPRequest_Handler_Action_Admin 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
            throws Throwable {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply!= null) {
                    return i_reply;
                }                      
                i_reply = checkAdminRole(p_request);
                if (i_reply!= null) {
                    return i_reply;
                }                
                
                i_reply = handleImpl(p_request, p_library, p_viewer);
                if (i_reply!= null) {
                    return i_reply;
                }                
                
                return returnJSON(p_request, null);
            }
            
            public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                throws Throwable;
        }
		
		private abstract static class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
		{

            protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer);

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                    throws Throwable {

                pString.pHasJSONString i_object = getObject(p_request, p_library, p_viewer);
                if (i_object!=null) {
                    return returnJSON(p_request, i_object.toJSONString());
                } else {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
            }
			public pHTTPRequest_Handler_Action_GetObject()
			{
			}
		}
        
        /**
         * Adds a file or folder to the library.
         */
        private static class pHTTPRequest_Handler_Action_AddFile 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }
                
                if (getBoolean(p_request, "status", false)) {
                    return handleTaskStatus(p_request, p_library);
                }
                

                String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path)) {
                    return new pHTTPMessage_Response(200, "Error: Missing path parameter");
                } else if (i_path.equals("--itunes")) {
                    i_path = System.getProperty("user.home")+"/My Music/iTunes/iTunes Music Library.xml";
                    File i_file = new File(i_path);
                    if (!i_file.exists()) {
                        i_path = System.getProperty("user.home")+"/My Music/iTunes/iTunes Library.xml";
                    }
                }

                File i_folder = new File(i_path);
                if (!i_folder.exists()) {
                    return RESPONSE_JSON_404;
                }
             
                pMediaLibrary.pMediaLibrary_FutureTask i_task =
                    p_library.add(i_folder, getMetadata(p_request), getImportFlags(p_request));
                
                return returnJSON(p_request, i_task.getStatusJSON());
            }
        }
        
        /**
         * Adds a URL to the library, optionally attached to an existing document.
         */
        private static class pHTTPRequest_Handler_Action_AddURL 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)  
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }

                String i_path = p_request.getQueryParameter("url");
                if (!pString.isValid(i_path)) {
                    return new pHTTPMessage_Response(200, "Error: Missing url parameter");
                }
                
                String i_doc_lid = p_request.getQueryParameter("doc_lid");
                String i_doc_id = p_request.getQueryParameter("doc_id");
                pMediaLibrary.pMediaDocument i_doc = null;
                if (pString.isValid(i_doc_lid) && (pString.isValid(i_doc_id))) {
                    i_doc = p_library.getMediaDocumentByID(i_doc_lid, i_doc_id);
                    if (i_doc==null) {
                        return RESPONSE_JSON_404;
                    }
                }
                pMediaLibrary.pMediaLibrary_FutureTask i_task =
                    p_library.add(pURLUtil.create(i_path), getMetadata(p_request), i_doc);
                
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }
        }
        
        /**
         * Closes the library and removes it from the libraries to open.
         */
        private static class pHTTPRequest_Handler_Action_Close 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)  
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }
                
                p_viewer.close();
                
                pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
                String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
                i_libs = pStringList.removeFromList(i_libs, p_library.getFolderAbsolutePath(), "|");
                i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN, 
                    (pString.isValid(i_libs) && !i_libs.trim().equals("|")) ? i_libs : null);
                
                return returnJSON(p_request, null);
            }
        }
        
        /**
         * Downloads a URL and returns the downloaded file.
         */
        private static class pHTTPRequest_Handler_Action_DownloadURL 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)  
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }
                
                String i_play_url = p_request.getQueryParameter("url");
                if (!pString.isValid(i_play_url)) {
                    return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");
                }
                
                pHttpClient i_client = new pHttpClient("default");
                
                pHttpClient.pRequestAndReply i_rfile =
                    i_client.download(pURLUtil.create(i_play_url), null, null, 
                        null, pHttpClient.RELOAD.AUTO);
                
                File i_zip = i_rfile.getBody();
                return new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request);
            }
        }

		// ------------------------------------------------------------------------

		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<String, pHTTPRequest_Handler_Action>();

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetProperties() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				// A non-null reply is the rejection to send back as is, and null means the check
				// passed. Authentication runs before the admin-role check, so a caller without
				// credentials gets the authentication reply rather than a role refusal.
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Only "contents=values" selects the flat values list. A missing parameter
				// defaults to "object", and any other value also takes the object branch.
				boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");

				final StringBuilder i_result = new StringBuilder("{");

				if (i_values) {
					// In values mode the array is flat: each name string is followed directly by
					// its value, as in ["library_name","My Library","private",false].
					i_result.append("\"values\":[");
					int n = 0;

					// getFields returns public fields only, including inherited ones. They are
					// read with a null target, so only static constants can be listed here.
					Field[] i_fields = pMediaLibraryConstants.class.getFields();

					if (i_fields != null) {
						for (final Field i_field : i_fields) {

							if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {

								final Object i_value = i_field.get(null);

								// A name containing "${1}" is a template. It is written once per
								// id in LISTIDS, with getName(i_id) filling in the placeholder.
								if (((pProperty) i_value).getName().indexOf("${1}") >= 0) {
									for (final String i_id : pMediaLibraryConstants.LISTIDS) {
										if (n > 0)
											i_result.append(",\n");

										i_result.append('\"');
										// Dots become underscores in the emitted name, for example
										// "library.name" becomes "library_name".
										pJSON.appendJSON(i_result, ((pProperty) i_value).getName(i_id).replace('.', '_'));
										i_result.append("\",");

										if (i_value instanceof pConfigBooleanProperty)
											i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value, i_id)));
										else if (i_value instanceof pConfigIntegerProperty)
											i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value, i_id)));
										else if (i_value instanceof pConfigProperty) {
											final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value, i_id);
											// A missing string value is written as the JSON
											// literal null rather than as a quoted string.
											if (i_pvalue == null)
												i_result.append("null");
											else {
												i_result.append('\"');
												pJSON.appendJSON(i_result, i_pvalue);
												i_result.append('\"');
											}
										}

										n++;
									}
								} else {
									if (n > 0)
										i_result.append(",\n");

									i_result.append('\"');
									pJSON.appendJSON(i_result, ((pProperty) i_value).getName().replace('.', '_'));
									i_result.append("\",");

									if (i_value instanceof pConfigBooleanProperty)
										i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value)));
									else if (i_value instanceof pConfigIntegerProperty)
										i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value)));
									else if (i_value instanceof pConfigLongProperty)
										i_result.append(pString.toString(p_library.getConfigHandler().getLong((pConfigLongProperty) i_value)));
									else if (i_value instanceof pConfigProperty) {
										final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value);
										if (i_pvalue == null)
											i_result.append("null");
										else {
											i_result.append('\"');
											pJSON.appendJSON(i_result, i_pvalue);
											i_result.append('\"');
										}
									}

									n++;
								}
							}
						}
					}
					
					// The separator is written only when some property came before. library_folder
					// and library_id are always appended in values mode, so the list is never
					// empty.
					if (n > 0)
						i_result.append(',');

					i_result.append("\"library_folder\",\"");
					pJSON.appendJSON(i_result, p_library.getFolderAbsolutePath());
					i_result.append('\"');
					
					i_result.append(",\"library_id\",\"");
					pJSON.appendJSON(i_result, p_library.getID());
					i_result.append('\"');
					
					n++;
					i_result.append(']');
				} else {
					// Object mode emits only the PROP_LIBRARY_THUMBNAIL_FILENAME constant, as
					// "name":value members. If that constant is renamed, this branch yields an
					// empty object.
					int n = 0;
					Field[] i_fields = pMediaLibraryConstants.class.getFields();

					if (i_fields != null) {
						for (final Field i_field : i_fields) {

							if (pString.equals(i_field.getName(), "PROP_LIBRARY_THUMBNAIL_FILENAME")) {

								if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {

									final Object i_value = i_field.get(null);

									if (((pProperty) i_value).getName().indexOf("${1}") >= 0) {
										for (final String i_id : pMediaLibraryConstants.LISTIDS) {
											if (n > 0)
												i_result.append(",\n");

											i_result.append('\"');
											pJSON.appendJSON(i_result, ((pProperty) i_value).getName(i_id).replace('.', '_'));
											// Here the name is followed by a colon, making it an
											// object member, unlike the comma used in the values
											// list.
											i_result.append("\":");

											if (i_value instanceof pConfigBooleanProperty)
												i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value, i_id)));
											else if (i_value instanceof pConfigIntegerProperty)
												i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value, i_id)));
											else if (i_value instanceof pConfigProperty) {
												final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value, i_id);
												if (i_pvalue == null)
													i_result.append("null");
												else {
													i_result.append('\"');
													pJSON.appendJSON(i_result, i_pvalue);
													i_result.append('\"');
												}
											}

											n++;
										}
									} else {
										if (n > 0)
											i_result.append(",\n");

										i_result.append('\"');
										pJSON.appendJSON(i_result, ((pProperty) i_value).getName().replace('.', '_'));
										i_result.append("\":");

										if (i_value instanceof pConfigBooleanProperty)
											i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value)));
										else if (i_value instanceof pConfigIntegerProperty)
											i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value)));
										else if (i_value instanceof pConfigProperty) {
											final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value);
											if (i_pvalue == null)
												i_result.append("null");
											else {
												i_result.append('\"');
												pJSON.appendJSON(i_result, i_pvalue);
												i_result.append('\"');
											}
										}

										n++;
									}
								}
							}
						}
					}
				}

				// Closes the brace opened above. Values mode therefore yields {"values":[...]} and
				// object mode yields {"name":value,...}.
				i_result.append('}');

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetErrors extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetErrors() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final pErrorEventHandler i_handler = p_library.getErrorEventHandler();

				if (i_handler instanceof pHasLastModified) {
					// This only applies when the error handler exposes a last-modified time. A
					// non-null reply answers the request from that timestamp, and null means the
					// full list must be built.
					i_reply = pHTTPRequestHandlerUtil.handleLastModified(p_request, (pHasLastModified) i_handler, "application/json; charset=\"UTF-8\"");
					if (i_reply != null)
						return i_reply;
				}

				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();

				i_result.addArray("errors");

				// Only errors that can render themselves as JSON are included. Any other entry in
				// the list is skipped without notice.
				for (final Object i_error : i_handler.getObjectList())
					if (i_error instanceof pString.pHasJSONString)
						i_result.addArrayObject((pString.pHasJSONString) i_error);

				i_result.closeArray();

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetOwners extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetOwners() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final StringBuilder i_result = new StringBuilder("{");

				i_result.append("\"private\":");
				// Written as a bare JSON boolean, taken from the PROP_PRIVATE setting.
				i_result.append(p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE));
				i_result.append(',');

				i_result.append("\"owners\":\"");
				i_result.append(p_library.getOwners());
				i_result.append('\"');

				i_result.append(',');
				i_result.append("\"users\":");
				i_result.append(getJSONUserArray().toString());

				i_result.append('}');

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_SetOwners extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_SetOwners() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Method and content type are checked before authentication, so a wrong method or
				// body type is rejected even for a caller without credentials.
				if (!p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

				// Check for content type
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				// The body must be form-urlencoded so that getBody_QueryParameter can read
				// "owners". A missing or different content type gets the JSON 404 reply.
				if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;

				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Get parameter
				final String i_uri = p_request.getBody_QueryParameter("owners");

				// Runs the action registered under "set-properties" on the same request before the
				// owners are stored. Its reply is discarded, so only its side effects count, and
				// if it throws, setOwners is never reached.
				m_actions.get("set-properties").handle(p_request, p_library, p_viewer);

				p_library.setOwners(i_uri);

				return returnJSON(p_request, null);
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetStatus() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();

				i_result.addMember("id", p_library.getID());

				i_result.addMember("folder", p_library.getFolderAbsolutePath());

				// These dates are read from the library's user properties, not from its config
				// handler.
				i_result.addDateMember("opened", pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.getTime(p_library.getUserProperties()));

				i_result.addDateMember("load_started", pMediaLibraryConstants.PROP_LIBRARY_LOAD_STARTED_DATE.getTime(p_library.getUserProperties()));

				i_result.addDateMember("load_completed", pMediaLibraryConstants.PROP_LIBRARY_LOAD_COMPLETED_DATE.getTime(p_library.getUserProperties()));

				i_result.addDateMember("saved", pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.getTime(p_library.getUserProperties()));

				final pJSONObjectBuilder i_count = new pJSONObjectBuilder();

				// Each count is the text of a named string provider rendered against the library
				// and parsed as base 10. Text that is not a number throws NumberFormatException
				// out of handle.
				i_count.addMember("books", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.book.count", false).toString(p_library), 10));
				i_count.addMember("episodes", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.episode.count", false).toString(p_library), 10));
				i_count.addMember("images", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.image.count", false).toString(p_library), 10));
				i_count.addMember("movies", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.movie.count", false).toString(p_library), 10));
				i_count.addMember("movie_videos", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.movieVideo.count", false).toString(p_library), 10));
				i_count.addMember("music_videos", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.musicVideo.count", false).toString(p_library), 10));
				i_count.addMember("pictureFolders", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.pictureFolder.count", false).toString(p_library), 10));
				i_count.addMember("playlists", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.playlist.count", false).toString(p_library), 10));
				i_count.addMember("songs", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.songs.count", false).toString(p_library), 10));
				i_count.addMember("tracks", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.track.count", false).toString(p_library), 10));
				i_count.addMember("videos", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.video.count", false).toString(p_library), 10));

				i_result.addMember("count", i_count);

				// The summary is passed through as provider text, not parsed.
				i_result.addMember("summary", pStringProviders.getDefaultInstance(
				"properties.content.summary", false).toString(p_library));

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_DeleteError extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_DeleteError() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final String i_name = p_request.getQueryParameter("id");

				// A missing or invalid id gets status 200 with a plain-text error. Clients must
				// check the body, not the status, to detect the failure.
				if (!pString.isValid(i_name))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

				final pErrorEventHandler i_handler = p_library.getErrorEventHandler();

				// remove returns null when no error has this id, and that case is answered with
				// the JSON 404 reply.
				if (i_handler.remove(i_name) == null)
					return RESPONSE_JSON_404;

				return returnJSON(p_request, null);
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_Rename extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Rename() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final String i_name = p_request.getQueryParameter("name");

				// The name is stored only after it passes pString.isValid. Otherwise the config is
				// left untouched and status 200 is sent with a plain-text error.
				if (!pString.isValid(i_name))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");

				p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_NAME, i_name);

				return returnJSON(p_request, null);
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetArtworkImages() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final StringBuilder i_result = new StringBuilder("{\"images\":[");

				int n = 0;

				// The whole file is read into memory and embedded as a base64 data URI. Its size
				// therefore directly sets the size of the reply.
				File i_file = p_library.getDefaultThumbnailFile();

				if (i_file.exists()) {
					i_result.append("{\"uri\":\"" + "data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}");
					n++;
				}

				// The fallback image is resolved relative to the theater view's template folder.
				i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/music.png");

				if (i_file.exists()) {
					// A comma is written only if the thumbnail entry came first. Either file may
					// be absent, so the array can also end up empty.
					if (n > 0)
						i_result.append(',');

					// Unlike the first entry, this one has the uri "default" and nests its image
					// data under "thumbs".
					i_result.append("{\"uri\":\"default\", \"thumbs\":[{\"uri\":\"" + "data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}]}");
				}

				i_result.append("]}");

				return returnJSON(p_request, i_result.toString());
			}
		}
		private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetBackdropImages()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null)
					return i_reply;
				
				StringBuilder i_result = new StringBuilder("{\"images\":[");
				int n = 0;
				File i_file = p_library.getDefaultBackdropFile();
				if(i_file.exists())
				{
					i_result.append("{\"uri\":\"data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}");
					++n;
				}
				i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/wallpaper.jpg");
				if(i_file.exists())
				{
					if(n > 0)
						i_result.append(',');
					i_result.append("{\"uri\":\"default\", ");
					i_result.append("\"thumbs\":[{\"uri\":\"data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}]");
					i_result.append('}');
				}
				i_result.append("]}");
				return returnJSON(p_request, i_result.toString());
			}
		}
		private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_SetImage()
			{
			}
			
			protected Object getURI(pHTTPMessage_Request p_request)
			{
				if(! p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				if(! pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;
				
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null)
					return i_reply;
				
				String i_uri = p_request.getBody_QueryParameter("image-uri");
				if(! pString.isValid(i_uri))
					return new pHTTPMessage_Response(200, "Error: Missing image-uri parameter");
				
				try
				{
					if(i_uri.equals("default"))
						return i_uri;
					if(pImageURIDocument.accept(new URI(i_uri)))
						return i_uri;
				}
				catch(URISyntaxException e)
				{
					return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
				}
				return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				return RESPONSE_JSON_404;
			}
		}
		private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage
		{
			public pHTTPRequest_Handler_Action_SetArtworkImage()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				Object i_uri = getURI(p_request);
				if(! (i_uri instanceof String))
					return (pHTTPMessage_Response) i_uri;
				
				String i_v = null;
				if(((String) i_uri).equals("default"))
				{
					if((i_v = p_library.setThumbnail(null)) != null)
						return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
				}
				else
				{
					File i_file = pMediaLibraryHTTPViewer.getArtworkAsFile(p_request, p_library, (String) i_uri, pMediaLibrary.IMAGE_TYPE.ARTWORK.getMaxHeight());
					if(i_file != null)
					{
						try
						{
							if((i_v = p_library.setThumbnail(new pImageURIDocument(i_file.toURI()))) != null)
								return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
						}
						finally
						{
							if(i_file instanceof pTempFile)
								pFileUtil.asyncDelete(i_file);
						}
					}
				}
				return RESPONSE_JSON_500;
			}
		}
		private static class pHTTPRequest_Handler_Action_SetBackdropImage extends pHTTPRequest_Handler_Action_SetImage
		{
			public pHTTPRequest_Handler_Action_SetBackdropImage()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				Object i_uri = getURI(p_request);
				if(! (i_uri instanceof String))
					return (pHTTPMessage_Response) i_uri;
				
				String i_v = null;
				if(((String) i_uri).equals("default"))
				{
					if((i_v = p_library.setBackdrop(null)) != null)
						return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
				}
				else
				{
					File i_file = null;
					for(pHTTPRequest_Handler_Play i_handler_play:m_data_server_handlers_play.values())
					{
						if((i_file = i_handler_play.getFile(p_request, (String) i_uri)) != null)
							break;
					}
					
					if((i_v = p_library.setBackdrop(new pImageURIDocument((i_file != null) ? pURIUtil.toURI(i_file) : new URI((String) i_uri)))) != null)
						return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
				}
				return RESPONSE_JSON_500;
			}
		}
		private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_SetProperties()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				if(! p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				if(! pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;
				
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null)
					return i_reply;
				
				Field[] i_fields = pMediaLibraryConstants.class.getFields();
				if(i_fields != null)
				{
					for(Field i_field:i_fields)
					{
						if(pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
						{
							Object i_value = i_field.get(null);
							if(((pProperty) i_value).getName().indexOf("${1}") >= 0)
							{
								for(String i_id:pMediaLibraryConstants.LISTIDS)
								{
									String p_name = ((pProperty) i_value).getName(i_id);
									String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
									if(i_pvalue != null)
									{
										if(i_value instanceof pConfigBooleanProperty)
										{
											p_library.getConfigHandler().setBoolean(
												(pConfigBooleanProperty) i_value,
												new String[]{i_id},
												pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_value).getDefaultBoolean()));
										}
										else if(i_value instanceof pConfigIntegerProperty)
										{
											p_library.getConfigHandler().setInteger(
												(pConfigIntegerProperty) i_value,
												new String[]{i_id},
												pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_value).getDefaultInteger()));
										}
										else if(i_value instanceof pConfigProperty)
										{
											p_library.getConfigHandler().setString(
												(pConfigProperty) i_value,
												new String[]{i_id},
												i_pvalue);
										}
									}
								}
							}
							else
								updateProperty(p_request, p_library, i_value, ((pHasName) i_value).getName());
						}
					}
				}
				
				return returnJSON(p_request, null);
			}
			
			private void updateProperty(pHTTPMessage_Request p_request, pMediaLibrary p_library, Object i_value, String p_name)
			{
				String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
				if(i_pvalue == null)
					return;
				
				if(i_value instanceof pConfigBooleanProperty)
				{
					p_library.getConfigHandler().setBoolean(
						(pConfigBooleanProperty) i_value,
						pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_value).getDefaultBoolean()));
				}
				else if(i_value instanceof pConfigIntegerProperty)
				{
					p_library.getConfigHandler().setInteger(
						(pConfigIntegerProperty) i_value,
						pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_value).getDefaultInteger()));
				}
				else if(i_value instanceof pConfigProperty)
				{
					p_library.getConfigHandler().setString(
						(pConfigProperty) i_value,
						i_pvalue);
				}
			}
		}
		static
		{
			m_actions.put("add-file", new pHTTPRequest_Handler_Action_AddFile());
			m_actions.put("add-url", new pHTTPRequest_Handler_Action_AddURL());
			m_actions.put("close", new pHTTPRequest_Handler_Action_Close());
			m_actions.put("download-url", new pHTTPRequest_Handler_Action_DownloadURL());
			m_actions.put("rename", new pHTTPRequest_Handler_Action_Rename());
			
			m_actions.put("allartworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
			m_actions.put("artworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
			m_actions.put("set-artwork", new pHTTPRequest_Handler_Action_SetArtworkImage());
			
			m_actions.put("backdrops", new pHTTPRequest_Handler_Action_GetBackdropImages());
			m_actions.put("set-backdrop", new pHTTPRequest_Handler_Action_SetBackdropImage());
			
			m_actions.put("get-errors", new pHTTPRequest_Handler_Action_GetErrors());
			m_actions.put("delete-error", new pHTTPRequest_Handler_Action_DeleteError());
			
			m_actions.put("get-owners", new pHTTPRequest_Handler_Action_GetOwners());
			m_actions.put("set-owners", new pHTTPRequest_Handler_Action_SetOwners());
			
			m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
			m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());
			
			m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());
			
			m_actions.put("get-threads", new pHTTPRequest_Handler_Action_GetObject()
				{
					@Override
					public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						pHTTPMessage_Response i_reply = checkAuth(p_request);
						if(i_reply != null)
							return i_reply;
						i_reply = checkAdminRole(p_request);
						if(i_reply != null)
							return i_reply;
						return super.handle(p_request, p_library, p_viewer);
					}
					
					@Override
					protected pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
					{
						pJSONObjectBuilder i_result = new pJSONObjectBuilder();
						p_library.getJSONTaskList().append(i_result);
						
						i_result.addArray("jobs");
						pListUtil.pListIterator<String> i_it = p_library.getUserJobIds();
						int i_len = i_it.size();
						for(int i = 0; i < i_len; i++)
						{
							String i_id = i_it.get(i);
							pAutoAddFileJob i_job = p_library.getUserJob(i_id);
							if(! i_job.isVisible())
								continue;
							
							if(i_job instanceof pHasJSONString)
								i_result.addArrayObject((pHasJSONString) i_job);
						}
						i_result.closeArray();
						return i_result;
					}
				});
			
			m_actions.put("pause-threads", new pHTTPRequest_Handler_Action_Admin()
				{
					@Override
					public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						p_library.pauseTaskList();
						return null;
					}
				});
			
			m_actions.put("resume-threads", new pHTTPRequest_Handler_Action_Admin()
				{
					@Override
					public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						p_library.resumeTaskList();
						return null;
					}
				});
			
			m_actions.put("purge-threads", new pHTTPRequest_Handler_Action_Admin()
				{
					@Override
					public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
					{
						p_library.purgeTaskList();
						return null;
					}
				});
		}
		
		public pHTTPRequest_Handler_ViewLibrary(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library)
		{
			super(p_view, p_library);
			
			m_prefix = p_url_prefix;
			
			addHandler(new pMediaLibraryHTTPViewer$pHTTPRequest_Handler_ViewLibrary$5(this));
		}
		
		@Override
		public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
		{
			String i_path = p_request.getPath();
			if(! i_path.equals(m_prefix))
				return null;
			
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			
			pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
			if(i_response != null)
				return i_response;
			
			String i_paction = p_request.getQueryParameter("action");
			if(pString.isValid(i_paction) && ! i_paction.equals("play"))
			{
				pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
				if(i_action != null)
					return i_action.handle(p_request, getMediaLibrary(), getViewer());
			}
			
			if(pString.equals(i_paction, "get-autoadd-user-jobs"))
				return handle_getAutoAddUserJobs(p_request);
			else if(pString.equals(i_paction, "get-autoadd-user-job"))
				return handle_getAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "create-autoadd-user-job"))
				return handle_createAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "update-autoadd-user-job"))
				return handle_updateAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "delete-autoadd-user-job"))
				return handle_deleteAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "start-autoadd-user-job"))
				return handle_startAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "stop-autoadd-user-job"))
				return handle_stopAutoAddUserJob(p_request);
			else if(pString.equals(i_paction, "create-playlist"))
				return handle_createPlaylist(p_request);
			
			Object i_cached = null;
			i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (Collection) null, "library", getVariables(p_request));
			return handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_cached.toString(), System.currentTimeMillis()).handle(p_request));
		}
		
		private pHTTPMessage_Response handle_getAutoAddUserJobs(pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
			if(i_reply != null)
				return i_reply;
			
			i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
			if(i_reply != null)
				return i_reply;
			
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			
			i_result.addArray("jobs");
			pListUtil.pListIterator<String> i_it = getMediaLibrary().getUserJobIds();
			int i_len = i_it.size();
			for(int i = 0; i < i_len; i++)
			{
				String i_id = i_it.get(i);
				pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
				if(! i_job.isVisible())
					continue;
				
				if(i_job instanceof pHasJSONString)
					i_result.addArrayObject((pHasJSONString) i_job);
			}
			i_result.closeArray();
			return returnJSON(p_request, i_result.toString());
		}
		
		private pHTTPMessage_Response handle_getAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
			if(i_reply != null)
				return i_reply;
			
			i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
			if(i_reply != null)
				return i_reply;
			
			String i_id = p_request.getQueryParameter("job-id");
			if(! pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			if(i_job == null || ! i_job.isVisible())
				return RESPONSE_JSON_404;
			
			if(! (i_job instanceof pHasJSONString))
				return RESPONSE_JSON_404;
			
			return returnJSON(p_request, ((pHasJSONString) i_job).toJSONString());
		}
        private pHTTPMessage_Response handle_startAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            final String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);

            // A job that is not visible is answered exactly like a missing one, with the JSON 404.
            // The same rule applies to update, stop and delete.
            if ( (i_job!=null) && i_job.isVisible() )
            {
                i_job.execute(true);
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        private pHTTPMessage_Response handle_createAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            final pAutoAddFileJob i_job = getMediaLibrary().createUserJob();

            if ( i_job != null )
            {
                updateJob(p_request, i_job);
                // The while(1); prefix keeps the reply from being run as a script if it is loaded
                // directly; clients must strip everything before the opening brace before parsing
                // the job_id.
                return returnJSON(p_request, "while(1);{\"job_id\":\"" + i_job.getID() + "\"}");
            }

            return pHTTPMessage_Response.RESPONSE_500;
        }

        private pHTTPMessage_Response handle_updateAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            // Method and content type are checked before authentication, so a wrong method or
            // non-form body gets 405 or the JSON 404 without any credential check. The null check
            // must come first because the MIME type is read from the same header on the next test.
            if (!p_request.getMethod().equals("POST"))
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

            if ( pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            final String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);

            if ( (i_job!=null) && i_job.isVisible() )
            {
                updateJob(p_request, i_job);
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        private pHTTPMessage_Response handle_stopAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            final String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);

            if ( (i_job!=null) && i_job.isVisible() )
            {
                i_job.stop();
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

    	/**
    	 * A null job is ignored. "enabled" is changed only when a valid value is submitted, and
    	 * update() runs even if no field changed.
    	 */
    	private void updateJob(final pHTTPMessage_Request p_request, final pAutoAddFileJob i_job)
    	{
    		if (i_job != null)
    		{
    			String i_value;

    			i_value = p_request.getBody_QueryParameter("enabled");
				if (pString.isValid(i_value))
					i_job.setEnabled(pBooleanUtil.convert(i_value));

				if (i_job instanceof pRegisteredObject)
				{
					for (String i_vid : pMediaLibrary.TASK_VALUE_IDS)
					{
						// Form field names use underscores where the value ids use dots, so an id
						// "x.y" is read from the body field "x_y". Only a null result is skipped;
						// an empty submitted value is still stored.
						i_value = p_request.getBody_QueryParameter(
							i_vid.replace('.', '_')
							);
						if (i_value != null)
							((pRegisteredObject) i_job).putValue(i_vid, i_value, "MediaLibraryHTTPViewer");
					}

					// ui-options is a comma-separated list of option tokens. For each token t, the
					// body field "ui-option.t" is stored as is; if "ui-option.t.radio" is true,
					// the field named by "ui-option.t.name" decides it instead. For example, with
					// tokens "a,b" both in radio group "g", a body with g=b stores
					// ui-option.a=false and ui-option.b=true.
					final String i_options = pString.valueOf(((pRegisteredObject) i_job).getValue("ui-options"), null);
					if (pString.isValid(i_options))
					{
						// i_data[1] and i_data[2] bound the current token inside i_options; every
						// concat below reuses those bounds rather than a copied substring.
						final int[] i_data = pStringTrimTokenizer.nextSubstringData();
						while (pStringTrimTokenizer.nextSubstring(i_options, ',', i_data))
						{
							final String i_option = pSubString.concat("ui-option.", i_options, i_data[1], i_data[2]);

							i_value = p_request.getBody_QueryParameter(i_option);
							if (i_value != null)
								((pRegisteredObject) i_job).putValue(i_option, i_value, "MediaLibraryHTTPViewer");

	    					// The radio pass runs after the plain ui-option.t field is read, so
	    					// for a radio option the group's value overrides any direct
	    					// ui-option.t field in the same request.
	    					if (pBooleanUtil.convertXMLvalue(
									((pRegisteredObject) i_job).getValue(
										pSubString.concat("ui-option.", i_options, i_data[1], i_data[2], ".radio")
										), false
									))
	    					{
	    						i_value = pString.valueOf(((pRegisteredObject) i_job).getValue(
									pSubString.concat("ui-option.", i_options, i_data[1], i_data[2], ".name")
									), null);
		    					if (pString.isValid(i_value))
		    					{
			            			i_value = p_request.getBody_QueryParameter(i_value);
			            			// Radio group not submitted: leave the option as it is
			            			if (i_value != null)
			            			{
				            			if ( pString.equals(i_value, 0, i_value.length(), i_options, i_data[1], i_data[2])  )
				            				((pRegisteredObject) i_job).putValue(i_option, "true", "MediaLibraryHTTPViewer");
				            			else
				            				((pRegisteredObject) i_job).putValue(i_option, "false", "MediaLibraryHTTPViewer");
			            			}
		    					}
	    					}
						}
					}
				}

	    		i_job.update();
    		}
    	}

        private pHTTPMessage_Response handle_deleteAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            if (!p_request.getMethod().equals("DELETE"))
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            final String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);

            if ( (i_job!=null) && i_job.isVisible() )
            {
            	i_job.delete();
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        private pHTTPMessage_Response handle_createPlaylist(final pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            final String i_name = p_request.getQueryParameter("name");
            if ( !pString.isValid(i_name) )
                return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");

            try
            {
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
	            // The playlist name is the username, a backslash, then the requested name; for
	            // example, user "u" asking for "Mix" gets "u\Mix". An existing name raises
	            // pDuplicateNameException, which is answered with 409 Conflict.
	            final pMediaLibrary.pMediaDocumentGroup i_playlist = getMediaLibrary().addNewPlaylist(
	            	String.valueOf(i_session.getUsername()) + "\\" + i_name,
	            	Collections.singletonMap( "metadata.library.owner", i_session.getUsername() )
	            	);

	            // Only wait=true together with log=true (the default) returns the action-tracking
	            // response; wait=true with log=false falls through to the plain JSON reply.
	            boolean i_wait = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("wait", "false"), false);
	            if (i_wait)
	            {
		            boolean i_log = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("log", "true"), true);
		            if (i_log)
		            {
				        ArrayList<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions = new ArrayList<pMediaLibrary.pMediaLibrary_FutureTask.pAction>(1);
				        i_actions.add( new pMediaLibrary.pMediaLibrary_FutureTask.pAction(0, i_playlist) );

		            	return pHTTPRequest_Handler.handle(p_request, null, null, i_actions);
		            }
	            }
            }
            catch (pDuplicateNameException e)
            {
                e.printStackTrace();

                return pHTTPMessage_Response.RESPONSE_CONFLICT;
            }

            return returnJSON(p_request, null);
        }

		/**
		 * Every flag defaults to the value already held by a fresh pFlags_AddFiles(false) when its
		 * body field is absent.
		 */
		public static pMediaLibrary.pFlags_AddFiles getImportFlags(final pHTTPMessage_Request p_request)
		{
            final pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(false);

            i_flags.setReImportFiles( getBodyBoolean(p_request, "import_files_imported", i_flags.reImportFiles()) );

            int i_index = 0;
            // LISTIDS_FOR_MEDIAS and ULISTIDS_FOR_MEDIAS are parallel arrays read with the same
            // index, so the second must be at least as long as the first. A list id is only ever
            // disabled here, never re-enabled.
            for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
            {
                final String i_ulid = pMediaLibraryConstants.ULISTIDS_FOR_MEDIAS[i_index];

                if ( getBodyBoolean(p_request, "disable_" + i_ulid, !i_flags.isListIDEnabled(i_lid)) )
                    i_flags.disableListID(i_lid);

                ++i_index;
            }

            i_flags.setImportPlaylistFiles(
                getBodyBoolean(p_request, "import_files_playlist_files", i_flags.addPlaylistFiles())
                );

            i_flags.setImportVideosAsHomeVideos(
                getBodyBoolean(p_request, "import_videos_as_home_videos", i_flags.importVideosAsHomeVideos())
                );

            i_flags.setOptimizePictureFolders(
                getBodyBoolean(p_request, "optimize_picture_folders", i_flags.optimizePictureFolders())
                );

            // The body field for this flag is named just "scale".
            i_flags.setOptimizeScalePictureFolders(
                getBodyBoolean(p_request, "scale", i_flags.optimizeScalePictureFolders())
                );

            return i_flags;
        }
	}

    static class pJmDNS extends pDefaultServer
    {
        private static JmDNS m_data_jmdns;

        String m_wifi_address;

        public pJmDNS()
        {
            super("JmDNS (bonjour/zeroconf)");
        }

        protected void startImpl()
        {
            final pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
            final boolean i_enabled = i_config.getBoolean(PROP_JMDNS_ENABLED);

            if ( pStaticTraceImpl.isDebugEnabled() )
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", i_enabled ? "enabled" : "disabled");

            // A disabled stack returns before the watcher is scheduled, so it is never restarted
            // automatically.
            if (!i_enabled) return;

            // The JmDNS instance is static and shared by every pJmDNS. It is created only while
            // null, and stopImpl resets it to null so the next start builds a new one.
            if ( m_data_jmdns == null )
            {
                try
                {
                    if ( pStaticTraceImpl.isInfoEnabled() )
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack...");

                    final InetAddress i_wifi = getWifiAddress();
                    // With no Wifi address nothing is registered, but the watcher below is still
                    // scheduled. A later change of address then triggers a restart.
                    if (i_wifi == null)
                    {
                        m_wifi_address = null;

	                    if ( pStaticTraceImpl.isInfoEnabled() )
	                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... No Wifi...");
                    }
                    else
                    {
                    	m_wifi_address = getWifiAddressAsString();
                        // The stack is bound to the Wifi address and named after that address in
                        // text form.
                        m_data_jmdns = JmDNS.create(i_wifi, pInetAddressUtil.toString(i_wifi));
                    }

                    if ( pStaticTraceImpl.isInfoEnabled() )
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... Done.");
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to initialize ", getName(), " stack", ex);
                }
            }

            if ( m_data_jmdns != null )
            {
                HashMap<String, String> options = new HashMap<String, String>(4);
                options.put("fn", "Selridor Media Server");
                options.put("path", "/");
                // A new server-id is drawn on every start, so it changes after each restart. All
                // four registrations share this one options map and advertise the same id.
                options.put("server-id", UUID.randomUUID().toString());

                // Register HTTP
                ServiceInfo i_si = ServiceInfo.create(
                    "_http._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_nossl,
                    1,
                    1,
                    true,
                    options);

                // Each registration has its own try block so that a failure on one service type
                // still lets the others register.
                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }

                // Register HTTPS
                i_si = ServiceInfo.create(
                    "_https._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_ssl,
                    1,
                    1,
                    true,
                    options);

                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }

                // Register selridor HTTP
                i_si = ServiceInfo.create(
                    "_selridor-media-server._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_nossl,
                    1,
                    1,
                    true,
                    options);

                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }

                // Register selridor HTTPS
                i_si = ServiceInfo.create(
                    "_selridor-media-server-ssl._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_ssl,
                    1,
                    1,
                    true,
                    options);

                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }
            }

            // Watch the Wifi address and restart the stack when it changes
            m_main_timer.schedule(new pMediaLibraryHTTPViewer$pJmDNS$1(this), 30, TimeUnit.SECONDS);
        }

        protected void stopImpl()
        {
            try
            {
                if ( m_data_jmdns != null )
                    m_data_jmdns.unregisterAllServices();

                // The static reference is cleared even when no stack exists, so the next startImpl
                // always tries to create a new one.
                m_data_jmdns = null;

                // Quick hack: get rid of the lingering SocketListener and JmDNS threads
                Thread i_thread = Thread.currentThread();
                ThreadGroup i_group = i_thread.getThreadGroup();
                // Climbs to the thread group named "main", or to the root group if none is found
                // on the way up.
                if (i_group != null)
                    while ( (i_group.getParent() != null) && !i_group.getName().equals("main") )
                        i_group = i_group.getParent();

                if (i_group != null)
                {
                    // activeCount is only an estimate, so the array can have null slots, which the
                    // loop skips. enumerate with false scans only this group, not its subgroups,
                    // and misses threads started after the snapshot.
                    Thread[] i_activeThreads = new Thread[i_group.activeCount()];
                    i_group.enumerate(i_activeThreads, false);

                    for (int i = 0; i < i_activeThreads.length; i++)
                        if ( (i_activeThreads[i] != null) &&
                             (i_activeThreads[i].getName().startsWith("SocketListener") || i_activeThreads[i].getName().startsWith("JmDNS")) )
                        {
                            i_activeThreads[i].interrupt();
                            i_activeThreads[i].stop();
                        }
                }
            }
            catch (Throwable ex)
            {
                if ( pStaticTraceImpl.isErrorEnabled() )
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to stop JmDNS", ex);
            }
        }
    }
} // pMediaLibraryHTTPViewer
