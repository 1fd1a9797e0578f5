/*
 * Collects the shared constants of the media library: the string IDs of the lists each media
 * category keeps, arrays that group these IDs or pair them with display names and classes,
 * property definitions with their keys and defaults, media type names with per-category type
 * arrays, and thumbnail sizes built by pScalingSize. Every field of the outer class is static.
 * Many property keys carry a ${ID} or ${1} placeholder, so one definition can serve every list,
 * task or item once that part is filled in. The static getters return the arrays held here, not
 * copies. The only instance is built at class load and returned by getDefaultInstance, and the
 * three is-methods sort a values object by its concrete class.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Color;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pDateProperty;
import tv.selridor.ptools.util.pIntegerProperty;
import tv.selridor.ptools.util.pLongProperty;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperty;

/**
 * Holds constants only; the constructor is private, so DEFAULT is the only instance this class
 * creates.
 */
public class pMediaLibraryConstants
		extends pFrameworkObject
{
	/**
	 * Single-entry read-only map with key metadata.dvd and value "1"; the constructor is called
	 * raw, so the compiler does not check the generic types declared on the field.
	 */
	public static final pMapUtil.pReadOnlyMap<CharSequence,Object> METADATA_DVD = new pMapUtil.pSingletonReadOnlyMap("metadata.dvd", "1");
	/**
	 * Same shape as METADATA_DVD, keyed by metadata.bluray instead.
	 */
	public static final pMapUtil.pReadOnlyMap<CharSequence,Object> METADATA_BLURAY = new pMapUtil.pSingletonReadOnlyMap("metadata.bluray", "1");	
	
	/**
	 * Refers to pMediaUtil.UNKNOWN rather than repeating its text, so both always hold the same
	 * string.
	 */
	public static final String ALBUM_NAME_UNKNOWN = pMediaUtil.UNKNOWN;
	public static final String ALBUM_NAME_FEATURED_IN = "(Featured In)";
	public static final String ALBUM_NAME_VARIOUS_ALBUMS = "(Various Albums)";
	
	/**
	 * Light gray: red, green and blue are each 0xE0, which is 224 of 255.
	 */
	public static final Color COLOR_DUPLICATED = new Color(0xE0, 0xE0, 0xE0);
	
	/**
	 * List IDs follow a category.kind pattern. The same text is written out again inside the fixed
	 * library.list.(...).enabled keys further down, and ULISTIDS_FOR_MEDIAS derives from it.
	 */
	public static final String LISTID_BOOKS_MEDIAS = "books.medias";
	public static final String LISTID_BOOKS_GROUPS = "books.groups";
	public static final String LISTID_BOOKS_GENRES = "books.genres";
	public static final String LISTID_BOOKS_TAGS = "books.tags";
	public static final String LISTID_BOOKS_AUTHORS = "books.authors";	
	/**
	 * Wraps the list ID in a pDefaultHasID built once at class load; movie actors, picture authors
	 * and picture models get the same treatment.
	 */
	public static final pDefaultHasID HASID_BOOKS_AUTHORS = new pDefaultHasID(LISTID_BOOKS_AUTHORS);
	
	public static final String LISTID_GROUP_PLAYLISTS_MEDIAS = "group.playlists.medias";	

	public static final String LISTID_MOVIES_MEDIAS = "movies.medias";
	public static final String LISTID_MOVIES_MOVIES = "movies.movies";
	public static final String LISTID_MOVIES_GENRES = "movies.genres";
	public static final String LISTID_MOVIES_GROUPS = "movies.groups";
	public static final String LISTID_MOVIES_TAGS = "movies.tags";
	
	public static final String LISTID_HOMEVIDEOS_MEDIAS = "homevideos.medias";
	public static final String LISTID_HOMEVIDEOS_MOVIES = "homevideos.movies";
	public static final String LISTID_HOMEVIDEOS_TAGS = "homevideos.tags";
	
	public static final String LISTID_MOVIES_ACTORS = "movies.actors";
	public static final pDefaultHasID HASID_MOVIES_ACTORS = new pDefaultHasID(LISTID_MOVIES_ACTORS);
	
	public static final String LISTID_MUSIC_MEDIAS = "music.medias";
	public static final String LISTID_MUSIC_ALBUMS = "music.albums";
	public static final String LISTID_MUSIC_ARTISTS = "music.artists";
	public static final String LISTID_MUSIC_GENRES= "music.genres";
	
	public static final String LISTID_PICTURES_AUTHORS = "pictures.authors";
	public static final pDefaultHasID HASID_PICTURES_AUTHORS = new pDefaultHasID(LISTID_PICTURES_AUTHORS);
	public static final String LISTID_PICTURES_GENRES = "pictures.genres";
	public static final String LISTID_PICTURES_GROUPS = "pictures.groups";
	public static final String LISTID_PICTURES_MEDIAS = "pictures.medias";
	public static final String LISTID_PICTURES_TAGS = "pictures.tags";
	
	public static final String LISTID_PICTURES_MODELS = "pictures.models";
	public static final pDefaultHasID HASID_PICTURES_MODELS = new pDefaultHasID(LISTID_PICTURES_MODELS);

	public static final String LISTID_PLAYLISTS_DEFAULT = "playlists.default";		
	public static final String LISTID_PLAYLISTS_MEDIAS = "playlists.medias";
	public static final String LISTID_PLAYLISTS_GROUPS = "playlists.groups";		

	public static final String LISTID_PODCASTS_MEDIAS = "podcasts.medias";
	public static final String LISTID_PODCASTS_ALBUMS = "podcasts.albums";
	public static final String LISTID_PODCASTS_GENRES= "podcasts.genres";	

	public static final String LISTID_TVSHOWS_GENRES = "tvshows.genres";
	public static final String LISTID_TVSHOWS_ACTORS = "tvshows.actors";
	public static final String LISTID_TVSHOWS_MEDIAS = "tvshows.medias";
	public static final String LISTID_TVSHOWS_SEASONS = "tvshows.seasons";	

	public static final String LISTID_RADIOS_MEDIAS = "radios.medias";
	public static final String LISTID_RADIOS_RADIOS = "radios.radios";
	public static final String LISTID_RADIOS_GENRES = "radios.genres";

	/**
	 * 35 list IDs grouped by category in declaration order; the three podcasts IDs are not among
	 * them.
	 */
	public static final String[] LISTIDS = {
		LISTID_BOOKS_MEDIAS, LISTID_BOOKS_GROUPS, LISTID_BOOKS_GENRES,
		LISTID_BOOKS_TAGS, LISTID_BOOKS_AUTHORS, LISTID_GROUP_PLAYLISTS_MEDIAS,
		LISTID_MOVIES_MEDIAS, LISTID_MOVIES_MOVIES, LISTID_MOVIES_GENRES,
		LISTID_MOVIES_GROUPS, LISTID_MOVIES_TAGS, LISTID_MOVIES_ACTORS,
		LISTID_HOMEVIDEOS_MEDIAS, LISTID_HOMEVIDEOS_MOVIES, LISTID_HOMEVIDEOS_TAGS,
		LISTID_MUSIC_MEDIAS, LISTID_MUSIC_ALBUMS, LISTID_MUSIC_ARTISTS,
		LISTID_MUSIC_GENRES,
		LISTID_PICTURES_AUTHORS, LISTID_PICTURES_GENRES, LISTID_PICTURES_GROUPS,	
		LISTID_PICTURES_MEDIAS, LISTID_PICTURES_TAGS, LISTID_PICTURES_MODELS, 
		LISTID_PLAYLISTS_DEFAULT, LISTID_PLAYLISTS_MEDIAS, LISTID_PLAYLISTS_GROUPS,	
		LISTID_TVSHOWS_GENRES, LISTID_TVSHOWS_MEDIAS, LISTID_TVSHOWS_SEASONS, 
		LISTID_TVSHOWS_ACTORS,
		LISTID_RADIOS_MEDIAS, LISTID_RADIOS_RADIOS, LISTID_RADIOS_GENRES,
	};

	/**
	 * One media-level list per category here: books, movies, home videos, music, pictures, TV
	 * shows and radios. ULISTIDS_FOR_MEDIAS mirrors this order index for index.
	 */
	public static final String[] LISTIDS_FOR_MEDIAS = {
		LISTID_BOOKS_MEDIAS,
		LISTID_MOVIES_MEDIAS, LISTID_HOMEVIDEOS_MEDIAS,
		LISTID_MUSIC_MEDIAS,
		LISTID_PICTURES_MEDIAS,
		LISTID_TVSHOWS_MEDIAS,
		LISTID_RADIOS_MEDIAS,
	};

	/**
	 * Only four categories have a tags list; music, TV shows, radios and podcasts have none.
	 */
	public static final String[] LISTIDS_FOR_TAGS = {
		LISTID_BOOKS_TAGS, LISTID_MOVIES_TAGS, LISTID_HOMEVIDEOS_TAGS,
		LISTID_PICTURES_TAGS,
	};

	/**
	 * Genre lists of six categories; TV shows come before pictures here, which differs from the
	 * order in LISTIDS.
	 */
	public static final String[] LISTIDS_FOR_GENRES = {
		LISTID_BOOKS_GENRES, LISTID_MOVIES_GENRES, LISTID_MUSIC_GENRES,
		LISTID_TVSHOWS_GENRES, LISTID_PICTURES_GENRES, LISTID_RADIOS_GENRES,
	};

	/**
	 * Each media ID with every dot replaced by an underscore, e.g. "movies.medias" becomes
	 * "movies_medias". Index i here matches index i of LISTIDS_FOR_MEDIAS, so the two arrays must
	 * be edited together.
	 */
	public static final String[] ULISTIDS_FOR_MEDIAS = {
		LISTID_BOOKS_MEDIAS.replace('.', '_'),
		LISTID_MOVIES_MEDIAS.replace('.', '_'), LISTID_HOMEVIDEOS_MEDIAS.replace('.', '_'),
		LISTID_MUSIC_MEDIAS.replace('.', '_'),
		LISTID_PICTURES_MEDIAS.replace('.', '_'),
		LISTID_TVSHOWS_MEDIAS.replace('.', '_'),
		LISTID_RADIOS_MEDIAS.replace('.', '_'),
	};

	/**
	 * Flat pairs: an even index holds a list ID and the next odd index holds its display name,
	 * giving 70 elements for 35 lists. Indentation only marks the first ID of each category.
	 * "Playlist Groups" and "Radios" each appear twice, so the name cannot identify a list; look
	 * up only from ID to name.
	 */
	public static final String[] LISTIDS_AND_NAMES = {
		LISTID_BOOKS_MEDIAS, "Books",
			LISTID_BOOKS_GROUPS, "Book Groups",
			LISTID_BOOKS_GENRES, "Book Genres",
			LISTID_BOOKS_TAGS, "Book Tags",
			LISTID_BOOKS_AUTHORS, "Book Authors",
		LISTID_GROUP_PLAYLISTS_MEDIAS, "Playlist Groups",
		LISTID_MOVIES_MEDIAS, "Movie Files",
			LISTID_MOVIES_MOVIES, "Movies",
			LISTID_MOVIES_GENRES, "Movie Genres",
			LISTID_MOVIES_GROUPS, "Movie Groups",
			LISTID_MOVIES_TAGS, "Movie Tags",
			LISTID_MOVIES_ACTORS, "Movie Actors",			
		LISTID_HOMEVIDEOS_MEDIAS, "Home Video Files",
			LISTID_HOMEVIDEOS_MOVIES, "Home Videos",
			LISTID_HOMEVIDEOS_TAGS, "Home Video Tags",
		LISTID_MUSIC_MEDIAS, "Music Songs",
			LISTID_MUSIC_ALBUMS, "Music Albums",
			LISTID_MUSIC_ARTISTS, "Music Artists",
			LISTID_MUSIC_GENRES, "Music Genres",
		LISTID_PICTURES_AUTHORS, "Picture Authors",
			LISTID_PICTURES_GENRES, "Picture Genres",
			LISTID_PICTURES_GROUPS, "Picture Groups",
			LISTID_PICTURES_MEDIAS, "Picture Folders",			
			LISTID_PICTURES_TAGS, "Picture Tags",
			LISTID_PICTURES_MODELS, "Picture Models",
		LISTID_PLAYLISTS_DEFAULT, "Default Playlists",
			LISTID_PLAYLISTS_MEDIAS, "Playlists",
			LISTID_PLAYLISTS_GROUPS, "Playlist Groups",
		LISTID_TVSHOWS_GENRES, "TV Show Genres",
			LISTID_TVSHOWS_MEDIAS, "TV Show Episodes",
			LISTID_TVSHOWS_SEASONS, "TV Show Seasons",
			LISTID_TVSHOWS_ACTORS, "TV Show Actors",
		LISTID_RADIOS_MEDIAS, "Radios",
			LISTID_RADIOS_RADIOS, "Radios",
			LISTID_RADIOS_GENRES, "Radio Genres",
	};

	/**
	 * Flat pairs of a list ID (String, even index) and a pMediaLibrary nested class (Class, odd
	 * index), 35 pairs in all, which callers must cast by position. Home videos come before movies
	 * here, unlike in LISTIDS, so match by ID rather than by index.
	 */
	public static final Object[] LISTIDS_AND_CLASSES = {
		LISTID_BOOKS_MEDIAS, pMediaDocument.class,
			LISTID_BOOKS_GROUPS, pMediaDocumentGroup.class,
			LISTID_BOOKS_GENRES, pMediaDocumentGroup.class,
			LISTID_BOOKS_TAGS, pMediaDocumentGroup.class,
			LISTID_BOOKS_AUTHORS, pMediaDocumentGroup.class,
		LISTID_GROUP_PLAYLISTS_MEDIAS, pMediaDocumentGroupGroup.class,
		LISTID_HOMEVIDEOS_MEDIAS, pMediaDocument.class,
			LISTID_HOMEVIDEOS_MOVIES, pMediaDocumentGroup.class,
			LISTID_HOMEVIDEOS_TAGS, pMediaDocumentGroupGroup.class,
		LISTID_MOVIES_MEDIAS, pMediaDocument.class,
			LISTID_MOVIES_MOVIES, pMediaDocumentGroup.class,
			LISTID_MOVIES_GENRES, pMediaDocumentGroupGroup.class,
			LISTID_MOVIES_GROUPS, pMediaDocumentGroupGroup.class,
			LISTID_MOVIES_TAGS, pMediaDocumentGroupGroup.class,
			LISTID_MOVIES_ACTORS, pMediaDocumentGroupGroup.class,					
		LISTID_MUSIC_MEDIAS, pMediaDocument.class,
			LISTID_MUSIC_ALBUMS, pMediaDocumentGroup.class,
			LISTID_MUSIC_ARTISTS, pMediaDocumentGroupGroup.class,
			LISTID_MUSIC_GENRES, pMediaDocumentGroupGroup.class,
		LISTID_PICTURES_AUTHORS, pMediaDocumentGroup.class,
			LISTID_PICTURES_GENRES, pMediaDocumentGroup.class,
			LISTID_PICTURES_GROUPS, pMediaDocumentGroup.class,
			LISTID_PICTURES_MEDIAS, pMediaDocument.class,
			LISTID_PICTURES_TAGS, pMediaDocumentGroup.class,
			LISTID_PICTURES_MODELS, pMediaDocumentGroup.class,
		LISTID_PLAYLISTS_DEFAULT, pMediaDocumentGroup.class,
			LISTID_PLAYLISTS_MEDIAS, pMediaDocumentGroup.class,
			LISTID_PLAYLISTS_GROUPS, pMediaDocumentGroupGroup.class,
		LISTID_TVSHOWS_GENRES, pMediaDocumentGroupGroup.class,
			LISTID_TVSHOWS_MEDIAS, pMediaDocument.class,
			LISTID_TVSHOWS_SEASONS, pMediaDocumentGroup.class,
			LISTID_TVSHOWS_ACTORS, pMediaDocumentGroup.class,
		LISTID_RADIOS_MEDIAS, pMediaDocument.class,
			LISTID_RADIOS_RADIOS, pMediaDocumentGroup.class,
			LISTID_RADIOS_GENRES, pMediaDocumentGroupGroup.class,
	};

	/**
	 * Four value names: the plain name, metadata.title, then the two metadata.show variants.
	 */
	public static final String[] MNAME_SEARCH = {
		"name",
		"metadata.title",
		"metadata.show.alt", "metadata.show.org",
	};

	/**
	 * 28 list IDs. It leaves out movies.medias, homevideos.medias, tvshows.actors,
	 * group.playlists.medias and every radios and podcasts list.
	 */
	public static final String[] LISTIDS_SEARCH = {
		LISTID_MUSIC_ARTISTS,
		LISTID_MUSIC_ALBUMS,
		LISTID_MUSIC_MEDIAS,
		LISTID_MUSIC_GENRES,
		LISTID_MOVIES_ACTORS,
		LISTID_MOVIES_MOVIES,
		LISTID_MOVIES_GENRES,
		LISTID_MOVIES_GROUPS,
		LISTID_MOVIES_TAGS,
		LISTID_BOOKS_AUTHORS,
		LISTID_BOOKS_MEDIAS,
		LISTID_BOOKS_GROUPS,
		LISTID_BOOKS_GENRES,
		LISTID_BOOKS_TAGS,	 	
		LISTID_HOMEVIDEOS_MOVIES,
		LISTID_HOMEVIDEOS_TAGS,
		LISTID_PICTURES_AUTHORS,
		LISTID_PICTURES_MEDIAS,
		LISTID_PICTURES_GENRES,
		LISTID_PICTURES_GROUPS,
		LISTID_PICTURES_TAGS,
		LISTID_PICTURES_MODELS,
		LISTID_PLAYLISTS_DEFAULT,
		LISTID_PLAYLISTS_MEDIAS,
		LISTID_PLAYLISTS_GROUPS,
		LISTID_TVSHOWS_SEASONS,
		LISTID_TVSHOWS_MEDIAS,
		LISTID_TVSHOWS_GENRES,			
	};

	/**
	 * 13 IDs. Each one also appears in LISTIDS_SEARCH, and most of them are group-level lists such
	 * as albums, movies and seasons.
	 */
	public static final String[] LISTIDS_SEARCH_GROUPS = {
		LISTID_MUSIC_ALBUMS,
		LISTID_MOVIES_MOVIES,
		LISTID_BOOKS_AUTHORS,
		LISTID_BOOKS_GROUPS,
		LISTID_BOOKS_GENRES,
		LISTID_BOOKS_TAGS,		
		LISTID_HOMEVIDEOS_MOVIES,
		LISTID_PICTURES_AUTHORS,
		LISTID_PICTURES_GENRES,
		LISTID_PICTURES_GROUPS,
		LISTID_PICTURES_TAGS,
		LISTID_PICTURES_MODELS,
		LISTID_TVSHOWS_SEASONS,
	};

	/**
	 * Integer config property with default 600, followed by 120 and 4000, which bracket it. The
	 * four booleans are passed through to pConfigIntegerProperty as they stand.
	 */
	public static final pConfigIntegerProperty PROP_LIBRARY_ARTWORK_HEIGHT = new pConfigIntegerProperty(
			"library.artwork.height", 
			600, 120, 4000,
			true, true, true, true);	

	/**
	 * Millisecond values: the default is 300000 (5 minutes) and the second argument is 60000 (1
	 * minute). In every auto add, import and remove pLongProperty, the second argument never
	 * exceeds the default.
	 */
	public static final pLongProperty PROP_LIBRARY_AUTO_ADD_TIMER_MS = new pLongProperty(
			"library.auto.add.ms", 
			300000L,
			60000L);	
	
	/**
	 * Default 60000 ms, one minute; the second argument is 0 here rather than a positive value as
	 * in the timer above.
	 */
	public static final pLongProperty PROP_LIBRARY_AUTO_ADD_DELAY_MS = new pLongProperty(
			"library.auto.add.delay.ms", 
			60000L,
			0L);	

	/**
	 * Default 10000 ms (10 seconds) with 1000 ms second; the auto remove timer below uses the same
	 * pair.
	 */
	public static final pLongProperty PROP_LIBRARY_AUTO_IMPORT_TIMER_MS = new pLongProperty(
			"library.auto.import.ms", 
			10000L,
			1000L);	

	public static final pLongProperty PROP_LIBRARY_AUTO_IMPORT_DELAY_MS = new pLongProperty(
			"library.auto.import.delay.ms", 
			60000L,
			0L);	

	public static final pLongProperty PROP_LIBRARY_AUTO_REMOVE_TIMER_MS = new pLongProperty(
			"library.auto.remove.ms", 
			10000L,
			1000L);	
	
	public static final pLongProperty PROP_LIBRARY_AUTO_REMOVE_DELAY_MS = new pLongProperty(
			"library.auto.remove.delay.ms", 
			60000L,
			0L);	
	
	/**
	 * Task IDs for auto add, kept as one string that is empty by default; the per-task keys below
	 * use ${ID} to refer to one such task.
	 */
	public static final pProperty PROP_LIBRARY_AUTO_ADD_IDS = new pProperty(
			"library.auto.add.ids", 
			"");
	
	/**
	 * If ${ID} is replaced by a task ID such as 3, the key reads library.auto.add.(3).enabled. A
	 * task is disabled unless this is set.
	 */
	public static final pBooleanProperty PROP_LIBRARY_AUTO_ADD_ENABLED = new pBooleanProperty(
			"library.auto.add.(${ID}).enabled",
			false);
	
	public static final pBooleanProperty PROP_LIBRARY_AUTO_ADD_RESOLVE = new pBooleanProperty(
			"library.auto.add.(${ID}).resolve",
			true);	
	
	/**
	 * Name used for a task when none is stored.
	 */
	public static final pProperty PROP_LIBRARY_AUTO_ADD_NAME = new pProperty(			
			"library.auto.add.(${ID}).name",
			"New Task");		
	
	public static final pProperty PROP_LIBRARY_AUTO_ADD_DESCRIPTION = new pProperty(			
			"library.auto.add.(${ID}).description");		
				
	/**
	 * The default folder is the literal path c:/music, written with forward slashes.
	 */
	public static final pProperty PROP_LIBRARY_AUTO_ADD_FILE = new pProperty(			
			"library.auto.add.(${ID}).file",
			"c:/music");		
	
	public static final pProperty PROP_LIBRARY_AUTO_ADD_TRIGGER_FILE = new pProperty(			
			"library.auto.add.(${ID}).trigger.file");	
	
	public static final pProperty PROP_LIBRARY_AUTO_ADD_VOLUME_NAME = new pProperty(			
			"library.auto.add.(${ID}).file.volume.name");	

	public static final pBooleanProperty PROP_LIBRARY_AUTO_ADD_ONLY_PICTUREFOLDERS = new pBooleanProperty(
			"library.auto.add.(${ID}).only.picture.folders",
			false);	
		
	/**
	 * Default 1, then 0 and 2. The values 1 and 2 match the two int constants below, while 0 has
	 * no named constant here. The key uses the object.(${ID}) prefix rather than library.auto.add.
	 */
	public static final pConfigIntegerProperty PROP_LIBRARY_JOB_REPEATS = new pConfigIntegerProperty(
			"object.(${ID}).value.repeats", 
			1, 0, 2,
			true, false, true, true);		
	public static final int PROP_LIBRARY_JOB_REPEATS_WITH_PERIOD = 1;
	public static final int PROP_LIBRARY_JOB_REPEATS_ONCE_PERDAY = 2;

	/**
	 * The timer, delay and start keys share the object.(${ID}).value prefix with the repeat mode.
	 * Each passes 1000 ms and Long.MAX_VALUE after its default; here the default of 300000 ms is
	 * five minutes.
	 */
	public static final pConfigLongProperty PROP_LIBRARY_JOB_TIMER_MS = new pConfigLongProperty(
			"object.(${ID}).value.timer.ms", 
			300000L,
			1000L, Long.MAX_VALUE,
			true, false, true, true);		

	public static final pConfigLongProperty PROP_LIBRARY_JOB_DELAY_MS = new pConfigLongProperty(
			"object.(${ID}).value.delay.ms", 
			60000L,
			1000L, Long.MAX_VALUE,
			true, false, true, true);	

	/**
	 * Start shares the 60000 ms default of the delay property but is stored under its own key.
	 */
	public static final pConfigLongProperty PROP_LIBRARY_JOB_START_MS = new pConfigLongProperty(
			"object.(${ID}).value.start.ms", 
			60000L,
			1000L, Long.MAX_VALUE,
			true, false, true, true);	

	public static final pConfigBooleanProperty PROP_LIBRARY_BACKUP_ENABLED = new pConfigBooleanProperty(
			"library.backup.enabled",
			true,
			false, false, true, true);

	/**
	 * Date properties with no default passed; these five keys cover the created, opened, load
	 * started, load completed and saved times.
	 */
	public static final pDateProperty PROP_LIBRARY_CREATED_DATE = new pDateProperty(
			"library.created.date");

	public static final pDateProperty PROP_LIBRARY_OPENED_DATE = new pDateProperty(
			"library.opened.date");	

	public static final pDateProperty PROP_LIBRARY_LOAD_STARTED_DATE = new pDateProperty(
			"library.load.started.date");	

	public static final pDateProperty PROP_LIBRARY_LOAD_COMPLETED_DATE = new pDateProperty(
			"library.load.completed.date");			

	public static final pDateProperty PROP_LIBRARY_SAVED_DATE = new pDateProperty(
			"library.saved.date");	

	/**
	 * Default is null rather than an empty string.
	 */
	public static final pConfigProperty PROP_LIBRARY_CREATED_BY = new pConfigProperty(
			"library.created.by",
			null,
			false, false, true, false);		
	
	/**
	 * Default is the relative path artwork/0.jpg. This call passes five booleans where most config
	 * properties here pass four.
	 */
	public static final pConfigProperty PROP_LIBRARY_THUMBNAIL_FILENAME = new pConfigProperty(
			"library.thumbnail.filename",
			"artwork/0.jpg",
			true, true, true, true, true);
	
	public static final pConfigBooleanProperty PROP_LIBRARY_FIND_FROM_METADATA_CACHE_ENABLED = new pConfigBooleanProperty(
			"library.findMetadataCache.enabled",
			true,
			true, true, true, true);
	
	public static final pConfigBooleanProperty PROP_LIBRARY_FIND_FROM_INTERNET_ENABLED = new pConfigBooleanProperty(
			"library.findFromInternet.enabled",
			true,
			true, true, true, true);

	public static final pConfigBooleanProperty PROP_LIBRARY_FIND_METADATA_ENABLED = new pConfigBooleanProperty(
			"library.findMetadata.enabled",
			true,
			true, true, true, true);
	
	/**
	 * Disabled by default, as is the Amazon Prime one below, while the three other find properties
	 * above default to true.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_FIND_ON_NETFLIX_ENABLED = new pConfigBooleanProperty(
			"library.findOnNetflix.enabled",
			false,
			true, true, true, true);	
	
	public static final pConfigBooleanProperty PROP_LIBRARY_FIND_ON_AMAZON_PRIME_ENABLED = new pConfigBooleanProperty(
			"library.findOnAmazonPrime.enabled",
			false,
			true, true, true, true);
	
	public static final pProperty PROP_LIBRARY_ID = new pProperty(
			"library.id");	

	public static final pConfigBooleanProperty PROP_LIBRARY_FILE_LOCK = new pConfigBooleanProperty(
			"library.file.lock",
			true,
			true, true, true, false);
	
	public static final pProperty PROP_LIBRARY_FOLDER = new pProperty(
			"library.file.location");
	
	public static final pProperty PROP_LIBRARY_CREATED_WITH_VERSION = new pProperty(
			"library.created.version");
	
	public static final pProperty PROP_LIBRARY_SAVED_WITH_VERSION = new pProperty(
			"library.saved.version");	

	/**
	 * The default is computed once at class load from the user.name system property, e.g. guest
	 * gives "guest's Library". If that property were absent, getProperty would return null and the
	 * text would read "null's Library".
	 */
	public static final pConfigProperty PROP_LIBRARY_NAME = new pConfigProperty(
			"library.name",
			System.getProperty("user.name") + "'s Library",
			true, true, true, true);	

	public static final pConfigBooleanProperty PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED = new pConfigBooleanProperty(
			"library.play.movie.all.tracks.enabled",
			false,
			true, true, true, true);	
	
	/**
	 * Recent library files held as one string, empty by default.
	 */
	public static final pConfigProperty PROP_LIBRARY_RECENT = new pConfigProperty(
			"library.files.recent",
			"",
			true, true, true, true);	

	public static final pBooleanProperty PROP_LIBRARY_REMOTE = new pBooleanProperty(
			"library.remote",
			false);	

	/**
	 * Template for any list: putting books.medias in place of ${1} gives
	 * library.list.(books.medias).enabled, which is exactly the key of the fixed property just
	 * below; both default to true.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_ENABLED = new pConfigBooleanProperty(
			"library.list.(${1}).enabled",
			true,
			true, true, true, true);
	
	/**
	 * Fixed per-list copies of the template key for 20 lists. Each one embeds the list ID text
	 * directly, so changing a LISTID string does not change these keys.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(books.medias).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED = new pConfigBooleanProperty(
			"library.list.(books.authors).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_GENRES_ENABLED = new pConfigBooleanProperty(
			"library.list.(books.genres).enabled",
			true,
			true, true, true, true);		
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_TAGS_ENABLED = new pConfigBooleanProperty(
			"library.list.(books.tags).enabled",
			true,
			true, true, true, true);		
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_HOMEVIDEOS_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(homevideos.medias).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_HOMEVIDEOS_TAGS_ENABLED = new pConfigBooleanProperty(
			"library.list.(homevideos.tags).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(movies.medias).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED = new pConfigBooleanProperty(
			"library.list.(movies.actors).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_GENRES_ENABLED = new pConfigBooleanProperty(
			"library.list.(movies.genres).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_TAGS_ENABLED = new pConfigBooleanProperty(
			"library.list.(movies.tags).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MUSIC_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(music.medias).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MUSIC_GENRES_ENABLED = new pConfigBooleanProperty(
			"library.list.(music.genres).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(pictures.medias).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED = new pConfigBooleanProperty(
			"library.list.(pictures.authors).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_GENRES_ENABLED = new pConfigBooleanProperty(
			"library.list.(pictures.genres).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED = new pConfigBooleanProperty(
			"library.list.(pictures.models).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_TAGS_ENABLED = new pConfigBooleanProperty(
			"library.list.(pictures.tags).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_TVSHOWS_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(tvshows.medias).enabled",
			true,
			true, true, true, true);
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_TVSHOWS_GENRES_ENABLED = new pConfigBooleanProperty(
			"library.list.(tvshows.genres).enabled",
			true,
			true, true, true, true);	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PLAYLISTS_MEDIAS_ENABLED = new pConfigBooleanProperty(
			"library.list.(playlists.medias).enabled",
			true,
			true, true, true, true);			
	
	/**
	 * Per-list template on ${1}; unlike the enabled template, its first two booleans are false.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_FIND_METADATA_ENABLED = new pConfigBooleanProperty(
			"library.list.(${1}).findMetadata.enabled",
			true,
			false, false, true, true);
	
	/**
	 * Disabled by default, unlike the other two ${1} templates around it.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP = new pConfigBooleanProperty(
			"library.list.(${1}).groups.useFolder",
			false,
			false, false, true, true);	
	
	public static final pConfigBooleanProperty PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED = new pConfigBooleanProperty(
			"library.list.(${1}).thumbnail.refer.enabled",
			true,
			false, false, true, true);	
	
	/**
	 * The key starts with pMediaLibrary rather than library, so it sits outside the library.* key
	 * group.
	 */
	public static final pBooleanProperty PROP_LIBRARY_IGNORECASE = new pBooleanProperty(
			"pMediaLibrary.sorting.case.ignore",
			true);

	public static final pConfigBooleanProperty PROP_LIBRARY_READ_IMAGE_METADATA_ENABLED = new pConfigBooleanProperty(
			"library.pictures.readMetadata.enabled",
			true,
			true, true, true, true);
		
	public static final pBooleanProperty PROP_LIBRARY_SET_METADATA_FORCED = new pBooleanProperty(
			"library.setMetadata.forced",
			true);

	public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_METADATA_ENABLED = new pConfigBooleanProperty(
			"library.saveMetadata.enabled",
			true,
			true, true, true, true);
	
	/**
	 * Saving the rating defaults to false, while general metadata saving above defaults to true.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING = new pConfigBooleanProperty(
			"library.saveMetadata.enabled.metadata.rating",
			false,
			true, true, true, true);
	
	/**
	 * Also disabled by default, unlike the play count setting below.
	 */
	public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED = new pConfigBooleanProperty(
			"library.saveChildrenImages.enabled",
			false,
			true, true, true, true);	
	
	public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED = new pConfigBooleanProperty(
			"library.saveMetadata.playcount.enabled",
			true,
			true, true, true, true);
			
	/**
	 * DVD import and the Blu-ray import below both default to disabled.
	 */
	public static final pConfigBooleanProperty PROP_IMPORT_DVD_ENABLED = new pConfigBooleanProperty(
			"import.dvd.enabled",
			false,
			true, true, true, true);
	
	public static final pConfigBooleanProperty PROP_IMPORT_BLURAY_ENABLED = new pConfigBooleanProperty(
			"import.bluray.enabled",
			false,
			true, true, true, true);
	
	public static final pProperty PNAME_TITLE = new pProperty(
			"library.metadata.title");
	
	/**
	 * Package-private, unlike the public fields around it; default 0.
	 */
	static
	final pIntegerProperty PROP_LIST_INDEX_MAX = new pIntegerProperty(
			"index.max",
			0);

	/**
	 * Per-item keys begin with ${ID}, so an item ID of 42 in its place gives 42.metadata.added.
	 * Added and updated are both long values with no default passed.
	 */
	public static final pLongProperty PROP_LIST_ITEM_ADDED_DATE = new pLongProperty(
			"${ID}.metadata.added");

	public static final pLongProperty PROP_LIST_ITEM_UPDATED_DATE = new pLongProperty(
			"${ID}.metadata.updated");

	public static final pDateProperty xPROP_LIST_ITEM_FILE_LASTMODIFIED = new pDateProperty(
			"${ID}.file.lastModified");

	/**
	 * Default -1, a value no real file count can have.
	 */
	public static final pIntegerProperty xPROP_LIST_ITEM_FILECOUNT = new pIntegerProperty(
			"${ID}.file.count",
			-1);

	/**
	 * Default Integer.MAX_VALUE (2147483647) with 1 as the second argument.
	 */
	public static final pIntegerProperty PROP_PLAYLIST_MAXSIZE = new pIntegerProperty(
			"${ID}.maxsize",
			Integer.MAX_VALUE,
			1);
	
	/**
	 * These two metadata names serve as the keys of PROP_OWNER and PROP_PRIVATE and as the entries
	 * of PROPS_ITEM, so editing one here changes all three places.
	 */
	public static final String MNAME_LIBRARY_OWNER = "metadata.library.owner";
	public static final String MNAME_LIBRARY_PRIVATE = "metadata.library.private";
	public static final pConfigBooleanProperty PROP_PRIVATE = new pConfigBooleanProperty(
			MNAME_LIBRARY_PRIVATE,
			false,
			true, true, true, true, true);
	
	public static final pConfigProperty PROP_OWNER = new pConfigProperty(
			MNAME_LIBRARY_OWNER,
			null,
			true, true, true, true, true);

	/**
	 * The same two names used by PROP_OWNER and PROP_PRIVATE, owner first.
	 */
	public static final String[] PROPS_ITEM = {
		MNAME_LIBRARY_OWNER,
		MNAME_LIBRARY_PRIVATE,		
	};
		
	public static final pConfigBooleanProperty PROP_PC_FILTERING = new pConfigBooleanProperty(
			"library.pc.enable",
			true,
			true, true, true, true, true);

	/**
	 * Ten metadata names in three blocks: adult, advisory and languages; title and type; genre,
	 * rating and year.
	 */
	public static final String[] MNAME_OVERREAD = {
		"metadata.adult",
		"metadata.advisory",
		"metadata.lang",
		"metadata.lang.subtitles",	
			
		"metadata.title",
		"metadata.type",
			
		"metadata.genre",
		"metadata.rating",
		"metadata.year",		
	};

	/**
	 * Flat name/value pairs. metadata.adult occurs twice, with "0" and "false", so a lookup must
	 * check every pair rather than stop at the first matching name.
	 */
	public static final String[] MNAME_OVERREAD_IGNORED_VALUES = {
		"metadata.adult", "0",
		"metadata.adult", "false",
		"metadata.advisory", "clean",
	};
	
	/**
	 * Type names are display-style strings with capitals and spaces, such as "Home Video" and "TV
	 * Show".
	 */
	public static final String MEDIA_TYPE_BOOK = "Book";
	public static final String MEDIA_TYPE_MOVIE = "Movie";
	public static final String MEDIA_TYPE_HOMEVIDEO = "Home Video";	
	public static final String MEDIA_TYPE_MUSIC = "Music";
	public static final String MEDIA_TYPE_MUSIC_VIDEO = "Music Video";
	public static final String MEDIA_TYPE_NORMAL = "Normal";
	public static final String MEDIA_TYPE_PICTURE_FOLDER = "Picture Folder";
	public static final String MEDIA_TYPE_PODCAST = "Podcast";
	public static final String MEDIA_TYPE_SHORT_FILM = "Short Film";	
	public static final String MEDIA_TYPE_TVSHOW = "TV Show";
	public static final String MEDIA_TYPE_TVCLIP = "TV Clip";

	/**
	 * Video, Subtitles and Picture are not in MEDIA_TYPES; Subtitles and Picture appear only in
	 * MEDIA_TYPES2.
	 */
	public static final String MEDIA_TYPE_VIDEO = "Video";
	public static final String MEDIA_TYPE_SUBTITLES = "Subtitles";
	public static final String MEDIA_TYPE_PICTURE = "Picture";	

	/**
	 * Radio is in neither MEDIA_TYPES nor MEDIA_TYPES2; only TYPES_RADIOS holds it.
	 */
	public static final String MEDIA_TYPE_RADIO = "Radio";
	
	/**
	 * Eleven types in their declaration order.
	 */
	public static final String[] MEDIA_TYPES = {
		MEDIA_TYPE_BOOK,		
		MEDIA_TYPE_MOVIE,
		MEDIA_TYPE_HOMEVIDEO,
		
		MEDIA_TYPE_MUSIC,
		MEDIA_TYPE_MUSIC_VIDEO,
		MEDIA_TYPE_NORMAL,	
		MEDIA_TYPE_PICTURE_FOLDER,
		MEDIA_TYPE_PODCAST,
		
		MEDIA_TYPE_SHORT_FILM,			
		MEDIA_TYPE_TVSHOW,
		MEDIA_TYPE_TVCLIP,
	};

	/**
	 * MEDIA_TYPES with Subtitles and Picture appended, 13 entries, with the first eleven in the
	 * same order.
	 */
	public static final String[] MEDIA_TYPES2 = {
		MEDIA_TYPE_BOOK,		
		MEDIA_TYPE_MOVIE,
		MEDIA_TYPE_HOMEVIDEO,
		
		MEDIA_TYPE_MUSIC,
		MEDIA_TYPE_MUSIC_VIDEO,
		MEDIA_TYPE_NORMAL,	
		MEDIA_TYPE_PICTURE_FOLDER,
		MEDIA_TYPE_PODCAST,
		
		MEDIA_TYPE_SHORT_FILM,			
		MEDIA_TYPE_TVSHOW,
		MEDIA_TYPE_TVCLIP,			
		MEDIA_TYPE_SUBTITLES,
		MEDIA_TYPE_PICTURE,	
	};
	
	/**
	 * Private per-category arrays handed out by the getTypesFor* methods; Normal counts as a music
	 * type here.
	 */
	private static final String[] TYPES_MUSIC = {
		MEDIA_TYPE_MUSIC,	
		MEDIA_TYPE_MUSIC_VIDEO,
		MEDIA_TYPE_NORMAL,
	};
	
	/**
	 * Short Film is grouped with Movie.
	 */
	private static final String[] TYPES_MOVIES = {
		MEDIA_TYPE_MOVIE,
		MEDIA_TYPE_SHORT_FILM,
	};
	
	private static final String[] TYPES_HOMEVIDEOS = {
		MEDIA_TYPE_HOMEVIDEO,
	};
	
	private static final String[] TYPES_TVSHOWS = {
		MEDIA_TYPE_TVSHOW,
		MEDIA_TYPE_TVCLIP,
	};
	
	private static final String[] TYPES_PODCASTS = {
		MEDIA_TYPE_PODCAST,
	};
	
	private static final String[] TYPES_BOOKS = {
		MEDIA_TYPE_BOOK,
	};
	
	private static final String[] TYPES_PICTURE_FOLDERS = {
		MEDIA_TYPE_PICTURE_FOLDER,
	};

	private static final String[] TYPES_VIDEOS = {
		MEDIA_TYPE_VIDEO,
	};
	
	private static final String[] TYPES_RADIOS = {
			MEDIA_TYPE_RADIO,
	};

	/**
	 * Public, unlike the per-category arrays: six types, including the generic Video type but not
	 * Short Film.
	 */
	public static final String[] TYPES_VIDEO_FILES = {
		MEDIA_TYPE_MOVIE,
		MEDIA_TYPE_HOMEVIDEO,
		MEDIA_TYPE_MUSIC_VIDEO,
		MEDIA_TYPE_TVSHOW,
		MEDIA_TYPE_TVCLIP,
		MEDIA_TYPE_VIDEO,
	};

	/**
	 * Flat pairs of a dotted presentation name and its underscore form, built by the same
	 * dot-to-underscore rule as ULISTIDS_FOR_MEDIAS, e.g. pres.sort.date.taken and
	 * pres_sort_date_taken.
	 */
	public static final String[] MNAME_PRES = {
		"pres.show.episode.id", "pres_show_episode_id",
		"pres.show.episode.title", "pres_show_episode_title",		
		"pres.overides.device", "pres_overides_device",
		"pres.sort.date.taken", "pres_sort_date_taken",
	};

	/**
	 * One thumbnail size; the constructor computes once the text forms that name its thumbnail
	 * folder and the metadata file inside it.
	 */
	public static
	class pScalingSize
	{
		/**
		 * Folder name ending in a slash, e.g. =Thumbs/1024x768/, so that a file name can be
		 * appended.
		 */
		private final String m_thumb_prefix;
		/**
		 * The folder name followed by metadata.cfg.
		 */
		private final String m_thumb_file_metadata_cfg;
		
		private final int m_width;
		private int m_height;
		
		private final String m_width_string;
		private final String m_height_string;
		private final String m_data_string;
		
		public
		pScalingSize(int p_width, int p_height)
		{
			m_width = p_width;
			m_width_string = pString.toString(p_width);
			m_height = p_height;
			m_height_string = pString.toString(p_height);
			
			// One builder is edited in place, so each toString must be taken before the next edit.
			// For 1024 by 768 the three snapshots are 1024x768, then =Thumbs/1024x768/, then
			// =Thumbs/1024x768/metadata.cfg.
			pBaseStringBuilder i_builder = new pBaseStringBuilder();	
			i_builder.append(m_width_string);
			i_builder.append('x');
			i_builder.append(m_height_string);		
			m_data_string = i_builder.toString();
			
			// Inserting at index 0 puts the folder root in front of the size text already in the
			// builder.
			i_builder.insert(0, "=Thumbs/");
			i_builder.append('/');
			m_thumb_prefix = i_builder.toString();			
			
			i_builder.append("metadata.cfg");
			m_thumb_file_metadata_cfg = i_builder.toString();
		}
		
		public
		String getThumbFolderName()
		{
			return m_thumb_prefix;
		}

		public
		String getThumbFolderMetadataCfgName()
		{
			return m_thumb_file_metadata_cfg;
		}
		
		/**
		 * Returns the same string as getThumbFolderMetadataCfgName.
		 */
		public
		String getThumbFolderThumbMetadataCfgName()
		{
			return m_thumb_file_metadata_cfg;
		}
		
		public
		String getWidthString()
		{
			return m_width_string;
		}

		public
		String getHeightString()
		{
			return m_height_string;
		}		
		
		public
		int getWidth()
		{
			return m_width;
		}
		
		public
		int getHeight()
		{
			return m_height;
		}
		
		/**
		 * The WxH text fixed at construction, e.g. 1920x1080.
		 */
		@Override
		public
		String toString()
		{
			return m_data_string;
		}
	};


	/**
	 * Two sizes built at class load; their folder names are =Thumbs/1024x768/ and
	 * =Thumbs/1920x1080/.
	 */
	public static final
	pScalingSize[] SCALING_SIZES = {
		new pScalingSize(1024, 768),
		new pScalingSize(1920, 1080),
	};
	
	/**
	 * Created during class initialization and not reassigned here, so getDefaultInstance returns
	 * this same object on every call.
	 */
	private static
	pMediaLibraryConstants DEFAULT =
		new pMediaLibraryConstants();
	
	private pMediaLibraryConstants()
	{
	}
	
	/**
	 * Returns TYPES_VIDEOS, which holds only the generic Video type, not the wider
	 * TYPES_VIDEO_FILES. Like the other getters, it returns the shared array itself, so writing
	 * into the result changes it for every caller.
	 */
	public static
	String[] getTypesForVideoMedias()
	{
		return TYPES_VIDEOS;
	}
	
	/**
	 * Music, Music Video and Normal.
	 */
	public static
	String[] getTypesForMusicMedias()
	{
		return TYPES_MUSIC;
	}
	
	/**
	 * Movie and Short Film.
	 */
	public static
	String[] getTypesForMovieMedias()
	{
		return TYPES_MOVIES;
	}
	
	public static
	String[] getTypesForHomeVideoMedias()
	{
		return TYPES_HOMEVIDEOS;
	}
	
	/**
	 * TV Show and TV Clip.
	 */
	public static
	String[] getTypesForTVShowMedias()
	{
		return TYPES_TVSHOWS;
	}
	
	public static
	String[] getTypesForPodcastMedias()
	{
		return TYPES_PODCASTS;
	}

	public static
	String[] getTypesForBookMedias()
	{
		return TYPES_BOOKS;
	}
	
	public static
	String[] getTypesForPictureFolders()
	{
		return TYPES_PICTURE_FOLDERS;
	}

	public static
	pMediaLibraryConstants getDefaultInstance()
	{
		return DEFAULT;
	}

	/**
	 * Single-element array holding Radio.
	 */
	public static
	String[] getTypesForRadios() 
	{
		return TYPES_RADIOS;
	}

	/**
	 * A movie file or a movie of the library.
	 */
	public static
	boolean isMovie(tv.selridor.ptools.util.pHasValues p_values)
	{
		// Tests only the object's class against two types; a null argument fails both instanceof
		// checks and gives false.
		return p_values instanceof tv.selridor.fwrk.media.library.data.pMovies_Media || p_values instanceof tv.selridor.fwrk.media.library.data.pMovies_Movie;
	}

	public static
	boolean isTVShowEpisode(tv.selridor.ptools.util.pHasValues p_values)
	{
		// True for pTVShows_Episode instances, including subclasses; null gives false.
		return p_values instanceof tv.selridor.fwrk.media.library.data.pTVShows_Episode;
	}

	public static
	boolean isTVShowSeason(tv.selridor.ptools.util.pHasValues p_values)
	{
		// The same test against pTVShows_Season.
		return p_values instanceof tv.selridor.fwrk.media.library.data.pTVShows_Season;
	}
}
