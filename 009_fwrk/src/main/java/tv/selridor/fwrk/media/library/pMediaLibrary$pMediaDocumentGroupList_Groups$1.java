/*
 * Places each pMediaDocument added to the watched list into a pMediaDocumentGroup. A valid
 * "create.metadata.group" value names the group. Failing that, when the library config enables
 * folder-as-group for the owner's type, the document's parent folder path names it; otherwise the
 * document joins the root group. Named groups are reused from recycled ones or created, and the
 * document is moved in through the library's update handler. removed() takes the document out of
 * every group in owner.getMedias().
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupList_Groups$1 implements pSimpleListListener
{

	final pMediaLibrary.pMediaDocumentGroupList_Groups owner;

	pMediaLibrary$pMediaDocumentGroupList_Groups$1(final pMediaLibrary.pMediaDocumentGroupList_Groups owner)
	{
		super();
		this.owner = owner;
	}

	public void added(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocument))
		{
			return;
		}
		final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
		final String i_group_name = pString.valueOf(i_doc.getValue("create.metadata.group"), null);
		if (pString.isValid(i_group_name))
		{
			final pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey(owner.getMediaLibrary(), i_group_name, "");
			pMediaLibrary.pMediaDocumentGroup i_group = owner.getRecycled(i_key, null, i_doc);
			// A new group is registered with the document's file and reported as created by this
			// document.
			if (i_group == null)
			{
				i_group = owner.add(owner.newGroup(i_key, null), i_doc.getFile(), false);
				pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_group);
			}
			// The thumbnail is stored on every add, for new and recycled groups alike, and
			// exceptions from storeArtFile are ignored.
			final Object i_tb_file = i_doc.getValue("create.metadata.group.thumbnail.file");
			if (i_tb_file instanceof File)
			{
				try
				{
					owner.storeArtFile(i_group, (File) i_tb_file);
				}
				catch (final Exception e)
				{
				}
			}
			owner.getMediaLibrary().m_handler_update.moveToGroupImpl(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc), i_doc, i_group);
			return;
		}
		if (owner.getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP, owner.getType()))
		{
			File p_file = i_doc.getFile();
			// Only a file that is not a directory and has a parent folder yields a folder name;
			// every other case falls through to the root group.
			if (p_file != null && !p_file.isDirectory())
			{
				p_file = p_file.getParentFile();
				if (p_file != null)
				{
					String i_path = p_file.getAbsolutePath().replace('/', '\\');
					i_path = pMediaLibrary.PATTERN_FOLDERNAME.matcher(i_path).replaceAll("");
					// drop everything before the first separator, then the leading separators
					final int i_pos = i_path.indexOf('\\');
					// For example, "C:\Music\Album", if PATTERN_FOLDERNAME removes nothing, is cut
					// at index 2 to "\Music\Album", and the loop below strips it to "Music\Album".
					// A path starting with a separator has index 0, so it is only stripped.
					if (i_pos > 0)
					{
						i_path = i_path.substring(i_pos);
					}
					while (i_path.startsWith("\\"))
					{
						i_path = i_path.substring(1);
					}
					// A path that is empty after stripping falls through to the root group.
					if (i_path.length() > 0)
					{
						final pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey(owner.getMediaLibrary(), i_path, "");
						pMediaLibrary.pMediaDocumentGroup i_group = owner.getRecycled(i_key, p_file, i_doc);
						if (i_group == null)
						{
							i_group = owner.add(owner.newGroup(i_key, null), p_file, false);
							pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_group);
						}
						else
						{
							// A recycled folder group has its artwork refreshed from the folder,
							// while a new group is registered with the folder instead.
							owner.updateArtwork(i_group, p_file);
						}
						owner.getMediaLibrary().m_handler_update.moveToGroupImpl(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc), i_doc, i_group);
						return;
					}
				}
			}
		}
		owner.getRootGroup().addElement(i_doc);
	}

	public void cleared(final pSimpleList p_list)
	{
	}

	public void removed(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocument))
		{
			return;
		}
		for (final pMediaLibrary.pMediaDocumentGroup i_group : owner.getMedias().values())
		{
			i_group.removeElement((pMediaLibrary.pMediaDocument) p_value);
		}
	}

	public void updated(final pSimpleList p_list, final Object p_value)
	{
	}

	public void closed(final pSimpleList p_list)
	{
	}

}
