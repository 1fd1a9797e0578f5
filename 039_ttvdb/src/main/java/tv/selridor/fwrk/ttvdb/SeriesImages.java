/*
 * Collects one series' images of four kinds (fanart, posters, series graphics and season images),
 * fetching each kind on first request and caching the merged list. fetchAllImages queries
 * /series/{id}/images/query for the kind once without a language, then once per distinct main,
 * secondary and default language. fetchImagePage appends banners tagged with the requesting
 * language, and a shared URL list drops any image whose file URL was already taken.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

public final class SeriesImages extends pJSONUtil.pObject {
	// Cache of list of previously fetched images...
	private ArrayList fanart;         // fetch once
	private ArrayList seriesGraphics; // fetch once
	private ArrayList posters;        // fetch once
	private ArrayList seasons;        // fetch once
	
	private pSearchLanguages languages;
	
	// Fallback languages queried after the main and secondary ones:
	private final static String[] DEFAULT_LANGUAGES = new String[] {
		"en", "ja", "fr",
		"it", "es", "zh",
		"da", "de", "nl",
		"fi", "no", "pt",
		"pl", "ru"
	};
	
	public SeriesImages(TTVDBClient tvdb, JSONObject obj, pSearchLanguages languages) {
		super(tvdb, obj, "Images");
		this.languages = languages;
	}

	/**
	 * Collects the fanart images of the series.
	 */
	public final List getFanart() {
		if(fanart == null) {
			fanart = fetchAllImages("fanart", ImageType.FANART);
		}
		return fanart;
	}
	
	/**
	 * Creates the result list only once a response holds data, so it returns null if every call so
	 * far has failed. A not-found response is skipped silently and other failures are printed.
	 * When a banner has no file URL, the first such banner is kept with a null entry in urls, and
	 * later ones are dropped.
	 */
	private ArrayList fetchImagePage(String keytype, ImageType type, ArrayList images, ArrayList urls, String language) {
		try {
			JSONObject response = ((TTVDBClient)getApi()).fetchJSON(
				pStringUtil.concat("/series/",getID(),"/images/query?keyType=",keytype), 
				language
			);
			JSONArray array = response.getJSONArray("data");
			if(array == null) {
				throw new Exception("Cannot find data...");
			}

			if(images == null) {
				images = new ArrayList(array.size());
			}
			
			for(int i=0,size=array.size(); i<size; i++) {
				Banner banner = new Banner(
					(TTVDBClient)getApi(),
					array.getJSONObject(i),
					type,
					language
				);
				if(!urls.contains(banner.getFileUrl())) {
					images.add(banner);
					urls.add(banner.getFileUrl());
				}
			}
		}
		catch(pHttpClient.pException_NotFound e) {
			/* no images found for the given language */
		}
		catch(Exception e) {
            e.printStackTrace();
		}
		return images;
	}

	private ArrayList fetchAllImages(String keyType, ImageType imageType) {
		ArrayList list = new ArrayList();
		// Local list of languages already queried, which shadows the field. For example, main
		// language de and secondary en leave 12 of the 14 defaults, for 15 requests in all
		// counting the one without a language.
		ArrayList languages = new ArrayList();
		ArrayList images = fetchImagePage(keyType, imageType, null, list, null);

		for(int i=0,c=this.languages.countMainLanguages(); i<c; i++) {
			String language = this.languages.getMainLanguage(i);
			if(!languages.contains(language)) {
				languages.add(language);
				images = fetchImagePage(keyType, imageType, images, list, language);
			}
		}

		for(int i=0,c=this.languages.countSecondaryLanguages(); i<c; i++) {
			String language = this.languages.getSecondaryLanguage(i);
			if(!languages.contains(language)) {
				languages.add(language);
				images = fetchImagePage(keyType, imageType, images, list, language);
			}
		}
		
		for(int i=0,c=DEFAULT_LANGUAGES.length; i<c; i++) {
			String language = DEFAULT_LANGUAGES[i];
			if(!languages.contains(language)) {
				languages.add(language);
				images = fetchImagePage(keyType, imageType, images, list, language);
			}
		}
		
		return images;
	}
	
	/**
	 * Collects the poster images of the series.
	 */
	public final List getPosters() {
		if(posters == null) {
			posters = fetchAllImages("poster", ImageType.POSTER);
		}
		return posters;
	}
	
	/**
	 * Keeps graphics whose subKey equals the argument, or that match it ignoring case once a
	 * Season prefix is added; for example, Season 2 matches subKey 2. When none match, every
	 * series graphic is returned. Each call returns a new list.
	 */
	public final List getSeriesImages(String language) {
		if(seriesGraphics == null) {
			seriesGraphics = fetchAllImages("series", ImageType.SERIES_GRAPHICAL);
		}
		ArrayList images = new ArrayList();
		if(seriesGraphics != null) {
			for(Object object : seriesGraphics) {
				Banner banner = (Banner)object;
				if(pString.equals(language, banner.getString("subKey"))) {
					images.add(banner);
				}
				else if(pString.equalsIgnoreCase(language, "Season "+banner.getString("subKey"))) {
					images.add(banner);
				}
			}
			if(images.isEmpty()) {
				for(Object object : seriesGraphics) {
					Banner banner = (Banner)object;
					images.add(banner);
				}
			}
		}
		return images;
	}

	/**
	 * Applies the same subKey filter without the fallback, so an unmatched season gives an empty
	 * list.
	 */
	public final List getSeasonImages(String season) {
		if(seasons == null) {
			seasons = fetchAllImages("season", ImageType.SEASON);
		}
		ArrayList images = new ArrayList();
		if(seasons != null) {
			for(Object object : seasons) {
				Banner banner = (Banner)object;
				if(pString.equals(season, banner.getString("subKey"))) {
					images.add(banner);
				}
				else if(pString.equalsIgnoreCase(season, "Season "+banner.getString("subKey"))) {
					images.add(banner);
				}
			}
		}
		return images;
	}
}
