/*
 * Passes the string data to pTMDBPlugin.parseImageLanguage and returns its text unchanged. The
 * cast requires String data.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class TmdbUrlString extends pDefaultStringProvider {

	TmdbUrlString(pTMDBPlugin tmdbPlugin, String name, Class<?> type) {
		super(name, type);
	}

	public final String toString(pMainStringProvider mainProvider, Object data) {
		String str = (String) data;
		return pTMDBPlugin.parseImageLanguage(str);
	}

}
