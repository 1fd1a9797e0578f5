/*
 * Object provider that parses the string data with pTMDBPlugin.parseImageDimension and returns the
 * result. The cast requires String data.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class TmdbIdObject extends pDefaultObjectProvider {

	TmdbIdObject(pTMDBPlugin tmdbPlugin, String name, Class<?> type) {
		super(name, type);
	}

	public final Object toObject(pMainObjectProvider mainProvider, Object data) {
		String str = (String) data;
		return pTMDBPlugin.parseImageDimension(str);
	}

}
