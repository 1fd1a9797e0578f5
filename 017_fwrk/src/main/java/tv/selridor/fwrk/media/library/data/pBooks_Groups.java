/*
 * Builds the list of user-defined book groups over the given books, using pBooks_Group for each
 * entry.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pBooks_Groups extends pMediaLibrary.pMediaDocumentGroupList_Groups
{

	public pBooks_Groups(pBooks_Medias p_books)
	{
		super("books.groups", p_books, pBooks_Group.class, true);
	}

}
