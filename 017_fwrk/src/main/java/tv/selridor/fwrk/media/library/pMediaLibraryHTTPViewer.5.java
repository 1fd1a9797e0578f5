/*
 * Runs a media-library streaming server as a desktop application, from start-up checks to
 * shutdown. main checks Java properties and folders, merges stored and real command-line
 * arguments, and opens each library folder it finds. It also adds a Windows tray icon and menu and
 * starts a daily version check on the framework timer. Viewers, the HTTP server, the tray icon and
 * the fetched version are kept in static fields shared by every method. The static play-session
 * helpers pass their work to pHTTPRequest_Handler_Play, and shutdown stops everything on a
 * background daemon thread.
 */
package tv.selridor.fwrk.media.library;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import javax.swing.ImageIcon;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * Holds all application state in static fields, so one set of viewers, one server and one tray
 * icon exist per JVM no matter how many instances are made.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * HTTP cache (enable or disable)
	 */

	public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg(
			"http-file-cache", null, "Caches static files in memory for faster HTTP streaming (default is on/true).", true);

	/**
	 * Takes no default value, so when the argument is left out, resources are looked up inside the
	 * JAR.
	 */
	private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg(
			"http-resource-home",
			null, "Folder for resource .js and .css files (default is null, which means resources are found from JAR file).");

	/**
	 * The default is a folder under the user's home. main falls back to it when the stored list is
	 * empty, and opens it again if no server exists after the list is processed.
	 */
	public final static pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open",
			System.getProperty("user.home").concat("/Music/GMS-Library"), true, false, true, false);

	private final static pConfigProperty PROP_TRAY_START_TEXT = new pConfigProperty("tray.(*).start.text",
			"Acme Streamer starting...", true, false, false, false, false);

	private final static pConfigProperty PROP_TRAY_STOP_TEXT = new pConfigProperty("tray.(*).stop.text",
			"Acme Streamer shutting down...", true, false, false, false, false);

	/**
	 * Sets how long shutdown waits after showing the tray stop message before stop work begins.
	 */
	private final static pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS = new pConfigLongProperty("tray.(*).stop.sleep.ms",
			2000L, 0L, 30000L, true, true, true, false);

	private final static pConfigProperty PROP_TRAY_OPEN_TEXT = new pConfigProperty("tray.(open).text",
			"Open Acme Streamer...", true, false, false, false, false);

	private final static pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT = new pConfigProperty("tray.(open.https).text",
			"Open Acme Streamer (on HTTPS)...", true, false, false, false, false);

	private final static pConfigProperty PROP_TRAY_EXIT_TEXT = new pConfigProperty("tray.(exit).text",
			"Shutdown", true, false, false, false, false);

	/**
	 * Holds the open viewers. stop closes and disposes each one, then clears the list.
	 */
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);

	/**
	 * main checks this for null to decide whether any library has started serving. The tray menu
	 * actions read its ports.
	 */
	private static pHTTPServerObject m_server;

	/**
	 * Stays null on systems other than Windows, when the tray is not supported, or until the first
	 * library opens.
	 */
	private static TrayIcon m_data_tray_icon = null;
	/**
	 * Holds the last address shown in the tray menu, so the menu is rebuilt only when the address
	 * changes.
	 */
	private static String m_data_wifi = null;

	/**
	 * Shared for the whole run and stopped only by the shutdown thread.
	 */
	private final static pJmDNS m_data_jmdns = new pJmDNS();

	/**
	 * Loaded with the downloaded properties. Each daily check loads into the same object again.
	 */
	private static pProperties m_props_version = new pProperties();
	/**
	 * Holds the "new" version in zero-padded form. It stays null until a download succeeds.
	 */
	private static String VERSION_NEW;

	/**
	 * Rebuilds the tray popup menu. It runs at start-up and on each mouse release over the icon,
	 * so the address entry stays current.
	 */
	protected static void createSystemTrayMenu() {
		// Tray handling is done only when os.name contains "windows". Every other system skips it.
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			return;
		}

		// Does nothing until createSystemTrayIcon has made the icon.
		if (m_data_tray_icon != null) {
			final String i_new = getWifiAddressAsString();
			// Keeps the current menu only if the address is unchanged and not null and a popup is
			// already set. A null address always forces a rebuild.
			if (pString.fastEquals(m_data_wifi, i_new) && i_new != null && m_data_tray_icon.getPopupMenu() != null) {
				return;
			}

			final PopupMenu popup = new PopupMenu();
			final pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			MenuItem open = new MenuItem(i_config.getString(PROP_TRAY_OPEN_TEXT));
			MenuItem open_https = new MenuItem(i_config.getString(PROP_TRAY_OPEN_HTTPS_TEXT));
			MenuItem exitItem = new MenuItem(i_config.getString(PROP_TRAY_EXIT_TEXT));
			// Stores the new address before the menu is built, so the next call compares against
			// what this menu shows.
			m_data_wifi = i_new;
			popup.add(open);
			popup.add(open_https);

			// The address entry and its separator appear only when an address is known. The entry
			// has no listener, so it only shows the address.
			if (m_data_wifi != null) {
				popup.addSeparator();
				popup.add(new MenuItem("Wifi Address: ".concat(m_data_wifi)));
			}

			popup.addSeparator();
			popup.add(exitItem);
			m_data_tray_icon.setPopupMenu(popup);

			// Opens the local plain-HTTP address in the default browser, using the port read from
			// m_server when clicked. Any failure, such as a null m_server, is caught and logged.
			open.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						pDesktop.getDefaultInstance()
								.browse(pURLUtil
										.create(new StringBuilder("http://localhost:").append(pHTTPServerUtil
												.getNormalPort(m_server.getServer())).toString()));
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibraryHTTPViewer",
									"Failed to execute system tray \"open\" menu", ex);
						}
					}
				}
			});

			open_https.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						pDesktop.getDefaultInstance()
								.browse(pURLUtil
										.create(new StringBuilder("https://localhost:").append(pHTTPServerUtil
												.getSecurePort(m_server.getServer())).toString()));
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibraryHTTPViewer",
									"Failed to execute system tray \"open-https\" menu", ex);
						}
					}
				}
			});

			// Shutdown from the menu passes "menu" as the user name, which appears in the shutdown
			// log line.
			exitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					shutdown("menu");
				}
			});
		}
	}

	/**
	 * Creates the tray icon once. Later calls find it already set and return.
	 */
	protected static void createSystemTrayIcon() {
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			return;
		}

		// If the tray is not supported, the field stays null, so createSystemTrayMenu and shutdown
		// skip all tray work.
		if (m_data_tray_icon == null) {
			if (!SystemTray.isSupported()) {
				if (pStaticTraceImpl.isWarningEnabled()) {
					pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "SystemTray is not supported");
				}
				return;
			}

			final ImageIcon i_icon = new ImageIcon(
					pMediaUtil.class.getResource("resources/images/favicon-small.png"));
			// The icon image is loaded relative to the pMediaUtil class, not this one.
			m_data_tray_icon = new TrayIcon(i_icon.getImage());

			final SystemTray tray = SystemTray.getSystemTray();
			final pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

			try {
				tray.add(m_data_tray_icon);
				// The start message is shown only after the icon has been added to the tray.
				m_data_tray_icon.displayMessage(null, i_config.getString(PROP_TRAY_START_TEXT), TrayIcon.MessageType.INFO);

				// Only mouse release does anything. The other handlers are empty to satisfy the
				// MouseListener interface.
				m_data_tray_icon.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent event) {
					}

					public void mouseEntered(MouseEvent event) {
					}

					public void mouseExited(MouseEvent event) {
					}

					public void mousePressed(MouseEvent event) {
					}

					public void mouseReleased(MouseEvent event) {
						createSystemTrayMenu();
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

	/**
	 * Main.
	 */

	public static void main(String[] p_args) {

		// Show conversion settings in UI section.

		if (!pString.isValid(System.getProperty("device.ui.show.conversion.settings"))) {
			// Sets the UI flag to "true" only when it has not already been given a valid value, so
			// a value supplied on launch is kept.
			System.setProperty("device.ui.show.conversion.settings", "true");
		}

		// Any Throwable in start-up is only printed, so a failure partway through leaves whatever
		// was already started running.
		try {
			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main...");

				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "OS: ", System.getProperty("os.name"));
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "User Home: ", System.getProperty("user.home"));

				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Config Folder: ",
						pConfigUtil.getConfFolder().getAbsolutePath());
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Local Folder: ",
						pConfigUtil.getLocalFolder().getAbsolutePath());
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Temp Folder: ",
						pConfigUtil.getTempFolder().getAbsolutePath());
			}

			// Validate Java system properties.
			for (String i_name : new String[] { "java.io.tmpdir", "user.dir", "user.name", "user.home",
					"user.language", "user.timezone" }) {
				// Each of these properties must be valid, or the process exits with code -6 before
				// any library is opened.
				String i_value = System.getProperty(i_name);
				if (!pString.isValid(i_value)) {
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ",
							i_value);
					// This exits at the first bad property, so the properties after it are not
					// checked.
					System.exit(-6);
				}
			}

			// Validate that certain folders exist.
			for (String i_name : new String[] { "java.io.tmpdir", "user.dir", "user.home" }) {
				String i_value = System.getProperty(i_name);
				File i_dir = new File(i_value);
				// A path that exists but is a regular file also fails this check.
				if (!i_dir.exists() || !i_dir.isDirectory()) {
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ",
							i_value, " incorrect folder path");
					System.exit(-6);
				}
			}

			// Validate Windows environment variables.
			if (pRuntime.isWindows()) {
				// SystemRoot is checked only on Windows, first for a valid value and then, in the
				// next loop, as an existing folder.
				for (String i_name : new String[] { "SystemRoot" }) {
					String i_value = System.getenv(i_name);
					if (!pString.isValid(i_value)) {
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name,
								" is invalid: ", i_value);
						System.exit(-6);
					}

				}
			}

			// Validate that certain environment variable folders exist.
			if (pRuntime.isWindows()) {
				// This runs after the previous loop, so the value is already known to be valid
				// when it becomes a File.
				for (String i_name : new String[] { "SystemRoot" }) {
					String i_value = System.getenv(i_name);
					File i_dir = new File(i_value);
					if (!i_dir.exists() || !i_dir.isDirectory()) {
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name,
								" is invalid: ", i_value, " incorrect folder path");
						System.exit(-6);
					}

				}
			}

			// Always monitor folders.
			pFramework.getDefaultInstance().putValue("folder.monitor", "true");

			// Stores the start time in milliseconds under this class name plus ".start".
			pFramework.getDefaultInstance().getConfigHandler().setString(
					pMediaLibraryHTTPViewer.class.getName().concat(".start"),
					pString.toString(System.currentTimeMillis()));

			// Handle command line arguments.

			final pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			// Stored argument strings are split on single spaces, so a value containing a space
			// cannot be passed as one argument.
			String i_args = i_handler.getString(PROP_CMDLINE_USER_ARGS);

			if (pString.isValid(i_args)) {
				pFramework.getDefaultInstance().getEngine().parseArgs(pStringList.split(i_args, " ")
						.toArray(pString.STRINGS_EMPTY_ARRAY), false, false);
			}

			// Parse order is user-stored arguments, then stored arguments, then the real command
			// line.
			i_args = i_handler.getString(PROP_CMDLINE_ARGS);

			if (pString.isValid(i_args)) {
				pFramework.getDefaultInstance().getEngine().parseArgs(pStringList.split(i_args, " ")
						.toArray(pString.STRINGS_EMPTY_ARRAY), false, false);
			}

			// Registers this application's two arguments with the shared engine before the real
			// arguments are parsed.
			final pUsage p_usageArgs = new pUsage();
			p_usageArgs.add("Media Library HTTP Viewer", new pUsageArg[] { UARG_HTTP_FILE_CACHE, UARG_HTTP_RESOURCE_HOME });

			final pStaticCmdLineTool i_engine = pFramework.getDefaultInstance().getEngine();
			i_engine.getComponentProperties().setProperty(pStaticCmdLineTool.PNAME_USAGE_COMPACT_CMDLINE, true);
			i_engine.setUsageArgs(p_usageArgs);
			// Accepting other arguments lets bare paths on the command line reach UARG_OTHERS
			// instead of being rejected.
			i_engine.getUsageArgs().setAcceptOtherArgs(true);
			i_engine.parseArgs(p_args, false, false);

			final pUsage i_usage = pFramework.getDefaultInstance().getEngine().getUsageArgs();

			// Each extra argument is treated as a library folder and opened in the order given.
			if (i_usage != null && i_usage.UARG_OTHERS.getSize() > 0) {
				for (String lib : i_usage.UARG_OTHERS.getValues()) {
					openLibrary(lib);
				} // for
			} // if OTHERS exist

			// The stored list is read only while m_server is still null after the command-line
			// paths.
			if (m_server == null) {
				String i_libs = i_handler.getString(PROP_LIBRARIES_OPEN);
				if (!pString.isValid(i_libs)) {
					// An empty or invalid stored value falls back to the default folder.
					i_libs = PROP_LIBRARIES_OPEN.getDefaultValue();
				}
				if (pString.isValid(i_libs)) {
					// Entries are separated by "|" and trimmed, so "A | B" opens "A" and then "B".
					StringTokenizer i_st = new StringTokenizer(i_libs, "|");
					while (i_st.hasMoreTokens()) {
						openLibrary(i_st.nextToken().trim());
					}
				}
			}

			// Last fallback: if nothing started a server, the default folder is tried once more.
			if (m_server == null) {
				openLibrary(PROP_LIBRARIES_OPEN.getDefaultValue());
			}

			// Builds the menu now that a library may have created the icon. With no icon, this
			// does nothing.
			createSystemTrayMenu();
			createShutdownFile();

			// The first version check runs on the timer 100 ms after start-up, so the network call
			// does not hold up main.
			pFramework.getDefaultInstance().getDefaultTimer().schedule(new TimerTask() {
				public void run() {
					downloadVersion();
				}
			}, 100L, TimeUnit.MILLISECONDS);

			// Schedules the daily checks that follow the first one.
			updateVersion();

			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main... Done.");
			}
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Accepts a path that is an existing folder, or any path whose parent folder exists, such as a
	 * library folder not yet created. Paths that fail both tests are ignored without a message.
	 */
	private static void openLibrary(String i_lib) {
		if (pString.isValid(i_lib)) {
			final File i_folder = new File(i_lib);
			File i_parent = i_folder.getParentFile();
			// The tray icon is created before the viewer is built, so it already exists when the
			// viewer starts.
			if ((i_folder.exists() && i_folder.isDirectory()) || (i_parent != null && i_parent.exists())) {
				createSystemTrayIcon();
				new pMediaLibraryHTTPViewer(i_folder);
			}
		}
	}

	/**
	 * Fetches the version file and turns its "new" entry into a fixed-width string. Each part is
	 * padded to two digits: "1.2.13" gives "01", "02", "13", so "010213". Network failures are
	 * logged with only their message, and VERSION_NEW keeps its earlier value.
	 */
	private static void downloadVersion() {
		try {
			final pHttpClient i_client = new pHttpClient("default");
			final pHttpClient.pRequestAndReply i_file = i_client.download(
					pURLUtil.create("https://updates.example/releases/version.properties"), null, null, null,
					pHttpClient.RELOAD.ALWAYS);
			// Loading into the shared object adds to or replaces keys from earlier checks.
			pPropertiesUtil.load(m_props_version, i_file.getBody());
			final pBaseStringBuilder i_result = new pBaseStringBuilder();
			final String i_version = m_props_version.getProperty("new");
			// If the "new" key is missing, the tokenizer throws, and the last catch logs it as a
			// parse failure.
			final StringTokenizer i_st = new StringTokenizer(i_version, ".");
			while (i_st.hasMoreTokens()) {
				final String i_token = i_st.nextToken();
				// A part that is not a number throws NumberFormatException, which the last catch
				// handles.
				final int i = Integer.parseInt(i_token);
				// Each part must be between 0 and 100. The value 100 is allowed and takes three
				// digits.
				if (i < 0 || i > 100) {
					throw new Exception("Incorrect version digit: ".concat(i_token));
				}
				if (i < 10) {
					i_result.append('0');
				}
				i_result.append(i);
			}
			// Set only after every part has passed, so a bad file never leaves a half-built value.
			VERSION_NEW = i_result.toString();
		} catch (UnknownHostException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ",
						ex.getMessage());
			}
		} catch (ConnectException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ",
						ex.getMessage());
			}
		} catch (NoRouteToHostException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ",
						ex.getMessage());
			}
		} catch (SocketException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ",
						ex.getMessage());
			}
		} catch (SocketTimeoutException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ",
						ex.getMessage());
			}
		} catch (Throwable ex) {
			// Catches parse errors, range errors and any other failure, and logs them with the
			// stack trace.
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to parse version.properties file", ex);
			}
		}
	}

	/**
	 * Uses one-shot timer tasks that each schedule the next one after downloading. The checks
	 * repeat every day, and one failed download does not stop the chain.
	 */
	private static void updateVersion() {
		pFramework.getDefaultInstance().getDefaultTimer().schedule(new TimerTask() {
			public void run() {
				downloadVersion();
				updateVersion(); // chaining
			}
		}, 1L, TimeUnit.DAYS);
	}

	// Application Lifecycle Methods.

	public static void start(String[] p_args) {
		// The start entry point runs the same start-up as main.
		main(p_args);
	}

	/**
	 * Closes and then disposes each viewer, iterating over an array copy of the list. The server
	 * is stopped only inside the list check, after the list is cleared.
	 */
	public static void stop(String[] p_args) {
		try {
			if (m_data_main_viewers != null) {
				for (final pMediaLibraryHTTPViewer i_viewer : m_data_main_viewers.toArray(
						new pMediaLibraryHTTPViewer[0])) {
					i_viewer.close();
					i_viewer.dispose();
				}
				m_data_main_viewers.clear();
				if (m_server != null) {
					m_server.stop();
				}
			}
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static void shutdown(String p_user) {
		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", p_user, "): Shutting down...");
		}

		// With a tray icon, shows the stop message and pauses for the configured time so it can be
		// seen. An interrupt cuts the pause short and is printed.
		if (m_data_tray_icon != null) {
			final pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			m_data_tray_icon.displayMessage(null, i_config.getString(PROP_TRAY_STOP_TEXT), TrayIcon.MessageType.INFO);

			try {
				Thread.sleep(i_config.getLong(PROP_TRAY_STOP_SLEEP_MS));
			} catch (final InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// The stop steps run in this order: viewers and server, then framework exit with true,
		// then the shared service, then framework exit with false.
		Thread i_thread_shutdown = new Thread() {
			public void run() {
				pMediaLibraryHTTPViewer.stop(new String[0]);
				pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, true);
				m_data_jmdns.stop();
				pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, false);
			}
		};

		// The thread is a daemon, so it does not itself keep the JVM alive.
		i_thread_shutdown.setDaemon(true);
		i_thread_shutdown.start();
	}

	// PlaySession
	
	public static String createPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc,
			pHTTPUserSession p_data_session_user) {
		// Each call makes a new session with a fresh id from newID().
		pHTTPRequest_Handler_Play.pPlaySession i_session = pHTTPRequest_Handler_Play.createPlaySession(null, i_group,
				p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());
		// Returns the session URL, or null when no session could be created.
		return i_session != null ? i_session.getURL() : null;
	}

	/**
	 * Looks up an existing play session by id for the user. It returns "{}" both when no session
	 * matches and when encoding fails.
	 */
	public static String toJSONString(String p_id, pHTTPUserSession p_data_session_user) {
		try {
			pHTTPRequest_Handler_Play.pPlaySession i_session_play = pHTTPRequest_Handler_Play
					.getSession(p_data_session_user, p_id);
			if (i_session_play == null) {
				return "{}";
			}
			return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session_play);
		} catch (pUnsupportedEncodingException ex) {
			pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex);
			return "{}"; // json error
		}
	}

	/**
	 * Works like createPlaySession but makes a temporary session and returns its JSON, or "{}" on
	 * failure.
	 */
	public static String createTempJSONPlaySession(pMediaLibrary.pMediaDocumentGroup i_group,
			pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user) {
		try {
			pHTTPRequest_Handler_Play.pPlaySession i_session = pHTTPRequest_Handler_Play.createTempPlaySession(null,
					i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());
			if (i_session == null) {
				return "{}";
			}
			return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session);
		} catch (pUnsupportedEncodingException ex) {
			pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex);
			return "{}"; // json error
		}
	}

	/**
	 * Despite the name, this creates a new session with a fresh id on each call. It returns the
	 * session object rather than its URL.
	 */
	public static pHTTPRequest_Handler_Play.pPlaySession getPlaySession(pMediaLibrary.pMediaDocumentGroup i_group,
			pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user) {
		return pHTTPRequest_Handler_Play.createPlaySession(null, i_group, p_doc, p_data_session_user,
				pHTTPRequest_Handler_Play.newID());
	}

}
