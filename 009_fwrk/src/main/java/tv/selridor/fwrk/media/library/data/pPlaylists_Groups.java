/*
 * Keeps the root group of the playlist group tree filled with the playlists found in the
 * "playlists.default" list. The constructor copies the playlists already in that list into the
 * root once. After that, a listener adds each playlist that is later added to the list. Only
 * additions are handled; updates, removals, clears and closes do nothing, so a playlist removed
 * from the default list stays in the root.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Groups extends pMediaLibrary.pMediaDocumentGroupGroupList_Groups {
    private pSimpleListListener m_listener_list_updates = new pSimpleListListener() {
        @Override
        public void updated(pSimpleList p_list, Object p_value) {
        }

        @Override
        public void removed(pSimpleList p_list, Object p_value) {
        }

        @Override
        public void closed(pSimpleList p_list) {
        }

        @Override
        public void cleared(pSimpleList p_list) {
        }

        @Override
        public void added(pSimpleList p_list, Object p_value) {
            // Objects that are not playlists are skipped, since the root only gathers playlists.
            if (!(p_value instanceof pPlaylists_Playlist)) {
                return;
            }

            pMediaLibrary.pMediaDocumentGroupGroup i_group_root = pPlaylists_Groups.this.getRootGroupGroup();
            if (i_group_root == null) {
                return;
            }
            // The contains check stops the root from holding the same playlist twice, for example
            // when an add event repeats one the constructor already copied.
            if (!i_group_root.contains((pMediaLibrary.pMediaDocumentGroup)p_value)) {
                i_group_root.addElement((pMediaLibrary.pMediaDocumentGroup)p_value);
            }
        }
    };

    public pPlaylists_Groups(pMediaLibrary p_library, pPlaylists_Medias i_glist) {
        super("playlists.groups", i_glist, pPlaylists_Group.class, true);
        pMediaLibrary.pMediaDocumentGroupGroup i_group_root = getRootGroupGroup();
        // With no root group, no initial copy happens. The listener is still registered, and it
        // looks for a root again on every add.
        if (i_group_root != null) {
            for (Object i_obj: p_library.getList("playlists.default").getObjectList()) {
                if (i_obj instanceof pPlaylists_Playlist) {
                    if (!i_group_root.contains((pMediaLibrary.pMediaDocumentGroup)i_obj)) {
                        i_group_root.addElement((pMediaLibrary.pMediaDocumentGroup)i_obj);
                    }
                }
            }
        }
        getMediaLibrary().getList("playlists.default").addSimpleListListener(m_listener_list_updates);
    }

    public Comparator<Object> getListComparator() {
        return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
    }
}
