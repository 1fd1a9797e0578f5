/*
 * Maps a path ID to a source label: IDs beginning with "ttvdb:" give "TheTVDB.com", and any other
 * ID gives null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class TTVDBSourceName extends pDefaultStringProvider {

	TTVDBSourceName(pTTVDBPlugin ttvdb, String parenId, Class type) {
		super(parenId, type);
	}

	@Override
	public final String toString(pMainStringProvider mainProvider, Object key) {

		// The key must be a String; a null key throws on startsWith.
		String pathId = (String) key;
		if (pathId.startsWith("ttvdb:")) {
			return "TheTVDB.com";
		}

		return null;
	}
}
