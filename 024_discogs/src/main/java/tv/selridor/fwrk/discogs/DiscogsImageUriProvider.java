/*
 * Turns a packed Discogs image entry into a plain image address; input that does not start with
 * "discogs:" yields null.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class DiscogsImageUriProvider extends pDefaultStringProvider
{
	DiscogsImageUriProvider(pDiscogsPlugin owner, String name, Class resultType)
	{
		super(name, resultType);
	}

	public final String toString(pMainStringProvider mainProvider, Object object)
	{
		String uri = (String) object;
		if (uri.startsWith("discogs:"))
		{
			// Keeps the text after the 8-character prefix up to the first space, dropping the "
			// thumb:..." part that ImageUrisMetadata appends; with no space, the rest is kept.
			int idx = uri.indexOf(' ');
			uri = uri.substring(8, (idx > 0) ? idx : uri.length());
			return uri.replace("http://api.discogs.com", "http://s.pixogs.com/");
		}

		return null;
	}
}
