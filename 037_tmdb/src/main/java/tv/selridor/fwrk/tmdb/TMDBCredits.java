package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * A movie's "casts" object, with its "cast" and "crew" arrays (035's MovieCast). The three name
 * lists are named after the helpers that read them, and each holds what the key that helper is
 * registered under asks for: GenreNames serves metadata.actors, CastNames metadata.directors and
 * CountryNames metadata.author.
 */
public final class TMDBCredits extends pObject<TMDBApiClient> {

	private ArrayList cast;

	public TMDBCredits(final TMDBApiClient api, final JSONObject json) {
		super(api, json, "Movie Cast");
	}

	/**
	 * The "cast" entries as TMDBCredit, built once; a failure keeps what was added before it.
	 */
	public final List getCast() {
		if (cast == null) {
			cast = new ArrayList();
			try {
				JSONArray array;
				if ((array = getJSONArray("cast")) != null) {
					for (int i = 0, size = array.size(); i < size; i++)
						cast.add(new TMDBCredit(getApi(), array.getJSONObject(i)));
				}
			} catch (Exception e) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error("TMDBApi", "Failed to get actors from TMDB ", getType(), ": ", String.valueOf(getJSONObject()), e);
			}
		}
		return cast;
	}

	/**
	 * The actors' names, in cast order (metadata.actors).
	 */
	public final List<String> getGenreNames() {
		List<String> names = new ArrayList<>();
		String name;
		for (Object o : getCast()) {
			if (pString.isValid(name = ((TMDBCredit) o).getName()))
				names.add(name);
		}
		return names;
	}

	/**
	 * The directors' names: crew entries of department "directing" with job "director", ignoring
	 * case (metadata.directors).
	 */
	public final List<String> getCastNames() {
		return getCrewNames("directing", "director");
	}

	/**
	 * The writers' names: crew entries of department "writing", any job (metadata.author).
	 */
	public final List<String> getCountryNames() {
		return getCrewNames("writing", null);
	}

	private List<String> getCrewNames(final String department, final String job) {
		List<String> names = new ArrayList<>();
		try {
			JSONArray array;
			JSONObject entry;
			String name;
			if ((array = getJSONArray("crew")) != null) {
				for (int i = 0, size = array.size(); i < size; i++) {
					entry = array.getJSONObject(i);
					if (pString.equalsIgnoreCase(entry.optString("department", null), department)
							&& (job == null || pString.equalsIgnoreCase(entry.optString("job", null), job))
							&& pString.isValid(name = new TMDBCredit(getApi(), entry).getName())
							&& !names.contains(name))
						names.add(name);
				}
			}
		} catch (Exception e) {
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.error("TMDBApi", "Failed to get crew from TMDB ", getType(), ": ", String.valueOf(getJSONObject()), e);
		}
		return names;
	}
}
