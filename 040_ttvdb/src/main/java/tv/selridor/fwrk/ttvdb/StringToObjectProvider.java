package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class StringToObjectProvider extends pDefaultObjectProvider {
	StringToObjectProvider(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	/**
	 * Resolves the key through pTTVDBPlugin.parseDimension. A key that is not a String fails the
	 * cast.
	 */
	public final Object toObject(pMainObjectProvider pObjectProvider, Object pKey) {
		String c_Key = (String) pKey;
		return pTTVDBPlugin.parseDimension(c_Key);
	}
}
