package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Provider Client implementation for http://www.crunchyroll.com/...
 */
@SuppressWarnings("nls")
public class pCrunchyrollMedia extends pProviderClient {

	/**
	 * Prefix passed to every trace call made by this provider and its TV show subclass.
	 */
	public static final String TRACE_PREFIX                   = "Crunchyroll";

	public static final pConfigProperty PROP_API_URL_HOSTS    = new pConfigProperty("api.(${ID}).url.hosts"        , "www.crunchyroll.com"                  , true, true, true, false);
	public static final pConfigProperty PROP_API_URL_BASE     = new pConfigProperty("api.(${ID}).url.base"         , "https://www.crunchyroll.com"          , true, true, true, true);
	public static final pConfigProperty PROP_API_URL_SEARCH_HOME = new pConfigProperty("api.(${ID}).url.search.home", "https://www.crunchyroll.com/videos/anime", true, true, true, true);
	/**
	 * A '|'-separated list with one alphabetical listing page per letter plus a numeric page;
	 * findMovies loads each one in turn when the cache holds no Crunchyroll entry.
	 */
	public static final pConfigProperty PROP_API_URL_SEARCH_ALL  = new pConfigProperty("api.(${ID}).url.search.all" , "https://www.crunchyroll.com/videos/anime/alpha?group=a|https://www.crunchyroll.com/videos/anime/alpha?group=b|https://www.crunchyroll.com/videos/anime/alpha?group=c|https://www.crunchyroll.com/videos/anime/alpha?group=d|https://www.crunchyroll.com/videos/anime/alpha?group=e|https://www.crunchyroll.com/videos/anime/alpha?group=f|https://www.crunchyroll.com/videos/anime/alpha?group=g|https://www.crunchyroll.com/videos/anime/alpha?group=h|https://www.crunchyroll.com/videos/anime/alpha?group=i|https://www.crunchyroll.com/videos/anime/alpha?group=j|https://www.crunchyroll.com/videos/anime/alpha?group=k|https://www.crunchyroll.com/videos/anime/alpha?group=l|https://www.crunchyroll.com/videos/anime/alpha?group=m|https://www.crunchyroll.com/videos/anime/alpha?group=n|https://www.crunchyroll.com/videos/anime/alpha?group=o|https://www.crunchyroll.com/videos/anime/alpha?group=p|https://www.crunchyroll.com/videos/anime/alpha?group=q|https://www.crunchyroll.com/videos/anime/alpha?group=r|https://www.crunchyroll.com/videos/anime/alpha?group=s|https://www.crunchyroll.com/videos/anime/alpha?group=t|https://www.crunchyroll.com/videos/anime/alpha?group=u|https://www.crunchyroll.com/videos/anime/alpha?group=v|https://www.crunchyroll.com/videos/anime/alpha?group=w|https://www.crunchyroll.com/videos/anime/alpha?group=x|https://www.crunchyroll.com/videos/anime/alpha?group=y|https://www.crunchyroll.com/videos/anime/alpha?group=z|https://www.crunchyroll.com/videos/anime/alpha?group=numeric", true, true, true, true);
	public static final pConfigProperty PROP_API_DEFAULT_LANG = new pConfigProperty("api.(${ID}).default.lang"  , "Japanese"                             , true, true, true, true);

	/**
	 * Declared before the static block, so it is initialized before the block reads the hosts
	 * property through it.
	 */
	protected static pBaseClient m_data_default_client = new pBaseClient();
	static {
		m_data_default_client.setUserProperties(pAmazonPrimeMedia.class);

		// This null-URL instance only acts as a factory: it is registered for the configured hosts
		// so that URLs on those hosts are passed to its create method.
		pCrunchyrollMedia i_root = new pCrunchyrollMedia((String)null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(pCrunchyrollMedia.PROP_API_URL_HOSTS), i_root); 
	}

	/**
	 * First path segments that are site sections rather than shows. isURL compares each entry
	 * against the whole segment, which ends at the path end or at a '?', '#', '.' or ';'.
	 */
	private static final String[] EXCLUDES = {
		"login", "comics", "videos", "news", "favicons", "forum", "i", "store",
		"freetrial", "login", "home", "random", "simulcastcalendar", "lineup", "devices", "collections", "search", "redeem", "premium_comparison", "hc", "orderstatus", "acct", "apps", "about", "jobs", "advertising", "dmca_policy", "tos", "privacy", "versioned_assets"
	};

	/**
	 * Creates an instance of this class.
	 * 
	 * @param p_context The job context to be used for user interaction.
	 */
	public pCrunchyrollMedia(pSwingUtil.pJobContext p_context) {
		super(p_context);
	}

	/**
	 * Creates an instance of this class.
	 * 
	 * @param p_url The URL for the content provider page.
	 */
	public pCrunchyrollMedia(String p_url) {
		super(p_url);
	}

	/**
	 * Creates an instance of this class.
	 * 
	 * @param p_url The URL for the content provider page.
	 * @param p_body The previously loaded body for this provider URL (if <code>null</code> it will be loaded at this constructor).
	 * @param p_expected_title The title expected from the provider.
	 */
	public pCrunchyrollMedia(String p_url, String p_body, String p_expected_title) {
		super(p_url, p_body, p_expected_title);
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#getTracePrefix()
	 */
	@Override
	public String getTracePrefix() {
		return TRACE_PREFIX;
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#getTitle()
	 */
	@Override
	public String getTitle()
		throws MalformedURLException, Exception
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#getYear()
	 */
	@Override
	public String getYear()
		throws MalformedURLException, Exception
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#getDuration()
	 */
	@Override
	public String getDuration()
		throws MalformedURLException, Exception
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#isTVShow()
	 */
	@Override
	public boolean isTVShow()
		throws MalformedURLException, Exception
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#getProvider()
	 */
	@Override
	public String getProvider() {
		return "crunchyroll";
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#create(java.lang.String, java.lang.String)
	 */
	@Override
	public pProviderClient create(String p_url, String p_expected_title) {
		// Any URL that pURLUtil cannot parse becomes an IllegalArgumentException, so callers need
		// not handle MalformedURLException.
		URL i_url = null;
		try {
			i_url = pURLUtil.create(p_url);
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException("Invalid URL from crunchyroll provider: " + p_url, ex);
		}

		String i_path = i_url.getPath();

		// The search starts at index 1, so the leading slash is not counted; a value above 0 means
		// the path has more than one segment.
		int i_pos = i_path.indexOf('/', 1);
		if (i_pos > 0) {
			// A deeper URL is cut down to its show page and created again. For example,
			// "/naruto/episode-1" gives i_pos 7, so the recursive call receives base + "/naruto".
			// That call builds pCrunchyrollTVShow for base + "/naruto.rss".
			return create(pStringUtil.concat(getBaseURL(), i_path, 0, i_pos), p_expected_title);
		} else if (! isURL(p_url, i_path))
			throw new IllegalArgumentException("Invalid URL from crunchyroll provider: " + p_url);
		else if (p_url.endsWith(".rss"))
			return new pCrunchyrollTVShow(p_url);
		else
			return new pCrunchyrollTVShow(p_url.concat(".rss"));
	}

	/**
	 * Adds the discovered movie at the provider URL to the library, owned by the library owner.
	 * 
	 * @param p_library
	 * @param p_check
	 */
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library, boolean p_check)
		throws MalformedURLException, Exception
	{
		pStaticTraceImpl.info(TRACE_PREFIX, "Trying (find more) ", getURL(), "...");

		Map<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
		i_metadata.put("metadata.library.owner", p_library.getOwnerID());

		return addToLibrary(p_library, i_metadata);
	}

	/**
	 * Searches for movies from API first search page and populates the provided list of movies with results.
	 * 
	 * @param p_library
	 * @param p_cache
	 */
	public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache, boolean p_home, boolean p_all) {
		// Cached Crunchyroll clients take precedence over the configured search pages, which are
		// read only when the cache holds none. The instanceof test also matches pCrunchyrollTVShow
		// entries, because that class extends this one.
		int i_count = 0;
		if (p_cache != null) {
			// Iterates over a snapshot, because findMore adds new entries to p_cache while the
			// loop runs.
			for (pProviderClient i_cached : p_cache.values().toArray(pProviderClient.OBJECT_EMPTY_ARRAY))
				if (i_cached instanceof pCrunchyrollMedia) {
					++i_count;
					try {
						((pCrunchyrollMedia) i_cached).findMore(p_library, p_cache);
					} catch (Exception ex) {
						// A failure on one cached page is traced and the loop moves on to the next
						// page.
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to find more from URL: ", pString.valueOf(i_cached.getURL(), "null"), ex);
					}
				}
			if (i_count > 0)
				return;
		}

		// p_home selects the single home listing. Otherwise the full alphabetical list is used,
		// and p_all is not read here.
		String i_urls = m_data_default_client.getConfigHandler().getString(p_home ? PROP_API_URL_SEARCH_HOME : PROP_API_URL_SEARCH_ALL);

		String i_url = null;
		pCrunchyrollMedia i_cached;
		int i_data[] = new int[1];
		// i_data carries the tokenizer position between calls. The loop ends when nextToken
		// returns null after the last '|'-separated URL.
		while ((i_url = pStringTrimTokenizer.nextToken(i_urls, '|', i_data)) != null) {
			i_cached = new pCrunchyrollMedia(i_url);
			try {
				// Each listing page is loaded with refresh set to true before its links are
				// scanned.
				i_cached.loadBody(true);
				i_cached.findMore(p_library, p_cache);
			} catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to find more from URL: ", pString.valueOf(i_cached.getURL(), "null"), ex);
			}
		}
	}

	public static String getBaseURL() {
		return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
	}

	/**
	 * Searches for movies from pages and populates the provided list of movies with results.
	 * 
	 * @param p_library
	 * @param p_cache
	 */
	public void findMore(pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
		throws MalformedURLException, Exception
	{
		// Scans the page body for site-relative links (href="/...") and adds each show page that
		// passes isURL and is not already cached.
		loadBody();

		String m_body = getBody();
		int i_next, i_end;

		i_next = 0;
		String i_url;
		String i_next_url;
		pProviderClient i_nmovie;

		String i_prefix = "href=\"/";

		// Searching from i_next + 1 moves past the previous match. For href="/naruto", i_next is
		// moved onto "/naruto", and the URL becomes base + "/naruto".
		while ((i_next = m_body.indexOf(i_prefix, i_next + 1)) > 0) {
			i_next += "href=\"".length();
			if ((i_end = m_body.indexOf('\"', i_next)) > 0) {
				i_next_url = m_body.substring(i_next, i_end);

				i_url = getBaseURL() + i_next_url;

				if (! isURL(i_url, i_next_url))
					continue;

				// With no map supplied, a local map is created. It removes duplicates within this
				// call only and is not seen by the caller.
				if (p_cache == null)
					p_cache = new HashMap<String, pProviderClient>();
				else
					if (p_cache.containsKey(i_url))
						continue;

				// This is a virtual call, so a pCrunchyrollTVShow receiver uses its own create. On
				// this class it yields a pCrunchyrollTVShow for the ".rss" feed.
				i_nmovie = create(i_url, null);

				// Only available clients are cached and added, so unavailable URLs are tried again
				// on a later scan.
				if (i_nmovie.isAvailable()) {
					p_cache.put(i_url, i_nmovie);

					i_nmovie.addDiscoveredMovieToLibrary(p_library, true, false);
				}
			}
		}
	}

	/**
	 * Tells whether the path is a single-segment show path that is not in the excluded list.
	 */
	private boolean isURL(String i_url, String i_path) {
		// The root path, alone or with a query or fragment, is never a show.
		if (i_path.equals("/") || i_path.startsWith("/?") || i_path.startsWith("/#"))
			return false;

		// Only single-segment paths qualify, for example "/naruto" but not "/naruto/episode-1".
		if (i_path.indexOf('/', 1) < 0) {
			boolean i_found = true;
			for (String i_exclude : EXCLUDES) {
				int i_end = 1 + i_exclude.length();
				if (pCharSequenceUtil.startsWith(i_path, 1, i_path.length(), i_exclude)
					&& (i_path.length() == i_end || "?#.;".indexOf(i_path.charAt(i_end)) >= 0)) {
					i_found = false;
					break;
				}
			}
			if (i_found)
				return true;
		}

		return false;
	}

}
