package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pStringProviders;

/**
 * The Class TtvdbIdProvider.
 */
final class TtvdbIdProvider extends pStringProviders.pDefaultStringProvider {
	
	/**
 * Instantiates a new ttvdb id provider.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param type the type of the objects it gives text for
 */
TtvdbIdProvider(pTTVDBPlugin api,String parentID,Class type) {
		super(parentID,type);
	}
	
	/* (non-Javadoc)
	 * @see pStringProviders.pDefaultStringProvider#toString(pStringProviders.pMainStringProvider, java.lang.Object)
	 */
	@Override
	public final String toString(pStringProviders.pMainStringProvider mainProvider,Object object) {
		// The object must be a pMediaDocumentGroup, the class given at registration; anything
		// else throws ClassCastException. The text comes from the group's default provider with
		// children.
		pMediaLibrary.pMediaDocumentGroup group = (pMediaLibrary.pMediaDocumentGroup)object;
		return pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_WITH_CHILDREN.toString(mainProvider,group);
	}	
	
}
