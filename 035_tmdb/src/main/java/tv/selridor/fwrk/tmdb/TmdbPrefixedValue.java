package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class TmdbPrefixedValue
	extends MediaStringBase
{
	TmdbPrefixedValue( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, key );
	}

	@Override
	public final String fetchFromRecord( final Movie record )
	{
	//1	fetch the data
		final
		String value;
		// Null or invalid values from the base lookup give null, so a bare tmdb: prefix is never
		// returned.
		if( pString.isValid( value = super.fetchFromRecord( record ) ) ) {
		//2	if the data is valid, return the prefix + the data
			return "tmdb:" + value;
		}

	//3	return null if no valid data was found
		return null;
	}
}
