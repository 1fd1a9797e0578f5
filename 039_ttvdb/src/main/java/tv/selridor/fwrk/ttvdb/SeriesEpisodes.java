/*
 * Holds one series' data in one language and answers episode lookups over its full episode list.
 * The list is fetched page by page from /series/{id}/episodes on the first lookup and kept in an
 * insertion-ordered map keyed by episode id. Every public lookup calls loadEpisodes before it
 * scans that map. Lookups match aired, absolute or combined numbering within a season or season
 * id, or score episode titles with text matchers. Those matchers are built in the constructor from
 * the parent series' name and this record's aliases, and each is customized by the client.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.metadata.tvshow.pTVShowEpisodeMetadata;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class SeriesEpisodes extends pJSONUtil.pObject implements pHasLanguage {
    private TvdbSeries series;
    /**
     * Filled by loadEpisodes and replaced, not merged, on each load; insertion order decides which
     * episode wins whenever several match in a scan.
     */
    private LinkedHashMap episodesById;
    /**
     * Set only when every page has loaded; while it is false, each lookup fetches the pages again.
     */
    private boolean episodesLoaded;
    private pString.pStringTextMatch seriesNameMatch;

    // Text matchers for the aliases of the series.
    private ArrayList aliasMatches;
    
    private String language;

    public SeriesEpisodes(TTVDBClient tvdb, TvdbSeries series, JSONObject object, String language) {
        super(tvdb, object, "TV Show (Main)");
        this.language = language;
        
        this.series = series;
        // The name comes from the parent series' JSON, while the aliases below come from this
        // record's own JSON.
        seriesNameMatch = new pString.pStringTextMatch(series.getString("seriesName"));
        ((TTVDBClient)getApi()).customize(seriesNameMatch.getTextMatch());
        
        // Add aliases to the model:
        JSONArray aliases = getJSONArray("aliases");
        // Without an aliases array, aliasMatches stays null and title search uses only the series
        // name.
        if(aliases != null) {
        	int aliasesCount = aliases.size();
        	aliasMatches = new ArrayList(aliasesCount);
        	// One matcher per alias string, kept in array order, which is the order
        	// findEpisodeByTitle tries them in.
        	for(int i=0; i<aliasesCount; i++) {
        		pString.pStringTextMatch match = new pString.pStringTextMatch(aliases.getString(i));
        		((TTVDBClient)getApi()).customize(match.getTextMatch());
                aliasMatches.add(match);
        	}
        }
    }
    
    public String getLanguage() {
    	return language;
    }

	/**
	 * Loads every page once. A failure part-way keeps the pages already read, and a later call
	 * loads again into a new map. An entry with an id already
	 * present replaces the earlier value but keeps its original position.
	 */
	private synchronized void loadEpisodes() {
		if(!episodesLoaded) {
			LinkedHashMap loaded = new LinkedHashMap();
			
			// The first page has no page parameter; later pages append ?page=N.
			String url = pStringUtil.concat("/series/", getID(), "/episodes");
            try {
            	while(url != null) {
	    			// Every page request carries this record's language.
	    			JSONObject response = ((TTVDBClient)getApi()).fetchJSON(url, getLanguage());
	    			JSONArray array = response.getJSONArray("data");
	    			if(array == null) {
	    				throw new Exception("Cannot find data...");
	    			}
	                
	                for(int i=0,size=array.size(); i<size; i++) {
	                	TTVDBEpisode episode = new TTVDBEpisode((TTVDBClient)getApi(), this, array.getJSONObject(i));
	                    loaded.put(episode.getID(), episode);
	                }
	                
	                // Cleared before the links are read, so the loop ends unless a next page
	                // number above 1 is found.
	                url = null;
	    			JSONObject links = response.getJSONObject("links");
	    			if(links != null) {
		    			try {
		    				// If getInt throws a JSONException, it is swallowed and url stays
		    				// null, which ends paging; for example, next=2 fetches
		    				// /series/{id}/episodes?page=2, and a page without a usable next
		    				// stops.
		    				int next = links.getInt("next");
		    				if(next > 1) {
		    					url = pStringUtil.concat("/series/", getID(), "/episodes?page=", pString.toString(next));
		    				}
		    			}
		    			catch(JSONException e) {}
	    			}
            	}
            	episodesLoaded = true;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
			// Assigned even after a failure, so after the first call lookups never see a null map.
			episodesById = loaded;
		}
	}
	
	public final TvdbSeries getSeries() {
		return series;
	}
	
	public final pString.pStringTextMatch getSeriesNameMatch() {
        return seriesNameMatch;
	}
	
	/**
	 * Scans for the first episode in load order whose absoluteNumber equals the argument; when
	 * none does, the argument is tried as an episode-id map key. For example, "12" returns the
	 * episode with absoluteNumber 12, otherwise the episode stored under key "12", otherwise null.
	 */
	public final TTVDBEpisode getEpisodeByAbsoluteNumber(String episodeId) {
		loadEpisodes();
		for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
			TTVDBEpisode episode = (TTVDBEpisode)i.next();
			String episodeAbsoluteNumber = episode.getString("absoluteNumber");
			if(pString.equals(episodeAbsoluteNumber, episodeId)) {
				return episode;
			}
		}
		return (TTVDBEpisode)episodesById.get(episodeId);
	}
	
	/**
	 * Runs three passes in fixed priority: aired season plus aired number, then aired season plus
	 * absolute number, then combined season plus combined number. A later pass runs only if no
	 * episode matched any earlier pass, so an aired match late in the list beats an absolute match
	 * early in it. All comparisons use pString.equals on the raw strings.
	 */
	public final TTVDBEpisode getEpisodeBySeasonAndNumber(String season, String number) {
        loadEpisodes();

        // Query only for episodes with this episode Number,
        // that have this season number. If the episode was 
        // not found, we need to search also by absolute number.
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
        
            String episodeSeason = episode.getString("airedSeason");
            if(pString.equals(episodeSeason, season)) {
                String episodeNumber = episode.getString("airedEpisodeNumber");
                if(pString.equals(episodeNumber, number)) {
                    return episode;
                }
            }
        }

        // Search episodes by 'absoluteNumber' if the episode was not 
        // found above:
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
        
            String episodeSeason = episode.getString("airedSeason");
            if(pString.equals(episodeSeason, season)) {
                String absoluteNumber = episode.getString("absoluteNumber");
                if(pString.equals(absoluteNumber, number)) {
                    return episode;
                }
            }
        }

        // Search episodes by 'combinedSeason' + 'combinedEpisodenumber':
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
            
            String combinedSeason = episode.getString("combinedSeason");
            if(pString.equals(combinedSeason, season)) {
                String combinedEpisodenumber = episode.getString("combinedEpisodenumber");
                if(pString.equals(combinedEpisodenumber, number)) {
                    return episode;
                }
            }
        }
        return null;
    }

	/**
	 * Uses the same three-pass order as getEpisodeBySeasonAndNumber, but keyed by airedSeasonID
	 * instead of airedSeason. For example, seasonId "6451" with number "3" first looks for
	 * airedEpisodeNumber 3 in that season id, then absoluteNumber 3, then combinedEpisodenumber 3.
	 */
	public final TTVDBEpisode getEpisodeBySeasonIdAndNumber(String season, String number, String seasonId) {
    	loadEpisodes();

    	// Without a seasonId, search by the aired season and episode number:
    	if(!pString.isValid(seasonId)) {
    		return getEpisodeBySeasonAndNumber(season, number);
    	}
    	
        // Query only for episodes with this episode Number,
        // that have this season id. If the episode was 
        // not found, we need to search also by absolute number.
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
        
            String episodeSeasonId = episode.getString("airedSeasonID");
            if(pString.equalsIgnoreCase(episodeSeasonId, seasonId)) {
                String episodeNumber = episode.getString("airedEpisodeNumber");
                if(pString.equals(episodeNumber, number)) {
                    return episode;
                }
            }
        }
        
        // If we could not find the episode by its aired number, 
        // try to find it by absoluteNumber: 
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
            String episodeSeasonId = episode.getString("airedSeasonID");
            if(pString.equalsIgnoreCase(episodeSeasonId, seasonId)) {
                String absoluteNumber = episode.getString("absoluteNumber");
                if(pString.equals(absoluteNumber, number)) {
                    return episode;
                }
            }
        }

        // Search episodes by 'airedSeasonID' + 'combinedEpisodenumber':
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();

            String episodeSeasonId = episode.getString("airedSeasonID");
            if(pString.equals(episodeSeasonId, seasonId)) {
                String combinedEpisodenumber = episode.getString("combinedEpisodenumber");
                if(pString.equals(combinedEpisodenumber, number)) {
                    return episode;
                }
            }
        }
        return null;
    }

	public final TTVDBEpisode findEpisodeBySeasonIdOrNumber(String season, String number, String absoluteNumber) {
    	loadEpisodes();
    	// When the third argument fails pString.isValid, the search matches airedSeason against
    	// season and the episode's absoluteNumber against number.
    	if(!pString.isValid(absoluteNumber)) {
    		loadEpisodes();
    		for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
    			TTVDBEpisode episode = (TTVDBEpisode)i.next();
    			String seasonBroadcast = episode.getString("airedSeason");
    			if(pString.equals(seasonBroadcast,season)) {
    				String absoluteEpisode = episode.getString("absoluteNumber");
    				if(pString.equals(absoluteEpisode, number)) {
    					return episode;
    				}
    			}
    		}
    		return null;
    	}
    	for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
    		TTVDBEpisode episode = (TTVDBEpisode)i.next();
    		String seasonId = episode.getString("airedSeasonID");
    		if(pString.equalsIgnoreCase(seasonId, absoluteNumber)) {
    			String absoluteEpisode = episode.getString("absoluteNumber");
    			if(pString.equals(absoluteEpisode,number)) {
    				return episode;
    			}
    		}
    	}
    	return null;
    }

	/**
	 * Tries fuzzy title scoring with the series-name matcher, then with each alias matcher in
	 * order, and returns the first non-null best match. Only when no episode scores above no-match
	 * under any of them does it fall back to a case-insensitive exact episodeName comparison.
	 */
	public final TTVDBEpisode findEpisodeByTitle(String title) {
        loadEpisodes();
        
        // Find by name of the main TV Series:
        TTVDBEpisode episode = findBestTitleMatch(title, seriesNameMatch);
        if(episode != null) return episode;
        
		// Find by name of one of the aliases:
        if(aliasMatches != null) {
            for(Iterator i = aliasMatches.iterator(); i.hasNext(); ) {
            	pString.pStringTextMatch aliasMatch = (pString.pStringTextMatch)i.next();
            	episode = findBestTitleMatch(title, aliasMatch);
                if(episode != null) return episode;
            }
        }
        
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode result = (TTVDBEpisode)i.next();
            String resultTitle = result.getString("episodeName");
            if(pString.equalsIgnoreCase(resultTitle, title)) {
                return result;
            }
        }
        return null;
    }

	/**
	 * Builds a text match from the incoming title and the given name matcher, lets the client
	 * customize it, and scores every loaded episode's own matcher against it. Only a strictly
	 * higher score replaces the best, so ties keep the earliest episode in load order. Starting
	 * from OBJECT_NO_MATCH means an episode must score above no-match to be returned.
	 */
	private TTVDBEpisode findBestTitleMatch(String openSubtitlesTitle, pString.pStringTextMatch ttvdbTitleMatch) {
        loadEpisodes();
        
        // Search by episode name:
        pString.pTextMatch openSubtitlesTitleMatch = new pString.pTextMatch(openSubtitlesTitle, ttvdbTitleMatch.getTextMatch());
        
        TTVDBClient tvdb = (TTVDBClient)getApi();
        openSubtitlesTitleMatch = tvdb.customize(openSubtitlesTitleMatch);
        
        pString.pTextMatch.pMatch best = pString.pTextMatch.pMatch.OBJECT_NO_MATCH;
        TTVDBEpisode best_episode = null;

        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();

            pString.pTextMatch.pMatch match = episode.getTextMatch2().matches(openSubtitlesTitleMatch);
                    
            if(match.compareTo(best) > 0) {
                best = match;
                best_episode = episode;
            }
        }

        if(best_episode != null) {
            // The toString call and the trace run only when debug output is enabled.
            if(pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("TTVDBApi2", "Search episode by title: best match: ", best_episode.getTextMatch2().toString(), ": ", openSubtitlesTitle);
            }
            return best_episode;
        }
        return null;
    }

	/**
	 * Restricts fuzzy scoring to episodes whose airedSeasonID equals season_id ignoring case, and
	 * uses only the series-name matcher, not the aliases. If nothing in that season scores above
	 * no-match, it tries a case-insensitive exact title within the same season. An invalid
	 * season_id falls back to findEpisodeByTitle.
	 */
	public final TTVDBEpisode findEpisodeByTitleAndSeasonId(String title, String season_id) {
    	loadEpisodes();

        // Find by title only if we cannot find by season_id:
        if(!pString.isValid(season_id)) {
    		return findEpisodeByTitle(title);
    	}
    	
        // Search by episode name:
        TTVDBClient tvdb = (TTVDBClient)getApi();
        
        pString.pTextMatch openSubtitlesTitleMatch = new pString.pTextMatch(title, seriesNameMatch.getTextMatch());
        openSubtitlesTitleMatch = tvdb.customize(openSubtitlesTitleMatch);

        pString.pTextMatch.pMatch best = pString.pTextMatch.pMatch.OBJECT_NO_MATCH;
        TTVDBEpisode best_episode = null;

        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
            String air_season_id = episode.getString("airedSeasonID");
            if(pString.equalsIgnoreCase(air_season_id, season_id)) {
                pString.pTextMatch.pMatch match = episode.getTextMatch2().matches(openSubtitlesTitleMatch);
                if(match.compareTo(best) > 0) {
                    best = match;
                    best_episode = episode;
                }
            }
        }

        if(best_episode != null) {
            if(pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("TTVDBApi2", "search episode by title: best match: ", best_episode.getTextMatch2().toString(), ": ", title);
            }
            return best_episode;
        }
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
            String air_season_id = episode.getString("airedSeasonID");
            if(pString.equalsIgnoreCase(air_season_id, season_id)) {
                String episode_name = episode.getString("episodeName");
                if(pString.equalsIgnoreCase(episode_name, title)) {
                    return episode;
                }
            }
        }
        return null;
    }

	/**
	 * Within the aired season (compared ignoring case), an episode whose episodeName equals the
	 * title exactly is returned at once, even if an earlier episode had a higher fuzzy score.
	 * Otherwise the highest-scoring episode of that season wins, and failing that, a
	 * case-insensitive exact title. An invalid season falls back to findEpisodeByTitle.
	 */
	public final TTVDBEpisode findEpisodeByTitleAndSeason(String title, String season) {
        loadEpisodes();

		// Find by title only:
        if(!pString.isValid(season)) {
            return findEpisodeByTitle(title);
        }

        // Find by name of the main TV Series:
        TTVDBClient tvdb = (TTVDBClient)getApi();
        
        pString.pTextMatch openSubtitlesTitleMatch = new pString.pTextMatch(title, seriesNameMatch.getTextMatch());
        openSubtitlesTitleMatch = tvdb.customize(openSubtitlesTitleMatch);

        pString.pTextMatch.pMatch best = pString.pTextMatch.pMatch.OBJECT_NO_MATCH;
        TTVDBEpisode best_episode = null;

        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
            String air_season = episode.getString("airedSeason");
            if(pString.equalsIgnoreCase(air_season, season)) {
                String episode_name = episode.getString("episodeName");
                if(pString.equals(episode_name, title)) {
                    if(pStaticTraceImpl.isDebugEnabled()) {
                        pStaticTraceImpl.debug("TTVDBApi2", "search episode by title: best match: ", episode.getTextMatch2().toString(), ": ", title);
                    }
                    return episode;
                }
                else {
                    pString.pTextMatch.pMatch match = episode.getTextMatch2().matches(openSubtitlesTitleMatch);
                    if(match.compareTo(best) > 0) {
                        best = match;
                        best_episode = episode;
                    }
                }
            }
        }

        if(best_episode != null) {
            if(pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("TTVDBApi2", "search episode by title: best match: ", best_episode.getTextMatch2().toString(), ": ", title);
            }
            return best_episode;
        }

        // Fallback to an exact (case-insensitive) title within the season:
        for(Iterator i = episodesById.values().iterator(); i.hasNext(); ) {
            TTVDBEpisode episode = (TTVDBEpisode)i.next();
            String air_season     = episode.getString("airedSeason");
            if(pString.equalsIgnoreCase(air_season, season)) {
                String episode_name = episode.getString("episodeName");
                if(pString.equalsIgnoreCase(episode_name, title)) {
                    return episode;
                }
            }
        }
        return null;
    }

	/**
	 * A direct lookup by id key with no scanning; returns null when the key is absent. The cast
	 * requires the stored episodes to be pTVShowEpisodeMetadata.
	 */
	public final pTVShowEpisodeMetadata getEpisodeById(String episodeId) {
		loadEpisodes();
		return (pTVShowEpisodeMetadata)episodesById.get(episodeId);
	}
	
	/**
	 * The count is the number of distinct episode ids loaded, so it can be smaller than the number
	 * of entries the service returned.
	 */
	@Override public int getInt(String key) {
		// Only this key triggers loading; every other key goes to the parent without fetching
		// episodes.
		switch(key) {
		case "async.metadata.video.count":
			loadEpisodes();
			return episodesById.size();
		}
		return super.getInt(key);
	}
}
