/*
 * Joins the cast names from the movie's credits with "|". The key argument is not passed on, so
 * getKey is null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringList;

final class CastNames extends MovieMetadata {

	CastNames(pTMDBPlugin plugin, String name, String key) {
		super(name, null);
	}

	public final String readField(TMDBMovie data) {
		return data == null ? null : pStringList.toString(data.getCredits().getCastNames(), "|", true);
	}

}
