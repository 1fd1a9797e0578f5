/*
 * Extracts media details from a Hulu page body: the title from the JSON-LD "name", the year from
 * "startDate", and show-versus-movie from a type marker in the text, while no duration is
 * provided. The two static blocks must run in this order, because the second reads the hosts
 * setting through the client that the first creates, then registers a root instance with a null
 * URL for those hosts.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;

public class pHuluMedia extends pProviderClient {

	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "www.hulu.com", true, true, true, false);

	protected static pBaseClient m_data_default_client;
	static {
		m_data_default_client = new pBaseClient();
		m_data_default_client.setUserProperties(pHuluMedia.class);
	}

	static {
		pHuluMedia i_root;

		i_root = new pHuluMedia(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
	}

	public pHuluMedia(String p_url)
	{
		super(p_url);
	}
	public pHuluMedia(String p_url, String p_body)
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
		return parseTitle(pString.valueOf(pJSONLD.getValue(getBody(), "name"), null));
	}
	@Override
	public String getYear()
	throws MalformedURLException, Exception
	{
		loadBody();
		return parseYear(pJSONLD.getValue(getBody(), "startDate"));
	}
	@Override
	public String getDuration()
	throws MalformedURLException, Exception
	{
		return null;
	}
	@Override
	public boolean isTVShow()
	throws MalformedURLException, Exception
	{
		loadBody();
		// Any body without this exact compact text, including one written as "@type": "Movie" with
		// a space, is reported as a TV show.
		if (getBody().indexOf("\"@type\":\"Movie\"") < 0)
			return true;
		else
			return false;
	}
	@Override
	public String getProvider()
	{
		return "hulu";
	}
	@Override
	public pProviderClient create(String p_url)
	{
		return new pHuluMedia(p_url);
	}
}
