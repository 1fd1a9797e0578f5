/*
 * Base for access filters that judge library objects against two admin-private lists tied to one
 * group key: a document list stored under "playlists.medias" and a list of groups stored under
 * "group.playlists.medias", named by the subclass's getGroupKeyName. Lookups are cached once they
 * find a list. The add, remove and create methods work under the library's monitor, create missing
 * lists on demand and save the library after each change. The default accept treats both lists as
 * deny lists; subclasses can override it and use the parent filter to chain decisions.
 * lastModified reports the newest change of either list.
 */
package tv.selridor.fwrk.media.library.util;

import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;

public abstract class pFilter_Access implements pFilter, pHasLastModified, pObject.pCanDispose
{
    public static final String TRACE_PREFIX = "FilterAccess";

    /**
     * Taken from the key's additional name when the filter is built; dispose does not clear it.
     */
    private String m_data_username;
    private pMediaLibrary m_data_library;
    private pMediaLibrary.pGroupKey m_key;
    private pMediaLibrary.pMediaDocumentGroup m_data_group;
    private pMediaLibrary.pMediaDocumentGroupGroup m_data_groupgroup;
    /**
     * Set by the constructor or later through setParentFilter; this class never reads it, so
     * subclasses decide how to chain to it.
     */
    protected pFilter_Access m_parent_filter;

    public pFilter_Access(pMediaLibrary p_library, pMediaLibrary.pGroupKey p_key, pFilter_Access p_parent_filter)
    {
        m_data_library = p_library;
        m_data_username = p_key.getAdditionalName();
        m_key = p_key;
        setParentFilter(p_parent_filter);
    }

    /**
     * Call only when the filter is no longer used: afterwards every method that goes through
     * getMediaLibrary or the key has no library or key to work with, while the cached lists are
     * kept.
     */
    public void dispose()
    {
        m_data_library = null;
        m_key = null;
    }

    public void setParentFilter(pFilter_Access p_parent_filter)
    {
        m_parent_filter = p_parent_filter;
    }

    public pMediaLibrary getMediaLibrary()
    {
        return m_data_library;
    }

    public String getUsername()
    {
        return m_data_username;
    }

    public pMediaLibrary.pGroupKey getGroupKey()
    {
        return m_key;
    }

    /**
     * Looks up the group list once and keeps it. While the list does not exist, the lookup is
     * repeated on each call, so a list created later is picked up. Synchronized so concurrent
     * callers don't both fill the cache.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroupGroup getGroupList()
    {
        if (m_data_groupgroup == null) {
            m_data_groupgroup = (pMediaLibrary.pMediaDocumentGroupGroup)getMediaLibrary().getMediaDocumentGroupGroup("group.playlists.medias", getGroupKeyName());
        }
        return m_data_groupgroup;
    }
    
    /**
     * Same lazy caching as getGroupList, but for the document list, which is keyed by the full
     * group key rather than by its name.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroup getDocumentList()
    {
        if (m_data_group == null) {
            m_data_group = (pMediaLibrary.pMediaDocumentGroup)getMediaLibrary().getMediaDocumentGroup("playlists.medias", getGroupKey());
        }
        return m_data_group;
    }

    /**
     * With no group deny list, everything is accepted except documents in the document deny list.
     */
    public boolean accept(Object p_object)
    {
        // With no group list, anything other than a document passes at once; documents still go on
        // to be checked against the document list.
        pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny = getGroupList();
        if (i_ggroup_deny == null && !(p_object instanceof pMediaLibrary.pMediaDocument)) {
            return true;
        }
        // A document is denied as soon as one of its groups is denied. Each group goes through
        // this same method, so a missing group list lets every group pass.
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            for(pMediaLibrary.pMediaDocumentGroup i_group : getMediaLibrary().getMediaDocumentGroups((pMediaLibrary.pMediaDocument)p_object)) {
                if (!accept(i_group)) {
                    return false;
                }
            }
            pMediaLibrary.pMediaDocumentGroup i_group_deny = getDocumentList();
            if (i_group_deny == null) {
                return true;
            }
            if (i_group_deny.contains((pMediaLibrary.pMediaDocument)p_object)) {
                return false;
            }
            return true;
        }
        else if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
            if (i_ggroup_deny.contains((pMediaLibrary.pMediaDocumentGroup)p_object)) {
                return false;
            }
            return true;
        }
        else if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
            // A group of groups is denied only when every entry is a denied group: with 3 entries
            // of which 2 are denied, 2 != 3 and it passes. An empty one counts 0 of 0 and is
            // denied.
            int i_denied = 0;
            for(Object i_ggchild : ((pMediaLibrary.pMediaDocumentGroupGroup)p_object).values()) {
                if (i_ggchild instanceof pMediaLibrary.pMediaDocumentGroup && i_ggroup_deny.contains((pMediaLibrary.pMediaDocumentGroup)i_ggchild)) {
                    i_denied ++;
                }
            }
            if (i_denied == ((pMediaLibrary.pMediaDocumentGroupGroup)p_object).size()) {
                return false;
            }
            return true;
        }
        // Any other type of object is not restricted.
        return true;
    }

    /**
     * Ensures the document list exists, creating it under the library lock so two callers can't
     * add it twice; the list itself is not returned.
     */
    public void createDocumentList()
    {
        pMediaLibrary i_library = getMediaLibrary();
        synchronized(i_library) {
            createDocumentListImpl();
        }
    }

    /**
     * The caller must hold the library's monitor. Returns the existing list, or a newly created
     * admin-private playlist named after the key. On failure the error is traced and null comes
     * back. The library is not saved here.
     */
    private pMediaLibrary.pMediaDocumentGroup createDocumentListImpl()
    {
        pMediaLibrary i_library = getMediaLibrary();
        pMediaLibrary.pMediaDocumentGroup i_group_deny = (pMediaLibrary.pMediaDocumentGroup)i_library.getMediaDocumentGroup("playlists.medias", m_key);
        if (i_group_deny == null) {
            try {
                i_group_deny = (pMediaLibrary.pMediaDocumentGroup)i_library.addNewPlaylist(m_key.getName(), m_key.getAdditionalName(), pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PRIVATE);
            }
            catch(Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create playlist: ", m_key.getName(), ex);
                }
            }
        }
        return i_group_deny;
    }

    public void createGroupList()
    {
        pMediaLibrary i_library = getMediaLibrary();
        synchronized(i_library) {
            createGroupListImpl();
        }
    }

    /**
     * The caller must hold the library's monitor. A new group list is marked private and owned by
     * "$admin", then the library is saved; any failure is traced and yields null.
     */
    private pMediaLibrary.pMediaDocumentGroupGroup createGroupListImpl()
    {
        pMediaLibrary i_library = getMediaLibrary();
        String i_key = getGroupKeyName();
        pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny = i_library.getMediaDocumentGroupGroup("group.playlists.medias", i_key);
        if (i_ggroup_deny == null) {
            try {
                i_ggroup_deny = i_library.addNewGroupPlaylist(i_key);
                i_ggroup_deny.setProperty("metadata.library.private", "true");
                i_ggroup_deny.setProperty("metadata.library.owner", "$admin");
                i_library.save();
            }
            catch(Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create playlist: ", i_key, ex);
                }
            }
        }
        return i_ggroup_deny;
    }

    /**
     * Creates the deny list if needed. Returns false only when the list could not be created;
     * otherwise the document is added and the library saved.
     */
    public boolean add(pMediaLibrary.pMediaDocument p_doc)
    {
        pMediaLibrary i_library = getMediaLibrary();
        synchronized(i_library) {
            pMediaLibrary.pMediaDocumentGroup i_group_deny = createDocumentListImpl();
            if (i_group_deny == null) {
                return false;
            }
            i_group_deny.addElement(p_doc);
            i_library.save();
            return true;
        }
    }

    /**
     * Queries the library directly, without the cache and without creating anything, so a missing
     * list just means the document is not listed.
     */
    public boolean contains(pMediaLibrary.pMediaDocument p_doc)
    {
        pMediaLibrary.pMediaDocumentGroup i_group_deny = (pMediaLibrary.pMediaDocumentGroup)getMediaLibrary().getMediaDocumentGroup("playlists.medias", m_key);
        if (i_group_deny == null) {
            return false;
        }
        return i_group_deny.contains(p_doc);
    }

    /**
     * A missing list counts as success because there is nothing to remove. Otherwise the result of
     * removeElement is returned, and the library is saved whether or not anything was removed.
     */
    public boolean remove(pMediaLibrary.pMediaDocument p_doc)
    {
        pMediaLibrary i_library = getMediaLibrary();
        synchronized(i_library) {
            pMediaLibrary.pMediaDocumentGroup i_group_deny = i_library.getMediaDocumentGroup("playlists.medias", m_key);
            if (i_group_deny == null) {
                return true;
            }
            boolean i_result = i_group_deny.removeElement(p_doc);
            i_library.save();
            return i_result;
        }
    }
    
    /**
     * Group counterpart of add for documents, working on the group list created by
     * createGroupListImpl.
     */
    public boolean add(pMediaLibrary.pMediaDocumentGroup p_group)
    {
        pMediaLibrary i_library = getMediaLibrary();
        synchronized(i_library) {
            pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny = createGroupListImpl();
            if (i_ggroup_deny == null) {
                return false;
            }
            i_ggroup_deny.addElement(p_group);
            i_library.save();
            return true;
        }
    }

    /**
     * Like contains for documents, but on the group list found by getGroupKeyName.
     */
    public boolean contains(pMediaLibrary.pMediaDocumentGroup p_group)
    {
        pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny = (pMediaLibrary.pMediaDocumentGroupGroup)getMediaLibrary().getMediaDocumentGroupGroup("group.playlists.medias", getGroupKeyName());
        if (i_ggroup_deny == null) {
            return false;
        }
        return i_ggroup_deny.contains(p_group);
    }

    public boolean remove(pMediaLibrary.pMediaDocumentGroup p_group)
    {
        pMediaLibrary i_library = getMediaLibrary();
        synchronized(i_library) {
            pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny = (pMediaLibrary.pMediaDocumentGroupGroup)i_library.getMediaDocumentGroupGroup("group.playlists.medias", getGroupKeyName());
            if (i_ggroup_deny == null) {
                return true;
            }
            boolean i_result = i_ggroup_deny.removeElement(p_group);
            i_library.save();
            return i_result;
        }
    }

    /**
     * Newest change time of the two lists, with a missing list counting as 0; for example a
     * document list at 1200 and no group list give 1200.
     */
    public long lastModified()
    {
        pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = getGroupList();
        pMediaLibrary.pMediaDocumentGroup i_group = getDocumentList();
        return Math.max(i_ggroup == null ? 0 : i_ggroup.lastModified(), i_group == null ? 0 : i_group.lastModified());
    }

    public void updated()
    {
        // no-op
    }

    /**
     * Used both to find and to create the group list, so it must give the same name on every call.
     */
    public abstract String getGroupKeyName();
}
