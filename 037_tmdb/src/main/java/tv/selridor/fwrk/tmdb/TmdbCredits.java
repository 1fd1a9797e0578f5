/*
 * For "tmdb:"-prefixed strings, extracts the id with pTMDBPlugin.extractTmdbId and returns
 * TMDBImage.getOriginalUrl built with the default API client. Other strings give null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class TmdbCredits extends pDefaultStringProvider {

	TmdbCredits(pTMDBPlugin plugin, String name, Class<?> type) {
		super(name, type);
	}

	public final String toString(pMainStringProvider mainProvider, Object data) {
		String str = (String) data;
		return str.startsWith("tmdb:") ? TMDBImage.getOriginalUrl(TMDBApiClient.getDefaultInstance(), pTMDBPlugin.extractTmdbId(str)) : null;
	}

}
