/*
 * Builds the genre grouping for books, keyed on GENRE metadata with pBooks_Genre groups, and
 * allows those groups to nest as a hierarchy.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pBooks_Genres extends pMediaLibrary.pMediaDocumentGroupList_Genres
{

	public pBooks_Genres(pBooks_Medias p_books)
	{
		super("books.genres", p_books, pMediaUtil.METADATA_TYPE.GENRE, pBooks_Genre.class, true);
	}

	@Override
	public boolean supportsHierarchy()
	{
		return true;
	}

}
