package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

/**
 * The movie's keywords, joined like the other name lists (035's TagsProperty). The names sit one
 * level down, in the "keywords" array of the object stored under the key.
 */
final class TagsResource extends JsonNameList {

	TagsResource(pTMDBPlugin plugin, String id, String key) {
		super(id, key);
	}

	@Override
	public final String readField(TMDBMovie movie) {
		JSONObject json;
		if (movie != null && (json = movie.getJSONObject(getKey(), null)) != null)
			return joinNames(json.optJSONArray("keywords"));
		return null;
	}
}
