/*
 * String provider run for its side effect: it clears the "pTMDBApi.pMovie" and "pTMDBApi.pPerson"
 * values stored on a media library object and always returns null, so it adds no text.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.fwrk.media.library.pMediaLibrary$pMediaLibrary_Object;
import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class ClearMediaKeys
	extends pStringProviders$pDefaultStringProvider
{
	ClearMediaKeys( final pTMDBPlugin plugin, final String source, final Class clazz )
	{
	//1	call the superconstructor
		super( source, clazz );
	}

	public final String toString(
		final pStringProviders$pMainStringProvider provider,
		final Object global
	)
	{
	//1	drop the cached TMDB movie and person of the object
		final
		pMediaLibrary$pMediaLibrary_Object
		object = (pMediaLibrary$pMediaLibrary_Object) global;
		// The global argument must be a pMediaLibrary_Object or the cast above throws; both keys
		// are overwritten with null.
		object.putValue( "pTMDBApi.pMovie", null );
		object.putValue( "pTMDBApi.pPerson", null );
		return null;
	}
}
