/*
 * Sends Discogs OAuth calls signed with the PLAINTEXT method. The Authorization header is built by
 * hand from the client's key and secret plus caller-supplied name/value pairs, then the call is
 * sent as a POST or a plain invoke depending on the first pair.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.net.pAPIClient.pAPIResponse;
import tv.selridor.fwrk.net.pDefaultAPIClient;
import tv.selridor.ptools.lang.pBaseStringBuilder;

final class OAuthApiClient extends pDefaultAPIClient
{
	private DiscogsApiClient client;

	private OAuthApiClient(DiscogsApiClient client)
	{
		this.client = client;
	}

	OAuthApiClient(DiscogsApiClient client, byte unused)
	{
		this(client);
	}

	@Override
	public final String getBaseURL()
	{
		return this.client.getBaseUrl();
	}

	@Override
	public final String getTracePrefix()
	{
		return "Object";
	}

	public final String requestWithOAuth(String path, String[] params) throws Exception
	{
		pBaseStringBuilder authorization = new pBaseStringBuilder();
		authorization.append("OAuth ");
		authorization.append("oauth_consumer_key=\"", client.getApiKey(), '"');
		authorization.append(", ");
		authorization.append("oauth_nonce=\"");
		authorization.append(System.currentTimeMillis());
		authorization.append("\"");
		authorization.append(", ");
		// The PLAINTEXT signature is "apiSecret&tokenSecret". The token secret is taken only when
		// the second pair is named oauth_token_secret; otherwise it is just "apiSecret&".
		authorization.append("oauth_signature=\"", client.getApiSecret(), '&');
		if (params.length > 2 && params[2].equals("oauth_token_secret"))
		{
			authorization.append(params[3]);
		}
		authorization.append('"');
		authorization.append(", ");
		authorization.append("oauth_signature_method=\"PLAINTEXT\"");
		authorization.append(", ");
		authorization.append("oauth_timestamp=\"");
		// The nonce is the time in milliseconds; the timestamp is the same clock in seconds.
		authorization.append(System.currentTimeMillis() / 1000L);
		authorization.append("\"");

		// params must hold name/value pairs, even in length and non-empty. Every pair except the
		// token secret, which is already in the signature, becomes an extra header field. For
		// {"oauth_callback", u} this appends `, oauth_callback="u"`.
		int i = 0;
		for (int imax = params.length; i < imax; i += 2)
		{
			if (!params[i].equals("oauth_token_secret"))
			{
				authorization.append(',');
				authorization.append(' ');
				authorization.append(params[i]);
				authorization.append('=');
				authorization.append('"');
				authorization.append(params[i+1]);
				authorization.append('"');
			}
		}

		// The access-token exchange, which starts with oauth_token, is posted with an empty body
		// and its result is returned directly. Other calls, such as the request token, go through
		// invoke and return the body text, or null when there is no response.
		if (params[0].equals("oauth_token"))
		{
			return (String) this.post(path, new String[] { "Content-Type", "application/x-www-form-urlencoded", "Authorization", authorization.toString(), "User-Agent", this.client.getUserAgent() }, null, "");
		}
		else
		{
			pAPIResponse response = this.invoke(path, new String[] { "Content-Type", "application/x-www-form-urlencoded", "Authorization", authorization.toString(), "User-Agent", this.client.getUserAgent() }, null, true, true);
			if (response != null)
			{
				return response.getBody().toString();
			}

			return null;
		}
	}
}
