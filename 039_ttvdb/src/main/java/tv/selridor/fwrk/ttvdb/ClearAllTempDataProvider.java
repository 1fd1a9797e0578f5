/*
 * String provider used only for its side effect: it casts the key to pHasValues, asks the shared
 * tvShowApi to clear all temporary data for that item, and always returns null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class ClearAllTempDataProvider extends pDefaultStringProvider {

	ClearAllTempDataProvider(pTTVDBPlugin ttvdb, String parenId, Class type) {
		super(parenId, type);
	}

	@Override
	public final String toString(pMainStringProvider mainProvider, Object key) {

		pHasValues hasValues = (pHasValues) key;
		pTTVDBPlugin.tvShowApi.clearAllTempData(hasValues);
		return null;
	}
}
