/*
 * Holds the library's playlists and keeps their contents in step with the media lists named in
 * pPlaylists_Playlist.LISTIDS. When a document leaves one of those lists, every playlist drops it.
 * A playlist that held the document, or had already marked its file deleted, records the file as
 * deleted. When a document is added to one of those lists, each playlist that had its file marked
 * deleted clears the mark and adds the document back. The listener is attached in the constructor
 * and detached in clear before the base clear runs.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Medias extends pMediaLibrary.pMediaDocumentGroupList {
    private pSimpleListListener m_listener_list = new pSimpleListListener() {
        public void cleared(pSimpleList p_list) {}
        public void removed(pSimpleList p_list, Object p_value) {
            if (p_value instanceof pMediaLibrary.pMediaDocument) {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
                for (pMediaLibrary.pMediaDocumentGroup i_group: pPlaylists_Medias.this.getMedias().values()) {
                    if (!(i_group instanceof pPlaylists_Playlist)) {
                        continue;
                    }
                    // Both checks are taken before removeElement, because
                    // pPlaylists_Playlist.removeElement also clears the deleted mark. Read
                    // afterwards, they would no longer show which playlists must remember the
                    // file.
                    boolean i_contains = ((pPlaylists_Playlist)i_group).contains(i_doc);
                    boolean i_indeleted = ((pPlaylists_Playlist)i_group).removeFileFromDeletedFiles(i_doc);
                    ((pPlaylists_Playlist)i_group).removeElement(i_doc);
                    if (i_contains || i_indeleted) {
                        ((pPlaylists_Playlist)i_group).addFileIntoDeletedFiles(i_doc);
                    }
                }
            }
        }
        public void added(pSimpleList p_list, Object p_value) {
            if (p_value instanceof pMediaLibrary.pMediaDocument) {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
                for (pMediaLibrary.pMediaDocumentGroup i_group: pPlaylists_Medias.this.getMedias().values()) {
                    if (!(i_group instanceof pPlaylists_Playlist)) {
                        continue;
                    }
                    // The document comes back through the playlist's own addElement. It is cloned,
                    // numbered after the current last entry and subject to maxsize, so its old
                    // position is not restored.
                    if (((pPlaylists_Playlist)i_group).removeFileFromDeletedFiles(i_doc)) {
                        i_group.addElement(i_doc);
                    }
                }
            }
        }
        public void updated(pSimpleList p_list, Object p_value) {
            
        }
        public void closed(pSimpleList p_list) {}
    };

    public pPlaylists_Medias(String p_type, pMediaLibrary.pMediaDocumentList p_parent) {
        super(p_type, p_parent, pPlaylists_Playlist.class, true);
        for (String i_listid: pPlaylists_Playlist.LISTIDS) {
            getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
        }
    }

    public Comparator<Object> getListComparator() {
        return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_ASCENDING;
    }

    /**
     * The listeners are detached before the base clear, so removals from the media lists no longer
     * reach the playlists being cleared.
     */
    public void clear() {
        for (String i_listid: pPlaylists_Playlist.LISTIDS) {
            getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
        }
        super.clear();
    }
}
