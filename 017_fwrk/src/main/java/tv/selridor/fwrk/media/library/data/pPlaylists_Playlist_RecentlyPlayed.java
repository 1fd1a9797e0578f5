/*
 * Lists the documents the library owner played within the last 15 days. The constructor prunes
 * loaded entries that have no recorded play time or an older one. It then attaches a
 * "metadata.played" property listener to each list in LISTIDS that is a pMediaDocumentList. Each
 * listener puts a document into the playlist again when the new play record names the owner, then
 * saves the parent. clear() detaches these listeners.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_ObjectList;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Playlist: Recently Played 
 *  
 **/
public class pPlaylists_Playlist_RecentlyPlayed extends pPlaylists_Playlist {

	/**
	 * Bound to one media list, whose m_list clear() reads to detach this listener again.
	 */
	private class pMediaDocumentList_ChangeListener implements PropertyChangeListener {
		
		private final pMediaDocumentList m_list;
	
		public pMediaDocumentList_ChangeListener(pMediaDocumentList p_list) {
			m_list = p_list;
		}
	
		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event == null) {
				return;
			}
			// The old value carries the document ID used for the lookup, so an event without it is
			// logged and ignored.
			if (p_event.getOldValue() == null) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());
				}
				return;
			}
	
			pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());
			if (i_doc != null) {
				// Uses the user.name system property when the playlist has no owner value; only a
				// play record for that name changes the playlist.
				String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
				if (i_owner == null) {
					i_owner = System.getProperty("user.name");
				}
				pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);
				for (String i_username : i_played.getUsernames()) {
					if (i_username.equals(i_owner)) {
						// Removing by list type and ID before adding means a replay does not leave
						// the document in twice; contains still guards the add.
						removeElement(m_list.getType(), i_doc.getID());
						if (! contains(i_doc)) {
							addElement(i_doc);
						}
						m_parent.save();
						break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Tracks the listeners attached in the constructor so that clear() can detach each one from
	 * its own list.
	 */
	private final List<pMediaDocumentList_ChangeListener> m_listeners_played = new ArrayList<pMediaDocumentList_ChangeListener>();

	public pPlaylists_Playlist_RecentlyPlayed(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);

		setOverflowPolicy(1);

		long i_now = System.currentTimeMillis();
		for (Object i_doc : getObjectList()) {
			if (i_doc instanceof pMediaDocument) {
				// Here the owner value is passed as is, without the user.name fallback that the
				// listener applies.
				String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
				long i_date = ((pMediaDocument) i_doc).getPlayLastTime(i_owner);
				// A play time of zero or less counts as never played and is removed. Otherwise, an
				// entry played 16 days ago is 1,382,400,000 ms old, at least 1,296,000,000, and is
				// removed. A time at or after now is kept.
				if (i_date <= 0L) {
					removeElement((pMediaDocument) i_doc);
				} else if (i_date < i_now && (i_now - i_date) >= (15 * 24 * 3600 * 1000L)) {
					removeElement((pMediaDocument) i_doc);
				}
			}
		}

		// Only "metadata.played" changes are followed, not "metadata.played.until". clear()
		// detaches these listeners.
		for (String i_listid : LISTIDS) {
			pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);
			if (i_list instanceof pMediaDocumentList) {
				pMediaDocumentList_ChangeListener i_listener = new pMediaDocumentList_ChangeListener(((pMediaDocumentList) i_list));
				((pMediaDocumentList) i_list).addPropertyChangeListener("metadata.played", i_listener);
				m_listeners_played.add(i_listener);
			}
		}
	}

	@Override
	public String getType() {
		return "Default Playlist";
	}

	@Override
	public void clear() {
		for (pMediaDocumentList_ChangeListener i_listener : m_listeners_played) {
			i_listener.m_list.removePropertyChangeListener("metadata.played", i_listener);
		}
		m_listeners_played.clear();
		super.clear();
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaDocument.COMPARATOR_POSISION_DESCENDING;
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
