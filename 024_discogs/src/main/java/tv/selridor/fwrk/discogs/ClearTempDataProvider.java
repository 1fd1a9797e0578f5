/*
 * Overwrites the Discogs lookup that pDiscogsPlugin.resolveArtist caches on a library artist, so a
 * stored DiscogsArtist or Throwable no longer ends that method early. Returns null as its string.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class ClearTempDataProvider extends pDefaultStringProvider
{
	ClearTempDataProvider(pDiscogsPlugin owner, String name, Class resultType)
	{
		super(name, resultType);
	}

	public final String toString(pMainStringProvider mainProvider, Object object)
	{
		pMusic_Artist artist = (pMusic_Artist) object;
		artist.putValue("pDiscogsApi.pArtist", "null");
		return null;
	}
}
