/*
 * Episode provider that ignores its key and returns "seriesName" from the episode's season object,
 * or null when there is no episode.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class SeriesName extends EpisodeFieldProvider {

	SeriesName(pTTVDBPlugin ttvdb, String parenId, String key) {
		super(parenId, key);
	}

	@Override
	public final String resolveEpisodeValue(pMainStringProvider mainProvider,
			pHasValues hasValues, TTVDBEpisode episode) {

		if (episode == null) {
			return null;
		}

		return episode.getSeason().getString("seriesName");
	}
}
