/*
 * Wraps a movie's credits JSON and splits it into three lazily built lists of CastMember objects.
 * Actors come from the "cast" array. Directors and writers are filtered out of the "crew" array by
 * department and, for directors, by job. Each list is created before it is filled and cached at
 * once, so an exception while reading leaves a partial list that later calls return unchanged.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * cast
 */
public final class MovieCast extends pJSONUtil$pObject {

    /**
     * memory
     */
    private ArrayList actors, directors, writers;

    public MovieCast(TmdbClient api, JSONObject json) {
        super(api, json, "Movie Cast");
    }

    public final List getActors() {
        if (actors == null) {
            this.actors = new ArrayList();
            try {
                JSONArray array;
                // Every cast entry becomes an actor, in array order.
                if ((array = getJSONArray("cast")) != null) {
                    for (int i = 0; i < array.size(); i++) {
                        actors.add(new CastMember((TmdbClient) getApi(), array.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get actors from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }
        }
        return actors;
    }

    public final List getDirectors() {
        if (directors == null) {
            directors = new ArrayList();
            try {
                JSONObject jobObject;
                JSONArray array;
                if ((array = getJSONArray("crew")) != null) {
                    for (int i = 0; i < array.size(); i++) {
                        // Both department "directing" and job "director" must match, ignoring
                        // case, so other directing jobs are excluded.
                        if (pString.equalsIgnoreCase((jobObject = array.getJSONObject(i)).getString("department"), "directing")
                                && pString.equalsIgnoreCase(jobObject.getString("job"), "director")) {
                            directors.add(new CastMember((TmdbClient) getApi(), jobObject));
                        }
                    }
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get directors from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }
        }
        return directors;
    }

    public final List getWriters() {
        if (writers == null) {
            writers = new ArrayList();
            try {
                JSONObject jobObject;
                JSONArray array;
                if ((array = getJSONArray("crew")) != null) {
                    for (int i = 0; i < array.size(); i++) {
                        // Only the department is checked, so every writing job is included and one
                        // person may appear once per credit.
                        if (pString.equalsIgnoreCase((jobObject = array.getJSONObject(i)).getString("department"), "writing")) {
                            writers.add(new CastMember((TmdbClient) getApi(), jobObject));
                        }
                    }
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get authors from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }
        }
        return writers;
    }
}
