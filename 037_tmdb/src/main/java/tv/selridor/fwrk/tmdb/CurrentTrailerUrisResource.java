package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * The movie's current trailer, the first YouTube one (TMDBMovie.getTrailer), as a "|url:..." entry;
 * null when there is none.
 */
final class CurrentTrailerUrisResource extends MovieMetadata {

	CurrentTrailerUrisResource(pTMDBPlugin plugin, String id, String key) {
		super(id, null);
	}

	@Override
	public final String readField(TMDBMovie movie) {
		if (movie == null)
			return null;
		pBaseStringBuilder sb = new pBaseStringBuilder();
		appendVideos(sb, movie.getTrailer());
		return sb.length() > 0 ? sb.toString() : null;
	}
}
