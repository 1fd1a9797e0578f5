package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class ThumbnailUriProvider.
 */
final class ThumbnailUriProvider extends EpisodeFieldProvider {
	
	/**
 * Instantiates a new thumbnail uri provider.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param id the id
 */
ThumbnailUriProvider(pTTVDBPlugin api,String parentID,String id) {
		super(parentID,id);
	}
	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.ttvdb.EpisodeFieldProvider#resolveEpisodeValue(pStringProviders.pMainStringProvider, pHasValues, TTVDBEpisode)
	 */
	@Override
	public final String resolveEpisodeValue(pStringProviders.pMainStringProvider mainProvider,pHasValues hasValues,TTVDBEpisode episode) {
		if(episode != null) {
			// The episode itself is wrapped as a poster-type banner. The leading comma gives the
			// single uri the same list form that toURIs returns.
			String out = pTTVDBPlugin.toURI(new EpisodeBanner(episode, (TTVDBClient)episode.getApi(), episode.getJSONObject(),ImageType.POSTER));
			if(out != null)
				return ","+out;
		}
		return null;
	}

}
