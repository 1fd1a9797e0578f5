/*
 * Resolves a pMusic_Artist to its DiscogsArtist through pDiscogsPlugin and returns one named
 * property of it. The provider is always registered under a name that carries the "async." prefix.
 * test takes a DiscogsArtist directly and passes any other value to the base class.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;

class AsyncStringProvider extends pDefaultStringProvider {    
    private final String propertyName;
    public AsyncStringProvider(String property,String propertyName) {
        // The prefix is added only when it is missing, so "bio" and "async.bio" both register as
        // "async.bio".
        super(property.startsWith("async.")?property:"async."+property,pMusic_Artist.class);
        this.propertyName=propertyName;
    }    
    public String stringOf (final DiscogsArtist value) { 
        if (value != null) {
            return value.getString(propertyName);
        }
        return null;
    }
    @Override
    public String toString(pMainStringProvider mainProvider,Object value) {
        String string;
        // Any string that pString.isValid rejects is reported as null, so callers see a single
        // form for "no value".
        if (pString.isValid(string=stringOf(pDiscogsPlugin.resolveArtist((pMusic_Artist)value)))) {
            return string;
        }
        return null;
    }

    @Override
    public String test(Object value) {
        if (value instanceof DiscogsArtist) {
            try {
                return stringOf((DiscogsArtist)value);
            }catch (Exception x) {
                if (pStaticTraceImpl.isErrorEnabled( )) {
                    pStaticTraceImpl.error("DiscogsPlugin", "Failed to stringify object: ", x.getMessage( ));
                }
            } 
        }
        return super.test(value);
    }   
}
