/*
 * Runs one shared HTTP server for browsing media libraries and tracks which library folders are
 * open. createServer builds that static server once under m_lock. It wires the access log, static
 * file and resource routes, login and logout, icons, manifest and robots.txt, and may start jmDNS
 * and DLNA. createLibraryHandler adds this instance's viewer and player handler groups under the
 * global library handler, creating the shared session handler on first use. Each open variant
 * keeps a node per folder, moves it through STARTING to RUNNING or FAILED, then reopens the
 * folders listed in the framework's reboot properties the first time an open finishes.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pFileBrowserImpl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringResolver_Properties;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pUUIDUtil;

/**
 * Static fields hold the server, session handler, global handler groups and library table for all
 * instances; each instance owns only its two handler groups, m_data_server_http_handlers and
 * m_data_server_http_handlers2.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Serves files from the folder named by the http-resource-home option, and builds a resolver
	 * over the en_us resources.properties strings.
	 */
	private static class pHTTPRequest_Handler_TextFileResources extends
			pHTTPRequestHandler_FileResponse_Resource_Files {
		private final pStringResolver_Properties m_data_resolver;

		// -----------------------------------------------------------------------------------------
		public pHTTPRequest_Handler_TextFileResources(File p_file,
				String p_uri_prefix) {
			super(p_file, p_uri_prefix);
			pProperties i_resources = pTheaterView.getProperties("en_us",
					"include/resources.properties");
			m_data_resolver = new pStringResolver_Properties(i_resources);
			m_data_resolver.setEscape(false);
		}
	}

	// -----------------------------------------------------------------------------------------
	private static class pHTTPRequest_Handler_TextResources extends
			pHTTPRequestHandler_ResourceResponse {
		/**
		 * Built from the same en_us resources.properties as the file-based variant, so both ways
		 * of serving resources resolve the same strings.
		 */
		private final pStringResolver_Properties m_data_resolver;

		// -----------------------------------------------------------------------------------------
		public pHTTPRequest_Handler_TextResources(String p_uri_prefix,
				Class<?> p_class) {
			super(p_uri_prefix, p_class);
			pProperties i_resources = pTheaterView.getProperties("en_us",
					"include/resources.properties");
			m_data_resolver = new pStringResolver_Properties(i_resources);
			m_data_resolver.setEscape(false);
		}
	}

	// -----------------------------------------------------------------------------------------
	private static String VERSION;

	// -----------------------------------------------------------------------------------------
	private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg(
			"http-resource-home", null,
			"Folder for resource .js and .css files (default is null, which means resources are found from JAR file).");

	// -----------------------------------------------------------------------------------------
	public static final pConfigBooleanProperty PROP_JMDNS_AUTOSTART = pConfigBooleanProperty
			.inSystem(new pConfigBooleanProperty(
					"server.(${ID}).jmdns.autostart.enabled", true, true, true,
					true, false, true));

	// -----------------------------------------------------------------------------------------
	public static final pConfigBooleanProperty PROP_DLNA_AUTOSTART = pConfigBooleanProperty
			.inSystem(new pConfigBooleanProperty(
					"server.(${ID}).dlna.autostart.enabled", false, true, true,
					true, false, true));

	// -----------------------------------------------------------------------------------------
	public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty(
			"server.(${ID}).libraries.recent", "", true, false, true, false);

	// -----------------------------------------------------------------------------------------
	private static final pConfigProperty PROP_LOGFILE_ACCESS = new pConfigProperty(
			"server.(${ID}).logfile.access",
			"/logs/pMediaLibraryHTTPViewer-access.log"
					+ ":append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",
			true, true, true, false, false);

	// -----------------------------------------------------------------------------------------
	private static final Object m_lock = new Object();

	// -----------------------------------------------------------------------------------------
	private static pHTTPServerObject m_server;

	// -----------------------------------------------------------------------------------------
	private static int m_data_port_nossl, m_data_port_ssl;

	// -----------------------------------------------------------------------------------------
	private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<>(
			1);

	// -----------------------------------------------------------------------------------------
	private static boolean m_init = false;

	// -----------------------------------------------------------------------------------------
	private pHTTPMessageHandler m_data_server_http_handlers,
			m_data_server_http_handlers2;

	// -----------------------------------------------------------------------------------------
	private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler(
			"*", "Library Handler");

	// -----------------------------------------------------------------------------------------
	private static pHTTPMessageHandler m_data_server_http_global_handlers2 = new pHTTPMessageHandler(
			"*", "DLNA Handler");

	// -----------------------------------------------------------------------------------------
	/* package */static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	// -----------------------------------------------------------------------------------------
	private static pHTTPRequest_Handler_Server m_data_server_handler_server;

	// -----------------------------------------------------------------------------------------
	private static pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_files;

	// -----------------------------------------------------------------------------------------
	private static final pJmDNS m_data_jmdns = new pJmDNS();

	// -----------------------------------------------------------------------------------------
	private static final pDLNA m_data_dlna = new pDLNA();

	// -----------------------------------------------------------------------------------------
	private static final String[] STATIC_EXTS;

	// -----------------------------------------------------------------------------------------
	private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH;

	// -----------------------------------------------------------------------------------------
	private void createServer() throws Throwable {
		// m_lock makes the null check and the whole setup atomic, so concurrent instances build
		// and configure at most one shared server; later calls change nothing.
		synchronized (m_lock) {
			if (m_server == null) {
				m_server = new pHTTPServerObject();

				// The server takes the component and user properties of whichever instance created
				// it.
				m_server.setComponentProperties(getComponentProperties());
				m_server.setUserProperties(getUserProperties());

				// Access tracing writes to a file whose path is the config folder's absolute path
				// joined with the PROP_LOGFILE_ACCESS value; the default begins with /logs/ and
				// carries colon-separated output options after the file name.
				pTraceImpl i_trace = new pTraceImpl();
				i_trace.setLevelTracing(false);
				i_trace.setOutputStream(new pExtendedFileOutputStream(
						pConfigUtil.getConfFolder().getAbsolutePath()
								+ getConfigHandler().getString(
										PROP_LOGFILE_ACCESS)));
				m_server.setTrace_Access(i_trace);

				m_server.addHandler(HTTP_HANDLER_SLASH);

				// The user pages are attached only if createLibraryHandler has already created
				// this instance's handler group; otherwise /user, /device and /user-update are not
				// registered, and because the server is built once, this method does not add them
				// later.
				if (m_data_server_http_handlers != null) {
					pAbstractHTTPRequestHandler i_handler = new pHTTPRequest_Handler_User();
					m_data_server_http_handlers.addHandler("GET", "/user",
							i_handler);

					i_handler = new pHTTPRequest_Handler_ViewDevice();
					m_data_server_http_handlers.addHandler("GET", "/device",
							i_handler);

					i_handler = new pHTTPRequest_Handler_UpdateUser();
					m_data_server_http_handlers
							.addHandler(
									"POST",
									new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(
											"/user-update"), i_handler);
				}

				m_server.addHandler("GET", "/", m_data_handler_root);

				// Ports are read back from the created server and kept in static fields.
				m_data_port_ssl = pHTTPServerUtil.getSecurePort(m_server
						.getServer());
				m_data_port_nossl = pHTTPServerUtil.getNormalPort(m_server
						.getServer());

				// These are the same group objects that createLibraryHandler and the login setup
				// below add to, so handlers added to them later belong to groups already on the
				// server.
				m_server.addHandler(m_data_server_http_global_handlers1);

				m_server.addHandler(m_data_server_http_global_handlers2);

				pRFC1123DateFormat i_format_date = new pRFC1123DateFormat();
				// One 365-day year in milliseconds: 365 × 86,400,000 = 31,536,000,000.
				long i_year_ms = 31536000000L;
				// Last-Modified is stamped two years back, 63,072,000,000 ms before now, and is
				// computed once for the static handlers that use it below.
				long i_now = System.currentTimeMillis() - (i_year_ms * 2);

				// Template files from the theater HTML view are served under /resources/html/ with
				// a one-year max-age of 31,536,000 seconds, marked immutable on 200 responses.
				pHTTPRequestHandler_FileResponse i_handler_files = new pHTTPRequestHandler_FileResponse(
						getTheaterHTMLView().getTemplateFolder(),
						"/resources/html/");
				i_handler_files.setHeaderValue(200,
						pHTTPMessage.LHEADER_NAME_CACHE_CONTROL,
						"max-age=31536000,immutable");
				i_handler_files.setHeaderValue(200,
						pHTTPMessage.LHEADER_NAME_LAST_MODIFIED,
						i_format_date.format(i_now));
				m_server.addHandler(
						"GET",
						new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
								i_handler_files.getURIPrefix(), null),
						i_handler_files);

				// The versioned prefix is built as "/" + VERSION + "/resources/html/", so with
				// VERSION set to v it becomes /v/resources/html/, and a different VERSION gives
				// different URIs despite the immutable caching.
				pHTTPRequestHandler_ResourceResponse i_handler_res = new pHTTPRequest_Handler_TextResources(
						pStringUtil.concat("/", VERSION, "/resources/html/"),
						getClass());
				i_handler_res.setTextOnly(true);
				// Class-path resources are looked up under resources/rose/en_us/, served as text
				// only and with memory caching enabled.
				i_handler_res.setResourcePrefix("resources/rose/en_us/");
				i_handler_res.setHeaderValue(200,
						pHTTPMessage.LHEADER_NAME_CACHE_CONTROL,
						"max-age=31536000,immutable");
				i_handler_res.setHeaderValue(200,
						pHTTPMessage.LHEADER_NAME_LAST_MODIFIED,
						i_format_date.format(i_now));
				i_handler_res.setMemoryCache(true);
				// When http-resource-home holds a valid folder, static assets come from that
				// folder instead of the class path; both branches register one GET route per entry
				// in STATIC_EXTS under the same versioned prefix.
				String i_resource_folder = UARG_HTTP_RESOURCE_HOME.getValue();
				if (pString.isValid(i_resource_folder)) {
					i_handler_files = new pHTTPRequest_Handler_TextFileResources(
							new File(i_resource_folder), pStringUtil.concat(
									"/", VERSION, "/resources/html/"));
					// This handler sets max-age to 31,536,001 seconds, one more than the other
					// handlers, and does not set Last-Modified.
					i_handler_files.setHeaderValue(
							200,
							pHTTPMessage.LHEADER_NAME_CACHE_CONTROL,
							"max-age=31536001,immutable");
					String i_prefix = pStringUtil.concat("/", VERSION,
							"/resources/html/");
					for (String i_ext : STATIC_EXTS) {
						m_server.addHandler(
								"GET",
								new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
										i_prefix, i_ext), i_handler_files);
					}
				} else {
					String i_prefix = pStringUtil.concat("/", VERSION,
							"/resources/html/");
					for (String i_ext : STATIC_EXTS) {
						m_server.addHandler(
								"GET",
								new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
										i_prefix, i_ext), i_handler_res);
					}

				}

				// License texts are served from the folder that holds the framework JAR, and only
				// .txt and .html names under /licenses/ match; nothing is registered when no JAR
				// file is found for pFramework.
				File i_jar = pReflect.getJARFile(pFramework.class);
				if (i_jar != null) {
					i_handler_files = new pHTTPRequestHandler_FileResponse(
							i_jar.getParentFile(), "/licenses/");
					m_server.addHandler(
							"GET",
							new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
									"/licenses/", ".txt"), i_handler_files);
					m_server.addHandler(
							"GET",
							new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
									"/licenses/", ".html"), i_handler_files);
				}

				// One filter object matches /login for both POST and GET, and both go to the
				// shared session handler; /logout accepts only GET. These routes use whatever
				// m_data_server_handler_session holds at this point; createLibraryHandler is where
				// it is assigned.
				pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter_login = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(
						"/login");
				m_data_server_http_global_handlers2.addHandler("POST",
						i_filter_login, m_data_server_handler_session);
				m_data_server_http_global_handlers2.addHandler("GET",
						i_filter_login, m_data_server_handler_session);

				m_data_server_http_global_handlers2
						.addHandler(
								"GET",
								new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(
										"/logout"), m_data_server_handler_session);

				pHTTPServerUtil.addFAVICON(m_server.getServer(), getClass(),
						"resources/favicon.png");

				// Each PNG icon is read from the class path by prefixing "resources", so
				// /favicon-16x16.png maps to resources/favicon-16x16.png. One handler serves both
				// GET and HEAD.
				for (String i_icon : new String[] {
						"/android-chrome-192x192.png",
						"/android-chrome-512x512.png",
						"/apple-touch-icon.png", "/favicon-16x16.png",
						"/favicon-32x32.png" }) {
					pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(
							"image/png", getClass(), "resources".concat(i_icon));
					m_server.getServer().addHandler("GET", i_icon, i_handler);
					m_server.getServer().addHandler("HEAD", i_icon, i_handler);
				}

				// The JPEG icon uses the same mapping, with image/jpg as its content type.
				for (String i_icon : new String[] { "/favicon2.jpg" }) {
					pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(
							"image/jpg", getClass(), "resources".concat(i_icon));
					m_server.getServer().addHandler("GET", i_icon, i_handler);
					m_server.getServer().addHandler("HEAD", i_icon, i_handler);
				}

				// The web app manifest and robots.txt follow the same GET plus HEAD pattern, each
				// with its own content type.
				pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(
						"application/manifest+json", getClass(),
						"resources/manifest.webmanifest");
				m_server.getServer().addHandler("GET",
						"/manifest.webmanifest", i_handler);
				m_server.getServer().addHandler("HEAD",
						"/manifest.webmanifest", i_handler);

				i_handler = new pHTTPRequestHandler_ResourceResponse(
						"text/plain", getClass(), "resources/robots.txt");
				m_server.getServer().addHandler("GET", "/robots.txt", i_handler);
				m_server.getServer()
						.addHandler("HEAD", "/robots.txt", i_handler);

				// Discovery services start only here, so only when the server is first created;
				// jmDNS needs just its autostart config flag.
				if (getConfigHandler().getBoolean(PROP_JMDNS_AUTOSTART)) {
					m_data_jmdns.start();
				}

				// DLNA needs both the system property server.ui.show.dlna.settings to convert to
				// true and its autostart flag, which defaults to false.
				if (pBooleanUtil.convert(System
						.getProperty("server.ui.show.dlna.settings"))) {
					if (getConfigHandler().getBoolean(PROP_DLNA_AUTOSTART)) {
						m_data_dlna.start();
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------
	private void createLibraryHandler() throws Throwable {

		// Builds this instance's viewer group once, since later calls find the field set. The
		// first instance to reach the inner block creates the shared session handler under m_lock,
		// and all later instances reuse it.
		if (m_data_server_http_handlers == null) {
			m_data_server_http_handlers = new pHTTPMessageHandler();
			m_data_server_http_handlers.setName("HTTP Viewer");

			synchronized (m_lock) {
				if (m_data_server_handler_session == null) {
					m_data_server_handler_session = new pHTTPRequest_Handler_UserSession(
							this);
					// The new session handler is seeded with pDirectoryService.m_data_session
					// before it is listed.
					m_data_server_handler_session
							.storeUserSession(pDirectoryService.m_data_session);

					// Lists the session handler in the server's manager view under a random UUID
					// string; this dereferences m_server, so createServer must have run before the
					// first session handler is created.
					pDefaultManagerView
							.addRuntimeList(
									m_server.getManagerView(),
									pUUIDUtil.toString(UUID.randomUUID()),
									m_data_server_handler_session);
				}
			}

			// Every instance's viewer group gets the same session handler as an internal handler,
			// and the group is then hung under the global library handler.
			m_data_server_http_handlers
					.addInternalHandler(m_data_server_handler_session);

			m_data_server_http_global_handlers1
					.addHandler(m_data_server_http_handlers);
		}

		// The player group is created once per instance, but the server request handler goes into
		// a static field, so each instance that gets here replaces the value left by the one
		// before.
		if (m_data_server_http_handlers2 == null) {
			m_data_server_http_handlers2 = new pHTTPMessageHandler();
			m_data_server_http_handlers2.setName("HTTP Player");

			m_data_server_handler_server = new pHTTPRequest_Handler_Server(this);
			m_data_server_handler_server.addHandler(m_handler_errors);

			m_data_server_http_global_handlers1
					.addHandler(m_data_server_http_handlers2);
		}
	}

	// -----------------------------------------------------------------------------------------
	private synchronized void open(final File p_folder) {
		// Opens a library from its folder; the method is synchronized on the instance. Under the
		// m_libraries lock it either stores a new node or returns early when a known node is
		// neither STOPPED nor FAILED, so a library that is STARTING or RUNNING is not opened
		// twice.
		pNode_MediaLibrary i_node;

		synchronized (m_libraries) {
			i_node = m_libraries.get(p_folder);
			if (i_node != null) {
				// a known library is opened again only from these two states
				switch (i_node.getStatus()) {
				case STOPPED:
				case FAILED:
					break;
				default:
					return;
				}
			} else {
				m_libraries.put(p_folder, i_node = new pNode_MediaLibrary(
						p_folder));
			}
		}

		try {
			synchronized (m_libraries) {
				// Each status change is followed by updated() on the table, here before the slower
				// open work begins.
				i_node.setStatus(pStateHandler.STATE.STARTING);
				m_libraries.updated();
			}
			// Recent libraries are kept as one config string of absolute paths joined by |.
			pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer
					.splitToArrayList(
							getConfigHandler().getString(PROP_LIBRARIES_RECENT),
							'|');
			// A path already in the list is left in place and the config is not rewritten.
			// Otherwise the oldest entries are dropped from the front until at most 15 remain,
			// then the new path is appended, so the list holds at most 16: with 17 stored, two are
			// removed and the new path makes 16.
			if (!i_recents.contains(p_folder.getAbsolutePath())) {
				while (i_recents.size() > 15) {
					i_recents.remove(0);
				}
				i_recents.add(p_folder.getAbsolutePath());
				getConfigHandler().setString(
						PROP_LIBRARIES_RECENT,
						pStringList.toString(i_recents, "|", false));
			}

			// The node gets the opened library before openImpl runs, and RUNNING is set only if
			// both steps succeed.
			pMediaLibrary i_library = pMediaLibrary.openLibrary(p_folder, this,
					true);
			i_node.setMediaLibrary(i_library);
			m_libraries.updated();
			openImpl(i_library);
			synchronized (m_libraries) {
				m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
				m_libraries.updated();
			}
		} catch (Throwable ex) {
			// Any Throwable from the config, open or openImpl steps marks the node FAILED, which
			// lets a later call open the same folder again.
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl
						.error("MediaLibraryHTTPViewer",
								"Failed to open library: ",
								p_folder.getAbsolutePath(), ex);
			}
			synchronized (m_libraries) {
				i_node.setStatus(pStateHandler.STATE.FAILED);
				m_libraries.updated();
			}
		}

		// Reboot folders are handled after every open attempt, whether it succeeded or failed;
		// initForReboot itself acts only once.
		initForReboot();
	}

	// -----------------------------------------------------------------------------------------
	private void initForReboot() {
		// m_init is set under the m_libraries lock before reading, so later or concurrent calls
		// skip. Keys media-library0, media-library1 and so on are read until one is missing or
		// fails pString.isValid, and each folder found gets a new viewer. With keys 0 and 1 set
		// and 2 absent, two viewers are made; if key 0 is absent, none are, even when key 1 is
		// set.
		synchronized (m_libraries) {
			if (!m_init) {
				m_init = true;
				Properties i_props = pFramework.getDefaultInstance()
						.getRebootProperties();
				if (i_props != null) {
					int i = 0;
					while (true) {
						String i_folder = i_props.getProperty("media-library"
								+ i);
						if (pString.isValid(i_folder)) {
							new pMediaLibraryHTTPViewer(new File(i_folder));
						} else {
							break;
						}
						i++;
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------
	private synchronized void open(final pMediaLibrary p_library) {
		// Opens a library that is already built. A new node is stored with p_library attached; a
		// known node is reopened only from STOPPED or FAILED and keeps the library it already had.
		// Unlike the folder variant, status changes here are not followed by updated(), the recent
		// list is not touched, and failures are printed to standard error.
		File p_folder = p_library.getFolder();

		synchronized (m_libraries) {
			pNode_MediaLibrary i_node = m_libraries.get(p_folder);
			if (i_node != null) {
				// a known library is opened again only from these two states
				switch (i_node.getStatus()) {
				case STOPPED:
				case FAILED:
					break;
				default:
					return;
				}
			} else {
				m_libraries.put(p_folder, i_node = new pNode_MediaLibrary(
						p_folder));
				i_node.setMediaLibrary(p_library);
			}
		}

		try {
			synchronized (m_libraries) {
				m_libraries.get(p_folder).setStatus(pStateHandler.STATE.STARTING);
			}
			// openLibrary is given the existing library object rather than its folder.
			pMediaLibrary i_library = pMediaLibrary.openLibrary(p_library, this,
					true);
			openImpl(i_library);
			synchronized (m_libraries) {
				m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			synchronized (m_libraries) {
				m_libraries.get(p_folder).setStatus(pStateHandler.STATE.FAILED);
			}
		}

		initForReboot();
	}

	// -----------------------------------------------------------------------------------------
	private static synchronized pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases getHandler_Files() {
		// Lazily builds one shared /files/ handler under the class lock, rooted at the file-system
		// view's root, or at / if getting that root throws.
		if (m_data_handler_files == null) {
			try {
				m_data_handler_files = new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(
						pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW.getRoot(),
						"/files/");
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibraryHTTPViewer",
							"Failed to get root file: ", ex);
				}
				m_data_handler_files = new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(
						new File("/"), "/files/");
			}
			// Any file may be served, and the .* pattern gives every path DEFAULT_FOLDER access
			// rights.
			m_data_handler_files.setAllowAnyFile(true);
			m_data_handler_files
					.addAccessRights(
							Pattern.compile(".*"),
							pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_FOLDER);
			m_data_handler_files
					.setFileBrowser(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW);

			// The If-Modified-Since request header is ignored by this handler.
			m_data_handler_files.setIgnoreIfModifiedSince(true);
		}

		return m_data_handler_files;
	}
}
