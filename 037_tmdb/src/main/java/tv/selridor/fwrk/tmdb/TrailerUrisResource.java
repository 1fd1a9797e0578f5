package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * All of the movie's YouTube trailers from "trailers", each as a "|url:..." entry (035's
 * TrailerUrisProperty); null when there are none.
 */
final class TrailerUrisResource extends MovieMetadata {

	TrailerUrisResource(pTMDBPlugin plugin, String id, String key) {
		super(id, null);
	}

	@Override
	public final String readField(TMDBMovie movie) {
		JSONObject trailers;
		JSONArray array;
		if (movie == null || (trailers = movie.getJSONObject("trailers", null)) == null || (array = trailers.optJSONArray("youtube")) == null)
			return null;
		pBaseStringBuilder sb = new pBaseStringBuilder();
		for (int i = 0, size = array.size(); i < size; i++) {
			if (array.get(i) instanceof JSONObject)
				appendVideos(sb, new TMDBTrailer((TMDBApiClient) movie.getApi(), array.getJSONObject(i)));
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
