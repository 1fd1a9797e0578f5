/*
 * Maps an id string to a fixed source label when it starts with "tmdb:" and to null otherwise.
 * Data that is null or not a String fails.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class SourceNameProvider extends pDefaultStringProvider {

	SourceNameProvider(pTMDBPlugin plugin, String name, Class<?> type) {
		super(name, type);
	}

	public final String toString(pMainStringProvider mainProvider, Object data) {
		String str = (String) data;
		return str.startsWith("tmdb:") ? "The Movie Database" : null;
	}

}
