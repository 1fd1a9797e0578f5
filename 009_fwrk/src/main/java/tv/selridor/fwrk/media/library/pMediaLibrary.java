package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.desktop.pImagesDesktop;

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
import tv.selridor.fwrk.media.library.data.*;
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
import java.util.UUID;
import tv.selridor.fwrk.backup.pBackupManager;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFileUtil;
import java.awt.Component;
import java.util.Map;
import tv.selridor.fwrk.db.pSimpleDBManager;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasName;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pDefaultAPIClient;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pErrorString;
import tv.selridor.ptools.util.pLoadProperties;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;
import java.util.Collections;
import tv.selridor.fwrk.backup.pBackup;
import tv.selridor.fwrk.backup.pBackup_Folder;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.fwrk.media.plist.piTunesPlist;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pObject;
import tv.selridor.fwrk.concurrent.util.pThread;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.swing.util.service.pFileToMediaFilelist;
import tv.selridor.ptools.event.util.pErrorEventHandlerUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pVolumeUtil;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.util.pCalendarUtil;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pBBCiPlayerMedia;
import tv.selridor.fwrk.media.library.provider.pCrunchyrollMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import java.net.URISyntaxException;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.fwrk.media.library.data.pBooks_Groups;
import tv.selridor.fwrk.media.library.data.pPictures_Groups;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.swing.util.service.pCompressImageFile;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import java.util.concurrent.ThreadFactory;
import tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueue;
import tv.selridor.fwrk.concurrent.util.pSequencedThreadPoolExecutor;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Playlist;
import tv.selridor.ptools.util.pBaseSimpleList;
import java.util.Locale;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.pPlayCount;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import java.io.FileFilter;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.cue.pCUETrack;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pProperty;
import java.util.Comparator;
import tv.selridor.fwrk.media.pMediaUtil.pProvider_String;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.string.pStringProviders.pStringProvider;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pObjectProvider;
import tv.selridor.swing.util.pSimpleSwingObject;
import tv.selridor.swing.util.pSwingObject;
import java.lang.reflect.Constructor;
import java.util.Set;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.util.pFastListUnion;
import java.util.Collection;
import java.text.ParseException;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;
import tv.selridor.ptools.io.pStaticFile;
import tv.selridor.ptools.util.pDateTimeParser;
import tv.selridor.ptools.util.pDateUtil;
import java.io.InputStream;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.ptools.data.util.pMD5;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.xml.pXmlUtil;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.reflect.util.pArrayUtil;

/**
 * Media library stored in a folder. Files are routed into per-type lists (music, movies, home
 * videos, TV shows, radios, plus podcasts, books and pictures found by list ID in m_data_lists).
 * It holds the object lists by ID and runs metadata and removal tasks through m_handler_threads.
 */
@SuppressWarnings({"serial","unchecked"})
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

    static {
        TASK_VALUE_TECH_IDS.add("resolve");
        TASK_VALUE_TECH_IDS.add("volume.name");
        TASK_VALUE_TECH_IDS.add("import.files.playlist.files");
        TASK_VALUE_TECH_IDS.add("import.files.imported");
        TASK_VALUE_TECH_IDS.add("import.folders.pictures.only");

        for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
            // One entry per media list ID, e.g. list "a" gives "disabled.a".
            TASK_VALUE_TECH_IDS.add(new StringBuilder("disabled.").append(i_lid).toString());
        }

        TASK_VALUE_IDS.add("display.name");
        TASK_VALUE_IDS.add("description");
        TASK_VALUE_IDS.add("enabled");
        TASK_VALUE_IDS.add("folder");

        // Every technical ID is also a task value ID. The loop above must run first so the
        // "disabled." entries are copied too.
        for (String i_id : TASK_VALUE_TECH_IDS) {
            TASK_VALUE_IDS.add(i_id);
        }

        // Each job property name is cut to what follows the 21-character prefix
        // "object.(${ID}).value.", so a name like "object.(${ID}).value.x" adds "x". substring
        // only checks length, not content, so these names must really start with that prefix.
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS.getName().substring(
                "object.(${ID}).value.".length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS.getName().substring(
                "object.(${ID}).value.".length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS.getName().substring(
                "object.(${ID}).value.".length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS.getName().substring(
                "object.(${ID}).value.".length()));

        // Cache of opened libraries
        m_libraries = new HashMap<String, pMediaLibrary>();
        m_cache_libraries = new pMediaLibrary$10("0", "Media Libraries");
        OPTIONS = pFilePersistentProperties.open(pMediaLibrary.class.getName() + ".cfg");
        // Cached libraries are removed once unlocked, but not for being obsolete.
        m_cache_libraries.setRemoveObsoleteObjects(false);
        m_cache_libraries.setRemoveUnlockedObjects(true);
        // Registered under the class name so the shared default cache can reach this cache.
        pObjectCache.getDefaultInstance().put(pMediaLibrary.class.getName(), m_cache_libraries);

        // Register string providers for library metadata
        pStringProviders.getDefaultInstance("metadata.book.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_books);
            }
        });
        pStringProviders.getDefaultInstance("metadata.episode.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_tvshows);
            }
        });
        pStringProviders.getDefaultInstance("metadata.homevideos.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_homevideos);
            }
        });
        pStringProviders.getDefaultInstance("metadata.image.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Looked up by key, so if no "pictures.medias" list is registered, null is passed
                // to the parent provider. The picture folder count uses the same list.
                return p_parent.toString(p_object.m_data_lists.get("pictures.medias"));
            }
        });
        pStringProviders.getDefaultInstance("metadata.movie.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Uses size() directly rather than the parent provider, so m_movies_movies must be
                // set before this is asked. The same applies to m_playlists below.
                return pString.toString(p_object.m_movies_movies.size());
            }
        });
        pStringProviders.getDefaultInstance("metadata.movieVideo.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_movies);
            }
        });
        pStringProviders.getDefaultInstance("metadata.musicVideo.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_music);
            }
        });
        pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_data_lists.get("pictures.medias"));
            }
        });
        pStringProviders.getDefaultInstance("metadata.playlist.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return pString.toString(p_object.m_playlists.size());
            }
        });
        pStringProviders.getDefaultInstance("metadata.songs.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_music);
            }
        });
        pStringProviders.getDefaultInstance("metadata.title", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                String i_title = pMediaLibraryConstants.PNAME_TITLE.getValue(p_object.getUserProperties());
                // Falls back to the folder name when no title property is set.
                return i_title != null ? i_title : p_object.getFolder().getName();
            }
        });
        pStringProviders.getDefaultInstance("metadata.track.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Each count must parse as a base-10 integer, or Integer.parseInt throws
                // NumberFormatException out of this provider. For example, counts "3", "5" and "2"
                // give "10".
                int i_music_tracks = Integer.parseInt(p_parent.toString(p_object.m_music), 10);
                int i_movies_tracks = Integer.parseInt(p_parent.toString(p_object.m_movies), 10);
                int i_tvshows_tracks = Integer.parseInt(p_parent.toString(p_object.m_tvshows), 10);
                long i_totel = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_totel);
            }
        });
        pStringProviders.getDefaultInstance("metadata.video.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Same sum as "metadata.track.count": music, movies and TV show counts added
                // together.
                int i_music_tracks = Integer.parseInt(p_parent.toString(p_object.m_music), 10);
                int i_movies_tracks = Integer.parseInt(p_parent.toString(p_object.m_movies), 10);
                int i_tvshows_tracks = Integer.parseInt(p_parent.toString(p_object.m_tvshows), 10);
                long i_totel = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_totel);
            }
        });
        pStringProviders.getDefaultInstance("properties.content.summary", false)
                .addStringProvider(Object.class, new pStringProviders.pStringProvider<Object>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, Object p_object) {
                return pMediaLibrary.contentSummary(p_object);
            }
        });
        pStringProviders.getDefaultInstance("properties.content.summary", false)
                .addStringProvider(File.class, new pStringProviders.pStringProvider<File>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
                // Only folders holding a library are summarized
                if (new File(p_file, "music-medias.mlb").exists()) {
                    pMediaLibrary i_library = null;
                    try {
                        // The library is opened with this provider as owner and closed in the
                        // finally block with the same owner. A failure while summarizing still
                        // releases it, and any Throwable is printed and gives null.
                        i_library = pMediaLibrary.openLibrary(p_file, this, true);
                        return p_parent.toString(i_library);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (i_library != null) {
                            pMediaLibrary.closeLibrary(i_library, this);
                        }
                    }
                }
                return null;
            }
        });

        // Group 1 is the title and group 2 a four-digit year. "Watch Foo (1999) online now" gives
        // "Foo" and "1999". The title group is greedy, so it takes everything up to the last year
        // in parentheses.
        PATTERN_URL_TITLE = Pattern.compile("Watch (.*) \\(([0-9]{4})\\) online.*");
        PATTERN_URL_TITLE2 = Pattern.compile("Watch (.*) instantly.*");
        // Entries come in pairs: even indexes hold a name suffix, and the odd index after each
        // holds its artwork folder, e.g. ".tags" goes with "artwork/tags/".
        CUSTOM_THUMBS = new String[] { ".genres", "artwork/genres/", ".tags", "artwork/tags/", ".authors",
                "artwork/authors/", ".artists", "artwork/artists/", ".actors", "artwork/actors/", ".models",
                "artwork/models/" };
    }

    /**
     * @param p_folder
     * @param p_props
     *            The properties of the library
     * @param p_props_local
     *            The properties of the library with exclusive value for this computer
     */
    protected pMediaLibrary(final File p_folder, final pFilePersistentProperties p_props, final pFilePersistentProperties p_props_local) {
        super(p_folder);

        // Register Options
        pConfigBooleanProperty i_boolean = pMediaLibraryConstants.PROP_LIBRARY_LIST_ENABLED;

        // Registers the list-enabled query once without a list ID, then once per list ID with that
        // ID as its argument.
        getConfigHandler().register(i_boolean.getName(), new pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery(i_boolean, null));
        for (String i_list_id : pMediaLibraryConstants.LISTIDS) {
            getConfigHandler().register(i_boolean.getName(i_list_id),
                    new pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery(i_boolean, new String[] { i_list_id }));
        }

        // Init props
        setComponentProperties(getDefaultComponentProperties());
        setUserProperties(p_props);
        m_props_local = p_props_local;

        // Init data object for new libraries
        if (getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_CREATED_BY) == null) {
            // No configuration property exist -> main configuration
            getConfigHandler().setBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP, "pictures.groups",
                    true);
            pMediaLibraryConstants.PROP_LIBRARY_CREATED_DATE.setValue(p_props, null, System.currentTimeMillis());
            getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_CREATED_BY, System.getProperty("user.name"));
        }
        // The opened date is rewritten on every construction.
        pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.setValue(p_props, null, System.currentTimeMillis());

        String i_id = pMediaLibraryConstants.PROP_LIBRARY_ID.getValue(p_props);
        changeID(pPattern.replaceMinus(i_id, ""));
        // When no ID is stored, a random UUID is generated and persisted. Later opens then reuse
        // it instead of creating a new identity. The stored property keeps the UUID as generated,
        // while the in-memory ID goes through pPattern.replaceMinus.
        if (getID() == null) {
            // No previous ID registered, create new one
            i_id = UUID.randomUUID().toString();
            changeID(pPattern.replaceMinus(i_id, ""));
            p_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, i_id);
        }

        // Writes the name back to the properties, keeping the stored value in step with getName().
        setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(p_props));
        if (getName() != null) {
            p_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_NAME, getName());
        }

        // Listen to changes in name, file lock and configuration
        getUserProperties().addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(), m_listener_name);
        getUserProperties()
                .addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(), m_listener_filelock);

        getUserProperties().addPropertyChangeListener(m_listener_config);

        m_data_folder_next_backup = pBackupManager.getDefaultInstance().createNextBackupFolder(this);

        // The owner ID is built from the final ID, e.g. ID "abc" gives "$library-abc". It must
        // come after the ID is settled.
        m_owner_id = new StringBuilder("$library-").append(getID()).toString();
    }

    public long lastModified() {
        // A library counts as modified when its user properties file was.
        return getUserProperties().lastModified();
    }

    public void updated() {
    }

    /**
     * Resolve the thumbnail of a document from its artwork metadata.
     *
     * @param p_doc
     *            A document which thumbnail was found to be missing
     * @return The location of the artwork, or null if none is set
     */
    public File resolveMissingThumbnail(Object p_doc) {
        // Only documents and document groups are checked. Any other object, or an artwork value
        // that fails pString.isValid, gives null.
        if (p_doc instanceof pMediaDocument) {
            // Check the artwork metadata
            String i_artf = ((pMediaDocument) p_doc).getProperty("metadata.artwork");
            if (pString.isValid(i_artf)) {
                return pFileUtil.resolveFile(new File(i_artf));
            }
        }

        if (p_doc instanceof pMediaDocumentGroup) {
            // Check the artwork metadata
            String i_artf = ((pMediaDocumentGroup) p_doc).getProperty("metadata.artwork");
            if (pString.isValid(i_artf)) {
                return pFileUtil.resolveFile(new File(i_artf));
            }
        }
        return null;
    }

    @Override
    public File getDefaultBackdropFile() {
        return new File(getFolder(), "backdrop/0.jpg");
    }

    @Override
    public File getDefaultImageFile() {
        return new File(getFolder(), "image/0.jpg");
    }

    @Override
    public File getDefaultPosterFile() {
        return new File(getFolder(), "poster/0.jpg");
    }

    @Override
    public File getDefaultScreenshotFile() {
        return new File(getFolder(), "screenshot/0.jpg");
    }

    @Override
    public File getDefaultBannerFile() {
        return new File(getFolder(), "banner/0.jpg");
    }

    @Override
    public File getDefaultThumbnailFile() {
        // The file name comes from configuration and is resolved inside the library folder.
        return new File(getFolder(), getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_THUMBNAIL_FILENAME));
    }

    @Override
    public File[] getDefaultImageFiles() {
        // Only the backdrop is listed as a default image.
        return new File[] { getDefaultBackdropFile() };
    }

    /**
     * Opens the library's data (one table per list under "data/") and builds its lists, each
     * after the lists it is built from, then starts the automatic imports and marks the library
     * RUNNING, the state its metadata and image changes require. openLibrary calls it once, on
     * the first open.
     */
    protected synchronized void load() {
        setStatus("MediaLibrary", "Loading library...");
        m_data_db = pSimpleDBManager.getDefaultInstance().getDB(new File(getFolder(), "data"));
        m_data_tags_groups = pFilePersistentProperties.open(new File(getFolder(), "data/tags-groups.cfg"));

        // Music
        m_music = addList(new pMusic_Songs(this));
        m_albums = addList(new pMusic_Albums(m_music));
        addList(new pMusic_Artists(m_albums));
        addList(new pMusic_Genres(m_albums));
        // Podcasts
        m_podcasts = addList(new pPodcasts_Medias(this));
        pPodcasts_Albums i_podcasts_albums = addList(new pPodcasts_Albums(m_podcasts));
        addList(new pPodcasts_Genres(i_podcasts_albums));
        // Movies
        m_movies = addList(new pMediaDocumentList(pMediaLibraryConstants.LISTID_MOVIES_MEDIAS, this, pMovies_Media.class, true));
        m_movies_movies = addList(new pMovies_Movies(m_movies));
        addList(new pMovies_Genres(m_movies_movies));
        addList(new pMovies_Tags(m_movies_movies));
        m_movie_groups = addList(new pMediaDocumentGroupGroupList(pMediaLibraryConstants.LISTID_MOVIES_GROUPS, m_movies_movies, pMovies_Group.class, true));
        // Home videos
        m_homevideos = addList(new pHomeVideos_Medias(this));
        m_homevideos_movies = addList(new pHomeVideos_Movies(m_homevideos));
        addList(new pHomeVideos_Tags(m_homevideos_movies));
        // TV shows
        m_tvshows = addList(new pTVShows_Episodes(this));
        m_tvshows_seasons = addList(new pTVShows_Seasons(m_tvshows));
        addList(new pTVShows_Genres(m_tvshows_seasons));
        addList(new pTVShows_Actors(m_tvshows_seasons));
        addList(new pMovies_Actors(m_movies_movies, m_tvshows_seasons));
        // Books
        m_books = addList(new pBooks_Medias(this));
        addList(new pBooks_Groups(m_books));
        addList(new pBooks_Genres(m_books));
        addList(new pBooks_Authors(m_books));
        addList(new pMediaDocumentGroupList_Genres(pMediaLibraryConstants.LISTID_BOOKS_TAGS, m_books, pMediaUtil.METADATA_TYPE.TAGS, pBooks_Tag.class, true));
        // Pictures
        m_pictures = addList(new pPictures_PictureFolders(this));
        m_pictures_groups = addList(new pPictures_Groups(m_pictures));
        addList(new pPictures_Genres(m_pictures));
        addList(new pPictures_Authors(m_pictures));
        addList(new pPictures_Models(m_pictures));
        addList(new pMediaDocumentGroupList_Genres(pMediaLibraryConstants.LISTID_PICTURES_TAGS, m_pictures, pMediaUtil.METADATA_TYPE.TAGS, pPictures_Tag.class, true));
        // Radios
        m_radios = addList(new pRadios_Medias(this));
        pRadios_Radios i_radios = addList(new pRadios_Radios(m_radios));
        addList(new pRadios_Genres(i_radios));
        // Playlists
        m_playlists = addList(new pPlaylists_Medias(pMediaLibraryConstants.LISTID_PLAYLISTS_MEDIAS, m_music));
        addList(new pPlaylists_Default(pMediaLibraryConstants.LISTID_PLAYLISTS_DEFAULT, m_music));
        addList(new pPlaylists_Groups(this, (pPlaylists_Medias) m_playlists));
        addList(new pGroupPlaylists_Medias(pMediaLibraryConstants.LISTID_GROUP_PLAYLISTS_MEDIAS, m_playlists));

        m_handler_autoaddfiles = new pHandler_AutoAddFiles(this);
        m_handler_state.setState(pStateHandler.STATE.RUNNING);
        setStatus("MediaLibrary", "Loading library... Done.");
    }

    private <T extends pMediaLibrary_ObjectList> T addList(final T p_list) {
        m_data_lists.put(p_list.getType(), p_list);
        return p_list;
    }

    /**
     * The list registered under the ID (e.g. "music.medias"), null when the library has none.
     */
    public pMediaLibrary_ObjectList getObjectList(final String p_listid) {
        return m_data_lists.get(p_listid);
    }

    /**
     * The objects of the list registered under the ID, null when the library has no such list.
     */
    public pSimpleList getList(final String p_listid) {
        final pMediaLibrary_ObjectList i_list = getObjectList(p_listid);
        return (i_list != null) ? i_list.getList() : null;
    }

    /**
     * The comparator of the list registered under the ID, null when the library has no such list.
     */
    public Comparator<Object> getListComparator(final String p_listid) {
        final pMediaLibrary_ObjectList i_list = getObjectList(p_listid);
        return (i_list != null) ? i_list.getListComparator() : null;
    }

    public pMediaDocumentGroup getRootGroup(final String p_listid) {
        final pMediaLibrary_ObjectList i_list = getObjectList(p_listid);
        return (i_list != null) ? i_list.getRootGroup() : null;
    }

    public pMediaDocumentGroupGroup getRootGroupGroup(final String p_listid) {
        final pMediaLibrary_ObjectList i_list = getObjectList(p_listid);
        return (i_list != null) ? i_list.getRootGroupGroup() : null;
    }

    /**
     * The grouping (genre) given by default to the objects of a tag, kept per tag name.
     */
    public String getDefaultTagGrouping(final String p_tag) {
        return (m_data_tags_groups != null && p_tag != null) ? m_data_tags_groups.getProperty(p_tag) : null;
    }

    public void setDefaultTagGrouping(final String p_tag, final String p_value) {
        if (m_data_tags_groups == null || p_tag == null)
            return;
        if (p_value == null)
            m_data_tags_groups.remove(p_tag);
        else
            m_data_tags_groups.setProperty(p_tag, p_value);
    }

  public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
  {
    /**
     * Returns the library where the object is.
     * 
     * @return <code>pMediaLibrary</code> library.
     */
    pMediaLibrary getMediaLibrary();

    /**
     * Checks if a user can delete (remove/exclude) this object.
     * 
     * @return If a user can delete this object.
     */
    boolean userCanRemove();

    /**
     * Checks if a user can rename the name of this object (category or <i>media</i>).
     * 
     * @return If a user can rename the object name.
     */
    boolean userCanRename();

    /**
     * Checks if a user can play the works of this object, if <i>media</i>.
     * 
     * @return If a user can play the work of this object, if <i>media</i>.
     */
    boolean userCanPlay();

    /**
     * ID of the list (type) that this object belongs to and of the current database table.
     * 
     * @return list/table ID of this object.
     */
    String getListID();

    /** @return the thumbnail image for this object (may be null or have the default value) */
    File getDefaultThumbnailFile();

    /**
     * Parent object of this one within the library structure.
     * 
     * @return Parent <code>Object</code>.
     */
    Object getParent();

    /**
     * Letting parent object know that it should update its state.
     */
    void notityUpdatedInParentList();

    /**
     * Value of an object contained in the media document property map, like IDs of a video source, tags and metadata properties.
     * 
     * @param p_key <code>String</code> key or name of the value associated to the object.
     * @return <code>Object</code> value.
     */
    Object getValue(CharSequence p_key);

    /**
     * Sets the value of an object contained in the media document property map, like IDs of a video source, tags and metadata properties.
     * 
     * @param p_key <code>String</code> Key or name of the value associated to the object.
     * @param p_value <code>Object</code> value to assign to key.
     */
    void putValue(String p_key, Object p_value);

    /**
     * Notification for when the object was been modified, thus updated.
     */
    void updated();

    /**
     * Returns the library default backdrop, if any.<br>
     * 
     * @return Artwork backdrop file.
     */
    File getDefaultBackdropFile();

    /**
     * Returns the library default image, if any.<br>
     * 
     * @return Artwork image file.
     */
    File getDefaultImageFile();

    /**
     * Returns the library default poster, if any.
     * 
     * @return <i>poster</i> artwork thumbnail file.
     */
    File getDefaultPosterFile();

    /**
     * Returns library default screen shot, if any.
     * 
     * @return <i>screen shot</i> artwork thumbnail file.
     */
    File getDefaultScreenshotFile();

    /**
     * Returns library default banner, if any.
     * 
     * @return <i>banner</i> artwork thumbnail file.
     */
    File getDefaultBannerFile();

    /**
     * Returns the library default images, if any.<br>
     * 
     * @return <code>File[]</code> of artwork files, if any.
     */
    File[] getDefaultImageFiles();
    
    String getType ();
  }

    /*
     * ################ ~~~~~~~~ Other public methods ~~~~~~~~ ################
     */

    /**
     * Closes the library
     * 
     * @return
     *         true if success
     */
    protected boolean close() {
        setStatus("MediaLibrary", "Closing library...");
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":...");
        }

        // Any Throwable raised while saving or disposing is only printed. The rest of close still
        // runs, including closing the user properties, removing listeners and setting the DISPOSED
        // state, and the method returns true either way.
        try {
            // Save
            save();
            pFilePersistentProperties.close(m_data_tags_groups);

            // Remove handlers
            m_handler_addfiles = null;
            m_handler_findMetadata = null;
            m_handler_setMetadata = null;
            m_handler_setImage = null;
            if (m_handler_autoaddfiles != null) {
                m_handler_autoaddfiles.dispose();
            } // if
            m_handler_autoaddfiles = null;
            m_handler_rename = null;

            // Close
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentGroupGroupList) {
                    i_list.dispose();
                    i_list.m_library = null;
                } // if
            } // for
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentGroupList) {
                    i_list.dispose();
                    i_list.m_library = null;
                } // if
            } // for
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    i_list.dispose();
                    i_list.m_library = null;
                } // if
            } // for
            m_data_lists.clear();

            // Remove the things in the bin
            for (Object i_object : m_bin) {
                m_handler_remove.removeImpl(null, i_object, false, false, true);
            } // for
            m_handler_remove = null;

            // Clean memory
            if (m_handler_threads != null) {
                m_handler_threads.clear();
                m_handler_threads.dispose();
            } // if
            // Filters are cleared under the library lock, which the synchronized methods of this
            // class also hold.
            synchronized (this) {
                if (m_data_filters_deny != null) {
                    for (pFilter_Deny i_filter : m_data_filters_deny.values()) {
                        i_filter.dispose();
                    } // for
                    m_data_filters_deny.clear();
                } // if

                if (m_data_filters_allow != null) {
                    for (pFilter_Allow i_filter : m_data_filters_allow.values()) {
                        i_filter.dispose();
                    } // for
                    m_data_filters_allow.clear();
                } // if
            } // synch

            m_search = null;
            if (m_data_db != null) {
                pSimpleDBManager.getDefaultInstance().close(m_data_db);
            } // if
            dispose();
        } // try
        catch (Throwable ex) {
            ex.printStackTrace();
        } // catch

        if (getUserProperties() instanceof pFilePersistentProperties) {
            pFilePersistentProperties.close((pFilePersistentProperties) getUserProperties());
        } // if
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":... Done.");
        } // if
        setStatus("MediaLibrary", "Closing library... Done.");
        // These fields are nulled again outside the try, so they are cleared even when the try
        // stopped before reaching its own clean-up.
        m_handler_findMetadata = null;
        m_handler_setMetadata = null;
        m_handler_threads = null;
        m_albums = null;
        m_books = null;
        m_music = null;
        m_pictures_groups = null;
        m_playlists = null;
        m_movies = null;
        m_movie_groups = null;
        m_movies_movies = null;
        // Listeners are detached only after the user properties have been closed, so
        // getUserProperties() must still return the same object at this point.
        getUserProperties()
                .removePropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(), m_listener_name);
        m_listener_name = null;
        getUserProperties().removePropertyChangeListener(
                pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(),
                m_listener_filelock);
        m_listener_filelock = null;
        getUserProperties().removePropertyChangeListener(m_listener_config);
        m_listener_config = null;
        // DISPOSED is set near the end, after every resource above has been released or dropped.
        m_handler_state.setState(pStateHandler.STATE.DISPOSED);
        m_handler_update = null;
        return true;
    } // method

    /**
     * Adds a new group to a list.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_listid
     *        The list ID
     * @param p_type
     *        A type used only for error messages, like "Book Group".
     * @param p_name
     *        The name for the new group.
     *        
     * @return
     *         the new document group
     */
    private synchronized pMediaDocumentGroup addNewGroup(String p_listid, String p_type, String p_name)
            throws Exception {
        // Verifications
        if (p_name == null) {
            // Null and invalid names are rejected separately, so each case gets its own message.
            throw new Exception("A " + p_type + " Group name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A " + p_type + " Group name cannot be empty");
        } // if
        // p_listid must name a pMediaDocumentGroupList in m_data_lists. Another list type fails
        // the cast, and an unknown ID leaves i_list null.
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get(p_listid);
        // Groups are keyed by name with an empty second part. The same key form is used by
        // addNewPlaylist, getPlaylist and renameGroup.
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        // The existence check and the add run under the library lock, so another synchronized call
        // here cannot add the same name in between.
        if (i_list.get(i_key) != null) {
            throw new Exception("A " + p_type + " Group already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        i_list.add(i_group, null, false);

        // Write
        save();

        // Return
        firePropertyChange("new.group", null, i_group);
        return i_group;
    } // method

    /**
     * Adds a new group to a list of groups.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_listid
     *        The list ID
     * @param p_type
     *        A type used only for error messages, like "Movie Group".
     * @param p_name
     *        The name for the new group.
     *        
     * @return
     *         the new document group group
     */
    private synchronized pMediaDocumentGroupGroup addNewGroupGroup(String p_listid, String p_type, String p_name)
            throws Exception {
        // Verifications
        if (p_name == null) {
            throw new Exception("A " + p_type + " name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A " + p_type + " name cannot be empty");
        } // if
        // p_listid must name a pMediaDocumentGroupGroupList. Group groups are looked up by plain
        // name, not by pGroupKey.
        pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists.get(p_listid);
        if (i_list.get(p_name) != null) {
            throw new Exception("A " + p_type + " already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        i_list.add(i_group, false);

        // Write
        save();

        // Return
        firePropertyChange("new.group", null, i_group);
        return i_group;
    } // method

    /**
     * Adds a new book group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewBookGroup(String p_name) throws Exception {
        return addNewGroup("books.groups", "Book Group", p_name);
    } // method

    /**
     * Adds a new movie group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieGroup(String p_name)
            throws Exception {
        return addNewGroupGroup("movies.groups", "Movie Group", p_name);
    } // method

    /**
     * Adds a new movie actor group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieActor(String p_name)
            throws Exception {
        pMediaDocumentGroupGroup i_result = addNewGroupGroup("movies.actors", "Movie Actor", p_name);
        // The actor lookup is started only after the group has been added, saved and announced,
        // and it is passed no component.
        m_handler_findMetadata.findMetadata(null, i_result, false, true); // Look up the metadata of the new actor
        return i_result;
    } // method

    /**
     * Adds a new movie genre group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieGenre(String p_name)
            throws Exception {
        return addNewGroupGroup("movies.genres", "Movie Genre", p_name);
    } // method

    /**
     * Adds a new movie tag group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieTag(String p_name)
            throws Exception {
        return addNewGroupGroup("movies.tags", "Movie Tag", p_name);
    } // method

    /**
     * @param p_name
     *        The name of the movie group.
     * @return
     *         the media document group group (may be null)
     */
    public synchronized pMediaDocumentGroupGroup getMovieGroup(String p_name) {
        return m_movie_groups.get(p_name);
    } // method

    /**
     * Adds a new group for pictures.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewPicturesGroup(String p_name)
            throws Exception {
        return addNewGroup("pictures.groups", "Picture Folder Group", p_name);
    } // method

    /**
     * Adds a new genre group for pictures.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewPicturesGenre(String p_name)
            throws Exception {
        return addNewGroup("pictures.genres", "Picture Folder Genre", p_name);
    } // method

    /**
     * Adds a new tag group for pictures.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewPicturesTag(String p_name)
            throws Exception {
        return addNewGroup("pictures.tags", "Picture Folder Tag", p_name);
    } // method

    /**
     * Adds a new group group for playlists.
     * If a group group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewPlaylistGroup(String p_name)
            throws Exception {
        return addNewGroupGroup("playlists.groups", "Playlist Group", p_name);
    } // method

    /**
     * Adds a new playlist to the media library.
     * If a playlist with the same name already exists, the function throws an exception.
     * 
     * @param p_name
     *        The name of the new playlist.
     * @param p_metadata
     *        The metadata for the new playlist (may be null).
     *        
     * @return
     *         a new media document group
     */
    public synchronized pMediaDocumentGroup addNewPlaylist(String p_name, Map<String, Object> p_metadata)
            throws pDuplicateNameException {
        // Verification
        if (p_name == null) {
            // Unlike the group methods, playlist names fail with IllegalArgumentException, and a
            // duplicate raises the checked pDuplicateNameException.
            throw new IllegalArgumentException("A playlist name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        } // if
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException("A playlist already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        // Metadata values are stored as strings before the group joins the list, so the playlist
        // is added with its properties already set.
        if (p_metadata != null) {
            for (String i_mkey : p_metadata.keySet()) {
                i_group.setProperty(i_mkey, pString.valueOf(p_metadata.get(i_mkey), null));
            } // for
        } // if
        // No property change event is fired for playlists, unlike addNewGroup.
        i_list.add(i_group, null, false);

        // Write
        save();

        // Return
        return i_group;
    } // method

    /**
     * Returns an existing playlist.
     * 
     * @param p_name
     *        The name of the playlist to get.
     *        
     * @return
     *         a media document group (may be null)
     */
    public synchronized pMediaDocumentGroup getPlaylist(String p_name) throws pDuplicateNameException {
        // Verification
        if (p_name == null) {
            throw new IllegalArgumentException("A playlist name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        } // if
        // The lookup uses the same list and key form as addNewPlaylist, so a name added there is
        // found here.
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        return i_list.get(i_key);
    } // method

    /**
     * Renames a group within its list.
     * 
     * @param p_group
     *        The group that should be renamed.
     * @param p_name
     *        The new name, without any \ character. The parent folder of the current name is kept.
     */
    public synchronized void renameGroup(pMediaDocumentGroup p_group, String p_name)
            throws pDuplicateNameException, pUnauthorizedException {
        // Verifications
        if (p_name == null) {
            throw new IllegalArgumentException("A " + p_group.getHandlerCounters().getType() + " name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A " + p_group.getHandlerCounters().getType() + " name cannot be empty");
        } // if
        // Backslash is the folder separator in group names, so allowing one here would add a
        // folder level instead of renaming the last segment.
        if (p_name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("The new name is invalid: \\ characters are not allowed");
        } // if
        // The duplicate check covers only the list that already holds this group.
        pMediaDocumentGroupList i_list = p_group.m_parent;

        // Rename
        String i_gname = p_group.getName();
        // Only the last segment of the name changes, and the folder part of the current name is
        // kept. For example, a group named "Travel\Italy" renamed to "Spain" becomes
        // "Travel\Spain". A top-level name like "Italy" is simply replaced by "Spain". The
        // duplicate check below runs on this combined name.
        p_name = i_gname.indexOf('\\') < 0 ? p_name : dirname(i_gname) + "\\" + p_name;
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException(
                    "A " + p_group.getHandlerCounters().getType() + " already exists with the same name: " + p_name);
        } // if
        // The rename is saved at once. If a duplicate was found above, nothing is changed or
        // saved.
        i_list.rename(p_group, p_name);
        save();
    } // method

    /**
     * Renames a group group within its list.
     * 
     * @param p_group
     *        The group that should be renamed.
     * @param p_name
     *        The new name, without any \ character. The parent folder of the current name is kept.
     */
    public synchronized void renameGroupGroup(pMediaDocumentGroupGroup p_group, String p_name) throws Exception {
        // Verifications
        if (p_name == null) {
            throw new Exception("A " + p_group.getHandlerCounters().getType() + " name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A " + p_group.getHandlerCounters().getType() + " name cannot be empty");
        } // if
        if (p_name.indexOf('\\') >= 0) {
            throw new Exception("The new name is invalid: \\ characters are not allowed");
        } // if
        pMediaDocumentGroupGroupList i_list = p_group.m_parent;

        // Rename
        String i_gname = p_group.getName();
        // Same folder rule as renameGroup. For example, "Action\Old" renamed to "New" becomes
        // "Action\New". Here the duplicate check looks the name up directly, not through a
        // pGroupKey.
        p_name = i_gname.indexOf('\\') < 0 ? p_name : dirname(i_gname) + "\\" + p_name;
        if (i_list.get(p_name) != null) {
            throw new Exception(
                    "A " + p_group.getHandlerCounters().getType() + " already exists with the same name: " + p_name);
        } // if
        i_list.rename(p_group, p_name);
        save();
    } // method

    /**
     * Adds a new group playlist.
     * If a group playlist with the same name already exists, the function throws an exception.
     * 
     * @param p_name
     *        The name for the new group playlist.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewGroupPlaylist(String p_name)
            throws Exception {
        // Verifications
        if (p_name == null) {
            throw new Exception("A group playlist name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A group playlist name cannot be empty");
        } // if
        // Group playlists live in their own list, separate from the "playlists.groups" list used
        // by addNewPlaylistGroup.
        pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists.get("group.playlists.medias");
        if (i_list.get(p_name) != null) {
            throw new Exception("A group playlist already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        // This method saves the library but fires no property change event.
        i_list.add(i_group, false);

        // Write
        save();

        // Return
        return i_group;
    } // method

    /**
     * Finds the metadata of an object of this library, finding its data too.
     * 
     * @return
     *         the task, or null if the object does not belong to this library
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user) {
        // This overload always asks the handler to find the object's data as well.
        return findMetadata(p_component, p_object, p_user, true);
    } // method

    /**
     * Finds the metadata of an object of this library.
     * 
     * @return
     *         the task, or null if the object does not belong to this library
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user,
            boolean p_find_data) {
        // An object with no library, or one belonging to another library, yields null, so the
        // handler only ever sees objects of this library.
        if (p_object == null) {
            return null;
        } // if
        if (p_object.getMediaLibrary() == null) {
            return null;
        } // if
        if (this != p_object.getMediaLibrary()) {
            return null;
        } // if
        return m_handler_findMetadata.findMetadata(p_component, p_object, p_user, p_find_data);
    } // method

    /**
     * @return
     *         true if the metadata of an object of this library can be found
     */
    public boolean canFindMetadata(pMediaLibrary_Object p_object, boolean p_user) {
        // The same ownership rule as findMetadata: any object not in this library gives false.
        if (p_object == null) {
            return false;
        } // if
        if (p_object.getMediaLibrary() == null) {
            return false;
        } // if
        if (this != p_object.getMediaLibrary()) {
            return false;
        } // if
        // Whether metadata can be found is decided by the object's list ID and the p_user flag
        // alone.
        return m_handler_findMetadata.canFindMetadata(p_object.getListID(), p_user);
    } // method

    /**
     * Finds one metadata value of an object of this library.
     * 
     * @return
     *         the value, or null if the object does not belong to this library
     */
    public String findMetadata(pMediaLibrary_Object p_object, String p_key) {
        // The same ownership rule applies: null is returned both for a foreign object and for a
        // value the handler does not find.
        if (p_object == null) {
            return null;
        } // if
        if (p_object.getMediaLibrary() == null) {
            return null;
        } // if
        if (this != p_object.getMediaLibrary()) {
            return null;
        } // if
        return m_handler_findMetadata.findMetadata(p_object, p_key);
    } // method

	/**
	 * Adds a web page as a library entry and returns the task doing the work, or null on failure.
	 * With provider metadata and a matching provider client, the client does the import. Otherwise
	 * page metadata is scraped and a .url file is written under the library folder.
	 */
	public pMediaLibrary_FutureTask add(URL p_url, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pMediaDocument p_reuse_doc) {
		try {
			if (p_metadata != null) {
				String i_provider = pString.valueOf(p_metadata.get("metadata.provider"), null);
				if (!pString.isValid(i_provider)) {
					// With no provider in the metadata, the URL host picks the provider client.
					i_provider = p_url.getHost();
				}
				pProviderClient i_client = pProviderClient.getDefaultInstance(i_provider, p_url.toString());
				// With no client for the provider, the method falls through to the generic scrape
				// below.
				if (i_client != null) {
					try {
						pMediaLibrary_FutureTask i_task = null;
						if (p_reuse_doc != null) {
							// The old entry is removed without deleting its files, and the new
							// import starts only after that removal has finished and succeeded.
							i_task = remove(p_reuse_doc, false, false, false);
							if (i_task == null) {
								throw new Exception("Removal of current URL failed");
							}
							synchronized (i_task) {
								i_task.get();
							}
							if (!i_task.succeeded()) {
								throw new Exception("Removal of current URL failed");
							}
						}
						i_task = i_client.addDiscoveredMovieToLibrary(this, false, true);
						if (i_task == null) {
							throw new Exception("Unexpected Failure");
						}
						return i_task;
					}
					catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibrary", "Failed to reimport ", i_provider, " URL: ", i_client.getURL(), ex);
						}
						// Rethrown so the outer catches see it, and those only catch Exception, so
						// an Error from this branch escapes the method.
						throw ex;
					}
				}
			}
			HashMap<CharSequence,Object> i_metadata = new HashMap<CharSequence,Object>();
			// The final add receives this combined view rather than i_metadata, so both caller
			// values and the values scraped below reach it.
			pMapUtil.pReadOnlyMap<CharSequence,Object> map = new pMapUtil.pReadOnlyMap_pReadOnlyMap(p_metadata, new pMapUtil.pReadOnlyMap_Map(i_metadata));
			String i_type = pString.selectValid((String)map.get("metadata.type"), "Movie");
			if ("Movie".equals(i_type)) {
				pAPIClient i_client = new pDefaultAPIClient();
				String i_body = pAPIClient.pAPIResponse.toString(i_client.invoke(p_url.toString(), null, null, true, true));
				if (pString.isValid(i_body)) {
					String i_value = pString.valueOf(map.get("metadata.title"), null);
					String i_year = null;
					if (!pString.isValid(i_value)) {
						CharSequence i_content = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:title", "content");
						if (pString.isValid(i_content)) {
							// PATTERN_URL_TITLE splits the text into a title (group 1) and a year
							// (group 2). PATTERN_URL_TITLE2 then trims the title further, so it
							// runs second on the already reduced text.
							Matcher i_matcher = PATTERN_URL_TITLE.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
								i_year = i_matcher.group(2);
							}
							i_matcher = PATTERN_URL_TITLE2.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
							}
							if (pString.isValid(i_content)) {
								i_metadata.put("metadata.title", i_content.toString().trim());
							}
							if (pString.isValid(i_year)) {
								// A scraped year never overrides one already present.
								if (!pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null))) {
									i_metadata.put("metadata.year", i_year.trim());
								}
							}
						}
						else {
							// No og:title, fall back to the page title
							i_content = pHTMLUtil.getElementValue(i_body, 0, "title");
							Matcher i_matcher = PATTERN_URL_TITLE.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
								i_year = i_matcher.group(2);
							}
							i_matcher = PATTERN_URL_TITLE2.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
							}
							if (pString.isValid(i_content)) {
								i_metadata.put("metadata.title", i_content.toString().trim());
							}
							if (pString.isValid(i_year)) {
								if (!pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null))) {
									i_metadata.put("metadata.year", i_year.trim());
								}
							}
						}
					}
					i_value = pString.valueOf(i_metadata.get("metadata.description"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_content = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:description", "content");
						if (pString.isValid(i_content)) {
							i_value = i_content.toString();
							if (i_value.startsWith("TalkTalk TV")) {
								// Drop the leading sentence up to the first period
								int i_pos = i_value.indexOf('.');
								// The text is kept unchanged when there is no period or the period
								// is the first character.
								if (i_pos > 0) {
									i_value = i_value.substring(i_pos + 1).trim();
								}
							}
						}
						if (pString.isValid(i_value)) {
							i_metadata.put("metadata.description", i_value);
						}
					}
					i_value = Objects.toString(i_metadata.get("metadata.dimension"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_width = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:width", "content");
						if (pString.isValid(i_width)) {
							CharSequence i_height = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:height", "content");
							if (pString.isValid(i_height)) {
								try {
									// Dimension.toString gives, for 1280 and 720,
									// "java.awt.Dimension[width=1280,height=720]". Non-numeric
									// values leave the dimension unset.
									Dimension i_dim = new Dimension(pIntegerUtil.parseInt(i_width, 0, i_width.length(), 10), pIntegerUtil.parseInt(i_height, 0, i_height.length(), 10));
									i_metadata.put("metadata.dimension", i_dim.toString());
								}
								catch (NumberFormatException ex) {
								}
							}
						}
					}
					i_value = Objects.toString(i_metadata.get("metadata.length"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_seconds = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:duration", "content");
						if (pString.isValid(i_seconds)) {
							try {
								// og:duration is in seconds and is converted to milliseconds:
								// "5400" becomes 5400000.
								i_metadata.put("metadata.length", pDuration.getInstance(pIntegerUtil.parseInt(i_seconds, 0, i_seconds.length(), 10) * 1000));
							}
							catch (NumberFormatException ex) {
							}
						}
					}
					// The "duration" element is read only when og:duration was missing or failed
					// to parse.
					i_value = Objects.toString(i_metadata.get("metadata.length"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_duration = pHTMLUtil.getElementValueByAttribute(i_body, 0, "class", "duration");
						if (pString.isValid(i_duration)) {
							i_metadata.put("metadata.length", pDuration.getInstance(i_duration));
						}
					}
					if (pString.equalsIgnoreCase(pString.valueOf(map.get("metadata.provider"), null), "youtube")) {
						i_value = Objects.toString(i_metadata.get("metadata.artwork"), null);
						if (!pString.isValid(i_value)) {
							CharSequence i_content = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:image", "content");
							if (pString.isValid(i_content)) {
								try {
									i_metadata.put("metadata.artwork", new URI(i_content.toString()));
								}
								catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				}
			}
			// Create dummy file
			File i_file_url = null;
			if (p_reuse_doc != null) {
				// A reused document keeps its existing file path, so the re-added entry lands in
				// the same place.
				i_file_url = p_reuse_doc.getResolvedFile();
			}
			if (i_file_url == null) {
				String i_title = pString.valueOf(map.get("metadata.title"), "");
				String i_year = pString.valueOf(map.get("metadata.year"), "");
				String i_provider = (String)map.get("metadata.provider");
				if (pString.isValid(i_title)) {
					// For title "Alien", year "1979", provider "yt" and type "Movie", this gives
					// medias/Movies/Alien (1979)/Alien (1979)-yt.url. A null provider becomes the
					// "null" suffix.
					i_title = pFilenameUtil.toFilename(i_title, pString.trimStart(i_title),	pString.trimEnd(i_title), '-');
					if (pString.isValid(i_year)) {
						i_title = i_title + " (" + i_year.trim() + ')';
					}
					i_file_url = new File(getFolder(), new StringBuilder("medias/").append(i_type).append("s/").append(i_title).append('/').append(i_title).append('-').append(pFilenameUtil.toFilename(i_provider == null ? "null" : i_provider)).append(".url").toString());
				}
				else {
					// Only the generated unique name is used
					i_file_url = File.createTempFile("url", ".url");
					i_file_url = new File(getFolder(), new StringBuilder("medias/").append(i_type).append('s').append('/').append(i_file_url.getName()).toString());
				}
			}
			pUnix.createFileFolder(i_file_url);
			// The file holds only a "[url]" section with a URL= line pointing to the page.
			pUnix.writeTextFile(new StringBuilder("[url]\nURL=").append(p_url.toString()).toString(), i_file_url);
			// The type is stored with the file before adding, so the file add can read it.
			pMetadataLiteConfig.setMetadata(i_file_url, "metadata.type", i_type);
			return add(i_file_url, map, null);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A null or missing file counts as deleted. False means only that the delete utility reported
	 * failure or threw.
	 */
	private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
		if (p_file == null) {
			return true;
		}
		if (!p_file.exists()) {
			return true;
		}
		try {
			return tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
		}
		catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibrary", "Failed to delete file: ", p_file.getAbsolutePath(), ex);
			}
		}
		return false;
	}
	
	public pMediaLibrary_FutureTask add(File p_file) {
		return add(p_file, null, null);
	}
	
	/**
	 * A null file gives a null task and schedules nothing.
	 */
	public pMediaLibrary_FutureTask add(File p_file, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
		if (p_file == null) {
			return null;
		}
		pRunnable_Add i_runnable = new pRunnable_Add(p_file, p_metadata);
		i_runnable.setFlags(p_flags);
		return i_runnable.execute();
	}
	
	public pMediaLibrary_FutureTask add(List<File> p_files, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
		if (p_files == null) {
			return null;
		}
		pRunnable_Add i_task = new pRunnable_Add(p_files, p_metadata);
		i_task.setFlags(p_flags);
		return i_task.execute();
	}
	
	public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
		return m_handler_remove.remove(p_object, p_delete, p_verbose, p_recycle);
	}
	
	public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
		return m_handler_remove.remove(p_objects, p_delete, p_verbose, p_recycle);
	}
	
	public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
		return m_handler_rename.renameParentFolder(p_group, p_old, p_new, p_replace);
	}
	
	/**
	 * The group and metadata methods below share one pattern: they delegate to their handler, and
	 * with no handler the state handler throws. The null return is reached only if it does not
	 * throw.
	 */
	public pMediaLibrary_FutureTask moveToGroup(Object[] m_targets, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.moveToGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask moveToGroupGroup(Object[] m_targets, pMediaDocumentGroupGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.moveToGroupGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	public pMediaLibrary_FutureTask copyToGroup(Object m_target, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.copyToGroup(m_target, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	public pMediaLibrary_FutureTask copyToGroup(Object[] m_targets, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.copyToGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeFromGroup(Object m_target, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.removeFromGroup(m_target, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeFromGroup(Object[] m_targets, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.removeFromGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	public pMediaLibrary_FutureTask copyToGroupGroup(Object[] m_targets, pMediaDocumentGroupGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.copyToGroupGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeFromGroupGroup(Object[] m_targets, pMediaDocumentGroupGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.removeFromGroupGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask addValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.addValueToMetadata(m_targets, p_type, p_values);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.removeValueFromMetadata(m_targets, p_type, p_values);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask changeMetadata(String p_username, Object m_target, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.changeMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask changeMetadata(String p_username, Object[] m_targets, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.changeMetadata(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask markAsPlayed(Object[] p_objects) {
		if (m_handler_update != null) {
			return m_handler_update.markAsPlayed(p_objects);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask resetPlays(Object[] p_objects) {
		if (m_handler_update != null) {
			return m_handler_update.resetPlays(p_objects);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	/**
	 * Synchronized, so a save from asyncSave and a direct call never overlap. The saved date is
	 * written only after every list has saved, so an exception from a list leaves the previous
	 * date.
	 */
	public synchronized void save() {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug("MediaLibrary", "Saving...");
		}
		Iterator<pMediaLibrary_ObjectList> i_list_i = m_data_lists.values().iterator();
		while (i_list_i.hasNext()) {
			i_list_i.next().save();
		}
		pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.setValue(getUserProperties(), null, System.currentTimeMillis());
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug("MediaLibrary", "Saving... Done.");
		}
	}
	
	/**
	 * Saves on a library worker thread and reports completion or failure through the
	 * "notify.status" property.
	 */
	private void asyncSave() {
		pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(null) {
			
			/**
			 * Executes action.
			 */
			@Override
			public void run() {
				try {
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				}
				catch (Throwable ex) {
					ex.printStackTrace();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}
		};
		i_runnable.setTitle("Save...");
		m_handler_threads.start(i_runnable, 3);
	}

	/**
	 * @return true if the library ignores case; the setting is read once from the properties
	 */
	public boolean ignoreCase() {
		// The value is read from the properties on first call and cached, so later property
		// changes are not seen.
		if (!m_ignoreCase_set) {
			m_ignoreCase = pMediaLibraryConstants.PROP_LIBRARY_IGNORECASE.getBoolean(getUserProperties(), getComponentProperties());
			m_ignoreCase_set = true;
		}
		return m_ignoreCase;
	}

	/**
	 * A null library gives null. Otherwise the library is opened again from its folder.
	 */
	public static pMediaLibrary openLibrary(pMediaLibrary p_library, Object p_lock_owner, boolean p_load) throws Throwable {
		if (p_library == null) {
			return null;
        }
        return openLibrary(p_library.getFolder(), p_lock_owner, p_load);
	}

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

	public pSimpleList search(pString.pTextMatch p_text) {
		return m_search.search(p_text);
	}
	
	// ---------------------------------------- File/Folder/Documents ----------------------------------------
	
	public pMediaDocumentGroup getMediaDocumentGroupByID(String p_list_id, String p_id)
	{
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupList)
			return ((pMediaDocumentGroupList)i_list).getByID(p_id);
		
		return null;
	}
	
	/**
	 * Accepts '|'-separated group keys. Empty input or a non-group list gives an empty list, never
	 * null.
	 */
	public List<pMediaDocumentGroup> getMediaDocumentGroups(String p_list_id, String p_values)
	{
		return getMediaDocumentGroupsImpl(p_list_id, p_values);
	}
	
	private List<pMediaDocumentGroup> getMediaDocumentGroupsImpl(String p_list_id, String p_values)
	{
		ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
		if(pString.isValid(p_values)==false)
			return i_result;
		
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupList)
		{
			pGroupKey i_key = null;
			pMediaDocumentGroup i_group;
			String i_token = null;
			int[] i_data = new int[1];
			// Tokens are split on '|' and trimmed, and i_data carries the tokenizer position
			// between calls. Tokens with no matching group are skipped, so the result can be
			// shorter than the input.
			while((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null)
			{
				// One key object is reinitialised for each token instead of being allocated anew.
				if(i_key==null)
					i_key = new pGroupKey(this, i_token, null);
				else
					i_key.init(this, i_token, null);
				
				i_group = ((pMediaDocumentGroupList)i_list).get(i_key);
				if(i_group!=null)
					i_result.add(i_group);
			}
			return i_result;
		}
		return i_result;
	}
	
	/**
	 * Tokens are used directly as keys. Empty input or the wrong list type gives an empty list.
	 */
	public List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroups(String p_list_id, String p_values)
	{
		return getMediaDocumentGroupGroupsImpl(p_list_id, p_values);
	}
	
	private List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroupsImpl(String p_list_id, String p_values)
	{
		ArrayList<pMediaDocumentGroupGroup> i_result = new ArrayList<pMediaDocumentGroupGroup>();
		if(pString.isValid(p_values)==false)
			return i_result;
		
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupGroupList)
		{
			String i_token = null;
			pMediaDocumentGroupGroup i_group;
			int[] i_data = new int[1];
			while((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null)
			{
				i_group = ((pMediaDocumentGroupGroupList)i_list).get(i_token);
				if(i_group!=null)
					i_result.add(i_group);
			}
			return i_result;
		}
		return i_result;
	}

	/**
	 * Returns null when the list id does not name a group-of-groups list.
	 */
	public pMediaDocumentGroupGroup getMediaDocumentGroupGroup(String p_list_id, String p_key)
	{
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupGroupList)
			return ((pMediaDocumentGroupGroupList)i_list).get(p_key);
		
		return null;
	}
	
	public pMediaDocumentGroupGroup getMediaDocumentGroupGroupByID(String p_list_id, String p_key)
	{
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupGroupList)
			return ((pMediaDocumentGroupGroupList)i_list).getByID(p_key);
		
		return null;
	}

  protected void onCustomLoad(pMediaDocumentGroup p_group)
  {
  }
  
  protected void onCustomLoad(pMediaDocumentGroupGroup p_group)
  {
  }
	
  public static String selectMainLangURI(Object p_object, String p_uris)
  {
    String i_lang_main = pStringProviders.getDefaultInstance("metadata.lang.main", false).toString(p_object);
    return selectLangURI(p_uris, i_lang_main);
  }
  
	/**
	 * Returns the first comma-separated URI whose derived language matches p_lang, or null. A
	 * language tagged "iso639-1:" is compared without that prefix, so "iso639-1:fr" matches p_lang
	 * "fr". Any other language must equal p_lang exactly.
	 */
	public static String selectLangURI(String p_uris, String p_lang)
  {
		if(pString.isValid(p_uris)==false)
	    return null;
		
	  if(pString.isValid(p_lang)==false)
	    return null;
	  
	  String i_lang, i_token = null;
		int[] i_data = new int[1];
		while((i_token = pStringTrimTokenizer.nextToken(p_uris, ',', i_data)) != null)
		{
	    i_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_token);
	    if(pString.isValid(i_lang))
	    {
	      if(i_lang.startsWith("iso639-1:"))
	      {
	        if(pString.equals(i_lang, "iso639-1:".length(), i_lang.length(), p_lang))
	          return i_token;
	      }
	      else
	      {
	        if(p_lang.equals(i_lang))
	          return i_token;
	      }
	    }
		}
	  return null;
  }
	
  public void addToHistory(String p_user, String p_message)
  {
    if(p_message==null)
      return;
    // Any failure while writing history is swallowed, so logging never breaks the caller.
    try
    {
      // With no user given, the entry is attributed to the account running the JVM.
      if(p_user==null)
        p_user = System.getProperty("user.name");
      // m_history_date is reused to format every entry, so it doubles as the lock. This keeps
      // concurrent entries from sharing a timestamp or interleaving in the file.
      synchronized(m_history_date)
      {
        if(m_history_file==null)
          m_history_file = new File(pConfigUtil.getConfFolder(), new StringBuilder().append("copy/").append(getID()).append("/history-").append(p_user).append(".log").toString());
        pUnix.createFileFolder(m_history_file);
        m_history_date.setTime(System.currentTimeMillis());
        pUnix.appendTextFile(m_history_date.toString(), " ", p_message, "\r\n", m_history_file);
      }
    }
    catch(Exception e)
    {
    }
  }
  
	/**
	 * Maps a file inside the library folder to the same relative path under the next backup
	 * folder. For example, with library folder /lib, the file /lib/a/b.mkv gives <next
	 * backup>/a/b.mkv. Returns null when backups are disabled or the file is not below the library
	 * folder.
	 */
	public File getBackupFile(File p_file)
	{
		if(getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_BACKUP_ENABLED)==false)
			return null;
		
		String i_path = p_file.getName();
		// Climbs one parent per pass and prefixes its name, so the path is rebuilt from the leaf
		// up. Reaching the filesystem root, where getParentFile() is null, ends the loop.
		while(true)
		{
			p_file = p_file.getParentFile();
			if(p_file==null)
				return null;
			else if(p_file.equals(getFolder()))
				return new File(m_data_folder_next_backup, i_path);
			i_path = new StringBuilder(p_file.getName()).append("/").append(i_path).toString();
		}
	}
	
	public String setArtwork(String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_doc)
	{
		String i_uri = (p_doc!=null)?p_doc.getURI().toString():null;
		
		String i_v = null;
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Change Artwork for: ", p_object.toString(), ": ", pExceptionUtil.safe(i_uri));
		// The download result is both the success signal and the returned version. Null means
		// nothing changed and null is returned.
		if((i_v = m_handler_setImage.downloadImage(IMAGE_TYPE.ARTWORK, p_object, p_doc))!=null)
		{
			// For these types the thumbnail is regenerated from the object's own resolved file.
			// The object is marked updated and saved only when the parent reports that artwork
			// changed. Errors here are printed, and the version is still returned.
			if((p_object instanceof pPictures_PictureFolder)||(p_object instanceof pBooks_Media))
			{
				File i_file = ((pMediaDocument)p_object).getResolvedFile();
				if(i_file!=null)
				{
					try
					{
						tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
						if(((pMediaDocument)p_object).getParent().prepareArtwork(null, (pMediaDocument)p_object, null, i_file, null, null))
						{
							p_object.updated();
							asyncSave();
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			else if((p_object instanceof pPictures_Group)||(p_object instanceof pBooks_Group))
			{
				File i_file = ((pMediaDocumentGroup)p_object).getResolvedFile();
				if(i_file!=null)
				{
					try
					{
						tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
						if(((pMediaDocumentGroup)p_object).getParentList().updateArtwork((pMediaDocumentGroup)p_object, i_file)) 
						{
							p_object.updated();
							asyncSave();
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Any other object keeps the new artwork only as its image URI metadata.
				Map<String, Object> i_values = Collections.singletonMap("metadata.image.uris", (Object)i_uri);
        changeMetadata(null, new Object[]{p_object}, i_values, null, false, false);
			}
			return i_v;
		}
		return null;
	}
	
	/**
	 * The version is the thumbnail's last-modified time as a string. A provider-supplied file
	 * takes precedence over the default thumbnail, and a missing file is resolved first if
	 * possible. A non-File result gives "0".
	 */
	public String getArworkVersion(pMediaLibrary_Object p_object)
	{
		Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
		if(i_object==null)
			i_object = p_object.getDefaultThumbnailFile();
		if(i_object instanceof File)
		{
			if(((File)i_object).exists()==false)
			{
				File i_resolved = resolveMissingThumbnail(p_object);
				if(i_resolved!=null)
					i_object = i_resolved;
			}
			return pString.toString(((File)i_object).lastModified());
		}
		return "0";
	}
	
	
	public String setBackdrop(pImageURIDocument p_image_doc)
	{
		String i_value_name = "session_b_0";
		String i_v = null;
		// A null document resets to the default: the stored backdrop is deleted and the session
		// value is set to "0". If the delete fails, null is returned and the value is left
		// unchanged.
		if(p_image_doc==null)
		{
			if(pStaticTraceImpl.isInfoEnabled()) 
				pStaticTraceImpl.info("MediaLibrary", "Change Backdrop for library: <default>");
			try
			{
				File i_file = getDefaultBackdropFile();
				if(i_file.exists())
					if(delete(i_file, false, false)==false)
						return null;
				i_v = "0";
				putValue(i_value_name, "0");
				return i_v;
			}
			catch (Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Bacdkdrop for library: <default>", ex);
				return null;
			}
		}
		String i_uri = p_image_doc.getURI().toString();
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Change Backdrop for library: ", pExceptionUtil.safe(i_uri));
		
		try
		{
			if((i_v = m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP, this, p_image_doc))==null)
				return null;
			putValue(i_value_name, i_v);
			return i_v;
		}
		catch (Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Bacdkdrop for library: ", pExceptionUtil.safe(i_uri), ex);
			return null;
		}
	}
	
  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org);
  }
  
  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, p_save_to_children_files, p_change_metadata);
  }

  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org);
  }
  
  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, p_save_to_children_files, p_change_metadata);
  }
	
	public String setThumbnail(pImageURIDocument p_doc)
	{
		String i_value_name = "session_t_0";
		String i_v = null;
		// Same reset rule as setBackdrop: delete the stored thumbnail and record version "0".
		if(p_doc==null)
		{
			if(pStaticTraceImpl.isInfoEnabled()) 
				pStaticTraceImpl.info("MediaLibrary", "Change Thumbnail for library: <default>");
			File i_file = getDefaultThumbnailFile();
			try
			{
				if(i_file.exists())
					if(delete(i_file, false, false)==false)
						return null;
				i_v = "0";
				putValue(i_value_name, "0");
				return i_v;
			}
			catch (Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Thumbnail for library: <default>", ex);
				return null;
			}
		}
		String i_uri = p_doc.getURI().toString();
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Change Thumbnail for library: ", pExceptionUtil.safe(i_uri));
		try
		{
			// The library thumbnail goes through the same artwork download as library objects,
			// passing this library as the target.
			if((i_v = m_handler_setImage.downloadImage(IMAGE_TYPE.ARTWORK, this, p_doc))==null)
				return null;
			putValue(i_value_name, i_v);
			return i_v;
		}
		catch (Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Thumbnail for library: ", pExceptionUtil.safe(i_uri), ex);
			return null;
		}
	}
	
	
	public pAutoAddFileJob getUserJob(String p_id)
	{
		return m_handler_autoaddfiles.getUserJob(p_id);
	}
	
	public pListUtil.pListIterator<String> getUserJobIds()
	{
		return m_handler_autoaddfiles.m_manager.getIDs();
	}
	
	public pAutoAddFileJob createUserJob()
	{
		return m_handler_autoaddfiles.createUserJob();
	}

	// ---------------------------------------- Backup ----------------------------------------
	
	public pBackup getBackup()
	{
		return new pBackup_Folder(getID(), getFolder());
	}
	
	// ---------------------------------------- ACL  ----------------------------------------
	
	public pFilter_Deny getFilterDeny(String p_username)
	{
		synchronized(m_data_filters_deny)
		{
			pFilter_Deny i_filter = m_data_filters_deny.get(p_username);
			if(i_filter==null)
				m_data_filters_deny.put(p_username, i_filter = new pFilter_Deny(this, p_username));
			return i_filter;
		}
	}
	
	/**
	 * Same lazy per-user caching as getFilterDeny, for allow filters.
	 */
	public pFilter_Allow getFilterAllow(String p_username)
	{
		synchronized(m_data_filters_allow)
		{
			pFilter_Allow i_filter = m_data_filters_allow.get(p_username);
			if(i_filter==null)
				m_data_filters_allow.put(p_username, i_filter = new pFilter_Allow(this, p_username));
			return i_filter;
		}
	}
	
	/**
	 * Lookup order: an explicit "create.<name>.folder" value first, for example
	 * "create.genre.folder". If that is absent and the genre name is a file: URI, that folder is
	 * used. A value that is not a File is read as a path. Only an existing directory is returned;
	 * otherwise the result is null.
	 */
	static File getGenreFolder(pMediaLibrary_Object i_doc, String m_metadata_name, String i_genre_name)
	{
		Object i_folder = i_doc.getValue(new StringBuilder().append("create.").append(m_metadata_name).append(".folder").toString());
		if(i_folder==null&&i_genre_name.startsWith("file:/"))
		{
			try
			{
				File i_ffolder = pURIUtil.getFile(i_genre_name);
				if(i_ffolder!=null)
				{
					i_ffolder = pFileUtil.resolveFile(i_ffolder);
					if(i_ffolder.exists()&&i_ffolder.isDirectory())
						i_folder = i_ffolder;
				}
			}
			catch(pURISyntaxException ex)
			{
				pURISyntaxException.trace("MediaLibrary", ex, i_genre_name);
			}
		}
		else if((i_folder!=null)&&(i_folder instanceof File==false))
		{
			File i_ffolder = new File(i_folder.toString());
			if(i_ffolder!=null)
			{
				i_ffolder = pFileUtil.resolveFile(i_ffolder);
				if(i_ffolder.exists()&&i_ffolder.isDirectory())
					i_folder = i_ffolder;
			}
		}
		
		return (i_folder instanceof File)?(File)i_folder:null;
	}
	
	// ---------------------------------------- File/Folder/Documents ----------------------------------------
	
	public boolean canRenameFile(pMediaDocument p_doc, File p_rename, boolean p_replace)
	{
		return m_handler_rename.canRenameFile(p_doc, p_rename, p_replace);
	}
  
  public boolean canRenameFile(pMediaDocumentGroup p_group, File p_rename, boolean p_replace)
  {
    return m_handler_rename.canRenameFile(p_group, p_rename, p_replace);
  }
  
	/**
	 * Purchase account metadata marks the document as coming from iTunes. Without it the result is
	 * null.
	 */
	private static String getProvider(pMediaDocument p_doc)
  {
    String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(p_doc);
    if(pString.isValid(i_pac))
      return "iTunes";
    return null;
  }
	
	/**
	 * Probes in fixed order and returns the first regular file found: =Html/TN_<name without
	 * extension>.jpg, then =Html/SC_<...>.jpg, then the plugin's artwork file, then Folder.jpg
	 * beside the file, then Folder.jpg inside it for directories. Returns null if none exist.
	 */
	public static File getArtworkFile(File p_file)
	{
		File i_parent = p_file.getParentFile();
		String i_fname = p_file.getName();
    int i_ext = pFilenameUtil.indexOfExtension(i_fname, i_fname.length());
		File i_thumb = new File(i_parent, pSubString.concat("=Html/TN_", i_fname, 0, i_ext, ".jpg"));
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = new File(i_parent, pSubString.concat("=Html/SC_", i_fname, 0, i_ext, ".jpg"));
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = pMediaPlugin.getArtworkFile(p_file);
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = new File(i_parent, "Folder.jpg");
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = new File(p_file, "Folder.jpg");
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		return null;
	}
	
	/**
	 * Maps an image type to the object's default file for that type. Types not listed give null.
	 */
	public static File getSourceFile(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist)
  {
    switch(p_type)
    {
      case BACKDROP:
        return p_artist.getDefaultBackdropFile();
      case BANNER:
        return p_artist.getDefaultBannerFile();
      case IMAGE:
        return p_artist.getDefaultImageFile();
      case POSTER:
        return p_artist.getDefaultPosterFile();
      case SCREENSHOT:
        return p_artist.getDefaultScreenshotFile();
      case ARTWORK:
        return p_artist.getDefaultThumbnailFile();
    }
    return null;
  }
	
	/**
	 * The thread handler itself serves the JSON task list.
	 */
	public pString.pHasJSONString getJSONTaskList()
	{
		return m_handler_threads;
	}
  public void pauseTaskList()
  {
    m_handler_threads.pause();
  }
  public void resumeTaskList()
  {
    m_handler_threads.resume();
  }

  public File prepareMovieURLFile(URL i_url, pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata, File i_reuse_inputfile) throws Exception
  {
    return m_handler_addfiles.prepareMovieURLFile(this, i_url, i_metadata, i_reuse_inputfile);
  }

  public String getOwnerID()
  {
    return m_owner_id;
  }

  public boolean isOwnerID(String i_search_owner)
  {
    if (pString.isValid(i_search_owner) == false)
      return false;
    // "$library" is always accepted as owner besides the stored owner ID. A value that fails
    // pString.isValid is rejected before either comparison.
    if ((pString.equals(i_search_owner, "$library") || pString.equals(i_search_owner, getOwnerID())) == false)
      return false;
    return true;
  }

  public boolean hasProvider(Object i_object, String i_moniker)
  {
    // The provider metadata is a '|'-separated list matched ignoring case. For example,
    // "alpha|beta" contains the moniker "BETA".
    return pStringTrimTokenizer.listContainsIgnoreCase(pStringProviders.getDefaultInstance("metadata.provider", false).toString(i_object), '|', i_moniker);
  }

  private pRunnable_Add createRunnableAdd(Object i_data, pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata)
  {
    return new pRunnable_Add (i_data, i_metadata);
  }
  public void purgeTaskList()
  {
    m_handler_threads.purge();
  }

  //*************************************************
  //IMAGES HELPER FUNCTIONS
  //*************************************************
  public enum IMAGE_TYPE
  {
    /**
     * ARTWORK and SCREENSHOT have no metadata key for image URIs.
     */
    ARTWORK("Thumbnail", null),
    BACKDROP("Backdrop", "metadata.backdrop.uris")
    {
      @Override
      public int getMaxHeight()
      {
        return -1;
      }
    },
    BANNER("Season Banner", "metadata.season.banner.uris"),
    IMAGE("Image", "metadata.image.uris")
    {
      @Override
      public File getFile(File i_file)
      {
        // Same folder rule with prefix SC_, for example /movies/Film.mkv gives
        // /movies/=Html/SC_Film.jpg.
        return new File(i_file.getParentFile(), "=Html/SC_" + pFilenameUtil.removeExtension(i_file.getName()) + ".jpg");
      }
    },
    POSTER("Poster", "metadata.poster.uris")
    {
      @Override
      public File getFile(File i_file)
      {
        // Same folder rule with prefix PS_.
        return new File(i_file.getParentFile(), "=Html/PS_" + pFilenameUtil.removeExtension(i_file.getName()) + ".jpg");
      }
    },
    SCREENSHOT("Screenshot", null);
    private String m_data_name,m_data_mname_uris;
    IMAGE_TYPE (String p_name, String p_mname_uris)
    {
      m_data_name = p_name;
      m_data_mname_uris = p_mname_uris;
    }
    public String getName()
    {
      return m_data_name;
    }
    public String getMNAME_URIS()
    {
      return m_data_mname_uris;
    }
    public int getMaxHeight()
    {
      // 600 for every type except BACKDROP, which returns -1.
      return 600;
    }
    public File getFile(File i_file)
    {
      // Default image path is the source's folder plus =Html/BD_<name without extension>.jpg. For
      // example, /movies/Film.mkv gives /movies/=Html/BD_Film.jpg. ARTWORK, BANNER and SCREENSHOT
      // use this as well.
      return new File(i_file.getParentFile(), "=Html/BD_" + pFilenameUtil.removeExtension(i_file.getName()) + ".jpg");
    }
  }

  //*************************************************
  //FILTER HELPERS
  //
  //*************************************************
  public static class pFilter_Genre implements pFilter
  {
    private String m_value;
    public pFilter_Genre(String i_value)
    {
      m_value = i_value;
    }
    public boolean accept(Object i_obj)
    {
      // Genres are a '|'-separated list matched after trimming. An object with no valid genre is
      // rejected.
      String i_values = pStringProviders.getDefaultInstance("metadata.genre", false).toString(i_obj);
      if (pString.isValid(i_values) == false)
        return false;
      return pStringList.containsTrim(i_values, '|', m_value);
    }
  }
  public static class pFilter_IsPrivate implements pFilter
  {
    private pRegisteredUser m_user;
    public pFilter_IsPrivate(pRegisteredUser i_user)
    {
      m_user = i_user;
    }
    public boolean accept(Object i_object)
    {
      // Keeps only objects that are not private for the user. Any other type is rejected.
      if (i_object instanceof pMediaLibrary_Object)
        return pRegisteredUser.isPrivate((pMediaLibrary_Object) i_object, m_user) == false;
      else
        if (i_object instanceof pMediaLibrary)
          return pRegisteredUser.isPrivate((pMediaLibrary) i_object, m_user) == false;
      return false;
    }
  }
  //*************************************************
  //FILE FLAGS
  //
  // state logic
  //   only use pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES if you have a previous instance
  //   and know what is being done
  //*************************************************
  public static class pFlags_AddFiles
  {
    public static final pFlags_AddFiles ADD_PLAYLIST_FILES = new pFlags_AddFiles(true);
    public static final pFlags_AddFiles DONT_ADD_PLAYLIST_FILES = new pFlags_AddFiles(false);
    public static final pFlags_AddFiles ADD_EMPTY_FOLDERS = new pFlags_AddFiles(false);

    /**
     * ADD_EMPTY_FOLDERS starts with playlists off and then gets empty-folder import switched on.
     * These constants are shared instances, so a setter called on one changes it for every user.
     */
    static
    {
      ADD_EMPTY_FOLDERS.setImportEmptyFolder(true);
    }

    //
    //
    private boolean m_playlistenabled;
    private boolean m_reimport = true;
    private boolean m_only_picture_folder = false;
    private boolean m_flag_import_empty_folders = false;
    private boolean m_flag_import_videos_as_homevideos = false;
    private boolean m_flag_optimize_picture_folders = false;
    private boolean m_flag_optimize_scale_picture_folders = false;
    private ArrayList<String> m_disabled_listids;

    public pFlags_AddFiles(boolean p_playlistenabled)
    {
      m_playlistenabled = p_playlistenabled;
    }
    /**
     * Copies only the playlist, picture-folder and re-import flags. Empty-folder, home-video and
     * optimise flags and the disabled list IDs start at their defaults.
     */
    public pFlags_AddFiles(pFlags_AddFiles p_flags)
    {
      m_playlistenabled = p_flags.m_playlistenabled;
      m_only_picture_folder = p_flags.m_only_picture_folder;
      m_reimport = p_flags.m_reimport;
    }
    public boolean optimizePictureFolders()
    {
      return m_flag_optimize_picture_folders;
    }
    public void setOptimizePictureFolders(boolean i_set)
    {
      m_flag_optimize_picture_folders = i_set;
    }
    public boolean optimizeScalePictureFolders()
    {
      return m_flag_optimize_scale_picture_folders;
    }
    public void setOptimizeScalePictureFolders(boolean i_set)
    {
      m_flag_optimize_scale_picture_folders = i_set;
    }
    public boolean importVideosAsHomeVideos()
    {
      return m_flag_import_videos_as_homevideos;
    }
    public void setImportVideosAsHomeVideos(boolean i_set)
    {
      m_flag_import_videos_as_homevideos = i_set;
    }
    public boolean addPlaylistFiles()
    {
      return m_playlistenabled;
    }
    public void setImportPlaylistFiles(boolean i_set)
    {
      m_playlistenabled = i_set;
    }
    public boolean reImportFiles()
    {
      return m_reimport;
    }
    public void setReImportFiles(boolean i_set)
    {
      m_reimport = i_set;
    }
    public boolean xonlyPictureFolders()
    {
      return m_only_picture_folder;
    }
    public void setOnlyPictureFolders(boolean i_set)
    {
      m_only_picture_folder = i_set;
    }
    public boolean importEmptyFolders()
    {
      return m_flag_import_empty_folders;
    }
    public void setImportEmptyFolder(boolean i_set)
    {
      m_flag_import_empty_folders = i_set;
    }
    /**
     * The copy reports no playlist import even if setImportPlaylistFiles(true) is called on it
     * later.
     */
    public static pFlags_AddFiles DONT_ADD_PLAYLIST_FILES(pFlags_AddFiles p_flags)
    {
      return new pFlags_AddFiles (p_flags) {
        @Override
        public boolean addPlaylistFiles()
        {
          return false;
        }
      };
    }
    public boolean isListIDEnabled(String i_list_id)
    {
      // No list means every list ID is enabled. disableListID does not check for duplicates.
      return m_disabled_listids == null ? true : m_disabled_listids.contains(i_list_id) == false;
    }
    public void disableListID(String list_id)
    {
      if (m_disabled_listids == null)
        m_disabled_listids = new ArrayList<String>();
      m_disabled_listids.add(list_id);
    }
  }

  //*************************************************
  // task whose status is reported as JSON:
  //  {
  //  "async": true,
  //  "statusid": "<task id>"
  //  }
  //*************************************************
  public static class pFutureTask_WithJSONStatus extends pFutureTask<Boolean>
  {
    private String m_status_json;

    public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_value)
    {
      super(p_runnable, p_value);
      // Built once from the task ID, e.g. {"async":true,"statusid":"<id>"}, and returned unchanged
      // by getStatusJSON.
      m_status_json = new StringBuilder("{\"async\":true,\"statusid\":\"").append(getID()).append("\"}").toString();
    }
    public boolean succeeded()
    {
      // Only a Throwable in output slot 0 means failure. No output at all counts as success.
      Object i_output = ((pSwingUtil.pRunnable) getRunnable()).getOutputData(0);
      if (i_output != null && i_output instanceof Throwable)
        return false;
      return true;
    }
    public String getStatusJSON()
    {
      return m_status_json;
    }
  }
  //*******************************************
  // pGroupKey
  // - class that aids the sorting of documents into groups
  //*******************************************
  public static class pGroupKey implements pObject.pCanDispose
  {
    public static final pGroupKey UNKNOWN = new pGroupKey(null, "(Unknown)", "(Unknown)");
    private String m_name;
    private pMediaLibrary m_library;
    protected int m_data_hashcode;
    private String m_additional;      
    protected pGroupKey m_casesensitive;


    public pGroupKey(pMediaLibrary p_library, String p_name, String p_additional)
    {
      init(p_library, p_name, p_additional);
    }
    public void init(pMediaLibrary p_library, String p_name, String p_additional)
    {
      // Disposing first means re-initialising drops the old library and the cached case-sensitive
      // copy, so that copy is rebuilt from the new name.
      dispose();
      m_library = p_library;
      setName(p_name);
      m_additional = p_additional == null ? "" : p_additional.trim();
    }
    @Override
    public void dispose()
    {
      m_library = null;
      if (m_casesensitive != null)
      {
        m_casesensitive.dispose();
        m_casesensitive = null;
      }
    }
    private void setName(String p_name)
    {
      // The name must not be null, because trim is called on it directly. A null additional name
      // becomes "" in init instead.
      m_name = p_name.trim();
      // The hash must agree with equals: when the library ignores case the name is lowercased
      // first, so "Rock" and "rock" hash alike. A key with no library, such as UNKNOWN, hashes
      // case-sensitively.
      m_data_hashcode = (m_library != null && m_library.ignoreCase() ? m_name.toLowerCase() : m_name).hashCode();
      synchronized (this)
      {
        if (m_casesensitive != null)
        {
          // Keeps the cached case-sensitive copy's name in step with this key. The copy trims the
          // name itself.
          m_casesensitive.setName(p_name);
        }
      }
    }
    @Override
    public int hashCode()
    {
      return m_data_hashcode;
    }
    public String getName()
    {
      return m_name;
    }
    public boolean isValid()
    {
      return pString.isValid(m_name);
    }
    public pMediaLibrary getMediaLibrary()
    {
      return m_library;
    }
    @Override
    public boolean equals(Object p_object)
    {
      // Keys compare by name and additional name through the album rule, using this key's library.
      // Any other type falls back to identity.
      if (p_object instanceof pGroupKey)
        return equals(((pGroupKey) p_object).getName(), ((pGroupKey) p_object).getAdditionalName());
      else
        return super.equals(p_object);
    }
    public boolean equals(String p_name, String p_additional)
    {
      if (pMusic_Album.albumEquals(getMediaLibrary(), getName(), p_name) == false)
        return false;
      if (pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(), p_additional) == false)
        return false;
      return true;
    }
    public boolean equals(String p_name, int p_name_offset, String p_additional)
    {
      // Compares the whole name with p_name from p_name_offset to its end.
      if (pMusic_Album.albumEquals(getMediaLibrary(), getName(), 0, getName().length(), p_name, p_name_offset, p_name.length()) == false)
        return false;
      if (pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(), p_additional) == false)
        return false;
      return true;
    }
    @Override
    public String toString()
    {
      return getName() + ", " + m_additional;
    }
    public String getAdditionalName()
    {
      return m_additional;
    }
    public synchronized pGroupKey caseSensitive()
    {
      // Created once and cached under this key's lock. Its hash uses the exact name, and it equals
      // any object whose string form starts with this name. For example, a key printing "Rock,
      // 1990" matches a cached key named "Rock".
      if (m_casesensitive == null)
        m_casesensitive = new pGroupKey(getMediaLibrary(), getName(), getAdditionalName())
        {
          public int hashCode()
          {
            return getName().hashCode();
          }
          public boolean equals(Object p_object)
          {
            return p_object.toString().startsWith(getName());
          }
        };
      return m_casesensitive;
    }
  }

  /**
   * A group key of a name and an additional name (album and album artist, show and season...):
   * pGroupKey under the name the data classes use.
   */
  public static class pGroupKey_Default extends pGroupKey
  {
    public pGroupKey_Default(pMediaLibrary p_library, String p_name, String p_additional)
    {
      super(p_library, p_name, p_additional);
    }
  }

  /**
   * A group key of a name alone (a genre, a folder group, an artist); its additional name is
   * empty.
   */
  public static class pGroupKey_Single extends pGroupKey
  {
    public pGroupKey_Single(pMediaLibrary p_library, String p_name)
    {
      super(p_library, p_name, null);
    }
  }

    private class pHandler_AddFiles {
    private String[] ITUNES_XML = { "iTunes Music Library.xml", "iTunes Library.xml" };
    private class pMyiTunesPlist extends piTunesPlist
    {
      private pRunnable_Add m_transaction;
      private pMapUtil.pReadOnlyMap<CharSequence,Object> m_metadata;
      private pFlags_AddFiles m_flags;
      private pMediaDocumentGroup m_playlist;
      public pMyiTunesPlist(pRunnable_Add p_transaction, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags)
      {
        m_transaction = p_transaction;
        m_metadata = p_metadata; 
        m_flags = p_flags;
      }
      @Override
      protected void processImportedFile(File p_file)
      {
        // Files listed in the iTunes library go through addFile with the same transaction,
        // metadata and flags, so flags such as playlist import still apply.
        addFile(m_transaction, p_file, m_metadata, m_flags);
      }
      @Override
      protected boolean processPlaylist_Start(String i_name)
      {
        try
        {
          // With playlist import off, m_playlist stays null and every track of this playlist is
          // dropped by the check in processPlaylist_Track.
          if (m_flags.addPlaylistFiles() == false)
            return false;
          // An existing playlist with the same name is reused. Only missing ones are created, with
          // public admin metadata.
          m_playlist = getPlaylist(i_name);
          if (m_playlist == null)
            m_playlist = addNewPlaylist(i_name, pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);
          return true;
        }
        catch (pDuplicateNameException ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", i_name, ex);
        }
        // Reached only after a duplicate-name failure, which is logged.
        return false;
      }
      @Override
      protected void processPlaylist_Track(String i_name, File i_file)
      {
        if (m_playlist == null)
          return;
        // The track path is tried on each drive variant. The first variant already in the library
        // wins, and a document already in the playlist is not added again.
        File[] i_files = pFileUtil.extrapolateFileDrive(i_file);
        boolean i_found = false;
        for (File i_efile : i_files)
        {
          pMediaDocument i_mdoc = getMediaDocument(i_efile);
          if (i_mdoc != null)
          {
            i_found = true;
            if (m_playlist.contains(i_mdoc) == false)
              m_playlist.addElement(i_mdoc);
            break;
          }
        }
        // A track whose file is in none of the variants is only logged. The rest of the playlist
        // still imports.
        if (i_found == false)
        {
          pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", i_file.getAbsolutePath());
          pStaticTraceImpl.error("iTunesPlist", "Cannot find file in library: ", i_file.getAbsolutePath());
        }
      }
      @Override
      protected void processPlaylist_End(String i_name)
      {
        // Clearing the playlist makes tracks that arrive outside a playlist block get ignored.
        m_playlist = null;
      }
    }

    public pHandler_AddFiles()
    {}

  //
  // adds a folder, an iTunes library file or a single file
  // 
  private void addFile(pRunnable_Add p_transaction, File i_file, pMapUtil.pReadOnlyMap<CharSequence,Object> i_metadata, pFlags_AddFiles i_flags)
  {
    if (i_file == null)
      return;
    // Order matters: folders go first, then .org files are skipped, then the two iTunes library
    // names are matched ignoring case. Anything else is added as a single file. A null file is
    // ignored.
    if (i_file.isDirectory())
      addFolderImpl(p_transaction, i_file, i_metadata, i_flags);
    else
      if (pFilenameUtil.extensionMatches(i_file.getName(), ".org")) //skip .org files
        return;
      else
        if (pString.equalsIgnoreCase(i_file.getName(), ITUNES_XML))
        {
          String i_path = i_file.getAbsolutePath();
          try
          {
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Parsing iTunes library ", i_path, "...");
            (new pMyiTunesPlist (p_transaction, i_metadata, i_flags)).parse(i_file);
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Parsing iTunes library ", i_path, "... Done.");
          }
          catch (Exception ex)
          {
            // A parse failure is only logged, so files and playlists handled before the error stay
            // in the library.
            if (pStaticTraceImpl.isErrorEnabled())
              pStaticTraceImpl.error("MediaLibrary", "Failed to parse iTunes library ", i_path, ex);
          }
        }
        else
          addFileImpl(p_transaction, i_file, i_metadata, i_flags);
  }
    private void addFolderImpl(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
    {
      // The library's own folders are skipped, as are folders the folder filter rejects.
      if (pMediaLibrary.FILTER_LIBRARY_FOLDER.accept(p_file.getParentFile(), p_file.getName())) return;
      if (!pMediaLibrary.FILTER_FOLDER.accept(p_file.getParentFile(), p_file.getName())) return;

      if (pStaticTraceImpl.isInfoEnabled())
      {
        pStaticTraceImpl.info("MediaLibrary","Adding '",p_file.getName(),"' folder into library...");
      }
      p_transaction.getChangeSupport().firePropertyChange("notify.status", null, "Adding '"+p_file.getName()+"' file into library...");
      
      if (p_flags == null)
      {
        p_flags = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
      }

      // Blu-ray is checked before DVD. A matching disc folder is imported as one item and its
      // contents are not walked.
      if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_BLURAY_ENABLED) 
          && pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file))
      {
        addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_BLURAY, p_flags);
        return;
      }

      if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_DVD_ENABLED) 
          && pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
      {
        addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_DVD, p_flags);
        return;
      }

      final File[] i_files = pFilenameUtil.listSortedFiles(p_file, (FileFilter) FILTER_FILE_NOPICTURE);
      if (i_files != null)
        for (File i_file : i_files)
        {
          if (i_file.isDirectory())
          {
            addFile(p_transaction, i_file, p_metadata, p_flags);
          }
          else
          {
            addFile(p_transaction, i_file, p_metadata, p_flags);
          }
          // Aborting stops the walk over children, but the picture-folder step below still runs.
          if (pThread.isAborted(p_transaction))
          {
            break;
          }
        }

      // The folder itself is considered only after its children have been added.
      addPictureFolder(p_transaction, p_file, p_metadata, p_flags);
    }

    private void addPictureFolder(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
    {
      if (!canAddType("pictures.medias", p_flags))
      {
        return;
      }

      final boolean i_info = pStaticTraceImpl.isInfoEnabled();
      pFlags_AddFiles i_flags_noplaylist = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
      // Every path form returned for the folder is checked against both lists, not just the path
      // as given.
      final File[] i_files = pFileUtil.extrapolateFileDrive(p_file);

      // Lookup and add run under the library lock, so another thread cannot add the same folder
      // between the duplicate check and the add.
      synchronized (pMediaLibrary.this)
      {
        pMediaDocumentList i_list_pictures_medias = (pMediaDocumentList) m_data_lists.get("pictures.medias");
        pMediaDocumentList i_list_books_medias = (pMediaDocumentList) m_data_lists.get("books.medias");

        // On re-import, existing entries are removed from both lists and the folder is then added
        // again. Otherwise any existing entry ends the call.
        if (p_flags != null && p_flags.reImportFiles())
        {
          for (File i_file : i_files)
          {
            if (i_list_pictures_medias.indexOf(i_file) != null)
            {
              i_list_pictures_medias.remove(p_transaction, i_file);
            }
            if (i_list_books_medias.indexOf(i_file) != null)
            {
              i_list_books_medias.remove(p_transaction, i_file);
            }
          }
        }
        else
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library...");
          }
          String i_id = null;
          for (File i_file : i_files)
          {
            i_id = i_list_pictures_medias.indexOf(i_file);
            if (i_id != null)
              break;
            i_id = i_list_books_medias.indexOf(i_file);
            if (i_id != null)
              break;
          }
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library... Done.");
          }
          if (i_id != null)
          {
            if (i_info)
            {
              pStaticTraceImpl.info("MediaLibrary", "Do not re-import '", p_file.getName(), "' file into library.");
            }
            return;
          }
        }

        String i_type = p_transaction.prepareStringMetaData(p_file, "metadata.type", p_metadata);

        if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders()) || pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())
            || pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file))
        {
          // picture or book folder: go on
        }
        else
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: ", i_type);
          }
          return;
        }

        // A folder the picture filter rejects is added only when empty folders are to be imported.
        if (pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file) || p_flags.m_flag_import_empty_folders)
          ;
        else
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Not Adding '", p_file.getName(), "' file into library... Folder is empty...");
          }
          return;
        }

        // Book-typed folders go through the normal file import with playlist files excluded. All
        // other types become "Picture Folder" documents.
        if (!pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias()))
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: Picture Folder");
          }
          pMediaDocument i_doc = i_list_pictures_medias.add(p_transaction, p_file, null, 0, p_metadata, "Picture Folder");

          // Derives the group path. For "C:\Photos\=B\Trip\Beach": drop "=B" to get
          // "C:\Photos\Trip\Beach", cut before the first backslash, strip leading backslashes,
          // drop the last segment, giving "Photos\Trip". "C:\Beach" keeps "Beach" because it has
          // no backslash left to cut at.
          String i_path = p_file.getAbsolutePath().replace('/', '\\');
          i_path = PATTERN_FOLDERNAME.matcher(i_path).replaceAll("\\\\");
          int i_pos = i_path.indexOf('\\');
          if (i_pos > 0)
          {
            i_path = i_path.substring(i_pos);
          }
          while (i_path.startsWith("\\"))
            i_path = i_path.substring(1);
          i_pos = i_path.lastIndexOf("\\");
          if (i_pos > 0)
          {
            i_path = i_path.substring(0, i_pos);
          }

          if (i_path.length() > 0)
          {
            pGroupKey i_key;
            pMediaDocumentGroup i_group;

            // A recycled group keyed by the folder's own path is tried first. Only if none exists
            // is the parent path used, and that group is created and cached in the transaction
            // when missing.
            i_key = new pGroupKey(pMediaLibrary.this, i_path + "\\" + p_file.getName(), "");
            i_group = m_pictures_groups.getRecycled(i_key, null, i_doc);
            if (i_group != null)
            {
              p_transaction.cacheNewPictureGroup(i_group);
              m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
            }
            else
            {
              i_key = new pGroupKey(pMediaLibrary.this, i_path, "");
              i_group = m_pictures_groups.getRecycled(i_key, p_file.getParentFile(), i_doc);
              if (i_group == null)
              {
                i_group = m_pictures_groups.add(m_pictures_groups.newGroup(i_key, null), p_file.getParentFile(), false);
                p_transaction.cacheNewPictureGroup(i_group);
              }
              m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
            }

            // The path-based sort title is set only when no explicit sort title exists.
            String i_title_sort = i_doc.getParent().getProperty(i_doc.getID(), "metadata.title.sort");
            if (!pString.isValid(i_title_sort))
            {
              i_doc.setProperty("metadata.library.title.sort", i_path + "\\" + p_file.getName());
            }
            if (i_info)
            {
              pStaticTraceImpl.info("MediaLibrary", "Moving '", p_file.getName(), "' file into Picture Folder group: ", i_group.getName());
            }
          }

          // optimize ths Image Folder: ie create another folder with thumbnails and resized pictures
          if (p_flags != null && p_flags.optimizePictureFolders())
          {
            // mkdirs returns true only when it creates the folder, so optimization runs only when
            // "=Thumbs" did not exist yet. Failures are logged and the document stays added.
            File i_picture_thumb = new File(p_file, "=Thumbs");
            if (i_picture_thumb.mkdirs())
              try
              {
                pPictures_PictureFolder.optimize(p_file, p_flags.optimizeScalePictureFolders(), true);
              }
              catch (Throwable ex)
              {
                if (pStaticTraceImpl.isWarningEnabled())
                {
                  pStaticTraceImpl.warn("MediaLibrary", "Failed to optimize Picture Folder: ", p_file.getAbsolutePath(), ": ", ex.getMessage());
                }
              }
          }
        }
        else
        {
          addFileImpl(p_transaction, p_file, p_metadata, i_flags_noplaylist);
        }
      }
    }

        /**
         * Adds one file or folder. Files the pFileToMediaFilelist service expands are recursed
         * into before the lock is taken, so each resulting file is checked and typed on its own.
         * Every rejection returns quietly after reporting; nothing is thrown to the caller.
         */
        private void addFileImpl(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags) {
            if (pFilenameUtil.extensionMatches(p_file.getName(), ".ais")) {
                return;
            }

            if (pFilenameUtil.extensionMatches(p_file.getName(), ".cfg")) {
                // Ignore.
                return;
            }

            String i_fcontext = "Adding '" + p_file.getAbsolutePath() + "' file into library...";
            String i_scontext = "Adding '" + p_file.getName() + "' file into library...";
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", i_scontext);
            }
            // The status is fired before any validation, so listeners see every file attempted,
            // including rejected ones.
            p_transaction.getChangeSupport().firePropertyChange("notify.status", null, i_scontext);

            if (!p_file.canRead()) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(), p_file, i_fcontext, "File cannot be read");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary", "Cannot add '", p_file.getName(), "' file into library... File cannot be read.");
                }
                return;
            }

            // Directories skip the size test because their length says nothing about their
            // content.
            if (!p_file.isDirectory() && p_file.length() < 1) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(), p_file, i_fcontext, "File is empty");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary", "Cannot add '", p_file.getName(), "' file into library... File is empty.");
                }
                return;
            }

            // A non-null result from the "security.exception" provider means the file is rejected.
            // Only SecurityException values reach the error handler; other values are just logged.
            Object i_ex = pObjectProviders.getDefaultInstance("security.exception").toObject(p_file);
            if (i_ex != null) {
                if (i_ex instanceof SecurityException) {
                    getErrorEventHandler().addError((SecurityException) i_ex, i_fcontext, new Object[]{p_file});
                }
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary", "Cannot add '", p_file.getName(), "' file into library... File has safety issues: ", Objects.toString(i_ex));
                }
                return;
            }

            final boolean i_info = pStaticTraceImpl.isInfoEnabled();

            // A successful service result replaces the file entirely: the original is never added
            // itself, and an empty result adds nothing.
            pFileToMediaFilelist i_service_request = pFileToMediaFilelist.newInstance(p_file);
            if (i_service_request.invoke() && i_service_request.getResult() != null) {
                for (File i_doc : i_service_request.getResult()) {
                    addFileImpl(p_transaction, i_doc, p_metadata, p_flags);
                }
                return;
            }

            // The duplicate check, the type resolution and the list insertion run under the
            // library lock, so two threads cannot both judge the same file absent and add it
            // twice.
            synchronized (pMediaLibrary.this) {
                if (!canAddFile(p_transaction, p_file, p_flags)) {
                    return;
                }

                if (p_flags != null && p_flags.addPlaylistFiles() &&
                        pPlaylistFileDocumentType.getDefaultInstance().accept(p_file)) {
                    addPlaylistFile(p_file);
                    return;
                }

                String i_type = p_transaction.prepareStringMetaData(p_file, "metadata.type", p_metadata);
                // The first movie type is used as the canonical value written into i_type.
                final String i_type_movie = pMediaLibraryConstants.getTypesForMovieMedias()[0];

                // Precedence reads as ((no type and movie file) or plain video-files type), and
                // only when importVideosAsHomeVideos is set. Without the flag these files fall
                // through to the movie or TV show rules below.
                if ((!pString.isValid(i_type) && pMovieFileDocumentType.getDefaultInstance().accept(p_file) ||
                        pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.TYPES_VIDEO_FILES))
                        && p_flags != null && p_flags.importVideosAsHomeVideos()) {
                    i_type = "Home Video";
                }

                // Later assignments win, so a name yielding both title+year and show+episode ends
                // up as a TV show, not a movie.
                if (!pString.isValid(i_type) || pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForVideoMedias())) {
                    final String i_type_tvshow = pMediaLibraryConstants.getTypesForTVShowMedias()[0];

                    // A typeless media file defaults to movie unless it is a playlist. The
                    // filename checks below may still change that.
                    if (!pString.isValid(i_type) && pMediaFileDocumentType.getDefaultInstance().accept(p_file) &&
                            !pPlaylistFileDocumentType.getDefaultInstance().accept(p_file)) {
                        i_type = i_type_movie;
                    }

                    final String i_title = pMovies_Media.getDefaultTitle(p_file);
                    final String i_year = pMovies_Media.getDefaultYear(p_file);
                    final String i_tvshow = pTVShows_Episode.getDefaultTVShow(p_file);
                    final String i_ep = pTVShows_Episode.getDefaultEpisode(p_file);
                    final String i_epid = pTVShows_Episode.getDefaultEpisodeID(p_file);
                    if (pString.isValid(i_title) && pString.isValid(i_year)) {
                        i_type = i_type_movie;
                    }
                    if (pString.isValid(i_tvshow) && pString.isValid(i_ep)) {
                        i_type = i_type_tvshow;
                    }
                    if (pString.isValid(i_tvshow) && pString.isValid(i_epid)) {
                        i_type = i_type_tvshow;
                    }
                }

                // Last chance for files still untyped or generic video: movie files, DVD folders
                // and Blu-ray folders all count as movies.
                if (!pString.isValid(i_type) || pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForVideoMedias())) {
                    if (pMovieFileDocumentType.getDefaultInstance().accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
                        i_type = i_type_movie;
                    }
                }

                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "...");
                }

                // Each known type is gated by its list ID in the flags. A type matching none of
                // these groups passes the gate, but no branch below adds it.
                if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMusicMedias())) {
                    if (!canAddType("music.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMovieMedias())) {
                    if (!canAddType("movies.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    if (!canAddType("homevideos.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    if (!canAddType("tvshows.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    if (!canAddType("podcasts.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())) {
                    if (!canAddType("books.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders())) {
                    if (!canAddType("pictures.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForRadios())) {
                    if (!canAddType("radios.medias", p_flags)) {
                        return;
                    }
                }

                if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMusicMedias())) {
                    m_music.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMovieMedias())) {
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    m_homevideos.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    m_tvshows.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    // Podcasts and books are only added when their list exists and is a
                    // pMediaDocumentList; otherwise the file is dropped silently.
                    final pMediaLibrary_ObjectList i_podcasts = m_data_lists.get("podcasts.medias");
                    if (i_podcasts instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_podcasts).add(p_transaction, p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())) {
                    final pMediaLibrary_ObjectList i_books = m_data_lists.get("books.medias");
                    if (i_books instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_books).add(p_transaction, p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders())) {
                    addPictureFolder(p_transaction, p_file, p_metadata, p_flags);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForRadios())) {
                    m_radios.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForVideoMedias())) {
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                }

                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "... Done.");
                }
            }
        }

        /**
         * Null flags allow every list.
         */
        private boolean canAddType(String p_list_id, pFlags_AddFiles p_flags) {
            if (p_flags == null) {
                return true;
            }
            return p_flags.isListIDEnabled(p_list_id);
        }

        /**
         * Returns true when the file should be added. With no flags or reImportFiles, every
         * existing entry for any of the file's drive variants is removed first, across all
         * document lists. Otherwise a file already present returns false, and the only change is
         * an image refresh.
         */
        private boolean canAddFile(pRunnable_MediaLibrary p_runnable, File p_file, pFlags_AddFiles p_flags) {
            final boolean i_info = pStaticTraceImpl.isInfoEnabled();

            File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
            if (p_flags == null || p_flags.reImportFiles()) {
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", p_file.getName(), "' file from library...");
                }
                for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                    if (i_list instanceof pMediaDocumentList) {
                        for (File i_file : i_files) {
                            String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);
                            if (i_mid != null) {
                                ((pMediaDocumentList) i_list).remove(p_runnable, i_file);
                            }
                        }
                    }
                }
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", p_file.getName(), "' file from library... Done.");
                }
                return true;
            }

            boolean i_found = false;
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library...");
            }
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    for (File i_file : i_files) {
                        String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);

                        if (i_mid != null) {
                            i_found = true;

                            // Refresh the image from a matching screenshot file next to the media.
                            final String i_fname = pFilenameUtil.removeExtension(p_file.getName());
                            // Screenshot lookup, e.g. "/v/Movie.avi" looks for
                            // "/v/=Html/SC_Movie.jpg".
                            File i_sc = new File(p_file.getParentFile(), "=Html/SC_" + i_fname + ".jpg");
                            if (i_sc.exists()) {
                                pMediaDocument i_doc = ((pMediaDocumentList) i_list).get(i_mid);
                                m_handler_setImage.downloadImage(IMAGE_TYPE.IMAGE, i_doc, new pImageURIDocument(i_sc.toURI()));
                                ((pMediaDocumentList) i_list).updated(i_doc);
                            }

                            // Leaves only the drive-variant loop; i_found then stops the scan of
                            // the remaining lists.
                            break;
                        }
                    }
                }
                if (i_found) {
                    break;
                }
            }
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library... Done.");
            }
            return !i_found;
        }

        /**
         * All or nothing: a non-file entry or any entry not already in the library aborts without
         * creating the playlist. Media files must therefore be imported before playlists that
         * reference them. The playlist is named after the file without its extension.
         */
        private void addPlaylistFile(File p_file) {
            try {
                pDocument[] i_docs = pPlaylistFileDocumentType.parse(p_file);
                ArrayList<pMediaDocument> i_ids = new ArrayList<>(i_docs.length);
                for (pDocument i_doc : i_docs) {
                    if (!(i_doc instanceof pFileDocument)) {
                        return;
                    }
                    File i_file = ((pFileDocument) i_doc).getFile();
                    File[] i_files = pFileUtil.extrapolateFileDrive(i_file);
                    boolean i_found = false;
                    for (File i_efile : i_files) {
                        pMediaDocument i_mdoc = getMediaDocument(i_efile);
                        if (i_mdoc != null) {
                            i_ids.add(i_mdoc);
                            i_found = true;
                            break;
                        }
                    }
                    if (!i_found) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to add playlist: ", p_file.getAbsolutePath());
                        pStaticTraceImpl.error("MediaLibrary", "Cannot find file in library: ", i_file.getAbsolutePath());
                        return;
                    }
                }
                final pMediaDocumentGroup i_playlist = addNewPlaylist(pFilenameUtil.removeExtension(p_file.getName()), pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);
                for (pMediaDocument i_mdoc : i_ids) {
                    i_playlist.addElement(i_mdoc);
                }
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to import playlist file: ", p_file.getAbsolutePath(), ex);
                }
            }
        }

        /**
         * Builds a .url path under the library folder from episode metadata. Example, with
         * toFilename keeping the values unchanged: owner, show "lost", year "2004", season "1",
         * episode "3", title "Pilot", lang "en|fr", no provider gives "library/TV Shows/L/lost
         * (2004) # Season 1/lost - S1E3 Pilot-en-null.url".
         */
        private File prepareTVShowURLFile(pMediaLibrary p_library, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
            pBaseStringBuilder i_filename = new pBaseStringBuilder();
            String value = null;
            if (p_library.isOwnerID(pString.valueOf(p_metadata.get("metadata.library.owner"), null))) {
                i_filename.append("library/TV Shows");
            } else {
                i_filename.append("medias/TV Shows");
            }

            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.show"), null))) {
                i_filename.append('/');
                // Only ASCII letters get their own initial folder, upper-cased; any other first
                // character files under "#".
                char firstChar = value.charAt(0);
                if ('a' <= firstChar && firstChar <= 'z') {
                    i_filename.append((char) ('A' + firstChar - 'a'));
                } else if ('A' <= firstChar && firstChar <= 'Z') {
                    i_filename.append(firstChar);
                } else {
                    i_filename.append('#');
                }
                i_filename.append('/');

                pFilenameUtil.toFilename(i_filename, value);
            } else {
                // A missing show yields the folder "T/TVShow", and "TVShow" again in the file
                // name.
                i_filename.append("T/TVShow");
            }

            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.year"), null))) {
                i_filename.append(' ');
                i_filename.append('(');

                pFilenameUtil.toFilename(i_filename, value);

                i_filename.append(')');
            }

            // Season and episode default to "0", so these parts of the name are always present.
            i_filename.append(" # Season ");
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("0");
            }

            i_filename.append('/');

            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.show"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("TVShow");
            }
            i_filename.append(" - S");
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("0");
            }
            i_filename.append('E');
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.tv.episode"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("0");
            }
            i_filename.append(' ');
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.title"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            }

            // Remove multi-language indication.
            value = pString.valueOf(p_metadata.get("metadata.lang"), null);
            if (pString.isValid(value)) {
                // Only the first '|'-separated language is kept, so multi-language values name a
                // single language.
                value = pStringTrimTokenizer.firstToken(value, '|');
            }
            if (pString.isValid(value)) {
                i_filename.append('-');
                pFilenameUtil.toFilename(i_filename, value);
            }

            // A missing provider is written as the literal text "null", so the provider suffix is
            // always present.
            value = pString.valueOf(p_metadata.get("metadata.provider"), "null");
            i_filename.append('-');
            pFilenameUtil.toFilename(i_filename, value);

            i_filename.append(".url");

            return new File(p_library.getFolder(), i_filename.toString());
        }
// Util: Add Movie URL File
    /*
     * Builds "<library|medias>/Movies/<initial>/<title> (<year>)/<title> (<year>)-<lang>-<provider>.url".
     */
    @SuppressWarnings("rawtypes")
    private File prepareMovieURLFile (pMediaLibrary p_library, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
    {
      pBaseStringBuilder i_filename = new pBaseStringBuilder ();
      String i_value = null;
      // metadata.library.owner
      if (p_library.isOwnerID (pString.valueOf (p_metadata.get ("metadata.library.owner"), null)))
      {
        i_filename.append ("library/Movies");
      }
      else
      {
        i_filename.append ("medias/Movies");
      }
      // metadata.title
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.title"), null)) == false)
      {
        i_filename.append ("M/Movie");
      }
      else
      {
        i_filename.append ('/');
        
        // Lowercase ASCII initials are upper-cased and any other first character goes under '#',
        // so "alien" files under "A/" and "2001" under "#/".
        char c = i_value.charAt (0);
        if ('a' <= c && c <= 'z')
        {
          i_filename.append ((char)('A' + c - 'a'));
        }
        else
        if ('A' <= c && c <= 'Z')
        {
          i_filename.append (c);
        }
        else
        {
          i_filename.append ('#');
        }
        i_filename.append ('/');
        
        pFilenameUtil.toFilename (i_filename, i_value);
      }
      // metadata.year
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.year"), null)) != false)
      {
        i_filename.append (' ');
        i_filename.append ('(');
        pFilenameUtil.toFilename (i_filename, i_value);
        i_filename.append (')');
      }
      i_filename.append ('/');
      // metadata.title - again
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.title"), null)) == false)
      {
        i_filename.append ("Movie");
      }
      else
      {
        pFilenameUtil.toFilename (i_filename, i_value);
      }
      // metadata.year - again
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.year"), null)) != false)
      {
        i_filename.append (' ');
        i_filename.append ('(');
        pFilenameUtil.toFilename (i_filename, i_value);
        i_filename.append (')');
      }
      // metadata.lang
      i_value = pString.valueOf (p_metadata.get ("metadata.lang"), null);
      if (pString.isValid (i_value))
      {
        // Only the first of several '|'-separated languages is used, so "en|fr" becomes "-en".
        i_value = pStringTrimTokenizer.firstToken (i_value, '|');
      }
      if (pString.isValid (i_value))
      {
        i_filename.append ('-');
        pFilenameUtil.toFilename (i_filename, i_value);
      }
      // metadata.provider
      i_value = pString.valueOf (p_metadata.get ("metadata.provider"), "null");
      // A missing provider is written as the literal "null", so the name always ends with
      // "-<provider>.url".
      i_filename.append ('-');
      pFilenameUtil.toFilename (i_filename, i_value);
      i_filename.append (".url");
      return new File (p_library.getFolder (), i_filename.toString ());
    }
    
    /**
     * @param p_url The URL to setup.
     */
    public File prepareMovieURLFile (pMediaLibrary p_library, URL p_url, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, File p_reuse_file) throws Exception
    {
      File i_file_url = null;
      // A file passed in for reuse wins over any generated path; only without one is the name
      // derived from the type and title.
      if (p_reuse_file != null)
      {
        i_file_url = p_reuse_file;
      }
      if (i_file_url == null)
      {
        String i_title = pString.valueOf (p_metadata.get ("metadata.title"), "");
        String i_type = (String)p_metadata.get ("metadata.type");
        if (pString.equals (i_type, "TV Show"))
        {
          i_file_url = prepareTVShowURLFile (p_library, p_metadata);
        }
        else if (pString.isValid (i_title))
        {
          i_file_url = prepareMovieURLFile (p_library, p_metadata);
        }
        else
        {
          i_file_url = File.createTempFile ("url/url", ".url");
          // Only the unique name of the created temp file is kept, placed under medias/Movies of
          // the library.
          i_file_url = new File (p_library.getFolder (), "medias/Movies/".concat (i_file_url.getName ()));
        }
      }
      
      // The parent folders must exist before the text file is written, and the metadata is
      // attached only once the file exists.
      pUnix.createFileFolder (i_file_url);
      pUnix.writeTextFile ("[url]\nURL=".concat (p_url.toString ()), i_file_url);
      pMetadataLiteConfig.setMetadata (i_file_url, p_metadata);
      
      return i_file_url;
    }
    }

	/**
	 * Owns the scheduled task manager and its timers. dispose() stops the jobs and releases the
	 * timers and the library.
	 */
	static class pHandler_AutoAddFiles implements pObject.pCanDispose {

		private pRegisteredObjectManager m_manager = new pMediaLibrary$pHandler_AutoAddFiles$1(this, "tasks", "Scheduled Tasks for this library");

		private pMediaLibrary m_library ;
    
    abstract class pJob extends pRegisteredObject implements pAutoAddFileJob
    {
      protected final AtomicBoolean i_continue = new AtomicBoolean (true);
      private Timer m_timer;
      private boolean m_dispose_timer = false;
      private TimerTask m_task_single;
      private TimerTask m_task;
      protected long m_last_start = 0;
      protected long m_last_end = 0;
      long m_next = 0;
      private boolean m_flag_running = false;
      public pJob (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
        setComponentProperties (p_manager.getComponentProperties ());
        setUserProperties (p_manager.getUserProperties ());
      }
      
      @SuppressWarnings("synthetic-access")
      public void dispose ()
      {
        // Only a timer created by this job itself is cancelled here; a timer handed in through
        // setTimer is left running.
        if (m_dispose_timer && m_timer != null)
        {
          m_timer.cancel ();
          m_timer = null;
          m_dispose_timer = false;
        }
        super.dispose ();
      }
      
      public boolean running ()
      {
        return m_flag_running;
      }
      protected void setRunning (boolean p_set)
      {
        m_flag_running = p_set;
      }
      
      /**
       * @return For TIMED_AND_SINGLE(1): the time of the first execution, for TIMED_DAILY(2) the time of the next daily execution.
       */
      public long getNextExecution ()
      {
        return m_next;
      }
      public long getLastExecutionStart ()
      {
        return m_last_start;
      }
      public long getLastExecutionEnd ()
      {
        return m_last_end;
      }
      public void setTimer (Timer p_timer)
      {
        // Installing a different timer cancels the previous one and marks the new one as not
        // owned, so dispose() will not cancel it.
        if (m_timer != p_timer)
        {
          if (m_timer != null)
          {
            m_timer.cancel();
            m_timer = null;
            m_dispose_timer = false;
          }
        }
        m_timer = p_timer;
      }
      
    // DELEGATES
      public boolean isEnabled ()
      {
        return pBooleanUtil.convert (getValue ("enabled"));
      }
      public void setEnabled (boolean p_set)
      {
        putValue ("enabled", Boolean.toString (p_set));
      }
      
      public boolean isVisible ()
      {
        // Jobs are visible unless "visible" says otherwise.
        return pBooleanUtil.convert (getValue ("visible"), true);
      }
      
      public boolean readonly ()
      {
        return false;
      }
      
      public void cancel ()
      {
        if (m_timer != null)
        {
          if (m_task != null)
          {
            m_task.cancel ();
            m_task = null;
          }
          if (m_task_single != null)
          {
            m_task_single.cancel ();
            m_task_single = null;
          }
          m_timer.purge ();
        }
      }
      public void update ()
      {
        // Pending tasks are cancelled first so that re-running update() never leaves two schedules
        // of the same job.
        cancel ();
        if (isEnabled ())
        {
          if (m_timer == null)
          {
            // The timer thread is a daemon, so an idle schedule does not keep the JVM alive; its
            // name is "thread.name" followed by the library name.
            m_timer = new Timer (getValue ("thread.name") + m_library.getName (), true);
            m_dispose_timer = true;
          }
          // Repeat values other than 1 and 2 schedule nothing, though the timer is still created.
          switch (getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS))
          {
            case 1: // timed and single
              {
                if (m_task_single == null)
                {
                  m_task_single = new TimerTask ()
                                    {
                                      @SuppressWarnings("synthetic-access")
                                      public void run ()
                                      {
                                        execute (false);
                                      }
                                    };
                }
                long i_delay = getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS);
                m_next = System.currentTimeMillis () + i_delay;
                // Fixed-delay repeat: delay 60000 and timer 3600000 run first after one minute,
                // then hourly; m_next keeps only the first execution time.
                m_timer.schedule (m_task_single, i_delay, getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS));
                if (pStaticTraceImpl.isInfoEnabled ())
                {
                  pStaticTraceImpl.info ("Object", "Job '", getName (), "' scheduled in: ", pString.toString (getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS)), " ms, every ", pString.toString (getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS)), " ms");
                }
              }
              break;
            case 2: // timed daily
              {
                long i_time = getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS);
                Calendar i_next = pCalendarUtil.today (i_time);
                // If today's start time has already passed, the run moves to the same time
                // tomorrow.
                if (i_next.getTimeInMillis () < System.currentTimeMillis ())
                {
                  i_next = pCalendarUtil.tomorrow (i_time);
                }
                if (m_task == null)
                {
                  m_task = new TimerTask ()
                             {
                               @SuppressWarnings("synthetic-access")
                               public void run ()
                               {
                                 execute (false);
                               }
                             };
                }
                m_next = i_next.getTimeInMillis ();
                Date i_date = new Date (i_next.getTimeInMillis ());
                // The daily task is scheduled once, without a period, so it fires again only after
                // update() is called again.
                m_timer.schedule (m_task, i_date);
                if (pStaticTraceImpl.isInfoEnabled ())
                {
                  pStaticTraceImpl.info ("Object", "Job '", getName (), "' scheduled at: ", i_date.toString ());
                }
              }
              break;
          }
        }
        else
        {
          m_timer = null;
        }
      }
      public void run ()
      {
        execute (false);
      }
      protected abstract void runImpl (boolean p_user);
      public void stop ()
      {
        synchronized (this)
        {
          // Stop only has effect while a run is in progress; a stop before the run starts is reset
          // by execute().
          if (running ())
          {
            i_continue.set (false);
          }
        }
      }
      @SuppressWarnings("synthetic-access")
      public boolean execute (boolean p_user)
      {
        synchronized (this)
        {
          // A run that arrives while the previous one is still busy is dropped, not queued, and
          // returns false.
          if (running ())
          {
            if (pStaticTraceImpl.isWarningEnabled ())
            {
              pStaticTraceImpl.warn ("Object", "This task is already running...");
            }
            return false;
          }
          setRunning (true);
        }
        
        m_last_start = System.currentTimeMillis ();
        try
        {
          // The stop flag is re-armed on every run, so a stop() from an earlier run does not
          // cancel this one; runImpl has to poll it to honour a stop.
          i_continue.set (true);
          runImpl (p_user); 
        }
        catch (Throwable e)
        {
          e.printStackTrace ();
        }
        finally
        {
          m_last_end = System.currentTimeMillis ();
          // The running flag is cleared under the same lock that set it, so stop() and execute()
          // see a consistent state.
          synchronized (this)
          {
            setRunning (false);
          }
        }
        return true;
      }
    }
    private abstract class pFolderJob extends pJob
    {
      public pFolderJob (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
      }
      
      public File getFolder ()
      {
        String i_path = pString.valueOf (getValue ("folder"), null);
        // An unset folder yields null; a relative path is resolved against the library folder.
        if (pString.isValid (i_path) == false) return null;
        
        File i_result = new File (i_path);
        if (i_result.isAbsolute () == false)
        {
          i_result = new File (m_library.getFolder (), i_path);
        }
        return i_result;
      }
      public void setFolder (File p_folder)
      {
        putValue ("folder", p_folder.getAbsolutePath ());
      }
    }
    /**
     * Can be executed: manually, and using timer.
     */
    class pDefaultAutoAddFileJob extends pFolderJob implements pString.pHasJSONString
    {
      public pDefaultAutoAddFileJob (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
        setComponentProperties (p_manager.getComponentProperties ());
        setUserProperties (p_manager.getUserProperties ());
      }
      
      @SuppressWarnings("synthetic-access")
      protected void runImpl (boolean p_user)
      {
        File i_file = getFolder ();
        // Resolve
        boolean i_resolve = pBooleanUtil.convert (getValue ("resolve"));
        String i_volume = pString.valueOf (getValue ("volume.name"), null);
        if (i_resolve)
        {
          // The first existing candidate drive whose volume name matches wins; with no volume
          // configured, any existing candidate does. If none matches, the configured path is kept.
          for (File i_rfile : pFileUtil.extrapolateFileDrive (i_file))
          {
            if (i_rfile.exists ())
            {
              if (pString.isValid (i_volume) == false || pString.equalsIgnoreCase (pVolumeUtil.getVolumeName (i_rfile), i_volume))
              {
                i_file = i_rfile;
                break;
              }
            }
          }
        }
        
        // A missing or unresolved folder ends the run quietly, without an error.
        if (i_file == null) return;
        if (i_file.exists () == false) return;
        
        pFlags_AddFiles i_flags = new pFlags_AddFiles (false);
        if (pBooleanUtil.convert (getValue ("import.files.playlist.files")))
        {
          i_flags.setImportPlaylistFiles (true);
        }
        // Files already imported are skipped unless "import.files.imported" is set.
        i_flags.setReImportFiles (false);
        if (pBooleanUtil.convert (getValue ("import.files.imported")))
        {
          i_flags.setReImportFiles (true);
        }
        // import.folders.pictures.only
        if (pBooleanUtil.convert (getValue ("import.folders.pictures.only")))
        {
          i_flags.setOnlyPictureFolders (true);
        }
        // Disable the lists that should not be imported...
        for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
        {
          if (pBooleanUtil.convert (getValue ("disabled." + i_lid)))
          {
            i_flags.disableListID (i_lid);
          }
        }
        // import.videos.as.home.videos
        if (pBooleanUtil.convert (getValue ("import.videos.as.home.videos")))
        {
          i_flags.setImportVideosAsHomeVideos (true);
        }
        pMediaLibrary_FutureTask i_task = m_library.add (i_file, null, i_flags);
        try
        {
          // Waiting on the add keeps this job marked as running until the import is done, so timer
          // runs cannot overlap it.
          i_task.get ();
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled ()) pStaticTraceImpl.error ("Object", "Failed to execute job: ", toString (), ex);
        }
      }
      
    // Object
      public void delete ()
      {
        // Read-only jobs, such as the auto-import job, cannot be removed from the manager.
        if (readonly ()) return;
        
        m_manager.removeRegisteredObject (this);
      }
      
    // To JSON string
      public String toJSONString ()
      {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder ();
        append (i_result);
        return i_result.toJSONString ();
      }
      public void append (pJSONObjectBuilder p_builder)
      {
        p_builder.addMember ("id", getID ());
        p_builder.addMember ("display_name", getFullName ());
        p_builder.addMember ("description", getValue ("description"));
        p_builder.addMember ("folder", getFolder ());
        p_builder.addMember ("enabled", isEnabled ());
        p_builder.addMember ("readonly", readonly ());
        p_builder.addMember ("delete_enabled", getValue ("delete.enabled"));
        p_builder.addMember ("repeats", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS));
        p_builder.addMember ("timer_ms", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS));
        p_builder.addMember ("delay_ms", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS));
        p_builder.addMember ("start_ms", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS));
        long i_v = 0;
        // "next" is omitted while no run is scheduled, and "last_end" is written only together
        // with "last_start".
        if ((i_v = getNextExecution ()) > 0)
        {
          p_builder.addMember ("next", i_v);
        }
        if ((i_v = getLastExecutionStart ()) > 0)
        {
          p_builder.addMember ("last_start", i_v);
          p_builder.addMember ("last_end", getLastExecutionEnd ());
        }
        for (String i_id : TASK_VALUE_TECH_IDS)
        {
          // Dots become underscores in the member name, so "volume.name" is written as
          // "volume_name".
          p_builder.addMember (i_id.replace ('.', '_'), getValue (i_id));
        }
        p_builder.addArray ("ui_options");
        String i_options = pString.valueOf (getValue ("ui-options"), null);
        if (pString.isValid (i_options))
        {
          int [] i_data = pStringTrimTokenizer.nextSubstringData ();
          // "ui-options" is a comma list of option ids; for id "a", the values come from
          // "ui-option.a.text", "ui-option.a.description" and so on, and the selection from
          // "ui-option.a" itself.
          while (pStringTrimTokenizer.nextSubstring (i_options, ',', i_data))
          {
            p_builder.addArrayObject ();
            p_builder.addMember ("id", i_options, i_data [1], i_data [2]);
            p_builder.addMember ("text", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".text"), true), ""));
            p_builder.addMember ("description", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".description"), true), ""));
            p_builder.addMember ("selected", pBooleanUtil.convertXMLvalue (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2])), false));
            p_builder.addMember ("radio", pBooleanUtil.convertXMLvalue (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".radio"), true), false));
            p_builder.addMember ("name", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".name"), true), ""));
            p_builder.addMember ("value", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".value"), true), ""));
            p_builder.closeObject ();
          }
        }
        p_builder.closeArray ();
        p_builder.addMember ("running", running ());
      }
    }
    /**
     * Same as pDefaultAutoAddFileJob, but automatically imports the shortcuts dropped in the library's "import" folder.
     */
    class pDefaultAutoAddFileJob_AutoImport extends pDefaultAutoAddFileJob
    {
      private File i_folder;
    // CONSTRUCTORS
      public pDefaultAutoAddFileJob_AutoImport (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
      
        // The import folder is fixed to "<library folder>/import" when the job is built.
        i_folder = new File (m_library.getFolder (), "import");
      }
    // OBJECT MODEL
      public boolean readonly ()
      {
        return true;
      }
      protected void runImpl (boolean p_user)
      {
        autoImport ();
      }
      
      @SuppressWarnings("synthetic-access")
      private void autoImport ()
      {
        if (pStaticTraceImpl.isDebugEnabled ())
        {
          pStaticTraceImpl.debug ("Object", "Processing file: ", i_folder.getAbsolutePath (), "...");
        }
        if (i_folder.exists () == false)
        {
          return;
        }
        if (pStaticTraceImpl.isDebugEnabled ())
        {
          pStaticTraceImpl.debug ("Object", "Processing file: ", i_folder.getAbsolutePath (), "... Continue;");
        }
        File [] i_files = i_folder.listFiles ();
        if (i_files != null)
        {
          for (File i_file : i_files)
          {
            if (i_file.isFile () == false || i_file.canRead () == false)
            {
              continue;
            }
            // A shortcut touched less than 500 ms ago is left for a later run, so one still being
            // written is not read half-done.
            if (pFilenameUtil.extensionMatches (i_file.getName (), ".url") && i_file.lastModified () + 500 < System.currentTimeMillis ())
            {
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "...");
              }
              URL i_url = pURLUtil.getInternetShortcutFileURL (i_file);
              File i_new = null;
              try
              {
                i_new = pURLUtil.getFile (i_url);
              }
              catch (pUnsupportedEncodingException ex)
              {
                pUnsupportedEncodingException.trace ("Object", ex);
              }
              // The shortcut is deleted only when its target exists; otherwise it stays in place
              // and is tried again on each run.
              if (i_new != null && i_new.exists ())
              {
                i_file.delete ();
                pFlags_AddFiles i_flags = new pFlags_AddFiles (true);
                i_flags.setReImportFiles (true);
                // Unlike the default job, this add is not awaited.
                m_library.add (i_new, null, i_flags);
              }
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "... Done.");
              }
            }
            else
            if (pFilenameUtil.extensionMatches (i_file.getName (), ".lnk") && i_file.lastModified () + 500 < System.currentTimeMillis ())
            {
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "...");
              }
              File i_new = null;
              try
              {
                // Any parse failure of the .lnk leaves i_new null, so the shortcut is kept.
                i_new = new File (new pFileUtil.pWindowsShortcut (i_file).getRealFilename ());
              }
              catch (Exception ex)
              {
                if (pStaticTraceImpl.isErrorEnabled ())
                {
                  pStaticTraceImpl.error ("Object", "Failed to parse .lnk file: ", i_file.getAbsolutePath (), ex);
                }
              }
              if (i_new != null && i_new.exists ())
              {
                i_file.delete ();
                pFlags_AddFiles i_flags = new pFlags_AddFiles (true);
                i_flags.setReImportFiles (true);
                m_library.add (i_new, null, i_flags);
              }
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "... Done.");
              }
            }
          }
        }
      }
    }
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

		/**
		 * Only slot 0 is ever filled. The other slots stay null and are skipped in dispose().
		 */
		private Timer[] m_timers = new Timer[3] ;

		@SuppressWarnings("unchecked")
		public pHandler_AutoAddFiles(final pMediaLibrary p_library) {
			super() ; m_library = p_library ;
			m_manager.setComponentProperties(m_library.getComponentProperties()) ;
			m_manager.setUserProperties(m_library.getUserProperties()) ;
			// Daemon thread, so it does not keep the JVM alive.
			m_timers[0] = new Timer("MediaLibrary-AutoImport (User): " + p_library.getName(), true) ;
			pDefaultAutoAddFileJob i_job ; String i_id ;
			// The size is read once, before the missing tasks are added below.
			pListUtil.pListIterator<String> i_it = m_manager.getIDs() ; int i_len = i_it.size() ;
			for (int i = 0; i < i_len; ++ i) {
				i_id = i_it.get(i) ;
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

	/**
	 * Keeps running per-kind counts of the documents and groups in a container and fires
	 * "properties.content.summary" on it whenever they change. Counts are kept in step only
	 * through add and remove.
	 */
	public static class pHandler_Counters implements pSimpleListListener {
		private int m_data_song_count = 0;

		private pChangeSupportHost m_container;
		private int m_data_music_video_count = 0;
		private int m_data_book_count = 0;
		private int m_data_episode_count = 0;
		private int m_data_movie_video_count = 0;
		private int m_data_pictureFolder_count = 0;
		private int m_data_playlist_count = 0;
		private int m_data_track_count = 0;
		private int m_data_video_count = 0;

		@Override
		public void added(pSimpleList p_list, Object p_value) {
			if (m_container != null) {
				// Old and new values are both null, so listeners learn only that the summary
				// changed and must read the counts again.
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value) {
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		public void cleared(pSimpleList p_list) {
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		public void updated(pSimpleList p_list, Object p_value) {
		}

		public void closed(pSimpleList p_list) {
		}

		static {
			pStringProviders.getDefaultInstance("properties.type", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return p_object.getHandlerCounters().getType();
						}
					});
			pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getBookCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getTVEpisodeCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getImageCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.movieVideo.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getMovieVideoCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.musicVideo.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getMusicVideoCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getPictureFolderCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getPlaylistCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getSongCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getTrackCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getVideoCount());
						}
					});

			pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getBookCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getTVEpisodeCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getImageCount());
						}
					});
			// These two providers refer to the getters by name as strings. Renaming
			// getMovieVideoCount or getMusicVideoCount needs these strings changed too.
			new pStringProviders.pDefaultStringProvider_Method("metadata.movieVideo.count",
					pHandler_Counters.class, "getMovieVideoCount").register();
			new pStringProviders.pDefaultStringProvider_Method("metadata.musicVideo.count",
					pHandler_Counters.class, "getMusicVideoCount").register();
			pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getPictureFolderCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getPlaylistCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getSongCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getTrackCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getVideoCount());
						}
					});
		}

		public pHandler_Counters(pChangeSupportHost p_container) {
			setContainer(p_container);
		}

		public void setContainer(pChangeSupportHost p_container) {
			this.m_container = p_container;
		}

		/**
		 * Null unless the container is a pMediaLibrary_Object.
		 */
		public String getType() {
			return m_container instanceof pMediaLibrary_Object ? ((pMediaLibrary_Object) m_container).getType()
					: null;
		}

		public int getBookCount() {
			return m_data_book_count;
		}

		/**
		 * Unlike the other counts, this is computed on every call by summing picture folders in
		 * the container's list. It is 0 when the container is not a pSimpleList.
		 */
		public long getImageCount() {
			long i_total = 0;
			if (m_container instanceof pSimpleList) {
				for (Object i_object : ((pSimpleList) m_container).getObjectList()) {
					if (i_object instanceof pPictures_PictureFolder) {
						i_total += ((pPictures_PictureFolder) i_object).getImageCount();
					}
				}
			}
			return i_total;
		}

		public int getPlaylistCount() {
			return m_data_playlist_count;
		}

		public int getPictureFolderCount() {
			return m_data_pictureFolder_count;
		}

		public int getSongCount() {
			return m_data_song_count;
		}

		public int getMusicVideoCount() {
			return m_data_music_video_count;
		}

		public int getTVEpisodeCount() {
			return m_data_episode_count;
		}

		public int getMovieVideoCount() {
			return m_data_movie_video_count;
		}

		public int getTrackCount() {
			return m_data_track_count;
		}

		public int getVideoCount() {
			return m_data_video_count;
		}

		public void ensureCapacity(int c) {
		}

		/**
		 * The track count always goes up. A pMusic_Song counts as a music video or a song
		 * depending on hasVideo. A "movies.medias" document counts as a movie whether or not it
		 * has video, while an episode needs both video and "tvshows.medias". getListID must not be
		 * null, because equals is called on it.
		 */
		public void add(pMediaDocument p_doc, boolean p_notify) {
			m_data_track_count++;
			if (p_doc instanceof pMusic_Song) {
				if (p_doc.getMetadata().hasVideo()) {
					m_data_music_video_count++;
				} else {
					m_data_song_count++;
				}
			}
			String i_type = p_doc.getListID();
			if (p_doc.getMetadata().hasVideo()) {
				m_data_video_count++;
				if (i_type.equals("tvshows.medias")) {
					m_data_episode_count++;
				}
				if (i_type.equals("movies.medias")) {
					m_data_movie_video_count++;
				}
			} else if (i_type.equals("movies.medias")) {
				m_data_movie_video_count++;
			}
			if (p_doc instanceof pBooks_Media) {
				m_data_book_count++;
			}
			if (p_doc instanceof pPictures_PictureFolder) {
				m_data_pictureFolder_count++;
			}
			// With p_notify false the counts still change but nobody is told. The caller must fire
			// the summary itself after a batch.
			if (m_container != null && p_notify) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		/**
		 * Registers this handler as a listener on the group, so adds, removes and clears inside
		 * the group also fire the summary change. There is no duplicate check here: adding the
		 * same playlist twice counts it twice.
		 */
		public void add(pMediaDocumentGroup p_doc, boolean p_notify) {
			if (p_doc instanceof pPlaylists_Playlist) {
				m_data_playlist_count++;
			}
			p_doc.addSimpleListListener(this);
			if (m_container != null && p_notify) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		/**
		 * This must mirror add exactly. hasVideo and getListID have to answer the same as when the
		 * document was added, or the counters drift and can go negative. Unlike add, this always
		 * notifies.
		 */
		public void remove(pMediaDocument p_doc) {
			m_data_track_count--;
			if (p_doc instanceof pMusic_Song) {
				if (p_doc.getMetadata().hasVideo()) {
					m_data_music_video_count--;
				} else {
					m_data_song_count--;
				}
			}
			String i_type = p_doc.getListID();
			if (p_doc.getMetadata().hasVideo()) {
				m_data_video_count--;
				if (i_type.equals("tvshows.medias")) {
					m_data_episode_count--;
				}
				if (i_type.equals("movies.medias")) {
					m_data_movie_video_count--;
				}
			} else if (i_type.equals("movies.medias")) {
				m_data_movie_video_count--;
			}
			if (p_doc instanceof pBooks_Media) {
				m_data_book_count--;
			}
			if (p_doc instanceof pPictures_PictureFolder) {
				m_data_pictureFolder_count--;
			}
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		/**
		 * Undoes add(pMediaDocumentGroup) by decrementing the playlist count and detaching the
		 * listener, so later group changes no longer fire the summary.
		 */
		public void remove(pMediaDocumentGroup p_doc) {
			if (p_doc instanceof pPlaylists_Playlist) {
				m_data_playlist_count--;
			}
			p_doc.removeSimpleListListener(this);
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}
	}

	public static interface pHasHandler_Counters {
		public pHandler_Counters getHandlerCounters();
	}

  /**
   * Schedules metadata lookups for library objects, subject to the global and per-list settings.
   */
  private class pHandler_FindMetadata {
		protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {
			public pRunnable_FindMetadata(Component p_source, pMediaLibrary_Object p_target,
					boolean p_find_data) {
				super(null, p_target, new Object[] { p_source, p_target, p_find_data });
				String i_title = pStringProviders.getDefaultInstance("thread.name", true)
						.toString(p_target);
				// Falls back to the target's own toString when the provider gives nothing,
				// including the literal text "null".
				if (i_title == null || i_title.equals("null")) {
					i_title = p_target.toString();
				}
				setTitle("Find metadata for " + i_title);
				// The task id joins library ID, list ID and target ID with dots. For example,
				// library 3, list "movies.medias" and target 42 give
				// "findmetadata.3.movies.medias.42".
				putValue("taskid", "findmetadata." + p_target.getMediaLibrary().getID() + '.'
						+ p_target.getListID() + '.' + p_target.getID());
			}

			/**
			 * Runs the "clear.temp.data" provider over the object and each twin. The returned
			 * strings are ignored.
			 */
			private void clearTempData(Object i_obj, List<pMediaDocument> i_twins) {
				pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_obj);
				for (pMediaDocument i_twin : i_twins) {
					pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_twin);
				}
			}

			/**
			 * Unlike findMetadata, this stores the provider's result even when it is null or
			 * empty, and counts every eligible type. The return value is therefore the number of
			 * identifier types tried, not the number actually found.
			 */
			private int findWebIDS(Object i_obj, HashMap<String, Object> i_metadata,
					List<pMediaDocument> i_twins) {
				int i_found = 0;
				// Only identifier types that can be found on the internet and hold String values
				// are handled.
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.TYPES_ID) {
					if (i_type.canFindOnInternet() && i_type.getValueClass().equals(String.class)) {
						String i_aname = i_type.getAsyncID();
						String i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
						i_metadata.put(i_aname, i_value);
						if (i_obj instanceof pMediaLibrary_Object) {
							((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
						}
						for (pMediaDocument i_twin : i_twins) {
							i_twin.putValue(i_aname, i_value);
						}
						i_found++;
					}
				}
				return i_found;
			}

			/**
			 * For each String-valued type, plus TIME, this asks the provider registered under the
			 * type's async ID. A value that is valid after trimming is written to the map, to the
			 * object when it is a pMediaLibrary_Object, and to every twin. Returns how many types
			 * produced a value.
			 */
			private int findMetadata(Object i_obj, HashMap<String, Object> i_metadata,
					List<pMediaDocument> i_twins) {
				int i_found = 0;
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
					if (i_type.getValueClass().equals(String.class)
							|| i_type == pMediaUtil.METADATA_TYPE.TIME) {
						try {
							String i_aname = i_type.getAsyncID();
							String i_value = null;
							switch (i_type) {
							case DESCRIPTION:
							case DESCRIPTION_LONG:
								// keep the best scored value; a "%%NN" prefix carries the score
								List<String> i_values = pStringProviders.getDefaultInstance(i_aname,
										false).toStrings(i_obj);
								if (i_values != null) {
									i_value = null;
									final int i_len = i_values.size();
									int i_score = 100;
									// Each valid value is trimmed and then competes. The first
									// valid value is always taken. A later value replaces it only
									// if it is no longer than the current pick and its score is
									// strictly higher. Unprefixed values score 100. Example:
									// "%%40Longer name" then "%%90Name": the second wins, since 4
									// <= 11 and 90 > 40. With "Long title" then "%%80Short", the
									// first stays, because 80 < 100.
									for (int i_index = 0, i_score_max = 0; i_index < i_len; i_index++) {
										String i_avalue = i_values.get(i_index);
										i_avalue = pString.trim(i_avalue);
										if (pString.isValid(i_avalue)) {
											// The prefix is recognised only when the text is
											// longer than four characters, and the first four
											// characters are always stripped from what is kept.
											if (i_avalue.length() > 4 && i_avalue.charAt(0) == '%'
													&& i_avalue.charAt(1) == '%') {
												i_score = pIntegerUtil
														.parseInt(i_avalue, 2, 4, 10);
												i_avalue = i_avalue.substring(4);
											} else {
												i_score = 100;
											}
											if (i_value == null
													|| (i_avalue.length() <= i_value.length() && i_score_max < i_score)) {
												i_value = i_avalue;
												i_score_max = i_score;
											}
										}
									}
								}
								break;
							// Joins all valid trimmed values with single spaces, e.g. [" a ", "",
							// "b"] gives "a b". If nothing is valid, i_value stays null and the
							// type is skipped.
							case IDS:
								StringBuilder i_builder = new StringBuilder();
								i_values = pStringProviders.getDefaultInstance(i_aname, false).toStrings(
										i_obj);
								if (i_values != null) {
									final int i_len = i_values.size();
									for (int i_index = 0; i_index < i_len; i_index++) {
										String i_avalue = i_values.get(i_index);
										i_avalue = pString.trim(i_avalue);
										if (pString.isValid(i_avalue)) {
											if (i_builder.length() > 0) {
												i_builder.append(' ');
											}
											i_builder.append(i_avalue);
										}
									}
									if (i_builder.length() > 0) {
										i_value = i_builder.toString();
									}
								}
								break;
							default:
								i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
								break;
							}
							// The value is checked before it is trimmed, and trimmed again before
							// it is stored.
							if (pString.isValid(i_value)) {
								i_value = pString.trim(i_value);
								i_metadata.put(i_aname, i_value);
								if (i_obj instanceof pMediaLibrary_Object) {
									((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
								}
								for (pMediaDocument i_twin : i_twins) {
									i_twin.putValue(i_aname, i_value);
								}
								i_found++;
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
				return i_found;
			}
			
			public void run () {
				// Looks up web ids and metadata for the object, then applies them and downloads its images
				synchronized (m_handler_findMetadata) {
					if (pStaticTraceImpl.isInfoEnabled ()) {
						pStaticTraceImpl.info ("MediaLibrary", this.getTitle (), "...");
					}
					try {
						// Data slot 1 holds the object to look up, and slot 2 holds the flag that
						// says whether a web lookup is done at all.
						Object i_obj = this.getData ()[1];
						boolean i_find_data = (Boolean) this.getData (2);
						int i_found = 0;
						HashMap<String, Object> i_metadata = null;
						List<pMediaDocument> i_twins = null;
						if (i_find_data) {
							i_twins = 
								i_obj instanceof pMediaDocument ? ((pMediaDocument) i_obj).getTwins () : 
								pMediaDocument.OBJECTS_EMPTY_LIST;
							i_metadata = new HashMap<String, Object> ();
							// Temp data is cleared before the lookup so nothing left over from an
							// earlier run leaks in. It is cleared again afterwards so nothing is
							// kept.
							clearTempData (i_obj, i_twins);
							i_found += findWebIDS (i_obj, i_metadata, i_twins);
							i_found += findMetadata (i_obj, i_metadata, i_twins);
							clearTempData (i_obj, i_twins);
						}
						// i_found can only be positive when the lookup ran, so i_metadata is never
						// null inside this block.
						if (i_found > 0) {
							// The first matching type wins, so the order of these checks matters.
							// Seasons and movies are updated as document groups. Only plain
							// documents pass the metadata on to their twins.
							if (i_obj instanceof pTVShows_Season) {
								this.asyncUpdate ((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMovies_Movie) {
								this.asyncUpdate ((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMediaDocument) {
								this.asyncUpdate ((pMediaDocument) i_obj, i_metadata);
								for (pMediaDocument i_twin : i_twins)
									this.asyncUpdate (i_twin, i_metadata);
							} else if (i_obj instanceof pMediaDocumentGroup) {
								this.asyncUpdate ((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMediaDocumentGroupGroup) {
								this.asyncUpdate ((pMediaDocumentGroupGroup) i_obj, i_metadata);
							}
						}
						// The streaming lookups run even when no metadata was found or the lookup
						// was turned off.
						if (i_obj instanceof pMovies_Movie) {
							this.findOnNetflix ((pMovies_Movie) i_obj);
							this.findOnAmazonPrime ((pMovies_Movie) i_obj);
						}
						pMediaLibrary.this.firePropertyChange ("notify.status", null, "Library update completed.");
					} catch (Throwable ex) {
						ex.printStackTrace ();						
						pMediaLibrary.this.firePropertyChange ("notify.status", null, "Library update failed.");
						this.setOutputData (new Object []  { ex });
					}
					if (pStaticTraceImpl.isInfoEnabled ()) {
						pStaticTraceImpl.info ("MediaLibrary", this.getTitle (), "... Done.");
					}
				}
			}
			
			/**
			 * The thread slot uses the same mapping as getExecutePriority: 0 for a document, 1 for
			 * a group, 2 for a group of groups. If an object matches both group types, the later
			 * check wins. Keep the two methods in sync.
			 */
			public pMediaLibrary_FutureTask execute () {
				int n = 0;
				Object i_obj = this.getData ()[1];
				if (i_obj instanceof pMediaDocumentGroup) n = 1;
				if (i_obj instanceof pMediaDocumentGroupGroup) n = 2;
				return m_handler_threads.start (this, n);
			}
			
			public int getExecutePriority () {
				Object i_obj = this.getData ()[1];
				if (i_obj instanceof pMediaDocumentGroup) return 1;
				if (i_obj instanceof pMediaDocumentGroupGroup) return 2;
				return 0;
			}
			
			private void asyncUpdate (
				final pMediaDocument p_doc, 
				final Map<String, Object> p_metadata) {
				synchronized (m_handler_findMetadata) {
					String i_id = p_doc.getID ();
					pMediaDocument i_doc = getMediaDocumentByID (p_doc.getListID (), i_id);
					// Metadata is applied only if this object is still the one registered under
					// its ID. A replaced or removed document gets no property changes. Its image,
					// timestamp and save steps below still run.
					if (i_doc == p_doc) {
						for (String i_name : p_metadata.keySet ()) {
							// Artwork goes to updateArkwork instead of being stored as a text
							// property.
							if (i_name.equals ("metadata.artwork")) {
								p_doc.m_data_parent_list.updateArkwork (p_doc, i_id, p_metadata.get (i_name));
							} else {
								// A null value is stored as null, not as the text "null".
								String i_new = Objects.toString (p_metadata.get (i_name), null);
								p_doc.m_data_parent_list.setProperty (i_id, i_name, i_new);
								p_doc.firePropertyChange (i_name, null, null);
							}
						}
					}
					// The value is a comma-separated list. The main-language entry is tried first,
					// then the first entry. If resolving it yields nothing valid, no download
					// happens.
					String i_img_uris = p_doc.m_data_parent_list.getProperty (i_id, "async.metadata.image.uris");
					if (pString.isValid (i_img_uris)) {
						String i_uri = pMediaLibrary.selectMainLangURI (p_doc, i_img_uris);
						if (i_uri == null) i_uri = pString.listSelect (i_img_uris, ",", 0);
						if (pString.isValid (i_uri)) {
							i_uri = pStringProviders.getDefaultInstance (
								"resolve.thumbnail.async.metadata.image.uris", false).toString (i_uri);
							if (pString.isValid (i_uri))
								try {
									m_handler_setImage.downloadImage (IMAGE_TYPE.IMAGE, 
										p_doc, new pImageURIDocument (new URI (i_uri)));
								} catch (final URISyntaxException ex) {
									// A malformed URI is only traced, so the timestamp and save
									// below still run.
									pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
								}
						}
					}
					// Records when the update was applied, in epoch milliseconds.
					p_doc.m_data_parent_list.setProperty (i_id, "metadata.asyncupdated", pString.toString (System.currentTimeMillis ()));
					p_doc.firePropertyChange ("properties.name", null, null);
					p_doc.m_data_parent_list.updated (p_doc);
					reportUpdatedObject (p_doc);
					// The library is saved after every single object update, while the lock is
					// still held.
					save ();
				}
			}
			
			private void asyncUpdate (
				final pMediaDocumentGroup p_group, 
				final Map<String, Object> p_metadata) {
				synchronized (m_handler_findMetadata) {
					// Groups are matched by group key. Groups of groups are matched by name below.
					pMediaDocumentGroup i_group = getMediaDocumentGroup (p_group.getListID (), p_group.getGroupKey ());
					if (i_group == p_group) {
						boolean i_updated = false;
						for (String i_name : p_metadata.keySet ()) {
							if (i_name.equals ("metadata.artwork")) {
								p_group.m_parent.updateArkwork (p_group, p_group.getID (), p_metadata.get (i_name));
							} else {
								String i_new = Objects.toString (p_metadata.get (i_name), null);
								p_group.m_parent.setProperty (p_group.getID (), i_name, i_new);
								p_group.firePropertyChange (i_name, null, null);
								i_updated = true;
							}
						}
						if (i_updated) {
							p_group.updated ();
						}
					}
					this.downloadBackdrop (p_group);
					this.downloadPoster (p_group);
					if (p_group instanceof pTVShows_Season)
						this.downloadSeasonBanner ((pTVShows_Season) p_group);
					// This runs even when no text property changed, because images may have been
					// downloaded.
					p_group.updated ();
					p_group.firePropertyChange ("properties.name", null, null);
					p_group.m_parent.m_medias.updated (p_group);
					reportUpdatedObject (p_group);
					save ();
				}
			}
			
			private void findOnNetflix (
				final pMovies_Movie p_group) {
				// Skipped if the user turned it off or the movie already has a Netflix entry. The
				// same rule applies to Amazon Prime below.
				if (! pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_NETFLIX_ENABLED.getBoolean (pMediaLibrary.this.getUserProperties ()))
					return;
				if (hasProvider (p_group, "netflix"))
					return;
				pNetflixMedia.addMovie (p_group);
			}
			
			private void findOnAmazonPrime (
				final pMovies_Movie p_group) {
				if (! pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_AMAZON_PRIME_ENABLED.getBoolean (pMediaLibrary.this.getUserProperties ()))
					return;
				if (hasProvider (p_group, "amazon"))
					return;
				pAmazonPrimeMedia.addMovie (p_group);
			}
				
			private void asyncUpdate (
				final pMediaDocumentGroupGroup p_ggroup, 
				final Map<String, Object> p_metadata) {
				synchronized (m_handler_findMetadata) {
					pMediaDocumentGroupGroup i_group = getMediaDocumentGroupGroup (p_ggroup.getListID (), p_ggroup.getName ());
					if (i_group == p_ggroup) {
						boolean i_updated = false;
						for (String i_name : p_metadata.keySet ()) {
							if (i_name.equals ("metadata.artwork")) {
								p_ggroup.m_parent.updateArkwork (p_ggroup, p_ggroup.getID (), p_metadata.get (i_name));
							} else {
								String i_new = pString.valueOf (p_metadata.get (i_name), null);
								p_ggroup.m_parent.setProperty (p_ggroup.getID (), i_name, i_new);
								p_ggroup.firePropertyChange (i_name, null, null);
								i_updated = true;
							}
						}
						if (i_updated) {
							p_ggroup.updated ();
						}
					}
					this.downloadImage (p_ggroup);
					p_ggroup.m_parent.setProperty (p_ggroup.getID (), "metadata.asyncupdated", pString.toString (System.currentTimeMillis ()));
					p_ggroup.firePropertyChange ("properties.name", null, null);
					p_ggroup.m_parent.m_medias.updated (p_ggroup);
					reportUpdatedObject (p_ggroup);
					save ();
				}
			}
			
			private void downloadBackdrop (
				final pMediaLibrary_Object p_obj) {
				String i_sbackdrop_uris = pString.valueOf (p_obj.getValue ("metadata.backdrop.uris"), null);
				String i_backdrop_uris = pString.valueOf (p_obj.getValue ("async.metadata.backdrop.uris"), null);
				// When a backdrop is already chosen, only the candidate that resolves to exactly
				// that URI is downloaded. If none matches, nothing is downloaded, and there is no
				// fallback to the first entry. If a backdrop is chosen but there are no
				// candidates, nothing happens either.
				if (pString.isValid (i_sbackdrop_uris) && pString.isValid (i_backdrop_uris)) {
					String i_token = null;
					// Carries the tokenizer's state from one nextToken call to the next.
					final int [] i_data = new int [1];								
					while ((i_token = pStringTrimTokenizer.nextToken (i_backdrop_uris, ',', i_data)) != null) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_token);
						if (pString.equals (i_uri, i_sbackdrop_uris)) {							
							try {
								m_handler_setImage.downloadImage (IMAGE_TYPE.BACKDROP, 
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
							return;
						}
					}
				} else if (pString.isValid (i_backdrop_uris)) {
					// With no chosen backdrop, the first candidate is used.
					i_backdrop_uris = pString.listSelect (i_backdrop_uris, ",", 0);
					if (pString.isValid (i_backdrop_uris)) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_backdrop_uris);
						if (pString.isValid (i_uri)) {
							try {
								m_handler_setImage.downloadImage (IMAGE_TYPE.BACKDROP, 
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
						}
					}
				}
			}
			
			private void downloadImage (
				final pMediaLibrary_Object p_obj) {
				// Only music artists and movie actors get an image here; other objects are left
				// alone.
				if (p_obj instanceof pMusic_Artist || p_obj instanceof pMovies_Actor) {
					String i_backdrop_uris = pString.valueOf (p_obj.getValue ("async.metadata.image.uris"), null);
					if (pString.isValid (i_backdrop_uris)) {
						i_backdrop_uris = pString.listSelect (i_backdrop_uris, ",", 0);
						if (pString.isValid (i_backdrop_uris)) {
							String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_backdrop_uris);
							if (pString.isValid (i_uri)) {
								try {
									m_handler_setImage.downloadImage (IMAGE_TYPE.ARTWORK, 
										p_obj, new pImageURIDocument (new URI (i_uri)));
								} catch (final URISyntaxException ex) {
									pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
								}
							}
						}
					}
				}
			}
			
			private void downloadPoster (
				final pMediaLibrary_Object p_obj) {
				String i_sposter_uris = pString.valueOf (p_obj.getValue ("metadata.poster.uris"), null);
				String i_poster_uris = null;
				// A season prefers its own poster list and falls back to the show-level list when
				// that list is missing or invalid.
				if (p_obj instanceof pTVShows_Season) {
					i_poster_uris = pString.valueOf (p_obj.getValue ("async.metadata.season.poster.uris"), null);
				}
				if (! pString.isValid (i_poster_uris)) {
					i_poster_uris = pString.valueOf (p_obj.getValue ("async.metadata.poster.uris"), null);
				}
				if (pString.isValid (i_sposter_uris) && pString.isValid (i_poster_uris)) {
					String i_token = null;
					final int [] i_data = new int [1];								
					while ((i_token = pStringTrimTokenizer.nextToken (i_poster_uris, ',', i_data)) != null) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_token);
						if (pString.equals (i_uri, i_sposter_uris)) {							
							try {
								m_handler_setImage.downloadImage (IMAGE_TYPE.POSTER, 
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
							return;
						}
					}
				} else if (pString.isValid (i_poster_uris)) {
					// With no chosen poster, the main-language entry is used, or else the first
					// entry.
					String i_uri = pMediaLibrary.selectMainLangURI (p_obj, i_poster_uris);
					if (i_uri == null) i_uri = pString.listSelect (i_poster_uris, ",", 0);
					if (pString.isValid (i_uri)) {
						i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_uri);
						if (pString.isValid (i_uri)) {
							try {
								m_handler_setImage.downloadImage (IMAGE_TYPE.POSTER, 
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
						}
					}
				}
			}
			
			private void downloadSeasonBanner (
				final pTVShows_Season p_season) {
				String i_sposter_uris = pString.valueOf (p_season.getValue ("metadata.season.banner.uris"), null);
				String i_poster_uris = pString.valueOf (p_season.getValue ("async.metadata.season.banner.uris"), null);
				if (pString.isValid (i_sposter_uris) && pString.isValid (i_poster_uris)) {
					String i_token = null;
					final int [] i_data = new int [1];								
					while ((i_token = pStringTrimTokenizer.nextToken (i_poster_uris, ',', i_data)) != null) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_token);
						if (pString.equals (i_uri, i_sposter_uris)) {							
							try {
								m_handler_setImage.downloadImage (IMAGE_TYPE.BANNER, 
									p_season, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
							return;
						}
					}
				} else if (pString.isValid (i_poster_uris)) {
					String i_uri = null;
					for (String i_lang : pLocaleUtil.getDefaultInstance ().getPreferredLanguages (pMediaLibrary.this)) {
						if ((i_uri = pMediaLibrary.selectLangURI (i_poster_uris, i_lang)) != null)
							break;
					}
					if (i_uri == null) i_uri = pMediaLibrary.selectMainLangURI (p_season, i_poster_uris);
					if (i_uri == null) i_uri = pString.listSelect (i_poster_uris, ",", 0);
					if (pString.isValid (i_uri)) {
						i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_uri);
						if (pString.isValid (i_uri)) {
							try {
								m_handler_setImage.downloadImage (IMAGE_TYPE.BANNER, 
									p_season, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
						}
					}
				}
			}
		}

		public pHandler_FindMetadata() {
		}
    /*********************************************************************
    **
    ** Find the given metadata for the given object, after clearing its
    ** temporary data.
    *********************************************************************/
    public String findMetadata(pMediaLibrary_Object p_object, String p_key) {
      if(p_object == null) {
        return null;
      }
    
      String i_listID = p_object.getListID();
    
      String i_metadata_id = "clear.temp.data";
      boolean i_add = false;
    
      if(pStaticTraceImpl.isDebugEnabled()) {
        pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "...");
      }
      
      if(!canFindMetadata(i_listID, false)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "... Nothing to do.");
        }
        return null;
      }
      
      // Clear the temporary data
      pStringProviders.getDefaultInstance(i_metadata_id, i_add).toStrings(p_object);
    
      return pStringProviders.getDefaultInstance(p_key, i_add).toString(p_object);
    }

    /**
     * A user request (p_user true) skips both checks and always returns true. Otherwise the global
     * user property is checked first, then the per-list setting keyed by i_listID.
     */
    public boolean canFindMetadata(String i_listID, boolean p_user) {
      // Check if finding metadata is enabled, globally and for this list
      if(p_user == false && (pMediaLibraryConstants.PROP_LIBRARY_FIND_METADATA_ENABLED.getBoolean(getUserProperties()) == false)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled");
        }
        return false;
      }
      if(p_user == false && (getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_FIND_METADATA_ENABLED, i_listID) == false)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled for list: ", i_listID);
        }
        return false;
      }
      return true;
    }
    
    /**
     * Returns null for a null object, when finding metadata is disabled, or for a type not listed
     * below; otherwise returns the scheduled task.
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user, boolean p_find_data) {
      if(p_object == null) {
        return null;
      }
      
      String i_listID = p_object.getListID();
      if(pStaticTraceImpl.isDebugEnabled()) {
        pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "...");
      }
      if(!canFindMetadata(i_listID, p_user)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
        }
        return null;
      }

      /* Depending on the object type create the selected runnable */
      pRunnable_FindMetadata i_task = null;
      if(p_object instanceof pMusic_Album) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -2);
      } else if(p_object instanceof pMovies_Actor) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -2);
      } else if(p_object instanceof pMovies_Movie) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -1);
      } else if(p_object instanceof pMovies_Media) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -3);
      } else if(p_object instanceof pMusic_Artist) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -1);
      } else if(p_object instanceof pTVShows_Season) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -1);
      } else if(p_object instanceof pTVShows_Episode) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -3);
      } else if(i_task == null) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
        }
        return null;
      }
      return m_handler_threads.start(i_task, i_task.getExecutePriority());
    }
    
    public void remove(Object p_object) {
    }
  }
    
  /**
   * Schedules removal of library objects on m_handler_threads, and optionally deletes their files
   * from disk.
   */
  private class pHandler_Remove {
    /**
     * Computed once, when the handler is created, from the library folder at that time.
     */
    private String m_folder_library_path = new File(getFolder(), "library").getAbsolutePath() + System.getProperty("file.separator");
    
    /**
     ** Runnable for removing single media object
     */
    private class pRunnable_Remove extends pRunnable_MediaLibrary {
      public pRunnable_Remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
        // Data layout shared with run(): [0] the object, [1] delete, [2] verbose, [3] recycle. The
        // flags are stored as boxed Booleans.
        super(null, p_object, new Object[]{p_object, p_delete, p_verbose, p_recycle});
      }

      public void run() {
        try {
          boolean i_delete = ((Boolean) getData()[1]).booleanValue();
          boolean i_verbose = ((Boolean) getData(2)).booleanValue();
          boolean i_recycle = ((Boolean) getData(3)).booleanValue();
          // Saving happens only after a successful removal. Any Throwable is logged and reported
          // as a failed status, and save is then skipped.
          removeImpl(this, getData()[0], i_delete, i_verbose, i_recycle);
          save();
          firePropertyChange("notify.status", null, "Library update completed.");
        } catch(Throwable ex) {
          if(pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", "Failed to remove item...", ex);
          }
          firePropertyChange("notify.status", null, "Library update failed.");
        }
      }
    }

    /**
     ** Runnable for removing multiple media objects
     */
    private class pRunnable_RemoveMultiple extends pRunnable_MediaLibrary {
      public pRunnable_RemoveMultiple(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
        // Same layout as pRunnable_Remove, except that [0] holds the array of objects.
        super(null, null, new Object[]{p_objects, p_delete, p_verbose, p_recycle});
      }

      public void run() {
        try {
          boolean i_delete = ((Boolean) getData()[1]).booleanValue();
          boolean i_verbose = ((Boolean) getData(2)).booleanValue();
          boolean i_recycle = ((Boolean) getData(3)).booleanValue();
          // Null entries are skipped. The whole batch is saved once, at the end.
          for(Object i_object: (Object[]) getData()[0]) {
            if(i_object != null) {
              removeImpl(this, i_object, i_delete, i_verbose, i_recycle);
            }
          }
          save();
          firePropertyChange("notify.status", null, "Library update completed.");
        } catch(Throwable ex) {
          if(pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", "Failed to remove items...", ex);
          }
          firePropertyChange("notify.status", null, "Library update failed.");
        }
      }
    }

    
    public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
      if(p_object == null) {
        return null;
      }
      
      pRunnable_MediaLibrary i_runnable = new pRunnable_Remove(p_object, p_delete, p_verbose, p_recycle);
      i_runnable.setTitle("Remove " + p_object);
      // Removal tasks are started with priority 3.
      return m_handler_threads.start(i_runnable, 3);
    }

    public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
      if(p_objects == null) {
        return null;
      }
      
      // When no element counts as an Object instance, nothing is scheduled and null is returned.
      if(pReflect.countInstancesOf(p_objects, Object.class) < 1) {
        return null;
      }
      
      pRunnable_MediaLibrary i_runnable = new pRunnable_RemoveMultiple(p_objects, p_delete, p_verbose, p_recycle);
      i_runnable.setTitle("Remove " + pString.toString(p_objects));
      return m_handler_threads.start(i_runnable, 3);
    }

    
    /**
     ** Remove the object data from the library lists, and its backing
     ** files from disk when deletion is requested.
     */
    @SuppressWarnings("unchecked")
    private void removeImpl(pRunnable_MediaLibrary i_runnable, Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
      // These checks are independent ifs, so an object matching several types goes through each
      // branch. List elements are handled recursively one by one.
      if(p_object instanceof List) {
        for(Object i_file: ((List<Object>) p_object)) {
          removeImpl(i_runnable, i_file, p_delete, p_verbose, p_recycle);
        }
      }

      if(p_object instanceof File) {
        removeImpl(i_runnable, (File) p_object, null, p_delete, false, p_verbose, p_recycle);
      }
      
      if(p_object instanceof pMediaDocument) {
        // A media document passes both its file and its resolved file, so a directory is listed
        // through the resolved path.
        removeImpl(i_runnable, ((pMediaDocument) p_object).getFile(), ((pMediaDocument) p_object).getResolvedFile(), p_delete, false, p_verbose, p_recycle);
      }

      // Picture groups are removed only from m_pictures_groups, and playlists only from the
      // "playlists.medias" list. Any other group first has its children removed recursively, then
      // leaves its parent list.
      if(p_object instanceof pPictures_Group) {
        m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
      } else if(p_object instanceof pPlaylists_Playlist) {
        boolean i_info = pStaticTraceImpl.isInfoEnabled();
        if(i_info) {
          pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...");
        }
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        i_list.remove(i_runnable, (pPlaylists_Playlist) p_object);
        if(i_info) {
          pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...");
        }
      } else if(p_object instanceof pMediaDocumentGroup) {
        pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_object;
        Object[] i_children = i_group.getObjectList();
        if(i_children != null) {
          for(Object i_child: i_children) {
            removeImpl(i_runnable, i_child, p_delete, p_verbose, p_recycle);
          }
        }
        // The group leaves its parent list only when that list still maps the group's key.
        if(i_group.getParentList().get(i_group.m_key) != null) {
          i_group.getParentList().remove(i_runnable, i_group);
        }
        // A group whose list ID is "pictures.groups" is also dropped from m_pictures_groups.
        if(((pMediaDocumentGroup) p_object).getListID().equals("pictures.groups")) {
          m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
        }
      }
    }

    /**
     ** Remove the file data from the library lists, and the file itself
     ** from disk when deletion is requested.
     */
    private synchronized void removeImpl(pRunnable_MediaLibrary p_runnable, File p_file, File p_rfile, 
                                         boolean p_delete, boolean p_forceDelete, boolean p_verbose, boolean p_recycle) {
      String i_path = p_file.getAbsolutePath();

      boolean i_info = pStaticTraceImpl.isInfoEnabled();
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...");
      }
      boolean i_removed = false;

      // Directory contents come from the resolved file when there is one, otherwise from the file
      // itself. Each child is removed with forced deletion, so with p_delete it is deleted from
      // disk even if no list tracked it.
      if((p_rfile != null && p_rfile.isDirectory()) || (p_file.isDirectory())) {
        // This is a directory, then remove all children files
        File[] i_files = p_rfile != null ? p_rfile.listFiles() : p_file.listFiles();
        if(i_files != null) {
          for(File i_file: i_files) {
            removeImpl(p_runnable, i_file, null, p_delete, true, p_verbose, p_recycle);
          }
        }
      }

      // Iterate over every object list to remove the references 
      // of that file in that collection
      File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
      for(pMediaLibrary_ObjectList i_list: m_data_lists.values()) {
        if(i_list instanceof pMediaDocumentList) {
          // Remove the documents backed by this file
          for(File i_file: i_files) {
            // A document counts as removed only when indexOf finds it and remove returns a
            // non-null result.
            String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);
            if(i_mid != null && ((pMediaDocumentList) i_list).remove(p_runnable, i_file) != null) {
              i_removed = true;
            }
          }
        } else if(i_list instanceof pPictures_Groups) {
          // Remove the empty groups backed by this file
          ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
          for(Object i_obj: i_list.getList().getObjectList()) {
            if(i_obj instanceof pPictures_Group) {
              if(((pPictures_Group) i_obj).size() <= 0 && 
                 ((pPictures_Group) i_obj).getFile() != null) {
                for(File i_file: i_files) {
                  if(((pPictures_Group) i_obj).getFile().equals(i_file)) {
                    i_toremove.add((pMediaDocumentGroup) i_obj);
                  }
                }
              }
            }
          }
          int i_len = i_toremove.size();
          for(int i = 0; i < i_len; i++) {
            ((pPictures_Groups) i_list).remove(p_runnable, i_toremove.get(i));
          }
        } else if(i_list instanceof pBooks_Groups) {
          // Remove the empty groups backed by this file
          ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
          for(Object i_obj: i_list.getList().getObjectList()) {
            if(i_obj instanceof pBooks_Group) {
              if(((pBooks_Group) i_obj).size() <= 0 && 
                 ((pBooks_Group) i_obj).getFile() != null) {
                for(File i_file: i_files) {
                  if(((pBooks_Group) i_obj).getFile().equals(i_file)) {
                    i_toremove.add((pMediaDocumentGroup) i_obj);
                  }
                }
              }
            }
          }
          int i_len = i_toremove.size();
          for(int i = 0; i < i_len; i++) {
            ((pBooks_Groups) i_list).remove(p_runnable, i_toremove.get(i));
          }
        }
      }
      
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...", " Done.");
      }
      
      // Disk deletion needs p_delete plus either forced deletion (a child of a removed directory)
      // or an entry dropped from a document list. Removing empty groups alone never sets
      // i_removed, so it deletes nothing.
      if(p_delete && (p_forceDelete || i_removed)) {
        // This file is no longer part of the library, remove the actual file
        // from disk
        for(File i_file: i_files) {
          if(i_file.exists()) {
            delete(i_file, p_verbose, p_recycle);
            // The test uses the requested path, not the variant. The trailing separator on
            // m_folder_library_path keeps a sibling such as "library2" from matching.
            if(i_path.startsWith(m_folder_library_path)) {
              // Under the library data folder, also remove the parent folder
              pUnix.delete(i_file.getParentFile());
            }
          }
        }
      }
    }
    
    /**
     * Returns true only when the file utility reports success. The start and the outcome are
     * logged and added to the history; an exception adds its message to the history entry.
     */
    private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
      boolean i_info = pStaticTraceImpl.isInfoEnabled();
      String i_path = p_file.getAbsolutePath();
      String i_context = "Deleting '" + i_path + "' file...";
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", i_context);
      }
      addToHistory(null, i_context);

      try {
        if(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle)) {
          if(i_info) {
            pStaticTraceImpl.info("MediaLibrary", i_context, " Done.");
          }
          addToHistory(null, i_context + " Done.");
          return true;
        }
      } catch(Throwable ex) {
        if(pStaticTraceImpl.isErrorEnabled()) {
          pStaticTraceImpl.error("MediaLibrary", i_context, " Failed...", ex);
        }
        addToHistory(null, "MediaLibrary: " + i_context + " Failed..." + ex.getMessage());
        return false;
      }
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", i_context, " Failed...");
      }
      addToHistory(null, i_context + " Failed...");
      return false;
    }
  }

	private class pHandler_SetMetadata {
    /**
     * Arguments are packed into getData() in a fixed order: 0 doc, 1 values, 2 rename, 3 replace,
     * 4 addvalues. run() unpacks them by the same indexes, so both sides must change together.
     */
    protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary {
      public pRunnable_SetMetadata(String p_username, Object p_doc, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
        super(p_username, p_doc, new Object[] { p_doc, p_values, p_rename, p_replace, p_addvalues });
        this.setTitle(new StringBuilder("Change metadata for ").append(p_doc).toString());
      }

      @Override
      public void run() {
        try {
          Object i_doc = this.getData()[0];
          Map<String, Object> p_values = (Map<String, Object>)this.getData()[1];
          File p_rename = (File)this.getData()[2];
          boolean p_replace = (Boolean)this.getData(3);
          boolean p_addvalues = (Boolean)this.getData()[4];
          // The type checks are independent ifs, not else-ifs. A document of any other type
          // changes nothing, yet the library is still saved and reported as updated.
          if (i_doc != null) {
            if (i_doc instanceof pMediaDocument) {
              changeMetadataImpl(this, (pMediaDocument)i_doc, p_values, p_rename, p_replace, p_addvalues);
            }
            if (i_doc instanceof pMediaDocumentGroup) {
              changeMetadataImpl(this, (pMediaDocumentGroup)i_doc, p_values, p_addvalues);
            }
            if (i_doc instanceof pMediaDocumentGroupGroup) {
              changeMetadataImpl(this, (pMediaDocumentGroupGroup)i_doc, p_values, p_addvalues);
            }
          } 
          pMediaLibrary.this.save();
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
        } 
        catch (Throwable ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to set metadata...", ex);
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
        } 
      }
      /**
       * Applies p_values to one media document in this order: library properties, then the media
       * file, then an optional rename, then a re-import if the media type read back from the file
       * differs from the type held before the change.
       */
      protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, final pMediaDocument p_doc, final Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
        {
        if (pStaticTraceImpl.isInfoEnabled())
          {
          pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "...");
          }
        String p_value = null;
        // Captured before anything changes, so the type read back from the file further down can
        // be compared with it.
        String i_mtype = pStringProviders.getDefaultInstance("metadata.type",false).toString(p_doc);
        boolean i_updated = false;
        pMediaUtil.METADATA_TYPE i_type;
        boolean i_report_done = false;
        // Holds alternating id and value entries, e.g. ["metadata.genre", "Drama",
        // "metadata.year", "1999"], handed to changeMetadata as one array after the loop.
        ArrayList<String> i_metadata_to_save = null;
        for (String i_pname : p_values.keySet())
          {
          i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
          if (i_type == null)
            continue;
          if (pStaticTraceImpl.isDebugEnabled())
            {
            pStaticTraceImpl.debug("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... ", i_pname, "...");
            }
          
          p_value = Objects.toString(p_values.get(i_pname),null);
          // A rating is stored per user and needs the runnable's user name, so without a runnable
          // the key is ignored. It never reaches the generic property path below.
          if (i_type == pMediaUtil.METADATA_TYPE.RATING)
            {
            if (p_runnable!=null)
              {
              int i_ivalue = pUserRatings.toInteger(p_value);
              p_doc.setUserRating(p_runnable.getUserName(), i_ivalue);
              i_updated = true;                
              // Only the first change in a call reports the document and tags it with the running
              // transaction. The tag is cleared again once the parent list has been told of the
              // update.
              if (!i_report_done)
                {
                i_report_done = true;
                if (p_runnable!=null)
                  p_runnable.reportUpdatedObject(p_doc);
                p_doc.putValue("tmp.transaction", p_runnable);
                }
              }
            continue;
            }
          
          if (!pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
            {
            String i_value = p_doc.m_data_parent_list.getProperty(p_doc.getID(), i_type.getLibraryName());
            if ( (i_value!=null) && (p_value!=null) && (i_value.equals(p_value)) )
              return;
            }
          
          // Process types
          switch (i_type)
            {
            case GENRE:
            case ACTOR:
            case DIRECTORS:
            case LANG:
              {
              // With p_addvalues the current value is put in front of the new one before
              // de-duplication, e.g. "Drama|Crime" plus "Crime|Thriller" gives
              // "Drama|Crime|Crime|Thriller" for uniqTrim. An empty result falls back to
              // "(Unknown)".
              if (p_addvalues)
                {
                String i_ovalue = i_type.getProvider().toString(p_doc);
                if (pString.isValid(i_ovalue))
                  p_value = i_ovalue+"|"+p_value;
                }
              String i_value = p_value;
              i_value = pStringList.uniqTrim(i_value,'|','|',"(Unknown)");
              i_value = pString.selectValid(i_value.toString(),"(Unknown)");
              p_value = i_value;
              }
            // GENRE, ACTOR, DIRECTORS and LANG fall through into this block.
              {
              // A value matching the season pattern is reduced to its first captured group.
              Matcher i_matcher = pTVShows_Seasons.PATTERN_SEASON.matcher(p_value);
              if (i_matcher.matches())
                {
                p_value = i_matcher.group(1);
                }
              break;
              }
            default: break;
            }
          // Types whose library name differs from their id also get a property under the library
          // name. That property is never left blank and takes "(Unknown)" instead, while the id
          // property keeps the value as given.
          if (!i_type.getLibraryName().equals(i_type.getID()))
            {
            if (pString.isValid(p_value))
              p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_type.getLibraryName(), p_value);
            else
              p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_type.getLibraryName(), "(Unknown)");
            }
          if (!i_report_done)
            {
            i_report_done = true;
            if (p_runnable!=null)
              p_runnable.reportUpdatedObject(p_doc);
            p_doc.putValue("tmp.transaction", p_runnable);
            }
          p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_type.getID(), p_value);
          if (i_metadata_to_save==null)
            i_metadata_to_save = new ArrayList<>();
          i_metadata_to_save.add(i_type.getID());
          i_metadata_to_save.add(p_value);
          pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_doc);
          i_updated = true;
          }
        if (i_metadata_to_save != null)
          p_doc.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
        // MNAME_PRES is read in steps of two, and only the even-indexed entries serve as keys.
        // Only valid values are written, so a missing or blank key keeps the stored value.
        for(int i=0; i<pMediaLibraryConstants.MNAME_PRES.length; i+=2)
          {
          String i_key = pMediaLibraryConstants.MNAME_PRES[i];
          if (pStaticTraceImpl.isDebugEnabled())
            {
            pStaticTraceImpl.debug("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... ", i_key, "...");
            }
          
          p_value = Objects.toString(p_values.get(i_key),null);
          if (pString.isValid(p_value))
            {
            p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_key, p_value);
            if (!i_report_done)
              {
              i_report_done = true;
              if (p_runnable!=null)
                p_runnable.reportUpdatedObject(p_doc);
              p_doc.putValue("tmp.transaction", p_runnable);
              }
            i_updated = true;
            }
          }
        if (i_updated)
          {
          // Tells the media list once, after all properties are set, then drops the transaction
          // tag.
          p_doc.m_data_parent_list.m_medias.updated(p_doc); // report update
          p_doc.putValue("tmp.transaction", null);
          }
        if (pStaticTraceImpl.isInfoEnabled())
          {
          pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Metadata done.");
          }
        // Retrieve file
        File i_file = p_doc.getFile();
        i_file = pFileUtil.resolveFile(i_file);
        // Now update the media file...
        if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) &&
            !pBooleanUtil.convert(p_values.get(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName())) &&
            !(p_doc instanceof pPictures_PictureFolder) &&
            !(p_doc instanceof pBooks_Media))
          {
          // Only library values are modified
            if (p_values.containsKey("metadata.artwork"))
              {
              File i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_file);
              if (i_saved!=null)
                {
                try
                  {
                  // A failure here is only logged; the library changes made above stay in place.
                  p_doc.getParent().setDefaultThumbnailFile(p_doc, null);
                  p_doc.m_data_parent_list.storeArtwork(p_doc,i_saved);
                  }
                catch (Exception ex)
                  {
                  if (pStaticTraceImpl.isErrorEnabled())
                    pStaticTraceImpl.error("MediaLibrary", "Failed to store artwork: ", i_saved.getAbsolutePath() , ex);
                  }
                }
              }
          }
        else
          {
          // Invoke the media file info manager
          pFileSetMetadata i_service = null;
          if (i_updated)
            {
            // When the document names a tracks file, all values are written there first, and
            // i_file now points to it. The later save, artwork and rename then act on that file.
            String i_tracks_file = Objects.toString(p_doc.getValue("metadata.tracks.file"),null);
            if (pString.isValid(i_tracks_file))
              {
              i_file = new File(i_tracks_file);
              i_file = pFileUtil.resolveFile(i_file);
              i_service = pFileSetMetadata.newInstance(i_file);
              for(String i_pname : p_values.keySet())
                {
                i_service.putValue(i_pname, p_values.get(i_pname));
                }
              if (pStaticTraceImpl.isInfoEnabled())
                {
                pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save changes info file...");
                }
              i_service.invoke();
              if (pStaticTraceImpl.isInfoEnabled())
                {
                pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save changes info file... Done.");
                }
              }
            }
          String i_provider = pStringProviders.getDefaultInstance("metadata.provider",false).toString(p_doc);
          // Documents whose provider is iTunes, in any case, are not written here. For others,
          // artwork alone is enough to trigger a save.
          if ( (i_updated || p_values.containsKey("metadata.artwork")) && !pString.equalsIgnoreCase(i_provider,"iTunes") )
            {
            if (pStaticTraceImpl.isInfoEnabled())
              {
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save info into file...");
              }
            if (i_service!=null)
              {
              i_service = pFileSetMetadata.newInstance(i_file);
              for(String i_pname : i_service.getValues().keySet())
                {
                // The rating is left out of the file unless the configuration enables saving it.
                if (!pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                  if (i_pname.equals("metadata.rating"))
                    continue;
                i_service.putValue(i_pname, i_service.getValues().get(i_pname));
                }
              }
            else
              {
              i_service = pFileSetMetadata.newInstance(i_file);
              for(String i_pname : p_values.keySet())
                {
                if (!pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                  if (i_pname.equals("metadata.rating"))
                    continue;
                i_service.putValue(i_pname, p_values.get(i_pname));
                }
              }
           
            // Keys absent from the service are passed with the document's current values, so they
            // travel with the save as unchanged; the library's "(Unknown)" placeholder is no value
            // of the file and is not passed.
            for(String i_key : MNAME_UNCHANGED)
              {
              if (!i_service.contains(i_key) && !"(Unknown)".equals(p_doc.getValue(i_key)))
                i_service.putUnchangedValue(i_key, p_doc.getValue(i_key));
              }
           
            // Do not invoke the media file info manager if metadata is managed by iTunes
            i_service.invoke();
            if (pStaticTraceImpl.isInfoEnabled())
              {
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save info into file... Done.");
              }
            }
          
          if (p_values.containsKey("metadata.artwork"))
            {
            // If the service has updated the artwork, we do not overwrite
            if (i_service==null || i_service.getValues().containsKey("metadata.artwork"))
              pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_file);
            p_doc.getParent().setDefaultThumbnailFile(p_doc, null);
            p_doc.m_data_parent_list.prepareArtwork(null, p_doc,p_doc,i_file,null,null);
            }
          }
        
        // A metadata.type key in p_values asks for the type check. A rename that succeeds skips
        // it.
        boolean i_check = p_values.containsKey("metadata.type");
        // Now we might rename the file
        if (p_rename!=null)
          {
          if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Renaming file...");
          
          if (pMediaLibrary.this.m_handler_rename.renameImpl(p_runnable, null, i_file, p_rename ,p_replace))
            i_check = false;
          if (pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Renaming file... Done.");
            }
          }
        
        // If media type changed, re-add the media again 
        if (i_check)
          {
          // The type is read again from the file through a fresh add transaction. If it changed,
          // the file is added again without playlist files, its actions move to the caller's
          // runnable, and the language step is skipped.
          pRunnable_Add i_transaction = new pRunnable_Add(i_file,null);
          String i_ntype = i_transaction.prepareStringMetaData(i_file, "metadata.type", null);
          if (!pString.equals(i_ntype,i_mtype))
            {
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Re-importing file...");
            pMediaLibrary.this.m_handler_addfiles.addFile(i_transaction,i_file,null,pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
            if (p_runnable!=null)
              for(pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions())
                p_runnable.addAction(i_action);
            if (pStaticTraceImpl.isInfoEnabled())
              {
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Re-importing file... Done.");
              }
            return;
            }
          }
        // If language changed then update track list
        if (   (p_values.get("metadata.lang")!=null)
            || (p_values.get("metadata.lang.subtitles")!=null) )
          {
          if (pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Updating track list (async)...");
            }
          
          new pRunnable_UpdateMetadata().updateDocument(p_doc, new String[]{"metadata.tracks"}, true);

          if (pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Updating track list (async)... Done.");
            }
          }
        }
      
      
      /**
       * Applies p_values to a whole group. Unlike the document version, it always reports the
       * group as updated and falls back to downloading artwork given as a File.
       */
      protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, final pMediaDocumentGroup p_group, final Map<String, Object> p_values, boolean p_addvalues)
        {      
        // Check if original values are protected
        boolean i_forced = pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties());
          
        // Now proceed and update the library
        String i_value_old = null;
        String i_value_new = null;
        pMediaUtil.METADATA_TYPE i_type;
        boolean i_report_done = false;
        for (String i_pname : p_values.keySet())
          {
          i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
          if (i_type == null)
            continue;
          
          // Read before the change so the "updated." event can carry the old and new values.
          i_value_old = i_type.getProvider().toString(p_group);
          i_value_new = Objects.toString(p_values.get(i_pname),null);
          
          if (!i_forced)
            {
            String i_value = p_group.getProperty(i_type.getLibraryName());
            if ( (i_value!=null) && (i_value_new!=null) && (i_value.equals(i_value_new)) )
              return;
            }
          
          // Process types
          switch (i_type)
            {
            case GENRE:
            case ACTOR:
            case DIRECTORS:
            case LANG:
              {
              if (p_addvalues)
                {
                String i_ovalue = i_type.getProvider().toString(p_group);
                if (pString.isValid(i_ovalue))
                  i_value_new = i_ovalue+"|"+i_value_new;
                }
              String i_value = i_value_new;
              i_value = pStringList.uniqTrim(i_value,'|','|',"(Unknown)");
              i_value = pString.selectValid(i_value.toString(),"(Unknown)");
              i_value_new = i_value;
              break;
              }
            default: break;
            }
          // Update the group
          if (!i_type.getLibraryName().equals(i_type.getID()))
            {
            if (pString.isValid(i_value_new))
              p_group.setProperty(i_type.getLibraryName(), i_value_new);
            else
              p_group.setProperty(i_type.getLibraryName(), "(Unknown)");
            }
          p_group.setProperty(i_type.getID(), i_value_new);
          // Report the updated object
          if (!i_report_done)
            {
            i_report_done = true;
            if (p_runnable!=null)
              p_runnable.reportUpdatedObject(p_group);
            p_group.putValue("tmp.transaction", p_runnable);
            }
          // The detailed event fires only when the value really changed. The update id event below
          // fires for every recognised key.
          if (!pString.equals(i_value_old,i_value_new))
            pMediaLibrary.this.firePropertyChange( "updated."+i_type.getID(), null, new PropertyChangeEvent(p_group,i_type.getID(),i_value_old,i_value_new));
          pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_group);
          }
        // Now store the string metadata
        for(int i=0; i<pMediaLibraryConstants.MNAME_PRES.length; i+=2)
          {
          String i_key = pMediaLibraryConstants.MNAME_PRES[i];
          i_value_new = Objects.toString(p_values.get(i_key),null);
          i_value_old = Objects.toString(p_group.getValue(i_key),null);
          p_group.setProperty(i_key,i_value_new);
          if (!i_report_done)
            {
            i_report_done = true;
            if (p_runnable!=null)
              p_runnable.reportUpdatedObject(p_group);
            p_group.putValue("tmp.transaction", p_runnable);
            }
          }
        // Report group updated
        p_group.getParentList().m_medias.updated(p_group); // Report update
        p_group.putValue("tmp.transaction", null);
        // Check if the library must be updated
        boolean i_artwork_done = false;
        // When saving is off and the group is neither pictures nor books, only artwork goes to the
        // group folder. A null folder or an unsaved artwork leaves i_artwork_done false for the
        // fallback below.
        if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) &&
            !(p_group instanceof pPictures_Group) &&
            !(p_group instanceof pBooks_Group))
          {
          if (p_values.containsKey("metadata.artwork"))
            {
            File i_folder = p_group.resolveFolder();
            if (i_folder!=null)
              {
              File i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_folder);
              if (i_saved!=null)
                {
                p_group.getParentList().updateArtwork(p_group, i_folder);
                i_artwork_done = true;
                }
              }
            }
          }
        else
          {
          // Else update the media
          File i_folder = p_group.resolveFolder();
          if (i_folder!=null)
            {
            // Every key in p_values goes to the folder's metadata service, recognised or not.
            pFileSetMetadata i_service = pFileSetMetadata.newInstance(i_folder);
            for(String i_pname : p_values.keySet())
              {
              i_service.putValue(i_pname, p_values.get(i_pname));
              }
            i_service.invoke();
            if (p_values.containsKey("metadata.artwork"))
              {
              // If the service has not updated the artwork, we do overwritten it
              if (i_service.getValues().containsKey("metadata.artwork"))
                pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_folder);
              else
                i_artwork_done = true;
              p_group.getParentList().updateArtwork(p_group, i_folder);
              i_artwork_done = true;
              }
            }
          }
        // Now update artwork
        if ( p_values.containsKey("metadata.artwork") && !i_artwork_done )
          {
          Object i_file  =  p_values.get("metadata.artwork");
          if (i_file instanceof File)
            {
            pMediaLibrary.this.m_handler_setImage.downloadImage(IMAGE_TYPE.ARTWORK, p_group,new pImageURIDocument(((File)i_file).toURI()));
            }
          }
        }
			/**
			 * Applies the given metadata values to a group of groups and notifies listeners.
			 */
			protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_ggroup, Map<String,Object> p_values, boolean p_addvalues)
			{
				String                     p_value = null;

				for (String i_pname : p_values.keySet())
				{
					pMediaUtil.METADATA_TYPE         i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
					// Keys that name no metadata type are ignored.
					if (i_type==null)
						continue;

					p_value = Objects.toString(p_values.get(i_pname), null); 
					// Don't set same value.
					
					if (!pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
					{
						String    i_value = p_ggroup.getProperty(i_type.getLibraryName());
						// Returns rather than continues, so one unchanged value ends the whole
						// call, and later keys, the update report and the reindex are skipped. A
						// null on either side never counts as unchanged.
						if (i_value!=null && p_value!=null && i_value.equals(p_value))
							return;
					}
					
					// Update/ normalize p_value.
					switch(i_type)
					{
						case GENRE :                      // add p_value to list of genres.
						case ACTOR :                      // add p_value to list of actors.
						case ALBUM :
							// For list types, adding puts the group's current value in front,
							// joined with '|', before uniqTrim runs; an invalid result becomes
							// "(Unknown)".
							if (p_addvalues)
							{
								String   i_ovalue = i_type.getProvider().toString(p_ggroup);
								if (pString.isValid(i_ovalue))
									p_value = i_ovalue+'|'+p_value;
							}
							
							String   i_nvalue = pStringList.uniqTrim(p_value, '|', '|', "(Unknown)");
							p_value = pString.selectValid(i_nvalue.toString(), "(Unknown)"); 
							break;

						default :
							break;
					}

					// Sanity check.
					if (!i_type.getLibraryName().equals(i_type.getID()))
					{
						// The library-name property always gets a valid value, falling back to
						// "(Unknown)"; the ID property below takes p_value as is, null included.
						if (pString.isValid(p_value))
							p_ggroup.setProperty(i_type.getLibraryName(), p_value);
						else
							p_ggroup.setProperty(i_type.getLibraryName(), "(Unknown)");
					}

					p_ggroup.setProperty(i_type.getID(), p_value);

					// Notify listeners of the updated metadata.
					pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_ggroup);
				}
				
				// The runnable is optional; a null one skips only the report, not the reindex.
				if (p_runnable!=null)
					p_runnable.reportUpdatedObject(p_ggroup);
				
				// Reindex the group in its parent's media list.
				p_ggroup.m_parent.m_medias.updated(p_ggroup);
			}
    }

        private class pRunnable_SetMetadata_Multiple extends pRunnable_SetMetadata {
            /**
             * Runnable task to set metadata, it uses this form:
             * 
             * <pre>
             * data[0] - the targets
             * data[1] - the values to set
             * data[2] - an eventual file to rename along
             * data[3] - is replace mode
             * data[4] - is add values
             * </pre>
             */
            public pRunnable_SetMetadata_Multiple(String p_username,
                    Object[] m_targets, Map<String, Object> p_values,
                    File p_rename, boolean p_replace, boolean p_addvalues) {
                super(p_username, m_targets, p_values, p_rename, p_replace,
                        p_addvalues);
                setTitle(new StringBuilder("Change metadata for ").append(
                        pString.toString(m_targets)).toString());
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void run() {
                // gather all relevant parameters
                Object[] p_docs = (Object[]) getData()[0];
                Map<String, Object> p_values = (Map<String, Object>) getData()[1];
                File p_rename = (File) getData()[2];
                // Index 3 is the replace flag and index 4 the add flag, matching the order passed
                // to the constructor.
                boolean p_replace = (Boolean) getData(3);
                boolean p_addvalues = (Boolean) getData()[4];
                // A null target array still saves and reports completion.
                if (p_docs != null) {
                    for (Object i_doc : p_docs) {
                        // The checks are independent rather than else-if, so a target matching
                        // several types is changed once per matching type; targets of other types
                        // are skipped.
                        if (i_doc instanceof pMediaDocument) {
                            changeMetadataImpl(this, (pMediaDocument) i_doc,
                                    p_values, p_rename, p_replace, p_addvalues);
                        }
                        if (i_doc instanceof pMediaDocumentGroup) {
                            changeMetadataImpl(this, (pMediaDocumentGroup) i_doc,
                                    p_values, p_addvalues);
                        }
                        if (i_doc instanceof pMediaDocumentGroupGroup) {
                            changeMetadataImpl(this,
                                    (pMediaDocumentGroupGroup) i_doc, p_values,
                                    p_addvalues);
                        }
                    }
                }
                // Saved once after every target has been changed; this task has no catch, so an
                // exception on one target skips the save and the completion status.
                pMediaLibrary.this.save();
                pMediaLibrary.this.firePropertyChange("notify.status", null,
                        "Library update completed.");
            }
        }

        /**
         * Adds values to a list-valued metadata field of documents or groups.
         */
        private class pRunnable_AddValueToMetadata extends pRunnable_MediaLibrary {
            /**
             * Runnable task to add value to metadata, it uses this form:
             * 
             * <pre>
             * data[0] - the targets
             * data[1] - the metadata type to change
             * data[2] - the values to add
             * </pre>
             * 
             */
            public pRunnable_AddValueToMetadata(Object[] m_targets,
                    pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // No username is given; the three parameters travel as data[0..2] and are read
                // back by index in run.
                super(null, null, new Object[] {m_targets, p_type, p_values});
                setTitle(new StringBuilder("Change metadata for ").append(
                        pString.toString(m_targets)).toString());
            }

            @Override
            public void run() {
                // Any failure, including a null p_values, is logged and reported as a failed
                // status instead of escaping the task.
                try {
                    // get all the required parameters
                    Object[] p_docs = (Object[]) getData(0);
                    pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE) getData(1);
                    Object[] p_values = (Object[]) getData(2);
                    if (p_docs != null) {
                        for (Object i_doc : p_docs) {
                            addValueToMetadataImpl(i_doc, p_type, p_values);
                        }
                    }
                    // send the update notification for the rest
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update completed.");
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary",
                                "Failed to add value to metadata...", ex);
                    }
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update failed.");
                }
            }

            // **********************************************************************
            // Private
            // **********************************************************************

            /**
             * This method applies the add to the metadata
             */
            private void addValueToMetadataImpl(Object p_doc,
                    pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // Null targets are ignored so one empty slot does not stop the rest.
                if (p_doc == null) {
                    return;
                }
                if (p_doc instanceof pMediaDocument) {
                    pMediaDocument i_doc = (pMediaDocument) p_doc;
                    String p_value = null;
                    // list-valued metadata types: merge old and new values
                    switch (p_type) {
                        case ACTORS :
                        case AUTHOR :
                        case COUNTRIES :
                        case GENRE :
                        case MODELS :
                        case TAG_SORT :
                            {
                                ArrayList<String> i_result = new ArrayList<String>();
                                // first add old values
                                String i_ovalue = i_doc.m_data_parent_list.getProperty(
                                        i_doc.getID(), p_type.getLibraryName());
                                String i_genre = null;
                                // Carries the tokenizer position between calls; a fresh array
                                // starts reading from the beginning of i_ovalue.
                                int[] i_data = new int[1];
                                while ((i_genre = pStringTrimTokenizer.nextToken(
                                        i_ovalue, '|', i_data)) != null) {
                                    // "(Unknown)" is the placeholder for an empty list and is
                                    // never kept as a real value, so merging into an unset field
                                    // does not keep it.
                                    if (i_genre.equals("(Unknown)")) {
                                        continue;
                                    }
                                    if (!i_result.contains(i_genre)) {
                                        i_result.add(i_genre);
                                    }
                                }
                                // now add the new values
                                for (Object i_value : p_values) {
                                    String i_svalue = null;
                                    // A group passed as a value contributes its name, so a
                                    // document can be linked to a group by name.
                                    if (i_value instanceof pMediaDocumentGroup) {
                                        i_svalue = ((pMediaDocumentGroup) i_value).getName();
                                    } else {
                                        if (i_value != null) {
                                            i_svalue = i_value.toString();
                                        }
                                    }
                                    // Skips null, invalid, placeholder and duplicate values, so
                                    // applying the same add twice leaves the field unchanged.
                                    if (pString.isValid(i_svalue)
                                            && !i_svalue.equals("(Unknown)")
                                            && !i_result.contains(i_svalue)) {
                                        i_result.add(i_svalue);
                                    }
                                }
                                // now create the string
                                p_value = pString.selectValid(
                                        pString.format(i_result, "|"), "(Unknown)");
                            }
                            break;
                        default :
                            break;
                    }
                    // first change the default field
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getLibraryName(), p_value);
                    // The value is stored under both the library name and the type ID, so both
                    // keys stay in step.
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getID(), p_value);
                    // The library listeners are notified before the document itself and its list
                    // are updated.
                    pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
                    i_doc.changeMetadata(p_type, p_value);
                    i_doc.m_data_parent_list.m_medias.updated(i_doc);
                    i_doc.firePropertyChange(p_type.getID(), null,
                            p_value == null ? "" : p_value);
                }
                if (p_doc instanceof pMediaDocumentGroup) {
                    pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_doc;
                    String p_value = null;
                    // list-valued metadata types: merge old and new values
                    switch (p_type) {
                        // This case list is shorter than the one in the document branch, so a type
                        // merged for documents can reach the group branch unmerged and write null
                        // to every member.
                        case ACTORS :
                        case COUNTRIES :
                        case GENRE :
                        case MODELS :
                        case TAG_SORT :
                            {
                                ArrayList<String> i_result = new ArrayList<String>();
                                // first add old values
                                String i_ovalue = pStringProviders.getDefaultInstance(
                                        p_type.getLibraryName(), false).toString(
                                        i_group);
                                String i_genre = null;
                                int[] i_data = new int[1];
                                while ((i_genre = pStringTrimTokenizer.nextToken(
                                        i_ovalue, '|', i_data)) != null) {
                                    if (i_genre.equals("(Unknown)")) {
                                        continue;
                                    }
                                    if (!i_result.contains(i_genre)) {
                                        i_result.add(i_genre);
                                    }
                                }
                                // now add the new values
                                for (Object i_value : p_values) {
                                    String i_svalue = null;
                                    // In the group branch a group of groups contributes its name,
                                    // one level up from the document branch.
                                    if (i_value instanceof pMediaDocumentGroupGroup) {
                                        i_svalue = ((pMediaDocumentGroupGroup) i_value).getName();
                                    } else {
                                        if (i_value != null) {
                                            i_svalue = i_value.toString();
                                        }
                                    }
                                    if (pString.isValid(i_svalue)
                                            && !i_svalue.equals("(Unknown)")
                                            && !i_result.contains(i_svalue)) {
                                        i_result.add(i_svalue);
                                    }
                                }
                                // now create the string
                                p_value = pString.selectValid(
                                        pString.format(i_result, "|"), "(Unknown)");
                            }
                            break;
                        default :
                            break;
                    }
                    // for each media
                    for (Object i_object : i_group.values()) {
                        if (i_object instanceof pMediaDocument) {
                            pMediaDocument i_doc = (pMediaDocument) i_object;
                            // first change the default field
                            i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                                    p_type.getLibraryName(), p_value);
                            i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                                    p_type.getID(), p_value);
                            pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
                            i_doc.changeMetadata(p_type, p_value);
                            i_doc.m_data_parent_list.m_medias.updated(i_doc);
                            i_doc.firePropertyChange(p_type.getID(), null,
                                    p_value == null ? "" : p_value);
                        }
                    }
                    // then the group itself
                    i_group.m_parent.m_medias.updated(i_group);
                    i_group.firePropertyChange(p_type.getID(), null,
                            p_value == null ? "" : p_value);
                    return;
                }
            }
        }

		protected class pRunnable_RemoveValueFromMetadata extends pRunnable_MediaLibrary {

            public pRunnable_RemoveValueFromMetadata(
                    Object[] m_targets,
                    pMediaUtil.METADATA_TYPE p_type,
                    Object[] p_values) {
                // Targets, type and values are passed together as one array in that order;
                // anything reading them back by position depends on that order.
                super(null, null, new Object[]{m_targets, p_type, p_values});
                // The title names only the targets, not the metadata type or the values.
                setTitle("Change metadata for " + pString.toString(m_targets));
            }

			@Override
			public void run() {
				try {
					// Data slots are fixed: 0 holds the documents, 1 the metadata type, 2 the
					// values to remove.
					final Object[] p_docs = (Object[]) getData(0);
					final pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE) getData(1);
					final Object[] p_values = (Object[]) getData(2);
					if (p_docs != null) {
						for (final Object i_doc : p_docs) {
							removeValueFromMetadataImpl(i_doc, p_type, p_values);
						}
					}
					// Saves and reports once, after every document has been processed.
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				} catch (final Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to remove value from metadata...", ex);
					}
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}

			/*
			 * Removes the given values from a '|'-separated metadata field of a document, or of every
			 * document in a group, and notifies listeners of the change.
			 */
			private void removeValueFromMetadataImpl(final Object p_doc, final pMediaUtil.METADATA_TYPE p_type,
					final Object[] p_values) {
				if (p_doc == null) {
					return;
				}
				if (p_doc instanceof pMediaLibrary.pMediaDocument) {
					final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_doc;
					String p_value = null;
					switch (p_type) {
					case ACTORS:
					case AUTHOR:
					case COUNTRIES:
					case GENRE:
					case MODELS:
					case TAG_SORT: {
						final ArrayList<String> i_result = new ArrayList<String>();
						final String i_ovalue = i_doc.m_data_parent_list.getProperty(i_doc.getID(),
								p_type.getLibraryName());
						String i_genre = null;
						final int[] i_data = new int[1];
						while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
							// Drops the "(Unknown)" placeholder and repeated entries while keeping
							// first-seen order, so "Rock|Pop|Rock|(Unknown)" becomes [Rock, Pop].
							if (i_genre.equals("(Unknown)") || i_result.contains(i_genre)) {
								continue;
							}
							i_result.add(i_genre);
						}
						for (final Object i_value : p_values) {
							String i_svalue = null;
							if (i_value instanceof pMediaLibrary.pMediaDocumentGroup) {
								i_svalue = ((pMediaLibrary.pMediaDocumentGroup) i_value).getName();
							} else if (i_value != null) {
								i_svalue = i_value.toString();
							}
							if (!pString.isValid(i_svalue) || i_svalue.equals("(Unknown)")
									|| !i_result.contains(i_svalue)) {
								continue;
							}
							// Entries are already unique, so removing the first match clears the
							// value completely. Values not in the list are skipped, which leaves
							// it unchanged.
							i_result.remove(i_svalue);
						}
						// Rejoins what remains, so "Rock|Pop" minus "Pop" stores "Rock". When the
						// joined result is not valid, "(Unknown)" is stored instead.
						p_value = pString.selectValid(pString.format(i_result, "|"), "(Unknown)");
					}
						break;
					default:
						break;
					}
					// The value is written under both the library name and the type ID so lookups
					// by either key see it.
					i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
					i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
					i_doc.changeMetadata(p_type, p_value);
					i_doc.m_data_parent_list.m_medias.updated(i_doc);
					// Listeners get "" rather than null.
					i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? "" : p_value);
				}
				// A group's value is computed once from the group's combined string, then written
				// to every member document, so all members end up with the same list.
				if (p_doc instanceof pMediaLibrary.pMediaDocumentGroup) {
					final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) p_doc;
					String p_value = null;
					switch (p_type) {
					case ACTORS:
					case COUNTRIES:
					case GENRE:
					case MODELS:
					case TAG_SORT: {
						final ArrayList<String> i_result = new ArrayList<String>();
						final String i_ovalue = pStringProviders.getDefaultInstance(p_type.getLibraryName(), false)
								.toString(i_group);
						String i_genre = null;
						final int[] i_data = new int[1];
						while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
							if (i_genre.equals("(Unknown)") || i_result.contains(i_genre)) {
								continue;
							}
							i_result.add(i_genre);
						}
						for (final Object i_value : p_values) {
							String i_svalue = null;
							if (i_value instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
								i_svalue = ((pMediaLibrary.pMediaDocumentGroupGroup) i_value).getName();
							} else if (i_value != null) {
								i_svalue = i_value.toString();
							}
							if (!pString.isValid(i_svalue) || i_svalue.equals("(Unknown)")
									|| !i_result.contains(i_svalue)) {
								continue;
							}
							i_result.remove(i_svalue);
						}
						p_value = pString.selectValid(pString.format(i_result, "|"), "(Unknown)");
					}
						break;
					default:
						break;
					}
					for (final Object i_object : i_group.values()) {
						if (i_object instanceof pMediaLibrary.pMediaDocument) {
							final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_object;
							i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
							i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
							i_doc.changeMetadata(p_type, p_value);
							i_doc.m_data_parent_list.m_medias.updated(i_doc);
							i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? "" : p_value);
						}
					}
					// The parent's list is updated for the group only after all its members.
					i_group.m_parent.m_medias.updated(i_group);
					i_group.firePropertyChange(p_type.getID(), null, p_value == null ? "" : p_value);
					return;
				}
			}
		}
		
		
		public pHandler_SetMetadata() {
		}

		private Map<String, Object> getFilteredValues(final Map<String, Object> p_values) {
			for (final String i_key : MNAME_CANNOTCHANGE_FILTER) {
				if (p_values.containsKey(i_key)) {
					if (p_values.size() == 1) {
						return null;
					}
					final HashMap<String, Object> i_values = new HashMap<>(p_values.size());
					for (final String i_skey : p_values.keySet()) {
						if (pString.equalsIgnoreCase(i_skey, MNAME_CANNOTCHANGE_FILTER) || i_skey.startsWith("metadata.library.")) {
							continue;
						}
						i_values.put(i_skey, p_values.get(i_skey));
					}
					return i_values;
				}
			}
			// This pass runs only when no protected key was present. It copies the map only if
			// some key has the "metadata.library." prefix.
			for (final String i_skey : p_values.keySet()) {
				if (i_skey.startsWith("metadata.library.")) {
					final HashMap<String, Object> i_values = new HashMap<>(p_values.size());
					for (final String i_key : p_values.keySet()) {
						if (i_key.startsWith("metadata.library.")) {
							continue;
						}
						i_values.put(i_key, p_values.get(i_key));
					}
					return i_values;
				}
			}
			return p_values;
		}

		public pMediaLibrary_FutureTask changeMetadata(final String p_username, final Object m_target, Map<String, Object> p_values, final File p_rename, final boolean p_replace, final boolean p_addvalues) {
			if (m_target == null) {
				return null;
			}
			m_handler_update.checkParameters(m_target);
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			p_values = getFilteredValues(p_values);
			// Filtering can leave an empty map, as with {"metadata.library.x": 1}. It can also
			// give null, so both are checked again.
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			// The RUNNING check and the queuing happen under one monitor, so a task is queued only
			// after the assertion passes.
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_SetMetadata i_runnable = new pRunnable_SetMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		public pMediaLibrary_FutureTask changeMetadata(final String p_username, final Object[] m_targets, Map<String, Object> p_values, final File p_rename, final boolean p_replace, final boolean p_addvalues) {
			if (m_targets == null) {
				return null;
			}
			m_handler_update.checkParameters(m_targets);
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			p_values = getFilteredValues(p_values);
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_SetMetadata_Multiple i_runnable = new pRunnable_SetMetadata_Multiple(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		public pMediaLibrary_FutureTask addValueToMetadata(final Object[] m_targets, final pMediaUtil.METADATA_TYPE p_type, final Object[] p_values) {
			if (m_targets == null) {
				return null;
			}
			m_handler_update.checkParameters(m_targets);
			if ((p_values == null) || (p_values.length < 1)) {
				return null;
			}
			// Some null entries are passed on unchanged. The call is dropped only when every value
			// is null.
			int i_null = 0;
			for (final Object i_value : p_values) {
				if (i_value == null) {
					i_null++;
				}
			}
			if (p_values.length == i_null) {
				return null;
			}
			// A type whose ID matches a protected name is refused. The call to getID means p_type
			// must not be null.
			if (pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER)) {
				return null;
			}
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_AddValueToMetadata i_runnable = new pRunnable_AddValueToMetadata(m_targets, p_type, p_values);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		public pMediaLibrary_FutureTask removeValueFromMetadata(final Object[] m_targets, final pMediaUtil.METADATA_TYPE p_type, final Object[] p_values) {
			if (m_targets == null) {
				return null;
			}
			m_handler_update.checkParameters(m_targets);
			if ((p_values == null) || (p_values.length < 1)) {
				return null;
			}
			int i_null = 0;
			for (final Object i_value : p_values) {
				if (i_value == null) {
					i_null++;
				}
			}
			if (p_values.length == i_null) {
				return null;
			}
			if (pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER)) {
				return null;
			}
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_RemoveValueFromMetadata i_runnable = new pRunnable_RemoveValueFromMetadata(m_targets, p_type, p_values);
				return m_handler_threads.start(i_runnable, 0);
			}
		}
	}

  //@formatter:off
  private class pHandler_SetImage {
    public pHandler_SetImage() {
    }

    /**
     * Downloads the specified image for the specified object, updates its metadata and optionally copies the image to its children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The document to use, or null to delete the image
     * @param p_uri_org
     *        The original uri stored in the metadata
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org) {
      // The children copy follows the user property PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED, and
      // the metadata is always updated.
      return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
    }

    /**
     * Downloads the specified image for the specified object, and optionally updates its metadata and children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The document to use, or null to delete the image
     * @param p_uri_org
     *        The original uri stored in the metadata
     * @param p_save_to_children_files
     *        true if the image should be copied to all children files.
     * @param p_change_metadata
     *        true if the corresponding metadata should be updated.
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {
      // The uri is computed only for the trace line below.
      String i_uri = p_image_doc != null ? p_image_doc.getURI().toString() : null;
      String i_v = null;
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibrary", "Change ", p_type.getName(), " for: ", p_object.toString(), ": ", pExceptionUtil.safe(i_uri));
      // A null version means the download or delete failed, and then neither the metadata nor the
      // children are touched.
      if ((i_v = downloadImage(p_type, p_object, p_image_doc)) != null) {
        if (p_change_metadata) {
          // Image types without a metadata name skip the metadata update but still copy to
          // children.
          if (p_type.getMNAME_URIS() != null) {
            // The metadata stores the caller's original uri, not the uri of the downloaded
            // document. When the image is deleted, this value is still written and may be null.
            Map<String, Object> i_values = Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org);
            changeMetadata(p_username, p_object, i_values, null, false, false);
          }
        }
        // Deletions are never copied to children, and ARTWORK and BANNER images are never copied
        // either. Only a successful download of another type reaches the children.
        if (p_image_doc != null && p_save_to_children_files) {
          switch (p_type) {
            case ARTWORK:
            case BANNER:
              break;
            default:
              pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
              break;
          }
        }
        return i_v;
      }
      return null;
    }

    /**
     * Copies the specified image file for the specified object, updates its metadata and optionally copies the image to its children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The image file to use, or null to delete the image
     * @param p_uri_org
     *        The original uri stored in the metadata
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org) {
      // The children copy follows the user property PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED, and
      // the metadata is always updated.
      return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
    }

    /**
     * Copies the specified image file for the specified object, and optionally updates its metadata and children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The image file to use, or null to delete the image
     * @param p_uri_org
     *        The original uri, stored in the metadata only when it is a data uri
     * @param p_save_to_children_files
     *        true if the image should be copied to all children files.
     * @param p_change_metadata
     *        true if the corresponding metadata should be updated.
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {
      String i_v = null;
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibrary", "Change ", p_type.getName(), " for: ", p_object.toString(), ": ", p_image_doc != null ? p_image_doc.getAbsolutePath() : "null");
      if ((i_v = downloadImage(p_type, p_object, p_image_doc)) != null) {
        // For a file source, the metadata is changed only when the original uri is a "data:" uri.
        // A plain file path is not recorded.
        if (p_uri_org != null && p_uri_org.startsWith("data:") && p_change_metadata) {
          if (p_type.getMNAME_URIS() != null) {
            Map<String, Object> i_values = Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org);
            changeMetadata(p_username, p_object, i_values, null, false, false);
          }
        }
        if (p_image_doc != null && p_save_to_children_files) {
          switch (p_type) {
            case ARTWORK:
            case BANNER:
              break;
            default:
              pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
              break;
          }
        }
        return i_v;
      }
      return null;
    }

    /**
     * Six options, matching the initial capacity. The target is checked as an image and redated,
     * but never renamed, and a backup file is supplied.
     */
    private Map<String, Object> getDownloadImageOptions(File p_file) {
      HashMap<String, Object> i_options = new HashMap<String, Object>(6);
      i_options.put("backup.file", getBackupFile(p_file));
      i_options.put(pImagesDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
      i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
      i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), false);
      i_options.put("user.properties", getUserProperties());
      i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);
      return i_options;
    }

    /**
     * Any failure to delete is logged and reported as false, so the image is kept.
     */
    private boolean deleteImage(File p_target) {
      try {
        return delete(p_target, false, false);
      } 
      catch (Throwable ex) {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("MediaLibrary", "Failed to delete file: ", p_target.getAbsolutePath(), ex);
      } 
      return false;
    }

    /**
     * The version string is the target's last-modified time in milliseconds, as text. After a
     * successful delete the file is gone, so java.io.File.lastModified() yields 0 and the version
     * becomes "0". The type and object arguments play no part in the result.
     */
    private String updateVersion(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, File p_file) {
      return pString.toString(p_file.lastModified());
    }

    /**
     * Downloads an image for the given media artist (or object)
     * 
     * @param p_type
     *        Type of image to download
     * @param p_artist
     *        The media artist to download the image for
     * @param p_img_doc
     *        The document to use, or null to delete the image
     */
    public String downloadImage(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, pImageURIDocument p_img_doc) {
      File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
      boolean i_result = false;
      if (p_img_doc == null) {
        i_result = deleteImage(i_target);
      } 
      else {
        try {
          // i_target is replaced by the file the desktop actually wrote, so the version and
          // resizing use that file rather than the computed source path. A null return or any
          // Exception makes the result null.
          i_result = (i_target = pImagesDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
        } 
        catch (Exception ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to download image", ex);
        } 
      }
      if (i_result) {
        String i_v = updateVersion(p_type, p_artist, i_target);
        // Resizing runs only after a new image was written, never after a delete.
        if (p_img_doc != null)
          resize(p_type, i_target);
        return i_v;
      } 
      return null;
    }

    /**
     * Copies an image file for the given media artist (or object)
     * 
     * @param p_type
     *        Type of image to copy
     * @param p_artist
     *        The media artist to copy the image for
     * @param p_img_doc
     *        The image file to use, or null to delete the image
     */
    public String downloadImage(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, File p_img_doc) {
      File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
      boolean i_result = false;
      if (p_img_doc == null) {
        i_result = deleteImage(i_target);
      } 
      else {
        // Unlike the document variant, exceptions from the copy are not caught here and reach the
        // caller.
        i_result = (i_target = pImagesDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
      }
      if (i_result) {
        String i_v = updateVersion(p_type, p_artist, i_target);
        if (p_img_doc != null)
          resize(p_type, i_target);
        return i_v;
      } 
      return null;
    }

    private void resize(IMAGE_TYPE p_type, File p_file) {
      // The image is compressed in place, with source and target being the same file, before any
      // scaled copies are made. Only BACKDROP and POSTER get scaled copies.
      pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(p_file, p_file));
      switch (p_type) {
        case BACKDROP:
          resize(p_file, true);
          break;
        case POSTER:
          resize(p_file, false);
          break;
        default:
          break;
      } 
    }

    /**
     * For a directory, only regular files without an extension directly inside it are processed.
     * Subfolders are not entered.
     */
    private void resize(File p_file, boolean p_scale) {
      if (!p_file.exists())
        return;
      if (p_file.isDirectory()) {
        File i_files[] = p_file.listFiles();
        if (i_files != null) {
          for (File i_file : i_files) {
            if (pFilenameUtil.getExtension(i_file.getName()) == null && i_file.isFile())
              resize(i_file, p_scale);
          } 
          return;
        } 
        return;
      } 
      // Backdrops get one thumb folder per SCALING_SIZES entry beside the file, and posters get a
      // single "=Thumbs" folder. The update call below then fills them.
      if (p_scale) {
        for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
          new File(p_file.getParentFile(), i_size.getThumbFolderName()).mkdirs();
        } 
      } 
      else {
        if (!p_file.isDirectory())
          new File(p_file.getParentFile(), "=Thumbs").mkdirs();
      } 
      try {
        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().update(p_file);
      } 
      catch (Throwable ex) {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("MediaLibrary", "Failed to create scaled files for: ", p_file.getAbsolutePath(), ex);
      } 
    }
  }

  private class pHandler_Rename {
    /**
     * Renames the specified folder
     * 
     * @param p_group
     *        The folder to rename
     * @param p_old
     *        The absolute path of the folder
     * @param p_new
     *        The target path of the folder
     */
    public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
      pRunnable_Rename i_runnable = new pRunnable_Rename(p_group, p_old, p_new, p_replace);
      return m_handler_threads.start(i_runnable, 3);
    }

    /**
     * False when the document has no resolved file.
     */
    public boolean canRenameFile(pMediaDocument p_doc, File p_rename, boolean p_replace) {
      File i_file = p_doc.getResolvedFile();
      if (i_file != null) {
        return canRenameFile(i_file, p_rename, p_replace);
      } 
      return false;
    }

    /**
     * The group's folder must resolve to an existing path, otherwise renaming is refused.
     */
    public boolean canRenameFile(pMediaDocumentGroup p_group, File p_rename, boolean p_replace) {
      File i_file = p_group.getFile();
      if (i_file != null) {
        i_file = pFileUtil.resolveFile(i_file);
        if (i_file.exists()) {
          return canRenameFile(i_file, p_rename, p_replace);
        }
      }
      return false;
    }

    /**
     * A relative target keeps only its last name element and is placed in the original file's
     * folder. For example, "x/b.mkv" for "/m/a.mkv" becomes "/m/b.mkv". Returns false only when a
     * different existing file would be overwritten and p_replace is false.
     */
    public boolean canRenameFile(File i_file, File p_rename, boolean p_replace) {
      if (!p_rename.isAbsolute())
        p_rename = new File(i_file.getParentFile(), p_rename.getName());
      if (!i_file.equals(p_rename) && p_rename.exists()) {
        if (!p_replace) {
          if (pStaticTraceImpl.isWarningEnabled())
            pStaticTraceImpl.warn("MediaLibrary", "Target file already exists: ", p_rename.getAbsolutePath());
          return false;
        } 
      } 
      return true;
    }

    private class pRunnable_Rename extends pRunnable_MediaLibrary {
      public pRunnable_Rename(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
        // Rename tasks run without a username.
        super(null, p_group, new Object[] { p_group, p_old, p_new, p_replace });
        this.setTitle(new StringBuilder("Rename ").append(p_old.getAbsolutePath()).append(" into ").append(p_new.getName()).toString());
      }

      @Override
      public void run() {
        try {
          pMediaDocumentGroup p_group = (pMediaDocumentGroup)this.getData()[0];
          File p_old = (File)this.getData()[1];
          File p_new = (File)this.getData()[2];
          boolean p_replace = (Boolean)this.getData(3);
          // The library is saved only when the rename took effect, but a "completed" status is
          // sent either way.
          if (renameImpl(this, p_group, p_old, p_new, p_replace))
            pMediaLibrary.this.save();
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
        } 
        catch (Throwable ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to rename file...", ex);
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
        } 
      }
    }

    /**
     * Renames the specified file
     * 
     * @param i_file
     *        The original file path
     * @param p_rename
     *        The target path, relative names being resolved in the original file's folder
     */
    private boolean renameImpl(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group, File i_file, File p_rename, boolean p_replace) {
      if (!p_rename.isAbsolute())
        p_rename = new File(i_file.getParentFile(), p_rename.getName());
      String i_old_path = i_file.getAbsolutePath();
      String i_new_path = p_rename.getAbsolutePath();
      // Renaming onto the same path is refused up front, so the library is not removed and
      // re-added for nothing.
      if (p_rename.equals(i_file) && i_file.getAbsolutePath().equals(i_new_path)) {
        if (pStaticTraceImpl.isWarningEnabled())
          pStaticTraceImpl.warn("MediaLibrary", "Target file is same as document: ", i_new_path);
        return false;
      } 
      if (!canRenameFile(i_file, p_rename, p_replace))
        return false;
      String i_context = new StringBuilder("Renaming file '").append(i_old_path).append("' into '").append(i_new_path).append("'...").toString();
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibrary", i_context);
      try {
        // The old file list is captured before the rename, since the old paths no longer exist
        // afterwards. It is needed to drop their library entries.
        List<File> i_ofiles = tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().getFiles(i_file, true);
        pUnix.createFileFolder(p_rename);
        if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file, p_rename, true, false)) {
          // Order matters: stale entries go first, then the group if it is now empty, and only
          // then is the new path added back.
          m_handler_remove.removeImpl(p_runnable, i_ofiles, false, false, true);
          if (p_group != null && p_group.size() == 0)
            m_handler_remove.removeImpl(p_runnable, p_group, false, false, true);
          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("MediaLibrary", i_context, " Done.");
          pRunnable_Add i_transaction = new pRunnable_Add(p_rename, null);
          m_handler_addfiles.addFile(i_transaction, p_rename, null, pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
          if (p_runnable != null) {
            // The add runs as its own transaction, and its actions are moved onto the calling
            // runnable so they are reported there. With no runnable they are dropped, yet the
            // rename still counts as done.
            for (pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions()) {
              p_runnable.addAction(i_action);
            } 
            return true;
          } 
          return true;
        }
        // A rename that returns false without throwing is recorded as an error with no exception.
        // The method then returns false.
        getErrorEventHandler().addError(null, i_context, null);
        if (pStaticTraceImpl.isWarningEnabled())
          pStaticTraceImpl.warn("MediaLibrary", "Failed to rename file '", i_old_path, "' into '", i_new_path, "'");
      } 
      catch (Throwable ex) {
        getErrorEventHandler().addError(ex, i_context, null);
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("MediaLibrary", "Failed to rename file '", i_old_path, "' into '", i_new_path, "'", ex);
      } 
      return false;
    }
  }

    /* Object update implementation
     **********************************************************************/
    class pHandler_Update
    {

		private pHandler_Update() {
		}

        /* Plays
         ***********************/
        /**
         * Counts one play of each document (the documents of a group) for the current user, on a
         * library thread.
         */
        public pMediaLibrary_FutureTask markAsPlayed( final Object[] m_targets )
        {
            if ( m_targets == null ) return null;
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets} )
            {
                public void run()
                {
                    for ( pMediaDocument i_doc : getDocuments( (Object[])getData()[0] ) )
                        i_doc.playingImpl( null, true );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Mark as played: "+pString.toString(m_targets) ) ;
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        public pMediaLibrary_FutureTask resetPlays( final Object[] m_targets )
        {
            if ( m_targets == null ) return null;
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets} )
            {
                public void run()
                {
                    for ( pMediaDocument i_doc : getDocuments( (Object[])getData()[0] ) )
                        i_doc.resetPlays( null );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Reset plays: "+pString.toString(m_targets) ) ;
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private ArrayList<pMediaDocument> getDocuments( Object[] p_objects )
        {
            ArrayList<pMediaDocument> i_result = new ArrayList<pMediaDocument>();
            for ( Object i_obj : p_objects )
            {
                if ( i_obj instanceof pMediaDocument )
                    i_result.add( (pMediaDocument)i_obj );
                else if ( i_obj instanceof pMediaDocumentGroup )
                    for ( Object i_doc : ((pMediaDocumentGroup)i_obj).getObjectList() )
                        if ( i_doc instanceof pMediaDocument )
                            i_result.add( (pMediaDocument)i_doc );
            }
            return i_result;
        }
        /* checkParameters
         ***********************/
        public void checkParameters( Object p_object )
        {
            // Both checks throw the same message: the object must be a pMediaLibrary_Object, and
            // its getMediaLibrary() must be this very library instance (an identity check).
            if ( !( p_object instanceof pMediaLibrary_Object ) )
                throw new IllegalArgumentException( "parameter objects are not from this media library" );
            if ( pMediaLibrary.this != ( (pMediaLibrary_Object)p_object ).getMediaLibrary() )
                throw new IllegalArgumentException( "parameter objects are not from this media library" );
        }
        public void checkParameters( Object[] p_objects )
        {
            // isListOf must accept the array before the loop casts each element. The cast would
            // otherwise throw ClassCastException instead of IllegalArgumentException.
            if ( !pReflect.isListOf( p_objects, pMediaLibrary_Object.class ) )
                throw new IllegalArgumentException( "parameter objects are not from this media library" );
            for ( Object i_object : p_objects )
                if ( pMediaLibrary.this != ( (pMediaLibrary_Object)i_object ).getMediaLibrary() )
                    throw new IllegalArgumentException( "parameter objects are not from this media library" );
        }

        /* CopyToGroup
         ***********************/
        public pMediaLibrary_FutureTask copyToGroup( final Object m_target, final pMediaDocumentGroup p_group )
        {
            // A null target starts no task and returns null. p_group must not be null, because the
            // title calls toString on it before the task starts.
            if ( m_target == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_target,p_group} )
            {
                // Runs on the task started below. The arguments travel in getData() as [target,
                // group] and are cast back in that order. The library is saved once, after all
                // changes, and only then is the status event fired.
                public void run()
                {
                    copyToGroupImpl( getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Copy to group "+p_group.toString()+": "+m_target ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        /**
         * Array form of copyToGroup. The same null rules apply, and each element is copied in
         * array order.
         */
        public pMediaLibrary_FutureTask copyToGroup( final Object[] m_targets, final pMediaDocumentGroup p_group )
        {
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    copyToGroupImpl( (Object[])getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Copy to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void copyToGroupImpl( Object[] p_docs, pMediaDocumentGroup p_group )
        {
            // A null array is a no-op, and null elements are skipped one by one in the
            // single-object form.
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                copyToGroupImpl( i_doc, p_group );
        }
        private void copyToGroupImpl( Object p_doc, pMediaDocumentGroup p_group )
        {
            if ( p_doc == null ) return;
            if ( p_doc instanceof pMediaDocument )
            {
                pMediaDocument i_doc = (pMediaDocument)p_doc ;
                // When duplicates are not allowed, a document already in the group is skipped.
                // Otherwise it is added again.
                if ( p_group.allowsDuplicates() == false && p_group.contains( i_doc ) ) return ;
                p_group.addElement( i_doc ) ;
            }
            // Groups and group-groups are expanded into their documents only when the target is a
            // pPlaylists_Playlist. For other targets only documents are copied, and anything else
            // is ignored.
            if ( p_group instanceof pPlaylists_Playlist )
            {
                if ( p_doc instanceof pMediaDocumentGroup )
                {
                    pMediaDocumentGroup i_group = ( (pMediaDocumentGroup)p_doc ) ;
                    // Copying a playlist into itself is skipped.
                    if ( i_group == p_group ) return ;
                    // Elements are taken in the group's list-comparator order, so they are
                    // appended to the playlist in that order.
                    for ( Object i_doc:i_group.getObjectList(i_group.getListComparator()) )
                        copyToGroupImpl( i_doc, p_group ) ;
                }
                if ( p_doc instanceof pMediaDocumentGroupGroup )
                {
                    pMediaDocumentGroupGroup i_group = ( (pMediaDocumentGroupGroup)p_doc ) ;
                    for ( Object i_doc:i_group.getObjectList(i_group.getListComparator()) )
                        copyToGroupImpl( i_doc, p_group ) ;
                    return ;
                }
            }
        }
        
        /* MoveToGroup
         ***********************/
        public pMediaLibrary_FutureTask moveToGroup( final Object[] m_targets, final pMediaDocumentGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary( null, null, new Object[]{m_targets,p_group} )
            {
                // The move passes this task down so that merged-away groups can be removed under
                // it.
                public void run()
                {
                    moveToGroupImpl( this, (Object[])getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Move to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void moveToGroupImpl( pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                moveToGroupImpl( p_runnable, i_doc, p_group );
        }
        protected void moveToGroupImpl( pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroup p_group )
        {
            if ( p_doc == null ) return;
            // These type checks are separate ifs, not else-ifs, so an object that is both kinds
            // gets both treatments.
            if ( p_doc instanceof pMediaDocument )
            {
                pMediaDocument i_doc = (pMediaDocument)p_doc ;
                // A document already in the target is left untouched, including its membership in
                // other groups.
                if ( p_group.contains( i_doc ) ) return ;
                // The document is removed from every group in the target's parent list before it
                // is added. After the move it is in the target and in none of that list's other
                // groups.
                for ( Object i_obj : p_group.m_parent.getList().getObjectList() )
                    if ( i_obj instanceof pMediaDocumentGroup )
                        ( (pMediaDocumentGroup)i_obj ).removeElement( i_doc ) ;
                p_group.addElement( i_doc ) ;
                // The target group's name is recorded on the document under
                // "create.metadata.group".
                i_doc.setProperty( "create.metadata.group", p_group.getName() ) ;
            }
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc ;
                // Nothing happens when the target is the group itself or when
                // p_group.isChildren(i_group) is true.
                if ( p_group == i_group ) return ;
                if ( p_group.isChildren( i_group ) ) return ;
                // The new name is the target group's name, a backslash, then basename of the moved
                // group's name. It serves both as the lookup key for an existing group and as the
                // new name when there is none.
                pGroupKey i_key = new pGroupKey( pMediaLibrary.this, p_group.getName()+"\\"+basename(i_group.getName()), "" );
                // A group with that name already exists in the moved group's parent, so the two
                // are merged: the moved group's children and entries go into the existing group,
                // and then the moved group is removed. Otherwise the group is only renamed within
                // its parent, which is how a whole group gets moved.
                if (i_group.m_parent.get( i_key )!=null)
                {
                    // p_group is pointed at the existing group so that every recursive move below
                    // lands in it, not in the original target.
                    p_group = i_group.m_parent.get( i_key ) ;
                    // Children are moved before the group's own entries. Each child goes through
                    // the same merge-or-rename rules against the existing group.
                    pBaseSimpleList i_children = i_group.getChildren() ;
                    if ( i_children != null )
                        for (Object i_obj : i_children.getObjectList() )
                            moveToGroupImpl( p_runnable, i_obj, p_group );
                    for (Object i_obj : i_group.getObjectList() )
                        moveToGroupImpl( p_runnable, i_obj, p_group );
                                            
                    // Artwork already set on the existing group wins. The moved group's artwork is
                    // copied only when the existing group has none, and must be read before the
                    // group is removed below.
                    if ( p_group.m_parent.getProperty( p_group.getID(), "metadata.artwork" ) == null)
                    {
                        String i_iart = i_group.m_parent.getProperty( i_group.getID(), "metadata.artwork" );
                        if ( i_iart != null )
                        p_group.m_parent.setProperty( p_group.getID(), "metadata.artwork", i_iart ) ;
                    }
                    // The running task is passed on to remove. This is why the move methods build
                    // a pRunnable_MediaLibrary rather than a plain pSwingUtil.pRunnable.
                    i_group.m_parent.remove( p_runnable, i_group );
                    return;
                }
                else try
                {
                    // A failed rename is only traced. That group stays where it was, but the task
                    // goes on with the other targets and still saves.
                    i_group.m_parent.rename( i_group, i_key.getName() ) ;
                }
                catch (Exception ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error( "MediaLibrary", "Failed to rename group: ",i_group.toString(),", to: ",i_key.getName(), ex );
                }
            }
        }
        
        /* moveToGroupGroup
         ***********************/
        public pMediaLibrary_FutureTask moveToGroupGroup( final Object[] m_targets, final pMediaDocumentGroupGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary( null, null, new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    moveToGroupGroupImpl( this, (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Move to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void moveToGroupGroupImpl( pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroupGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                moveToGroupGroupImpl( p_runnable, i_doc, p_group );
        }
        void moveToGroupGroupImpl( pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroupGroup p_group )
        {
            if ( p_doc == null ) return;
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc ;
                if ( p_group.contains( i_doc ) ) return ;
                // Same rule as for documents: after the move a group belongs to at most one
                // group-group of the target's parent list.
                for ( Object i_obj : p_group.m_parent.getList().getObjectList() )
                    if ( i_obj instanceof pMediaDocumentGroupGroup )
                        ( (pMediaDocumentGroupGroup)i_obj ).removeElement( i_doc ) ;
                p_group.addElement( i_doc ) ;
            }
            if ( p_doc instanceof pMediaDocumentGroupGroup )
            {
                pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc ;
                if ( p_group == i_group ) return ;
                if ( p_group.isChildren( i_group ) ) return ;
                // Same merge-or-rename scheme as moveToGroupImpl, but the key is a plain String,
                // not a pGroupKey.
                String i_key = p_group.getName()+"\\"+basename(i_group.getName()) ;
                if (i_group.m_parent.get( i_key )!=null)
                {
                    p_group = i_group.m_parent.get( i_key ) ;
                    pBaseSimpleList i_children = i_group.getChildren() ;
                    if ( i_children != null )
                        for (Object i_obj : i_children.getObjectList() )
                            moveToGroupGroupImpl( p_runnable, i_obj, p_group );
                    for (Object i_obj : i_group.getObjectList() )
                        moveToGroupGroupImpl( p_runnable, i_obj, p_group );
                                            
                    if ( p_group.m_parent.getProperty( p_group.getID(), "metadata.artwork" ) == null)
                    {
                        String i_iart = i_group.m_parent.getProperty( i_group.getID(), "metadata.artwork" );
                        if ( i_iart != null )
                        p_group.m_parent.setProperty( p_group.getID(), "metadata.artwork", i_iart ) ;
                    }
                    i_group.m_parent.remove( p_runnable, i_group );
                    return;
                }
                else try
                {
                    i_group.m_parent.rename( i_group, i_key ) ;
                }
                catch (Exception ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error( "MediaLibrary", "Failed to rename group: ",i_group.toString(),", to: ",i_key, ex );
                }
            }
        }
        
        /* removeFromGroup
         ***********************/
        public pMediaLibrary_FutureTask removeFromGroup( final Object m_target, final pMediaDocumentGroup p_group )
        {
            // A null target starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_target == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_target,p_group} )
            {
                public void run()
                {
                    removeFromGroupImpl( getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Remove from group "+p_group.toString()+": "+m_target ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        public pMediaLibrary_FutureTask removeFromGroup( final Object[] m_targets, final pMediaDocumentGroup p_group )
        {
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    removeFromGroupImpl( (Object[])getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Remove from group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void removeFromGroupImpl( Object[] p_docs, pMediaDocumentGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                removeFromGroupImpl( i_doc, p_group );
        }
        private void removeFromGroupImpl( Object p_doc, pMediaDocumentGroup p_group )
        {
            if ( p_doc == null ) return;
            // Only documents are removed. Any other object in the targets is ignored.
            if ( p_doc instanceof pMediaDocument )
            {
                pMediaDocument i_doc = (pMediaDocument)p_doc ;
                p_group.removeElement( i_doc ) ;
            }
        }
        
        /* copyToGroupGroup
         ***********************/
        public pMediaLibrary_FutureTask copyToGroupGroup( final Object[] m_targets, final pMediaDocumentGroupGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    copyToGroupGroupImpl( (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Copy to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void copyToGroupGroupImpl( Object[] p_docs, pMediaDocumentGroupGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                copyToGroupGroupImpl( i_doc, p_group );
        }
        private void copyToGroupGroupImpl( Object p_doc, pMediaDocumentGroupGroup p_group )
        {
            if ( p_doc == null ) return;
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc ;
                if ( p_group.allowsDuplicates() == false && p_group.contains( i_doc ) ) return ;
                p_group.addElement( i_doc ) ;
            }
            // This if has no braces and governs the whole block below. Group-groups are expanded
            // only when the target is a pGroupPlaylists_Playlist.
            if ( p_group instanceof pGroupPlaylists_Playlist )
            if ( p_doc instanceof pMediaDocumentGroupGroup )
            {
                pMediaDocumentGroupGroup i_group = ( (pMediaDocumentGroupGroup)p_doc ) ;
                if ( i_group == p_group ) return ;
                // Unlike copyToGroupImpl, the elements are taken in getObjectList() order with no
                // comparator.
                for ( Object i_doc:i_group.getObjectList() )
                    copyToGroupGroupImpl( i_doc, p_group ) ;
                return ;
            }
        }
        
        /* removeFromGroupGroup
         ***********************/
        public pMediaLibrary_FutureTask removeFromGroupGroup( final Object[] m_targets, final pMediaDocumentGroupGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    removeFromGroupGroupImpl( (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Remove from group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void removeFromGroupGroupImpl( Object[] p_docs, pMediaDocumentGroupGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                removeFromGroupGroupImpl( i_doc, p_group );
        }
        private void removeFromGroupGroupImpl( Object p_doc, pMediaDocumentGroupGroup p_group )
        {
            if ( p_doc == null ) return;
            // Only groups are removed from a group-group. Any other object is ignored.
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc ;
                p_group.removeElement( i_doc ) ;
            }
        }
    }

	static class pHandler_Threads implements pObject.pCanDispose, pString.pHasJSONString {

		private static int MAX_THREAD_LEVEL = 3;

		/**
		 * This wraps each queued task. Construction opens the library for this wrapper and
		 * dispose() closes it, so every wrapper must be disposed exactly once.
		 */
		static class pHandler_Threads_Runnable extends pSwingUtil.pRunnable {

			pMediaLibrary m_library;
			private pSwingUtil.pRunnable m_runnable;
			pMediaLibrary_FutureTask m_data_task;

			public pHandler_Threads_Runnable(final pMediaLibrary p_library, final ThreadGroup p_group, final pSwingUtil.pRunnable p_runnable) {
				super(UUID.randomUUID().toString(), null);
				this.m_library = p_library;
				this.m_runnable = p_runnable;
				setTitle(p_runnable.getTitle());
				this.getChangeSupport().forwardChanges("notify.status", p_library);
				// A failure to open is only traced. The wrapper is still built and can be queued.
				try {
					openLibrary(this.m_library.getFolder(), this, true);
				}
				catch (final Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to open library for task: ", this.toString(), ex);
					}
				}
			}

			public void dispose() {
				closeLibrary(this.m_library, this);
				this.getChangeSupport().stopForwardChanges("notify.status", this.m_library);
				// After this, getValue returns null and putValue does nothing.
				this.m_runnable = null;
				pFramework.getDefaultInstance().getDefaultTimer().schedule(new pMediaLibrary$pHandler_Threads$pHandler_Threads_Runnable$1(this), 5 * 60 * 1000, TimeUnit.MILLISECONDS);
			}

			public void setFutureTask(final pMediaLibrary_FutureTask p_task) {
				this.m_data_task = p_task;
			}

			@Override
			public final void run() {
				try {
					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info("MediaLibrary", "Locking library for task: ", this.getTitle());
					}
					if (pStaticTraceImpl.isDebugEnabled()) {
						pStaticTraceImpl.debug("MediaLibrary", "Running task: " + this.m_runnable.getID(), "... ", (this.m_runnable instanceof pHasSequencingID) ? ((pHasSequencingID) this.m_runnable).getSequencingID() : null);
					}
					// The end time is set only when the task returns normally. dispose() still
					// runs from the finally block either way.
					this.m_runnable.setStartTime(System.currentTimeMillis());
					this.m_runnable.run();
					this.m_runnable.setEndTime(System.currentTimeMillis());
					if (pStaticTraceImpl.isDebugEnabled()) {
						pStaticTraceImpl.debug("MediaLibrary", "Running task: " + this.m_runnable.getID(), "... ", (this.m_runnable instanceof pHasSequencingID) ? ((pHasSequencingID) this.m_runnable).getSequencingID() : null, "Done.");
					}
				}
				finally {
					this.dispose();
				}
			}

			@Override
			public String toString() {
				return this.getTitle();
			}

			public Object getValue(final String p_key) {
				return (this.m_runnable != null) ? this.m_runnable.getValue(p_key) : null;
			}

			@Override
			public void putValue(final String p_key, final Object p_value) {
				if (this.m_runnable != null) {
					this.m_runnable.putValue(p_key, p_value);
				}
			}

		}

		private Object m_data_lock = new Object();
		private pSimpleListUnion m_list_tasks;
		private ThreadFactory m_factory_threads = new pMediaLibrary$pHandler_Threads$1(this, "Media Library ", true);
		private ThreadFactory[] m_factory_old;
		private pSequencedThreadPoolExecutor[] m_executor;
		private ThreadGroup m_threads;
		pMediaLibrary m_library;

		public pHandler_Threads(final pMediaLibrary p_library) {
			this.m_library = p_library;
		}

		/**
		 * The task list is kept while any executor queue still holds waiting entries.
		 */
		private void close() {
			synchronized (this.m_data_lock) {
				// 1. If the executor queue contains threads that are waiting then ignore, do not dispose.
				boolean i_busy = false;
				if (this.m_executor != null) {
					for (final pSequencedThreadPoolExecutor i_executor : this.m_executor) {
						if (i_executor != null) {
							if (i_executor.getQueue().size() > 0) {
								i_busy = true;
								break;
							}
						}
					}
				}
				// 2. If there are no threads on the library executor queue then dispose the task list.
				if (!i_busy && (this.m_list_tasks != null)) {
					this.m_list_tasks.close();
				}
			}
		}

        @Override
        public void dispose() {
            if (m_executor != null) {
                for (int i = 0; i < m_executor.length; i++) {
                    pManagedThreadPoolExecutor i_executor = m_executor[i];
                    if (i_executor != null) {
                        // The factory saved in getExecutor is restored before dispose. Clearing
                        // the arrays lets a later getExecutor build fresh executors.
                        i_executor.shutdown();
                        i_executor.setThreadFactory(m_factory_old[i]);
                        i_executor.dispose();
                    }
                }
                m_executor = null;
                m_factory_old = null;
            }
            if (m_factory_threads != null) {
                m_factory_threads = null;
            }
        }

		/**
		 * The list is built once and then reused. Each level adds the all-list of the executor
		 * that getExecutor returns for it.
		 */
		public pSimpleList getTaskList() {
			synchronized (this.m_data_lock) {
				if (this.m_list_tasks == null) {
					this.m_list_tasks = new pSimpleListUnion();
					for (int i = 0; i <= MAX_THREAD_LEVEL; i++) {
						this.m_list_tasks.getLists().addElement(this.getExecutor(i).getAllList());
					}
				}
				return m_list_tasks;
			}
		}

		public ThreadGroup getThreadGroup() {
			synchronized (this.m_data_lock) {
				if (this.m_threads == null) {
					this.m_threads = new ThreadGroup("Media Library");
				}
				return this.m_threads;
			}
		}

		/**
		 * The level is clamped to 0..MAX_THREAD_LEVEL and then overridden to 0. Both arrays have
		 * MAX_THREAD_LEVEL + 1 = 4 slots.
		 */
		private pSequencedThreadPoolExecutor getExecutor(int n) {
			if (n < 0) {
				n = 0;
			}
			if (n > MAX_THREAD_LEVEL) {
				n = MAX_THREAD_LEVEL;
			}
			n = 0; // all tasks run on the first executor
			synchronized (this.m_data_lock) {
				if (this.m_executor == null) {
					this.m_executor = new pSequencedThreadPoolExecutor[MAX_THREAD_LEVEL + 1];
				}
				if (this.m_factory_old == null) {
					this.m_factory_old = new ThreadFactory[MAX_THREAD_LEVEL + 1];
				}
				if (this.m_executor[n] == null) {
					// The pool has 2 core and 2 maximum threads, a 10000 ms keep-alive and a
					// priority queue.
					this.m_executor[n] = new pSequencedThreadPoolExecutor(UUID.randomUUID().toString(), 2, 2, 10000, TimeUnit.MILLISECONDS, new pPriorityBlockingQueue());
					// The executor's own factory is kept so dispose() can put it back before
					// disposing.
					this.m_factory_old[n] = this.m_executor[n].getThreadFactory();
					this.m_executor[n].setThreadFactory(this.m_factory_threads);
				}
				return this.m_executor[n];
			}
		}

		/**
		 * Tasks started this way get priority 0.
		 */
		public pMediaLibrary_FutureTask start(final pSwingUtil.pRunnable p_runnable, final int n) {
			return this.start(p_runnable, n, 0);
		}

		public pMediaLibrary_FutureTask start(final pSwingUtil.pRunnable p_runnable, final int n, final int p_priority) {
			// The wrapper opens the library here, before the duplicate check. That is why a
			// rejected duplicate must be disposed below.
			final pHandler_Threads_Runnable i_runnable = new pHandler_Threads_Runnable(this.m_library, this.getThreadGroup(), p_runnable);
			final pMediaLibrary_FutureTask i_task = new pMediaLibrary_FutureTask(i_runnable);
			i_task.setPriority(p_priority);
			i_runnable.setFutureTask(i_task);
			boolean i_duplicate = false;
			synchronized (this.m_data_lock) {
				if (this.m_executor != null) {
					for (final pSequencedThreadPoolExecutor i_executor : this.m_executor) {
						// A task ID already present in any executor is not queued again. The
						// caller gets null.
						if ((i_executor != null) && i_executor.contains(i_task.getTaskID())) {
							i_duplicate = true;
						}
					}
				}
				if (!i_duplicate) {
					// The task ID is passed along with the task so that contains() can find it later.
					this.getExecutor(n).execute(i_task, i_task.getTaskID());
					return i_task;
				}
			}
			// The duplicate is disposed once m_data_lock is released: dispose takes the library's
			// change support lock, which a property listener holds while it starts a task here.
			i_runnable.dispose();
			return null;
		}

		public void remove(final pSwingUtil.pRunnable p_runnable) {
		}

		public void clear() {
			this.m_library = null;
		}

		@Override
		public String toJSONString() {
			final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			this.append(i_result);
			return i_result.toJSONString();
		}

		@Override
		public void append(final pJSONObjectBuilder p_builder) {
			p_builder.addArray("threads");
			synchronized (this.m_data_lock) {
				// Threads are listed only while the task list has not been built. Otherwise the
				// "threads" array is written empty.
				if (this.m_list_tasks == null) {
					// Only executor 0 is read, which matches getExecutor sending every level
					// there.
					for (int i = 0; i <= 0; i++) {
						final pManagedThreadPoolExecutor i_executor = this.getExecutor(i);
						for (final Object i_obj : i_executor.getAllList().getObjectList()) {
							// The executor's DO_NOTHING marker is not a task and is skipped.
							if (i_obj == pSequencedThreadPoolExecutor.DO_NOTHING) {
								continue;
							}
							if (i_obj instanceof pString.pHasJSONString) {
								p_builder.addArrayJSONValue(((pString.pHasJSONString) i_obj).toJSONString());
							} else if (i_obj instanceof pMediaLibrary_FutureTask) {
								p_builder.addArrayObject();
								final Runnable i_run = ((pMediaLibrary_FutureTask) i_obj).getRunnable();
								if (i_run instanceof pHasID) {
									p_builder.addMember("id", ((pHasID) i_run).getID());
								}
								if (i_run instanceof pHasTitle) {
									p_builder.addMember("title", ((pHasTitle) i_run).getTitle());
								}
								// A task counts as started or ended only when its time is above 0.
								// Its times are passed unscaled.
								if (i_executor.isExecuted((Runnable) i_obj)) {
									p_builder.addMember("executed", true);
								}
								if (i_run instanceof pHasStartTime) {
									final long i_start = ((pHasStartTime) i_run).getStartTime();
									if (i_start > 0) {
										p_builder.addDateMember("started", i_start);
									}
								}
								if (i_run instanceof pHasEndTime) {
									final long i_end = ((pHasEndTime) i_run).getEndTime();
									if (i_end > 0) {
										p_builder.addDateMember("ended", i_end);
									}
								}
								if (i_run instanceof pSwingUtil.pRunnable) {
									// "notify.status" reaches the inner runnable through the
									// forwarding set up in the wrapper constructor.
									final Object i_status = ((pSwingUtil.pRunnable) i_run).getValue("notify.status");
									if (i_status != null) {
										p_builder.addMember("status", i_status.toString());
									}
								}
								p_builder.closeObject();
							} else {
								p_builder.addArrayObject();
								if (i_obj instanceof pHasTitle) {
									p_builder.addMember("title", ((pHasTitle) i_obj).getTitle());
								}
								if (i_executor.isExecuted((Runnable) i_obj)) {
									p_builder.addMember("executed", true);
								}
								// These times are divided by 1,000,000 before being written as
								// dates. For example, 3,000,000,000 becomes 3,000.
								if (i_obj instanceof pHasStartTime) {
									final long i_start = ((pHasStartTime) i_obj).getStartTime();
									if (i_start > 0) {
										p_builder.addDateMember("started", i_start / 1000000);
									}
								}
								if (i_obj instanceof pHasEndTime) {
									final long i_end = ((pHasEndTime) i_obj).getEndTime();
									if (i_end > 0) {
										p_builder.addDateMember("ended", i_end / 1000000);
									}
								}
								if (i_obj instanceof pHasValues) {
									final Object i_status = ((pHasValues) i_obj).getValue("notify.status");
									if (i_status != null) {
										p_builder.addMember("status", i_status.toString());
									}
								}
								p_builder.closeObject();
							}
						}
					}
				}
			}
			p_builder.closeArray();
			p_builder.addMember("paused", this.paused());
		}

		public void pause() {
			if (this.m_executor == null) {
				return;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					i_executor.pause();
				}
			}
		}

		/**
		 * The result reflects only the first non-null executor.
		 */
		public boolean paused() {
			if (this.m_executor == null) {
				return false;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					return i_executor.paused();
				}
			}
			return false;
		}

		public void resume() {
			if (this.m_executor == null) {
				return;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					i_executor.resume();
				}
			}
		}

		public void purge() {
			if (this.m_executor == null) {
				return;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					// The executor is paused so waiting entries cannot start while they are
					// removed. It is resumed only if it was running before.
					final boolean i_paused = i_executor.paused();
					i_executor.pause();
					for (final Object i_obj : i_executor.getWaitingList().getObjectList()) {
						i_executor.remove((Runnable) i_obj);
					}
					if (!i_paused) {
						i_executor.resume();
					}
				}
			}
		}

	}

	public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object, pHasValues, pCloneable, pCloned,
			pObject.pCanLock, pHasMetadata, pHasLastModified, pHasAddedDate, pHasSequencingID {
		public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS={pMediaUtil.METADATA_TYPE.TITLE,pMediaUtil.METADATA_TYPE.TITLE_SORT};
		// maps a metadata id to the id under which its comparable string is stored
		public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP;

		/**
		 * Orders documents by their position in a playlist (getPosition), lowest first; the
		 * descending form lowest last.
		 */
		public static final Comparator<Object> COMPARATOR_POSISION_ASCENDING = new Comparator<Object>() {
			@Override
			public int compare(Object p_a, Object p_b) {
				return Integer.compare(p_a instanceof pMediaDocument ? ((pMediaDocument) p_a).getPosition() : -1,
								p_b instanceof pMediaDocument ? ((pMediaDocument) p_b).getPosition() : -1);
			}
		};
		public static final Comparator<Object> COMPARATOR_POSISION_DESCENDING = Collections.reverseOrder(COMPARATOR_POSISION_ASCENDING);

		/**
		 * The document's value under the provider's ID (its own value first, then the parent
		 * list's stored property).
		 */
		public static final pStringProviders.pStringProvider<pMediaDocument> DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocument>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocument p_object) {
				return pString.valueOf(p_object.getValue(p_provider.getID()), null);
			}
		};

		/**
		 * The document's thumbnail file, as for the groups.
		 */
		public static final pObjectProviders.pObjectProvider<pMediaDocument> DEFAULT_PROVIDER_IMAGE_FILE = new pObjectProviders.pObjectProvider<pMediaDocument>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocument p_object) {
				return pMediaLibrary.getThumbnailFile(p_object);
			}
		};

		// Registers the string and object providers used to read metadata from media documents
		static
		{
			for (pMediaUtil.METADATA_TYPE i_type:pMediaUtil.METADATA_TYPE.values())
			{
				String i_key=i_type.getID();
				// Non-String metadata types get an object provider and skip the string
				// registration below via the continue; String types fall through to a string
				// provider.
				if (i_type.getValueClass().equals(String.class)==false)
				{
					pObjectProviders.pObjectProvider<pMediaDocument> i_provider=new pObjectProviders.pObjectProvider<pMediaDocument>()
					{
						@Override
						public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,pMediaDocument p_object)
						{
							Object i_result=null;
							// Each anonymous provider captures its own loop value of i_type, so
							// one instance only ever serves one metadata type.
							switch (i_type)
							{
								case TIME:
									pDuration i_duration=p_object.getMetadata().getDuration();
									// A missing duration or played date yields the pObject.NULL
									// marker instead of null, as do types with no case here.
									i_result=(i_duration!=null?i_duration:pObject.NULL);
									break;
								case PLAYED:
									Date i_date=p_object.getPlayed(null);
									i_result=(i_date!=null?i_date:pObject.NULL);
									break;
								case PLAYCOUNT:
									i_result=Long.valueOf(p_object.getPlayCount(null));
									break;
								case ADDED:
									i_result=Long.valueOf(p_object.getAdded());
									break;
								case PLAYLIST_POSITION:
									i_result=Integer.valueOf(p_object.getPosition());
									break;
								case DIMENSIONS:
									i_result=p_object.getMetadata().getDimension();
									break;
								default:
									i_result=pObject.NULL;
									break;
							}
							return i_result;
						}
					};
					i_type.getObjectProvider().addObjectProvider(pMediaDocument.class,i_provider);
					continue;
				}

				pMediaUtil.pProvider_String<pMediaDocument> i_provider=new pMediaUtil.pProvider_String<pMediaDocument>(i_type)
				{
					@Override
					public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaDocument p_doc)
					{
						String i_result="";
						// Without a parent list the provider returns the empty string and reads no
						// property.
						if (p_doc.m_data_parent_list!=null)
						{
							i_result=getType().canonicalize(p_doc.getProperty(getType().getID()));
							// "(Unknown)" is treated like an invalid value, so only a few types
							// try a fallback and the rest end as "".
							if ((pString.isValid(i_result)==false)||(i_result.equals("(Unknown)")))
							{
								switch (getType())
								{
									case TRACK:
										i_result=getType().canonicalize(p_doc.getProperty("metadata.track.library"));
										// The library-side property is used unless it is null or
										// "(Unknown)"; an empty value is still returned as is.
										if ((i_result!=null)&&(i_result.equals("(Unknown)")==false)) return(i_result);
										break;
									case PROVIDER:
										String i_provider=pMediaLibrary.getProvider(p_doc);
										if (pString.isValid(i_provider)) return(i_provider);
										// PROVIDER never falls through to "", so a document with
										// no provider shows "(Unknown)".
										return("(Unknown)");
									case RATING:
										i_result=getType().canonicalize(p_doc.getProperty("metadata.rating.library"));
										if ((i_result!=null)&&(i_result.equals("(Unknown)")==false)) return(i_result);
										break;
									default:
										break;
								}
								i_result="";
							}
						}
						return(i_result);
					}
				};
				i_type.getProvider().addStringProvider(pMediaDocument.class,i_provider);
				// When the library name differs from the ID, the library name is also registered
				// with the default string provider so both keys resolve for media documents.
				if (i_type.getLibraryName().equals(i_key)==false)
				{
					pStringProviders.getDefaultInstance(i_type.getLibraryName(),false).addStringProvider(pMediaDocument.class,DEFAULT_PROVIDER_STRING);
				}
			}
			for (String i_name:pMediaUtil.MNAME_NOTYPE)
			{
				pStringProviders.getDefaultInstance(i_name,false).addStringProvider(pMediaDocument.class,DEFAULT_PROVIDER_STRING);
			}
			pMediaUtil.pProvider_String<pMediaDocument> i_provider=new pMediaUtil.pProvider_String<pMediaDocument>(pMediaUtil.METADATA_TYPE.DESCRIPTION)
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaDocument p_doc)
				{
					String i_result=null;
					if (p_doc.m_data_parent_list!=null)
					{
						Locale i_locale=Locale.getDefault();
						String i_lang=i_locale.getLanguage();
						if (i_lang!=null)
						{
							// The key is the type ID plus the default locale's language, so for
							// language "fr" the lookup is the ID followed by ".fr"; no unsuffixed
							// fallback is tried.
							i_result=p_doc.m_data_parent_list.getProperty(p_doc.getID(),getType().getID()+'.'+i_lang);
							if ((i_result==null)||(i_result.equals("(Unknown)"))) i_result=null;
						}
					}
					return(i_result);
				}
			};
			pStringProviders.getDefaultInstance("metadata.description",false).addStringProvider(pMediaDocument.class,i_provider);
			pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocument.class,DEFAULT_PROVIDER_IMAGE_FILE);
			pObjectProviders.getDefaultInstance("metadata.artworks").addObjectProvider(pMediaDocument.class,new pObjectProviders.pObjectProvider<pMediaDocument>()
			{
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,pMediaDocument p_object)
				{
					return(p_object.getArtworks());
				}
			});
			pStringProviders.getDefaultInstance("properties.label.created",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					return "Added";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.updated",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					return "Updated";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.accessed",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					return "Played";
				}
			});
			pStringProviders.getDefaultInstance("metadata.thumbnail.uri",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					File i_file=p_object.getDefaultThumbnailFile();
					// Objects.toString turns a missing thumbnail into the text "null" rather than
					// a null result.
					return(Objects.toString(i_file!=null?pURIUtil.toURI(i_file):null));
				}
			});
			// The final static map is assigned only here, after all providers are registered, and
			// is filled only for the types in COMPARABLE_STRING_IDS.
			COMPARABLE_STRING_IDS_MAP=new pHashMapUtil.pHashMap_CharSequence<String>();
			for (pMediaUtil.METADATA_TYPE i_type:COMPARABLE_STRING_IDS)
			{
				COMPARABLE_STRING_IDS_MAP.put(i_type.getID(),i_type.getCompID());
				if (i_type.getLibraryName().equals(i_type.getID())==false)
				{
					// When the library name differs from the ID, both map to their own comparison
					// key, so lookups work under either name.
					COMPARABLE_STRING_IDS_MAP.put(i_type.getLibraryName(),i_type.getCompLibraryName());
				}
			}
		}

		public pMediaDocumentList m_data_parent_list;
		/**
		 * This guards the lazily created playlist, default image files and play and rating
		 * records.
		 */
		private Object m_data_lock = new Object();

		private long m_lastModified = System.currentTimeMillis();

		private pBaseMetadataImpl m_data_metadata = new pMediaLibrary$pMediaDocument$19(this);

		private pPlaylistFileListDocument m_data_playlist;

		public pMediaDocument(pMediaDocumentList parent, File file, String id) {
			this(parent, file, id, true);
		}

		public pMediaDocument(pMediaDocumentList parent, File file, String id, boolean checkvideo) {
			super(id, file, null);

			this.putValue("thumbnail.uri.resolve", Boolean.TRUE);
			this.putValue("file.resolve", Boolean.TRUE);

			m_data_parent_list = parent;
			// The first match among movie file, URL file, DVD folder or Blu-ray folder marks the
			// document as having video. With checkvideo false, the flag is left at its default.
			if (checkvideo) {
				if (pMovieFileDocumentType.getDefaultInstance().accept(file))
					this.getMetadata().setHasVideo(true);
				else if (pURLFileDocumentType.getDefaultInstance().accept(file))
					this.getMetadata().setHasVideo(true);
				else if (pMediaUtil.FILTER_FOLDER_DVD.accept(file))
					this.getMetadata().setHasVideo(true);
				else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(file))
					this.getMetadata().setHasVideo(true);
			}
			// Each comparable string is derived from the AGE or NAME value as it stands at
			// construction time. It must run after all values used here are set. A missing value
			// is passed on as null.
			for (CharSequence i_key : COMPARABLE_STRING_IDS_MAP.keySet()) {
				this.putValue(COMPARABLE_STRING_IDS_MAP.get(i_key),
						pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(this.getValue(i_key), null)));
			}

		}

		@Override
		public String getSequencingID() {
			// The format is libraryID-listID-ID, for example "3-7-125". It also serves as the
			// metadata's media document ID.
			return new StringBuilder(256).append(getMediaLibrary().getID()).append('-').append(getListID())
					.append('-').append(getID()).toString();
		}

		public pPlaylistFileListDocument getPlaylist() {
			// The lock ensures only one playlist is created, even with concurrent first calls.
			synchronized (m_data_lock) {
				if (m_data_playlist == null)
					m_data_playlist = new pPlaylistFileListDocument(this);
			}
			return m_data_playlist;
		}

		/**
		 * The image handler is disposed, then its slot is cleared. A later artwork request then
		 * builds a fresh handler instead of reusing the disposed one.
		 */
		@Override
		public void dispose() {
			pHandler_ObjectImages i_handler = this.getImageHandler();
			if (i_handler != null) {
				i_handler.dispose();
			}

			// clear myself
			this.putValue("internal.handler.images", null);

			super.dispose();
		}

		@Override
		public void updated() {
			m_lastModified = System.currentTimeMillis();
			clearTempValues();
		}

		public boolean isPrivate() {
			return pBooleanUtil.convert(this.getValue("metadata.library.private"), false);
		}

		public String getOwners() {
			return pString.valueOf(this.getValue("metadata.library.owner"), null);
		}

		public long lastModified() {
			return m_lastModified;
		}

		@Override
		public pMetadata getMetadata() {
			return m_data_metadata;
		}

		private pHandler_ObjectImages getImageHandler() {
			Object i_obj = this.getValue("internal.handler.images");
			return i_obj instanceof pHandler_ObjectImages ? (pHandler_ObjectImages) i_obj : null;
		}

		private pSimpleList getArtworks() {
			pHandler_ObjectImages i_handler = this.getImageHandler();
			// The handler is created on first use and kept in the value map. This is not
			// synchronized.
			if (i_handler == null)
				this.putValue("internal.handler.images", i_handler = new pHandler_ObjectImages(this));
			return i_handler.getImages();
		}

		public boolean hasAudio() {
			return false;
		}

		public boolean hasMusic() {
			return false;
		}

		public int getPosition() {
			// Returns -1 when no position has been stored.
			return pIntegerUtil.convert(this.getValue("internal.position"), -1);
		}

		public void setPosition(int position) {
			this.putValue("internal.position", position);
		}

		@Override
		public File getDefaultBackdropFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				// The resolved file is cached in the value map. Later calls return the cached
				// path, even if the list ID or library folder changes, until that value is
				// removed.
				Object i_obj = this.getValue("internal.file.default.backdrop");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					// The ID must be a plain decimal integer, or parseInt throws
					// NumberFormatException. Dividing by 1000 spreads the files over subfolders:
					// ID "12345" in list "7" resolves to "backdrop/7/12/12345.jpg" under the
					// library folder. The same rule applies to the image, poster, screenshot and
					// banner getters.
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "backdrop/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.backdrop",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultImageFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.image");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "image/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.image",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultPosterFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.poster");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "poster/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.poster",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultScreenshotFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.screenshot");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "screenshot/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.screenshot",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultBannerFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.banner");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "banner/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.banner",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File[] getDefaultImageFiles() {
			// The order is fixed: backdrop, image, poster, screenshot, banner. Callers may index
			// into the array.
			return new File[] { this.getDefaultBackdropFile(), this.getDefaultImageFile(), this.getDefaultPosterFile(),
					this.getDefaultScreenshotFile(), this.getDefaultBannerFile() };
		}

		@Override
		public void notityUpdatedInParentList() {
			// This needs the parent list passed to the constructor. A document built without one
			// throws NullPointerException here.
			m_data_parent_list.m_medias.updated(this);
		}

		@SuppressWarnings("resource")
		@Override
		public final long getAdded() {
			// A clone has no counters of its own and reports its clone root's added time. -1 means
			// no added time has been set or loaded yet.
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getAdded();
			} else
				return m_added;
		}

		private long m_added = -1;

		/**
		 * A time of zero or less reloads "metadata.added" from the parent list instead of storing
		 * anything. If that value fails to parse, it is ignored and m_added keeps its previous
		 * value. A positive time is persisted and then cached.
		 */
		public void setAdded(long time) {
			if (time <= 0) {
				String i_value = m_data_parent_list.getProperty(this.getID(), "metadata.added");
				if (i_value != null) {
					try {
						m_added = pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
					} catch (NumberFormatException nfe) {
					}
				}
			} else {
				m_data_parent_list.setProperty(this.getID(), "metadata.added", pString.toString(time));
				m_added = time;
			}
		}

		@SuppressWarnings("resource")
		public Date getPlayed(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getPlayed(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("played");
					// The played record is parsed from the parent list's "metadata.played" on
					// first use, then kept in the value map. The type check also replaces any
					// foreign object stored under "played".
					if (!(i_ratings instanceof pPlayLastDate)) {
						this.putValue("played", i_ratings = new pPlayLastDate(
								m_data_parent_list.getProperty(this.getID(), "metadata.played"), null));
					}
					return ((pPlayLastDate) i_ratings).getAsDate(user);
				}
			}
		}

		/**
		 * This getter takes no lock, so callers must hold m_data_lock. playingImpl and resetPlays
		 * do.
		 */
		private pPlayLastDate getPlayed() {
			Object i_ratings = this.getValue("played");
			if (!(i_ratings instanceof pPlayLastDate)) {
				this.putValue("played", i_ratings = new pPlayLastDate(
						m_data_parent_list.getProperty(this.getID(), "metadata.played"), null));
			}
			return (pPlayLastDate) i_ratings;
		}

		@SuppressWarnings("resource")
		public pPlayedUntil getPlayedUntil(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getPlayedUntil(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("playeduntil");
					if (!(i_ratings instanceof pPlayedUntil)) {
						this.putValue("playeduntil", i_ratings = new pPlayedUntil(
								m_data_parent_list.getProperty(this.getID(), "metadata.played.until"), null));
					}
					return ((pPlayedUntil) i_ratings);
				}
			}
		}

		@SuppressWarnings("resource")
		public long getPlayCount(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getPlayCount(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("playcount");
					if (!(i_ratings instanceof pPlayCount)) {
						this.putValue("playcount", i_ratings = new pUserRatings(
								m_data_parent_list.getProperty(this.getID(), "metadata.played.count"), null));
					}
					return ((pPlayCount) i_ratings).get(user);
				}
			}
		}

		private pPlayCount getPlayCount() {
			Object i_ratings = this.getValue("playcount");
			if (!(i_ratings instanceof pPlayCount)) {
				this.putValue("playcount", i_ratings = new pUserRatings(
						m_data_parent_list.getProperty(this.getID(), "metadata.played.count"), null));
			}
			return (pPlayCount) i_ratings;
		}

		public void playing(final String user, boolean doAsync) {
			// Each asynchronous call starts its own thread and returns without waiting for it.
			// Twins are updated on that thread.
			if (doAsync) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						playingImpl(user, true);
					}
				}).start();
			} else
				playingImpl(user, true);
		}

		/**
		 * Twins are called with checkTwins false, so a twin does not loop back into this
		 * document's twins. Counters change under the lock, then are serialized, persisted,
		 * announced and pushed into the metadata.
		 */
		final void playingImpl(String user, boolean checkTwins) {
			// The history entry is written before the counters change. It is still written if a
			// later step fails.
			this.addToHistory(user, true, 0);

			pPlayCount i_play_count = null;
			pPlayLastDate i_played = null;

			synchronized (m_data_lock) {
				i_play_count = this.getPlayCount();
				i_play_count.incr(user);

				i_played = this.getPlayed();
				i_played.update(user);
			}

			String s_played = i_played.toString();
			String s_play_count = i_play_count.toString();

			m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
			// The event carries only this user's played value, while the stored property holds
			// every user's values.
			m_data_parent_list.firePropertyChange("metadata.played", this.getID(), i_played.toString(user));
			m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
			// One save covers both properties set above.
			m_data_parent_list.save();

			this.changeMetadataPlayCount(s_played, s_play_count);

			if (checkTwins) {
				for (pMediaDocument i_twin : this.getTwins())
					i_twin.playingImpl(user, false);
			}
		}

		public void playingUpdated(String user, long position, boolean checkTwins) {
			this.addToHistory(user, false, position);

			// History is logged even when saving play counts is disabled. In that case nothing
			// about the resume point is changed or announced.
			if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED
					.getBoolean(this.getMediaLibrary().getUserProperties())) {
				return;
			}

			pPlayedUntil i_date = new pPlayedUntil();
			pDuration i_duration = this.getMetadata().getDuration();
			// Reaching or passing the known duration counts as finished: the user's resume point
			// is reset instead of being stored. With no duration, the position is always stored.
			if (i_duration != null && position >= i_duration.getMilliseconds()) {
				i_date.reset(user);
				this.changeMetadata("metadata.played.until", i_date.toString());
				m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), i_date.toString());
				return;
			}

			i_date.update(user, position);
			this.changeMetadata("metadata.played.until", i_date.toString());
			m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), i_date.toString());

			if (checkTwins) {
				for (pMediaDocument i_twin : this.getTwins())
					i_twin.playingUpdated(user, position, false);
			}
		}

		private void addToHistory(String user, boolean start, long position) {
			this.getMediaLibrary().addToHistory(
					user,
					new StringBuilder(128).append(start ? "start: " : "stop: ").append(this.getFile().getAbsolutePath())
							.append(": ").append(position).append(" ms").toString());
		}

		/**
		 * The counters are reset under the lock, then persisted with a single save before twins
		 * are reset.
		 */
		public void resetPlays(String user) {
			pPlayCount i_play_count = null;
			pPlayLastDate i_played = null;

			synchronized (m_data_lock) {
				i_play_count = this.getPlayCount();
				i_play_count.reset(user);

				i_played = this.getPlayed();
				i_played.reset(user);
			}

			String s_played = i_played.toString();
			String s_play_count = i_play_count.toString();
			m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
			m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
			m_data_parent_list.save();

			this.changeMetadataPlayCount(s_played, s_play_count);

			for (pMediaDocument i_twin : this.getTwins())
				i_twin.resetPlays(user);
		}

		public int getUserRating(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getUserRating(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("ratings");
					if (!(i_ratings instanceof pUserRatings)) {
						this.putValue("ratings", i_ratings = new pUserRatings(
								m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
					}
					return ((pUserRatings) i_ratings).get(user);
				}
			}
		}

		@SuppressWarnings("resource")
		private pUserRatings getUserRatings() {
			Object i_ratings = this.getValue("ratings");
			if (!(i_ratings instanceof pUserRatings)) {
				this.putValue("ratings", i_ratings = new pUserRatings(
						m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
			}
			return (pUserRatings) i_ratings;
		}

		public void setUserRating(String user, int value) {
			// Negative ratings are dropped silently. A clone forwards the call to its root, so the
			// rating is stored only once.
			if (value < 0)
				return;
			if (this.getCloneRoot() != null) {
				((pMediaDocument) this.getCloneRoot()).setUserRating(user, value);
			} else {

				pUserRatings i_ratings = null;
				String s_ratings = null;
				synchronized (m_data_lock) {
					i_ratings = this.getUserRatings();
					i_ratings.set(user, value);
					s_ratings = i_ratings.toString();
				}

				// The serialized ratings of all users are persisted, saved, and mirrored into the
				// RATING metadata. updated() then bumps the modification time and clears temp
				// values.
				m_data_parent_list.setProperty(this.getID(), "metadata.rating", s_ratings);

				m_data_parent_list.save();
				this.changeMetadata(
						new String[] { pMediaUtil.METADATA_TYPE.RATING.getID(),
								s_ratings });
				this.updated();

				for (pMediaDocument i_twin : this.getTwins())
					i_twin.setUserRating(user, value);
			}
		}

		/**
		 * The same shared list is returned by getTwins() for every document, so callers must not
		 * add to it.
		 */
		public static final List<pMediaDocument> OBJECTS_EMPTY_LIST = new ArrayList<pMediaDocument>(
				0);

		/**
		 * @see #setDuplicated(boolean)
		 */
		private int m_duplicated = 0;


		private void changeMetadataPlayCount(final String p_date, final String p_count) {
			// When playcount saving is disabled in the library's user properties, neither the
			// played date nor the count is written.
			if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED.getBoolean(getMediaLibrary()
					.getUserProperties())) {
				return;
			}

			// The array holds type ID and value in pairs: played date first, then play count.
			changeMetadata(new String[] {
					pMediaUtil.METADATA_TYPE.PLAYED.getID(), p_date, pMediaUtil.METADATA_TYPE.PLAYCOUNT.getID(),
					p_count });
		}


		/**
		 * {@inheritDoc}
		 * <p>
		 * If no value is found, names not starting with <code>tmp.</code> are looked up in the
		 * parent list's per-document properties. A missing title falls back to the file name.
		 * </p>
		 */
		@Override
		public Object getValue(final CharSequence p_name) {
			Object i_result = super.getValue(p_name);

			// Names starting with "tmp." are never looked up in the parent list.
			if (i_result == null && (p_name.length() <= 4 //
					|| p_name.charAt(0) != 't' || p_name.charAt(1) != 'm'
							|| p_name.charAt(2) != 'p' || p_name.charAt(3) != '.')) {

				// The parent list must be set by now; a document with no parent list throws a
				// NullPointerException here when the value is missing.
				final String i_sresult = pString.valueOf(
						m_data_parent_list.getProperty(getID(), p_name), null);

				// A missing or invalid title falls back to the file name with its extension, e.g.
				// "song.mp3"; other names return the parent list's value, which may be null.
				if (pString.equals(p_name, "metadata.title") && !pString.isValid(i_sresult)) {
					File i_file = getFile();
					if (i_file != null) {
						return i_file.getName();
					}
				}

				return i_sresult;
			}

			return i_result;
		}


		/**
		 * Stores the value in the parent list's per-document properties and, for names mapped in
		 * {@link #COMPARABLE_STRING_IDS_MAP}, its comparable form as a value of this document.
		 * 
		 * @param p_name
		 * @param p_value
		 */
		public final void setProperty(final CharSequence p_name, final String p_value) {
			m_data_parent_list.setProperty(getID(), p_name, p_value);

			// TITLE and TITLESORT map to the same comparable key, so whichever was set last
			// decides the stored comparable title.
			final String i_comp_id = COMPARABLE_STRING_IDS_MAP.get(p_name);
			if (i_comp_id != null) {
				putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
			}
		}


		public final String getProperty(final CharSequence p_name) {
			return m_data_parent_list.getProperty(getID(), p_name);
		}


		public final String getProperty(final CharSequence p_name, final String p_default) {
			return m_data_parent_list.getProperty(getID(), p_name, p_default);
		}


		/**
		 * @return The empty array-list per {@link #OBJECTS_EMPTY_LIST}.
		 */
		public List<pMediaDocument> getTwins() {
			return OBJECTS_EMPTY_LIST;
		}


		@Override
		public pMediaLibrary getMediaLibrary() {
			// Assumes the parent list is also a pMediaLibrary_ObjectList; any other parent list
			// fails with a ClassCastException.
			return ((pMediaLibrary_ObjectList) m_data_parent_list).getMediaLibrary();
		}


		@Override
		public String getListID() {
			return m_data_parent_list.getType();
		}


		@Override
		public File getDefaultThumbnailFile() {
			// A document detached from any list has no default thumbnail.
			if (m_data_parent_list != null) {
				return m_data_parent_list.getDefaultThumbnailFile(this);
			}
			return null;
		}


		@Override
		public boolean userCanRemove() {
			return true;
		}


		@Override
		public boolean userCanPlay() {
			return true;
		}


		@Override
		public boolean userCanRename() {
			return false;
		}


		@Override
		public pMediaDocumentList getParent() {
			return m_data_parent_list;
		}


		private boolean acceptChangeMetadataImpl(final String p_type) {
			// The CUE check only applies when the tracks file path is valid and is accepted as a
			// CUE sheet; any other document accepts every type.
			final String i_tracks_file = Objects.toString(getValue("metadata.tracks.file"), null);
			if (pString.isValid(i_tracks_file)
					&& pCUESheetFileDocumentType.getDefaultInstance().accept(new File(i_tracks_file))
					&& pCUETrack.getMetadataKeys().contains(p_type)) {
				// Track metadata of CUE sheet documents is not changed.
				return false;
			}
			return true;
		}


		public void changeMetadata(final String p_type, final String p_value) {
			// A rejected change returns before updated(), so no update is signalled for it.
			if (!acceptChangeMetadataImpl(p_type)) {
				return;
			}

			File i_file = getFile();
			if (i_file != null) {
				i_file = pFileUtil.resolveFile(i_file);

				try {
					pMetadataConfig.setMetadata(i_file, p_type, p_value);

				} catch (Throwable ex) {
					ex.printStackTrace();
					getMediaLibrary().getErrorEventHandler().addError(ex,
							"Updating media document metadata.cfg", new Object[] { this, i_file });
				}

			} else if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ",
						toString());
			}

			// Also reached when there is no file, so listeners see the change even though nothing
			// was saved.
			updated();
		}


		public void changeMetadata(final String[] p_values) {
			File i_file = getFile();
			if (i_file != null) {
				i_file = pFileUtil.resolveFile(i_file);

				try {
					pMetadataConfig.setMetadata(i_file, p_values);

				} catch (Throwable ex) {
					ex.printStackTrace();
					getMediaLibrary().getErrorEventHandler().addError(ex,
							"Updating media document metadata.cfg", new Object[] { this, i_file });
				}

			} else if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ",
						toString());
			}

			updated();
		}


		public void changeMetadata(final pMediaUtil.METADATA_TYPE p_type, final String p_value) {
			changeMetadata(p_type.getID(), p_value);
		}


		public File[] listFiles(final File p_resolved, final FileFilter p_filter) {
			return pFolderUtil.listFiles(p_resolved, p_filter);
		}


		public File createFile(final File p_resolved, final String p_name) {
			return pFolderUtil.createFile(p_resolved, p_name);
		}


		public Object createClone() throws CloneNotSupportedException {
			final pMediaDocument i_doc = (pMediaDocument) super.clone();

			/*
			 * Clone identification.
			 */
			i_doc.putValue("internal.clone.parent", this);
			i_doc.putValue("internal.clone.root", getCloneRoot());

			// The clone keeps the source's ID.
			i_doc.setID(getID());

			if (getCloneRoot() == null) {
			}
			i_doc.putValue("internal.clone.root", this);

			return i_doc;
		}


		public Object getCloneParent() {
			return getValue("internal.clone.parent");
		}


		public Object getCloneRoot() {
			return getValue("internal.clone.root");
		}


		/**
		 * @return If both documents have the same class, video flag, title, album and artist.
		 */
		public static boolean areDuplicates(final pMediaDocument p_doc1, final pMediaDocument p_doc2) {

			/*
			 * Ensure the same class type.
			 */
			if (!p_doc1.getClass().equals(p_doc2.getClass())) {
				return false;
			}

			/*
			 * Ensure the same video enabled property.
			 */
			if (p_doc1.getMetadata().hasVideo() != p_doc2.getMetadata().hasVideo()) {
				return false;
			}

			for (final String i_key : new String[] {
					"metadata.title", "metadata.album",
					"metadata.artist" }) {

				final String i_title1 = pStringProviders.getDefaultInstance(i_key, false)
						.toString(p_doc1);
				final String i_title2 = pStringProviders.getDefaultInstance(i_key, false)
						.toString(p_doc2);

				// A missing value on either side means not duplicates, even when both sides are
				// missing.
				if (i_title1 == null || i_title2 == null) {
					return false;
				}

				if (!i_title1.equals(i_title2)) {
					return false;
				}
			}

			return true;
		}


		public static pRunnable_MediaLibrary getRunnableMediaLibrary(final pMediaDocument p_doc) {

			if (p_doc == null) {
				return null;
			}

			// The transaction is stored under a "tmp." name longer than four characters, so
			// getValue never looks it up in the parent list.
			final Object i_obj = p_doc.getValue("tmp.transaction");
			if (i_obj instanceof pRunnable_MediaLibrary) {
				return (pRunnable_MediaLibrary) i_obj;

			} else {
				return null;
			}
		}


		public static void reportCreatedObject(final pMediaDocument p_doc,
				pMediaDocumentGroup p_group) {
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null) {
				i_runnable.reportCreatedObject(p_group);
			}
		}


		public static void reportUpdatedObject(final pMediaDocument p_doc,
				pMediaDocumentGroup p_group) {
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null) {
				i_runnable.reportUpdatedObject(p_group);
			}
		}


		public static void reportRemovedObject(final pMediaDocument p_doc,
				pMediaDocumentGroup p_group) {
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null) {
				i_runnable.reportRemovedObject(p_group);
			}
		}


		/**
		 * @return If the {@link #m_duplicated} member is positive.
		 */
		public boolean hasDuplicates() {
			if (m_duplicated > 0) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Increases the duplicate counter if <code>p_set</code> is <code>true</code>, else
		 * decreases it.
		 * <p>
		 * Will never be negative, so the <code>false</code> call will not be symmetric.
		 * </p>
		 * 
		 * @param p_set
		 */
		public void setDuplicated(final boolean p_set) {
			if (p_set) {
				m_duplicated++;
			} else {
				// The counter is clamped at zero: from 0, a false call leaves it at 0, so a later
				// true call makes it 1, not 0.
				m_duplicated = Math.max(0, m_duplicated - 1);
			}
		}


		public File getResolvedFile() {
			File i_file = getFile();
			if (i_file != null) {
				i_file = pFileUtil.resolveFile(i_file);
				// Returns null when the resolved file is not on disk, not just when there is no
				// file.
				if (i_file.exists()) {
					return i_file;
				}
			}
			return null;
		}


		/**
		 * @return The resolved file's parent, e.g. the AV file's folder or <code>null</code>.
		 */
		public File getResolvedParentFile() {
			File i_file = getResolvedFile();
			if (i_file != null) {
				i_file = i_file.getParentFile();
				// getParentFile() is null for a file at a root, which also yields null here.
				if (i_file != null && i_file.exists()) {
					return i_file;
				}
			}
			return null;
		}


		@Override
		public String getType() {
			return "Media Document";
		}


		public int lock(final Object p_lock_owner) {

			try {
				// Opening the library with this owner is what locks it; the result is the
				// library's lock count afterwards.
				pMediaLibrary.openLibrary(getMediaLibrary(), p_lock_owner, true);

			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("FileDocument", "Failed to lock library for: ",
							p_lock_owner.toString(), ex);
				}
				// A count of 0 signals that the lock failed.
				return 0;
			}

			return pMediaLibrary.getLibraryLockCount(getMediaLibrary());
		}


		public int unlock(final Object p_lock_owner) {
			// Returns whatever closeLibrary reports for this owner.
			return pMediaLibrary.closeLibrary(getMediaLibrary(), p_lock_owner);
		}


		public String getDefaultStringValue(final pMediaUtil.METADATA_TYPE p_type, final File p_file) {
			return null;
		}
	}
	
	/** A movie collection 
	 *  
	 */
	public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pHasValues,
				pMediaLibrary_Object, pHasHandler_Counters, Comparable<Object>, pHasLastModified, pHasName,
				pObject.pCanDispose
	{
		/**
		 * One zero-length array can be shared by every caller, since nothing can be stored in it.
		 */
		public static final pMediaDocumentGroup[] OBJECT_EMPTY_ARRAY =
		new pMediaDocumentGroup [0];
		/**
		 * Of the three playlist targets, only the local option defaults to true.
		 */
		public static final pBooleanProperty PLAYLIST_OPTION_LOCAL = new pBooleanProperty("local", true);
		public static final pBooleanProperty PLAYLIST_OPTION_IOS = new pBooleanProperty("ios", false);
		public static final pBooleanProperty PLAYLIST_OPTION_WEB = new pBooleanProperty("web", false);
		public static final pProperty PLAYLIST_OPTION_PARAM_EPISODE = new pBooleanProperty("param.episode", false);
		/**
		 * These option maps are static, so every group reads and writes the same two instances.
		 */
		public static HashMap<String, Object> PLAYLIST_OPTIONS_IOS =
		new HashMap<String, Object>();
		public static HashMap<String, Object> PLAYLIST_OPTIONS_WEB =
		new HashMap<String, Object>();

		private pGroupKey m_key;

		protected pMediaDocumentGroupList m_parent;
		private pMediaDocumentList m_docs;
		/**
		 * A separate lock object, so holding it does not contend with code that synchronizes on
		 * the group itself.
		 */
		private Object m_data_lock = new Object();
		private long m_added = -1;

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// A value stored on the group itself overrides the parent list's property.
				Object i_value = p_object.getValue(p_provider.getID());
				if (i_value != null) return i_value.toString();
				// This is reached only when the group holds no value of its own. m_parent is
				// dereferenced without a check, so the group must belong to a list by then.
				return p_object.m_parent.getProperty(p_object.getID(), p_provider.getID());
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				String i_result = DEFAULT_PROVIDER_STRING.toString(p_provider, p_object);
				if (pString.isValid(i_result)) return i_result;
				if (p_object.size() > 0) {
					// The raw cast lets the same provider ID be resolved for each child's own
					// class. The first valid child value in list order wins, and a group with no
					// children gives null.
					for (Object i_obj : p_object.getObjectList())
						if (pString.isValid(i_result = ((pStringProviders.pMainStringProvider) p_provider).toString(i_obj))) return i_result;
					return null;
				}
				return null;
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_EMPTY_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				return "";
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// This is true if the group's own value is true or any child's is, and false for
				// an empty group.
				if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if (pBooleanUtil.convert(((pStringProviders.pMainStringProvider) p_provider).toString(i_obj))) return "true";
					return "false";
				}
				return "false";
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// This is true if the group's own value is true, or else only if every child is
				// true. An empty group gives "false", not a vacuous "true".
				if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if (!pBooleanUtil.convert(((pStringProviders.pMainStringProvider) p_provider).toString(i_obj))) return "false";
					return "true";
				}
				return "false";
			}
		};

		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// This yields the first non-null child object only. The group's own value is never
				// consulted here.
				Object i_result = null;
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if ((i_result = ((pObjectProviders.pMainObjectProvider) p_provider).toObject(i_obj)) != null) return i_result;
					return null;
				}
				return null;
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
				return p_object.getName();
			}
		};

		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
				return pMediaLibrary.getThumbnailFile(p_object);
			}
		};

		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
				// The group's own thumbnail comes first. Otherwise the first child that yields a
				// non-null result is used, and an empty group gives null.
				Object i_img = pMediaLibrary.getThumbnailFile(p_object);
				if (i_img != null) return i_img;
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if ((i_img = ((pObjectProviders.pMainObjectProvider) p_parent).toObject(i_obj)) != null) return i_img;
					return null;
				}
				return null;
			}
		};
		private static final int FLAGS_LOADING_INDEX;
		/**
		 * Reserves a flag bit past the base list's next free index, so this flag never shares a
		 * bit with the base list's own flags.
		 */
		private static final int FLAGS_CUSTOM_LOADED_INDEX;

		/**
		 * This initializer runs after every field above it but before any constructor body, so the
		 * handler receives this with only those earlier fields set.
		 */
		private pHandler_Counters m_handler_counter = new pHandler_Counters(this);

		static {
			// The iOS map turns on both "ios" and "web" and turns off "local". The web map below
			// leaves "ios" unset, so lookups of that key get null.
			PLAYLIST_OPTIONS_IOS.put(PLAYLIST_OPTION_IOS.getName(), true);
			PLAYLIST_OPTIONS_IOS.put(PLAYLIST_OPTION_WEB.getName(), true);
			PLAYLIST_OPTIONS_IOS.put(PLAYLIST_OPTION_LOCAL.getName(), false);

			PLAYLIST_OPTIONS_WEB.put(PLAYLIST_OPTION_WEB.getName(), true);
			PLAYLIST_OPTIONS_WEB.put(PLAYLIST_OPTION_LOCAL.getName(), false);
		}

		static {
			pObjectProviders.pObjectProvider<pMediaDocumentGroup> i_provider;
			pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroup.class, pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_NAME);
			pObjectProviders.getDefaultInstance("metadata.parents").addObjectProvider(pMediaDocumentGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocumentGroup p_object) {
					return p_object.getParents();
				}
			});
			for (String i_prop : pMediaLibraryConstants.PROPS_ITEM)
				pStringProviders.getDefaultInstance(i_prop, false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_STRING);
			for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_key = i_type.getID();
				switch (i_type) {
					case ADDED:
						i_provider = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
							@Override
							public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								return p_object.getAdded();
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class, i_provider);
						break;
					case UPDATED:
						i_provider = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
							@Override
							public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								// This wraps lastModified() milliseconds in a Date, so the value
								// always reflects the group's current state.
								return new Date(p_object.lastModified());
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class, i_provider);
						break;
					case PLAYLIST_POSITION:
						i_provider = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
							@Override
							public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								// A group has no position: the NULL marker, as a document gives for a missing value.
								return pObject.NULL;
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class, i_provider);
						break;
					case ADULT:
						pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
						break;
					case PROVIDER:
						pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, new pMediaUtil.pProvider_String<pMediaDocumentGroup>(i_type) {
							@Override
							public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								return pMediaDocumentGroup.getProvider(p_parent, p_object);
							}
						});
						break;
					default:
						// Only String-valued metadata types get a provider in this branch.
						if (i_type.getValueClass().equals(String.class)) {
							pStringProviders.pStringProvider<pMediaDocumentGroup> i_provider2 = new pMediaUtil.pProvider_String<pMediaDocumentGroup>(i_type) {
								@Override
								public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_group) {
									String i_svalue = null;
									Object i_value = p_group.getValue(p_parent.getID());
									if (i_value != null && pString.isValid(i_svalue = i_value.toString())) {
										// A sort title is returned verbatim, while every other
										// type goes through basename first.
										switch (getType()) {
											case TITLE_SORT:
												return i_value.toString();
										}
										return pMediaLibrary.basename(i_value.toString());
									}
									// The second source is the parent list's stored property for
									// this group's ID, also passed through basename. It is skipped
									// when the group has no parent.
									if (p_group.m_parent != null && (i_value = pMediaLibrary.basename(p_group.m_parent.getProperty(p_group.getID(), p_parent.getID()))) != null && pString.isValid(i_svalue = i_value.toString())) {
										return i_svalue;
									}
									// nothing on the group itself: derive the value from its children
									switch (getType()) {
										// This takes the first child with a valid value. The other
										// single-value cases below behave the same way.
										case YEAR:
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) return i_svalue;
											return null;
										case RATING:
										case ALBUM:
										case ALBUM_SORT:
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) return i_svalue;
											return null;
										case TV_CONTENT_RATING:
											// all child ratings, each preceded by ';'
											final StringBuilder i_result = new StringBuilder();
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) {
													if (i_result.length() > 0) i_result.append(';');
													i_result.append(i_svalue);
												}
											if (i_result.length() > 0) {
												// Children "PG", an empty value and "TV-14" build
												// "PG;TV-14", and this insert turns it into
												// ";PG;TV-14". Children without a valid value are
												// skipped.
												i_result.insert(0, ';');
												return i_result.toString();
											}
											return null;
										case TVSHOW_DESCRIPTION:
										case TVSHOW_IMDB_ID:
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) return i_svalue;
											return null;
										case ADVISORY:
											// only an advisory shared by every child applies to the group
											String i_advisory = null;
											int i_clean = 0;
											int i_explicit = 0;
											for (Object i_obj : p_group.getObjectList()) {
												if ((i_advisory = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj)) == null) return null;
												else if (pString.equals(i_advisory, "none")) return null;
												else if (pString.equals(i_advisory, "clean")) i_clean++;
												else if (pString.equals(i_advisory, "explicit")) i_explicit++;
											}
											// The count must match every child, so an empty group
											// gives null. Three "clean" children give "clean",
											// while two "clean" and one "explicit" give null. A
											// null or "none" child ends the loop early with null,
											// and any other value is counted by neither tally, so
											// it also leads to null.
											if (i_clean > 0 && i_clean == p_group.size()) return "clean";
											if (i_explicit > 0 && i_explicit == p_group.size()) return "explicit";
											return null;
									}
									return null;
								}
							};
							pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, i_provider2);
							// The library name, when it differs from the metadata ID, resolves
							// only from the group's own value or the parent property, never from
							// children.
							if (!i_type.getLibraryName().equals(i_key)) pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_STRING);
						}
				}
			}
			// These names likewise resolve without any fallback to children.
			for (String i_name : pMediaUtil.MNAME_NOTYPE)
				pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_STRING);
			pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_THUMBNAIL_FILE);
			pStringProviders.getDefaultInstance("properties.content.summary", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return pMediaLibrary.contentSummary(p_object);
				}
			});
			pStringProviders.getDefaultInstance("properties.label.created", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return "Added";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.updated", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return "Updated";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.accessed", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return "Played";
				}
			});
			// Both static finals are blank, so Java requires each to be assigned exactly once
			// before this block ends.
			FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
			FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
		}

		@Override
		public int compareTo(final Object p_object)
		{
			if (p_object instanceof pMediaDocumentGroup)
			{
				return getName().compareToIgnoreCase(((pMediaDocumentGroup) p_object).getName());
			}
			else if (p_object instanceof String)
			{
				return getName().compareToIgnoreCase((String) p_object);
			}
			// Objects that are neither groups nor strings compare as equal.
			return 0;
		}
		
		@Override
		public pHandler_Counters getHandlerCounters()
		{
			return m_handler_counter;
		}
		
		@Override
		public void addElement(final pMediaDocument i_doc) 
		{
			// While loading, the counters are not notified and the stored "content" property is
			// not rewritten, because the content is the source being loaded.
			boolean i_loading = isLoading();
			pMediaDocument.reportUpdatedObject(i_doc, this);
			super.addElement(i_doc, i_loading);
			getHandlerCounters().add(i_doc, !i_loading);
			
			if (i_loading)
				return;
			
			String i_id = i_doc.getID();
			// Documents from another list are stored with their list prefix, e.g. list "tv" and id
			// "42" give "tv.42", so they stay distinct from local ids.
			if (!i_doc.getListID().equals(m_docs.getType())) {
				i_id = i_doc.getListID()+"."+i_doc.getID(); //save external id (other list/domain)
			}
			
			final String i_content = m_parent.getProperty(getID(), "content", "");
			// Removing before appending keeps each id once and puts it last. For example, adding
			// "b" to "a,b,c" gives "a,c,b", and adding "b" to "" gives "b".
			final StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ','); //Make sure it is not present (e.g to put it by top )
			if (i_ncontent.length() > 0)
				i_ncontent.append(',');
			i_ncontent.append(i_id);
			
			m_parent.setProperty(getID(), "content", i_ncontent.toString());
			pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(i_doc);
			
			clearUserRating(); //provider score will rebuilt it during next get (async)
			
			notityUpdatedInParentList();
			
			sort(i_doc);
		}
		
		private void sort(final Object p_obj) {
		}
		
		@Override
		public void notityUpdatedInParentList()
		{
			m_parent.getMedias().updated(this);
		}
		
		@Override
		public boolean removeElement(final pMediaDocument i_doc) {
			return removeElement(i_doc, -1);
		}
		
		/**
		 * A non-negative i removes the element at that position, and i_doc is still what gets
		 * reported, counted and disposed. Pass -1 to remove by equality.
		 */
		public boolean removeElement(final pMediaDocument i_doc, final int i) {
			boolean i_result = false;
			
			if (i >= 0) {
				super.removeElementAt(i);
				i_result = true;
			}
			else {
				i_result = super.removeElement(i_doc);
			}
			
			if (i_result) {
				pMediaDocument.reportUpdatedObject(i_doc, this);
				getHandlerCounters().remove(i_doc);
				
				String i_id = i_doc.getID();
				if (!i_doc.getListID().equals(m_docs.getType())) {
					i_id = i_doc.getListID()+"."+i_doc.getID(); //save external id (other list/domain)
				}
				final String i_content = m_parent.getProperty(getID(), "content", "");
				final StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false); 
				
				m_parent.setProperty(getID(), "content", i_ncontent.toString());
				m_parent.getMedias().updated(this);
				
				clearUserRating(); //provider score will rebuilt it during next get (async)
				
				// The document is disposed once removed, so callers must not reuse it afterwards.
				i_doc.dispose();
			}
			return i_result;
		}
		
		@Override
		public void updated()
		{
			// The rating is cleared before the base update so listeners reached from it see no
			// stale rating.
			clearUserRating();
			super.updated();
			
			// The timestamp is written after the base update and stored as a string.
			setProperty("metadata.updated", pString.toString(lastModified()));
		}
		
		public pBaseSimpleList getChildren() {
			return null;
		}

		public boolean isChildren(final pMediaDocumentGroup p_group) {
			return false;
		}

		public void setName(final String p_name) 
		{
			//Not called/Changed in storage (through setProperty) but directly in default simple list (there is dual storage)
			m_key.setName(p_name);
		}
		
		public boolean isObjectListSorted() {
			return false;
		}
		
		/**
		 * The custom load runs once per group, only for groups with an external id. The flag is
		 * set only after onCustomLoad returns, so a load that throws is tried again on the next
		 * call.
		 */
		@Override
		public Object[] getObjectList() {
			
			//important as all the children may not have been loaded
			if (m_parent.getProperty(getID(), pMediaUtil.EXT_MNAME_EXTERNAL_ID) != null && !getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX))
			{
				getMediaLibrary().onCustomLoad(this);
				setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, true);
			}
			
			return super.getObjectList();
		}

		/**
		 * Lookup order is the cascaded value, then the group's raw property in its parent, then
		 * the children's joined names. The last step may trigger a custom load through
		 * getObjectList.
		 */
		public static String getProvider(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaDocumentGroup p_object) 
		{
			//OK: root only, it will cascade for others
			String i_svalue = null; //allow to obtained unwanted attached value (e.g file).  
			Object i_value = p_object.getValue(p_parent.getID()); //take cascading into account
			if (i_value != null && pString.isValid(i_svalue = i_value.toString())) {
				return basename(i_value.toString());
			}
			else if (p_object.m_parent != null && (i_value = basename(p_object.m_parent.getProperty(p_object.getID(), p_parent.getID()))) != null 
						&& pString.isValid(i_svalue = i_value.toString()))
			{
				return i_svalue;
			}
				
			return new pMediaUtil.pProvider_SimpleList_String2().toString(p_parent, p_object.getObjectList());
		}
		
		/**
		 * Returns null for a null group or when "tmp.transaction" holds no pMediaLibrary runnable.
		 * The report methods below then do nothing.
		 */
		public static pRunnable_MediaLibrary getRunnableMediaLibrary(final pMediaDocumentGroup p_doc)
		{
			if (p_doc == null) 
				return null;
			
			final Object i_obj = p_doc.getValue("tmp.transaction");
			if (i_obj instanceof pRunnable_MediaLibrary) {
				return (pRunnable_MediaLibrary) i_obj;
			}
			return null;
		}
		
		public static void reportCreatedObject(final pMediaDocumentGroup p_doc, final pMediaDocumentGroupGroup p_group)
		{
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null)
				i_runnable.reportCreatedObject(p_group);
		}
		
		public static void reportUpdatedObject(final pMediaDocumentGroup p_doc, final pMediaDocumentGroupGroup p_group)
		{
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null)
				i_runnable.reportUpdatedObject(p_group);
		}
		
		public static void reportRemovedObject(final pMediaDocumentGroup p_doc, final pMediaDocumentGroupGroup p_group)
		{
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null)
				i_runnable.reportRemovedObject(p_group);
		}
		
		public Comparator<? super Object> getListComparator()
		{
			return null;
		}
		
		/**
		 * The path comes from the parent's "file" property, and an invalid or absent value gives
		 * null.
		 */
		public File getFile()
		{
			final String i_file = m_parent.getProperty(getID(), "file");
			if (pString.isValid(i_file))
				return new File(i_file);
			return null;
		}
		
		/**
		 * Returns null unless the resolved path exists on disk.
		 */
		public File getResolvedFile()
		{
			File i_file = getFile();
			if (i_file != null)
			{
				i_file = pFileUtil.resolveFile(i_file);
				if (i_file.exists())
				{
					return i_file;
				}
			}
			return null;
		}

		/**
		 * Same construction as pMediaDocumentGroupGroup: with no explicit ID the parent list hands
		 * out the next ID for the key (a deleted ID of the same key is reused), and "content" is
		 * read back into the group while the loading flag is set. The signature is the one
		 * newGroup reflects on: (group list, document list, key, id).
		 */
		public pMediaDocumentGroup(final pMediaDocumentGroupList p_list, final pMediaDocumentList p_docs, final pGroupKey p_key, final String p_id) {
			this(p_list, p_docs, p_key, p_id, true);
		}

		/**
		 * With p_load false the stored "content" is not read here; the subclass calls load() when
		 * it is ready for it.
		 */
		public pMediaDocumentGroup(final pMediaDocumentGroupList p_list, final pMediaDocumentList p_docs, final pGroupKey p_key, final String p_id, final boolean p_load) {
			super(p_id == null ? p_list.getNextIDAsString(p_key) : p_id);

			m_parent = p_list;
			m_docs = p_docs;
			m_key = p_key;
			if (0 >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"))) {
				m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
			}
			if (0 >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated"))) {
				m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));
			}

			if (p_load)
				load();

			for (final CharSequence i_key : pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet()) {
				putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
			}

			// any change reported on the group drops its user rating (rebuilt on the next read)
			addPropertyChangeListener(new pMediaLibrary$pMediaDocumentGroup$19(this));
		}

		/**
		 * Reads the members back from the stored "content": the member IDs, an ID of another list
		 * as "&lt;list id&gt;.&lt;id&gt;" (see addElement).
		 */
		protected void load() {
			setLoading(true);
			final String i_others = m_parent.getProperty(getID(), "content", "");
			if (m_docs != null) {
				ensureCapacity(pStringTokenizer.countTokens(i_others, ','));
				final int[] i_data = pStringTrimTokenizer.nextSubstringData();
				while (pStringTrimTokenizer.nextSubstring(i_others, ',', i_data)) {
					pMediaDocument i_doc = null;
					final int i_dpos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
					if (i_dpos < 1) {
						i_doc = m_docs.get(i_others.substring(i_data[1], i_data[2]));
					} else {
						final pMediaLibrary_ObjectList i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_dpos));
						if (i_list instanceof pMediaDocumentList) {
							i_doc = ((pMediaDocumentList) i_list).get(i_others.substring(i_dpos + 1, i_data[2]));
						}
					}
					if (i_doc != null && !contains(i_doc)) {
						addElement(i_doc);
					}
				}
			}

			setLoading(false);
		}

		/**
		 * The group's documents as a playlist, in the list's order.
		 */
		public pPlaylistFileListDocument toFileListDocument(final Map<String, Object> p_options) {
			final Comparator<? super Object> i_comparator = getListComparator();
			return new pPlaylistFileListDocument(i_comparator != null ? getObjectList(i_comparator) : java.util.Arrays.asList(getObjectList()));
		}

		private void setLoading(final boolean v) {
			setInternalFlag(FLAGS_LOADING_INDEX, v);
		}

		public boolean isLoading() {
			return getInternalFlag(FLAGS_LOADING_INDEX);
		}

		@Override
		public void dispose() {
			if (m_handler_counter != null) {
				m_handler_counter.setContainer(null);
				for (final Object i_obj : super.getObjectList())
					if (i_obj instanceof pMediaDocument)
						m_handler_counter.remove((pMediaDocument) i_obj);
				m_handler_counter = null;
			}
			super.dispose();
		}

		public pGroupKey getGroupKey() {
			return m_key;
		}

		@Override
		public String getName() {
			return m_key.getName();
		}

		public String getAdditionalName() {
			return m_key.getAdditionalName();
		}

		public String getDisplayName() {
			return pMediaLibrary.basename(getName());
		}

		@Override
		public pMediaLibrary getMediaLibrary() {
			return (m_parent != null) ? m_parent.getMediaLibrary() : null;
		}

		@Override
		public Object getParent() {
			return m_parent;
		}

		public pMediaDocumentGroupList getParentList() {
			return m_parent;
		}

		/**
		 * In a list with hierarchy a group named "a\b" sits under the group "a" of the same list,
		 * a group with no '\' in its name under the list's root group; the root, and any group of
		 * a flat list, has no parent group.
		 */
		public pMediaDocumentGroup getParentGroup() {
			if (m_parent == null || !m_parent.supportsHierarchy())
				return null;
			final pMediaDocumentGroup i_root = m_parent.getRootGroup();
			final String i_name = getName();
			if (this == i_root || i_name == null)
				return null;
			if (i_name.indexOf('\\') < 0)
				return i_root;
			return m_parent.get(new pGroupKey(getMediaLibrary(), pMediaLibrary.dirname(i_name), m_key.getAdditionalName()));
		}

		/**
		 * The parent groups from the nearest up to the root.
		 */
		public List<pMediaDocumentGroup> getParents() {
			final ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
			for (pMediaDocumentGroup i_group = getParentGroup(); i_group != null && !i_result.contains(i_group); i_group = i_group.getParentGroup())
				i_result.add(i_group);
			return i_result;
		}

		public pMediaDocumentList getDocs() {
			return m_docs;
		}

		@Override
		public String getType() {
			return "Media Document Group";
		}

		@Override
		public String getListID() {
			return m_parent.getType();
		}

		@Override
		public boolean userCanRemove() {
			return true;
		}

		@Override
		public boolean userCanRename() {
			return false;
		}

		@Override
		public boolean userCanPlay() {
			return true;
		}

		public boolean allowsDuplicates() {
			return false;
		}

		public boolean isPrivate() {
			return pBooleanUtil.convert(getValue("metadata.library.private"), false);
		}

		public String getOwners() {
			return pString.valueOf(getValue("metadata.library.owner"), null);
		}

		public boolean empty() {
			return size() == 0;
		}

		public long getAdded() {
			synchronized (m_data_lock) {
				if (0L >= m_added)
					m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
				return m_added;
			}
		}

		/**
		 * Stored through the parent list under this group's ID; a sorting property also keeps its
		 * comparable form as a value.
		 */
		public void setProperty(final CharSequence p_name, final String p_value) {
			m_parent.setProperty(getID(), p_name, p_value);
			final String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
			if (i_comp_id != null)
				putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
		}

		public String getProperty(final CharSequence p_name) {
			return getProperty(p_name, null);
		}

		public String getProperty(final CharSequence p_name, final String p_default) {
			final String i_result = m_parent.getProperty(getID(), p_name);
			return (i_result != null) ? i_result : p_default;
		}

		/**
		 * Local values win; names not starting with "tmp." fall back to the parent's stored
		 * properties.
		 */
		@Override
		public Object getValue(final CharSequence p_name) {
			final Object i_result = super.getValue(p_name);
			if (i_result == null && m_parent != null && !pSubString.startsWith(p_name, "tmp."))
				return m_parent.getProperty(getID(), p_name);
			return i_result;
		}

		/**
		 * Reports a change of the named value to the group's listeners and the group's update to
		 * its list's listeners (the genre and actor lists file it anew).
		 */
		public void fireUpdate(final String p_name) {
			firePropertyChange(p_name, null, getValue(p_name));
			notityUpdatedInParentList();
		}

		/**
		 * Drops the users' rating kept on the group; it is built again from the members on the
		 * next read.
		 */
		public void clearUserRating() {
			putValue("ratings", null);
		}

		/**
		 * The user's rating of the group: the average of the members' non-zero ratings, 0 when no
		 * member is rated. Kept per user under "ratings" until clearUserRating() drops it.
		 */
		@SuppressWarnings("unchecked")
		public int getUserRating(final String p_user) {
			synchronized (m_data_lock) {
				Object i_ratings = getValue("ratings");
				if (!(i_ratings instanceof HashMap))
					putValue("ratings", i_ratings = new HashMap<String, Integer>());
				Integer i_rating = ((HashMap<String, Integer>) i_ratings).get(p_user);
				if (i_rating == null) {
					int i_sum = 0, i_count = 0;
					for (final Object i_obj : getObjectList()) {
						final int i_value = (i_obj instanceof pMediaDocument) ? ((pMediaDocument) i_obj).getUserRating(p_user) : 0;
						if (i_value > 0) {
							i_sum += i_value;
							i_count++;
						}
					}
					((HashMap<String, Integer>) i_ratings).put(p_user, i_rating = (i_count > 0) ? i_sum / i_count : 0);
				}
				return i_rating;
			}
		}

		/**
		 * The folder of the group: its stored "file", else the common folder of its members' files.
		 */
		public File resolveFolder() {
			final File i_file = getResolvedFile();
			if (i_file != null)
				return i_file.isDirectory() ? i_file : i_file.getParentFile();
			File i_folder = null;
			for (final Object i_obj : getObjectList()) {
				if (!(i_obj instanceof pMediaDocument))
					continue;
				final File i_doc_file = ((pMediaDocument) i_obj).getFile();
				if (i_doc_file == null)
					continue;
				final File i_parent = i_doc_file.getParentFile();
				if (i_folder == null)
					i_folder = i_parent;
				else if (!i_folder.equals(i_parent))
					return null;
			}
			return i_folder;
		}

		/**
		 * The duration of the first member, ZERO when the group is empty.
		 */
		protected pDuration getFirstDuration() {
			if (size() == 0)
				return pDuration.ZERO;
			final pDuration i_duration = firstElement().getMetadata().getDuration();
			return (i_duration != null) ? i_duration : pDuration.ZERO;
		}

		private File getDefaultFile(final String p_type) {
			File i_file = null;
			synchronized (m_data_lock) {
				final String i_vname = "internal.file.default." + p_type;
				final Object i_obj = getValue(i_vname);
				i_file = (i_obj instanceof File) ? (File) i_obj : null;
				if (i_file == null) {
					// Same layout as the group-group files: "<type>/<list id>/<id / 1000>/<id>.jpg".
					final int i_mid = Integer.parseInt(getID(), 10);
					char[] i_value = new char[32];
					final int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, p_type + "/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, "/");
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, "/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					putValue(i_vname, i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultBackdropFile() {
			return getDefaultFile("backdrop");
		}

		@Override
		public File getDefaultImageFile() {
			return getDefaultFile("image");
		}

		@Override
		public File getDefaultPosterFile() {
			return getDefaultFile("poster");
		}

		@Override
		public File getDefaultScreenshotFile() {
			return getDefaultFile("screenshot");
		}

		@Override
		public File getDefaultBannerFile() {
			return getDefaultFile("banner");
		}

		@Override
		public File[] getDefaultImageFiles() {
			return new File[] { getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile() };
		}

		@Override
		public File getDefaultThumbnailFile() {
			return (m_parent != null) ? m_parent.getDefaultThumbnailFile(this) : null;
		}

		/**
		 * artwork/&lt;types&gt;/&lt;name&gt;.jpg then .png, '/' in the name turned into '-'.
		 */
		public static File[] createCustomThumbnailFiles(final pMediaDocumentGroup p_group, final String p_types) {
			return new File[] { new File(p_group.getMediaLibrary().getFolder(), new StringBuilder("artwork/").append(p_types).append('/')
							.append(p_group.getName().replace('/', '-')).append(".jpg").toString()),
							new File(p_group.getMediaLibrary().getFolder(), new StringBuilder("artwork/").append(p_types).append('/')
											.append(p_group.getName().replace('/', '-')).append(".png").toString()) };
		}

		public File[] getCustomThumnailFiles() {
			return null;
		}
	}

    // Document list group
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object,
                                                                                                            pHasHandler_Counters, pHasLastModified, pHasName
    {

		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_NAME;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_DISPLAY_NAME;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_SHORT_NAME;
		public static final pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE;
		public static final pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN;

		static {
			// This class's fallback representation is its display name.
			pStringProviders.getDefaultInstance().addStringProvider(pMediaDocumentGroupGroup.class, new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getDisplayName();
				}
			});
			final pStringProvider<pMediaDocumentGroupGroup> i_provider = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					// Sums the children's counts in a long. Child values that are null,
					// non-numeric or outside int range are skipped. Children "3", "x", null and
					// "4" give "7". An empty group gives "0".
					long i_total = 0;
					for (final Object i_obj : p_object.values()) {
						final String i_value = p_parent.toString(i_obj);
						if (i_value != null) {
							try {
								i_total += Integer.parseInt(i_value, 10);
							} catch (final NumberFormatException i_e) {
								// ignore
							}
						}
					}
					return pString.toString(i_total);
				}
			};
			// All count keys share one summing provider instance.
			for (final String i_key : new String[] { "metadata.book.count", "metadata.episode.count", "metadata.image.count", "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count", "metadata.playlist.count", "metadata.songs.count", "metadata.track.count", "metadata.video.count" }) {
				pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, i_provider);
			}
			pStringProviders.getDefaultInstance("metadata.title", false).addStringProvider(pMediaDocumentGroupGroup.class, new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getDisplayName();
				}
			});
			DEFAULT_PROVIDER_STRING = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					// The value stored on the group itself takes precedence over the property kept
					// in the parent list under this group's ID.
					final Object i_value = p_object.getValue(p_parent.getID());
					if (i_value != null) {
						return i_value.toString();
					}
					return p_object.m_parent.getProperty(p_object.getID(), p_parent.getID());
				}
			};
			DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
					// Falls back to the first child that yields a non-null string. Child order
					// decides which one.
					String i_result = DEFAULT_PROVIDER_STRING.toString(p_provider, p_object);
					if (i_result != null) {
						return i_result;
					} else if (p_object.size() > 0) {
						for (final Object i_obj : p_object.values()) {
							if ((i_result = p_provider.toString(i_obj)) != null) {
								return i_result;
							}
						}
					}
					return null;
				}
			};
			DEFAULT_PROVIDER_STRING_NAME = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getName();
				}
			};
			DEFAULT_PROVIDER_STRING_DISPLAY_NAME = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getDisplayName();
				}
			};
			DEFAULT_PROVIDER_STRING_SHORT_NAME = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(final pMainStringProvider<Object> p_parent, final pMediaDocumentGroupGroup p_object) {
					return basename(p_object.getName());
				}
			};
			DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return getThumbnailFile(p_object);
				}
			};
			DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					// Same fallback order as the string variant: own thumbnail, then the first
					// child with a non-null object.
					Object i_img = getThumbnailFile(p_object);
					if (i_img != null) {
						return i_img;
					} else if (p_object.size() > 0) {
						for (final Object i_obj : p_object.values()) {
							if ((i_img = p_parent.toObject(i_obj)) != null) {
								return i_img;
							}
						}
					}
					return null;
				}
			};
			// Despite the name, this is true if the group's own value or any single child converts
			// to true. An empty group is "false".
			DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
					if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
						return "true";
					} else if (p_object.size() > 0) {
						for (final Object i_obj : p_object.values()) {
							if (pBooleanUtil.convert(p_provider.toString(i_obj))) {
								return "true";
							}
						}
					} else {
						return "false";
					}
					return "false";
				}
			};
			// An own true value wins outright. Otherwise every child must convert to true. An
			// empty group gives "false", not true. '&=' does not short-circuit, so every child is
			// evaluated.
			DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
					if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
						return "true";
					} else if (p_object.size() > 0) {
						boolean i_result = true;
						for (final Object i_obj : p_object.values()) {
							i_result &= pBooleanUtil.convert(p_provider.toString(i_obj));
						}
						if (i_result) {
							return "true";
						} else {
							return "false";
						}
					} else {
						return "false";
					}
				}
			};

			pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING_NAME);

			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				final String i_key = i_type.getID();
				switch (i_type) {
				case ADULT:
					pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
					break;
				case ADVISORY:
				case TRACKS:
					// Non-empty child values are joined with ';' and one ';' is put in front.
					// Children "A", "", "B" give ";A;B". A group with no valid child value gives
					// null.
					pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, new pProvider_String<pMediaDocumentGroupGroup>(i_type) {
						@SuppressWarnings("unchecked")
						@Override
						public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
							final StringBuilder i_result = new StringBuilder();
							for (final Object i_obj : p_object.getObjectList()) {
								final String i_tvrating = p_parent.toString(i_obj);
								if (pString.isValid(i_tvrating)) {
									if (i_result.length() > 0) {
										i_result.append(';');
									}
									i_result.append(i_tvrating);
								}
							}
							if (i_result.length() > 0) {
								i_result.insert(0, ';');
								return i_result.toString();
							}
							return null;
						}
					});
					// the default registration below applies as well
				default: {
					if (i_type.getValueClass().equals(String.class)) {
						pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
						if (!i_type.getLibraryName().equals(i_key)) {
							pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
						}
					} else {
						final pObjectProvider<pMediaDocumentGroupGroup> i_provider_dates = new pObjectProvider<pMediaDocumentGroupGroup>() {
							@SuppressWarnings("unchecked")
							@Override
							public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
								// One provider instance serves every non-String type. Only
								// "metadata.added" and "metadata.updated" give a value. Any other
								// key gives null.
								if (p_parent.getID().equals("metadata.added")) {
									return p_object.getAdded();
								} else if (p_parent.getID().equals("metadata.updated")) {
									return new Date(p_object.lastModified());
								}
								return null;
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, i_provider_dates);
					}
					break;
				}
				case PRODUCERS: {
					pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, new pProvider_String<pMediaDocumentGroupGroup>(i_type) {
						@SuppressWarnings("unchecked")
						@Override
						public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
							String i_svalue = null;
							Object i_value = p_object.getValue(p_parent.getID());
							// Own value first, reduced to its basename. Then the basename of the
							// parent list's stored property. Only then the children.
							if (i_value != null && pString.isValid(i_svalue = i_value.toString())) {
								return basename(i_value.toString());
							} else if (p_object.m_parent != null && (i_value = basename(p_object.m_parent.getProperty(p_object.getID(), p_parent.getID()))) != null && pString.isValid(i_svalue = i_value.toString())) {
								return i_svalue;
							}
							// Child values are trimmed before the duplicate check, so " a" and "a"
							// count once. Insertion order is kept and the result is joined with
							// '|'.
							final ArrayList<String> i_presult = new ArrayList<String>();
							for (final Object i_obj : p_object.values()) {
								String i_cvalue = p_parent.toString(i_obj);
								if (pString.isValid(i_cvalue)) {
									i_cvalue = i_cvalue.trim();
									if (!i_presult.contains(i_cvalue)) {
										i_presult.add(i_cvalue);
									}
								}
							}
							return pStringList.toString(i_presult, "|", true);
						}
					});
					break;
				}
				}
			}

			// Names without a metadata type get the plain per-group/parent-property lookup.
			for (final String i_name : pMediaUtil.MNAME_NOTYPE) {
				pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
			}

			pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_THUMBNAIL_FILE);
			pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getImages();
				}
			});

		}

		/**
		 * Indices are reserved once per class, so every instance uses the same two flag slots.
		 */
		private static final int FLAGS_LOADING_INDEX;
		private static final int FLAGS_CUSTOM_LOADED_INDEX;
		static {
			FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
			FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
		}

		private String m_key;
		protected pMediaDocumentGroupGroupList m_parent;
		private pMediaDocumentGroupList m_docs;
		private Object m_data_lock = new Object();
		private long m_added = -1;

		private pHandler_ObjectImages m_handler_images;
		private pHandler_Counters m_handler_counter = new pHandler_Counters(this);

		private void setLoading(final boolean v) {
			setInternalFlag(FLAGS_LOADING_INDEX, v);
		}

		private boolean customLoaded() {
			return getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX);
		}

		private void setCustomLoaded(final boolean v) {
			setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, v);
		}

		private pSimpleList getImages() {

			// The image handler is created on first use and bound to "metadata.image.uris".
			if (m_handler_images == null) {
				m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
			}
			return m_handler_images.getImages();
		}

		public pMediaDocumentGroupGroup(final pMediaDocumentGroupGroupList p_list, final pMediaDocumentGroupList p_docs, final String p_key, final String p_id) {
			// With no explicit ID, the parent list hands out the next ID for this key.
			super(p_id == null ? pString.toString(p_list.getNextID(p_key)) : p_id);

			// The loading flag stays set only while members are parsed from "content". It is
			// cleared afterwards.
			setLoading(true);

			putValue("thumbnail.uri.resolve", "true");
			m_parent = p_list;
			m_docs = p_docs;
			m_key = p_key;
			// A missing or non-positive stored date is replaced by the parent list's lastModified,
			// so added and updated are always set after construction.
			if (0 >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"))) {
				m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
			}
			if (0 >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated"))) {
				m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));
			}

			// "content" is a comma-separated list of member references. A token with no ':' or '.'
			// is looked up by ID in m_docs. Otherwise it is split at the first ':' or, if there is
			// none, at the last '.'. The prefix names a list in the library's m_data_lists and the
			// suffix is the ID in it. So "movies:42" gives list "movies", ID "42", and "a.b.7"
			// gives list "a.b", ID "7".
			final String i_others = m_parent.getProperty(getID(), "content", "");
			// Pre-sizes for the number of comma tokens. Tokens that do not resolve leave the spare
			// capacity unused.
			ensureCapacity(pStringTokenizer.countTokens(i_others, ','));
			final int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(i_others, ',', i_data)) {
				pMediaDocumentGroup i_doc = null;
				int i_cpos = pStringUtil.indexOf(i_others, i_data[1], i_data[2], ":");
				int i_dpos = pStringUtil.indexOf(i_others, i_data[1], i_data[2], ".");
				if (i_cpos < 1 && i_dpos < 1) {
					i_doc = m_docs.getByID(i_others.substring(i_data[1], i_data[2]));
				} else {
					if (i_cpos < 0) {
						i_cpos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
					}
					final pMediaLibrary_ObjectList i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_cpos));
					if (i_list instanceof pMediaDocumentGroupList) {
						i_doc = ((pMediaDocumentGroupList) i_list).getByID(i_others.substring(i_cpos + 1, i_data[2]));
					}
				}
				// Unresolved references, lists that are not pMediaDocumentGroupList, and repeated
				// members are dropped silently, so each member appears at most once.
				if (i_doc != null && !contains(i_doc)) {
					addElement(i_doc);
				}
			}

			setLoading(false);

			// Prepare Sortable Strings.
			for (final CharSequence i_key : pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet()) {
				putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
			}

		}

		public pSwingObject getMetaData() {
			// Created lazily on first request and reused afterwards.
			if (m_data_metadata == null) {
				m_data_metadata = new pSimpleSwingObject();
			}
			return m_data_metadata;
		}

        /**
         * The counter is detached from this container before the groups are removed from it.
         * getObjectList may trigger the first custom load here. After dispose, getHandlerCounters
         * returns null, so addElement and removeElement can no longer be used. A second call skips
         * the counter block.
         */
        public void dispose()
        {
            if (m_handler_counter != null)
            {
                m_handler_counter.setContainer(null);
                for (Object i_obj : getObjectList())
                    if (i_obj instanceof pMediaDocumentGroup)
                        m_handler_counter.remove((pMediaDocumentGroup) i_obj);

                m_handler_counter = null;
            }
            super.dispose();
        }

        public boolean isPrivate()
        {
            // An absent or unconvertible property counts as not private.
            return pBooleanUtil.convert(getValue("metadata.library.private"), false);
        }

        public String getOwners()
        {
            // Null when no owner is stored.
            return pString.valueOf(getValue("metadata.library.owner"), null);
        }

        public boolean allowsDuplicates()
        {
            return false;
        }

        public Comparator<Object> getListComparator()
        {
            return null;
        }

        public Object[] getActions()
        {
            return null;
        }

        public pMediaDocumentGroupList getChildrenGroup()
        {
            return m_docs;
        }

        public pMediaLibrary getMediaLibrary()
        {
            // Null while the group is not attached. The default image file methods dereference the
            // library and need it attached.
            return (m_parent != null) ? m_parent.getMediaLibrary() : null;
        }

        public boolean userCanRemove()
        {
            return true;
        }

        public boolean userCanRename()
        {
            return false;
        }

        public boolean userCanPlay()
        {
            return true;
        }

        public String getName()
        {
            return m_key;
        }

        public String getDisplayName()
        {
            return pMediaLibrary.basename(getName());
        }

        /**
         * Lazily read from the parent's "metadata.added" property. Both the initial -1 and a
         * stored 0 count as unset, so a non-positive result is looked up again on every call.
         * Requires a parent.
         */
        public long getAdded()
        {
            synchronized (m_data_lock)
            {
                if (0L >= m_added)
                    m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
                return m_added;
            }
        }

        /**
         * Persists through the parent under this group's ID. Names listed in
         * COMPARABLE_STRING_IDS_MAP also keep a comparable copy as a local value, so sorting reads
         * that copy instead of the raw string.
         */
        public void setProperty(CharSequence p_name, String p_value)
        {
            m_parent.setProperty(getID(), p_name, p_value);
            // keep the comparable form of sorting properties as a value
            final String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null)
                putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
        }

        public String getProperty(CharSequence p_name)
        {
            return getProperty(p_name, null);
        }

        public String getProperty(CharSequence p_name, String p_default)
        {
            String i_result = m_parent.getProperty(getID(), p_name);
            return (i_result != null) ? i_result : p_default;
        }

        /**
         * Local values win. Names starting with "tmp." are local only, and every other name falls
         * back to the parent's stored properties, returning null when both are absent.
         */
        public Object getValue(CharSequence p_name)
        {
            Object i_result = super.getValue(p_name);
            if ((i_result == null) && !pSubString.startsWith(p_name, "tmp."))
                return m_parent.getProperty(getID(), p_name);
            else
                return i_result;
        }

        public String getType()
        {
            return "Media Document Group";
        }

        /**
         * The parent's type serves as the list ID and as the folder level in the default image
         * paths.
         */
        public String getListID()
        {
            return m_parent.getType();
        }

        public File getDefaultBackdropFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // The cached path is built only once per object and then stored under
                    // "internal.file.default.backdrop". Because that name has no "tmp." prefix, a
                    // miss falls through to the parent's string properties, and the instanceof
                    // File check discards such a string. The ID must be decimal or parseInt
                    // throws. IDs are bucketed by thousands: ID "12345" gives "backdrop/<list
                    // id>/12/12345.jpg" under the library folder, and IDs 0 to 999 land in bucket
                    // "0".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    // append may return a larger array when the 32 chars fill up, so the result is
                    // always reassigned.
                    i_value = pStringBuilderUtil.append(i_value, i_count, "backdrop/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.backdrop",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultImageFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.image");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "image/", for example "image/<list
                    // id>/12/12345.jpg".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "image/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(),
                                                                                               pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultPosterFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "poster/".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "poster/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.poster",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultScreenshotFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "screenshot/".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "screenshot/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.screenshot",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultBannerFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "banner/".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "banner/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.banner",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File[] getDefaultImageFiles()
        {
            // Fixed order: backdrop, image, poster, screenshot, banner. Each call fills the
            // per-type cache if it is empty.
            return new File[] { getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile() };
        }

        /**
         * '/' in the group name becomes '-' so the name stays a single path component. The jpg
         * candidate comes before the png: name "A/B" with types "poster" gives
         * artwork/poster/A-B.jpg, then the same with .png.
         */
        public static File[] createCustomThumbnailFiles(pMediaLibrary.pMediaDocumentGroupGroup p_ggroup, String p_types)
        {
            return new File[] { new File(p_ggroup.getMediaLibrary().getFolder(), new StringBuilder("artwork/").append(p_types).append('/')
                            .append(p_ggroup.getName().replace('/', '-')).append(".jpg").toString()),
                            new File(p_ggroup.getMediaLibrary().getFolder(), new StringBuilder("artwork/").append(p_types).append('/')
                                            .append(p_ggroup.getName().replace('/', '-')).append(".png").toString()) };
        }

        public File[] getCustomThumnailFiles()
        {
            return null;
        }

        public File getDefaultThumbnailFile()
        {
            return (m_parent != null) ? m_parent.getDefaultThumbnailFile(this) : null;
        }

        public Object getParent()
        {
            return m_parent;
        }

        public boolean empty()
        {
            if (size() == 0)
                return true;
            else
                return false;
        }

        /**
         * Case-insensitive ordering by name. A null name throws.
         */
        public int compareTo(pMediaLibrary.pMediaDocumentGroupGroup p_object)
        {
            return getName().compareToIgnoreCase((p_object).getName());
        }

        public pHandler_Counters getHandlerCounters()
        {
            return m_handler_counter;
        }

        public boolean isLoading()
        {
            return getInternalFlag(FLAGS_LOADING_INDEX);
        }

        /**
         * The loading flag is read before the element is added. While loading, the group is only
         * added and counted, and the persisted "content" list and the parent notification are
         * skipped.
         */
        public void addElement(pMediaDocumentGroup p_group)
        {
            final boolean i_loading = isLoading();
            pMediaDocumentGroup.reportUpdatedObject(p_group, this);
            super.addElement(p_group, i_loading);
            getHandlerCounters().add(p_group, !i_loading);
            if (i_loading)
                return;

            // A group from another list is stored qualified by its list ID, for example "<list
            // id>.42", so that equal IDs from different lists stay distinct.
            String i_id = p_group.getID();
            if (!p_group.getListID().equals(m_docs.getType()))
                i_id = new StringBuilder().append(p_group.getListID()).append('.').append(p_group.getID()).toString();
            String i_content = m_parent.getProperty(getID(), "content", "");
            // Removing any earlier entry before appending keeps "content" free of duplicates and
            // moves a re-added ID to the end: "3,7,9" plus 7 gives "3,9,7".
            StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',');
            if (i_ncontent.length() > 0)
                i_ncontent.append(',');
            i_ncontent.append(i_id);
            m_parent.setProperty(getID(), "content", i_ncontent.toString());

            notityUpdatedInParentList();
        }

        public void notityUpdatedInParentList()
        {
            m_parent.getMedias().updated(this);
        }

        /**
         * Counters, "content" and the parent notification are touched only when the group was
         * actually in the list.
         */
        public boolean removeElement(pMediaDocumentGroup p_doc)
        {
            boolean i_result = super.removeElement(p_doc);
            if (i_result)
            {
                pMediaDocumentGroup.reportUpdatedObject(p_doc, this);
                getHandlerCounters().remove(p_doc);

                String i_id = p_doc.getID();
                if (!p_doc.getListID().equals(m_docs.getType()))
                    i_id = new StringBuilder().append(p_doc.getListID()).append('.').append(p_doc.getID()).toString();
                String i_content = m_parent.getProperty(getID(), "content", "");
                StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false);
                m_parent.setProperty(getID(), "content", i_ncontent.toString());

                m_parent.m_medias.updated(this);
            }
            return i_result;
        }

        /**
         * Stores the new lastModified value as the persisted "updated" property when attached.
         */
        public void updated()
        {
            super.updated();
            if (m_parent != null)
                m_parent.setProperty(getID(), "updated", pString.toString(lastModified()));
        }

        public pBaseSimpleList getChildren()
        {
            return null;
        }

        public boolean isChildren(pMediaLibrary.pMediaDocumentGroupGroup p_group)
        {
            return false;
        }

        public void setName(String p_name)
        {
            m_key = p_name;
        }

        /**
         * The flag is set after onCustomLoad returns, and also when there is no library, so custom
         * content is never loaded again later.
         */
        public Object[] getObjectList()
        {
            // let the library load custom content once, on first access
            if (!customLoaded())
            {
                pMediaLibrary i_lib = getMediaLibrary();
                if (i_lib != null)
                    i_lib.onCustomLoad(this);
                setCustomLoaded(true);
            }
            return super.getObjectList();
        }

    }

	public static class pMediaDocumentGroupGroupList extends pMediaLibrary_ObjectList {
		protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> m_medias;
		private pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup> m_medias_index;

		/**
		 * Lazily created key index of group groups, optionally ignoring case.
		 */
		private static class pIndex implements pObject.pCanDispose {
			private HashMap<String, pMediaDocumentGroupGroup> m_medias_index;
			private int m_capacity;
			private boolean m_case_sensitive = true;

			public pIndex(int p_capacity, boolean p_case_sensitive) {
				m_capacity = p_capacity;
				m_case_sensitive = p_case_sensitive;
			}

			public boolean caseSensitive() {
				return m_case_sensitive;
			}

			public pMediaDocumentGroupGroup get(String p_key) {
				// When not case-sensitive, keys are lowercased on both put and get, so the two
				// must match. Lookups before the first put return null.
				return m_medias_index != null ? m_medias_index.get(caseSensitive() ? p_key : p_key.toLowerCase()) : null;
			}

			public pMediaDocumentGroupGroup put(String p_key, pMediaDocumentGroupGroup p_groupgroup) {
				if (m_medias_index == null) {
					// The map is created on the first put with the capacity given to the
					// constructor.
					m_medias_index = new HashMap<String, pMediaDocumentGroupGroup>(m_capacity);
				}
				return m_medias_index.put(caseSensitive() ? p_key : p_key.toLowerCase(), p_groupgroup);
			}

			public void remove(String p_key) {
				if (m_medias_index != null) {
					m_medias_index.remove(caseSensitive() ? p_key : p_key.toLowerCase());
				}
			}

			@Override
			public void dispose() {
				if (m_medias_index != null) {
					m_medias_index.clear();
				}
			}

			public Set<String> keySet() {
				// Before any put, this returns the shared empty set.
				return m_medias_index != null ? m_medias_index.keySet() : pString.STRINGS_EMPTY_SET;
			}
		}

		/**
		 * Groups removed from this list, kept by key so that they can be
		 * reused.
		 */
		private HashMap<String, pMediaDocumentGroupGroup> m_data_recycled = new HashMap<String, pMediaDocumentGroupGroup>();
		private int i_medias_max_index = 0;
		protected pMediaDocumentGroupList m_docs;
		private boolean m_flag_hierarchy = false;
		private Class<? extends pMediaDocumentGroupGroup> m_group_class;
		private Constructor<?> m_constructor;

		public pMediaDocumentGroupGroupList(String p_type, pMediaDocumentGroupList p_docs, Class<? extends pMediaDocumentGroupGroup> p_class, boolean p_load) {
			super(p_type, p_docs.getMediaLibrary());
			setGroupGroupClass(p_class);
			m_docs = p_docs;
			if (p_load) {
				load();
			}
		}

		public boolean caseSensitive() {
			return true;
		}

		@Override
		public void dispose() {
			// Both live and recycled groups are disposed. The document list reference is dropped
			// before the superclass disposes.
			if (m_medias != null) {
				for (Object i_obj : m_medias.values()) {
					if (i_obj instanceof pMediaDocumentGroupGroup) {
						((pMediaDocumentGroupGroup) i_obj).dispose();
					}
				}
				m_medias.clear();
			}
			if (m_medias_index != null) {
				m_medias_index.clear();
			}
			if (m_data_recycled != null) {
				for (pMediaDocumentGroupGroup i_obj : m_data_recycled.values()) {
					i_obj.dispose();
				}
				m_data_recycled.clear();
			}
			m_docs = null;
			super.dispose();
		}

		@Override
		public Comparator<Object> getListComparator() {
			return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
		}

		public int size() {
			// Valid only after load() has built m_medias.
			return m_medias.size();
		}

		public Class<? extends pMediaDocumentGroupGroup> getGroupGroupClass() {
			return m_group_class;
		}

		public void setGroupGroupClass(Class<? extends pMediaDocumentGroupGroup> p_class) {
			m_group_class = p_class;
		}

		public boolean supportsHierarchy() {
			return m_flag_hierarchy;
		}

		/**
		 * Set to {@code true} to support hierarchy.
		 * 
		 * @param p_set
		 */
		public void setHierarchy(boolean p_set) {
			m_flag_hierarchy = p_set;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public pSimpleList getList() {
			return m_medias;
		}

		public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> getMedias() {
			return m_medias;
		}

		@Override
		public pMediaDocumentGroupGroup getRootGroupGroup() {
			// The root group group is found by the key "(Root)".
			return get("(Root)");
		}

		public pMediaDocumentGroupList getDocs() {
			return m_docs;
		}

		public boolean empty() {
			if (m_medias.size() == 0) {
				return true;
			}
			return false;
		}

		public int getNextID(String p_key) {
			// first check if a group group with the same name was deleted...
			for (String i_id : getDeletedIds()) {
				String i_name = getProperty(i_id, "name");
				if (i_name != null && pBooleanUtil.convert(getProperty(i_id, "deledted"))) {
					if (p_key.regionMatches(0, i_name, 1, p_key.length()))
						return Integer.parseInt(i_id, 10);
				}
			}
			// A new id takes the current counter, and the counter is saved at once so that a later
			// load() scans it. For example, a maximum of 5 returns id 5 and stores "6".
			int i_aid = i_medias_max_index;
			i_medias_max_index++;
			setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(i_medias_max_index));
			// Clears any user thumbnail left over from an earlier use of this id.
			setUserThumbnailFile(null, pString.toString(i_aid), null);
			return i_aid;
		}

		public pMediaDocumentGroupGroup getByID(String p_id) {
			return m_medias.get(p_id);
		}

		public pMediaDocumentGroupGroup get(String p_key) {
			// Exact key lookup; case handling follows caseSensitive() at load time.
			return m_medias_index.get(p_key);
		}

		public pMediaDocumentGroupGroup getRecycled(String p_key) {
			return getRecycled(p_key, null);
		}

		/**
		 * Restores the group with the given key, either from the index or from
		 * the recycled groups.
		 * 
		 * @param p_key
		 * @param p_folder
		 *            Optional folder searched for artwork.
		 * @return
		 */
		public pMediaDocumentGroupGroup getRecycled(String p_key, File p_folder) {
			// A key that is still indexed belongs to a live group. Here it is only marked as not
			// deleted and put back under its id.
			pMediaDocumentGroupGroup i_result = m_medias_index.get(p_key);
			if (i_result != null) {
				setProperty(i_result.getID(), "deleted", "false");
				m_medias.put(i_result.getID(), i_result);
				return i_result;
			}
			i_result = m_data_recycled.get(p_key);
			if (i_result != null) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key, "...");
				// Removed from the recycled map before add() so the group is never held as both
				// recycled and live.
				m_data_recycled.remove(p_key);
				// Passing true keeps the original "metadata.added" time.
				add(i_result, p_folder, true);

				// findMetadata if not updated yet...
				if (getProperty(i_result.getID(), "metadata.asyncupdated") == null) {
					getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true);
				}
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key, "... Done.");
				return i_result;
			}
			return null;
		}

		public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, boolean p_recycled) {
			return add(p_group, null, p_recycled);
		}

		public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, File p_folder, boolean p_recycled) {
			// Adding a group that is already listed returns it unchanged, so add() can be called
			// repeatedly.
			if (m_medias.containsValue(p_group))
				return p_group;

			String p_id = p_group.getID();
			String i_oname = getProperty(p_id, "name");
			// An id with no stored name, or one marked deleted, may carry stale metadata,
			// thumbnail and type properties from an earlier group. These are cleared before the
			// new group uses them.
			if (i_oname == null || pBooleanUtil.convert(getProperty(p_id, "deleted"))) {
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
					String i_key = i_type.getID();
					setProperty(p_id, i_key, null);
				}
				for (String i_name : pMediaUtil.MNAME_NOTYPE) {
					setProperty(p_id, i_name, null);
				}
				for (String i_name : pObjectDocument.MNAMES_THUMBNAIL) {
					setProperty(p_id, i_name, null);
				}
				setProperty(p_id, "deleted", "false");
			}
			pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(p_group);

			setDefaultThumbnailFile(p_group, null);
			if (p_folder != null) {
				Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
				if (i_obj instanceof File) {
					// Artwork failures are only printed. The group is still added without art.
					try {
						storeArtFile(p_group, (File) i_obj);
					} catch (pIOException e) {
						e.printStackTrace();
					} catch (pFileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The group is entered into both maps before any parent is created, so the recursive
			// add below finds it.
			m_medias.put(p_group.getID(), p_group);
			m_medias_index.put(p_group.m_key, p_group);
			setProperty(p_group.getID(), "name", p_group.getName());
			if (!p_recycled)
				setProperty(p_group.getID(), "metadata.added", pString.toString(System.currentTimeMillis()));
			removeDeletedId(p_group.getID());
			// With hierarchy on, a name containing a backslash needs its parent, named by
			// pMediaLibrary.dirname. The parent is created if missing, and the recursive add
			// repeats this for each ancestor name that still has a backslash.
			if (supportsHierarchy()) {
				String i_name = p_group.getName();
				int i_index = i_name.indexOf('\\');
				if (i_index >= 0) {
					i_name = pMediaLibrary.dirname(i_name);
					pMediaDocumentGroupGroup i_ggroup = m_medias_index.get(i_name);
					if (i_ggroup == null) {
						add(newGroupGroup(i_name, null), false);
					}
				}
			}
			return p_group;
		}

		/**
		 * Copies the given artwork to the group's default thumbnail file and
		 * stores a backup copy of it.
		 * 
		 * @param p_group
		 * @param i_art
		 */
		protected void storeArtFile(pMediaDocumentGroupGroup p_group, File i_art) throws pIOException, pFileNotFoundException, IOException {
			// Does nothing when the group has no default thumbnail file.
			File i_artf = getDefaultThumbnailFile(p_group.getID());
			if (i_artf != null) {
				pUnix.createFileFolder(i_artf);
				pUnix.copyFile(i_art, i_artf);
				i_artf.setLastModified(System.currentTimeMillis());
				// store backup!
				try {
					if (pUnix.testFileExists(i_artf)) {
						pUnix.copyFile(i_artf, getMediaLibrary().getBackupFile(i_artf));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Removes the given group...
		 * 
		 * @param p_runnable
		 *            Optional runnable that is told about the removed group.
		 * @param p_group
		 * @return
		 */
		public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group) {
			if (!m_medias.containsValue(p_group))
				return null;
			// The runnable is told before the group leaves the list.
			if (p_runnable != null) {
				p_runnable.reportRemovedObject(p_group);
			}
			pMediaDocumentGroupGroup i_groupgroup = m_medias.remove(p_group.getID());
			if (i_groupgroup != null) {
				getMediaLibrary().m_handler_findMetadata.remove(i_groupgroup);
				// The group moves from the key index to the recycled map under the same key, so
				// getRecycled(key) can restore it.
				m_medias_index.remove(i_groupgroup.m_key);
				m_data_recycled.put(i_groupgroup.m_key, i_groupgroup);
				setProperty(i_groupgroup.getID(), "deleted", "true");
				addDeletedId(i_groupgroup.getID());

				// The artwork property, the default thumbnail and the image files are all dropped.
				// A restored group gets its art again from add().
				setProperty(i_groupgroup.getID(), "metadata.artwork", null);
				setDefaultThumbnailFile(i_groupgroup, null);
				for (File i_afile : i_groupgroup.getDefaultImageFiles()) {
					getMediaLibrary().delete(i_afile, false, false);
				}
				updated();
				return i_groupgroup;
			}
			return i_groupgroup;
		}

		/**
		 * Renames the given group...
		 * 
		 * @param p_group
		 * @param p_name
		 * @throws Exception
		 */
		public pMediaDocumentGroupGroup rename(pMediaDocumentGroupGroup p_group, String p_name) throws Exception {
			// Throws before anything changes if the group refuses renaming.
			if (!p_group.userCanRename())
				throw new Exception("This " + p_group.getHandlerCounters().getType() + " cannot be renamed");
			// The index entry is removed under the old key before setName, since m_key can change
			// with the name. It is re-added afterwards under the new key.
			m_medias_index.remove(p_group.m_key);
			p_group.setName(p_name);
			m_medias_index.put(p_group.m_key, p_group);
			setProperty(p_group.getID(), "name", p_name);
			m_medias.updated(p_group);
			return p_group;
		}

		protected void load() {
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library...");
			boolean i_case_sensitive = caseSensitive();
			i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null));

			m_medias = new pMediaDocumentGroupGroupListSimpleList(this, i_medias_max_index);
			// The cast goes through Object because the case-insensitive map type cannot be
			// assigned directly. The choice of map is fixed at load time by caseSensitive().
			m_medias_index = !i_case_sensitive ? (pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup>) (Object) new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<pMediaDocumentGroupGroup>() : new pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup>();
			pMediaDocumentGroupGroup i_ggroup;
			// Ids are the decimal strings "0" up to the stored maximum minus one. Ids with no
			// "name" property are skipped, and ids marked deleted are only recorded as deleted.
			for (int i = 0; i < i_medias_max_index; i++) {
				String i_id = pString.toString(i);
				String i_name = getProperty(i_id, "name");
				if (i_name != null) {
					if (pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
						addDeletedId(i_id);
					} else {
						String i_key = i_name;
						pMediaDocumentGroupGroup i_doc = newGroupGroup(i_key, pString.toString(i));
						// case-insensitive duplicates are merged into the group already loaded
						if (!i_case_sensitive && (i_ggroup = m_medias_index.get(i_key)) != null) {
							for (Object i_obj : i_doc.getObjectList()) {
								if (i_obj instanceof pMediaDocumentGroup && !i_ggroup.contains((pMediaDocumentGroup) i_obj)) {
									i_ggroup.addElement((pMediaDocumentGroup) i_obj);
								}
							}
							i_doc.dispose();
						} else {
							m_medias.put(i_doc.getID(), i_doc);
							m_medias_index.put(i_key, i_doc);
						}
					}
				}
			}
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library... Done.");
		}

		protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id) {
			if (getGroupGroupClass() != null) {
				try {
					// The constructor is looked up once and cached. The group class must accept
					// (list, docs, key, id).
					if (m_constructor == null)
						m_constructor = pReflect.getConstructor(getGroupGroupClass(), new Class<?>[] { pMediaDocumentGroupGroupList.class, pMediaDocumentGroupList.class, String.class, String.class });
					return (pMediaDocumentGroupGroup) m_constructor.newInstance(this, m_docs, p_key, p_id);
				} catch (Throwable e) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibrary", "Failed to create group: ", p_key, e);
				}
			}
			return new pMediaDocumentGroupGroup(this, m_docs, p_key, p_id);

		}

		public List<String> search(pString.pTextMatch p_text, pString.pTextMatch p_compare, List<String> i_result, List<pString.pTextMatch.pMatch> p_matches) {
			// A caller-supplied list is cleared and reused.
			if (i_result == null) {
				i_result = new ArrayList<String>();
			} else {
				i_result.clear();
			}
			List<pString.pTextMatch.pMatch> i_matches;
			for (String i_id : pMediaLibraryConstants.MNAME_SEARCH) {
				i_matches = search(m_medias_storage, i_id, p_text);
				if (i_matches != null) {
					for (int j = 0, i_len = i_matches.size(); j < i_len; j++) {
						pString.pTextMatch.pMatch i_match = i_matches.get(j);
						String i_skey = Objects.toString(i_match.getUserObject(), null);
						// A key matched by several search fields is listed once, in the order it
						// was first found.
						if (!i_result.contains(i_skey)) {
							i_result.add(i_skey);
						}
					}
				}
			}
			return i_result;
		}
	}

  public static class pMediaDocumentGroupGroupList_Genres extends pMediaDocumentGroupGroupList {
    pMediaUtil.METADATA_TYPE          m_metadata_type;
    private ArrayList<pFilter>        m_filters_parent_event;
    boolean                           m_flag_async_enabled = false;

    pSimpleListListener               m_listener_groups_list  =
      new pMediaLibrary$pMediaDocumentGroupGroupList_Genres$1(this);

    private PropertyChangeListener    m_listener_groups_properties =
      new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent p_evt) {
          // While async mode is on, property events are ignored entirely.
          if (isAsyncEnabled())
              return;
          String i_prop = p_evt.getPropertyName();
          if (m_metadata_type.getUpdateID().equals(i_prop)) {
            m_listener_groups_list.updated(m_docs.getList(), m_docs);
          } else
          if (("updated." + m_metadata_type.getAsyncID()).equals(i_prop)) {
            m_listener_groups_list.added(m_docs.getList(), p_evt.getNewValue());
          }
        }
      };

    public pMediaDocumentGroupGroupList_Genres(String p_type, pMediaDocumentGroupList p_docs, pMediaUtil.METADATA_TYPE p_metadata_type, Class<? extends pMediaDocumentGroupGroup> p_group_class, boolean p_load) {
      super(p_type, p_docs, p_group_class, false);
      m_metadata_type = p_metadata_type;
      // super is given false and loading happens here, after m_metadata_type is set, because this
      // class's newGroupGroup reads that field.
      load();

      boolean i_changed = false;

      if (p_docs.size() > 0) {
        for (Object i_doc : p_docs.getList().getObjectList()) {
          // Rescan the documents that have no value for this metadata yet
          if (!pString.isValid(((pStringProviders.pMainStringProvider)m_metadata_type.getProvider()).toString(i_doc))) {
            if (pStaticTraceImpl.isDebugEnabled()) {
              pStaticTraceImpl.debug("MediaLibrary", "Rescaning ", i_doc.toString(), " for ", toString());
            }
            m_listener_groups_list.added(p_docs.getList(), i_doc);
            i_changed = true;
          }
        }
      }

      for (Object i_group : getList().getObjectList()) {
        if (i_group instanceof pMovies_Actor) continue;
        if (!(i_group instanceof pMediaDocumentGroupGroup)) continue;
        if (((pMediaDocumentGroupGroup)i_group).empty()) {
          remove(null, (pMediaDocumentGroupGroup)i_group);
          i_changed = true;
        }
      }

      if (i_changed)
        save();

      // Listeners are attached only after the initial rescan. The rescan calls the listener
      // directly, so attaching earlier would handle the same documents twice.
      p_docs.getList().addSimpleListListener(m_listener_groups_list);
      getMediaLibrary().addPropertyChangeListener(p_metadata_type.getUpdateID(), m_listener_groups_properties);
      getMediaLibrary().addPropertyChangeListener("updated." + p_metadata_type.getAsyncID(), m_listener_groups_properties);
    }

    @Override
	public void dispose() {
      getMediaLibrary().removePropertyChangeListener(m_metadata_type.getUpdateID(), m_listener_groups_properties);
      getMediaLibrary().removePropertyChangeListener("updated." + m_metadata_type.getAsyncID(), m_listener_groups_properties);
      super.dispose();
    }

    protected boolean isAsyncEnabled() {
      return m_flag_async_enabled;
    }

    protected void setAsyncEnabled(boolean p_set) {
      m_flag_async_enabled = p_set;
    }

    public void addParentEventFilter(pFilter p_filter) {
      if (p_filter == null) return;
      if (m_filters_parent_event == null)
        m_filters_parent_event = new ArrayList<pFilter>(1);

      // A duplicate filter is ignored. A new filter is applied at once, pruning existing member
      // groups it rejects.
      if (m_filters_parent_event.contains(p_filter))
        return;

      m_filters_parent_event.add(p_filter);

      // Rejected groups are collected first and removed afterwards, so values() is not changed
      // while it is being iterated.
      ArrayList<pMediaDocumentGroup> i_toremove = null;
      for (Object i_object : getList().getObjectList()) {
        if (i_object instanceof pMediaDocumentGroupGroup) {
          if (i_toremove != null) i_toremove.clear();

          for (Object p_group : ((pMediaDocumentGroupGroup)i_object).values()) {
            if (!(p_group instanceof pMediaDocumentGroup)) continue;
            if (p_filter.accept(p_group))
              continue;

            if (i_toremove == null)
              i_toremove = new ArrayList<pMediaDocumentGroup>();

            i_toremove.add((pMediaDocumentGroup)p_group);

          }
          if (i_toremove != null) {
            int i_len = i_toremove.size();
            for (int j=0; j<i_len; j++) {
              ((pMediaDocumentGroupGroup)i_object).removeElement(i_toremove.get(j));
            }
          }
        }
      }
    }

    /**
     * Every filter must accept. With no filters, every value is accepted.
     */
    public boolean acceptEvent(Object p_value) {
      if (m_filters_parent_event != null) {
        for (pFilter i_filter : m_filters_parent_event) {
          if (!i_filter.accept(p_value))
            return false;
        }
      }

      return true;
    }

    @Override
    protected pMediaDocumentGroupGroup newGroupGroup (String p_key, String p_id) {

      pMediaDocumentGroupGroup i_group = super.newGroupGroup(p_key, p_id);
      // The key is stored both under the metadata type's id and as the title.
      i_group.getMetaData().putValue(m_metadata_type.getID(), p_key);
      i_group.getMetaData().putValue("metadata.title", p_key);

      return i_group;
    }

    @Override
    public void clear() {
      // The document listener is detached first, so removals made while clearing do not call back
      // into this list.
      m_docs.getList().removeSimpleListListener(m_listener_groups_list);
      super.clear();
    }

    /**
     * A recycled group group for the genre folder is reused when one exists. Metadata lookup and
     * adding to the list happen only for a newly created one.
     */
    final void addSystemNewGroupGroup(pMediaDocumentGroup i_group, String i_genre_name) {
      File i_folder = pMediaLibrary.getGenreFolder(i_group, m_metadata_type.getID(), i_genre_name);
      pMediaDocumentGroupGroup i_genre = getRecycled(i_genre_name, i_folder);
      boolean i_genre_new = false;
      if (i_genre == null) {
        i_genre_new = true;
        i_genre = newGroupGroup(i_genre_name, null);
      }
      // Keeps a group from being listed twice in the same genre.
      if (!i_genre.contains(i_group))
        i_genre.addElement(i_group);

      if (i_genre_new) {
        add(i_genre, i_folder, false);
        getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_genre, false, true);
      }
    }
  }

  public static class pMediaDocumentGroupGroupList_Groups extends pMediaDocumentGroupGroupList {
    private pMediaDocumentGroupGroup    m_group_root;
    private pSimpleListListener         m_listener_docs =
        new pMediaLibrary$pMediaDocumentGroupGroupList_Groups$1(this);

    public pMediaDocumentGroupGroupList_Groups(String p_type, pMediaDocumentGroupList p_parent, Class<? extends pMediaDocumentGroupGroup> p_group_class, boolean p_load) {
      super(p_type, p_parent, p_group_class, p_load);
      setHierarchy(true);

      // A root named "(Root)" is built only when loading produced nothing or no root. It is filled
      // with every group already in the parent list.
      if (empty() || (getRootGroupGroup() == null)) {
        add(m_group_root = newGroupGroup("(Root)", null), false);

        for (Object i_obj : p_parent.getList().getObjectList()) {
          if (!(i_obj instanceof pMediaDocumentGroup))
            continue;
          m_group_root.addElement((pMediaDocumentGroup)i_obj);
        }
      }

      p_parent.getList().addSimpleListListener(m_listener_docs);
    }

    @Override
    public void dispose() {
      m_docs.getList().removeSimpleListListener(m_listener_docs);
      super.dispose();
    }

    @Override
    public void clear() {
      m_docs.getList().removeSimpleListListener(m_listener_docs);
      if (m_group_root != null)
        m_group_root = null;

      super.clear();
    }

    @Override
    public pMediaDocumentGroupGroup getRootGroupGroup() {
      // The root is cached on first lookup. If none is found, the cache stays null and the next
      // call looks again.
      return (m_group_root == null) ? (m_group_root=super.getRootGroupGroup()) : m_group_root;
    }

    @Override
    protected pMediaDocumentGroupGroup newGroupGroup(final String p_key, String p_id) {
      if (getGroupGroupClass() != null) {
        try {
          // The group class must have a constructor taking (group group list, document group list,
          // key, id).
          return (pMediaDocumentGroupGroup) pReflect.newInstance(getGroupGroupClass()
              , new Class[] {pMediaDocumentGroupGroupList.class, pMediaDocumentGroupList.class, String.class, String.class}
              , new Object[] {this, m_docs, p_key, p_id});
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Fallback when no class is set or reflection fails. Only this path stores the title
      // property.
      pMediaDocumentGroupGroup i_group =
        new pMediaDocumentGroupGroup_Group(this, m_docs, p_key, p_id);
      setProperty(i_group.getID(), "metadata.title", p_key);
      return i_group;
    }

    @Override
    public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group) {
      // Groups this list does not hold are ignored and give null. Child group groups are removed
      // depth-first, then the member documents, then the group itself.
      if (!m_medias.containsValue(p_group))
        return null;

      pBaseSimpleList i_children = p_group.getChildren();
      if (i_children != null) {
        for (Object i_obj : p_group.getChildren().getObjectList()) {
          if (!(i_obj instanceof pMediaDocumentGroupGroup))
            continue;
          remove(p_runnable, (pMediaDocumentGroupGroup)i_obj);
        }
      }
      for (Object i_obj : p_group.values()) {
        if (!(i_obj instanceof pMediaDocumentGroup))
          continue;
        // Removing a group group also removes its member groups from the underlying document list,
        // not just from this view.
        m_docs.remove(p_runnable, (pMediaDocumentGroup)i_obj);
      }

      return super.remove(p_runnable, p_group);
    }

    /**
     * Takes the later of the list's own time and the root group's time. The root never calls back
     * into the list, which keeps this free of recursion.
     */
    @Override
    public long lastModified() {
      long i_result = super.lastModified();
      if (getRootGroupGroup() != null)
        i_result = Math.max(getRootGroupGroup().lastModified(), i_result);

      return i_result;
    }

  }

  public static class pMediaDocumentGroupGroup_Group extends pMediaDocumentGroupGroup {
    private pFastListUnion    m_children;
    static {
      // Runs once, when the class loads, and registers one summing provider for each count key on
      // this class.
      for (String i_key : new String[] {
                                        "metadata.book.count", "metadata.episode.count", "metadata.image.count",
                                        "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count",
                                        "metadata.playlist.count", "metadata.songs.count",
                                        "metadata.track.count", "metadata.video.count"
                                      }) {
        pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup_Group.class, new pStringProviders.pStringProvider<pMediaDocumentGroupGroup_Group>() {
          @Override
          public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup_Group p_object) {
            long i_total = 0L;
            // The count is the sum of the handler counters' value, every member document's value
            // and every child group's value. With "3", docs "2" and "5", and child "4", the result
            // is "14". Values that are null or fail to parse add nothing.
            String i_value;

            i_value = p_parent.toString(p_object.getHandlerCounters());
            if (i_value != null) {
              try {
                i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
              } catch (NumberFormatException nfe) {
              }
            }

            for (Object i_object : p_object.getObjectList()) {
              if (!(i_object instanceof pMediaDocument)) continue;
              i_value = p_parent.toString(i_object);
              if (i_value != null) {
                try {
                  i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                } catch (NumberFormatException nfe) {
                }
              }
            }

            pBaseSimpleList i_children = p_object.getChildren();
            if (i_children != null) {
              for (Object i_group : i_children.getObjectList()) {
                if (!(i_group instanceof pMediaDocumentGroup)) continue;
                i_value = p_parent.toString(i_group);
                if (i_value != null) {
                  try {
                    i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                  } catch (NumberFormatException nfe) {
                  }
                }
              }
            }

            return pString.toString(i_total);
          }
        });
      }
    }

    public pMediaDocumentGroupGroup_Group(pMediaDocumentGroupGroupList p_list, pMediaDocumentGroupList p_docs, String p_key, String p_id) {
      super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public long lastModified() {
      long i_result = super.lastModified();

      if (m_parent == null) return i_result;
      if (!m_parent.supportsHierarchy()) return i_result;

      // The root must not consult the list here: the list's lastModified already takes the root's
      // value, so the two calls would recurse without end.
      if (this == m_parent.getRootGroupGroup()) return i_result;

      // A non-root group in a hierarchy reports at least the list's modification time, so any
      // change to the list marks every non-root group as modified.
      i_result = Math.max(m_parent.lastModified(), i_result);

      return i_result;
    }

    @Override
    public pBaseSimpleList getChildren() {
      // Built lazily as a union view over the whole list, filtered through isChildren and ordered
      // by the list's comparator.
      if (m_children == null) {
        m_children = new pMediaLibrary$pMediaDocumentGroupGroup_Group$2(this);
        m_children.addList(m_parent.getList());
      }

      return m_children;
    }

    @Override
    public boolean isChildren(pMediaDocumentGroupGroup p_group) {
      if (p_group == null) return false;

      String i_name  = getName();
      String i_gname = p_group.getName();

      // A group with the same name is never its own child. This also keeps the root out of its own
      // children.
      if (i_name.equals(i_gname)) return false;

      // Under the root, only names without a backslash are direct children. "Rock" qualifies but
      // "Music\\Rock" does not.
      if (i_name.equals("(Root)")) {
        if (i_gname.indexOf('\\') < 0)
          return true;

        return false;
      }

      return pMediaLibrary.dirnameEquals(i_gname, i_name);
    }
  }

  public static class pMediaDocumentGroupList extends pMediaLibrary_ObjectList implements pHasLastModified {
    protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup>  m_medias;
    private   HashMap<pGroupKey,pMediaDocumentGroup>                                m_medias_index;
    private   HashMap<pGroupKey,pMediaDocumentGroup>                                m_data_recycled  = new HashMap<pGroupKey,pMediaDocumentGroup>();
    private   int                             i_medias_max_index  = 0;
    protected pMediaDocumentList              m_parent;
    private   boolean                         m_flag_hierarchy    = false;
    private   Class<? extends pMediaDocumentGroup>  m_group_class;

    public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent) {
      this(p_type, p_parent, null, true);
    }

    public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent, Class<? extends pMediaDocumentGroup> p_document_class, boolean p_load) {
      super(p_type, p_parent.getMediaLibrary());
      m_parent    = p_parent;
      setGroupClass(p_document_class);
      if (p_load)
        load();
    }

    @Override
    public void dispose() {
      if (m_medias != null) {
        // Non-group values are skipped. Recycled groups are disposed as well, since they are not
        // in m_medias.
        for (Iterator i_itr = m_medias.values().iterator(); i_itr.hasNext();) {
          Object i_obj = i_itr.next();
          if (!(i_obj instanceof pMediaDocumentGroup)) continue;
          ((pMediaDocumentGroup)i_obj).dispose();
        }
        m_medias.clear();
      }
      if (m_medias_index != null) {
        m_medias_index.clear();
      }
      if (m_data_recycled != null) {
        for (Iterator<pMediaDocumentGroup> i_itr = m_data_recycled.values().iterator(); i_itr.hasNext();) {
          i_itr.next().dispose();
        }
        m_data_recycled.clear();
      }
      // The parent is released last, after all owned groups are disposed.
      m_parent = null;
      super.dispose();
    }

    @Override
    public Comparator<Object> getListComparator() {
      return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
    }

    public Class<? extends pMediaDocumentGroup> getGroupClass() {
      return m_group_class;
    }

    public void  setGroupClass(Class<? extends pMediaDocumentGroup> p_class) {
      m_group_class = p_class;
    }

    public boolean   supportsHierarchy() { return m_flag_hierarchy; }
    public void      setHierarchy(boolean p_set) { m_flag_hierarchy = p_set; }

    public int size() {
      return m_medias.size();
    }

    @Override
    public pSimpleList getList() {
      return m_medias;
    }

    public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> getMedias() {
      return m_medias;
    }

    @Override
    public pMediaDocumentGroup getRootGroup() {
      // Looks up the library-wide ROOT key, so every list of one library shares the same root key.
      return get(getMediaLibrary().ROOT);
    }

    public boolean empty() {
      if (m_medias.size() == 0)
        return true;

      return false;
    }

    public pMediaDocumentList getParent() {
      return m_parent;
    }

    public int getNextID(pGroupKey p_key) {
      // The id of a deleted entry is reused when its stored name and secondary key match p_key. A
      // fresh index is taken only when none matches.
      for (String i_id : getDeletedIds()) {
        String i_name = getProperty(i_id, getNameKeyName());
        if (pString.isValid(i_name) && pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
          String i_additional = getProperty(i_id, getNameKey2Name());
          if (p_key.equals(i_name, 1, i_additional)) {
            return Integer.parseInt(i_id, 10);
          }
        }
      }

      // Post-increment: the current maximum becomes the id, and the stored maximum moves one past
      // it. With a maximum of 5, id 5 is returned and "6" is persisted.
      int i_aid = i_medias_max_index++;
      setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(i_medias_max_index));
      setUserThumbnailFile(null, pString.toString(i_aid), null);

      return i_aid;
    }

    public String getNextIDAsString(pGroupKey p_key) {
      for (String i_id : getDeletedIds()) {
        String i_name = getProperty(i_id, getNameKeyName());
        if (pString.isValid(i_name) && pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
          String i_additional = getProperty(i_id, getNameKey2Name());
          if (p_key.equals(i_name, 1, i_additional)) {
            return i_id;
          }
        }
      }

      int i_aid = i_medias_max_index++;
      setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(i_medias_max_index));
      setUserThumbnailFile(null, pString.toString(i_aid), null);

      return pString.toString(i_aid);
    }

    public pMediaDocumentGroup getByID(String p_id) {
      return m_medias.get(p_id);
    }

    public pMediaDocumentGroup rename(pMediaDocumentGroup p_group, String p_name) throws pUnauthorizedException {
      // Throws before anything is touched, so a refused rename leaves the index and properties
      // unchanged.
      if (!p_group.userCanRename())
        throw new pUnauthorizedException("This " + p_group.getHandlerCounters().getType() + " cannot be renamed");
      // setName changes m_key, which is the index key. The entry is removed under the old key and
      // put back under the new one, or a later get() would miss it.
      m_medias_index.remove(p_group.m_key);
      p_group.setName(p_name);
      m_medias_index.put(p_group.m_key, p_group);
      setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());
      m_medias.updated(p_group);
      updated();
      return p_group;
    }

    public pMediaDocumentGroup get(pGroupKey p_key) { return m_medias_index.get(p_key);  }

        /**
         * In this class the hook always returns false, so base lists add nothing to m_bin.
         */
        protected boolean loadToBin( pMediaDocumentGroup p_group ) {
            return false;
        }

        protected String getNameKeyName() {
            return "name";
        }
        protected String getNameKey2Name() {
            return "key2";
        }

        /**
         * A configured group class must have a constructor taking (group list, document list, key,
         * id). If creating it fails, the error is logged and a plain pMediaDocumentGroup is
         * returned.
         */
        public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id ) {
            if ( getGroupClass()!=null ) {
                try {
                    return (pMediaDocumentGroup) pReflect.newInstance( getGroupClass(),
                            new Class<?>[]{pMediaDocumentGroupList.class, pMediaDocumentList.class, pGroupKey.class, String.class},
                            new Object[]{this, m_parent, p_key, p_id });
                } catch ( Throwable ex ) {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error( "MediaLibrary", "Failed to create group: ", p_key.toString(), ": ", p_id, ex);
                }
            }
            return new pMediaDocumentGroup(this, m_parent, p_key, p_id );
        }

        public final pMediaDocumentGroup getRecycled( pGroupKey p_key, File p_folder, pMediaDocument p_doc ) {
            pMediaDocumentGroup i_result = m_medias_index.get( p_key );
            if ( i_result!=null ) {
                setProperty( i_result.getID(), "deleted", "false" );
                return i_result;
            } else {
                // Recycled groups are keyed by p_key.caseSensitive(), the same form remove()
                // stores them under. A revived group keeps its ID and the properties stored under
                // it.
                i_result = m_data_recycled.get( p_key.caseSensitive() );
                if ( i_result!=null ) {
                    if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( "MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key.toString(), "...");
                    m_data_recycled.remove( p_key );
                    // This passes true so "metadata.added" keeps the time the group was first
                    // created rather than the time it was revived.
                    add( i_result, p_folder, true);
                    pMediaDocument.reportCreatedObject( p_doc, i_result);
                    // Metadata lookup is queued only if no async update was ever recorded for this
                    // ID.
                    if ( getProperty( i_result.getID(), "metadata.asyncupdated" )==null ) {
                        getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true );
                    }
                    if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( "MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key.toString(), "... Done.");
                    return i_result;
                }
            }
            return null;
        }

        /**
         * This returns true only when storeArtFile reports the refer mode. Errors are logged and
         * give false.
         */
        public boolean updateArtwork( pMediaDocumentGroup p_group, File p_folder ) {
            if ( p_folder!=null ) {
                Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
                if ( i_obj instanceof File ) {
                    try {
                        return storeArtFile( p_group, (File) i_obj );
                    } catch (Throwable ex ) {
                        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error( "MediaLibrary", "Failed to update artwork: ", ((File)i_obj).getAbsolutePath(), ex );
                    }
                }
            }
            return false;
        }

        protected Collection<pMediaDocumentGroup> values() {
            return m_medias.values();
        }
        protected boolean contains( pMediaDocumentGroup p_group ) {
            return m_medias.containsValue(p_group);
        }
        /**
         * A group already present is returned unchanged and no properties are written.
         */
        public pMediaDocumentGroup add( final pMediaDocumentGroup p_group, File p_folder, boolean p_recycled ) {
            if ( m_medias.containsValue(p_group) )
                return p_group;
            // The default thumbnail is reset before any artwork found in the folder is applied.
            setDefaultThumbnailFile(p_group, null);
            updateArtwork(p_group, p_folder );
            m_medias.put( p_group.getID(), p_group );
            m_medias_index.put( p_group.m_key, p_group );
            // The name and key2 are stored so load() can rebuild the key. key2 is written only
            // when the key has an additional part.
            setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());
            if ( p_group.m_key.m_additional!=null )
                setProperty(p_group.getID(), getNameKey2Name(), p_group.m_key.getAdditionalName());
            // The "metadata.added" time is set only for new groups, never for recycled ones.
            if ( !p_recycled ) {
                setProperty( p_group.getID(), "metadata.added", pString.toString( System.currentTimeMillis() ) );
            }
            setProperty( p_group.getID(), "deleted", "false" );
            // A revived ID leaves the deleted set.
            removeDeletedId(p_group.getID());
            // Hierarchy names use '\\' as a separator. Adding "A\\B\\C" also adds "A\\B" through
            // the recursive call, which adds "A". Each parent gets the parent folder. Recursion
            // stops at a name with no backslash or at a parent already in the index.
            if ( supportsHierarchy() ) {
                if ( p_folder!=null )
                    setProperty( p_group.getID(), "file", p_folder.getAbsolutePath() );
                String i_name = p_group.getName();
                p_group.setProperty("metadata.title.sort", i_name);
                p_group.setProperty("metadata.title", basename( i_name ) );
                if ( i_name.indexOf('\\')>=0 ) {
                    i_name = dirname(i_name);
                    pGroupKey i_key = new pGroupKey( getMediaLibrary(), i_name, p_group.m_key.m_additional );
                    if ( m_medias_index.get(i_key)==null ) {
                        add(newGroup( i_key, null ), p_folder!=null ? p_folder.getParentFile() : (File) null, false );
                    }
                }
            }
            updated();
            return p_group;
        }

        protected boolean storeArtFile( pMediaDocumentGroup p_group, File i_art ) throws pIOException, pFileNotFoundException, IOException {
            File i_artf = getDefaultThumbnailFile(p_group.getID());
            // Nothing happens when there is no thumbnail file or the artwork already is that file.
            if ( i_artf!=null && !i_artf.equals(i_art) ) {
                // In refer mode only the path is stored and the local thumbnail copy is deleted.
                // This is the only case that returns true.
                if ( getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED, getID() ) ) {
                    setProperty( p_group.getID(), "metadata.artwork", i_art.getAbsolutePath());
                    getMediaLibrary().delete( i_artf, false, false );
                    p_group.getMediaLibrary().putValue( new StringBuilder("session_t_").append(p_group.getListID()).append('_').append(p_group.getID()).toString(), UUID.randomUUID().toString());
                    return true;
                }
                pUnix.createFileFolder(i_artf);
                pUnix.copyFile(i_art, i_artf);
                i_artf.setLastModified(System.currentTimeMillis());
                // A failed backup is only logged; the copied thumbnail is kept.
                try {
                    if ( pUnix.testFileExists(i_artf)  ) {
                        File i_backup = getMediaLibrary().getBackupFile(i_artf);
                        if ( i_backup!=null ) {
                            pUnix.copyFile(i_artf, i_backup);
                        }
                    }
                } catch (Exception ex ) {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error( "MediaLibrary", "Failed to backup file: ", i_artf.getAbsolutePath(), ex);
                }
                p_group.getMediaLibrary().putValue( new StringBuilder("session_t_").append(p_group.getListID()).append('_').append(p_group.getID()).toString(), UUID.randomUUID().toString());
            }
            return false;
        }
        /**
         * The runnable is told before anything changes. The group then moves to the recycled map
         * and is marked deleted with its content cleared. Its name and key2 properties stay, so
         * load() still reserves the ID.
         */
        public pMediaDocumentGroup remove( pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group ) {
            if ( !m_medias.containsValue(p_group) )
                return null;
            if (p_runnable!=null ) p_runnable.reportRemovedObject( p_group );
            pMediaDocumentGroup i_group = m_medias.remove( p_group.getID() );
            if ( i_group!=null ) {
                getMediaLibrary().m_handler_findMetadata.remove(i_group);
                m_medias_index.remove( i_group.m_key );
                m_data_recycled.put( i_group.m_key.caseSensitive(), i_group );
                setProperty( i_group.getID(), "deleted", "true" );
                setProperty( i_group.getID(), "content", "" );
                addDeletedId( i_group.getID() );

                setProperty( i_group.getID(), "metadata.artwork", null );
                setDefaultThumbnailFile(i_group, null);
                for ( File i_af : i_group.getDefaultImageFiles() ) {
                    getMediaLibrary().delete(i_af, false, false);
                }
                // Clearing the session value to null mirrors storeArtFile, which sets a fresh UUID
                // under the same key whenever the artwork changes.
                p_group.getMediaLibrary().putValue( new StringBuilder("session_t_").append(p_group.getListID()).append('_').append(p_group.getID()).toString(), null);
                updated();
                return i_group;
            } else {
                return i_group;
            }
        }
        public void remove( pMediaDocument p_doc ) {
            // Empty groups are collected first and removed after the loop, so no group is removed
            // while the values are being iterated.
            ArrayList<pMediaDocumentGroup> i_emptys = null;
            for ( pMediaDocumentGroup i_group : getMedias().values() ) {
                if ( i_group.removeElement(p_doc) ) {
                    if ( i_group.size()==0 ) {
                        if ( i_emptys==null ) i_emptys = new ArrayList<pMediaDocumentGroup>(1);
                        i_emptys.add(i_group);
                    }
                }
            }
            if ( i_emptys!=null ) {
                for ( pMediaDocumentGroup i_group : i_emptys ) {
                    remove( pMediaDocument.getRunnableMediaLibrary(p_doc), i_group );
                }
            }
        }
        /**
         * IDs are the indices 0 to max-1 as strings. Indices with no stored name are skipped.
         * Deleted entries are recorded in the deleted set so their IDs stay reserved.
         */
        protected void load() {
            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library..." );
            // The stored maximum index also sizes both maps.
            i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger( getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null) );
            m_medias = new pMediaLibrary$pMediaDocumentGroupList$1(this, i_medias_max_index);
            m_medias_index = new HashMap<pGroupKey, pMediaDocumentGroup>(i_medias_max_index);
            for ( int i=0; i<i_medias_max_index; i++ ) {
                String i_id = pString.toString(i);
                String i_name = getProperty( i_id, getNameKeyName());
                if ( i_name!=null ) {
                    if ( pBooleanUtil.convert( getProperty(i_id, "deleted") ) ) {
                        addDeletedId(i_id);
                        setProperty(i_id, "content", "");
                    } else {
                        String i_additional = getProperty( pString.toString(i), getNameKey2Name());
                        pGroupKey i_key = new pGroupKey( getMediaLibrary(), i_name, i_additional );
                        pMediaDocumentGroup i_doc = newGroup( i_key, pString.toString(i) );
                        if ( i_doc==null ) i_doc = newGroup(i_key, pString.toString(i) );
                        m_medias.put(i_doc.getID(), i_doc );
                        m_medias_index.put( i_key, i_doc );
                        if ( loadToBin( i_doc ) )
                            getMediaLibrary().m_bin.add(i_doc);
                    }
                }
            }
            if (pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library... Done.");
        }

        public List<String> search( pMediaDocument p_doc ) {
            String i_id = p_doc.getListID() + '.' + p_doc.getID();
            if ( p_doc.getParent().getID().equals( m_parent.getID() ) )
                i_id = p_doc.getID();
            return pString.STRINGS_EMPTY_LIST;
        }
        /**
         * The caller's list is reused and cleared. Keys are deduplicated with contains(), so each
         * ID appears once in first-match order.
         */
        public List<String> search( pString.pTextMatch p_text, pString.pTextMatch p_compare, List<String> i_result, final List<pString.pTextMatch.pMatch> p_matches) {
            if ( i_result==null ) {
                i_result = new ArrayList<String>();
            } else {
                i_result.clear();
            }
            for ( String i_id : pMediaLibraryConstants.MNAME_SEARCH ) {
                List<pString.pTextMatch.pMatch> i_matches = search( m_medias_storage, i_id, p_text );
                if ( i_matches!=null ) {
                    int i_len = i_matches.size();
                    for ( int i=0; i<i_len; i++ ) {
                        pString.pTextMatch.pMatch i_match = i_matches.get(i);
                        String i_skey = Objects.toString(i_match.getUserObject(), null);
                        if ( !i_result.contains( i_skey ) ) {
                            i_result.add(i_skey);
                        }
                    }
                }
            }
            return i_result;
        }
  }

    public static class pMediaDocumentGroupList_Genres extends pMediaDocumentGroupList {
        pMediaUtil.METADATA_TYPE m_metadata_type;
        pSimpleListListener m_listener_docs_list = new pMediaLibrary$pMediaDocumentGroupList_Genres$1(this);
        private PropertyChangeListener m_listener_docs_properties = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only events whose new value is the document itself are handled.
                if ( !(evt.getNewValue() instanceof pMediaDocument) ) {
                    return;
                }
                pMediaDocument i_doc = (pMediaDocument) evt.getNewValue();
                // Moves the document into the group matching its updated metadata value
                remove( i_doc );
                String i_val = i_doc.getProperty( m_metadata_type.getID() );
                // Empty values and values starting with "{" get no group; the document stays out
                // of every group.
                if ( pString.isValid(i_val) && !i_val.startsWith("{") ) {
                    pGroupKey i_key = new pGroupKey( getMediaLibrary(), i_val, null );
                    // An active or recycled group for the value is reused before a new one is
                    // created.
                    pMediaDocumentGroup i_group = getRecycled( i_key, null, i_doc );
                    if ( i_group==null ) {
                        i_group = add( newGroup(i_key, null), null, false );
                    }
                    i_group.addElement( i_doc );
                }
            }
        };

        public pMediaDocumentGroupList_Genres(String p_type, pMediaDocumentList p_parent, pMediaUtil.METADATA_TYPE p_metadata_type, Class<? extends pMediaDocumentGroup> p_group_class, boolean p_load) {
            // The group class is set and load() is called only after super() returns, because the
            // overridden newGroup reads m_metadata_type, so it must be assigned before load()
            // runs.
            super( p_type, p_parent, null, false);
            setGroupClass(p_group_class);
            m_metadata_type=p_metadata_type;
            load();
            p_parent.getList().addSimpleListListener(m_listener_docs_list);
            // Both the direct and the async metadata IDs trigger regrouping.
            getMediaLibrary().addPropertyChangeListener("updated."+ m_metadata_type.getID(), m_listener_docs_properties);
            getMediaLibrary().addPropertyChangeListener("updated."+ m_metadata_type.getAsyncID(), m_listener_docs_properties);
        }

        /**
         * The key name becomes both the metadata value for this type and the title of the new
         * group.
         */
        public pMediaDocumentGroup newGroup( pGroupKey p_key, String p_id ) {
            pMediaDocumentGroup i_group = super.newGroup(p_key, p_id);
            i_group.getMetaData().putValue( m_metadata_type.getID(), p_key.getName() );
            i_group.getMetaData().putValue("metadata.title", p_key.getName() );
            return i_group;
        }

        /**
         * This unregisters the same three listeners the constructor registered, before clearing
         * the list.
         */
        public void clear() {
            getMediaLibrary().removePropertyChangeListener("updated."+ m_metadata_type.getAsyncID(), m_listener_docs_properties);
            getMediaLibrary().removePropertyChangeListener("updated."+ m_metadata_type.getID(), m_listener_docs_properties);
            m_parent.getList().removeSimpleListListener(m_listener_docs_list);
            super.clear();
        }
    }

    public static class pMediaDocumentGroupList_Groups extends pMediaDocumentGroupList {
        private pMediaDocumentGroup m_group_root;

        /**
         * This keeps the root group in step with documents loaded into or out of the parent list.
         */
        private pSimpleListListener m_listener_docs = new pMediaLibrary$pMediaDocumentGroupList_Groups$1(this);

        public pMediaDocumentGroupList_Groups(String p_type, pMediaDocumentList p_parent, Class<? extends pMediaDocumentGroup> p_group_class, boolean p_load) {
            super( p_type, p_parent, p_group_class, p_load);
            setHierarchy(true);
            // A root group is created only for an empty list or one without a root. All documents
            // already in the parent list are put into it.
            if ( empty() || getRootGroup()==null ) {
                add(m_group_root = newGroup( getMediaLibrary().ROOT, null ), null, false);
                for ( Object i_obj : p_parent.getList().getObjectList() ) {
                    if ( i_obj instanceof pMediaDocument )
                        m_group_root.addElement( (pMediaDocument) i_obj );
                }
            }
            p_parent.getList().addSimpleListListener(m_listener_docs);
        }

        /**
         * The listener is removed and the cached root is dropped so getRootGroup resolves it again
         * after a clear.
         */
        public void clear() {
            m_parent.getList().removeSimpleListListener(m_listener_docs);
            if ( m_group_root!=null ) {
                m_group_root = null;
            }
            super.clear();
        }

        /**
         * The root is looked up once from the superclass and then cached.
         */
        public pMediaDocumentGroup getRootGroup() {
            if ( m_group_root==null )
                return m_group_root = super.getRootGroup();
            return m_group_root;
        }

        /**
         * A reflection failure is printed and falls back to an anonymous base group whose title is
         * the key name.
         */
        public pMediaDocumentGroup newGroup( pGroupKey p_key, String p_id ) {
            if ( getGroupClass()!=null ) {
                try {
                    return (pMediaDocumentGroup) pReflect.newInstance(getGroupClass(),
                            new Class<?>[]{pMediaDocumentGroupList.class, pMediaDocumentList.class, pGroupKey.class, String.class },
                            new Object[]{this, m_parent, p_key, p_id } );
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            pMediaDocumentGroup i_group = new pMediaLibrary$pMediaDocumentGroupList_Groups$2(this, this, m_parent, p_key, p_id );
            setProperty(i_group.getID(), "metadata.title", p_key.getName());
            return i_group;
        }

        /**
         * Child groups are removed first, depth first. Then each document of this group is removed
         * from the parent document list by its file, and only then is the group itself removed.
         */
        public pMediaDocumentGroup remove( pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group ) {
            if ( !contains(p_group) ) return null;
            pBaseSimpleList i_children = p_group.getChildren();
            if ( i_children!=null ) {
                for ( Object i_obj : p_group.getChildren().getObjectList() ) {
                    if ( i_obj instanceof pMediaDocumentGroup  )
                        remove( p_runnable, (pMediaDocumentGroup) i_obj );
                }
            }
            for ( Object i_obj : p_group.getObjectList() ) {
                if ( i_obj instanceof pMediaDocument ) {
                    m_parent.remove( p_runnable,((pMediaDocument) i_obj).getFile() );
                }
            }
            return super.remove( p_runnable, p_group );
        }

        /**
         * This is the later of the list's own time and the root group's time.
         */
        public long lastModified() {
            long i_result = super.lastModified();
            if ( getRootGroup()!=null ) {
                i_result = Math.max( getRootGroup().lastModified(), i_result );
            }
            return i_result;
        }
    }

  // Documents are held by string ID, and a second index maps each file to one document or to an
  // array of fragment documents.
  public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters {
    private static final String PROP_POSITION_START_TIME = "start-time";
    private static final String PROP_POSITION_END_TIME = "stop-time";

    private pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocument> m_medias;
    private HashMap<File,Object> m_medias_index;
    /**
     * This is the next ID to hand out; it is persisted under PROP_LIST_INDEX_MAX each time it
     * grows.
     */
    private int                m_medias_max_index = 0;
    private Class<? extends pMediaDocument>         m_doc_class;
    private pHandler_Counters                       m_handler_counter = new pHandler_Counters(null);

    public pMediaDocumentList(String p_type,pMediaLibrary p_library) {
      this(p_type,p_library,true);
    }
    public pMediaDocumentList(String p_type,pMediaLibrary p_library,boolean p_load) {
      this(p_type,p_library,null,p_load);
    }
    public pMediaDocumentList(String p_type,pMediaLibrary p_library,Class<? extends pMediaDocument> p_document_class,boolean p_load) {
      super(p_type,p_library);

      // The class is set before load() so that documents created during loading can use it.
      setDocumentClass(p_document_class);

      if (p_load) {
        load();
      }
    }
    /**
     * The counters are detached from their container before documents are removed from them, and a
     * null handler marks the list as already disposed.
     */
    public void dispose() {
      if (m_handler_counter != null) {
        m_handler_counter.setContainer(null);
        for (Object i_obj : m_medias.getObjectList()) {
          if (i_obj instanceof pMediaDocument) {
            m_handler_counter.remove((pMediaDocument)i_obj);
            ((pMediaDocument)i_obj).dispose();
          }
        }
        m_handler_counter = null;
      }
      if (m_medias != null) {
        m_medias.clear();
      }
      if (m_medias_index != null) {
        m_medias_index.clear();
      }
      super.dispose();
    }
    public int size() {
      return m_medias.size();
    }
    public Comparator<Object> getListComparator() {
      return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
    }
    public pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocument> getMedias() {
      return m_medias;
    }
    public pSimpleList getList() {
      return m_medias;
    }
    public void updated(pMediaDocument p_doc) {
      // Only documents held by this list trigger a per-item update, but the list-level update
      // always fires.
      if ((p_doc != null) && (m_medias.containsValue(p_doc))) {
        m_medias.updated(p_doc);
      }
      updated();
    }
    public Class<? extends pMediaDocument> getDocumentClass() {
      return m_doc_class;
    }
    public void setDocumentClass(Class<? extends pMediaDocument> p_class) {
      m_doc_class = p_class;
    }
    public String indexOf(File p_file) {
      // Returns the document's ID, "multiples" for a file split into fragments, or null for an
      // unknown file.
      Object i_doc = m_medias_index.get(p_file);
      if (i_doc instanceof pMediaDocument) {
        return ((pMediaDocument)i_doc).getID();
      } else
      if (i_doc instanceof pMediaDocument[]) {
        return "multiples";
      } else {
        return null;
      }
    }
    public int getNextID(File p_file) {
      // Reuse the ID of a deleted document that pointed to the same file
      for (String i_id : getDeletedIds()) {
        String i_file = getProperty(i_id,"file");
        if ((i_file != null) && (i_file.startsWith("#"))) {
          File i_mfile = new File(i_file.substring(1));
          if (i_mfile.equals(p_file)) {
            // This assumes deleted IDs are decimal numbers; a non-numeric one throws
            // NumberFormatException out of this method.
            return Integer.parseInt(i_id,10);
          }
        }
      }
      // Post-increment hands out the current counter and persists the next one, e.g. a counter of
      // 41 returns ID 41 and stores "42" as the list maximum.
      int i_aid = m_medias_max_index++;
      setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(),null,pString.toString(m_medias_max_index));
      // A fresh ID may have been used before, so its user thumbnail and every persisted metadata
      // value are cleared to keep old values from showing on the new document.
      setUserThumbnailFile(null,pString.toString(i_aid),null);
      for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
        if (i_type.persists()) {
          setProperty(pString.toString(i_aid),i_type.getID(),null);
        }
      }
      for (String i_name : new String[]{
                                    "metadata.added",
                                    "metadata.library.genre",
                                    "metadata.played.count",
                                    "metadata.played",
                                    "metadata.rating.library",
                                    "metadata.track.library",
                                    "metadata.updated"
                                   }) {
        setProperty(pString.toString(i_aid),i_name,null);
      }
      return i_aid;
    }
    public pHandler_Counters getHandlerCounters() {
      return m_handler_counter;
    }
    public pMediaDocument createNewDocument(File p_file,String p_id) {
      if (getDocumentClass() != null) {
        try {
          // The class needs a public (pMediaDocumentList, File, String) constructor; if it is
          // missing or fails, a plain pMediaDocument is built instead.
          return getDocumentClass().getConstructor(new Class[]{pMediaDocumentList.class,File.class,String.class}).newInstance(new Object[]{this,p_file,p_id});
        } catch (Throwable ex) {
          if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary","Error creating new document (file:",p_file.getAbsolutePath(),",id:",p_id,")",ex);
          }
        }
      }
      return new pMediaDocument(this,p_file,p_id);
    }

    protected pMediaDocument add(pMediaLibrary.pRunnable_Add p_transaction,File p_file,String i_id,int i_mid,pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata,String p_type) {
      // Split the file into one document per fragment if it maps to a playlist.
      pStaticFile i_sfile = new pStaticFile(p_file.getAbsolutePath());
      Object i_title = p_transaction != null ? p_transaction.prepareObjectMetaData(p_file,"metadata.title",null) : null;
      pFileToPlaylist i_service = pFileToPlaylist.newInstance(p_file,Objects.toString(i_title,null),pMediaUtil.getDurationMS(p_file));
      if ((i_service.invoke()) &&
          (i_service.getResult().size() > 0)) {
        pMediaDocument[] i_docs = new pMediaDocument[i_service.getResult().size()];
        pMediaDocument i_first_doc = null;
        int n = 0;
        for (tv.selridor.fwrk.document.pMediaDocument i_pdoc : i_service.getResult()) {
          if (i_id == null) {
            i_mid = getNextID(p_file);
          }
          pMediaDocument i_doc = createNewDocument(p_file,pString.toString(i_mid));
          i_docs[n] = i_doc;
          setProperty(i_doc.getID(),"metadata.artwork",null);
          i_doc.setFragment(i_pdoc.getFragment());
          prepareMetaData(p_transaction,i_doc,i_mid,i_sfile,i_sfile,i_pdoc.getMetadata());
          if (i_doc instanceof pTVShows_Episode) {
            prepareImage(p_transaction,i_doc,p_file);
          }

          i_doc.setID(pString.toString(i_mid));
          i_doc.m_data_parent_list = this;
          // The transaction is attached only while the document is reported and inserted into the
          // list, and is detached right after the put.
          i_doc.putValue("tmp.transaction",p_transaction);
          if (p_transaction != null) {
            p_transaction.reportCreatedObject(i_doc);
          }
          m_medias.put(i_doc.getID(),i_doc);
          i_doc.putValue("tmp.transaction",null);
          // A fragmented file is indexed by the whole array, which indexOf reports as "multiples";
          // slots for fragments not yet created stay null until the loop finishes.
          m_medias_index.put(p_file,i_docs);
          setProperty(i_doc.getID(),"file",p_file.getAbsolutePath());
          // Fragments record the current time as their added time, while a single document stores
          // it in "metadata.added" and calls setAdded(0).
          i_doc.setAdded(System.currentTimeMillis());
          getHandlerCounters().add(i_doc,true);
          removeDeletedId(i_doc.getID());
          saveDocumentPositionFragment(i_doc);

          // Setting video release date
          if (i_doc.getListID().equals("homevideos.medias")) {
            String i_rdate = i_doc.getParent().getProperty(i_doc.getID(),"metadata.release.date");
            if (!pString.isValid(i_rdate)) {
              i_doc.setProperty("metadata.release.date",new pDateUtil.pDateFormat("yyyy-MM-dd").format(p_file.lastModified()));
            }
          }
          if (i_first_doc == null) {
            i_first_doc = i_doc;
          }
          n++;
        }
        // This is non-null whenever the playlist had at least one entry, so the single-document
        // path below runs only when the service fails or returns nothing.
        if (i_first_doc != null) {
          updated(null);
          return i_first_doc;
        }
      }

      // Create the document
      if (i_id == null) {
        i_mid = getNextID(p_file);
      }
      String p_id = pString.toString(i_mid);
      // The type is written before the document is built and again further down, because the
      // clearing loop below resets every METADATA_TYPE property.
      if (p_type != null) {
        setProperty(p_id,"metadata.type",p_type);
      }
      pMediaDocument i_doc = createNewDocument(p_file,p_id);
      getProperty(p_id,"file");
      for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
        String i_key = i_type.getID();
        setProperty(p_id,i_key,null);
      }
      for (String i_pname : pMediaUtil.MNAME_NOTYPE) {
        setProperty(p_id,i_pname,null);
      }
      for (String i_pname : pObjectDocument.MNAMES_THUMBNAIL) {
        setProperty(p_id,i_pname,null);
      }
      setProperty(p_id,"metadata.artwork",null);

      // The ID may be reused, so image files left by an earlier document with that ID are removed
      // first; any failure while deleting is ignored.
      try {
        pFileUtil.delete(i_doc.getDefaultBackdropFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultBannerFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultImageFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultPosterFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultScreenshotFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultThumbnailFile(),false,false);
      } catch (Throwable ex) {
      }

      prepareMetaData(p_transaction,i_doc,i_mid,i_sfile,i_sfile,p_metadata);
      prepareBackdrop(p_transaction,i_doc,p_file);
      preparePoster(p_transaction,i_doc,p_file);
      if (i_doc instanceof pTVShows_Episode) {
        prepareImage(p_transaction,i_doc,p_file);
      }

      // Setting video release date
      if (i_doc.getListID().equals("homevideos.medias")) {
        String i_rdate = i_doc.getParent().getProperty(i_doc.getID(),"metadata.release.date");
        if (!pString.isValid(i_rdate)) {
          // The encoded date is tried first and the file's modification time is the fallback; an
          // unparseable encoded date falls through to that fallback.
          i_rdate = pStringProviders.getDefaultInstance("metadata.encoded.date",false).toString(p_file);
          if (pString.isValid(i_rdate)) {
            try {
              Date i_date = new pDateTimeParser().parse(i_rdate);
              i_doc.setProperty("metadata.release.date",new pDateUtil.pDateFormat("yyyy-MM-dd").format(i_date));
            } catch (ParseException ex) {
              i_rdate = null;
            }
          }
        }
        if (!pString.isValid(i_rdate)) {
          i_doc.setProperty("metadata.release.date",new pDateUtil.pDateFormat("yyyy-MM-dd HH:mm:ss").format(p_file.lastModified()));
        }
      }

      if (p_type != null) {
        setProperty(p_id,"metadata.type",p_type);
      }

      i_doc.m_data_parent_list = this;
      i_doc.putValue("tmp.transaction",p_transaction);
      if (p_transaction != null) {
        p_transaction.reportCreatedObject(i_doc);
      }
      m_medias.put(i_doc.getID(),i_doc);
      i_doc.putValue("tmp.transaction",null);
      m_medias_index.put(p_file,i_doc);
      setProperty(i_doc.getID(),"file",p_file.getAbsolutePath());
      setProperty(i_doc.getID(),"metadata.added",pString.toString(System.currentTimeMillis()));
      i_doc.setAdded(0);
      i_doc.updated();

      getHandlerCounters().add(i_doc,true);
      removeDeletedId(i_doc.getID());

      setProperty(i_doc.getID(),PROP_POSITION_START_TIME,null);
      setProperty(i_doc.getID(),PROP_POSITION_END_TIME  ,null);
      setProperty(i_doc.getID(),"thumbnail.uri",null);
      if (p_metadata != null) {
        Object i_turi = p_metadata.get("thumbnail.uri");
        if (i_turi != null) {
          setProperty(i_doc.getID(),"thumbnail.uri",i_turi.toString());
        }
      }

      // Only "ext." keys are copied, both as in-memory values and as persisted properties; a null
      // value clears the property.
      if (p_metadata != null) {
        int i_len = p_metadata.size();
        for (int i = 0;i < i_len;i++) {
          CharSequence i_pname = p_metadata.getKey(i);
          if (pSubString.startsWith(i_pname,"ext.")) {
            Object i_value = p_metadata.get(i_pname);
            i_doc.putValue(i_pname.toString(),i_value);
            if (i_value == null) {
              setProperty(i_doc.getID(),i_pname.toString(),null);
            } else {
              setProperty(i_doc.getID(),i_pname.toString(),i_value.toString());
            }
          }
        }
      }
      // When a URL is present it replaces both the short and the full display name.
      if (i_doc.getValue(pMediaUtil.EXT_MNAME_URL) != null) {
        i_doc.putValue("name"      ,i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
        i_doc.putValue("fullName"  ,i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
      }

      updated(null);
      return i_doc;
    }

		/**
		 * Parses media document metadata.<br>
		 *
		 * @param p_transaction
		 * transaction being processed - required.
		 * @param p_document
		 * document - required.
		 * @param p_mid
		 * Media ID - required.
		 * @param p_doc
		 * document being processed - required.
		 * @param p_file
		 * media file - required.
		 * @param p_metadata
		 * Existing metadata - optional.
		 */
		@SuppressWarnings({ "deprecation", "unchecked" })
		private void prepareMetaData(pRunnable_Add p_transaction,
			pMediaDocument p_document,
			int p_mid,
			Object p_doc,
			File p_file,
			pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
		{
			final String i_purchase_account = p_transaction.prepareStringMetaData(p_doc, "metadata.purchase.account", p_metadata);
			String i_provider = p_transaction.prepareStringMetaData(p_doc, "metadata.provider", p_metadata);
			// A purchase account with no explicit provider is taken to mean an iTunes purchase.
			if (!pString.isValid(i_provider) && pString.isValid(i_purchase_account)) {
				i_provider = "iTunes";
			}
			// For internet shortcut files the link's host decides the provider and overrides any
			// value found above. The later host check wins if both match.
			if (pURLFileDocumentType.getDefaultInstance().accept(p_file)) {
				final URL i_url = pURLUtil.getInternetShortcutFileURL(p_file);
				if (i_url.getHost().indexOf(".youtube.") > 0 // www.youtube.com
					|| i_url.getHost().endsWith(".youtu.be")) {
					i_provider = "youtube";
				}
				if (i_url.getHost().equals("www.talktalktvstore.co.uk")) {
					i_provider = "TalkTalk TVStore";
				}
			}
			p_transaction.setProvider(i_provider);
			//
			String i_artist_name = null;
			// Artist fallback order: the supplied metadata, the file's string provider, the
			// document default, then "(Unknown)". The result is only used as the ALBUM_ARTIST
			// fallback below.
			if (p_metadata != null) {
				final Object i_val = p_metadata.get("metadata.artist");
				i_artist_name = i_val != null ? i_val.toString() : null;
			}
			if (!pString.isValid(i_artist_name)) {
				i_artist_name = pStringProviders.getDefaultInstance("metadata.artist", false).toString(p_file);
			}
			if (!pString.isValid(i_artist_name)) {
				i_artist_name = p_document.getDefaultStringValue(pMediaUtil.METADATA_TYPE.ARTIST, p_file);
			}
			if (!pString.isValid(i_artist_name)) {
				i_artist_name = "(Unknown)";
			}
			//
			Object i_author_name = p_transaction.prepareObjectMetaData(p_doc, "metadata.author", p_metadata);
			// A File author keeps the folder under "metadata.author.folder" and uses only its name
			// as the author.
			if (i_author_name instanceof File) {
				p_document.putValue("metadata.author.folder", i_author_name);
				i_author_name = ((File)i_author_name).getName();
			}
			//
			Object i_models_name = p_transaction.prepareObjectMetaData(p_doc, "metadata.models", p_metadata);
			// A File models value keeps the folder under "metadata.models.folder" and uses its
			// absolute path as the name.
			if (i_models_name instanceof File) {
				p_document.putValue("metadata.models.folder", i_models_name);
				i_models_name = ((File)i_models_name).getAbsolutePath();
			}
			//
			final String i_xml = p_transaction.prepareStringMetaData(p_doc, "metadata.iTunMOVI", p_metadata);
			piTunesMetadataPlist i_plist = null;
			if (pString.isValid(i_xml)) {
				// A parse failure is only logged. The plist stays null and the fields fall back to
				// the other sources.
				try {
					i_plist = new piTunesMetadataPlist(pXmlUtil.readString(i_xml));
				} catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibrary", "Failed to parse iTunesMovie data", ex);
				}
			}
			//
			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_value = null;
				final String i_name = i_type.getID();
				// String fields: explicit metadata first, then the iTunes plist, then the document
				// default. The result is trimmed.
				if (i_type.getValueClass().equals(String.class)) {
					i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_doc, i_name, p_metadata));
					if (!pString.isValid(i_value) && i_plist != null)
						i_value = i_plist.getMetadata().getString(i_name);
					if (!pString.isValid(i_value))
						i_value = p_document.getDefaultStringValue(i_type, p_file);
					i_value = pString.trim(i_value);
				}
				else {
					// Other fields take the raw supplied value. If there is none, the object
					// provider for the document is asked, and durations are rendered with
					// toFullString. The string metadata is used only when both return null.
					Object i_val = null;
					if (p_metadata != null)
						i_val = p_metadata.get(i_name);
					i_value = Objects.toString(i_val, null);
					if (i_val == null) {
						i_val = pObjectProviders.getDefaultInstance(i_name).toObject(p_doc);
						if (i_val instanceof pDuration)
							i_value = pDuration.toFullString(((pDuration)i_val).getMilliseconds()).toString();
						else
							i_value = Objects.toString(i_val, null);
					}
					if (i_val == null)
						i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_doc, i_name, p_metadata));
				}
				switch (i_type) {
					case ARTIST:
						if (!pString.isValid(i_value))
							i_value = "(Unknown)";
						break;

					case ALBUMARTIST:
						if (!pString.isValid(i_value))
							i_value = i_artist_name;
						break;

					case ALBUM:
						if (!pString.isValid(i_value))
							i_artist_name = i_value = "(Unknown)";
						break;

					// The provider always comes from the transaction, as set above, whatever value
					// was loaded.
					case PROVIDER:
						i_value = p_transaction.getProvider();
						break;

					case TITLE:
						// Without a title the file name is used. The extension is stripped only
						// for regular files, so folder names keep their dots.
						if (!pString.isValid(i_value)) {
							i_value = p_file.getName();
							if (p_file.isFile())
								i_value = pFilenameUtil.removeExtension(i_value);
						}
						break;

					default:
						break;
				}
				setProperty(p_document.getID(), i_name, i_value);
				// Types that do not persist and that have their own library name are also written
				// under that name, with "(Unknown)" in place of an empty value.
				if (!i_type.persists()
					&& !i_type.getLibraryName().equals(i_type.getID())) {
					i_value = pString.isValid(i_value) ? i_value : "(Unknown)";
					setProperty(p_document.getID(),
						i_type.getLibraryName(),
						i_value);
				}
			}
			for (final String i_name : pMediaUtil.MNAME_NOTYPE) {
				String i_value = p_transaction.prepareStringMetaData(p_doc, i_name, p_metadata);
				// Subtitle files in the media file's folder are matched by name. "Film.mkv" takes
				// "Film.srt", with the language from the subtitle's provider, and "Film.en.srt",
				// "Film_en.srt" or "Film-en.srt", with the language parsed from the suffix.
				// "Filmx.srt" is skipped.
				if (i_name.equals("metadata.tracks")) { // external subtitles
					final File[] i_srts = p_file.getParentFile().listFiles((FileFilter) pSubtitleFileDocumentType.getDefaultInstance());
					// listFiles returns null when the folder cannot be read, so no subtitles are
					// added.
					if (i_srts != null
						&& i_srts.length > 0) {
						// check if subtitle files can be mapped to media file
						String i_lang = null;
						final String i_fname = p_file.getName();
						final int i_ext = pFilenameUtil.indexOfExtension(i_fname, i_fname.length());
						for (final File i_srt : i_srts) {
							i_lang = null;
							final String i_sname = i_srt.getName();
							final int i_sext = pFilenameUtil.indexOfExtension(i_sname, i_sname.length());
							if (pString.equals(i_fname, 0, i_ext, i_sname, 0, i_sext)) { // same base name
								i_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_srt);
							} else if (pString.startsWith(i_sname, 0, i_sext, i_fname, 0, i_ext)) { // base name, separator, language
								// After a matching prefix, the character at the media file's
								// extension index is the separator.
								final char i_schar = i_sname.charAt(i_ext);
								switch (i_schar) {
									case '.':
									case '_':
									case '-':
										i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_sname, i_ext + 1, i_sext);
										// A suffix that is not a known locale skips this subtitle
										// file.
										if (i_lang == null)
											continue;
										break;

									default:
										continue;
								}
								// For VTT files a language read from the file wins over the one
								// taken from the name.
								if (pVTTFileDocumentType.getDefaultInstance().accept(i_srt)) {
									i_lang = pString.selectValid(
										pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_srt),
										i_lang);
								}
							}
							if (pString.isValid(i_lang)) {
								try {
									String i_d = pString.valueOf(pSubtitleFileDocumentType.getDefaultInstance().getValue(i_srt, "filetype"), null);
									i_d = pString.selectValid(i_d, "Subtitle Files");
									// Each track reads like "id:srt<md5>,type:s,name:Subtitle
									// Files,lang:en,f:<format>,filename:Film.en.srt". Tracks are
									// joined to any existing value with '|'.
									String i_t = new StringBuilder("id:srt").append((Object)pMD5.getMD5Checksum(i_srt)).append(",type:s,name:").append(i_d).append(",lang:").append(i_lang).toString();
									i_t += ",f:" + pString.selectValid(pString.valueOf(pSubtitleFileDocumentType.getDefaultInstance().getValue(i_srt, "metadata.format"), null), "");
									i_t += ",filename:" + i_srt.getName();
									i_value = pString.isValid(i_value) ? i_value + '|' + i_t : i_t;
								} catch (final Exception e) {
									if (pStaticTraceImpl.isWarningEnabled())
										pStaticTraceImpl.warn("MediaLibrary", "Failed to generate MD5 checksum for file: ", i_srt.getAbsolutePath());
								}
							}
						}
					}
				}
				//
				setProperty(p_document.getID(), i_name, i_value);
			}
			for (final String i_name : pMediaUtil.MNAMES_CREATE) {
				final Object i_value = p_transaction.prepareObjectMetaData(p_doc, i_name, p_metadata);
				setProperty(p_document.getID(), i_name, pString.valueOf(i_value, null));
			}
			final Dimension i_dim = p_document.getMetadata().getDimension();
			// Height 720 or more marks HD. Height 1080 or more sets both HD and FHD.
			if (i_dim != null
				&& i_dim.height >= 720) {
				setProperty(p_document.getID(), "metadata.video.hd", "true");
			}
			if (i_dim != null
				&& i_dim.height >= 1080) {
				setProperty(p_document.getID(), "metadata.video.fhd", "true");
			}
			//
			final String i_year = getProperty(p_document.getID(), "metadata.year");
			final String i_release_date = getProperty(p_document.getID(), "metadata.release.date");
			// The year is derived only when it is missing. "2014-05-02" gives "2014". No year is
			// set if there is no '-' or it is the first character.
			if (i_year == null) {
				if (i_release_date != null) {
					final int i_pos = i_release_date.indexOf('-');
					if (i_pos > 0)
						setProperty(p_document.getID(), "metadata.year", i_release_date.substring(0, i_pos));
				}
			}
			//
			if (i_plist != null) {
				for (final String i_key : i_plist.getMetadataSupportedKeys()) {
					final String i_value = i_plist.getMetadata().getString(i_key);
					if (i_value != null) {
						setProperty(p_document.getID(), i_key, i_value);
					}
				}
			}
			//
			prepareArtwork(p_transaction, p_document, p_doc, p_file, p_metadata, p_document.getMetadata().getDuration());
		}

		/**
		 * rescan metadata ...
		 */
		@SuppressWarnings({ "deprecation", "unchecked" })
		private void rescanMetaData(final String p_trace_prefix, pRunnable_Add p_transaction
			, pMediaDocument p_document, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
			// p_metadata must not be null. Only the types it has keys for are refreshed, and their
			// values are read again from the file, not taken from the map.
			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_value = null;
				final String i_name = i_type.getID();
				if (p_metadata.get(i_name) != null) {
					if (i_type.getValueClass().equals(String.class)) {
						i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_file, i_name, null));
						if (!pString.isValid(i_value))
							i_value = p_document.getDefaultStringValue(i_type, p_file);
						i_value = pString.trim(i_value);
					}
					else {
						Object i_val = null;
						// i_val is always null here, so the object provider is always asked, with
						// the document as input.
						if (i_val == null) {
							i_val = pObjectProviders.getDefaultInstance(i_name).toObject(p_document);
							if (i_val instanceof pDuration)
								i_value = pDuration.toFullString(((pDuration)i_val).getMilliseconds()).toString();
							else
								i_value = Objects.toString(i_val, null);
						}
						if (i_val == null)
							i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_file, i_name, null));
					}
					//
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("MediaLibrary", p_trace_prefix, "Rescan file ", p_file.getAbsolutePath(), ": ", i_name, ": ", i_value);
					setProperty(p_document.getID(), i_name, i_value);
					//
					if (!i_type.persists()
						&& !i_type.getLibraryName().equals(i_type.getID())) {
						i_value = pString.isValid(i_value) ? i_value : "(Unknown)";
						setProperty(p_document.getID(),
							i_type.getLibraryName(),
							i_value);
					}
				}
			}
			//
			if (p_metadata.get("metadata.artwork") != null)
				prepareArtwork(p_transaction, p_document, p_document, p_file, p_metadata, p_document.getMetadata().getDuration());
		}

		/**
		 * Configures artwork.<br>
		 *
		 * @param p_document
		 * document - required.
		 * @param i_art
		 * artwork (bytes, stream or file)
		 *
		 * @return <code>true</code> if the artwork was stored
		 */
		public boolean storeArtwork(pMediaDocument p_document, Object i_art) throws Exception {
			final int i_height = getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
			if (i_art instanceof byte[]) {
				final File i_artf = getDefaultThumbnailFile(p_document.getID());
				pUnix.createFileFolder(i_artf);
				pUnix.writeFile((byte[])i_art, i_artf);
				pMediaPlugin.saveToJPEG(i_artf, i_artf, i_artf, i_height);
				final File i_backup = getMediaLibrary().getBackupFile(i_artf);
				if (i_backup != null)
					pUnix.copyFile(i_artf, i_backup);
				i_artf.setLastModified(System.currentTimeMillis());
				p_document.getMediaLibrary().putValue(new StringBuilder("session_t_").append(p_document.getListID()).append('_').append(p_document.getID()).toString(), UUID.randomUUID().toString());
				return true;
			}
			else if (i_art instanceof InputStream) {
				try {
					final File i_artf = getDefaultThumbnailFile(p_document.getID());
					pUnix.createFileFolder(i_artf);
					pUnix.copyFile((InputStream)i_art, i_artf);
					pMediaPlugin.saveToJPEG(i_artf, i_artf, i_artf, i_height);
					final File i_backup = getMediaLibrary().getBackupFile(i_artf);
					if (i_backup != null)
						pUnix.copyFile(i_artf, i_backup);
					i_artf.setLastModified(System.currentTimeMillis());
					p_document.getMediaLibrary().putValue(new StringBuilder("session_t_").append(p_document.getListID()).append('_').append(p_document.getID()).toString(), UUID.randomUUID().toString());
					return true;
				} catch (final Throwable ex) {
					ex.printStackTrace();
					try {
						((InputStream)i_art).close(); // we do not do anything with image anymore ...
					} catch (final IOException ex2) {
						ex2.printStackTrace();
					}
				}
			}
			else if (i_art instanceof File && pUnix.testFileExists((File)i_art)) {
				return storeArtFile(p_document, (File)i_art);
			}
			return false;
		}

		/**
		 * Resolve/prepare artwork.<br>
		 *
		 * @param p_transaction
		 * transation in progress - optional.
		 * @param p_document
		 * document - required.
		 * @param p_doc
		 * document - required.
		 * @param p_file
		 * file - optional.
		 * @param p_metadata
		 * metadata - optional.
		 * @param p_duration
		 * media duration.
		 *
		 * @return <code>true</code> if the artwork provided for the file was stored
		 */
		@SuppressWarnings("unchecked")
		public boolean prepareArtwork(pRunnable_Add p_transaction
			, pMediaDocument p_document, Object p_doc, File p_file
			, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, final pDuration p_duration) {
			final int i_height = getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
			Object i_art = null;
			try {
				// Artwork from the file's own provider is tried first. Only success there makes
				// this method return true.
				i_art = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_file);
				if (storeArtwork(p_document, i_art)) {
					return true; // done
				}
				// With a transaction the fallbacks run in order: a URI string to download, artwork
				// next to p_doc, artwork next to p_file, then for movies "=Html/i-<folder>.jpg" in
				// the folder above, and last a screenshot of a video file.
				if (p_transaction != null) {
					boolean i_done = false;
					i_art = p_transaction.prepareObjectMetaData(p_doc, "metadata.artwork", p_metadata);
					if (i_art instanceof String) {
						try {
							getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.ARTWORK, p_document,
								new pImageURIDocument(new URI((String)i_art)));
							i_done = true;
						} catch (final Throwable ex) {
							ex.printStackTrace();
						}
					}
					// Artwork next to p_doc is looked up only when the transaction gave no artwork
					// value at all.
					if (i_art == null && p_doc instanceof File
						&& (i_art = getArtworkFile((File)p_doc)) != null) {
						storeArtFile(p_document, (File)i_art);
						i_done = true;
					}
					if (!i_done && p_file != null
						&& (i_art = getArtworkFile(p_file)) != null) {
						storeArtFile(p_document, (File)i_art);
						i_done = true;
					}
					if (i_art == null && p_file != null
						&& p_file.getParentFile() != null
						&& p_file.getParentFile().getParentFile() != null
						&& p_document instanceof pMovies_Media) {
						final File i_parent = p_file.getParentFile();
						final File i_thumb = new File(i_parent.getParentFile(),
							"=Html/i-" + i_parent.getName() + ".jpg");
						if (i_thumb.exists()) {
							storeArtFile(p_document, i_thumb);
							i_done = true;
						}
					}
					// Screenshots are taken only from regular files with video, and never from
					// ".url" shortcuts.
					if (!i_done && p_file != null
						&& p_file.isFile()
						&& p_document.getMetadata().hasVideo()
						&& !pFilenameUtil.extensionMatches(p_file.getName(), ".url")) {
						final pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
						pTranscoderManager.screenshot(p_file, -1L, i_thumb, p_duration, p_document.getFragment());
						if (i_thumb.exists()) {
							pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
							storeArtFile(p_document, i_thumb, false);
							i_done = true;
						}
					}
				}
				else { // no p_transaction
					if (p_file != null
						&& (i_art = getArtworkFile(p_file)) != null) {
						storeArtFile(p_document, (File)i_art);
					}
				}
			} catch (final Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibrary", "Failed to update artwork: ",
						i_art != null ? i_art.toString() : "null",
						ex);
			}
			// Whatever happened above, "=Html/SC_<base name>.jpg" beside the file is passed on as
			// an image. For example "Film.mkv" gives "=Html/SC_Film.jpg".
			if(p_file != null) {
				final String i_fname = p_file.getName();
				final File i_sc = new File(p_file.getParentFile(),
					pSubString.concat("=Html/SC_", i_fname, 0,
						pFilenameUtil.indexOfExtension(i_fname, i_fname.length()), ".jpg"));
				if (i_sc.exists())
					getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.IMAGE, p_document,
						new pImageURIDocument(i_sc.toURI()));
			}
			// Reached even when a fallback stored artwork, so false does not mean that no artwork
			// was stored.
			return false;
		}

		/**
		 * Update artwork for file.<br>
		 *
		 * @param p_document
		 * document - required.
		 * @param i_art
		 * artwork file - required.
		 *
		 * @return result of storing the artwork file
		 */
		private boolean storeArtFile(pMediaDocument p_document, File i_art)
			throws pIOException
			, pFileNotFoundException
			, IOException {
			// This form always passes true as the third argument.
			return storeArtFile(p_document, i_art, true);
		}

		/**
		 * Stores the <code>i_art</code> file for this <code>p_document</code>.
		 * @param p_document  The document to store artwork file for. 
		 * @param i_art  The <code>File</code> to store, never {@code null}.
		 * @param p_refer_enabled  Enables the artwork to be referred as location in this library.
		 * @return  Whether any art has been stored.
		 * @throws pIOException
		 * @throws pFileNotFoundException
		 * @throws IOException  
		 */
		private boolean storeArtFile(pMediaDocument p_document, File i_art, boolean p_refer_enabled) throws pIOException, pFileNotFoundException, IOException
		{
			// The art.(path).id property records which document first copied this artwork as its
			// default thumbnail. If it names another document, that copy is shared rather than
			// duplicated.
			String i_id = getProperty("art.("+i_art.getAbsolutePath()+").id", null);
			if (i_id != null && !pString.equals(i_id, p_document.getID())) {
				// this artwork already stored as default thumbnail for another document in this list
				// so share that default thumbnail, i.e. NOT store a separate/new default thumbnail.
				String i_sharing = getProperty("art.("+i_art.getAbsolutePath()+").shares", null, "");
				// The shares value is a comma-separated list of IDs. With owner 3 and this
				// document 7, "3" becomes "3,7".
				setProperty("art.("+i_art.getAbsolutePath()+").shares", null, i_sharing + "," +p_document.getID());

				setProperty(p_document.getID(), "metadata.artwork.id", i_id); // point to the same id as exactly like that of the art
				p_document.getMediaLibrary().putValue("session_t_"+p_document.getListID()+'_'+p_document.getID(), pString.toString(i_art.lastModified()));
				return true;
			}
			File i_artf = getDefaultThumbnailFile(p_document.getID());
			if (i_artf != null) {
				// a default thumbnail location is available
				if (!(i_artf instanceof pTempFile) && p_refer_enabled &&
					getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED, getID()))
				{
					// thumbnail can be replaced by a reference-ed file
					setProperty(p_document.getID(), "metadata.artwork", i_art.getAbsolutePath());

					// The old thumbnail's time must be read before the delete below, because
					// File.lastModified returns 0 once the file is gone.
					String i_uid = pString.toString(i_artf.lastModified());
					// The copied thumbnail is dropped because the document now refers to the
					// original artwork path instead.
					getMediaLibrary().delete(i_artf, false, false); // this deletes file
					p_document.getMediaLibrary().putValue("session_t_"+p_document.getListID()+'_'+p_document.getID(), i_uid);
					return true;
				} else {
					// now actually copy the file into the folder of this library
					pUnix.createFileFolder(i_artf);
					pUnix.copyFile(i_art, i_artf);
					// The copy is stamped with the current time, while the session value below
					// still takes the source artwork's time.
					i_artf.setLastModified(System.currentTimeMillis());
	
					File i_backup = null;
					// A failed backup is only logged; the artwork still counts as stored.
					try {
						i_backup = getMediaLibrary().getBackupFile(i_artf);
						if (i_backup != null && pUnix.testFileExists(i_artf)) {
							pUnix.copyFile(i_artf, i_backup);
						}
					} catch (Exception ex) {
						if (pStaticTraceImpl.isWarningEnabled()) {
							pStaticTraceImpl.warn("MediaLibrary", "Failed to save backup for file: ", i_artf.getAbsolutePath(), ex.getMessage());
						}
					}
	
					setProperty(p_document.getID(), "metadata.artwork.id", p_document.getID()); // point to the default thumbnail name of this metadata object
					setProperty("art.("+i_art.getAbsolutePath()+").id", null, p_document.getID());
					setProperty("art.("+i_art.getAbsolutePath()+").shares", null, p_document.getID());
					setProperty("art."+p_document.getID(), null, i_art.getAbsolutePath());
					p_document.getMediaLibrary().putValue("session_t_"+p_document.getListID()+'_'+p_document.getID(), pString.toString(i_art.lastModified()));
					return true;
				}
			} else {
				// Without a default thumbnail location nothing is stored or recorded.
				return false;
			}
		}

		/**
		 * Preparations of the media library that have disk operations.
		 * @param p_transaction  the transaction that is processing.
		 * @param p_doc  the document.
		 * @param p_file  the video file.
		 */
		private void prepareBackdrop(pRunnable_Add p_transaction, pMediaDocument p_doc, File p_file)
		{
			File i_parent = p_file.getParentFile();
			String i_fname = p_file.getName();

			File i_bd;
			// PS is poster, BD is backdrop
			i_bd = new File(i_parent, pSubString.concat("=Html/BD_", i_fname, 0, pFilenameUtil.indexOfExtension(i_fname, i_fname.length()), ".jpg"));
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP, p_doc, i_bd);
				return;
			}
			i_bd = new File(i_parent, "=Html/BD_ALL.jpg");
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP, p_doc, i_bd);
				return;
			}

			// With neither image present, the existing default backdrop is deleted so no earlier
			// backdrop stays on the document.
			getMediaLibrary().delete(p_doc.getDefaultBackdropFile(), false, false);
		}
		/**
		 * Preparations of the media library that have disk operations.
		 * @param p_transaction  the transaction that is processing.
		 * @param p_doc  the document.
		 * @param p_file  the video file.
		 */
		private void preparePoster(pRunnable_Add p_transaction, pMediaDocument p_doc, File p_file)
		{
			File i_parent = p_file.getParentFile();
			String i_fname = p_file.getName();

			File i_bd;
			// PS is poster, BD is backdrop
			i_bd = new File(i_parent, pSubString.concat("=Html/PS_", i_fname, 0, pFilenameUtil.indexOfExtension(i_fname, i_fname.length()), ".jpg"));
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER, p_doc, i_bd);
				return;
			}
			i_bd = new File(i_parent, "=Html/PS_ALL.jpg");
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER, p_doc, i_bd);
				return;
			}

			// With no poster image found, the existing default poster file is deleted.
			getMediaLibrary().delete(p_doc.getDefaultPosterFile(), false, false);
		}
		
		/**
		 * Preparations of the media library that have disk operations.
		 * @param p_transaction  the transaction that is processing.
		 * @param p_doc  the document.
		 * @param p_file  the video file.
		 */
		private void prepareImage(pRunnable_Add p_transaction, pMediaDocument i_doc, File p_file)
		{
			// Only real files with video get a capture; ".url" entries are skipped.
			if (!p_file.isFile() || !i_doc.getMetadata().hasVideo() || pFilenameUtil.extensionMatches(p_file.getName(), ".url")) {
				return;
			}
			
			// capture a screenshot of the video as its image
			try {
				pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
				pTranscoderManager.screenshot(p_file, -1L, i_thumb, i_doc.getMetadata().getDuration(), i_doc.getFragment());
				if (i_thumb.exists()) {
					// The capture is re-saved in place as JPEG before it is set as the document
					// image.
					pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, 600);

					// An IOException anywhere in the capture leaves the document image unchanged,
					// with nothing reported.
					i_doc.getMediaLibrary().setImage(IMAGE_TYPE.IMAGE, null, i_doc, new pImageURIDocument(i_thumb.toURI()), "capture");
				}
			} catch (IOException ex2) {
			}


		}

		/**
		 * Gets the document currently loaded in library.
		 * @param p_id  the id of the document;
		 * @return the document or {@code null} if no such document is loaded.
		 */
		public pMediaDocument get(String p_id)
		{
			return m_medias.get(p_id);
		}
		/**
		 * Gets the document currently loaded in library.
		 * @param p_file  the file loaded from;
		 * @return the document or {@code null} if no such document is loaded.
		 */
		public pMediaDocument get(File p_file)
		{
			Object i_doc = m_medias_index.get(p_file);
			// When several documents share the file the index holds an array, so this returns
			// null.
			if (i_doc instanceof pMediaDocument) {
				return (pMediaDocument)i_doc;
			}
			return null;
		}

		private pMediaDocument remove(pRunnable_MediaLibrary p_runnable, pMediaDocument p_doc)
		{
			if (p_doc == null) {
				return null;
			}
			String i_mid = p_doc.getID();
			if (i_mid == null) {
				return null;
			}
			if (p_runnable != null) {
				p_runnable.reportRemovedObject(p_doc);
			}
			// The runnable above is told of the removal even when the ID is not in this list. In
			// that case p_doc is still returned, without any cleanup.
			pMediaDocument i_doc = m_medias.remove(i_mid);
			if (i_doc != null) {
				getMediaLibrary().m_handler_findMetadata.remove(i_doc);

				File i_file = p_doc.getFile();
				if (i_file != null) {
					// This drops the whole index entry for the file, which may be an array shared
					// with other documents.
					m_medias_index.remove(i_file);

					// keep file reference
					setProperty(i_mid, "file", "#"+i_file.getAbsolutePath());
				}
				getHandlerCounters().remove(p_doc);

				removeDocumentPositionFragment(i_doc);
				addDeletedId(i_mid);
				setDefaultThumbnailFile(p_doc, null);
				for (File i_afile : i_doc.getDefaultImageFiles()) {
					getMediaLibrary().delete(i_afile, false, false);
				}
				setProperty(i_mid, "metadata.artwork", null);
				setProperty(i_mid, "metadata.title.sort", null);

				p_doc.getMediaLibrary().putValue("session_t_"+p_doc.getListID()+'_'+p_doc.getID(), null);
				// Dispose runs last, because every cleanup step above still uses the document's ID
				// and list ID.
				p_doc.dispose();
				updated();
				return p_doc;
			}
			return p_doc;
		}
		/**
		 * Removes the documents loaded from the given file from this list.
		 * @param p_runnable  the runnable to report removed documents to, may be {@code null}.
		 * @param p_file  the file of the documents to remove.
		 * @return the removed document if the file had a single document, otherwise {@code null}.
		 */
		public pMediaDocument remove(pRunnable_MediaLibrary p_runnable, File p_file)
		{
			if (p_file == null) {
				return null;
			}
			Object i_obj = m_medias_index.get(p_file);
			if (i_obj instanceof pMediaDocument) {
				return remove(p_runnable, (pMediaDocument)i_obj);
			}
			// Several documents loaded from one file are all removed, and null is returned since
			// there is no single result.
			if (i_obj instanceof pMediaDocument[]) {
				for (pMediaDocument i_doc : (pMediaDocument[])i_obj) {
					remove(p_runnable, i_doc);
				}
				return null;
			}
			return null;
		}
		
		/**
		 * Loads the documents stored in the properties of this list.
		 */
		private void load()
		{
			if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library...");

			// Document IDs are the decimal strings 0 to max-1. With a max of 3, IDs "0", "1" and
			// "2" are scanned.
			m_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null));
			m_medias = new pMediaLibrary$pMediaDocumentList$1(this, m_medias_max_index);

			m_medias_index = new HashMap<File, Object>(m_medias_max_index);
			int n = 0;
			for (int i = 0; i < m_medias_max_index; i++) {
				String i_id = pString.toString(i);

				String i_file = getProperty(i_id, "file");
				// IDs with no file property are skipped entirely and are not recorded as deleted.
				if (i_file != null) {
					// entries starting with '#' are removed documents
					if (!i_file.startsWith("#") && pString.isValid(i_file)) {
						if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", i_file, " into library...");
						File i_afile = new pFileUtil.pFile(i_file);
						pMediaDocument i_doc = createNewDocument(i_afile, i_id);
						i_doc.m_data_parent_list = this;

						i_doc.setAdded(0);
						m_medias.put(i_doc.getID(), i_doc);

						// several documents may share the same file
						Object i_obj = m_medias_index.get(i_afile);
						// The index value grows from one document to an array: d1, then [d1,d2],
						// then [d1,d2,d3], in load order.
						if (i_obj != null) {
							if (i_obj instanceof pMediaDocument) {
								pMediaDocument[] i_docs = new pMediaDocument[] {(pMediaDocument)i_obj, i_doc};
								m_medias_index.put(i_afile, i_docs);
							}
							if (i_obj instanceof pMediaDocument[]) {
								pMediaDocument[] i_docs = new pMediaDocument[((pMediaDocument[])i_obj).length + 1];
								for (int j = 0; j < ((pMediaDocument[])i_obj).length; j++) {
									i_docs[j] = ((pMediaDocument[])i_obj)[j];
								}
								i_docs[i_docs.length - 1] = i_doc;
								m_medias_index.put(i_afile, i_docs);
							}
						} else {
							m_medias_index.put(i_afile, i_doc);
						}
						getHandlerCounters().add(i_doc, true);

						// stored position fragments
						loadDocumentPositionFragment(i_doc);
						n++;
					} else {
						addDeletedId(i_id);
					}
				}
			}
			updated();
			
			if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library... (", pString.toString(n), " document(s)) Done.");
		}
		
		private void loadDocumentPositionFragment(pMediaDocument i_doc)
		{
			pFragmentPosition i_position = null;

			String i_start = getProperty(i_doc.getID(), "start-time");
			String i_end   = getProperty(i_doc.getID(), "stop-time");
			// Start and stop are applied only as a pair. A parse failure is ignored, leaving any
			// earlier fragment on the document.
			if (i_start != null && i_end != null) {
				try {
					if (i_position == null) {
						i_position = new pFragmentPosition();
					}
					i_position.setStartPosition(pLongUtil.parsePositiveLong(i_start, 0, i_start.length(), 10));
					i_position.setEndPosition(pLongUtil.parsePositiveLong(i_end, 0, i_end.length(), 10));
					i_doc.setFragment(i_position);
				} catch (NumberFormatException ex2) {
				}
			}

			for (String i_name : pFragmentPosition.getSupportedPositionNames()) {
				String i_value = getProperty(i_doc.getID(), i_name);
				if (pString.isValid(i_value)) {
					try {
						if (i_position == null) {
							i_position = new pFragmentPosition();
						}
						// Named positions are parsed as int, while start and stop are parsed as
						// positive longs.
						i_position.setPosition(i_name, Integer.parseInt(i_value, 10));
						// The same position object is set again after each name, so the document
						// ends up holding all parsed values.
						i_doc.setFragment(i_position);
					} catch (NumberFormatException ex2) {
					}
				}
			}

		}

		private void saveDocumentPositionFragment(pMediaDocument i_doc)
		{
			Object i_fragment = i_doc.getFragment();
			
			// Only pFragmentPosition fragments are saved; any other fragment leaves the stored
			// properties unchanged.
			if (i_fragment instanceof pFragmentPosition) {
				pFragmentPosition i_position = (pFragmentPosition)i_fragment;
				setProperty(i_doc.getID(), "start-time", pString.toString(i_position.getStartPosition()));
				setProperty(i_doc.getID(), "stop-time" , pString.toString(i_position.getEndPosition()));
	
				// Only names present in this position are written. Removal clears every supported
				// name, so stale names can remain until then.
				for (String i_name : i_position.getPositionNames()) {
					setProperty(i_doc.getID(), i_name, pString.toString(i_position.getPosition(i_name)));
				}
			}
		}

		private void removeDocumentPositionFragment(pMediaDocument i_doc)
		{
			setProperty(i_doc.getID(), "start-time", null);
			setProperty(i_doc.getID(), "stop-time" , null);

			for (String i_name : pFragmentPosition.getSupportedPositionNames()) {
				setProperty(i_doc.getID(), i_name, null);
			}
		}

		public List<String> search(pString.pTextMatch p_text, pString.pTextMatch p_textb, List<String> i_result, List<pString.pTextMatch.pMatch> p_matches)
		{
			// A caller-supplied result list is cleared and reused, so earlier contents are lost.
			if (i_result == null) {
				i_result = new ArrayList<String>();
			} else {
				i_result.clear();
			}

			for (String i_id : pMediaLibraryConstants.MNAME_SEARCH) {
				// p_matches is a scratch buffer shared by every search name and is cleared before
				// each one.
				if (p_matches == null) {
					p_matches = new ArrayList<pString.pTextMatch.pMatch>();
				} else {
					p_matches.clear();
				}
				List<pString.pTextMatch.pMatch> i_matches = search(m_medias_storage, i_id, p_text);
				if (i_matches != null) {
					int i_len = i_matches.size();
					for (int i = 0; i < i_len; i++) {
						pString.pTextMatch.pMatch i_match = i_matches.get(i);
						String i_skey = Objects.toString(i_match.getUserObject(), null);
						// IDs are de-duplicated across search names and kept in first-found order.
						// A match with no user object adds null, at most once.
						if (!i_result.contains(i_skey)) {
							i_result.add(i_skey);
						}
					}
				}
			}
			return i_result;
		}
  }

  public static class pMediaDocumentGroup_Group extends pMediaDocumentGroup {
    private pFastListUnion m_children;

    static {
      for (String i_key : new String[]{
                                       "metadata.book.count"
                                      ,"metadata.episode.count"
                                      ,"metadata.image.count"
                                      ,"metadata.movie.count"
                                      ,"metadata.musicVideo.count"
                                      ,"metadata.pictureFolder.count"
                                      ,"metadata.playlist.count"
                                      ,"metadata.songs.count"
                                      ,"metadata.track.count"
                                      ,"metadata.video.count"
                                      }) {

        // Each count for a picture group is the sum of the handler counters, every direct document
        // and every child group, e.g. "3" + "1" + "1" + "5" gives "10"; a value that fails to
        // parse adds nothing.
        pStringProviders.getDefaultInstance(i_key,false).addStringProvider(pPictures_Group.class,new pStringProviders.pStringProvider<pPictures_Group>() {
          public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pPictures_Group p_object) {
            long i_total = 0;

            String i_value = p_parent.toString(p_object.getHandlerCounters());
            if (i_value != null) {
              try {
                i_total += pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);
              } catch (NumberFormatException ex) {
                // Do nothing
              }
            }
            for (Object i_object : p_object.getObjectList()) {
              if (i_object instanceof pMediaDocument) {
                i_value = p_parent.toString(i_object);
                if (i_value != null) {
                  try {
                    i_total += pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);
                  } catch (NumberFormatException ex) {
                    // Do nothing
                  }
                }
              }
            }
            pBaseSimpleList i_children = p_object.getChildren();
            if (i_children != null) {
              for (Object i_group : i_children.getObjectList()) {
                if (i_group instanceof pMediaDocumentGroup) {
                  i_value = p_parent.toString(i_group);
                  if (i_value != null) {
                    try {
                      i_total += pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);
                    } catch (NumberFormatException ex) {
                      // Do nothing
                    }
                  }
                }
              }
            }
            return pString.toString(i_total);
          }
        });
      }
    }
    public pMediaDocumentGroup_Group(pMediaDocumentGroupList p_list,pMediaDocumentList p_docs,pMediaLibrary.pGroupKey p_key,String p_id) {
      super(p_list,p_docs,p_key,p_id);
    }
    /**
     * Inside a hierarchy, every group except the root takes the later of its own time and the
     * parent list's time, so a change anywhere in the list counts as a change here.
     */
    public long lastModified() {
      long i_result = super.lastModified();
      if (m_parent == null) {
        return i_result;
      }
      if (m_parent.supportsHierarchy() == false) {
        return i_result;
      }
      if (this == m_parent.getRootGroup()) {
        return i_result;
      }
      i_result = Math.max(m_parent.lastModified(),i_result);
      return i_result;
    }
    /**
     * Returns null for a flat list; otherwise the union is built once and cached, following the
     * parent list.
     */
    public pBaseSimpleList getChildren() {
      if (m_parent == null) {
        return null;
      }
      if (m_parent.supportsHierarchy() == false) {
        return null;
      }
      if (m_children == null) {
        // Keeps only the groups of the parent list that sit directly below this one
        m_children = new pMediaLibrary$pMediaDocumentGroup_Group$2(this);
        m_children.addList(m_parent.getList());
      }
      return m_children;
    }
    /**
     * A group is never its own child, the root's children are names without a backslash, and any
     * other name goes to dirnameEquals with the candidate's name first.
     */
    public boolean isChildren(pMediaDocumentGroup p_group) {
      if (p_group == null) {
        return false;
      }
      String i_name  = getName();
      String i_gname = p_group.getName();
      if (i_name.equals(i_gname)) {
        return false;
      }
      if (i_name.equals("(Root)")) {
        if (i_gname.indexOf('\\') < 0) {
          return true;
        }
        return false;
      }
      return pMediaLibrary.dirnameEquals(i_gname,i_name);
    }
  }

  public static class pMediaLibrary_FutureTask extends pFutureTask_WithJSONStatus implements pHasSequencingID, pHasTitle, pHasValues
  {
    private pSwingUtil.pRunnable m_data_runnable_root;
    private pMediaDocument m_document;
    private File m_file_old;
    private File m_rename;
    private ArrayList<File> m_files_to_delete;
    private String m_data_taskid;
    private String m_data_seqid;

    /**
     * Action reported by a runnable: its kind (created, updated or removed) and its target.
     */
    public static class pAction
    {
      /**
       * Action kinds: CREATED is 0, UPDATED is 1 and REMOVED is 2.
       */
      public static final int ACTION_CREATED = 0;
      public static final int ACTION_UPDATED = 1;
      public static final int ACTION_REMOVED = 2;

      private int m_data_action = ACTION_CREATED;
      private Object m_data_target;

      public pAction(int p_action, Object p_target)
      {
        m_data_action = p_action;
        m_data_target = p_target;
      }

      public int getAction()
      {
        return m_data_action;
      }

      public Object getTarget()
      {
        return m_data_target;
      }
    }

    public pMediaLibrary_FutureTask(pHandler_Threads.pHandler_Threads_Runnable p_runnable)
    {
      // Boolean.TRUE is the value the task yields on completion.
      super(p_runnable, Boolean.TRUE);

      m_data_runnable_root = p_runnable.m_runnable;
      // The sequencing ID is captured once, here; it stays null unless the runnable implements
      // pHasSequencingID.
      if (m_data_runnable_root instanceof pHasSequencingID) m_data_seqid = ((pHasSequencingID) m_data_runnable_root).getSequencingID();

      // The task ID comes from the runnable's "taskid" value and is null when that value is
      // absent.
      m_data_taskid = pString.valueOf(p_runnable.getValue("taskid"), null);
    }

    public String getSequencingID()
    {
      return m_data_seqid;
    }

    public String getTitle()
    {
      return m_data_runnable_root instanceof pHasTitle ? ((pHasTitle) m_data_runnable_root).getTitle() : null;
    }

    public Object getValue(CharSequence p_key)
    {
      return m_data_runnable_root instanceof pHasValues ? ((pHasValues) m_data_runnable_root).getValue(p_key) : null;
    }

    public void putValue(String p_key, Object p_value)
    {
      if (m_data_runnable_root instanceof pHasValues) ((pHasValues) m_data_runnable_root).putValue(p_key, p_value);
    }

    /**
     * The wrapped runnable keeps the failure in its first output; the wrapper run by the pool has
     * none.
     */
    @Override
    public boolean succeeded()
    {
      return !(m_data_runnable_root.getOutputData(0) instanceof Throwable);
    }

    @SuppressWarnings("unchecked")
    public List<pAction> getActions()
    {
      // Slot 0 is expected to hold a List of pAction; anything else, including null, gives null.
      Object i_out = m_data_runnable_root.getOutputData(0);
      return i_out instanceof List ? (List<pAction>) i_out : null;
    }

    public pMediaLibrary getMediaLibrary()
    {
      return ((pHandler_Threads.pHandler_Threads_Runnable) getRunnable()).m_library;
    }

    /**
     * Sets the document and its files, used to find the document's new MID.
     * 
     * @param p_document <code>pMediaDocument</code> subject instance of (being) updated for file changes.
     * @param i_file_old Modified/old/original file.
     * @param i_rename Renamed file.
     */
    public void setFiles(pMediaDocument p_document, File i_file_old, File i_rename)
    {
      m_document = p_document;
      m_file_old = i_file_old;
      m_rename = i_rename;
    }

    /**
     * Looks the <i>document</i> up again by its renamed or old file, using {@link pMediaLibrary#getMediaDocument(File)}.
     * 
     * @return New MID (list ID + ID) of the <i>document</i> if it changed, or <code>null</code>.
     */
    public String getNewDocumentMID()
    {
      // Returns null until setFiles has been given a document and an old file.
      if (m_document != null && m_file_old != null)
      {
        pMediaDocument i_new = null;
        // The renamed file, when set, takes precedence over the old one for the lookup.
        if (m_rename != null)
          i_new =
            m_document.getMediaLibrary().getMediaDocument(m_rename);
        else i_new = m_document.getMediaLibrary().getMediaDocument(m_file_old);

        // A MID is returned when the lookup finds another instance, or the same instance whose
        // list ID or ID has changed. The format is "<listID>/<ID>", e.g. "movies/42". Otherwise
        // the result is null.
        if (i_new != null) if (i_new != m_document)
          return i_new.getListID() + '/' + i_new.getID();
        else if (!i_new.getListID().equals(m_document.getListID()))
          return i_new.getListID() + '/' + i_new.getID();
        else if (!i_new.getID().equals(m_document.getID()))
          return i_new.getListID() + '/' + i_new.getID();
      }

      return null;
    }

    /**
     * Files which the action needs to delete after processed.
     * 
     * @param p_file <code>File</code> to delete.
     */
    public void addFileToDelete(File p_file)
    {
      // Locks on the task, so files added from other threads do not race with clear().
      synchronized (this)
      {
        if (m_files_to_delete == null) m_files_to_delete = new ArrayList<>();
        m_files_to_delete.add(p_file);
      }
    }

    /**
     * Deletes <i>files</i> scheduled and releases any reference to allow their GC.
     */
    public void clear()
    {
      synchronized (this)
      {
        if (m_files_to_delete != null)
        {
          int i_len = m_files_to_delete.size();
          for (int i = 0; i < i_len; i++)
            pFileUtil.asyncDelete(m_files_to_delete.get(i));

          m_files_to_delete.clear();
        }

        // Dropping the root runnable makes getTitle, getValue and putValue return null or do
        // nothing from now on.
        m_data_runnable_root = null;
        // Removes the task from the task registry by its ID before disposing, so it can no longer
        // be found by that ID.
        pFutureTask.removeTask(getID());
        dispose();
      }
    }

    /**
     * Task ID given by the runnable, might be <code>null</code>.
     * 
     * @return <code>String</code> task ID.
     */
    public String getTaskID()
    {
      return m_data_taskid;
    }

  }

  /**
   * Used for lists like artists, albums, genres and so on.
   */
  public static abstract class pMediaLibrary_ObjectList extends pChangeSupportHost implements pHasComponentProperties, pHasLastModified
  {
    /** Master table of items IDs or MIDs and data of this type of media. */
    protected pSimpleDBTable m_medias_storage;
    /** Last time list was modified. */
    private long m_date_lastModified = 0L;
    /** Library where this list is. */
    private pMediaLibrary m_library;
    /** List of IDs or MIDs of items that were deleted. */
    private ArrayList<String> m_deleted_ids;
    /** This list framework object, so components can easily adjust its properties. */
    private pFrameworkObject m_object;
    /** Type of data contained in this list. */
    private String m_type;
    /** Component properties of this list. */
    private pProperties m_properties_component;

    /**
     * Constructor builds library list ensuring there is a parent table.
     * 
     * @param p_type is the type of content in this list.
     * @param p_library is the library where this list is.
     */
    public pMediaLibrary_ObjectList(String p_type, pMediaLibrary p_library)
    {
      super(p_type);
      // m_object must be set before setComponentProperties, which applies the properties to it.
      m_object = new pFrameworkObject(p_type);
      m_type = p_type;
      m_library = p_library;
      // The list shares the library's properties instance rather than getting its own.
      setComponentProperties(m_library.getComponentProperties());

      try
      {
        // If the table cannot be obtained, the error is only printed. Storage then stays null:
        // getProperty returns null, setProperty does nothing and save() logs an error.
        m_medias_storage = m_library.m_data_db.getTable(p_type);
        // The list starts with the table's own modification time; updated() later replaces it with
        // the current time.
        m_date_lastModified = m_medias_storage.lastModified();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    /**
     * Releases the library reference.
     */
    public void dispose()
    {
      m_library = null;
    }

    /**
     * Comparator to sort the list.
     * 
     * @return <code>Comparator</code> of the list items.
     */
    abstract public Comparator<Object> getListComparator();

    /**
     * Releases the references held by this list.
     */
    public void clear()
    {
      m_object = null;
      m_library = null;
      m_medias_storage = null;
    }

    /**
     * Data type of this list.
     * 
     * @return Type as slug string.
     */
    public String getType()
    {
      return m_type;
    }

    /**
     * Returns the library where this list is.
     * 
     * @return <code>pMediaLibrary</code> of this list.
     */
    public pMediaLibrary getMediaLibrary()
    {
      return m_library;
    }

    /**
     * Framework object (component) of this list.
     * 
     * @return <code>pFrameworkObject</code> of this list.
     */
    public pFrameworkObject getFrameworkObject()
    {
      return m_object;
    }

    /**
     * Returns the real object list (of objects) of this object.
     * 
     * @return <code>pSimpleList</code> as root of objects managed by this handler.
     */
    public abstract pSimpleList getList();

    public File getDefaultThumbnailFile(pHasID p_doc)
    {
      return getDefaultThumbnailFile(p_doc.getID());
    }

    public File getDefaultThumbnailFile(String p_id)
    {
      // When the item has a "metadata.artwork.id" pointing at another item, that item's path is
      // used instead, following the chain. An ID that points at itself stops the redirect here.
      String i_id = getProperty(p_id, "metadata.artwork.id");
      if (pString.isValid(i_id) && !i_id.equals(p_id)) return getDefaultThumbnailFile(i_id);

      // The artwork path buckets items by ID divided by 1000, so ID "12345" gives
      // artwork/<type>/12/12345.jpg. The ID must parse as a base-10 int, or NumberFormatException
      // is thrown to the caller.
      int i_mid = Integer.parseInt(p_id, 10);
      return new File(getMediaLibrary().getFolder(),
        new StringBuilder("artwork/").append(getType()).append('/').append(pString.toString(i_mid / 1000)).append("/")
          .append(p_id).append(".jpg").toString());
    }

    public void setDefaultThumbnailFile(pHasID p_doc, File p_file)
    {
      setDefaultThumbnailFile(p_doc.getID(), p_file);
    }

    public void setDefaultThumbnailFile(String p_id, File p_file)
    {
      // Only a null file is handled, as a removal; any other value leaves storage and files
      // unchanged.
      if (p_file == null)
      {
        String i_id = getProperty(p_id, "metadata.artwork.id");
        if (pString.isValid(i_id))
        {
          String i_file = getProperty(new StringBuilder("art.").append(i_id).toString(), null);
          // The artwork ID has no file recorded, so only the links are cleared and no file is
          // deleted.
          if (i_file == null)
          {
            setProperty(new StringBuilder("art.").append(i_id).toString(), null, null);
            setProperty(p_id, "metadata.artwork.id", null);
            return;
          }

          // Each shared artwork file has a "shares" property keyed by its absolute path, holding a
          // comma-separated list of the item IDs that use it.
          String i_shared_propname =
            new StringBuilder("art.(").append(new File(i_file).getAbsolutePath()).append(").shares")
              .toString();
          String i_shares = getProperty(i_shared_propname, null);
          StringBuilder i_builder = new StringBuilder();
          String i_token = null;
          // Holds the tokenizer's position between calls, so each call returns the next token.
          int[] i_data = new int[1];
          // Rebuilds the shares list without this item. Every occurrence of p_id is dropped, and
          // the order of the other IDs is kept.
          while ((i_token = pStringTrimTokenizer.nextToken(i_shares, ',', i_data)) != null)
          {
            if (i_token.equals(p_id)) continue;

            if (i_builder.length() > 0) i_builder.append(',');

            i_builder.append(i_token);
          }

          // Other items still use the shared file, so only the shortened list is written and the
          // file is kept.
          if (i_builder.length() >= 1)
          {
            setProperty(i_shared_propname, null, i_builder.toString());
            return;
          }

          // This item was the last user, so every record of the shared artwork is removed: the art
          // entry, its shares list, its path-to-ID entry and this item's link.
          setProperty(new StringBuilder("art.").append(i_id).toString(), null, null);
          setProperty(i_shared_propname, null, null);
          setProperty(
            new StringBuilder("art.(").append(new File(i_file).getAbsolutePath()).append(").id")
              .toString(),
            null, null);
          setProperty(p_id, "metadata.artwork.id", null);
          // From here the file deleted is the shared artwork's, not this item's own default file.
          p_id = i_id;
        }

        // Without a shared artwork ID, the item's own default file, e.g.
        // artwork/<type>/12/12345.jpg, is deleted.
        int i_mid = Integer.parseInt(p_id, 10);
        int i = i_mid / 1000;
        File i_file = new File(getMediaLibrary().getFolder(),
          new StringBuilder("artwork/").append(getType()).append('/').append(i).append("/")
            .append(i_mid).append(".jpg").toString());

        getMediaLibrary().delete(i_file, false, false);
        return;
      }
    }

    public File getUserThumbnailFile(pHasID p_doc)
    {
      return getUserThumbnailFile(p_doc.getID());
    }

    /**
     * User artwork sits next to the default one with a "u" suffix, e.g. ID 12345 gives
     * artwork/<type>/12/12345u.jpg, so the two never overwrite each other.
     */
    public File getUserThumbnailFile(String p_id)
    {
      int i_mid = Integer.parseInt(p_id, 10);
      int i = i_mid / 1000;
      return new File(getMediaLibrary().getFolder(),
        new StringBuilder("artwork/").append(getType()).append('/').append(i).append("/")
          .append(i_mid).append("u.jpg").toString());
    }

    public void setUserThumbnailFile(pHasID p_doc, File p_file)
    {
      setUserThumbnailFile(p_doc, p_doc.getID(), p_file);
    }

    public void setUserThumbnailFile(pHasID p_doc, String p_id, File p_file)
    {
      // A null file means removal of the user artwork; nothing is done if no such file exists.
      if (p_file == null)
      {
        File i_file = getUserThumbnailFile(p_id);
        if (i_file != null && i_file.exists()) getMediaLibrary().delete(i_file, false, false);

        return;
      }

      // The call silently does nothing if the source is missing, unreadable or not a regular file.
      if (p_file == null || !p_file.exists() || !p_file.canRead() || !p_file.isFile()) return;

      try
      {
        File i_artf = getUserThumbnailFile(p_id);
        pUnix.copyFile(p_file, i_artf);
        // Stamps the copy with the current time, so its modification time reflects this update.
        i_artf.setLastModified(System.currentTimeMillis());
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Error setting user thumbnail (id:", p_id, "): ", p_file.getAbsolutePath(), ex);
      }
    }

    /**
     * Accepts artwork as byte[], URI, InputStream or File. Other types, including null, are
     * ignored, and failures are logged, not thrown.
     */
    public void updateArkwork(Object p_object, String p_id, Object i_art)
    {
      try
      {
        if (i_art instanceof byte[])
        {
          File i_artf = getDefaultThumbnailFile(p_id);
          if (i_artf != null)
          {
            pUnix.createFileFolder(i_artf);
            pUnix.writeFile((byte[]) i_art, i_artf);
          }
        }

        if (i_art instanceof URI)
        {
          setProperty(p_id, "thumbnail.uris", new StringBuilder(",").append(i_art.toString()).toString());
        }
        else if (i_art instanceof InputStream)
        {
          try
          {
            File i_artf = getDefaultThumbnailFile(p_id);
            if (i_artf != null)
            {
              pUnix.createFileFolder(i_artf);
              pUnix.copyFile((InputStream) i_art, i_artf);
            }
          }
          catch (Throwable ex)
          {
            ex.printStackTrace();
            try
            {
              ((InputStream) i_art).close();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
        else if (i_art instanceof File)
        {
          if (pUnix.testFileExists((File) i_art))
          {
            File i_artf = getDefaultThumbnailFile(p_id);
            if (i_artf != null)
            {
              pUnix.createFileFolder(i_artf);
              pUnix.copyFile((File) i_art, i_artf);
              i_artf.setLastModified(System.currentTimeMillis());
            }
          }
        }
      }
      catch (Throwable ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to update artwork: ", i_art.toString(), ex);
      }
    }

    /**
     * Adds an ID or MID of a deleted item to the list, once.
     * 
     * @param p_id ID or MID of the item.
     */
    protected void addDeletedId(String p_id)
    {
      // Created on first use with capacity 1. An ID already present is not added again.
      if (m_deleted_ids == null) m_deleted_ids = new ArrayList<>(1);

      if (!m_deleted_ids.contains(p_id)) m_deleted_ids.add(p_id);
    }

    /**
     * Removes an ID or MID of an item from the deletion list, wherever its position.
     * 
     * @param p_id ID or MID of the item.
     */
    protected void removeDeletedId(String p_id)
    {
      // Only one copy can exist, because addDeletedId skips duplicates.
      if (m_deleted_ids != null) m_deleted_ids.remove(p_id);
    }

    /**
     * Array of IDs or MIDs of items that have been deleted, using {@link #addDeletedId(String)}.
     * 
     * @return <code>String[]</code> of IDs, empty if none.
     */
    protected String[] getDeletedIds()
    {
      // Returns a new array each time, so callers cannot alter the internal list.
      if (m_deleted_ids != null) return m_deleted_ids.toArray(pString.STRINGS_EMPTY_ARRAY);

      return pString.STRINGS_EMPTY_ARRAY;
    }

    /**
     * The entries of the table whose value of p_name matches the text, through the table's own
     * search (an indexed column), one match per entry with the entry's ID as its user object;
     * null when the table cannot search.
     */
    protected static List<pString.pTextMatch.pMatch> search(pSimpleDBTable p_table, String p_name, pString.pTextMatch p_text)
    {
      if (p_table == null)
        return null;
      final String i_text = p_text.getString();
      final List<String> i_ids;
      try
      {
        i_ids = p_table.search(p_name, i_text, 0, i_text.length(), new ArrayList<String>(), false);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to search ", p_name, ": ", i_text, ex);
        return null;
      }
      if (i_ids == null)
        return null;
      final List<pString.pTextMatch.pMatch> i_result = new ArrayList<pString.pTextMatch.pMatch>(i_ids.size());
      for (String i_id : i_ids)
      {
        final pString.pTextMatch.pMatch i_match = new pString.pTextMatch.pMatch(Collections.singletonList(i_text));
        i_match.setUserObject(i_id);
        i_result.add(i_match);
      }
      return i_result;
    }

    /**
     * Reads a property of an item from the storage.
     * 
     * @param p_id ID of the item.
     * @param p_name Name of the property.
     * @return Property value, or <code>null</code> if none or on error.
     */
    public String getProperty(String p_id, CharSequence p_name)
    {
      try
      {
        if (m_medias_storage == null) return null;
        return m_medias_storage.getProperty(p_id, p_name);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to read property from DB: ", p_id, "/",
          p_name, ex);
      }

      return null;
    }

    /**
     * Reads a property of an item from the storage, with a default value.
     * 
     * @param p_id ID of the item.
     * @param p_name Name of the property.
     * @param p_default Default value.
     * @return Property value, or <code>null</code> if there is no storage or on error.
     */
    public String getProperty(String p_id, CharSequence p_name, String p_default)
    {
      try
      {
        // Without storage this returns null even when a default is given.
        if (m_medias_storage == null) return null;
        return m_medias_storage.getProperty(p_id, p_name, p_default);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to read property from DB: ", p_id, "/",
          p_name, "/", p_default, ex);
      }

      return null;
    }

    /**
     * Writes a property of an item to the storage, if any.
     * 
     * @param p_id ID of the item.
     * @param p_name Name of the property.
     * @param p_value Value of the property.
     */
    public void setProperty(String p_id, CharSequence p_name, String p_value)
    {
      try
      {
        // Without storage the write is silently skipped.
        if (m_medias_storage != null) m_medias_storage.setProperty(p_id, p_name, p_value);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to write property from DB: ", p_id, "/",
          p_name, "/", p_value, ex);
      }
    }

    /**
     * Saves the list storage.
     */
    public synchronized void save()
    {
      // Synchronized, so two saves of the same list never run at once.
      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Saving ", m_type, "...");

      try
      {
        m_medias_storage.save();
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Error saving ", m_type, "...", ex);
      }
    }

    /**
     * Root <i>media document</i> group of this list.
     * 
     * @return <code>pMediaDocumentGroup</code> or <code>null</code> if none.
     */
    public pMediaDocumentGroup getRootGroup()
    {
      return null;
    }

    /**
     * Root group of <i>document groups</i> of this list.
     * 
     * @return <code>pMediaDocumentGroupGroup</code> or <code>null</code> if none.
     */
    public pMediaDocumentGroupGroup getRootGroupGroup()
    {
      return null;
    }

    public long lastModified()
    {
      return m_date_lastModified;
    }

    public final void updated()
    {
      m_date_lastModified = System.currentTimeMillis();
    }

    public pProperties getComponentProperties()
    {
      // Created lazily, which also applies the new properties to the framework object.
      if (m_properties_component == null) setComponentProperties(new pProperties());

      return m_properties_component;
    }

    public void setComponentProperties(pProperties p_properties)
    {
      // Null is rejected, so getComponentProperties never returns null.
      if (p_properties == null) throw new IllegalArgumentException("Component properties cannot be null");

      m_properties_component = p_properties;
      applyComponentProperties();
    }

    protected void applyComponentProperties()
    {
      m_object.setComponentProperties(getComponentProperties());
    }
  }

  /**
   * Action adding data, such as files, to the library.
   */
  public class pRunnable_Add extends pRunnable_MediaLibrary
  {
    private pMetadataConfig m_config = new pMetadataConfig();
    private ArrayList<pMediaDocumentGroup> m_new_picture_groups = new ArrayList<>();

    private pFlags_AddFiles m_flags = pFlags_AddFiles.ADD_PLAYLIST_FILES;

    private String m_data_provider;

    public pRunnable_Add(Object p_data, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
    {
      super(null, p_data, new Object[] { p_data, p_metadata });

      // The title lists items separated by commas, e.g. "Add a.mp3, b.mp3".
      if (p_data != null) setTitle(new StringBuilder("Add ").append(p_data instanceof List ? pString.toString((List) p_data, ", ") : p_data.toString()).toString());

      // The image-metadata setting is read once, at construction; later configuration changes do
      // not affect this runnable.
      m_config.setReadImageMetadata(pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_READ_IMAGE_METADATA_ENABLED));
    }

    public void setFlags(pFlags_AddFiles p_flags)
    {
      // Null resets the flags to ADD_PLAYLIST_FILES, the same value as the initial default.
      m_flags = p_flags == null ? pFlags_AddFiles.ADD_PLAYLIST_FILES : p_flags;
    }

    /**
     * Returns the name of the provider adding something to the library, if any.
     * 
     * @return Provider name, or <code>null</code>.
     */
    public String getProvider()
    {
      return m_data_provider;
    }

    public void setProvider(String p_provider)
    {
      m_data_provider = p_provider;
    } 

		@Override
		public void run()
		{
			long i_start = System.currentTimeMillis();
			try
			{
				// The first data element is a File, a File[] or a List of File; the optional
				// second element is a read-only metadata map, and anything else there is ignored.
				Object i_obj = getData()[0];
				pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata = 
						(getData().length > 1 && getData()[1] instanceof pMapUtil.pReadOnlyMap) ?
						(pMapUtil.pReadOnlyMap)getData()[1] : null;
				
				if (i_obj instanceof File)
					m_handler_addfiles.addFile(this, (File)i_obj, i_metadata, m_flags);

				if (i_obj instanceof File[])
				{
					for (File i_file : (File[])i_obj)
					{
						m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
						// Abort is checked after each file, so the current file always finishes;
						// the grouping and save below still run after an abort.
						if (pThread.isAborted(this))
							break;
					}
				}
				
				if (i_obj instanceof List)
				{
					for (File i_file : (List<File>)i_obj)
					{
						m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
						if (pThread.isAborted(this))
							break;
					}
				}
				
				// The metadata config is only consulted while files are added, so it is cleared
				// once all of them are done.
				m_config.clear();
				
				// Fold newly created single-document picture groups into their existing parent group
				synchronized (pMediaLibrary.this)
				{
					for (pMediaDocumentGroup i_group : m_new_picture_groups)
					{
						// Only groups holding exactly one document and no child groups are folded.
						// A group named "a/b" whose single document is "b" moves that document
						// into the existing group "a" and is removed.
						if (i_group.size() == 1 && i_group.getChildren().size() == 0)
						{
							String i_parent_name = dirname(i_group.getName());
							String i_doc_name = basename(i_group.getName());
							if (i_parent_name.length() > 0 && i_doc_name.length() > 0)
							{
								pMediaDocument i_doc = i_group.elementAt(0);
								pGroupKey i_key = new pGroupKey(pMediaLibrary.this, i_parent_name, "");
								pMediaDocumentGroup i_parent = m_pictures_groups.get(i_key);
								if (i_parent != null && i_doc != null && i_doc.getName().equals(i_doc_name))
								{
									m_handler_update.moveToGroupImpl(this, i_doc, i_parent);
									m_pictures_groups.remove(this, i_group);
								}
							}
						}
					}
				}
				// Cleared so a later run of this task does not fold the same groups again.
				m_new_picture_groups.clear();
				
				save();
				
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
			}
			long i_end = System.currentTimeMillis();
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibrary", "Library update completed (in ", pString.toString(i_end - i_start), "ms).");
		}

		public pMediaLibrary_FutureTask execute()
		{
			return m_handler_threads.start(this, 3);
		}

		public void cacheNewPictureGroup(pMediaDocumentGroup i_group)
		{
			m_new_picture_groups.add(i_group);
		}

		private String prepareStringMetaData(Object p_file, String p_name, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
		{
			// Non-string results, such as the author folder URI, are turned into strings here;
			// null stays null.
			return pString.valueOf(prepareObjectMetaData(p_file, p_name, p_metadata), null);
		}

		private Object prepareObjectMetaData(Object p_file, String p_name, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
		{
			String i_sresult = null;
			if (p_file != null)
			{
				if (p_metadata != null)
				{
					Object i_result = p_metadata.get(p_name);
					if (i_result != null)
						i_sresult = i_result.toString();
				}
				
				if (i_sresult == null)
					i_sresult = pStringProviders.getDefaultInstance(p_name, false).toString(p_file);

				if (i_sresult != null)
				{
					// With the iTunes provider or an over-read name, the value found so far is
					// kept only as a fallback, and the config, folder and file-name rules below
					// get the first say.
					boolean i_overread = (pString.equalsIgnoreCase(getProvider(), "iTunes")
						|| pArrayUtil.contains(pMediaLibraryConstants.MNAME_OVERREAD, p_name));
					if (!i_overread)
						return i_sresult;
				}
			}
			
			if (p_file instanceof File)
			{
				Object i_obj = m_config.getMetadata((File)p_file, p_name);
				String i_value = Objects.toString(i_obj, null);
				if (pString.isValid(i_value))
				{
					// Pairs of (name, value) whose configured value is to be ignored
					boolean i_ignore = false;
					// The ignored-values array is read as (name, value) pairs, so its length must
					// be even.
					for (int i = 0; i < pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES.length; i += 2)
					{
						if (p_name.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i]) &&
								i_value.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i + 1]))
						{
							i_ignore = true;
							break;
						}
					}
					if (!i_ignore)
						return i_obj;
				}
				
				// The author is the folder directly below an "=Authors" ancestor folder
				if (p_name.equals("metadata.author"))
				{
					File i_parent = ((File)p_file).getParentFile();
					File i_child = (File)p_file;
					// The second variable trails one level below the first, so it ends on the
					// child of "=Authors". Example: for /m/=Authors/A/b/f.pdf the URI of
					// /m/=Authors/A is returned.
					while (i_parent != null)
					{
						if (i_parent.getName().equalsIgnoreCase("=Authors"))
							return i_child.toURI();
						
						i_parent = i_parent.getParentFile();
						i_child = i_child.getParentFile();
					}
				}
				
				// Defaults from the file name apply only when nothing was found, or when the title
				// found is just the bare file name.
				if (i_sresult == null || (p_name.equals("metadata.title") && i_sresult.equals(((File)p_file).getName())))
				{
					if (p_name.equals("metadata.title"))
					{
						i_sresult = pMovies_Media.getDefaultTitle(((File)p_file));
						if (!pString.isValid(i_sresult))
							i_sresult = pTVShows_Episode.getDefaultTitle(((File)p_file));
					}

					if (p_name.equals("metadata.year"))
						i_sresult = pMovies_Media.getDefaultYear(((File)p_file));

					if (p_name.equals("metadata.show"))
						i_sresult = pTVShows_Episode.getDefaultTVShow(((File)p_file));

					if (p_name.equals("metadata.season"))
						i_sresult = pTVShows_Episode.getDefaultSeason(((File)p_file));

					if (p_name.equals("metadata.tv.episode"))
						i_sresult = pTVShows_Episode.getDefaultEpisode(((File)p_file));

					if (p_name.equals("metadata.tv.episode.id"))
						i_sresult = pTVShows_Episode.getDefaultEpisodeID(((File)p_file));

					// Picture folders are checked before the TV show hints; if neither matches,
					// the type stays as found, possibly null.
					if (p_name.equals("metadata.type"))
					{
						String i_type_pictures = pMediaLibraryConstants.getTypesForPictureFolders()[0];
						if (pMediaUtil.FILTER_PICTURE_FOLDER.accept((File)p_file))
							return i_type_pictures;

						String i_type_tvshow = pMediaLibraryConstants.getTypesForTVShowMedias()[0];
						if (pString.isValid(pTVShows_Episode.getDefaultTVShow((File)p_file)))
							return i_type_tvshow;
						if (pString.isValid(pTVShows_Episode.getDefaultSeason((File)p_file)))
							return i_type_tvshow;
						if (pString.isValid(pTVShows_Episode.getDefaultEpisode((File)p_file)))
							return i_type_tvshow;
						if (pString.isValid(pTVShows_Episode.getDefaultEpisodeID((File)p_file)))
							return i_type_tvshow;
					}
				}
			}
			return i_sresult;
		}
  }
	
	public static abstract class pRunnable_MediaLibrary extends pSwingUtil.pRunnable implements pHasSequencingID
	{
		private String m_data_username;
		private String m_data_seqid;

		public pRunnable_MediaLibrary(String p_username, Object p_target, Object[] p_data)
		{
			super(p_data);
			m_data_username = p_username;
			// The sequencing ID stays null unless the target provides one.
			if (p_target instanceof pHasSequencingID)
				m_data_seqid = ((pHasSequencingID)p_target).getSequencingID();
		}

		public String getUserName()
		{
			return m_data_username;
		}

		@Override
		public String getSequencingID()
		{
			return m_data_seqid;
		}
		
		@Override
		public abstract void run();

		/**
		 * Action codes: 0 is created, 1 is updated, 2 is removed.
		 */
		public void reportCreatedObject(Object p_doc)
		{
			addAction(new pMediaLibrary_FutureTask.pAction(0, p_doc));
		}

		public void reportUpdatedObject(Object p_doc)
		{
			addAction(new pMediaLibrary_FutureTask.pAction(1, p_doc));
		}

		public void reportRemovedObject(Object p_doc)
		{
			addAction(new pMediaLibrary_FutureTask.pAction(2, p_doc));
		}

		public List<pMediaLibrary_FutureTask.pAction> getActions()
		{
			// Output slot 0 holds the action list; it is created on first use, and this method and
			// addAction share it.
			Object i_out = getOutputData(0);
			if (i_out == null)
				setOutputData(i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>());
			return (ArrayList<pMediaLibrary_FutureTask.pAction>)i_out;
		}

		public void addAction(pMediaLibrary_FutureTask.pAction p_action)
		{
			Object i_out = getOutputData(0);
			if (i_out == null)
				setOutputData(i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>());
			ArrayList<pMediaLibrary_FutureTask.pAction> i_docs = (ArrayList<pMediaLibrary_FutureTask.pAction>)i_out;
			i_docs.add(p_action);
		}
	}

	private class pRunnable_UpdateMetadata extends pSwingUtil.pRunnable
	{
		private String[] m_data_listids = { 
			"movies.medias",
			"tvshows.medias",
			"music.medias",
			"homevideos.medias"
		};
		private String[] m_data_valueids = { 
			"metadata.bitrate.video",
			"metadata.tracks",
			"metadata.chapters.json"
		};
		private boolean m_flag_forced = false;
		
		public pRunnable_UpdateMetadata()
		{
			super(null);
			setTitle("Update missing data");
		}
		
		@Override
		public void run()
		{
			try
			{
				// A forced run always saves, even if no document changed.
				boolean i_save = m_flag_forced;
				for (String i_id : m_data_listids)
				{
					pSimpleList i_list = getList(i_id);
					for (Object i_obj : i_list.getObjectList())
					{
						if (i_obj instanceof pMediaDocument)
						{
							if (updateDocument((pMediaDocument)i_obj, m_data_valueids, m_flag_forced))
								i_save = true;
						}
					}
				}
				if (i_save)
					save();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
			}
			pStaticTraceImpl.info("MediaLibrary", "Library update completed.");
		}

		public boolean updateDocument(pMediaDocument p_doc, String[] p_valueids, boolean p_force)
		{
			boolean i_save = false;
			File i_file = p_doc.getResolvedFile();
			if (i_file == null)
				return false;

			String i_value = null;
			for (String i_vid : p_valueids)
			{
				// The current value is read from the parent's property table by document ID, so
				// the document must have a parent.
				i_value = p_doc.getParent().getProperty(p_doc.getID(), i_vid);
				if (p_force || !pString.isValid(i_value))
				{
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("MediaLibrary", "Updating data: ", i_vid, ": ", i_file.getAbsolutePath());
					i_value = pStringProviders.getDefaultInstance(i_vid, false).toString(i_file);
					// Only valid provider results are stored, so a failed lookup leaves the old
					// value in place.
					if (pString.isValid(i_value))
					{
						p_doc.setProperty(i_vid, i_value);
						i_save = true;
					}
				}
			}
			return i_save;
		}		
	}

} // class
