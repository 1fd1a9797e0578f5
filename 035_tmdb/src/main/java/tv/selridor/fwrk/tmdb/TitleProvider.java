/*
 * Supplies the movie's content ratings value for its key, or null when the movie is null.
 */
package tv.selridor.fwrk.tmdb;

final class TitleProvider extends MediaStringBase  {

	TitleProvider(pTMDBPlugin plugin, String key, String dependencyKey) {
		super(key, dependencyKey);
	}

	@Override
	public final String fetchFromRecord(Movie src) {
		return src == null ? null : src.getContentRatings();
	}


}
