/*
 * Resolves one field of a TTVDB series record for a library season. findSeasonTitle fetches the
 * series once through pTTVDBPlugin.getTvShow, then tries language variants in a fixed order until
 * lookupSeasonTitle returns a valid string. lookupSeasonTitle picks the Series for a language and
 * reads the field named by key. test runs that lookup in English on an already fetched SeriesData.
 */
package tv.selridor.fwrk.ttvdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient.pException;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

class SeasonTitleProvider extends pDefaultStringProvider {
	private String key;
	private String keyRest;

	public SeasonTitleProvider(String pID, String pKey) {
		super(pID.startsWith("async.") ? pID : "async." + pID, pTVShows_Season.class);
		key = pKey;
		// keyRest is key without its first character, and it is read only when key starts with
		// '*'. For example, "*genre" reads the list field "genre".
		if (key != null) {
			keyRest = key.substring(1);
		}
	}

	private String findSeasonTitle(pTVShows_Season pSeason) {
		try {

			String tStr = null;
			// Only one request is made here; each language tried below picks a different Series
			// variant from this same result.
			SeriesData tResult = pTTVDBPlugin.getTvShow(pSeason);

			String tISOLang = pMediaUtil.getMainISOLanguage(pSeason);

			// The order is: the main language if it is also preferred, then each preferred
			// language, then the main language or English, then English.
			if (tISOLang != null) {
				String[] lLangs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(pSeason);
				for (String cLang : lLangs) {
					if (cLang.equals(tISOLang)) {
						if (pString.isValid(tStr = lookupSeasonTitle(pSeason, tResult, cLang)))
							return tStr;
					}
				}
			}

			String[] lLangs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(pSeason);
			for (String cLang : lLangs) {
				if (pString.isValid(tStr = lookupSeasonTitle(pSeason, tResult, cLang)))
					return tStr;
			}

			if (pString.isValid(tStr = lookupSeasonTitle(pSeason, tResult, pString.isValid(tISOLang) ? tISOLang
					: "en")))
				return tStr;

			if (pString.isValid(tStr = lookupSeasonTitle(pSeason, tResult, "en")))
				return tStr;

		} catch (UnknownHostException exc) {
			return null;
		} catch (pException exc) {
			// An API error gives "ttvdb:error" only for the metadata.ids provider; network and
			// other failures give null.
			if (getParentID().equals("async.metadata.ids"))
				return "ttvdb:error";
			else
				return null;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
		return null;
	}

	public String lookupSeasonTitle(pTVShows_Season pMovie, SeriesData pResult, String pISOLang) {
		if (pResult == null)
			return null;
		Series tSeries = pResult.getSeries(pISOLang);
		if (tSeries == null)
			return null;
		// A leading '*' marks a list field, whose values are joined by getStringList with "|" as
		// separators. Otherwise a single string is read.
		if (key.charAt(0) == '*')
			return tSeries.getStringList(keyRest, "|", "|", null);
		else
			return tSeries.getString(key);
	}

	@Override
	public String test(Object pObject) {
		if (pObject instanceof SeriesData) {
			return lookupSeasonTitle(null, (SeriesData) pObject, "en");
		} else
			return super.test(pObject);
	}

	@Override
	public String toString(pMainStringProvider pMainString, Object pMovie) {
		// MAIN SEARCH
		return findSeasonTitle((pTVShows_Season) pMovie);
	}
}
