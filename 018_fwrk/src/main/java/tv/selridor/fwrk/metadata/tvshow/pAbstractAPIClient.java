/*
 * Resolves TV show metadata from candidate titles. Each title is tried against a chain of
 * languages, and the lookup itself goes to the abstract per-language getTVShowByName(String,
 * String) that subclasses implement. The list and array forms walk the titles in order and stop at
 * the first hit. The single-title form walks the languages of a pSearchLanguages. Helpers
 * normalise names for comparison and for queries, and customize strips configured words from a
 * text match.
 */
package tv.selridor.fwrk.metadata.tvshow;

import java.util.List;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pListUtil;

public abstract class pAbstractAPIClient
extends pAPIClient
implements pTVShowAPI_Client
{
  /**
   * Per-client configuration property whose key contains ${ID}; customize reads its values as
   * lists of words to remove from episode title matches.
   */
  public static final pConfigProperty PROP_API_SEARCH_EPISODE_TITLE_REMOVE_WORDS = new pConfigProperty("api.(${ID}).search.episode.title.remove.words", "episode", true, true, true, true);

  public pAbstractAPIClient(String p_id)
  {
    super(p_id);
  }

  @Override
  public pTVShowMetadata getTVShowByName(pListUtil.pListIterator<String> p_titles, pSearchLanguages p_langs) throws Exception
  {
    // Titles are tried in list order and invalid entries are skipped. The first non-null result
    // wins, so an earlier alias beats a later one even when both would match.
    if(p_titles == null)
     return null;
    pTVShowMetadata i_tvshow = null;
    String i_title;
    int i_len = p_titles.size();
    for(int i = 0; i < i_len; i ++)
    {
      if(pString.isValid(i_title = p_titles.get(i)) && (i_tvshow = getTVShowByName(i_title,p_langs)) != null)
        return i_tvshow;
    }
    return null;
  }

  @Override
  public pTVShowMetadata getTVShowByName(String[] p_titles, pSearchLanguages p_langs) throws Exception
  {
    // A null or empty array yields null without any API call; otherwise the titles follow the same
    // first-hit order as the list form.
    if(p_titles == null || p_titles.length < 1)
      return null;
    pTVShowMetadata i_tvshow = null;
    for(String i_title : p_titles)
    {
      if(pString.isValid(i_title) && (i_tvshow = getTVShowByName(i_title, p_langs)) != null)
        return i_tvshow;
    }
    return null;
  }

  /**
   * Search order for one title: each preferred language, then one search with a null language,
   * then each subtitle language, then each remaining language that is not also a subtitle
   * language. It returns on the first non-null result, and p_langs must be non-null because its
   * counts are read directly.
   */
  public pTVShowMetadata getTVShowByName(String p_name, pSearchLanguages p_langs) throws Exception
  {
    pTVShowMetadata i_tvshow = null;
    String i_lang;
    int i_len;
    i_len = p_langs.countPreferredLanguages();
    for(int i=0;i<i_len;i++)
    {
      if(pString.isValid(i_lang = p_langs.getPreferredLanguage(i)) && (i_tvshow = getTVShowByName(p_name,i_lang)) != null)
        return i_tvshow;
    }
    if((i_tvshow = getTVShowByName(p_name,(String)null)) != null)
      return i_tvshow;
    i_len = p_langs.countSubtitleLanguages();
    for(int i=0;i<i_len;i++)
    {
      if(pString.isValid(i_lang = p_langs.getSubtitleLanguage(i)))
      {
        pStaticTraceImpl.info("Object","Search by sub-title lang: ",i_lang);
        if((i_tvshow = getTVShowByName(p_name,i_lang)) != null)
          return i_tvshow;
      }
    }
    i_len = p_langs.countLanguages();
    for(int i=0;i<i_len;i++)
    {
      if(pString.isValid(i_lang = p_langs.getLanguage(i)))
      {
        // Subtitle languages were already tried in the previous loop, so they are not queried a
        // second time.
        if(p_langs.hasSubtitleLanguage(i_lang))
          continue;
        pStaticTraceImpl.info("Object","Search by lang: ",i_lang);
        if((i_tvshow = getTVShowByName(p_name,i_lang)) != null)
          return i_tvshow;
      }
    }
    return null;
  }

  /**
   * Subclasses perform a single lookup; a null p_lang is passed for the language-neutral search.
   */
  public abstract pTVShowMetadata getTVShowByName(String p_name, String p_lang) throws Exception;

  /**
   * Alternating pattern and replacement pairs, applied in order; the final " +" pass collapses the
   * spaces left by the earlier replacements.
   */
  private static final Object[] PATTERNS_NAME =
  {
    Pattern.compile(" and "),
    " & ",
    Pattern.compile(":"),
    " ",
    Pattern.compile("-"),
    " ",
    Pattern.compile(" +"),
    " ",
  };
  /**
   * Example: "Law and Order: SVU" becomes "Law & Order  SVU" after the first two pairs, then "Law
   * & Order SVU" once the runs of spaces collapse. The array must keep an even length because i+1
   * is read.
   */
  protected String nameReplace(String p_name)
  {
    int i_len = PATTERNS_NAME.length;
    for(int i=0;i<i_len;i+=2)
      p_name = ((Pattern)PATTERNS_NAME[i]).matcher(p_name).replaceAll(PATTERNS_NAME[i+1].toString());
    return p_name;
  }
  /**
   * Only p_name is normalised; p_model is compared as given, ignoring case.
   */
  protected boolean nameEquals(String p_name, String p_model)
  {
    p_name = nameReplace(p_name);
    return p_name.equalsIgnoreCase(p_model);
  }

  private static final char[] TITLE_CHARS_TRANSLATE = ":-'!_&".toCharArray();
  /**
   * Example: "Grey's Anatomy: Extra" becomes "Grey s Anatomy  Extra"; the doubled spaces are not
   * collapsed here.
   */
  protected String toQueryName(String p_name)
  {
    // Replace punctuation characters by spaces so the API search gets the best matching results.
    p_name = pString.replaceChars(p_name, TITLE_CHARS_TRANSLATE, ' ');
    return p_name;
  }

  /**
   * Each configured value is split into words, and tokens that are blank after trimming are
   * skipped. Every remaining word is removed from the match in place, and the same object is
   * returned, or null for null input.
   */
  public pString.pTextMatch customize(pString.pTextMatch p_match)
  {
    if(p_match == null)
      return null;
    List<String> i_remove_list = this.getConfigHandler().getStrings(PROP_API_SEARCH_EPISODE_TITLE_REMOVE_WORDS,null);
    int i_ilen = i_remove_list.size();
    String i_removes;
    for(int i = 0; i < i_ilen; i ++)
    {
      if(!pString.isValid(i_removes = i_remove_list.get(i)))
        continue;
      java.util.StringTokenizer i_st;
      for(i_st = pStringList.tokenizer(i_removes,null); i_st.hasMoreTokens(); )
      {
        String i_token;
        if(!pString.isValid(i_token = pStringUtil.trim(i_st.nextToken())))
          continue;
        p_match.removeWord(i_token);
      }
    }
    return p_match;
  }
}
