/*
 * Exposes a movie's poster images as one comma-led URI string through formatImageUris, or null
 * without a movie.
 */
package tv.selridor.fwrk.tmdb;

final class PosterUrisResource extends MovieMetadata {
	PosterUrisResource(pTMDBPlugin plugin, String id, String param) {
		super(id, null);
	}

	@Override
	public final String readField(TMDBMovie movie) {
		if (movie != null) {
			return pTMDBPlugin.formatImageUris(movie.getPosters());
		}
		return null;
	}
}
