/*
 * HTTP client whose constructor passes the API key to pHttpClient and whose cache lookup URL is
 * built by handing the cached URL and the parameter name api_key to pURLUtil.
 */
package tv.selridor.fwrk.tmdb;

import java.net.URL;

import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.ptools.net.util.pURLUtil;

final class ApiKeyHttpClient
	extends pHttpClient
{
	ApiKeyHttpClient( final TmdbClient api, final String apiKey )
	{
	//1	call the superconstructor
		super( apiKey );
	}

	protected final URL getCachedURL( final URL cachedURL, final URL uncachedURL, final String[] keys )
	{
		return pURLUtil.obfuscateParam( cachedURL, "api_key" );
	}
}
