/*
 * Builds a non-removable playlist that suggests the next episode of shows the library owner has
 * played. The constructor seeds it from the owner's "Recently Played" group, then listens to each
 * list in LISTIDS. A "metadata.played" change whose play record names the owner calls played and
 * saves m_parent, while list additions and removals keep the playlist in step with the library.
 * Entries removed from the library are recorded through addFileIntoDeletedFiles and come back only
 * if removeFileFromDeletedFiles accepts them again. clear must run to detach these listeners from
 * the library lists.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist_Recommended extends pPlaylists_Playlist
{
    /**
     * One instance per document list, so the event's old value is resolved against the list that
     * fired it; clear also uses m_list to unregister the instance.
     */
    private class pMediaDocumentList_ChangeListener implements PropertyChangeListener
    {
        private final pMediaLibrary.pMediaDocumentList m_list;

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
            // The old value carries the document key used in the lookup below; without it the
            // event cannot be mapped to a document, so it is only logged.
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
            // The owner is this playlist's "metadata.library.owner" value, falling back to the
            // JVM's user.name property when that value is absent.
            String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
            if (i_owner == null)
            {
                i_owner = System.getProperty("user.name");
            }
            // The new value is parsed as a play record. The first username equal to the owner
            // triggers played and a save, then the method returns, so plays by other users leave
            // the playlist unchanged.
            pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);
            for (Object i_user : i_played.getUsernames())
            {
                String i_username = (String)i_user;
                if (i_username.equals(i_owner))
                {
                    played(i_doc);
                    m_parent.save();
                    return;
                }
            }
        }

    }

    /**
     * Mirrors library list membership into the playlist; cleared, updated and closed events are
     * ignored.
     */
    private final pSimpleListListener m_listener_list = new pSimpleListListener()
    {

        @Override
        public void added(pSimpleList p_list, Object p_value)
        {
            if (p_value instanceof pMediaLibrary.pMediaDocument)
            {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
                // A newly added document is put back only when removeFileFromDeletedFiles returns
                // true, so ordinary additions to the library do not enter the playlist.
                if (removeFileFromDeletedFiles(i_doc))
                {
                    addElement(i_doc);
                }
            }
        }

        public void cleared(pSimpleList p_list)
        {
        }

        @Override
        public void removed(pSimpleList p_list, Object p_value)
        {
            if (p_value instanceof pMediaLibrary.pMediaDocument)
            {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
                // Membership is read before removeElement because afterwards contains would be
                // false. Only documents that were actually in the playlist are recorded as
                // deleted, and that record is what lets added restore them.
                boolean i_contains = contains(i_doc);
                removeElement(i_doc);
                if (i_contains)
                {
                    addFileIntoDeletedFiles(i_doc);
                }
            }
        }

        public void updated(pSimpleList p_list, Object p_value)
        {
        }

        public void closed(pSimpleList p_list)
        {
        }

    };

    /**
     * Holds each played listener registered by the constructor so clear can remove it from its
     * list.
     */
    private final List<pMediaDocumentList_ChangeListener> m_listeners_played = new ArrayList<pMediaDocumentList_ChangeListener>();

    /**
     * Delegates with a null username, so the owner is read from the group list's property.
     */
    public pPlaylists_Playlist_Recommended(pMediaLibrary.pMediaDocumentGroupList p_list,
        pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
    {
        this(p_list, p_docs, p_key, p_id, null);
    }

    public pPlaylists_Playlist_Recommended(pMediaLibrary.pMediaDocumentGroupList p_list,
        pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id, String p_username)
    {
        super(p_list, p_docs, p_key, p_id);
        // With no username given, the owner is read from p_list's "metadata.library.owner"
        // property for this playlist's ID.
        if (p_username == null)
        {
            p_username = p_list.getProperty(getID(), "metadata.library.owner");
        }
        // Looks up the owner's recently played group by name; for owner u the key name is
        // "Recently Played (u)". If the group is missing or of another type, no seeding happens.
        pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(getMediaLibrary(),
            pStringUtil.concat("Recently Played (", p_username, ")"));
        final pMediaLibrary.pMediaDocumentGroup i_plist = p_list.get(i_key);
        if (i_plist instanceof pPlaylists_Playlist_RecentlyPlayed)
        {
            // Each recently played document goes through played, so the playlist starts with the
            // follow-up episode of each one, before any listener is attached.
            for (Object i_obj : i_plist.getObjectList())
            {
                if (i_obj instanceof pMediaLibrary.pMediaDocument)
                {
                    played((pMediaLibrary.pMediaDocument)i_obj);
                }
            }
        }

        // Every list gets the membership listener, but only lists whose object list is a document
        // list also get a played listener.
        for (String i_listid : LISTIDS)
        {
            getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);

            pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                pMediaDocumentList_ChangeListener i_listener = new pMediaDocumentList_ChangeListener((pMediaLibrary.pMediaDocumentList)i_list);
                m_listeners_played.add(i_listener);
                ((pMediaLibrary.pMediaDocumentList)i_list).addPropertyChangeListener("metadata.played", i_listener);
            }
        }
    }

    /**
     * Always reports 0 for the added value.
     */
    @Override
    public long getAdded()
    {
        return 0;
    }

    @Override
    public Comparator<Object> getListComparator()
    {
        // Entries sort by position, highest first.
        return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_DESCENDING;
    }

    @Override
    public String getType()
    {
        return "Default Playlist";
    }

    /**
     * The user is offered neither removal nor renaming for this playlist.
     */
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

    /**
     * Adds at most one episode: the first existing one numbered above the played episode, up to
     * the season's last episode number. Example: episode 3 played, last number 8, episode 4
     * missing, so episode 5 is added. Non-episodes, episodes without a season, and numbers of 0 or
     * less are ignored.
     */
    public void played(pMediaLibrary.pMediaDocument p_doc)
    {
        if (p_doc instanceof pTVShows_Episode)
        {
            pTVShows_Episode i_episode = (pTVShows_Episode)p_doc;
            pTVShows_Season i_season = pTVShows_Episode.getTVShowSeason(i_episode);
            if (i_season != null)
            {
                int i_last = pTVShows_Season.getLastEpisodeNumber(i_season);
                int i_curr = pTVShows_Episode.getEpisodeNumber(i_episode);
                if (i_curr > 0 && i_last > 0)
                {
                    // Add the first existing episode following the played one
                    for (int i = (i_curr + 1); i <= i_last; i++)
                    {
                        pTVShows_Episode i_next = pTVShows_Season.getEpisode(i_season, i);
                        if (i_next != null)
                        {
                            // A follow-up that is already listed is not added twice, but the
                            // search still stops at it.
                            if (!contains(i_next))
                            {
                                addElement(i_next);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void clear()
    {
        // Detaches from the library lists before the base clear, so later list changes and plays no
        // longer reach this playlist.
        for (String i_listid : LISTIDS)
        {
            getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
        }
        for (pMediaDocumentList_ChangeListener i_listener : m_listeners_played)
        {
            i_listener.m_list.removePropertyChangeListener("metadata.played", i_listener);
        }
        m_listeners_played.clear();

        super.clear();
    }

}
