/*
 * Supplies an artist's "profile" field passed through DiscogsApi.markupToHtml, or null when there
 * is no artist.
 */
package tv.selridor.fwrk.discogs;

final class ArtistProfileHtmlProvider extends JsonFieldStringProvider
{
	ArtistProfileHtmlProvider( pDiscogsPlugin plugin, String propName, String value )
	{
		super(propName, value );
	}

	@Override
	public String extractValue( DiscogsArtist artist )
	{
		String profile = null;
		if( artist != null) { profile = DiscogsApi.markupToHtml( artist.getString( "profile" ) ); }
		return profile;
	}
}
