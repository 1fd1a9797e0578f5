/*
 * Groups home-video media items into one main container of type "Home Video". The static block
 * registers providers for this class: metadata keys resolved through
 * DEFAULT_PROVIDER_*_WITH_CHILDREN, image lists built lazily by one handler per URI key, and two
 * playlist sort orders. The constructor sets title and release date from the group key, the two
 * values getMovieGroupKey puts into a key. toPlaylist builds the playlist once and caches it in
 * m_playlist under its lock.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pHomeVideos_Movie extends pMediaDocumentGroup_Movie
{
  /**
   * Home-video order: release date, then title, then the HD, Blu-ray and DVD flags, each with
   * getComparator(false). toPlaylist uses it for the local option and when no option is set.
   */
  public static final pComparator COMPARATOR_ASCENDING_HOME_VIDEOS = new pComparator();

  /**
   * Orders only by the HD, Blu-ray and DVD flags, each with getComparator(true); toPlaylist uses
   * it for the web option.
   */
  public static final pComparator COMPARATOR_ASCENDING_WEB = new pComparator();

  static
  {
    // pObjectProviders
    pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);

    // pComparator
    COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.RELEASE_DATE.getComparator(true));
    COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.TITLE.getComparator(true));
    // Then prefer video quality levels
    COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(false));
    COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(false));
    COMPARATOR_ASCENDING_HOME_VIDEOS.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(false));

    COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(true));
    COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(true));
    COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(true));

    // pStringProviders
    pStringProviders.getDefaultInstance("metadata.adult",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);

    // The backdrop, image and poster lists come from the lazily created handlers below.
    pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider(pHomeVideos_Movie.class,new pObjectProviders.pObjectProvider<pHomeVideos_Movie>(){
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pHomeVideos_Movie p_object){
        return p_object.getBackdrops();
      }
    });

    // "metadata.title" and "metadata.release.date", registered with the same provider below, are
    // also set directly by the constructor.
    pStringProviders.getDefaultInstance("metadata.description",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);

    pStringProviders.getDefaultInstance("metadata.description.long",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);

    pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pHomeVideos_Movie.class,new pObjectProviders.pObjectProvider<pHomeVideos_Movie>(){
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pHomeVideos_Movie p_object){
        return p_object.getImages();
      }
    });

    pStringProviders.getDefaultInstance("metadata.imdb.id",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);

    pObjectProviders.getDefaultInstance("metadata.posters").addObjectProvider(pHomeVideos_Movie.class,new pObjectProviders.pObjectProvider<pHomeVideos_Movie>(){
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pHomeVideos_Movie p_object){
        return p_object.getPosters();
      }
    });

    pStringProviders.getDefaultInstance("metadata.title",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
    pStringProviders.getDefaultInstance("metadata.title.alt",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
    pStringProviders.getDefaultInstance("metadata.title.group",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
    pStringProviders.getDefaultInstance("metadata.title.sort",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);

    pStringProviders.getDefaultInstance("metadata.release.date",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
    pStringProviders.getDefaultInstance("metadata.year",false).addStringProvider(pHomeVideos_Movie.class,DEFAULT_PROVIDER_STRING_WITH_CHILDREN);

    // pStringProvider
    new pStringProviders.pDefaultStringProvider<pHomeVideos_Movie>("thread.name",pHomeVideos_Movie.class){
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHomeVideos_Movie p_object){
        // Thread names read as "Home Video " followed by the group name.
        return pStringUtil.concat(p_object.getType()," ",p_object.getName());
      }
    }.register();
  }

  /**
   * Stores the key's name as the title and its additional name as the release date.
   */
  public pHomeVideos_Movie(pMediaLibrary.pMediaDocumentGroupList p_list,pMediaLibrary.pMediaDocumentList p_docs,pMediaLibrary.pGroupKey p_key,String p_id)
  {
    super(p_list,p_docs,p_key,p_id);

    putValue("metadata.title",p_key.getName());
    putValue("metadata.release.date",p_key.getAdditionalName());
  }

  @Override
  public boolean isMainContainer()
  {
    return true;
  }

  @Override
  public String getType()
  {
    return "Home Video";
  }

  /**
   * Each handler is created on first use by its getter, reads its own URI metadata key, and is
   * released in dispose.
   */
  private pHandler_ObjectImages m_handler_backdrops;

  private pHandler_ObjectImages m_handler_images;

  private pHandler_ObjectImages m_handler_posters;

  @Override
  public void dispose()
  {
    // Each handler is disposed and set to null, so a later getter call builds a new one;
    // super.dispose runs last.
    if (m_handler_backdrops != null)
      m_handler_backdrops.dispose();

    m_handler_backdrops = null;

    if (m_handler_images != null)
      m_handler_images.dispose();

    m_handler_images = null;

    if (m_handler_posters != null)
      m_handler_posters.dispose();

    m_handler_posters = null;

    super.dispose();
  }

  private pSimpleList getBackdrops()
  {
    if (m_handler_backdrops == null)
      m_handler_backdrops = new pHandler_ObjectImages(this,"metadata.backdrop.uris");

    return m_handler_backdrops.getImages();
  }

  private pSimpleList getImages()
  {
    if (m_handler_images == null)
      m_handler_images = new pHandler_ObjectImages(this,"metadata.image.uris");

    return m_handler_images.getImages();
  }

  private pSimpleList getPosters()
  {
    if (m_handler_posters == null)
      m_handler_posters = new pHandler_ObjectImages(this,"metadata.poster.uris");

    return m_handler_posters.getImages();
  }

  /**
   * Null options return null without caching anything, so a later call that passes options still
   * builds a playlist. Once a playlist is cached, it is returned whatever options a call passes. A
   * group of one item wraps that document directly. The local option is checked before the web
   * option, so it wins when both are set.
   */
  @Override
  public pPlaylist toPlaylist(/*@Nullable*/ Map<String,Object> p_options)
  {
    synchronized (m_lock_playlist)
    {
      if (m_playlist == null)
      {
        if (p_options == null)
          return null;

        if (size() == 1)
          return m_playlist = new pSingleDocumentPlaylist((pMediaLibrary.pMediaDocument)elementAt(0));

        if (PLAYLIST_OPTION_LOCAL.getBoolean(p_options))
          m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING_HOME_VIDEOS));
        else if (PLAYLIST_OPTION_WEB.getBoolean(p_options))
          m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING_WEB));
        else
          m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING_HOME_VIDEOS));

        // Playlists of two or more entries are stored with track loop and shuffle switched off.
        if (m_playlist.size() > 1)
        {
          ((pPlaylistFileListDocument)m_playlist).putValue(pMediaUtil.PNAME_USER_LOOP_TRACK.getName(),false);
          ((pPlaylistFileListDocument)m_playlist).putValue(pMediaUtil.PNAME_USER_SHUFFLE.getName(),false);
        }
      }

      return m_playlist;
    }
  }

  /**
   * Uses the group's release date first. Failing that, it takes the first child media, in
   * getObjectList order, whose own getMonth gives a valid month. p_default is returned only when
   * neither gives a month.
   */
  public String getMonth(String p_default)
  {
    String i_month = pString.valueOf(getValue("metadata.release.date"),null);

    if (pString.isValid(i_month))
    {
      // Try to compute month from metadata
      if ((i_month.length() > 7) && (i_month.charAt(7) == '-'))
        return i_month.substring(0, 7);
    }

    // Try to compute month from media documents
    for (Object i_object : getObjectList())
    {
      if (i_object instanceof pHomeVideos_Media)
      {
        String i_result = ((pHomeVideos_Media)i_object).getMonth(null);

        if (pString.isValid(i_result))
          return i_result;
      }
    }

    return p_default;
  }

  /**
   * The key name comes from pString.selectValid over the group title and then the title; the
   * release date is stored as the key's additional name.
   */
  public static pMediaLibrary.pGroupKey getMovieGroupKey(pHomeVideos_Media p_media)
  {
    return new pMediaLibrary.pGroupKey_Default(p_media.getMediaLibrary(),
                                 pString.selectValid(pString.valueOf(p_media.getValue("metadata.title.group"),null),
                                                     pString.valueOf(p_media.getValue("metadata.title"),null)),
                                 pString.valueOf(p_media.getValue("metadata.release.date"),null)
                                 );
  }
}
