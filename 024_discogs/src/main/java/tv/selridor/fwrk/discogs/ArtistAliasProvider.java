/*
 * Supplies an artist's name variations as one string joined with "|" by pStringList, or null when
 * there is no artist.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.string.pStringList;

final class ArtistAliasProvider extends JsonFieldStringProvider
{
	ArtistAliasProvider( pDiscogsPlugin plugin, String propName, String value )
	{
		super(propName, value);
	}

	@Override
	public String extractValue( DiscogsArtist artist )
	{
		String result = null;
		if( artist != null) { result = pStringList.toString( artist.getNameVariations(), "|", true ); }
		return result;
	}

}
