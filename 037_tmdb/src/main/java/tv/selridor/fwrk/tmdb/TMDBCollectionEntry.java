package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.string.pString;

/**
 * One movie of a collection's "parts" (035's MoviePart): its backdrop and poster paths as images.
 */
public final class TMDBCollectionEntry extends pObject<TMDBApiClient> {

	private TMDBImage backdrop;
	private boolean backdropLoaded = false;
	private TMDBImage poster;
	private boolean posterLoaded = false;

	public TMDBCollectionEntry(final TMDBApiClient api, final JSONObject json) {
		super(api, json, "Collection Part");
	}

	public final TMDBImage getBackdrop() {
		// Looked up once; a missing path keeps null.
		if (!backdropLoaded) {
			backdropLoaded = true;
			final String path;
			if (pString.isValid(path = getString("backdrop_path")))
				backdrop = new TMDBImage(getApi(), getJSONObject(), path);
		}
		return backdrop;
	}

	public final TMDBImage getPoster() {
		if (!posterLoaded) {
			posterLoaded = true;
			final String path;
			if (pString.isValid(path = getString("poster_path")))
				poster = new TMDBImage(getApi(), getJSONObject(), path);
		}
		return poster;
	}
}
