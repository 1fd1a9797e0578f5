/*
 * Answers every toObject call with the shared WikipediaAPIClient singleton, whatever the
 * parameter, so it exposes the same client as the get-properties provider.
 */
package tv.selridor.fwrk.wikipedia;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class SetPropertiesObjectProvider extends pDefaultObjectProvider {

	SetPropertiesObjectProvider(final pWikipediaPlugin plugin, final String id, final Class type) {
		super(id, type);
	}

	public final Object toObject(final pMainObjectProvider provider, final Object parameter) {
		return WikipediaAPIClient.getInstance();
	}
}
