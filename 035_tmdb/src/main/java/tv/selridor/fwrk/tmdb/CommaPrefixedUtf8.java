package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class CommaPrefixedUtf8
	extends ActorStringBase
{
	CommaPrefixedUtf8( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, key );
	}

	@Override
	public final String fetchFromRecord( final Person record )
	{
	//1	fetch the data
		final
		String utf8Data;
		// A null record or an invalid value gives null, so the comma only ever comes before real
		// data.
		if( record != null && pString.isValid( utf8Data = record.getUTF8String( getKey() ) ) ) {
		//2	if the data is valid, return the prefix + the data
			return "," + utf8Data;
		}

	//3	return null if no valid data was found
		return null;
	}
}
