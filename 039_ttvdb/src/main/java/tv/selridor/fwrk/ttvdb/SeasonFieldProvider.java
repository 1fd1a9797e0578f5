/*
 * Resolves one field of a series' episode data for a TV-season item, using the same language order
 * as the episode provider. toString passes the pHasValues key to findLocalizedSeasonValue. That
 * method fetches the TvdbSeries once, then calls resolveSeasonValue for each candidate language.
 * resolveSeasonValue reads the SeriesEpisodes for that language. A key starting with '*' selects a
 * "|"-joined list instead of a single string.
 */
package tv.selridor.fwrk.ttvdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

class SeasonFieldProvider extends pDefaultStringProvider {

	private final String key;
	/**
	 * Key without its first character, used for list lookups; "*x" gives "x".
	 */
	private String listKey;

	public SeasonFieldProvider(String parentID, String key) {
		super(parentID.startsWith("async.") ? parentID : "async." + parentID,
				pHasValues.class);

		this.key = key;
		if (this.key != null) {
			// substring(1) runs for every non-null key, so an empty key throws
			// StringIndexOutOfBoundsException.
			this.listKey = this.key.substring(1);
		}
	}

	public String resolveSeasonValue(pHasValues hasValues, TvdbSeries series,
			String language) {

		if (series == null) {
			return null;
		}

		SeriesEpisodes episodes = series.getEpisodes(language);

		if (episodes == null) {
			return null;
		}

		// A null key throws here; a '*' prefix reads listKey as a list through getStringList, with
		// "|" as the separator arguments.
		if (key.charAt(0) == '*') {
			return episodes.getStringList(listKey, "|", "|", null);
		}

		return episodes.getString(key);
	}

	private String findLocalizedSeasonValue(pHasValues hasValues) {

		if (!pMediaLibraryConstants.isTVShowSeason(hasValues)) {
			return null;
		}

		try {

			// The series is fetched once, before every language attempt; an API failure at this
			// point lands in the catch blocks below.
			TvdbSeries series = pTTVDBPlugin.getTvdbSeries(hasValues);

			String mainLanguage = pMediaUtil.getMainISOLanguage(hasValues);

			/**
			 * See if we support the main language, either natively or in
			 * preferred languages
			 */
			{
				if (mainLanguage != null) {

					String[] preferredISOLanguages = pLocaleUtil
							.getDefaultInstance().getPreferredLanguages(
									hasValues);
					// The main language is tried only when it is also one of the preferred
					// languages.
					for (String language : preferredISOLanguages) {
						if (language.equals(mainLanguage)) {

							String val = resolveSeasonValue(hasValues, series,
									language);
							if (pString.isValid(val)) {
								return val;
							}
						}
					}
				}
			}

			/*
			 * See if there's values on the preferred languages.
			 */
			{
				String[] preferredISOLanguages = pLocaleUtil
						.getDefaultInstance().getPreferredLanguages(hasValues);
                                for (String language : preferredISOLanguages) {
                                    String val = resolveSeasonValue(hasValues, series, language);
                                    if (pString.isValid(val)) {
                                        return val;
                                    }
                                }
			}

			/*
			 * See if there's a main language.
			 */
			{
				// An invalid main language becomes "en", so the final English step may repeat this
				// lookup.
				String val = resolveSeasonValue(hasValues, series,
						pString.isValid(mainLanguage) ? mainLanguage : "en");
				if (pString.isValid(val)) {
					return val;
				}
			}

			/*
			 * Fallback to English, better than nothing
			 */
			{
				String val = resolveSeasonValue(hasValues, series, "en");
				if (pString.isValid(val)) {
					return val;
				}
			}

			return null;
		} catch (pAPIClient.pException e) {
			// Only the "async.metadata.ids" provider reports an API error as ERROR_PREFIX; all
			// others return null.
			if (getParentID().equals("async.metadata.ids")) {
				return pTTVDBPlugin.ERROR_PREFIX;
			} else {
				return null;
			}
		} catch (UnknownHostException e) {
			// Network lookup failures give null silently, while other exceptions below are
			// printed.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String test(Object request) {
		if (request instanceof TvdbSeries) {
			// Tests run with no item and English only.
			return resolveSeasonValue(null, (TvdbSeries) request, "en");
		}

		return super.test(request);
	}

	@Override
	public String toString(pMainStringProvider mainProvider, Object key) {
		return findLocalizedSeasonValue((pHasValues) key);
	}
}
