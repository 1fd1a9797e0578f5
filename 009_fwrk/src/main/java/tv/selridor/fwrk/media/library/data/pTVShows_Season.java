/*
 * A season groups the episode documents of one TV show under a group key: the key's name is the
 * show and its additional name is the season label. The static blocks register string and object
 * providers so that generic metadata lookups resolve against season instances. These cover the
 * adult flag, thumbnails, image lists, the season and its display form. They also build the
 * ascending episode sort order. Each instance lazily caches its total duration and its generated
 * playlists, and addElement and removeElement invalidate both caches. Static helpers turn raw
 * season values into "Season N" labels and back, and find episodes by number.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasDuration;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pTVShows_Season extends pMediaLibrary.pMediaDocumentGroup implements pHasDuration {

	// ********************************************************************************
	// Static constants, fields
	// ********************************************************************************

	public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_TVSHOWS_SEASON = {
			pMediaUtil.METADATA_TYPE.TITLE, pMediaUtil.METADATA_TYPE.TITLE_SORT,
			pMediaUtil.METADATA_TYPE.TVSHOW, pMediaUtil.METADATA_TYPE.TVSHOW_SORT
	};

	/**
	 * The sort keys apply in the order they are added: episode number, episode ID and track
	 * ascending, then the HD, Blu-ray and DVD flags with false passed, and title last.
	 */
	public static final pComparator COMPARATOR_ASCENDING = new pComparator();
	static {
		pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pTVShows_Season.class, DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);
		// Initialize sorting
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TVEPISODE.getComparator(true));
		// Episodes with equal episode numbers are next separated by episode ID, then by track.
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TVEPISODE_ID.getComparator(true));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TRACK.getComparator(true));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(false));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(false));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(false));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TITLE.getComparator(true));
		// Adult
		pStringProviders.getDefaultInstance("metadata.adult", false).addStringProvider(pTVShows_Season.class,DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
		// Images
		pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider(pTVShows_Season.class, new pObjectProviders.pObjectProvider<pTVShows_Season>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Season p_object) {
				return p_object.getBackdrops();
			}
		});
		// Each image provider calls a private getter that creates its handler on first use, so a
		// season builds an image list only when that list is requested.
		pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pTVShows_Season.class, new pObjectProviders.pObjectProvider<pTVShows_Season>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Season p_object) {
				return p_object.getImages();
			}
		});
		pObjectProviders.getDefaultInstance("metadata.posters").addObjectProvider(pTVShows_Season.class, new pObjectProviders.pObjectProvider<pTVShows_Season>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Season p_object) {
				return p_object.getPosters();
			}
		});
		pObjectProviders.getDefaultInstance("metadata.season.banners").addObjectProvider(pTVShows_Season.class, new pObjectProviders.pObjectProvider<pTVShows_Season>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Season p_object) {
				return p_object.getSeasonBanners();
			}
		});
		pObjectProviders.getDefaultInstance("metadata.season.posters").addObjectProvider(pTVShows_Season.class, new pObjectProviders.pObjectProvider<pTVShows_Season>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Season p_object) {
				return p_object.getSeasonPosters();
			}
		});
		// Season
		pStringProviders.getDefaultInstance("metadata.season", false).addStringProvider(pTVShows_Season.class, new pStringProviders.pStringProvider<pTVShows_Season>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Season p_object) {
				return p_object.getSeason();
			}
		});
		// Season Display
		new pStringProviders.pDefaultStringProvider<pTVShows_Season>("metadata.season.display", pTVShows_Season.class) {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Season p_object) {
				// The display value reads through the "metadata.season" provider registered above,
				// so a season whose label is "0" or "Season 0" displays as empty text.
				String i_svalue = pStringProviders.getDefaultInstance("metadata.season", false).toString(p_object);
				if (pString.equals(i_svalue, SEASON_EXCLUDES)) {
					return "";
				} else {
					return i_svalue;
				}
			};
		}.register();
	}
	/**
	 * These labels are blanked by "metadata.season.display". The array is public and not final, so
	 * changing it changes the display for every season.
	 */
	public static String[] SEASON_EXCLUDES = { "0", "Season 0" };

	/**
	 * Maps number text to its "Season N" label. It is prefilled for "0" to "29", and
	 * getSeasonString adds other numbers the first time they are asked for.
	 */
	private static HashMap<String, String> m_season_strings;
	static {
		m_season_strings = new HashMap<String, String>();
		for(int i=0;i<30;i++) {
			m_season_strings.put(pString.toString(i), "Season "+i);
		}
	}

	// ********************************************************************************
	// Private Fields
	// ********************************************************************************

	private pHandler_ObjectImages m_handler_backdrops;
	/**
	 * Like the backdrop handler above it, each image handler is created by its getter and disposed
	 * in dispose().
	 */
	private pHandler_ObjectImages m_handler_images;
	private pHandler_ObjectImages m_handler_posters;
	private pHandler_ObjectImages m_handler_season_banners;
	private pHandler_ObjectImages m_handler_season_posters;

	/**
	 * Guards m_data_duration. A null duration means it must be recomputed on the next getDuration
	 * call.
	 */
	private Object m_lock_duration = new Object();
	private pDuration m_data_duration;

	/**
	 * Caches playlists keyed by the requested episode text, or by "*" for the whole season. Access
	 * goes through the map's own monitor.
	 */
	private HashMap<String, pPlaylistFileListDocument> m_cache_playlists = new HashMap<String, pPlaylistFileListDocument>();

	// ********************************************************************************
	// Initialization
	// ********************************************************************************

	public pTVShows_Season(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
		// The show name and the season label are stored as list properties under this group's ID,
		// so the list can answer TVSHOW and "metadata.season" for this group.
		p_list.setProperty(getID(), pMediaUtil.METADATA_TYPE.TVSHOW.getID(), p_key.getName());
		p_list.setProperty(getID(), "metadata.season", p_key.getAdditionalName());
		getMetaData().putValue("metadata.show", p_key.getName());
		getMetaData().putValue("metadata.show", p_key.getName());
		// Comparable forms of the show name and the show sort name are stored under the comp IDs
		// for sorting. "metadata.show.sort" is not set by this constructor.
		putValue(pMediaUtil.METADATA_TYPE.TVSHOW.getCompID(), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue("metadata.show"), null)));
		putValue(pMediaUtil.METADATA_TYPE.TVSHOW_SORT.getCompID(), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue("metadata.show.sort"), null)));
	}

	@Override
	public String getType() {
		return "TV Shows Season";
	}

	@Override
	public void dispose() {
		// Each handler is disposed and then dropped, so a later getter call would create a fresh
		// one.
		if (this.m_handler_backdrops!=null) this.m_handler_backdrops.dispose();
		this.m_handler_backdrops = null;
		if (this.m_handler_images!=null) this.m_handler_images.dispose();
		this.m_handler_images = null;
		if (this.m_handler_posters!=null) this.m_handler_posters.dispose();
		this.m_handler_posters = null;
		if (this.m_handler_season_banners!=null) this.m_handler_season_banners.dispose();
		this.m_handler_season_banners = null;
		if (this.m_handler_season_posters!=null) this.m_handler_season_posters.dispose();
		this.m_handler_season_posters = null;
		// Proceed
		super.dispose();
	}

	/**
	 * The label comes from the group key, so numeric seasons read as "Season N" after
	 * getTVShowSeasonGroupKey has converted them.
	 */
	public String getSeason() {
		return this.getAdditionalName();
	}

	@Override
	public Comparator<? super Object> getListComparator() {
		return COMPARATOR_ASCENDING;
	}

	public pMediaUtil.METADATA_TYPE[] getComparableStringIDs() {
		return COMPARABLE_STRING_IDS_TVSHOWS_SEASON;
	}

	@Override
	public pDuration getDuration() {
		synchronized(this.m_lock_duration) {
			// The duration is computed once and reused until addElement or removeElement resets it
			// to null.
			if (this.m_data_duration == null) {
				switch(size()) {
				case 0:
					return this.m_data_duration = pDuration.ZERO;
				case 1:
					// A single member skips the summing loop and takes its duration from
					// getFirstDuration.
					return this.m_data_duration = getFirstDuration();
				default:
					long i_total = 0;
					ArrayList<String> i_episode_numbers = new ArrayList<>();
					for(Object i_object : this.values()) {
						if (i_object instanceof pTVShows_Episode) {
							pTVShows_Episode i_episode = (pTVShows_Episode)i_object;
							String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_episode);
							// Count each episode number only once
							if (pString.isValid(i_episode_number)) {
								// Only the first document seen for each episode number counts. For
								// example, members numbered 1, 1 and 2 lasting 20, 21 and 22
								// minutes total 42 minutes. Documents without a valid number are
								// always added.
								if (i_episode_numbers.contains(i_episode_number)) continue;
								else i_episode_numbers.add(i_episode_number);
							}
							// Total
							i_total+=pMediaUtil.getDurationMS(i_episode);
						}
					}
					return this.m_data_duration = pDuration.getInstance(i_total);
				}
			}
		}
		return this.m_data_duration;
	}

	@Override
	public void addElement(pMediaLibrary.pMediaDocument i_doc) {
		// This null check covers calls that arrive before the field initialisers have run, such as
		// calls made from the superclass constructor.
		if (this.m_lock_duration!=null) {
			synchronized(this.m_lock_duration) {
				this.m_data_duration = null;
			}
		}
		// Without this step, cached playlists would still list the old set of members.
		clearCachedPlaylists();
		super.addElement(i_doc);
	}

	@Override
	public boolean removeElement(pMediaLibrary.pMediaDocument i_doc) {
		if (this.m_lock_duration!=null) {
			synchronized(this.m_lock_duration) {
				this.m_data_duration = null;
			}
		}
		clearCachedPlaylists();
		return super.removeElement(i_doc);
	}

	public void clearCachedPlaylists() {
		// While the group is loading, the cache is left alone, so playlists built during loading
		// can outlive later additions.
		if (!isLoading()) {
			synchronized(this.m_cache_playlists) {
				this.m_cache_playlists.clear();
			}
		}
	}

	@Override
	public pPlaylistFileListDocument toFileListDocument(Map<String,Object> p_options) {
		// The whole build runs under the cache monitor, so a lookup, build and store cannot
		// interleave with another request or with clearCachedPlaylists.
		synchronized(this.m_cache_playlists) {
			// Check Episode Option
			String i_episode = pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_PARAM_EPISODE.getValue(p_options);
			if (pString.isValid(i_episode)) {
				// Cached?
				pPlaylistFileListDocument i_list = this.m_cache_playlists.get(i_episode);
				if (i_list!=null) return i_list;
				// Create Comparator
				pComparator i_comparator = new pComparator(2);
				i_comparator.add(pMediaUtil.METADATA_TYPE.TVEPISODE.getComparator(i_episode,false));
				i_comparator.add(pMediaUtil.METADATA_TYPE.TRACK.getComparator(i_episode,false));
				// Create Result
				List<Object> i_uris = getObjectList(i_comparator);
				pPlaylistFileListDocument i_result = new pPlaylistFileListDocument((Object[])null);
				int i_len = i_uris.size();
				for(int i=0;i<i_len;i++) {
					Object i_uri = i_uris.get(i);
					// With "mid-", the text after the prefix must equal the episode ID. Example:
					// "mid-abc" matches ID "abc", but "mid-abcX" does not.
					if (i_episode.startsWith("mid-")) {
						// This path casts each member to pTVShows_Episode, so it requires every
						// member of the season to be an episode.
						String i_id = ((pTVShows_Episode)i_uri).getID();
						if (i_episode.length()=="mid-".length()+i_id.length() && i_episode.regionMatches("mid-".length(), i_id, 0,i_id.length())) {
							i_result.addFile((pFileDocument) i_uri);
						}
					} else {
						String i_ep = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_uri);
						// Any document whose episode text compares equal, ignoring case, is added.
						// Several files of one episode therefore all land in the playlist.
						if (pHumanText.compareToLogicalIgnoreCase(i_episode, i_ep) == 0) {
							i_result.addFile((pFileDocument)i_uri);
						}
					}
				}
				// Check Automatic Values
				if (i_result.size()==0) {
					boolean i_nulls = true;
					for(Object i_uri : i_uris) {
						if (pString.isValid(pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_uri)))  {
							i_nulls = false; break;
						}
					}
					// The counter starts at 1, so with a request of "3" the third document in
					// COMPARATOR_ASCENDING order is chosen. Below 10, the two-digit form is tried
					// first, then the plain form.
					if (i_nulls) { int i = 1;
						for(Object i_uri : this.getObjectList(COMPARATOR_ASCENDING)) {
							if (i<10&&pString.toString2Digits(i).equals(i_episode)) {
								i_result.addFile((pFileDocument)i_uri);
								break;
							} else if (pString.equals(pString.toString(i), i_episode)) {
								i_result.addFile((pFileDocument)i_uri);
								break;
							}
							i++;
						}
					}
				}
				// Cache and Return
				this.m_cache_playlists.put(i_episode, i_result);
				return i_result;
			} else {
				// Cached?
				pPlaylistFileListDocument i_list = this.m_cache_playlists.get("*");
				if (i_list!=null) return i_list;
				// Create
				this.m_cache_playlists.put("*", i_list = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING)));
				return i_list;
			}
		}
	}

	private pSimpleList getBackdrops() {
		// The handler reads "metadata.backdrop.uris" for this season. Each getter below follows
		// the same lazy pattern with its own URI key.
		if (this.m_handler_backdrops==null) this.m_handler_backdrops = new pHandler_ObjectImages(this, "metadata.backdrop.uris");
		return this.m_handler_backdrops.getImages();
	}
	private pSimpleList getImages() {
		if (this.m_handler_images==null) this.m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
		return this.m_handler_images.getImages();
	}
	private pSimpleList getPosters() {
		if (this.m_handler_posters==null) this.m_handler_posters = new pHandler_ObjectImages(this, "metadata.poster.uris");
		return this.m_handler_posters.getImages();
	}
	private pSimpleList getSeasonBanners() {
		if (this.m_handler_season_banners==null) this.m_handler_season_banners = new pHandler_ObjectImages(this, "metadata.season.banner.uris");
		return this.m_handler_season_banners.getImages();
	}
	private pSimpleList getSeasonPosters() {
		if (this.m_handler_season_posters==null) this.m_handler_season_posters = new pHandler_ObjectImages(this, "metadata.season.poster.uris");
		return this.m_handler_season_posters.getImages();
	}

	public static String getTVShowSeason(pTVShows_Season p_group) {
		// Returns the stored "metadata.season" value, with null as the fallback.
		return pString.valueOf(p_group.getValue("metadata.season"), null);
	}

	/**
	 * For example, show "Lost" with season "2" gives the key ("Lost", "Season 2"). A missing show
	 * becomes "(Unknown)" and a missing season becomes "". Non-numeric labels are kept as they
	 * are.
	 */
	public static pMediaLibrary.pGroupKey getTVShowSeasonGroupKey(pTVShows_Episode p_media) {
		// Get Values
		String i_tvshow_name = pString.valueOf(p_media.getValue("metadata.show"), "(Unknown)");
		String i_season_number = pString.valueOf(p_media.getValue("metadata.season"), null);
		if (!pString.isValid(i_season_number)) i_season_number = "";
		else if (isSeasonNumber(i_season_number)) i_season_number = getSeasonString(i_season_number);
		// Create Group Key
		return new pMediaLibrary.pGroupKey(p_media.getMediaLibrary(), i_tvshow_name, i_season_number);
	}

	public static boolean isSeasonNumber(String p_str) {
		if (pString.isValid(p_str)) {
			// The parser returns -1 on failure, so any non-negative result counts as a season
			// number. Empty or invalid text is rejected before parsing.
			int i_n = pIntegerUtil.parseInt(p_str, 0, p_str.length(), 10, -1);
			if (i_n>=0) return true;
			else return false;
		} else {
			return false;
		}
	}

	public static String getSeasonString(String p_str) {
		if (pString.isValid(p_str)) {
			int i_n = pIntegerUtil.parseInt(p_str, 0, p_str.length(), 10, -1);
			if (i_n>=0) {
				// The map is keyed by the original text. For example, "5" is found prefilled,
				// while "42" is built as "Season 42" and stored for later calls.
				String i_result = m_season_strings.get(p_str);
				if (i_result==null) m_season_strings.put(p_str, i_result = "Season "+i_n);
				return i_result;
			}
		}
		// Non-numeric input, such as a label already reading "Season 2", is returned unchanged.
		return p_str;
	}

	public static String getSeasonString(int n) {
		return getSeasonString(pString.toString(n));
	}

	/**
	 * This is the inverse for labels: "Season 3" becomes "3", with the prefix matched ignoring
	 * case. Any other text is returned unchanged.
	 */
	public static String getSeasonNumber(String p_str) {
		if (isSeasonNumber(p_str)) {
			return p_str; // Nothing to do
		} else if (pString.startsWithIgnoreCase(p_str, "Season ")) {
			p_str = p_str.substring("Season ".length());
		}
		return p_str;
	}

    public final static String[] SEASON_PREFIXES = {"Season ", "Saison ", "Serie "};

    /**
     * Accepts either a bare number or text starting with one of SEASON_PREFIXES, and parses the
     * part after the prefix. For example, "Saison 4" gives 4. Anything else returns p_default.
     */
    public static int getSeasonInt(String p_str, int p_default) {
        if (isSeasonNumber(p_str)) {
            return pIntegerUtil.parseInteger(p_str, 10, p_default);
        } else {
            for (String p_prefix : SEASON_PREFIXES) {
                if (pString.startsWith(p_str, p_prefix)) {
                    return pIntegerUtil.parseInt(p_str, p_prefix.length(), p_str.length(), 10, p_default);
                }
            }
        }
        return p_default;
    }

	/**
	 * Returns the highest episode number among the season's episodes, or 0 for a null season or a
	 * season without episodes.
	 */
	public static int getLastEpisodeNumber(pTVShows_Season p_season) {
		if (p_season==null) return 0;
		int i_result = 0;
		for(Object i_object : p_season.values()) {
			if (i_object instanceof pTVShows_Episode) {
				pTVShows_Episode i_episode = (pTVShows_Episode)i_object;
				i_result = Math.max(i_result, pTVShows_Episode.getEpisodeNumber(i_episode));
			}
		}
		return i_result;
	}

	/**
	 * Returns the first episode with that number in values() order, or null if none has it.
	 */
	public static pTVShows_Episode getEpisode(pTVShows_Season p_season, int p_number) {
		if (p_season==null) return null;
		for(Object i_object : p_season.values()) {
			if (i_object instanceof pTVShows_Episode) {
				pTVShows_Episode i_episode = (pTVShows_Episode)i_object;
				if (pTVShows_Episode.getEpisodeNumber(i_episode)==p_number) return i_episode;
			}
		}
		return null;
	}

	/**
	 * Collects the other episodes that share p_episode's number; p_episode itself is excluded by
	 * identity. A null season or a number below 1 returns the shared empty list.
	 */
	public static List<pMediaLibrary.pMediaDocument> getSameEpisodes(pTVShows_Season p_season, pTVShows_Episode p_episode) {
		if (p_season==null) return pMediaLibrary.pMediaDocument.OBJECTS_EMPTY_LIST;
		int i_number = pTVShows_Episode.getEpisodeNumber(p_episode);
		if (i_number<1) return pMediaLibrary.pMediaDocument.OBJECTS_EMPTY_LIST;
		ArrayList<pMediaLibrary.pMediaDocument> i_result = new ArrayList<pMediaLibrary.pMediaDocument>();
		for(Object i_object : p_season.values()) {
			if (i_object==p_episode) continue;
			if (i_object instanceof pTVShows_Episode) {
				if (pTVShows_Episode.getEpisodeNumber((pTVShows_Episode)i_object)==i_number) {
					i_result.add((pTVShows_Episode)i_object);
				}
			}
		}
		return i_result;
	}

}
