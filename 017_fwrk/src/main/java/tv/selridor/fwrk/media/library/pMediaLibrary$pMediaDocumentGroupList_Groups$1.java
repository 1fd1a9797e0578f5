/*
 * Files each added document into a group of the groups list. A valid "create.metadata.group" value
 * names the group. Otherwise, when the library config enables folder-as-group for this list's
 * type, a group is named from the document's normalised parent folder path. If neither applies,
 * the document goes into the root group. A named group is recycled or created, with a new one
 * reported as created, and then the library's update handler moves the document into it. Removal
 * takes the document out of every group in the media map, and the other events do nothing.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupList_Groups$1 implements pSimpleListListener {

	final pMediaLibrary.pMediaDocumentGroupList_Groups groups;

	pMediaLibrary$pMediaDocumentGroupList_Groups$1(
		pMediaLibrary.pMediaDocumentGroupList_Groups groups
	) {
		this.groups = groups;
	}

	@Override
	public void added(pSimpleList p_list, Object p_value) {

		if (! (p_value instanceof pMediaLibrary.pMediaDocument)) {
			return;
		}
		pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
		String i_group_name = pString.valueOf(i_doc.getValue("create.metadata.group"), null);
		if (pString.isValid(i_group_name)) {
			pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(groups.getMediaLibrary(), i_group_name);
			pMediaLibrary.pMediaDocumentGroup i_group = groups.getRecycled(
				i_key,
				null,
				i_doc
			);
			if (i_group == null) {
				// A new named group is added with the document's own file as its folder argument.
				i_group = groups.add(groups.newGroup(i_key, null), i_doc.getFile(), false);
				pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_group);
			}
			// Unlike creation, storing the art file runs on every add with a named group, so the
			// thumbnail can be stored again for a recycled group.
			Object i_tb_file = i_doc.getValue("create.metadata.group.thumbnail.file");
			if (i_tb_file instanceof File) {
				try {
					groups.storeArtFile(i_group, (File) i_tb_file);
				} catch (Exception e) {
				}
			}
			groups.getMediaLibrary().m_handler_update.moveToGroupImpl(
				pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc),
				i_doc,
				i_group
			);
		} else {
			//CHECK IF GROUP IS SET BY PATH CONTAINMENT
			boolean i_added_by_folder = false;
			if (groups.getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP, groups.getType())) {
				File p_file = i_doc.getFile();
				if (p_file != null) {
					// A document that is itself a directory skips folder grouping and falls
					// through to the root group.
					if (! p_file.isDirectory()) {
						p_file = p_file.getParentFile();
						if (p_file != null) {
							// Separators are unified to backslashes first, so both drive-letter
							// and slash-rooted paths are stripped the same way below.
							String i_path = p_file.getAbsolutePath().replace('/', '\\');
							i_path = pPictures_PictureFolder.PATTERN_AZ_INDEX_FOLDERNAME.matcher(i_path).replaceAll(""); //REMOVE INDEX STUFF
							//STRIP DRIVE
							int i_pos = i_path.indexOf('\\');
							if (i_pos > 0) {
								i_path = i_path.substring(i_pos);
							}
							//STRIP ALL PREFIX
							while (i_path.startsWith("\\")) {
								i_path = i_path.substring(1);
							}
							// An empty result after stripping gives no group name, so the document
							// ends up in the root group.
							if (i_path.length() > 0) {
								pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(groups.getMediaLibrary(), i_path);
								pMediaLibrary.pMediaDocumentGroup i_group = groups.getRecycled(
									i_key,
									p_file,
									i_doc
								);
								if (i_group == null) {
									i_group = groups.add(groups.newGroup(i_key, null), p_file, false);
									pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_group);
								} else {
									// Only a recycled folder group has its artwork refreshed from
									// the folder; a new one is added with the folder as its file
									// argument instead.
									groups.updateArtwork(i_group, p_file);
								}
								groups.getMediaLibrary().m_handler_update.moveToGroupImpl(
									pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc),
									i_doc,
									i_group
								);
								// The flag is set only after the move, so a document placed in a
								// folder group is kept out of the root group.
								i_added_by_folder = true;
							}
						}
					}
				}
			}
			if (! i_added_by_folder) {
				groups.getRootGroup().addElement(i_doc);
			}
		}

		return;
	}

	public void cleared(pSimpleList p_list) {

	}

	@Override
	public void removed(pSimpleList p_list, Object p_value) {

		if (p_value instanceof pMediaLibrary.pMediaDocument) {

			// Every group is visited, so the document is removed from whichever group holds it
			// without recomputing its group name or folder.
			for (pMediaLibrary.pMediaDocumentGroup i_group : groups.getMedias().values()) {
				i_group.removeElement((pMediaLibrary.pMediaDocument) p_value);
			}
			return;
		}
	}

	public void updated(pSimpleList p_list, Object p_value) {

	}

	public void closed(pSimpleList p_list) {

	}
}
