/*
 * Object provider that ignores the main provider and source it is given and always answers with
 * TmdbClient's default instance.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pObjectProviders$pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders$pMainObjectProvider;

final class PropertyObjectProvider extends pObjectProviders$pDefaultObjectProvider
{
	PropertyObjectProvider(pTMDBPlugin parent, String id, Class<?> type)
	{
		super(id,type);
	}

	public Object toObject(pObjectProviders$pMainObjectProvider main, Object source)
	{
		return TmdbClient.getDefaultInstance();
	}
}
