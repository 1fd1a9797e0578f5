/*
 * Keeps a non-removable playlist of documents the library owner rated above 70. If nothing was
 * loaded at construction, it fills itself by scanning each list in LISTIDS. It then listens to
 * "metadata.rating" on each document list and adds or removes the changed document, saving
 * m_parent after a change. addElement goes through canAdd, so all entry paths apply the same
 * rating and duplicate checks, and clear detaches the rating listeners before the base clear.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSimpleList;

public class pPlaylists_Playlist_TopRated extends pPlaylists_Playlist
{
    /**
     * Bound to one document list so the event's old value, a document key, is resolved within that
     * list.
     */
    private class pMediaDocumentList_ChangeListener implements PropertyChangeListener
    {
        private pMediaLibrary.pMediaDocumentList m_list;

        public pMediaDocumentList_ChangeListener(pMediaLibrary.pMediaDocumentList p_list)
        {
            m_list = p_list;
        }

        @Override
        public void propertyChange(PropertyChangeEvent p_event)
        {
            if (p_event == null)
            {
                return;
            }
            if (p_event.getOldValue() == null)
            {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(),
                        ": ", p_event.getNewValue().toString());
                }
                return;
            }
            pMediaLibrary.pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());
            if (i_doc == null)
            {
                return;
            }
            String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
            if (i_owner == null)
            {
                i_owner = System.getProperty("user.name");
            }
            // The event's new value must equal the owner's name; rating changes by any other user
            // are ignored.
            if (!i_owner.equals((String)p_event.getNewValue()))
            {
                return;
            }
            // Adds and saves when the document passes canAdd; otherwise removes it by list type
            // and ID and saves only if removeElement reports a removal.
            if (canAdd(i_doc))
            {
                addElement(i_doc);
                m_parent.save();
            }
            else
            {
                if (removeElement(m_list.getType(), i_doc.getID()))
                {
                    m_parent.save();
                }
            }
        }

    }

    private final List<pMediaDocumentList_ChangeListener> m_listeners_rating = new ArrayList<pMediaDocumentList_ChangeListener>();

    public pPlaylists_Playlist_TopRated(pMediaLibrary.pMediaDocumentGroupList p_list,
        pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
    {
        super(p_list, p_docs, p_key, p_id);
        // The initial scan runs only when the base constructor left the playlist empty, so a
        // stored playlist is not rebuilt.
        boolean i_fill = size() == 0;
        // The owner is resolved once here and passed to the private canAdd instead of being reread
        // for each document.
        String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
        if (i_owner == null)
        {
            i_owner = System.getProperty("user.name");
        }
        for (String i_listid : LISTIDS)
        {
            pSimpleList i_slist = getMediaLibrary().getList(i_listid);
            if (i_fill)
            {
                for (Object i_doc : i_slist.getObjectList())
                {
                    if (i_doc instanceof pMediaLibrary.pMediaDocument &&
                        canAdd((pMediaLibrary.pMediaDocument)i_doc, i_owner))
                    {
                        // Calls the base addElement directly, since the check has already run with
                        // the resolved owner.
                        super.addElement((pMediaLibrary.pMediaDocument)i_doc);
                    }
                }
            }
            pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                pMediaDocumentList_ChangeListener i_listener = new pMediaDocumentList_ChangeListener((pMediaLibrary.pMediaDocumentList)i_list);
                m_listeners_rating.add(i_listener);
                ((pMediaLibrary.pMediaDocumentList)i_list).addPropertyChangeListener("metadata.rating", i_listener);
            }
        }
    }

    /**
     * Filters every addition through canAdd, so low-rated or already listed documents are skipped
     * without notice.
     */
    @Override
    public void addElement(pMediaLibrary.pMediaDocument p_doc)
    {
        if (canAdd(p_doc))
        {
            super.addElement(p_doc);
        }
    }

    @Override
    public void clear()
    {
        for (pMediaDocumentList_ChangeListener i_listener : m_listeners_rating)
        {
            i_listener.m_list.removePropertyChangeListener("metadata.rating", i_listener);
        }
        m_listeners_rating.clear();
        super.clear();
    }

    @Override
    public boolean userCanRemove()
    {
        return false;
    }

    @Override
    public boolean userCanRename()
    {
        return false;
    }

    @Override
    public long getAdded()
    {
        return 0;
    }

    @Override
    public Comparator<Object> getListComparator()
    {
        return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_DESCENDING;
    }

    @Override
    public String getType()
    {
        return "Default Playlist";
    }

    /**
     * True only for a non-null document, not yet listed, whose rating by the owner exceeds 70; a
     * rating of 71 qualifies and 70 does not. The owner is resolved again on every call.
     */
    public boolean canAdd(pMediaLibrary.pMediaDocument p_doc)
    {
        if (p_doc == null)
        {
            return false;
        }
        String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
        if (i_owner == null)
        {
            i_owner = System.getProperty("user.name");
        }
        if (p_doc.getUserRating(i_owner) > 70)
        {
            return !contains(p_doc);
        }
        return false;
    }

    /**
     * Same rule as the public canAdd, with the owner supplied by the caller.
     */
    private boolean canAdd(pMediaLibrary.pMediaDocument p_doc, String i_owner)
    {
        if (p_doc == null)
        {
            return false;
        }
        if (p_doc.getUserRating(i_owner) > 70)
        {
            return !contains(p_doc);
        }
        return false;
    }

}
