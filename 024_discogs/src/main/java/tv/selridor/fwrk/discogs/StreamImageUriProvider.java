/*
 * Resolves a packed "discogs:<uri> thumb:..." image entry by downloading the full image through
 * DiscogsApiClient.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class StreamImageUriProvider extends pDefaultObjectProvider
{
	StreamImageUriProvider(pDiscogsPlugin owner, String name, Class resultType)
	{
		super(name, resultType);
	}

	private static Object parseStreamUri(String objectValue)
	{
		// Unlike DiscogsImageUriProvider, an entry with no space after the prefix yields null
		// here.
		if (objectValue.startsWith("discogs:"))
		{
			int startIdx = objectValue.indexOf(' ');
			if (startIdx > 0)
			{
				String uri = objectValue.substring(8, startIdx);
				try
				{
					DiscogsApiClient discogs = DiscogsApiClient.getInstance();
					// A pMalformedURLException from the download is traced with the URI, and null
					// is returned.
					return discogs.downloadImage(uri, "*");
				}
				catch (pMalformedURLException e)
				{
					pMalformedURLException.trace("DiscogsPlugin", e, uri);
				}
			}
		}

		return null;
	}

	public final Object toObject(pMainObjectProvider mainProvider, Object object)
	{
		return parseStreamUri((String) object);
	}
}
