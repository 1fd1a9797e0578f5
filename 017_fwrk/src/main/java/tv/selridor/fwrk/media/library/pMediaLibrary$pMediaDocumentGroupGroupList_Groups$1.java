/*
 * Files each added document group under a group-of-groups named by its "create.metadata.group"
 * value, or under the root group-of-groups when no valid name is found. A named parent is taken
 * from the recycled set when one exists; otherwise a new one is created and added. Only a newly
 * created parent gets the thumbnail file the group names. Removal takes the group out of every
 * group-of-groups in the media map. Cleared, updated and closed events are ignored.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupGroupList_Groups$1 implements pSimpleListListener {

	final pMediaLibrary.pMediaDocumentGroupGroupList_Groups groups;

	pMediaLibrary$pMediaDocumentGroupGroupList_Groups$1(
		pMediaLibrary.pMediaDocumentGroupGroupList_Groups groups
	) {
		this.groups = groups;
	}

	@Override
	public void added(pSimpleList p_list, Object p_value) {

		if (! (p_value instanceof pMediaLibrary.pMediaDocumentGroup)) {
			return;
		}
		pMediaLibrary.pMediaDocumentGroup i_doc = (pMediaLibrary.pMediaDocumentGroup) p_value;
		// The second argument is the fallback, so a group with no stored name reaches the validity
		// check with that fallback instead of a string form of some other value.
		String i_group_name = pString.valueOf(i_doc.getValue("create.metadata.group"), null);
		if (pString.isValid(i_group_name)) {
			pMediaLibrary.pMediaDocumentGroupGroup i_group = groups.getRecycled(i_group_name);
			if (i_group == null) {
				i_group = groups.add(groups.newGroupGroup(i_group_name, null), null, false);
				// This thumbnail step sits inside the creation branch, so a recycled parent keeps
				// the default thumbnail it already has.
				Object i_tb_file = i_doc.getValue("create.metadata.group.thumbnail.file");
				if (i_tb_file instanceof File) {
					try {
						pUnix.copyFile((File) i_tb_file, i_group.getDefaultThumbnailFile());
					} catch (Exception e) {
					}
				}
			}
			// The move goes through the library's update handler, using the runnable library
			// obtained from the group itself, so the parent is only assigned here and not by the
			// add above.
			groups.getMediaLibrary().m_handler_update.moveToGroupImpl(
				pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary(i_doc),
				i_doc,
				i_group
			);
		} else {
			groups.getRootGroupGroup().addElement(i_doc);
		}

		return;
	}

	public void cleared(pSimpleList p_list) {

	}

	@Override
	public void removed(pSimpleList p_list, Object p_value) {

		if (p_value instanceof pMediaLibrary.pMediaDocumentGroup) {

			// Every group-of-groups is visited, so the removed group leaves whichever parent holds
			// it without looking up the name it was filed under.
			for (pMediaLibrary.pMediaDocumentGroupGroup i_group : groups.getMedias().values()) {
				i_group.removeElement((pMediaLibrary.pMediaDocumentGroup) p_value);
			}
			return;
		}
	}

	public void updated(pSimpleList p_list, Object p_value) {

	}

	public void closed(pSimpleList p_list) {

	}
}
