/*
 * Turns a "tmdb:" reference string into image output. The parsed id and the default API client go
 * to TmdbFormatter.getImage.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class TmdbImageProvider extends pStringProviders$pDefaultStringProvider
{
    TmdbImageProvider(pTMDBPlugin plugin, String id, Class cls)
    {
        super(id, cls);
    }

    @Override
    public final String toString
        (pStringProviders$pMainStringProvider prov, Object object)
    {
        String tmdb;
        // The object must be a String, because any other type fails the cast.
        if ( (tmdb = (String) object).startsWith("tmdb:") )
            return TmdbFormatter.getImage
                (TmdbApiClient.getDefaultInstance
                    (), pTMDBPlugin.parseImageId(tmdb));

        // Strings without the "tmdb:" prefix give null.
        return null;
    }
}
