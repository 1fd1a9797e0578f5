package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class DelegatingStringProvider extends pDefaultStringProvider {
	DelegatingStringProvider(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	/**
	 * Passes the value unchanged to the plugin's textProvider provider. A non-String value fails
	 * the cast.
	 */
	@Override
	public final String toString(pMainStringProvider pMainString, Object cValue) {
		String c_Value = (String) cValue;
		return pTTVDBPlugin.textProvider.toString(pMainString, c_Value);
	}
}
