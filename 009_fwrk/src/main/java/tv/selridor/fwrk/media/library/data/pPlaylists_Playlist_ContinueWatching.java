/*
 * Keeps a playlist of partly watched movie and TV documents for the library owner. The constructor
 * subscribes to the two lists in LISTIDS_THIS in two ways. A list listener follows documents that
 * leave the library and come back. Property listeners react to play starts and play-position
 * updates. Each play event for the owner either puts the document back in or, once it is nearly
 * finished, drops it, and then saves through m_parent. clear must undo both kinds of registration
 * before the base class clears.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist_ContinueWatching extends pPlaylists_Playlist
{

	/***************************************************************************/  

	public pPlaylists_Playlist_ContinueWatching(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		
		setOverflowPolicy(1);
		
		for (String i_listid : LISTIDS_THIS)
		{
			// One list listener is shared by both lists, and clear removes it by the same IDs, so
			// LISTIDS_THIS must be the same at construction and at clear.
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		
			pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);
			// Only document lists report play changes. Each one gets a listener for the start of
			// play and the play position.
			if (i_list instanceof pMediaLibrary.pMediaDocumentList)
			{
				pMediaDocumentList_ChangeListener i_listener = new pMediaDocumentList_ChangeListener((pMediaLibrary.pMediaDocumentList)i_list);
				((pMediaLibrary.pMediaDocumentList)i_list).addPropertyChangeListener("metadata.played",i_listener);
				((pMediaLibrary.pMediaDocumentList)i_list).addPropertyChangeListener("metadata.played.until",i_listener);
				// Kept so clear can detach each listener from the exact list it was registered on.
				m_listeners.add(i_listener);
			}
		}
	}

	/***************************************************************************/  

	private final List<pMediaDocumentList_ChangeListener> m_listeners = new ArrayList<pMediaDocumentList_ChangeListener>();

	/**
	 * Only these two lists feed the playlist, and both the constructor and clear loop over this
	 * array.
	 */
	public static final String[] LISTIDS_THIS = new String[]
	{
			"movies.medias",
			"tvshows.medias",
	};

	/***************************************************************************/  

	@Override
	public String getType()
	{
		return "Default Playlist";
	}

	/***************************************************************************/  

	private class pMediaDocumentList_ChangeListener implements PropertyChangeListener
	{
		/**
		 * The list the events come from. The event's old value is looked up here as a document
		 * key, and clear reads this field to unregister.
		 */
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
			else if (p_event.getOldValue() == null)
			{
				// An event without an old value cannot be matched to a document, so it is logged
				// and ignored.
				if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Missing event old value: ",p_event.getPropertyName(),": ",p_event.getNewValue().toString());
				return;
			}
			
			// The old value is the key of the changed document. An unknown key gives null and the
			// event is ignored.
			pMediaLibrary.pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());
			
			if (i_doc != null)
			{
				// The owner comes from the library metadata, and the user running the JVM is used
				// when none is set.
				String i_owner = pString.valueOf(getValue("metadata.library.owner"),null);
				if (i_owner == null)
				{
					i_owner = System.getProperty("user.name");
				}
				
				// The new value is parsed into play data per user, and only the owner's entry
				// matters below.
				pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(),null),null);
				
				for (String i_username : i_played.getUsernames())
				{
					if (i_username.equals(i_owner))
					{
						if (p_event.getPropertyName().equals("metadata.played.until"))
						{
							// A play-position update compares the owner's position with the
							// document's length, both in milliseconds.
							long i_durr = pMediaUtil.getDurationMS(i_doc);
							
							if (i_durr >= 0)
							{
								long i_time = i_played.get(i_owner);
								// A zero position, a zero length or a negative length leaves the
								// playlist unchanged.
								if (i_time > 0 && i_durr > 0)
								{
									// keep the document only while less than 95% of it has been watched
									if (i_time < i_durr && i_time < (i_durr / 100) * 95)
									{
										// Example: a 3,600,000 ms document gives a limit of 36,000
										// * 95 = 3,420,000. At 3,000,000 the document is taken out
										// and added again, and at 3,500,000 the else branch drops
										// it. The division runs first, so the limit rounds down,
										// e.g. 150 ms gives 95.
										removeElement(m_list.getType(),i_doc.getID());
										addElement(i_doc);
										m_parent.save();
									}
									else
									{
										// The owner has watched to the end or past the 95% mark,
										// so the document leaves the playlist.
										removeElement(m_list.getType(),i_doc.getID());
										m_parent.save();
									}
								}
							}
						}
						else
						{
							// A play start for the owner puts the document back in the playlist
							// with no duration check.
							removeElement(m_list.getType(),i_doc.getID());
							addElement(i_doc);
							m_parent.save();
						}
						
						// Stops at the owner's entry, so other users' entries never change the
						// playlist.
						return;
					}
				}
			}
		}
	}
	
	/***************************************************************************/  

	private pSimpleListListener m_listener_list = new pSimpleListListener ()
	{
		public void cleared(pSimpleList p_list) {}

		@Override
		public void added(pSimpleList p_list, Object p_value)
		{
			if (p_value instanceof pMediaLibrary.pMediaDocument)
			{
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
				
				// A document returning to the library is restored here only if it was recorded as
				// deleted while it was in this playlist.
				if (removeFileFromDeletedFiles(i_doc))
				{
					addElement(i_doc);
				}
			}
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value)
		{
			if (p_value instanceof pMediaLibrary.pMediaDocument)
			{
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
				
				// Membership is read before removal, because afterwards it could not be told. Only
				// documents that were in the playlist are recorded as deleted.
				boolean i_contains = contains(i_doc);
				removeElement(i_doc);
				if (i_contains)
				{
					addFileIntoDeletedFiles(i_doc);
				}
			}
		}

		public void updated(pSimpleList p_list, Object p_value) {}

		public void closed(pSimpleList p_list) {}
	};

	/***************************************************************************/  

	@Override
	public Comparator<Object> getListComparator()
	{
		// The same comparator is used by the other three playlists here.
		return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_DESCENDING;
	}

	/***************************************************************************/  

	@Override
	public void clear()
	{
		// Unregister from the same lists and listeners used in the constructor, or the playlist keeps
		// receiving library and play changes after clearing.
		for (String i_listid : LISTIDS_THIS)
		{
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		for (pMediaDocumentList_ChangeListener i_listener : m_listeners)
		{
			i_listener.m_list.removePropertyChangeListener("metadata.played",i_listener);
			i_listener.m_list.removePropertyChangeListener("metadata.played.until",i_listener);
		}
		m_listeners.clear();
		
		super.clear();
	}

	/***************************************************************************/  

	@Override
	public boolean userCanRename() { return false; }

	@Override
	public boolean userCanRemove() { return false; }

	@Override
	public long getAdded() { return 0; }
		
	/***************************************************************************/

}
