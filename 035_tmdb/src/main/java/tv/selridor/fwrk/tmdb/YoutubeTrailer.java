/*
 * Wraps one YouTube trailer entry of a movie's trailers JSON and reports its "source" value as the
 * trailer ID.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;

import net.sf.json.JSONObject;

/**
 * Youtube Trailer
 */
public final class YoutubeTrailer extends Trailer {

    static {
        new ArrayList();
    }

    public static String getDefault() {
        return null;
    }

    public YoutubeTrailer(TmdbClient api, JSONObject json) {
        super(api, json, "Youtube Trailer");
    }

    @Override
    public final String getID() {
        // The ID comes from the "source" key rather than an "id" key.
        return getString("source");
    }
}
