/*
 * Registers string providers, each under a parent ID, that read TV show, season and episode
 * metadata from a TV database client. It also turns banner images into URI strings. The static
 * initializer builds the shared language map, the image and text providers and tvShowApi before
 * any instance exists. The private constructor registers every provider with addResource, and
 * outside code gets the single instance only through getDefaultInstance. The test methods look up
 * a show or episode and print each registered provider's test output. parseDimension and
 * parseLanguage read back the " dim:" and " lang:" parts that toURI and toURIs write.
 */
package tv.selridor.fwrk.ttvdb;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class pTTVDBPlugin.
 */
public class pTTVDBPlugin extends pBasePlugin {
	
	/** The Constant ERROR_PREFIX. */
	static final String ERROR_PREFIX = "ttvdb:"+"error";
	
	/** The Constant languageKeys. */
	final static HashMap languageKeys;
	
	/** The default instance. */
	private static pTTVDBPlugin defaultInstance = null;
	
	/** The Constant imageUriProvider. */
	final static pStringProviders.pDefaultStringProvider imageUriProvider;
	
	/** The Constant textProvider. */
	final static pStringProviders.pDefaultStringProvider textProvider;
	
	/** The tv show api. */
	static pTVShowUtil tvShowApi;
	
	static {
		// Runs once when the class loads, before the constructor, so imageUriProvider is already
		// set when the constructor registers it. tvShowApi, which the static helpers below call,
		// is also ready by then.
		languageKeys = new HashMap();
		languageKeys.put("en","pTTVDBApi.pTVShow.pEpisode."+".en");
		languageKeys.put("fr","pTTVDBApi.pTVShow.pEpisode."+".fr");
		imageUriProvider = new TTVDBIdStringProvider("resolve.image.uri",String.class);
		textProvider = new ThumbnailUri(null,String.class);
		// tvShowApi is a non-final static shared by getTvdbSeries, getEpisodeForLanguage and the
		// clear-temp-data providers, so reassigning it changes what all of them use.
		tvShowApi = new TTVDBShowUtil("pTTVDBApi");
	}

	/**
 * Private constructor to prevent external instantiation
 **/
	private pTTVDBPlugin() {
		// Several parent IDs below are registered more than once, once by a season, series or
		// episode provider, and all are added in the order written.
		super();
					//
		// Resolve a source name
		//
		addResource(new TTVDBSourceName(this,"metadata.provider",String.class));
		addResource(imageUriProvider);
		addResource(new PluginDelegateFirst(this,"resolve.thumbnail.async.metadata.backdrop.uris",String.class));
		addResource(new PluginDelegateSecond(this,"resolve.thumbnail.async."+"metadata.poster.uris",String.class));
		addResource(new PluginDelegateThird(this,"resolve.thumbnail.async."+"metadata.image.uris",String.class));
		addResource(new TTVDBObjectProvider(this,"metadata.dimension",String.class));
		addResource(new TTVDBStringProvider(this,"metadata.lang",String.class));
		//
		//TV Show Field Providers
		//
		addResource(new SeasonFieldProvider("metadata.actors","Actors"));
		addResource(new SeriesFieldProvider("metadata.actors","Actors"));
		addResource(new TVShowNameFormat(this,"metadata.backdrop.uris",null));
		addResource(new SeasonFieldProvider("metadata.description","overview"));
		addResource(new SeriesFieldProvider("metadata.description","overview"));
		addResource(new SeasonFieldProvider("metadata.description.long","overview"));
		addResource(new SeriesFieldProvider("metadata.description.long","overview"));
		addResource(new SeasonFieldProvider("metadata.genre","*genre"));
		addResource(new SeriesFieldProvider("metadata.genre","*genre"));
		addResource(new TVShowIdFormat(this,"metadata.ids","id"));
		addResource(new SeasonFieldProvider("metadata.imdb.id","imdbId"));
		addResource(new TVShowLanguageFormat(this,"metadata.image.uris",null));
		addResource(new SeasonFieldProvider("metadata.tv.network","network"));
		addResource(new SeriesFieldProvider("metadata.tv.network","network"));
		addResource(new TVShowSeasonFormat(this,"metadata.poster.uris",null));
		addResource(new TVShowRatingFormat(this,"metadata.rating","Rating"));
		addResource(new SeasonFieldProvider("metadata.release.date","firstAired"));
		addResource(new SeriesFieldProvider("metadata.release.date","firstAired"));
		addResource(new SeasonBannerUris(this,"metadata.season.banner.uris",null));
		addResource(new SeasonPosterUris(this,"metadata.season.poster.uris",null));
		addResource(new SeasonFieldProvider("metadata.show","seriesName"));
		addResource(new SeriesFieldProvider("metadata.tvshow.imdb.id","imdbId"));
		addResource(new SeasonFieldProvider("metadata.tvshow.description","overview"));
		addResource(new SeriesFieldProvider("metadata.tvshow.description","overview"));
		addResource(new SeasonFieldProvider("metadata.tvshow.imdb.id","imdbId"));
		addResource(new SeriesFieldProvider("metadata.tvshow.imdb.id","imdbId"));
		addResource(new SeasonIntFieldProvider("async.metadata.video.count","async.metadata.video.count"));
		// YearProvider keeps the part of firstAired before the first dash, so "2005-03-24" gives
		// "2005". A date without a dash, or with nothing before it, gives null.
		addResource(new YearProvider(this,"metadata.year","firstAired"));
		// Registered with pMediaDocumentGroup.class because TtvdbIdProvider casts every object it
		// gets to that class.
		addResource(new TtvdbIdProvider(this,"metadata.ttvdb.id",pMediaLibrary.pMediaDocumentGroup.class));
		// These providers return null text, and calling them clears temp data through tvShowApi as
		// a side effect.
		addResource(new ClearTempDataProvider2(this,"clear.temp.data",pHasValues.class));
		addResource(new ClearAllTempDataProvider2(this,"clear.temp.data.all",pHasValues.class));
		//
		//TV Show Episode Field Providers
		//
		addResource(new EpisodeFieldProvider("metadata.description","overview"));
		addResource(new EpisodeFieldProvider("metadata.description.long","overview"));
		addResource(new ThumbnailUriProvider(this,"metadata.image.uris","filename"));
		addResource(new EpisodeFieldProvider("metadata.imdb.id","imdbId"));
		// An empty id is passed because NetworkProvider reads "network" from the episode's season
		// itself.
		addResource(new NetworkProvider(this,"metadata.tv.network",""));
		addResource(new PosterUriProvider(this,"metadata.poster.uris",null));
		addResource(new SeasonEpisodeQuery(this,"metadata.season.poster.uris",null));
		addResource(new RatingOutOf10(this,"metadata.rating","Rating"));
		addResource(new EpisodeFieldProvider("metadata.release.date","firstAired"));
		addResource(new EpisodeFieldProvider("metadata.tv.episode","airedEpisodeNumber"));
		addResource(new EpisodeFieldProvider("metadata.tv.episode.id","absoluteNumber"));
		addResource(new SeriesName(this,"metadata.show",""));
		addResource(new EpisodeFieldProvider("metadata.season","airedSeason"));
		addResource(new Overview(this,"metadata.tvshow.description",""));
		addResource(new ImdbId(this,"metadata.tvshow.imdb.id",""));
		addResource(new EpisodeFieldProvider("metadata.title","episodeName"));
		addResource(new DashPrefixId(this,"metadata.year","firstAired"));
		addResource(new TTVDBIdFromFile(this,"metadata.ttvdb.id"));
		addResource(new TTVDBEpisodeIdFromFile(this,"metadata.ttvdb.episode.id"));
		addResource(new TTVDBSeasonIdFromFile(this,"metadata.ttvdb.season.id"));
		addResource(new ClearTempDataProvider(this,"clear.temp.data",pHasValues.class));
		addResource(new ClearAllTempDataProvider(this,"clear.temp.data.all",pHasValues.class));
		addResource(new TTVDBAPIProvider(this,"pMediaLibraryHTTPViewer.object.provider.server.getproperties",Object.class));
		addResource(new TTVDBClientProvider(this,"pMediaLibraryHTTPViewer.object.provider.server.setproperties",Object.class));
	}
	
	/**
 * Test TV show.
 *
 * @param name the name
 */
public void testTVShow(String name) {
		try {
			// Looks the show up by name with a null language. A null result takes the "Not Found"
			// branch below.
			TTVDBClient api = TTVDBClient.getInstance();		
			TvdbSeries show = (TvdbSeries)api.getTVShowByName(name,(String)null);
			if(show != null) {
				System.out.print(" **** Found: ");
				System.out.print(name);
				System.out.println("");
				// Only resources that are pDefaultStringProvider instances are tested, and each
				// prints its parent ID followed by its test result for the show.
				for(Object temp: getResources()) {
					if(temp instanceof pStringProviders.pDefaultStringProvider) {
					System.out.print(((pStringProviders.pDefaultStringProvider)temp).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider)temp).test(show));
					}
				}		
			} else {
				System.out.print(" **** Not Found: ");
				System.out.print(name);
				System.out.println("");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
 * Test episode by title.
 *
 * @param showName the show name
 * @param title the title
 */
public void testEpisodeByTitle(String showName,String title) {
		try {
			TTVDBClient api = TTVDBClient.getInstance();		
			TvdbSeries show = (TvdbSeries)api.getTVShowByName(showName,(String)null);
			// Any exception thrown while finding the show or episode, or while testing a provider,
			// goes to the catch below, which prints the stack trace and does not rethrow.
			TTVDBEpisode episode = show.getEpisodes("en").findEpisodeByTitle(title);
			for(Object temp: getResources()) {
					if(temp instanceof pStringProviders.pDefaultStringProvider) {
					System.out.print(((pStringProviders.pDefaultStringProvider)temp).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider)temp).test(episode));
					}
				}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
 * Test episode.
 *
 * @param showName the show name
 * @param season the season
 * @param episodeNum the episode num
 */
public void testEpisode(String showName,String season,String episodeNum) {
		try {
			TTVDBClient api = TTVDBClient.getInstance();		
			TvdbSeries show = (TvdbSeries)api.getTVShowByName(showName,(String)null);
			// Season and episode number are passed as strings, as given, to the English episode
			// list.
			TTVDBEpisode episode = show.getEpisodes("en").getEpisodeBySeasonAndNumber(season, episodeNum);
			for(Object temp: getResources()) {
					if(temp instanceof pStringProviders.pDefaultStringProvider) {
					System.out.print(((pStringProviders.pDefaultStringProvider)temp).getParentID());
					System.out.print(": ");
					System.out.println(((pStringProviders.pDefaultStringProvider)temp).test(episode));
					}
				}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
 * Gets the default instance.
 *
 * @return the default instance
 */
public static synchronized pTTVDBPlugin getDefaultInstance() {
		// The method is synchronized on the class, so concurrent first calls create one instance
		// and every caller gets that same one.
		if(defaultInstance == null)
			defaultInstance = new pTTVDBPlugin();
		return defaultInstance;
	}

	/**
	 * Gets the TV show for the given values.
	 */
	static TvdbSeries getTvdbSeries(pHasValues values) throws Exception {
		// Casts whatever tvShowApi returns, so a value of any other type throws ClassCastException
		// to the caller.
		return (TvdbSeries)tvShowApi.getTVShow(values);
	}

	/**
	 * Gets the TV show episode for the given values.
	 */
	static TTVDBEpisode getEpisodeForLanguage(pHasValues values,String key) throws Exception {
		return (TTVDBEpisode)tvShowApi.getTVShowEpisode(values,key);
	}

	/**
	 * Reads the " dim:" part of a "ttvdb:" image uri.
	 */
	static Dimension parseDimension(String uri) {
		int dim;
		// For "ttvdb:a.jpg dim:680x1000 lang:en", dim+5 skips the five characters of " dim:", and
		// end is the space before " lang:", so "680x1000" goes to pDimensionUtil.parse. When dim
		// is the last part, the text runs to the end of the string. Plain URLs without the
		// "ttvdb:" prefix give null.
		if(uri.startsWith("ttvdb:") && (dim = uri.indexOf(" dim:")) > 0) {
			int end = uri.indexOf(' ',dim+5);
			if(end > 0)
				return pDimensionUtil.parse(uri.substring(dim+5,end));
			return pDimensionUtil.parse(uri.substring(dim+5,uri.length()));
		}
		return null;
	}

	/**
	 * Reads the " lang:" part of a "ttvdb:" image uri.
	 */
	static String parseLanguage(String uri) {
		int lang;
		// lang+6 skips the six characters of " lang:". In the example above this gives "en".
		// Reading stops at the next space, so an " s:" part that follows is not included.
		if(uri.startsWith("ttvdb:") && (lang = uri.indexOf(" lang:")) > 0) {
			int end = uri.indexOf(' ',lang+6);
			return uri.substring(lang+6,end > 0 ? end : uri.length());
		}
		return null;
	}

	/**
	 * Joins the uris of the given banners, each one preceded by a comma.
	 */
	static String toURIs(List banners) {
		// Gives null for a null list, a list of only null banners, or banners with no valid file
		// URL. Otherwise the result starts with a comma, as the "," that ThumbnailUriProvider
		// prepends does. For example, a plain a.jpg and b.jpg with language en give
		// ",a.jpg,ttvdb:b.jpg lang:en".
		if(banners != null) {
			pBaseStringBuilder out = null;
			for(Banner banner : (List<Banner>)banners) {
				if(banner != null) {
					// The builder is created at the first non-null banner, but it may stay empty
					// if no banner has a valid file URL, which is why the length is checked at the
					// end.
					if(out == null)
						out = new pBaseStringBuilder();
					String image = banner.getFileUrl();
					String thumb = banner.getThumbnailUrl();
					String lang = banner.getLanguage();
					String subKey = banner.getString("subKey");
					if(pString.isValid(image)) {
						// Commas go only between entries here, and the leading comma is inserted
						// once after the loop.
						if(out.length() > 0)
							out.append(",");
						// Uses the same encoding as toURI, which parseDimension and parseLanguage
						// depend on, so any change to the part names or their order must be made
						// in both places.
						if(!pString.isValid(thumb) && !banner.hasDimension() && lang == null) {
							out.append(image);
						} else {
							out.append("ttvdb:");
							out.append(image);
							if(pString.isValid(thumb)) {
								out.append(" thumb:");
								out.append(thumb);
							}
							if(banner.hasDimension()) {
								out.append(" dim:");
								out.append(banner.getWidth());
								out.append('x');
								out.append(banner.getHeight());
							}
							if(lang != null) {
								out.append(" lang:");
								out.append(lang);
							}
							if(pString.isValid(subKey)) {
								out.append(" s:");
								out.append(subKey);
							}
						}
					}
				}
			}
			// An empty builder means nothing was written, and null is returned rather than a lone
			// comma.
			if(out != null && out.length() > 0) {
				out.insert(0,",");
				return out.toString();
			}
			return null;
		}
		return null;
	}

	/**
	 * Builds the uri of a banner: the plain file url, or
	 * "ttvdb:" followed by the file url and its thumb, dim, lang and s parts.
	 */
	static String toURI(Banner banner) {
		// Returns null for a null banner or one without a valid file URL.
		if(banner != null) {
			String image = banner.getFileUrl();
			String thumb = banner.getThumbnailUrl();
			String lang = banner.getLanguage();
			String subKey = banner.getString("subKey");
			if(pString.isValid(image)) {
				// The plain file URL is returned when there is no thumbnail, dimension or
				// language. A subKey alone does not cause the "ttvdb:" form, so in that case it is
				// not written.
				if(!pString.isValid(thumb) && !banner.hasDimension() && lang == null) {
					return image;
				}
				// Parts are written in a fixed order: thumb, dim (width x height), lang and then
				// s. Each part is preceded by a space, which the parse methods use to find where a
				// part ends.
				pBaseStringBuilder out = new pBaseStringBuilder("ttvdb:");
				out.append(image);
				if(pString.isValid(thumb)) {
					out.append(" thumb:");
					out.append(thumb);
				}
				if(banner.hasDimension()) {
					out.append(" dim:");
					out.append(banner.getWidth());
					out.append('x');
					out.append(banner.getHeight());
				}
				if(lang != null) {
					out.append(" lang:");
					out.append(lang);
				}
				if(pString.isValid(subKey)) {
					out.append(" s:");
					out.append(subKey);
				}
				return out.toString();
			}
		}
		return null;
	}
}
