package tv.selridor.fwrk.tmdb;

/**
 * The year of the movie's release date (035's YearProvider): "2019-05-31" gives "2019".
 */
final class YearResource extends MovieMetadata {

	YearResource(pTMDBPlugin plugin, String id, String key) {
		super(id, key);
	}

	@Override
	public final String readField(TMDBMovie movie) {
		return movie == null ? null : movie.getReleaseYear();
	}
}
