/*
 * Wraps one cast-member JSON object from the TMDB API client, labelled "Movie Cast Member", and
 * exposes its "name" field, trimmed, as its pHasName name.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasName;

public final class TmdbCastMember extends pJSONUtil$pObject
    implements pHasName
{

    public TmdbCastMember(TmdbApiClient client, JSONObject obj)
    {
        super(client, obj, "Movie Cast Member");
    }

    @Override
    public final String getName()
    {
        return pString.trim(getUTF8String("name"));
    }
}
