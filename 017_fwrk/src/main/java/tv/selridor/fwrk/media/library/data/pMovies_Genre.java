package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A genre of movies (an entry of the "movies.genres" list).
 */
public class pMovies_Genre extends pMediaDocumentGroupGroup_Genre
{
	public pMovies_Genre(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id)
	{
		super(p_list, p_docs, p_key, p_id);
	}
}
