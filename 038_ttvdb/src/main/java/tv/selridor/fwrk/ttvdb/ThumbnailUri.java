/*
 * Extracts the thumbnail url from an encoded ttvdb: uri. When the uri has no thumb: field, it
 * falls back to the plugin's shared image uri provider.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;

final class ThumbnailUri extends pStringProviders.pDefaultStringProvider
{
	ThumbnailUri(final String id, final Class cls)
	{
		super(null, cls);
	}

	@Override
	public final String toString(final pStringProviders.pMainStringProvider provider, final Object object)
	{
		// The object must be a non-null String, or the cast or startsWith call throws.
		final String str = (String) object;
		
		if (!str.startsWith("ttvdb:"))
		{
			return null;
		}
		int ndx = str.indexOf(" thumb:");

		if (ndx > 0)
		{
			// The 7 skips " thumb:" and the value ends at the next space or at the end, so
			// "ttvdb:a.jpg thumb:t.jpg dim:1x2" gives "t.jpg".
			int ndx2 = str.indexOf(' ', ndx + 7);

			return str.substring(ndx + 7, ndx2 > 0 ? ndx2 : str.length());
		}
		return pTTVDBPlugin.imageUriProvider.toString(provider, str);
	}
}
