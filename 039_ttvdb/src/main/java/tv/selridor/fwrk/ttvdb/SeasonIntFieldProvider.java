/*
 * Season provider that returns an integer from the series' episode data as a string, through the
 * same localized lookup as SeasonFieldProvider.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasValues;

final class SeasonIntFieldProvider extends SeasonFieldProvider {

	public SeasonIntFieldProvider(String parentID, String key) {
		super(parentID, key);
	}

	@Override
	public final String resolveSeasonValue(pHasValues hasValues,
			TvdbSeries series, String language) {

		if (series == null) {
			return null;
		}

		SeriesEpisodes episodes = series.getEpisodes(language);

		if (episodes == null) {
			return null;
		}

		// The field name used is the async-prefixed parent ID, not the key passed to the
		// constructor.
		int val = episodes.getInt(getParentID());

		return pString.toString(val);
	}

	@Override
	public final String test(Object request) {
		if (request instanceof TvdbSeries) {
			return resolveSeasonValue(null, (TvdbSeries) request, "en");
		}

		return super.test(request);
	}
}
