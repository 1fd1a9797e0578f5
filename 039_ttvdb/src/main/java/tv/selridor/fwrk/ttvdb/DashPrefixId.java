/*
 * Episode provider that takes the value resolved by EpisodeFieldProvider and returns only the part
 * before the first dash.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

final class DashPrefixId extends EpisodeFieldProvider {

	DashPrefixId(pTTVDBPlugin ttvdb, String parenId, String key) {
		super(parenId, key);
	}

	@Override
	public final String resolveEpisodeValue(pMainStringProvider mainProvider,
			pHasValues hasValues, TTVDBEpisode episode) {

		String id = super.resolveEpisodeValue(mainProvider, hasValues, episode);
		if (pString.isValid(id)) {

			// For "123-45" the index is 3, so "123" is returned if pString.isValid accepts that
			// range; a failing check gives null.
			int index = id.indexOf('-');
			if (!pString.isValid(id, 0, index)) {
				return null;
			}

			return id.substring(0, index);
		}
		return null;
	}
}
