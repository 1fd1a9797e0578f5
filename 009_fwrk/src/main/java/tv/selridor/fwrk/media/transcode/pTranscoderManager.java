/*
 * Keeps one manager per folder, each holding an on-disk cache of HLS video transcoders plus
 * helpers for running ffmpeg. getDefaultInstance creates or reuses the manager for a folder and
 * calls start once; start locks the folder, reloads each transcoder subfolder into the in-memory
 * cache and records URI-to-id pairs in transcoder.cfg. getVideoTranscoder returns a transcoder
 * keyed by source URI and locks its entry; playEnded unlocks it and schedules a purge on a single
 * background thread. The purge removes unlocked entries, failed ones first and then stopped or
 * completed ones, until the tracked byte total is back under the configured maximum. The total is
 * kept under its own lock and changes when a transcoder ends or is removed.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.net.pURLFileCache;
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
import tv.selridor.ptools.pStateHandler.STATE;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectCache.pObjectCacheNode;

import static tv.selridor.ptools.trace.pStaticTraceImpl.debug;
import static tv.selridor.ptools.trace.pStaticTraceImpl.error;
import static tv.selridor.ptools.trace.pStaticTraceImpl.info;
import static tv.selridor.ptools.trace.pStaticTraceImpl.isDebugEnabled;
import static tv.selridor.ptools.trace.pStaticTraceImpl.isErrorEnabled;
import static tv.selridor.ptools.trace.pStaticTraceImpl.isInfoEnabled;
import static tv.selridor.ptools.trace.pStaticTraceImpl.isWarningEnabled;
import static tv.selridor.ptools.trace.pStaticTraceImpl.warn;

public class pTranscoderManager extends pFrameworkObject_Folder implements pString.pHasJSONString {
	public static final String												TRACE_PREFIX						= "TranscoderManager";

	/**
	 * Cache ceiling in bytes, by default 6 * 1024^3 = 6442450944 bytes. purgeImpl only acts when
	 * the value is above 0, so 0 turns size-based purging off.
	 */
	public static final pConfigLongProperty									PROP_MAX_SIZE_BYTES					= new pConfigLongProperty(
																																"cache.(${ID}).size.max.bytes",
																																6L * 1024L * 1024L * 1024L, 0L, Long.MAX_VALUE,
																																true, true, true, false, true);
	/**
	 * Read by purgeAtStartup; with the default true, subfolders that cannot be reloaded at startup
	 * are deleted rather than left on disk.
	 */
	public static final pConfigBooleanProperty								PROP_PURGE_FAILED_ATSTARTUP			= new pConfigBooleanProperty(
																																"cache.(${ID}).purge.failed.at.startup",
																																		true,
																																true, true, true, false, false);

	/**
	 * When true, getFFmpeg looks the executable up by its default name as a plugin; when false it
	 * uses the path in PROP_FFMPEG_EXE_FILE. The flag is also passed to pDesktop.exec.
	 */
	public static final pConfigBooleanProperty								PROP_FFMPEG_EXE_PLUGIN				= new pConfigBooleanProperty(
																																"ffmpeg.exe.plugin", true, true, true, true, true);

	/**
	 * On Windows this is a relative path to ffmpeg.exe inside a plugin folder; on other systems it
	 * is the bare executable name.
	 */
	private static final String												FFMPEG_EXE_DEFAULT_NAME				= pRuntime.isWindows()
																																? "ffmpeg-3.4.2-win64-static\\bin\\ffmpeg.exe"
																																: "ffmpeg";
	/**
	 * Resolved once when the class loads and may be null, which is why the default of
	 * PROP_FFMPEG_EXE_FILE checks it.
	 */
	private static File														FFMPEG_EXE_DEFAULT_FILE				= pDesktop.findPluginExecutable(
																																FFMPEG_EXE_DEFAULT_NAME);
	/**
	 * On Windows the default is the absolute path of the plugin executable found above, or the
	 * relative default name if none was found; elsewhere it is the bare name.
	 */
	public static final pConfigProperty										PROP_FFMPEG_EXE_FILE				= new pConfigProperty(
																																"ffmpeg.exe.file",
																																pRuntime.isWindows()
																																		? FFMPEG_EXE_DEFAULT_FILE != null
																																				? FFMPEG_EXE_DEFAULT_FILE
																																						.getAbsolutePath()
																																				: FFMPEG_EXE_DEFAULT_NAME
																																		: FFMPEG_EXE_DEFAULT_NAME,
																																true, true, true, true);
	public static final pConfigBooleanProperty								PROP_FFMPEG_EXE_CMDC				= new pConfigBooleanProperty(
																																"ffmpeg.exe.cmdc", false, true, true, true, true);

	/**
	 * Set only when start has to fall back to a unique folder; the shutdown hook deletes the
	 * folders of managers that have it set.
	 */
	private boolean															_flag_deleteOnExit					= false;
	/**
	 * The default manager's folder, named after this class inside the config folder;
	 * getDefaultInstance always purges at start for this folder.
	 */
	public static File														FOLDER_DEFAULT						= new File(
																																pConfigUtil.getConfFolder(),
																																pTranscoderManager.class.getName());
	public static File														FOLDER_STATIC						= new File(
																																pConfigUtil.getConfFolder(),
																																pTranscoderManager.class.getName() + "-static");
	/**
	 * Maps each transcoder's URI to the transcoder. Its monitor also guards _data_props and every
	 * scan or change of the entries, and a lock on an entry keeps it from being purged or cleared.
	 */
	private pObjectCache													_cache								= new pObjectCache(
																																pTranscoderManager.class.getName(),
																																"Transcoded Videos");
	/**
	 * Handed to each ffmpeg-based transcoder for progress reporting; stays null if the server
	 * cannot be constructed.
	 */
	private pHTTPServer														_data_server;
	/**
	 * Stored in transcoder.cfg as a two-way map: canonical URI to folder id, and folder id to
	 * canonical URI. remove and purgeAtStartup delete both entries of a pair.
	 */
	private pFilePersistentProperties										_data_props;
	/**
	 * Running byte total. It grows when a transcoder is reloaded at startup or reaches a final
	 * state, and shrinks, never below 0, when one is removed. A running transcoder is not counted
	 * until it ends.
	 */
	private double															_data_size							= 0;
	private final Object													_lock_size							= new Object();
	/**
	 * When false, purgeImpl returns at once; clear, removeByID and removeAll still delete.
	 */
	private boolean															_flag_purge							= true;

	/**
	 * Added to each newly created transcoder. On its first STOPPED, COMPLETED or FAILED event it
	 * adds the transcoder's size and then removes itself, so a transcoder's size is added by this
	 * listener only once.
	 */
	private ChangeListener													_listener_state						= new ChangeListener() {
																																@Override
																																public void stateChanged(
																																		ChangeEvent e) {
																																	if (e.getSource() instanceof pVideoTranscoder_HLS) {
																																		pVideoTranscoder_HLS i_transcoder = (pVideoTranscoder_HLS) e
																																				.getSource();
																																		switch (i_transcoder
																																				.getState()) {
																																		case STOPPED:
																																		case COMPLETED:
																																		case FAILED: {
																																			addTranscoderSize(
																																					i_transcoder);
																																			traceSize();
																																			i_transcoder
																																					.removeChangeListener(
																																							_listener_state);
																																		}
																																			;
																																			break;
																																		default:
																																			break;
																																		}
																																	}
																																}
																															};
	/**
	 * Makes the body of start run only once per instance.
	 */
	private boolean															_flag_initialized					= false;
	/**
	 * Options for the screenshot ffmpeg call, filled in the static block below.
	 */
	public static final HashMap<String, Object>								DESKTOP_SCREENSHOT_OPTIONS			= new HashMap<String, Object>(
																																4);

	/**
	 * Private, so instances are only made by getDefaultInstance, which registers them per folder.
	 */
	private pTranscoderManager(File p_folder) {
		super(p_folder);
	}

	/**
	 * Deletes a subfolder that failed to reload, then drops its id-to-URI entry and the matching
	 * URI-to-id entry. With the property false the folder stays on disk but is not cached.
	 */
	private void purgeAtStartup(File i_file) {
		if (getConfigHandler().getBoolean(PROP_PURGE_FAILED_ATSTARTUP)) {
			try {
				delete(i_file, true);
				String i_uri = _data_props.getProperty(i_file.getName());
				if (i_uri != null)
					_data_props.remove(i_uri);
				_data_props.remove(i_file.getName());
			} catch (Throwable ex) {
				if (isErrorEnabled()) {
					error(TRACE_PREFIX, "Failed to delete video transcoder folder: ", i_file.getAbsolutePath(), ex);
				}
			}
		}
	}

	/**
	 * Failures are only logged as a warning, so the manager still starts without a usable progress
	 * server.
	 */
	private void createProgressServer() {
		try {
			_data_server = new pHTTPServer(getConfigHandler());
			_data_server.setDaemon(true);
			_data_server.init();
			_data_server.start();
		} catch (Throwable ex) {
			if (isWarningEnabled()) {
				warn(TRACE_PREFIX, "Failed to start HTTP progress server", ex.getMessage());
			}
		}
	}

	/**
	 * Order matters: the folder must exist before it is locked, and the progress server must exist
	 * before transcoders are handed out. Only the reload step runs under the _cache monitor.
	 */
	private synchronized void start(boolean p_purge_now) {
		if (!_flag_initialized) {
			if (!this.getFolder().exists()) {
				this.getFolder().mkdirs();
			}
			try {
				this.lockFolder(this);
			} catch (Exception ex) {
				// Folder already locked: fall back to a unique folder that is deleted on exit
				this.setFolder(new File(this.getFolder().getParentFile(),
						this.getFolder().getName() + UUID.randomUUID().toString()));
				// Also registers the manager under the new folder, so the shutdown hook, which
				// walks this instance cache, finds it and deletes that folder at exit.
				m_cache_instances.put(this.getFolder(), this);
				_flag_deleteOnExit = true;
				if (isWarningEnabled()) {
					warn(TRACE_PREFIX, "Creating new Transcoder Manager folder: ", this.getFolder().getAbsolutePath());
				}
				if (!this.getFolder().exists()) {
					this.getFolder().mkdirs();
				}
				try {
					this.lockFolder(this);
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}

			pObjectCache.getDefaultInstance().put(this.getClass(), _cache);

			this.createProgressServer();

			synchronized (_cache) {
				// transcoder.cfg is a plain file, so the subfolder scan below skips it.
				File i_config = new File(this.getFolder(), "transcoder.cfg");
				if (this.getFolder().exists()) {
					_data_props = pFilePersistentProperties.open(i_config);
					File[] i_files = this.getFolder().listFiles();
					if (i_files != null) {
						// Each subfolder is named by a transcoder id, the UUID chosen in
						// getVideoTranscoder; passing no input file and no parameters makes
						// getInstance load the transcoder from its folder.
						for (File i_file : i_files) {
							if (i_file.isDirectory()) {
								pMediaTranscoder i_transcoder = null;
								try {
									i_transcoder = pVideoTranscoder_HLS.getInstance(i_file.getName(), this, i_file,
											null, null);
									// A null result or an exception counts as a broken folder and
									// goes to purgeAtStartup.
									if (i_transcoder != null) {
										_cache.put(i_transcoder.getURI(), i_transcoder);
										// Rewrites both directions of the mapping from the
										// reloaded transcoder, so a stale or missing
										// transcoder.cfg is repaired.
										_data_props.setProperty(i_transcoder.getURI().canonicalize(), i_file.getName());
										_data_props.setProperty(i_file.getName(), i_transcoder.getURI().canonicalize());
										this.addTranscoderSize(i_transcoder);
									} else {
										this.purgeAtStartup(i_file);
									}
								} catch (Exception ex) {
									if (isErrorEnabled()) {
										error(TRACE_PREFIX, "Failed to initialize video transcoder folder: ",
												i_file.getAbsolutePath(), ex);
									}
									this.purgeAtStartup(i_file);
								}
							}
						}
					}

					// Sets each node's last hit to its output folder's modification time, so it
					// reflects when output was last written rather than when it was reloaded.
					for (Object i_node : _cache.getCacheNodes().getObjectList()) {
						pObjectCacheNode i_cnode = (pObjectCacheNode) i_node;
						pMediaTranscoder i_transcoder = (pMediaTranscoder) i_cnode.getValue();
						i_cnode.setLastHit(i_transcoder.getOutputFolder().lastModified());
					}

					this.traceSize();

					if (p_purge_now) {
						this.purge();
					}
				} else {
					try {
						pUnix.createFileFolder(i_config);
					} catch (pIOException e) {
						e.printStackTrace();
					} catch (pFileNotFoundException e) {
						e.printStackTrace();
					}
					_data_props = pFilePersistentProperties.open(i_config);
				}
			}
			_flag_initialized = true;
		}
	}

	private void addTranscoderSize(pMediaTranscoder i_transcoder) {
		// The listener calls this while the transcoder's state lock is held, and purge holds
		// _cache while it reads transcoder states, so the total has a lock of its own.
		double i_size = i_transcoder.size();
		synchronized (_lock_size) {
			_data_size += i_size;
		}
	}

	private void traceSize() {
		if (isInfoEnabled()) {
			info(TRACE_PREFIX, pFileUtil.toString(_data_size));
		}
	}

	/**
	 * Returns the tracked running total, not a fresh measurement of the folder on disk.
	 */
	public double size() {
		return _data_size;
	}

	public pMediaTranscoder getVideoTranscoder(File p_file, pQueryParameters p_params) throws Exception {
		return this.getVideoTranscoder(p_file, p_params, true);
	}

	/**
	 * Returns null when the manager is disabled, when p_create is false and no healthy transcoder
	 * is cached, or when getInstance returns null. A cached transcoder that failed is removed, and
	 * its folder deleted, before a new one is created in a fresh UUID folder.
	 */
	public pMediaTranscoder getVideoTranscoder(File p_file, pQueryParameters p_params, boolean p_create)
			throws Exception {
		if (!this.isEnabled()) {
			return null;
		}
		synchronized (_cache) {
			pURIAndQueryParameters	i_uri	= pVideoTranscoder_HLS.createURI(this, p_file, p_params);
			String					i_curi	= i_uri.canonicalize();
			if (isInfoEnabled()) {
				info(TRACE_PREFIX, "Searching video transcoder for ", i_curi);
			}
			Object i_result = _cache.get(i_uri);
			if (i_result instanceof pMediaTranscoder && !(((pMediaTranscoder) i_result).failed())) {
				if (isInfoEnabled()) {
					info(TRACE_PREFIX, "Reusing video transcoder for ", i_curi);
				}
			} else {
				if (!p_create) {
					return null;
				}
				pMediaTranscoder i_transcoder = (pMediaTranscoder) i_result;
				if (i_transcoder != null) {
					this.remove(i_transcoder);
				}
				if (isInfoEnabled()) {
					info(TRACE_PREFIX, "Creating new video transcoder for ", i_curi);
				}
				String i_id = UUID.randomUUID().toString();

				File i_output = new File(this.getFolder(), i_id);
				i_result = i_transcoder = pVideoTranscoder_HLS.getInstance(i_id, this, i_output, p_file, p_params);
				if (i_transcoder == null) {
					return null;
				}
				// This is the manager folder itself; if it vanished it is recreated and
				// transcoder.cfg is reopened inside it.
				File i_folder = i_output.getParentFile();
				if (!i_folder.exists()) {
					i_folder.mkdirs();
					_data_props = pFilePersistentProperties.open(new File(i_folder, "transcoder.cfg"));
				}
				_cache.put(i_transcoder.getURI(), i_result);
				i_transcoder.addChangeListener(_listener_state);
				if (i_transcoder instanceof pAbstractFFMPEGTranscoder) {
					((pAbstractFFMPEGTranscoder) i_result).setProgressHTTPServer(_data_server);
				}
				// Autosave is off while the two entries of the pair are written and comes back on
				// once both are set.
				_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
				_data_props.setProperty(i_transcoder.getURI().canonicalize(), i_transcoder.getID());
				_data_props.setProperty(i_transcoder.getID(), i_transcoder.getURI().canonicalize());
				_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
			}
			// Reused and new transcoders alike get one lock per call; each should be matched by a
			// playEnded call, or purge and clear will skip the entry for good.
			_cache.lock(((pMediaTranscoder) i_result).getURI(), this);

			return (pMediaTranscoder) i_result;
		}
	}

	/**
	 * A null transcoder is ignored. The purge is requested after the _cache monitor is released,
	 * because it runs on another thread that takes the same monitor.
	 */
	public void playEnded(pMediaTranscoder i_transcoder) {
		if (i_transcoder == null) {
			return;
		}
		synchronized (_cache) {
			_cache.unlock(i_transcoder.getURI(), this);
			if (isInfoEnabled()) {
				info(TRACE_PREFIX, "Play ended for video transcoder for ", i_transcoder.getURI().toString());
			}
		}
		purge();
	}

	/**
	 * No core threads and at most one thread, which ends after 10 s idle, so purges never run
	 * concurrently with each other.
	 */
	private pManagedThreadPoolExecutor	_executor_purge	= new pManagedThreadPoolExecutor(0, 1, 10000L,
			TimeUnit.MILLISECONDS);
	private Runnable					_runnable_purge	= new Runnable() {
															@Override
															public void run() {
																purgeImpl();
															}
														};

	static {
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDOUT.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
	}

	/**
	 * Returns at once; the work runs in purgeImpl on the executor thread.
	 */
	public void purge() {
		_executor_purge.execute(_runnable_purge);
	}

	/**
	 * Example: with a 6 GiB limit and 7 GiB tracked, unlocked failed transcoders are removed in
	 * cache order until the total is at most 6 GiB, then stopped or completed ones. Transcoders
	 * that are not pDefaultMediaTranscoder have no state check and can go in either pass, and
	 * locked entries are never removed.
	 */
	private void purgeImpl() {
		if (!purgeIsEnabled()) {
			return;
		}

		synchronized (_cache) {
			long i_max_size_bytes = this.getConfigHandler().getLong(PROP_MAX_SIZE_BYTES);
			if (i_max_size_bytes > 0 && _data_size > i_max_size_bytes) {
				if (isInfoEnabled()) {
					info(TRACE_PREFIX, "Purging video transcoder folder (max: ", pFileUtil.toString(i_max_size_bytes),
							") ...");
				}
				_cache.sort();

				// First pass: unlocked failed transcoders
				for (Object i_node : _cache.getCacheNodes().getObjectList()) {
					if (_data_size <= i_max_size_bytes)
						break;
					pObjectCacheNode i_cnode = (pObjectCacheNode) i_node;
					pMediaTranscoder i_transcoder = (pMediaTranscoder) i_cnode.getValue();
					if (i_cnode.getLockCount() > 0)
						continue;
					if (i_transcoder instanceof pDefaultMediaTranscoder) {
						if (((pDefaultMediaTranscoder) i_transcoder).getState() != STATE.FAILED)
							continue;
					}
					if (isInfoEnabled()) {
						info(TRACE_PREFIX, "Purging video transcoder for ", i_transcoder.getURI().toString(), " : ",
								pString.toString(i_cnode.getLastHit()), " (Failed)");
					}
					this.remove(i_transcoder);
				}

				// Second pass: unlocked stopped or completed transcoders
				for (Object i_node : _cache.getCacheNodes().getObjectList()) {
					if (_data_size <= i_max_size_bytes)
						break;
					pObjectCacheNode i_cnode = (pObjectCacheNode) i_node;
					pMediaTranscoder i_transcoder = (pMediaTranscoder) i_cnode.getValue();
					if (i_cnode.getLockCount() > 0)
						continue;
					if (i_transcoder instanceof pDefaultMediaTranscoder) {
						if (((pDefaultMediaTranscoder) i_transcoder).getState() != STATE.STOPPED &&
								((pDefaultMediaTranscoder) i_transcoder).getState() != STATE.COMPLETED)
							continue;
					}
					if (isInfoEnabled()) {
						info(TRACE_PREFIX, "Purging video transcoder for ", i_transcoder.getURI().toString(), " : ",
								pString.toString(i_cnode.getLastHit()), " (Success)");
					}
					this.remove(i_transcoder);
				}
				if (isInfoEnabled()) {
					info(TRACE_PREFIX, "Purging video transcoder folder (max: ", pFileUtil.toString(i_max_size_bytes),
							") ... Done.");
				}
			}
		}
	}

	/**
	 * Removes every unlocked transcoder whatever the size limit or purge flag, without stopping it
	 * first. Every cached value is cast to pVideoTranscoder_HLS.
	 */
	public void clear() {
		synchronized (_cache) {
			if (isInfoEnabled()) {
				info(TRACE_PREFIX, "Clearing video transcoder folder...");
			}
			_cache.sort();

			for (Object i_node : _cache.getCacheNodes().getObjectList()) {
				pObjectCacheNode	i_cnode			= (pObjectCacheNode) i_node;
				pVideoTranscoder_HLS i_transcoder	= (pVideoTranscoder_HLS) i_cnode.getValue();
				if (i_cnode.getLockCount() > 0)
					continue;
				if (isInfoEnabled()) {
					info(TRACE_PREFIX, "Purging video transcoder for ", i_transcoder.getURI().toString(), " : ",
							pString.toString(i_cnode.getLastHit()));
				}
				this.remove(i_transcoder);
			}
			if (isInfoEnabled()) {
				info(TRACE_PREFIX, "Clearing video transcoder folder... Done.");
			}
		}
	}

	/**
	 * Finds the entry by id with a linear scan, stops it, logging and ignoring stop errors, and
	 * removes it even if locked. Returns true at the first match and false if no id matches.
	 */
	public boolean removeByID(String p_id) {
		synchronized (_cache) {
			for (Object i_node : _cache.getCacheNodes().getObjectList()) {
				pObjectCacheNode	i_cnode			= (pObjectCacheNode) i_node;
				pMediaTranscoder	i_transcoder	= (pMediaTranscoder) i_cnode.getValue();
				if (pString.equals(i_transcoder.getID(), p_id)) {
					try {
						i_transcoder.stop();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					this.remove(i_transcoder);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Stops and removes every entry, locked or not, and returns true in every case.
	 */
	public boolean removeAll() {
		synchronized (_cache) {
			for (Object i_node : _cache.getCacheNodes().getObjectList()) {
				pObjectCacheNode	i_cnode			= (pObjectCacheNode) i_node;
				pMediaTranscoder	i_transcoder	= (pMediaTranscoder) i_cnode.getValue();
				try {
					i_transcoder.stop();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				this.remove(i_transcoder);
			}
		}
		return true;
	}

	/**
	 * The size is read before delete because deleting the folder would change what size() reports.
	 * The total is clamped at 0: removing a still-running 500 MB transcoder that was never
	 * counted, with a total of 0, leaves 0, not -500 MB. If delete throws, the entry, total and
	 * mappings are left as they were and only an error is logged.
	 */
	private void remove(pMediaTranscoder i_transcoder) {
		try {
			double i_size = i_transcoder.size();
			i_transcoder.delete();
			_cache.remove(i_transcoder.getURI());
			synchronized (_lock_size) {
				_data_size -= i_size;
				_data_size = Math.max(_data_size, 0);
			}
			this.traceSize();
			String i_uri = _data_props.getProperty(i_transcoder.getID());
			if (i_uri != null)
				_data_props.remove(i_uri);
			_data_props.remove(i_transcoder.getID());
		} catch (Throwable ex) {
			if (isErrorEnabled()) {
				error(TRACE_PREFIX, "Failed to delete video transcoder folder: ",
						i_transcoder.getOutputFolder().getAbsolutePath(), ex);
			}
		}
	}

	/**
	 * With the plugin flag on, the result comes from the plugin lookup and may be null, as with
	 * the static default.
	 */
	public File getFFmpeg() {
		if (this.getConfigHandler().getBoolean(PROP_FFMPEG_EXE_PLUGIN)) {
			return pDesktop.findPluginExecutable(FFMPEG_EXE_DEFAULT_NAME);
		} else {
			return new File(this.getConfigHandler().getString(PROP_FFMPEG_EXE_FILE));
		}
	}

	/**
	 * Hands both the plugin lookup inputs and the configured path to pDesktop.exec together with
	 * the plugin flag.
	 */
	public pExternalProcessResult execFFMpeg(List<String> p_args, Map<String, Object> p_options) throws Throwable {
		return pDesktop.exec(this.getConfigHandler().getBoolean(PROP_FFMPEG_EXE_PLUGIN), FFMPEG_EXE_DEFAULT_NAME,
				FFMPEG_EXE_DEFAULT_FILE, this.getConfigHandler().getString(PROP_FFMPEG_EXE_FILE), p_args, p_options);
	}

	/**
	 * Same as the list form, for an argument array.
	 */
	public pExternalProcessResult execFFMpeg(String[] p_args, Map<String, Object> p_options) throws Throwable {
		return pDesktop.exec(this.getConfigHandler().getBoolean(PROP_FFMPEG_EXE_PLUGIN), FFMPEG_EXE_DEFAULT_NAME,
				FFMPEG_EXE_DEFAULT_FILE, this.getConfigHandler().getString(PROP_FFMPEG_EXE_FILE), p_args, p_options);
	}

	public boolean purgeIsEnabled() {
		return _flag_purge;
	}

	public void setPurgeEnabled(boolean p_set) {
		_flag_purge = p_set;
	}

	@Override
	public String toJSONString() {
		pJSONObjectBuilder i_result = new pJSONObjectBuilder();
		this.append(i_result);
		return i_result.toJSONString();
	}

	/**
	 * Writes the byte total, the limit and one object per cached transcoder, each written by the
	 * transcoder itself, so every cached value has to implement pHasJSONString.
	 */
	@Override
	public void append(pJSONObjectBuilder p_builder) {
		p_builder.addMember("bytes", Double.valueOf(_data_size));
		p_builder.addMember("max_bytes", this.getConfigHandler().getLong(PROP_MAX_SIZE_BYTES));
		p_builder.addArray("transcoders");
		synchronized (_cache) {
			for (Object i_node : _cache.getCacheNodes().getObjectList()) {
				if (i_node instanceof pObjectCacheNode) {
					p_builder.addArrayObject();
					((pString.pHasJSONString) ((pObjectCacheNode) i_node).getValue()).append(p_builder);
					p_builder.closeObject();
				}
			}
		}
		p_builder.closeArray();
	}

	// ###
	// Default instance management
	// ###

	private static pObjectCache	m_cache_instances	= new pObjectCache(pURLFileCache.class.getName(),
			"Transcoder Manager(s)");

	public static pTranscoderManager getDefaultInstance() {
		return getDefaultInstance(FOLDER_DEFAULT, true);
	}

	/**
	 * p_purge_now is ignored for FOLDER_DEFAULT, which always purges at start. Creation happens
	 * under the instance-cache monitor, so two callers with the same folder get the same manager.
	 */
	public static pTranscoderManager getDefaultInstance(File p_folder, boolean p_purge_now) {
		boolean i_new = false;
		Object i_result = null;
		synchronized (m_cache_instances) {
			i_result = m_cache_instances.get(p_folder);
			if (!(i_result instanceof pTranscoderManager)) {
				m_cache_instances.put(p_folder, (i_result = new pTranscoderManager(p_folder)));
				i_new = true;
			}
		}
		// start is synchronized and runs only once, so a concurrent caller waits until it is done.
		((pTranscoderManager) i_result).start(p_folder.equals(FOLDER_DEFAULT) ? true : p_purge_now);
		return (pTranscoderManager) i_result;
	}

	static {
		m_cache_instances.setRemoveObsoleteObjects(false);
		// At JVM exit, each manager with _flag_deleteOnExit releases its folder lock and deletes
		// its folder; errors are swallowed so shutdown continues.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (isDebugEnabled()) {
					debug(TRACE_PREFIX, "Deleting temporary Transcoder Manager(s)...");
				}
				for (Object i_key : m_cache_instances.getObjectList()) {
					Object i_obj = m_cache_instances.get(i_key);
					if (i_obj instanceof pTranscoderManager) {
						pTranscoderManager i_cache = (pTranscoderManager) i_obj;
						if (((pTranscoderManager) i_obj)._flag_deleteOnExit) {
							if (isDebugEnabled()) {
								debug(TRACE_PREFIX, "Deleting Transcoder Manager folder: ",
										i_cache.getFolder().getAbsolutePath(), "...");
							}
							try {
								i_cache.closeFolderLock();
								pUnix.delete(i_cache.getFolder());
							} catch (Throwable e) {
								e = null;
							}
							if (isDebugEnabled()) {
								debug(TRACE_PREFIX, "Deleting Transcoder Manager folder: ",
										i_cache.getFolder().getAbsolutePath(), "... Done.");
							}
						}
					}
				}
				if (isDebugEnabled()) {
					debug(TRACE_PREFIX, "Deleting temporary Transcoder Manager(s)... Done.");
				}
			}
		});
	}

	/**
	 * Writes one frame of p_infile at a chosen time into p_outfile through the default manager;
	 * errors are logged and not thrown.
	 */
	public static void screenshot(File p_infile, long p_time_ms, File p_outfile, pDuration p_duration,
			Object p_fragment) {
		if (p_fragment instanceof pFragmentPosition) {
			// A negative time with a fragment means its midpoint: start 10000 and end 30000 give
			// 20000 ms.
			if (p_time_ms < 0) {
				p_time_ms = ((pFragmentPosition) p_fragment).getStartPosition();
				p_time_ms += (((pFragmentPosition) p_fragment).getEndPosition()
						- ((pFragmentPosition) p_fragment).getStartPosition()) / 2;
			}
		} else {
			if (p_duration != null) {
				// Without a fragment, a time outside [0, duration) becomes 5% of the duration in
				// integer steps: 120000 ms gives (120000 / 100) * 5 = 6000 ms, and 1999 ms gives
				// 19 * 5 = 95 ms.
				if (p_time_ms < 0 || p_time_ms >= p_duration.getMilliseconds()) {
					p_time_ms = (p_duration.getMilliseconds() / 100) * 5;
				}
			}
		}
		String		i_in	= p_infile.getAbsolutePath();
		String		i_out	= p_outfile.getAbsolutePath();
		// The seek time is whole seconds, since p_time_ms / 1000 truncates (6500 ms becomes 6 s).
		// -y overwrites the output, -ss before -i seeks in the input, -vframes 1 writes a single
		// frame and -q:v 2 sets the image quality.
		String[]	p_args	= new String[] { "-y", "-ss", pDuration.toClockString(p_time_ms / 1000).toString(), "-i",
				i_in, "-vframes", "1", "-q:v", "2", i_out };

		try {
			pUnix.createFileFolder(p_outfile);
			getDefaultInstance().execFFMpeg(p_args, pTranscoderManager.DESKTOP_SCREENSHOT_OPTIONS);
		} catch (Throwable ex) {
			if (isErrorEnabled()) {
				error(TRACE_PREFIX, "Failed to take media screenshot: ", i_in, " into: ", i_out, ex);
			}
		}
	}

	/**
	 * Deletes a file or a folder tree depth first. Returns false if p_file does not exist, and
	 * stops at the first child that fails, leaving that folder in place. Only the top-level call
	 * logs at info level; nested calls pass false and log at debug.
	 */
	public static boolean delete(File p_file, boolean p_trace) {
		if (p_file.exists()) {
			boolean	i_folder	= p_file.isDirectory();
			String	i_in		= null;
			if (i_folder) {
				if (p_trace) {
					if (i_in == null) {
						i_in = p_file.getAbsolutePath();
					}
					if (isInfoEnabled()) {
						info(TRACE_PREFIX, "Deleting transcoder folder: ", i_in, "...");
					}
				} else {
					if (i_in == null) {
						i_in = p_file.getAbsolutePath();
					}
					if (isDebugEnabled()) {
						debug(TRACE_PREFIX, "Deleting transcoder folder: ", i_in, "...");
					}
				}
				File[] i_files = p_file.listFiles();
				if (i_files != null) {
					for (File i_file : i_files) {
						if (!delete(i_file, false)) {
							return false;
						}
					}
				}
			}
			try {
				// Fully qualified because the imported pFileUtil is a different class in the
				// fwrk.util package.
				boolean i_result = tv.selridor.ptools.util.pFileUtil.delete(p_file, false, false);
				if (i_result && p_trace) {
					if (i_in == null) {
						i_in = p_file.getAbsolutePath();
					}
					if (isInfoEnabled()) {
						info(TRACE_PREFIX, "Deleting transcoder ", i_folder ? "folder" : "file", ": ", i_in,
								"... Done.");
					}
				} else {
					if (i_in == null) {
						i_in = p_file.getAbsolutePath();
					}
					if (isDebugEnabled()) {
						debug(TRACE_PREFIX, "Deleting transcoder ", i_folder ? "folder" : "file", ": ", i_in,
								"... Done.");
					}
				}
				return i_result;
			} catch (Throwable ex) {
				if (i_in == null) {
					i_in = p_file.getAbsolutePath();
				}
				if (isErrorEnabled()) {
					error(TRACE_PREFIX, "Deleting transcoder ", i_folder ? "folder" : "file", " failed: ", i_in, ex);
				}
				return false;
			}
		}
		return false;
	}
}
