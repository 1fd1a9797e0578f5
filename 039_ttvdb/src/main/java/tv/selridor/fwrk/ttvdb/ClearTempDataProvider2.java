package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class ClearTempDataProvider2.
 */
final class ClearTempDataProvider2 extends pStringProviders.pDefaultStringProvider {

	/**
	 * Instantiates a new clear temp data provider2.
	 *
	 * @param api the api
	 * @param parentID the parent ID
	 * @param type the type of the objects it gives text for
	 */
	ClearTempDataProvider2(pTTVDBPlugin api,String parentID,Class type) {
		super(parentID,type);
	}
	
	/* (non-Javadoc)
	 * @see pStringProviders.pDefaultStringProvider#toString(pStringProviders.pMainStringProvider, java.lang.Object)
	 */
	@Override
	public final String toString(pStringProviders.pMainStringProvider mainProvider,Object object) {
		// Called for its effect: it clears tvShowApi's temporary data for these values. It always
		// returns null, so it yields no text.
		pHasValues hasValues = (pHasValues)object;
		pTTVDBPlugin.tvShowApi.clearTempData(hasValues);
		return null;
	}

}
