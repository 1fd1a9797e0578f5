/*
 * Exposes one property of an actor's TMDB person record through the string provider framework.
 * toString casts its object to pMovies_Actor and passes it to lookupActor. lookupActor fetches the
 * person through pTMDBPlugin.findPerson and reads the configured key with extractValue. test runs
 * the same extraction directly when it is given a Person.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.net.pAPIClient$pException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

/**
 * Provides access to {@link pMovies_Actor} properties read from the actor's
 * TMDB entry.
 */
class TmdbActorProvider extends pStringProviders$pDefaultStringProvider
{
    private String key;

    public TmdbActorProvider(String id, String key)
    {
        // The id gains the "async." prefix only when it lacks it, so "actor.name" becomes
        // "async.actor.name" and an already prefixed id is kept unchanged.
        super(id.startsWith("async.") ? id: "async." + id, pMovies_Actor.class);
        this.key = key;
    }

    public final String getKey() 
    {
        return key;
    }
    
    private String lookupActor(pMovies_Actor actor)
    {
        try {
            String ret;
            // Values that pString.isValid rejects are reported as null, so callers get either a
            // usable string or null.
            if ( ! pString.isValid(ret = extractValue
                (pTMDBPlugin.findPerson(actor
                    ))) )
                return null;

            return ret;
        }
        catch (pAPIClient$pException ex) {
            // the metadata IDs provider gets an error marker instead of nothing
            if ( getParentID().equals("async.metadata.ids") )
                return "tmdb:error";

            return null;
        }
        catch (UnknownHostException ex) {
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String extractValue(Person person)
    {
        return person != null ? person.getUTF8String(key) : null;
    }

    @Override
    public String test(Object object)
    {
        if ( object instanceof Person )
            try {
                return extractValue((Person) object);
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }

        return super.test(object);
    }

    @Override
    public String toString
        (pStringProviders$pMainStringProvider prov, Object object)
    {
        return lookupActor((pMovies_Actor) object);
    }
}
