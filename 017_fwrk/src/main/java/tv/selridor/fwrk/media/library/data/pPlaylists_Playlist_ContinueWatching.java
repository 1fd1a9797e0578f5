/*
 * Keeps a playlist of the movie and TV show documents that the library owner has started but not
 * finished. Property listeners on both media lists react to "metadata.played" and
 * "metadata.played.until" changes. They put a document back into the playlist, or drop it once it
 * has played past 95% of its duration, and save the parent after each change. A list listener
 * drops documents that are removed from those lists and records the ones the playlist held. It
 * adds a document back only when removeFileFromDeletedFiles accepts it. clear() detaches every
 * listener the constructor attached.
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
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * Playlist: Continue Watching 
 *  
 **/
public class pPlaylists_Playlist_ContinueWatching extends pPlaylists_Playlist {

	/**
	 * Media lists watched for list changes; property listeners go only on those whose object list
	 * is a pMediaDocumentList.
	 */
	static public final String[] LISTIDS_THIS = new String[] {
		"movies.medias",
		"tvshows.medias"
	};

	/**
	 * Each instance is bound to one media list; clear() later reads m_list to detach the instance
	 * from that same list.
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
			// The old value carries the document ID used for the lookup below, so an event without
			// it cannot be matched and is only logged.
			if (p_event.getOldValue() == null) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());
				}
				return;
			}
	
			pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());
			if (i_doc != null) {
				// Falls back to the user.name system property when the playlist has no owner
				// value; only play records for that name change the playlist.
				String i_owner = pString.valueOf(getValue("metadata.library.owner"), null);
				if (i_owner == null) {
					i_owner = System.getProperty("user.name");
				}
				pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);
				// The loop stops at the first username that matches the owner, so one event
				// changes the playlist and saves at most once.
				for (String i_username : i_played.getUsernames()) {
					if (i_username.equals(i_owner)) {

						if (p_event.getPropertyName().equals("metadata.played.until")) {
							long i_durr = pMediaUtil.getDurationMS(i_doc);
							if (i_durr >= 0L) {
								long i_time = i_played.get(i_owner);
								if (i_time > 0L && i_durr > 0L) {
									// A position counts as unfinished while it is under 95% of the
									// duration, with integer division. For 3,600,000 ms the limit
									// is 36,000 * 95 = 3,420,000 ms, so a position of 1,000,000
									// moves the document in again and 3,500,000 removes it. A zero
									// position or zero duration leaves the playlist unchanged.
									if (i_time < i_durr && i_time < ((i_durr / 100L) * 95L)) {
										removeElement(m_list.getType(), i_doc.getID());
										addElement(i_doc);
										m_parent.save();
									} else {
										removeElement(m_list.getType(), i_doc.getID());
										m_parent.save();
									}
								}
							}

						} else {
							// The other watched property, "metadata.played", puts the document in
							// again without any duration check.
							removeElement(m_list.getType(), i_doc.getID());
							addElement(i_doc);
							m_parent.save();
						}
						break;
					}
				}
				return;
			}
		}
	}

	private final List<pMediaDocumentList_ChangeListener> m_listeners_property = new ArrayList<pMediaDocumentList_ChangeListener>();

	private final pSimpleListListener m_listener_list = new pSimpleListListener() {
		
		public void added(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaDocument) {
				pMediaDocument i_doc = (pMediaDocument) p_value;
				// Only documents that removeFileFromDeletedFiles reports true for are added back;
				// removed() below records the ones the playlist held through
				// addFileIntoDeletedFiles.
				if (removeFileFromDeletedFiles(i_doc)) {
					addElement(i_doc);
				}
			}
		}
		public void cleared(pSimpleList p_list) {
		}
		public void removed(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaDocument) {
				pMediaDocument i_doc = (pMediaDocument) p_value;
				// Membership is read before removeElement runs, since that call takes the document
				// out and would hide whether it had been in the playlist.
				boolean i_contains = contains(i_doc);
				removeElement(i_doc);
				if (i_contains) {
					addFileIntoDeletedFiles(i_doc);
				}
			}
		}
		public void updated(pSimpleList p_list, Object p_value) {
		}
		public void closed(pSimpleList p_list) {
		}
	};

	public pPlaylists_Playlist_ContinueWatching(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);

		setOverflowPolicy(1);

		for (String i_listid : LISTIDS_THIS) {
			// One list listener object serves every list, while a property listener is created per
			// list so that clear() can tell which list to detach it from.
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
			pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);
			if (i_list instanceof pMediaDocumentList) {
				pMediaDocumentList_ChangeListener i_listener = new pMediaDocumentList_ChangeListener(((pMediaDocumentList) i_list));
				((pMediaDocumentList) i_list).addPropertyChangeListener("metadata.played", i_listener);
				((pMediaDocumentList) i_list).addPropertyChangeListener("metadata.played.until", i_listener);
				m_listeners_property.add(i_listener);
			}
		}
	}

	@Override
	public String getType() {
		return "Default Playlist";
	}

	@Override
	public void clear() {
		// Both the list listeners and the property listeners from the constructor are detached
		// here.
		for (String i_listid : LISTIDS_THIS) {
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		for (pMediaDocumentList_ChangeListener i_listener : m_listeners_property) {
			i_listener.m_list.removePropertyChangeListener("metadata.played", i_listener);
			i_listener.m_list.removePropertyChangeListener("metadata.played.until", i_listener);
		}
		m_listeners_property.clear();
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
