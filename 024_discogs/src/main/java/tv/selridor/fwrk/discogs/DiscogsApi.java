/*
 * Talks to the Discogs web API and resolves local artist names to DiscogsArtist records. request
 * turns a relative path into a full URL on the configured base, downloads it with up to four
 * attempts and parses the reply as a JSON object; every lookup here goes through it. The name
 * lookups search for artists and count results whose title matches the name. When that count is
 * not one, each candidate must be confirmed by paging through its releases for a known track
 * title. Names beginning "The " are retried in "X, The" form, and two static methods rewrite the
 * API's bracket markup through one ordered table.
 */
package tv.selridor.fwrk.discogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPatternReplacer;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class DiscogsApi extends pFrameworkObject
{
  /**
   * Configured per object ID; getBaseUrl reads it, and request prefixes every relative path with
   * it and passes it to checkHTTPS.
   */
  private static pConfigProperty baseUrlProperty = new pConfigProperty("api.(${ID}).url.base", "https://api.discogs.com", true, true, true, true);
  /**
   * Sent as the User-Agent header on every download made by request.
   */
  private static pConfigProperty userAgentProperty = new pConfigProperty("api.(${ID}).user.agent", "SampleClient/0.9.16 +https://www.sample-client.example", true, true, true, true);

  // Triples: pattern, HTML replacement, plain text replacement
  private static final Object[] markupReplacements = { 
    Pattern.compile("\\r\\n"), "<p/>", "",
    Pattern.compile("\\[b\\]"), "<b>", "", Pattern.compile("\\[/b\\]"), "</b>", "", Pattern.compile("\\[i\\]"), "<i>", "", Pattern.compile("\\[/i\\]"), "</i>", "",
    Pattern.compile("\\[a={0,1}([0-9]+)\\]"), new ArtistLinkReplacer(), "",
    Pattern.compile("\\[a=([^\\]]*)\\]"), "<a class=\"link-discogs\" data-discogs_artist_name=\"$1\" href=\"http://www.discogs.com/artist/$1\">$1</a>", "$1", 
    Pattern.compile("\\[l={0,1}([0-9]+)\\]"), new LabelLinkReplacer(), "",
    Pattern.compile("\\[l=([^\\]]*)\\]"), "<a class=\"link-discogs\" data-discogs_label_name=\"$1\" href=\"http://www.discogs.com/label/$1\">$1</a>", "$1", 
    Pattern.compile("\\[m={0,1}([0-9]+)\\]"), new MasterLinkReplacer(), "",
    Pattern.compile("\\[url=((?i:https?:)[^\\]]*|[/?#][^\\]]*)\\]"), "<a class=\"link-discogs\" href=\"$1\">", "",
    Pattern.compile("\\[url=[^\\]]*\\]"), "<a class=\"link-discogs\">", "",
    Pattern.compile("\\[/url\\]"), "</a>", "" };

  public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.discogs.pDiscogsAnonymousApi";

  /**
   * Protected, so instances are created only by subclasses or by code in this package.
   */
  protected DiscogsApi()
  {
    super("*");
  }

  public final String getBaseUrl()
  {
    return (getConfigHandler().getValidString(baseUrlProperty));
  }

  public final String getUserAgent()
  {
    return (getConfigHandler().getString(userAgentProperty));
  }

  /**
   * Returns the parsed root object, or null when all four attempts fail to download or parse. The
   * only exception that escapes is pMalformedURLException for a URL that cannot be built.
   */
  protected JSONObject request(String m_sPath) throws pMalformedURLException
  {
    // Absolute URLs pass through unchanged; the "http" prefix also covers "https". This lets the
    // pagination "next" links taken from replies be handed straight back to request.
    if (!m_sPath.startsWith("http"))
      m_sPath = getBaseUrl() + m_sPath;

    pAPIClient.checkHTTPS(getBaseUrl(), m_sPath);

    String sContent = null;
    JSONObject jRoot = null;

    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("DiscogsApi", "Request: ", m_sPath);

    URL u;
    try
    {
      u = new URL(m_sPath);
    }
    catch (MalformedURLException e)
    {
      pMalformedURLException.trace("DiscogsApi", e, m_sPath);
      // The bad URL is logged before the exception is wrapped and rethrown, so the caller gets the
      // original cause.
      throw new pMalformedURLException(e, true);
    }
    pHttpClient cHttpClient = null;
    cHttpClient = new pHttpClient("default");
    cHttpClient.setUserProperties(pFilePersistentProperties.open(this.getClass()));
    cHttpClient.addRequestHeader("User-Agent", getConfigHandler().getString(userAgentProperty));
    cHttpClient.addRequestHeader("Accept", "*/*");

    // Each pass retries the same URL u with no pause between tries. It resets sContent and jRoot
    // first so that a failure does not carry over, and it stops at the first reply that parses.
    for (int iHost = 0; iHost < 4; iHost++)
    {
      sContent = null;
      jRoot = null;
      try
      {
        pHttpClient.pRequestAndReply cResponse = cHttpClient.download(u, null, null, null, pHttpClient.RELOAD.AUTO);

        String sCharset = pHTTPMessageHeaderUtil.getContentType_Charset(cResponse.getHTTPMessageHeader());
        // The body is decoded with the charset named in the reply's Content-Type header.
        sContent = pUnix.readTextFile(cResponse.getBody(), sCharset);
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("DiscogsApi", "Failed to download url: ", u.toString(), ex);
      }

      if (sContent != null)
      {
        try
        {
          // A reply whose top level is a JSON array makes this cast throw ClassCastException. The
          // Throwable catch counts that as a failed attempt.
          jRoot = (JSONObject) JSONSerializer.toJSON(sContent);
        }
        catch (Throwable tThr)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("DiscogsApi", "Failed to parse JSON: ", sContent, tThr);
        }
      }

      if (jRoot != null)
        break;
    }

    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("DiscogsApi", "Reply: ", String.valueOf(jRoot));

    return (jRoot);
  }

  /**
   * Searches type=artist and counts titles equal to the name or starting with the name plus " (",
   * such as "Foo (3)" for "Foo". It resolves only when exactly one counts, and then only through
   * an exact title match. A lone "Foo (3)" result therefore still falls through to the "The" retry
   * or null.
   */
  private DiscogsArtist findArtistByName(String sName) throws pMalformedURLException
  {
    while (true)
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("DiscogsApi", "getArtistByName('", sName, "')");

      pURLBuilder sB;
      sB = new pURLBuilder("/database/search", "q", sName, "type", "artist");

      JSONObject jRoot = request(sB.toString());
      // A failed search ends the lookup at once, without trying the "X, The" variant.
      if (jRoot == null)
        return (null);

      JSONArray jResults = null;
      if ((jResults = jRoot.getJSONArray("results")) != null)
      {
        int iNrOfMatches = 0;
        String sNameParen = sName + " (";
        for (int i = 0; i < jResults.size(); i++)
        {
          JSONObject jResult = null;
          // One unreadable result element aborts the whole lookup with null, not just that
          // element.
          if ((jResult = jResults.getJSONObject(i)) == null)
            return (null);

          String sResultName = jResult.getString("title");
          if ((sResultName != null) && (sResultName.equalsIgnoreCase(sName) || pString.startsWithIgnoreCase(sResultName, sNameParen)))
            iNrOfMatches++;
        }

        if (iNrOfMatches == 1)
        {
          for (int i = 0; i < jResults.size(); i++)
          {
            JSONObject jResult = null;
            if ((jResult = jResults.getJSONObject(i)) == null)
              return (null);

            String sArtistId = jResult.getString("id");
            String sResultName = jResult.getString("title");
            if ((sResultName != null) && sResultName.equalsIgnoreCase(sName))
              return (DiscogsArtist.getArtistById(this, sArtistId));
          }
        }
      }

      // Move leading "The " to the end of the name
      if (sName.startsWith("The "))
      {
        // For example, "The Beatles" becomes "Beatles, The", which no longer starts with "The ",
        // so the loop ends after that pass unless the rest itself begins with "The ".
        sName = sName.substring(4).trim();
        sName = sName + ", The";
      }
      else
        return (null);
    }
  }

  /**
   * Fetches the result's artist directly when iNrOfMatches is exactly one. Otherwise it returns
   * that artist only if some title from the list, or some local track's title, is found among the
   * artist's releases. The method returns null when the result has no id or nothing confirms it.
   * Each check pages through all of that artist's releases, so the cost grows with titles times
   * pages.
   */
  private DiscogsArtist matchArtist(final JSONObject jResult, final String sResultName, final int iNrOfMatches, List lstTrackAndVariousTracks, Object[] aLocalTracks) throws pMalformedURLException
  {
    DiscogsArtist cArtist = null;

    String sArtistId = null;
    if ((sArtistId = jResult.getString("id")) != null)
    {
      if (iNrOfMatches != 1)
      {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("DiscogsApi", "check releases for artist: ", sResultName);

        if (lstTrackAndVariousTracks != null)
        {
          for (Object oTitle : lstTrackAndVariousTracks)
          {
            // Every list element is cast to String, so a non-String element throws
            // ClassCastException.
            String sTitle = ((String) oTitle).trim();
            if (releaseExists(sTitle, sArtistId))
              return (DiscogsArtist.getArtistById(this, sArtistId));
          }
        }

        if (aLocalTracks != null)
        {
          for (Object oTrack : aLocalTracks)
          {
            if (releaseExistsFor(oTrack, sArtistId))
              return (DiscogsArtist.getArtistById(this, sArtistId));
          }
        }
      }
      else
      {
        cArtist = DiscogsArtist.getArtistById(this, sArtistId);
      }
    }

    return (cArtist);
  }

  /**
   * Without track data it defers to findArtistByName. Otherwise a result counts if its title
   * equals the name or its "(n)" form, ignoring case, or equals the name with a leading "the "
   * removed, or that name's "(n)" form. The first pass counts the matches, and the second pass
   * hands each match to matchArtist in result order. If nothing is confirmed, the code after the
   * loop falls back to the name variations of every result in the last search.
   */
  public final DiscogsArtist getArtistByName2(String sName, List lstTrackAndVariousTracks, Object[] aLocalTracks) throws pMalformedURLException
  {
    JSONObject jRoot;

    while (true)
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("DiscogsApi", "getArtistByName('", sName, "', [", pString.toString(lstTrackAndVariousTracks), ", ", pString.toString(aLocalTracks), "])");

      // With nothing to confirm candidates against, only the exact-name search is possible.
      if (((lstTrackAndVariousTracks == null) || (lstTrackAndVariousTracks.size() == 0)) && ((aLocalTracks == null) || (aLocalTracks.length == 0)))
        return findArtistByName(sName);

      pURLBuilder sB;
      sB = new pURLBuilder("/database/search", "q", sName, "type", "artist");

      // Name without a leading "the ", also accepted as a match
      String sSecondName = (pString.startsWithIgnoreCase(sName, "the ") ? sName.substring(4).trim() : null);

      // A failed search returns null straight away, so jRoot is always non-null once the loop
      // breaks.
      if ((jRoot = request(sB.toString())) == null)
        return (null);

      JSONArray jResults = null;
      if ((jResults = jRoot.getJSONArray("results")) != null)
      {
        int iNrOfMatches = 0;
        String sNameParen = sName + " (";
        // The second-name comparisons are made only when sSecondName passes pString.isValid, which
        // excludes the null set for names without a leading "the ".
        String sSecondNameParen = (pString.isValid(sSecondName) ? sSecondName + " (" : null);
        for (int i = 0; i < jResults.size(); i++)
        {
          JSONObject jResult = null;
          if ((jResult = jResults.getJSONObject(i)) == null)
            return (null);

          String sResultName = null;
          if ((sResultName = jResult.getString("title")) != null)
          {
            if (sResultName.equalsIgnoreCase(sName) || pString.startsWithIgnoreCase(sResultName, sNameParen))
              iNrOfMatches++;
            else if (pString.isValid(sSecondName) && sResultName.equalsIgnoreCase(sSecondName))
              iNrOfMatches++;
            else if (pString.isValid(sSecondName) && pString.startsWithIgnoreCase(sResultName, sSecondNameParen))
              iNrOfMatches++;
          }
        }

        // The count from the first pass decides, inside matchArtist, whether one match is taken
        // unchecked. For example, a search for "The Foo" that returns "Foo" and "Foo (2)" counts
        // 2, so each of them needs a confirming release.
        for (int i = 0; i < jResults.size(); i++)
        {
          JSONObject jResult = null;
          if ((jResult = jResults.getJSONObject(i)) == null)
            return (null);

          String sResultName = null;
          if ((sResultName = jResult.getString("title")) != null)
          {
            DiscogsArtist cArtist;
            if (sResultName.equalsIgnoreCase(sName) || pString.startsWithIgnoreCase(sResultName, sNameParen))
            {
              cArtist = matchArtist(jResult, sResultName, iNrOfMatches, lstTrackAndVariousTracks, aLocalTracks);
              if (cArtist != null)
                return (cArtist);
            }
            else if (pString.isValid(sSecondName) && sResultName.equalsIgnoreCase(sSecondName))
            {
              cArtist = matchArtist(jResult, sResultName, iNrOfMatches, lstTrackAndVariousTracks, aLocalTracks);
              if (cArtist != null)
                return (cArtist);
            }
            else if (pString.isValid(sSecondName) && pString.startsWithIgnoreCase(sResultName, sSecondNameParen))
            {
              cArtist = matchArtist(jResult, sResultName, iNrOfMatches, lstTrackAndVariousTracks, aLocalTracks);
              if (cArtist != null)
                return (cArtist);
            }
          }
        }
      }

      // Move leading "The " to the end of the name
      if (!pString.isValid(sSecondName))
        break;

      // For example, "The Foo" becomes "Foo, The". On the next pass sSecondName is null unless
      // "Foo" itself starts with "the ", so the loop then breaks.
      sName = sSecondName + ", The";
    }

    // This reuses the results of the last search made, for the "X, The" form if there was a retry.
    // Each result with a title and an id is fetched by id and kept only if its name variations
    // contain sName, ignoring case. It is then confirmed by track titles exactly as matchArtist
    // does.
    JSONArray jResults;
    if ((jResults = jRoot.getJSONArray("results")) != null)
    {
      for (int i = 0; i < jResults.size(); i++)
      {
        JSONObject jResult = null;
        if ((jResult = jResults.getJSONObject(i)) == null)
          return (null);

        String sArtistId = jResult.getString("id");
        String sResultName = null;
        DiscogsArtist cArtist;
        if (((sResultName = jResult.getString("title")) != null) && (sArtistId != null) && (cArtist = DiscogsArtist.getArtistById(this, sArtistId)) != null
            && pStringList.listContainsIgnoreCase(cArtist.getNameVariations(), sName))
        {
          if (lstTrackAndVariousTracks != null)
          {
            for (Object oTitle : lstTrackAndVariousTracks)
            {
              String sTitle = ((String) oTitle).trim();
              if (releaseExists(sTitle, sArtistId))
                return (DiscogsArtist.getArtistById(this, sArtistId));
            }
          }

          if (aLocalTracks != null)
          {
            for (Object oTrack : aLocalTracks)
            {
              if (releaseExistsFor(oTrack, sArtistId))
                return (DiscogsArtist.getArtistById(this, sArtistId));
            }
          }
        }
      }
    }

    return (null);
  }

  /**
   * Pages through the artist's releases 100 at a time. A release counts if its title equals sTitle
   * or sTitle with "(" removed, ignoring case, or equals sTitle once " - EP" is appended, or ends
   * with " - " plus either form, and it also has a non-null id. For example, sTitle "Help - EP"
   * matches a release titled "Help", and "Foo - Help" matches "Help" through the dash suffix.
   */
  private boolean releaseExists(String sTitle, String sArtistId) throws pMalformedURLException
  {
    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", sTitle, "')");

    String sTitleNoParen = sTitle.replaceAll("\\(", "");

    String sRequest = "/artists/" + sArtistId + "/releases?per_page=100";

    String sTitleDash = " - " + sTitle;
    String sTitleDashNoParen = " - " + sTitleNoParen;

    while (true)
    {
      JSONObject jRoot = request(sRequest);
      if (jRoot == null)
        return (false);

      JSONArray jResults;
      if ((jResults = pJSONUtil.getJSONArray(jRoot, "releases")) != null)
      {
        for (int i = 0; i < jResults.size(); i++)
        {
          JSONObject jResult = null;
          if ((jResult = jResults.getJSONObject(i)) == null)
          {
            if (pStaticTraceImpl.isErrorEnabled())
              pStaticTraceImpl.error("DiscogsApi", "Failed to read release...");

            // An unreadable release element makes the whole check false, even if later pages would
            // match.
            return (false);
          }

          String sResultTitle = null;
          String sReleaseId;
          if (((sResultTitle = pJSONUtil.getString(jResult, "title")) != null)
              && (sResultTitle.equalsIgnoreCase(sTitle) || sResultTitle.equalsIgnoreCase(sTitleNoParen) || (sResultTitle + " - EP").equalsIgnoreCase(sTitle)
                  || pString.endsWithIgnoreCase(sResultTitle, sTitleDash) || pString.endsWithIgnoreCase(sResultTitle, sTitleDashNoParen))
              && ((sReleaseId = jResult.getString("id")) != null))
          {
            if (pStaticTraceImpl.isDebugEnabled())
              pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", sTitle, "'): true");

            return (true);
          }
        }
      }

      JSONObject jPagination;
      JSONObject jUrls;
      // The next link is an absolute URL, which request uses as is. A missing "pagination", "urls"
      // or "next" ends the paging.
      if (((jPagination = pJSONUtil.getJSONObject(jRoot, "pagination")) == null) || ((jUrls = pJSONUtil.getJSONObject(jPagination, "urls")) == null) || ((sRequest = pJSONUtil.getString(jUrls, "next")) == null))
        break;
    }

    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", sTitle, "'): false");

    return (false);
  }

  private boolean releaseExistsFor(Object oTrack, String sArtistId) throws pMalformedURLException
  {
    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", oTrack.toString(), "')");

    String sTitle;
    if (oTrack instanceof pMusic_Song)
    {
      pMusic_Song cSong = (pMusic_Song) oTrack;

      // For a song, the title is read from its parent's "metadata.title" property keyed by the
      // song's id; any other object uses its toString.
      sTitle = cSong.getParent().getProperty(cSong.getID(), "metadata.title");
    }
    else
      sTitle = oTrack.toString();

    return (releaseExists(sTitle, sArtistId));
  }

  /**
   * lstTrackAndVariousTracks must be non-null and of even length: each even index holds a track
   * title and the next one the title to expect under "Various". For each pair it searches "Name -
   * Track", follows next links, and opens the master behind any result titled "Name - Track" or
   * "Various - X". It returns the first artist confirmed by the master's track or first artist.
   * After all pairs it retries "The X" as "X, The", and otherwise returns null.
   */
  public final DiscogsArtist getArtistByVariousTracks2(String sName, List lstTrackAndVariousTracks) throws pMalformedURLException
  {
    DiscogsArtist cArtist = null;

    while (true)
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("DiscogsApi", "getArtistByVariousTracks('", sName, "', [", pString.toString(lstTrackAndVariousTracks), "])");

      // Entries come in pairs
      for (int i = 0; i < lstTrackAndVariousTracks.size(); i = i + 2)
      {
        // For example, the pair ("Help", "Hits") with name "Beatles" gives sTitle "Beatles - Help"
        // and sVariousTitle "Various - Hits".
        String sVariousTitle = "Various - " + ((String) lstTrackAndVariousTracks.get(i + 1));
        String sTitle = sName + " - " + ((String) lstTrackAndVariousTracks.get(i));

        pBaseStringBuilder sB = new pBaseStringBuilder(64);
        sB.append("/database/search?q=");
        pURLEncoder.append(sB, sTitle, pUseEncoding.CHARSET_UTF_8);
        sB.append("&title");

        String sRequest = sB.toString();
        for (boolean bNext = true; bNext;)
        {
          JSONObject jRoot;
          // A failed request abandons the whole lookup, including the remaining pairs and the "X,
          // The" retry.
          if ((jRoot = request(sRequest)) == null)
            return (null);

          // Paging stops unless the check below finds a next link and sets bNext again.
          bNext = false;
          JSONArray jResults;
          if ((jResults = pJSONUtil.getJSONArray(jRoot, "results")) != null)
          {
            for (int p = 0; p < jResults.size(); p++)
            {
              JSONObject jResult;
              if ((jResult = jResults.getJSONObject(p)) == null)
              {
                if (pStaticTraceImpl.isErrorEnabled())
                  pStaticTraceImpl.error("DiscogsApi", "Failed to read search results...");

                return (null);
              }

              String sResultName;
              sResultName = pJSONUtil.getString(jResult, "title");

              if (pStaticTraceImpl.isDebugEnabled())
                pStaticTraceImpl.debug("DiscogsApi", "Release: ", sResultName);

              if (pString.equalsIgnoreCase(sResultName, sTitle) || pString.equalsIgnoreCase(sResultName, sVariousTitle))
              {
                // Found release, try to read artist
                DiscogsMaster cMaster;

                cMaster = DiscogsMaster.fetch(this, pJSONUtil.getString(jResult, "resource_url"));
                // The release behind a track listed for this artist is preferred over the master's
                // artist list below.
                if (cMaster.hasTrack((String) lstTrackAndVariousTracks.get(i), sName))
                {
                  cArtist = cMaster.findTrackRelease((String) lstTrackAndVariousTracks.get(i), sName);
                  if (cArtist != null)
                    return (cArtist);
                }

                JSONArray jArtists;
                if (((jArtists = pJSONUtil.getJSONArray(cMaster.getJson(), "artists")) != null) && (jArtists.size() > 0))
                {
                  // Only the master's first listed artist is tried. It is fetched again by id
                  // through the master's client so that its name and name variations can be
                  // compared.
                  DiscogsArtist cDArtist = new DiscogsArtist(jArtists.getJSONObject(0));
                  DiscogsArtist cAArtist = DiscogsArtist.getArtistById(cMaster.getClient(), cDArtist.getID());
                  if ((cAArtist != null) && pString.equalsIgnoreCase(sName, cAArtist.getName()))
                    return (cAArtist);

                  if ((cAArtist != null) && pString.equalsIgnoreCase(sName, cAArtist.getNameVariations()))
                    return (cAArtist);
                }
              }
            }
          }

          JSONObject jPagination;
          JSONObject jUrls;
          if (((jPagination = pJSONUtil.getJSONObject(jRoot, "pagination")) != null) && ((jUrls = pJSONUtil.getJSONObject(jPagination, "urls")) != null)
              && ((sRequest = pJSONUtil.getString(jUrls, "next")) != null))
            bNext = true;
        }
      }

      // Move leading "The " to the end of the name
      if (sName.startsWith("The "))
      {
        // For example, "The Who" becomes "Who, The", and every pair is searched again under that
        // form.
        sName = sName.substring(4).trim();
        sName = sName + ", The";
      }
      else
      {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("DiscogsApi", "getArtistByVariousTracks('", sName, "', [", pString.toString(lstTrackAndVariousTracks), "]): false");

        return (null);
      }
    }
  }

  /**
   * Runs the text through pHTMLUtil.toHTML and then applies each triple in table order: the
   * pattern, then either the replacer object or the HTML string in the second slot. The order
   * matters. Numeric forms such as "[a123]" or "[a=123]" reach their replacer before the generic
   * "[a=name]" pattern, and "[url=" links starting with http(s), "/", "?" or "#" are handled
   * before the catch-all "[url=" form. A null input is returned as null.
   */
  public static String markupToHtml(String sMarkup)
  {
    if (sMarkup != null)
    {
      sMarkup = pHTMLUtil.toHTML(sMarkup).toString();

      for (int i = 0; i < markupReplacements.length; i = i + 3)
      {
        Matcher m;

        m = ((Pattern) markupReplacements[i]).matcher(sMarkup);

        // The numeric artist, label and master forms use replacer objects. Every other entry is a
        // replaceAll string in which "$1" is the captured group, so "[a=Foo]" puts "Foo" into the
        // anchor's data attribute, its href and its text.
        if (markupReplacements[i + 1] instanceof pPatternReplacer)
          sMarkup = ((pPatternReplacer) markupReplacements[i + 1]).replace(m, sMarkup);
        else
          sMarkup = m.replaceAll(markupReplacements[i + 1].toString());
      }
    }

    return (sMarkup);
  }

  /**
   * Applies the same patterns in the same order but uses each triple's plain-text slot and skips
   * the toHTML step. For example, "[b]x[/b]" becomes "x", "[a=Foo Bar]" becomes "Foo Bar",
   * "[a123]" is removed entirely, and "\r\n" is deleted, which joins the lines.
   */
  public static String stripMarkup(String sMarkup)
  {
    if (sMarkup != null)
    {
      for (int i = 0; i < markupReplacements.length; i = i + 3)
      {
        Matcher m;

        m = ((Pattern) markupReplacements[i]).matcher(sMarkup);

        sMarkup = m.replaceAll(markupReplacements[i + 2].toString());
      }
    }

    return (sMarkup);
  }
}
