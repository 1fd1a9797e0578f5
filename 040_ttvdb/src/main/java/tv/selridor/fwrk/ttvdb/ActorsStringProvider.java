/*
 * Supplies, for a matched episode, the comma-prefixed list of image keys that
 * pTTVDBPlugin.buildImageUris builds from the name-matched series images in the episode's search
 * languages; with no match it gives null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class ActorsStringProvider extends EpisodeTitleStringProvider
{
	ActorsStringProvider(pTTVDBPlugin plugin, String id, String nameDataKey)
	{
		super(id, null);
	}

	@Override
	public final String lookupEpisodeTitle(pMainStringProvider baseStringProvider,
			pTVShows_Episode episode, TVEpisode episodeMatch)
	{
		if (episodeMatch != null) {
			return pTTVDBPlugin.buildImageUris(episodeMatch.getSeriesData().getImages(pTTVDBPlugin.getSearchLanguages(episode)).getNameMatch());
		}
		return null;
	}

}
