package tv.selridor.fwrk.metadata.tvshow;

import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.ptools.util.pListUtil;

public interface pTVShowAPI_Client
{
  /**
   * p_lang is the language of the returned metadata; pTVShowUtil always passes "en".
   */
  pTVShowMetadata getTVShowByID(String p_id, String p_lang) throws Exception;

  /**
   * Same as the array form, trying the names in list order.
   */
  pTVShowMetadata getTVShowByName(pListUtil.pListIterator<String> p_names, pSearchLanguages p_langs) throws Exception;
  
  /**
   * Gets the TV show metadata for the first name matched against the container API (look in all its languages).
   * @param p_names the names.
   * @param p_langs the languages and additional information about the data.
   * @return the TV show metadata or null if not found.
   * @throws Exception on error.
  **/
  pTVShowMetadata getTVShowByName(String[] p_names,pSearchLanguages p_langs) throws Exception;
}
