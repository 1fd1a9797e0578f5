/*
 * Files each pMediaDocumentGroup added to the watched list under a group-group named by its
 * "create.metadata.group" value, or under the owner's root group-group when that value is not
 * valid. removed() takes the group out of every group-group in owner.getMedias(). Update, clear
 * and close events are ignored.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupGroupList_Groups$1 implements pSimpleListListener
{

	final pMediaLibrary.pMediaDocumentGroupGroupList_Groups owner;

	pMediaLibrary$pMediaDocumentGroupGroupList_Groups$1(final pMediaLibrary.pMediaDocumentGroupGroupList_Groups owner)
	{
		super();
		this.owner = owner;
	}

	public void added(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocumentGroup))
		{
			return;
		}
		final pMediaLibrary.pMediaDocumentGroup i_doc = (pMediaLibrary.pMediaDocumentGroup) p_value;
		final String i_group_name = pString.valueOf(i_doc.getValue("create.metadata.group"), null);
		if (pString.isValid(i_group_name))
		{
			// A recycled group-group is reused as it is. Only a newly created one gets the
			// thumbnail from "create.metadata.group.thumbnail.file", and a failed copy is ignored.
			pMediaLibrary.pMediaDocumentGroupGroup i_group = owner.getRecycled(i_group_name);
			if (i_group == null)
			{
				i_group = owner.add(owner.newGroupGroup(i_group_name, null), null, false);
				final Object i_tb_file = i_doc.getValue("create.metadata.group.thumbnail.file");
				if (i_tb_file instanceof File)
				{
					try
					{
						pUnix.copyFile((File) i_tb_file, i_group.getDefaultThumbnailFile());
					}
					catch (final Exception e)
					{
					}
				}
			}
			// Membership here is set through the library's update handler, while the root case
			// below uses addElement directly.
			owner.getMediaLibrary().m_handler_update.moveToGroupGroupImpl(pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary(i_doc), i_doc, i_group);
			return;
		}
		owner.getRootGroupGroup().addElement(i_doc);
	}

	public void cleared(final pSimpleList p_list)
	{
	}

	public void removed(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocumentGroup))
		{
			return;
		}
		for (final pMediaLibrary.pMediaDocumentGroupGroup i_group : owner.getMedias().values())
		{
			i_group.removeElement((pMediaLibrary.pMediaDocumentGroup) p_value);
		}
	}

	public void updated(final pSimpleList p_list, final Object p_value)
	{
	}

	public void closed(final pSimpleList p_list)
	{
	}

}
