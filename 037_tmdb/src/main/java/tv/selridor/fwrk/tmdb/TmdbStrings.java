package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class TmdbStrings {
	/**
	 * Each of these becomes a blank, e.g. "Alien: Resurrection" becomes "Alien  Resurrection".
	 */
	static final char[] separatorChars = ":-/!_".toCharArray();

	// Replaces the separator characters with blanks; falls back to defaultValue if value is null.
	static String getName(String defaultValue, String value) {
		return pString.replaceChars(value == null ? defaultValue : value, separatorChars, ' ');
	}
}
