/*
 * Groups podcast media into albums keyed by each document's "metadata.album" value. Additions to
 * and removals from the parent's media list file a document into its album or take it out. A
 * library "update.metadata.album" event moves a document by first removing it from every album and
 * then adding it under its current key. An album emptied by a removal is removed from the list,
 * empty albums go to the bin when loaded, and clear detaches both listeners before the base clear.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPodcasts_Albums extends pMediaLibrary.pMediaDocumentGroupList
{
    private PropertyChangeListener m_listener_documents = new PropertyChangeListener()
    {

        @Override
        public void propertyChange(PropertyChangeEvent p_event)
        {
            // The document's previous album key is not consulted, so the document is removed from
            // every album before being filed under its current one.
            Object p_value = p_event.getNewValue();
            if (p_value instanceof pPodcasts_Media)
            {
                for (Object i_obj : getList().getObjectList())
                {
                    if (i_obj instanceof pPodcasts_Album)
                    {
                        removePodcast((pPodcasts_Media)p_value, (pPodcasts_Album)i_obj);
                    }
                }
                addPodcast((pPodcasts_Media)p_value);
            }
        }

    };

    /**
     * Cleared, updated and closed events from the media list are ignored.
     */
    private pSimpleListListener m_listener_docs = new pSimpleListListener()
    {

        @Override
        public void added(pSimpleList p_list, Object p_value)
        {
            if (p_value instanceof pPodcasts_Media)
            {
                addPodcast((pPodcasts_Media)p_value);
            }
        }

        public void cleared(pSimpleList p_list)
        {
        }

        @Override
        public void removed(pSimpleList p_list, Object p_value)
        {
            if (p_value instanceof pPodcasts_Media)
            {
                removePodcast((pPodcasts_Media)p_value);
            }
        }

        public void updated(pSimpleList p_list, Object p_value)
        {
        }

        public void closed(pSimpleList p_list)
        {
        }

    };

    public pPodcasts_Albums(pMediaLibrary.pMediaDocumentList p_parent)
    {
        // Registers on the parent's medias list for membership changes and on the library for
        // album changes.
        super("podcasts.albums", p_parent, pPodcasts_Album.class, true);
        p_parent.getMedias().addSimpleListListener(m_listener_docs);
        getMediaLibrary().addPropertyChangeListener("update.metadata.album", m_listener_documents);
    }

    @Override
    public void clear()
    {
        m_parent.getList().removeSimpleListListener(m_listener_docs);
        getMediaLibrary().removePropertyChangeListener("update.metadata.album", m_listener_documents);
        super.clear();
    }

    /**
     * An empty podcast album goes to the bin; any other group does not.
     */
    @Override
    protected boolean loadToBin(pMediaLibrary.pMediaDocumentGroup p_group)
    {
        if (p_group instanceof pPodcasts_Album && p_group.size() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * A null album is ignored. Once its last document is removed, the album itself is removed,
     * using the library obtained from the document.
     */
    private void removePodcast(pPodcasts_Media i_doc, pPodcasts_Album i_movie)
    {
        if (i_movie != null)
        {
            i_movie.removeElement(i_doc);
            if (i_movie.size() == 0)
            {
                remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc), i_movie);
            }
        }
    }

    /**
     * Finds the album by the document's current key, so it relies on that key still matching the
     * album the document was filed under.
     */
    private void removePodcast(pPodcasts_Media i_doc)
    {
        pPodcasts_Album i_movie = (pPodcasts_Album)get(i_doc.getMovieGroupKey());
        removePodcast(i_doc, i_movie);
    }

    private void addPodcast(pPodcasts_Media i_doc)
    {
        pMediaLibrary.pGroupKey i_key = i_doc.getMovieGroupKey();
        // A recycled album for the key is reused when available; otherwise a new group is created
        // and flagged as new.
        pPodcasts_Album i_movie = (pPodcasts_Album)getRecycled(i_key, null, i_doc);
        boolean i_album_new = false;
        if (i_movie == null)
        {
            i_album_new = true;
            i_movie = (pPodcasts_Album)newGroup(i_key, null);
        }
        // The document is added only once, and the medias list is told the album changed.
        if (!i_movie.contains(i_doc))
        {
            i_movie.addElement(i_doc);
            getMedias().updated(i_movie);
        }
        // The sort value is copied from each document passed in, so the latest one processed sets
        // it.
        i_movie.setProperty("metadata.album.sort",
            pString.valueOf(i_doc.getValue("metadata.album.sort"), null));
        // A new album is added to the list only after it holds the document and its sort value;
        // its creation is then reported and a metadata lookup is started for it.
        if (i_album_new)
        {
            add(i_movie, null, false);
            pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_movie);
            getMediaLibrary().findMetadata(null, i_movie, false);
        }
    }

}
