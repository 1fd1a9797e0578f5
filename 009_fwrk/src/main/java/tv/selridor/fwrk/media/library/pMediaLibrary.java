package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movies;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolders;
import tv.selridor.fwrk.media.library.data.pPodcasts_Medias;
import tv.selridor.fwrk.media.library.data.pRadios_Medias;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.fwrk.media.library.data.pTVShows_Seasons;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pAbstractFileFilter;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObjectCache;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	public static final long serialVersionUID = 4178918784091587936L;

	public static final String TRACE_PREFIX = "MediaLibrary";

	private static HashMap<String, pMediaLibrary> m_libraries;
	private static pObjectCache m_cache_libraries;

	/**
	 * In Java source each "\\\\" is one escaped backslash in the regex, so this matches a
	 * backslash, "=", one ASCII letter and a backslash, e.g. "\=M\".
	 */
	static final Pattern PATTERN_FOLDERNAME = Pattern.compile("\\\\=[a-zA-Z]\\\\");

	public static final String UARG_NAME_PC_FILTERING = "ml-pc-filtering";

	public static final pConfigObfuscatedProperty PROP_DB_USERNAME = new pConfigObfuscatedProperty("db.${ID}.username", "#Nl2Uso4q/7nE6rmd8ElEpiHcfdsUnGI6EgSY5CVaz083bU0AOcGnABcnOmqPWCCVEFSGueboVaHMlu7t2KcihQ==", true, false, false, false, false);
	public static final pConfigObfuscatedProperty PROP_DB_SID = new pConfigObfuscatedProperty("db.${ID}.id", "yCi5KyJtGtyOfjLyUCEvlF8PF4qava5j+iArTxC/tJcqjPi4Bp9FfmJDc+9FPycFK1jfCf8ooQl==", true, false, false, false, false);
	public static final pConfigObfuscatedProperty PROP_DB_PASSWORD = new pConfigObfuscatedProperty("db.${ID}.password", "6lf7BY1xvrsB9dW2mQRCW0R5Fel8qDkJ/t5J2vyldsjEVy/xbCBldcTg+ZXLrCtjq3lrR6k=", true, false, false, false, false);

	/**
	 * Top-level group key for this library, with the display name "(Root)" and an empty key.
	 */
	public final pGroupKey ROOT = new pGroupKey(this, "(Root)", "");
	private File m_data_folder_next_backup;
	private pMediaDocumentList m_music;
	private pMusic_Albums m_albums;
	private pPodcasts_Medias m_podcasts;
	private pMediaDocumentList m_movies;
	private pMovies_Movies m_movies_movies;
	private pMediaDocumentGroupGroupList m_movie_groups;
	private pMediaDocumentList m_homevideos;
	private pHomeVideos_Movies m_homevideos_movies;
	private pTVShows_Episodes m_tvshows;
	private pTVShows_Seasons m_tvshows_seasons;
	private pBooks_Medias m_books;
	private pPictures_PictureFolders m_pictures;
	protected pMediaDocumentGroupList m_pictures_groups;
	private pMediaDocumentGroupList m_playlists;
	private pRadios_Medias m_radios;
	private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<>();
	private boolean m_ignoreCase = true;
	private boolean m_ignoreCase_set = false;

	private static String[] MNAME_CANNOTCHANGE_FILTER = { "metadata.copyright", "metadata.purchase.account", "metadata.purchase.account.type", "metadata.purchase.country", "metadata.purchase.date" };

	public static final  String[] MNAME_UNCHANGED = { "metadata.title", "metadata.year", "metadata.artist", "metadata.album", "metadata.track", "metadata.disc", "metadata.season", "metadata.tv.episode",
			"metadata.tv.episode.id", "metadata.show" };

	/**
	 * Only pMusic_Album objects pass. An album with a null name is accepted; only the exact name
	 * "(Various Albums)" is rejected.
	 */
	public static final pFilter FILTER_ALBUM_NOT_VARIOUS_ALBUMS = new pFilter() {
		@Override
		public boolean accept(Object p_object) {
			if (p_object instanceof pMusic_Album) {
				String i_name = ((pMusic_Album) p_object).getName();
				if (i_name != null && i_name.equals("(Various Albums)")) {
					return false;
				}
				else {
					return true;
				}
			}
			else {
				return false;
			}
		}
	};

	/**
	 * Same rules as above, but rejecting only "(Unknown)".
	 */
	public static final pFilter FILTER_ALBUM_NOT_UNKNOWN = new pFilter() {
		@Override
		public boolean accept(Object p_object) {
			if (p_object instanceof pMusic_Album) {
				String i_name = ((pMusic_Album) p_object).getName();
				if (i_name != null && i_name.equals("(Unknown)")) {
					return false;
				}
				else {
					return true;
				}
			}
			else {
				return false;
			}
		}
	};

	/**
	 * Rejects "(Featured In)" albums. Non-album objects fail both this filter and
	 * FILTER_ALBUM_FEATURED_IN, so the two are not exact opposites.
	 */
	public static final pFilter FILTER_ALBUM_NOT_FEATURED_IN = new pFilter() {
		@Override
		public boolean accept(Object p_object) {
			if (p_object instanceof pMusic_Album) {
				String i_name = ((pMusic_Album) p_object).getName();
				if (i_name != null && i_name.equals("(Featured In)")) {
					return false;
				}
				else {
					return true;
				}
			}
			else {
				return false;
			}
		}
	};

	/**
	 * Accepts only albums named exactly "(Featured In)", case-sensitive.
	 */
	public static final pFilter FILTER_ALBUM_FEATURED_IN = new pFilter() {
		@Override
		public boolean accept(Object p_object) {
			if (p_object instanceof pMusic_Album) {
				String i_name = ((pMusic_Album) p_object).getName();
				if (i_name != null && i_name.equals("(Featured In)")) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Matches names ending in "_artwork_", one or more digits and a jpg extension in any case,
	 * e.g. "cover_artwork_12.JPG".
	 */
	private static final Pattern PATTERN_ARTWORK = Pattern.compile(".*_artwork_[0-9]+.[jJ][pP][gG]");

	private static final String[] FOLDER_JPG_NAMES = { "folder.jpg", "folder0.jpg", "folder1.jpg", "folder2.jpg", "folder3.jpg", "folder4.jpg", "folder5.jpg", "folder6.jpg", "folder7.jpg", "folder8.jpg", "folder9.jpg" };

	/**
	 * The image-type check runs first, so anything else is rejected before the name rules.
	 * "folder.jpg" matches as a suffix, without case, so "MyFolder.JPG" and "folder7.jpg" are both
	 * excluded.
	 */
	public static final pAbstractFileFilter FILTER_FILE_PICTURE = new pAbstractFileFilter() {
		public boolean accept(File dir, String name) {
			File i_file = new File(dir, name);
			if (!pImageFileDocumentType.DEFAULT.accept(i_file)) {
				return false;
			}
			if (pFilenameUtil.extensionMatches(name, ".thm")) {
				return false;
			}
			if (name.equalsIgnoreCase("htmldir.jpg")) {
				return false;
			}
			if (name.equalsIgnoreCase("htmldir.gif")) {
				return false;
			}
			if (pString.endsWithIgnoreCase(name, FOLDER_JPG_NAMES)) {
				return false;
			}
			if (PATTERN_ARTWORK.matcher(name).matches()) {
				return false;
			}
			if (pString.startsWithIgnoreCase(name, "AlbumArt")) {
				return false;
			}
			if (i_file.isHidden()) {
				return false;
			}
			return true;
		}

		@Override
		public boolean accept(File file) {
			return accept(file.getParentFile(), file.getName());
		}
	};

	/**
	 * Hidden, "AlbumArt*" and ".thm" files are rejected here too, so they pass neither picture
	 * filter.
	 */
	public static final pAbstractFileFilter FILTER_FILE_NOPICTURE = new pAbstractFileFilter() {
		public boolean accept(File dir, String name) {
			File i_file = new File(dir, name);
			if (i_file.isHidden()) {
				return false;
			}
			if (pString.startsWithIgnoreCase(name, "AlbumArt")) {
				return false;
			}
			if (pFilenameUtil.extensionMatches(name, ".thm")) {
				return false;
			}
			if (pImageFileDocumentType.DEFAULT.accept(i_file)) {
				return false;
			}
			return true;
		}

		@Override
		public boolean accept(File file) {
			return accept(file.getParentFile(), file.getName());
		}
	};

	/**
	 * Excludes only the artwork subfolder, compared without case; every other name is accepted.
	 */
	public static final FilenameFilter FILTER_PICTURE_FOLDER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return !pString.equalsIgnoreCase(name, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS);
		}
	};

	/**
	 * A candidate must exist, be a directory and be readable before any marker checks.
	 */
	public static final FilenameFilter FILTER_LIBRARY_FOLDER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			File i_folder = new File(dir, name);
			if (!i_folder.exists()) {
				return false;
			}
			if (!i_folder.isDirectory()) {
				return false;
			}
			if (!i_folder.canRead()) {
				return false;
			}
			// Either marker file is enough; both are looked up relative to the candidate folder.
			if (new File(i_folder, "music-medias.mlb").exists()) {
				return true;
			}
			if (new File(i_folder, "data/music-medias").exists()) {
				return true;
			}
			// A folder with neither marker file still counts as a library if it is already in the
			// shared cache, keyed by its File. The cache is static, so lookups hold its lock.
			synchronized (m_cache_libraries) {
				pMediaLibrary i_library = (pMediaLibrary) m_cache_libraries.get(i_folder);
				if (i_library != null) {
					return true;
				}
				else {
					return false;
				}
			}
		}
	};

	/**
	 * Only the folder's name is tested, never its contents. Names with ".itlp" or ".ite"
	 * extensions, the artwork subfolder and "[Originals]" (any case) are skipped.
	 */
	public static final FilenameFilter FILTER_FOLDER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			File p_file = new File(dir, name);
			if (pFilenameUtil.extensionMatches(p_file.getName(), ".itlp")) {
				return false;
			}
			if (pFilenameUtil.extensionMatches(p_file.getName(), ".ite")) {
				return false;
			}
			if (pString.equalsIgnoreCase(p_file.getName(), pMediaPlugin.FILE_ARTWORK_SUBFOLDERS)) {
				// Ignore artwork folder
				return false;
			}
			if (p_file.getName().equalsIgnoreCase("[Originals]")) {
				return false;
			}
			return true;
		}
	};

	public static pFilePersistentProperties OPTIONS;

	private static final String TASK_VALUE_ID_IMPORT_FILES_PLAYLIST_FILES = "import.files.playlist.files";

	private static final String TASK_VALUE_ID_IMPORT_FILES_IMPORTED = "import.files.imported";

	private static final String TASK_VALUE_ID_IMPORT_FOLDERS_PICTURES_ONLY = "import.folders.pictures.only";

	private static final String TASK_VALUE_ID_IMPORT_VIDEOS_AS_HOME_VIDEOS = "import.videos.as.home.videos";

	public static final ArrayList<String> TASK_VALUE_IDS = new ArrayList<String>();

	public static final ArrayList<String> TASK_VALUE_TECH_IDS = new ArrayList<String>();

	private ArrayList<Object> m_bin = new ArrayList<Object>();

	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

	private pHandler_SetMetadata m_handler_setMetadata = new pHandler_SetMetadata();

	private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();

	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);

	private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();

	private pHandler_AutoAddFiles m_handler_autoaddfiles;

	private pHandler_Remove m_handler_remove = new pHandler_Remove();

	private pHandler_Rename m_handler_rename = new pHandler_Rename();

	/**
	 * Any property event re-reads the whole library name from the user properties, whichever
	 * property changed.
	 */
	private PropertyChangeListener m_listener_name = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(getUserProperties()));
		}
	};

	/**
	 * The new value must be stored in m_props_local before the flag is read, since the lock
	 * decision reads it from there. A locking error is printed and not rethrown, so the listener
	 * never fails the event.
	 */
	private PropertyChangeListener m_listener_filelock = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			m_props_local.setProperty(p_event.getPropertyName(), pString.valueOf(p_event.getNewValue(), null));
			if (pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getBoolean(m_props_local)) {
				try {
					lockFolder(pMediaLibrary.this);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				closeFolderLock();
			}
		}
	};

	/**
	 * Mirrors each config change into m_props_local; a null new value removes the key instead of
	 * storing it.
	 */
	private PropertyChangeListener m_listener_config = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event.getNewValue() == null) {
				m_props_local.remove(p_event.getPropertyName());
			}
			else {
				m_props_local.setProperty(p_event.getPropertyName(), pString.valueOf(p_event.getNewValue(), null));
			}
		}
	};

	private pFilePersistentProperties m_props_local;
	private pSimpleDB m_data_db;
	private Hashtable<String, pFilter_Deny> m_data_filters_deny = new Hashtable<>();
	private Hashtable<String, pFilter_Allow> m_data_filters_allow = new Hashtable<>();
	private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");
	pHandler_Update m_handler_update = new pHandler_Update();
	private pFilePersistentProperties m_data_tags_groups;

	/**
	 * As built, the loader pool has 4 core and 4 maximum threads with a 10000 ms keep-alive. Its
	 * threads belong to the "MediaLibrary Loader" group.
	 */
	private pManagedThreadPoolExecutor m_executor = (pManagedThreadPoolExecutor) pManagedThreadPoolExecutor.configure(new pManagedThreadPoolExecutor("loader", 4, 4, 10000L, TimeUnit.MILLISECONDS, new pThreadFactory(new ThreadGroup("MediaLibrary Loader"), true)), new pConfigHandler(pMediaLibrary.class));

	public static final Pattern PATTERN_URL_TITLE;

	public static final Pattern PATTERN_URL_TITLE2;

	private static final String[] CUSTOM_THUMBS;

	private pMediaLibrarySearch m_search = new pMediaLibrarySearch(this);

	private Date m_history_date = new Date();

	private File m_history_file;

	private String m_owner_id;

}
