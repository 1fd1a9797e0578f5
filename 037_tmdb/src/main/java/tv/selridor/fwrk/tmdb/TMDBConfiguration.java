package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;

/**
 * The /3/configuration reply. get() gives its "images" part, which holds base_url and the size
 * lists; each size list is read lazily and kept after the first read (035's ImagesConfiguration).
 */
public final class TMDBConfiguration extends pObject<TMDBApiClient> {

	private TMDBConfiguration images;
	private String backdropSizes;
	private String posterSizes;
	private String profileSizes;

	public TMDBConfiguration(final TMDBApiClient api, final JSONObject json) {
		super(api, json, "Configuration");
	}

	public final TMDBConfiguration get() {
		if (images == null)
			images = new TMDBConfiguration(getApi(), getJSONObject("images", null));
		return images;
	}

	public final String getBackdropSizes() {
		// "original" is the default when the list is missing or empty.
		if (backdropSizes == null)
			backdropSizes = getStringList("backdrop_sizes", "original");
		return backdropSizes;
	}

	public final String getPosterSizes() {
		if (posterSizes == null)
			posterSizes = getStringList("poster_sizes", "original");
		return posterSizes;
	}

	public final String getProfileSizes() {
		if (profileSizes == null)
			profileSizes = getStringList("profile_sizes", "original");
		return profileSizes;
	}
}
