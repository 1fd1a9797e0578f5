/*
 * Turns the movie's runtime in minutes into clock-style text with pDuration.minutesToClockString;
 * a null movie gives null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pDuration;

final class MovieRuntime extends MovieMetadata {

	MovieRuntime(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBMovie data) {
		return data == null ? null : pDuration.minutesToClockString(data.getRuntime()).toString();
	}

}
