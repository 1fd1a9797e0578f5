/*
 * Holds the playlist groups and keeps them in step with the library lists named in
 * pPlaylists_Playlist.LISTIDS. The constructor registers one shared listener on each of those
 * lists, and clear must unregister it before the superclass clears. When a document group leaves a
 * list, each playlist that held it, or already had it recorded as deleted, drops it and records
 * its key as deleted. When the group is added back, each playlist that had it recorded takes it in
 * again.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pGroupPlaylists_Medias extends pMediaLibrary.pMediaDocumentGroupGroupList {

	public pGroupPlaylists_Medias(String p_type, pMediaLibrary.pMediaDocumentGroupList p_docs) {
		super(p_type, p_docs, pGroupPlaylists_Playlist.class, true);

		// The same listener instance is registered on every list, which lets clear remove it by
		// walking the same IDs.
		for (String i_listid : pPlaylists_Playlist.LISTIDS) {
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		}
	}

	public Comparator<Object> getListComparator() {
		return pMediaUtil.METADATA_TYPE.PLAYLIST_POSITION.getComparator(true);
	}

	public void clear() {
		for (String i_listid : pPlaylists_Playlist.LISTIDS) {
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		super.clear();
	}

	private pSimpleListListener m_listener_list = new pSimpleListListener() {
		public void cleared(pSimpleList p_list) {
		}

		public void added(pSimpleList p_list, Object p_value) {
			// A document coming back is restored into the playlists it was deleted from
			if (p_value instanceof pMediaLibrary.pMediaDocumentGroup) {
				pMediaLibrary.pMediaDocumentGroup i_doc = (pMediaLibrary.pMediaDocumentGroup)p_value;
				for (pMediaLibrary.pMediaDocumentGroupGroup i_group : getMedias().values()) {
					if (i_group instanceof pGroupPlaylists_Playlist) {
						// removeFileFromDeletedFiles both tests for the record and erases it, so a
						// playlist takes the group back only if it lost it earlier, and then only
						// once.
						if (((pGroupPlaylists_Playlist)i_group).removeFileFromDeletedFiles(i_doc)) {
							i_group.addElement(i_doc);
						}
					}
				}
			}
		}

		public void updated(pSimpleList p_list, Object p_value) {
		}

		public void removed(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaLibrary.pMediaDocumentGroup) {
				pMediaLibrary.pMediaDocumentGroup i_doc = (pMediaLibrary.pMediaDocumentGroup)p_value;
				for (pMediaLibrary.pMediaDocumentGroupGroup i_group : getMedias().values()) {
					if (i_group instanceof pGroupPlaylists_Playlist) {
						pGroupPlaylists_Playlist i_group_playlist = (pGroupPlaylists_Playlist)i_group;
						// Membership is read before removeElement changes it. Clearing the old
						// record and adding one afterwards leaves at most one fresh record per
						// removal, because Vector.add does not skip duplicates.
						boolean i_contains      = i_group_playlist.contains(i_doc);
						boolean i_indeleted_old = i_group_playlist.removeFileFromDeletedFiles(i_doc);
						i_group_playlist.removeElement(i_doc);
						if (i_contains || i_indeleted_old) {
							i_group_playlist.addFileIntoDeletedFiles(i_doc);
						}
					}
				}
			}
		}

		public void closed(pSimpleList p_list) {
		}
	};
}
