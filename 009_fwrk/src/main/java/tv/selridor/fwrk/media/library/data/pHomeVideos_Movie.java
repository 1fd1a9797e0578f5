/*
 * Groups home-video media items that share a title (or title group) and release date into one
 * movie entry. Its static block runs once when the class loads. It registers this class with the
 * shared "thumbnail.file" and "metadata.*" providers, mostly through the inherited defaults.
 * Backdrops, images and posters are the exception: they come from image handlers that are built
 * only when first asked for. The constructor seeds the title and release date from the group key.
 * toFileListDocument builds a playlist from the children in one of two sort orders and caches it
 * until an element is added or removed. getMovieGroupKey builds the same kind of key from a single
 * media item.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pHomeVideos_Movie extends pMediaLibrary.pMediaDocumentGroup {
    
    /**
     * Built in the static block from release date, title, HD video, Blu-ray and DVD comparators.
     * It is the order for local and default playlists, for the movie list in pHomeVideos_Movies
     * and for pHomeVideos_Tag.
     */
    public static final pComparator COMPARATOR_ASCENDING_HOME_VIDEOS = new pComparator();
    
    /**
     * Uses only the HD video, Blu-ray and DVD comparators, each requested with true, so release
     * date and title play no part. It is chosen only when the web playlist option is set and the
     * local one is not.
     */
    public static final pComparator COMPARATOR_ASCENDING_WEB = new pComparator();
    
    static
    {
        pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);
        
        // Comparators are added in sequence: release date, then title, then the three disc and
        // video types. Those three pass false here, where the web comparator below passes true.
        COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.RELEASE_DATE
            .getComparator(true));
        COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.TITLE.getComparator(true));
        COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.HDVIDEO
            .getComparator(false));
        COMPARATOR_ASCENDING_HOME_VIDEOS
            .add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(false));
        COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(false));
        
        COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(true));
        COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(true));
        COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(true));
        
        // "metadata.adult" uses the first-children boolean provider, while the other text keys
        // below use the string-with-children provider.
        pStringProviders.getDefaultInstance("metadata.adult", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
        
        // Backdrops, images and posters each get their own provider that calls a private getter.
        // Each getter builds its pHandler_ObjectImages on first use, so a provider call can create
        // a handler.
        pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider(
            pHomeVideos_Movie.class, new pObjectProviders.pObjectProvider<pHomeVideos_Movie>()
            {
                @Override
                public Object toObject(
                    pObjectProviders.pMainObjectProvider<Object> p_parent,
                    pHomeVideos_Movie p_object)
                {
                    return p_object.getBackdrops();
                }
            });
        pStringProviders.getDefaultInstance("metadata.description", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        pStringProviders.getDefaultInstance("metadata.description.long", false)
            .addStringProvider(pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        
        pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(
            pHomeVideos_Movie.class, new pObjectProviders.pObjectProvider<pHomeVideos_Movie>()
            {
                @Override
                public Object toObject(
                    pObjectProviders.pMainObjectProvider<Object> p_parent,
                    pHomeVideos_Movie p_object)
                {
                    return p_object.getImages();
                }
            });
        
        pStringProviders.getDefaultInstance("metadata.imdb.id", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        
        pObjectProviders.getDefaultInstance("metadata.length").addObjectProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN);
        
        pObjectProviders.getDefaultInstance("metadata.posters").addObjectProvider(
            pHomeVideos_Movie.class, new pObjectProviders.pObjectProvider<pHomeVideos_Movie>()
            {
                @Override
                public Object toObject(
                    pObjectProviders.pMainObjectProvider<Object> p_parent,
                    pHomeVideos_Movie p_object)
                {
                    return p_object.getPosters();
                }
            });
        
        pStringProviders.getDefaultInstance("metadata.title", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        pStringProviders.getDefaultInstance("metadata.title.alt", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        pStringProviders.getDefaultInstance("metadata.title.group", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        pStringProviders.getDefaultInstance("metadata.title.sort", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        
        pStringProviders.getDefaultInstance("metadata.release.date", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        pStringProviders.getDefaultInstance("metadata.year", false).addStringProvider(
            pHomeVideos_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
        
        // Creates and registers in one step. For a counter type "T" and a group name "N" the
        // result is "T N", joined by a single space.
        new pStringProviders.pDefaultStringProvider<pHomeVideos_Movie>("thread.name",
            pHomeVideos_Movie.class)
        {
            @Override
            public String toString(
                pStringProviders.pMainStringProvider<Object> p_parent,
                pHomeVideos_Movie p_object)
            {
                return new StringBuilder().append(p_object.getHandlerCounters().getType())
                    .append(" ").append(p_object.getName()).toString();
            }
        }.register();
    }
    
    /**
     * Created by getBackdrops on first request, disposed and reset to null in dispose; a later
     * request builds a fresh handler.
     */
    private pHandler_ObjectImages m_handler_backdrops;
    
    /**
     * Same lifecycle as the backdrop handler, but bound to "metadata.image.uris" and created by
     * getImages.
     */
    private pHandler_ObjectImages m_handler_images;
    
    /**
     * Same lifecycle again, bound to "metadata.poster.uris" and created by getPosters.
     */
    private pHandler_ObjectImages m_handler_posters;
    
    /**
     * Cached playlist, rebuilt only when null. Its sort order is fixed by the options of the call
     * that built it: if a web request builds it first, later local requests get the web order
     * until an add or remove clears it.
     */
    private pPlaylistFileListDocument m_playlist;
    
    /**
     * Guards m_playlist. Being a field initializer, it is still null during the superclass
     * constructor, so addElement and removeElement check it before locking if they run that early.
     */
    private Object m_lock_playlist = new Object();
    
    public pHomeVideos_Movie(
        pMediaLibrary.pMediaDocumentGroupList p_list,
        pMediaLibrary.pMediaDocumentList p_docs,
        pMediaLibrary.pGroupKey p_key,
        String p_id)
    {
        super(p_list, p_docs, p_key, p_id);
        
        // The title comes from the key's name and the release date from its additional name.
        putValue("metadata.title", p_key.getName());
        putValue("metadata.release.date", p_key.getAdditionalName());
    }
    
    @Override
    public String getType()
    {
        return "Home Video";
    }
    
    @Override
    public void dispose()
    {
        // Each handler is disposed and nulled before super.dispose runs; nulling lets a later
        // getter build a new handler instead of reusing a disposed one.
        if (m_handler_backdrops != null) m_handler_backdrops.dispose();
        m_handler_backdrops = null;
        if (m_handler_images != null) m_handler_images.dispose();
        m_handler_images = null;
        if (m_handler_posters != null) m_handler_posters.dispose();
        m_handler_posters = null;
        super.dispose();
    }
    
    @Override
    public void addElement(final pMediaLibrary.pMediaDocument i_doc)
    {
        // While the group is loading, an add leaves the cached playlist in place; outside loading
        // it drops the cache. Removal below always drops it.
        if (!isLoading() && (m_lock_playlist != null)) synchronized (m_lock_playlist)
        {
            m_playlist = null;
        }
        super.addElement(i_doc);
    }
    
    @Override
    public boolean removeElement(final pMediaLibrary.pMediaDocument i_doc)
    {
        if (m_lock_playlist != null) synchronized (m_lock_playlist)
        {
            m_playlist = null;
        }
        return super.removeElement(i_doc);
    }
    
    /**
     * Backs the "metadata.backdrops" provider: the handler is built once for this group and the
     * "metadata.backdrop.uris" key, then reused.
     */
    private pSimpleList getBackdrops()
    {
        if (m_handler_backdrops == null) m_handler_backdrops = new pHandler_ObjectImages(this,
            "metadata.backdrop.uris");
        return m_handler_backdrops.getImages();
    }
    
    private pSimpleList getImages()
    {
        if (m_handler_images == null) m_handler_images = new pHandler_ObjectImages(this,
            "metadata.image.uris");
        return m_handler_images.getImages();
    }
    
    private pSimpleList getPosters()
    {
        if (m_handler_posters == null) m_handler_posters = new pHandler_ObjectImages(this,
            "metadata.poster.uris");
        return m_handler_posters.getImages();
    }
    
    @Override
    public pPlaylistFileListDocument toFileListDocument(final Map<String, Object> p_options)
    {
        // The check, the build and the return all happen under one lock, so concurrent callers
        // receive the same instance.
        synchronized (m_lock_playlist)
        {
            if (m_playlist == null)
            {
                // Local wins if both options are set. With neither set, the home-video order is
                // used, the same as local.
                if (PLAYLIST_OPTION_LOCAL.getBoolean(p_options))
                {
                    m_playlist = new pPlaylistFileListDocument(
                        getObjectList(COMPARATOR_ASCENDING_HOME_VIDEOS));
                }
                else if (PLAYLIST_OPTION_WEB.getBoolean(p_options))
                {
                    m_playlist = new pPlaylistFileListDocument(
                        getObjectList(COMPARATOR_ASCENDING_WEB));
                }
                else
                {
                    m_playlist = new pPlaylistFileListDocument(
                        getObjectList(COMPARATOR_ASCENDING_HOME_VIDEOS));
                }
                // Loop-track and shuffle are stored as false only when the playlist has two or
                // more entries; a one-entry playlist gets neither value.
                if (m_playlist.size() > 1)
                {
                    m_playlist.putValue(pMediaUtil.PNAME_USER_LOOP_TRACK.getName(), false);
                    m_playlist.putValue(pMediaUtil.PNAME_USER_SHUFFLE.getName(), false);
                }
            }
            return m_playlist;
        }
    }
    
    /**
     * Returns the first seven characters of the release date when there are more than seven and
     * the eighth is '-'. For example, "2019-05-12" gives "2019-05". Otherwise it returns the first
     * valid month from a pHomeVideos_Media child, in getObjectList order, and failing that
     * p_default.
     */
    public String getMonth(final String p_default)
    {
        String i_month = pString.valueOf(getValue("metadata.release.date"), null);
        if (pString.isValid(i_month))
        {
            // A value of exactly seven characters such as "2019-05" fails the length test and
            // falls through to the children.
            if ((i_month.length() > 7) && (i_month.charAt(7) == '-'))
            {
                return i_month.substring(0, 7);
            }
        }
        for (final Object i_object : getObjectList())
        {
            if (i_object instanceof pHomeVideos_Media)
            {
                // Children are asked with a null default, so an invalid result moves on to the
                // next child rather than ending the loop with a default.
                String i_result = ((pHomeVideos_Media) i_object).getMonth(null);
                if (pString.isValid(i_result)) return i_result;
            }
        }
        return p_default;
    }
    
    /**
     * selectValid picks between "metadata.title.group" and "metadata.title" for the key name. The
     * release date, or null if it is absent, goes in as the second part.
     */
    public static pMediaLibrary.pGroupKey getMovieGroupKey(final pHomeVideos_Media p_media)
    {
        return new pMediaLibrary.pGroupKey(p_media.getMediaLibrary(), pString.selectValid(
            pString.valueOf(p_media.getValue("metadata.title.group"), null), pString.valueOf(p_media
                .getValue("metadata.title"), null)), pString.valueOf(p_media
            .getValue("metadata.release.date"), null));
    }
}
