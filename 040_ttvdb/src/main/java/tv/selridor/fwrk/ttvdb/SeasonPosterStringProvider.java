/*
 * Builds the comma-prefixed list of season poster image keys for a matched episode from its series
 * info images, filtered by the episode's search languages. It needs both the episode and a match,
 * else null; a missing or blank airedSeason value counts as season "1".
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class SeasonPosterStringProvider extends EpisodeTitleStringProvider
{
	SeasonPosterStringProvider(pTTVDBPlugin plugin, String id, String nameDataKey)
	{
		super(id, null);
	}

	@Override
	public final String lookupEpisodeTitle(pMainStringProvider baseStringProvider,
			pTVShows_Episode wrappedEpisode, TVEpisode episodeMatch)
	{
		if ((wrappedEpisode == null) || (episodeMatch == null)) {
			return null;
		}
		else {
			String episodeSeason;

			if (!pString.isValid(episodeSeason = episodeMatch.getString("airedSeason"))) {
				episodeSeason = "1";
			}

			return pTTVDBPlugin.buildImageUris(episodeMatch.getSeriesRef().getInfo().getImages(pTTVDBPlugin.getSearchLanguages(wrappedEpisode)).getSeasonPosters(episodeSeason));
		}
	}

}
