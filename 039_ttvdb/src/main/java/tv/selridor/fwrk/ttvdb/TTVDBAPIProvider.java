/*
 * Object provider that returns the TTVDBClient singleton for any request, ignoring both the key
 * and the main provider.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class TTVDBAPIProvider extends pDefaultObjectProvider {

	TTVDBAPIProvider(pTTVDBPlugin ttvdb, String parenId, Class type) {
		super(parenId, type);
	}

	public final Object toObject(pMainObjectProvider mainProvider, Object key) {
		return TTVDBClient.getInstance();
	}
}
