/*
 * Object provider that always hands out the TTVDBClient singleton, whatever request key or main
 * provider it receives.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class TTVDBClientProvider extends pDefaultObjectProvider {

	TTVDBClientProvider(pTTVDBPlugin ttvdb, String parenId, Class type) {
		super(parenId, type);
	}

	public final Object toObject(pMainObjectProvider mainProvider, Object requestKey) {
		return TTVDBClient.getInstance();
	}
}
