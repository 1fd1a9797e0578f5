/*
 * Loads and caches a TTVDB series' images by kind and filters series and season graphics by season
 * name. Each getter fills its list on first call through fetchAllImages. That method queries the
 * images endpoint once with no language, then once for each main, secondary and default language
 * not yet tried. All results go into one list of ShowBanner objects, skipping file URLs already
 * seen. Later calls reuse the cached list.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.net.pHttpClient$pException_NotFound;
import tv.selridor.ptools.string.pString;

public final class ShowImageCollection extends pJSONUtil$pObject {
	private ArrayList fanartImages;
	private ArrayList seriesImages;
	private ArrayList posterImages;
	private ArrayList seasonImages;
	private pSearchLanguages languages;

	/**
	 * These are tried after the search languages, in this order, skipping any language already
	 * requested.
	 */
	private static final String[] DEFAULT_LANGUAGES = { "en", "ja", "fr", "it",
			"es", "zh", "da", "de", "nl", "fi", "no", "pt", "pl", "ru" };

	public ShowImageCollection(TTVDBClient pAPI, JSONObject pJSONObject,
			pSearchLanguages pSearchLanguages) {
		super(pAPI, pJSONObject, "Images");
		languages = pSearchLanguages;
	}

	public final List getFanart() {
		if (fanartImages == null)
			fanartImages = fetchAllImages("fanart", ArtworkType.FANART);
		return fanartImages;
	}

	/**
	 * Appends to pList, creating it on the first successful response, and records each file URL in
	 * pAdded. A URL already in pAdded, from any language, is not added again. A not-found response
	 * is ignored and other failures are printed; either way pList comes back unchanged, possibly
	 * still null.
	 */
	private ArrayList fetchImages(String pType, ArtworkType pArtType,
			ArrayList pList, ArrayList pAdded, String pLang) {

		try {

			JSONObject tResult = TTVDBClient.requestJSONObject(
					(TTVDBClient) getApi(),
					"/series/" + getID() + "/images/query?keyType=" + pType,
					pLang);

			JSONArray tData;
			if ((tData = tResult.getJSONArray("data")) == null)
				throw new Exception("Cannot find data...");

			if (pList == null)
				pList = new ArrayList(tData.size());

			int tLen = tData.size();
			for (int i = 0; i < tLen; i++) {
				ShowBanner tBanner = new ShowBanner((TTVDBClient) getApi(),
						tData.getJSONObject(i), pArtType, pLang);
				if (!pAdded.contains(tBanner.getFileUrl())) {
					pList.add(tBanner);
					pAdded.add(tBanner.getFileUrl());
				}
			}
		} catch (pHttpClient$pException_NotFound tExc) {

		} catch (Exception tExc) {
			tExc.printStackTrace();
		}

		return pList;
	}

	private ArrayList fetchAllImages(String pType, ArtworkType pArtType) {
		ArrayList result = new ArrayList();
		ArrayList added = new ArrayList();

		// Here result collects file URLs for deduplication, added collects languages already
		// requested, and list holds the banners. The first request passes no language.
		ArrayList list = fetchImages(pType, pArtType, null, result, null);

		// For example, main languages "de","en" and secondary "en" give requests for no language,
		// de, en, then ja, fr, it, es, zh, da, nl, fi, no, pt, pl, ru.
		for (int i = 0; i < languages.countMainLanguages(); i++) {
			String lang = languages.getMainLanguage(i);
			if (!added.contains(lang)) {
				added.add(lang);
				list = fetchImages(pType, pArtType, list, result, lang);
			}
		}

		for (int i = 0; i < languages.countSecondaryLanguages(); i++) {
			String lang = languages.getSecondaryLanguage(i);
			if (!added.contains(lang)) {
				added.add(lang);
				list = fetchImages(pType, pArtType, list, result, lang);
			}
		}

		for (String lang : DEFAULT_LANGUAGES) {
			if (!added.contains(lang)) {
				added.add(lang);
				list = fetchImages(pType, pArtType, list, result, lang);
			}
		}

		// This is null if every request failed, so the getters then return null and fetch again on
		// their next call.
		return list;

	}

	public final List getPosters() {
		if (posterImages == null)
			posterImages = fetchAllImages("poster", ArtworkType.POSTER);
		return posterImages;
	}

	/**
	 * Returns a new list of banners whose subKey equals pSeries, or where "Season " plus subKey
	 * equals pSeries ignoring case; for example, "season 2" matches subKey "2". If nothing
	 * matches, every series banner is returned.
	 */
	public final List getSeriesBanners(String pSeries) {
		if (seriesImages == null)
			seriesImages = fetchAllImages("series", ArtworkType.SERIES_GRAPHICAL);

		ArrayList result = new ArrayList();

		if (seriesImages != null) {
			for (Iterator i = seriesImages.iterator(); i.hasNext();) {
				ShowBanner b = (ShowBanner) i.next();
				if (pString.equals(pSeries, b.getString("subKey")))
					result.add(b);
				if (pString.equalsIgnoreCase(pSeries,
						"Season " + b.getString("subKey")))
					result.add(b);
			}
			if (result.isEmpty()) {
				for (Iterator i = seriesImages.iterator(); i.hasNext();)
					result.add(i.next());
			}
		}

		return result;
	}

	/**
	 * Uses the same matching as getSeriesBanners but has no fallback, so a season with no match
	 * gives an empty list.
	 */
	public final List getSeasonBanners(String pSeason) {
		if (seasonImages == null)
			seasonImages = fetchAllImages("season", ArtworkType.SEASON);

		ArrayList result = new ArrayList();

		if (seasonImages != null) {
			for (Iterator i = seasonImages.iterator(); i.hasNext();) {
				ShowBanner b = (ShowBanner) i.next();
				if (pString.equals(pSeason, b.getString("subKey")))
					result.add(b);
				if (pString.equalsIgnoreCase(pSeason,
						"Season " + b.getString("subKey")))
					result.add(b);
			}
		}

		return result;
	}
}
