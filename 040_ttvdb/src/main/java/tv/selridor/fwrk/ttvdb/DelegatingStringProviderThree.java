package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class DelegatingStringProviderThree extends pDefaultStringProvider {
	DelegatingStringProviderThree(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	/**
	 * Hands the value to the plugin's textProvider provider unchanged. A value that is not a
	 * String fails the cast.
	 */
	@Override
	public final String toString(pMainStringProvider pMainString, Object cValue) {
		String c_Value = (String) cValue;
		return pTTVDBPlugin.textProvider.toString(pMainString, c_Value);
	}
}
