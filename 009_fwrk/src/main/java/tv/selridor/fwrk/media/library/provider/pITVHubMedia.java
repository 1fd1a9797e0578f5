/*
 * Reads film details from ITV Hub pages and discovers films from its films category page. Titles
 * come from the og:title meta content with a trailing " (year)" removed, and duration from the
 * first element with a "PT" datetime; no year is provided and every page counts as a movie. A
 * shared static client, created before the registration block runs, serves both page loading and
 * the discovery scan in findMovies.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;

public class pITVHubMedia extends pProviderClient {

	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "www.itv.com", true, true, true, false);

	protected static pBaseClient m_data_default_client;
	static {
		m_data_default_client = new pBaseClient();
		m_data_default_client.setUserProperties(pITVHubMedia.class);
	}

	static {
		pITVHubMedia i_root;

		i_root = new pITVHubMedia(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
	}

	public pITVHubMedia(String p_url)
	{
		super(p_url);
	}
	public pITVHubMedia(String p_url, String p_body)
	{
		super(p_url, p_body);
	}
	@Override
	public pBaseClient getAPIClient()
	{
		return m_data_default_client;
	}

	@Override
	public String getTitle()
	throws MalformedURLException, Exception
	{
		loadBody();

		String i_title;

		i_title = pString.valueOf(pHTMLUtil.getElementAttributeByAttribute(getBody(), 0, "property", "og:title", "content"), null);
		if (pString.isValid(i_title))
		{
			String i_year;

			// The suffix is built from getYear(), so only a title ending in exactly that text is
			// trimmed; any other title is returned as it stands.
			i_year = new StringBuilder(" (").append(getYear()).append(')').toString();
			if (i_title.endsWith(i_year))
				return pString.trim(i_title, 0, i_title.length()-i_year.length());
			else
				return i_title;
		}
		return null;
	}
	@Override
	public String getYear()
	throws MalformedURLException, Exception
	{
		return null;
	}

	@Override
	public String getDuration()
	throws MalformedURLException, Exception
	{
		loadBody();
		int i_pos;

		// The text of the first element whose datetime attribute holds a duration ("PT...").
		i_pos = getBody().indexOf("datetime=\"PT");
		if (i_pos < 0)
			return null;
		return parseDuration(pString.valueOf(pHTMLUtil.getElementValueByAttribute(getBody(), i_pos, "datetime", null), null));
	}
	@Override
	public boolean isTVShow()
	throws MalformedURLException, Exception
	{
		return false;
	}
	@Override
	public String getProvider()
	{
		return "itvhub";
	}
	@Override
	public pProviderClient create(String p_url)
	{
		return new pITVHubMedia(p_url);
	}

	/**
	 * Marks each film link in the category page; the text after href=" up to the closing quote is
	 * taken as the film URL.
	 */
	private static final String LINK_PREFIX = "href=\"https://www.itv.com/hub/";
	public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
	{
		String i_url = null;
		try
		{
			i_url = "https://www.itv.com/hub/categories/films";

			String i_body;

			i_body = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke(i_url));
			// Each match is cached by URL before it is added to the library, so a film seen twice
			// in the page, or in an earlier call sharing the cache, is added only once; pages that
			// report unavailable are not cached and are checked again on the next call.
			for(int i_pos = 0;;)
			{
				int i_end;

				i_pos = i_body.indexOf(LINK_PREFIX, i_pos+1);
				if (i_pos <= 0)
					break;
				i_end = i_body.indexOf('"', i_pos+LINK_PREFIX.length());
				if (i_end > 0)
				{
					String i_murl;

					i_murl = i_body.substring(i_pos+"href=\"".length(), i_end);
					if (!p_cache.containsKey(i_murl))
					{
						pITVHubMedia i_movie;

						i_movie = new pITVHubMedia(i_murl);
						if (i_movie.isAvailable())
						{
							p_cache.put(i_murl, i_movie);
							i_movie.addDiscoveredMovieToLibrary(p_library, true, false);
						}
					}
				}
			}
		}
		catch (Throwable ex)
		{
			// Any failure ends the scan for this call, but films already added stay in the cache
			// and the library.
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibrary", "Failed to invoke URL: ",
						pString.valueOf(i_url, "null"), ex);
		}
	}
}
