/*
 * Runs the three-step OAuth sign-in for one user of DiscogsApi and reports whether that user holds
 * a usable access token. startAuthentication must come first on the same instance, because it
 * keeps the request token and secret in fields that handleAuthenticationResponse sends back with
 * the verifier. The final access token, secret and enabled flag are written to the API's
 * configuration under the user key.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.net.pAPIClient.pAPIResponse;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;

final class DiscogsAuthenticator
implements pAPIAuthenticator
{
	private DiscogsApi api;
	private String requestToken;
	private String requestTokenSecret;
	private boolean authenticated;
	private String configKeys[];


	public DiscogsAuthenticator(DiscogsApi api, String user)
	{
		this.api = api;
		authenticated = false;
		// The user name is the extra key for every config read and write, so each user's tokens
		// are stored apart.
		configKeys = new String[] { user };
	}


	public final String getToken()
	{
		return DiscogsApi.accessToken.transformValue(api.getConfigHandler().getString(DiscogsApi.accessToken, configKeys));
	}



	public final boolean enabled()
	{
		return api.getConfigHandler().getBoolean(DiscogsApi.accessUser, configKeys);
	}



	@Override
	public final boolean isAuthenticated()
	{
		String secret;
		// The first time, a stored token is confirmed by one identity request that must not raise
		// pMalformedURLException. Success is cached in authenticated, so no further request is
		// made.
		if (pString.isValid(secret = api.getConfigHandler().getString(DiscogsApi.accessToken, configKeys)))
		{
			if (!authenticated)
			{
	    		try
	        	{
	            	api.fetchJsonForUser("/oauth/identity", configKeys[0], false);
	            }
	            catch (pMalformedURLException x)
	            {
	            	pMalformedURLException.trace("DiscogsApi", x);
	            	return false;
	            }
	            authenticated = true;
	        }
	        return true;
	    }
		return false;
	}
	
	
	public final String startAuthentication(String redirect_uri)
	{
		DiscogsOAuthClient oauthClient = new DiscogsOAuthClient(api);
		// The callback is signed into the Authorization header; the reply is form-encoded text
		// holding oauth_token and oauth_token_secret.
		String authorization = oauthClient.getAuthorization(new String[] { "oauth_callback", redirect_uri });

		pAPIResponse response = null;
		String content = (response = oauthClient.invoke("/oauth/request_token", new String[] { "Content-Type", "application/x-www-form-urlencoded", "Authorization", authorization, "User-Agent", oauthClient.api.getUserAgent() }, null, true, true)) != null?
			response.getBody().toString(): null;
		if (content == null)
		{
			return null;
		}

		pQueryParameters queryParameters = new pDefaultQueryParameters(content.trim());
		requestToken = queryParameters.getQueryParameter("oauth_token");
		requestTokenSecret = queryParameters.getQueryParameter("oauth_token_secret");
		
		// Returns the page the user must open to grant access; a missing reply gives null instead.
		return new StringBuilder("https://discogs.com/oauth/authorize?oauth_token=").append(requestToken).toString();
	}
	
	
	public final boolean handleAuthenticationResponse(pHTTPMessage_Request request)
	{
		String oauth_verifier;
		if (!pString.isValid(oauth_verifier = request.getQueryParameter("oauth_verifier")))
		{
			// Without a verifier nothing changes, and the request token is kept.
			return false;
		}
		
		
		DiscogsOAuthClient oauthClient = new DiscogsOAuthClient(api);
		String content = oauthClient.post("/oauth/access_token", new String[] { "oauth_token", requestToken, "oauth_token_secret", requestTokenSecret, "oauth_verifier", oauth_verifier });
		// Cleared after the exchange, so another attempt needs a new startAuthentication.
		requestToken = null;

		pQueryParameters queryParameters = new pDefaultQueryParameters(content.trim());
		api.getConfigHandler().setString(DiscogsApi.accessToken, configKeys, pConfigObfuscatedProperty.obfuscate(queryParameters.getQueryParameter("oauth_token")));
		api.getConfigHandler().setString(DiscogsApi.accessSecret, configKeys, pConfigObfuscatedProperty.obfuscate(queryParameters.getQueryParameter("oauth_token_secret")));
		api.getConfigHandler().setBoolean(DiscogsApi.accessUser, configKeys, true);
		
		// Success is reported only after the new token passes the identity request.
		return isAuthenticated();
	}
	

	public final void disable()
	{
		api.getConfigHandler().setString(DiscogsApi.accessToken, configKeys, "");
		api.getConfigHandler().setString(DiscogsApi.accessSecret, configKeys, "");
		api.getConfigHandler().setBoolean(DiscogsApi.accessUser, configKeys, false);
	}
}
