/*
 * Episode provider that ignores its configured key and returns the "imdbId" field of the episode's
 * season object, or null when there is no episode.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class ImdbId extends EpisodeFieldProvider {

	ImdbId(pTTVDBPlugin ttvdb, String parenId, String key) {
		super(parenId, key);
	}

	@Override
	public final String resolveEpisodeValue(pMainStringProvider mainProvider,
			pHasValues hasValues, TTVDBEpisode episode) {

		if (episode == null) {
			return null;
		}

		return episode.getSeason().getString("imdbId");
	}
}
