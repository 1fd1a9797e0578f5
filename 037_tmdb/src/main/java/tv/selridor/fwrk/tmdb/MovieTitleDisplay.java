/*
 * Renders a TMDBMovie as its title and adds the release year in parentheses when known, so title X
 * with year Y gives "X (Y)". Without a year only the title is returned. The data must be a
 * non-null TMDBMovie.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class MovieTitleDisplay extends pDefaultStringProvider {

	MovieTitleDisplay(pTMDBPlugin plugin, Class<?> type) {
		super(type);
	}

	public final String toString(pMainStringProvider mainProvider, Object data) {
		TMDBMovie movie = (TMDBMovie) data;
		String year = movie.getReleaseYear();
		return (year != null) ? pStringUtil.concat(movie.getString("title"), " (", year, ")") : movie.getString("title");
	}

}
