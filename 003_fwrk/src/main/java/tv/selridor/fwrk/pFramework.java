/*
 * Boots a plugin host process. main builds a command-line engine, registers the framework's
 * options and parses the arguments. init then prepares reboot state, configuration, plugin
 * folders, the Swing look and feel, optional JMX and the plugin registrations. After that the main
 * method of a chosen class or JAR may run. All state lives in the single lazily created instance
 * from getDefaultInstance, which inner classes and shutdown hooks reach through that instance.
 * Reboot works in two halves: exit with the reboot code writes a file keyed by the runtime UUID,
 * and the next init with the same UUID reads it into the reboot properties and deletes it.
 */
package tv.selridor.fwrk;

import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.event.pEventHandler;
import tv.selridor.ptools.event.pWarningEventHandler;
import tv.selridor.ptools.jar.util.pJarFileUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.pVersion;
import tv.selridor.ptools.properties.pFilePersistentMap;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pStringListUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.swing.pChangeListenerHost;
import tv.selridor.swing.util.pSwingUtil;
import tv.selridor.xml.pXmlRuntime;

/**
 * The framework is itself a plugin, registered first during init, and reports that it cannot be
 * stopped.
 */
public class pFramework extends pBasePlugin {

	public static final String TRACE_PREFIX = "Framework";

	/**
	 * Properties view built from the repeated -prop arguments of the enclosing instance. It is
	 * registered with the config handler in init, so lookups through the config handler can see
	 * command-line values.
	 */
	public class pUsageProperties extends pProperties {
		private static final long serialVersionUID = -7250689009203458324L;

		@Override
		public String getProperty(String p_name) {
			// Parsing happens once, on the first lookup, so it reads the arguments after parseArgs
			// has filled them. Any -prop value added after that first lookup is never seen.
			if (!m_flag_parsed) {
				for (String i_other : UARG_PROP.getStringValues()) {
					if (pString.isValid(i_other)) {
						// The split is on the first '=' only: "a=b=c" gives name "a" and value
						// "b=c". An entry with no '=' gives -1 and one starting with '=' gives 0;
						// both are skipped.
						int i_pos = i_other.indexOf('=', 0);
						if (i_pos > 0) {
							super.setProperty(i_other.substring(0, i_pos), i_other.substring(i_pos + 1));
						}
					}
				}
				m_flag_parsed = true;
			}
			return super.getProperty(p_name);
		}

		@Override
		public synchronized String getProperty(String p_name, String p_default) {
			final String i_result = getProperty(p_name);
			return i_result == null ? p_default : i_result;
		}

		private boolean m_flag_parsed = false;
	}

	public static final ChangeListener[] LISTENER_EMPTY_ARRAY = new ChangeListener[0];

	/**
	 * Its string value is passed to registerPlugins during init, after the built-in version
	 * entries and before the -plugin values.
	 */
	public static final pConfigProperty PROP_PLUGINS = new pConfigProperty("fwrk.(${ID}).plugins", null, true, false, false, false, false);

	/**
	 * Each value is registered on its own through the plugin manager's string form of
	 * registerPlugin, with start set to true.
	 */
	private pStringListUsageArg UARG_PLUGINS = new pStringListUsageArg("plugin", "[-plugin <class1|jarfile1|folder1> [-plugin <class2|jar2|folder2> [...]]]", pStringUtil.concat(
			"Register and initiates a plug-in (classX is the full class name). ",
			"If a folder name is specified, all its children JAR files are searched for plugins. ",
			"If a file name is specified and it is a JAR file, it is searched for plugins. ", "This option can be repeated to register several plug-ins."));

	/**
	 * main checks -class before -jar, so when both are given only the class runs.
	 */
	private pStringUsageArg UARG_JAR = new pStringUsageArg("jar", "[-jar <jarfile>]", "Executes a JAR file (similar to java -jar command) after initilizing the framework. "
			+ "This can be used to start JAR files after plug-ins have been loaded dynamically.");
	private pStringUsageArg UARG_CLASS = new pStringUsageArg("class", "[-class <name>]", "Executes a Java class (similar to java command) after initilizing the framework. "
			+ "This can be used to start classes after plug-ins have been loaded dynamically.");
	private pBooleanUsageArg UARG_CONSOLE = new pBooleanUsageArg("console", null, "Enables or disables the console.", true);
	public pBooleanUsageArg UARG_JMX = new pBooleanUsageArg("jmx", "[-jmx]", "Enables or disables JMX management.", false);
	public pBooleanUsageArg UARG_EXIT_CLEAN = new pBooleanUsageArg("exit-clean", null, "Attempts to exit gracefully (which can be very long).", false);
	public pStringListUsageArg UARG_PROP = new pStringListUsageArg("prop", "[-prop name=value]", "Additional configuration properties.");
	/**
	 * Names the file "runtime-reboot-<uuid>" in the temp folder, which exit writes for a reboot
	 * and init reads and then deletes.
	 */
	private pStringUsageArg UARG_RUNTIME_UUID = new pStringUsageArg("runtime-uuid", "[-runtime-uuid <uuid>]", "Specifies a user defined unique ID used for rebooting.");
	/**
	 * Launched from a shutdown hook after a reboot exit, with no arguments and its own folder as
	 * the working directory.
	 */
	private pStringUsageArg UARG_RUNTIME_EXE = new pStringUsageArg("runtime-exe", "[-runtime-exe <exefile>]", "Specifies a program to start when rebooting.");
	private pBooleanUsageArg UARG_PRINT_THREAD_TREE_AFTER_EXIT = new pBooleanUsageArg("print-thread-tree-after-exit", null, "Prints out the JVM thread list upon exit", true);
	private pBooleanUsageArg UARG_PRINT_THREAD_TREE_AFTER_MAIN = new pBooleanUsageArg("print-thread-tree-after-main", null, "Prints out the JVM thread list when main is completed", false);
	/**
	 * The non-daemon thread polls m_exit every 5 s, keeping the JVM alive after main returns until
	 * exit sets that flag.
	 */
	private pBooleanUsageArg UARG_BLOCKING_THREAD = new pBooleanUsageArg("blocking-thread", null, "Runs a non-daemon thread to prevent the JVM exiting after main has completed", false);

	/**
	 * init adds "plugins" and "java/plugins" under the working directory to this list.
	 */
	private pSwingUtil.pDefaultSimpleList<File> m_files_plugins = new pSwingUtil.pDefaultSimpleList<File>();
	/**
	 * Created by setupPluginManager inside init and null before it. getPluginManager, append, JMX
	 * registration and the clean shutdown thread all rely on init having run.
	 */
	private pPluginManager m_data_plugins;
	private boolean m_flag_initialised = false;
	private pChangeListenerHost m_data_change_listeners = new pChangeListenerHost();

	private pStaticCmdLineTool m_data_engine;

	/**
	 * A non-null clean-shutdown thread marks that exit has already shut down once. Later calls
	 * redo only the reboot steps.
	 */
	private Thread m_thread_shutdown_clean;
	private Thread m_thread_shutdown_fast;

	/**
	 * Added as a resource in the constructor. setupPluginManager stores the plugin manager in it
	 * under the pPluginManager class.
	 */
	private pObjectCache m_cache = new pObjectCache("0", TRACE_PREFIX);

	/**
	 * Stays null unless init found a reboot file for the given UUID.
	 */
	private Map<String, String> m_props_rebooted;

	/**
	 * Written by the thread calling exit and read by the blocking thread's loop; volatile makes
	 * the new value visible to that loop.
	 */
	private volatile boolean m_exit = false;

	/**
	 * Only getDefaultInstance calls this. The custom properties object set here is later shared
	 * with the plugin manager and filled by auto config.
	 */
	private pFramework() {
		super();
		pProperties i_props = new pProperties();
		i_props.setName("Custom Properties (pFramework)");
		setCustomProperties(i_props, true);
		addResource(m_cache);
	}

	public ScheduledExecutorService getDefaultTimer() {
		return m_main_timer;
	}

	public pManagedThreadPoolExecutor getDefaultExecutor() {
		return m_main_executor;
	}

	private ScheduledExecutorService m_main_timer = Executors.newSingleThreadScheduledExecutor(new pThreadFactory("pFramework Main Timer ", true));
	private pManagedThreadPoolExecutor m_main_executor = new pManagedThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS);

	/**
	 * Returns the name/value pairs saved by the previous run's reboot exit, or null when this
	 * start was not a reboot.
	 */
	public Map<String, String> getRebootProperties() {
		return m_props_rebooted;
	}

	@Override
	public boolean canStop() {
		return false;
	}

	public synchronized void exit(int p_code, boolean p_fast) {
		exit(p_code, p_fast, null);
	}

	/**
	 * p_reboot_params is read as name/value pairs, e.g. {"mode","safe","port","80"} stores
	 * mode=safe and port=80. Pairs with an invalid name are skipped.
	 */
	public synchronized void exit(int p_code, boolean p_fast, String[] p_reboot_params) {
		synchronized (this) {
			// Reboot-only steps run on every reboot call, even after a shutdown already started.
			if (p_code == pRuntime.EXIT_CODE_REBOOT) {
				final String i_user_uuid = UARG_RUNTIME_UUID.getValue();
				if (pString.isValid(i_user_uuid)) {
					File i_file_reboot = new File(pConfigUtil.getTempFolder(), "runtime-reboot-".concat(i_user_uuid));
					try {
						Map<String, String> i_props = new HashMap<String, String>();
						// "date" and "user" go in first, so a caller pair using either name
						// overwrites them.
						i_props.put("date", new Date().toString());
						i_props.put("user", pConfigUtil.SYSTEM_USER_NAME);
						if (p_reboot_params != null) {
							for (int i = 0; i < p_reboot_params.length; i += 2) {
								if (pString.isValid(p_reboot_params[i])) {
									i_props.put(p_reboot_params[i], p_reboot_params[i + 1]);
								}
							}
						}
						// A save failure is only logged; the exit carries on without a reboot
						// file.
						pFilePersistentMap.save(i_props, i_file_reboot, null);
					} catch (Exception ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to save reboot file: ", i_file_reboot.getAbsolutePath(), ex);
						}
					}
				}

				final String i_exe = UARG_RUNTIME_EXE.getValue();
				if (pString.isValid(i_exe)) {
					File i_fexe = new File(i_exe);
					// If the program is missing, not a regular file or not executable, no hook is
					// added and nothing is logged.
					if (i_fexe.exists() && i_fexe.isFile() && i_fexe.canExecute()) {
						// The hook reads the path again from the default instance when the JVM
						// shuts down. A launch failure is only logged.
						Runtime.getRuntime().addShutdownHook(new Thread() {
							@Override
							public void run() {
								final String i_exe = getDefaultInstance().UARG_RUNTIME_EXE.getValue();
								try {
									final File i_fexe = new File(i_exe);
									if (pStaticTraceImpl.isInfoEnabled()) {
										pStaticTraceImpl.info(TRACE_PREFIX, "Executing ", i_exe, "...");
									}
									Runtime.getRuntime().exec(new String[] { i_exe }, null, i_fexe.getParentFile());
								} catch (IOException ex) {
									if (pStaticTraceImpl.isErrorEnabled()) {
										pStaticTraceImpl.error(TRACE_PREFIX, "Failed to execute ", i_exe, ex);
									}
								}
							}
						});
					}
				}
			}

			// Shutdown runs only for the first exit call. "Exit completed" is logged before
			// plugins are actually stopped.
			if (m_thread_shutdown_clean == null) {
				if (pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info(TRACE_PREFIX, "Exit completed");
				}

				// Tray icons are removed only on Windows; frames below are listed in the log but
				// left open.
				if (pConfigUtil.isWindows()) {
					SystemTray tray = SystemTray.getSystemTray();
					for (TrayIcon i_icon : tray.getTrayIcons()) {
						tray.remove(i_icon);
					}
				}
				for (Frame i_frame : Frame.getFrames()) {
					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info(TRACE_PREFIX, "Remaining frame: ", i_frame.toString());
					}
				}

				// stopAll runs on its own non-daemon thread, so the JVM waits for it even in fast
				// mode.
				m_thread_shutdown_clean = new Thread() {
					@Override
					public void run() {
						m_data_plugins.stopAll();
					}
				};
				m_thread_shutdown_clean.setName("pFramework Clean Shutdown");
				m_thread_shutdown_clean.setDaemon(false);
				m_thread_shutdown_clean.start();
				// In fast mode a daemon watchdog calls System.exit(p_code) after 10 s, whether or not
				// stopAll has finished. Otherwise the caller blocks on join while still holding
				// this object's monitor.
				if (p_fast) {
					m_thread_shutdown_fast = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException ex) {
								if (pStaticTraceImpl.isErrorEnabled()) {
									pStaticTraceImpl.error(TRACE_PREFIX, "Thread interrupted: ", this.getName(), ex);
								}
							}
							// Only the fast path calls System.exit; the non-fast path never ends
							// the JVM itself, so p_code is not used as an exit status there.
							System.exit(p_code);
						}
					};
					m_thread_shutdown_fast.setName("pFramework Shutdown");
					m_thread_shutdown_fast.setDaemon(true);
					m_thread_shutdown_fast.start();
				} else {
					try {
						m_thread_shutdown_clean.join();
					} catch (InterruptedException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to join shutdown thread", ex);
						}
					}
				}

				// Set after the join in non-fast mode, or right after starting the threads in fast
				// mode; it releases the blocking thread.
				m_exit = true;
				if (UARG_PRINT_THREAD_TREE_AFTER_EXIT.getValue()) {
					pRuntime.printThreadTree();
				}
			}
		}
	}

	public pSwingUtil.pDefaultSimpleList<File> getPluginFolders() {
		return m_files_plugins;
	}

	public pStaticCmdLineTool getEngine() {
		return m_data_engine;
	}

	/**
	 * Runs once; later calls return at once. Order matters. The -prop view is registered before
	 * the plugin manager and auto config, and the folders go to loadLibrary before any plugin is
	 * registered. The manager exists before JMX registration.
	 */
	public synchronized void init(pStaticCmdLineTool p_engine, pUsage p_usage) {
		if (m_flag_initialised) {
			return;
		}

		// The working directory is "pfwrk.user.dir", else "user.dir", else the absolute path of
		// ".".
		final String i_pwd = System.getProperty("pfwrk.user.dir", System.getProperty("user.dir", new File(".").getAbsolutePath()));
		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(TRACE_PREFIX, "Framework working directory: ", i_pwd);
		}

		System.setProperty("jash.exception.stackTrace", "true");

		m_data_engine = p_engine;

		// When a reboot file exists it is loaded, deleted, and startup then pauses 30 s. Any
		// Throwable, including an interrupt, is logged and init continues, possibly with a partly
		// filled map.
		final String i_user_uuid = UARG_RUNTIME_UUID.getValue();
		if (pString.isValid(i_user_uuid)) {
			File i_file_reboot = new File(pConfigUtil.getTempFolder(), "runtime-reboot-".concat(i_user_uuid));
			try {
				if (i_file_reboot.exists()) {
					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info(TRACE_PREFIX, "Rebooting...");
					}
					m_props_rebooted = new HashMap<String, String>();
					pPropertiesUtil.load(m_props_rebooted, i_file_reboot, null);
					pFileUtil.delete(i_file_reboot, false, false);
					Thread.sleep(30000);
				}
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to clear rebooting information", ex);
				}
			}
		}

		pConfigHandler.addStaticProperties(new pUsageProperties());
		setupPluginManager();

		// Points auto config at <working dir>/config; this must be set before loadAutoConfig
		// below.
		System.setProperty("tv.selridor.ptools.pStaticCmdLineTool.autoconfig.dirname", new File(new File(i_pwd), "config").getAbsolutePath());
		System.setProperty("tv.selridor.ptools.trace.pTraceImpl.exception.printStackTrace", "true");
		try {
			// The framework's properties load first, then the XML runtime's. An exception in the
			// first skips the second, and the rest of init still runs.
			p_engine.loadAutoConfig(pFramework.getDefaultInstance().getCustomProperties());
			p_engine.loadAutoConfig(pXmlRuntime.getDefaultInstance().getCustomProperties());
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load auto config", ex);
			}
		}

		// Turns "prefix|suffix" into a temp file: "log|.txt" gives prefix "log" and suffix ".txt".
		// Without '|' the whole string is the prefix and the suffix is empty. On IOException it
		// returns null.
		pObjectProviders.getDefaultInstance("service.tempfile").addObjectProvider(String.class, new pObjectProviders.pObjectProvider<String>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, String p_object) {
				String i_prefix = p_object;
				String i_suffix = "";
				final int i_pos = p_object.indexOf('|', 0);
				if (i_pos >= 0) {
					i_prefix = p_object.substring(0, i_pos);
					i_suffix = p_object.substring(i_pos + 1);
				}
				try {
					return pFileUtil.createTempFile(i_prefix, i_suffix);
				} catch (IOException ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to setup temp folder", ex);
					}
				}
				return null;
			}
		});

		// Each folder is added to the plugin folder list and passed to loadLibrary. A malformed
		// URL is logged and the next folder is still tried.
		for (String i_pluginFolder : new String[] { "plugins", "java/plugins" }) {
			File i_folder = new File(new File(i_pwd), i_pluginFolder);
			try {
				pFramework.getDefaultInstance().getPluginFolders().addElement(i_folder);
				pRuntime.loadLibrary(i_folder);
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load libraries from folder: ", i_folder.getAbsolutePath(), ex);
				}
			}
		}

		try {
			// If setting the look and feel throws, the tray-cleanup hook below is not added.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// At JVM shutdown this hook removes Windows tray icons, including on exits that do not
			// go through exit.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					if (!pConfigUtil.isWindows()) {
						return;
					}

					if (pStaticTraceImpl.isDebugEnabled()) {
						pStaticTraceImpl.debug(TRACE_PREFIX, "Removing System Tray Icons...");
					}
					SystemTray tray = SystemTray.getSystemTray();
					for (TrayIcon i_icon : tray.getTrayIcons()) {
						tray.remove(i_icon);
					}
					if (pStaticTraceImpl.isDebugEnabled()) {
						pStaticTraceImpl.debug(TRACE_PREFIX, "Removing System Tray Icons... Done.");
					}
				}
			});
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to initialize Swing UI", ex);
			}
		}

		// A registration failure, such as an existing MBean with the same name, is only logged.
		if (UARG_JMX.getValue()) {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			try {
				ObjectName name = new ObjectName("tv.selridor.fwrk.plugin.mbeans:type=pPluginManager");
				mbs.registerMBean(getDefaultInstance().m_data_plugins, name);
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to register plugin manager into JMX", ex);
				}
			}
		}

		// Registration order: the framework itself, the two version entries, the configured list,
		// each -plugin value, then the two folders.
		getPluginManager().registerPlugin(pFramework.getDefaultInstance(), true);
		getPluginManager().registerPlugin(pVersion.class, pVersion.getProduct(), pVersion.getVersion());
		getPluginManager().registerPlugin(tv.selridor.xml.pVersion.class, tv.selridor.xml.pVersion.getProduct(), tv.selridor.xml.pVersion.getVersion());
		getPluginManager().registerPlugins(getConfigHandler().getString(PROP_PLUGINS), true);
		if (UARG_PLUGINS.getSize() > 0) {
			for (final String i_value : UARG_PLUGINS.getValues()) {
				getPluginManager().registerPlugin(i_value, true);
			}
		}
		for (String i_pluginFolder : new String[] { "plugins", "java/plugins" }) {
			File i_folder = new File(new File(i_pwd), i_pluginFolder);
			getPluginManager().registerPlugin(i_folder, true);
		}

		// Creating and registering the provider maps "stream.image.uri" strings to streams from
		// pDataURL.
		new pObjectProviders.pDefaultObjectProvider<String>("stream.image.uri", String.class) {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, final String p_str) {
				return pDataURL.getInputStream(p_str);
			}
		}.register();

		pHTTPProxy.getDefaultInstance().apply();

		// Set only at the end. An exception earlier in init leaves it false, so a later call runs
		// everything again.
		m_flag_initialised = true;
	}

	public pPluginManager getPluginManager() {
		return m_data_plugins;
	}

	/**
	 * Builds the manager as a subclass that forwards its event handlers to the framework. It
	 * shares the framework's custom properties and is stored in the cache.
	 */
	private void setupPluginManager() {
		m_data_plugins = new pPluginManager("pFramework") {
			@Override
			public boolean registerPlugin(pPlugin p_plugin, boolean p_start) {
				// The first call registers without starting. Only if that succeeds is the relay
				// listener attached, before a second call with the caller's start flag. A failed
				// first call returns false with no listener.
				if (super.registerPlugin(p_plugin, false)) {
					// The framework is skipped because its listeners live in its own listener
					// host. A relay on it would fire the event back into that same host without
					// end.
					if (!p_plugin.getClass().equals(pFramework.class)) {
						p_plugin.addChangeListener(new ChangeListener() {
							@Override
							public void stateChanged(ChangeEvent e) {
								pFramework.this.fireChangeEvent(e);
							}
						});
					}
					return super.registerPlugin(p_plugin, p_start);
				}
				return false;
			}

			@Override
			public pEventHandler getEventHandler() {
				return pFramework.this.getEventHandler();
			}

			@Override
			public pErrorEventHandler getErrorEventHandler() {
				return pFramework.this.getErrorEventHandler();
			}

			@Override
			public pWarningEventHandler getWarningEventHandler() {
				return pFramework.this.getWarningEventHandler();
			}
		};
		m_data_plugins.setCustomProperties(getDefaultInstance().getCustomProperties());
		m_cache.put(pPluginManager.class, m_data_plugins);
	}

	/**
	 * Needs the engine set, which main does directly and init also does.
	 */
	public pUsage getUsage() {
		return m_data_engine.getUsageArgs();
	}

	/**
	 * A null usage is ignored. This must run before parseArgs so the framework's arguments get
	 * filled.
	 */
	public void initUsage(pUsage p_usage) {
		if (p_usage == null) {
			return;
		}
		p_usage.add("Framework Options", new pUsageArg[] { UARG_PLUGINS, UARG_CONSOLE, UARG_CLASS, UARG_JAR, UARG_JMX, UARG_EXIT_CLEAN, UARG_PROP, UARG_RUNTIME_UUID,
				UARG_RUNTIME_EXE, UARG_PRINT_THREAD_TREE_AFTER_EXIT, UARG_PRINT_THREAD_TREE_AFTER_MAIN, UARG_BLOCKING_THREAD });
	}

	@Override
	public void addChangeListener(ChangeListener p_listener) {
		m_data_change_listeners.addChangeListener(p_listener);
	}

	@Override
	public void removeChangeListener(ChangeListener p_listener) {
		m_data_change_listeners.removeChangeListener(p_listener);
	}

	public ChangeListener[] getChangeListeners() {
		return m_data_change_listeners.getChangeListeners();
	}

	/**
	 * Called only from the relay listeners that the plugin manager attaches to each registered
	 * plugin.
	 */
	private void fireChangeEvent(ChangeEvent p_event) {
		m_data_change_listeners.fireChangeEvent(TRACE_PREFIX, p_event);
	}

	/**
	 * The named method must be static and take a single String[] argument, since it is invoked
	 * with a null target. A void method yields null, and an exception it throws arrives wrapped in
	 * InvocationTargetException.
	 */
	public Object executeClass(String p_classname, String p_method, String[] p_args) throws Exception {
		final Class<?> i_class = pRuntime.loadClass(p_classname);
		final Method i_method = pReflect.getMethod(i_class, p_method, new Class[] { String[].class });
		return i_method.invoke(null, new Object[] { p_args });
	}

	/**
	 * Returns null without running anything when the JAR has no manifest, no main attributes or no
	 * Main-Class. The JAR is closed in the finally block even if the target throws.
	 */
	public Object executeJar(File p_jar, String p_method, String[] p_args) throws Exception {
		JarFile i_jar = null;
		try {
			i_jar = new JarFile(p_jar);
			final Manifest i_manifest = i_jar.getManifest();
			if (i_manifest == null) {
				return null;
			}
			final Attributes i_attrs = i_manifest.getMainAttributes();
			if (i_attrs == null) {
				return null;
			}
			final String i_classname = i_attrs.getValue("Main-Class");
			if (i_classname == null) {
				return null;
			}
			try {
				// A malformed URL here is logged, but loading the Main-Class is still attempted.
				pRuntime.loadLibrary(p_jar);
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to execute JAR file: ", p_jar.getAbsolutePath(), ex);
				}
			}
			return executeClass(i_classname, p_method, p_args);
		} finally {
			pJarFileUtil.close(i_jar, TRACE_PREFIX, p_jar);
		}
	}

	/**
	 * Does nothing unless -blocking-thread was given. An interrupt is logged and the loop keeps
	 * polling.
	 */
	private void startBlockingThread() {
		if (UARG_BLOCKING_THREAD.getValue()) {
			Thread i_thread = new Thread("pFramework Main") {
				@Override
				public void run() {
					while (!m_exit) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ex) {
							if (pStaticTraceImpl.isErrorEnabled()) {
								pStaticTraceImpl.error(TRACE_PREFIX, "Failed to sleep 5s: ", ex);
							}
						}
					}
				}
			};
			i_thread.setDaemon(false);
			i_thread.start();
		}
	}

	@Override
	public String toJSONString() {
		pJSONObjectBuilder i_result = new pJSONObjectBuilder();
		append(i_result);
		return i_result.toJSONString();
	}

	@Override
	public void append(pJSONObjectBuilder p_builder) {
		p_builder.addMember("product", getProductName());
		p_builder.addMember("version", getVersion());
		p_builder.addMember("started", isStarted());
		// The "plugins" member is null before init has created the manager.
		p_builder.addMember("plugins", m_data_plugins);
	}

	private static pFramework DEFAULT;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized pFramework getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pFramework();
		}
		return DEFAULT;
	}

	/**
	 * The full argument array, framework options included, is forwarded to the target main. With
	 * neither -class nor -jar, main returns right after init.
	 */
	public static void main(String[] p_args) {
		pFramework i_fwrk = null;
		try {
			i_fwrk = getDefaultInstance();

			pUsage p_usageArgs = new pUsage();

			pStaticCmdLineTool i_engine = new pStaticCmdLineTool();
			if (p_usageArgs != null) {
				i_engine.setUsageArgs(p_usageArgs);
			}
			// Set directly so getUsage works before init also stores the engine.
			i_fwrk.m_data_engine = i_engine;

			i_fwrk.initUsage(p_usageArgs);
			// Unknown arguments are accepted because the same array is later handed to the target
			// class.
			i_engine.getUsageArgs().setAcceptOtherArgs(true);
			i_engine.parseArgs(p_args, false, false);

			i_fwrk.init(i_engine, p_usageArgs);
			if (i_fwrk.UARG_CLASS.getValue() != null) {
				i_fwrk.executeClass(i_fwrk.UARG_CLASS.getValue(), "main", p_args);
				i_fwrk.startBlockingThread();
				return;
			}
			if (i_fwrk.UARG_JAR.getValue() == null) {
				return;
			}
			i_fwrk.executeJar(new File(i_fwrk.UARG_JAR.getValue()), "main", p_args);
			i_fwrk.startBlockingThread();
		} catch (final Throwable ex) {
			// On any failure the process logs, prints the trace, waits 300 s and exits with the
			// failure code. System.exit does not return, so the finally block below is not reached
			// on this path.
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Main method failed", ex);
			}
			ex.printStackTrace();
			try {
				Thread.sleep(300000);
			} catch (InterruptedException ex2) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed waiting 300s", ex2);
				}
			}
			System.exit(pRuntime.EXIT_CODE_FAILURE);
		} finally {
			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX, "Main method completed...");
			}
			if (i_fwrk != null && i_fwrk.UARG_PRINT_THREAD_TREE_AFTER_MAIN.getValue()) {
				pRuntime.printThreadTree();
			}
		}
	}

	/**
	 * Same as main.
	 */
	public static void start(String[] p_args) {
		main(p_args);
	}

	/**
	 * Runs on a new non-daemon thread. Only when -class was given does it call that class's static
	 * stop(String[]), logging any failure, and then a non-fast exit. That exit blocks the thread
	 * until plugins stop. With -jar alone or no target, the thread does nothing.
	 */
	public static void stop(String[] p_args) {
		try {
			Thread i_thread = new Thread(new pSwingUtil.pRunnable(new Object[] { p_args }) {
				@Override
				public void run() {
					pFramework i_fwrk = getDefaultInstance();
					if (i_fwrk.UARG_CLASS.getValue() != null) {
						try {
							i_fwrk.executeClass(i_fwrk.UARG_CLASS.getValue(), "stop", (String[]) getData()[0]);
						} catch (Exception ex) {
							if (pStaticTraceImpl.isErrorEnabled()) {
								pStaticTraceImpl.error(TRACE_PREFIX, "Failed to call stop method of class: ", i_fwrk.UARG_CLASS.getValue(), ex);
							}
						}
						i_fwrk.exit(pRuntime.EXIT_CODE_SUCCESS, false);
						return;
					}
				}
			});
			i_thread.setDaemon(false);
			i_thread.setName("Framework stop");
			i_thread.start();
		} catch (final Throwable ex) {
			// If creating or starting the thread fails, the error is logged and printed, and the
			// JVM exits with the failure code.
			pStaticTraceImpl.error(ex.toString(), ex);
			ex.printStackTrace();
			System.exit(pRuntime.EXIT_CODE_FAILURE);
		}
	}

}
