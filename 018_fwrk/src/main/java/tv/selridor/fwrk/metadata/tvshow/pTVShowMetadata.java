package tv.selridor.fwrk.metadata.tvshow;

/**
 * Interface for implementing the access to the metadata of an video tv show.
**/
public interface pTVShowMetadata
{
  /**
   * pTVShowUtil uses this for the value under its episode ID key.
   */
  pTVShowEpisodeMetadata getEpisodeByID(String p_episode_id, String p_lang) throws Exception;

  /**
   * pTVShowUtil uses this for season 1 items that have an episode ID but no episode number.
   */
  pTVShowEpisodeMetadata getEpisodeByEpisodeID(String p_episode_id,String p_lang) throws Exception;

  /**
   * pTVShowUtil calls this only for season 0, before any number-based lookup.
   */
  pTVShowEpisodeMetadata getEpisodeByTitleAndSeasonNumber(String p_title,int p_season, String p_lang) throws Exception;

  /**
   * p_episode_id is passed as the original string; the caller only checks that it parses to a
   * non-negative integer.
   */
  pTVShowEpisodeMetadata getEpisodeByID(int p_season,String p_episode_id,String p_season_id,String p_lang) throws Exception;

  /**
   * Gets the episode metadata for a tv show, by finding the episode from its title within a season in the container API (database or models).
   * @param p_title the episode title.
   * @param p_season_id the season ID to send (request).
   * @param p_lang the language to use.
   * @return the episode metadata or null if not found.
   * @throws Exception on error.
  **/
  pTVShowEpisodeMetadata getEpisodeByTitleAndSeasonID(String p_title,String p_season_id, String p_lang) throws Exception;

  /**
   * For a range such as "3-4", p_episode is its first number.
   */
  pTVShowEpisodeMetadata getEpisode(int p_season,int p_episode,String p_season_id,String p_lang) throws Exception;

  /**
   * Gets the episode metadata for a tv show, by finding the episode number from title in the container API (database or models).
   * @param p_episode_name the episode title.
   * @param p_lang the language to use.
   * @return the episode metadata or null if not found.
   * @throws Exception on error.
  **/
  pTVShowEpisodeMetadata getEpisodeByTitle(String p_episode_name, String p_lang) throws Exception;
}
