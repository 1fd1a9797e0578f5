/*
 * Media string provider that joins the posters of record.getCast() into one "|"-separated string
 * through pStringList; the key argument is not used.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringList;

final class PosterSizeList
	extends MediaStringBase
{
	PosterSizeList( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, null );
	}

	@Override
	public final String fetchFromRecord( final Movie record )
	{
		if( record != null ) return pStringList.toString( record.getCast().getPosters(), "|", true );
		return null;
	}
}
