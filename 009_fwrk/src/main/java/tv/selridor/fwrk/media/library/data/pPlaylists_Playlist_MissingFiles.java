/*
 * Collects library documents whose file cannot be resolved, across the six media lists in
 * LISTIDS2. Contents are filled lazily. The first getDelayedObjectList call scans every list and
 * sets m_initialized, while the list listener adds arriving documents that have no resolved file
 * and removes any document that leaves. refresh clears, registers the listener again and rescans,
 * so the order clear, register, reset flag, scan matters.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist_MissingFiles extends pPlaylists_Playlist
{
	/***************************************************************************/  

	public pPlaylists_Playlist_MissingFiles(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
	{
		super(p_list,p_docs,p_key,p_id,false);
		
		for (String i_listid : LISTIDS2)
		{
			// The listener is registered at construction, but existing documents are only scanned
			// on the first getDelayedObjectList call.
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		}
	}

	/***************************************************************************/  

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
				// A null resolved file marks the document as missing, and documents whose file
				// resolves are ignored. updated does nothing here, so later changes to an existing
				// document's file are picked up by refresh.
				File i_file = ((pMediaLibrary.pMediaDocument)p_value).getResolvedFile();
				
				if (i_file == null)
				{
					addElement((pMediaLibrary.pMediaDocument)p_value);
				}
			}
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value)
		{
			if (p_value instanceof pMediaLibrary.pMediaDocument)
			{
				// Removal is unconditional, whether or not the document was listed as missing.
				removeElement((pMediaLibrary.pMediaDocument)p_value);
			}
		}

		public void updated(pSimpleList p_list, Object p_value) {}

		public void closed(pSimpleList p_list) {}
	};

	/***************************************************************************/  

	static
	{
		// Runs once when the class loads, so every instance is rendered as an empty string by the
		// "metadata.tv.content.rating" provider.
		pStringProviders.getDefaultInstance("metadata.tv.content.rating",false).addStringProvider(pPlaylists_Playlist_MissingFiles.class,new pStringProviders.pStringProvider<pPlaylists_Playlist_MissingFiles>()
		{
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pPlaylists_Playlist_MissingFiles p_object)
			{
				return "";
			}
		});
	}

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
		for (String i_listid : LISTIDS2)
		{
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		
		super.clear();
	}

	/***************************************************************************/  

	@Override
	public boolean userCanRemove() { return false; }

	@Override
	public boolean userCanRename() { return false; }

	/***************************************************************************/  

	@Override
	public String[] getListIDs()
	{
		// The same array that the constructor, clear, refresh and the scan loop over.
		return LISTIDS2;
	}
	
	/***************************************************************************/  

	@Override
	public long getAdded() { return -1; }
		
	/***************************************************************************/  

	private boolean m_initialized = false;

	public Object[] getDelayedObjectList()
	{
		// The scan runs only on the first call after construction or refresh. Later calls return
		// the current contents directly.
		if (!m_initialized)
		{
			for (String i_listid : LISTIDS2)
			{
				for (Object i_doc : getMediaLibrary().getList(i_listid).getObjectList())
				{
					if (i_doc instanceof pMediaLibrary.pMediaDocument)
					{
						File i_file = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
						
						if (i_file == null)
						{
							addElement((pMediaLibrary.pMediaDocument)i_doc);
						}
					}
				}
			}
			
			// Set after the scan, so an exception during the scan leaves the flag false and the
			// next call scans again.
			m_initialized = true;
		}
		
		return super.getObjectList();
	}

	/***************************************************************************/  

	@Override
	public boolean removeFileFromDeletedFiles(pMediaLibrary.pMediaDocument p_doc)
	{
		// Always false, so no document counts as restored from the deleted-files record in this
		// playlist.
		return false;
	}

	/***************************************************************************/  

	public void refresh()
	{
		if (m_initialized)
		{
			// clear detaches the listener from all six lists, so it has to be added again before
			// the rescan.
			clear();
			
			for (String i_listid : LISTIDS2)
			{
				getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
			}
		}
		
		// Reset in both branches so the call below performs a full scan.
		m_initialized = false;
		
		getDelayedObjectList();
	}
	
	/***************************************************************************/

}
