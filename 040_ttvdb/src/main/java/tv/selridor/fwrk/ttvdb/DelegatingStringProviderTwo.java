package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class DelegatingStringProviderTwo extends pDefaultStringProvider {
	DelegatingStringProviderTwo(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	/**
	 * Forwards the value to pTTVDBPlugin.textProvider and returns its result. The cast rejects
	 * anything but a String.
	 */
	@Override
	public final String toString(pMainStringProvider pMainString, Object cValue) {
		String c_Value = (String) cValue;
		return pTTVDBPlugin.textProvider.toString(pMainString, c_Value);
	}
}
