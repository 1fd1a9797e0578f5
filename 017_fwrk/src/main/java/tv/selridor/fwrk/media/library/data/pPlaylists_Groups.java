/*
 * Builds the playlist group-of-groups list under the id "playlists.groups", backed by a
 * pPlaylists_Medias list and using pPlaylists_Group as the element class. The constructor copies
 * every pPlaylists_Playlist already in the library's "playlists.default" list into the root group.
 * It then registers a listener on that list, so playlists added later are also put into the root
 * group. The listener does nothing for removals, updates, clears or close events.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroupList_Groups;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Groups extends pMediaDocumentGroupGroupList_Groups
{
	/**
	 * Only added() has a body; the other callbacks are empty.
	 */
	private final pSimpleListListener m_listener_list_updates = new pSimpleListListener()
	{
		public void closed(final pSimpleList p_list)
		{
		}

		@Override
		public void added(final pSimpleList p_list, final Object p_value)
		{
			// Values that are not playlists, including null, are skipped.
			if (!(p_value instanceof pPlaylists_Playlist)) return;
			
			final pMediaDocumentGroupGroup i_group_root = getRootGroupGroup();
			// The contains check stops a playlist that the constructor already copied in from
			// being added to the root a second time.
			if ((i_group_root != null) && !i_group_root.contains((pMediaDocumentGroup) p_value))
			{
				i_group_root.addElement((pMediaDocumentGroup) p_value);
			}
		}
		
		@Override
		public void removed(final pSimpleList p_list, final Object p_value)
		{
		}
		
		public void updated(final pSimpleList p_list, final Object p_value)
		{
		}
		
		public void cleared(final pSimpleList p_list)
		{
		}
	};

	public pPlaylists_Groups(final pMediaLibrary p_library, final pPlaylists_Medias i_glist)
	{
		super("playlists.groups", i_glist, pPlaylists_Group.class, true);

		// With no root group, nothing is copied, but the listener is still registered below;
		// added() repeats the null check for that case.
		final pMediaDocumentGroupGroup i_group_root = getRootGroupGroup();
		if (i_group_root != null)
		{
			for (final Object i_obj : p_library.getList("playlists.default").getObjectList())
			{
				if ((i_obj instanceof pPlaylists_Playlist) && !i_group_root.contains((pMediaDocumentGroup) i_obj))
				{
					i_group_root.addElement((pMediaDocumentGroup) i_obj);
				}
			}
		}
        
		// The listener is registered after the copy loop, so playlists already present are handled
		// by the loop and only later additions reach added().
		getMediaLibrary().getList("playlists.default").addSimpleListListener(m_listener_list_updates);
	}
	
	@Override
	public Comparator<Object> getListComparator()
	{
		// Ascending order, unlike the descending order used inside each pPlaylists_Group.
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}
}
