package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;

final class DiscogsAuthenticator implements pAPIAuthenticator
{
	final DiscogsApiClient owner;
	private String[] configKeys;
	private String requestToken;
	private String requestTokenSecret;
	private boolean authenticated;

	public DiscogsAuthenticator(DiscogsApiClient owner, String apiKey)
	{
		this.owner = owner;
		this.authenticated = false;
		// Stored tokens are keyed by the API key, so a different key starts unauthenticated.
		this.configKeys = new String[] { apiKey };
	}

	@Override
	public final boolean isAuthenticated()
	{
		// Without a stored token this returns false without a network call.
		String apiAccess = owner.getConfigHandler().getString(DiscogsApiClient.accessTokenProperty, this.configKeys);
		if (!pString.isValid(apiAccess))
		{
			return false;
		}
		else if (this.authenticated)
		{
			return true;
		}
		else
		{
			// The identity probe runs only until it first succeeds; the flag then skips it. It is
			// set first, as the probe's own request asks this again to sign with the token. Only
			// pMalformedURLException counts as failure here.
			this.authenticated = true;
			try
			{
				owner.releaseExists("/oauth/identity", this.configKeys[0]);
			}
			catch (pMalformedURLException mue)
			{
	            pMalformedURLException.trace("DiscogsApi", mue);
				this.authenticated = false;
				return false;
			}

			return true;
		}
	}

	/**
	 * Must run before handleAuthenticationResponse on the same instance, which reads the request
	 * token and secret kept here. Returns the page the user must open, or null when the
	 * request-token call fails.
	 */
	public final String startAuthentication(String uri) throws Exception
	{
		String requestTokenResponse = (new OAuthApiClient(this.owner, (byte) 0)).requestWithOAuth("/oauth/request_token", new String[] { "oauth_callback", uri });
		if (requestTokenResponse == null)
		{
			return null;
		}
		pQueryParameters queryParams = new pQueryParameters(requestTokenResponse.trim());
		this.requestToken = queryParams.getQueryParameter("oauth_token");
		this.requestTokenSecret = queryParams.getQueryParameter("oauth_token_secret");
		return "https://discogs.com/oauth/authorize?oauth_token=" + this.requestToken;
	}

	public final boolean handleAuthenticationResponse(pHTTPMessage_Request request) throws Exception
	{
		String verifyCode = request.getQueryParameter("oauth_verifier");
		// A callback without a verifier fails without contacting the server.
		if (!pString.isValid(verifyCode))
		{
			return false;
		}
		else
		{
			// Pair order matters: oauth_token first selects a POST, and the secret as second pair
			// puts it into the signature.
			String accessTokenResponse = (new OAuthApiClient(this.owner, (byte) 0)).requestWithOAuth("/oauth/access_token", new String[] { "oauth_token", this.requestToken, "oauth_token_secret", this.requestTokenSecret, "oauth_verifier", verifyCode });
			pQueryParameters accessTokenParams = new pQueryParameters(accessTokenResponse.trim());
			owner.getConfigHandler().setString(DiscogsApiClient.accessTokenProperty, this.configKeys, pConfigObfuscatedProperty.obfuscate(accessTokenParams.getQueryParameter("oauth_token")));
			owner.getConfigHandler().setString(DiscogsApiClient.accessSecretProperty, this.configKeys, pConfigObfuscatedProperty.obfuscate(accessTokenParams.getQueryParameter("oauth_token_secret")));
			// Rechecks by probing the identity endpoint with the new token.
			return this.isAuthenticated();
		}
	}

	/**
	 * On while a user token is stored for this key.
	 */
	public final boolean enabled()
	{
		return pString.isValid(owner.getConfigHandler().getString(DiscogsApiClient.accessTokenProperty, this.configKeys));
	}

	/**
	 * Forgets the stored token and secret, so requests go back to the application key.
	 */
	public final void disable()
	{
		owner.getConfigHandler().setString(DiscogsApiClient.accessTokenProperty, this.configKeys, "");
		owner.getConfigHandler().setString(DiscogsApiClient.accessSecretProperty, this.configKeys, "");
		this.authenticated = false;
	}
}
