package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.util.pHasName;

/**
 * One entry of a movie's "casts" cast or crew array (035's CastMember).
 */
public final class TMDBCredit extends pObject<TMDBApiClient> implements pHasName {

	public TMDBCredit(final TMDBApiClient api, final JSONObject json) {
		super(api, json, "Movie Cast Member");
	}

	/**
	 * The UTF-8 name, trimmed; null when missing.
	 */
	@Override
	public final String getName() {
		return pStringUtil.trim(getUTF8String("name"));
	}
}
