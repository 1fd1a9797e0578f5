/*
 * Renders a pMusic_Artist as a tagged Discogs id. It asks pDiscogsPlugin to resolve the artist,
 * then reads the outcome stored in the plugin's artist cache. The caller gets a string in every
 * case except an exception.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;

final class DiscogsArtistIdProvider extends pDefaultStringProvider {
    DiscogsArtistIdProvider(pDiscogsPlugin owner, String name, Class<?> resultType) {
        super(name,resultType);
    }    
    private static String toDiscogsId (final pMusic_Artist value) { 
        try { // prevent unwanted exceptions
            Object o;
            // The return value is ignored; the result is taken from getCachedArtistValue on the
            // next line.
            pDiscogsPlugin.resolveArtist(value);
            // There are three outcomes. A cached DiscogsArtist with id 123 gives "discogs:123". A
            // cached Throwable gives "discogs:error". Anything else, including no entry, gives
            // "discogs:null".
            if ((o = pDiscogsPlugin.getCachedArtistValue(value)) instanceof DiscogsArtist) {
                return "discogs:".concat(((DiscogsArtist)o).getID( ));
            }
            if ((o instanceof Throwable)) {
                return "discogs:error";
            }
            return "discogs:null";
        } catch (final Exception x) {
            // we have to tolerate failures over here
            if (pStaticTraceImpl.isErrorEnabled( )) {
                pStaticTraceImpl.error("DiscogsPlugin", "Failed to get ids: ", x);
            }
        }
        // Reached only after a caught exception, so null here means the lookup itself failed, not
        // that no artist was found.
        return null;    
    }
    @Override
    public String toString(pMainStringProvider mainProvider, Object o) {
        return toDiscogsId((pMusic_Artist)o);
    }    
}
