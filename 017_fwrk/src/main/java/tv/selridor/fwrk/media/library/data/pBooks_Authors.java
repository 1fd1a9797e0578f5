/*
 * Builds the author grouping over a book list, keyed on AUTHOR metadata with pBooks_Author as the
 * group class, and orders the groups with AUTHOR's comparator.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pBooks_Authors extends pMediaLibrary.pMediaDocumentGroupList_Genres
{

	public pBooks_Authors(pBooks_Medias p_books)
	{
		super("books.authors", p_books, pMediaUtil.METADATA_TYPE.AUTHOR, pBooks_Author.class, true);
	}

	@Override
	public Comparator<Object> getListComparator()
	{
		return pMediaUtil.METADATA_TYPE.AUTHOR.getComparator(true);
	}

}
