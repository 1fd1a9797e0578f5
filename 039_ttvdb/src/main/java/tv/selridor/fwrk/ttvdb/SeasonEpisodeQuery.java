/*
 * Episode provider that does not read a field: it returns URIs of the series' images for the
 * episode's aired season, fetched in the item's search languages.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class SeasonEpisodeQuery extends EpisodeFieldProvider {

	SeasonEpisodeQuery(pTTVDBPlugin ttvdb, String parenId, String key) {
		// The key is replaced with null because resolveEpisodeValue below never reads it.
		super(parenId, null);
	}

	@Override
	public final String resolveEpisodeValue(pMainStringProvider mainProvider,
			pHasValues hasValues, TTVDBEpisode episode) {

		// The item is needed for getSearchLanguages, so the test path, which passes null, yields
		// null.
		if (hasValues == null) {
			return null;
		}
		if (episode == null) {
			return null;
		}

		String season = episode.getString("airedSeason");
		// A missing aired season falls back to season "1".
		if (!pString.isValid(season)) {
			season = "1";
		}

		return pTTVDBPlugin.toURIs(episode.getSeason().getSeries()
				.getImages(pTVShowUtil.getSearchLanguages(hasValues))
				.getSeasonImages(season));
	}
}
