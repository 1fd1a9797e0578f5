package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class NetworkProvider.
 */
final class NetworkProvider extends EpisodeFieldProvider {
	
	/**
 * Instantiates a new network provider.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param id the id
 */
NetworkProvider(pTTVDBPlugin api,String parentID,String id) {
		super(parentID,id);
	}
	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.ttvdb.EpisodeFieldProvider#resolveEpisodeValue(pStringProviders.pMainStringProvider, pHasValues, TTVDBEpisode)
	 */
	@Override
	public final String resolveEpisodeValue(pStringProviders.pMainStringProvider mainProvider,pHasValues hasValues,TTVDBEpisode episode) {
		if(episode != null) {
			// The network is read from the episode's season, not from the episode itself.
			return episode.getSeason().getString("network");
		}
		return null;
	}

}
