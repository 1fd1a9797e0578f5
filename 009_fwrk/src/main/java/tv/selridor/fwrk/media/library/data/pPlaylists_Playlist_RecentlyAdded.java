/*
 * Holds documents added to any of the six media lists in LISTIDS2 within the last 15 days. The
 * constructor optionally loads stored contents and prunes entries that have aged out with
 * removeObsolete. Only then does it start listening, so pruning sees the loaded data. After that,
 * every document added to a watched list enters the playlist and every removed one leaves it.
 * clear and dispose both detach the listener and drop its reference before handing over to the
 * base class.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;
import java.util.Date;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist_RecentlyAdded extends pPlaylists_Playlist
{

	/***************************************************************************/  

	public pPlaylists_Playlist_RecentlyAdded(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id, boolean p_load)
	{
		super(p_list,p_docs,p_key,p_id,false);
		
		setOverflowPolicy(1);
		
		// Loading comes before removeObsolete so saved entries are pruned too.
		if (p_load) load();
		
		removeObsolete();
		
		for (String i_listid : getListIDs())
		{
			// Uses getListIDs, so overriding it changes which lists are watched. clear and dispose
			// loop over the same call.
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		}
	}

	/***************************************************************************/  

	public static final String[] LISTIDS2_MUSIC_MEDIAS = new String[]
	{
			"music.medias",
	};

	public static final String[] LISTIDS2 = new String[]
	{
			"music.medias",
			"movies.medias",
			"tvshows.medias",
			"podcasts.medias",
			"books.medias",
			"pictures.medias",
	};

	/***************************************************************************/  

	@Override
	public String getType()
	{
		return "Default Playlist";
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
				// New documents are added with no date check. Age is checked in removeObsolete,
				// which the constructor calls.
				addElement((pMediaLibrary.pMediaDocument)p_value);
			}
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value)
		{
			if (p_value instanceof pMediaLibrary.pMediaDocument)
			{
				removeElement((pMediaLibrary.pMediaDocument)p_value);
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
		for (String i_listid : getListIDs())
		{
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		
		m_listener_list = null;
		
		super.clear();
	}

	/***************************************************************************/  

	@Override
	public void dispose()
	{
		for (String i_listid : getListIDs())
		{
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		
		m_listener_list = null;
		
		super.dispose();
	}

	/***************************************************************************/  

	@Override
	public boolean userCanRename() { return false; }

	@Override
	public boolean userCanRemove() { return false; }
	
	/***************************************************************************/  

	@Override
	public String[] getListIDs()
	{
		return LISTIDS2;
	}
	
	/***************************************************************************/  

	// drops documents added 15 days ago or earlier
	protected void removeObsolete()
	{
		long i_now = System.currentTimeMillis();
		
		for (Object i_doc : getObjectList())
		{
			if (i_doc instanceof pMediaLibrary.pMediaDocument)
			{
				Object i_date = pObjectProviders.getDefaultInstance("metadata.added").toObject(i_doc);
				
				// Documents with no Date under "metadata.added" are kept.
				if (i_date instanceof Date)
				{
					// Example: a document added 20 days ago is 1,728,000,000 ms old, at least the
					// 1,296,000,000 ms limit, so it is removed. One added 10 days ago (864,000,000
					// ms) stays, and a date in the future fails the first test and is kept.
					if (((Date)i_date).getTime() < i_now && (i_now - ((Date)i_date).getTime()) >= (1000 * 60 * 60 * 24 * 15L))
					{
						removeElement((pMediaLibrary.pMediaDocument)i_doc);
					}
				}
			}
		}
	}
	
	/***************************************************************************/  

	@Override
	public long getAdded() { return 0; }
		
	/***************************************************************************/

}
