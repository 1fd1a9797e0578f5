package tv.selridor.fwrk.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.jar.util.pJarFileUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pDefaultStringMatcher;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.swing.util.pSwingUtil;

/**
 * The most important part of the plug-in platform.
 * <p>
 * The <code>pPluginManager</code> class provides functionality to register and start/stop plug-ins.
 * The manager holds all registered plug-ins keyed by their main class and by a generated id.
 */
public class pPluginManager extends pFrameworkObject implements pString.pHasJSONString, pPluginManagerMBean
{
	public static final String TRACE_PREFIX = "PluginManager";
	
	/**
	 * The ${1} placeholder is filled with the plug-in's runtime class name when registering, so
	 * starting can be switched off per plug-in class.
	 */
	public static final pConfigBooleanProperty PROP_PLUGIN_START = new pConfigBooleanProperty("pPluginManager.${ID}.plugin.${1}.start", true, false, true, false, false);

	/**
	 * May be null, in which case the license JSON omits relative paths.
	 */
	private static final File m_data_file_framework_jar = pReflect.getJARFile(pFramework.class);

	/**
	 * Internal helper class for <code>pPluginManager</code> class. It is
	 * used to store all information about a plug-in, like its id or
	 * all events for start or stop.
	 */
	private class pPluginCell extends pDefaultHasID implements pString.pHasJSONString
	{
		private pPlugin m_plugin;
		private String m_json;

		/**
		 * Internal helper class for <code>pPluginCell</code> class.
		 * It is used to store all information about a plug-ins related
		 * event, like the type (either start or stop) or the date.
		 */
		private class pPluginEvent 
		{
			private String m_data_type;
			private long m_date;
			private Throwable m_exception;
			private boolean m_success;

			public pPluginEvent(String p_type)
			{
				m_data_type = p_type;
				m_date = System.currentTimeMillis();
			}

			public String getType()
			{
				return m_data_type;
			}

			public Throwable getException()
			{
				return m_exception;
			}

			public void setException(Throwable p_ex)
			{
				m_exception = p_ex;
			}

			public void setSuccess()
			{
				m_success = true;
			}

			public boolean isSuccessfull()
			{
				return m_success;
			}

			public long getDate()
			{
				return m_date;
			}
		}

		/**
		 * Stores all plug-in related events.
		 */
		private ArrayList<pPluginEvent> m_history;
		
		public pPluginCell(pPlugin p_plugin)
		{
			// Each cell gets a fresh random id, so a plug-in registered again after unregistering
			// gets a new id.
			super(pUUIDUtil.toString(UUID.randomUUID()));
			m_history = new ArrayList<pPluginCell.pPluginEvent>(1);
			m_plugin = p_plugin;
		}

		public pPlugin getPlugin()
		{
			return m_plugin;
		}

		public void addEvent(pPluginEvent p_event)
		{
			m_history.add(p_event);
		}

		public pPluginEvent createEvent(String p_type)
		{
			return new pPluginEvent(p_type);
		}

		@Override public String toString()
		{
			return "PluginCell: ".concat(m_plugin.toString()); //$NON-NLS-1$
		}

		/**
		 * Built on the first call and cached, so later calls return the first result even if the
		 * history has grown since.
		 */
		@Override public synchronized String toJSONString()
		{
			if (m_json == null)
			{
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();

				append(i_result);

				m_json = i_result.toJSONString();
			}
			return m_json;
		}

		@Override public void append(pJSONObjectBuilder i_result)
		{
			i_result.addMember("id", getID());

			i_result.addMember("plugin", getPlugin());

			i_result.addArray("licenses");

			final pPlugin i_plugin = getPlugin();
			// Length of the framework jar's directory path, passed as the start offset for
			// "relpath" values. For example, "/opt/app/lib" gives 12. It is 0 when the framework
			// jar is unknown.
			final int i_jp_len = (m_data_file_framework_jar == null) ? 0 : m_data_file_framework_jar.getParentFile().getAbsolutePath().length();

			// Licenses are looked up on the plug-in's main class when it differs from its runtime
			// class, so wrapper plug-ins report the licenses of the class they stand for.
			final pLicense i_licenses[] = pLicense.getLicenses(i_plugin.getMainClass() != i_plugin.getClass() ? i_plugin.getMainClass() : i_plugin.getClass());
			for (pLicense i_license : i_licenses)
			{
				// A license file named "*.txt" works as a wildcard: every .txt file in its
				// directory becomes one entry. If list() returns null (not a directory, or an I/O
				// error), that license adds nothing.
				if (i_license.getFile().getName().equals("*.txt")) //$NON-NLS-1$
				{
					final File i_parent = i_license.getFile().getParentFile();
					final String i_files[] = i_parent.list();
					if (i_files != null)
						for (String i_name : i_files)
						{
							if (pFilenameUtil.extensionMatches(i_name, ".txt")) //$NON-NLS-1$
							{
								final File i_file = new File(i_parent, i_name);

								i_result.addArrayObject();

								i_result.addMember("name", i_license.getName()); //$NON-NLS-1$
								i_result.addMember("filename", pStringUtil.concat(pFilenameUtil.dirname(i_name), "/", i_name)); //$NON-NLS-1$ //$NON-NLS-2$
								if (m_data_file_framework_jar != null)
								{
									final String i_path = i_file.getAbsolutePath();
									i_result.addMember("relpath", i_path, i_jp_len, i_path.length()); //$NON-NLS-1$
								}
								i_result.addFilepathMember("file", i_file); //$NON-NLS-1$

								i_result.closeObject();
							}

						}
				}
				else
				{
					i_result.addArrayObject();

					i_result.addMember("name", i_license.getName()); //$NON-NLS-1$
					i_result.addMember("filename", pStringUtil.concat(pFilenameUtil.dirname(i_license.getFile().getName()), "/", i_license.getFile().getName())); //$NON-NLS-1$ //$NON-NLS-2$
					// License names given as http or https URLs go into "relpath" unchanged. Local
					// paths are passed with the directory-length offset.
					if (!(i_license.getFileName().startsWith("http://") || i_license.getFileName().startsWith("https://"))) //$NON-NLS-1$ //$NON-NLS-2$
					{
						if (m_data_file_framework_jar != null)
						{
							final String i_path = i_license.getFile().getAbsolutePath();
							i_result.addMember("relpath", i_path, i_jp_len, i_path.length()); //$NON-NLS-1$
						}
					}
					else
					{
						i_result.addMember("relpath", i_license.getFileName()); //$NON-NLS-1$
					}
					i_result.addFilepathMember("file", i_license.getFile()); //$NON-NLS-1$

					i_result.closeObject();
				}
			}
			i_result.closeArray();
		}
	}
	
	/**
	 * Plug-in cells keyed by the plug-in's main class.
	 */
	private pSwingUtil.pDefaultHashtableSimpleList<Class<?>, pPluginCell> m_plugins;

	/**
	 * Plug-ins keyed by their main class.
	 */
	private pSwingUtil.pDefaultHashtableSimpleList<Class<?>, pPlugin> m_plugins_raw;

	/**
	 * Plug-in cells keyed by their id, in registration order.
	 */
	private LinkedHashMap<String, pPluginCell> m_plugins_sorted;

	/**
	 * The main constructor, creating a new <code>pPluginManager</code> object.
	 */
	public pPluginManager()
	{
		this(null);
	}

	/**
	 * The main constructor, creating a new <code>pPluginManager</code> object.
	 */
	public pPluginManager(String p_id)
	{
		super(p_id);
	}

	/**
	 * Registers a list of plug-ins given through their class names. All plug-in
	 * classes have to implement <code>pPlugin</code>.
	 * 
	 * @param i_plugins a list of plug-in class names separated by blanks
	 * @param p_start determines if the plug-in has to be started
	 * @return <code>true</code> if all plug-ins were registered successfully,
	 * <code>false</code> otherwise
	 */
	public boolean registerPlugins(String i_plugins, boolean p_start)
	{
		// A null list counts as success. Registration stops at the first failure, and plug-ins
		// registered before it stay registered.
		if (i_plugins != null)
		{
			String i_token = null;
			// The same cursor array is passed to every nextToken call so each call continues after
			// the previous token.
			final int i_data[] = new int[1];
			while ((i_token = pStringTrimTokenizer.nextToken(i_plugins, ' ', i_data)) != null)
				if (!registerPlugin(i_token, p_start))
					return false;
		}
		return true;
	}
	
	/**
	 * Registers a plug-in given through its class name. The plug-in class has to implement
	 * or extend <code>pPlugin</code>.
	 * 
	 * @param p_className plug-in class name
	 * @param p_start determines if the plug-in has to be started
	 * @return <code>true</code> if all plug-in was registered successfully,
	 * <code>false</code> otherwise
	 */
	public boolean registerPlugin(String p_className, boolean p_start)
	{
		if (p_className == null)
			return false;
		// Blank or whitespace-only names are rejected.
		p_className = p_className.trim();
		if (p_className.length() == 0)
			return false;

		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug(TRACE_PREFIX, "Loading plug-in: ", p_className, "..."); //$NON-NLS-1$ //$NON-NLS-2$

		try
		{
			final Class<?> i_class = pRuntime.loadClass(p_className);
			try
			{
				// A static getDefaultInstance() is tried first so singleton plug-ins are
				// registered as their shared instance. If it is missing or does not return a
				// pPlugin, a new instance is created instead.
				final Method i_method = pReflect.getMethod(i_class, "getDefaultInstance", null); //$NON-NLS-1$
				final Object i_plugin = i_method.invoke(null, null);
	
				if (i_plugin instanceof pPlugin)
					return registerPlugin((pPlugin) i_plugin, p_start);
			}
			catch (NoSuchMethodException ex)
			{
			}
			final Object i_plugin = pReflect.newInstance(i_class);

			if (i_plugin instanceof pPlugin)
				return registerPlugin((pPlugin) i_plugin, p_start);

			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug(TRACE_PREFIX, "Class ", p_className, " does not implement tv.selridor.plugin.pPlugin interface"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Throwable ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load plug-in: ", p_className, ex); //$NON-NLS-1$
			getErrorEventHandler().addError(ex, "Failed to load plug-in: ".concat(p_className), new Object[] { p_className }); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Registers a plug-in as <code>pPlugin</code> object. The plug-in has to implement
	 * or extend <code>pPlugin</code>.
	 * 
	 * @param p_plugin the <code>pPlugin</code> object to be registered
	 * @param p_start determines if the plug-in has to be started
	 * @return <code>true</code> if the plug-in was registered successfully,
	 * <code>false</code> otherwise
	 */
	public boolean registerPlugin(pPlugin p_plugin, boolean p_start)
	{
		if (p_plugin == null)
			return false;

		// A plug-in whose main class is already registered is not added twice and still returns
		// true. It may still be started; startPlugin ignores it if it is already running.
		if (getPlugin(p_plugin.getMainClass()) != null)
		{
			if (p_start && getConfigHandler().getBoolean(PROP_PLUGIN_START, new String[] { p_plugin.getClass().getName() }))
				startPlugin(getPlugin(p_plugin.getMainClass()));
			return true;
		}
		// All three maps are created together on first registration. Other methods test only
		// m_plugins for null and rely on this.
		if (m_plugins == null)
		{
			m_plugins = new pSwingUtil.pDefaultHashtableSimpleList<Class<?>, pPluginCell>();
			m_plugins_raw = new pSwingUtil.pDefaultHashtableSimpleList<Class<?>, pPlugin>();
			m_plugins_sorted = new LinkedHashMap<String, pPluginCell>();
		}
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Registering plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion(), "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final pPluginCell i_cell = new pPluginCell(p_plugin);

		// The three maps must stay in step, and unregisterPlugin removes from all three.
		m_plugins.put(p_plugin.getMainClass(), i_cell);
		m_plugins_raw.put(p_plugin.getMainClass(), p_plugin);
		m_plugins_sorted.put(i_cell.getID(), i_cell);

		// The cell must exist before starting, because startPlugin returns false for plug-ins it
		// cannot find by main class. The config property can veto the start even when p_start is
		// true.
		if (p_start && getConfigHandler().getBoolean(PROP_PLUGIN_START, new String[] { p_plugin.getClass().getName() }))
			startPlugin(p_plugin);

		return true;
	}
	
	/**
	 * UnRegisters a <code>pPlugin</code> object's plug-in reference. The
	 * plug-in can optionally be stopped by calling <code>pPlugin.stop()</code>
	 * method.
	 * 
	 * @param p_plugin the <code>pPlugin</code> object to be unregistered
	 * @param p_stop determines if the plug-in has to be stopped
	 * @return <code>true</code> if the plug-in was unregistered successfully,
	 * <code>false</code> otherwise
	 */
	public boolean unregisterPlugin(pPlugin p_plugin, boolean p_stop)
	{
		if (p_plugin == null)
			return false;
		if (m_plugins == null)
			return false;

		// Lookup is by main class. Only the identical registered instance is removed; an equal
		// but distinct object returns false.
		final pPlugin i_plugin = getPlugin(p_plugin.getMainClass());
		if ((i_plugin != null) && (i_plugin ==  p_plugin))
		{
			// Stopping comes before removal because stopPlugin needs the cell to record the event.
			if (p_stop)
				stopPlugin(p_plugin);

			getEventHandler().addEvent(pStringUtil.concat("UnRegistering plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion()), new Object[] { p_plugin }); //$NON-NLS-1$ //$NON-NLS-2$

			final pPluginCell i_cell = m_plugins.remove(p_plugin.getMainClass());
			m_plugins_raw.remove(p_plugin.getMainClass());
			if (i_cell != null)
				m_plugins_sorted.remove(i_cell.getID());
			
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX, "UnRegistering plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion(), "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
		return false;
	}

	/**
	 * A malformed library path is reported, not thrown, so the remaining libraries and plug-ins
	 * still load.
	 */
	private void loadLibrary(File p_file)
	{
		try
		{
			pRuntime.loadLibrary(p_file);
		}
		catch (MalformedURLException ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load lib: ", p_file.getAbsolutePath(), ex); //$NON-NLS-1$
			getErrorEventHandler().addError(ex, "Loading library: ".concat(p_file.getAbsolutePath()), new Object[] { p_file }); //$NON-NLS-1$
		}
	}
	
	/**
	 * Registers the plug-ins given through a jar-archive file (*.jar or *.zip). The given
	 * <code>p_file</code> can be a single archive file or a directory containing archive files.
	 * The libraries listed in the archive's manifest are loaded before the plug-ins are registered.
	 * 
	 * @param p_file archive file or directory
	 * @param p_start determines if the plug-in has to be started
	 * @return <code>true</code> if all plug-in was registered successfully,
	 * <code>false</code> otherwise
	 */
	public boolean registerPlugin(File p_file, boolean p_start)
	{
		if (p_file == null)
			return false;

		// Entries with these two names are skipped and count as success, so a directory scan never
		// logs them as failed plug-ins.
		if (pFilenameUtil.nameEqualsIgnoreCase(p_file, "templates")) //$NON-NLS-1$
			return true;
		if (pFilenameUtil.nameEqualsIgnoreCase(p_file, "obfuscated")) //$NON-NLS-1$
			return true;

		if (!p_file.exists())
			return false;

		if (!p_file.canRead())
			return false;

		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug(TRACE_PREFIX, "Searching plug-ins in file: ", p_file.getAbsolutePath(), "..."); //$NON-NLS-1$ //$NON-NLS-2$

		// Entries are handled in sorted name order, and subdirectories recursively. Failures of
		// single entries are only logged, and the directory still returns true.
		if (p_file.isDirectory())
		{
			final String i_jars[] = pFilenameUtil.listSortedFileNames(p_file);
			if (i_jars != null) 
				for (String i_name : i_jars)
				{
					final File i_jar = new File(p_file, i_name);

					if (!registerPlugin(i_jar, p_start))
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load plug-in from: ", i_jar.getAbsolutePath()); //$NON-NLS-1$
				}
			return true;
		}
		else
		if (pFilenameUtil.extensionMatches(p_file, ".jar") || pFilenameUtil.extensionMatches(p_file, ".zip")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			JarFile i_jarFile = null;
			try
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug(TRACE_PREFIX, "Searching plug-ins in library: ", p_file.getAbsolutePath(), "..."); //$NON-NLS-1$ //$NON-NLS-2$

				i_jarFile = new JarFile(p_file);

				final Manifest i_manifest = i_jarFile.getManifest();
				// An archive without a manifest, or without a "pFramework" section, registers
				// nothing and succeeds.
				if (i_manifest == null)
					return true;

				final Attributes i_attrs = i_manifest.getAttributes("pFramework"); //$NON-NLS-1$
				if (i_attrs == null) // no pFramework section in the manifest
					return true;

				// Libraries are loaded before the plug-in classes so those classes can resolve
				// against them. Paths are relative to the archive's directory.
				final String i_libs = i_attrs.getValue("libs"); //$NON-NLS-1$
				if (i_libs != null)
				{
					String i_token = null;
					final int i_data[] = new int[1];

					while ((i_token = pStringTrimTokenizer.nextToken(i_libs, ' ', i_data)) != null)
					{
						final String i_basename =  pFilenameUtil.basename(i_token);
						if (pDefaultStringMatcher.containsWildcards(i_basename))
						{
							final File i_pfile =  new File(p_file.getParent(), i_token);
							final String i_files[] = i_pfile.getParentFile().list();
							if (i_files != null)
								for (String i_file : i_files)
									if (pDefaultStringMatcher.getDefaultInstance(i_basename, true).matches(i_file))
										loadLibrary(new File(i_pfile.getParent(), i_file));
						}
						else
							loadLibrary(new File(p_file.getParent(), i_token));
					}
				}
				// A missing "plugins" attribute gives null, which registerPlugins treats as
				// success.
				final String i_plugins = i_attrs.getValue("plugins"); //$NON-NLS-1$
				if (!registerPlugins(i_plugins, p_start))
					return false;
			}
			catch (IOException ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed while searching plug-ins in library ", p_file.getAbsolutePath(), ex); //$NON-NLS-1$
				getErrorEventHandler().addError(ex, "Searching plug-ins in library: ".concat(p_file.getAbsolutePath()), new Object[] { p_file }); //$NON-NLS-1$
				return false;
			}
			finally
			{
				// Runs on every path, including the early returns above.
				pJarFileUtil.close(i_jarFile, TRACE_PREFIX, p_file);
			}
		}
		return true;
	}

	/**
	 * Registers a plug-in by creating a <code>pClassPlugin</code> object from
	 * the <code>Class p_class</code> object and starts it.
	 * 
	 * @param p_class class object of the plug-in
	 * @param p_productName plug-in product name
	 * @param p_version plug-in version string
	 * @return <code>true</code> if the plug-in was registered successfully,
	 * <code>false</code> otherwise
	 */
	public boolean registerPlugin(Class<?> p_class, String p_productName, String p_version)
	{
		// Always asks for a start, though the config property can still prevent it.
		return registerPlugin(new pClassPlugin(p_class, p_productName, p_version), true);
	}

	/**
	 * Returns a <code>pPlugin</code> object specified by its plug-in class
	 * object.
	 * 
	 * @param p_class plug-in class object to search for
	 * @return <code>pPlugin</code> object or <code>null</code>
	 */
	public pPlugin getPlugin(Class<?> p_class)
	{
		if (m_plugins != null) 
		{
			final pPluginCell i_cell = m_plugins.get(p_class);
			if (i_cell != null)
				return i_cell.getPlugin();
		}
		return null;
	}

	/**
	 * Returns a <code>pPlugin</code> object specified by its plug-in id.
	 * 
	 * @param p_id plug-in's id
	 * @return <code>pPlugin</code> object or <code>null</code>
	 */
	public pPlugin getPluginByID(String p_id)
	{
		if (m_plugins != null) 
		{
			// m_plugins stands in for m_plugins_sorted here, since both are created together.
			final pPluginCell i_cell = m_plugins_sorted.get(p_id);
			if (i_cell != null)
				return i_cell.getPlugin();
		}
		return null;
	}

	/**
	 * Returns the product names of the registered plug-ins, in registration order (for JMX).
	 * 
	 * @return the plug-in names, empty before the first registration
	 */
	@Override
	public String[] getPluginNames()
	{
		if (m_plugins == null)
			return new String[0];
		final ArrayList<String> i_result = new ArrayList<String>();
		for (pPluginCell i_cell : m_plugins_sorted.values())
			i_result.add(i_cell.getPlugin().getProductName());
		return i_result.toArray(new String[i_result.size()]);
	}

	/**
	 * Returns a <code>pSimpleList</code> object holding all registered plug-ins.
	 * 
	 * @return the plug-ins list or <code>null</code>
	 */
	public pSimpleList getPluginsList()
	{
		// Null before the first registration. Returns the manager's own list object.
		return m_plugins_raw;
	}
	/**
	 * Starts a plug-in. It invokes the <code>pPlugin.start()</code> method. This
	 * method re-checks if the plug-in can really be started by calling the
	 * <code>pPlugin.canStart()</code> method and  <code>true</code> must be
	 * returned from.
	 * 
	 * @param p_plugin the <code>pPlugin</code> object to start
	 * @return <code>true</code> if the plug-in was started successfully,
	 * <code>false</code> otherwise
	 */
	public boolean startPlugin(pPlugin p_plugin)
	{
		if (p_plugin == null)
			return false;

		// These checks come before the cell lookup, so a refused or already running plug-in
		// records no event.
		if (!p_plugin.canStart())
			return false;

		if (p_plugin.isStarted())
			return false;

		if (m_plugins == null)
			return false;

		final pPluginCell i_pcell = m_plugins.get(p_plugin.getMainClass());
		if (i_pcell == null)
			return false;

		// The event is added before start() so a throwing start is kept in the history with its
		// exception. It is marked successful only after start() returns.
		final pPluginCell.pPluginEvent i_event = i_pcell.createEvent("start"); //$NON-NLS-1$

		i_pcell.addEvent(i_event);

		try
		{
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug(TRACE_PREFIX, "Starting plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion(), "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			p_plugin.start();

			m_plugins_raw.updated(p_plugin);

			i_event.setSuccess();
			return true;
		}
		catch (Throwable ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to start plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion(), ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			getErrorEventHandler().addError(ex, pStringUtil.concat("Failed to start plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion()), new Object[] { p_plugin }); //$NON-NLS-1$ //$NON-NLS-2$

			i_event.setException(ex);
			return false;
		}
	}

	/**
	 * Stops a plug-in. It invokes the <code>pPlugin.stop()</code> method. This
	 * method re-checks if the plug-in can really be stopped by calling the
	 * <code>pPlugin.canStop()</code> method and  <code>true</code> must be
	 * returned from.
	 * 
	 * @param p_plugin the <code>pPlugin</code> object to stop
	 * @return <code>true</code> if the plug-in was stopped successfully,
	 * <code>false</code> otherwise
	 */
	public boolean stopPlugin(pPlugin p_plugin)
	{
		if (p_plugin == null)
			return false;

		if (!p_plugin.canStop())
			return false;

		// Mirrors startPlugin: a plug-in that is not running, or refuses to stop, records no
		// event.
		if (!p_plugin.isStarted())
			return false;

		if (m_plugins == null)
			return false;

		final pPluginCell i_pcell = m_plugins.get(p_plugin.getMainClass());
		if (i_pcell == null)
			return false;

		final pPluginCell.pPluginEvent i_event = i_pcell.createEvent("stop"); //$NON-NLS-1$

		i_pcell.addEvent(i_event);

		try
		{
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX, "Stopping plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion(), "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			p_plugin.stop();

			m_plugins_raw.updated(p_plugin);

			i_event.setSuccess();
			return true;
		}
		catch (Throwable ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to stop plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion(), ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			getErrorEventHandler().addError(ex, pStringUtil.concat("Failed to stop plug-in: ", p_plugin.getProductName(), " ", p_plugin.getVersion()), new Object[] { p_plugin }); //$NON-NLS-1$ //$NON-NLS-2$

			i_event.setException(ex);
			return false;
		}
	}

	/**
	 * Plug-ins that refuse to stop or are not running are skipped silently. Per-plug-in failures
	 * are only reported.
	 */
	public void stopAll()
	{
		if (m_plugins == null)
			return;
		for (pPluginCell i_cell : m_plugins.values())
			stopPlugin(i_cell.m_plugin);
	}

	/**
	 * Unlike the per-cell JSON, this is rebuilt on every call.
	 */
	@Override public String toJSONString()
	{
		final pJSONObjectBuilder i_result = new pJSONObjectBuilder();

		append(i_result);

		return i_result.toJSONString();
	}

	@Override public void append(pJSONObjectBuilder p_builder)
	{
		p_builder.addArray("plugins"); //$NON-NLS-1$
		// Cells are emitted in registration order. The framework's own default instance is left
		// out.
		if (m_plugins != null)
		for (pPluginCell i_cell : m_plugins_sorted.values())
			if (i_cell.getPlugin() != pFramework.getDefaultInstance())
			{
				p_builder.addArrayObject();
				i_cell.append(p_builder);
				p_builder.closeObject();
			}
		p_builder.closeArray();
	}
}
