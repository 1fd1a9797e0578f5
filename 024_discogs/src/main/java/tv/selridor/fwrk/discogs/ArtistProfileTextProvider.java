/*
 * Supplies an artist's "profile" field passed through DiscogsApi.stripMarkup as plain text, or
 * null when there is no artist.
 */
package tv.selridor.fwrk.discogs;

final class ArtistProfileTextProvider extends JsonFieldStringProvider
{
	ArtistProfileTextProvider( pDiscogsPlugin plugin, String propName, String value )
	{
		super(propName, value );
	}

	@Override
	public String extractValue( DiscogsArtist artist )
	{
		String profile = null;
		if( artist != null) { profile = DiscogsApi.stripMarkup( artist.getString( "profile" ) ); }
		return profile;
	}
}
