/*
 * Registers the TMDB movie and person providers as plugin resources and holds the lookup logic
 * they share. findMovie and findPerson resolve a library object to a Movie or Person through
 * TmdbApiClient and cache the outcome on the object: the match, a pObject.NULL marker for no
 * match, or a wrapped exception. Repeat calls therefore return or rethrow without searching again.
 * A movie lookup tries an IMDb id first, then a ladder of title variants for each preferred
 * language, and then the object's main language. Static helpers write and parse the "tmdb:<id>"
 * image reference strings used by the image providers.
 */
package tv.selridor.fwrk.tmdb;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_Object;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient.pException;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;

public class pTMDBPlugin extends pBasePlugin {
	/**
	 * Get the default (and currently only) instance of this plugin
	 */
	public static synchronized pTMDBPlugin getDefaultInstance() {
		if (instance == null)
			instance = new pTMDBPlugin();
		return instance;
	}
	/**
	 * The default instance
	 */
	private static pTMDBPlugin instance;
	private pTMDBPlugin() {
		addResource(new TmdbTitleProvider(this, "resolve.image.uri", String.class));

		addResource(new TmdbSummaryProvider(this, "resolve.thumbnail.async.metadata.backdrop.uris", String.class));

		addResource(new TmdbImageProvider(this, "resolve.thumbnail.async.metadata.poster.uris", String.class));

		addResource(new TmdbCreditsProvider(this, "resolve.thumbnail.async.metadata.image.uris", String.class));

		addResource(new TmdbObjectProvider(this, "metadata.dimension", String.class));

		addResource(new TmdbStringResolver(this, "metadata.lang", String.class));
		configureMovieProviders();
		configurePersonProviders();
		addResource(new TempDataCleaner(this, "clear.temp.data", pMediaLibrary.pMediaLibrary_Object.class));
		addResource(new PropertiesGetter(this, "pMediaLibraryHTTPViewer.object.provider.server.getproperties", Object.class));
		addResource(new PropertiesSetter(this, "pMediaLibraryHTTPViewer.object.provider.server.setproperties", Object.class));
	}

	/**
	 * Registers one provider per movie metadata key, and several keys share a source field. Both
	 * description keys use overview, while metadata.year and metadata.release.date both read
	 * release_date. MovieValueProvider is registered by class rather than by key.
	 */
	private void configureMovieProviders() {
		addResource(new ActorsResolver(this, "metadata.actors", null));
		addResource(new TmdbPlainFieldProvider("metadata.adult", "adult"));
		addResource(new AuthorResolver(this, "metadata.author", null));
		addResource(new TmdbFirstFieldProvider(this, "metadata.backdrop.uris", null));
		addResource(new MovieArrayFieldProvider("metadata.countries", "production_countries"));
		addResource(new TmdbPlainFieldProvider("metadata.description", "overview"));
		addResource(new TmdbPlainFieldProvider("metadata.description.long", "overview"));
		addResource(new DirectorsResolver(this, "metadata.directors", null));
		addResource(new MovieArrayFieldProvider("metadata.genre", "genres"));
		addResource(new MovieIdsResolver(this, "metadata.ids", "id"));
		addResource(new RecommendedIdsResolver(this, "metadata.recommended.ids", "recommendations"));
		addResource(new TmdbPlainFieldProvider("metadata.imdb.id", "imdb_id"));
		addResource(new TmdbSecondFieldProvider(this, "metadata.poster.uris", null));
		addResource(new TmdbRatingProvider(this, "metadata.rating", "vote_average"));
		addResource(new TmdbPlainFieldProvider("metadata.release.date", "release_date"));
		addResource(new SiteUrisProvider(this, "metadata.site.uris", "homepage"));
		addResource(new MovieArrayFieldProvider("metadata.studios", "production_companies"));
		addResource(new TmdbPlainFieldProvider("metadata.tagline", "tagline"));
		addResource(new TagsProvider(this, "metadata.tags", "keywords"));
		addResource(new TmdbPlainFieldProvider("metadata.title", "title"));
		addResource(new TmdbPlainFieldProvider("metadata.title.org", "original_title"));
		addResource(new TmdbPlainFieldProvider("metadata.tmdb.id", "id"));
		addResource(new TrailerUrisProvider(this, "metadata.trailer.uris", null));
		addResource(new CurrentTrailerUrisProvider(this, "current.metadata.trailer.uris", null));
		addResource(new YearProvider(this, "metadata.year", "release_date"));
		addResource(new ContentRatingProvider(this, "async.metadata.tv.content.rating", "releases"));
		addResource(new LengthProvider(this, "async.metadata.length", "runtime"));

		addResource(new MovieValueProvider(this, Movie.class));
	}

	/**
	 * Registers the person keys. The plain and HTML description keys both read biography, and the
	 * HTML one adds <br> tags through lineBreakReplacements.
	 */
	private void configurePersonProviders() {
		addResource(new TmdbActorProvider("metadata.birth.date", "birthday"));
		addResource(new TmdbActorProvider("metadata.death.date", "deathday"));
		addResource(new TmdbActorProvider("async.metadata.description", "biography"));
		addResource(new BiographyHtmlProvider(this, "async.metadata.description.html", "biography"));
		addResource(new PersonIdsProvider(this, "async.metadata.ids", "id"));
		addResource(new ImageUrisProvider(this, "async.metadata.image.uris", null));
		addResource(new TmdbActorProvider("async.metadata.imdb.id", "imdb_id"));
		addResource(new PersonSiteUrisProvider(this, "async.metadata.site.uris", "homepage"));
		addResource(new TmdbActorProvider("async.metadata.tmdb.id", "id"));
	}

	/**
	 * Alternative title keys that searchMovie queries in this order, each raw and then cleaned,
	 * once the IMDb id and the main title variants have failed.
	 */
	private static final String[] titleKeys = {
	    "metadata.title.alt",
	    "metadata.title.sort",
	    "metadata.title.group"
	};
	/**
	 * Resolves the object's movie by checking the pTMDBApi.pMovie cache first. A cached Movie is
	 * returned, the NULL marker returns null without searching, and a cached pException is
	 * rethrown, so a failed lookup is not retried.
	 */
	static Movie findMovie(pMediaLibrary_Object object) {
		try {
			{
				Object o;
				if ((o = object.getValue("pTMDBApi.pMovie")) instanceof Movie) {
					return (Movie) o;
				} else if (o == pObject.NULL) {
					return null;
				} else if (o instanceof pException) {
					throw (pException) o;
				}
			}
			{
				// The group title takes precedence over the plain title. When neither is valid,
				// no-match is cached and no search runs.
				String original_title = pStringProviders.getDefaultInstance("metadata.title.group", false).toString(object);
				if (!pString.isValid(original_title)) {
					original_title = pStringProviders.getDefaultInstance("metadata.title", false).toString(object);
				}
				if (!pString.isValid(original_title)) {
					object.putValue("pTMDBApi.pMovie", pObject.NULL);
					return null;
				}
				// The year is parsed in base 10 with 0 as the fallback. queryMovie uses the
				// year-filtered lookup only when the year is above 0.
				final int year = pIntegerUtil.parseInteger(pStringProviders.getDefaultInstance("metadata.year", false).toString(object), 10, 0);
				final String[] langs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(object);
				// Hint map passed to every title search, holding length, genre and directors only
				// when present. Genre falls back to the file's default genre for documents.
				// searchMovie later adds collection and alternative_title to this same map, so
				// those hints stay set for the following steps and languages.
				HashMap<String, Object> properties = new HashMap<>();
				{
					final pMediaLibrary_Object _o = object;
					for (String key : new String[]{
								"metadata.length",
							}) {
						final Object value = pObjectProviders.getDefaultInstance(key).toObject(_o);
						if (value != null) {
							properties.put(key, value);
						}
					}
				}
				{
					{
						String genre = pStringProviders.getDefaultInstance("metadata.genre", false).toString(object);
						if (!pString.isValid(genre)
								&& object instanceof pMediaDocument) {
							genre = pMovies_Media.getDefaultGenre(((pMediaDocument) object).getFile());
						}
						if (pString.isValid(genre)) {
							properties.put("metadata.genre", genre);
						}
					}
					String directors = pMediaUtil.METADATA_TYPE.DIRECTORS.getProvider().toString(object);
					if (pString.isValid(directors)) {
						properties.put("metadata.directors", directors);
					}
				}
				// Tries each preferred language in order and returns the first match. The match is
				// already cached, because searchMovie stores every hit through storeMovie.
				for (final String lang : langs) {
					final Movie movie = searchMovie(object, original_title, year, lang, langs, properties);
					if (movie != null) {
						return movie;
					}
				}
				// As a last attempt, searches in the object's main language. If that language is
				// already among the preferred ones (compared ignoring case), it has been tried, so
				// no-match is cached instead.
				final String language = pMediaUtil.getMainISOLanguage(object);
				for (final String lang : langs) {
					if (lang.equalsIgnoreCase(language)) {
						object.putValue("pTMDBApi.pMovie", pObject.NULL);
						return null;
					}
				}
				final Movie movie = searchMovie(object, original_title, year, language, langs, properties);
				object.putValue("pTMDBApi.pMovie", movie == null ? pObject.NULL : movie);
				return movie;
			}
		} catch (pException e) {
			throw e;
		} catch (Exception e) {
			object.putValue("pTMDBApi.pMovie", new pException(e));
			throw e;
		}
	}
	/**
	 * Pattern/replacement pairs that cleanTitle applies in order. Every character that is not an
	 * ASCII letter becomes a space, then runs of spaces collapse into one.
	 */
	private static final Object[] titleCleanupPatterns = new Object[]{
		Pattern.compile("[^\\p{Alpha}]"), " ",
		Pattern.compile(" +"), " ",};

	/**
	 * Example: "Iron Tide: Part 2" becomes "Iron Tide  Part  " and then "Iron Tide Part ". The
	 * trailing space is kept because nothing trims it.
	 */
	private static String cleanTitle(String title) {
		for (int i = 0, len = titleCleanupPatterns.length; i < len; i += 2) {
			title = ((Pattern) titleCleanupPatterns[i]).matcher(title).replaceAll((String) titleCleanupPatterns[i + 1]);
		}
		return title;
	}

	/**
	 * Caches a found movie on the object and returns it, so callers can cache and return in one
	 * step.
	 */
	private static Movie storeMovie(pMediaLibrary_Object object, Movie movie) {
		object.putValue("pTMDBApi.pMovie", movie);
		return movie;
	}

	/**
	 * Runs a fixed ladder of searches and returns the first hit. The order is: IMDb id, the
	 * title's variants, the alternative title keys, a split at a single ':' and then at a single
	 * '-', and finally the text before a single '('. It returns null when every step fails and
	 * leaves caching no-match to findMovie.
	 */
	private static Movie searchMovie(pMediaLibrary_Object object, String title,
			int year, String lang,
			String[] langs, HashMap<String, Object> properties) {
		final String id = pStringProviders.getDefaultInstance("metadata.imdb.id", false).toString(object);
		if (pString.isValid(id)) {
			final Movie movie = TmdbApiClient.getInstance(langs).getMovieByIMDBID(title,
					title,
					id,
					null,
					lang);
			if (movie != null) {
				return storeMovie(object, movie);
			}
		}
		{
			final Movie movie = searchMovieVariants(object, title, year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		// Each alternative title is tried as stored and then in cleaned form. The main title is
		// still passed as the first argument.
		for (int i = 0, len = titleKeys.length; i < len; ++i) {
			final String originalTitle = pStringProviders.getDefaultInstance(titleKeys[i], false).toString(object);
			if (pString.isValid(originalTitle)) {
				final Movie movie = queryMovie(title, originalTitle, year, lang, langs, properties);
				if (movie != null) {
					return storeMovie(object, movie);
				}
				final Movie cleanedMovie = queryMovie(title, cleanTitle(originalTitle), year, lang, langs, properties);
				if (cleanedMovie != null) {
					return storeMovie(object, cleanedMovie);
				}
			}
		}
		{
			// Handles a title with exactly one ':' and valid text on both sides. The prefix is
			// recorded as collection, then the search retries with the trimmed part after it, then
			// with the colon turned into '-'. For example, "Iron Tide: Rising" tries "Rising" and
			// then "Iron Tide- Rising".
			final char separator = ':';
			final int pos = title.indexOf(separator);
			if (pos > 0
					&& title.indexOf(separator, pos + 1) < 0
					&& pString.isValid(title, 0, pos)
					&& pString.isValid(title, pos + 1, title.length())) {
				if (properties != null) {
					properties.put("collection", pSubString.trimSubstring(title, 0, pos));
				}
				{
					final Movie movie = searchMovieVariants(object, pSubString.trimSubstring(title, pos + 1), year, lang, langs, properties);
					if (movie != null) {
						return movie;
					}
				}
				{
					final Movie movie = searchMovieVariants(object, title.replace(separator, '-'), year, lang, langs, properties);
					if (movie != null) {
						return movie;
					}
				}
			}
		}
		{
			// Performs the same split at a single '-'. Its second retry searches the collection
			// part alone, so "Iron Tide - Rising" tries "Rising" and then "Iron Tide".
			final char separator = '-';
			final int pos = title.indexOf(separator);
			if (pos > 0
					&& title.indexOf(separator, pos + 1) < 0
					&& pString.isValid(title, 0, pos)
					&& pString.isValid(title, pos + 1, title.length())) {
				if (properties != null) {
					properties.put("collection", pSubString.trimSubstring(title, 0, pos));
				}
				{
					final Movie movie = searchMovieVariants(object, pSubString.trimSubstring(title, pos + 1), year, lang, langs, properties);
					if (movie != null) {
						return movie;
					}
				}
				{
					final Movie movie = searchMovieVariants(object, pString.valueOf(properties.get("collection"), null), year, lang, langs, properties);
					if (movie != null) {
						return movie;
					}
				}
			}
		}
		{
			// Handles one '(' with text on both sides whose trimmed remainder ends in ')' and is
			// longer than one character. The bracket content is recorded as alternative_title, and
			// the trimmed text before '(' is searched. For example, "Blue Harbor (Night Run)" sets
			// alternative_title "Night Run" and searches "Blue Harbor".
			final char open = '(';
			final int pos = title.indexOf(open);
			if (pos > 0
					&& title.indexOf(open, pos + 1) < 0
					&& pString.isValid(title, 0, pos)
					&& pString.isValid(title, pos + 1, title.length())) {
				final char close = ')';
				final int start = pString.trimStart(title,
						pos + 1, title.length());
				final int end = pString.trimEnd(title,
						pos + 1, title.length());
				final int len = end - start;
				if (len > 1 && title.charAt(end - 1) == close) {
					if (properties != null) {
						properties.put("alternative_title", title.substring(start, end - 1));
					}
					{
						final Movie movie = searchMovieVariants(object, title.substring(pString.trimStart(title,
								0, pos), pString.trimEnd(title, 0, pos)), year, lang, langs, properties);
						if (movie != null) {
							return movie;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tries the title as given, then with a leading "The " unless it already starts with one, then
	 * with a trailing " - Part 1" through " - Part 4" removed. Each form goes through
	 * searchMovieCleaned. A title can end with only one of these suffixes, so at most one suffix
	 * branch runs; for example, "Iron Tide - Part 2" retries as "Iron Tide".
	 */
	private static Movie searchMovieVariants(pMediaLibrary_Object object, String title,
			int year, String lang,
			String[] langs, HashMap<String, Object> properties) {
		{
			final Movie movie = searchMovieCleaned(object, title, year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		if (!pString.startsWithIgnoreCase(title, "The ")) {
			final Movie movie = searchMovieCleaned(object, "The " + title, year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 1")) {
			final Movie movie = searchMovieCleaned(object, pSubString.trimSubstring(title,
					0, title.length() - " - Part 1".length()), year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 2")) {
			final Movie movie = searchMovieCleaned(object, pSubString.trimSubstring(title,
					0, title.length() - " - Part 2".length()), year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 3")) {
			final Movie movie = searchMovieCleaned(object, pSubString.trimSubstring(title,
					0, title.length() - " - Part 3".length()), year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		if (pString.endsWithIgnoreCase(title, " - Part 4")) {
			final Movie movie = searchMovieCleaned(object, pSubString.trimSubstring(title,
					0, title.length() - " - Part 4".length()), year, lang, langs, properties);
			if (movie != null) {
				return movie;
			}
		}
		return null;
	}

	/**
	 * Queries the title unchanged and then its cleanTitle form, caching the first hit on the
	 * object.
	 */
	private static Movie searchMovieCleaned(pMediaLibrary_Object object, String title,
			int year, String lang,
			String[] langs, HashMap<String, Object> properties) {
		{
			final Movie movie = queryMovie(title, title, year, lang, langs, properties);
			if (movie != null) {
				return storeMovie(object, movie);
			}
		}
		{
			final String cleanedTitle = cleanTitle(title);
			final Movie cleanedMovie = queryMovie(cleanedTitle, cleanedTitle, year, lang, langs, properties);
			if (cleanedMovie != null) {
				return storeMovie(object, cleanedMovie);
			}
		}
		return null;
	}

	/**
	 * With a year above 0, the year-filtered lookup runs first and falls back to a title search
	 * that carries the hint properties. With year 0, only the title search runs.
	 */
	private static Movie queryMovie(String title,
			String originalTitle, int year, String lang,
			String[] langs, HashMap<String, Object> properties) {
		final TmdbApiClient client = TmdbApiClient.getInstance(langs);
		if (year > 0) {
			final Movie movie = client.getMovieByTitleAndYear(title,
					originalTitle,
					year,
					null,
					lang);
			return movie != null ? movie : client.getMovieByTitle(title,
					originalTitle,
					null,
					lang,
					properties);
		}
		return client.getMovieByTitle(title,
				originalTitle,
				null,
				lang,
				properties);
	}
	/**
	 * Pattern/replacement pairs read by BiographyHtmlProvider. Each newline gets a "<br>" inserted
	 * before it and the newline itself is kept.
	 */
	static final Object[] lineBreakReplacements = new Object[]{
		Pattern.compile("\n"), "<br>\n",};

	/**
	 * Uses the same caching scheme as findMovie, under pTMDBApi.pPerson. A valid actor name is
	 * required, and the names of the pMovies_Movie entries among the object's values are passed to
	 * the search with it.
	 */
	static Person findPerson(pMovies_Actor object) {
		try {
			{
				Object o;
				if ((o = object.getValue("pTMDBApi.pPerson")) instanceof Person) {
					return (Person) o;
				} else if (o == pObject.NULL) {
					return null;
				} else if (o instanceof pException) {
					throw (pException) o;
				}
			}
			{
				final String actor = pStringProviders.getDefaultInstance("metadata.actor", false).toString(object);
				if (!pString.isValid(actor)) {
					object.putValue("pTMDBApi.pPerson", pObject.NULL);
					return null;
				}
				final String[] langs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(object);
				final TmdbApiClient client = TmdbApiClient.getInstance(langs);
				final ArrayList<Object> movies = new ArrayList<>();
				for (final Object o : object.values()) {
					if (o instanceof pMovies_Movie) {
						movies.add(((pMovies_Movie) o).getName());
					}
				}
				final Person person = client.searchPersonByName(actor,
						movies,
						null,
						true);
				object.putValue("pTMDBApi.pPerson", person == null ? pObject.NULL : person);
				return person;
			}
		} catch (pException e) {
			throw e;
		} catch (Exception e) {
			object.putValue("pTMDBApi.pPerson", new pException(e));
			throw e;
		}
	}

	// Image references are formatted as "tmdb:<id>[ dim:<dimension>][ <language>]"
	static String formatImageUris(List list) {
		// Skips null formatters and invalid ids, and returns null when no entry was written.
		// Otherwise the joined result carries a leading comma, e.g. ids a and b give
		// ",tmdb:a,tmdb:b".
		final StringBuilder buffer = new StringBuilder();
		for (TmdbFormatter formatter : (List<TmdbFormatter>) list) {
			if (formatter != null) {
				final String id = formatter.getId();
				final Dimension dimension = formatter.getDimension();
				final String language = formatter.getLanguage();
				final String value;
				if ((value = pString.isValid(id) ? "tmdb:" + id + (dimension != null ? " dim:" + pDimensionUtil.toString(dimension) : "") + (language != null ? " " + language : "") : null) != null) {
					if (buffer.length() > 0) {
						buffer.append(",");
					}
					buffer.append(value);
				}
			}
		}
		if (buffer.length() > 0) {
			return "," + buffer.toString();
		}
		return null;
	}

	/**
	 * Returns the text between the five-character "tmdb:" prefix and the first space, or the end
	 * of the string, so "tmdb:abc dim:x" gives "abc". URIs without the prefix give null.
	 */
	static String parseImageId(String uri) {
		if (uri.startsWith("tmdb:")) {
			final int pos = uri.indexOf(' ');
			return uri.substring(5, pos > 0 ? pos : uri.length());
		}
		return null;
	}

	/**
	 * Takes the value after the five-character " dim:" marker, up to the next space or the end,
	 * and parses it with pDimensionUtil. The URI must start with "tmdb:" and contain the marker;
	 * otherwise the result is null.
	 */
	static Dimension parseImageDimension(String uri) {
		final int pos;
		if (uri.startsWith("tmdb:") && (pos = uri.indexOf(" dim:")) > 0) {
			final int end = uri.indexOf(' ', pos + 5);
			if (end > 0) {
				return pDimensionUtil.parse(uri.substring(pos + 5, end));
			}
			return pDimensionUtil.parse(uri.substring(pos + 5, uri.length()));
		}
		return null;
	}

	/**
	 * Uses the same scheme for the ten-character " iso639-1:" marker and returns the raw text that
	 * follows it.
	 */
	static String parseImageLanguage(String uri) {
		final int pos;
		if (uri.startsWith("tmdb:") && (pos = uri.indexOf(" iso639-1:")) > 0) {
			final int end = uri.indexOf(' ', pos + 10);
			if (end > 0) {
				return uri.substring(pos + 10, end);
			}
			return uri.substring(pos + 10, uri.length());
		}
		return null;
	}

	/**
	 * Looks up a title with the default preferred languages and prints each registered
	 * pDefaultStringProvider's parent id together with its test output for that movie. Errors are
	 * printed, not thrown.
	 */
	public void testMovie(String title) {
		try {
			final Movie movie = TmdbApiClient.getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED).getMovieByTitle(title, null, null, null, null);
			for (Object o : getResources()) {
				if (o instanceof pStringProviders.pDefaultStringProvider) {
					System.out.print(((pStringProviders.pDefaultStringProvider) o).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider) o).test(movie));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does the same for a person found by name, passing no movie list and false as the final
	 * search flag.
	 */
	public void testActor(String actor) {
		try {
			final Person person = TmdbApiClient.getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED).searchPersonByName(actor, null, null, false);
			for (Object o : getResources()) {
				if (o instanceof pStringProviders.pDefaultStringProvider) {
					System.out.print(((pStringProviders.pDefaultStringProvider) o).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider) o).test(person));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
