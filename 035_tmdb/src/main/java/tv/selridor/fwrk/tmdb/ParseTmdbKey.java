/*
 * Object provider that turns its argument, which must be a String, into whatever
 * pTMDBPlugin.parseKey returns; only source and class reach the base.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pObjectProviders$pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders$pMainObjectProvider;

final class ParseTmdbKey
	extends pObjectProviders$pDefaultObjectProvider
{
	ParseTmdbKey( final pTMDBPlugin plugin, final String source, final Class clazz )
	{
	//1	call the superconstructor
		super( source, clazz );
	}

	public final Object toObject(
		final pObjectProviders$pMainObjectProvider provider,
		final Object object
	)
	{
		return pTMDBPlugin.parseKey( (String) object );
	}
}
