/*
 * Tracks documents the library owner has played within the last 15 days. The constructor first
 * prunes the inherited contents, dropping documents with no play date for the owner or one 15 or
 * more days old. It then subscribes to each list in LISTIDS. Each "metadata.played" event for the
 * owner moves the document into the playlist and saves through m_parent. The list listener records
 * documents that leave the library and restores them when they return. clear detaches both kinds
 * of listener before the base class clears.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist_RecentlyPlayed extends pPlaylists_Playlist
{

	/***************************************************************************/  

	public pPlaylists_Playlist_RecentlyPlayed(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		
		setOverflowPolicy(1);
		
		// drop documents never played or played 15 days ago or earlier
		long i_now = System.currentTimeMillis();
		for (Object i_doc : getObjectList())
		{
			if (i_doc instanceof pMediaLibrary.pMediaDocument)
			{
				// The owner value is passed to getPlayed as it is, including null when the library
				// has none.
				String i_owner = pString.valueOf(getValue("metadata.library.owner"),null);
				
				Date i_date = ((pMediaLibrary.pMediaDocument)i_doc).getPlayed(i_owner);
				if (i_date == null){
					// A document the owner never played is removed.
					removeElement((pMediaLibrary.pMediaDocument)i_doc);
				} else {
					// Example: a play 16 days ago is 1,382,400,000 ms old, above the 1,296,000,000
					// ms limit, so it is removed. A play date in the future is kept.
					if (i_date.getTime() < i_now && (i_now - i_date.getTime()) >= (1000 * 60 * 60 * 24 * 15L)) 
					{
						removeElement((pMediaLibrary.pMediaDocument)i_doc);
					}
				}
			}
		}
		
		for (String i_listid : LISTIDS)
		{
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
			
			pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);
			// Only "metadata.played" is watched, so play-position updates do not touch this
			// playlist.
			if (i_list instanceof pMediaLibrary.pMediaDocumentList)
			{
				pMediaDocumentList_ChangeListener i_listener = new pMediaDocumentList_ChangeListener((pMediaLibrary.pMediaDocumentList)i_list);
				// Kept so clear can detach it from the list it was registered on.
				m_listeners_played.add(i_listener);
				((pMediaLibrary.pMediaDocumentList)i_list).addPropertyChangeListener("metadata.played",i_listener);
			}
		}
	}

	/***************************************************************************/  

	@Override
	public String getType()
	{
		return "Default Playlist";
	}

	/***************************************************************************/  

	private class pMediaDocumentList_ChangeListener implements PropertyChangeListener
	{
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
				if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Missing event old value: ",p_event.getPropertyName(),": ",p_event.getNewValue().toString());
				return;
			}
			
			// The old value is the document's key in its list. No match means the event is
			// ignored.
			pMediaLibrary.pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());
			
			if (i_doc != null)
			{
				String i_owner = pString.valueOf(getValue("metadata.library.owner"),null);
				if (i_owner == null)
				{
					// Used when the library has no owner value.
					i_owner = System.getProperty("user.name");
				}
				
				pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(),null),null);
				
				for (String i_username : i_played.getUsernames())
				{
					if (i_username.equals(i_owner))
					{
						// Every play by the owner puts the document back in, and the 15-day prune
						// from the constructor is not applied here.
						removeElement(m_list.getType(),i_doc.getID());
						addElement(i_doc);
						m_parent.save();
						// Stops at the owner's entry, so other users' plays never change the
						// playlist.
						return;
					}
				}
			}
		}
	}
	
	/***************************************************************************/  

	private final List<pMediaDocumentList_ChangeListener> m_listeners_played = new ArrayList<pMediaDocumentList_ChangeListener>();

	private pSimpleListListener m_listener_list = new pSimpleListListener ()
	{
		public void cleared(pSimpleList p_list) {}

		@Override
		public void added(pSimpleList p_list, Object p_value)
		{
			if (p_value instanceof pMediaLibrary.pMediaDocument)
			{
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
				
				// Only documents recorded as deleted while in this playlist come back when they
				// reappear in the library.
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
				
				// Read before removing, so only documents that were actually in the playlist are
				// recorded as deleted.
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
		return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_DESCENDING;
	}

	/***************************************************************************/  

	@Override
	public void clear()
	{
		for (String i_listid : LISTIDS)
		{
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		
		for (pMediaDocumentList_ChangeListener i_listener : m_listeners_played)
		{
			// Only this property was registered, so it is the only one removed.
			i_listener.m_list.removePropertyChangeListener("metadata.played",i_listener);
		}
		m_listeners_played.clear();
		
		super.clear();
	}

	/***************************************************************************/  

	@Override
	public boolean userCanRemove() { return false; }

	@Override
	public boolean userCanRename() { return false; }

	/***************************************************************************/  

	@Override
	public long getAdded() { return 0; }
		
	/***************************************************************************/

}
