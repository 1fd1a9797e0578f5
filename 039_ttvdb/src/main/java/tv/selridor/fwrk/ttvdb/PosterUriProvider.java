package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class PosterUriProvider.
 */
final class PosterUriProvider extends EpisodeFieldProvider {
	
	/**
 * Instantiates a new poster uri provider.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param id the id
 */
PosterUriProvider(pTTVDBPlugin api,String parentID,String id) {
		super(parentID,null);
	}
	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.ttvdb.EpisodeFieldProvider#resolveEpisodeValue(pStringProviders.pMainStringProvider, pHasValues, TTVDBEpisode)
	 */
	@Override
	public final String resolveEpisodeValue(pStringProviders.pMainStringProvider mainProvider,pHasValues hasValues,TTVDBEpisode episode) {
		if(episode != null) {
			// Returns the series' posters, not images of the episode, filtered by the item's
			// search languages. The result is null when there are none.
			return pTTVDBPlugin.toURIs(episode.getSeries().getImages(pTVShowUtil.getSearchLanguages(hasValues)).getPosters());
		}
		return null;
	}

}
