package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class PluginStringProvider extends pDefaultStringProvider {
	PluginStringProvider(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	/**
	 * Resolves the key through pTTVDBPlugin.parseLanguage. A key that is not a String fails the
	 * cast.
	 */
	@Override
	public final String toString(pMainStringProvider pMainString, Object pKey) {
		String c_Key = (String) pKey;
		return pTTVDBPlugin.parseLanguage(c_Key);
	}
}
