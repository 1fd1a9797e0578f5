/*
 * Turns a "tmdb:" reference string into formatted credits. The id is parsed with
 * pTMDBPlugin.parseImageId and passed with the default API client to TmdbFormatter.getCredits.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class TmdbCreditsProvider
    extends pStringProviders$pDefaultStringProvider
{
    TmdbCreditsProvider(pTMDBPlugin plugin, String id, Class cls)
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
            return TmdbFormatter.getCredits
                (TmdbApiClient.getDefaultInstance
                    (), pTMDBPlugin.parseImageId(tmdb));

        // Strings without the "tmdb:" prefix give null.
        return null;
    }
}
