/*
 * Renders a Movie as its title plus year in parentheses, so title Alien and year 1979 give Alien
 * (1979); a null year leaves the bare title.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final
class TitleYearStringProvider extends pDefaultStringProvider  {

	TitleYearStringProvider(pTMDBPlugin plugin, Class<?> srcType) {
		super(srcType);
	}

	public final String toString(pMainStringProvider pMainStringProvider, Object src) {
		// The cast requires a Movie source.
		Movie movie = (Movie) src;
		String year = movie.getYear();
		return year != null ? movie.getString("title") + " (" + year + ")" : movie.getString("title");
	}

}
