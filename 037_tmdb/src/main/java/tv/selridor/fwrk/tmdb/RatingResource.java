/*
 * Takes the inherited field reading and appends "/10", so 7.3 becomes "7.3/10"; null stays null.
 */
package tv.selridor.fwrk.tmdb;

final class RatingResource extends MovieMetadata {
	RatingResource(pTMDBPlugin plugin, String name, String field) {
		super(name, field);
	}

	@Override
	public final String readField(TMDBMovie movie) {
		String value = super.readField(movie);
		if (value != null) {
			value += "/10";
		}
		return value;
	}
}
