/*
 * Reads the title and year of a page from its embedded JSON-LD block through pJSONLD. It decides
 * between movie and TV show by searching the raw body for a movie type marker. The static block
 * registers a root instance for the configured hosts, and every instance shares the static client
 * returned by getAPIClient.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;

public class pHuluMedia extends pProviderClient
{
	public static final String TRACE_PREFIX = "Hulu";

	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty(
			"api.(${ID}).url.hosts", "www.hulu.com", true,
			true, true, false);

	protected static pBaseClient m_data_default_client = new pBaseClient();
	static {
		m_data_default_client.setUserProperties(pHuluMedia.class);
		pHuluMedia i_root = new pHuluMedia(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(m_data_default_client
				.getConfigHandler().getString(PROP_API_URL_HOSTS),i_root);
	}

	public pHuluMedia(String p_url) {
		super(p_url);
	}

	public pHuluMedia(String p_url, String p_body, String p_expected_title) {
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
		// The JSON-LD "name" value is passed to parseTitle, or null when that key is absent.
		return parseTitle(pString.valueOf(
				pJSONLD.getValue(getBody(), "name"), null));
	}

	@Override
	public String getYear()
			throws MalformedURLException, Exception
	{
		loadBody();
		// The year is parsed from the JSON-LD startDate value.
		return parseYear(pJSONLD.getValue(getBody(), "startDate"));
	}

	@Override
	public String getDuration()
			throws MalformedURLException, Exception
	{
		// No duration is read from these pages.
		return null;
	}

	@Override
	public boolean isTVShow()
			throws MalformedURLException, Exception
	{
		loadBody();
		// Only the exact text "@type":"Movie", written with no spaces, marks a movie; a body
		// without it is treated as a TV show.
		if (getBody().indexOf("\"@type\":\"Movie\"") < 0 ) {
			return true;
		}
		return false;
	}

	@Override
	public String getProvider()
	{
		return "hulu";
	}

	@Override
	public pProviderClient create(String p_url, String p_expected_title)
	{
		return new pHuluMedia(p_url,null, p_expected_title);
	}

}
