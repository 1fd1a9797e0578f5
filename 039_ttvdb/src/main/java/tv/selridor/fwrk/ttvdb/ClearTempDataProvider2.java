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
	 * @param out the out
	 */
	ClearTempDataProvider2(pTTVDBPlugin api,String parentID,Class out) {
		super(parentID,out);
	}
	
	/* (non-Javadoc)
	 * @see pStringProviders.pDefaultStringProvider#toString(pStringProviders.pMainStringProvider, java.lang.Object)
	 */
	@Override
	public final String toString(pStringProviders.pMainStringProvider pluginAPI,Object provider) {
		// Called for its effect: it clears tvShowApi's temporary data for these values. It always
		// returns null, so it yields no text.
		pHasValues temp = (pHasValues)provider;
		pTTVDBPlugin.tvShowApi.clearTempData(temp);
		return null;
	}

}
