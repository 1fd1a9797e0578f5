package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A book of the library (a document of the "books.medias" list).
 */
public class pBooks_Media extends pMediaLibrary.pMediaDocument
{
	public pBooks_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
	{
		super(p_parent, p_file, p_id);
	}
}
