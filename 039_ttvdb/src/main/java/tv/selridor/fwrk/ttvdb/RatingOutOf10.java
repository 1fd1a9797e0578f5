/*
 * Episode provider that appends "/10" to the field resolved by EpisodeFieldProvider, so "7.5"
 * becomes "7.5/10".
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class RatingOutOf10 extends EpisodeFieldProvider {

	RatingOutOf10(pTTVDBPlugin ttvdb, String parentId, String key) {
		super(parentId, key);
	}

	@Override
	public final String resolveEpisodeValue(pMainStringProvider mainProvider,
			pHasValues hasValues, TTVDBEpisode episode) {
		String rating = super.resolveEpisodeValue(mainProvider, hasValues,
				episode);
		// Only null is filtered, which keeps a missing rating null rather than "null/10".
		if (rating != null) {
			return rating + "/10";
		}
		return null;
	}
}
