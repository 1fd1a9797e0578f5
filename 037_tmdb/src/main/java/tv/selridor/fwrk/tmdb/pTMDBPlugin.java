/*
 * Registers resources that map library metadata keys to values read from movie, person and TV show
 * records, and resolves which movie or person record belongs to an item. findMovie caches its
 * outcome on the item under "pTMDBApi.pMovie" as a movie, the NULL marker or a wrapped exception.
 * It searches each preferred language and then the media's main language through searchMovie,
 * which falls back from IMDb id to title variants, alternate title keys and splitting at
 * separators. findPerson applies the same caching to actors after resolving the movies linked to
 * them. The closing helpers build and parse "tmdb:<path> dim:WxH lang" image URI strings.
 */
package tv.selridor.fwrk.tmdb;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.fwrk.net.pAPIClient.pException;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Single instance, built lazily by getDefaultInstance; the private constructor registers every
 * resource.
 */
public class pTMDBPlugin extends pBasePlugin {
	
	final static String errorKey = "tmdb:" + "error";
	/**
	 * Alternate title keys that searchMovie tries in this order once the plain title and its
	 * variants fail; each value is queried as is and then normalized.
	 */
	private static final String titleKeys[] = new String[] {
			"metadata.title.alt",
			"metadata.title.sort",
			"metadata.title.group"
	};
	private static pTMDBPlugin instance;
	static Object[] lineBreakReplacements = new Object[] {
			Pattern.compile("\n"),
			"<br>\n"
	};
	
	/**
	 * Alternating Pattern and replacement pairs that normalizeTitle applies in order, so the array
	 * length must stay even: non-letters become spaces, then runs of spaces shrink to one.
	 */
	private static Object[] nonAlphaReplacements = new Object[] {
			Pattern.compile("[^\\p{Alpha}]"),
			" ",
			Pattern.compile(" +"),
			" "
	};

	/**
	 * Shared by getTVShowMetadata and getTVEpisodeMetadata; the subclass supplies the id keys and
	 * the API client.
	 */
	static pTVShowUtil tvShowUtil = new TmdbTVShowUtil("pTMDBApi");

	/**
	 * Reached only through getDefaultInstance, so these registrations run once.
	 */
	private pTMDBPlugin() {
		addResource(new SourceNameProvider(this, "metadata.provider", String.class));
		
		addResource(new TmdbCredits(this, "resolve.image.uri", String.class));
		addResource(new TmdbImages(this, "resolve.thumbnail.async.metadata.backdrop.uris", String.class));
		addResource(new TmdbVideos(this, "resolve.thumbnail.async.metadata.poster.uris", String.class));
		addResource(new TmdbReviews(this, "resolve.thumbnail.async.metadata.image.uris", String.class));
		addResource(new TmdbIdObject(this, "metadata.dimension", String.class));
		addResource(new TmdbUrlString(this, "metadata.lang", String.class));
		
		addResource(new GenreNames(this, "metadata.actors", null));
		addResource(new MovieMetadata("metadata.adult", "adult"));
		addResource(new CountryNames(this, "metadata.author", null));
		addResource(new HomepageUrl(this, "metadata.backdrop.uris", null));
		addResource(new JsonNameList("metadata.countries", "production_countries"));
		addResource(new MovieMetadata("metadata.description", "overview"));
		addResource(new MovieMetadata("metadata.description.long", "overview"));
		addResource(new MovieMetadata("metadata.length", "runtime"));
		addResource(new CastNames(this, "metadata.directors", null));
		addResource(new JsonNameList("metadata.genre", "genres"));
		addResource(new TmdbPrefixedId(this, "metadata.ids", "id"));
		addResource(new TmdbIdList(this, "metadata.recommended.ids", "recommendations"));

		addResource(new MovieMetadata("metadata.imdb.id", "imdb_id"));
		addResource(new PosterUrisResource(this, "metadata.poster.uris", null));
		addResource(new RatingResource(this, "metadata.rating", "vote_average"));
		addResource(new MovieMetadata("metadata.release.date", "release_date"));
		addResource(new SiteUrisResource(this, "metadata.site.uris", "homepage"));
		
		addResource(new JsonNameList("metadata.studios", "production_companies"));

		addResource(new MovieMetadata("metadata.tagline", "tagline"));
		addResource(new TagsResource(this, "metadata.tags", "keywords"));
		addResource(new MovieMetadata("metadata.title", "title"));

		addResource(new MovieMetadata("metadata.title.org", "original_title"));
		addResource(new MovieMetadata("metadata.tmdb.id", "id"));
		addResource(new TrailerUrisResource(this, "metadata.trailer.uris", null));
		addResource(new CurrentTrailerUrisResource(this, "current.metadata.trailer.uris", null));

		addResource(new YearResource(this, "metadata.year", "release_date"));
		addResource(new MovieOriginalTitle(this, "async.metadata.tv.content.rating", "releases"));
		addResource(new MovieRuntime(this, "async.metadata.length", "runtime"));
		addResource(new MovieTitleDisplay(this, TMDBMovie.class));
		
		addResource(new ActorMetadata("metadata.birth.date", "birthday"));
		addResource(new ActorMetadata("metadata.death.date", "deathday"));
		addResource(new ActorMetadata("async.metadata.description", "biography"));
		addResource(new RegexCleanedValue(this, "async.metadata.description.html", "biography"));
		addResource(new TmdbPrefixedValue(this, "async.metadata.ids", "id"));
		addResource(new ProfileUrl(this, "async.metadata.image.uris", null));
		addResource(new ActorMetadata("async.metadata.imdb.id", "imdb_id"));
		addResource(new CommaPrefixedValue(this, "async.metadata.site.uris", "homepage"));
		addResource(new ActorMetadata("async.metadata.tmdb.id", "id"));
		addResource(new ClearCachedReferences(this, "clear.temp.data", pHasValues.class));

		addResource(new ActorMetadata(pMediaUtil.METADATA_TYPE.ACTOR.getAsyncID(), "name"));
		addResource(new AlsoKnownAs(this, pMediaUtil.METADATA_TYPE.ALIASES.getAsyncID(), "foo"));
		addResource(new ImageUrl(this, "metadata.backdrop.uris", null));

		addResource(new ClearTempData(this, "clear.temp.data", pHasValues.class));
		addResource(new ClearAllTempData(this, "clear.temp.data.all", pHasValues.class));

		addResource(new Homepage(this, "metadata.image.uris", "stills"));
		addResource(new ClearTempDataProvider(this, "clear.temp.data", pHasValues.class));
		addResource(new ClearAllTempDataProvider(this, "clear.temp.data.all", pHasValues.class));
		
		addResource(new NewDefaultObjectProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.getproperties", Object.class));
		addResource(new NewDefaultObjectProvider2(this, "pMediaLibraryHTTPViewer.object.provider.server.setproperties", Object.class));
	}
	
	/**
	 * Returns the cached record when present; a cached NULL means an earlier lookup found nothing,
	 * and a cached pException is rethrown, so a failed lookup is not repeated on every call.
	 */
	static TMDBMovie findMovie(pHasValues hasValues) throws Exception {
		try {
			Object obj = hasValues.getValue("pTMDBApi.pMovie");
			if (obj instanceof TMDBMovie) {
				return (TMDBMovie)obj;
			}
			if (obj == pObject.NULL) {
				return null;
			}
			if (obj instanceof pException) {
				throw (pException)obj;
			}
			// The group title is preferred over the plain title; with neither, NULL is cached and
			// no search runs.
			String title = pStringProviders.getDefaultInstance("metadata.title.group", false).toString(hasValues);
			if (!pString.isValid(title)) {
				title = pStringProviders.getDefaultInstance("metadata.title", false).toString(hasValues);
			}
			if (!pString.isValid(title)) {
				storeMovie(hasValues, pObject.NULL);
				return null;
			}
			
			// A year of 0 or less makes queryMovie search by title alone.
			int year = pIntegerUtil.parseInteger(pStringProviders.getDefaultInstance("metadata.year", false).toString(hasValues), 10, 0);
			String[] preferredLangs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(hasValues); 
			
			// Hints passed to every title query for this item: length, genre (falling back to the
			// library file's default genre) and directors, each only when present. searchMovie may
			// add collection and alternative_title, which then remain for later languages.
			Map extraData = new HashMap();
			String[] key = {"metadata.length" };
			String propertyName;
			Object o;
			for (int index = 0; index < key.length; index++) {
				o = pObjectProviders.getDefaultInstance(propertyName = key[index]).toObject(hasValues);
				if (o != null) {
					extraData.put(propertyName, o);
				}
			}
			
			if (!pString.isValid(propertyName = pStringProviders.getDefaultInstance("metadata.genre", false).toString(hasValues)) &&
				hasValues instanceof pMediaLibrary.pMediaDocument) {
				propertyName = pMovies_Media.getDefaultGenre(((pMediaLibrary.pMediaDocument)hasValues).getFile());
			}
			if (pString.isValid(propertyName)) {
				extraData.put("metadata.genre", propertyName);
			}
			if (pString.isValid(propertyName = pMediaUtil.METADATA_TYPE.DIRECTORS.getProvider().toString(hasValues))) {
				extraData.put("metadata.directors", propertyName);
			}
			
			TMDBMovie movie;
			String lang;
			// The first language that matches wins; searchMovie has already stored that movie on
			// the item.
			for (int idx = 0, numLangs = preferredLangs.length; idx < numLangs; idx++) {
				lang = preferredLangs[idx];
				if ((movie = searchMovie(hasValues, title, year, lang, preferredLangs, extraData)) != null) {
					return movie;
				}
			}

			// check if the main language of the media file
			// was in the list of preferred languages
			String originalLang = pMediaUtil.getMainISOLanguage(hasValues);
			// The main language was already searched among the preferred ones, so NULL is cached
			// instead of repeating the search.
			for (int idx = 0, numLangs = preferredLangs.length; idx < numLangs; idx++) {
				if (preferredLangs[idx].equalsIgnoreCase(originalLang)) {
					storeMovie(hasValues, pObject.NULL);
					return null;
				}
			}
			
			// if not, search with the original language
			movie = searchMovie(hasValues, title, year, originalLang, preferredLangs, extraData);

			// A null result from the original-language search is cached as NULL.
			storeMovie(hasValues, movie);
			return movie;
		} catch (pException e) {
			throw e;
		} catch (Exception e) {
			storeMovie(hasValues, new pException(e));
			throw e;
		}
	}
	
	/**
	 * Turns null into the NULL marker so findMovie can tell "searched, nothing found" apart from
	 * "never searched".
	 */
	private static void storeMovie(pHasValues hasValues, Object movie) {
		hasValues.putValue("pTMDBApi.pMovie", movie == null ? pObject.NULL : movie);
	}

	/**
	 * Example: "Spider-Man 2" becomes "Spider Man ", because the hyphen and the digit both turn
	 * into spaces, the runs shrink to one, and the trailing space stays.
	 */
	private static String normalizeTitle(String title) {
		for (int idx = 0, max = nonAlphaReplacements.length; idx < max; idx += 2) {
			title = ((Pattern)nonAlphaReplacements[idx]).matcher(title).replaceAll((String)nonAlphaReplacements[idx + 1]);
		}
		
		return title;
	}
	
	/**
	 * Order: IMDb id, then the title and its variants, then each alternate title key, then a split
	 * at one colon, one hyphen or a trailing parenthesised part; null if all fail. Only the IMDb
	 * and alternate-key matches are stored here, since searchMovieTitle stores its own.
	 */
	private static TMDBMovie searchMovie(pHasValues hasValues, String title, int year, String lang, String[] preferredLangs, Map extraData) throws Exception {
		String imdbID = pStringProviders.getDefaultInstance("metadata.imdb.id", false).toString(hasValues);
		TMDBMovie movie;
		if (pString.isValid(imdbID) &&
			((movie = TMDBApiClient.getInstance(preferredLangs).getMovieByIMDBID2(title, title, imdbID, null, lang)) != null)) {
			storeMovie(hasValues, movie);
			return movie;
		}

		if (((movie = searchMovieVariants(hasValues, title, year, lang, preferredLangs, extraData)) != null)){
			return movie;
		}
		
		String key;
		String actualTitle;
		for (int idx = 0; idx < titleKeys.length; idx++) {
			if (pString.isValid(actualTitle = pStringProviders.getDefaultInstance(key = titleKeys[idx], false).toString(hasValues))) {
				if ((movie = queryMovie(title, actualTitle, year, lang, preferredLangs, extraData)) != null) {
					storeMovie(hasValues, movie);
					return movie;
				}
				if ((movie = queryMovie(title, normalizeTitle(actualTitle), year, lang, preferredLangs, extraData)) != null) {
					storeMovie(hasValues, movie);
					return movie;
				}
			}
		}
		
		// perhaps this is a series with a subtitle as filename separated by colon?
		int pos;
		// Applies only when exactly one colon has text on both sides, e.g. "Alien: Covenant" sets
		// collection "Alien", searches "Covenant", then "Alien- Covenant".
		if (((pos = title.indexOf(':')) > 0) &&
			(title.indexOf(':', pos + 1) < 0) &&
			pString.isValid(title, 0, pos) &&
			pString.isValid(title, pos + 1, title.length())) {
			if (extraData != null) {
				extraData.put("collection", pStringUtil.trim(title, 0, pos));
			}
			// search just for the part after the separator
			if ((movie = searchMovieVariants(hasValues, pStringUtil.trim(title, pos + 1, title.length()), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
			if ((movie = searchMovieVariants(hasValues, title.replace(':', '-'), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		
		// Same idea for a single hyphen, e.g. "Star Wars - A New Hope" sets collection "Star
		// Wars", searches "A New Hope", then "Star Wars" itself, read back from extraData.
		if (((pos = title.indexOf('-')) > 0) &&
			(title.indexOf('-', pos + 1) < 0) &&
			pString.isValid(title, 0, pos) &&
			pString.isValid(title, pos + 1, title.length())) {
			if (extraData != null) {
				extraData.put("collection", pStringUtil.trim(title, 0, pos));
			}
			// search just for the part after the separator
			if ((movie = searchMovieVariants(hasValues, pStringUtil.trim(title, pos + 1, title.length()), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
			
			// look for the series title
			if ((movie = searchMovieVariants(hasValues, pString.valueOf(extraData.get("collection"), null), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		
		// Handles a single "(" whose trimmed remainder ends in ")", e.g. "Amelie (Le Fabuleux
		// Destin)" stores "Le Fabuleux Destin" as alternative_title and searches the trimmed
		// "Amelie".
		if (((pos = title.indexOf('(')) > 0) &&
			(title.indexOf('(', pos + 1) < 0) &&
			pString.isValid(title, 0, pos) &&
			pString.isValid(title, pos + 1, title.length())) {
			int startName = pStringUtil.trimStart(title, pos + 1, title.length());
			int endName = pStringUtil.trimEnd(title, pos + 1, title.length());
			
			// The span must exceed one character, so a bare "()" leaves just ")" after the bracket
			// and is skipped.
			if (((endName - startName) > 1) && (title.charAt(endName - 1) == ')')) {
				if (extraData != null) {
					extraData.put("alternative_title", title.substring(startName, endName - 1));
				}
				// search just for the title
				startName = pStringUtil.trimStart(title, 0, pos);
				endName = pStringUtil.trimEnd(title, 0, pos);
				if ((movie = searchMovieVariants(hasValues, title.substring(startName, endName), year, lang, preferredLangs, extraData)) != null) {
					return movie;
				}
			}
		}
		
		return null;
	}

	/**
	 * Tries the title, then "The " plus the title unless it already starts that way, then the
	 * title without a trailing " - Part 1" to " - Part 4". The 9 stripped characters are that
	 * suffix, e.g. "Dune - Part 2" has length 13 and becomes "Dune".
	 */
	private static TMDBMovie searchMovieVariants(pHasValues hasValues, String title, int year, String lang, String[] preferredLangs, Map extraData) throws Exception {
		TMDBMovie movie;
		if ((movie = searchMovieTitle(hasValues, title, year, lang, preferredLangs, extraData)) != null) {
			return movie;
		}
		if (!pString.startsWithIgnoreCase(title, "The ")) {
			if ((movie = searchMovieTitle(hasValues, "The " + title, year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		
		if (pString.endsWithIgnoreCase(title, " - Part 1")) {
			if ((movie = searchMovieTitle(hasValues, pStringUtil.trim(title, 0, title.length() - 9), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 2")) {
			if ((movie = searchMovieTitle(hasValues, pStringUtil.trim(title, 0, title.length() - 9), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 3")) {
			if ((movie = searchMovieTitle(hasValues, pStringUtil.trim(title, 0, title.length() - 9), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 4")) {
			if ((movie = searchMovieTitle(hasValues, pStringUtil.trim(title, 0, title.length() - 9), year, lang, preferredLangs, extraData)) != null) {
				return movie;
			}
		}
		
		return null;
	}
	
	/**
	 * Queries the title as given, then its normalized form; a hit is stored on the item before it
	 * is returned.
	 */
	private static TMDBMovie searchMovieTitle(pHasValues hasValues, String title, int year, String lang, String[] preferredLangs, Map extraData) throws Exception {
		TMDBMovie movie;
		if ((movie = queryMovie(title, title, year, lang, preferredLangs, extraData)) != null) {
			storeMovie(hasValues, movie);
			return movie;
		}
		title = normalizeTitle(title);
		if ((movie = queryMovie(title, title, year, lang, preferredLangs, extraData)) != null) {
			storeMovie(hasValues, movie);
			return movie;
		}
		
		return null;
	}

	/**
	 * With a positive year it asks for title and year first, then falls back to title alone, so a
	 * year mismatch can still match; only the title-only calls receive extraData.
	 */
	private static TMDBMovie queryMovie(String altTitle, String title, int year, String lang, String[] preferredLangs, Map extraData) throws Exception {
		TMDBApiClient api = TMDBApiClient.getInstance(preferredLangs);
		if (year <= 0) {
			return api.getMovieByTitle2(altTitle, title, null, lang, extraData);
		}
		
		TMDBMovie movie = api.getMovieByTitleAndYear2(altTitle, title, year, null, lang);
		if (movie != null) {
			return movie;
		}
		
		return api.getMovieByTitle2(altTitle, title, null, lang, extraData);
	}
	
	/**
	 * Same caching scheme as findMovie under "pTMDBApi.pPerson": the actor's name and the movies
	 * of the items linked to the actor are passed to the API to pick the matching person.
	 */
	static TMDBPerson findPerson(pMovies_Actor actor) throws Exception {
		try {
			Object obj = actor.getValue("pTMDBApi.pPerson");
			if (obj instanceof TMDBPerson) {
				return (TMDBPerson)obj;
			}
			if (obj == pObject.NULL) {
				return null;
			}
			if (obj instanceof pException) {
				throw (pException)obj;
			}
			String name = pStringProviders.getDefaultInstance("metadata.actor", false).toString(actor);
			if (!pString.isValid(name)) {
				actor.putValue("pTMDBApi.pPerson", pObject.NULL);
				return null;
			}
	
			String[] preferredLangs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(actor); 
			TMDBApiClient api = TMDBApiClient.getInstance(preferredLangs);
			pListUtil.pReadOnlyList movies;
			Object[] list;
			TMDBMovie movie;
			Object o;
			// No linked items give an empty list, and one item gives a singleton list. Otherwise
			// findMovie runs for each linked item, which may query the API and caches on that
			// item; an exception there ends the person lookup.
			switch ((list = actor.getObjectList()).length) {
				case 0:
					movies = TMDBMovie.EMPTY_READ_ONLY_LIST;
					break;
				case 1:
					movie = (list[0] instanceof pHasValues) ? findMovie((pHasValues)list[0]) : null;
					movies = (movie == null) ? TMDBMovie.EMPTY_READ_ONLY_LIST : new pListUtil.pReadOnlyList_Singleton(movie);
					break;
				default:
					List l = new pArrayListUtil.pArrayList_NonNullValues();
					for (int i = 0, max = (list = actor.getObjectList()).length; i < max; i++) {
						if ((o = list[i]) instanceof pHasValues) {
							l.add(findMovie((pHasValues)o));
						}
					}
					movies = new pListUtil.pReadOnlyList_List(l);
					break;
			}
			TMDBPerson person = api.getPersonByNameAndCredits(name, movies, null, true);
			// Caches the outcome, including NULL when no person matched.
			actor.putValue("pTMDBApi.pPerson", (person == null) ? pObject.NULL : person);
			return person;
		} catch (pException e) {
			throw e;
		} catch (Exception e) {
			actor.putValue("pTMDBApi.pPerson", new pException(e));
			throw e;
		}
	}
	
	/**
	 * Searches a movie by title with the default preferred languages and prints each registered
	 * string provider's parent id with its test output for that movie; exceptions are printed, not
	 * thrown.
	 */
	public void testMovie(String query) {
		try {
			TMDBMovie movie = TMDBApiClient.getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED).getMovieByTitle2(query, null, null, null, null);
			
			Object[] resources;
			Object o;
			pDefaultStringProvider provider;
			for (int idx = 0, max = (resources = getResources()).length; idx < max; idx++) {
				if ((o = resources[idx]) instanceof pDefaultStringProvider) {
					provider = (pDefaultStringProvider)o;
					System.out.print(provider.getParentID());
					System.out.print(": ");
					System.out.println(provider.test(movie));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testActor(String query) {
		try {
			TMDBPerson person = TMDBApiClient.getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED).getPersonByNameAndCredits(query, null, null, false);
			
			Object[] resources;
			Object o;
			pDefaultStringProvider provider;
			for (int idx = 0, max = (resources = getResources()).length; idx < max; idx++) {
				if ((o = resources[idx]) instanceof pDefaultStringProvider) {
					provider = (pDefaultStringProvider)o;
					System.out.print(provider.getParentID());
					System.out.print(": ");
					System.out.println(provider.test(person));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so concurrent first calls cannot build two instances and register the
	 * resources twice.
	 */
	public static synchronized pTMDBPlugin getDefaultInstance() {
		if (instance == null) {
			instance = new pTMDBPlugin();
		}
		return instance;
	}

	/**
	 * The cast expects tvShowUtil, backed by TMDBApiClient, to return TMDB types.
	 */
	static TMDBTvShowMetadata getTVShowMetadata(pHasValues hasValues) throws Exception {
		return (TMDBTvShowMetadata)tvShowUtil.getTVShow(hasValues);
	}

	static TMDBEpisodeMetadata getTVEpisodeMetadata(pHasValues hasValues, String key) throws Exception {
		return (TMDBEpisodeMetadata)tvShowUtil.getTVShowEpisode(hasValues, key);
	}

	// Builds a comma separated list of "tmdb:<path> dim:<w>x<h> <lang>" entries, starting with a comma.
	static String formatImageUris(List<TMDBImage> images) {
		// Created only once a non-null image arrives, so an empty list returns null. Example:
		// "/a.jpg" at 500x750 in "en" plus "/b.jpg" without dimension or language gives
		// ",tmdb:/a.jpg dim:500x750 en,tmdb:/b.jpg".
		pBaseStringBuilder b = null;
		String str;
		for (TMDBImage img : images) {
			if (img != null) {
				if (b == null) {
					b = new pBaseStringBuilder();
				}
				if (b.length() > 0) {
					b.append(",");
				}
				if (pString.isValid(str = img.getImagePath())) {
					b.append("tmdb:");
					b.append(str);
					if (img.hasDimension()) {
						b.append(" dim:");
						b.append(img.getWidth());
						b.append('x');
						b.append(img.getHeight());
					}
					if (pString.isValid(str = img.getLanguage())) {
						b.append(' ');
						b.append(str);
					}
				}
			}
		}
		if ((b != null) && (b.length() > 0)) {
			b.insert(0, ",");
			return b.toString();
		}
		return null;
	}

	/**
	 * Returns the text between "tmdb:" and the first space, e.g. "tmdb:/a.jpg dim:500x750" yields
	 * "/a.jpg"; other schemes give null.
	 */
	static String extractTmdbId(String uri) {
		if (uri.startsWith("tmdb:")) {
			int pos = uri.indexOf(' ', 0);
			return uri.substring(5, pos > 0 ? pos : uri.length());
		}
		return null;
	}

	/**
	 * The text after " dim:" (5 characters) up to the next space or the end, e.g. "500x750", is
	 * handed to pDimensionUtil.parse; null without a tmdb: scheme or a dim marker.
	 */
	static Dimension parseImageDimension(String uri) {
		int pos;
		if (uri.startsWith("tmdb:") && (pos = uri.indexOf(" dim:")) > 0) {
			int end;
			if ((end = uri.indexOf(' ', pos + 5)) > 0) {
				return pDimensionUtil.parse(uri.substring(pos + 5, end));
			}
			return pDimensionUtil.parse(uri.substring(pos + 5, uri.length()));
		}
		return null;
	}

	/**
	 * Returns the text after the 10-character marker " iso639-1:" up to the next space or the end;
	 * null without a tmdb: scheme or that marker.
	 */
	static String parseImageLanguage(String uri) {
		int pos;
		if (uri.startsWith("tmdb:") && (pos = uri.indexOf(" iso639-1:", 0)) > 0) {
			int end;
			if ((end = uri.indexOf(' ', pos + 10)) > 0) {
				return uri.substring(pos + 10, end);
			}
			return uri.substring(pos + 10, uri.length());
		}
		return null;
	}
}
