package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class TmdbStringResolver extends pStringProviders$pDefaultStringProvider
{
    TmdbStringResolver(pTMDBPlugin plugin, String id, Class cls)
    {
        super(id, cls);
    }

    @Override
    public final String toString
        (pStringProviders$pMainStringProvider prov, Object object)
    {
        // Every String goes to parseImageLanguage unchecked, and a non-String object fails the cast.
        return pTMDBPlugin.parseImageLanguage((String) object);
    }
}
