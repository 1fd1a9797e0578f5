/*
 * Groups the episodes of one TV show season, keyed by show name plus a season label such as
 * "Season 1". Class loading registers string and object providers for the season label, its
 * display form and five image lists; the handlers behind those lists are created on first request
 * and released in dispose. Total duration and playlists are computed lazily and cached, and adding
 * or removing an element resets both caches before the change is passed on. Static helpers build
 * group keys from episodes, convert between season numbers and "Season N" labels, and find
 * episodes by number.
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
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasDuration;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;

/**
 * A seasons (TVShows) group has a additional name that is the season.
 *
 */
public class pTVShows_Season extends pMediaLibrary.pMediaDocumentGroup implements pHasDuration {

    /**
     * the order of id compare (for TV show seasons)
     */
    public final static pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_TVSHOWS_SEASON = {
        pMediaUtil.METADATA_TYPE.TITLE,
        pMediaUtil.METADATA_TYPE.TITLE_SORT,
        pMediaUtil.METADATA_TYPE.TVSHOW,
        pMediaUtil.METADATA_TYPE.TVSHOW_SORT
    };
    /**
     * the comparator used for sorting the episodes
     */
    public final static pComparator COMPARATOR_ASCENDING;

    static {
        // Episode ordering takes its comparators in the order added: episode, episode id and track
        // with true, then the HD video, Blu-ray and DVD flags with false, then title last.
        pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pTVShows_Season.class, DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);
        COMPARATOR_ASCENDING = new pComparator();
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TVEPISODE.getComparator(true));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TVEPISODE_ID.getComparator(true));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TRACK.getComparator(true));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(false));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(false));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(false));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TITLE.getComparator(true));
    }

    static {
        pStringProviders.getDefaultInstance("metadata.adult", false).addStringProvider(pTVShows_Season.class, DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
    }

    static {
        // Each image provider goes through a private getter that creates the matching handler on
        // first use, so no handler exists until its list is requested.
        pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider(pTVShows_Season.class, new pObjectProviders.pObjectProvider<pTVShows_Season>() {

            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Season p_object) {
                return p_object.getBackdrops();
            }
        });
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

        pStringProviders.getDefaultInstance("metadata.season", false).addStringProvider(pTVShows_Season.class, new pStringProviders.pStringProvider<pTVShows_Season>() {

            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Season p_object) {
                return p_object.getSeason();
            }
        });
        // Reads the season through the "metadata.season" provider registered just above, then
        // blanks placeholder seasons, so a season of "0" or "Season 0" displays as an empty
        // string.
        new pStringProviders.pDefaultStringProvider<pTVShows_Season>("metadata.season.display", pTVShows_Season.class) {

            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Season p_object) {
                String i_svalue = pStringProviders.getDefaultInstance("metadata.season", false).toString(p_object);
                // SEASON_EXCLUDES is declared after this block but is read only when toString
                // runs, and class initialization has assigned it by then.
                if (pString.equals(i_svalue, SEASON_EXCLUDES)) {
                    return "";
                }
                return i_svalue;
            }
        }.register();

    }
    public static String[] SEASON_EXCLUDES = {"0", "Season 0"}; //metadata.season.display
    private pHandler_ObjectImages m_handler_backdrops;
    private pHandler_ObjectImages m_handler_images;
    private pHandler_ObjectImages m_handler_posters;
    private pHandler_ObjectImages m_handler_season_banners;
    private pHandler_ObjectImages m_handler_season_posters;
    /**
     * <p>
     * the cached duration of all episodes
     * </p>
     *
     *
     */
    private pDuration m_data_duration;
    /**
     * <p>
     * cached playlists by episode identifier ("*" for the whole season)
     * </p>
     *
     */
    private pSmallHashMap_WithHashIndex<String, pPlaylistFileListDocument> m_cache_playlists = new pSmallHashMap_WithHashIndex<String, pPlaylistFileListDocument>();

    public pTVShows_Season(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
        // The list records the show name and the season label under this group's id; both come
        // from the group key's name and additional name.
        p_list.setProperty(getID(), pMediaUtil.METADATA_TYPE.TVSHOW.getID(), p_key.getName());
        p_list.setProperty(getID(), "metadata.season", p_key.getAdditionalName());
        getMetaData().putValue("metadata.show", p_key.getName());
        getMetaData().putValue("metadata.show", p_key.getName());
        // Comparable forms of the show name and of the show sort name are stored under their
        // comparison ids, ready for sorting.
        putValue(pMediaUtil.METADATA_TYPE.TVSHOW.getCompID(), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue("metadata.show"), null)));
        putValue(pMediaUtil.METADATA_TYPE.TVSHOW_SORT.getCompID(), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue("metadata.show.sort"), null)));
    }

    @Override
    public String getType() {
        return "TV Shows Season";
    }

    @Override
    public void dispose() {
        // Each handler is disposed and its field set to null, so a later image request builds a
        // fresh handler.
        if (m_handler_backdrops != null) {
            m_handler_backdrops.dispose();
        }
        m_handler_backdrops = null;
        if (m_handler_images != null) {
            m_handler_images.dispose();
        }
        m_handler_images = null;
        if (m_handler_posters != null) {
            m_handler_posters.dispose();
        }
        m_handler_posters = null;
        if (m_handler_season_banners != null) {
            m_handler_season_banners.dispose();
        }
        m_handler_season_banners = null;
        if (m_handler_season_posters != null) {
            m_handler_season_posters.dispose();
        }
        m_handler_season_posters = null;
        super.dispose();
    }

    /**
     * The season label is the group key's additional name, for example "Season 1", or "" when the
     * episode had no season.
     */
    public String getSeason() {
        return getAdditionalName();
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return COMPARATOR_ASCENDING;
    }

    public pMediaUtil.METADATA_TYPE[] getComparableStringIDs() {
        return COMPARABLE_STRING_IDS_TVSHOWS_SEASON;
    }

    /**
     * Computed on first request under the change-support lock and kept until addElement or
     * removeElement resets it.
     */
    public pDuration getDuration() {
        synchronized (getChangeSupportLock()) {
            if (m_data_duration == null) {
                // With zero children the result is pDuration.ZERO; with one child it is
                // getFirstDuration, with no duplicate check.
                switch (size()) {
                    case 0:
                        return m_data_duration = pDuration.ZERO;
                    case 1:
                        return m_data_duration = getFirstDuration();
                    default:
                        long i_total = 0;
                        ArrayList<String> i_episode_numbers = new ArrayList<String>();
                        for (Object i_object : values()) {
                            if (i_object instanceof pTVShows_Episode) {
                                pTVShows_Episode i_episode = (pTVShows_Episode) i_object;
                                // check if file from other cd
                                String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_episode);
                                // Parts of a multi-file episode share an episode number, so only
                                // the part met first in values() order is counted. Episodes
                                // without a valid number are always counted, and children that are
                                // not episodes are ignored. Example: two parts of "1" lasting 20
                                // and 22 minutes plus episode "2" of 25 minutes sum to 45 minutes.
                                if (pString.isValid(i_episode_number)) {
                                    if (i_episode_numbers.contains(i_episode_number)) {
                                        continue;
                                    } else {
                                        i_episode_numbers.add(i_episode_number);
                                    }
                                }
                                i_total += pMediaUtil.getDurationMS(i_episode);
                            }
                        }
                        // The sum is in milliseconds, as pMediaUtil.getDurationMS returns it.
                        return m_data_duration = pDuration.getInstance(i_total);
                }
            }
        }
        return m_data_duration;
    }

    @Override
    public boolean isMainContainer() {
        return true;
    }

    @Override
    public void addElement(pMediaLibrary.pMediaDocument i_doc) {
        synchronized (getChangeSupportLock()) {
            // Reset under the same lock getDuration uses, so the next call recomputes from the
            // changed contents.
            m_data_duration = null;
        }
        clearCachedPlaylists();
        super.addElement(i_doc);
    }

    @Override
    public boolean removeElement(pMediaLibrary.pMediaDocument i_doc) {
        synchronized (getChangeSupportLock()) {
            m_data_duration = null;
        }
        clearCachedPlaylists();
        return super.removeElement(i_doc);
    }

    public void clearCachedPlaylists() {
        // While the library is loading, the cache is left as it is, so playlists built during
        // loading remain cached afterwards.
        if (isLoading()) {
            return;
        }
        synchronized (m_cache_playlists) {
            m_cache_playlists.clear();
        }
    }

    /**
     * <p>
     * Returns the playlist of the requested episode, or of the whole season if no episode is given.
     * </p>
     *
     * @param p_options
     * @return
     *
     */
    @Override
    public pPlaylist toPlaylist(Map<String, Object> p_options) {
        synchronized (m_cache_playlists) {
            // The cache map doubles as the lock, so each key's playlist is built and stored by one
            // caller at a time.
            String i_episode = pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_PARAM_EPISODE.getValue(p_options);
            if (pString.isValid(i_episode)) {
                // Keyed by the episode string alone: a hit returns the list built by the first
                // call, carrying the options stored on it then.
                pPlaylistFileListDocument i_list = m_cache_playlists.get(i_episode);
                if (i_list != null) {
                    return i_list;
                }
                // The candidate list is ordered with episode and track comparators built from the
                // requested episode string.
                pComparator i_comparator = new pComparator(2);
                i_comparator.add(pMediaUtil.METADATA_TYPE.TVEPISODE.getComparator(i_episode, false));
                i_comparator.add(pMediaUtil.METADATA_TYPE.TRACK.getComparator(i_episode, false));
                List<Object> i_uris = getObjectList(i_comparator);
                pPlaylistFileListDocument i_result = new pPlaylistFileListDocument((Object[]) null);
                // == [ get all episodes that equal to the episode identifier i_episode ] == //
                int i_len = i_uris.size();
                for (int i = 0; i < i_len; i++) {
                    Object i_uri = i_uris.get(i);
                    // A "mid-" identifier selects by document id. It matches when the text after
                    // the prefix equals the episode's id, so "mid-42" matches id "42".
                    if (i_episode.startsWith("mid-")) {
                        String i_id = ((pTVShows_Episode) i_uri).getID();
                        if ((i_episode.length() == "mid-".length() + i_id.length()) && i_episode.regionMatches("mid-".length(), i_id, 0, i_id.length())) {
                            i_result.addFile((pFileDocument) i_uri);
                        }
                    } else {
                        // Other identifiers are matched against each child's "metadata.tv.episode"
                        // string with pHumanText text matching. Every match is added, for example
                        // each part of a multi-file episode.
                        String i_ep = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_uri);
                        if (pHumanText.pTextMatching.equals(i_episode, i_ep)) {
                            i_result.addFile((pFileDocument) i_uri);
                        }
                    }
                }
                // == [ no files with episode number found, try to use the position in the sorted list as episode number ] == //
                if (i_result.size() == 0) {
                    // The position fallback runs only when no child at all has a valid episode
                    // number, not merely when nothing matched.
                    boolean i_nulls = true;
                    for (Object i_uri : i_uris) {
                        // check for all tracks if they have a valid episode
                        if (pString.isValid(pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_uri))) {
                            i_nulls = false;
                            break;
                        }
                    }
                    if (i_nulls) {
                        // Positions count from 1 in COMPARATOR_ASCENDING order, and only the first
                        // match is added. Below 10 the two-digit form is tried before the plain
                        // one, so "03" and "3" both select the third episode, while "12" selects
                        // the twelfth.
                        int i = 1;
                        for (Object i_uri : getObjectList(COMPARATOR_ASCENDING)) {
                            if ((i < 10) && pString.toString2Digits(i).equals(i_episode)) {
                                i_result.addFile((pFileDocument) i_uri);
                                break;
                            } else if (pString.fastEquals(pString.toString(i), i_episode)) {
                                i_result.addFile((pFileDocument) i_uri);
                                break;
                            }
                            i++;
                        }
                    }
                }
                // The options are stored on the result, and even an empty result is cached, so a
                // failed lookup is not repeated until the cache is cleared.
                i_result.putValue("options", p_options);
                m_cache_playlists.put(i_episode, i_result);
                return i_result;
            } else {
                pPlaylistFileListDocument i_list = m_cache_playlists.get("*");
                if (i_list != null) {
                    return i_list;
                }
                // The whole-season list holds every child in COMPARATOR_ASCENDING order and is
                // built once until the cache is cleared.
                m_cache_playlists.put("*", i_list = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING)));
                return i_list;
            }
        }
    }

    private pSimpleList getBackdrops() {
        if (m_handler_backdrops == null) {
            m_handler_backdrops = new pHandler_ObjectImages(this, "metadata.backdrop.uris");
        }
        return m_handler_backdrops.getImages();
    }

    private pSimpleList getImages() {
        if (m_handler_images == null) {
            m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
        }
        return m_handler_images.getImages();
    }

    private pSimpleList getPosters() {
        if (m_handler_posters == null) {
            m_handler_posters = new pHandler_ObjectImages(this, "metadata.poster.uris");
        }
        return m_handler_posters.getImages();
    }

    private pSimpleList getSeasonBanners() {
        if (m_handler_season_banners == null) {
            m_handler_season_banners = new pHandler_ObjectImages(this, "metadata.season.banner.uris");
        }
        return m_handler_season_banners.getImages();
    }

    private pSimpleList getSeasonPosters() {
        if (m_handler_season_posters == null) {
            m_handler_season_posters = new pHandler_ObjectImages(this, "metadata.season.poster.uris");
        }
        return m_handler_season_posters.getImages();
    }

    /**
     * <p>
     * Returns the TV show season.
     * </p>
     *
     * @param p_group
     * @return
     *
     */
    public static String getTVShowSeason(pTVShows_Season p_group) {
        return pString.valueOf(p_group.getValue("metadata.season"), null);
    }

    public static pMediaLibrary.pGroupKey getTVShowSeasonGroupKey(pTVShows_Episode p_media) {
        // Builds the key that decides which season an episode joins: the show name, or
        // pMediaUtil.UNKNOWN when it is missing, plus a season label. A missing season gives "", a
        // number such as "2" or "02" becomes "Season 2", and text such as "Season 2" or "Specials"
        // is kept unchanged.
        String i_tvshow_name = pString.valueOf(p_media.getValue("metadata.show"), pMediaUtil.UNKNOWN);
        String i_season_number = pString.valueOf(p_media.getValue("metadata.season"), null); // may be a plain number or already e.g. "Season 1"
        if (!pString.isValid(i_season_number)) {
            i_season_number = "";
        } else if (isSeasonNumber(i_season_number)) {
            i_season_number = getSeasonString(i_season_number);
        }
        return new pMediaLibrary.pGroupKey_Default(p_media.getMediaLibrary(), i_tvshow_name, i_season_number);
    }

    public static boolean isSeasonNumber(String p_str) {
        if (pString.isValid(p_str)) {
            // Parses the whole text in base 10, with -1 as the fallback, so only a number of 0 or
            // more counts. "3" passes, while "-3" and "Season 3" do not.
            int i_n = pIntegerUtil.parseInt(p_str, 0, p_str.length(), 10, -1);
            if (i_n >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static String getSeasonString(String p_str) {
        // Labels for 0 to 29 are prebuilt. Any other non-negative number is built as "Season "
        // plus the parsed value and stored under the original text, so "02" maps to "Season 2".
        // Non-numeric or empty input is returned unchanged.
        if (pString.isValid(p_str)) {
            int i_n = pIntegerUtil.parseInt(p_str, 0, p_str.length(), 10, -1);
            if (i_n >= 0) {
                String i_result = m_season_strings.get(p_str);
                if (i_result == null) {
                    m_season_strings.put(p_str, i_result = pStringUtil.concat("Season ", i_n));
                }
                return i_result;
            }
        }
        return p_str;
    }

    public static String getSeasonString(int p_number) {
        return getSeasonString(pString.toString(p_number));
    }

    /**
     * Shared across instances and filled at class load with keys "0" to "29". getSeasonString adds
     * keys on demand, and this class never removes any.
     */
    private static HashMap<String, String> m_season_strings = new HashMap<String, String>();
    static {
        pBaseStringBuilder i_sb = new pBaseStringBuilder();
        for (int i = 0; i < 30; i++) {
            m_season_strings.put(pString.toString(i), pBaseStringBuilder.append(i_sb, "Season ", i));
        }

    }

    public static String getSeasonNumber(String p_str) {
        // Returns the number part of a season label. Numeric text is returned as it is; otherwise
        // the first matching entry of SEASON_PREFIXES is cut off, so "Saison 3" gives "3". Text
        // with no known prefix is returned unchanged.
        if (isSeasonNumber(p_str)) {
            return p_str;
        } else {
            for (String p_prefix : SEASON_PREFIXES) {
                if (pString.startsWith(p_str, p_prefix)) {
                    return p_str.substring(p_prefix.length());
                }
            }
        }
        return p_str;
    }
    public final static String[] SEASON_PREFIXES = {"Season ", "Saison ", "Serie "};

    /**
     * Same prefix handling as getSeasonNumber, but parsed to an int: "Serie 5" gives 5, while
     * "Specials" or unparsable text after a prefix gives p_default.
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

    public static int getLastEpisodeNumber(pTVShows_Season p_season) {
        if (p_season == null) {
            return 0;
        }
        // Highest episode number among the episode children. The maximum starts at 0, so a season
        // with no episodes, or with no number above 0, gives 0.
        int i_result = 0;
        for (Object i_object : (p_season.values())) {
            if (i_object instanceof pTVShows_Episode) {
                pTVShows_Episode i_episode = (pTVShows_Episode) i_object;
                i_result = Math.max(i_result, pTVShows_Episode.getEpisodeNumber(i_episode));
            }
        }
        return i_result;
    }

    public static pTVShows_Episode getEpisode(pTVShows_Season p_season, int p_number) {
        if (p_season == null) {
            return null;
        }
        // Returns the first episode in values() order whose number equals p_number, or null when
        // none does.
        for (Object i_object : (p_season.values())) {
            if (i_object instanceof pTVShows_Episode) {
                pTVShows_Episode i_episode = (pTVShows_Episode) i_object;
                if (pTVShows_Episode.getEpisodeNumber(i_episode) == p_number) {
                    return i_episode;
                }
            }
        }
        return null;
    }

    /**
     * returns the same episodes (from other cd)
     *
     * @param p_season
     * @param p_episode
     * @return
     */
    public static List<pMediaLibrary.pMediaDocument> getSameEpisodes(pTVShows_Season p_season, pTVShows_Episode p_episode) {
        if (p_season == null) {
            return pMediaLibrary.pMediaDocument.OBJECTS_EMPTY_LIST;
        }
        int i_number = pTVShows_Episode.getEpisodeNumber(p_episode);
        // An episode number below 1 yields the shared empty list, so unnumbered episodes are never
        // paired with each other.
        if (i_number < 1) {
            return pMediaLibrary.pMediaDocument.OBJECTS_EMPTY_LIST;
        }
        ArrayList<pMediaLibrary.pMediaDocument> i_result = new ArrayList<pMediaLibrary.pMediaDocument>();
        for (Object i_object : (p_season.values())) {
            // The identity check keeps p_episode itself out of the result.
            if ((i_object != p_episode) && (i_object instanceof pTVShows_Episode)) {
                if (pTVShows_Episode.getEpisodeNumber((pTVShows_Episode) i_object) == i_number) {
                    i_result.add((pTVShows_Episode) i_object);
                }
            }
        }
        return i_result;
    }
}
