/*
 * Scrapes a page's title and year from its HTML. The title comes from the og:title meta content,
 * first with a fixed channel suffix removed and then with a trailing " (year)" built from getYear.
 * The year is parsed from the element with class episode-title. Duration is a fixed value, and no
 * page is treated as a TV show.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHTMLUtil;

public class pMy5Media extends pProviderClient
{
	public static final String TRACE_PREFIX = "My5";

	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty(
			"api.(${ID}).url.hosts", "www.my5.tv", true, true,
			true, false);

	protected static pBaseClient m_data_default_client = new pBaseClient();
	static {
		m_data_default_client.setUserProperties(pMy5Media.class);
		pMy5Media i_root = new pMy5Media(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(
				m_data_default_client.getConfigHandler()
						.getString(PROP_API_URL_HOSTS), i_root);
	}

	public pMy5Media(String p_url) {
		super(p_url);
	}

	public pMy5Media(String p_url, String p_body, String p_expected_title) {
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
		// The channel suffix is removed before the year check because it comes after the year;
		// "Film (2001) - Channel 5" becomes "Film (2001)" and then "Film" when getYear returns
		// 2001.
		if (i_title.endsWith(" - Channel 5")) {
			i_title = pStringUtil.trim(i_title, 0, i_title.length()
					- " - Channel 5".length());
		}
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
		loadBody();
		CharSequence c = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "class",
				"episode-title");
		if (pString.isValid(c)) {
			// parseYear scans the whole text of the episode-title element for the year.
			return parseYear(c, 0, c.length());
		}
		return null;
	}

	@Override
	public String getDuration()
			throws MalformedURLException, Exception
	{
		// The same zero duration is returned for every page, and no body is loaded.
		return "00:00";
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
		return "my5";
	}

	@Override
	public pProviderClient create(String p_url, String p_expected_title)
	{
		return new pMy5Media(p_url, null, p_expected_title);
	}
}
