/*
 * A book document of the library's book list, with static helpers that guess a book's author and
 * title from its file. METADATA_TYPE_BOOK is a read-only map built from the single pair
 * "metadata.type" and the first type of pMediaLibraryConstants.getTypesForBookMedias().
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHelper;
import tv.selridor.ptools.util.pMapUtil;

/**
 * A book of the library (a document of the "books.medias" list).
 */
@SuppressWarnings("unchecked")
public class pBooks_Media extends pMediaLibrary.pMediaDocument
{
	public static final pMapUtil.pReadOnlyMap<CharSequence, Object> METADATA_TYPE_BOOK = (pMapUtil.pReadOnlyMap<CharSequence, Object>) new pMapUtil.pSingletonReadOnlyMap(
			"metadata.type",
			pMediaLibraryConstants.getTypesForBookMedias()[0]
	);

	public pBooks_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
	{
		super(p_parent, p_file, p_id);
	}

	/**
	 * Tries the book file-name patterns on the file first and falls back to the folder-name
	 * patterns on its parent folder; a null file gives null.
	 */
	public static String getDefaultAuthor(File p_file)
	{
		if (p_file == null) {
			return null;
		}
		String i_value = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_BOOKS_MEDIA_FILENAME_PATTERNS, "author");
		if (i_value != null) {
			return i_value;
		}
		return pMediaLibraryHelper.getDefaultValue(p_file.getParentFile(), pMediaLibraryHelper.PROP_BOOKS_MEDIA_FOLDERNAME_PATTERNS, "author");
	}

	/**
	 * Unlike the author, no folder-name fallback is tried here.
	 */
	public static String getDefaultTitle(File p_file)
	{
		return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_BOOKS_MEDIA_FILENAME_PATTERNS, "title");
	}
}
