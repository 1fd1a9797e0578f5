package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;

/**
 * One entry of a movie's "trailers" "youtube" array (035's YoutubeTrailer): "source" is the
 * YouTube video id, "name" and "size" ("HD") describe it.
 */
public final class TMDBTrailer extends pObject<TMDBApiClient> {

	/**
	 * No certifications are known for a trailer by itself (035's YoutubeTrailer.getDefault).
	 */
	public static String getCertifications() {
		return null;
	}

	public TMDBTrailer(final TMDBApiClient api, final JSONObject json) {
		super(api, json, "Youtube Trailer");
	}

	@Override
	public final String getID() {
		// The trailer's id is its "source" field, not "id".
		return getString("source");
	}
}
