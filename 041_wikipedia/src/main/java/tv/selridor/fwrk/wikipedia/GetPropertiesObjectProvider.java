/*
 * Object provider that ignores its parameter and always returns the single shared
 * WikipediaAPIClient, which getInstance creates on first request.
 */
package tv.selridor.fwrk.wikipedia;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class GetPropertiesObjectProvider extends pDefaultObjectProvider {

	GetPropertiesObjectProvider(final pWikipediaPlugin plugin, final String id, final Class type) {
		super(id, type);
	}

	public final Object toObject(final pMainObjectProvider provider, final Object parameter) {
		return WikipediaAPIClient.getInstance();
	}
}
