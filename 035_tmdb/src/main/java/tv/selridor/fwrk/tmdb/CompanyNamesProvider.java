/*
 * Builds a string of video sources for trailers of unreleased films related to a movie: those it
 * recommends and those sharing any of its keywords. Both searches go through the movie's
 * TmdbClient and feed one HashSet, so a trailer found twice is appended once, in no fixed order.
 * Returns null for a null movie or when no trailer is found.
 */
package tv.selridor.fwrk.tmdb;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.selridor.ptools.string.pString;

final class CompanyNamesProvider extends MediaStringBase  {

	CompanyNamesProvider(pTMDBPlugin plugin, String key, String dependencyKey) {
		super(key, null);
	}

	@Override
	public final String fetchFromRecord(Movie src) {
		if (src == null)
			return null;

		Movie movie = src;
		HashSet<YoutubeTrailer> trailers = new HashSet<YoutubeTrailer>();
		// trailers of unreleased recommended movies
		{
			List<String> ids = movie.getRecommendationIds();
			for (int i = 0, t = ids.size(); i < t; i++) {
				Movie recommended = movie.getApi().getMovie(ids.get(i), null, null);
				// Any status other than Released, compared ignoring case, counts as unreleased.
				if (!pString.equalsIgnoreCase(recommended.getString("status"), "Released")) {
					YoutubeTrailer trailer = recommended.getTrailer();
					if (trailer != null)
						trailers.add(trailer);
				}
			} // for
		} // scope

		// trailers of unreleased movies sharing a keyword
		{
			// Despite the variable name, these are keyword ids taken from the nested keywords
			// list.
			List<String> genres = movie.getStrings("keywords", "keywords", "id");
			final TmdbClient api = movie.getApi();
			for (int i = 0, t = genres.size(); i < t; i++) {
				List<Movie> list = api.getMoviesByKeyword(genres.get(i), null, null, false);
				for (int j = 0, z = list.size(); j < z; j++) {
					Movie m = list.get(j);
					if (m != null && !pString.equalsIgnoreCase(m.getString("status"), "Released")) {
						YoutubeTrailer trailer = m.getTrailer();
						if (trailer != null)
							trailers.add(trailer);
					}
				} // for
			} // for
		}
		if (trailers.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (YoutubeTrailer trailer : trailers)
				appendVideoSource(sb, trailer);
			return sb.toString();
		}

		return null;
	}

}
