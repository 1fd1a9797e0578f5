package tv.selridor.fwrk.tmdb;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pMediaGenre;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pAPIClient$pAPIResponse;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringCoding;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pListUtil$pListIterator;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Client for the TMDB "/3/" endpoints. Constructors are private, so instances come only from
 * getInstance, which keeps one client per ordered list of preferred languages.
 */
public final class TmdbClient extends pAPIClient {

	/**
	 * The property for the API key.
	 */
	private static final pConfigObfuscatedProperty apiKey;
	static {
		apiKey = new pConfigObfuscatedProperty("api.(${ID}).api.key", "#ieqwoHBKJU51ni6gh6561fepF2lcjxnKeMKalg419rVzi3oU/f1nNd0vwYmFdseGbdnEYvj3sKn6z/eydeLYnw==", true, true, true, false);
	}

	/**
	 * The property for the base API URL.
	 */
	private static pConfigProperty baseUrl = new pConfigProperty("api.(${ID}).url.base", "https://api.themoviedb.org", true, true, true, true);

	/**
	 * The property for the API configuration body.
	 */
	private static final pConfigProperty configurationBody = new pConfigProperty("api.(${ID}).reply.(configuration).body", null, true, true, true, true);

	/**
	 * The property for the API configuration last modified timestamp.
	 */
	private static final pConfigLongProperty configurationLastModified;
	static {
		configurationLastModified = new pConfigLongProperty("api.(${ID}).reply.(configuration).lastModified", 0L, 0L, Long.MAX_VALUE, true, true, true, true);
	}

	/**
	 * The property for the backdrop thumbnail size.
	 */
	public static final pConfigProperty backdropThumbnailSize = new pConfigProperty("api.(${ID}).image.backdrop.thumbnail.size", "", true, true, true, true);

	/**
	 * Creates the property for the logo thumbnail size, which is not kept in a field.
	 */
	static {
		new pConfigProperty("api.(${ID}).image.logo.thumbnail.size", "", true, true, true, true);
	}

	/**
	 * The property for the poster thumbnail size.
	 */
	public static final pConfigProperty posterThumbnailSize = new pConfigProperty("api.(${ID}).image.poster.thumbnail.size", "", true, true, true, true);

	/**
	 * The property for the profile thumbnail size.
	 */
	public static final pConfigProperty profileThumbnailSize = new pConfigProperty("api.(${ID}).image.profile.thumbnail.size", "", true, true, true, true);

	/**
	 * The name of the user properties file.
	 */
	public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.tmdb.pAPIClient_TMDB";

	/**
	 * The cached clients.
	 */
	private static HashMap clientCache = new HashMap();

	/**
	 * The lock.
	 */
	private static Object lock = new Object();

	/**
	 * The current configuration.
	 */
	private static ImagesConfiguration configuration = null;

	/**
	 * Creates a new <code>TmdbClient</code> instance.
	 *
	 * @param preferredLangs The preferred languages. It can be <code>null</code>.
	 */
	private TmdbClient(String[] preferredLangs) {
		// "*" is the client ID used by every instance that getInstance creates.
		this("*", preferredLangs);
	}

	/**
	 * Creates a new <code>TmdbClient</code> instance.
	 *
	 * @param clientID       The client ID. It cannot be <code>null</code>.
	 * @param preferredLangs The preferred languages. It can be <code>null</code>.
	 */
	private TmdbClient(String clientID, String[] preferredLangs) {
		super(clientID);
		setPreferredLangs(preferredLangs);
	}

	/**
	 * Returns the base URL.
	 *
	 * @return The base URL.
	 */
	public final String getBaseURL() {
		return getConfigHandler().getValidString(baseUrl);
	}

	/**
	 * Returns the tracing prefix.
	 *
	 * @return The tracing prefix.
	 */
	public final String getTracePrefix() {
		return "TMDBApi";
	}

	/**
	 * Builds an <code>pHttpClient</code> instance.
	 *
	 * @return The built <code>pHttpClient</code> instance.
	 */
	protected final pHttpClient buildHttpClient() {
		return new ApiKeyHttpClient(this, "default");
	}

	/**
	 * Converts the given JSON array to a list of <code>Movie</code> instances.
	 *
	 * @param jsonArray           The JSON array.
	 * @param appendToResponse    A comma separated list of sub methods that will use the append_to_response feature.
	 * @param requestedResultLang The requested result language. It can be <code>null</code>.
	 * @return The converted list of <code>Movie</code> instances.
	 */
	private List toMovieList(JSONArray jsonArray, String appendToResponse, String requestedResultLang) {
		// A null or empty array returns the shared Movie.EMPTY_LIST instead of a new list.
		if (jsonArray == null) {
			return Movie.EMPTY_LIST;
		}
		if (jsonArray.size() <= 0) {
			return Movie.EMPTY_LIST;
		}
		ArrayList result;

		result = new ArrayList();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject eleJSON;
			String movieID;
			Movie movie;

			eleJSON = jsonArray.getJSONObject(i);
			// A missing element or id makes the whole conversion return null, not a partial list.
			if (eleJSON == null) {
				return null;
			}
			movieID = eleJSON.getString("id");
			if (movieID == null) {
				return null;
			}

			// Each entry triggers its own detail request, plus a second one when
			// requestedResultLang is valid, so a list of n results costs n or 2n requests.
			movie = getMovieByID2(movieID, appendToResponse, requestedResultLang);
			result.add(movie);
		}

		return result;
	}

	/**
	 * Returns the <code>Movie</code>s belonging to the given keyword.
	 *
	 * @param keyWordID           The keyword ID.
	 * @param appendToResponse    Not used.
	 * @param requestedResultLang Not used.
	 * @param includeAll          Not used.
	 * @return The corresponding <code>Movie</code>s if any, <code>null</code> otherwise.
	 */
	public final List getMoviesByKeyword(String keyWordID, String appendToResponse, String requestedResultLang, boolean includeAll) {
		JSONObject topJSON;
		JSONArray resultsJSON;
		StringBuilder buf;
		String urlPath;

		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getMoviesByKeyWordID('", keyWordID, "', '", (String) null, "', '", (String) null, "')");
		}

		buf = new StringBuilder();
		buf.append("/3/keyword/").append(keyWordID).append("/movies?language");
		buf.append((String) null).append("&api_key=");
		buf.append(getConfigHandler().getValidString(apiKey));
		urlPath = buf.toString();

		topJSON = fetchJSON(urlPath);
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			return toMovieList(resultsJSON, null, null);
		}

		return Movie.EMPTY_LIST;
	}

	/**
	 * Find the <code>Movie</code> matching the given metadata belonging to the given collection.
	 *
	 * @param movies   The list of <code>Movie</code>.
	 * @param metadata The metadata.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	private static Movie findByCollection(List movies, Map metadata) {
		Object collection;
		String collectionName;

		// Titles are compared ignoring case. The first movie in list order whose collection name
		// matches wins. A missing or invalid "collection" entry yields null.
		collection = metadata.get("collection");
		collectionName = pString.valueOf(collection, null);
		if (pString.isValid(collectionName)) {
			int nbrMovies;

			nbrMovies = movies.size();
			for (int i = 0; i < nbrMovies; i++) {
				Movie movie;
				MovieCollection movieCollection;

				movie = (Movie) movies.get(i);
				movieCollection = movie.getCollection();
				if (movieCollection != null) {
					if (pString.equalsIgnoreCase(movieCollection.getString("name"), collectionName)) {
						return movie;
					}
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Find the <code>Movie</code> whose runtime is the closest to the length given in the metadata.
	 *
	 * @param movies   The list of <code>Movie</code>.
	 * @param metadata The metadata.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	private static Movie findByRuntime(List movies, Map metadata) {
		Object length;

		length = metadata.get("metadata.length");
		if (length instanceof pDuration) {
			Movie bestMovie;
			long bestDelta;
			long mdMs;

			bestMovie = null;
			bestDelta = Long.MAX_VALUE;
			mdMs = ((pDuration) length).getMilliseconds();
			for (Iterator it = movies.iterator(); it.hasNext();) {
				Movie iMovie;
				long movieMs;

				iMovie = (Movie) it.next();
				// The runtime is in minutes and the metadata length is in milliseconds. For
				// example, a runtime of 95 gives 5,700,000 ms. A runtime of 0 or less is skipped
				// as unknown.
				movieMs = iMovie.getRuntime() * 60000L;
				if (movieMs > 0) {
					// The strict "<" keeps the earlier movie on a tie. With a length of 95
					// minutes, runtimes of 90 and 100 both differ by 300,000 ms, so the 90-minute
					// movie is kept.
					if ((movieMs > mdMs) && ((movieMs - mdMs) < bestDelta)) {
						bestMovie = iMovie;
						bestDelta = movieMs - mdMs;
					} else if ((movieMs < mdMs) && ((mdMs - movieMs) < bestDelta)) {
						bestMovie = iMovie;
						bestDelta = mdMs - movieMs;
					} else if (movieMs == mdMs) {
						bestMovie = iMovie;
						bestDelta = 0;
					}
				}
			}

			return (bestMovie != null) ? bestMovie : null;
		}

		return null;
	}

	/**
	 * Find the <code>Movie</code> matching the given metadata belonging to the given directors.
	 *
	 * @param movies   The list of <code>Movie</code>.
	 * @param metadata The metadata.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	private static Movie findByDirector(List movies, Map metadata) {
		Object directors;
		String directorsStr;
		pListUtil$pListIterator directorsIT;

		directors = metadata.get("metadata.directors");
		directorsStr = pString.valueOf(directors, null);
		// The metadata directors are split on "|". Only the first token, directorsIT.get(0), is
		// compared against each movie's directors, ignoring case.
		directorsIT = pStringTrimTokenizer.split(directorsStr, '|');
		if (directorsIT.size() > 0) {
			int nbrMovies;

			nbrMovies = movies.size();
			for (int i = 0; i < nbrMovies; i++) {
				Movie movie;
				boolean found;

				movie = (Movie) movies.get(i);
				found = false;
				search:
				{
					MovieCast cast;
					String director;

					cast = movie.getCast();
					if (cast != null) {
						List castDirectors;
						int nbrDirectors;

						castDirectors = cast.getDirectors();
						director = (String) directorsIT.get(0);
						nbrDirectors = castDirectors.size();
						for (int j = 0; j < nbrDirectors; j++) {
							if (((CastMember) castDirectors.get(j)).getName().equalsIgnoreCase(director)) {
								found = true;
								break search;
							}
						}
					}
				}
				// The first movie in list order that has that director is returned. Movies without
				// a cast are skipped.
				if (found) {
					return movie;
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Find the <code>Movie</code> matching the given metadata belonging to the given genre.
	 *
	 * @param movies   The list of <code>Movie</code>.
	 * @param metadata The metadata.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	private Movie findByGenre(List movies, Map metadata) {
		Object genres;
		String genresStr;
		pListUtil$pListIterator genresIT;

		genres = metadata.get("metadata.genre");
		genresStr = pString.valueOf(genres, null);
		// Metadata genres are split on "|" and each valid token is compared with the movie's genre
		// names through pMediaGenre.equals.
		genresIT = pStringTrimTokenizer.split(genresStr, '|');
		if (genresIT.size() > 0) {
			Movie bestMovie;
			int bestCount;
			int nbrMovies;
			int nbrGenres;

			bestMovie = null;
			bestCount = 0;
			nbrMovies = movies.size();
			nbrGenres = genresIT.size();
			for (int i = 0; i < nbrMovies; i++) {
				Movie iMovie;
				int nbrMatches;

				iMovie = (Movie) movies.get(i);
				nbrMatches = 0;
				for (int j = 0; j < nbrGenres; j++) {
					String iGenre;
					boolean iGenreMathed;

					iGenre = (String) genresIT.get(j);
					iGenreMathed = false;
					genreMatched:
					{
						JSONArray movieGenres;

						if (pString.isValid(iGenre)) {
							movieGenres = iMovie.getJSONArray("genres");
							if (movieGenres != null) {
								for (int k = 0; k < movieGenres.size(); k++) {
									JSONObject movieGenreJSON;
									String movieGenre;

									movieGenreJSON = (JSONObject) movieGenres.get(k);
									// A null genre entry stops scanning that movie's genres for
									// this token. Any entries after it are not checked.
									if (movieGenreJSON == null) {
										break;
									}
									movieGenre = movieGenreJSON.getString("name");
									if (pMediaGenre.equals(movieGenre, iGenre)) {
										iGenreMathed = true;
										break genreMatched;
									}
								}
							}
						}
					}
					if (iGenreMathed) {
						nbrMatches++;
					}
				}
				// The movie matching the most genre tokens wins. A tie keeps the earlier movie,
				// and a movie with zero matches is never chosen here.
				if (nbrMatches > bestCount) {
					bestMovie = iMovie;
					bestCount = nbrMatches;
				}
			}
			if (bestMovie != null) {
				return bestMovie;
			}

			// Fallback when no genre name matched: each token is resolved to a pMediaGenre in
			// token order. For each movie, it is tried first with origin country and original
			// language, then with production countries and spoken languages, all against the
			// preferred languages.
			for (int i = 0; i < nbrGenres; i++) {
				String iGenre;
				pMediaGenre mediaGenre;

				iGenre = (String) genresIT.get(i);
				mediaGenre = pMediaGenre.getInstance(iGenre);
				if (mediaGenre != null) {
					for (Iterator it = movies.iterator(); it.hasNext(); ) {
						Movie iMovie;

						iMovie = (Movie) it.next();
						if (mediaGenre.matches(
							iMovie.getStrings("genres", "name"),
							iMovie.getStrings("origin_country"),
							iMovie.getStrings("original_language"),
							getPreferredLangs())) {
							return iMovie;
						}
						if (mediaGenre.matches(
							iMovie.getStrings("genres", "name"),
							iMovie.getStrings("production_countries", "iso_3166_1"),
							iMovie.getStrings("spoken_languages", "iso_639_1"),
							getPreferredLangs())) {
							return iMovie;
						}
					}
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Returns the <code>Movie</code> having the given title.
	 *
	 * @param title               The title. It cannot be <code>null</code>.
	 * @param canonicalTitle      The canonical title. It can be <code>null</code>.
	 * @param aliasTitle          Not used.
	 * @param requestedResultLang The requested result language. It can be <code>null</code>.
	 * @param metadata            The metadata. It can be <code>null</code>.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	public final Movie getMovieByTitle2(String title, String canonicalTitle, String aliasTitle, String requestedResultLang, Map metadata) {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getMovieByTitle('", title, "', '", (String) null, "')");
		}

		String searchTitle;
		CharSequence canonicalizedTitle;
		JSONObject topJSON;
		JSONArray resultsJSON;
		Movie result;

		// The first search uses the normalized title, or the canonical title when it is given. The
		// retry below searches with pHumanText's canonical form of the raw title instead.
		searchTitle = TitleMatcher.normalizeTitle(title, canonicalTitle);

		pURLBuilder pathBuilder = new pURLBuilder("/3/search/movie", "query", searchTitle, "api_key", getConfigHandler().getValidString(apiKey));
		topJSON = fetchJSON(pathBuilder.toString());
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			// Results are always filtered against the raw title, not the search string, and with
			// the default append_to_response list.
			result = selectMovieByTitle(resultsJSON, title, null, metadata, requestedResultLang);
			if (result != null) {
				return result;
			}
		}

		// Retry with the canonicalized title:
		canonicalizedTitle = pHumanText.canonicalize(title, 0, title.length());
		pathBuilder.clear();
		pathBuilder.setPath("/3/search/movie", "query", canonicalizedTitle, "api_key", getConfigHandler().getValidString(apiKey));
		topJSON = fetchJSON(pathBuilder.toString());
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			result = selectMovieByTitle(resultsJSON, title, null, metadata, requestedResultLang);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Selects the best <code>Movie</code> matching the given criteria.
	 *
	 * @param resultsJSON         The JSON array that contains a list of <code>Movie</code> to select the best from.
	 * @param title               The title to select the best <code>Movie</code>.
	 * @param appendToResponse    A comma separated list of sub methods that will use the append_to_response feature.
	 * @param metadata            The metadata to select the best <code>Movie</code> from the titled matches.
	 * @param requestedResultLang The requested result language. It can be <code>null</code>.
	 * @return The best matching <code>Movie</code> using additional metadata if any was matched provided.
	 */
	private Movie selectMovieByTitle(JSONArray resultsJSON, String title, String appendToResponse, Map metadata, String requestedResultLang) {
		if (resultsJSON == null) {
			return null;
		}
		if (resultsJSON.size() <= 0) {
			return null;
		}

		int size;
		String normalizedTitle;
		List titledMatches;
		List matches;

		size = resultsJSON.size();
		normalizedTitle = TitleMatcher.normalizeTitle(title);
		titledMatches = new ArrayList();
		matches = null;
		search:
		{
			// Pass one keeps results whose "title" matches, or else whose "original_title"
			// matches. Each kept result costs one or two detail requests.
			for (int i = 0; i < size; i++) {
				JSONObject eleJSON;
				String movieID;
				String eleTitle;
				eleJSON = resultsJSON.getJSONObject(i);
				// A null element or id leaves the labeled block with matches still null, so the
				// method returns null. This discards any movies already collected.
				if (eleJSON == null) {
					break search;
				}
				movieID = eleJSON.getString("id");
				if (movieID == null) {
					break search;
				}
				eleTitle = eleJSON.getString("title");
				if ((eleTitle != null) && TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
					titledMatches.add(getMovieByID2(movieID, appendToResponse, requestedResultLang));
				} else {
					eleTitle = eleJSON.getString("original_title");
					if (eleTitle != null) {
						if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
							titledMatches.add(getMovieByID2(movieID, appendToResponse, requestedResultLang));
						}
					}
				}
			}
			// Only when nothing matched by title, every result is fetched in full and its
			// alternative titles are compared with namesMatch. This costs one detail fetch per
			// result, matched or not.
			if (titledMatches.isEmpty()) {
				for (int i = 0; i < size; i++) {
					JSONObject eleJSON;
					String movieID;
					Movie movie;
					String[] altTitles;

					eleJSON = resultsJSON.getJSONObject(i);
					if (eleJSON == null) {
						break search;
					}
					movieID = eleJSON.getString("id");
					if (movieID == null) {
						break search;
					}
					movie = getMovieByID2(movieID, appendToResponse, requestedResultLang);
					altTitles = movie.getAlternativeTitles();
					for (int j = 0, jn = altTitles.length; j < jn; j++) {
						if (namesMatch(title, altTitles[j])) {
							titledMatches.add(movie);
							break;
						}
					}
				}
			}

			matches = titledMatches;
		}
		if (matches == null) {
			return null;
		}

		// With zero matches the result is null and with one it is that movie. With several, the
		// tie-breakers run only when metadata is given, in this order: director, collection,
		// runtime, genre. Otherwise the first match is returned.
		switch (matches.size()) {
			case 0:
				// Nothing matched:
				return null;
			case 1:
				// Only one matched:
				return (Movie) matches.get(0);
			default: {
				// Multiple matched:
				if (metadata != null) {
					// Look at the directors as a secondary matching criteria:
					Movie selectedMovie;
					selectedMovie = findByDirector(matches, metadata);
					if (selectedMovie != null) {
						return selectedMovie;
					}

					// Look at the collection as a heuristics:
					selectedMovie = findByCollection(matches, metadata);
					if (selectedMovie != null) {
						return selectedMovie;
					}

					// Look at the runtime as a secondary matching criteria:
					selectedMovie = findByRuntime(matches, metadata);
					if (selectedMovie != null) {
						return selectedMovie;
					}

					// Look at the genre as a secondary matching criteria:
					selectedMovie = findByGenre(matches, metadata);
					if (selectedMovie != null) {
						return selectedMovie;
					}
				}

				return (Movie) matches.get(0);
			}
		}
	}

	/**
	 * Returns the <code>Movie</code> having the given IMDb ID.
	 *
	 * @param title               The title. It cannot be <code>null</code>.
	 * @param canonicalTitle      The canonical title. It can be <code>null</code>.
	 * @param imdbID              The IMDb ID.
	 * @param appendToResponse    Not used.
	 * @param requestedResultLang The requested result language. It can be <code>null</code>.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	public final Movie getMovieByIMDBID2(String title, String canonicalTitle, String imdbID, String appendToResponse, String requestedResultLang) {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getMovieByIMDBID('", title, "', ", imdbID, ", '", (String) null, "')");
		}

		String searchTitle;
		JSONObject topJSON;
		JSONArray resultsJSON;

		searchTitle = TitleMatcher.normalizeTitle(title, canonicalTitle);
		topJSON = fetchJSON(new pURLBuilder("/3/search/movie", "query", searchTitle, "api_key", getConfigHandler().getValidString(apiKey)).toString());
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			for (int i = 0; i < resultsJSON.size(); i++) {
				JSONObject eleJSON;
				String movieID;
				Movie movie;
				String movieIMDBID;

				eleJSON = resultsJSON.getJSONObject(i);
				if (eleJSON == null) {
					return null;
				}
				movieID = eleJSON.getString("id");
				if (movieID == null) {
					return null;
				}
				// Every result is fetched in full until one has a matching "imdb_id", ignoring
				// case. imdbID must not be null when any result carries an imdb_id.
				movie = getMovieByID2(movieID, null, requestedResultLang);
				movieIMDBID = movie.getString("imdb_id");
				if (movieIMDBID != null) {
					if (imdbID.equalsIgnoreCase(movieIMDBID)) {
						return movie;
					}
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Returns the <code>Movie</code> having the given title and production year.
	 *
	 * @param title               The title. It cannot be <code>null</code>.
	 * @param canonicalTitle      The canonical title. It can be <code>null</code>.
	 * @param year                The production year.
	 * @param appendToResponse    Not used.
	 * @param requestedResultLang The requested result language. It can be <code>null</code>.
	 * @return The corresponding <code>Movie</code> if any, <code>null</code> otherwise.
	 */
	public final Movie getMovieByTitleAndYear2(String title, String canonicalTitle, int year, String appendToResponse, String requestedResultLang) {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getMovieByTitleAndYear('", title, "', ", pString.toString(year), ", '", (String) null, "')");
		}

		String searchTitle;
		JSONObject topJSON;
		JSONArray resultsJSON;
		Movie result;

		searchTitle = TitleMatcher.normalizeTitle(title, canonicalTitle);
		topJSON = fetchJSON(new pURLBuilder("/3/search/movie", "query", searchTitle, "api_key", getConfigHandler().getValidString(apiKey)).toString());
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			// The title used to filter results is the canonical title when it is given, else the
			// raw title.
			result = selectMovieByTitleAndYear(resultsJSON, TitleMatcher.normalizeTitle((canonicalTitle != null) ? canonicalTitle : title), year, null, requestedResultLang);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Selects the best <code>Movie</code> matching the given criteria.
	 *
	 * @param resultsJSON         The JSON array that contains a list of <code>Movie</code> to select the best from.
	 * @param title               The title to select the best <code>Movie</code>.
	 * @param year                The production year of the title.
	 * @param appendToResponse    A comma separated list of sub methods that will use the append_to_response feature.
	 * @param requestedResultLang The requested result language. It can be <code>null</code>.
	 * @return The best matching <code>Movie</code> using additional metadata if any was matched provided.
	 */
	private Movie selectMovieByTitleAndYear(JSONArray resultsJSON, String title, int year, String appendToResponse, String requestedResultLang) {

		// resultsJSON is not checked for null here, so callers must pass a non-null array.
		int size;
		String normalizedTitle;
		String yearStr;
		String yearM1Str;
		String yearP1Str;
		int titleMatches;

		size = resultsJSON.size();
		normalizedTitle = TitleMatcher.normalizeTitle(title);
		yearStr = pString.toString(year);
		yearM1Str = pString.toString(year - 1);
		// A release is accepted when its date string starts with year-1, year, or year+1. For
		// example, with year 2010, "2009-12-25", "2010-05-14" and "2011-01-07" all qualify. The
		// first qualifying result wins, not the one in the exact year.
		yearP1Str = pString.toString(year + 1);
		titleMatches = 0;
		for (int i = 0; i < size; i++) {
			JSONObject eleJSON;
			String movieID;
			String releaseDateStr;
			eleJSON = resultsJSON.getJSONObject(i);
			if (eleJSON == null) {
				return null;
			}
			movieID = eleJSON.getString("id");
			if (movieID == null) {
				return null;
			}
			releaseDateStr = pJSONUtil.getString(eleJSON, "release_date");
			if (releaseDateStr != null) {
				String eleTitle;
				eleTitle = pJSONUtil.getString(eleJSON, "title");
				if (releaseDateStr != null) {
					if (eleTitle != null) {
						if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
							if (releaseDateStr.equals(yearStr) || releaseDateStr.startsWith(yearStr)) {
								titleMatches++;
								// The "continue" means a result counts at most once, even when
								// both its title and original title match.
								continue;
							} else if (releaseDateStr.equals(yearM1Str) || releaseDateStr.startsWith(yearM1Str)) {
								titleMatches++;
								continue;
							} else if (releaseDateStr.equals(yearP1Str) || releaseDateStr.startsWith(yearP1Str)) {
								titleMatches++;
								continue;
							}
						}
					}
				}
				eleTitle = pJSONUtil.getString(eleJSON, "original_title");
				if (releaseDateStr != null) {
					if (eleTitle != null) {
						if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
							if (releaseDateStr.equals(yearStr) || releaseDateStr.startsWith(yearStr)) {
								titleMatches++;
							} else if (releaseDateStr.equals(yearM1Str) || releaseDateStr.startsWith(yearM1Str)) {
								titleMatches++;
							} else if (releaseDateStr.equals(yearP1Str) || releaseDateStr.startsWith(yearP1Str)) {
								titleMatches++;
							}
						}
					}
				}
			}
		}
		// More than one qualifying result counts as ambiguous and yields null. The loops below
		// therefore find at most one candidate.
		if (titleMatches > 1) {
			return null;
		}

		for (int i = 0; i < size; i++) {
			JSONObject eleJSON;
			String movieID;
			String releaseDateStr;

			eleJSON = resultsJSON.getJSONObject(i);
			if (eleJSON == null) {
				return null;
			}
			movieID = eleJSON.getString("id");
			if (movieID == null) {
				return null;
			}
			releaseDateStr = pJSONUtil.getString(eleJSON, "release_date");
			if (releaseDateStr != null) {
				String eleTitle;
				eleTitle = pJSONUtil.getString(eleJSON, "title");
				if (eleTitle != null) {
					if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
						if (releaseDateStr.equals(yearStr) || releaseDateStr.startsWith(yearStr)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearM1Str) || releaseDateStr.startsWith(yearM1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearP1Str) || releaseDateStr.startsWith(yearP1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						}
					}
				}
				eleTitle = pJSONUtil.getString(eleJSON, "original_title");
				if (eleTitle != null) {
					if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
						if (releaseDateStr.equals(yearStr) || releaseDateStr.startsWith(yearStr)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearM1Str) || releaseDateStr.startsWith(yearM1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearP1Str) || releaseDateStr.startsWith(yearP1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						}
					}
				}
			}
		}
		// The last pass reads the release date and titles from each full movie record instead of
		// the search summary. Each result here costs a detail fetch, and the chosen one is fetched
		// a second time.
		for (int i = 0; i < size; i++) {
			JSONObject eleJSON;
			String movieID;
			Movie movie;
			String releaseDateStr;
			eleJSON = resultsJSON.getJSONObject(i);
			if (eleJSON == null) {
				return null;
			}
			movieID = eleJSON.getString("id");
			if (movieID == null) {
				return null;
			}

			movie = getMovieByID2(movieID, appendToResponse, requestedResultLang);
			releaseDateStr = movie.getString("release_date");
			if (releaseDateStr != null) {
				String eleTitle;
				eleTitle = movie.getString("title");
				if (eleTitle != null) {
					if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
						if (releaseDateStr.equals(yearStr) || releaseDateStr.startsWith(yearStr)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearM1Str) || releaseDateStr.startsWith(yearM1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearP1Str) || releaseDateStr.startsWith(yearP1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						}
					}
				}
				eleTitle = movie.getString("original_title");
				if (eleTitle != null) {
					if (TitleMatcher.titlesMatch(normalizedTitle, eleTitle)) {
						if (releaseDateStr.equals(yearStr) || releaseDateStr.startsWith(yearStr)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearM1Str) || releaseDateStr.startsWith(yearM1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						} else if (releaseDateStr.equals(yearP1Str) || releaseDateStr.startsWith(yearP1Str)) {
							return getMovieByID2(movieID, appendToResponse, requestedResultLang);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Used to fetch collection informations by ID.
	 *
	 * @param collectionID        The collection ID.
	 * @param appendToResponse    A comma separated list of sub methods that will use the append_to_response feature.
	 * @param requestedResultLang Not used.
	 * @return The collection informations.
	 */
	public final MovieCollection getCollectionByID2(String collectionID, String appendToResponse, String requestedResultLang) {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getCollectionByID('", collectionID, "', '", appendToResponse, "')");
		}

		JSONObject json;
		String urlPath;
		MovieCollection collection;

		// The collection is fetched first. Its images endpoint is then fetched separately and
		// attached as fallback JSON.
		urlPath = "/3/collection/" + collectionID + "?api_key=";
		urlPath = urlPath + getConfigHandler().getValidString(apiKey);
		urlPath = urlPath + (pString.isValid(appendToResponse) ? ("&append_to_response=" + appendToResponse) : "");

		json = fetchJSON(urlPath);
		collection = new MovieCollection(this, json, null);

		urlPath = "/3/collection/" + collectionID + "/images?api_key=";
		urlPath = urlPath + getConfigHandler().getValidString(apiKey);
		collection.setFallbackJson(fetchJSON(urlPath));
		if (pString.isValid((String) null)) {
			urlPath = urlPath + "&language=" + (String) null;
			json = fetchJSON(urlPath);
			MovieCollection localCollection;
			localCollection = new MovieCollection(this, json, null);
			localCollection.setParent(collection);
			return localCollection;
		}

		return collection;
	}

	/**
	 * Used to fetch movie informations by ID.
	 *
	 * @param movieID             The movie ID.
	 * @param appendToResponse    A comma separated list of sub methods that will use the append_to_response feature.
	 * @param requestedResultLang The requested result language or <code>null</code>.
	 * @return The movie informations.
	 */
	public final Movie getMovieByID2(String movieID, String appendToResponse, String requestedResultLang) {
		if (appendToResponse == null) {
			// A null argument requests the full default set of sub-resources, while an empty
			// string requests none, because isValid fails on it.
			appendToResponse = "casts,images,alternative_titles,keywords,trailers,translations,releases,recommendations";
		}
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getMovieByID('", movieID, "', '", appendToResponse, "')");
		}

		JSONObject defaultJSON;
		JSONObject requestedJSON;
		String urlPath;
		Movie movie;

		urlPath = "/3/movie/" + movieID + "?api_key=";
		urlPath = urlPath + getConfigHandler().getValidString(apiKey);
		urlPath = urlPath + (pString.isValid(appendToResponse) ? ("&append_to_response=" + appendToResponse) : "");

		defaultJSON = fetchJSON(urlPath);
		movie = new Movie(this, defaultJSON, null);
		// With a valid requestedResultLang, a second request adds "&language=". The localized
		// Movie is returned with the default-language Movie as its fallback.
		if (pString.isValid(requestedResultLang)) {
			requestedJSON = fetchJSON(urlPath + "&language=" + requestedResultLang);
			Movie requestedMovie = new Movie(this, requestedJSON, requestedResultLang);
			requestedMovie.setFallbackMovie(movie);
			return requestedMovie;
		}

		return movie;
	}

	/**
	 * Returns the <code>Person</code> whose name matches the given name.
	 *
	 * @param name         The name to match.
	 * @param payload      A comma separated list of sub methods to use the append_to_response feature.
	 * @param includeAdult <code>true</code> if movies for adults may be included, <code>false</code> otherwise.
	 * @return The corresponding <code>Person</code> if any, <code>null</code> otherwise.
	 */
	private Person searchPersonByName(String name, String payload, boolean includeAdult) {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getPersonByName('", name, "', '", payload, "', ", Boolean.toString(includeAdult), ")");
		}

		String normalizedName;
		pURLBuilder searchPath;
		JSONObject topJSON;
		JSONArray resultsJSON;

		// The search query is the normalized name, but matching below uses the raw name.
		normalizedName = TitleMatcher.normalizeTitle(name, null);
		searchPath = new pURLBuilder("/3/search/person", "query", normalizedName, "api_key", getConfigHandler().getValidString(apiKey));
		if (includeAdult) {
			searchPath.param("include_adult", true);
		}
		topJSON = fetchJSON(searchPath.toString());
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			for (int i = 0; i < resultsJSON.size(); i++) {
				JSONObject eleJSONObject;
				String eleName;
				String elePersonID;
				Person person;
				eleJSONObject = resultsJSON.getJSONObject(i);
				// A null element ends the search with null, even if later results could match.
				if (eleJSONObject == null) {
					return null;
				}
				eleName = eleJSONObject.getString("name");
				// The first result whose search name passes namesMatch is returned without further
				// checks. Results with another name cost a full person fetch, and are accepted
				// only if Person.hasName confirms the name.
				if ((eleName != null) && namesMatch(name, eleName)) {
					elePersonID = eleJSONObject.getString("id");
					if (elePersonID != null) {
						return getPersonByID2(elePersonID, payload);
					}
				} else {
					if (eleName != null) {
						elePersonID = eleJSONObject.getString("id");
						if (elePersonID != null) {
							person = getPersonByID2(elePersonID, payload);
							if (person.hasName(name)) {
								return person;
							}
						}
					}
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Returns the <code>Person</code> whose name matches the given name and that participated in the identified person movies.
	 *
	 * @param name         The name to match.
	 * @param movieIDs     The list of identified person movie.
	 * @param payload      Not used.
	 * @param includeAdult <code>true</code> if movies for adults may be included, <code>false</code> otherwise.
	 * @return The corresponding <code>Person</code> if any, <code>null</code> otherwise.
	 */
	public final Person getPersonByName2(String name, List movieIDs, String payload, boolean includeAdult) {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getPersonByName('", name + "', [" + pString.toString(movieIDs) + "], '" + (String) null + "', ", Boolean.toString(includeAdult), ")");
		}

		// Without movie titles, the first matching person is returned directly.
		if (movieIDs == null || movieIDs.size() == 0) {
			return searchPersonByName(name, null, includeAdult);
		}

		String normalizedName;
		pURLBuilder searchPath;
		JSONObject topJSON;
		JSONArray resultsJSON;

		normalizedName = TitleMatcher.normalizeTitle(name, null);
		searchPath = new pURLBuilder("/3/search/person", "query", normalizedName, "api_key", getConfigHandler().getValidString(apiKey));
		if (includeAdult) {
			searchPath.param("include_adult", true);
		}
		topJSON = fetchJSON(searchPath.toString());
		resultsJSON = topJSON.getJSONArray("results");
		if (resultsJSON != null) {
			ArrayList matches;
			matches = new ArrayList();
			for (int i = 0; i < resultsJSON.size(); i++) {
				JSONObject eleJSONObject;
				String eleName;
				String elePersonID;
				Person person;
				eleJSONObject = resultsJSON.getJSONObject(i);
				if (eleJSONObject == null) {
					return null;
				}
				eleName = eleJSONObject.getString("name");
				if ((eleName != null) && namesMatch(name, eleName)) {
					elePersonID = eleJSONObject.getString("id");
					if (elePersonID != null) {
						matches.add(getPersonByID2(elePersonID, null));
					}
				} else {
					if (eleName != null) {
						elePersonID = eleJSONObject.getString("id");
						if (elePersonID != null) {
							person = getPersonByID2(elePersonID, null);
							if (person.hasName(name)) {
								matches.add(person);
							}
						}
					}
				}
			}

			// A single candidate is accepted without checking any movie. With no candidates the
			// loop below does nothing and null is returned.
			if (matches.size() == 1) {
				return (Person) matches.get(0);
			}

			for (int i = 0; i < matches.size(); i++) {
				Person iPerson;
				int personMovieHits;

				iPerson = (Person) matches.get(i);
				personMovieHits = 0;
				for (Iterator it = movieIDs.iterator(); it.hasNext();) {
					String iMovieName;
					Movie iMovie;

					// Each entry is looked up as a title through getMovieByTitle2, and the
					// person's ID is checked against that movie's cast.
					iMovieName = (String) it.next();
					iMovie = getMovieByTitle2(iMovieName, null, null, null, null);
					if (iMovie != null) {
						if (iMovie.hasCastMember(iPerson.getID())) {
							personMovieHits++;
							// A candidate is accepted once it appears in every listed movie or in
							// three of them. For example, with five titles, three hits are enough,
							// while with two titles both must hit. Candidates are tried in search
							// order.
							if ((personMovieHits == movieIDs.size()) || (personMovieHits >= 3)) {
								return iPerson;
							}
						}
					}
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Returns the <code>Person</code> having the given person ID.
	 *
	 * @param personID The person ID to match.
	 * @param payload  A comma separated list of sub methods to use the append_to_response feature.
	 * @return The corresponding <code>Person</code> if any, <code>null</code> otherwise.
	 */
	private Person getPersonByID2(String personID, String payload) {
		if (payload == null) {
			// A null payload requests images and credits, while an empty string requests no
			// sub-resources.
			payload = "images,credits";
		}
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(getTracePrefix(), "getPersonByID('", personID, "', '", payload, "')");
		}

		pURLBuilder searchPath;
		JSONObject topJSON;

		searchPath = new pURLBuilder();
		searchPath.setPath("/3/person/", personID);
		searchPath.param("api_key", getConfigHandler().getValidString(apiKey));
		if (pString.isValid(payload)) {
			searchPath.param("append_to_response", payload);
		}
		topJSON = fetchJSON(searchPath.toString());
		return new Person(this, topJSON);
	}

	/**
	 * Fetches the given URL in JSON format.
	 *
	 * @param urlStr The URL to fetch. It cannot be <code>null</code>.
	 * @return The corresponding JSON representation.
	 */
	private JSONObject fetchJSON(String urlStr) {
		// Every request path goes through pAPIClient.checkHTTPS against the configured base URL
		// before it is invoked. The reply must be a JSON object, because of the cast.
		pAPIClient.checkHTTPS(getBaseURL(), urlStr);
		return (JSONObject) pAPIClient$pAPIResponse.valueOf(super.invoke(urlStr, null, pJSONUtil.CONVERTER_TO_JSON, true, true));
	}

	/**
	 * Returns the current images configuration.
	 *
	 * @return The current images configuration.
	 */
	public final ImagesConfiguration getConfiguration() {
		// The lock and the configuration field are static, so every client shares one
		// configuration and at most one fetch runs at a time.
		synchronized (lock) {
			if (configuration == null) {
				String configurationStr = null;
				long lastModifiedValue = 0;

				configurationStr = getConfigHandler().getString(configurationBody);
				lastModifiedValue = getConfigHandler().getLong(configurationLastModified);
				// A stored body is reused only if a positive timestamp was also stored and
				// pDateUtil.compareDates returns 0 against the current time. Otherwise the
				// configuration is fetched again.
				if ((configurationStr != null) && (lastModifiedValue > 0)) {
					if (pDateUtil.compareDates(System.currentTimeMillis(), lastModifiedValue) == 0) {
						try {
							// If the stored body does not parse or cannot build an
							// ImagesConfiguration, the exception is swallowed and the code falls
							// through to a network fetch.
							configuration = new ImagesConfiguration(this, (JSONObject) JSONSerializer.toJSON(configurationStr));
							return configuration;
						} catch (Exception e) {
							// Falls back to fetching the configuration.
						}
					}
				}

				try {
					JSONObject configJSON = null;

					configJSON = fetchJSON("/3/configuration?api_key=" + getConfigHandler().getValidString(apiKey));
					// The field is set before the body and timestamp are persisted. If persisting
					// throws, this process still uses the fetched configuration, but the next
					// process fetches again.
					configuration = new ImagesConfiguration(this, configJSON);
					configurationBody.setValue(getUserProperties(), this, configJSON.toString());
					configurationLastModified.setValue(getUserProperties(), this, pString.toString(System.currentTimeMillis()));
				} catch (Exception e) {
					// On failure the field stays null and null is returned. Because of the null
					// check, the next call retries the fetch.
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(getTracePrefix(), "Failed to get TMDB configuration", e);
					}
				}
			}

			return configuration;
		}
	}

	/**
	 * Returns true if the given names can be considered as matching and therefore the same person. This method provides a match approximation to deal with
	 * different encodings between characters in the given name and the accented ISO-8859-1 character it is supposed to represent.
	 *
	 * @param name1 The first name.
	 * @param name2 The second name.
	 * @return <code>true</code> if the names match, <code>false</code> otherwise.
	 */
	private static boolean namesMatch(String name1, String name2) {
		if (pMediaUtil.compareStringsIgnoreCase(name1, name2, true) == 0) {
			return true;
		}

		// Handle cases where an Unicode encoded UTF-8 character is inserted as two characters instead of a single accented ISO-8859-1 character:
		byte[] nameBytes;
		char[] name2Chars;
		int name1Len;

		// The bytes come from the platform default charset and are decoded as UTF-8. If that
		// default is ISO-8859-1, a name stored as the two characters "Ã©" becomes the single
		// character "é" and can then line up with name1.
		nameBytes = name2.getBytes();
		name2Chars = pStringCoding.decode(pUseEncoding.CHARSET_UTF_8, nameBytes, 0, nameBytes.length);
		name1Len = name1.length();
		// The later per-character loop indexes both names by the same position, so the lengths
		// must match first. A 10-character name1 never matches a name that still has 11 characters
		// after decoding.
		if (name1Len != name2Chars.length) {
			// Not same count of characters:
			return false;
		}

		Collator compareUtil = Collator.getInstance();
		compareUtil.setStrength(Collator.PRIMARY);
		if (compareUtil.compare(name1, name2) == 0) {
			return true;
		}

		// This comparison ignores case only. Accents must match exactly once the lengths agree.
		for (int i = 0; i < name1Len; i++) {
			if (Character.toLowerCase(name1.charAt(i)) != Character.toLowerCase(name2Chars[i])) {
				// A character does not match:
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the default instance of <code>TmdbClient</code>.
	 *
	 * @return The default instance of <code>TmdbClient</code>.
	 */
	public static TmdbClient getDefaultInstance() {
		return getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED);
	}

	/**
	 * Returns the instance of <code>TmdbClient</code> for the given preferred languages.
	 *
	 * @param preferredLangs The preferred languages.
	 * @return The instance of <code>TmdbClient</code> for the given preferred languages.
	 */
	public static synchronized TmdbClient getInstance(String[] preferredLangs) {
		String langCode;
		// The cache key joins the languages with "|" in their given order. For example,
		// {"fr","en"} and {"en","fr"} give two separate clients.
		langCode = pStringList.toString(preferredLangs, "|", false);
		// The method is already synchronized on the class. The inner lock on clientCache also
		// orders it against any other code that locks the map.
		synchronized (clientCache) {
			TmdbClient client;
			client = (TmdbClient) clientCache.get(langCode);
			if (client == null) {
				client = new TmdbClient(preferredLangs);
				clientCache.put(langCode, client);
			}
			return client;
		}
	}
}
