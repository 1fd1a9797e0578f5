package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A group of movies (an entry of the "movies.groups" list).
 */
public class pMovies_Group extends pMediaLibrary.pMediaDocumentGroupGroup
{
	public pMovies_Group(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id)
	{
		super(p_list, p_docs, p_key, p_id);
	}
}
