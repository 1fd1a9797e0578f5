package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pBBCiPlayerMedia;
import tv.selridor.fwrk.media.library.provider.pCrunchyrollMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pURLUtil;

/**
 * A media library stored as a folder. Scheduled tasks and metadata lookup are handled by the
 * nested handlers.
 */
public class pMediaLibrary extends pFrameworkObject_Folder
implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata() ;

	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public abstract pMediaLibrary getMediaLibrary() ;

		public abstract boolean userCanRemove() ;

		public abstract boolean userCanRename() ;

		public abstract boolean userCanPlay() ;

		public abstract String getListID() ;

		public abstract File getDefaultThumbnailFile() ;

		public abstract Object getParent() ;

		public abstract void notityUpdatedInParentList() ;

		public abstract Object getValue(final CharSequence p_key) ;

		public abstract void putValue(final String p_key, final Object p_value) ;

		public abstract void updated() ;

		public abstract File getDefaultBackdropFile() ;

		public abstract File getDefaultImageFile() ;

		public abstract File getDefaultPosterFile() ;

		public abstract File getDefaultScreenshotFile() ;

		public abstract File getDefaultBannerFile() ;

		public abstract File[] getDefaultImageFiles() ;

		public abstract String getType() ;
	}

	/**
	 * Owns the scheduled task manager and its timers. dispose() stops the jobs and releases the
	 * timers and the library.
	 */
	static class pHandler_AutoAddFiles implements pObject.pCanDispose {
		class pDefaultAutoAddFileJob_AutoRemove extends pDefaultAutoAddFileJob {
			private File i_folder ;

			public pDefaultAutoAddFileJob_AutoRemove(final pRegisteredObjectManager p_manager, final String p_id) {
				// Shortcut files dropped into the library's "remove" folder name media to take out
				// of the library.
				super(p_manager, p_id) ; i_folder = new File(m_library.getFolder(), "remove") ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				autoRemove() ;
			}

			private void autoRemove() {
				// With no "remove" folder, nothing happens.
				if (!i_folder.exists()) return ;
				final File[] i_files = i_folder.listFiles() ;
				if (i_files != null) {
					for (final File i_file : i_files) {
						if (i_file.isFile() && i_file.canRead()) {
							// Only shortcuts last modified more than 500 ms ago are handled. A
							// file changed within that window is left for a later run.
							if (pFilenameUtil.extensionMatches(i_file.getName(), ".url") && (i_file.lastModified() + 500L) < System.currentTimeMillis()) {
								final URL i_url = pURLUtil.getInternetShortcutFileURL(i_file) ; File i_new = null ;
								try {
									i_new = pURLUtil.getFile(i_url) ;
								} catch (final pUnsupportedEncodingException ex) {
									pUnsupportedEncodingException.trace("Object", ex) ;
								}
								// The shortcut is deleted only when its target resolves. A .url
								// whose target cannot be decoded stays in the folder and is
								// retried on every run.
								if (i_new != null) { i_file.delete() ; m_library.remove(new Object[]{i_new}, false, false, true) ; }
							} else if (pFilenameUtil.extensionMatches(i_file.getName(), ".lnk") && (i_file.lastModified() + 500L) < System.currentTimeMillis()) {
								File i_new = null ;
								try {
									i_new = new File(new pFileUtil.pWindowsShortcut(i_file).getRealFilename()) ;
								} catch (final Exception ex) {
									if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to parse .lnk file: ", i_file.getAbsolutePath(), ex) ;
								}
								if (i_new != null) { i_file.delete() ; m_library.remove(new Object[]{i_new}, false, false, true) ; }
							}
						}
					}
				}
			}

		}

		class pDefaultAutoAddFileJob_FindMetadata extends pDefaultAutoAddFileJob {
			/**
			 * Caps new lookups per run at 25. Objects skipped through m_done_ids do not count.
			 */
			private int BATCH_MAXSIZE = 25 ;

			/**
			 * Kept for the job's lifetime, so each object is looked up once per round across runs.
			 * It grows up to the size of the list before being cleared.
			 */
			private String m_listid ; private ArrayList<String> m_done_ids = new ArrayList<String>() ;

			public pDefaultAutoAddFileJob_FindMetadata(final pRegisteredObjectManager p_manager, final String p_id, final String p_listid) {
				super(p_manager, p_id) ; m_listid = p_listid ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			private int doit(final pMediaLibrary_Object i_obj, final boolean p_user, int n) {
				final String i_oid = i_obj.getID() ;
				// An object already handled this round returns n unchanged, so it does not count
				// toward the batch limit.
				if (m_done_ids.contains(i_oid)) return(n) ;
				i_obj.getMediaLibrary().findMetadata(null, i_obj, p_user, true) ;
				m_done_ids.add(i_oid) ; ++ n ; return(n) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				// Automatic runs stop when lookup is not allowed for this list. User runs skip the
				// check.
				if (!p_user && !m_library.m_handler_findMetadata.canFindMetadata(m_listid, false)) return ;
				final pSimpleList i_list = m_library.getList(m_listid) ;
				String i_ids ;
				// All
				int n = 0, candidates = 0 ;
				for (final Object i_obj : i_list.getObjectList()) {
					// Find metadata ids...
					if (i_obj instanceof pMediaLibrary_Object) {
						i_ids = (String)((pMediaLibrary_Object)i_obj).getValue("async.metadata.ids") ;
						// Objects with no valid ids, or with ':error' or ':null' past position 0,
						// go to the final else and are always candidates.
						if (pString.isValid(i_ids) && ((i_ids.indexOf(":error") <= 0) && (i_ids.indexOf(":null") <= 0))) {
							// Movies and seasons are candidates only while their default poster
							// file is missing.
							if ((i_obj instanceof pMovies_Movie) && !((pMediaLibrary_Object)i_obj).getDefaultPosterFile().exists()) {
								candidates ++ ;
								n = doit((pMediaLibrary_Object)i_obj, p_user, n) ;
							} else if ((i_obj instanceof pTVShows_Season) && !((pMediaLibrary_Object)i_obj).getDefaultPosterFile().exists()) {
								candidates ++ ;
								n = doit((pMediaLibrary_Object)i_obj, p_user, n) ;
							} else {
								// Other objects are candidates when the description is missing or
								// contains "[l" past position 0.
								i_ids = (String)((pMediaLibrary_Object)i_obj).getValue("async.metadata.description") ;
								if (!pString.isValid(i_ids) || i_ids.indexOf("[l") > 0) {
									candidates ++ ;
									n = doit((pMediaLibrary_Object)i_obj, p_user, n) ;
								}
							}
						} else {
							candidates ++ ;
							n = doit((pMediaLibrary_Object)i_obj, p_user, n) ;
						}
						// Maximum....
						if (n >= BATCH_MAXSIZE) break ;
					}
				}
				// Every candidate was already handled: start a new round
				if ((candidates > 0) && (n < 1)) {
					// After the clear, the first candidate is always new, so the second call gets
					// n >= 1 and does not recurse again.
					m_done_ids.clear() ; runImpl(p_user) ;
				}
			}
		}

		class pDefaultAutoAddFileJob_iPlayer extends pDefaultAutoAddFileJob {
			public pDefaultAutoAddFileJob_iPlayer(final pRegisteredObjectManager p_manager, final String p_id) {
				super(p_manager, p_id) ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				try {
					final Map<String, pProviderClient> i_cache = new pBBCiPlayerMedia(null).purgeAndAdd(m_library, i_continue) ;
					// findMovies is skipped once i_continue is false after the purge-and-add step.
					if (i_continue.get()) {
						pBBCiPlayerMedia.findMovies(m_library, i_cache) ;
					}
				} catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to execute scheduled task", ex) ;
				}
			}
		}

		class pDefaultAutoAddFileJob_netflix extends pDefaultAutoAddFileJob {
			public pDefaultAutoAddFileJob_netflix(final pRegisteredObjectManager p_manager, final String p_id) {
				super(p_manager, p_id) ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				try {
					final Map<String, pProviderClient> i_cache = new pNetflixMedia(null).purgeAndAdd(m_library, i_continue) ;
					if (i_continue.get()) {
						pNetflixMedia.findMovies(m_library, i_cache, i_continue) ;
					}
				} catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to execute scheduled task", ex) ;
				}
			}
		}

		class pDefaultAutoAddFileJob_amazon extends pDefaultAutoAddFileJob {
			public pDefaultAutoAddFileJob_amazon(final pRegisteredObjectManager p_manager, final String p_id) {
				super(p_manager, p_id) ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				try {
					final Map<String, pProviderClient> i_cache = new pAmazonPrimeMedia(null).purgeAndAdd(m_library, i_continue) ;
					if (i_continue.get()) {
						pAmazonPrimeMedia.findMovies(m_library, i_cache) ;
					}
				} catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to execute scheduled task", ex) ;
				}
			}
		}

		class pDefaultAutoAddFileJob_crunchyroll extends pDefaultAutoAddFileJob {
			public pDefaultAutoAddFileJob_crunchyroll(final pRegisteredObjectManager p_manager, final String p_id) {
				super(p_manager, p_id) ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				try {
					final Map<String, pProviderClient> i_cache = new pCrunchyrollMedia(null).purgeAndAdd(m_library, i_continue) ;
					if (i_continue.get()) {
						pCrunchyrollMedia.findMovies(m_library, i_cache,
							pBooleanUtil.convertXMLvalue(getValue("ui-option.home"), false),
							pBooleanUtil.convertXMLvalue(getValue("ui-option.all"), false)
						) ;
					}
				} catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to execute scheduled task", ex) ;
				}
			}
		}

		private static final HashMap<CharSequence, Object> m_data = new HashMap<CharSequence, Object>() ;

		static {
			m_data.put("metadata.disc", "foo") ;
			m_data.put("metadata.track", "foo") ;
			m_data.put("metadata.tv.episode", "foo") ;
			m_data.put("metadata.tv.episode.id", "foo") ;
		}

		/**
		 * Read-only view over m_data. It is static, so every handler shares the same map.
		 */
		private static final pMapUtil.pReadOnlyMap_Map<CharSequence, Object> m_metadata = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(m_data) ;

		/**
		 * The rescan only covers these two lists.
		 */
		private static final String[] LISTIDS = new String[]{"music.medias", "tvshows.medias"} ;

		class pDefaultAutoAddFileJob_rescan extends pDefaultAutoAddFileJob {
			public pDefaultAutoAddFileJob_rescan(final pRegisteredObjectManager p_manager, final String p_id) {
				super(p_manager, p_id) ;
			}

			@Override
			public boolean readonly() {
				return(true) ;
			}

			@Override
			protected void runImpl(final boolean p_user) {
				try {
					if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("Object", "Rescanning media files...") ;
					pSimpleList i_list ; int l = 1 ; final int llen = LISTIDS.length ; int n, nlen ; File i_file ; Object[] i_objs ;
					for (final String i_listid : LISTIDS) {
						// Progress prefix is "list/lists - item/items: ", e.g. "2/2 - 5/40: ".
						// nlen counts every object but n counts only pMediaDocument entries, so n
						// can end below nlen.
						i_list = m_library.getList(i_listid) ; n = 1 ; nlen = (i_objs = i_list.getObjectList()).length ;
						for (final Object i_obj : i_objs) {
							if (i_obj instanceof pMediaDocument) {
								i_file = ((pMediaDocument)i_obj).getResolvedFile() ;
								if (i_file != null) {
									((pMediaDocument)i_obj).m_data_parent_list.rescanMetaData(
										new StringBuilder().append(l).append('/').append(llen).append(" - ").append(n).append('/').append(nlen).append(": ").toString(),
										m_library.createRunnableAdd(i_obj, m_metadata), (pMediaDocument)i_obj, i_file, m_metadata) ;
								}
								// Counted even when no file resolves, so the numbering follows
								// list position.
								++ n ;
							}
						}
						++ l ;
					}
					// Saved once, after both lists are rescanned.
					m_library.save() ;
					if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("Object", "Rescanning media files... Done.") ;
				} catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to execute scheduled task", ex) ;
				}
			}
		}

		private pRegisteredObjectManager m_manager = new pRegisteredObjectManager(
			"tasks", "Scheduled Tasks for this library") {
			@Override
			protected pRegisteredObject createRegisteredObject(final String p_id, final int p_index, final int p_total) {
				// Fixed ids map to built-in jobs. Every other id, including tasks.4 to tasks.9 and
				// tasks with a UUID id, becomes an auto-remove job.
				if (p_id.equals("tasks.0")) return(new pDefaultAutoAddFileJob_netflix(this, p_id)) ;
				if (p_id.equals("tasks.1")) return(new pDefaultAutoAddFileJob_amazon(this, p_id)) ;
				if (p_id.equals("tasks.3")) return(new pDefaultAutoAddFileJob_crunchyroll(this, p_id)) ;
				if (p_id.equals("tasks.2")) return(new pDefaultAutoAddFileJob_iPlayer(this, p_id)) ;
				if (p_id.equals("tasks.12")) return(new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "tvshows.seasons")) ;
				if (p_id.equals("tasks.11")) return(new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "movies.medias")) ;
				if (p_id.equals("tasks.10")) return(new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "music.albums")) ;
				if (p_id.equals("tasks.13")) return(new pDefaultAutoAddFileJob_rescan(this, p_id)) ;
				return(new pDefaultAutoAddFileJob_AutoRemove(this, p_id)) ;
			}
		} ;

		/**
		 * Only slot 0 is ever filled. The other slots stay null and are skipped in dispose().
		 */
		private Timer[] m_timers = new Timer[3] ;

		private pMediaLibrary m_library ;

		@SuppressWarnings("unchecked")
		public pHandler_AutoAddFiles(final pMediaLibrary p_library) {
			super() ; m_library = p_library ;
			m_manager.setComponentProperties(m_library.getComponentProperties()) ;
			m_manager.setUserProperties(m_library.getUserProperties()) ;
			// Daemon thread, so it does not keep the JVM alive.
			m_timers[0] = new Timer("MediaLibrary-AutoImport (User): " + p_library.getName(), true) ;
			pDefaultAutoAddFileJob i_job ; String i_id ;
			// The size is read once, before the missing tasks are added below.
			pListUtil.pListIterator<String> i_it = (pListUtil.pListIterator<String>)m_manager.getIDs() ; int i_len = i_it.size() ;
			for (int i = 0; i < i_len; ++ i) {
				i_id = (String)i_it.get(i) ;
				// tasks.0 and tasks.1 get no timer here. They are created if missing and updated
				// just below.
				if (!i_id.equals("tasks.0") && !i_id.equals("tasks.1")) {
					i_job = (pDefaultAutoAddFileJob)getUserJob(i_id) ;
					i_job.setTimer(m_timers[0]) ;
					i_job.update() ;
				}
			}
			i_job = (pDefaultAutoAddFileJob)getUserJob("tasks.0") ;
			if (i_job == null) {
				i_job = (pDefaultAutoAddFileJob)m_manager.newRegisteredObject("tasks.0") ;
				m_manager.addRegisteredObject(i_job) ;
			}
			((pJob)i_job).update() ;
			i_job = (pDefaultAutoAddFileJob)getUserJob("tasks.1") ;
			if (i_job == null) {
				i_job = (pDefaultAutoAddFileJob)m_manager.newRegisteredObject("tasks.1") ;
				m_manager.addRegisteredObject(i_job) ;
			}
			((pJob)i_job).update() ;
			// Create the missing built-in tasks
			for (int i = 2; i < 14; ++ i) {
				i_id = new StringBuilder().append("tasks.").append(i).toString() ;
				i_job = (pDefaultAutoAddFileJob)getUserJob(i_id) ;
				if (i_job == null) {
					i_job = (pDefaultAutoAddFileJob)m_manager.newRegisteredObject(i_id) ;
					m_manager.addRegisteredObject(i_job) ;
					i_job.setTimer(m_timers[0]) ;
					i_job.update() ;
				}
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void dispose() {
			// Every job is cancelled before any job is disposed. The manager and the timers are
			// released after that.
			for (final Object i_job : m_manager.getRegisteredObjects().getObjectList()) {
				if (i_job instanceof pJob) ((pJob)i_job).cancel() ;
			}
			for (final Object i_job : m_manager.getRegisteredObjects().getObjectList()) {
				if (i_job instanceof pJob) ((pJob)i_job).dispose() ;
			}
			m_manager.dispose() ;
			for (final Timer i_timer : m_timers) {
				if (i_timer != null) i_timer.cancel() ;
			}
			m_library = null ;
		}

		public pAutoAddFileJob getUserJob(final String p_id) {
			return((pAutoAddFileJob)m_manager.getRegisteredObjectByID(p_id)) ;
		}

		@SuppressWarnings("unused")
		private pAutoAddFileJob createUserJob(final String p_id) {
			final pRegisteredObject i_job = m_manager.newRegisteredObject() ;
			i_job.setName("New Task") ;
			// A new task starts disabled.
			i_job.putValue("enabled", "false", "MediaLibrary") ;
			i_job.putValue("delete.enabled", "true", "MediaLibrary") ;
			i_job.putValue("description", "This task imports files from the selected folder into this library...", "MediaLibrary") ;
			m_manager.addRegisteredObject(i_job) ;
			return((pAutoAddFileJob)i_job) ;
		}

		public pAutoAddFileJob createUserJob() {
			// Random ids never collide with the numbered built-in tasks, and the factory turns
			// them into auto-remove jobs.
			return(createUserJob(new StringBuilder().append("tasks.").append(UUID.randomUUID().toString()).toString())) ;
		}
	}

	public static class pHandler_Counters implements pSimpleListListener {
		private int m_data_song_count = 0, m_data_music_video_count = 0, m_data_book_count = 0, m_data_episode_count = 0, m_data_movie_video_count = 0, m_data_pictureFolder_count = 0, m_data_playlist_count = 0, m_data_track_count = 0, m_data_video_count = 0 ; 

		private pChangeSupportHost m_container ;
	}

}
