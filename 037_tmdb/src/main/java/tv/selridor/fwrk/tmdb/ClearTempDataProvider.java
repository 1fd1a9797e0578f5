/*
 * Returns no text and only has a side effect: the data, cast to pHasValues, is handed to
 * pTMDBPlugin.tvShowUtil.clearTempData, and then null is returned.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class ClearTempDataProvider extends pDefaultStringProvider {

	ClearTempDataProvider(pTMDBPlugin plugin, String name, Class<?> type) {
		super(name, type);
	}

	public final String toString(pMainStringProvider mainProvider, Object data) {
		pTMDBPlugin.tvShowUtil.clearTempData((pHasValues) data);
		return null;
	}

}
