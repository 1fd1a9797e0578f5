/*
 * Prefixes a person's field value with "tmdb:", so "287" becomes "tmdb:287". Invalid values give
 * null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class TmdbPrefixedValue extends ActorMetadata {

	TmdbPrefixedValue(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBPerson data) {
		String value = super.readField(data);
		if (pString.isValid(value))
			return "tmdb:".concat(value);
		return null;
	}

}
