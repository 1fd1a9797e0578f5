package tv.selridor.fwrk.tmdb;

import java.net.MalformedURLException;
import java.net.URL;

import tv.selridor.fwrk.net.pHttpClient;

/**
 * The TMDB client's HTTP client (035's ApiKeyHttpClient): replies are cached under the request URL
 * without its api_key parameter, so the key is not written to the cache.
 */
final class TMDBHttpClient extends pHttpClient {

	TMDBHttpClient(final TMDBApiClient api, final String id) {
		super(id);
	}

	@Override
	protected final URL getCachedURL(final URL url, final URL referer, final String[] headers) {
		String query = url.getQuery();
		if (query == null)
			return url;
		StringBuilder b = new StringBuilder();
		for (String param : query.split("&")) {
			if (!param.startsWith("api_key=")) {
				b.append(b.length() == 0 ? '?' : '&');
				b.append(param);
			}
		}
		try {
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath() + b);
		} catch (MalformedURLException e) {
			return url;
		}
	}
}
