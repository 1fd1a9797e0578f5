/*
 * Wraps one cast or crew entry of a movie's credits JSON, created by MovieCast for actors,
 * directors and writers, and exposes its name with surrounding whitespace trimmed.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.util.pHasName;

/**
 * cast member
 */
public final class CastMember extends pJSONUtil$pObject implements pHasName {

    public CastMember(TmdbClient api, JSONObject json) {
        super(api, json, "Movie Cast Member");
    }

    /**
     * @return name or null
     */
    @Override
    public final String getName() {
        // The name is read through the UTF-8 accessor first and only then trimmed.
        return pStringUtil.trim(getUTF8String("name"));
    }
}
