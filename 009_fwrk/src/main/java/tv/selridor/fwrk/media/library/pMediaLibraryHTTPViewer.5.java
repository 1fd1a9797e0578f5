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
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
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
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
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
 * Entry point and static lifecycle of the media library HTTP viewer: it opens library folders,
 * manages the Windows tray icon and menu, and checks a remote version file once a day.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  // CMDENGINE: Usage argument names - BEGIN

  public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg("http-file-cache", null, "Caches static files in memory for faster HTTP streaming (default is on/true).", true);

  private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg("http-resource-home", null, "Folder for resource .js and .css files (default is null, which means resources are found from JAR file).");

  // CMDENGINE: Usage argument names - END

  // CONFIG: Property names - BEGIN

  public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open", (System.getProperty("user.home") + "/Music/GMS-Library"), true, false, true, false);

  private static final pConfigProperty PROP_TRAY_START_TEXT = new pConfigProperty("tray.(*).start.text", "Example Media Server starting...", true, false, false, false, false);

  private static final pConfigProperty PROP_TRAY_STOP_TEXT = new pConfigProperty("tray.(*).stop.text", "Example Media Server shutting down...", true, false, false, false, false);

  /**
   * The pause in milliseconds before shutdown starts, limited to the range 0 to 30000.
   */
  private static final pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS = new pConfigLongProperty("tray.(*).stop.sleep.ms", 2000L, 0L, 30000L, true, true, true, false);

  private static final pConfigProperty PROP_TRAY_OPEN_TEXT = new pConfigProperty("tray.(open).text", "Open Example Media Server...", true, false, false, false, false);

  private static final pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT = new pConfigProperty("tray.(open.https).text", "Open Example Media Server (on HTTPS)...", true, false, false, false, false);

  private static final pConfigProperty PROP_TRAY_EXIT_TEXT = new pConfigProperty("tray.(exit).text", "Shutdown", true, false, false, false, false);

  // CONFIG: Property names - END

  private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);

  private static pHTTPServerObject m_server;

  private static TrayIcon m_data_tray_icon;

  private static String m_data_wifi;

  private static final pJmDNS m_data_jmdns = new pJmDNS();

  static ScheduledExecutorService m_main_timer;

  private static pProperties m_props_version;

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
          public void mouseClicked(MouseEvent arg0) {
          }

          @Override
          public void mouseEntered(MouseEvent arg0) {
          }

          @Override
          public void mouseExited(MouseEvent arg0) {
          }

          @Override
          public void mousePressed(MouseEvent arg0) {
          }

          @Override
          public void mouseReleased(MouseEvent arg0) {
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
        pFramework.getDefaultInstance().getEngine().parseArgs((String[]) pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY), false, false);
      }

      i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_ARGS);

      if (pString.isValid(i_args)) {
        pFramework.getDefaultInstance().getEngine().parseArgs((String[]) pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY), false, false);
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
        // Each viewer is closed before it is disposed. The list is cleared before the shared
        // server is stopped.
        for (pMediaLibraryHTTPViewer i_viewer : m_data_main_viewers) {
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

  private static String VERSION_NEW;

  public static String createPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user) {
    pHTTPRequest_Handler_Play.pSession i_session = pHTTPRequest_Handler_Play.createPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());


    // Returns the play URL, or null when no session could be created.
    return i_session != null ? i_session.getURL() : null;
  }

}
