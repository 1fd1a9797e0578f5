/*
 * Keeps the list of movie groups for home videos, holding each pHomeVideos_Media in the
 * pHomeVideos_Movie named by getMovieGroupKey. A listener on the parent's media list adds, removes
 * or refreshes groups as items come and go. A property-change listener on the library reacts to
 * tag, title, sort-title and year updates by pulling the item out of every movie and adding it
 * back, so the grouping follows edits. addMovie reuses a recycled group or creates a new one,
 * copies data from the item into it and registers new groups. Groups that become empty are
 * removed. clear detaches the property-change listeners and a list listener before delegating.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pHomeVideos_Movies extends pMediaLibrary.pMediaDocumentGroupList {
    
    /**
     * Property names copied from a media item's parent onto its movie whenever the value is valid;
     * only the sort title is listed.
     */
    private static final String[] COPY_CHILDREN_TO_GROUP = new String[] {
        "metadata.title.sort" };
    
    /**
     * The edit may have changed the item's key, so the item is removed from every movie group
     * rather than looked up by its new key. addMovie then places it by its current key, and any
     * group left empty is dropped in remove.
     */
    private PropertyChangeListener m_listener_documents = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(final PropertyChangeEvent event)
        {
            final Object p_value = event.getNewValue();
            if (!(p_value instanceof pHomeVideos_Media)) return;
            for (final Object i_obj : getList().getObjectList())
            {
                if (!(i_obj instanceof pHomeVideos_Movie)) continue;
                remove((pHomeVideos_Media) p_value, (pHomeVideos_Movie) i_obj);
            }
            addMovie((pHomeVideos_Media) p_value);
        }
    };
    
    /**
     * The same array drives registration in the constructor and removal in clear, so the two
     * always cover the same update IDs.
     */
    private static final pMediaUtil.METADATA_TYPE[] m_listener_documents_types = new pMediaUtil.METADATA_TYPE[] {
        pMediaUtil.METADATA_TYPE.TAGS, pMediaUtil.METADATA_TYPE.TITLE,
        pMediaUtil.METADATA_TYPE.TITLE_SORT, pMediaUtil.METADATA_TYPE.YEAR };
    
    private pSimpleListListener m_listener_docs = new pSimpleListListener()
    {
        
        @Override
        public void added(final pSimpleList p_list, final Object p_value)
        {
            if (p_value instanceof pHomeVideos_Media) addMovie((pHomeVideos_Media) p_value);
        }
        
        public void cleared(final pSimpleList p_list)
        {
        }
        
        public void closed(final pSimpleList p_list)
        {
        }
        
        @Override
        public void removed(final pSimpleList p_list, final Object p_value)
        {
            if (p_value instanceof pHomeVideos_Media) removeMovie((pHomeVideos_Media) p_value);
        }
        
        // Only notifies the existing group found by the item's current key. A null lookup is
        // ignored, and no regrouping happens here.
        public void updated(final pSimpleList p_list, final Object p_value)
        {
            if (p_value instanceof pHomeVideos_Media)
            {
                final pMediaLibrary.pGroupKey i_key = pHomeVideos_Movie
                    .getMovieGroupKey((pHomeVideos_Media) p_value);
                final pMediaLibrary.pMediaDocumentGroup i_movie = get(i_key);
                if (i_movie != null) i_movie.updated();
            }
        }
    };
    
    public pHomeVideos_Movies(final pMediaLibrary.pMediaDocumentList p_parent)
    {
        super("homevideos.movies", p_parent, pHomeVideos_Movie.class, true);
        
        // Listens to the parent's media list, so only items added to or removed from that list
        // reach addMovie and removeMovie.
        p_parent.getMedias().addSimpleListListener(m_listener_docs);
        
        for (pMediaUtil.METADATA_TYPE i_type : m_listener_documents_types)
            getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(), m_listener_documents);
    }
    
    @Override
    public void clear()
    {
        m_parent.getList().removeSimpleListListener(m_listener_docs);
        
        for (pMediaUtil.METADATA_TYPE i_type : m_listener_documents_types)
            getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(),
                m_listener_documents);
        
        super.clear();
    }
    
    @Override
    public Comparator<Object> getListComparator()
    {
        return pHomeVideos_Movie.COMPARATOR_ASCENDING_HOME_VIDEOS;
    }
    
    @Override
    protected boolean loadToBin(final pMediaLibrary.pMediaDocumentGroup p_group)
    {
        // Only an empty pHomeVideos_Movie answers true; a group of any other class, or any group
        // with elements, answers false.
        if ((p_group instanceof pHomeVideos_Movie) && (p_group.size() == 0)) return true;
        return false;
    }
    
    @Override
    protected String getNameKeyName()
    {
        return "name";
    }
    
    @Override
    protected String getNameKey2Name()
    {
        // The release date is the second name key, matching the second part of the key built by
        // getMovieGroupKey.
        return "metadata.release.date";
    }
    
    private void removeMovie(final pHomeVideos_Media p_media)
    {
        // The group is found by the item's current key. If that lookup returns null, remove
        // returns without doing anything.
        remove(p_media, (pHomeVideos_Movie) get(pHomeVideos_Movie.getMovieGroupKey(p_media)));
    }
    
    private void remove(final pHomeVideos_Media p_doc, final pHomeVideos_Movie p_movie)
    {
        if (p_movie == null) return;
        if (p_doc == null) return;
        // After removing the item, an empty group is taken out of this list, using the media
        // library obtained from the document.
        p_movie.removeElement(p_doc);
        if (p_movie.size() == 0)
            remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(p_doc), p_movie);
    }
    
    public pMediaLibrary.pMediaDocumentGroup getMovie(final pHomeVideos_Media p_media)
    {
        final pMediaLibrary.pGroupKey i_key = pHomeVideos_Movie.getMovieGroupKey(p_media);
        return get(i_key);
    }
    
    private void addMovie(final pHomeVideos_Media p_media)
    {
        final pMediaLibrary.pGroupKey i_key = pHomeVideos_Movie.getMovieGroupKey(p_media);
        // A recycled group for this key is preferred; only when none comes back is a new group
        // created and flagged for registration below.
        pHomeVideos_Movie i_movie = (pHomeVideos_Movie) getRecycled(i_key, null, p_media);
        boolean i_album_new = false;
        if (i_movie == null)
        {
            i_album_new = true;
            i_movie = (pHomeVideos_Movie) newGroup(i_key, null);
        }
        // Runs for existing groups too, so a valid value from the latest item overwrites the
        // movie's property.
        for (final String i_kname : COPY_CHILDREN_TO_GROUP)
        {
            final String i_value = p_media.getParent().getProperty(p_media.getID(), i_kname);
            if (pString.isValid(i_value)) i_movie.setProperty(i_kname, i_value);
        }
        // The contains check keeps duplicates out. Values from MNAMES_CREATE are filled only where
        // the movie has none yet, so the first item to supply a value keeps it. The media list is
        // then notified that the movie changed.
        if (!i_movie.contains(p_media))
        {
            i_movie.addElement(p_media);
            for (final String i_name : pMediaUtil.MNAMES_CREATE)
            {
                final Object i_value = p_media.getValue(i_name);
                if (i_movie.getValue(i_name) == null) i_movie.putValue(i_name, i_value);
            }
            getMedias().updated(i_movie);
        }
        // A new group is added to the list and reported as created only after it holds the item
        // and its copied values.
        if (i_album_new)
        {
            add(i_movie, null, false);
            pMediaLibrary.pMediaDocument.reportCreatedObject(p_media, i_movie);
        }
        // Runs on every call, including when the item was already in the movie.
        pHandler_ObjectImages.copyImages(p_media, i_movie);
    }
}
