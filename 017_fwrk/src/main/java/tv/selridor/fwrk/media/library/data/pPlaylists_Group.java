/*
 * Defines a playlist group node that reports the type "Playlist Group", orders its children with
 * the descending title-sort-and-name comparator, and allows removal and user renaming. A static
 * block runs once, when the class is first initialised. It registers string providers so that
 * lookups of both "metadata.title" and "metadata.title.sort" for this class return the group's
 * display name.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.string.pStringProviders.pStringProvider;

public class pPlaylists_Group extends pMediaDocumentGroupGroup
{
	static
	{
		// Both registrations return getDisplayName(), so the shown title and the sort title of a
		// group are the same text.
		pStringProviders
				.getDefaultInstance("metadata.title", false)
				.addStringProvider(pPlaylists_Group.class, new pStringProvider<pPlaylists_Group>()
				{
					@Override
					public String toString(pMainStringProvider<Object> p_parent, pPlaylists_Group p_object)
					{
						return p_object.getDisplayName();
					}
				});
		pStringProviders
				.getDefaultInstance("metadata.title.sort", false)
				.addStringProvider(pPlaylists_Group.class, new pStringProvider<pPlaylists_Group>()
				{
					@Override
					public String toString(pMainStringProvider<Object> p_parent, pPlaylists_Group p_object)
					{
						return p_object.getDisplayName();
					}
				});
	}
	
	/**
	 * All four arguments go to the superclass unchanged; this class adds no state of its own.
	 */
	public pPlaylists_Group(final pMediaDocumentGroupGroupList p_list, final pMediaDocumentGroupList p_docs, final String p_key, final String p_id)
	{
		super(p_list, p_docs, p_key, p_id);
	}
	
	@Override
	public String getType()
	{
		return "Playlist Group";
	}
	
	@Override
	public Comparator<Object> getListComparator()
	{
		// This ordering is descending, while pPlaylists_Groups and pPlaylists_Medias both use the
		// ascending comparator.
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_DESCENDING;
	}
	
	public boolean canRemove()
	{
		return true;
	}
	
	@Override
	public boolean userCanRename()
	{
		return true;
	}
}
