package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class ClearAllTempDataProvider2.
 */
final class ClearAllTempDataProvider2 extends pStringProviders.pDefaultStringProvider {

	/**
	 * Instantiates a new clear all temp data provider2.
	 *
	 * @param api the api
	 * @param parentID the parent ID
	 * @param type the type of the objects it gives text for
	 */
	ClearAllTempDataProvider2(pTTVDBPlugin api,String parentID,Class type) {
		super(parentID,type);
	}
	
	/* (non-Javadoc)
	 * @see pStringProviders.pDefaultStringProvider#toString(pStringProviders.pMainStringProvider, java.lang.Object)
	 */
	@Override
	public final String toString(pStringProviders.pMainStringProvider mainProvider,Object object) {
		// Called for its effect: it clears all of tvShowApi's temporary data for these values. It
		// always returns null, so it yields no text.
		pHasValues hasValues = (pHasValues)object;
		pTTVDBPlugin.tvShowApi.clearAllTempData(hasValues);
		return null;
	}

}
