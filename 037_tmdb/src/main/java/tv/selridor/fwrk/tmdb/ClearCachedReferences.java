/*
 * Drops the cached movie and person objects from a pHasValues container by setting both cache
 * entries to null. It returns null, so it adds no text; data that isn't pHasValues raises
 * ClassCastException.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class ClearCachedReferences extends pDefaultStringProvider {

	ClearCachedReferences(pTMDBPlugin plugin, String name, Class<?> type) {
		super(name, type);
	}

	public final String toString(pMainStringProvider mainProvider, Object data) {
		pHasValues container = ((pHasValues) data);
		container.putValue("pTMDBApi.pMovie", null);
		container.putValue("pTMDBApi.pPerson", null);
		return null;
	}

}
