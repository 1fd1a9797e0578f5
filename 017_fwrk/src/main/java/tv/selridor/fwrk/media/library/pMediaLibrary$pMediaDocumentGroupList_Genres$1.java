/*
 * Keeps genre groups in step with a document list. For each added document, the document's
 * property named by the genre metadata type's library name is split on '|', and the document is
 * placed in one group per name. Each group is either recycled by key and folder or newly created.
 * A new group is added to the genre list and reported as created only after the document is
 * already inside it. Removal goes through the genre list, and an update is handled as a removal
 * followed by an add.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupList_Genres$1 implements pSimpleListListener {

	final pMediaLibrary.pMediaDocumentGroupList_Genres genres;

	pMediaLibrary$pMediaDocumentGroupList_Genres$1(
		pMediaLibrary.pMediaDocumentGroupList_Genres genres
	) {
		this.genres = genres;
	}

	@Override
	public void added(pSimpleList p_list, Object p_value) {

		if (! (p_value instanceof pMediaLibrary.pMediaDocument)) {
			return;
		}
		pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
		String i_libname = genres.m_metadata_type.getLibraryName();
		// A null property means the document has no genres, so it joins no group.
		String i_gvalue = i_doc.m_data_parent_list.getProperty(i_doc.getID(), i_libname);
		if (i_gvalue != null) {
			String i_genre_name = null;
			// The one-element array holds the tokenizer's position between calls, so each pass
			// reads the next '|'-separated name until null ends the loop.
			int[] i_data = new int[1];
			while ((i_genre_name = pStringTrimTokenizer.nextToken(i_gvalue, '|', i_data)) != null) {
				File i_folder = pMediaLibrary.getGenreFolder(i_doc, genres.m_metadata_type.getID(), i_genre_name);
				pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(genres.getMediaLibrary(), i_genre_name);
				pMediaLibrary.pMediaDocumentGroup i_genre = genres.getRecycled(
					i_key,
					i_folder,
					i_doc
				);
				boolean i_genre_new = false;
				if (i_genre == null) {
					i_genre_new = true;
					i_genre = genres.newGroup(i_key, null);
				}
				// This check keeps the document from being added twice, for example when its value
				// lists the same genre twice or when a recycled group already holds it.
				if (! i_genre.contains(i_doc)) {
					i_genre.addElement(i_doc);
					//COPY SOME INFORMATION FOR RAPID SEARCH
					for (String i_name : pMediaUtil.MNAMES_CREATE) {
						Object i_value = i_doc.getValue(i_name);
						// Only keys that the genre does not have yet are filled, so the first
						// document that joins a genre supplies each copied search value.
						if (i_genre.getValue(i_name) == null) {
							i_genre.putValue(i_name, i_value);
						}
					}
				}
				// A recycled group is already in the list, so only a new group is added and
				// reported, and this happens after it has been filled.
				if (i_genre_new) {
					genres.add(i_genre, i_folder, false);
					pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_genre);
				}
			}
		}
		return;
	}

	public void cleared(pSimpleList p_list) {

	}

	@Override
	public void removed(pSimpleList p_list, Object p_value) {

		if (! (p_value instanceof pMediaLibrary.pMediaDocument)) {
			return;
		}
		genres.remove((pMediaLibrary.pMediaDocument) p_value);
	}

	public void updated(pSimpleList p_list, Object p_value) {

		removed(p_list, p_value);
		added(p_list, p_value);
	}

	public void closed(pSimpleList p_list) {

	}
}
