package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pErrorString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pLoadProperties;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	/**
	 * Object lists keyed by list ID, e.g. "playlists.medias".
	 */
	private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<String, pMediaLibrary_ObjectList>();
	/**
	 * Open libraries keyed by library ID; entries are added on first open and removed when the
	 * last lock is released.
	 */
	private static HashMap<String, pMediaLibrary> m_libraries;

	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();
		public boolean userCanPlay();

		/**
		 * Hook method, may return <tt>null</tt>
		 * @return the parent list's ID or <tt>null</tt>
		 */
		public String getListID();
		public File getDefaultThumbnailFile();
		public Object getParent();

		public void notityUpdatedInParentList();

		public Object getValue(CharSequence p_key);
		public void putValue(String p_key, Object p_value);
		public void updated();

		public File getDefaultBackdropFile();
		public File getDefaultImageFile();
		public File getDefaultPosterFile();
		public File getDefaultScreenshotFile();
		public File getDefaultBannerFile();
		public File[] getDefaultImageFiles();

		public String getType();
	}

	private pMediaDocumentList m_homevideos;

	private static pObjectCache m_cache_libraries;

	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);

	private pFilePersistentProperties m_props_local;

	public static pMediaLibrary openLibrary(File p_folder, Object p_lock_owner, boolean p_load) throws Throwable {
		synchronized( m_cache_libraries ) {
			pMediaLibrary i_library = (pMediaLibrary)m_cache_libraries.get(p_folder);

			if ( i_library==null ) {
				if ( pStaticTraceImpl.isInfoEnabled() ) {
					if ( p_lock_owner != null ) {
						pStaticTraceImpl.info("MediaLibrary", "Opening library: ", p_folder.getAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
					}
					else {
						pStaticTraceImpl.info("MediaLibrary", "Opening library: ", p_folder.getAbsolutePath());
					}
				}

				File i_file_props = new File(p_folder, "config.cfg");

				if ( !i_file_props.exists() ) {
					pProperties i_props_user = pLoadProperties.loadProperties(pMediaLibrary.class, "/"+pMediaLibrary.class.getName().replace('.', '/')+"-user.properties");

					if ( i_props_user != null ) {
						i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, UUID.randomUUID().toString());
						i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_FOLDER, p_folder.getAbsolutePath());
						i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_CREATED_WITH_VERSION, pMediaLibraryHTTPViewer.getVersion());

						pFilePersistentProperties.saveOptions(i_props_user, i_file_props);
					}

					new File(p_folder, "data/music-medias").mkdirs();

					// The file is named after its own content.
					String i_sid = pString.toString(4178918784091587936L);
					pUnix.writeTextFile(i_sid, new File(p_folder, i_sid));
				}

				pFilePersistentProperties i_props = pFilePersistentProperties.open(i_file_props);

				String i_id = pMediaLibraryConstants.PROP_LIBRARY_ID.getValue(i_props);
				// Older config files may have no ID; one is generated here because the local copy
				// path and the ID map depend on it.
				if ( i_id==null ) {
					i_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, i_id=UUID.randomUUID().toString());
				}

				// The local copy lives under the config folder, keyed by library ID, e.g.
				// copy/<id>/config.cfg, so the ID must be set before this line.
				File i_file_props_local = new File(pConfigUtil.getConfFolder(), "copy/"+i_id+"/config.cfg");
				pFilePersistentProperties i_props_local = pFilePersistentProperties.open(i_file_props_local);
				// The three values are written with autosave off, and autosave is then set to true
				// whatever its earlier value was.
				i_props_local.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false");
				i_props_local.setProperty(pMediaLibraryConstants.PROP_LIBRARY_FOLDER, p_folder.getAbsolutePath());
				i_props_local.setProperty(pMediaLibraryConstants.PROP_LIBRARY_NAME, pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(i_props));
				i_props_local.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "true");

				i_library = new pMediaLibrary(p_folder, i_props, i_props_local);

				// When file locking is on and the folder lock fails, this returns null before the
				// library is cached or a lock is counted, so the caller must not call closeLibrary
				// for it.
				if ( pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getBoolean(i_props_local) && !i_library.lockFolder(p_lock_owner) ) {
					return null;
				}

				File[] i_folders = { new File(p_folder, "import"),
						new File(p_folder, "remove")
				};

				for(File i_folder : i_folders) {
					if ( !i_folder.exists() ) {
						i_folder.mkdirs();
					}
				}

				m_cache_libraries.put(p_folder, i_library);
				m_libraries.put(i_library.getID(), i_library);

				// Loading happens only on the first open; later callers get the cached instance
				// whatever they pass for p_load.
				if ( p_load ) {
					i_library.load();
				}
			}

			// Every successful call adds one lock, including cache hits, so each openLibrary needs
			// a matching closeLibrary with the same owner before the library is really closed.
			m_cache_libraries.lock(p_folder, p_lock_owner);

			if ( pStaticTraceImpl.isDebugEnabled() ) {
				pStaticTraceImpl.debug("MediaLibrary", "Cache: ", m_cache_libraries.toString());
			}

			return i_library;
		}
	}

	public static pMediaLibrary getLibraryByID(String p_id) {
		return m_libraries.get(p_id);
	}

	public static int getLibraryLockCount(pMediaLibrary p_library) {
		if ( p_library==null ) {
			return 0;
		}

		synchronized( m_cache_libraries ) {
			return m_cache_libraries.getLockCount(p_library.getFolder());
		}
	}

	public static int closeLibrary(pMediaLibrary p_library, Object p_lock_owner) {
		if ( p_library==null ) {
			return 0;
		}

		int i_result = 0;

		synchronized( m_cache_libraries ) {
			// unlock returns the number of locks left; only at zero is the library torn down, and
			// that count is what the caller gets back.
			if ( (i_result=m_cache_libraries.unlock(p_library.getFolder(), p_lock_owner)) == 0 ) {
				if ( pStaticTraceImpl.isInfoEnabled() ) {
					if ( p_lock_owner != null ) {
						pStaticTraceImpl.info("MediaLibrary", "Closing library: ", p_library.getFolderAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
					}
					else {
						pStaticTraceImpl.info("MediaLibrary", "Closing library: ", p_library.getFolderAbsolutePath());
					}
				}

				// Teardown runs while the cache monitor is held, so no concurrent openLibrary can
				// pick up the half-closed instance from the cache.
				p_library.close();
				p_library.closeFolderLock();

				pProperties i_props = p_library.getUserProperties();

				if ( i_props instanceof pFilePersistentProperties ) {
					pFilePersistentProperties.close((pFilePersistentProperties)i_props);
				}

				pFilePersistentProperties.close(p_library.m_props_local);

				m_libraries.remove(p_library.getID());

				p_library.dispose();

				if ( pStaticTraceImpl.isInfoEnabled() ) {
					pStaticTraceImpl.info("MediaLibrary", "Closed library: ", p_library.getFolderAbsolutePath());
				}
			}
			else {
				if ( pStaticTraceImpl.isInfoEnabled() ) {
					if ( p_lock_owner != null ) {
						pStaticTraceImpl.info("MediaLibrary", "Unlocking library: ", p_library.getFolderAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
					}
					else {
						pStaticTraceImpl.info("MediaLibrary", "Unlocking library: ", p_library.getFolderAbsolutePath());
					}
				}
			}
		}

		if ( pStaticTraceImpl.isDebugEnabled() ) {
			pStaticTraceImpl.debug("MediaLibrary", "Cache: "+m_cache_libraries);
		}

		return i_result;
	}

	public static boolean hasSingle(pMediaLibrary p_library) {
		if ( p_library==null ) {
			return false;
		}

		synchronized( m_cache_libraries ) {
			// True only when exactly one lock is held, i.e. the caller is the last user.
			return m_cache_libraries.getLockCount(p_library.getFolder())==1;
		}
	}

	public static File getThumbnailFile(pMediaLibrary_Object p_object) {
		File i_file = p_object.getDefaultThumbnailFile();

		if ( i_file!=null && i_file.exists() ) {
			return i_file;
		}
		else if ( p_object instanceof pMediaDocumentGroup ) {
			pMediaDocumentGroup i_obj = (pMediaDocumentGroup)p_object;
			String i_lid = i_obj.getListID();

			if ( i_lid!=null ) {
				// CUSTOM_THUMBS holds pairs, so its length must be even; only the first suffix
				// that matches the list ID is tried, then the search stops.
				for(int i=0, i_len = CUSTOM_THUMBS.length; i<i_len; i+=2) {
					if ( i_lid.endsWith(CUSTOM_THUMBS[i]) ) {
						// A group named "Rock/Pop" maps to <prefix>Rock-Pop.jpg under the library
						// folder, since '/' would otherwise create a subfolder.
						i_file = new File(i_obj.getMediaLibrary().getFolder(), CUSTOM_THUMBS[i+1]+i_obj.getName().replace('/', '-')+".jpg");

						if ( i_file!=null && i_file.exists() ) {
							return i_file;
						}
						break;
					}
				}
			}
		}
		else if ( p_object instanceof pMediaDocumentGroupGroup ) {
			pMediaDocumentGroupGroup i_obj = (pMediaDocumentGroupGroup)p_object;
			String i_lid = i_obj.getListID();

			if ( i_lid!=null ) {
				for(int i=0, i_len = CUSTOM_THUMBS.length; i<i_len; i+=2) {
					if ( i_lid.endsWith(CUSTOM_THUMBS[i]) ) {
						i_file = new File(i_obj.getMediaLibrary().getFolder(), CUSTOM_THUMBS[i+1]+i_obj.getName().replace('/', '-')+".jpg");

						if ( i_file!=null && i_file.exists() ) {
							return i_file;
						}
						break;
					}
				}
			}
		}

		return null;
	}

	// Pairs of list ID suffix and thumbnail folder
	private static final String[] CUSTOM_THUMBS;

	/**
	 * Object in the library is private and only a small group of users can view it.
	 * @return returns <tt>true</tt> if private
	 */
	public boolean isPrivate() {
		return getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE);
	}

	public String getOwners() {
		return getConfigHandler().getString(pMediaLibraryConstants.PROP_OWNER);
	}

	public void setOwners(String p_value) {
		getConfigHandler().setString(pMediaLibraryConstants.PROP_OWNER, p_value);
	}

	/**
	 * Only '\' counts as a separator: "a\b\c.mp3" gives "a\b", a name without '\' is returned
	 * unchanged, and "\x" gives "\".
	 */
	public static String dirname(String p_filename) {
		int i_pos = p_filename.lastIndexOf('\\');

		if ( -1==i_pos ) {
			return p_filename;
		}

		if ( i_pos == 0 ) {
			return p_filename.substring(0, 1);
		}

		return p_filename.substring(0, i_pos);
	}

	/**
	 * Gives the same answer as dirname(p_filename).equals(p_b) without building the substring; for
	 * "\x" the parent is "\".
	 */
	public static boolean dirnameEquals(String p_filename, String p_b) {
		int i_pos = p_filename.lastIndexOf('\\');

		if ( i_pos<0 ) {
			return p_filename.equals(p_b);
		}

		if ( i_pos == 0 ) {
			if ( p_b.length() == 1 && p_b.charAt(0) == '\\' ){
				return true;
			}
			return false;
		}

		if ( p_b.length() == i_pos && p_b.regionMatches(0, p_filename, 0, i_pos) ) {
			return true;
		}
		return false;
	}

	public static String basename(String p_filename) {
		if ( p_filename==null ) {
			return null;
		}

		// A file: URL is decoded as UTF-8 and its slashes turned into '\'; the trailing separator
		// is dropped so "file:/C:/Music/" yields "Music" rather than "".
		if ( p_filename.startsWith("file:/") ) {
			p_filename = pURLDecoder.decode(p_filename, pUseEncoding.CHARSET_UTF_8).replace('/', '\\');

			if ( p_filename.charAt(p_filename.length()-1) == '\\' ) {
				// Remove trailing separator
				p_filename = p_filename.substring(0, p_filename.length()-1);
			}
		}

		return basename(p_filename, null);
	}

	/**
	 * The suffix is removed once, and only from the last element: ("a\b.mp3", ".mp3") gives "b".
	 */
	public static String basename(String p_filename, String p_suffix) {
		if ( p_filename==null ) {
			return null;
		}

		int i_pos = p_filename.lastIndexOf('\\');

		if ( -1==i_pos ) {
			if ( p_suffix!=null && p_filename.endsWith(p_suffix) ) {
				return p_filename.substring(0, p_filename.length()-p_suffix.length());
			}

			return p_filename;
		}

		return basename(p_filename.substring(i_pos+1), p_suffix);
	}

	public static String basename(String p_filename, int p_start, int p_end) {
		if ( p_filename==null ) {
			return null;
		}

		if ( pString.startsWith(p_filename, p_start, p_start, "file:/") ) {
			p_filename = pURLDecoder.decode(p_filename, p_start, p_end, pUseEncoding.CHARSET_UTF_8).replace('/', '\\');

			if ( p_filename.charAt(p_filename.length()-1) == '\\' ) {
				// Remove trailing separator
				return basename(p_filename, 0, p_filename.length()-1, null);
			}
		}

		return basename(p_filename, p_start, p_end, null);
	}

	/**
	 * Works on the range [p_start, p_end) of p_filename; the suffix is matched only against the
	 * last element inside that range.
	 */
	public static String basename(String p_filename, int p_start, int p_end, String p_suffix) {
		if ( p_filename==null ) {
			return null;
		}

		int i_pos = pString.lastIndexOf(p_filename, p_start, p_end, '\\');

		if ( -1==i_pos ) {
			if ( p_suffix!=null && pString.endsWith(p_filename, p_start, p_end, p_suffix) ) {
				return p_filename.substring(p_start, p_end-p_suffix.length());
			}

			return p_filename;
		}

		if ( p_suffix!=null && pString.endsWith(p_filename, i_pos+1, p_end, p_suffix) ) {
			return p_filename.substring(i_pos+1, p_end-p_suffix.length());
		}

		return p_filename.substring(i_pos+1, p_end);
	}

	/**
	 * The copy runs on a handler thread; the status notice fires only after all playlists are
	 * done.
	 */
	public void copyPlaylists(final pPlaylists_Playlist[] i_documents) {
		if ( i_documents==null ) {
			return;
		}

		pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[]{ i_documents }) {
			@Override
			public void run() {
				pMediaLibrary.this.copyPlaylist((pPlaylists_Playlist[])getData()[0]);

				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
		};

		i_runnable.setTitle("Copy playlist "+pString.toString(i_documents));

		m_handler_threads.start(i_runnable, 0);
	}

	private void copyPlaylist(pPlaylists_Playlist[] i_documents) {
		if ( i_documents==null ) {
			return;
		}

		for(pPlaylists_Playlist i_playlist : i_documents) {
			// The "playlists.medias" list must exist and be a pMediaDocumentGroupList, or this
			// throws.
			pMediaDocumentGroupList i_list = (pMediaDocumentGroupList)m_data_lists.get("playlists.medias");
			pGroupKey i_key = new pGroupKey(this, "Copy of "+i_playlist.getName(), "");

			if ( i_list.get(i_key)!=null ) {
				// Tries "Copy (2) of X" up to "Copy (999) of X"; if all are taken, the key becomes
				// null and that playlist is skipped.
				for(int i=2; i<1000; i++) {
					i_key.init(this, "Copy ("+i+") of "+i_playlist.getName(), "");

					if ( i_list.get(i_key)==null ) {
						break;
					}

					// No free name left
					if ( i==999 ) {
						i_key = null;
					}
				}
			}

			if ( i_key!=null ) {
				pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);

				i_list.add(i_group, null, false);

				// Only pMediaDocument elements are copied; anything else in the playlist is
				// dropped.
				for(Object i_element : i_playlist.getObjectList()) {
					if ( i_element instanceof pMediaDocument ) {
						i_group.addElement((pMediaDocument)i_element);
					}
				}

				// The list is saved once per copied playlist.
				i_list.save();
			}
		}
	}

	@Override
	public void addException(Throwable ex) {
		super.addException(ex);

		if ( pStaticTraceImpl.isErrorEnabled() ) {
			pStaticTraceImpl.error("MediaLibrary", "Library error", ex);
		}

		// Besides the base handling, the error is logged and shown as the library status.
		setStatus("MediaLibrary", new pErrorString(ex.getLocalizedMessage()));
	}

	public static boolean isAppleStoreMovie(pMediaDocument m_target) {
		// Only movies and TV episodes are checked; the result depends on the purchase account
		// metadata being valid.
		if ( (m_target instanceof pMovies_Media) || (m_target instanceof pTVShows_Episode) ) {
			return pString.isValid(pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(m_target));
		}
		return false;
	}

	public static String contentSummary(Object p_object) {
		StringBuilder i_buffer = new StringBuilder();

		// Entries come in pairs of metadata key and display label, so the loop steps by two.
		String[] i_keys = { "metadata.album.count", "Album(s)", "metadata.songs.count", "Song(s)", "metadata.musicVideo.count", "Music Video(s)",
				"metadata.movie.count", "Movie(s)", "metadata.movieVideo.count", "Movie Video(s)",
				"metadata.episode.count", "TV Episode(s)",
				"metadata.book.count", "Book(s)",
				"metadata.pictureFolder.count", "Picture Folder(s)", "metadata.image.count", "Image(s)",
				"metadata.playlist.count", "Playlist(s)" };

		for(int i=0; i<i_keys.length; i+=2) {
			String i_key = i_keys[i];
			String i_count = pStringProviders.getDefaultInstance(i_key, false).toString(p_object);

			// Counts are parsed as base-10 integers; null and zero counts are left out, giving
			// e.g. "3 Album(s), 12 Song(s)".
			if ( i_count!=null && Integer.parseInt(i_count, 10)>0 ) {
				if ( i_buffer.length() > 0 ) {
					i_buffer.append(", ");
				}
				i_buffer.append(i_count);
				i_buffer.append(' ');
				i_buffer.append(i_keys[i+1]);
			}
		}

		// For a library the home video count is always appended, even when it is zero.
		if ( p_object instanceof pMediaLibrary ) {
			i_buffer.append(", ");
			i_buffer.append(((pMediaLibrary)p_object).m_homevideos.size());
			i_buffer.append(" Home Video(s)");
		}

		return i_buffer.toString();
	}

	public pMediaDocument getMediaDocumentByID(String p_list_id, String p_id) {
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);

		if ( i_list instanceof pMediaDocumentList ) {
			return ((pMediaDocumentList)i_list).get(p_id);
		}

		return null;
	}

	public pMediaDocument getMediaDocument(File p_file) {
		// Lists are visited in Hashtable order, which is unspecified, so if a file is in several
		// lists it is not defined which document is returned.
		for(pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
			if ( i_list instanceof pMediaDocumentList ) {
				pMediaDocument i_doc = getMediaDocument(i_list.getID(), p_file);

				if ( i_doc!=null ) {
					return i_doc;
				}
			}
		}

		return null;
	}

	public pMediaDocument getMediaDocument(String p_list_id, File p_file) {
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);

		if ( i_list instanceof pMediaDocumentList ) {
			return ((pMediaDocumentList)i_list).get(p_file);
		}

		return null;
	}

	public pMediaDocumentGroup getMediaDocumentGroup(String p_list_id, pGroupKey p_key) {
		if ( p_key==null ) {
			return null;
		}

		// Null or invalid keys return null without looking up the list.
		if ( !p_key.isValid() ) {
			return null;
		}

		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);

		if ( i_list instanceof pMediaDocumentGroupList ) {
			return ((pMediaDocumentGroupList)i_list).get(p_key);
		}

		return null;
	}

	public pMediaDocumentGroup getMediaDocumentGroup(String p_list_id, String p_name) {
		if ( p_name==null ) {
			return null;
		}

		if ( !pString.isValid(p_name) ) {
			return null;
		}

		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);

		if ( i_list instanceof pMediaDocumentGroupList ) {
			return ((pMediaDocumentGroupList)i_list).get(new pGroupKey(this, p_name, null));
		}

		return null;
	}

	public List<pMediaDocumentGroup> getMediaDocumentGroups(pMediaDocument p_doc) {
		ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
		pMediaLibrary_ObjectList i_list;

		for(String i_id : m_data_lists.keySet()) {
			i_list = m_data_lists.get(i_id);

			if ( i_list instanceof pMediaDocumentGroupList ) {
				// search yields group IDs; each is resolved back to its group in the same list.
				for(String i_gid : ((pMediaDocumentGroupList)i_list).search(p_doc) ) {
					i_result.add(((pMediaDocumentGroupList)i_list).getByID(i_gid));
				}
			}
		}

		return i_result;
	}

	private pMediaLibrarySearch m_search = new pMediaLibrarySearch(this);

	public pSimpleList search(pString.pTextMatch p_text) {
		return m_search.search(p_text);
	}
}
