/*
 * Object provider that ignores its input and returns DiscogsApiClient.getInstance().
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class SetPropertiesProvider extends pDefaultObjectProvider
{
	SetPropertiesProvider(pDiscogsPlugin owner, String name, Class resultType)
	{
		super(name, resultType);
	}

	public final Object toObject(pMainObjectProvider mainProvider, Object object)
	{
		return DiscogsApiClient.getInstance();
	}
}
