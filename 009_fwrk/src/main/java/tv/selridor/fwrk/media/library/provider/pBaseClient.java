package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;

import tv.selridor.fwrk.net.pDefaultAPIClient;

/**
 * HTTP client the providers read their pages with. Each provider keeps one, with its own user
 * properties; URLs are absolute, so there is no base URL. A page is read as text, without a
 * converter.
 */
public class pBaseClient
	extends pDefaultAPIClient
{
	/**
	 * Seed, listing and search pages: a copy cached today is used, else the page is fetched again.
	 */
	public pAPIResponse invoke(String p_url)
		throws MalformedURLException, Exception
	{
		return invoke(p_url, true);
	}

	/**
	 * Without p_refresh, a cached copy of the page is used whenever there is one.
	 */
	public pAPIResponse invoke(String p_url, boolean p_refresh)
		throws MalformedURLException, Exception
	{
		return invoke(p_url, null, null, false, p_refresh);
	}

	@Override
	public String getTracePrefix() {
		return "Provider" ;
	}
}
