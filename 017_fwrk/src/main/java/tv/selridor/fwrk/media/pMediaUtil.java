/*
 * Defines the metadata keys that media objects are read by, and an enum that describes each field
 * with its label, value class, flags, canonicalization and ordering. Most comparisons do not touch
 * fields; they ask the shared pStringProviders and pObjectProviders registries for an object's
 * value under a key, so any object type with a registered provider can be sorted. The static
 * initializer fills the case-insensitive key-to-type map, builds the shared comparators and folder
 * filters, and registers providers for pMetadata, pHasMetadata, files, URLs, URIs and pSimpleList
 * groups. METADATA_TYPE.getType therefore depends on this class having been initialized.
 */
package tv.selridor.fwrk.media;

import java.awt.Dimension;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.document.pURIDocument;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasDuration;
import tv.selridor.ptools.util.pHasDurationMS;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.ptools.lang.pTextIndexer;
import tv.selridor.swing.util.pSwingObject;

/**
 * Carries no state of its own. Every member that does work is static, and the single instance is
 * built at the end of the static initializer behind a private constructor and handed out only by
 * getDefaultInstance.
 */
public class pMediaUtil extends pFrameworkObject implements Serializable
{
	private static final long serialVersionUID = 6204522642354015227L;

	/**
	 * Placeholder text for a missing value. getComparableString and pProvider_SimpleList_String2
	 * recognise it by exact equality, so the capital U and the brackets matter; LUNKNOWN is the
	 * lower-case form that the title fallbacks reject without regard to case.
	 */
	public static final String UNKNOWN = "(Unknown)".intern ();
	public static final String LUNKNOWN = "(unknown)".intern ();

	/**
	 * Merges the advisory values of a pSimpleList group into one value; it is assigned in the
	 * static initializer, where the merge rule is traced.
	 */
	public static final pStringProviders.pStringProvider<pSimpleList> DEFAULT_PROVIDER_ADVISORY_SIMPLELIST;

	/**
	 * Metadata keys. The plain form is metadata.<field>; .sort variants hold the text to sort by,
	 * metadata.library.<field> variants are what some types report as their library name, and the
	 * async., update., update.async. and create. variants are separate keys stored beside the
	 * plain one. The enum builds its own async. and update. forms by prefixing, so for the same
	 * field these constants and getAsyncID or getUpdateID give equal strings.
	 */
	public static final String MNAME_ACTOR = "metadata.actor";
	public static final String MNAME_ACTOR_SORT = "metadata.actor.sort";
	public static final String MNAME_ACTORS = "metadata.actors";
	public static final String UPDATE_MNAME_ACTORS = "update.metadata.actors";
	public static final String UPDATE_ASYNC_MNAME_ACTORS = "update.async.metadata.actors";
	public static final String MNAME_ACTORS_LIBRARY = "metadata.library.actors";
	public static final String MNAME_ALIASES = "metadata.aliases";
	public static final String MNAME_ADULT = "metadata.adult";
	public static final String MNAME_CREATE_ACTORS_FOLDER = "create.metadata.actors.folder";
	public static final String MNAME_ADDED = "metadata.added";
	public static final String MNAME_ADVISORY = "metadata.advisory";
	public static final String MNAME_ALBUM = "metadata.album";
	public static final String UPDATE_MNAME_ALBUM = "update.metadata.album";
	public static final String MNAME_ALBUM_COUNT = "metadata.album.count";
	public static final String MNAME_ALBUM_SORT = "metadata.album.sort";
	public static final String MNAME_ALBUM_LIBRARY = "metadata.library.album";
	public static final String MNAME_ALBUM_ARTIST = "metadata.albumArtist";
	public static final String MNAME_ALBUM_ARTIST_SORT = "metadata.albumArtist.sort";
	public static final String MNAME_ALBUM_ARTIST_LIBRARY = "metadata.library.albumArtist";
	public static final String MNAME_ARTIST = "metadata.artist";
	public static final String MNAME_ARTIST_SORT = "metadata.artist.sort";
	public static final String MNAME_ARTIST_LIBRARY = "metadata.library.artist";
	public static final String MNAME_ARTWORK = "metadata.artwork";
	public static final String MNAME_ARTWORK_ID = "metadata.artwork.id";
	public static final String MNAME_ARTWORKS = "metadata.artworks";
	public static final String MNAME_ASYNCUPDATED = "metadata.asyncupdated";
	public static final String MNAME_AUTHOR = "metadata.author";
	public static final String MNAME_AUTHOR_LIBRARY = "metadata.library.author";
	public static final String MNAME_AUTHOR_SORT = "metadata.author.sort";
	public static final String MNAME_CREATE_AUTHOR_FOLDER = "create.metadata.author.folder";
	public static final String MNAME_BACKDROPS = "metadata.backdrops";
	public static final String MNAME_BACKDROP_URIS = "metadata.backdrop.uris";
	public static final String ASYNC_MNAME_BACKDROP_URIS = "async.metadata.backdrop.uris";
	public static final String MNAME_BITRATE = "metadata.bitrate";
	public static final String MNAME_BITRATE_VIDEO = "metadata.bitrate.video";
	public static final String MNAME_BOOK_COUNT = "metadata.book.count";
	public static final String MNAME_CREATE_GROUP = "create.metadata.group";
	public static final String MNAME_CREATE_GROUP_THUMBNAIL_FILE = "create.metadata.group.thumbnail.file";
	public static final String MNAME_BLURAY = "metadata.bluray";
	public static final String MNAME_BPM = "metadata.bpm";
	public static final String MNAME_CHANNELS = "metadata.channels";
	public static final String MNAME_CHAPTERS = "metadata.chapters";
	public static final String MNAME_CHAPTERS_JSON = "metadata.chapters.json";
	public static final String MNAME_COMMENT = "metadata.comment";
	public static final String MNAME_COMPILATION = "metadata.compilation";
	public static final String MNAME_COPYRIGHT = "metadata.copyright";
	public static final String MNAME_COUNTRIES = "metadata.countries";
	public static final String ASYNC_MNAME_COUNTRIES = "async.metadata.countries";
	public static final String MNAME_TRACK_DEFAULT = "metadata.track.default";
	public static final String MNAME_TRACK_FORCED = "metadata.track.forced";
	public static final String MNAME_DESCRIPTION = "metadata.description";
	public static final String ASYNC_MNAME_DESCRIPTION = "async.metadata.description";
	public static final String MNAME_DESCRIPTION_LABEL = "metadata.description.label";
	public static final String MNAME_DESCRIPTION_HTML = "metadata.description.html";
	public static final String ASYNC_MNAME_DESCRIPTION_HTML = "async.metadata.description.html";
	public static final String MNAME_DESCRIPTION_LONG = "metadata.description.long";
	public static final String ASYNC_MNAME_DESCRIPTION_LONG = "async.metadata.description.long";
	public static final String MNAME_DESCRIPTION_STORE = "metadata.description.store";

	public static final String MNAME_DIMENSION = "metadata.dimension";
	public static final String MNAME_DIRECTORS = "metadata.directors";
	public static final String MNAME_DISC = "metadata.disc";
	public static final String MNAME_DJMIXER = "metadata.djmixer";
	public static final String MNAME_DVD = "metadata.dvd";
	public static final String MNAME_BIRTH_DATE = "metadata.birth.date";
	public static final String MNAME_DEATH_DATE = "metadata.death.date";

	public static final String MNAME_ENCODING_TYPE = "metadata.encodingType";
	public static final String MNAME_EPISODE_COUNT = "metadata.episode.count";

	public static final String MNAME_FHDVIDEO = "metadata.video.fhd";
	public static final String MNAME_FORMAT = "metadata.format";
	public static final String MNAME_FRAME_RATE = "metadata.frameRate";
	public static final String MNAME_GENRE = "metadata.genre";
	public static final String UPDATE_MNAME_GENRE = "update.metadata.genre";
	public static final String UPDATE_ASYNC_MNAME_GENRE = "update.async.metadata.genre";
	public static final String MNAME_GENRE_LIBRARY = "metadata.library.genre";
	public static final String MNAME_GROUPS = "metadata.groups";
	public static final String MNAME_HDVIDEO = "metadata.video.hd";

	public static final String MNAME_HOMEVIDEOS_COUNT = "metadata.homevideos.count";
	public static final String MNAME_IDS = "metadata.ids";
	public static final String ASYNC_MNAME_IDS = "async.metadata.ids";
	public static final String MNAME_IMAGES = "metadata.images";
	public static final String MNAME_IMAGE_URIS = "metadata.image.uris";
	public static final String ASYNC_MNAME_IMAGE_URIS = "async.metadata.image.uris";
	public static final String RESOLVE_THUMBNAIL_ASYNC_MNAME_IMAGE_URIS = "resolve.thumbnail.async.metadata.image.uris";
	public static final String MNAME_IMDB_ID = "metadata.imdb.id";
	public static final String ASYNC_MNAME_IMDB_ID = "async.metadata.imdb.id";
	public static final String MNAME_ITUNES_MOVIE = "metadata.iTunMOVI";
	public static final String MNAME_ILLUSTRATOR = "metadata.illustrator";
	public static final String MNAME_IMAGE_COUNT = "metadata.image.count";

	public static final String MNAME_LANG = "metadata.lang";
	public static final String MNAME_LANG_SUBTITLES = "metadata.lang.subtitles";
	public static final String ASYNC_MNAME_LENGTH = "async.metadata.length";
	public static final String MNAME_LENGTH = "metadata.length";

	public static final String MNAME_MEMBERS = "metadata.members";
	public static final String MNAME_MODEL = "metadata.model";
	public static final String MNAME_MODEL_SORT = "metadata.model.sort";
	public static final String MNAME_MODELS = "metadata.models";
	public static final String MNAME_MODELS_LIBRARY = "metadata.library.models";
	public static final String MNAME_CREATE_MODELS_FOLDER = "create.metadata.models.folder";
	public static final String MNAME_MOVIE_COUNT = "metadata.movie.count";

	public static final String MNAME_MOVIEVIDEO_COUNT = "metadata.movieVideo.count";
	public static final String MNAME_MUSICVIDEO_COUNT = "metadata.musicVideo.count";

	public static final String MNAME_PICTUREFOLDER = "metadata.picturefolder";

	public static final String MNAME_PLAYED = "metadata.played";
	public static final String MNAME_PLAY_COUNT = "metadata.played.count";
	public static final String MNAME_PLAYED_UNTIL = "metadata.played.until";
	public static final String MNAME_PLAYLIST_COUNT = "metadata.playlist.count";
	public static final String MNAME_PLAYLIST_POSITION = "metadata.playlist.position";
	public static final String MNAME_PICTUREFOLDER_COUNT = "metadata.pictureFolder.count";

	public static final String MNAME_PODCAST_URL = "metadata.podcast.url";
	public static final String MNAME_PODCAST_ID = "metadata.podcast.id";

	public static final String MNAME_POSTERS = "metadata.posters";
	public static final String MNAME_POSTER_URIS = "metadata.poster.uris";
	public static final String ASYNC_MNAME_POSTER_URIS = "async.metadata.poster.uris";

	public static final String MNAME_PRODUCERS = "metadata.producers";
	public static final String MNAME_PROVIDER = "metadata.provider";
	public static final String MNAME_PUBLISHER = "metadata.publisher";

	public static final String MNAME_PURCHASE_ACCOUNT = "metadata.purchase.account";
	public static final String MNAME_PURCHASE_ACCOUNT_TYPE = "metadata.purchase.account.type";
	public static final String MNAME_PURCHASE_COUNTRY = "metadata.purchase.country";
	public static final String MNAME_PURCHASE_DATE = "metadata.purchase.date";

	public static final String MNAME_RATING = "metadata.rating";
	public static final String ASYNC_MNAME_RATING = "async.metadata.rating";
	public static final String MNAME_RATING_LIBRARY = "metadata.rating.library";

	public static final String MNAME_REALNAME = "metadata.realname";
	public static final String MNAME_RECOMMENDED_IDS = "metadata.recommended.ids";

	public static final String MNAME_RELEASE_DATE = "metadata.release.date";
	public static final String MNAME_REMIXER = "metadata.remixer";
	public static final String MNAME_SAMPLE_RATE = "metadata.sampleRate";

	public static final String MNAME_SAMPLE_RATE_VIDEO = "metadata.sampleRate.video";
	public static final String MNAME_SCREENWRITERS = "metadata.screenwriters";
	public static final String MNAME_SEASON = "metadata.season";
	public static final String MNAME_SEASON_DISPLAY = "metadata.season.display";

	public static final String MNAME_SEASON_POSTERS = "metadata.season.posters";
	public static final String MNAME_SEASON_POSTER_URIS = "metadata.season.poster.uris";
	public static final String ASYNC_MNAME_SEASON_POSTER_URIS = "async.metadata.season.poster.uris";

	public static final String MNAME_SEASON_BANNERS = "metadata.season.banners";
	public static final String MNAME_SEASON_BANNER_URIS = "metadata.season.banner.uris";
	public static final String ASYNC_MNAME_SEASON_BANNER_URIS = "async.metadata.season.banner.uris";

	public static final String MNAME_SITE_URIS = "metadata.site.uris";
	public static final String ASYNC_MNAME_SITE_URIS = "async.metadata.site.uris";
	public static final String MNAME_SONG_COUNT = "metadata.songs.count";
	public static final String MNAME_STUDIOS = "metadata.studios";
	public static final String MNAME_HARD_SUBTITLES = "metadata.hard.subtitles";
	public static final String MNAME_UPDATED = "metadata.updated";

	public static final String MNAME_TAG = "metadata.tag";
	public static final String MNAME_TAGLINE = "metadata.tagline";
	public static final String MNAME_TAG_SORT = "metadata.tag.sort";
	public static final String MNAME_TAGS = "metadata.tags";
	public static final String MNAME_TAGS_LIBRARY = "metadata.library.tags";

	public static final String MNAME_TITLE = "metadata.title";
	/**
	 * Same text as METADATA_TYPE.TITLE.getCompID(); ygetComparableTitleOrName reads it from
	 * pSwingObject values before it asks the title provider.
	 */
	public static final String MNAME_COMP_TITLE = "comp.".concat (MNAME_TITLE);
	public static final String ASYNC_MNAME_TITLE = "async.metadata.title";
	public static final String MNAME_TITLE_ALT = "metadata.title.alt";
	public static final String MNAME_TITLE_GROUP = "metadata.title.group";

	public static final String MNAME_TITLE_ORG = "metadata.title.org";
	public static final String MNAME_TITLE_ORG_SORT = "metadata.title.org.sort";
	public static final String MNAME_TITLE_SORT = "metadata.title.sort";
	/**
	 * Same text as METADATA_TYPE.TITLE_SORT.getCompID(), kept as a constant for the title fallback
	 * chain in ygetComparableTitleOrName.
	 */
	public static final String MNAME_COMP_TITLE_SORT = "comp.metadata.title.sort";
	public static final String MNAME_TITLE_SORT_LIBRARY = "metadata.library.title.sort";
	/**
	 * Same text as TITLE_SORT.getCompLibraryName(): TITLE_SORT reports MNAME_TITLE_SORT_LIBRARY as
	 * its library name, and the constructor puts comp. in front of that name.
	 */
	public static final String MNAME_COMP_TITLE_SORT_LIBRARY = "comp.metadata.library.title.sort";
	public static final String MNAME_TITLE_DISPLAY = "metadata.title.display";
	public static final String MNAME_TMDB_ID = "metadata.tmdb.id";
	public static final String ASYNC_MNAME_TMDB_ID = "async.metadata.tmdb.id";
	public static final String MNAME_TRACK = "metadata.track";
	public static final String MNAME_TRACK_COUNT = "metadata.track.count";

	public static final String MNAME_TRACK_LIBRARY = "metadata.track.library";
	public static final String MNAME_TRACKS = "metadata.tracks";
	public static final String MNAME_TRACKS_FILE = "metadata.tracks.file";

	public static final String MNAME_TRAILER_URIS = "metadata.trailer.uris";
	public static final String MNAME_TV_CONTENT_RATING = "metadata.tv.content.rating";
	public static final String ASYNC_MNAME_TV_CONTENT_RATING = "async.metadata.tv.content.rating";
	public static final String MNAME_TV_EPISODE = "metadata.tv.episode";
	public static final String ASYNC_MNAME_TV_EPISODE = "async.metadata.tv.episode";
	public static final String MNAME_TV_EPISODE_ID = "metadata.tv.episode.id";
	public static final String ASYNC_MNAME_TV_EPISODE_ID = "async.metadata.tv.episode.id";
	public static final String MNAME_TV_SHOW_DESCRIPTION = "metadata.tvshow.description";
	public static final String MNAME_TV_SHOW_IMDB_ID = "metadata.tvshow.imdb.id";
	public static final String ASYNC_MNAME_TV_SHOW_IMDB_ID = "async.metadata.tvshow.imdb.id";
	public static final String MNAME_TV_NETWORK = "metadata.tv.network";
	public static final String MNAME_TV_SEASON_NAME = "metadata.tv.season.name";

	public static final String MNAME_TV_SHOW = "metadata.show";
	public static final String MNAME_TV_SHOW_ALT = "metadata.show.alt";
	public static final String MNAME_TV_SHOW_ORG = "metadata.show.org";
	public static final String MNAME_TV_SHOW_SORT = "metadata.show.sort";
	public static final String MNAME_TV_SHOW_ORG_SORT = "metadata.show.org.sort";

	public static final String MNAME_TYPE = "metadata.type";
	public static final String MNAME_VIDEO_COUNT = "metadata.video.count";

	public static final String MNAME_YEAR = "metadata.year";

	/**
	 * The ext. keys embed this class's fully qualified name, so they read
	 * ext.tv.selridor.fwrk.media.pMediaUtil.url and so on and cannot match any of the metadata.
	 * keys above.
	 */
	public static final String EXT_MNAME_URL = pStringUtil.concat ("ext.", pMediaUtil.class.getName (), ".url");
	public static final String EXT_MNAME_URL_THUMB = pStringUtil.concat ("ext.", pMediaUtil.class.getName (), ".url.thumb");

	public static final String EXT_MNAME_EXTERNAL_ID = pStringUtil.concat ("ext.", pMediaUtil.class.getName (), ".external.id");

	/**
	 * Ten keys kept together as one group. Six of them are written as literals because this class
	 * declares no constant with that text.
	 */
	public static final String[] MNAME_NOTYPE = {
	"BigIcon",
	"BigIcon.overlay",
	"SmallIcon",
	pObjectDocument.MNAME_ICON_SMALL_OVERLAY,
	MNAME_CHAPTERS_JSON,
	MNAME_TRACKS_FILE,
	MNAME_TRACKS,
	"metadata.library.owner",
	"metadata.image.url",
	"metadata.orientation.exif"
	};

	/**
	 * All five create. keys declared above, gathered so that callers can treat them as one set.
	 */
	public static final String[] MNAMES_CREATE = {
	MNAME_CREATE_ACTORS_FOLDER,
	MNAME_CREATE_AUTHOR_FOLDER,
	MNAME_CREATE_MODELS_FOLDER,
	MNAME_CREATE_GROUP,
	MNAME_CREATE_GROUP_THUMBNAIL_FILE
	};

	/**
	 * The three types whose values are external identifiers; each of them compares its values as
	 * base-10 integers.
	 */
	public static final pMediaUtil.METADATA_TYPE[] TYPES_ID = {
	pMediaUtil.METADATA_TYPE.IMDB_ID,
	pMediaUtil.METADATA_TYPE.TMDB_ID,
	pMediaUtil.METADATA_TYPE.TVSHOW_IMDB_ID
	};

	/**
	 * Keys whose values may hold several entries. Each matching constant (ACTORS, DIRECTORS,
	 * COUNTRIES, GENRE, TAGS) returns true from canBeListed, so the static initializer also gives
	 * its key the pSimpleList provider that splits and merges '|'-separated entries.
	 */
	public static final String[] MNAMES_MULTIPLE = {
	MNAME_ACTORS,
	MNAME_DIRECTORS,
	MNAME_COUNTRIES,
	MNAME_GENRE,
	MNAME_TAGS
	};
	/**
	 * Created for the default locale. The static initializer lowers its strength to PRIMARY, so
	 * the three-argument compareStringsIgnoreCase treats strings that differ only at a lower
	 * strength, such as by case, as equal.
	 */
	private static final Collator usCollator = Collator.getInstance ();

	/**
	 * Multi-key ordering that the end of the static initializer fills: release date first, then
	 * year, then title or name.
	 */
	public static final pComparator COMPARATOR_RELEASES_ASCENDING;

	/**
	 * Orders objects by the text that ygetComparableTitleOrName resolves for each, compared
	 * logically and ignoring case from the first character after leading articles and punctuation.
	 */
	public static final java.util.Comparator<Object> COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;

	/**
	 * Same resolution as the ascending comparator, with the two sides swapped.
	 */
	public static final java.util.Comparator<Object> COMPARATOR_TITLE_SORT_AND_NAME_DESCENDING;

	/**
	 * Name-based adapter: it builds the File for dir and name and hands it to
	 * FILTER_FOLDER_BLURAY.
	 */
	public static final FilenameFilter FILTER_FOLDERNAME_BLURAY;

	/**
	 * Accepts a directory that holds at least one entry accepted by
	 * pMediaLibrary.FILTER_FILE_PICTURE.
	 */
	public static final pFileUtil.pFileFilter FILTER_PICTURE_FOLDER;
	/**
	 * Accepts a directory with a BDMV subdirectory that contains both index.bdmv and
	 * MovieObject.bdmv as regular files.
	 */
	public static final pFileUtil.pFileFilter FILTER_FOLDER_BLURAY;

	/**
	 * Name-based adapter around FILTER_FOLDER_DVD, built the same way as the Blu-ray one.
	 */
	public static final FilenameFilter FILTER_FOLDERNAME_DVD;
	/**
	 * Accepts a directory that has a VIDEO_TS subdirectory; nothing inside that subdirectory is
	 * checked.
	 */
	public static final pFileUtil.pFileFilter FILTER_FOLDER_DVD;

	/**
	 * Accepts what FILTER_FOLDER_DVD or pFileUtil.FILTER_FOLDER_CD accepts, trying the DVD check
	 * first.
	 */
	public static final pFileUtil.pFileFilter FILTER_FOLDER_CDDVD;

	/**
	 * Per-player boolean settings whose keys contain a ${ID} placeholder; the static initializer
	 * creates all three with false as the second argument and identical remaining flags.
	 */
	public static final pConfigBooleanProperty PNAME_USER_LOOP_TRACK;
	public static final pConfigBooleanProperty PNAME_USER_LOOP_PLAYLIST;
	public static final pConfigBooleanProperty PNAME_USER_SHUFFLE;

	/**
	 * Describes one metadata field. Each constant passes a label in which '&' precedes one letter,
	 * its key, the class of its values, a read-only flag and the flag returned by canBeInherited,
	 * optionally preceded by a technical flag and followed by a sort flag. The shorter
	 * constructors default technical to false and sortable to true. Constant bodies override
	 * compare, canonicalization, searchability and the listing, library and sort-key hooks where
	 * the defaults do not fit.
	 */
	public static enum METADATA_TYPE implements Serializable, pHasID
	{
		/**
		 * Prefers the ACTOR_SORT value when ordering and falls back to the actor name;
		 * objCompareStringsWithSort gives the exact lookup order.
		 */
		ACTOR ("&Actor", MNAME_ACTOR, String.class, false, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_ACTOR_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, ACTOR_SORT);
			}
		},
		/**
		 * Serves both as its own sort key and as the preferred source for ACTOR; compared ignoring
		 * case, from the first character past leading articles and punctuation.
		 */
		ACTOR_SORT ("&Actor (Sort)", MNAME_ACTOR_SORT, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Several actors per item. Being listable, its key gets the merging pSimpleList provider,
		 * registered under metadata.actors and also under the library key metadata.library.actors;
		 * pProvider_SimpleList_String3 keeps actor order instead of sorting.
		 */
		ACTORS ("&Actors", MNAME_ACTORS, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public String getLibraryName ()
			{
				return MNAME_ACTORS_LIBRARY;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Technical, read-only date. Objects implementing pHasAddedDate are ordered by their
		 * getAdded() numbers directly; anything else goes through the object provider and
		 * compareLongs, where a missing value counts as 0.
		 */
		ADDED (true, "A&dded", MNAME_ADDED, Date.class, true, true, true)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				if ( p_a instanceof pHasAddedDate && p_b instanceof pHasAddedDate )
				{
					final long i_a = ((pHasAddedDate) p_a).getAdded ();
					final long i_b = ((pHasAddedDate) p_b).getAdded ();
					return i_a < i_b ? -1 : i_a > i_b ? 1 : 0;
				}
				else
				{
					return objCompareLongs (p_a, p_b);
				}
			}
		},
		/**
		 * Stored as a string but ordered as a boolean through compareBooleans, so values that
		 * convert to false come before those that convert to true.
		 */
		ADULT ("Ad&ult", MNAME_ADULT, String.class, true, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}
		},
		/**
		 * Only clean and explicit survive canonicalization, always as lower-case literals; none,
		 * any other word and null all become null, meaning no advisory value is kept.
		 */
		ADVISORY ("A&dvisory", MNAME_ADVISORY, String.class, true, true, true)
		{
			// Trims before matching, which canonicalize does not do, so surrounding spaces cannot
			// decide what is stored.
			@Override
			public String canonicalizeForStorage ( String p_value )
			{
				if ( p_value != null )
				{
					p_value = p_value.trim ();
					if ( pString.equalsIgnoreCase (p_value, "none") )
					{
						return null;
					}
					else if ( pString.equalsIgnoreCase (p_value, "clean") )
					{
						return "clean";
					}
					else if ( pString.equalsIgnoreCase (p_value, "explicit") )
					{
						return "explicit";
					}
					else
					{
						return null;
					}

				}
				return null;
			}

			@Override
			public String canonicalize ( final String p_value )
			{
				if ( p_value != null )
				{
					if ( pString.equalsIgnoreCase (p_value, "none") )
					{
						return null;
					}
					else if ( pString.equalsIgnoreCase (p_value, "clean") )
					{
						return "clean";
					}
					else if ( pString.equalsIgnoreCase (p_value, "explicit") )
					{
						return "explicit";
					}
					else
					{
						return null;
					}

				}
				return null;
			}

			// Range form: matches only the characters between p_start and p_end against the three
			// words and returns the same literals as the single-argument form.
			@Override
			public String canonicalize ( final String p_str, final int p_start, final int p_end )
			{
				if ( p_str != null )
				{
					if ( pString.equalsIgnoreCase (p_str, p_start, p_end, "none") )
					{
						return null;
					}
					else if ( pString.equalsIgnoreCase (p_str, p_start, p_end, "clean") )
					{
						return "clean";
					}
					else if ( pString.equalsIgnoreCase (p_str, p_start, p_end, "explicit") )
					{
						return "explicit";
					}
					else
					{
						return null;
					}

				}
				return null;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Orders by artist first, so albums of one artist stay together, and only then by album,
		 * preferring ALBUM_SORT values.
		 */
		ALBUM ("&Album", MNAME_ALBUM, String.class, false, true, true)
		{

			@Override
			public String getLibraryName ()
			{
				return MNAME_ALBUM_LIBRARY;
			}

			@Override
			public String getSortName ()
			{
				return MNAME_ALBUM_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				// ARTIST.compare reads each object's artist through ARTIST's own providers; the
				// album is consulted only when that result is 0.
				final int i_result = pMediaUtil.METADATA_TYPE.ARTIST.compare (p_a, p_b);
				if ( i_result == 0 )
				{
					return objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.ALBUM_SORT);
				}
				else
				{
					return i_result;
				}
			}
		},
		/**
		 * Counts are compared as base-10 integers through objCompareIntegers; values that fail
		 * pString.isValid count as 0.
		 */
		ALBUM_COUNT (true, "Album &Count", MNAME_ALBUM_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		/**
		 * Same artist-first rule as ALBUM, but ties are broken on this type's own value, ignoring
		 * case and leading articles or punctuation, with no further sort field.
		 */
		ALBUM_SORT ("&Album (Sort)", MNAME_ALBUM_SORT, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				final int i_result = pMediaUtil.METADATA_TYPE.ARTIST.compare (p_a, p_b);
				if ( i_result == 0 )
				{
					return objCompareStringsIgnoreCase (p_a, p_b);
				}
				else
				{
					return i_result;
				}
			}
		},
		/**
		 * Prefers ALBUMARTIST_SORT values and falls back to the album artist name.
		 */
		ALBUMARTIST ("Al&bum Artist", MNAME_ALBUM_ARTIST, String.class, false, true, true)
		{
			@Override
			public String getLibraryName ()
			{
				return MNAME_ALBUM_ARTIST_LIBRARY;
			}

			@Override
			public String getSortName ()
			{
				return MNAME_ALBUM_ARTIST_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, ALBUMARTIST_SORT);
			}
		},
		ALBUMARTIST_SORT ("Al&bum Artist (Sort)", MNAME_ALBUM_ARTIST_SORT, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Listable but without a compare override, so the default applies: a case-sensitive string
		 * comparison in which missing values sort last.
		 */
		ALIASES ("&Aliases", MNAME_ALIASES, String.class, false, true, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}
		},
		/**
		 * Also the first key for ALBUM and ALBUM_SORT ordering; prefers ARTIST_SORT values when
		 * comparing.
		 */
		ARTIST ("&Artist", MNAME_ARTIST, String.class, false, true, true)
		{
			@Override
			public String getLibraryName ()
			{
				return MNAME_ARTIST_LIBRARY;
			}

			@Override
			public String getSortName ()
			{
				return MNAME_ARTIST_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, ARTIST_SORT);
			}
		},
		ARTIST_SORT ("&Artist (Sort)", MNAME_ARTIST_SORT, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Listable, with a separate library key and a companion AUTHOR_SORT key that compare
		 * prefers.
		 */
		AUTHOR ("&Author", MNAME_AUTHOR, String.class, false, true, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public String getLibraryName ()
			{
				return MNAME_AUTHOR_LIBRARY;
			}

			@Override
			public String getSortName ()
			{
				return MNAME_AUTHOR_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, AUTHOR_SORT);
			}
		},
		AUTHOR_SORT ("&Author (Sort)", MNAME_AUTHOR_SORT, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Kept as a string and compared as text, ignoring case and leading articles or
		 * punctuation.
		 */
		BIRTH_DATE ("&Birth Date", MNAME_BIRTH_DATE, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Technical, read-only and never looked up on the internet. Without a compare override its
		 * values are compared as case-sensitive strings, missing ones last.
		 */
		BPM (true, "&BPM", MNAME_BPM, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Compared as plain strings; toKbps at the end of this enum is the helper that turns such
		 * text into a number.
		 */
		BITRATE (true, "&Bit Rate", MNAME_BITRATE, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		BITRATE_VIDEO (true, "Video &Bit Rate", MNAME_BITRATE_VIDEO, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Stored as a string and ordered as a boolean, false before true; never searched online.
		 */
		BLURAY (true, "&Blu Ray", MNAME_BLURAY, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		BOOK_COUNT (true, "Book &Count", MNAME_BOOK_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		CHANNELS (true, "C&hannels", MNAME_CHANNELS, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Storage skips the default collapsing of double spaces, and canonicalize is the identity
		 * here, so a comment is stored as given.
		 */
		COMMENTS ("&Comments", MNAME_COMMENT, String.class, false, true)
		{
			@Override
			public String canonicalizeForStorage ( final String p_value )
			{
				if ( p_value != null )
				{
					return this.canonicalize (p_value);
				}
				return null;
			}
		},
		COMPILATION ("Part of Compilation", MNAME_COMPILATION, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Uses every default: double spaces collapsed for storage, identity canonicalization,
		 * case-sensitive string ordering and internet lookup allowed.
		 */
		COPYRIGHT ("Copy&right", MNAME_COPYRIGHT, String.class, false, true),
		COUNTRIES ("&Countries", MNAME_COUNTRIES, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}
		},
		/**
		 * Reads each value through this type's provider and canonicalize, which is the identity
		 * for this type, then compares ignoring case and leading articles or punctuation.
		 */
		DEATH_DATE ("&Death Date", MNAME_DEATH_DATE, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareStringsIgnoreCase (this.canonicalize (this.getProvider ().toString (p_a)),
						this.canonicalize (this.getProvider ().toString (p_b)));
			}
		},
		/**
		 * Like COMMENTS: stored without collapsing double spaces, because canonicalize leaves the
		 * text unchanged.
		 */
		DESCRIPTION ("&Description", MNAME_DESCRIPTION, String.class, false, true)
		{
			@Override
			public String canonicalizeForStorage ( final String p_value )
			{
				if ( p_value != null )
				{
					return this.canonicalize (p_value);
				}
				return null;
			}
		},
		DESCRIPTION_LONG ("&Description (Long)", MNAME_DESCRIPTION_LONG, String.class, false, true)
		{
			@Override
			public String canonicalizeForStorage ( final String p_value )
			{
				if ( p_value != null )
				{
					return this.canonicalize (p_value);
				}
				return null;
			}
		},
		DESCRIPTION_STORE ("&Description (Store)", MNAME_DESCRIPTION_STORE, String.class, false, true)
		{
			@Override
			public String canonicalizeForStorage ( final String p_value )
			{
				if ( p_value != null )
				{
					return this.canonicalize (p_value);
				}
				return null;
			}

		},
		/**
		 * Its values are java.awt.Dimension, so the default compare takes the path for classes
		 * other than Date and String, through compareLongs; the pMetadata object provider answers
		 * getDimension() for this type.
		 */
		DIMENSIONS (true, "&Dimensions", MNAME_DIMENSION, Dimension.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		DIRECTORS ("&Directors", MNAME_DIRECTORS, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Compares only the number before the first '-' or '/', so 2/3 and 2-3 both count as disc
		 * 2; compareTracks shows the parsing.
		 */
		DISC ("&Disk", MNAME_DISC, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareTracks (MNAME_DISC, p_a, p_b);
			}
		},
		DJMIXER ("DJ &Mixer", MNAME_DJMIXER, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		DVD (true, "&DVD", MNAME_DVD, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		ENCODINGTYPE (true, "&Encoding Type", MNAME_ENCODING_TYPE, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		EPISODE_COUNT (true, "TV Episode &Count", MNAME_EPISODE_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		FHDVIDEO (true, "&FullHD Video", MNAME_FHDVIDEO, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		FORMAT (true, "&Format", MNAME_FORMAT, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		FRAME_RATE (true, "&Frame Rate", MNAME_FRAME_RATE, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Listable with its own library key; several genres per item are merged and sorted by
		 * pProvider_SimpleList_String3.
		 */
		GENRE ("&Genre", MNAME_GENRE, String.class, false, true, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public String getLibraryName ()
			{
				return MNAME_GENRE_LIBRARY;
			}

			// Trims and drops a leading lower-case "and ": "and Rock" is stored as "Rock", while
			// "And Rock" and a bare "and" are kept. It replaces the default, so double spaces
			// inside a genre are not collapsed.
			@Override
			public String canonicalizeForStorage ( String p_value )
			{

				if ( p_value != null )
				{
					p_value = p_value.trim ();
					if ( p_value.startsWith ("and ") && p_value.length () > "and ".length () )
					{
						return p_value.substring ("and ".length ()).trim ();
					}
				}
				return p_value;
			}
		},
		GROUPS ("&Groups", MNAME_GROUPS, String.class, false, true, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}
		},
		HARD_SUBTITLES (true, "&Hard Subtitles", MNAME_HARD_SUBTITLES, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		HDVIDEO (true, "&HD Video", MNAME_HDVIDEO, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Compared as base-10 integers, like the other identifier types.
		 */
		IDS ("IDs", MNAME_IDS, String.class, false, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		ILLUSTRATOR ("&Illustrator", MNAME_ILLUSTRATOR, String.class, false, true, true),
		IMAGE_COUNT (true, "Image &Count", MNAME_IMAGE_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		/**
		 * Not read-only and not inheritable; compared as base-10 integers with 0 as the parse
		 * fallback argument, so text that does not parse counts the same as a missing value.
		 */
		IMDB_ID ("IMDB &Id", MNAME_IMDB_ID, String.class, false, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		/**
		 * Read-only and not inheritable, with the default string ordering.
		 */
		ITUNES_MOVIE ("iTunes &Movie", MNAME_ITUNES_MOVIE, String.class, true, false),

		/**
		 * Both values are canonicalized through pLocaleUtil before comparing, so two inputs that
		 * pLocaleUtil canonicalizes to the same text compare equal.
		 */
		LANG ("&Language", MNAME_LANG, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareStringsIgnoreCase (this.canonicalize (this.getProvider ().toString (p_a)),
						this.canonicalize (this.getProvider ().toString (p_b)));
			}

			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			// Input failing pString.isValid returns null before pLocaleUtil is consulted; the
			// range overload below follows the same rule.
			@Override
			public String canonicalize ( final String p_value )
			{
				if ( !pString.isValid (p_value) )
				{
					return null;
				}
				return pLocaleUtil.getDefaultInstance ().canonicalize (p_value);
			}

			@Override
			public String canonicalize ( final String p_str, final int p_start, final int p_end )
			{
				if ( !pString.isValid (p_str, p_start, p_end) )
				{
					return null;
				}
				return pLocaleUtil.getDefaultInstance ().canonicalize (p_str, p_start, p_end);
			}
		},
		/**
		 * Same rules as LANG; getMainISOLanguage tries this key before the main language.
		 */
		LANG_SUBTITLES ("&Sub-Titles", MNAME_LANG_SUBTITLES, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareStringsIgnoreCase (this.canonicalize (this.getProvider ().toString (p_a)),
						this.canonicalize (this.getProvider ().toString (p_b)));
			}

			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public String canonicalize ( final String p_value )
			{
				if ( !pString.isValid (p_value) )
				{
					return null;
				}
				return pLocaleUtil.getDefaultInstance ().canonicalize (p_value);
			}

			@Override
			public String canonicalize ( final String p_str, final int p_start, final int p_end )
			{
				if ( !pString.isValid (p_str, p_start, p_end) )
				{
					return null;
				}
				return pLocaleUtil.getDefaultInstance ().canonicalize (p_str, p_start, p_end);
			}
		},
		/**
		 * Listable, so a group of items gets the merged, sorted member names.
		 */
		MEMBERS ("&Members", MNAME_MEMBERS, String.class, false, true, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}
		},
		/**
		 * Prefers MODEL_SORT values when ordering and falls back to the model name.
		 */
		MODEL ("&Model", MNAME_MODEL, String.class, false, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_MODEL_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.MODEL_SORT);
			}
		},
		MODEL_SORT ("&Model (Sort)", MNAME_MODEL_SORT, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Listable with a separate library key; compared ignoring case and leading articles or
		 * punctuation.
		 */
		MODELS ("&Models", MNAME_MODELS, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public String getLibraryName ()
			{
				return MNAME_MODELS_LIBRARY;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Technical, read-only count compared as base-10 integers.
		 */
		MOVIE_COUNT (true, "Movie &Count", MNAME_MOVIE_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		MOVIEVIDEO_COUNT (true, "Movie Video &Count", MNAME_MOVIEVIDEO_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		MUSICVIDEO_COUNT (true, "Music Video &Count", MNAME_MUSICVIDEO_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		PICTUREFOLDER (true, "&Picture Folder", MNAME_PICTUREFOLDER, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareBooleans (p_a, p_b);
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		PICTUREFOLDER_COUNT (true, "Picture Folder &Count", MNAME_PICTUREFOLDER_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		/**
		 * One of three types whose persists() returns true. Its Date class sends the default
		 * compare through compareImpl, which places missing values first.
		 */
		PLAYED ("P&layed", MNAME_PLAYED, Date.class, true, true, true)
		{
			@Override
			public boolean persists ()
			{
				return true;
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Long values take the default compare's compareLongs path: Long objects are used directly
		 * and a missing count counts as 0.
		 */
		PLAYCOUNT ("Play &Count", MNAME_PLAY_COUNT, Long.class, true, true, true)
		{
			@Override
			public boolean persists ()
			{
				return true;
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},

		PLAYLIST_COUNT ("Playlist &Count", MNAME_PLAYLIST_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		/**
		 * Integer is neither Date nor String, so ordering goes through compareLongs, which parses
		 * the Integer's text: position 7 becomes 7L.
		 */
		PLAYLIST_POSITION ("&Position", MNAME_PLAYLIST_POSITION, Integer.class, true, true, true)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Both podcast types keep every default behaviour.
		 */
		PODCAST_ID ("&Podcast ID", MNAME_PODCAST_ID, String.class, false, true),
		PODCAST_URL ("&Podcast URL", MNAME_PODCAST_URL, String.class, false, true),
		PRODUCERS ("&Producers", MNAME_PRODUCERS, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Listable and compared ignoring case and leading articles or punctuation.
		 */
		PROVIDER ("&Provider", MNAME_PROVIDER, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}

			@Override
			public boolean canBeListed ()
			{
				return true;
			}
		},
		PUBLISHER ("&Publisher", MNAME_PUBLISHER, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}

			@Override
			public boolean canBeListed ()
			{
				return true;
			}
		},
		/**
		 * Read-only, not inheritable and never searched online; the purchase types below share
		 * this setup and the default string ordering.
		 */
		PURCHASE_ACCOUNT ("&Purchase Account", MNAME_PURCHASE_ACCOUNT, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		PURCHASE_ACCOUNT_TYPE ("&Purchase Account Type", MNAME_PURCHASE_ACCOUNT_TYPE, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		PURCHASE_COUNTRY ("&Purchase Country", MNAME_PURCHASE_COUNTRY, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		PURCHASE_DATE ("&Purchased", MNAME_PURCHASE_DATE, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Orders by getUserRating of each object rather than by the raw value, with a missing
		 * rating replaced by "" before the comparison.
		 */
		RATING ("&Rating", MNAME_RATING, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareStringsIgnoreCase (Objects.toString (pMediaUtil.getUserRating (p_a), ""),
						Objects.toString (pMediaUtil.getUserRating (p_b), ""));
			}

			// Parses the whole value as a base-10 integer with -1 as the last argument, and lets
			// pUserRatings.canonicalizeStarEq choose between that number and the original text.
			@Override
			public String canonicalize ( final String p_value )
			{
				if ( !pString.isValid (p_value) )
				{
					return null;
				}
				return pUserRatings.canonicalizeStarEq (pIntegerUtil.parseInt (p_value, 0, p_value.length (), 10, -1), p_value);

			}

			// Parses only the p_start to p_end range, while the whole p_value is what reaches
			// canonicalizeStarEq.
			@Override
			public String canonicalize ( final String p_value, final int p_start, final int p_end )
			{
				if ( !pString.isValid (p_value, p_start, p_end) )
				{
					return null;
				}
				return pUserRatings.canonicalizeStarEq (pIntegerUtil.parseInt (p_value, p_start, p_end, 10, -1), p_value);

			}
		},
		/**
		 * Looks up the key's shared string provider on each call rather than using the cached one,
		 * canonicalizes both values and compares them with pHumanText.compareToLogicalIgnoreCase.
		 * It is the first key of COMPARATOR_RELEASES_ASCENDING.
		 */
		RELEASE_DATE ("&Release Date", MNAME_RELEASE_DATE, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return compareTextStringsIgnoreCase (this.canonicalize (pStringProviders.getDefaultInstance (getID (), false).toString (p_a)),
						this.canonicalize (pStringProviders.getDefaultInstance (getID (), false).toString (p_b)));
			}
		},
		REMIXER ("Re&mixer", MNAME_REMIXER, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		SAMPLERATE (true, "&Sample Rate", MNAME_SAMPLE_RATE, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		SAMPLERATE_VIDEO (true, "&Video Sample Rate", MNAME_SAMPLE_RATE_VIDEO, String.class, true, false)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Compares provider values with pString.compareToLogical, case-sensitively, missing
		 * seasons last; TVSHOW and its variants fall back to it when show names tie.
		 */
		SEASON ("&Season", MNAME_SEASON, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareLogicalStrings (p_a, p_b);
			}
		},
		/**
		 * Read-only count compared as base-10 integers; built without the technical flag, unlike
		 * the other counts.
		 */
		SONG_COUNT ("Song &Count", MNAME_SONG_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		STUDIOS ("&Studios", MNAME_STUDIOS, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Persists like PLAYED; as a Date type its default ordering puts missing values first.
		 */
		UPDATED ("&Updated", MNAME_UPDATED, Date.class, true, true, true)
		{
			@Override
			public boolean persists ()
			{
				return true;
			}

			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * Prefers TAG_SORT values and falls back to the tag itself.
		 */
		TAG ("&Tag", MNAME_TAG, String.class, false, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_TAG_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.TAG_SORT);
			}
		},
		TAGLINE ("Tag &Line", MNAME_TAGLINE, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		TAG_SORT ("&Tag (Sort)", MNAME_TAG_SORT, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Listable with its own library key and no compare override, so sorting is case-sensitive
		 * with missing values last.
		 */
		TAGS ("&Tags", MNAME_TAGS, String.class, false, true)
		{
			@Override
			public boolean canBeListed ()
			{
				return true;
			}

			@Override
			public String getLibraryName ()
			{
				return MNAME_TAGS_LIBRARY;
			}
		},
		/**
		 * Backed by the metadata.length key with pDuration values. The static initializer adds
		 * object providers that return getDuration() from pMetadata and from any pHasDuration; the
		 * default compare sends those through compareLongs.
		 */
		TIME (true, "&Time", MNAME_LENGTH, pDuration.class, true, false),

		/**
		 * Not inheritable; orders by TITLE_SORT values when present and by the title otherwise.
		 */
		TITLE ("&Title", MNAME_TITLE, String.class, false, false, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_TITLE_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.TITLE_SORT);
			}
		},
		TITLE_ALT ("&Alternative Title", MNAME_TITLE_ALT, String.class, false, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		TITLE_ORG ("&Original Title", MNAME_TITLE_ORG, String.class, false, false, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_TITLE_ORG_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.TITLE_ORG_SORT);
			}
		},
		TITLE_ORG_SORT ("&Original Title (Sort)", MNAME_TITLE_ORG_SORT, String.class, false, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Reports metadata.library.title.sort as its library name, so its comp library key is
		 * comp.metadata.library.title.sort, the same text as MNAME_COMP_TITLE_SORT_LIBRARY.
		 */
		TITLE_SORT ("&Title (Sort)", MNAME_TITLE_SORT, String.class, false, false, true)
		{
			@Override
			public String getLibraryName ()
			{
				return MNAME_TITLE_SORT_LIBRARY;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		/**
		 * Read-only identifier compared as base-10 integers.
		 */
		TMDB_ID ("TMDB &Id", MNAME_TMDB_ID, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},

		/**
		 * Disc first, then track: disc 1 track 12 comes before disc 2 track 1, because
		 * DISC.compare decides before any track number is read.
		 */
		TRACK ("&Track", MNAME_TRACK, String.class, false, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				final int i_result = pMediaUtil.METADATA_TYPE.DISC.compare (p_a, p_b);
				if ( i_result == 0 )
				{
					return compareTracks (MNAME_TRACK, p_a, p_b);
				}
				return i_result;
			}
		},
		TRACK_COUNT (true, "Track &Count", MNAME_TRACK_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		/**
		 * Technical, not read-only and not inheritable, with every other behaviour left at the
		 * defaults.
		 */
		TRACKS (true, "&Tracks", MNAME_TRACKS, String.class, false, false, true),

		/**
		 * Compares the numeric scores from pContentRating.getContentRatingScore, not the rating
		 * text.
		 */
		TV_CONTENT_RATING ("TV Content &Rating", MNAME_TV_CONTENT_RATING, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				final int i_as = pContentRating.getContentRatingScore (p_a);
				final int i_bs = pContentRating.getContentRatingScore (p_b);
				return i_as == i_bs ? 0 : i_as < i_bs ? -1 : 1;
			}
		},
		TV_NETWORK ("TV &Network", MNAME_TV_NETWORK, String.class, false, true, true),
		/**
		 * Orders by show, preferring TVSHOW_SORT values, and breaks ties with SEASON so that the
		 * seasons of one show stay in order.
		 */
		TVSHOW ("TV &Show", MNAME_TV_SHOW, String.class, false, true, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_TV_SHOW_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				int i_result = objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.TVSHOW_SORT);
				if ( i_result == 0 )
				{
					i_result = pMediaUtil.METADATA_TYPE.SEASON.compare (p_a, p_b);
				}
				return i_result;
			}
		},
		TVSHOW_ALT ("TV Show &Alternative Name", MNAME_TV_SHOW_ALT, String.class, false, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareStringsIgnoreCase (p_a, p_b);
			}
		},
		TVSHOW_DESCRIPTION ("TV Show Description", MNAME_TV_SHOW_DESCRIPTION, String.class, false, true),
		TVSHOW_IMDB_ID ("TV Show IMDB &Id", MNAME_TV_SHOW_IMDB_ID, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},
		TVSHOW_ORG ("Original TV &Show", MNAME_TV_SHOW_ORG, String.class, false, true, true)
		{
			@Override
			public String getSortName ()
			{
				return MNAME_TV_SHOW_ORG_SORT;
			}

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				int i_result = objCompareStringsWithSort (p_a, p_b, pMediaUtil.METADATA_TYPE.TVSHOW_ORG_SORT);
				if ( i_result == 0 )
				{
					i_result = pMediaUtil.METADATA_TYPE.SEASON.compare (p_a, p_b);
				}
				return i_result;
			}
		},
		/**
		 * Case-sensitive comparison of the sort value with no article skipping, then SEASON as the
		 * tie-breaker.
		 */
		TVSHOW_SORT ("TV &Show (Sort)", MNAME_TV_SHOW_SORT, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				int i_result = objCompareStrings (p_a, p_b);
				if ( i_result == 0 )
				{
					i_result = pMediaUtil.METADATA_TYPE.SEASON.compare (p_a, p_b);
				}
				return i_result;
			}
		},
		TVSHOW_ORG_SORT ("Original TV &Show (Sort)", MNAME_TV_SHOW_ORG_SORT, String.class, false, true, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				int i_result = objCompareStrings (p_a, p_b);
				if ( i_result == 0 )
				{
					i_result = pMediaUtil.METADATA_TYPE.SEASON.compare (p_a, p_b);
				}
				return i_result;
			}
		},
		/**
		 * Episode number first, with the MNAME_TRACK number as the tie-breaker, both parsed by
		 * compareTracks.
		 */
		TVEPISODE ("TV &Episode", MNAME_TV_EPISODE, String.class, false, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				int i_result = compareTracks (MNAME_TV_EPISODE, p_a, p_b);
				if ( i_result == 0 )
				{
					i_result = compareTracks (MNAME_TRACK, p_a, p_b);
				}
				return i_result;
			}
		},
		/**
		 * Same two-step numeric rule as TVEPISODE, starting from the episode id.
		 */
		TVEPISODE_ID ("TV &Episode ID", MNAME_TV_EPISODE_ID, String.class, false, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				int i_result = compareTracks (MNAME_TV_EPISODE_ID, p_a, p_b);
				if ( i_result == 0 )
				{
					i_result = compareTracks (MNAME_TRACK, p_a, p_b);
				}
				return i_result;
			}
		},
		TV_SEASON_NAME ("Season &Name", MNAME_TV_SEASON_NAME, String.class, false, true, true),
		/**
		 * Not searchable online; default case-sensitive string ordering.
		 */
		TYPE ("&Type", MNAME_TYPE, String.class, false, true)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		VIDEO_COUNT (true, "Video &Count", MNAME_VIDEO_COUNT, String.class, true, false)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareIntegers (p_a, p_b);
			}
		},

		/**
		 * Compared logically and ignoring case through pHumanText; it is the second key of
		 * COMPARATOR_RELEASES_ASCENDING.
		 */
		YEAR ("&Year", MNAME_YEAR, String.class, false, true)
		{
			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				return objCompareTextStringsIgnoreCase (p_a, p_b);
			}
		},

		/**
		 * Technical Date type, not read-only; its constant name is used as spelled.
		 */
		ASYNCUPADTED (true, "A&sync Updated", MNAME_ASYNCUPDATED, Date.class, false, true)
		{
			@Override
			public boolean canFindOnInternet ()
			{
				return false;
			}
		},
		/**
		 * The remaining types keep every default behaviour; the URI lists among them are held as
		 * plain strings.
		 */
		BACKDROP_URIS ("Backdrop URIs", MNAME_BACKDROP_URIS, String.class, false, true),
		DESCRIPTION_HTML ("&Description (HTML)", MNAME_DESCRIPTION_HTML, String.class, false, true),
		IMAGE_URIS ("Image URIs", MNAME_IMAGE_URIS, String.class, false, true),
		POSTER_URIS ("Poster URIs", MNAME_POSTER_URIS, String.class, false, true),
		REALNAME ("&Real Name", MNAME_REALNAME, String.class, false, true),
		RECOMMENDED_IDS ("&Recommended IDs", MNAME_RECOMMENDED_IDS, String.class, true, false),
		SITE_URIS ("Site URIs", MNAME_SITE_URIS, String.class, false, true),
		TRAILER_URIS ("Trailer URIs", MNAME_TRAILER_URIS, String.class, false, true),
		TITLE_GROUP ("&Grouping Title", MNAME_TITLE_GROUP, String.class, false, true),

		SEASON_POSTER_URIS ("Seaons Poster URIs", MNAME_SEASON_POSTER_URIS, String.class, false, true),
		SEASON_BANNER_URIS ("Seaons Banner URIs", MNAME_SEASON_BANNER_URIS, String.class, false, true);

		/**
		 * Shared zero-length array, usable wherever an empty array of types is needed.
		 */
		public static final pMediaUtil.METADATA_TYPE[] OBJECT_EMPTY_ARRAY = new pMediaUtil.METADATA_TYPE[] {
		};

		/**
		 * Set only through the constructor and reported by isTechnical.
		 */
		private boolean m_flag_technical = false;
		private String m_title;
		/**
		 * METADATA KEY
		 */
		private String m_id;
		/**
		 * Keys derived once from m_id in the constructor; the constructor shows each form.
		 */
		private String m_async_id;
		private String m_underscore_id;
		private String m_async_underscore_id;
		private String m_update_id;
		private String m_bracket_id;
		private String m_comp_id;
		private String m_star_id;
		/**
		 * Value class; it selects the default compare path and which providers the static
		 * initializer registers.
		 */
		private Class<?> m_class;
		private boolean m_readOnly;
		private boolean m_super;
		/**
		 * Created lazily by getComparator and reused afterwards, one per direction.
		 */
		private Comparator<Object> m_comparator_ascending;
		private Comparator<Object> m_comparator_descending;
		/**
		 * When false, both getComparator methods return null.
		 */
		private boolean m_cansort = false;
		/**
		 * Shared providers for this type's key, fetched once in the constructor; the static
		 * initializer registers per-class providers under the same key.
		 */
		private pStringProviders.pMainStringProvider<Object> m_provider_str;
		private pObjectProviders.pMainObjectProvider<Object> m_provider_obj;

		/**
		 * Key to type, ignoring case. Enum constructors may not read a static field that is not a
		 * constant, so the outer class's static initializer fills this map instead; lookups
		 * therefore depend on pMediaUtil having been initialized.
		 */
		private static final pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<pMediaUtil.METADATA_TYPE> m_values = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<pMediaUtil.METADATA_TYPE> ();

		/**
		 * The two colon forms of the key and the comp. form of the library key, all set in the
		 * constructor.
		 */
		private String m_no_id_colon;
		private String m_id_colon;
		private String m_comp_lib_id;

		/**
		 * Defaults technical to false and sortable to true.
		 */
		METADATA_TYPE ( final String p_title, final String p_id, final Class<?> p_class, final boolean p_readOnly,
						final boolean p_super )
		{
			this (false, p_title, p_id, p_class, p_readOnly, p_super, true);
		}

		/**
		 * Defaults technical to false and takes the sortable flag.
		 */
		METADATA_TYPE ( final String p_title, final String p_id, final Class<?> p_class, final boolean p_readOnly,
						final boolean p_super, final boolean p_cansort )
		{
			this (false, p_title, p_id, p_class, p_readOnly, p_super, p_cansort);
		}

		/**
		 * Takes the technical flag and defaults sortable to true.
		 */
		METADATA_TYPE ( final boolean p_technical, final String p_title, final String p_id, final Class<?> p_class,
						final boolean p_readOnly, final boolean p_super )
		{
			this (p_technical, p_title, p_id, p_class, p_readOnly, p_super, true);
		}

		/**
		 * Derives every key form once. For metadata.title: async.metadata.title, metadata_title,
		 * async_metadata_title, update.metadata.title, (.).metadata.title, *.metadata.title,
		 * no-metadata.title:, metadata.title: and comp.metadata.title.
		 */
		METADATA_TYPE ( final boolean p_technical, final String p_title, final String p_id, final Class<?> p_class,
						final boolean p_readOnly, final boolean p_super, final boolean p_cansort )
		{
			this.m_flag_technical = p_technical;
			this.m_title = p_title;
			this.m_id = p_id;
			this.m_async_id = "async.".concat (p_id);
			this.m_underscore_id = p_id.replace ('.', '_');
			this.m_async_underscore_id = this.m_async_id.replace ('.', '_');
			this.m_update_id = "update.".concat (p_id);
			this.m_bracket_id = "(.).".concat (p_id);
			this.m_star_id = "*.".concat (p_id);

			this.m_class = p_class;
			this.m_readOnly = p_readOnly;
			this.m_super = p_super;
			this.m_cansort = p_cansort;
			// Cached here so compare does not repeat the registry lookup for its own key.
			this.m_provider_str = pStringProviders.getDefaultInstance (this.getID (), false);
			this.m_provider_obj = pObjectProviders.getDefaultInstance (this.getID ());
			this.m_no_id_colon = pStringUtil.concat ("no-", p_id, ":");
			this.m_id_colon = p_id.concat (":");
			this.m_comp_id = "comp.".concat (p_id);
			// getLibraryName dispatches to the constant's override even during construction; the
			// overrides return constants, so no field has to be set first. ACTORS yields
			// comp.metadata.library.actors; TITLE has no override, so its comp library key equals
			// its comp key.
			if ( this.getLibraryName ().equals (p_id) )
			{
				this.m_comp_lib_id = this.m_comp_id;
			}
			else
			{
				this.m_comp_lib_id = "comp.".concat (this.getLibraryName ());
			}
		}

		/**
		 * The key followed by ':', for example metadata.genre:; getNoIDColon adds a no- prefix as
		 * well.
		 */
		public String getIDColon ()
		{
			return this.m_id_colon;
		}

		public String getNoIDColon ()
		{
			return this.m_no_id_colon;
		}

		/**
		 * Shared string provider for this key, used by most compare helpers below.
		 */
		public pStringProviders.pMainStringProvider<Object> getProvider ()
		{
			return this.m_provider_str;
		}

		public pObjectProviders.pMainObjectProvider<Object> getObjectProvider ()
		{
			return this.m_provider_obj;
		}

		/**
		 * Whether this metadata may be looked up on the internet; types that must not be searched override this to return false.
		 *
		 * @return true by default
		 */
		public boolean canFindOnInternet ()
		{
			return true;
		}

		public boolean isTechnical ()
		{
			return this.m_flag_technical;
		}

		public String getTitle ()
		{
			return this.m_title;
		}

		/**
		 * Defaults to the key itself. Constants with a separate library key override it, and the
		 * static initializer registers list providers under both names when they differ.
		 */
		public String getLibraryName ()
		{
			return this.m_id;
		}

		public String getCompLibraryName ()
		{
			return this.m_comp_lib_id;
		}

		/**
		 * Null unless the constant has a companion sort key; the compare overrides name their sort
		 * type directly instead of calling this.
		 */
		public String getSortName ()
		{
			return null;
		}

		public Class<?> getValueClass ()
		{
			return this.m_class;
		}

		public boolean isReadOnly ()
		{
			return this.m_readOnly;
		}

		/**
		 * Returns the p_super flag given to the constructor.
		 */
		public boolean canBeInherited ()
		{
			return this.m_super;
		}

		/**
		 * Default false; constants that return true and hold String values get the merging
		 * pSimpleList provider in the static initializer.
		 */
		public boolean canBeListed ()
		{
			return false;
		}

		/**
		 * Default ordering by value class: classes other than Date and String, such as Long,
		 * Integer, pDuration and Dimension, go through compareLongs; Date goes through
		 * compareImpl; String uses a case-sensitive comparison with missing values last.
		 */
		public int compare ( final Object p_a, final Object p_b )
		{
			if ( !this.getValueClass ().equals (Date.class) && !this.getValueClass ().equals (String.class) )
			{
				return compareLongs (this.getObjectProvider ().toObject (p_a), this.getObjectProvider ().toObject (p_b));
			}
			else if ( !this.getValueClass ().equals (String.class) )
			{
				return this.compareImpl (this.getObjectProvider ().toObject (p_a), this.getObjectProvider ().toObject (p_b));
			}
			else
			{
				return compareStrings (this.getProvider ().toString (p_a), this.getProvider ().toString (p_b));
			}
		}

		/**
		 * Missing means null or pObject.NULL, and missing values order first. A missing a against
		 * a present b gives -1, the reverse gives 1, both missing give 0, and when a is not
		 * Comparable the result is 0.
		 */
		private int compareImpl ( final Object p_a, final Object p_b )
		{
			if ( (p_a != null && p_a != pObject.NULL) || (p_b != null && p_b != pObject.NULL) )
			{
				if ( (p_a == null || p_a == pObject.NULL) && p_b != null )
				{
					return -1;
				}
				else if ( p_a != null && (p_b == null || p_b == pObject.NULL) )
				{
					return 1;
				}
				else if ( p_a instanceof Comparable )
				{
					return ((Comparable<Object>) p_a).compareTo (p_b);
				}
			}
			return 0;
		}

		/**
		 * Case-sensitive comparison of the two provider strings, without article skipping.
		 */
		public int objCompareStrings ( final Object p_a, final Object p_b )
		{
			return compareStrings (this.getProvider ().toString (p_a), this.getProvider ().toString (p_b));
		}

		/**
		 * Finds each side's text in four steps: the pSwingObject comp value of the sort type
		 * p_type, then p_type's provider string, then the pSwingObject comp value of this type,
		 * then this type's provider string. A step is used only when its text stays valid from the
		 * offset; provider strings start after leading articles and punctuation, comp values at 0.
		 * Example: a sort value "--" gives offset 2, an empty range, so the next step is tried.
		 */
		public int objCompareStringsWithSort ( final Object p_a, final Object p_b, final pMediaUtil.METADATA_TYPE p_type )
		{
			final pStringProviders.pMainStringProvider<Object> i_provider = p_type.getProvider ();
			int i_aoffset = 0;
			int i_boffset = 0;

			// Non-pSwingObject values skip both comp steps and go straight to the providers.
			String i_a = p_a instanceof pSwingObject ? Objects.toString (((pSwingObject) p_a).getValue (p_type.getCompID ()), null) : null;
			if ( !pString.isValid (i_a) )
			{
				i_a = i_provider.toString (p_a);
				i_aoffset = pMediaUtil.METADATA_TYPE.indexOfComparableString (i_a);
			}
			if ( i_a == null || !pString.isValid (i_a, i_aoffset, i_a.length ()) )
			{
				i_a = p_a instanceof pSwingObject ? Objects.toString (((pSwingObject) p_a).getValue (this.getCompID ()), null) : null;
				i_aoffset = 0;
			}

			if ( i_a == null || !pString.isValid (i_a, i_aoffset, i_a.length ()) )
			{
				i_a = this.getProvider ().toString (p_a);
				i_aoffset = pMediaUtil.METADATA_TYPE.indexOfComparableString (i_a);
			}

			// Same four steps for the second object.
			String i_b = p_b instanceof pSwingObject ? Objects.toString (((pSwingObject) p_b).getValue (p_type.getCompID ()), null) : null;
			if ( !pString.isValid (i_b) )
			{
				i_b = i_provider.toString (p_b);
				i_boffset = pMediaUtil.METADATA_TYPE.indexOfComparableString (i_b);
			}
			if ( i_b == null || !pString.isValid (i_b, i_boffset, i_b.length ()) )
			{
				i_b = p_b instanceof pSwingObject ? Objects.toString (((pSwingObject) p_b).getValue (this.getCompID ()), null) : null;
				i_boffset = 0;
			}

			if ( i_b == null || !pString.isValid (i_b, i_boffset, i_b.length ()) )
			{
				i_b = this.getProvider ().toString (p_b);
				i_boffset = pMediaUtil.METADATA_TYPE.indexOfComparableString (i_b);
			}

			// The provider may fail to deliver a value, so null is tolerated here
			return pHumanText.compareToLogicalIgnoreCase (i_a, i_aoffset, i_a == null ? 0 : i_a.length (), i_b, i_boffset, i_b == null ? 0
					: i_b.length ());
		}

		/**
		 * Case-sensitive, with non-null before null: "b" against null gives -1, null against "b"
		 * gives 1, two nulls give 0.
		 */
		private static int compareStrings ( final String p_a, final String p_b )
		{
			int i_result = 0;
			if ( p_a != null && p_b != null )
			{
				i_result = p_a.compareTo (p_b);
				if ( i_result != 0 )
				{
					return i_result;
				}
			}
			if ( p_a != null && p_b == null )
			{
				return -1;
			}
			else if ( p_a == null && p_b != null )
			{
				return 1;
			}
			return 0;
		}

		public int objCompareLogicalStrings ( final Object p_a, final Object p_b )
		{
			return compareLogicalStrings (this.getProvider ().toString (p_a), this.getProvider ().toString (p_b));
		}

		/**
		 * Same null rule as compareStrings, with pString.compareToLogical for two present values.
		 */
		private static int compareLogicalStrings ( final String p_a, final String p_b )
		{
			int i_result = 0;
			if ( p_a != null && p_b != null )
			{
				i_result = pString.compareToLogical (p_a, p_b);
				if ( i_result != 0 )
				{
					return i_result;
				}
			}
			if ( p_a != null && p_b == null )
			{
				return -1;
			}
			else if ( p_a == null && p_b != null )
			{
				return 1;
			}
			return 0;
		}

		/**
		 * Compares the leading number of two values. A String argument is used as it is; anything
		 * else comes from p_key's provider, with "0" passed as the second argument. The text
		 * before the first '-', or else the first '/', is parsed in base 10 with -1 as the last
		 * argument: "2/10" against "10-12" compares 2 with 10 and returns -1.
		 */
		public static int compareTracks ( final String p_key, final Object p_a, final Object p_b )
		{
			final pStringProviders.pMainStringProvider<Object> i_provider = pStringProviders.getDefaultInstance (p_key, false);
			final String i_ta = p_a instanceof String ? (String) p_a : i_provider.toString (p_a, "0");
			final String i_tb = p_b instanceof String ? (String) p_b : i_provider.toString (p_b, "0");
			int i_a = i_ta.indexOf ('-');
			if ( i_a < 0 )
			{
				i_a = i_ta.indexOf ('/');
			}
			// A separator at index 0 is not used, so "-3" is parsed whole rather than as an empty
			// prefix.
			i_a = i_a > 0 ? pIntegerUtil.parseInt (i_ta, 0, i_a, 10, -1) : pIntegerUtil.parseInt (i_ta, 0, i_ta.length (), 10, -1);

			int i_b = i_tb.indexOf ('-');
			if ( i_b < 0 )
			{
				i_b = i_tb.indexOf ('/');
			}
			i_b = i_b > 0 ? pIntegerUtil.parseInt (i_tb, 0, i_b, 10, -1) : pIntegerUtil.parseInt (i_tb, 0, i_tb.length (), 10, -1);

			if ( i_a == i_b )
			{
				return 0;
			}
			else if ( i_a < i_b )
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}

		/**
		 * Parses both provider strings as base-10 integers; invalid strings count as 0, so "" and
		 * "0" compare equal.
		 */
		public int objCompareIntegers ( final Object p_a, final Object p_b )
		{
			return compareIntegers (this.getProvider ().toString (p_a), this.getProvider ().toString (p_b));
		}

		private static int compareIntegers ( final String p_a, final String p_b )
		{
			final int i_a = pString.isValid (p_a) ? pIntegerUtil.parseInt (p_a, 0, p_a.length (), 10, 0) : 0;
			final int i_b = pString.isValid (p_b) ? pIntegerUtil.parseInt (p_b, 0, p_b.length (), 10, 0) : 0;

			if ( i_a == i_b )
			{
				return 0;
			}
			else if ( i_a < i_b )
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}

		public int objCompareLongs ( final Object p_a, final Object p_b )
		{
			return compareLongs (this.getObjectProvider ().toObject (p_a), this.getObjectProvider ().toObject (p_b));
		}

		/**
		 * Long values are used directly; any other non-null object is read from its toString text
		 * in base 10 with 0L as the last argument; null counts as 0. Example: Integer 5 becomes
		 * 5L, and null against 0L gives 0.
		 */
		private static int compareLongs ( final Object p_a, final Object p_b )
		{

			long i_a = 0;
			if ( p_a instanceof Long )
			{
				i_a = ((Long) p_a).longValue ();
			}
			else if ( p_a != null )
			{
				final String i_sa = p_a.toString ();
				i_a = pLongUtil.parseLong (i_sa, 0, i_sa.length (), 10, 0L);
			}
			long i_b = 0;
			if ( p_b instanceof Long )
			{
				i_b = ((Long) p_b).longValue ();
			}
			else if ( p_b != null )
			{
				final String i_sb = p_b.toString ();
				i_b = pLongUtil.parseLong (i_sb, 0, i_sb.length (), 10, 0L);
			}
			if ( i_a == i_b )
			{
				return 0;
			}
			else if ( i_a < i_b )
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}

		/**
		 * Converts both provider strings with pBooleanUtil.convert; false orders before true, and
		 * equal flags give 0.
		 */
		public int compareBooleans ( final Object p_a, final Object p_b )
		{
			final boolean i_a = pBooleanUtil.convert (this.getProvider ().toString (p_a));
			final boolean i_b = pBooleanUtil.convert (this.getProvider ().toString (p_b));

			if ( i_a == i_b )
			{
				return 0;
			}
			else if ( i_a )
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}

		/**
		 * Ignores case and leading articles or punctuation; see the static
		 * compareStringsIgnoreCase.
		 */
		public int objCompareStringsIgnoreCase ( final Object p_a, final Object p_b )
		{
			return compareStringsIgnoreCase (this.getProvider ().toString (p_a), this.getProvider ().toString (p_b));
		}

		/**
		 * Logical ignore-case comparison through pHumanText, with no article skipping.
		 */
		public int objCompareTextStringsIgnoreCase ( final Object p_a, final Object p_b )
		{
			return compareTextStringsIgnoreCase (this.getProvider ().toString (p_a), this.getProvider ().toString (p_b));
		}

		/**
		 * Skips entries of pTextIndexer.ARTICLES at the start of p_a, each tried once in list
		 * order, then tests whether the rest begins with p_b ignoring case; p_a and p_b must not
		 * be null.
		 */
		public static boolean stringStartsWithIgnoreCase ( final String p_a, final String p_b )
		{
			int i_offset = 0;
			for ( final String i_article : pTextIndexer.ARTICLES )
			{
				final int i_len = i_article.length ();
				if ( p_a.regionMatches (true, i_offset, i_article, 0, i_len) )
				{
					i_offset += i_len;
				}
			}
			return p_a.regionMatches (true, i_offset, p_b, 0, p_b.length ());
		}

		/**
		 * Returns p_a from its first comparable character. UNKNOWN maps straight to "Unknown)",
		 * the same text the general path gives when no article matches at index 0, since only '('
		 * is skipped; ygetComparableTitleOrName rejects that form.
		 */
		public static String getComparableString ( final String p_a )
		{
			if ( p_a == null )
			{
				return null;
			}
			if ( p_a.equals (pMediaUtil.UNKNOWN) )
			{
				return "Unknown)";
			}
			return p_a.substring (pMediaUtil.METADATA_TYPE.indexOfComparableString (p_a));
		}

		/**
		 * Returns the index of the first character to compare. Each entry of pTextIndexer.ARTICLES
		 * is tried once, in list order, at the current offset; on a match the offset advances past
		 * it. After that, any characters that are neither letters nor digits are skipped. With no
		 * matching article, "--42 Days" gives 2. Null gives 0.
		 */
		public static int indexOfComparableString ( final String p_a )
		{
			if ( p_a == null )
			{
				return 0;
			}
			int i_offseta = 0;
			final int i_lena = p_a.length ();
			for ( final String i_article : pTextIndexer.ARTICLES )
			{
				final int i_len = i_article.length ();
				if ( p_a.regionMatches (true, i_offseta, i_article, 0, i_len) )
				{
					i_offseta += i_len;
				}
			}
			while ( i_offseta < i_lena && !Character.isAlphabetic (p_a.charAt (i_offseta)) && !Character.isDigit (p_a.charAt (i_offseta)) )
			{
				i_offseta++;
			}
			return i_offseta;
		}

		/**
		 * Compares from the first comparable character of each string, ignoring case: "...Zed"
		 * against "apple" compares "Zed" with "apple" and is positive. When either is null,
		 * non-null orders first.
		 */
		public static int compareStringsIgnoreCase ( final String p_a, final String p_b )
		{
			int i_result = 0;
			if ( p_a != null && p_b != null )
			{
				i_result = pSubString.compareIgnoreCase (p_a,
						pMediaUtil.METADATA_TYPE.indexOfComparableString (p_a), p_a.length (), p_b, pMediaUtil.METADATA_TYPE
						.indexOfComparableString (p_b), p_b.length ());
				if ( i_result != 0 )
				{
					return i_result;
				}
			}
			if ( p_a != null && p_b == null )
			{
				return -1;
			}
			else if ( p_a == null && p_b != null )
			{
				return 1;
			}
			return 0;
		}

		/**
		 * Unlike compareStringsIgnoreCase, leading articles and punctuation take part in the
		 * comparison.
		 */
		public static int compareTextStringsIgnoreCase ( final String p_a, final String p_b )
		{
			return pHumanText.compareToLogicalIgnoreCase (p_a, p_b);
		}

		/**
		 * Null for types built with sortable false. Otherwise one ascending and one descending
		 * comparator are created on first use and cached; the method is synchronized on the
		 * constant, so concurrent first calls still share one instance. Descending swaps the
		 * arguments of compare.
		 */
		public synchronized Comparator<Object> getComparator ( final boolean p_ascending )
		{
			if ( !this.m_cansort )
			{
				return null;
			}

			if ( p_ascending )
			{
				if ( this.m_comparator_ascending == null )
				{
					this.m_comparator_ascending = new java.util.Comparator<Object> ()
					{

						@Override
						public int compare ( final Object p_a, final Object p_b )
						{
							return pMediaUtil.METADATA_TYPE.this.compare (p_a, p_b);
						}
					};
				}
				return this.m_comparator_ascending;
			}
			else
			{
				if ( this.m_comparator_descending == null )
				{
					this.m_comparator_descending = new java.util.Comparator<Object> ()
					{

						@Override
						public int compare ( final Object p_a, final Object p_b )
						{
							return pMediaUtil.METADATA_TYPE.this.compare (p_b, p_a);
						}
					};
				}
				return this.m_comparator_descending;
			}
		}

		/**
		 * A new pComparator_Value on each call, not cached; it separates objects whose value
		 * equals p_value from all others instead of ordering values.
		 */
		public synchronized Comparator<Object> getComparator ( final String p_value, final boolean p_ascending )
		{
			if ( !this.m_cansort )
			{
				return null;
			}

			return new pComparator_Value (this.getID (), p_value, p_ascending);
		}

		/**
		 * Collapses double spaces, then applies canonicalize; null stays null. Several constants
		 * replace this to skip the collapsing.
		 */
		public String canonicalizeForStorage ( final String p_value )
		{
			if ( p_value != null )
			{
				return this.canonicalize (pCharSequenceUtil.removeDoubleSpaces (p_value, 0, p_value.length ()));
			}
			return null;
		}

		/**
		 * Identity by default; ADVISORY, LANG, LANG_SUBTITLES and RATING map values to a canonical
		 * form.
		 */
		public String canonicalize ( final String p_value )
		{
			return p_value;
		}

		/**
		 * Null stays null; an invalid range gives "", which is not the same as null; otherwise the
		 * substring from p_start to p_end.
		 */
		public String canonicalize ( final String p_value, final int p_start, final int p_end )
		{
			if ( p_value == null )
			{
				return null;
			}
			return pString.isValid (p_value, p_start, p_end) ? p_value.substring (p_start, p_end) : "";
		}

		/**
		 * Default false; PLAYED, PLAYCOUNT and UPDATED return true.
		 */
		public boolean persists ()
		{
			return false;
		}

		/**
		 * Case-insensitive lookup, so "METADATA.TITLE" finds TITLE; null when the text is no
		 * type's key.
		 */
		public static METADATA_TYPE getType ( final CharSequence p_name )
		{
			return m_values.get (p_name);
		}

		/**
		 * Same lookup over the characters from p_offset to p_endIndex of p_name.
		 */
		public static METADATA_TYPE getType ( final CharSequence p_name, final int p_offset, final int p_endIndex )
		{
			return m_values.get (p_name, p_offset, p_endIndex);
		}

		/**
		 * async. form of the key, equal to the matching ASYNC_MNAME_ constant where one exists.
		 */
		public String getAsyncID ()
		{
			return this.m_async_id;
		}

		public String getUnderscoreID ()
		{
			return this.m_underscore_id;
		}

		public String getAsyncUnderscoreID ()
		{
			return this.m_async_underscore_id;
		}

		/**
		 * comp. form of the key, read from pSwingObject values by objCompareStringsWithSort.
		 */
		public String getCompID ()
		{
			return this.m_comp_id;
		}

		public String getUpdateID ()
		{
			return this.m_update_id;
		}

		public String getBracketID ()
		{
			return this.m_bracket_id;
		}

		public String getStarID ()
		{
			return this.m_star_id;
		}

		@Override
		public String getID ()
		{
			return this.m_id;
		}

		/**
		 * values() copies its array on each call; this one copy is made once, and allvalues
		 * returns it as it is, so callers must not change its elements.
		 */
		private static final METADATA_TYPE[] VALUES = values ();

		public static final METADATA_TYPE[] allvalues ()
		{
			return VALUES;
		}

		/**
		 * Turns bit-rate text into kbps. The unit suffix kbps, kb/s, mbps, mb/s, gbps or gb/s is
		 * matched ignoring case and cut off by length (each form is four characters), spaces are
		 * removed, and the number is scaled and truncated. "128 kb/s" gives 128, "1.5 Mbps" gives
		 * 1500, "1.9 kbps" gives 1, and "~1.5 Mbps" gives -1500 because a leading '~' negates the
		 * result.
		 */
		public static int toKbps ( String p_value )
		{
			if ( !pString.isValid (p_value) )
			{
				if ( pStaticTraceImpl.isDebugEnabled () )
				{
					pStaticTraceImpl.debug ("Object", "Failed to parse bit rate: ", p_value);
				}
				return 0;
			}
			p_value = p_value.trim ();
			// When parsing fails the error is logged and p_value keeps its stripped text, so the
			// later suffix checks usually fail too and the method returns 0.
			if ( pString.endsWithIgnoreCase (p_value, "kbps") || pString.endsWithIgnoreCase (p_value, "kb/s") )
			{
				p_value = pPattern.PATTERN_REMOVE_SPACES.replaceAll (p_value.substring (0, p_value.length () - "kbps".length ()));
				try
				{
					if ( p_value.charAt (0) == '~' )
					{
						return -new Double (Double.parseDouble (p_value.substring (1))).intValue ();
					}
					else
					{
						return new Double (Double.parseDouble (p_value)).intValue ();
					}
				}
				catch ( final NumberFormatException ex )
				{
					if ( pStaticTraceImpl.isErrorEnabled () )
					{
						pStaticTraceImpl.error ("Object", "Failed to parse Kbps bit rate: ", p_value);
					}
				}
			}
			if ( pString.endsWithIgnoreCase (p_value, "mbps") || pString.endsWithIgnoreCase (p_value, "mb/s") )
			{
				p_value = pPattern.PATTERN_REMOVE_SPACES.replaceAll (p_value.substring (0, p_value.length () - "mbps".length ()));
				try
				{
					if ( p_value.charAt (0) == '~' )
					{
						return -new Double (Double.parseDouble (p_value.substring (1)) * 1000).intValue ();
					}
					else
					{
						return new Double (Double.parseDouble (p_value) * 1000).intValue ();
					}
				}
				catch ( final NumberFormatException ex )
				{
					if ( pStaticTraceImpl.isErrorEnabled () )
					{
						pStaticTraceImpl.error ("Object", "Failed to parse Mbps bit rate: ", p_value);
					}
				}
			}
			if ( pString.endsWithIgnoreCase (p_value, "gbps") || pString.endsWithIgnoreCase (p_value, "gb/s") )
			{
				p_value = pPattern.PATTERN_REMOVE_SPACES.replaceAll (p_value.substring (0, p_value.length () - "gbps".length ()));
				try
				{
					if ( p_value.charAt (0) == '~' )
					{
						return -new Double (Double.parseDouble (p_value.substring (1)) * 1000000).intValue ();
					}
					else
					{
						return new Double (Double.parseDouble (p_value) * 1000000).intValue ();
					}
				}
				catch ( final NumberFormatException ex )
				{
					if ( pStaticTraceImpl.isErrorEnabled () )
					{
						pStaticTraceImpl.error ("Object", "Failed to parse Gbps bit rate: ", p_value);
					}
				}
			}
			// Reached for an unknown unit or a failed parse.
			return 0;
		}
	}

	/**
	 * Object provider holding its metadata type; this base returns null, and the anonymous
	 * subclasses in the static initializer supply real values.
	 */
	public static class pProvider_Object<T> implements pObjectProviders.pObjectProvider<T>
	{
		private pMediaUtil.METADATA_TYPE m_type;

		public pProvider_Object ( final pMediaUtil.METADATA_TYPE p_type )
		{
			this.m_type = p_type;
		}

		public pMediaUtil.METADATA_TYPE getType ()
		{
			return this.m_type;
		}

		@Override
		public Object toObject ( final pObjectProviders.pMainObjectProvider<Object> p_parent, final T p_object )
		{
			return null;
		}
	}

	/**
	 * String provider for one metadata type; callers give toString.
	 */
	public static abstract class pProvider_String<T> extends pAbstractProvider_String<T>
	{
		public pProvider_String ( final pMediaUtil.METADATA_TYPE p_type )
		{
			super (p_type);
		}
	}

	/**
	 * Sorts objects whose value for the given key equals the given value apart from all others.
	 */
	private static class pComparator_Value implements Comparator<Object>
	{
		private final String m_id;
		private final String m_value;
		private final boolean m_ascending;

		public pComparator_Value ( final String p_id, final String p_value, final boolean p_ascending )
		{
			this.m_id = p_id;
			this.m_value = p_value;
			this.m_ascending = p_ascending;
		}

		@Override
		public int compare ( final Object o1, final Object o2 )
		{
			// Both sides are looked up through the key's shared provider on each comparison and
			// matched exactly against m_value.
			final boolean i_a = pString.fastEquals (pStringProviders.getDefaultInstance (this.m_id, false).toString (o1), this.m_value);
			final boolean i_b = pString.fastEquals (pStringProviders.getDefaultInstance (this.m_id, false).toString (o2), this.m_value);
			if ( i_a == i_b )
			{
				return 0;
			}
			// Ascending puts matching objects after the others, descending before them: with
			// m_value "Rock", a match against a non-match gives 1 ascending and -1 descending.
			// Objects on the same side compare as 0.
			if ( i_a )
			{
				return this.m_ascending ? 1 : -1;
			}
			return this.m_ascending ? -1 : 1;
		}
	}

	/**
	 * Base for the providers that carry the metadata type they serve, so toString can ask
	 * getType() how to canonicalize.
	 */
	public static abstract class pAbstractProvider_String<T> implements pStringProviders.pStringProvider<T>
	{
		private pMediaUtil.METADATA_TYPE m_type;

		public pAbstractProvider_String ( final pMediaUtil.METADATA_TYPE p_type )
		{
			this.m_type = p_type;
		}

		public pMediaUtil.METADATA_TYPE getType ()
		{
			return this.m_type;
		}

		@Override
		public abstract String toString ( pStringProviders.pMainStringProvider<Object> p_parent, T p_object );
	}

	/**
	 * Joins the values of a list's members into one '|'-separated string, each distinct token once
	 * and sorted when there is more than one. A single member "Pop|Rock|Pop" gives "Pop|Rock"; a
	 * single member without '|' is returned unchanged.
	 */
	public static class pProvider_SimpleList_String implements pStringProviders.pStringProvider<pSimpleList>
	{

		@Override
		public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pSimpleList p_object )
		{
			// An empty list has no value at all.
			switch ( p_object.size () )
			{
				case 0 :
				{
					return null;
				}
				case 1 :
				{

					final String i_value = p_parent.toString (p_object.getObjectList ()[0]);
					if ( pString.isValid (i_value) )
					{
						if ( i_value.indexOf ('|') >= 0 )
						{
							final ArrayList<String> i_results = new ArrayList<String> ();
							String i_token = null;
							final int[] i_data = new int[1];
							while ( (i_token = pStringTrimTokenizer.nextToken (i_value, '|', i_data)) != null )
							{
								if ( !i_results.contains (i_token) )
								{
									i_results.add (i_token);
								}
							}
							if ( i_results.size () > 1 )
							{
								Collections.sort (i_results);
							}
							return pStringList.toString (i_results, '|', null);
						}
						else
						{
							return i_value;
						}
					}
					else
					{
						return null;
					}
				}
				default :
				{
					// Gathers tokens from every member; members whose value is null add nothing.
					final ArrayList<String> i_results = new ArrayList<String> (p_object.size ());
					for ( final Object i_obj : p_object.getObjectList () )
					{
						final String i_value = p_parent.toString (i_obj);
						if ( i_value != null )
						{
							String i_token = null;
							final int[] i_data = new int[1];
							while ( (i_token = pStringTrimTokenizer.nextToken (i_value, '|', i_data)) != null )
							{
								if ( !i_results.contains (i_token) )
								{
									i_results.add (i_token);
								}
							}
						}
					}
					if ( i_results.size () > 1 )
					{
						Collections.sort (i_results);
					}
					return pStringList.toString (i_results, '|', null);
				}
			}
		}
	}

	/**
	 * Joins values given as an array, not as a pSimpleList. Single values are cached with a '|' in
	 * front, and repeated placeholder values collapse into one.
	 */
	public static class pProvider_SimpleList_String2
	{
		/**
		 * Maps a single value to its '|'-prefixed result, filled on first use and never cleared;
		 * it is a ConcurrentHashMap because one instance may serve several threads.
		 */
		private final ConcurrentHashMap<String, String> m_cached_results = new ConcurrentHashMap<String, String> ();

		/**
		 * The '|'-prefixed form of UNKNOWN, returned when every value in the array is the
		 * placeholder.
		 */
		private static final String RESULT_UNKNOWN = "|(Unknown)";
		{
			// Seeds the cache with UNKNOWN mapped to the same text the single-value branch would
			// build.
			this.m_cached_results.put (pMediaUtil.UNKNOWN, RESULT_UNKNOWN);
		}

		/**
		 * Per-thread scratch list, cleared at the start of each call, so threads never share it.
		 */
		private final ThreadLocal<ArrayList<String>> m_data_strings = new ThreadLocal<ArrayList<String>> ()
		{
			@Override
			protected ArrayList<String> initialValue ()
			{
				return new ArrayList<String> ();
			}
		};

		private final ThreadLocal<StringBuilder> m_data_sbuilder = new ThreadLocal<StringBuilder> ()
		{
			@Override
			protected StringBuilder initialValue ()
			{
				return new StringBuilder ();
			}
		};

		/**
		 * One valid value returns "|" followed by that value, untrimmed and from the cache; an
		 * empty array or one invalid value returns null.
		 */
		public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final Object[] p_objects )
		{
			switch ( p_objects.length )
			{
				case 0 :
				{
					return null;
				}
				case 1 :
				{

					final String i_cvalue = p_parent.toString (p_objects[0]);
					if ( pString.isValid (i_cvalue) )
					{
						String i_result = this.m_cached_results.get (i_cvalue);
						if ( i_result == null )
						{
							i_result = pStringUtil.concat ('|', i_cvalue);
							this.m_cached_results.put (i_cvalue, i_result);
						}
						return i_result;
					}
					else
					{
						return null;
					}
				}
				default :
				{
					// Counts the valid values equal to UNKNOWN or RESULT_UNKNOWN after trimming.
					int u = 0;
					final ArrayList<String> i_presult = this.m_data_strings.get ();
					i_presult.clear ();
					{
						for ( final Object i_obj : p_objects )
						{
							String i_cvalue = p_parent.toString (i_obj);
							if ( pString.isValid (i_cvalue) )
							{
								i_cvalue = i_cvalue.trim ();
								if ( pString.fastEquals (i_cvalue, pMediaUtil.UNKNOWN) )
								{
									u++;
								}
								else if ( pString.fastEquals (i_cvalue, RESULT_UNKNOWN) )
								{
									u++;
								}
								// From the second placeholder on, further ones are skipped; the
								// first one stays in the list. ["Drama", "(Unknown)", "(Unknown)"]
								// keeps Drama and one (Unknown).
								if ( u > 1 && (pString.fastEquals (i_cvalue, pMediaUtil.UNKNOWN) || pString.fastEquals (i_cvalue, RESULT_UNKNOWN)) )
								{
									continue;
								}
								if ( !i_presult.contains (i_cvalue) )
								{
									i_presult.add (i_cvalue);
								}
							}
						}
						// Only when every entry of the array counted as a placeholder; an invalid
						// value is not counted, so ["(Unknown)", null] gives the joined list
						// instead.
						if ( u == p_objects.length )
						{
							return RESULT_UNKNOWN;
						}
						final StringBuilder i_sbuilder = this.m_data_sbuilder.get ();
						i_sbuilder.setLength (0);
						return pStringList.toString (i_presult, "|", true);
					}
				}
			}
		}
	}

	/**
	 * Like pProvider_SimpleList_String, but each token is canonicalized by the type, and no list
	 * is allocated until a second distinct token appears. GENRE with "Rock|Pop|Rock" gives
	 * "Pop|Rock", "Rock|Rock" gives "Rock", and ACTORS with "Zed|Amy" keeps "Zed|Amy" because
	 * actors are not sorted.
	 */
	public static class pProvider_SimpleList_String3 extends pMediaUtil.pAbstractProvider_String<pSimpleList>
	{

		public pProvider_SimpleList_String3 ( final pMediaUtil.METADATA_TYPE p_type )
		{
			super (p_type);
		}

		@Override
		public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pSimpleList p_object )
		{
			switch ( p_object.size () )
			{
				case 0 :
				{
					return null;
				}
				case 1 :
				{

					final String i_value = p_parent.toString (p_object.getObjectList ()[0]);
					if ( pString.isValid (i_value) )
					{
						if ( i_value.indexOf ('|') >= 0 )
						{
							String i_first = null;
							ArrayList<String> i_results = null;
							String i_token = null;
							final int[] i_data = new int[1];
							while ( (i_token = pStringTrimTokenizer.nextToken (i_value, '|', i_data)) != null )
							{
								// Canonicalization may return null, as LANG does for invalid text;
								// while no first token is held, such a token is simply not kept.
								i_token = this.getType ().canonicalize (i_token);
								if ( i_results == null )
								{
									if ( i_first != null )
									{
										if ( !i_first.equals (i_token) )
										{
											i_results = new ArrayList<String> ();
											i_results.add (i_first);
											i_results.add (i_token);
											i_first = null;
										}

										continue;
									}
									else
									{
										i_first = i_token;
										continue;
									}
								}
								if ( !i_results.contains (i_token) )
								{
									i_results.add (i_token);
								}
							}
							// One distinct token is returned alone; no tokens at all, or only
							// tokens canonicalized to null, give "" rather than null.
							if ( i_first != null )
							{
								return i_first;
							}
							if ( i_results == null )
							{
								return "";
							}
							else
							{

								switch ( i_results.size () )
								{
									case 0 :
									{
										return "";
									}
									case 1 :
									{
										return i_results.get (0);
									}
									default :
									{
										switch ( this.getType () )
										{
											case ACTORS :
											{
												// use natural (original) order
												break;
											}
											default :
											{
												Collections.sort (i_results);
											}
										}
										return pStringList.toString (i_results, '|', null, i_value.length ());
									}
								}
							}
						}
						else
						{
							// A single value without '|' is only canonicalized.
							return this.getType ().canonicalize (i_value);
						}
					}
					else
					{
						return null;
					}
				}
				default :
				{
					// Same first-token and list logic, applied across the tokens of every member;
					// members whose value is null are skipped.
					String i_first = null;
					ArrayList<String> i_results = null;
					for ( final Object i_obj : p_object.getObjectList () )
					{
						final String i_value = p_parent.toString (i_obj);
						if ( i_value != null )
						{
							String i_token = null;
							final int[] i_data = new int[1];
							while ( (i_token = pStringTrimTokenizer.nextToken (i_value, '|', i_data)) != null )
							{
								i_token = this.getType ().canonicalize (i_token);
								if ( i_results == null )
								{
									if ( i_first != null )
									{
										if ( !i_first.equals (i_token) )
										{
											i_results = new ArrayList<String> (p_object.size ());
											i_results.add (i_first);
											i_results.add (i_token);
											i_first = null;
										}

										continue;
									}
									else
									{
										i_first = i_token;
										continue;
									}
								}
								if ( !i_results.contains (i_token) )
								{
									i_results.add (i_token);
								}
							}
						}
					}
					if ( i_first != null )
					{
						return i_first;
					}
					if ( i_results == null )
					{
						return "";
					}
					else
					{

						switch ( i_results.size () )
						{
							case 0 :
							{
								return "";
							}
							case 1 :
							{
								return i_results.get (0);
							}
							default :
							{
								switch ( this.getType () )
								{
									case ACTORS :
									{
										// use natural (original) order
										break;
									}
									default :
									{
										Collections.sort (i_results);
									}
								}
								return pStringList.toString (i_results, '|', null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Key and value shared by the filters below; each filter reads the object's value through the
	 * key's shared string provider.
	 */
	private static class pFilter_Type
	{
		protected String m_type;
		protected String m_value;

		public pFilter_Type ( final String p_type, final String p_value )
		{
			this.m_type = p_type;

			this.m_value = p_value;
		}
	}

	/**
	 * Accepts objects whose value converts to true through pBooleanUtil.convertXMLvalue, with
	 * false as the fallback.
	 */
	public static class pFilter_Type_True extends pFilter_Type implements pFilter
	{

		public pFilter_Type_True ( final String p_type )
		{
			super (p_type, null);
		}

		@Override
		public boolean accept ( final Object p_object )
		{
			return pBooleanUtil.convertXMLvalue (pStringProviders.getDefaultInstance (this.m_type, false).toString (p_object), false);
		}
	}

	/**
	 * A value that fails pString.isValid becomes "" before an exact comparison, so a filter built
	 * for "" accepts objects that have no value.
	 */
	public static class pFilter_Type_Equals extends pFilter_Type implements pFilter
	{

		public pFilter_Type_Equals ( final String p_type, final String p_value )
		{
			super (p_type, p_value);
		}

		@Override
		public boolean accept ( final Object p_object )
		{
			final String i_value = pString.selectValid (pStringProviders.getDefaultInstance (this.m_type, false).toString (p_object), "");
			return pString.equals (i_value, this.m_value);
		}
	}

	/**
	 * Same as the exact filter, ignoring case.
	 */
	public static class pFilter_Type_EqualsIgnoreCase extends pFilter_Type implements pFilter
	{

		public pFilter_Type_EqualsIgnoreCase ( final String p_type, final String p_value )
		{
			super (p_type, p_value);
		}

		@Override
		public boolean accept ( final Object p_object )
		{
			final String i_value = pString.selectValid (pStringProviders.getDefaultInstance (this.m_type, false).toString (p_object), "");
			return pString.equalsIgnoreCase (i_value, this.m_value);
		}
	}

	/**
	 * Null values are rejected; otherwise the value must begin with m_value, ignoring case and
	 * without article skipping.
	 */
	public static class pFilter_Type_StartsWith extends pFilter_Type implements pFilter
	{

		public pFilter_Type_StartsWith ( final String p_type, final String p_value )
		{
			super (p_type, p_value);
		}

		@Override
		public boolean accept ( final Object p_object )
		{
			final String i_value = pStringProviders.getDefaultInstance (this.m_type, false).toString (p_object);
			if ( i_value == null )
			{
				return false;
			}
			else
			{
				return pString.startsWithIgnoreCase (i_value, this.m_value);
			}
		}
	}

	/**
	 * Accepts values whose first character is a letter; digits, punctuation, empty and null values
	 * are rejected.
	 */
	public static class pFilter_Type_StartsWithLetter extends pFilter_Type implements pFilter
	{

		public pFilter_Type_StartsWithLetter ( final String p_type )
		{
			super (p_type, null);
		}

		@Override
		public boolean accept ( final Object p_object )
		{
			final String i_value = pStringProviders.getDefaultInstance (this.m_type, false).toString (p_object);
			if ( i_value != null && i_value.length () > 0 )
			{
				return Character.isAlphabetic (i_value.charAt (0));
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Resolves text to sort by without offsets and without pSwingObject comp values: title sort,
	 * then library title sort, then title, then the name. The two sort keys are passed over when
	 * they hold (unknown) in any case, while the title is taken whenever it is valid.
	 */
	public static String xgetComparableTitleOrName ( final Object p_a )
	{
		String i_a = pStringProviders.getDefaultInstance (MNAME_TITLE_SORT, false).toString (p_a);
		if ( pString.isValid (i_a) && !i_a.equalsIgnoreCase (LUNKNOWN) )
		{
			return i_a;
		}
		i_a = pStringProviders.getDefaultInstance (MNAME_TITLE_SORT_LIBRARY, false).toString (p_a);
		if ( pString.isValid (i_a) && !i_a.equalsIgnoreCase (LUNKNOWN) )
		{
			return i_a;
		}
		i_a = pStringProviders.getDefaultInstance (MNAME_TITLE, false).toString (p_a);
		if ( pString.isValid (i_a) )
		{
			return i_a;
		}
		return p_a instanceof pHasName ? ((pHasName) p_a).getName () : pStringProviders.getDefaultInstance ("name", false).toString (p_a);
	}

	/**
	 * Resolves the string used to sort an object by title, falling back to the library sort title, the title and finally the name.
	 * The offset of the first comparable character is stored in p_offset[0].
	 */
	public static String ygetComparableTitleOrName ( final Object p_a, final int[] p_offset )
	{
		// Each stage first reads the pSwingObject comp value for its key and asks the shared
		// provider only when that is not valid, so stored comp values win over provider lookups.
		String i_a = p_a instanceof pSwingObject ? pString.valueOf (((pSwingObject) p_a).getValue (MNAME_COMP_TITLE_SORT), null) : null;
		if ( !pString.isValid (i_a) )
		{
			i_a = pStringProviders.getDefaultInstance (MNAME_TITLE_SORT, false).toString (p_a);
		}
		// Rejects (unknown) and unknown) ignoring case; unknown) is what getComparableString makes
		// of UNKNOWN. The title stage below has no such check.
		if ( pString.isValid (i_a) && !i_a.equalsIgnoreCase (LUNKNOWN) && !i_a.equalsIgnoreCase ("unknown)") )
		{
			p_offset[0] = METADATA_TYPE.indexOfComparableString (i_a);
			return i_a;
		}
		i_a = p_a instanceof pSwingObject ? pString.valueOf (((pSwingObject) p_a).getValue (MNAME_COMP_TITLE_SORT_LIBRARY), null) : null;
		if ( !pString.isValid (i_a) )
		{
			i_a = pStringProviders.getDefaultInstance (MNAME_TITLE_SORT_LIBRARY, false).toString (p_a);
		}
		if ( pString.isValid (i_a) && !i_a.equalsIgnoreCase (LUNKNOWN) && !i_a.equalsIgnoreCase ("unknown)") )
		{
			p_offset[0] = METADATA_TYPE.indexOfComparableString (i_a);
			return i_a;
		}
		i_a = p_a instanceof pSwingObject ? pString.valueOf (((pSwingObject) p_a).getValue (MNAME_COMP_TITLE), null) : null;
		if ( !pString.isValid (i_a) )
		{
			i_a = pStringProviders.getDefaultInstance (MNAME_TITLE, false).toString (p_a);
		}
		if ( pString.isValid (i_a) )
		{
			p_offset[0] = METADATA_TYPE.indexOfComparableString (i_a);
			return i_a;
		}
		// Last resort: the name from pHasName or from the name provider; the offset is still set,
		// and indexOfComparableString gives 0 for null.
		i_a = p_a instanceof pHasName ? ((pHasName) p_a).getName () : pStringProviders.getDefaultInstance ("name", false).toString (p_a);
		p_offset[0] = METADATA_TYPE.indexOfComparableString (i_a);
		return i_a;
	}

	/**
	 * Assigned once, near the end of the static initializer.
	 */
	private static pMediaUtil s_instance;

	/**
	 * Order matters: the type map and the shared comparators are set up first,
	 * COMPARATOR_RELEASES_ASCENDING takes its parts only after RELEASE_DATE, YEAR and the title
	 * comparator exist, the providers are registered next, and the singleton is created last.
	 */
	static
	{
		// PRIMARY strength makes the collator's tie-break in the three-argument
		// compareStringsIgnoreCase ignore differences such as case.
		usCollator.setStrength (Collator.PRIMARY);
		// Registers every type under its key; allvalues also initializes the enum if nothing has
		// yet.
		for ( final METADATA_TYPE i_type : METADATA_TYPE.allvalues () )
		{
			METADATA_TYPE.m_values.put (i_type.getID (), i_type);
		}
		// A group is clean or explicit only when every member says so; any member with no value or
		// with none makes the group none.
		DEFAULT_PROVIDER_ADVISORY_SIMPLELIST = new pStringProviders.pStringProvider<pSimpleList> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pSimpleList p_group )
			{
				int i_clean = 0;
				int i_explicit = 0;
				String i_advisory;
				for ( final Object i_obj : p_group.getObjectList () )
				{
					i_advisory = p_parent.toString (i_obj);
					// Returning before the switch matters, because a switch on a null String
					// throws NullPointerException.
					if ( i_advisory == null )
					{
						return "none";
					}
					switch ( i_advisory )
					{
						case "none" :
						{
							return "none";
						}
						case "clean" :
						{
							i_clean++;
							break;
						}
						case "explicit" :
						{
							i_explicit++;
							break;
						}
					}
				}
				// Values other than the three words are counted nowhere, so one unrecognised
				// member blocks both unanimous results. clean, clean gives clean; clean, explicit
				// gives none; an empty group gives none because both counters stay 0.
				if ( i_clean > 0 && i_clean == p_group.size () )
				{
					return "clean";
				}
				if ( i_explicit > 0 && i_explicit == p_group.size () )
				{
					return "explicit";
				}
				return "none";

			}
		};
		// Created empty here and filled at the end of this initializer, once its parts exist.
		COMPARATOR_RELEASES_ASCENDING = new pComparator ();
		COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING = new Comparator<Object> ()
		{

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				// Each side gets its own one-element array, which ygetComparableTitleOrName fills
				// with the offset past leading articles and punctuation; a null title counts as an
				// empty range.
				final int[] p_aoffset = new int[1];
				final String i_a = pMediaUtil.ygetComparableTitleOrName (p_a, p_aoffset);
				final int[] p_boffset = new int[1];
				final String i_b = pMediaUtil.ygetComparableTitleOrName (p_b, p_boffset);

				return pHumanText.compareToLogicalIgnoreCase (i_a, p_aoffset[0], i_a == null ? 0 : i_a.length (), i_b, p_boffset[0],
						i_b == null ? 0 : i_b.length ());
			}
		};
		COMPARATOR_TITLE_SORT_AND_NAME_DESCENDING = new Comparator<Object> ()
		{

			@Override
			public int compare ( final Object p_a, final Object p_b )
			{
				final int[] p_aoffset = new int[1];
				final String i_a = pMediaUtil.ygetComparableTitleOrName (p_a, p_aoffset);
				final int[] p_boffset = new int[1];
				final String i_b = pMediaUtil.ygetComparableTitleOrName (p_b, p_boffset);

				return pHumanText.compareToLogicalIgnoreCase (i_b, p_boffset[0], i_b == null ? 0 : i_b.length (), i_a, p_aoffset[0],
						i_a == null ? 0 : i_a.length ());
			}
		};
		FILTER_PICTURE_FOLDER = new pFileUtil.pFileFilter ()
		{

			@Override
			public boolean accept ( final File p_file )
			{
				// File.list returns null when the path is not a directory or cannot be read; that
				// and an empty directory are both rejected, and one accepted picture is enough.
				final String[] i_names = p_file.list ();
				if ( i_names == null )
				{
					return false;
				}
				if ( i_names.length < 1 )
				{
					return false;
				}
				for ( final String i_name : i_names )
				{
					if ( pMediaLibrary.FILTER_FILE_PICTURE.accept (p_file, i_name) )
					{
						return true;
					}
				}
				return false;
			}

			// The store type does not change the answer.
			@Override
			public boolean accept ( final File p_file, final String p_store_type )
			{
				return this.accept (p_file);
			}
		};
		FILTER_FOLDERNAME_BLURAY = new FilenameFilter ()
		{

			@Override
			public boolean accept ( final File dir, final String name )
			{
				// FILTER_FOLDER_BLURAY is assigned just below; reading it here is fine because the
				// field is read only when accept runs, not when this filter is created.
				return pMediaUtil.FILTER_FOLDER_BLURAY.accept (new File (dir, name));
			}
		};
		FILTER_FOLDER_BLURAY = new pFileUtil.pFileFilter ()
		{

			@Override
			public boolean accept ( final File p_file )
			{
				if ( !p_file.isDirectory () )
				{
					return false;
				}
				// Both files must exist inside BDMV and be regular files; a BDMV directory alone
				// is not enough.
				final File i_br = new File (p_file, "BDMV");
				if ( i_br.exists () && i_br.isDirectory () )
				{
					final File i_file = new File (i_br, "index.bdmv");
					final File i_file2 = new File (i_br, "MovieObject.bdmv");
					if ( i_file.exists () && i_file.isFile () && i_file2.exists () && i_file2.isFile () )
					{
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean accept ( final File p_file, final String p_store_type )
			{
				return this.accept (p_file);
			}
		};
		FILTER_FOLDERNAME_DVD = new FilenameFilter ()
		{

			@Override
			public boolean accept ( final File dir, final String name )
			{
				return pMediaUtil.FILTER_FOLDER_DVD.accept (new File (dir, name));
			}
		};
		FILTER_FOLDER_DVD = new pFileUtil.pFileFilter ()
		{

			@Override
			public boolean accept ( final File p_file )
			{
				if ( !p_file.isDirectory () )
				{
					return false;
				}
				// Only the presence of a VIDEO_TS directory is checked.
				final File i_dvd = new File (p_file, "VIDEO_TS");
				if ( i_dvd.exists () && i_dvd.isDirectory () )
				{
					return true;
				}
				return false;
			}

			@Override
			public boolean accept ( final File p_file, final String p_store_type )
			{
				return this.accept (p_file);
			}
		};
		FILTER_FOLDER_CDDVD = new pFileUtil.pFileFilter ()
		{

			@Override
			public boolean accept ( final File p_file )
			{
				if ( pMediaUtil.FILTER_FOLDER_DVD.accept (p_file) )
				{
					return true;
				}
				if ( pFileUtil.FILTER_FOLDER_CD.accept (p_file) )
				{
					return true;
				}
				return false;
			}

			@Override
			public boolean accept ( final File p_file, final String p_store_type )
			{
				// The store-type form passes p_store_type on to both checks, DVD first.
				if ( pMediaUtil.FILTER_FOLDER_DVD.accept (p_file, p_store_type) )
				{
					return true;
				}
				if ( pFileUtil.FILTER_FOLDER_CD.accept (p_file, p_store_type) )
				{
					return true;
				}
				return false;
			}
		};
		// RELEASE_DATE and YEAR are built with sorting enabled, so getComparator(true) returns
		// their cached comparators rather than null. The order sets precedence: release date, then
		// year, then title or name.
		COMPARATOR_RELEASES_ASCENDING.add (METADATA_TYPE.RELEASE_DATE.getComparator (true));
		COMPARATOR_RELEASES_ASCENDING.add (METADATA_TYPE.YEAR.getComparator (true));
		COMPARATOR_RELEASES_ASCENDING.add (COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING);

		// Display title of a file document: its title, then its async title, each used only when
		// valid, then its name.
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE_DISPLAY, false).addStringProvider (pFileDocument.class,
				new pStringProviders.pStringProvider<pFileDocument> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pFileDocument p_object )
			{
				String i_title = null;
				i_title = pString.valueOf (p_object.getValue (MNAME_TITLE), null);
				if ( pString.isValid (i_title) )
				{
					return i_title;
				}

				i_title = pString.valueOf (p_object.getValue (pMediaUtil.ASYNC_MNAME_TITLE), null);
				if ( pString.isValid (i_title) )
				{
					return i_title;
				}
				return p_object.getName ();
			}
		});
		// Unlike the pFileDocument provider, a title is taken whenever it is non-null, even when
		// it is empty.
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE_DISPLAY, false).addStringProvider (pURIDocument.class,
				new pStringProviders.pStringProvider<pURIDocument> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pURIDocument p_object )
			{
				String i_title = null;
				i_title = pString.valueOf (p_object.getValue (MNAME_TITLE), null);
				if ( i_title != null )
				{
					return i_title;
				}
				i_title = pString.valueOf (p_object.getValue (pMediaUtil.ASYNC_MNAME_TITLE), null);
				if ( i_title != null )
				{
					return i_title;
				}
				return p_object.getName ();
			}
		});

		// A plain File is titled by pMovies_Media.getDefaultTitle, with the file name as the
		// fallback when that is not valid.
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE, false).addStringProvider (File.class,
				new pStringProviders.pStringProvider<File> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file )
			{
				final String i_title = pMovies_Media.getDefaultTitle (p_file);
				if ( pString.isValid (i_title) )
				{
					return i_title;
				}
				else
				{
					return p_file.getName ();
				}
			}
		});
		// Containers pass the wrapped File back to the parent provider, which can then use the
		// File provider above; the URL and URI containers below do the same with their targets.
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE, false).addStringProvider (
				tv.selridor.ptools.util.pFileUtil.pFileContainer.class,
				new pStringProviders.pStringProvider<tv.selridor.ptools.util.pFileUtil.pFileContainer> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent,
									 final tv.selridor.ptools.util.pFileUtil.pFileContainer p_object )
			{
				return p_parent.toString (p_object.getFile ());
			}
		});
		// URLs and URIs are titled by their full text form.
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE, false).addStringProvider (URL.class,
				new pStringProviders.pStringProvider<URL> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final URL p_object )
			{
				return p_object.toString ();
			}
		});
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE, false).addStringProvider (pURLUtil.pURLContainer.class,
				new pStringProviders.pStringProvider<pURLUtil.pURLContainer> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pURLUtil.pURLContainer p_object )
			{
				return p_parent.toString (p_object.getURL ());
			}
		});
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE, false).addStringProvider (URI.class,
				new pStringProviders.pStringProvider<URI> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final URI p_object )
			{
				return p_object.toString ();
			}
		});
		pStringProviders.getDefaultInstance (pMediaUtil.MNAME_TITLE, false).addStringProvider (pURIUtil.pURIContainer.class,
				new pStringProviders.pStringProvider<pURIUtil.pURIContainer> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pURIUtil.pURIContainer p_object )
			{
				return p_parent.toString (p_object.getURI ());
			}
		});

		// Gives each listable String type the merging pSimpleList provider under its key, and the
		// same instance under its library key when that differs, as for ACTORS under
		// metadata.library.actors.
		for ( final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues () )
		{
			final String i_key = i_type.getID ();
			if ( i_type.canBeListed () && i_type.getValueClass ().equals (String.class) )
			{
				final pMediaUtil.pAbstractProvider_String<pSimpleList> i_provider = new pMediaUtil.pProvider_SimpleList_String3 (i_type);
				pStringProviders.getDefaultInstance (i_key, false).addStringProvider (pSimpleList.class, i_provider);
				if ( !i_type.getLibraryName ().equals (i_key) )
				{
					pStringProviders.getDefaultInstance (i_type.getLibraryName (), false).addStringProvider (pSimpleList.class, i_provider);
				}
			}
		}
		// metadata.lang.main is derived: the main language of the object's metadata.lang value,
		// for any object.
		pStringProviders.getDefaultInstance ("metadata.lang.main", false).addStringProvider (Object.class,
				new pStringProviders.pStringProvider<Object> ()
		{

			@Override
			public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final Object p_object )
			{
				return pLocaleUtil.getDefaultInstance ().getMainLanguage (
						pStringProviders.getDefaultInstance (MNAME_LANG, false).toString (p_object));
			}
		});
		// Every type gets providers for pMetadata and pHasMetadata: string providers for String
		// types, object providers for the rest.
		for ( final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues () )
		{
			final String i_key = i_type.getID ();

			if ( i_type.getValueClass ().equals (String.class) )
			{
				// pMetadata answers String types through getString with the type's key.
				pStringProviders.getDefaultInstance (i_key, false).addStringProvider (pMetadata.class,
						new pMediaUtil.pAbstractProvider_String<pMetadata> (i_type)
				{

					@Override
					public String toString ( final pStringProviders.pMainStringProvider<Object> p_parent, final pMetadata p_object )
					{
						return p_object.getString (this.getType ().getID ());
					}
				});
				// pHasMetadata hands its getMetadata() result back to the parent provider, which
				// then reaches the pMetadata provider above.
				pStringProviders.getDefaultInstance (i_key, false).addStringProvider (pHasMetadata.class,
						new pMediaUtil.pAbstractProvider_String<pHasMetadata> (i_type)
				{

					@Override
					public String toString (
											 final pStringProviders.pMainStringProvider<Object> p_parent, final pHasMetadata p_object )
					{
						return p_parent.toString (p_object.getMetadata ());
					}
				});
			}
			else
			{
				// Only DIMENSIONS and TIME are answered from pMetadata; the Date, Long and Integer
				// types (ADDED, PLAYED, UPDATED, ASYNCUPADTED, PLAYCOUNT, PLAYLIST_POSITION) get
				// null here.
				pObjectProviders.getDefaultInstance (i_key).addObjectProvider (pMetadata.class,
						new pMediaUtil.pProvider_Object<pMetadata> (i_type)
				{

					@Override
					public Object toObject (
											 final pObjectProviders.pMainObjectProvider<Object> p_parent, final pMetadata p_object )
					{
						switch ( this.getType () )
						{
							case DIMENSIONS :
							{
								return p_object.getDimension ();
							}
							case TIME :
							{
								return p_object.getDuration ();
							}
							default :
							{
								return null;
							}
						}
					}
				});
				pObjectProviders.getDefaultInstance (i_key).addObjectProvider (pHasMetadata.class,
						new pMediaUtil.pProvider_Object<pHasMetadata> (i_type)
				{

					@Override
					public Object toObject (
											 final pObjectProviders.pMainObjectProvider<Object> p_parent, final pHasMetadata p_object )
					{
						return p_parent.toObject (p_object.getMetadata ());
					}
				});
			}
		}
		// Registered for metadata.length and the pHasDuration class, so any pHasDuration yields
		// its duration through the object provider that TIME comparisons and getDurationMS use.
		new pObjectProviders.pDefaultObjectProvider<pHasDuration> (pMediaUtil.MNAME_LENGTH, pHasDuration.class)
		{

			@Override
			public Object toObject ( final pObjectProviders.pMainObjectProvider<Object> p_parent, final pHasDuration p_object )
			{
				return p_object.getDuration ();
			}
		}.register ();
		// Created only after every registration above, so getDefaultInstance returns an instance
		// only once the providers and the type map are in place.
		pMediaUtil.s_instance = new pMediaUtil ();
		// The three settings share the same flags; only the key differs.
		PNAME_USER_LOOP_TRACK = new pConfigBooleanProperty ("player.(${ID}).loop.track", false, true, true, true, true);
		PNAME_USER_LOOP_PLAYLIST = new pConfigBooleanProperty ("player.(${ID}).loop.list", false, true, true, true, true);
		PNAME_USER_SHUFFLE = new pConfigBooleanProperty ("player.(${ID}).shuffle", false, true, true, true, true);
	}

	/**
	 * Private, so the static initializer's instance is the only one.
	 */
	private pMediaUtil ()
	{

	}

	/**
	 * Returns the instance built by the static initializer; calling it is one way to make sure
	 * that initializer, with the type map and all provider registrations, has run.
	 */
	public static pMediaUtil getDefaultInstance ()
	{
		return pMediaUtil.s_instance;
	}

	/**
	 * The key of the language of audio track p_track: "metadata.lang.<p_track>".
	 */
	public static String langID ( final int p_track )
	{
		return pStringUtil.concat (MNAME_LANG + ".", p_track);
	}

	/**
	 * The key of the language of subtitle track p_track: "metadata.lang.subtitles.<p_track>".
	 */
	public static String subtitlesID ( final int p_track )
	{
		return pStringUtil.concat (MNAME_LANG_SUBTITLES + ".", p_track);
	}

	/**
	 * Prefers the main language of the subtitle languages, then the main language taken from
	 * metadata.lang.main, whose provider already applies getMainLanguage to the metadata.lang
	 * value; the result is null when neither gives one.
	 */
	public static String getMainISOLanguage ( final Object p_object )
	{
		String i_lang_main = pLocaleUtil.getDefaultInstance ().getMainLanguage (
				pStringProviders.getDefaultInstance (MNAME_LANG_SUBTITLES, false).toString (p_object));
		if ( i_lang_main == null )
		{
			// fall back to the main language
			i_lang_main = pLocaleUtil.getDefaultInstance ().getMainLanguage (
					pStringProviders.getDefaultInstance ("metadata.lang.main", false).toString (p_object));
		}
		return i_lang_main;
	}

	/**
	 * Reads the rating provider's value; when that is not valid and the object implements
	 * pHasValues, the value under ASYNC_MNAME_RATING is used instead. Either text goes through
	 * pUserRatings.canonicalize.
	 */
	public static Object getUserRating ( final Object p_value )
	{
		String i_svalue = pStringProviders.getDefaultInstance (MNAME_RATING, false).toString (p_value);
		if ( !pString.isValid (i_svalue) && (p_value instanceof pHasValues) )
		{
			i_svalue = Objects.toString (((pSwingObject) p_value).getValue (ASYNC_MNAME_RATING), null);
		}
		return pUserRatings.canonicalize (i_svalue);
	}

	/**
	 * With p_ignoreArticles, first compares from the comparable offsets ignoring case and returns
	 * any difference; the collator then decides on the full strings. When either is null, non-null
	 * orders first.
	 */
	public static int compareStringsIgnoreCase ( final String p_a, final String p_b, final boolean p_ignoreArticles )
	{
		int i_result = 0;
		if ( p_a != null && p_b != null )
		{
			if ( p_ignoreArticles )
			{
				i_result = pSubString.compareIgnoreCase (p_a,
						pMediaUtil.METADATA_TYPE.indexOfComparableString (p_a), p_a.length (), p_b, pMediaUtil.METADATA_TYPE
						.indexOfComparableString (p_b), p_b.length ());
				if ( i_result != 0 )
				{
					return i_result;
				}
			}
			// Runs on the full strings, articles and punctuation included: as the tie-break after
			// article skipping found no difference, or as the only test when p_ignoreArticles is
			// false.
			i_result = usCollator.compare (p_a, p_b);
			if ( i_result != 0 )
			{
				return i_result;
			}
		}
		if ( p_a != null && p_b == null )
		{
			return -1;
		}
		else if ( p_a == null && p_b != null )
		{
			return 1;
		}
		return 0;
	}

	/**
	 * @param p_obj
	 * @return the duration in milliseconds, or 0 if it cannot be determined
	 */
	public static long getDurationMS ( final Object p_obj )
	{
		// -1 marks that no millisecond value is available, so a pHasDurationMS reporting a
		// negative value falls through to the next source just like any other object.
		long i_ms = p_obj instanceof pHasDurationMS ? ((pHasDurationMS) p_obj).getDurationMS () : -1;
		if ( i_ms >= 0 )
		{
			return i_ms;
		}
		else if ( p_obj instanceof pHasDuration )
		{
			// A pHasDuration with a null duration gives 0 without the providers being consulted.
			pDuration i_duration = ((pHasDuration) p_obj).getDuration ();
			if ( i_duration != null )
			{
				return i_duration.getMilliseconds ();
			}
			else
			{
				return 0;
			}
		}
		else
		{
			// Any other object goes through the metadata.length object provider; a result that is
			// not a pDuration gives 0.
			final Object i_duration = pObjectProviders.getDefaultInstance (pMediaUtil.MNAME_LENGTH).toObject (p_obj);
			if ( i_duration instanceof pDuration )
			{
				return ((pDuration) i_duration).getMilliseconds ();
			}
		}
		return 0;
	}
}
