/*
 * Registers the string providers that supply TV show, season and episode metadata from ttvdb, and
 * holds the shared lookup and encoding logic those providers call. findShow and findEpisode
 * resolve a show or episode for a library object and cache the outcome in the object's values so
 * later calls reuse it: a result, pObject.NULL for a miss, or a pException. The clear-temp-data
 * providers reset these entries. formatEntry and formatEntries encode image search entries as
 * ttvdb: uris with space-separated fields, which parseDimension, parseLanguage and ThumbnailUri
 * read back. The plugin itself is a lazily created singleton.
 */
package tv.selridor.fwrk.ttvdb;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.media.data.util.pSearchLanguagesUtil;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient.pException;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingObject;

/**
 * Plugin that uses ttvdb API calls to get metadata about TV Shows.
 * 
 */
@SuppressWarnings("deprecation")
public class pTTVDBPlugin extends pBasePlugin
{
	/**
	 * Joins the "ttvdb:" prefix of encoded uris with "error".
	 */
	static final String	ERROR	= "ttvdb:".concat("error");

	/**
	 * Maps a language code to the value key that caches that language's episode lookup. For any
	 * other language, findEpisode and putEpisode build the key from the prefix plus the code, so
	 * both must keep the same rule.
	 */
	static final HashMap langKeys;

	static
	{
		langKeys = new HashMap();
		langKeys.put("en", "pTTVDBApi.pTVShow.pEpisode.".concat(".en"));
		langKeys.put("fr", "pTTVDBApi.pTVShow.pEpisode.".concat(".fr"));
	}

	/**
	 * Shared provider that ThumbnailUri calls when an encoded uri carries no thumb: field. It is
	 * also the first resource registered in the constructor.
	 */
	static final pStringProviders.pDefaultStringProvider imageUriProvider = new ImageUriProvider(
			"resolve.image.uri", String.class);

	/**
	 * Thumbnail extractor built without an id.
	 */
	static final pStringProviders.pDefaultStringProvider	thumbUriProvider	= new ThumbnailUri(null, String.class);

	/**
	 * Manual check that searches a show by name and prints the parent id and test output of every
	 * registered default string provider run against it. Any exception is printed, not thrown.
	 */
	public void testTVShow(String name)
	{
		try
		{
			TtvdbShow show = ShowFinder.getInstance().searchShow(name);

			if (show != null)
			{
				System.out.print(" **** Found: ");
				System.out.print(name);
				System.out.println("");
				Object[] resources = getResources();

				for (Object resource : resources)
				{
					if (resource instanceof pStringProviders.pDefaultStringProvider)
					{
						System.out.print(((pStringProviders.pDefaultStringProvider) resource).getParentID());
						System.out.print(": ");
						System.out.println(((pStringProviders.pDefaultStringProvider) resource).test(show));
					}
				}
			}
			else
			{
				System.out.print(" **** Not Found: ");
				System.out.print(name);
				System.out.println("");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Like testTVShow, but runs each provider against the English episode found by title.
	 * Exceptions are printed by the catch.
	 */
	public void testEpisodeByTitle(final String showName, final String title)
	{
		try
		{
			TtvdbShow show = ShowFinder.getInstance().searchShow(showName);
			EpisodeInfo ei = show.getSeasonLookup("en").findEpisodeByTitle(title);
			Object[] resources = getResources();

			for (Object resource : resources)
			{
				if (resource instanceof pStringProviders.pDefaultStringProvider)
				{
					System.out.print(((pStringProviders.pDefaultStringProvider) resource).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider) resource).test(ei));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as testEpisodeByTitle, but picks the English episode by season and episode number
	 * strings.
	 */
	public void testEpisode(final String showName, final String season, final String episodeNumber)
	{
		try
		{
			TtvdbShow show = ShowFinder.getInstance().searchShow(showName);
			EpisodeInfo ei = show.getSeasonLookup("en").getEpisode(season, episodeNumber);
			Object[] resources = getResources();

			for (Object resource : resources)
			{
				if (resource instanceof pStringProviders.pDefaultStringProvider)
				{
					System.out.print(((pStringProviders.pDefaultStringProvider) resource).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider) resource).test(ei));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Encodes one image entry. It returns a bare url when there is no thumbnail, dimension or
	 * language, otherwise "ttvdb:" plus the url and the optional " thumb:", " dim:", " lang:" and
	 * " s:" fields. For url u, thumb t and language en the result is "ttvdb:u thumb:t lang:en". A
	 * subKey alone does not trigger the encoded form, and an entry without a valid url gives null.
	 */
	final static String formatEntry(final SearchEntry entry)
	{

		if (entry == null)
		{
			return null;
		}
		final String url = entry.getUrl();
		final String thumbUrl = entry.getThumbnailUrl();
		final Dimension dim = entry.getDimension();
		final String lang = entry.getLanguage();
		final String subKey = entry.getString("subKey");

		if (pString.isValid(url))
		{
			if (!pString.isValid(thumbUrl) && dim == null && lang == null)
			{
				return url;
			}
			return new StringBuilder("ttvdb:").append(url)
					.append(pString.isValid(thumbUrl) ? new StringBuilder(" thumb:").append(thumbUrl).toString() : "")
					.append(
							dim != null ? new StringBuilder(" dim:").append(pDimensionUtil.toString(dim)).toString()
									: "")
					.append(lang != null ? new StringBuilder(" lang:").append(lang).toString() : "").append(
							pString.isValid(subKey) ? new StringBuilder(" s:").append(subKey).toString() : "")
					.toString();
		}
		return null;
	}

	// Reads the " dim:" field of an encoded ttvdb: uri.
	static Dimension parseDimension(final String uri)
	{
		int ndx;

		// The 5 skips " dim:" and the value runs to the next space or the end, so "ttvdb:u
		// dim:640x480 lang:en" hands "640x480" to pDimensionUtil.parse. Uris without the prefix or
		// the field yield null.
		if (uri.startsWith("ttvdb:") && (ndx = uri.indexOf(" dim:")) > 0)
		{
			final int ndx2 = uri.indexOf(' ', ndx + 5);

			if (ndx2 > 0)
			{
				return pDimensionUtil.parse(uri.substring(ndx + 5, ndx2));
			}
			return pDimensionUtil.parse(uri.substring(ndx + 5, uri.length()));
		}
		return null;
	}

	// Reads the " lang:" field of an encoded ttvdb: uri.
	static String parseLanguage(final String uri)
	{
		int ndx;

		// The 6 skips " lang:", so "ttvdb:u lang:fr s:k" gives "fr". A uri without the prefix or
		// the field gives null.
		if (uri.startsWith("ttvdb:") && (ndx = uri.indexOf(" lang:")) > 0)
		{
			final int ndx2 = uri.indexOf(' ', ndx + 6);

			return uri.substring(ndx + 6, ndx2 > 0 ? ndx2 : uri.length());
		}
		return null;
	}

	// Joins the encoded entries into a list that starts with a comma.
	static String formatEntries(final List list)
	{
		// A null list gives null. Null entries and entries that encode to null are skipped.
		if (list == null)
		{
			return null;
		}
		final StringBuilder uris = new StringBuilder();

		for (SearchEntry entry : (List<SearchEntry>) list)
		{
			final String importUri;

			if (entry != null && (importUri = formatEntry(entry)) != null)
			{
				if (uris.length() > 0)
				{
					uris.append(",");
				}
				uris.append(importUri);
			}
		}

		// The leading comma is added only when at least one entry was written, so entries a and b
		// give ",a,b". With no entries written the result is null.
		if (uris.length() > 0)
		{
			return new StringBuilder(",").append(uris.toString()).toString();
		}
		return null;
	}

	/**
	 * Resolves the show for a library object and caches the outcome under "pTTVDBApi.pTVShow". A
	 * stored show is returned, pObject.NULL marks an earlier miss and returns null, and a stored
	 * pException is rethrown. Any other value, such as the empty string the clear-temp-data
	 * providers write, starts a fresh lookup.
	 */
	static TtvdbShow findShow(final pSwingObject object)
	{

		try
		{
			Object o = object.getValue("pTTVDBApi.pTVShow");

			if (o instanceof TtvdbShow)
			{
				return (TtvdbShow) o;
			}
			else if (o == pObject.NULL)
			{
				return null;
			}
			else if (o instanceof pException)
			{
				throw (pException) o;
			}

			final ShowFinder showFinder = ShowFinder.getInstance();
			// A ttvdb id takes priority: the show is fetched in English directly and the name
			// search is skipped.
			final String ttdbID = pStringProviders.getDefaultInstance("metadata.ttvdb.id", false).toString(object);

			if (ttdbID != null)
			{
				final TtvdbShow show = showFinder.getShow(ttdbID, "en");

				putShow(object, show);
				return show;
			}
			final String showName = pStringProviders.getDefaultInstance("metadata.show", false).toString(object);
			final String year = pStringProviders.getDefaultInstance("metadata.year", false).toString(object);
			// Candidate names are tried in this order: "Name (Year)" when the year is valid, as in
			// "Show (2005)", then the plain name, then the alternate, original and sort names. Any
			// entry may be null.
			final String[] list = {
					pString.isValid(year)
							? showName + " (" + year + ")"
							: null,
					showName,
					pStringProviders.getDefaultInstance("metadata.show.alt", false).toString(object),
					pStringProviders.getDefaultInstance("metadata.show.org", false).toString(object),
					pStringProviders.getDefaultInstance("metadata.show.sort", false).toString(object) };

			TtvdbShow show = ShowFinder.getInstance().searchShowByNames(list, pTTVDBPlugin.getSearchLanguages(object));

			// If no candidate matched, the alternate-name text is split on '|' and the parts are
			// searched as a list. An absent or empty split leaves the show null.
			if (show == null)
			{
				pListUtil.pListIterator iter = pStringTrimTokenizer.split(
						pStringProviders.getDefaultInstance("metadata.show.alt", false).toString(object), '|');

				if (iter == null)
				{
					show = null;
				}
				else if (iter.size() <= 0)
				{
					show = null;
				}
				else
				{
					show = ShowFinder.getInstance().searchShowByNameList(iter, pTTVDBPlugin.getSearchLanguages(object));
				}
			}
			// A miss is cached as pObject.NULL by putShow, so the search is not repeated until the
			// value is cleared.
			putShow(object, show);
			return show;
		}
		catch (pException e)
		{
			// A pException, including one rethrown from the cache, passes through here so it is
			// not wrapped and cached again by the clause below.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is cached wrapped in a pException before being rethrown, so later
			// calls rethrow it from the cache instead of searching again.
			putShow(object, new pException(e));
			throw e;
		}
	}

	/**
	 * Stores the show, or pObject.NULL for null, on the object. For a season it also stores it on
	 * each episode child, so the episodes reuse the season's lookup.
	 */
	private static void putShow(final pSwingObject object, final Object value)
	{
		object.putValue("pTTVDBApi.pTVShow", value == null ? pObject.NULL : value);

		if (object instanceof pTVShows_Season)
		{
			Object[] list = ((pTVShows_Season) object).getObjectList();

			for (Object element : list)
			{
				if (element instanceof pTVShows_Episode)
				{
					((pTVShows_Episode) element).putValue("pTTVDBApi.pTVShow", value == null ? pObject.NULL : value);
				}
			}
		}
	}

	/**
	 * Resolves the episode for a library episode in one language, using the same cache scheme as
	 * findShow but with a key per language. Strategies are tried in order: the ttvdb episode id,
	 * then the absolute number for season 1 without an episode number, then the title within
	 * season 0, then the episode number. When the episode number is missing, the absolute number
	 * or title is used instead.
	 */
	static EpisodeInfo findEpisode(final pTVShows_Episode episode, final String lang)
	{
		try
		{
			// langKeys supplies the cache key for en and fr; any other language builds it from the
			// prefix.
			final String langKey = (String) langKeys.get(lang);
			Object o = episode.getValue(langKey != null ? langKey : new StringBuilder("pTTVDBApi.pTVShow.pEpisode.")
					.append(lang).toString());
			if (o instanceof EpisodeInfo)
			{
				return (EpisodeInfo) o;
			}
			else if (o == pObject.NULL)
			{
				return null;
			}
			else if (o instanceof pException)
			{
				throw (pException) o;
			}
			EpisodeInfo episodeInfo = null;
			// A missing show is cached as an episode miss for this language.
			final TtvdbShow show = findShow(episode);

			if (show == null)
			{
				putEpisode(episode, null, lang);
				return null;
			}
			final String episodeID = pStringProviders.getDefaultInstance("metadata.ttvdb.episode.id", false).toString(
					episode);
			final String seasonID = pStringProviders.getDefaultInstance("metadata.ttvdb.season.id", false).toString(
					episode);

			// An episode id decides the result on its own. If that lookup finds nothing, the miss
			// is cached without trying the other strategies.
			if (pString.isValid(episodeID))
			{
				final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

				if (seasonInfo != null)
				{
					episodeInfo = seasonInfo.getEpisodeById(episodeID);
				}
				putEpisode(episode, episodeInfo, lang);
				return episodeInfo;
			}
			final int season = pTVShows_Season.getSeasonInt(pStringProviders.getDefaultInstance("metadata.season", false)
					.toString(episode), 1);
			final String episodeStr = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(
					episode);
			final String absoluteEpisodeStr = pStringProviders.getDefaultInstance("metadata.tv.episode.id", false)
					.toString(episode);
			int episodeInt;
			// Season 1 with only an absolute number, such as "25", looks the episode up by
			// absolute number across the show rather than within a season.
			if (1 == season && !pString.isValid(episodeStr) && pString.isValid(absoluteEpisodeStr))
			{
				if ((episodeInt = pIntegerUtil.parseInteger(absoluteEpisodeStr, 10, -1)) >= 0)
				{
					final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

					if (seasonInfo != null)
					{
						episodeInfo = seasonInfo.getEpisodeByAbsoluteNumber(pString.toString(episodeInt));
					}
					putEpisode(episode, episodeInfo, lang);
					return episodeInfo;
				}
			}
			final String episodeTitle = pStringProviders.getDefaultInstance("metadata.title", false).toString(episode);

			// Season 0 is matched by title first. If that finds nothing, the number-based steps
			// below still run.
			if (season == 0 && pString.isValid(episodeTitle))
			{
				final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

				if (seasonInfo != null)
				{
					episodeInfo = seasonInfo.getEpisodeByTitleInSeason(episodeTitle, pString.toString(season));
				}

				if (episodeInfo != null)
				{
					putEpisode(episode, episodeInfo, lang);
					return episodeInfo;
				}
			}

			// Without an episode number, the absolute number within the season is tried first,
			// then the title. If neither is available the result is a cached miss.
			if (!pString.isValid(episodeStr))
			{
				if (pString.isValid(absoluteEpisodeStr)
						&& (episodeInt = pIntegerUtil.parseInteger(absoluteEpisodeStr, 10, -1)) >= 0 && season >= 0)
				{
					final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

					if (seasonInfo != null)
					{
						episodeInfo = seasonInfo.getSeasonEpisodeByAbsoluteNumber(pString.toString(season),
								pString.toString(episodeInt), seasonID);
					}
					putEpisode(episode, episodeInfo, lang);
					return episodeInfo;
				}
				else if (!pString.isValid(episodeTitle))
				{
					putEpisode(episode, null, lang);
					return null;
				}
				else
				{
					final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

					if (seasonInfo != null)
					{
						episodeInfo = seasonInfo.getEpisodeByTitle(episodeTitle, seasonID);
					}
					putEpisode(episode, episodeInfo, lang);
					return episodeInfo;
				}
			}
			else if (episodeStr.indexOf('-') > 0)
			{
				// For a range such as "5-6", only the first number, 5, is looked up. A dash at
				// index 0 does not count as a range and falls to the plain parse below.
				final int from = pIntegerUtil.parseInt(episodeStr, 0, episodeStr.indexOf('-'), 10, -1);

				if (from < 0 || season < 0)
				{
					putEpisode(episode, null, lang);
					return null;
				}
				final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

				if (seasonInfo != null)
				{
					episodeInfo = seasonInfo.getSeasonEpisode(pString.toString(season), pString.toString(from), seasonID);
				}
			}
			else if ((episodeInt = pIntegerUtil.parseInteger(episodeStr, 10, -1)) < 0 || season < 0)
			{
				// An episode number that does not parse to zero or more, or a negative season, is
				// cached as a miss.
				putEpisode(episode, null, lang);
				return null;
			}
			else
			{
				final SeasonLookup seasonInfo = show.getSeasonLookup(lang);

				if (seasonInfo != null)
				{
					episodeInfo = seasonInfo.getSeasonEpisode(pString.toString(season), pString.toString(episodeInt),
							seasonID);
				}
			}
			// The range and plain-number cases share this store and return. A null lookup result
			// becomes a cached miss.
			putEpisode(episode, episodeInfo, lang);
			return episodeInfo;
		}
		catch (pException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// As in findShow, any failure other than a pException is cached wrapped for this
			// language and then rethrown.
			putEpisode(episode, new pException(e), lang);
			throw e;
		}
	}

	/**
	 * Adds the language to the object's list under "pTTVDBApi.pTVShow.pEpisode.langs". It then
	 * stores the value, or pObject.NULL, under the same per-language key that findEpisode reads.
	 */
	private static void putEpisode(final pSwingObject object, final Object value, final String lang)
	{
		final String languages = pString.valueOf(object.getValue("pTTVDBApi.pTVShow.pEpisode.langs"), null);
		object.putValue("pTTVDBApi.pTVShow.pEpisode.langs", pString.addToList(languages, lang));
		final String langKey = (String) langKeys.get(lang);
		object.putValue(langKey != null ? langKey : new StringBuilder("pTTVDBApi.pTVShow.pEpisode.")
				.append(lang).toString(), value == null ? pObject.NULL : value);
	}

	/**
	 * Returns the object's search languages, or pSearchLanguages.DEFAULT for a null object. When
	 * the stored value is not a pSearchLanguages, as after a clear-temp-data provider wrote an
	 * empty string, the languages are computed through pSearchLanguagesUtil and cached under
	 * "pSearchLanguages".
	 */
	public static pSearchLanguages getSearchLanguages(final pSwingObject object)
	{
		if (object == null)
		{
			return pSearchLanguages.DEFAULT;
		}
		Object langs = object.getValue("pSearchLanguages");

		if (!(langs instanceof pSearchLanguages))
		{
			langs = pSearchLanguagesUtil.getSearchLanguages(object);

			object.putValue("pSearchLanguages", langs);
		}
		return (pSearchLanguages) langs;
	}

	/**
	 * Registers all providers at construction, in this order: image and async uri providers, show
	 * and season providers, episode providers, then the HTTP viewer property getter and setter.
	 * Several metadata ids are registered more than once, with different provider classes or
	 * target classes.
	 */
	private pTTVDBPlugin()
	{
		addResource(imageUriProvider);
		addResource(new BackdropUrisProvider(this, "resolve.thumbnail.async.metadata.backdrop.uris", String.class));
		addResource(new PosterUrisProvider(this, "resolve.thumbnail.async.metadata.poster.uris", String.class));
		addResource(new ImageUrisProvider(this, "resolve.thumbnail.async.metadata.image.uris", String.class));
		addResource(new DimensionProvider(this, "metadata.dimension", String.class));
		addResource(new LangProvider(this, "metadata.lang", String.class));

		addResource(new ShowValueProvider("metadata.actors", "Actors"));
		addResource(new ShowPropertyProvider("metadata.actors", "Actors"));
		addResource(new BackdropUriProvider(this, "metadata.backdrop.uris", null));
		addResource(new ShowValueProvider("metadata.description", "overview"));
		addResource(new ShowPropertyProvider("metadata.description", "overview"));
		addResource(new ShowValueProvider("metadata.description.long", "overview"));
		addResource(new ShowPropertyProvider("metadata.description.long", "overview"));
		addResource(new ShowValueProvider("metadata.genre", "*genre"));
		addResource(new ShowPropertyProvider("metadata.genre", "*genre"));
		addResource(new IdsProvider(this, "metadata.ids", "id"));
		addResource(new ShowValueProvider("metadata.imdb.id", "imdbId"));
		addResource(new ImageUrisListProvider(this, "metadata.image.uris", null));
		addResource(new ShowValueProvider("metadata.tv.network", "network"));
		addResource(new ShowPropertyProvider("metadata.tv.network", "network"));
		addResource(new PosterUriListProvider(this, "metadata.poster.uris", null));
		addResource(new RatingProvider(this, "metadata.rating", "Rating"));
		addResource(new ShowValueProvider("metadata.release.date", "firstAired"));
		addResource(new ShowPropertyProvider("metadata.release.date", "firstAired"));
		addResource(new SeasonBannerUrisProvider(this, "metadata.season.banner.uris", null));
		addResource(new SeasonPosterUris(this, "metadata.season.poster.uris", null));
		addResource(new ShowValueProvider("metadata.show", "seriesName"));
		addResource(new ShowPropertyProvider("metadata.tvshow.imdb.id", "imdbId"));
		addResource(new ShowValueProvider("metadata.tvshow.description", "overview"));
		addResource(new ShowPropertyProvider("metadata.tvshow.description", "overview"));
		addResource(new ShowValueProvider("metadata.tvshow.imdb.id", "imdbId"));
		addResource(new ShowPropertyProvider("metadata.tvshow.imdb.id", "imdbId"));
		addResource(new ShowYear(this, "metadata.year", "firstAired"));
		addResource(new TtvdbIdGroup(this, "metadata.ttvdb.id", pMediaLibrary.pMediaDocumentGroup.class));
		addResource(new ClearSeasonTempData(this, "clear.temp.data", pTVShows_Season.class));
		addResource(new ClearAllSeasonTempData(this, "clear.temp.data.all", pTVShows_Season.class));

		addResource(new EpisodeValueProvider("metadata.description", "overview"));
		addResource(new EpisodeValueProvider("metadata.description.long", "overview"));
		addResource(new PosterStringProvider(this, "metadata.image.uris", "filename"));
		addResource(new EpisodeValueProvider("metadata.imdb.id", "imdbId"));
		addResource(new NetworkStringProvider(this, "metadata.tv.network", ""));
		addResource(new EpisodeTitleProvider(this, "metadata.poster.uris", null));
		addResource(new EpisodeNumberProvider(this, "metadata.season.poster.uris", null));
		addResource(new RatingProvider2(this, "metadata.rating", "Rating"));
		addResource(new EpisodeValueProvider("metadata.release.date", "firstAired"));
		addResource(new EpisodeValueProvider("metadata.tv.episode", "airedEpisodeNumber"));
		addResource(new EpisodeValueProvider("metadata.tv.episode.id", "absoluteNumber"));
		addResource(new ShowTitleProvider(this, "metadata.show", ""));
		addResource(new EpisodeValueProvider("metadata.season", "airedSeason"));
		addResource(new ShowDescriptionProvider(this, "metadata.tvshow.description", ""));
		addResource(new ShowImdbProvider(this, "metadata.tvshow.imdb.id", ""));
		addResource(new EpisodeValueProvider("metadata.title", "episodeName"));
		addResource(new YearProvider(this, "metadata.year", "firstAired"));
		addResource(new TtvdbIdProvider(this, "metadata.ttvdb.id"));
		addResource(new EpisodeIdProvider(this, "metadata.ttvdb.episode.id"));
		addResource(new SeasonIdProvider(this, "metadata.ttvdb.season.id"));
		addResource(new ClearEpisodeTempData(this, "clear.temp.data", pTVShows_Episode.class));
		addResource(new ClearAllEpisodeTempData(this, "clear.temp.data.all", pTVShows_Episode.class));

		addResource(new PropertiesGetter(this, "pMediaLibraryHTTPViewer.object.provider.server.getproperties",
				Object.class));
		addResource(new PropertiesSetter(this, "pMediaLibraryHTTPViewer.object.provider.server.setproperties",
				Object.class));
	}

	/**
	 * Singleton that is created on the first getDefaultInstance call.
	 */
	private static pTTVDBPlugin instance;

	/**
	 * Get a default instance of the plugin (a singleton object).
	 * 
	 * @return Returns the default instance of the plugin.
	 */
	public static synchronized pTTVDBPlugin getDefaultInstance()
	{
		// The check and the assignment both run under the class lock, so concurrent first calls
		// create only one plugin.
		if (instance == null)
		{
			instance = new pTTVDBPlugin();
		}
		return instance;
	}
}
