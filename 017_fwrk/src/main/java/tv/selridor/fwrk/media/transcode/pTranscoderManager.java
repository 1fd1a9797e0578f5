package tv.selridor.fwrk.media.transcode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectCache.pObjectCacheNode;
import tv.selridor.ptools.util.pUUIDUtil;

/**
 * Owns a folder with one output subfolder per transcoder, cached by canonical URI and sized in
 * m_data_size. When the total exceeds PROP_MAX_SIZE_BYTES, unlocked finished transcoders are
 * deleted oldest first.
 */
public class pTranscoderManager extends pFrameworkObject_Folder implements pString.pHasJSONString {

	/**
	 * Debugging.
	 */
	public static final String TRACE_PREFIX = "TranscoderManager";

	/**
	 * Maximum size of the disk cache used by this {@link pTranscoderManager} (in bytes). 
	 * Files will be lazily deleted once the maximum space is above this thresold. 
	 */
	public static final pConfigLongProperty PROP_MAX_SIZE_BYTES = 
			new pConfigLongProperty(
					"cache.(${ID}).size.max.bytes",
					1024l*1024*1024*6/*6G by default*/, 0, Long.MAX_VALUE, 
					true, true, true, false, true);

	/**
	 * If <code>true</code>, every cached files failing to be indexed at startup completely using the configuration folder information will be deleted. 
	 * If <code>false</code>, such folders are kept.
	 */
	public static final pConfigBooleanProperty PROP_PURGE_FAILED_ATSTARTUP = 
			new pConfigBooleanProperty(
					"cache.(${ID}).purge.failed.at.startup",
					true, 
					true, true, true, 
					false, false);

	/**
	 * If enabled, use plugin FFMPEG.
	 */
	public static final pConfigBooleanProperty PROP_FFMPEG_EXE_PLUGIN = 
			new pConfigBooleanProperty(
					"ffmpeg.exe.plugin",
					true, // enabled by default
					true, true, true, true);

	/**
	 * Default plugin file name.
	 */
	private static final String FFMPEG_EXE_DEFAULT_NAME	= 
			pRuntime.isWindows()?
					"ffmpeg-4.3-win64-static\\bin\\ffmpeg.exe":
						"ffmpeg";

	/**
	 * Default plugin file.
	 */
	private static File FFMPEG_EXE_DEFAULT_FILE = 
			pDesktop.findPluginExecutable(FFMPEG_EXE_DEFAULT_NAME);

	/**
	 * File to execute to run FFMPEG (when PROP_FFMPEG_EXE_PLUGIN is set to false).
	 */
	public static final pConfigProperty PROP_FFMPEG_EXE_FILE = 
			new pConfigProperty(
					"ffmpeg.exe.file",
					(pRuntime.isWindows()? 
							(FFMPEG_EXE_DEFAULT_FILE!=null? 
									FFMPEG_EXE_DEFAULT_FILE.getAbsolutePath() : 
										FFMPEG_EXE_DEFAULT_NAME) : 
											FFMPEG_EXE_DEFAULT_NAME),
					true, true, true, true);

	/**
	 * Execute FFmpeg using a command shell (otherwise directly).
	 */
	public static final pConfigBooleanProperty PROP_FFMPEG_EXE_CMDC = 
			new pConfigBooleanProperty(
					"ffmpeg.exe.cmdc",
					false, 
					true, true, true, true);

	/**
	 * Singletons.
	 */
	private static pObjectCache m_cache_instances;
	/**
	 * Set only when the main folder could not be locked and a temporary folder was used; the
	 * shutdown hook deletes such folders.
	 */
	private boolean m_flag_deleteOnExit	= false;

	/**
	 * Static values for default transcoders.
	 */
	public static File FOLDER_DEFAULT 	= new File(pConfigUtil.getConfFolder(), pTranscoderManager.class.getName());
	/**
	 * Folder of the static manager, whose purging is disabled.
	 */
	public static File FOLDER_STATIC 	= new File(pConfigUtil.getConfFolder(), pTranscoderManager.class.getName().concat("-static"));
	/**
	 * Cache manager.
	 */
	private pObjectCache m_cache 		= new pObjectCache(pTranscoderManager.class.getName(), "Transcoded Videos");
	/**
	 * Server for progress tracking.
	 */
	private pHTTPServer m_data_server;
	/**
	 * Two-way map between canonical URI and transcoder ID or folder name, stored in transcoder.cfg
	 * inside the main folder. It stays null until start() opens it.
	 */
	private pFilePersistentProperties m_data_props;
	/**
	 * Running total in bytes, never recomputed from disk. It rises when a loaded transcoder is
	 * indexed or a new one stops, completes or fails, falls in delete(), and is clamped at 0.
	 */
	private double m_data_size = 0;
	/**
	 * Guards m_data_size. The state listener runs under the transcoder's state lock while purge
	 * holds m_cache and reads states, so m_cache cannot serve here.
	 */
	private final Object m_lock_size = new Object();
	/**
	 * Flag to enable/disable purge after each transcoding operation.
	 * Default is <code>true</code>.
	 */
	private boolean m_flag_purge 		= true;

	/**
	 * Listener for state changes.
	 */
	private ChangeListener m_listener_state	= new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			// Only HLS transcoders are sized here.
			if (!(e.getSource() instanceof pVideoTranscoder_HLS))
				return;
			pVideoTranscoder_HLS i_transcoder = (pVideoTranscoder_HLS)e.getSource();
			// Only STOPPED, COMPLETED and FAILED add a transcoder's size, so a running one counts
			// as 0 toward the limit. Removing the listener afterwards keeps a
			// later state change from adding the same size twice.
			switch (i_transcoder.getState()) { // Update folder size 
			case STOPPED: 
			case COMPLETED: 
			case FAILED: 
				addTranscoderSize(i_transcoder);
				traceSize();
				i_transcoder.removeChangeListener(m_listener_state); // No more listening...
				break;
			}
		}
	};

	/**
	 * Set once {@link #start(boolean, boolean)} has been done.
	 */
	private boolean m_flag_initialized = false;

	/**
	 * Table of DesktopUtil option to take a screenshot of a media file.
	 */
	public static final HashMap<String, Object> DESKTOP_SCREENSHOT_OPTIONS = new HashMap<String, Object>(4);
	static {
		// Screenshot and convert run ffmpeg in the foreground without a shell. A non-zero exit
		// code counts as failure, which those callers only trace.
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDOUT.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
	}

	/**
	 * If <code>true</code>, output folders are named after the input file.
	 */
	private boolean m_local = false;
	
	/**
	 * Unique constructor.
	 * @param p_folder Parent folder for transcoders' output folders.
	 */
	private pTranscoderManager(File p_folder) {
		super(p_folder); // Folder defined at construction
	}

	/**
	 * Acts only when PROP_PURGE_FAILED_ATSTARTUP is on. Deletion is queued on the executor, then
	 * both mapping entries for the folder name are dropped.
	 */
	private void purgeAtStartup(final File p_folder) {
		if (!getConfigHandler().getBoolean(PROP_PURGE_FAILED_ATSTARTUP))
			return;
		m_executor_purge.execute(new Runnable() {

			@Override
			public void run() {
				try {
					delete(p_folder, true);
					String i_name = p_folder.getName();
					synchronized (pTranscoderManager.this.m_cache) {
						String i_uri = pTranscoderManager.this.m_data_props.getProperty(i_name);
						if (i_uri!=null) 
							pTranscoderManager.this.m_data_props.remove(i_uri);
						pTranscoderManager.this.m_data_props.remove(i_name);
					}
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) 
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete video transcoder folder: ", p_folder.getAbsolutePath(), ex);;
				}
			}
		});
		return;
	}

	/**
	 * If the constructor throws, m_data_server stays null and the next call retries. A failure in
	 * init() or start() leaves the object set and is not retried. getProgressHTTPServer may
	 * therefore return null.
	 */
	private void createProgressServer() {
		if (m_data_server!=null) 
			return;
		try {
			m_data_server = new pHTTPServer(getConfigHandler()); // Server will be created
			m_data_server.setDaemon(true);
			m_data_server.init();
			m_data_server.start();
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isWarningEnabled()) 
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to start HTTP progress server", ex.getMessage());
		}
		return;
	}

	/**
	 * @return A HTTP Server used to query progress of this Transcoder Manager.
	 */
	public pHTTPServer getProgressHTTPServer() {
		createProgressServer();
		return m_data_server;
	}

	/**
	 * The folder lock may replace getFolder(), so it must come before the config file and
	 * subfolders are read. Setting each node's last hit to its output folder's modification time
	 * lets purge order the loaded transcoders by age on disk.
	 */
	private synchronized void start(boolean p_purge_now, boolean p_local) {
		if (m_flag_initialized)
			return; // Already done
		startMainFolder();
		// Registered in the default object cache with the class as key, the same key for every
		// manager.
		pObjectCache.getDefaultInstance().put(getClass(), m_cache);
		m_cache.setSingleLocks(true);
		m_local = p_local;
		synchronized (m_cache) {
			File i_config = new File(getFolder(), "transcoder.cfg");
			if (getFolder().exists()) {
				m_data_props = pFilePersistentProperties.open(i_config);
				// list() gives null on an I/O error, which is treated as an empty folder.
				for (String i_name : getFolder().list() != null ? getFolder().list() : new String[0]) {
					if (i_name.equals("transcoder.cfg")) 
						continue;
					startFolder(p_local, i_name);
				}
				for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
					pObjectCacheNode i_cnode = (pObjectCacheNode)i_node;
					pMediaTranscoder i_transcoder = (pMediaTranscoder)i_cnode.getValue();
					i_cnode.setLastHit(i_transcoder.getOutputFolder().lastModified());
				}
				traceSize();
				// Purge is only queued, so it runs after start() returns.
				if (p_purge_now)
					purge();
			} else {
				// On a first run the config file's folder is created. Errors are only printed and
				// opening still goes ahead.
				try {
					pUnix.createFileFolder(i_config);
				} catch (pIOException e1) {
					e1.printStackTrace();
				} catch (pFileNotFoundException e1) {
					e1.printStackTrace();
				}
				m_data_props = pFilePersistentProperties.open(i_config);
			}
		}
		m_flag_initialized = true;

		return;
	}

	/**
	 * If the main folder cannot be locked, the manager switches to a sibling folder named after
	 * the original plus a random UUID. It registers itself under that folder too and marks it for
	 * deletion at exit. A second lock failure is only printed.
	 */
	private void startMainFolder() {
		if (!getFolder().exists())
			getFolder().mkdirs();
		try {
			lockFolder(this); // Will fail is not possible
		} catch (Exception ex) {
			setFolder(new File(getFolder().getParent(), 
					(getFolder().getName()+pUUIDUtil.toString(UUID.randomUUID()))));
			m_cache_instances.put(getFolder(), this);
			m_flag_deleteOnExit = true;
			if (pStaticTraceImpl.isWarningEnabled()) 
				pStaticTraceImpl.warn(TRACE_PREFIX, "Creating new Transcoder Manager folder: ", getFolder().getAbsolutePath());
			if (!getFolder().exists())
				getFolder().mkdirs();
			try {
				lockFolder(this); // Will fail is not possible
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * Each subfolder is one earlier transcoder, named by its ID, and plain files are ignored. A
	 * folder that yields no transcoder, or throws, goes to purgeAtStartup. A transcoder whose
	 * input file is null, or missing in local mode, is deleted.
	 */
	private void startFolder(boolean p_local, String i_name) {
		File i_file = new File(getFolder(), i_name);
		if (!i_file.isDirectory())
			return;
		pMediaTranscoder i_transcoder = null;
		String i_curi;
		try {
			i_transcoder = pVideoTranscoder_HLS.getInstance(i_name, this, i_file, null, null); // Try to create a transcoder
			// "null" only reaches the traces; nothing is stored for a null transcoder.
			i_curi = i_transcoder!=null? i_transcoder.getURI().canonicalize() : "null";
			if (i_transcoder!=null) {
				m_cache.put(i_curi, i_transcoder);
				// Both directions are stored, and every removal drops both.
				m_data_props.setProperty(i_curi, i_name);
				m_data_props.setProperty(i_name, i_curi);
				addTranscoderSize(i_transcoder);
			} else {
				purgeAtStartup(i_file);
			}
			if (!(i_transcoder instanceof pDefaultMediaTranscoder))
				return;
			File i_input = ((pDefaultMediaTranscoder)i_transcoder).getInputFile();
			if (i_input==null) {
				if (pStaticTraceImpl.isInfoEnabled()) 
					pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder for ", i_curi, " : File is null...");
				delete(i_transcoder);
			} else if (p_local) {
				if (!i_input.exists()) {
					if (pStaticTraceImpl.isInfoEnabled()) 
						pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder for ", i_curi, " : File does not exists: ", i_input.getAbsolutePath(), "...");
					delete(i_transcoder);
				}
			}
		} catch (Exception ex) {
			// Cache folder will be purged
			if (pStaticTraceImpl.isErrorEnabled()) 
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to initialize video transcoder folder: ", i_file.getAbsolutePath(), ex);
			purgeAtStartup(i_file);
		}
	}

	private void addTranscoderSize(pMediaTranscoder i_transcoder) {
		double i_size = i_transcoder.size_2();
		synchronized (m_lock_size) {
			m_data_size += i_size;
		}
		return;
	}

	private void traceSize() {
		if (pStaticTraceImpl.isInfoEnabled()) 
			pStaticTraceImpl.info(TRACE_PREFIX, pFileUtil.toString((double)m_data_size));
		return;
	}

	/**
	 * @return The size (in bytes) used by active transcoding operation in this {@link pTranscoderManager}.
	 */
	public double size_2() {
		return m_data_size;
	}

	/**
	 * Create a new transcoder operation for passed local file and query parameters (usually <code>null</code>).
	 * @param p_file The file to transcode.
	 * @param p_params Query parameters (optional). 
	 * @return The transcoder object or <code>null</code> if transcoding is disabled on this {@link pTranscoderManager} or it is impossible to create for passed file and query parameters.
	 * @throws Exception If the transcoder cannot be searched for or created.
	 */
	public pMediaTranscoder getVideoTranscoder(File p_file, pQueryParameters p_params) throws Exception {
		return getVideoTranscoder(p_file, p_params, true);
	}
	
	/**
	 * Looks up by canonical URI. When p_create is true, a failed transcoder is replaced by a new
	 * one under the same key; when false, a missing or failed entry gives null. A "playid" query
	 * parameter locks the entry for that owner, keeping purge and clear from removing it.
	 */
	public pMediaTranscoder getVideoTranscoder(File p_file, pQueryParameters p_params, boolean p_create) throws Exception {
		if (!isEnabled()) 
			return null; // No transcoding available on this transcoder manager
		// First search if transcoder already exists for input file
		Object i_transcoder = null;
		pURIAndQueryParameters i_uri = pVideoTranscoder_HLS.createURI(this, p_file, p_params);
		String i_curi = i_uri.canonicalize();
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Searching video transcoder for ", i_curi);
		synchronized (m_cache) {
			i_transcoder = m_cache.get(i_curi);
			// A failed transcoder is never reused.
			if (i_transcoder instanceof pMediaTranscoder && !((pMediaTranscoder) i_transcoder).failed()) {
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info(TRACE_PREFIX, 
							"Reusing video transcoder for ", i_curi, 
							" from folder: ", ((pMediaTranscoder)i_transcoder).getOutputFolder().getAbsolutePath());
			} else if (p_create) {
				i_transcoder = createTranscoder(p_file, p_params, i_curi);
			} else
				return null;
			// Look if it is a lock operation
			if (p_params!=null) {
				String i_lock_owner = p_params.getQueryParameter("playid");
				if (i_lock_owner!=null) // Lock the transcoder
					m_cache.lock(i_curi, i_lock_owner);
			}
			return (pMediaTranscoder)i_transcoder;
		}
	}

	/**
	 * The ID is a random UUID. In local mode the folder name is built from the input file name,
	 * "-" and that ID, otherwise it is the ID alone. Nothing is cached when no transcoder can be
	 * created.
	 */
	private pMediaTranscoder createTranscoder(File p_file, pQueryParameters p_params, String i_curi)
			throws Exception {
		pMediaTranscoder i_transcoder = null;
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Creating new video transcoder for ", i_curi);
		String i_id = pUUIDUtil.toString(UUID.randomUUID());
		File i_output = new File(
				getFolder(), 
				m_local? 
						pFilenameUtil.getName(null, p_file, "-", i_id).toString() : 
							i_id);
		i_transcoder = pVideoTranscoder_HLS.getInstance(
				i_id, 
				this, 
				i_output, 
				p_file, 
				p_params);
		if (i_transcoder==null)
			return null; // Failed to create
		File i_folder = i_output.getParentFile();
		if (!i_folder.exists())
			i_folder.mkdirs(); // Folder creation
		m_cache.put(i_curi, i_transcoder);
		createProgressServer(); // Creates media server if not already done
		// The listener adds this transcoder's size once it stops or fails.
		i_transcoder.addChangeListener(m_listener_state);
		// Autosave is off around the two writes and back on after them, so the URI and ID entries
		// are stored as a pair.
		m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
		m_data_props.setProperty(i_curi, i_transcoder.getID());
		m_data_props.setProperty(i_transcoder.getID(), i_curi);
		m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
		return i_transcoder;
	}
	
	/**
	 * Inform this {@link pTranscoderManager} that a new play operation have started on passed {@link pMediaTranscoder}.
	 * @param i_transcoder The transcoder which has just started to play.
	 * @param p_play_id The play identifier of this play operation.
	 */
	public void playStarted(pMediaTranscoder i_transcoder, String p_play_id) {
		// The play ID is the lock owner; playEnded must pass the same ID to release it.
		if (i_transcoder==null)
			return;
		if (p_play_id==null)
			return;
		String i_curi = i_transcoder.getURI().canonicalize();
		synchronized (m_cache) {
			m_cache.lock(i_curi, p_play_id);
		}
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Play started for video transcoder for ", i_curi);
		return;
	}

	/**
	 * Inform this {@link pTranscoderManager} that a play operation have stopped on passed {@link pMediaTranscoder}.
	 * @param i_transcoder The transcoder which has just ended to play.
	 * @param p_play_id The play identifier of this play operation.
	 */
	public void playEnded(pMediaTranscoder i_transcoder, String p_play_id) {
		if (i_transcoder==null)
			return;
		if (p_play_id==null)
			return;
		String i_curi = i_transcoder.getURI().canonicalize();
		synchronized (m_cache) {
			m_cache.unlock(i_curi, p_play_id);
		}
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Play ended for video transcoder for ", i_curi);
		// Unlocking may make this entry removable, so a purge is queued.
		purge(); // The transcoder can now be removed
		return;
	}

	private pManagedThreadPoolExecutor m_executor_purge = 
			pFramework.getDefaultInstance().getDefaultExecutor();
	
	private Runnable m_runnable_purge = 
			new Runnable() {

		@Override
		public void run() {
			purgeImpl();
			return;
		}
	};

	public void purge() {
		// Queued on the shared default executor. Several requests may be pending, and each
		// rechecks the size under the m_cache lock.
		m_executor_purge.execute(m_runnable_purge); // Execute in another thread
		return;
	}
	
	private void purgeImpl() {
		if (!purgeIsEnabled())
			return; // Purge is disabled
		synchronized (m_cache) {
			long i_max_size_bytes = getConfigHandler().getLong(PROP_MAX_SIZE_BYTES);
			// Size-based purging runs only when the limit is positive and the tracked total
			// exceeds it, so a limit of 0 turns it off. With the default of 6 GiB the threshold is
			// 6442450944 bytes.
			if ((i_max_size_bytes>0)&&(m_data_size>i_max_size_bytes)) { // Trigger purge
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder folder (max: ", pFileUtil.toString(i_max_size_bytes), ") ...");
				m_cache.sort(); // Sort items accordingly to last hit
				double i_size = m_data_size;
				// First purge to remove or to release locks
				for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
					// delete() only queues the removal, and that task needs the m_cache lock held
					// here, so m_data_size does not drop while these loops run. Queued sizes are
					// subtracted from the local i_size instead.
					if (i_size<=i_max_size_bytes)
						break;
					pObjectCacheNode i_cnode = 
							((pObjectCacheNode)i_node);
					pMediaTranscoder i_transcoder = 
							((pMediaTranscoder)i_cnode.getValue());
					if ((i_cnode.getLockCount()>0))
						continue; // Locked transcoders cannot be removed
					// Check if transcoding failed
					if (i_transcoder instanceof pDefaultMediaTranscoder &&
							((pDefaultMediaTranscoder) i_transcoder).getState()!=pStateHandler.STATE.FAILED)
						continue; // Do not touch it
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder for ", i_transcoder.getURI().toString(), " : ", pString.toString(i_cnode.getLastHit()), " (Failed)");
							i_size -= i_transcoder.size_2();
							delete(i_transcoder); // Oldest and needed for removal
				}
				// Now purge again to quicken removal if more space still needed
				for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
					if (i_size<=i_max_size_bytes)
						break;
					pObjectCacheNode i_cnode = 
							((pObjectCacheNode)i_node);
					pMediaTranscoder i_transcoder = 
							((pMediaTranscoder)i_cnode.getValue());
					if ((i_cnode.getLockCount()>0))
						continue; // Locked transcoders cannot be removed
					// Check if transcoding is completed or stopped 
					if (i_transcoder instanceof pDefaultMediaTranscoder &&
							((pDefaultMediaTranscoder) i_transcoder).getState()!=pStateHandler.STATE.STOPPED &&
							((pDefaultMediaTranscoder) i_transcoder).getState()!=pStateHandler.STATE.COMPLETED)
						continue; // Do not touch it
					// The null check guards only the trace; delete still runs.
					if (i_transcoder.getURI()!=null)
						if (pStaticTraceImpl.isInfoEnabled())
							pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder for ", i_transcoder.getURI().toString(), " : ", pString.toString(i_cnode.getLastHit()), " (Success)");
					i_size -= i_transcoder.size_2();
					delete(i_transcoder); // Oldest and needed for removal
				}
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder folder (max: ", pFileUtil.toString(i_max_size_bytes), ") ... Done.");
			}
		}
		return;
	}
	
	/**
	 * Remove all transcoded operation. All files will be deleted.
	 */
	public void clear() {
		// Deletes every unlocked transcoder whatever its state, without stopping it. Deletions are
		// queued, so files may still exist on return. Every cached value must be a
		// pVideoTranscoder_HLS or the cast fails.
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Clearing video transcoder folder...");
		synchronized (m_cache) {
			m_cache.sort(); // Sort items accordingly to last hit
			for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
				pObjectCacheNode i_cnode = 
						((pObjectCacheNode)i_node);
				pVideoTranscoder_HLS i_transcoder = 
						((pVideoTranscoder_HLS)i_cnode.getValue());
				if ((i_cnode.getLockCount()>0))
					continue; // Locked transcoders cannot be removed
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info(TRACE_PREFIX, "Purging video transcoder for ", i_transcoder.getURI().toString(), " : ", pString.toString(i_cnode.getLastHit()));
				delete(i_transcoder); // Oldest and needed for removal
			}
		}
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Clearing video transcoder folder... Done.");
		return;
	}

	/**
	 * Remove a transcoded operation by its identifier.
	 * @param p_id The identifier to search for.
	 * @return <code>true</code> if a transcoded operation was found.
	 */
	public boolean removeByID(String p_id) {
		// Not synchronized on m_cache. Only the first transcoder with a matching ID is handled.
		// Its files are deleted only if stop() succeeded, yet true is returned either way.
		for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
			pObjectCacheNode i_cnode = 
					((pObjectCacheNode)i_node);
			pMediaTranscoder i_transcoder = 
					((pMediaTranscoder)i_cnode.getValue());
			if (!pString.equals(i_transcoder.getID(), p_id))
				continue;
			if (stop(i_transcoder)) 
				delete(i_transcoder);
			return true;
		}
		return false;
	}
	
	/**
	 * Remove all transcoded operation.
	 * @return Always <code>true</code>.
	 */
	public boolean removeAll() {
		// Stops every transcoder and deletes only those that actually stopped; lock counts are not
		// checked.
		for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
			pObjectCacheNode i_cnode = 
					((pObjectCacheNode)i_node);
			pMediaTranscoder i_transcoder = 
					((pMediaTranscoder)i_cnode.getValue());
			if (stop(i_transcoder)) 
				delete(i_transcoder);
		}
		return true;
	}
	
	/**
	 * Any exception during the stop counts as not stopped.
	 */
	private boolean stop(pMediaTranscoder i_transcoder) {
		try {
			String i_uri = i_transcoder.getURI().toString();
			boolean i_info = pStaticTraceImpl.isInfoEnabled();
			if (i_info)
				pStaticTraceImpl.info(TRACE_PREFIX, "Stopping video transcoder for ", i_uri, "...");
			if (i_transcoder.stop()) {
				if (i_info)
					pStaticTraceImpl.info(TRACE_PREFIX, "Stopping video transcoder for ", i_uri, "... Done.");
				return true;
			}
			if (i_info)
				pStaticTraceImpl.info(TRACE_PREFIX, "Stopping video transcoder for ", i_uri, "... Not stopped...");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs on the executor, not the caller's thread. The size is read before the files go. Then
	 * the cache entry, the size and both mapping entries are removed under the m_cache lock. If
	 * deletion throws, it is only traced and the entry stays cached.
	 */
	private void delete(final pMediaTranscoder i_transcoder) {
		m_executor_purge.execute(new Runnable() {

			@Override
			public void run() {
				String i_path = i_transcoder.getOutputFolder().getAbsolutePath();
				boolean i_info = pStaticTraceImpl.isInfoEnabled();
				if (i_info)
					pStaticTraceImpl.info(TRACE_PREFIX, "Deleting video transcoder folder: ", i_path, "...");
				try {
					double i_size = i_transcoder.size_2();
					i_transcoder.delete();
					synchronized (pTranscoderManager.this.m_cache) {
						pTranscoderManager.this.m_cache.remove(i_transcoder.getURI().canonicalize()); // Internal cache
						synchronized (pTranscoderManager.this.m_lock_size) {
						pTranscoderManager.this.m_data_size-=i_size;
						// Clamped so the total never goes negative.
						if (pTranscoderManager.this.m_data_size<0)
							// Somewhere, an error occurs
							pTranscoderManager.this.m_data_size=0;
						}
						traceSize();
						String i_uri = pTranscoderManager.this.m_data_props.getProperty(i_transcoder.getID());
						if (i_uri!=null)
							pTranscoderManager.this.m_data_props.remove(i_uri);
						pTranscoderManager.this.m_data_props.remove(i_transcoder.getID());
					}
					if (i_info)
						pStaticTraceImpl.info(TRACE_PREFIX, "Deleting video transcoder folder: ", i_path, "... Done.");
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) 
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete video transcoder folder: ", i_path, ex);;
				}
			}
		});
		return;
	}

	/**
	 * @return the file to be used to run FFMPEG on current platform.
	 */
	public File getFFmpeg() {
		// In plugin mode the plugin is searched on every call and may be null when not found.
		// Otherwise the configured path is used as given.
		if (getConfigHandler().getBoolean(PROP_FFMPEG_EXE_PLUGIN))
			return 
					pDesktop.findPluginExecutable(FFMPEG_EXE_DEFAULT_NAME);
		else
			return 
					new File(getConfigHandler().getString(PROP_FFMPEG_EXE_FILE));
	}
	
	/**
	 * Execute FFMPEG to transcode a media file. 
	 * @param p_args FFMPEG command arguments.
	 * @param p_options See {@link pDesktop#exec(boolean, String, File, String, List, Map)}
	 * @return An object containing file output location or <code>null</code> if operation failed.
	 * @throws Throwable If transcoding operation fails.
	 */
	public pExternalProcessResult execFFMpeg(List<String> p_args, Map<String, Object> p_options) throws Throwable {
		// FFMPEG_EXE_DEFAULT_FILE was resolved once at class load; the configured path is read on
		// each call.
		return pDesktop.exec(
				getConfigHandler().getBoolean(PROP_FFMPEG_EXE_PLUGIN), 
				FFMPEG_EXE_DEFAULT_NAME, 
				FFMPEG_EXE_DEFAULT_FILE, 
				getConfigHandler().getString(PROP_FFMPEG_EXE_FILE), 
				p_args, 
				p_options);
	}

	/**
	 * Execute FFMPEG to transcode a media file. 
	 * @param p_args FFMPEG command arguments.
	 * @param p_options See {@link pDesktop#exec(boolean, String, File, String, List, Map)}
	 * @return An object containing file output location or <code>null</code> if operation failed.
	 * @throws Throwable If transcoding operation fails.
	 */
	public pExternalProcessResult execFFMpeg(String[] p_args, Map<String, Object> p_options) throws Throwable {
		return pDesktop.exec(
				getConfigHandler().getBoolean(PROP_FFMPEG_EXE_PLUGIN), 
				FFMPEG_EXE_DEFAULT_NAME, 
				FFMPEG_EXE_DEFAULT_FILE, 
				getConfigHandler().getString(PROP_FFMPEG_EXE_FILE), 
				p_args, 
				p_options);
	}

	/**
	 * Enable/disable purging for this {@link pTranscoderManager}.
	 * @param p_set If <code>true</code>, purging is enabled.
	 */
	public void setPurgeEnabled(boolean p_set) {
		m_flag_purge = p_set;
	}

	/**
	 * @return <code>true</code> if purging is enabled.
	 */
	public boolean purgeIsEnabled() {
		return m_flag_purge;
	}

	@Override
	public String toJSONString() {
		pJSONObjectBuilder i_result = new pJSONObjectBuilder();
		append(i_result);
		return i_result.toJSONString();
	}

	@Override
	public void append(pJSONObjectBuilder p_builder) {
		p_builder.addMember("bytes", Double.valueOf(m_data_size));
		p_builder.addMember("max_bytes", getConfigHandler().getLong(PROP_MAX_SIZE_BYTES));
		p_builder.addArray("transcoders");
		synchronized (m_cache) {
			for (Object i_node : m_cache.getCacheNodes().getObjectList()) {
				if (!(i_node instanceof pObjectCacheNode))
					continue;
				p_builder.addArrayObject();
				((pHasJSONString)((pObjectCacheNode)i_node).getValue()).append(p_builder);
				p_builder.closeObject();
			}
		}
		p_builder.closeArray();
		return;
	}
	
	public static pTranscoderManager getDefaultInstance() {
		return 
				getDefaultInstance(FOLDER_DEFAULT, true, false);
	}

	/**
	 * One manager exists per folder key, and start() runs only when the instance is first created,
	 * so flags passed on later calls are ignored. For FOLDER_DEFAULT, purging at start is forced
	 * on and local naming forced off, whatever the arguments.
	 */
	public static pTranscoderManager getDefaultInstance(File p_folder, boolean p_purge_now, boolean p_local) {
		Object i_result = null;
		boolean i_new = false;
		synchronized (m_cache_instances) {
			i_result = m_cache_instances.get(p_folder);
			if (!(i_result instanceof pTranscoderManager)) {
				m_cache_instances.put(p_folder, 
						i_result = new pTranscoderManager(p_folder));
				i_new = true;
			}
			if (i_new)
				((pTranscoderManager)i_result).start(
						p_folder.equals(pTranscoderManager.FOLDER_DEFAULT) ? true : p_purge_now, 
								p_folder.equals(pTranscoderManager.FOLDER_DEFAULT) ? false : p_local);
		}
		return (pTranscoderManager)i_result;
	}

	/**
	 * Take a screen shot of a video/audio fragment using configured ffmpeg.
	 * @param p_infile The media file. 
	 * @param p_time_ms The wanted screen shot time code in milliseconds (<code>-1</code> for default).
	 * @param p_outfile The output image to create.
	 * @param p_duration The duration of media file.
	 * @param p_fragment The fragment position, if any, used to compute the default time code.
	 */
	public static void screenshot(File p_infile, long p_time_ms, File p_outfile, pDuration p_duration, Object p_fragment)  {
		// Picks the time code. With a fragment, a negative time takes its midpoint: start 10000
		// and end 20000 give 15000 ms, while a non-negative time is kept. Without a fragment, a
		// time outside [0, duration) becomes 5% of the duration: 120000 ms gives 1200*5 = 6000 ms.
		// The division truncates first, so 1999 ms gives 95 ms.
		if (p_fragment instanceof pFragmentPosition) { // Override user value
			if (p_time_ms<0) {
				p_time_ms = ((pFragmentPosition)p_fragment).getStartPosition();
				p_time_ms += (((pFragmentPosition)p_fragment).getEndPosition()-((pFragmentPosition)p_fragment).getStartPosition()) / 2;
			}
		} else if (p_duration!=null) {
			if (0>p_time_ms || 
					p_time_ms>=p_duration.getMilliseconds())
				p_time_ms = (p_duration.getMilliseconds() / 100) * 5; // 5%
		}
		String i_out, i_in;
		i_in = p_infile.getAbsolutePath();
		i_out = p_outfile.getAbsolutePath();
		// "-ss" before "-i" seeks in the input, and the time is truncated to whole seconds, so
		// 6500 ms becomes 6 s. "-vframes 1" writes one frame and "-y" overwrites an existing
		// output.
		String[] p_args = {
				"-y", 
				"-ss", pDuration.toClockString(
						Math.max(0, 
								p_time_ms)/1000).toString(), 
								"-i", i_in,
								"-vframes", "1",
								"-q:v", "2",
								i_out
		};
		try {
			pUnix.createFileFolder(p_outfile);
			getDefaultInstance().execFFMpeg(p_args, DESKTOP_SCREENSHOT_OPTIONS);
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) 
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to take media screenshot: ", i_in, " into: ", i_out, ex);;
		}
		return;
	}

	/**
	 * Convert a media file to another media file.
	 * @param p_infile The input media file. 
	 * @param p_outfile The output media file to create.
	 */
	public static void convert(File p_infile, File p_outfile)  {
		// Same input and output is skipped, since ffmpeg would write over its own input.
		if (p_infile.equals(p_outfile))
			return;
		String i_out, i_in;
		i_in = p_infile.getAbsolutePath();
		i_out = p_outfile.getAbsolutePath();
		String[] p_args = {
				"-y",
				"-i", i_in,
				i_out
		};
		try {
			pUnix.createFileFolder(p_outfile);
			getDefaultInstance().execFFMpeg(p_args, DESKTOP_SCREENSHOT_OPTIONS);
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) 
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to convert file: ", i_in, " into: ", i_out, ex);;
		}
		return;
	}

	/**
	 * Delete a file or an existing folder.
	 * @param p_file The file/folder to delete.
	 * @param p_trace If <code>true</code> trace actions.
	 * @return The result of removal operation. It is <code>true</code> if operation succeeded. 
	 */
	public static boolean delete(File p_file, boolean p_trace) {
		// A missing file returns false, as a failure. Folder contents are deleted first,
		// recursively and untraced. The first child that cannot be deleted stops the walk and
		// leaves the rest in place.
		if (!p_file.exists()) { // Nothing to delete
			return false;
		}
		boolean i_folder = p_file.isDirectory();
		String i_in = null;
		if (i_folder) {
			if (p_trace) {
				if (i_in==null)
					i_in = p_file.getAbsolutePath();
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info(TRACE_PREFIX, "Deleting transcoder folder: ", i_in, "...");
			} else {
				if (i_in==null)
					i_in = p_file.getAbsolutePath();
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug(TRACE_PREFIX, "Deleting transcoder folder: ", i_in, "...");
			}
			for (String i_file : p_file.list()!=null?p_file.list():new String[0]) {
				if (!delete(new File(p_file, i_file), false)) 
					// Something wrong occurred, file could not be deleted
					return false;
			}
		}
		try {
			boolean i_result = 
					tv.selridor.ptools.util.pFileUtil.delete(
							p_file, false, false);
			if (i_result && p_trace) {
				if (i_in==null)
					i_in = p_file.getAbsolutePath();
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info(TRACE_PREFIX, "Deleting transcoder ", i_folder?"folder":"file", ": ", i_in, "... Done.");
			} else {
				if (i_in==null)
					i_in = p_file.getAbsolutePath();
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug(TRACE_PREFIX, "Deleting transcoder ", i_folder?"folder":"file", ": ", i_in, "... Done.");
			}
			return i_result;
		} catch (Throwable ex) {
			if (i_in==null)
				i_in = p_file.getAbsolutePath();
			if (pStaticTraceImpl.isErrorEnabled()) 
				pStaticTraceImpl.error(TRACE_PREFIX, "Deleting transcoder ", i_folder?"folder":"file", " failed: ", i_in, ex);;
			return false;
		}
	}

	static {
		// This block runs after the static fields above, so m_cache_instances is null until here.
		// Instances are never dropped as obsolete, so the shutdown hook sees every manager. It
		// deletes only folders marked deleteOnExit, closing the lock first and ignoring errors.
		m_cache_instances = new pObjectCache(pURLFileCache.class.getName(), "Transcoder Manager(s)");
		m_cache_instances.setRemoveObsoleteObjects(false);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (pStaticTraceImpl.isDebugEnabled()) 
					pStaticTraceImpl.debug(TRACE_PREFIX, "Deleting temporary Transcoder Manager(s)...");
				for (Object i_key : m_cache_instances.getObjectList()) {
					Object i_obj = m_cache_instances.get(i_key);
					if (i_obj instanceof pTranscoderManager) {
						pTranscoderManager i_cache = (pTranscoderManager)i_obj;
						if (((pTranscoderManager)i_obj).m_flag_deleteOnExit) {
							if (pStaticTraceImpl.isDebugEnabled()) 
								pStaticTraceImpl.debug(TRACE_PREFIX, 
										"Deleting Transcoder Manager folder: ", i_cache.getFolder().getAbsolutePath(), "...");
							try {
								i_cache.closeFolderLock();
								pUnix.delete(i_cache.getFolder());
							} catch (Throwable e) {
								;
							}
							if (pStaticTraceImpl.isDebugEnabled()) 
								pStaticTraceImpl.debug(TRACE_PREFIX, 
										"Deleting Transcoder Manager folder: ", i_cache.getFolder().getAbsolutePath(), "... Done.");
						}
					}
				}
				if (pStaticTraceImpl.isDebugEnabled()) 
					pStaticTraceImpl.debug(TRACE_PREFIX, "Deleting temporary Transcoder Manager(s)... Done.");
			}});
	}
	
	@Override
	public String toString() {
		return "Transcoder Manager: ".concat(getFolderAbsolutePath());
	}

	/**
	 * @return A static instance of {@link pTranscoderManager} which contains media files which will be kept forever (not automatically purged).
	 */
	public static pTranscoderManager getStaticDefaultTranscoder() {
		// Purge is not run at start, and it is switched off again on every call.
		pTranscoderManager i_mgr = getDefaultInstance(FOLDER_STATIC, false, false);
		i_mgr.setPurgeEnabled(false); // Disable purge on static transcoder
		return i_mgr;
	}
}
