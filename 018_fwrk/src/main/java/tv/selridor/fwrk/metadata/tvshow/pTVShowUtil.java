/*
 * Looks up TV show and episode metadata for a media object and caches each outcome on that object
 * through pHasValues keys derived from the constructor ID. A cached metadata value is returned
 * directly, and pObject.NULL marks an earlier lookup that found nothing. A cached
 * pAPIClient.pException is rethrown, so a failed or empty lookup is not repeated. On an episode
 * cache miss, getTVShowEpisode first resolves the show through getTVShow, and episode results are
 * kept per language. Subclasses supply the API client and the value names that hold API IDs, and
 * the clear methods overwrite the cached keys with empty strings.
 */
package tv.selridor.fwrk.metadata.tvshow;

import java.util.HashMap;
import java.util.StringTokenizer;

import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.media.data.util.pSearchLanguagesUtil;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;

/**
 * Utility for the library module to find TV show media data in the API on media discover data.
 * @see tv.selridor.fwrk.media.data.pSearchLanguages
**/
public abstract class pTVShowUtil
extends pDefaultHasID
{
  /** The value name for the search languages. */
  private static final String VNAME_SLANGS = "pSearchLanguages";
  /**
   * Value keys built from the ID in the constructor. Episode results use the prefix plus a
   * language: for example, ID "x" and language "de" give "x.pTVShow.pEpisode.de".
   */
  private final String VNAME_TVSHOW;
  private final String VNAME_TVSHOW_EPISODE_LANGS;
  private final String VNAME_TVSHOW_EPISODE_PREFIX;
  /**
   * Precomputed keys for "en" and "fr". Because the prefix already ends in '.', these read like
   * "x.pTVShow.pEpisode..en". Reads, stores and clears all consult this map first, so the keys
   * stay consistent.
   */
  private final HashMap<String,String> VNAME_TVSHOW_EPISODE_PREFIX_LANG = new HashMap<String,String>();

  /**
   * Constructor from the ID.
   * @param p_id the ID of the util/api container.
  **/
  public pTVShowUtil(String p_id)
  {
    // p_id must be non-null, since concat is called on it.
    super(p_id);
    VNAME_TVSHOW   = p_id.concat(".pTVShow");
    VNAME_TVSHOW_EPISODE_LANGS = p_id.concat(".pTVShow.pEpisode.langs");
    VNAME_TVSHOW_EPISODE_PREFIX= p_id.concat(".pTVShow.pEpisode.");
    VNAME_TVSHOW_EPISODE_PREFIX_LANG.put("en",VNAME_TVSHOW_EPISODE_PREFIX.concat(".en"));
    VNAME_TVSHOW_EPISODE_PREFIX_LANG.put("fr",VNAME_TVSHOW_EPISODE_PREFIX.concat(".fr"));
  }

  /**
   * Value names that the string providers resolve to find the show, season and episode API IDs on
   * the object.
   */
  public abstract String getTVShowIDKey();
  public abstract String getTVShowSeasonIDKey();
  public abstract String getTVShowEpisodeIDKey();

  public abstract pTVShowAPI_Client getAPI();

  /**
   * Gets the TV show data from an object identifying it by value.
   * @param p_object the object containing data for the TV show (ID, names ..etc).
   * @return the TV show data or null if not found.
   * @throws Exception on error.
  **/
  public pTVShowMetadata getTVShow(pHasValues p_object) throws Exception
  {
    try
    {
      Object i_value = p_object.getValue(VNAME_TVSHOW);
      if(i_value instanceof pTVShowMetadata)
        return (pTVShowMetadata)i_value;
      else
      if(i_value == pObject.NULL)
        return null;
      else
      if(i_value instanceof pAPIClient.pException)
        throw (pAPIClient.pException)i_value;
    
      pTVShowAPI_Client i_api = getAPI();
      pTVShowMetadata i_tvshow = null; 
      // An API ID on the object takes precedence over names. The show is then fetched in "en"
      // only, and the result, even null, is cached.
      String i_ttvdb_id = pStringProviders.getDefaultInstance(getTVShowIDKey(),false).toString(p_object);
      if(pString.isValid(i_ttvdb_id))
      {
        i_tvshow = i_api.getTVShowByID(i_ttvdb_id,"en");
        storeTVShow(p_object,i_tvshow);
        return i_tvshow;
      }
      String i_show = pStringProviders.getDefaultInstance("metadata.show",false).toString(p_object);
      String i_year = pStringProviders.getDefaultInstance("metadata.year",false).toString(p_object);
      // Candidate names in priority order: "Show (Year)" when a year exists, such as "Doctor Who
      // (2005)", then the show, alternate, original and sort names. Null entries are passed on for
      // the API client to handle.
      i_tvshow = this.getTVShow(i_api,p_object,new String[]{
        (pString.isValid(i_year))? pStringUtil.concat(i_show," (",i_year,")") : null,
        i_show,
        pStringProviders.getDefaultInstance("metadata.show.alt",false).toString(p_object),
	        pStringProviders.getDefaultInstance("metadata.show.org",false).toString(p_object),
	        pStringProviders.getDefaultInstance("metadata.show.sort",false).toString(p_object),
      });
      // Fallback when no candidate matched: the alternate name split at '|', so "A|B" is tried as
      // "A" and then "B".
      if(i_tvshow == null)
        i_tvshow = this.getTVShow(i_api,p_object,pStringTrimTokenizer.split(pStringProviders.getDefaultInstance("metadata.show.alt",false).toString(p_object),'|'));
      storeTVShow(p_object,i_tvshow);
      return i_tvshow;
    }
    catch(pAPIClient.pException ex)
    {
      // An API exception, including one just rethrown from the cache, propagates without being
      // stored again.
      throw ex;
    }
    catch(Exception ex)
    {
      // Other failures are wrapped and cached, so later calls throw the cached exception instead
      // of querying the API again.
      storeTVShow(p_object,new pAPIClient.pException(ex));
      throw ex;
    }
  }
  /**
   * Null or empty title lists return null without an API call; the search languages come from the
   * object's cached set.
   */
  private pTVShowMetadata getTVShow(pTVShowAPI_Client p_api,pHasValues p_object,pListUtil.pListIterator<String> p_titles) throws Exception
  {
    if(p_titles == null)
      return null;
    if(p_titles.size() < 1)
      return null;
    return p_api.getTVShowByName(p_titles,this.getSearchLanguages(p_object));
  }
  private pTVShowMetadata getTVShow(pTVShowAPI_Client p_api,pHasValues p_object, String[] p_titles) throws Exception
  {
    if(p_titles == null)
      return null;
    if(p_titles.length < 1)
      return null;
    return p_api.getTVShowByName(p_titles,this.getSearchLanguages(p_object));
  }

  /**
   * Computes the languages once per object and caches them under VNAME_SLANGS. Any value that is
   * not a pSearchLanguages, such as the empty string written by the clear methods, causes
   * recomputation. A null object gets pSearchLanguages.DEFAULT and nothing is cached.
   */
  public static pSearchLanguages getSearchLanguages(pHasValues p_object)
  {
    if(p_object == null)
      return pSearchLanguages.DEFAULT;
    Object i_obj = p_object.getValue(VNAME_SLANGS);
    if(!(i_obj instanceof pSearchLanguages))
      p_object.putValue(VNAME_SLANGS,i_obj = pSearchLanguagesUtil.getSearchLanguages(p_object));
    return (pSearchLanguages)i_obj;
  }

  /**
   * Stores the TV show (metadata).
   * @param p_object the object where to store on.
   * @param i_tvshow the TV show data to store.
  **/
  private void storeTVShow(pHasValues p_object,Object i_tvshow)
  {
    // Null is stored as pObject.NULL so that getTVShow can tell "looked up, not found" from "not
    // looked up"; exceptions are stored as they are.
    p_object.putValue(VNAME_TVSHOW,(i_tvshow == null)? pObject.NULL : i_tvshow);
    // Store for the episodes as well if the 'object' is a season.
    if(p_object instanceof pTVShows_Season)
    {
      // Only direct children of type pTVShows_Episode receive the value.
      for(Object i_child : ((pTVShows_Season)p_object).getObjectList())
      {
        if(i_child instanceof pTVShows_Episode)
        {
          ((pTVShows_Episode)(i_child)).putValue(VNAME_TVSHOW,(i_tvshow == null)? pObject.NULL : i_tvshow);
        }
      }
    }
  }

  /**
   * Gets the TV show episode data from an object identifying it by value.
   * @param p_object the object containing data for the TV show episode (ID, names ..etc).
   * @param p_lang the language to use.
   * @return the TV show episode data or null if not found.
   * @throws Exception on error.
  **/
  public pTVShowEpisodeMetadata getTVShowEpisode(pHasValues p_object, String p_lang) throws Exception
  {
    try
    {
      // A null language reads the mapped "en" key; other unmapped languages use the prefix plus
      // the code.
      String id = VNAME_TVSHOW_EPISODE_PREFIX_LANG.get((p_lang == null) ? "en" : p_lang);
      Object i_value = p_object.getValue((id != null) ? id : VNAME_TVSHOW_EPISODE_PREFIX.concat(p_lang));
      if(i_value instanceof pTVShowEpisodeMetadata)
        return (pTVShowEpisodeMetadata)i_value;
      else
      if(i_value == pObject.NULL)
        return null;
      else
      if(i_value instanceof pAPIClient.pException)
        throw (pAPIClient.pException)i_value;
    
      pTVShowEpisodeMetadata i_episode = null;
      pTVShowMetadata i_tvshow = null; 
      // Without a show there is no episode, so the miss is cached for this language. Exceptions
      // from getTVShow propagate without being cached under the episode key.
      if((i_tvshow = this.getTVShow(p_object)) == null)
      {
        storeEpisode(p_object,null,p_lang);
        return null;
      }
      // Strategies are tried in order, and each caches its result, null included. The order is the
      // API episode ID, then the episode ID alone in season 1, then the title in season 0, then
      // the episode number, or else the episode ID or the title.
      String i_ttvdb_episode_id = pStringProviders.getDefaultInstance(getTVShowEpisodeIDKey(),false).toString(p_object);
      String i_ttvdb_season_id  = pStringProviders.getDefaultInstance(getTVShowSeasonIDKey(),false).toString(p_object);
      if(pString.isValid(i_ttvdb_episode_id))
      {
        i_episode = i_tvshow.getEpisodeByID(i_ttvdb_episode_id,p_lang);
        storeEpisode(p_object,i_episode,p_lang);
        return i_episode;
      }
      int i_season;
      // A missing or unparsable season text is parsed with 1 passed as the fallback value.
      i_season = pTVShows_Season.getSeasonInt(pStringProviders.getDefaultInstance("metadata.season",false).toString(p_object),1);
      String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode",false).toString(p_object);
      String i_episode_id     = pStringProviders.getDefaultInstance("metadata.tv.episode.id",false).toString(p_object);
      // Season 1 with an episode ID but no episode number is looked up by that ID alone, without
      // the season.
      if(1 == i_season && !pString.isValid(i_episode_number) && pString.isValid(i_episode_id))
      {
        i_episode = i_tvshow.getEpisodeByEpisodeID(i_episode_id,p_lang);
        storeEpisode(p_object,i_episode,p_lang);
        return i_episode;
      }
      // Season 0: search by episode title first.
      String i_title = pStringProviders.getDefaultInstance("metadata.title",false).toString(p_object);
      // For season 0, a failed title search falls through to the number-based steps instead of
      // caching null.
      if(i_season == 0 && pString.isValid(i_title) && (i_episode = i_tvshow.getEpisodeByTitleAndSeasonNumber(i_title,i_season,p_lang)) != null)
      {
        storeEpisode(p_object,i_episode,p_lang);
        return i_episode;
      }

      // Without an episode number, a numeric episode ID such as "7" with a non-negative season is
      // used first. Otherwise the title is searched within the season ID, and a missing title
      // caches null.
      if(!pString.isValid(i_episode_number))
      {
        if((pString.isValid(i_episode_id)))
        {
          int i_ep_id;
          // Only the parse result is checked; the original ID string is what gets passed on.
          if((i_ep_id = pIntegerUtil.parseInteger(i_episode_id,10,-1))>= 0 && (i_season >= 0))
          {
            i_episode = i_tvshow.getEpisodeByID(i_season,i_episode_id,i_ttvdb_season_id,p_lang);
            storeEpisode(p_object,i_episode,p_lang);
            return i_episode;
          }
        }

        if(!pString.isValid(i_title))
        {
          storeEpisode(p_object,null,p_lang);
          return null;
        }
        i_episode = i_tvshow.getEpisodeByTitleAndSeasonID(i_title,i_ttvdb_season_id,p_lang);
        storeEpisode(p_object,i_episode,p_lang);
        return i_episode;
      }
      else
      if(i_episode_number.indexOf('-',0) > 0)
      {
        int i_ep_number;
        if((i_ep_number = pIntegerUtil.parseInt(i_episode_number,0,i_episode_number.indexOf('-',0),10,-1))<0 || (i_season < 0))
        {
          storeEpisode(p_object,null,p_lang);
          return null;
        }
        i_episode = i_tvshow.getEpisode(i_season,i_ep_number,i_ttvdb_season_id,p_lang);
      }
      else
      {
        int i_ep_number;
        // -1 is passed as the parse fallback. A negative result or a negative season caches null
        // for this language.
        if((i_ep_number = pIntegerUtil.parseInteger(i_episode_number,10,-1))< 0 || (i_season < 0))
        {
          storeEpisode(p_object,null,p_lang);
          return null;
        }
        i_episode = i_tvshow.getEpisode(i_season,i_ep_number,i_ttvdb_season_id,p_lang);
      }
      storeEpisode(p_object,i_episode,p_lang);
      return i_episode;
    }
    catch(pAPIClient.pException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      // Non-API failures are printed, then wrapped and cached under this language's key before
      // being rethrown.
      ex.printStackTrace();
      storeEpisode(p_object,new pAPIClient.pException(ex),p_lang);
      throw ex;
    }
  }
  private void storeEpisode(pHasValues p_object,Object i_episode,String p_lang)
  {
    // Null maps to "en", matching the key read for a null language in getTVShowEpisode.
    if(p_lang == null)
      p_lang = "en";
    // The language is added to a comma-separated list so the clear methods can find every
    // per-language key written.
    String i_langs = pString.valueOf(p_object.getValue(VNAME_TVSHOW_EPISODE_LANGS),null);
    i_langs = pString.addToList(i_langs,p_lang);
    p_object.putValue(VNAME_TVSHOW_EPISODE_LANGS,i_langs);
    String id;
    p_object.putValue((id = VNAME_TVSHOW_EPISODE_PREFIX_LANG.get(p_lang)) != null ? id : VNAME_TVSHOW_EPISODE_PREFIX.concat(p_lang),(i_episode == null)? pObject.NULL : i_episode);
  }

  public void clearTempData(pHasValues p_object)
  {
    // Entries are overwritten with "" rather than removed. The language list is read before it is
    // reset because it decides which per-language keys get cleared.
    p_object.putValue(VNAME_TVSHOW,"");
    Object i_langs = p_object.getValue(VNAME_TVSHOW_EPISODE_LANGS);
    if(i_langs instanceof String)
    {
      for(StringTokenizer i_st = new StringTokenizer(i_langs.toString(),","); i_st.hasMoreTokens(); )
      {
        String i_lang = i_st.nextToken();
        String id = VNAME_TVSHOW_EPISODE_PREFIX_LANG.get(i_lang);
        p_object.putValue((id != null) ? id : VNAME_TVSHOW_EPISODE_PREFIX.concat(i_lang),"");
      }
    }
    p_object.putValue(VNAME_TVSHOW_EPISODE_LANGS,"");
    // Resetting the cached languages makes getSearchLanguages recompute them on the next lookup.
    p_object.putValue(pTVShowUtil.VNAME_SLANGS,"");
  }

  /**
   * Performs the same steps as clearTempData on the same keys.
   */
  public void clearAllTempData(pHasValues p_object)
  {
    p_object.putValue(VNAME_TVSHOW,"");
    Object i_langs = p_object.getValue(VNAME_TVSHOW_EPISODE_LANGS);
    if(i_langs instanceof String)
    {
      for(StringTokenizer i_st = new StringTokenizer(i_langs.toString(),","); i_st.hasMoreTokens(); )
      {
        String i_lang = i_st.nextToken();
        String id = VNAME_TVSHOW_EPISODE_PREFIX_LANG.get(i_lang);
        p_object.putValue((id != null) ? id : VNAME_TVSHOW_EPISODE_PREFIX.concat(i_lang),"");
      }
    }
    p_object.putValue(VNAME_TVSHOW_EPISODE_LANGS,"");
    p_object.putValue(pTVShowUtil.VNAME_SLANGS,"");
  }
}
