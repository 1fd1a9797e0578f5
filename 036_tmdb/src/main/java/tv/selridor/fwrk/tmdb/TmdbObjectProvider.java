/*
 * Object provider that converts a String value into an object through
 * pTMDBPlugin.parseImageDimension; any other input type fails the cast.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.util.pObjectProviders$pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders$pMainObjectProvider;

final class TmdbObjectProvider extends pObjectProviders$pDefaultObjectProvider
{
    TmdbObjectProvider(pTMDBPlugin plugin, String id, Class cls)
    {
        super(id, cls);
    }

    @Override
    public final Object toObject
        (pObjectProviders$pMainObjectProvider prov, Object object)
    {
        return pTMDBPlugin.parseImageDimension((String) object);
    }
}
