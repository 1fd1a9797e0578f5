/*
 * Registers, as a lazily created singleton, the string providers that answer metadata ids for TV
 * show, season and episode documents, and holds the lookup helpers they share. getTvShow and
 * getEpisode find a document's series and episode through TTVDBClient and cache the outcome on the
 * document, pObject.NULL for a miss and a wrapped pAPIClient.pException for an unexpected failure,
 * so repeated calls don't search again. Image entries are encoded by buildTvShowKey as "ttvdb:"
 * keys with optional thumb, dim, lang and s parts, joined by buildImageUris and read back by
 * parseDimension, parseLanguage and ThumbStringProvider.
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
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingObject;

public class pTTVDBPlugin extends pBasePlugin
{
	/**
	 * Document keys under which getEpisode and storeEpisode cache the episode for "en" and "fr";
	 * any other language uses "pTTVDBApi.pTVShow.pEpisode." followed by its code. Both methods
	 * read this map, so a change here moves reads and writes together.
	 */
	final static HashMap episodeNameKeys = new HashMap();
	static {
		episodeNameKeys.put("en", "pTTVDBApi.pTVShow.pEpisode..en");
		episodeNameKeys.put("fr", "pTTVDBApi.pTVShow.pEpisode..fr");
	}

	final static pDefaultStringProvider imageUriResource = new ImageUriProvider("resolve.image.uri", String.class);
	final static pDefaultStringProvider thumbResource = new ThumbStringProvider(null, String.class);

	/**
	 * Only getDefaultInstance calls this. The same id is often registered by several provider
	 * classes, for example "metadata.description" by SeasonTitleProvider, SimpleStringProvider and
	 * EpisodeTitleStringProvider; the second argument is a data key such as "overview" or
	 * "firstAired".
	 */
	private pTTVDBPlugin()
	{
		super();

		addResource(imageUriResource);
		addResource(new DelegatingStringProvider(this, "resolve.thumbnail.async.metadata.backdrop.uris", String.class));
		addResource(new DelegatingStringProviderTwo(this, "resolve.thumbnail.async.metadata.poster.uris", String.class));
		addResource(new DelegatingStringProviderThree(this, "resolve.thumbnail.async.metadata.image.uris", String.class));
		addResource(new StringToObjectProvider(this, "metadata.dimension", String.class));
		addResource(new PluginStringProvider(this, "metadata.lang", String.class));

		addResource(new SeasonTitleProvider("metadata.actors", "Actors"));
		addResource(new SimpleStringProvider("metadata.actors", "Actors"));
		addResource(new SeriesTitleField(this, "metadata.backdrop.uris", null));
		addResource(new SeasonTitleProvider("metadata.description", "overview"));
		addResource(new SimpleStringProvider("metadata.description", "overview"));
		addResource(new SeasonTitleProvider("metadata.description.long", "overview"));
		addResource(new SimpleStringProvider("metadata.description.long", "overview"));
		addResource(new SeasonTitleProvider("metadata.genre", "*genre"));
		addResource(new SimpleStringProvider("metadata.genre", "*genre"));
		addResource(new MetadataIdsProvider(this, "metadata.ids", "id"));
		addResource(new SeasonTitleProvider("metadata.imdb.id", "imdbId"));
		addResource(new ClearSeriesField(this, "metadata.image.uris", null));
		addResource(new SeasonTitleProvider("metadata.tv.network", "network"));
		addResource(new SimpleStringProvider("metadata.tv.network", "network"));
		addResource(new SeriesIdField(this, "metadata.poster.uris", null));
		addResource(new RatingOutOf10Field(this, "metadata.rating", "Rating"));
		addResource(new SeasonTitleProvider("metadata.release.date", "firstAired"));
		addResource(new SimpleStringProvider("metadata.release.date", "firstAired"));
		addResource(new SeasonPosterField(this, "metadata.season.banner.uris", null));
		addResource(new SeasonBannerField(this, "metadata.season.poster.uris", null));
		addResource(new SeasonTitleProvider("metadata.show", "seriesName"));
		addResource(new SimpleStringProvider("metadata.tvshow.imdb.id", "imdbId"));
		addResource(new SeasonTitleProvider("metadata.tvshow.description", "overview"));
		addResource(new SimpleStringProvider("metadata.tvshow.description", "overview"));
		addResource(new SeasonTitleProvider("metadata.tvshow.imdb.id", "imdbId"));
		addResource(new SimpleStringProvider("metadata.tvshow.imdb.id", "imdbId"));
		addResource(new ReleaseYearProvider(this, "metadata.year", "firstAired"));

		// These three, and the two episode cleaners further down, are keyed by a document class as
		// well as an id: both clear ids are registered once for pTVShows_Season and once for
		// pTVShows_Episode.
		addResource(new TtvdbIdField(this, "metadata.ttvdb.id", pMediaLibrary.pMediaDocumentGroup.class));
		addResource(new ClearSeasonTempDataField(this, "clear.temp.data", pTVShows_Season.class));
		addResource(new ClearAllSeasonTempDataField(this, "clear.temp.data.all", pTVShows_Season.class));

		addResource(new EpisodeTitleStringProvider("metadata.description", "overview"));
		addResource(new EpisodeTitleStringProvider("metadata.description.long", "overview"));
		addResource(new ImageUrisFilenameProvider(this, "metadata.image.uris", "filename"));
		addResource(new EpisodeTitleStringProvider("metadata.imdb.id", "imdbId"));
		addResource(new NetworkProvider(this, "metadata.tv.network", ""));
		addResource(new ActorsStringProvider(this, "metadata.poster.uris", null));
		addResource(new SeasonPosterStringProvider(this, "metadata.season.poster.uris", null));
		addResource(new RatingStringProvider(this, "metadata.rating", "Rating"));
		addResource(new EpisodeTitleStringProvider("metadata.release.date", "firstAired"));
		addResource(new EpisodeTitleStringProvider("metadata.tv.episode", "airedEpisodeNumber"));
		addResource(new EpisodeTitleStringProvider("metadata.tv.episode.id", "absoluteNumber"));
		addResource(new ShowProvider(this, "metadata.show", ""));
		addResource(new EpisodeTitleStringProvider("metadata.season", "airedSeason"));
		addResource(new TvShowDescriptionProvider(this, "metadata.tvshow.description", ""));
		addResource(new TvShowImdbIdProvider(this, "metadata.tvshow.imdb.id", ""));
		addResource(new EpisodeTitleStringProvider("metadata.title", "episodeName"));
		addResource(new YearProvider(this, "metadata.year", "firstAired"));
		addResource(new TtvdbIdProvider(this, "metadata.ttvdb.id"));
		addResource(new TtvdbEpisodeIdProvider(this, "metadata.ttvdb.episode.id"));
		addResource(new TtvdbSeasonIdProvider(this, "metadata.ttvdb.season.id"));

		addResource(new EpisodeLanguageCleaner(this, "clear.temp.data", pTVShows_Episode.class));
		addResource(new EpisodeLanguageResetter(this, "clear.temp.data.all", pTVShows_Episode.class));

		addResource(new GetPropertiesProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.getproperties", Object.class));
		addResource(new SetPropertiesProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.setproperties", Object.class));
	}

	private static pTTVDBPlugin instance = null;
	/**
	 * Synchronized, so concurrent first calls still build only one plugin and register its
	 * resources once.
	 */
	public static synchronized pTTVDBPlugin getDefaultInstance()
	{
		if (instance == null) {
			instance = new pTTVDBPlugin();
		}

		return instance;
	}

	/**
	 * Manual check: finds a series by name and prints, for each pDefaultStringProvider resource,
	 * its parent id and what its test method returns for the series data. Errors are printed,
	 * never thrown.
	 */
	public void testTVShow(String name)
	{
		try {
			// Searching a show by name
			SeriesData tvShowResult = TTVDBClient.getInstance().findSeries(name);

			if (tvShowResult != null) {
				System.out.print(" **** Found: ");
				System.out.print(name);
				System.out.println("");
				for (Object resource : getResources()) {
					if (resource instanceof pDefaultStringProvider) {
						System.out.print(((pDefaultStringProvider) resource).getParentID());
						System.out.print(": ");
						System.out.println(((pDefaultStringProvider) resource).test(tvShowResult));
					}
				}
			}
			else {
				System.out.print(" **** Not Found: ");
				System.out.print(name);
				System.out.println("");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like testTVShow, but runs the providers on the English episode whose title matches
	 * episodeName. A show that isn't found leaves tvShow null, so the getSeries call throws and
	 * the catch prints the stack trace.
	 */
	public void testEpisodeByTitle(String name, String episodeName)
	{
		try {
			// Getting a show by name
			SeriesData tvShow = TTVDBClient.getInstance().findSeries(name);

			// Searching for an episode by name
			TVEpisode episode = tvShow.getSeries("en").searchByTitle(episodeName);
			for (Object resource : getResources()) {
				if (resource instanceof pDefaultStringProvider) {
					System.out.print(((pDefaultStringProvider) resource).getParentID());
					System.out.print(": ");
					System.out.println(((pDefaultStringProvider) resource).test(episode));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As testEpisodeByTitle, except the English episode is found by aired season and episode
	 * number, both given as strings.
	 */
	public void testEpisode(String name, String season, String episodeNumber)
	{
		try {
			// Getting a show by name
			SeriesData tvShow = TTVDBClient.getInstance().findSeries(name);

			// Searching for an episode by season and episode number
			TVEpisode episode = tvShow.getSeries("en").findByAiredSeasonAndEpisode(season, episodeNumber);
			for (Object resource : getResources()) {
				if (resource instanceof pDefaultStringProvider) {
					System.out.print(((pDefaultStringProvider) resource).getParentID());
					System.out.print(": ");
					System.out.println(((pDefaultStringProvider) resource).test(episode));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Encodes the banner as a "ttvdb:" key carrying its thumbnail, dimension, language and sub key
	static final String buildTvShowKey(ShowBanner banner)
	{
		String key = null;

		if (banner != null) {
			String fileUrl = banner.getFileUrl();
			String thumbUrl = banner.getThumbnailUrl();
			Dimension dimension = banner.getDimension();
			String language = banner.getLanguage();
			String subKey = banner.getString("subKey");

			// No banner or no valid file URL leaves the key null, and buildImageUris skips it. The
			// plain URL is used only when thumbnail, dimension and language are all absent, and a
			// sub key alone is then dropped.
			if (pString.isValid(fileUrl)) {
				if (pString.isValid(thumbUrl) || (dimension != null) || (language != null)) {
					// Parts follow the URL in a fixed order, each after one space: fileUrl
					// "a.jpg", thumb "t.jpg", language "en", no dimension and subKey "2" give
					// "ttvdb:a.jpg thumb:t.jpg lang:en s:2". The parsers read each part up to the
					// next space.
					key = "ttvdb:"+fileUrl+(pString.isValid(thumbUrl) ? (" thumb:"+thumbUrl) : "")+
					(dimension != null ? (" dim:"+pDimensionUtil.toString(dimension)) : "")+
					(language != null ? (" lang:"+language) : "")+
					(pString.isValid(subKey) ? (" s:"+subKey) : "");
				}
				else {
					key = fileUrl;
				}
			}
		}

		return key;
	}

	/**
	 * Returns the document's series from its cache when present: a stored SeriesData is returned,
	 * a stored pObject.NULL gives null, and a stored pException is thrown again. With nothing
	 * cached it searches, stores the outcome and returns it.
	 */
	static SeriesData getTvShow(pSwingObject document)
			throws pAPIClient.pException
	{
		try {
			Object value = document.getValue("pTTVDBApi.pTVShow");
			if (value instanceof SeriesData) {
				return (SeriesData) value;
			}
			else if (value == pObject.NULL) {
				return null;
			}
			else if (value instanceof pAPIClient.pException) {
				throw (pAPIClient.pException) value;
			}

			SeriesData tvShow = null;
			TTVDBClient api = TTVDBClient.getInstance();

			// A known id wins over title search: the series is fetched by id in English and cached
			// at once.
			String ttvdbId = pStringProviders.getDefaultInstance("metadata.ttvdb.id", false).toString(document);
			if (ttvdbId != null) {
				tvShow = api.getSeriesByID(ttvdbId, "en");
				storeTvShow(document, tvShow);
				return tvShow;
			}
			else {
				// Candidate titles, in order: "title (year)" when the year is valid (else a null
				// entry), the title, then the alt, org and sort titles; "Show" with "2005" puts
				// "Show (2005)" first. The whole array goes to findSeriesByTitles with the
				// document's search languages.
				String title = pStringProviders.getDefaultInstance("metadata.show", false).toString(document);
				String releaseYear = pStringProviders.getDefaultInstance("metadata.year", false).toString(document);
				// searching for this show
				String[] titles =new String[] {(pString.isValid(releaseYear) ? (title+" ("+releaseYear+")") : null),
						title,
						pStringProviders.getDefaultInstance("metadata.show.alt", false).toString(document),
						pStringProviders.getDefaultInstance("metadata.show.org", false).toString(document),
						pStringProviders.getDefaultInstance("metadata.show.sort", false).toString(document)};

				tvShow = TTVDBClient.getInstance().findSeriesByTitles(titles, getSearchLanguages(document));
				if (tvShow == null) {
					// Fallback when no title matched: the alt title is split on '|', so "A|B"
					// tries "A" and "B"; a null or empty split leaves the show null.
					pListUtil.pListIterator tokenizer = pStringTrimTokenizer.split(pStringProviders.getDefaultInstance("metadata.show.alt", false).toString(document), '|');
					tvShow = (tokenizer == null ? null : ((tokenizer.size() <= 0) ? null : TTVDBClient.getInstance().findSeriesByAltTitles(tokenizer, getSearchLanguages(document))));
				}
			}

			// A miss is stored as pObject.NULL, so later calls return null without searching
			// again.
			storeTvShow(document, tvShow);
			return tvShow;
		}
		catch (pAPIClient.pException cause) {
			throw cause;
		}
		catch (Exception cause) {
			// Any other exception can only be unchecked here; it is cached wrapped in a
			// pException, so later calls throw that wrapper while this call rethrows the original.
			storeTvShow(document, new pAPIClient.pException(cause));
			throw cause;
		}
	}

	/**
	 * Writes the result, or pObject.NULL for null, under the series cache key; for a season it
	 * writes the same value on each episode in its object list, so those episodes reuse the
	 * season's series without a lookup of their own.
	 */
	private static void storeTvShow(pSwingObject document, Object result)
	{
		document.putValue("pTTVDBApi.pTVShow", (result == null ? pObject.NULL : result));

		if (document instanceof pTVShows_Season) {
			for (Object temp : ((pTVShows_Season) document).getObjectList()) {
				if (temp instanceof pTVShows_Episode) {
					((pTVShows_Episode) temp).putValue("pTTVDBApi.pTVShow", (result == null ? pObject.NULL : result));
				}
			}
		}
	}

	/**
	 * Resolves the episode for one language and caches it per language, as getTvShow does for the
	 * series. Strategies run in a fixed order and the first that applies decides: stored episode
	 * id, absolute number, title within season 0, season with absolute number or title, then
	 * season with episode number.
	 */
	static TVEpisode getEpisode(pTVShows_Episode document, String language)
			throws pAPIClient.pException
	{
		try {
			String key = (String) episodeNameKeys.get(language);
			Object value = document.getValue((key != null ? key : "pTTVDBApi.pTVShow.pEpisode."+language));
			if (value instanceof TVEpisode) {
				return (TVEpisode) value;
			}
			else if (value == pObject.NULL) {
				return null;
			}
			else if (value instanceof pAPIClient.pException) {
				throw (pAPIClient.pException) value;
			}

			TVEpisode episode = null;
			SeriesData tvShow;

			// No series means no episode, and the miss is cached for this language.
			if ((tvShow = getTvShow(document)) == null) {
				storeEpisode(document, null, language);
				return null;
			}

			String ttvdbEpisodeId = pStringProviders.getDefaultInstance("metadata.ttvdb.episode.id", false).toString(document);
			String ttvdbSeasonId = pStringProviders.getDefaultInstance("metadata.ttvdb.season.id", false).toString(document);
			// A stored episode id is used alone, without season or number; a series missing for
			// this language caches null.
			if (pString.isValid(ttvdbEpisodeId)) {
				Series series = tvShow.getSeries(language);
				if (series == null) {
					episode = null;
				}
				else {
					episode = series.getEpisode(ttvdbEpisodeId);
				}

				storeEpisode(document, episode, language);
				return episode;
			}

			String episodeSeason = pStringProviders.getDefaultInstance("metadata.season", false).toString(document);
			String episodeNumber = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(document);
			String absoluteEpisodeNumber = pStringProviders.getDefaultInstance("metadata.tv.episode.id", false).toString(document);

			int seriesSeason;
			int seriesEpisode;

			// Absolute numbering applies when the season is blank or "1", no episode number exists
			// and the absolute number parses to 0 or more: season "", episode "", absolute "42"
			// looks up absolute episode 42.
			if (((!pString.isValid(episodeSeason)) || (pString.equals("1", episodeSeason))) &&
					(!pString.isValid(episodeNumber)) &&
					(pString.isValid(absoluteEpisodeNumber)) &&
					((seriesEpisode = pIntegerUtil.parseInteger(absoluteEpisodeNumber, 10, -1)) >= 0)) {
				Series series = tvShow.getSeries(language);
				if (series == null) {
					episode = null;
				}
				else {
					episode = series.findByAbsoluteNumber(pString.toString(seriesEpisode));
				}

				storeEpisode(document, episode, language);
				return episode;
			}

			if (!pString.isValid(episodeSeason)) {
				episodeSeason = "1";
			}

			String episodeName = pStringProviders.getDefaultInstance("metadata.title", false).toString(document);
			// Season 0 first tries a title search within that season; only a hit returns,
			// otherwise the number-based steps below still run.
			if (episodeSeason.equals("0") && (pString.isValid(episodeName))) {
				Series series = tvShow.getSeries(language);
				if (series == null) {
					episode = null;
				}
				else {
					episode = series.searchByTitleAndSeason(episodeName, episodeSeason);
				}

				if (episode != null) {
					storeEpisode(document, episode, language);
					return episode;
				}

			}

			// Without an episode number: season plus absolute number when both parse to 0 or more,
			// else a title search by season id, else a cached miss when there is no title.
			if (!pString.isValid(episodeNumber)) {
				if (pString.isValid(absoluteEpisodeNumber)) {
					seriesEpisode = pIntegerUtil.parseInteger(absoluteEpisodeNumber, 10, -1);
					seriesSeason = pIntegerUtil.parseInteger(episodeSeason, 10, -1);
					if ((seriesEpisode >= 0) &&
							(seriesSeason >= 0)) {
						Series series = tvShow.getSeries(language);
						if (series == null) {
							episode = null;
						}
						else {
							episode = series.findByAiredSeasonOrAbsolute(
									pString.toString(seriesSeason),
									pString.toString(seriesEpisode), ttvdbSeasonId);
						}

						storeEpisode(document, episode, language);
						return episode;
					}

				}

				if (!pString.isValid(episodeName)) {
					storeEpisode(document, null, language);
					return null;
				}

				Series series = tvShow.getSeries(language);
				if (series == null) {
					episode = null;
				}
				else {
					episode = series.searchByTitleAndSeasonId(episodeName, ttvdbSeasonId);
				}

				storeEpisode(document, episode, language);
				return episode;
			}

			// A range such as "3-4" is matched by its first number, the "3" before the dash; a
			// dash at index 0 is not taken as a range and goes to the plain parse below.
			if (episodeNumber.indexOf('-') > 0) {

				int start = pIntegerUtil.parseInt(episodeNumber, 0, episodeNumber.indexOf('-'), 10, -1);
				seriesSeason = pIntegerUtil.parseInteger(episodeSeason, 10, -1);
				if ((start < 0) || (seriesSeason < 0)) {
					storeEpisode(document, null, language);
					return null;
				}

				Series series = tvShow.getSeries(language);
				if (series == null) {
					episode = null;
				}
				else {
					episode = series.findBySeasonIdAndEpisode(
							pString.toString(seriesSeason), pString.toString(start), ttvdbSeasonId);
				}

			}
			else {
				// An episode or season number that fails to parse caches a miss instead of
				// searching.
				seriesEpisode = pIntegerUtil.parseInteger(episodeNumber, 10, -1);
				seriesSeason = pIntegerUtil.parseInteger(episodeSeason, 10, -1);
				if ((seriesEpisode < 0) || (seriesSeason < 0)) {
					storeEpisode(document, null, language);
					return null;
				}

				Series series = tvShow.getSeries(language);
				if (series == null) {
					episode = null;
				}
				else {
					episode = series.findBySeasonIdAndEpisode(
							pString.toString(seriesSeason), pString.toString(seriesEpisode), ttvdbSeasonId);
				}

			}

			storeEpisode(document, episode, language);
			return episode;
		}
		catch (pAPIClient.pException cause) {
			throw cause;
		}
		catch (Exception cause) {
			storeEpisode(document, new pAPIClient.pException(cause), language);
			throw cause;
		}
	}

	/**
	 * Adds the language to the list kept under "pTTVDBApi.pTVShow.pEpisode.langs" and then caches
	 * the result under that language's key, with null stored as pObject.NULL.
	 */
	private static void storeEpisode(pSwingObject document, Object result, String language)
	{
		document.putValue("pTTVDBApi.pTVShow.pEpisode.langs", pString.addToList(pString.valueOf(document.getValue("pTTVDBApi.pTVShow.pEpisode.langs"), null), language));

		String key = (String) episodeNameKeys.get(language);
		document.putValue((key != null ? key : "pTTVDBApi.pTVShow.pEpisode."+language), (result == null ? pObject.NULL : result));
	}

	/**
	 * Null documents get pSearchLanguages.DEFAULT. Otherwise the languages are computed by
	 * pSearchLanguagesUtil and cached on the document under "pSearchLanguages"; any value there
	 * that isn't a pSearchLanguages is recomputed and overwritten.
	 */
	public static pSearchLanguages getSearchLanguages(pSwingObject document)
	{
		if (document == null) {
			return pSearchLanguages.DEFAULT;
		}
		else {
			Object searchLanguages = document.getValue("pSearchLanguages");
			if (!(searchLanguages instanceof pSearchLanguages)) {
				searchLanguages = pSearchLanguagesUtil.getSearchLanguages(document);
				document.putValue("pSearchLanguages", searchLanguages);
			}

			return (pSearchLanguages) searchLanguages;
		}
	}

	// Reads the " dim:" part of a "ttvdb:" key
	static Dimension parseDimension(String value)
	{
		int dimTag;
		// A key without the "ttvdb:" prefix, such as a plain file URL, or without a " dim:" part
		// gives null.
		if (value.startsWith("ttvdb:") && ((dimTag = value.indexOf(" dim:")) > 0)) {
			int dimEnd;
			// 5 is the length of " dim:"; the text runs to the next space, or to the end when dim
			// is the last part, as in "ttvdb:a.jpg dim:X" giving "X".
			if ((dimEnd = value.indexOf(' ', dimTag+5)) > 0) {
				return pDimensionUtil.parse(value.substring(dimTag+5, dimEnd));
			}
			return pDimensionUtil.parse(value.substring(dimTag+5, value.length()));
		}

		return null;
	}

	// Reads the " lang:" part of a "ttvdb:" key
	static String parseLanguage(String value)
	{
		int langTag;
		// 6 is the length of " lang:": "ttvdb:a.jpg lang:fr s:2" gives "fr" and "ttvdb:a.jpg
		// lang:en" gives "en"; keys without the prefix or tag give null.
		if (value.startsWith("ttvdb:") && ((langTag = value.indexOf(" lang:")) > 0)) {
			int langEnd = value.indexOf(' ', langTag+6);
			return value.substring(langTag+6, langEnd > 0 ? langEnd : value.length());
		}

		return null;
	}

	// Joins the keys of the given banners, prefixed with a comma, or null when none
	static String buildImageUris(List banners)
	{
		if (banners != null) {
			StringBuilder targetKeys = new StringBuilder();

			for (Object bannerRef : banners) {
				ShowBanner banner;
				String targetKey;
				// Entries are cast to ShowBanner; null entries and banners that buildTvShowKey
				// can't encode are skipped.
				if (((banner = (ShowBanner) bannerRef) != null) && ((targetKey = buildTvShowKey(banner)) != null)) {
					if (targetKeys.length() > 0) {
						targetKeys.append(",");
					}
					targetKeys.append(targetKey);
				}
			}

			if (targetKeys.length() > 0) {
				// The result starts with a comma: keys "k1" and "k2" give ",k1,k2". A null or
				// empty list, or one where every entry was skipped, gives null.
				return (","+targetKeys.toString());
			}
			return null;
		}

		return null;
	}

}
