/*
 * Groups the media documents that make up one movie, keyed by a title and a year, and answers
 * playlist, part-order and duration queries about them. The static block registers this class with
 * the shared string and object provider registries, so metadata keys such as titles, year and
 * image lists resolve through the group's default providers or through lazily built image
 * handlers. The playlist, the part map and the total duration are each computed on first request
 * and cached under one of two locks, and adding or removing a child clears these caches. Part
 * numbers come from matching each file's base name against the library helper's movie-part
 * pattern. The same matching also drives two helpers: one orders a list of files by part number,
 * and the other attaches repeated parts to a playlist as alternates.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentList;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHelper;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.data.util.pIntArrayUtil;
import tv.selridor.ptools.lang.pBasicSet;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasDuration;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallIntMap;

public class pMovies_Movie
    extends pMediaDocumentGroup
    implements pHasDuration
{
    /**
     * Playlist orderings that are filled in the static block by adding per-type metadata
     * comparators in order; the web variant leaves out the FHDVIDEO comparator and passes true
     * instead of false to each one.
     */
    public static final pComparator COMPARATOR_ASCENDING = new pComparator();
    public static final pComparator COMPARATOR_ASCENDING_WEB = new pComparator();

    static
    {
        // Each registration binds a metadata or lookup key to a provider for this class, so
        // generic code asking for that key on a movie gets the movie-specific answer.
        pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN
              );

        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.FHDVIDEO.getComparator(false));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(false));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(false));
        COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(false));

        COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(true));
        COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(true));
        COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(true));

        pStringProviders.getDefaultInstance("metadata.adult",false).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN
              );
        
        // The backdrop, image and poster keys are served by the private lazy getters below, which
        // create an image handler the first time a key is asked for.
        pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider
            ( pMovies_Movie.class,
              new pObjectProviders.pObjectProvider<pMovies_Movie>()
              {
                  @Override
                  public Object toObject ( pObjectProviders.pMainObjectProvider<Object> 
                                                                           p_parent,
                                           pMovies_Movie
                                                                           p_object
                                           )
                  {
                      return p_object.getBackdrops();
                  }
              });

        pStringProviders.getDefaultInstance
          ( "metadata.description",
            false
            ).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );

        pStringProviders.getDefaultInstance
          ( "metadata.description.long",
            false
            ).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );

        pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider
            ( pMovies_Movie.class,
              new pObjectProviders.pObjectProvider<pMovies_Movie>()
              {
                  @Override
                  public Object toObject ( pObjectProviders.pMainObjectProvider<Object> 
                                                                           p_parent,
                                           pMovies_Movie
                                                                           p_object
                                           )
                  {
                      return p_object.getImages();
                  }
              });

        pStringProviders.getDefaultInstance("metadata.imdb.id",false).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );
        
        pObjectProviders.getDefaultInstance("metadata.posters").addObjectProvider
            ( pMovies_Movie.class,
              new pObjectProviders.pObjectProvider<pMovies_Movie>()
              {
                  @Override
                  public Object toObject ( pObjectProviders.pMainObjectProvider<Object> 
                                                                           p_parent,
                                           pMovies_Movie
                                                                           p_object
                                           )
                  {
                      return p_object.getPosters();
                  }
              });

        pStringProviders.getDefaultInstance
          ( "metadata.title",
            false
            ).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );

        pStringProviders.getDefaultInstance
          ( "metadata.title.alt",
            false
            ).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );

        pStringProviders.getDefaultInstance
          ( "metadata.title.group",
            false
            ).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );

        pStringProviders.getDefaultInstance
          ( "metadata.title.sort",
            false
            ).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );

        pStringProviders.getDefaultInstance("metadata.year",false).addStringProvider
            ( pMovies_Movie.class,
              DEFAULT_PROVIDER_STRING_WITH_CHILDREN
              );
        
        // Builds a label from the counter handler's type and the group name, for example a type
        // "Movie" and name "Alien" give "Movie Alien".
        new pStringProviders.pDefaultStringProvider<pMovies_Movie>
            ( "thread.name",
              pMovies_Movie.class
              )
        {
            @Override
            public String toString ( pStringProviders.pMainStringProvider<Object> 
                                                                           p_parent,
                                     pMovies_Movie
                                                                           p_object
                                     )
            {
                return(p_object.getHandlerCounters().getType() + " " + p_object.getName());
            }
        }.register();
    }

    /**
     * Each handler stays null until its getter first runs and is released and nulled again in
     * dispose(), so a later getter call would build a fresh one.
     */
    private pHandler_ObjectImages m_handler_backdrops;
    private pHandler_ObjectImages m_handler_images;
    private pHandler_ObjectImages m_handler_posters;

    /**
     * The key's name and additional name are copied into the title and year metadata, the same two
     * values that getMovieGroupKey builds a key from.
     */
    public pMovies_Movie ( pMediaDocumentGroupList p_list,
                           pMediaDocumentList         p_docs,
                           pGroupKey              p_key,
                           String                     p_id
                           )
    {
        super ( p_list,
                p_docs,
                p_key,
                p_id
                );
        putValue("metadata.title",p_key.getName());
        putValue("metadata.year",p_key.getAdditionalName());
    }

    @Override
    public String getType()
    {
        return "Movie";
    }

    /**
     * Each handler is disposed and nulled before the superclass clean-up runs, and handlers that
     * were never created are skipped.
     */
    @Override
    public void dispose()
    {
        if(m_handler_backdrops!=null)
            m_handler_backdrops.dispose();
        m_handler_backdrops = null;
        if(m_handler_images!=null)
            m_handler_images.dispose();
        m_handler_images = null;
        if(m_handler_posters!=null)
            m_handler_posters.dispose();
        m_handler_posters = null;
        super.dispose();
    }

    /**
     * These getters take no lock, so two threads calling one of them at the same moment can each
     * create a handler.
     */
    private pSimpleList getBackdrops()
    {
        if(m_handler_backdrops==null)
            m_handler_backdrops = new pHandler_ObjectImages(this,"metadata.backdrop.uris");
        return m_handler_backdrops.getImages();
    }

    private pSimpleList getImages()
    {
        if(m_handler_images==null)
            m_handler_images = new pHandler_ObjectImages(this,"metadata.image.uris");
        return m_handler_images.getImages();
    }

    private pSimpleList getPosters()
    {
        if(m_handler_posters==null)
            m_handler_posters = new pHandler_ObjectImages(this,"metadata.poster.uris");
        return m_handler_posters.getImages();
    }

    /**
     * Guards m_playlist, which toFileListDocument fills and the element add and remove methods
     * clear.
     */
    private Object                  m_lock_playlist = new Object();
    private pPlaylistFileListDocument
                                          m_playlist;

    /**
     * The first call decides the ordering and caches the result, so options passed on later calls
     * have no effect until a child is added or removed. The local option is tested first, so if
     * both options are set the local comparator is used, and with neither set the local comparator
     * is used as well.
     */
    @Override
    public pPlaylistFileListDocument toFileListDocument(Map<String,Object> p_options)
    {
        synchronized(m_lock_playlist)
        {
            if(m_playlist==null)
            {
                if(PLAYLIST_OPTION_LOCAL.getBoolean(p_options))
                    m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING));
                else if(PLAYLIST_OPTION_WEB.getBoolean(p_options))
                    m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING_WEB));
                else
                    m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING));
                // The loop-track and shuffle settings are switched off only when the playlist has
                // at least two entries, so the parts of a movie play in order.
                if(m_playlist.size()>1)
                {
                    m_playlist.
                        putValue(pMediaUtil.PNAME_USER_LOOP_TRACK.getName(),
                                 Boolean.FALSE
                                 );
                    m_playlist.
                        putValue(pMediaUtil.PNAME_USER_SHUFFLE.getName(),
                                 Boolean.FALSE
                                 );
                }
            }
            return m_playlist;
        }
    }

    /**
     * One lock guards both the cached duration and the part map, because getDuration builds its
     * total from getParts while it holds this lock.
     */
    private Object                m_lock_duration = new Object();
    private pDuration              m_data_duration;
    private pSmallIntMap<pMediaDocument>
                                   m_parts;

    // Letters map to a zero-based index, anything else is parsed as a number
    private static int canonicalizePartAsInt(String p_part)
    {
        // Only the first character is checked, for example "B" gives 1, "b" gives 1 and "12" gives
        // 12. A first character that is not a letter sends the whole string to Integer.parseInt,
        // which throws NumberFormatException if the string is not an integer.
        char i_ch = p_part.charAt(0);
        if(i_ch>='A' && i_ch<='Z')
            return (i_ch-'A');
        if(i_ch>='a' && i_ch<='z')
            return (i_ch-'a');
        return Integer.parseInt(p_part);
    }

    /**
     * Maps part numbers to this movie's documents. The result is null when the group is empty,
     * when the helper returns no pattern, or when no file name matches the pattern.
     */
    public pSmallIntMap<pMediaDocument> getParts()
    {
        synchronized(m_lock_duration)
        {
            // A null result is not cached, so the pattern matching is repeated on every call until
            // some file matches.
            if(m_parts==null)
                switch(size())
                {
                  case 0:
                    return null;
                  case 1:
                    m_parts = new pSmallIntMap<pMediaDocument>(1);
                    // A lone document is stored under key 1, while matched letter parts start at
                    // key 0.
                    m_parts.put(1,elementAt(0));
                    return m_parts;
                  default:
                    // The pattern comes from the library helper, and any errors it reports go to
                    // this library's error event handler.
                    pPattern i_pattern =
                        pMediaLibraryHelper.getDefaultInstance().
                          getMoviePartPattern(getMediaLibrary().
                                                  getErrorEventHandler());
                    if(i_pattern!=null)
                    {
                        Collection<pMediaDocument>
                                      i_vdocs = values();
                        int           i_len = i_vdocs.size();
                        pMediaDocument
                                      i_object;
                        File          i_file;
                        String        i_name;
                        int           i_ext_start;
                        Matcher       i_matcher;
                        int           p;
                        for(Iterator i_iter=i_vdocs.iterator();
                            i_iter.hasNext();
                            )
                        {
                            i_object = (pMediaDocument)i_iter.next();
                            if(i_object instanceof pMovies_Media)
                            {
                                i_file =
                                    ((pMovies_Media)i_object).getFile();
                                i_name = i_file.getName();
                                // The base name is cut only at the index returned by the second
                                // extension lookup, which searches the text before the first
                                // extension. If that index is not positive, the full file name,
                                // extension included, goes to the matcher.
                                i_ext_start =
                                    pFilenameUtil.indexOfExtension(i_name);
                                if(i_ext_start>0)
                                    i_ext_start =
                                        pFilenameUtil.
                                          indexOfExtension
                                            (i_name,
                                             0,
                                             i_ext_start
                                             );
                                if(i_ext_start>0)
                                    i_name =
                                        i_name.substring(0,i_ext_start);
                                // The whole base name must match the pattern, and the pattern must
                                // define a named group "part".
                                i_matcher = i_pattern.matcher(i_name);
                                if(i_matcher!=null && i_matcher.matches())
                                {
                                    p =
                                        canonicalizePartAsInt
                                          (i_matcher.group("part"));
                                    if(m_parts==null)
                                        m_parts =
                                            new pSmallIntMap<pMediaDocument>(i_len);
                                    // When two files give the same part number, the one reached
                                    // first in values() keeps the slot.
                                    if(m_parts.get(p)==null)
                                        m_parts.put(p,i_object);
                                }
                            }
                        }
                        // The map is sorted once all documents have been added.
                        if(m_parts!=null)
                            m_parts.sort();
                    }
                }
            return m_parts;
        }
    }

    /**
     * A static version of the part ordering for any file list. It returns one document per
     * distinct part number in ascending order, or a one-element list holding the first entry when
     * nothing matches.
     */
    public static List<pFileDocument> getParts(pMediaLibrary p_library,
                                               pBasicSet<pFileDocument>
                                                              p_list)
    {
        // i_parts keeps the distinct part numbers in the order they were found. Its first
        // i_parts_len slots are in use, and the length of the input list is always enough since
        // each entry adds at most one number.
        int[] i_parts = null;
        int   i_parts_len = 0;
        pSmallIntMap<pFileDocument>
              i_docs = null;
        switch(p_list.size())
        {
          case 0:
            return null;
          case 1:
            return Collections.singletonList(p_list.elementAt(0));
          default:
            pPattern i_pattern =
                pMediaLibraryHelper.getDefaultInstance().
                  getMoviePartPattern
                    (p_library.getErrorEventHandler());
            if(i_pattern!=null)
            {
                int           i_len = p_list.size();
                pFileDocument i_object;
                File          i_file;
                String        i_name;
                int           i_ext_start;
                Matcher       i_matcher;
                int           p;
                for(int i=0;i<i_len;i++)
                {
                    i_object = p_list.elementAt(i);
                    if(i_object instanceof pMovies_Media)
                    {
                        i_file =
                            ((pMovies_Media)i_object).getFile();
                        i_name = i_file.getName();
                        i_ext_start =
                            pFilenameUtil.indexOfExtension(i_name);
                        if(i_ext_start>0)
                            i_ext_start =
                                pFilenameUtil.
                                  indexOfExtension
                                    (i_name,
                                     0,
                                     i_ext_start
                                     );
                        if(i_ext_start>0)
                            i_name =
                                i_name.substring(0,i_ext_start);
                        i_matcher = i_pattern.matcher(i_name);
                        if(i_matcher!=null && i_matcher.matches())
                        {
                            p = canonicalizePartAsInt
                                  (i_matcher.group("part"));
                            if(i_parts==null)
                                i_parts = new int[i_len];
                            // Part numbers that were already seen are skipped, so the first
                            // document found for each number is the one kept.
                            if(!pIntArrayUtil.contains(i_parts,
                                                       0,
                                                       i_parts_len,p))
                            {
                                i_parts[i_parts_len++] = p;
                                if(i_docs==null)
                                    i_docs =
                                        new pSmallIntMap<pFileDocument>(i_len);
                                i_docs.put(p,(pMediaDocument)i_object);
                            }
                        }
                    }
                }
            }
            // This case also covers a null pattern, because the loop is never entered and i_docs
            // stays null.
            if(i_docs==null)
                return Collections.singletonList(p_list.elementAt(0));
            // Sorting the numbers gives the output order, for example parts found as 2 then 1
            // become {1,2}, so the document for part 1 comes first.
            Arrays.sort(i_parts,0,i_parts_len);
            ArrayList<pFileDocument>
                          i_result =
                new ArrayList<pFileDocument>(i_parts_len);
            for(int i=0;i<i_parts_len;i++)
                i_result.add(i_docs.get(i_parts[i]));
            return i_result;
        }
    }

    /**
     * Lists with fewer than two entries are left unchanged. Otherwise the first document seen for
     * each part number becomes the primary for that number, and each later document with the same
     * number is added to i_list as an alternate of that primary.
     */
    public void addAltParts(pPlaylistFileListDocument i_list,
                            pBasicSet<pFileDocument>
                                                      p_list)
    {
        pSmallIntMap<pFileDocument>
            i_docs = null;
        switch(p_list.size())
        {
          case 0:
            return;
          case 1:
            return;
          default:
            pPattern i_pattern =
                pMediaLibraryHelper.getDefaultInstance().
                  getMoviePartPattern
                    (getMediaLibrary().getErrorEventHandler());
            if(i_pattern!=null)
            {
                int           i_len = p_list.size();
                pFileDocument i_object;
                File          i_file;
                String        i_name;
                int           i_ext_start;
                Matcher       i_matcher;
                int           p;
                for(int i=0;i<i_len;i++)
                {
                    i_object = p_list.elementAt(i);
                    if(i_object instanceof pMovies_Media)
                    {
                        i_file =
                            ((pMovies_Media)i_object).getFile();
                        i_name = i_file.getName();
                        i_ext_start =
                            pFilenameUtil.indexOfExtension(i_name);
                        if(i_ext_start>0)
                            i_ext_start =
                                pFilenameUtil.
                                  indexOfExtension
                                    (i_name,
                                     0,
                                     i_ext_start
                                     );
                        if(i_ext_start>0)
                            i_name =
                                i_name.substring(0,i_ext_start);
                        i_matcher = i_pattern.matcher(i_name);
                        if(i_matcher!=null && i_matcher.matches())
                        {
                            p = canonicalizePartAsInt
                                  (i_matcher.group("part"));
                            // Documents are taken in list order, so for example a second file that
                            // also matches part 2 is attached as an alternate of the first part-2
                            // file.
                            if(i_docs!=null && i_docs.get(p)!=null)
                                i_list.addAlt(i_docs.get(p),
                                              (pMediaDocument)i_object);
                            else
                            {
                                if(i_docs==null)
                                    i_docs =
                                        new pSmallIntMap<pFileDocument>(i_len);
                                i_docs.put(p,(pMediaDocument)i_object);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the duration once and caches it, including the zero and single-document results,
     * until a child is added or removed.
     */
    @Override
    public pDuration getDuration()
    {
        synchronized(m_lock_duration)
        {
            if(m_data_duration==null)
                switch(size())
                {
                  case 0:
                    return m_data_duration = pDuration.ZERO;
                  case 1:
                    return m_data_duration = getFirstDuration();
                  default:
                    long i_total = 0;
                    // With the play-all-tracks setting off, only matched parts are summed. If
                    // fewer than two parts match, the first document's duration is used instead of
                    // a sum.
                    if(!getMediaLibrary().getConfigHandler().
                         getBoolean(pMediaLibraryConstants.PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED))
                    {
                        pSmallIntMap<pMediaDocument>
                            i_parts = getParts();
                        // getParts takes m_lock_duration again while this method already holds it,
                        // which is allowed because Java monitors are reentrant.
                        if(i_parts==null || i_parts.size()<2)
                            return m_data_duration = getFirstDuration();
                        // Sums every stored part by position, whatever its key: letter parts A, B
                        // give keys 0, 1 and numbered parts (1), (2) give keys 1, 2.
                        int i_len = i_parts.size();
                        for(int i=0;i<i_len;i++)
                            i_total += pMediaUtil.getDurationMS(i_parts.getValue(i));
                    }
                    else
                    {
                        // With play-all-tracks on, the duration of every pMovies_Media child is
                        // added whether or not its name matches a part pattern.
                        Collection<pMediaDocument>
                                      i_vdocs = values();
                        pMediaDocument
                                      i_object;
                        for(Iterator i_iter=i_vdocs.iterator();
                            i_iter.hasNext();
                            )
                        {
                            i_object = (pMediaDocument)i_iter.next();
                            if(i_object instanceof pMovies_Media)
                                i_total += pMediaUtil.getDurationMS(i_object);
                        }
                    }
                    return m_data_duration = pDuration.getInstance(i_total);
                }
            return m_data_duration;
        }
    }

    /**
     * While the group is loading, the caches are kept and only the element is added.
     */
    @Override
    public void addElement(pMediaDocument i_doc)
    {
        if(!isLoading())
        {
            // The locks are instance fields, so they are still null if this method runs from the
            // superclass constructor before the field initializers run. Testing for null avoids
            // synchronizing on null in that case.
            if(m_lock_duration!=null)
                synchronized(m_lock_duration)
                {
                    m_data_duration = null;
                    m_parts = null;
                }
            if(m_lock_playlist!=null)
                synchronized(m_lock_playlist)
                {
                    m_playlist = null;
                }
        }
        super.addElement(i_doc);
    }

    /**
     * Unlike addElement, the caches are cleared even while the group is loading.
     */
    @Override
    public boolean removeElement(pMediaDocument i_doc)
    {
        if(m_lock_duration!=null)
            synchronized(m_lock_duration)
            {
                m_data_duration = null;
                m_parts = null;
            }
        if(m_lock_playlist!=null)
            synchronized(m_lock_playlist)
            {
                m_playlist = null;
            }
        return super.removeElement(i_doc);
    }

    /**
     * Builds the grouping key for a media file from a title and a year, the same pair the
     * constructor copies back into metadata.
     */
    public static pMediaLibrary.pGroupKey
            getMovieGroupKey(pMovies_Media p_media)
    {
        Object  i_year = p_media.getValue("metadata.year");
        // When the file has no year of its own, the library's metadata lookup for the YEAR type is
        // asked instead, and the year may still be null afterwards.
        if(i_year==null)
        {
            i_year =
                p_media.getMediaLibrary().
                    findMetadata(p_media,pMediaUtil.METADATA_TYPE.YEAR.getAsyncID());
        }
        // pString.selectValid is given the group title first and the plain title second, and a
        // missing value is passed to it as null.
        return new pMediaLibrary.pGroupKey
            (p_media.getMediaLibrary(),
             pString.selectValid(pString.valueOf(p_media.getValue("metadata.title.group"),
                                                 null),
                                 pString.valueOf(p_media.getValue("metadata.title"),
                                                 null)),
             pString.valueOf(i_year,null)
             );
    }
}
