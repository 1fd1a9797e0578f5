/*
 * Scrapes a page's title and duration from its HTML and discovers movies by crawling a films
 * category page. getTitle reads the og:title meta content and removes a trailing " (year)" built
 * from getYear. getDuration locates the first datetime attribute holding a "PT" value and parses
 * the text of that element. findMediasImpl turns every hub link on the category page into an
 * instance and adds the ones reported available to the library, using the cache to skip URLs
 * already handled.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;

public class pITVHubMedia extends pProviderClient
{
	public static final String TRACE_PREFIX = "ITVHub";

	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty(
			"api.(${ID}).url.hosts", "www.itv.com", true, true,
			true, false);

	protected static pBaseClient m_data_default_client = new pBaseClient();
	static {
		m_data_default_client.setUserProperties(pITVHubMedia.class);
		pITVHubMedia i_root = new pITVHubMedia(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(
				m_data_default_client.getConfigHandler()
						.getString(PROP_API_URL_HOSTS), i_root);
	}

	public pITVHubMedia(String p_url) {
		super(p_url);
	}

	public pITVHubMedia(String p_url, String p_body, String p_expected_title) {
		super(p_url, p_body, p_expected_title);
	}

	@Override
	public String getTracePrefix()
	{
		return TRACE_PREFIX;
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
		String i_title = pString
				.valueOf(pHTMLUtil.getElementAttributeByAttribute(getBody(), 0,
						"property", "og:title", "content"), null);
		if (!pString.isValid(i_title))
			return null;
		// The suffix is " (" + getYear() + ")", and the title is trimmed only when it ends with
		// exactly that text.
		String i_year = new StringBuilder(" (").append(getYear()).append(
				')').toString();
		if (!i_title.endsWith(i_year)) {
			return i_title;
		}
		return pStringUtil.trim(i_title, 0, i_title.length() - i_year.length());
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
		// Matches the first element whose datetime attribute holds a duration ("PT...").
		String i_datetime = findDurationAttribute(getBody());
		// parseDuration receives the text of the element that carries the attribute, not the
		// attribute value itself, or null when no such attribute exists.
		return parseDuration(i_datetime == null ? null : pString.valueOf(pHTMLUtil
				.getElementValueByAttribute(getBody(), 0, "datetime", i_datetime),
				null));
	}

	/**
	 * Returns the value of the first datetime attribute that starts with PT; for
	 * datetime="PT1H30M" the value starts just after the opening quote, ten characters past the
	 * match, and ends at the next quote, giving "PT1H30M".
	 */
	private static String findDurationAttribute(String p_body)
	{
		int i_pos = p_body == null ? -1 : p_body.indexOf("datetime=\"PT");
		if (i_pos < 0)
			return null;
		int i_start = i_pos + "datetime=\"".length();
		int i_end = p_body.indexOf('\"', i_start);
		return i_end > 0 ? p_body.substring(i_start, i_end) : null;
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
	public pProviderClient create(String p_url, String p_expected_title)
	{
		return new pITVHubMedia(p_url, null, p_expected_title);
	}

	/**
	 * The matched prefix includes href=", which is cut off when the URL is extracted, so the
	 * stored URL keeps its scheme and host.
	 */
	private static final String LINK_PREFIX = "href=\"https://www.itv.com/hub/";

	@Override
	protected void findMediasImpl(pMediaLibrary p_library,
			Map<String, pProviderClient> p_cache)
	{
		String i_url = null;
		try {
			i_url = "https://www.itv.com/hub/categories/films";
			String i_body = pAPIClient.pAPIResponse.toString(m_data_default_client
					.invoke(i_url));
			int i_end;
			int i_pos = 0;
			// Every hub link on the films page is a candidate movie
			while ((i_pos = i_body.indexOf(LINK_PREFIX, i_pos + 1)) > 0) {
				if ((i_end = i_body.indexOf('\"', i_pos
						+ LINK_PREFIX.length())) > 0) {
					String i_murl = i_body.substring(i_pos + "href=\"".length(),
							i_end);
					// Only available movies are put in the cache, so a URL that was not available
					// is checked again each time it appears.
					if (!p_cache.containsKey(i_murl)) {
						pITVHubMedia i_movie = new pITVHubMedia(i_murl);
						if (i_movie.isAvailable()) {
							p_cache.put(i_murl, i_movie);
							i_movie.addDiscoveredMovieToLibrary(p_library,
									true, false);
						}
					}
				}
			}
		}
		catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("ITVHub", "Failed to invoke URL: ", pString.valueOf(i_url, "null"), ex);
			}
		}
	}
}
