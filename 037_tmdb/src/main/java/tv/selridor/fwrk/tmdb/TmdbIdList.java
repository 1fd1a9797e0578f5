/*
 * Lists a movie's recommendation ids as "tmdb:"-prefixed entries, each led by a pipe, so ids 12
 * and 34 give "|tmdb:12|tmdb:34". Invalid ids are skipped.
 */
package tv.selridor.fwrk.tmdb;

import java.util.List;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;

final class TmdbIdList extends MovieMetadata {

	TmdbIdList(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBMovie data) {
		if (data == null)
			return null;

		List<String> ids = data.getRecommendationIds();
		int i = 0, size = ids.size();
		pBaseStringBuilder sb = new pBaseStringBuilder();
		for (; i < size; i++) {
			String id = ids.get(i);
			if (pString.isValid(id))
				sb.append("|", "tmdb:", id);
		}
		return sb.toString();
	}

}
