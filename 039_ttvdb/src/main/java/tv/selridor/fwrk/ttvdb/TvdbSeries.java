/*
 * Represents one series record and loads language-specific data on demand. loadLanguage fetches
 * /series/{id} in a given language and caches a SeriesEpisodes built from it. The episode lookup
 * methods each get that object through getEpisodes and delegate to it, returning null when the
 * language could not be loaded. Image collections are cached separately per pSearchLanguages
 * object, and both caches are filled under this object's lock.
 */
package tv.selridor.fwrk.ttvdb;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.metadata.tvshow.pTVShowEpisodeMetadata;
import tv.selridor.fwrk.metadata.tvshow.pTVShowMetadata;
import tv.selridor.fwrk.net.pHasWebSite;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;

public final class TvdbSeries extends pJSONUtil.pObject implements pTVShowMetadata, pHasWebSite, pHasLanguage {
	/**
	 * Holds the languages whose series data was fetched successfully, so they are not fetched
	 * again.
	 */
	private ArrayList loadedLanguages;
	private HashMap imagesByLanguage;
	private HashMap episodesByLanguage;
	private String  language;
	
	public TvdbSeries(TTVDBClient tvdb, JSONObject obj, String language) {
		super(tvdb, obj, "TV Show");
		this.language = language;
	}
	
	/**
	 * A language is recorded as loaded only after its SeriesEpisodes is stored, so a failed fetch
	 * is retried on the next call. The maps are created lazily on the first success.
	 */
	synchronized private void loadLanguage(String language) {
		if(loadedLanguages == null || !loadedLanguages.contains(language)) {
			try {
    			JSONObject response = ((TTVDBClient)getApi()).fetchJSON("/series/"+getID(), language);
    			
				JSONObject data = response.getJSONObject("data");
				if(data == null) {
					throw new Exception("Cannot find data...");
				}
				
				if(episodesByLanguage == null) {
					episodesByLanguage = new HashMap();
				}
				
				// The episodes object gets the language-specific data but takes its series-name
				// matcher from this record's JSON.
				SeriesEpisodes episodes = new SeriesEpisodes(
					(TTVDBClient)getApi(), 
					this, 
					data, 
					language
				);
				episodesByLanguage.put(language, episodes);
				
				if(loadedLanguages == null) {
					loadedLanguages = new ArrayList();
				}
				loadedLanguages.add(language);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null both when no language has loaded yet and when this language failed while others
	 * succeeded.
	 */
	public final SeriesEpisodes getEpisodes(String language) {
		loadLanguage(language);
		if(episodesByLanguage != null) {
			return (SeriesEpisodes)episodesByLanguage.get(language);
		}
		return null;
	}
	
	/**
	 * The cache key is the pSearchLanguages object itself, so reuse depends on its equals and
	 * hashCode. Like loadLanguage, this method is synchronized.
	 */
	synchronized public final SeriesImages getImages(pSearchLanguages languages) {
		if(imagesByLanguage == null) {
			imagesByLanguage = new HashMap();
		}
		SeriesImages images = (SeriesImages)imagesByLanguage.get(languages);
		if(images == null) {
			// Images are built over this record's own JSON, not over a per-language copy.
			imagesByLanguage.put(
				languages, 
				images = new SeriesImages((TTVDBClient)getApi(), getJSONObject(), languages)
			);
		}
		return images;
	}
	
	public final URL getWebSite() {
		String url = new StringBuilder()
			.append("http://www.thetvdb.com/?tab=series&id=")
			.append(getID())
			.toString();
		// Returns null, after tracing, when the built address is not a valid URL.
		try { return pURLUtil.create(url); }
		catch(MalformedURLException e) {
			pMalformedURLException.trace("TTVDBApi2", e, url);
			return null;
		}
	}
	
	@Override public final String toString() {
		return getString("seriesName");
	}

	public final String getLanguage() {
		return language;
	}

	public final pTVShowEpisodeMetadata getEpisodeByID(String id, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
	    	return episodes.getEpisodeById(id);
		}
		return null;
	}
	
	public final pTVShowEpisodeMetadata getEpisodeByEpisodeID(String episodeId, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
			return episodes.getEpisodeByAbsoluteNumber(episodeId);
		}
		return null;
	}

	public final pTVShowEpisodeMetadata getEpisodeByTitleAndSeasonNumber(String title, int seasonNumber, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
			// The int season is turned into a string so it can be compared with the airedSeason
			// strings.
			return episodes.findEpisodeByTitleAndSeason(title, pString.toString(seasonNumber));
		}
		return null;
	}

	public final pTVShowEpisodeMetadata getEpisodeByID(int episodeNumber, String seasonNumber, String absouluteEpisodeNumber, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
			return episodes.findEpisodeBySeasonIdOrNumber(pString.toString(episodeNumber), seasonNumber, absouluteEpisodeNumber);
		}
		return null;
	}

	public final pTVShowEpisodeMetadata getEpisodeByTitleAndSeasonID(String title, String season_id, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
			return episodes.findEpisodeByTitleAndSeasonId(title, season_id);
		}
		return null;
	}
	
	public final pTVShowEpisodeMetadata getEpisode(int season_id, int episode_num, String absolute_number, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
			return episodes.getEpisodeBySeasonIdAndNumber(
				pString.toString(season_id), 
				pString.toString(episode_num), 
				absolute_number
			);
		}
		return null;
	}

	public final pTVShowEpisodeMetadata getEpisodeByTitle(String title, String language) {
		SeriesEpisodes episodes = getEpisodes(language);
		if(episodes != null) {
			return episodes.findEpisodeByTitle(title);
		}
		return null;
	}
	
	/**
	 * If the episodes cannot be loaded, the parent's value is returned instead.
	 */
	@Override public final int getInt(String key) {
		switch(key) {
		case "async.metadata.video.count":
			// Counts episodes in this record's own language.
			SeriesEpisodes episodes = getEpisodes(getLanguage());
			if(episodes != null) {
				return episodes.getInt(key);
			}
			break;
		}
		return super.getInt(key);
	}	
}
