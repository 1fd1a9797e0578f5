/*
 * Forwards each request, with its key cast to String, to the shared pTTVDBPlugin.textProvider,
 * exactly like the other delegate providers; a key that is not a String throws ClassCastException.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class PluginDelegateSecond extends pDefaultStringProvider {

	PluginDelegateSecond(pTTVDBPlugin ttvdb, String parenId, Class type) {
		super(parenId, type);
	}

	@Override
	public final String toString(pMainStringProvider mainProvider, Object key) {
		return pTTVDBPlugin.textProvider.toString(mainProvider, (String) key);
	}
}
