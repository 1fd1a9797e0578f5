/*
 * Object provider that ignores its source and returns the shared default TmdbClient on every call.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class ConfiguredObjectProvider extends pDefaultObjectProvider {

		ConfiguredObjectProvider(
				pTMDBPlugin plugin, 
					String dependencyKey,Class<?> retType) {
			super(dependencyKey, retType);
		}

		/**
		 * Both arguments are unused.
		 */
		public final Object toObject(pMainObjectProvider pMainObjectProvider, Object src) {
			return TmdbClient.getDefaultInstance();
		}


	}
