/*
 * Wraps one person entry from TMDB JSON. It builds a cached list of profile images and checks a
 * given name against the person's main name and the names in "also_known_as", using the client's
 * textual comparison.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * person from TMDB
 */
public final class Person extends pJSONUtil$pObject {

    public Person(TmdbClient api, JSONObject json) {
        super(api, json, "Person");
    }

    /**
     * memory
     */
    private ArrayList profiles;

    public final List getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList();
            try {
                JSONArray array;
                // Any exception raised while reading the images or profile entries is caught
                // below, and the list keeps whatever it held at that point.
                if ((array = getJSONObject("images", null).getJSONArray("profiles")) != null) {
                    for (int i = 0; i < array.size(); i++) {
                        profiles.add(new Image((TmdbClient) getApi(), array.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }
        }
        return profiles;
    }

    /**
     * @return true if the name or one of the aliases matches
     */
    public final boolean hasName(final String name) {
        final String mainName;
        // The main name is checked first; the aliases are scanned only if it does not match.
        if ((mainName = getUTF8String("name")) != null && TmdbClient.equalTextual(mainName, name)) return true;

        final JSONArray aliases;
        if ((aliases = pJSONUtil.getJSONArray(getJSONObject(), "also_known_as")) != null) {
            for (int i = 0; i < aliases.size(); i++) {
                final String alias;
                // The first matching alias returns true; null aliases are skipped.
                if ((alias = aliases.getString(i)) != null && TmdbClient.equalTextual(alias, name)) return true;
            }
            return false;
        }

        return false;
    }
}
