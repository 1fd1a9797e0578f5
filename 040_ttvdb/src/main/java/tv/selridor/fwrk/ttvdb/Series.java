/*
 * Wraps one series record from TTVDBClient and answers episode lookups against it. The constructor
 * builds a text-match form of the series name and of each alias. The first lookup pages through
 * the series' episode list and stores every TVEpisode in a map keyed by episode ID, in load order.
 * Each public finder calls the synchronized loadEpisodes first, so the fetch runs until one load
 * completes without an exception. Lookups then scan the map by numeric fields or rank episodes by
 * text-match quality against the series name plus the title.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pString.pStringTextMatch;
import tv.selridor.ptools.string.pString.pTextMatch;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class Series extends pObject implements pHasLanguage
{
	/**
	 * Search-result record passed to the constructor; its seriesName, not the data object, is the
	 * source of nameMatch.
	 */
	private SeriesData info;
	/**
	 * Episodes keyed by episode ID in page order; stays null until the first loadEpisodes call.
	 */
	private LinkedHashMap episodes;
	private boolean episodesLoaded;
	private pStringTextMatch nameMatch;
	/**
	 * Text matches for the series' alternative names; null when the data has no aliases array,
	 * which makes searchByTitle skip the alias pass.
	 */
	private ArrayList aliases;
	/**
	 * Sent with every episode page request, so episode fields come back in this language.
	 */
	private String language;

	/**
	 * The name match and every alias go through removeIgnoredWords, the same cleanup
	 * findBestTitleMatch applies to the query, so both sides of a text match are treated alike.
	 */
	public Series(TTVDBClient api, SeriesData search, JSONObject data, String language) 
	{
		super(api, data, "TV Show (Main)");
		this.language = language;
		this.info = search;
		this.nameMatch = new pStringTextMatch(search.getString("seriesName"));
		((TTVDBClient)getApi()).removeIgnoredWords(this.nameMatch.getTextMatch());
		
		JSONArray series_aliases;
		if ( (series_aliases = getJSONArray("aliases")) != null )
		{
			int al_size = series_aliases.size();
			this.aliases = new ArrayList(al_size);
			for ( int i=0; i<al_size; i++ )
			{
				pStringTextMatch alias = new pStringTextMatch(series_aliases.getString(i));
				((TTVDBClient)getApi()).removeIgnoredWords(alias.getTextMatch());
				this.aliases.add(alias);
			}
		}
	}
	
	public String getLanguage() 
	{
		return this.language;
	}
	
	private synchronized void loadEpisodes()
	{
		if (!this.episodesLoaded)
		{
			// Pages are read into a local map that replaces the current one when done. If a page
			// fails, the map keeps only the episodes from pages already read, and a later call loads again.
			LinkedHashMap loaded = new LinkedHashMap();
			String relative ="/series/" + getID() + "/episodes";
			// Set before fetching and reset to false in the catch, so it ends true only when every
			// page was read without an exception.
			this.episodesLoaded = true;
			try
			{
				while ( relative != null )
				{
					JSONObject data = ((TTVDBClient)getApi()).getSeriesByID(relative, getLanguage());
					JSONArray array;
					// Without a data array the page counts as a failure and the catch below ends
					// the load.
					if ( (array = data.getJSONArray("data")) != null )
					{
						int size = array.size();
						for ( int i=0; i<size; i++ )
						{
							TVEpisode episode = new TVEpisode((TTVDBClient)getApi(), this, array.getJSONObject(i));
							// A repeated ID from a later page replaces the stored episode but
							// keeps the position of the first one, as LinkedHashMap does on
							// re-insert.
							loaded.put(episode.getID(), episode);
						}
						// Cleared first so paging stops unless the links object gives a usable
						// next page.
						relative = null;
						
						// Loads next page info
						JSONObject links;
						if ( (links = data.getJSONObject("links")) != null )
						{
							try
							{
								int next;
								// Only page numbers above 1 continue: for next=3 the loop requests
								// "/series/<id>/episodes?page=3", while a next of 0 or 1, or one
								// that throws JSONException into the empty catch, leaves relative
								// null and ends the loop.
								if ( (next = links.getInt("next")) > 1 )
								{
									relative = "/series/" + getID() + "/episodes?page=" + next;
								}
							}
							catch (JSONException e) { }
						}
					}
					else throw new Exception("Cannot find data...");
				}			
			}
			catch (Exception e)
			{
				this.episodesLoaded = false;
				e.printStackTrace();
			}
			this.episodes = loaded;
		}
	}
	
	public final SeriesData getInfo()
	{
		return this.info;
	}

	public final pStringTextMatch getNameMatch()
	{
		return this.nameMatch;
	}
	
	/**
	 * The first episode in load order whose absoluteNumber equals the argument wins.
	 */
	public final TVEpisode findByAbsoluteNumber(String episode_number)
	{
		loadEpisodes();
		
		// Find exact match by absolute number
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode = (TVEpisode)it.next();
			if ( pString.equals(episode.getString("absoluteNumber"), episode_number) )
			{
				return episode;
			}
		}
		
		// If absolute number was not found, fall back
		// to looking up the episode by its ID
		return (TVEpisode)episodes.get(episode_number);
	}
	
	/**
	 * Tries three passes in priority order and returns the first hit in load order; for season
	 * "2", episode "5" it wants airedSeason 2 with airedEpisodeNumber 5, then airedSeason 2 with
	 * absoluteNumber 5, then combinedSeason 2 with combinedEpisodenumber 5.
	 */
	public final TVEpisode findByAiredSeasonAndEpisode(String season, String episode)
	{
		loadEpisodes();
		
		// Find exact match
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if (    pString.equals(episode_.getString("airedSeason"      ), season ) 
				 && pString.equals(episode_.getString("airedEpisodeNumber" ), episode) 
				 )
			{
				return episode_;
			}
		}
		
		// Watch for absolute number
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if ( pString.equals(episode_.getString("airedSeason"      ), season ) 
			  && pString.equals(episode_.getString("absoluteNumber" ), episode) 
			   )
			{
				return episode_;
			}
		}		
		
		// Watch for combined numbers
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if (    pString.equals(episode_.getString("combinedSeason"      ), season ) 
				 && pString.equals(episode_.getString("combinedEpisodenumber" ), episode) 
				 )
			{
				return episode_;
			}
		}		
		
		return null;
	}	
	
	/**
	 * An invalid SEASONID hands off to the aired-season search; otherwise season is not used and
	 * airedSeasonID takes its place in the same three-pass order.
	 */
	public final TVEpisode findBySeasonIdAndEpisode(String season, String episode, String SEASONID)
	{
		loadEpisodes();
		
		if ( pString.isValid(SEASONID) == false )
		{
			return findByAiredSeasonAndEpisode(season, episode);
		}
		
		// Find exact match
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if (    pString.equalsIgnoreCase(episode_.getString("airedSeasonID"      ), SEASONID ) 
				 && pString.equals(episode_.getString("airedEpisodeNumber" ), episode) 
				 )
			{
				return episode_;
			}
		}
		
		// Watch for absolute number
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if (    pString.equalsIgnoreCase(episode_.getString("airedSeasonID"      ), SEASONID ) 
				 && pString.equals(episode_.getString("absoluteNumber" ), episode) 
				 )
			{
				return episode_;
			}
		}
		
		// Watch for combined numbers
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if ( pString.equals(episode_.getString("airedSeasonID"      ), SEASONID ) 
		     )
			{
				if ( pString.equals(episode_.getString("combinedEpisodenumber" ), episode) )
				{
					return episode_;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Matches only on absoluteNumber, scoped to airedSeason when SEASONID is invalid and to
	 * airedSeasonID otherwise; aired episode numbers are never consulted here.
	 */
	public final TVEpisode findByAiredSeasonOrAbsolute(String season, String episode, String SEASONID) 
	{
		loadEpisodes();
		
		if ( pString.isValid(SEASONID) == false )
		{
			// Watch for absolute number within the aired season
			for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
			{
				TVEpisode episode_ = (TVEpisode)it.next();
				
				if (    pString.equals(episode_.getString("airedSeason"      ), season ) 
					 && pString.equals(episode_.getString("absoluteNumber" ), episode) 
					 )
				{
					return episode_;
				}
			}
			
			return null;
		}
		
		// Watch for absolute number
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			
			if (    pString.equalsIgnoreCase(episode_.getString("airedSeasonID"      ), SEASONID ) 
				 && pString.equals(episode_.getString("absoluteNumber" ), episode) 
				 )
			{
				return episode_;
			}
		}		
		
		return null;
	}	
	
	/**
	 * The exact title pass runs only when neither the series name nor any alias gives an episode
	 * whose match quality ranks above no-match.
	 */
	public final TVEpisode searchByTitle(String title)
	{
		loadEpisodes();
		
		TVEpisode ret;
		
		// Find episode, by text
		if ( (ret = findBestTitleMatch(title, getNameMatch())) != null) return ret;

		// Find episode, using aliases as series titles
		if ( this.aliases != null )
		{
			for ( Iterator it=this.aliases.iterator(); it.hasNext(); )
			{
				pStringTextMatch match_src = (pStringTextMatch)it.next();
				if ( (ret = findBestTitleMatch(title, match_src)) != null )
				{
					return ret;
				}
			}
		}
		
		// Find exact match
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			if ( pString.equalsIgnoreCase(episode_.getString("episodeName"      ), title) )
			{
				return episode_;
			}
		}		
		
		return null;
	}
	
	/**
	 * Ranks every loaded episode against the episode title combined with the given series text
	 * match.
	 */
	private TVEpisode findBestTitleMatch(String title_episode, pStringTextMatch series)
	{
		// Load episodes
		loadEpisodes();

		// We will build a pTextMatch instance from our 
		// title + series
		pTextMatch series_title = ((TTVDBClient)getApi()).removeIgnoredWords(new pTextMatch(title_episode, series.getTextMatch()));
		
		// Then we will try to find the best match
		TVEpisode best_match = null;
		pTextMatch.pMatch best_qmatch= pTextMatch.pMatch.OBJECT_NO_MATCH;
		pTextMatch.pMatch quality;
		for ( Iterator it=episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode = (TVEpisode)it.next();
			// The strict comparison keeps the earliest episode on a tie, and leaves best_match
			// null when nothing beats OBJECT_NO_MATCH.
			if ( (quality=episode.getTextMatch2().matches(series_title)).compareTo(best_qmatch) > 0 )
			{
				best_qmatch = quality;
				best_match = episode;
			}
		}	

		if (best_match != null)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("TTVDBApi2", "Search episode by title: best match: ", best_match.getTextMatch2().toString(), ": ", title_episode);
			}
			
			return best_match;
		}
		
		return null;		
	}
	
	/**
	 * Here season is a season ID compared with airedSeasonID ignoring case; an invalid one falls
	 * back to searchByTitle, which also tries aliases, whereas this method ranks only against the
	 * main series name.
	 */
	public final TVEpisode searchByTitleAndSeasonId(String episode_title, String season) 
	{
		loadEpisodes();
		if ( pString.isValid(season) == false )
		{
			return searchByTitle(episode_title);
		}
		
		// Get the series name + title, find the best match!
		// Note that season id is a constraint. If season does
		// not match, we won't calc text match distance.
		pTextMatch series_title = ((TTVDBClient)getApi()).removeIgnoredWords(new pTextMatch(episode_title, getNameMatch().getTextMatch()));
		TVEpisode best_match = null;
		pTextMatch.pMatch best_qmatch= pTextMatch.pMatch.OBJECT_NO_MATCH;
		pTextMatch.pMatch quality;
		for ( Iterator it=episodes.values().iterator(); it.hasNext(); )
		{
		 	TVEpisode episode = (TVEpisode)it.next();
		 	if (    pString.equalsIgnoreCase(episode.getString("airedSeasonID"), season ) 
		 		 && (quality=episode.getTextMatch2().matches(series_title)).compareTo(best_qmatch) > 0 
		 		)
			{
				best_qmatch = quality;
				best_match = episode;
			}
		}	

		// Gets best match (if any)
		if (best_match != null)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("TTVDBApi2", "search episode by title: best match: ", best_match.getTextMatch2().toString(), ": ", episode_title);
			}
			return best_match;
		}
		
		// Get exact match for episode title + season id
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			if (    pString.equalsIgnoreCase(episode_.getString("airedSeasonID"      ), season ) 
				 && pString.equalsIgnoreCase(episode_.getString("episodeName"      ), episode_title )
		    )
			{
				return episode_;
			}
		}	

		return null;
	}
	
	/**
	 * Same shape as searchByTitleAndSeasonId but filters on airedSeason, and a case-sensitive
	 * exact episodeName hit in that season returns at once, before the remaining episodes are
	 * ranked.
	 */
	public final TVEpisode searchByTitleAndSeason(String episode_title, String season) 
	{
		loadEpisodes();
		if ( pString.isValid(season) == false )
		{
			return searchByTitle(episode_title);
		}
		
		// Get the series name + title, find the best match!
		// Note that season is a constraint. If season does
		// not match, we won't calc text match distance.
		pTextMatch series_title = ((TTVDBClient)getApi()).removeIgnoredWords(new pTextMatch(episode_title, getNameMatch().getTextMatch()));
		TVEpisode best_match = null;
		pTextMatch.pMatch best_qmatch= pTextMatch.pMatch.OBJECT_NO_MATCH;
		pTextMatch.pMatch quality;
		for ( Iterator it=episodes.values().iterator(); it.hasNext(); )
		{
		 	TVEpisode episode = (TVEpisode)it.next();
		 	if ( pString.equalsIgnoreCase(episode.getString("airedSeason"), season ) )
		 	{
		 		if ( pString.equals(episode.getString("episodeName"), episode_title) )
		 		{
		 			if (pStaticTraceImpl.isDebugEnabled())
					{
						pStaticTraceImpl.debug("TTVDBApi2", "search episode by title: best match: ", episode.getTextMatch2().toString(), ": ", episode_title);
					}
					return episode;
		 		}
		 		else if ( (quality=episode.getTextMatch2().matches(series_title)).compareTo(best_qmatch) > 0 )
				{
					best_qmatch = quality;
					best_match = episode;
				}
		 	}
		}	

		// Gets best match (if any)
		if (best_match != null)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("TTVDBApi2", "search episode by title: best match: ", best_match.getTextMatch2().toString(), ": ", episode_title);
			}
			return best_match;
		}
		
		// Get exact match for episode title + season
		for ( Iterator it = episodes.values().iterator(); it.hasNext(); )
		{
			TVEpisode episode_ = (TVEpisode)it.next();
			if ( pString.equalsIgnoreCase(episode_.getString("airedSeason"      ), season ) )
			{
				if ( pString.equalsIgnoreCase(episode_.getString("episodeName"      ), episode_title) )
				{
						return episode_;
				}
			}
		}	
		return null;
	}	
	
	/**
	 * Looks up by episode ID only; returns null when the ID is absent, including when a failed
	 * load stopped before its page.
	 */
	public final TVEpisode getEpisode(String id) 
	{
		loadEpisodes();
		return (TVEpisode)episodes.get(id);
	}
}
