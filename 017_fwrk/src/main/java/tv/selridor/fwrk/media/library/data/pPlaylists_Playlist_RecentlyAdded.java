/*
 * Holds documents added to any media list and drops those whose "metadata.added" date is 15 days
 * old or more. The constructor optionally loads saved contents and prunes them with
 * removeObsolete. It then attaches one list listener to each list from getListIDs, which mirrors
 * additions and removals. Within this file, pruning happens only in the constructor.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;
import java.util.Date;

import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentList;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * Playlist: Recently Added 
 *  
 **/
public class pPlaylists_Playlist_RecentlyAdded extends pPlaylists_Playlist {

	static public final String[] LISTIDS2 = new String[] {
		"music.medias",
		"movies.medias",
		"tvshows.medias",
		"podcasts.medias",
		"books.medias",
		"pictures.medias",
	};
	static public final String[] LISTIDS2_MUSIC_MEDIAS = new String[] {
		"music.medias",
	};

	private pSimpleListListener m_listener_list = new pSimpleListListener() {
		
		public void added(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaDocument) {
				// The contains check avoids a duplicate when a document that load() already
				// restored is reported as added again.
				if (!contains((pMediaDocument) p_value)) {
					addElement((pMediaDocument) p_value);
				}
			}
		}
		public void cleared(pSimpleList p_list) {
		}
		public void removed(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaDocument) {
				removeElement((pMediaDocument) p_value);
			}
		}
		public void updated(pSimpleList p_list, Object p_value) {
		}
		public void closed(pSimpleList p_list) {
		}
	};

	public pPlaylists_Playlist_RecentlyAdded(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key, String p_id, boolean p_load) {
		super(p_list, p_docs, p_key, p_id, false);

		setOverflowPolicy(1);

		if (p_load) {
			load();
		}

		// Pruning runs before the listener is attached, so here it only checks the loaded entries.
		removeObsolete();

		// Uses getListIDs rather than LISTIDS2, so an override of getListIDs changes which lists
		// are watched and later detached.
		for (String i_listid : getListIDs()) {
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		}
	}

	@Override
	public String getType() {
		return "Default Playlist";
	}

	@Override
	public void dispose() {
		for (String i_listid : getListIDs()) {
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		m_listener_list = null;

		super.dispose();
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaDocument.COMPARATOR_POSISION_DESCENDING;
	}

	protected void removeObsolete() {
		// The limit is 15 * 24 * 3600 * 1000 = 1,296,000,000 ms; a document added 20 days ago is
		// 1,728,000,000 ms old and is removed, while one dated at or after now is kept.
		long i_now = System.currentTimeMillis();
		for (Object i_doc : getObjectList()) {
			if (i_doc instanceof pMediaDocument) {
				// Dates come from the "metadata.added" object provider; documents without a Date
				// value are never pruned.
				Object i_date = pObjectProviders.getDefaultInstance("metadata.added").toObject(i_doc);
				if (i_date instanceof Date) {
					// drop entries added 15 days ago or more
					if (((Date) i_date).getTime() < i_now && (i_now - ((Date) i_date).getTime()) >= (15 * 24 * 3600 * 1000L)) {
						removeElement((pMediaDocument) i_doc);
					}
				}
			}
		}
	}

	@Override
	public void clear() {
		for (String i_listid : getListIDs()) {
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		m_listener_list = null;

		super.clear();
	}

	@Override
	public String[] getListIDs() {
		return LISTIDS2;
	}

	@Override
	public long getAdded() {
		return 0L;
	}

	@Override
	public boolean userCanRename() {
		return false;
	}

	@Override
	public boolean userCanRemove() {
		return false;
	}
}
