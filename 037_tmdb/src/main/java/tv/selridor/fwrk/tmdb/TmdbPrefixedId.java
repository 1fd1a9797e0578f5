/*
 * Prefixes a movie's field value with "tmdb:", so "603" becomes "tmdb:603". Invalid values give
 * null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class TmdbPrefixedId extends MovieMetadata {

	TmdbPrefixedId(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBMovie data) {
		String id = super.readField(data);
		if (pString.isValid(id))
			return "tmdb:".concat(id);
		return null;
	}

}
