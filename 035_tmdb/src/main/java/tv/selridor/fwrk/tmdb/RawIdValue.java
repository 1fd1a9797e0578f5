/*
 * Media string provider giving pTMDBPlugin.idToString of the record's backdrops; the key argument
 * is not used and a null record gives null.
 */
package tv.selridor.fwrk.tmdb;

final class RawIdValue
	extends MediaStringBase
{
	RawIdValue( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, null );
	}

	@Override
	public final String fetchFromRecord( final Movie record )
	{
		if( record != null ) return pTMDBPlugin.idToString( record.getBackdrops() );
		return null;
	}
}
