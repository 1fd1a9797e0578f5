package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

/**
 * The movie's web site, as a comma-led uri list entry (035's SiteUrisProperty).
 */
final class SiteUrisResource extends MovieMetadata {

	SiteUrisResource(pTMDBPlugin plugin, String id, String key) {
		super(id, key);
	}

	/**
	 * "http://x" becomes ",http://x"; a blank or missing value gives null.
	 */
	@Override
	public final String readField(TMDBMovie movie) {
		String value;
		if (movie != null && pString.isValid(value = movie.getUTF8String(getKey())))
			return ",".concat(value);
		return null;
	}
}
