/*
 * Holds the library's playlists as groups and keeps their contents in step with the media lists
 * named in pPlaylists_Playlist.LISTIDS. The constructor attaches one shared listener to each of
 * those lists, and clear() detaches them before clearing. When a document leaves such a list, each
 * playlist that held it, or already had it recorded as deleted, drops it and records it as
 * deleted. When a document is added, the listener re-adds it to the playlists for which
 * removeFileFromDeletedFiles returns true. newGroupKey splits names such as "Allow (x)", "Deny
 * (x)" and "a\b" into a key and an additional part.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey_Default;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentList;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Medias extends pMediaDocumentGroupList
{
	private final pSimpleListListener m_listener_list = new pSimpleListListener()
	{
		public void closed(final pSimpleList p_list)
		{
		}
		
		@Override
		public void added(final pSimpleList p_list, final Object p_value)
		{
			if (p_value instanceof pMediaDocument)
			{
				final pMediaDocument i_doc = (pMediaDocument) p_value;
				// getMedias() may hold groups other than playlists, and those are skipped.
				for (final pMediaDocumentGroup i_group : getMedias().values())
				{
					if (!(i_group instanceof pPlaylists_Playlist)) continue;

					// The document is re-added only where removeFileFromDeletedFiles returns true,
					// so playlists with no deleted record of it are left alone.
					if (((pPlaylists_Playlist) i_group).removeFileFromDeletedFiles(i_doc))
					{
						i_group.addElement(i_doc);
					}
				}
			}
		}
		
		@Override
		public void removed(final pSimpleList p_list, final Object p_value)
		{
			if (p_value instanceof pMediaDocument)
			{
				final pMediaDocument i_doc = (pMediaDocument) p_value;
				for (final pMediaDocumentGroup i_group : getMedias().values())
				{
					if (!(i_group instanceof pPlaylists_Playlist)) continue;

					// Both checks must run before removeElement, because removing first would make
					// contains return false.
					final boolean i_contains = ((pPlaylists_Playlist) i_group).contains(i_doc);
					final boolean i_indeleted = ((pPlaylists_Playlist) i_group).removeFileFromDeletedFiles(i_doc);
					((pPlaylists_Playlist) i_group).removeElement(i_doc);
					// Example: playlist A holds the document and playlist B does not, so only A
					// records it as deleted. A playlist that already had the record gets it put
					// back, so repeated removals keep it.
					if (i_contains || i_indeleted)
					{
						((pPlaylists_Playlist) i_group).addFileIntoDeletedFiles(i_doc);
					}
				}
			}
		}

		public void updated(final pSimpleList p_list, final Object p_value)
		{
		}
		
		public void cleared(final pSimpleList p_list)
		{
		}
	};

	public pPlaylists_Medias(final String p_type, final pMediaDocumentList p_parent)
	{
		super(p_type, p_parent, pPlaylists_Playlist.class, true);
		
		// The same listener instance is shared by all lists, which lets clear() remove it from
		// each one.
		for (final String i_listid : pPlaylists_Playlist.LISTIDS)
		{
			getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list);
		}
	}

	@Override
	public Comparator<Object> getListComparator()
	{
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}
	
	@Override
	public void clear()
	{
		// Detaching first means later changes to the media lists no longer reach the cleared
		// playlists.
		for (final String i_listid : pPlaylists_Playlist.LISTIDS)
		{
			getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list);
		}
		
		super.clear();
	}

	@Override
	public pGroupKey newGroupKey(final String p_name, final String p_additonal)
	{
		// Names are parsed only when p_additonal fails pString.isValid; otherwise both values are
		// used as given.
		if (!pString.isValid(p_additonal))
		{
			if (p_name.startsWith("Allow ("))
			{
				// "Allow (Kids)" gives key "Access" and additional "Kids"; the last character is
				// dropped as the closing parenthesis.
				return new pGroupKey_Default(getMediaLibrary(), "Access", p_name.substring("Allow (".length(), p_name.length() - 1));
			}
			else
			if (p_name.startsWith("Deny ("))
			{
				// "Deny (Guests)" gives key "Deny" and additional "Guests".
				return new pGroupKey_Default(getMediaLibrary(), "Deny", p_name.substring("Deny (".length(), p_name.length() - 1));
			}
			else
			{
				final int i_pos = p_name.indexOf('\\');
				// "Folder\Mix" gives key "Mix" and additional "Folder"; a name with no backslash,
				// or one starting with a backslash, falls through.
				if (i_pos > 0)
				{
					return new pGroupKey_Default(getMediaLibrary(), p_name.substring(i_pos + 1), p_name.substring(0, i_pos));
				}
			}
		}

		// The fallback keeps the name and additional value unchanged.
		return new pGroupKey_Default(getMediaLibrary(), p_name, p_additonal);
	}
}
