/*
 * Wraps a TMDB collection's JSON and lazily builds its backdrop, poster and part lists, each once,
 * on the first call to its getter. Backdrops come from the object's own images.backdrops, then
 * from the reply stored by loadImages; posters and parts have no such second source. Any list
 * still empty falls back to the list of the collection given to mergeFrom. Because results are
 * kept, loadImages and mergeFrom only take effect when called before the first getter call.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * A TMDB collection (035's MovieCollection). Backdrops, posters and parts are each built once on
 * first call. Backdrops missing from the collection's own "images" are taken from the reply given
 * to loadImages; a list that still comes out empty is taken from the collection given to
 * mergeFrom.
 */
public final class TMDBCollection extends pObject<TMDBApiClient> {

	private TMDBCollection parent;
	/**
	 * Read only by getBackdrops; the poster and part getters never use it.
	 */
	private JSONObject imagesJson;
	/**
	 * Null means not built yet; an empty list stays cached when no parent is set, so a later
	 * mergeFrom has no effect on it.
	 */
	private ArrayList backdrops;
	private ArrayList posters;
	private ArrayList parts;

	public TMDBCollection(final TMDBApiClient api, final JSONObject json, final String language) {
		super(api, json, "Collection");
	}

	/**
	 * The reply of /3/collection/{id}/images.
	 */
	public final void loadImages(final JSONObject json) {
		this.imagesJson = json;
	}

	public final void mergeFrom(final TMDBCollection parent) {
		this.parent = parent;
	}

	public final List getBackdrops() {
		if (backdrops == null) {
			backdrops = new ArrayList();
			try {
				JSONObject images;
				JSONArray array;
				if ((images = getJSONObject("images", null)) != null && (array = images.optJSONArray("backdrops")) != null) {
					for (int i = 0, size = array.size(); i < size; i++)
						backdrops.add(new TMDBImage(getApi(), array.getJSONObject(i)));
				}
				// Second source, tried only when the collection's own images gave no backdrops.
				if (backdrops.size() <= 0 && imagesJson != null && (array = imagesJson.getJSONArray("backdrops")) != null) {
					for (int i = 0, size = array.size(); i < size; i++)
						backdrops.add(new TMDBImage(getApi(), array.getJSONObject(i)));
				}
			} catch (final Exception x) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), x);
			}
			// The field now holds the parent's own list object, so later calls return that same
			// list.
			if (backdrops.size() <= 0 && parent != null)
				return (backdrops = (ArrayList) parent.getBackdrops());
		}
		return backdrops;
	}

	public final List getPosters() {
		if (posters == null) {
			posters = new ArrayList();
			try {
				JSONObject images;
				JSONArray array;
				if ((images = getJSONObject("images", null)) != null && (array = images.getJSONArray("posters")) != null) {
					for (int i = 0, size = array.size(); i < size; i++)
						posters.add(new TMDBImage(getApi(), array.getJSONObject(i)));
				}
			} catch (final Exception x) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), x);
			}
			if (posters.size() <= 0 && parent != null)
				return (posters = (ArrayList) parent.getPosters());
		}
		return posters;
	}

	/**
	 * The movies of the collection, as TMDBCollectionEntry.
	 */
	public final List getParts() {
		if (parts == null) {
			parts = new ArrayList();
			try {
				JSONArray array;
				// Parts are read from the top-level parts array, each wrapped as a
				// TMDBCollectionEntry.
				if ((array = getJSONArray("parts")) != null) {
					for (int i = 0, size = array.size(); i < size; i++)
						parts.add(new TMDBCollectionEntry(getApi(), array.getJSONObject(i)));
				}
			} catch (final Exception x) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error("TMDBApi", "Failed to get parts from TMDB ", getType(), ": ", getJSONObject().toString(), x);
			}
			if (parts.size() <= 0 && parent != null)
				return (parts = (ArrayList) parent.getParts());
		}
		return parts;
	}
}
