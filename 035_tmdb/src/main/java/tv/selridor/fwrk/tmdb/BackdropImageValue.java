/*
 * String provider that turns a "tmdb:"-prefixed id into a URL from Image.getOriginalUrl on the
 * default TmdbClient; any other id gives null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class BackdropImageValue
	extends pStringProviders$pDefaultStringProvider
{
	BackdropImageValue( final pTMDBPlugin plugin, final String source, final Class clazz )
	{
	//1	call the superconstructor
		super( source, clazz );
	}

	public final String toString(
		final pStringProviders$pMainStringProvider provider,
		final Object object
	)
	{
		final
		String id;
		// The object must be a non-null String; stripPrefix removes the "tmdb:" part before the
		// URL lookup.
		if( (id = (String) object).startsWith( "tmdb:" ) ) return Image.getOriginalUrl( TmdbClient.getDefaultInstance(), pTMDBPlugin.stripPrefix( id ) );
		return null;
	}
}
