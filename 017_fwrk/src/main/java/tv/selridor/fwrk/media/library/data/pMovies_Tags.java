/*
 * Groups movies by their tag metadata under the list name "movies.tags", matches tags without
 * regard to case, and turns async mode on once it is built.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pMovies_Tags extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres
{

	public pMovies_Tags(pMovies_Movies p_movies)
	{
		super("movies.tags",p_movies,pMediaUtil.METADATA_TYPE.TAGS,pMovies_Tag.class,true);

		setAsyncEnabled(true);
	}

	public boolean caseSensitive()
	{
		return false;
	}

}
