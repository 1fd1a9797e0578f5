/*
 * Reduces the date string from the base class to the part before its first hyphen.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class YearProvider extends MediaStringBase {

	YearProvider(pTMDBPlugin plugin, String key, String dependencyKey) {
		super(key, dependencyKey);
	}

	/**
	 * return year from full date
	 */
	@Override
	public final String fetchFromRecord(Movie src) {
		String str = super.fetchFromRecord(src);
		if (pString.isValid(str)) {
			int idx = str.indexOf('-');
			// For 2010-05-14, idx is 4 and 2010 is returned; a prefix that pString rejects yields
			// null.
			if (pString.isValid(str, 0, idx))
				return str.substring(0, idx);
		}
		return null;
	}

}
