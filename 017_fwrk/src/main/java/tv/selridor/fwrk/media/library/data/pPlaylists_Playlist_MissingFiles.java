/*
 * Gathers documents from every media list whose getResolvedFile returns null. The first full scan
 * is deferred until getDelayedObjectList is called. The list listener attached in the constructor
 * adds each newly added unresolved document and drops any removed document. refresh() detaches and
 * reattaches the listener and rescans, while clear() only detaches it.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.string.pStringProviders.pStringProvider;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * Playlist: Missing Files 
 *  
 **/
public class pPlaylists_Playlist_MissingFiles extends pPlaylists_Playlist {

	static public final String[] LISTIDS2 = new String[] {
		"music.medias",
		"movies.medias",
		"tvshows.medias",
		"podcasts.medias",
		"books.medias",
		"pictures.medias",
	};

	static {
		// Registers, for this class, a string provider under "metadata.tv.content.rating" that
		// renders the playlist as an empty string.
		pStringProviders.getDefaultInstance("metadata.tv.content.rating", false).addStringProvider(pPlaylists_Playlist_MissingFiles.class, new pStringProvider<pPlaylists_Playlist_MissingFiles>() {
			@Override
			public String toString(pMainStringProvider<Object> p_parent, pPlaylists_Playlist_MissingFiles p_object) {
				return "";
			}
		});
	}

	public pPlaylists_Playlist_MissingFiles(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id, false);

		for (String i_listid : LISTIDS2) {
			// m_listener_list is declared below, but instance field initializers run right after
			// super() returns, so it is already set here.
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		}
	}

	@Override
	public String getType() {
		return "Default Playlist";
	}

	@Override
	public void clear() {
		for (String i_listid : LISTIDS2) {
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		super.clear();
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaDocument.COMPARATOR_POSISION_DESCENDING;
	}

	@Override
	public String[] getListIDs() {
		return LISTIDS2;
	}

	@Override
	public long getAdded() {
		return -1L;
	}

	@Override
	public boolean userCanRename() {
		return false;
	}

	@Override
	public boolean userCanRemove() {
		return false;
	}

	private final pSimpleListListener m_listener_list = new pSimpleListListener() {
		
		public void added(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaDocument) {
				// The file is checked only when a document is added; updated() does nothing, so a
				// document whose resolution later changes is only re-evaluated by refresh().
				File i_file = ((pMediaDocument) p_value).getResolvedFile();
				if (i_file == null) {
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

	/**
	 * Set once the scan has run, so later calls return the current contents without scanning all
	 * lists again.
	 */
	private boolean m_initialized = false;

	public Object[] getDelayedObjectList() {
		if (! m_initialized) {
			for (String i_listid : LISTIDS2) {
				for (Object i_doc : getMediaLibrary().getList(i_listid).getObjectList()) {
					if (i_doc instanceof pMediaDocument) {
						File i_file = ((pMediaDocument) i_doc).getResolvedFile();
						if (i_file == null) {
							addElement((pMediaDocument) i_doc);
						}
					}
				}
			}
			m_initialized = true;
		}
		return super.getObjectList();
	}

	@Override
	public boolean removeFileFromDeletedFiles(pMediaDocument p_doc) {
		// Always answers false, so any caller that re-adds a document only on a true result never
		// does so for this playlist.
		return false;
	}

	public void refresh() {
		if (m_initialized) {
			// clear() detaches the list listener, so it is attached again right away. The flag is
			// then reset so that getDelayedObjectList rescans every list. If no scan has run yet,
			// the listener is still attached and only the scan happens.
			clear();
			for (String i_listid : LISTIDS2) {
				getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
			}
		}
		m_initialized = false;
		getDelayedObjectList();
	}
}
