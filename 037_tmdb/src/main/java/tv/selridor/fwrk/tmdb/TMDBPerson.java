/*
 * Wraps a TMDB person JSON object, providing profile images and name matching. getProfiles builds
 * a TMDBImage for each entry of images.profiles on its first call and caches the list. hasName
 * checks the main name first and then each also_known_as entry, using TMDBApiClient.namesMatch.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public final class TMDBPerson extends pObject {

    private ArrayList profiles;

    public TMDBPerson(final TMDBApiClient api, final JSONObject json) {
        super(api, json, "Person");
    }

    public final List getProfiles() {
        JSONArray array;
        JSONObject json;
        if (profiles == null) {
            profiles = new ArrayList();
            try {
                // Any exception here, including one from a missing images object, is traced only
                // in debug mode. It leaves profiles as an empty cached list that is never rebuilt.
                if ((array = getJSONObject("images", null).getJSONArray("profiles")) != null) {
                    for (int j = 0; j < array.size(); j++) {
                        json = array.getJSONObject(j);
                        profiles.add(new TMDBImage((TMDBApiClient) getApi(), json));
                    }
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", this.getType(), ": ", getJSONObject().toString(), e);
            }
        }
        return profiles;
    }

    /**
     * Returns true as soon as the main name or any alias matches. Null aliases are skipped.
     */
    public final boolean hasName(final String otherName) {
        JSONArray other_names;
        String name;
        if ((name = getUTF8String("name")) != null && TMDBApiClient.namesMatch(name, otherName))
            return true;

        if ((other_names = pJSONUtil.getJSONArray(getJSONObject(), "also_known_as")) != null) {
            for (int i = 0; i < other_names.size(); i++) {
                if ((name = other_names.getString(i)) != null && TMDBApiClient.namesMatch(name, otherName))
                    return true;
            }
        }
        return false;
    }

}
