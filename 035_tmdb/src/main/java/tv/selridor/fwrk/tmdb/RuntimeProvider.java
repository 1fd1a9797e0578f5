/*
 * Formats a movie's runtime in minutes as a clock-style string via pDuration, or returns null for
 * a null movie.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pDuration;

final class RuntimeProvider extends MediaStringBase {

	RuntimeProvider(pTMDBPlugin plugin, String key,String dependencyKey) {
		super(key, dependencyKey);
	}

	@Override
	public final String fetchFromRecord(Movie src) {
		return src == null ? null : pDuration.minutesToClockString(src.getRuntime()).toString();
	}

}
