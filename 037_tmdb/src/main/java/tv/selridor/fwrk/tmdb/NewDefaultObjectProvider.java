/*
 * Object provider that ignores its input and returns whatever TMDBApiClient.getDefaultInstance
 * gives, so the client comes back regardless of the data passed.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class NewDefaultObjectProvider extends pDefaultObjectProvider {

	NewDefaultObjectProvider(pTMDBPlugin plugin, String name, Class<?> type) {
		super(name, type);
	}

	public final Object toObject(pMainObjectProvider mainProvider, Object data) {
		return TMDBApiClient.getDefaultInstance();
	}

}
