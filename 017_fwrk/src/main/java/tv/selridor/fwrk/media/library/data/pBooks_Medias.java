package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The books of the library; its documents are pBooks_Media.
 */
public class pBooks_Medias extends pMediaLibrary.pMediaDocumentList
{
	public pBooks_Medias(pMediaLibrary p_library)
	{
		super("books.medias", p_library, pBooks_Media.class, true);
	}
}
