/*
 * Returns the movie's text from getCertifications, not a title field; a null movie gives null.
 */
package tv.selridor.fwrk.tmdb;

final class MovieOriginalTitle extends MovieMetadata {

	MovieOriginalTitle(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBMovie data) {
		return data == null ? null : data.getCertifications();
	}

}
