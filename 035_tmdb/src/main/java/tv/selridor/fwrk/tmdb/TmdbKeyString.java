/*
 * String provider that returns pTMDBPlugin.keyString of its argument, which must be a String; only
 * source and class reach the base.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class TmdbKeyString
	extends pStringProviders$pDefaultStringProvider
{
	TmdbKeyString( final pTMDBPlugin plugin, final String source, final Class clazz )
	{
	//1	call the superconstructor
		super( source, clazz );
	}

	public final String toString(
		final pStringProviders$pMainStringProvider provider,
		final Object object
	)
	{
		return pTMDBPlugin.keyString( (String) object );
	}
}
