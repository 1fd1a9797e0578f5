/*
 * Scrapes Amazon Prime Video detail pages into library entries. The static block registers one
 * instance with the provider registry and for the configured hosts, and every instance shares one
 * static client whose configuration supplies the URLs. The getters call loadBody, then search the
 * HTML for markers giving title, year, duration, availability and a TV-season flag. findMovies and
 * findMore crawl detail links from a configured browse page and from known pages into a caller's
 * cache map. addMovie searches Google for one named movie, and addToLibrary gathers description,
 * rating, track languages, director and length before handing over to the base class.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pUseEncoding;

/** Amazon Prime video media information.
 *
 **/
public class pAmazonPrimeMedia extends pProviderClient
{

  /** The Constant PROP_API_URL_HOSTS. */
  public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts",
      "|www.amazon.com|www.amazon.co.uk", true, true, true, false);

  /** The Constant PROP_API_URL_BASE. */
  public static final pConfigProperty PROP_API_URL_BASE = new pConfigProperty("api.(${ID}).url.base",
      "https://www.amazon.co.uk", true, true, true, true);

  /** The Constant PROP_API_URL_SEARCH. */
  public static final pConfigProperty PROP_API_URL_SEARCH = new pConfigProperty("api.(${ID}).url.search",
      "https://www.amazon.co.uk/Prime-Video/b/ref=nav_shopall_aiv_piv?ie=UTF8&node=3280626031", true, true, true, true);

  /** The Constant PROP_API_URL_SEARCH_PREFIXES. */
  public static final pConfigProperty PROP_API_URL_SEARCH_PREFIXES = new pConfigProperty(
      "api.(${ID}).url.find",
      "https://www.amazon.co.uk/gp/video/detail/|https://www.primevideo.com/detail/", true,
      true, true, true);

  /** Shared data client instance. */
  protected static pBaseClient m_data_default_client = new pBaseClient();

  /**
   * Static initializers run in textual order, so TITLE_TRAILS, URL_SEARCH, LINK_PREFIX, LINK_FULL
   * and i_pgs, declared below, are still null while this block runs. Code reached from the
   * constructor or the register calls must not depend on them.
   */
  static
  {
    m_data_default_client.setUserProperties(pAmazonPrimeMedia.class);

    // The registered instance has no URL; per-page instances are made later through create.
    final pAmazonPrimeMedia i_root = new pAmazonPrimeMedia(null);
    pProviderClient.register(i_root);
    pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
  }

  /** The Constant TITLE_TRAILS. */
  public static final String[] TITLE_TRAILS = new String[]
  { " (Theatrical Version)", " (With Bonus Content)", " (With Bonus Content)", " (4K UHD)" };

  /** The Constant URL_SEARCH. */
  private static final String URL_SEARCH = "https://www.amazon.co.uk/gp/video/detail/|https://www.primevideo.com/detail/";

  /**
   * Relative detail link as it appears in page markup. After skipping the href=" part, the
   * remaining path starting at "/gp/video/detail/" is joined to getBaseURL.
   */
  private static final String LINK_PREFIX = "href=\"/gp/video/detail/";

  /**
   * Absolute detail link; its URL is used as found. LINK_PREFIX is not a substring of this, so
   * findMore's two passes never match the same link.
   */
  private static final String LINK_FULL = "href=\"https://www.amazon.co.uk/gp/video/detail/";

  /** The i_thumbnail_url. */
  private String i_thumbnail_url;

  /** The Constant i_pgs. */
  private static final String[] i_pgs = new String[]
  { "pg", "u", "12", "13", "15", "18" };

  /**
   * Instantiates a new amazon prime video media.
   * 
   * @param p_url
   *          the p url
   */
  public pAmazonPrimeMedia(final String p_url)
  {
    super(p_url);
  }

  /**
   * Instantiates a new amazon prime video media.
   * 
   * @param p_url
   *          the p url
   * @param p_body
   *          the HTML body
   */
  public pAmazonPrimeMedia(final String p_url, final String p_body)
  {
    super(p_url, p_body);
  }

  /**
   * Gives the site root that relative detail paths are appended to, in findMovies and findMore.
   */
  public static String getBaseURL()
  {
    return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
  }

  /**
   * All instances return the same static client, so configuration and requests go through one
   * object.
   */
  @Override
  public pBaseClient getAPIClient()
  {
    return m_data_default_client;
  }

  /**
   * Tries the element marked data-automation-id="title" first, then falls back to a "title" field
   * in JSON held in text/template elements. Returns null if neither gives a valid value.
   */
  @Override
  public String getTitle() throws MalformedURLException, Exception
  {
    loadBody();

    CharSequence value;
    if (pString.isValid((value = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "data-automation-id", "title"))))
    {
      String i_title = value.toString().trim();
      // Each suffix is tested once, in array order, against the current text. "Alien (4K UHD)"
      // becomes "Alien", but "X (With Bonus Content) (4K UHD)" only loses " (4K UHD)", because the
      // bonus suffix was checked before it was exposed.
      for (final String i_trail : TITLE_TRAILS)
      {
        if (i_title.endsWith(i_trail))
        {
          i_title = i_title.substring(0, i_title.length() - i_trail.length());
        }
      }
      return parseTitle(i_title);
    }

    // Fallback: the first template whose JSON has a valid "title" wins.
    for (final String i_v : pHTMLUtil.getElementValuesByAttribute(getBody(), 0, "type", "text/template", "<"))
    {
      if (pString.isValid(i_v))
      {
        if (pString.isValid((value = pJSONLD.getValueFromJSON(i_v, "title"))))
        {
          return parseTitle(value.toString());
        }
      }
    }
    return null;
  }

  /**
   * Reads the release-year badge and passes the value with its trimmed start and end bounds to
   * parseYear. Returns null when the badge is missing.
   */
  @Override
  public String getYear() throws MalformedURLException, Exception
  {
    loadBody();

    final CharSequence value;
    if (pString.isValid((value = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "data-automation-id", "release-year-badge"))))
    {
      return parseYear(value, pString.trimStart(value), pString.trimEnd(value));
    }
    return null;
  }

  /**
   * Scans every element with class "av-badge-text" until one parses to a duration other than
   * "00:00", which parseDuration gives for text that is not a length. If none does, falls back to
   * a positive "duration" integer in template JSON.
   */
  @Override
  public String getDuration() throws MalformedURLException, Exception
  {
    loadBody();

    CharSequence value;
    for (int i_pos = 1; i_pos > 0;)
    {
      if (pString.isValid((value = pHTMLUtil.getElementValueByAttribute(getBody(), i_pos, "class", "av-badge-text"))))
      {
        final String i_d = parseDuration(value.toString());
        if (!pString.equals(i_d, "00:00"))
        {
          return i_d;
        }
      }
      // Moves i_pos just past the next badge start, so the next lookup finds the following badge.
      // When no badge is left, indexOf gives -1 and the loop ends.
      if ((i_pos = getBody().indexOf("class=\"av-badge-text\"", i_pos)) > 0)
      {
        i_pos++;
      }
    }
    for (final String i_v : pHTMLUtil.getElementValuesByAttribute(getBody(), 0, "type", "text/template", "<"))
    {
      if (pString.isValid(i_v))
      {
        final int i_d = pJSONLD.getIntValueFromJSON(i_v, "duration");
        if (i_d > 0)
        {
          // The JSON integer is turned into clock text by pDuration.toClockString, so both
          // branches return the same string format.
          return pDuration.toClockString(i_d).toString();
        }
      }
    }
    return null;
  }

  @Override
  public boolean isTVShow() throws MalformedURLException, Exception
  {
    loadBody();

    // A page counts as a TV season only when this attribute text appears in the body.
    if (getBody().indexOf("data-sub-page-type=\"TVSeason\"") > 0)
    {
      return true;
    }
    return false;
  }

  @Override
  public String getProvider()
  {
    return "amazon";
  }

  @Override
  public pProviderClient create(final String p_url)
  {
    return new pAmazonPrimeMedia(p_url);
  }

  /**
   * The "unavailable" notice is checked first, so it overrides any price text. Otherwise the page
   * counts only if it shows a ".00 with Prime<" price, and a page with neither text is
   * unavailable.
   */
  @Override
  public boolean isAvailable() throws MalformedURLException, Exception
  {
    loadBody();
    final String i_body = getBody();
    if (i_body.indexOf("This title is currently unavailable") > 0)
    {
      return false;
    }
    if (i_body.indexOf(".00 with Prime<") > 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Gets the id.
   * 
   * @return the id
   * 
   * @throws MalformedURLException
   *           the malformed url exception
   * @throws Exception
   *           the exception
   */
  private String getID() throws MalformedURLException, Exception
  {
    // Builds the "Title (Year)" cache key, e.g. "Alien (1979)". Both getters load the page. A
    // missing part is written as "null" by string concatenation, so pages without title or year
    // share a key such as "null (null)".
    return getTitle() + " (" + getYear() + ")";
  }

  /**
   * Finds movies.
   * 
   * @param p_library
   *          the library
   * @param p_cache
   *          the cache of known clients
   */
  public static void findMovies(final pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
  {
    if (p_cache != null)
    {
      for (final pProviderClient i_cached : p_cache.values().toArray(pProviderClient.OBJECT_EMPTY_ARRAY))
      {
        if (i_cached instanceof pAmazonPrimeMedia)
        {
          // Re-keys cached entries from their URL to getID(), which is the key findMore checks.
          // The array copy allows changing the map while looping. An entry whose ID cannot be
          // read keeps its URL key.
          try
          {
            final String i_id = ((pAmazonPrimeMedia) i_cached).getID();
            p_cache.remove(i_cached.getURL());
            p_cache.put(i_id, i_cached);
          }
          catch (final Exception e)
          {
            e.printStackTrace();
          }
        }
      }

      // Second pass over a fresh snapshot: entries that findMore adds during this pass are not
      // crawled themselves in this call. A failure is logged for that entry only, and the loop
      // goes on.
      for (final pProviderClient i_cached : p_cache.values().toArray(pProviderClient.OBJECT_EMPTY_ARRAY))
      {
        if (i_cached instanceof pAmazonPrimeMedia)
        {
          try
          {
            ((pAmazonPrimeMedia) i_cached).findMore(p_library, p_cache);
          }
          catch (final Exception ex)
          {
            if (pStaticTraceImpl.isErrorEnabled())
            {
              pStaticTraceImpl.error("MediaLibrary", "Failed to find more from URL: ", pString.valueOf(i_cached.getURL(), "null"), ex);
            }
          }
        }
      }
    }

    // Discovery from the configured browse page. This runs whether or not a cache was given.
    String i_url = null;
    try
    {
      i_url = m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH);

      final String i_body = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke(i_url));

      // Starting with i_pos 0, each search begins one character after the previous match, and the
      // loop ends when indexOf returns -1.
      for (int i_pos = 0; (i_pos = i_body.indexOf(LINK_PREFIX, i_pos + 1)) > 0;)
      {
        final int i_end;
        if ((i_end = i_body.indexOf('\"', i_pos + LINK_PREFIX.length())) > 0)
        {
          // Joins the base URL with the body text from just after href=" up to the closing quote,
          // e.g. base + "/gp/video/detail/...".
          final String i_murl = pSubString.concat(getBaseURL(), i_body, i_pos + "href=\"".length(), i_end);

          // A map created here is local to this call, because the parameter is reassigned. A
          // caller that passed null never sees it.
          if (p_cache == null)
          {
            p_cache = new HashMap<String, pProviderClient>();
          }
          // Entries found here are keyed by URL, unlike findMore's ID keys. The next findMovies
          // call re-keys them in its first pass.
          if (!p_cache.containsKey(i_murl))
          {

            final pAmazonPrimeMedia i_movie = new pAmazonPrimeMedia(i_murl);
            // Only available titles are cached. An unavailable link is fetched again whenever it
            // is met.
            if (i_movie.isAvailable())
            {
              p_cache.put(i_murl, i_movie);

              i_movie.addDiscoveredMovieToLibrary(p_library, true, false);
            }
          }
        }
      }
    }
    catch (final Throwable ex)
    {
      if (pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error("MediaLibrary", "Failed to invoke URL: ", pString.valueOf(i_url, "null"), ex);
      }
    }
  }

  /**
   * Finds more movies from a given one.
   * 
   * @param p_library
   *          the library
   * @param p_cache
   *          the cache of known clients
   * @throws Exception
   * @throws MalformedURLException
   */
  public void findMore(final pMediaLibrary p_library, Map<String, pProviderClient> p_cache) throws MalformedURLException, Exception
  {
    // Two passes over this page's body: relative detail links first, then absolute ones. Every
    // new, available title is cached under its getID key and added to the library.
    loadBody();
    final String m_body = getBody();

    for (int i_next = 0, i_end; (i_next = m_body.indexOf(LINK_PREFIX, i_next + 1)) > 0;)
    {
      // Skips the href=" text, so the substring starts at the relative path.
      i_next += "href=\"".length();
      if ((i_end = m_body.indexOf('\"', i_next)) > 0)
      {
        final String i_next_url = m_body.substring(i_next, i_end);
        final String i_url = getBaseURL() + i_next_url;

        if (p_cache == null)
        {
          p_cache = new HashMap<String, pProviderClient>();
        }
        // create gives a fresh pAmazonPrimeMedia for the link, which is why the casts below hold.
        final pProviderClient i_nmovie = this.create(i_url);

        // getID fetches the linked page before the cache check, so every link costs a page load
        // even when already known. An exception here leaves findMore, ending both passes;
        // findMovies logs it.
        final String i_id = ((pAmazonPrimeMedia) i_nmovie).getID();
        if (p_cache.containsKey(i_id))
        {
          continue;
        }
        // Unavailable titles are neither cached nor added.
        if (!i_nmovie.isAvailable())
        {
          continue;
        }
        p_cache.put(i_id, i_nmovie);
        i_nmovie.addDiscoveredMovieToLibrary(p_library, true, false);
      }
    }

    CharSequence i_img;
    // Second pass: absolute links, with the URL taken unchanged from the markup.
    for (int i_next = 0, i_end; (i_next = m_body.indexOf(LINK_FULL, i_next + 1)) > 0;)
    {
      i_next += "href=\"".length();
      if ((i_end = m_body.indexOf('\"', i_next)) > 0)
      {
        final String i_url = m_body.substring(i_next, i_end);
        if (p_cache == null)
        {
          p_cache = new HashMap<String, pProviderClient>();
        }
        final pProviderClient i_nmovie = this.create(i_url);

        final String i_id = ((pAmazonPrimeMedia) i_nmovie).getID();
        if (p_cache.containsKey(i_id))
        {
          continue;
        }
        if (!i_nmovie.isAvailable())
        {
          continue;
        }

        p_cache.put(i_id, i_nmovie);

        // Remember the first image source following the link as thumbnail
        if (pString.isValid((i_img = pHTMLUtil.getElementAttributeByAttribute(m_body, i_end, "src", null, "src"))))
        {
          // The image is kept on the linked movie, whose processFile uses it when its page has
          // no packshot.
          ((pAmazonPrimeMedia) i_nmovie).i_thumbnail_url = i_img.toString();
        }

        i_nmovie.addDiscoveredMovieToLibrary(p_library, true, false);
      }
    }
  }

  /**
   * Creates the Amazon Prime video media.
   * 
   * @param p_group
   *          the movie to look up
   * @return the amazon prime video media
   */
  public static pMediaLibrary.pMediaLibrary_FutureTask addMovie(final pMovies_Movie p_group)
  {
    // Returns null without any request when the group already has an "amazon" provider.
    if (p_group.getMediaLibrary().hasProvider(p_group, "amazon"))
    {
      return null;
    }

    try
    {
      // The year comes from the group's additional name. Without a valid year nothing is searched
      // and the method returns null.
      String i_year = p_group.getAdditionalName();
      if (pString.isValid(i_year))
      {
        // Fetches a Google results page for the text "amazon <name> <year>", e.g. "amazon Alien
        // 1979", URL-encoded as UTF-8 and sent as both q and oq.
        String i_search = pAPIClient.pAPIResponse.toString(m_data_default_client
            .invoke(new StringBuilder("https://www.google.com/search?q=")
                .append(pURLEncoder.encode(new StringBuilder("amazon ").append(p_group.getName())
                    .append(pString.isValid(i_year) ? ' ' + i_year : "").toString(),
                    pUseEncoding.CHARSET_UTF_8))
                .append("&oq=")
                .append(pURLEncoder.encode(new StringBuilder("amazon ").append(p_group.getName())
                    .append(pString.isValid(i_year) ? ' ' + i_year : "").toString(),
                    pUseEncoding.CHARSET_UTF_8))
                .append("&sourceid=chrome&ie=UTF-8").toString()));

        // Builds a slug matched in Amazon URLs: each space becomes '-'.
        String i_aname = p_group.getName();
        for (int i = 0, i_length = " ".length(); i < i_length; i++)
        {
          i_aname = i_aname.replace(" ".charAt(i), '-');
        }

        // Removes apostrophes from index 1 on, so a leading one stays: "Ocean's Eleven" gives
        // "Oceans-Eleven".
        for (int i_length; (i_length = i_aname.indexOf('\'', 1)) > 0;)
        {
          i_aname = new StringBuilder(i_aname.substring(0, i_length)).append(i_aname.substring(i_length + 1)).toString();
        }

        if (i_aname.startsWith("The-"))
        {
          i_aname = i_aname.substring("The-".length());
        }

        // Candidate prefixes, '|'-separated: slug followed by '-' or '/' on the .com and .co.uk
        // sites, then the configured detail-page prefixes.
        final String i_url_prefixes = new StringBuilder("https://www.amazon.com/").append(i_aname).append("-").append("|https://www.amazon.com/")
            .append(i_aname).append("/|https://www.amazon.co.uk/").append(i_aname).append("-").append("|https://www.amazon.co.uk/").append(i_aname)
            .append("/|").append(m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH_PREFIXES)).toString();

        String i_url_prefix = null;
        final int i_data[] = new int[1];
        // i_data carries the tokenizer position between calls, so prefixes are tried in the order
        // written, and each prefix searches the whole results page.
        while ((i_url_prefix = pStringTrimTokenizer.nextToken(i_url_prefixes, '|', i_data)) != null)
        {
          for (int i_pos = 0; (i_pos = i_search.indexOf(i_url_prefix, i_pos + 1)) > 0;)
          {
            final int i_last;
            if ((i_last = i_search.indexOf('\"', i_pos)) > 0)
            {
              // A candidate URL runs from the prefix to the next double quote in the results HTML.
              final String i_url = i_search.substring(i_pos, i_last);
              try
              {
                final pAmazonPrimeMedia i_nmovie = new pAmazonPrimeMedia(i_url);
                if (pStaticTraceImpl.isInfoEnabled())
                {
                  pStaticTraceImpl.info("MediaLibrary", "Trying ", i_url, "...");
                }
                if (!i_nmovie.isAvailable())
                {
                  continue;
                }
                if (i_nmovie.isTVShow())
                {
                  if (pStaticTraceImpl.isInfoEnabled())
                  {
                    pStaticTraceImpl.info("MediaLibrary", "Trying ", i_url, "... is TV Show.");
                  }
                  continue;
                }

                // A missing or different title goes on to the next link. A missing year ends the
                // search with null.
                final String i_ntitle;
                if (!pString.isValid((i_ntitle = i_nmovie.getTitle())))
                {
                  continue;
                }
                if (!pString.equalsIgnoreCase(i_ntitle, p_group.getName()))
                {
                  continue;
                }
                CharSequence i_nyear = i_nmovie.getYear();
                if (!pString.isValid(i_nyear))
                {
                  return null;
                }
                // A year that is not a plain integer, e.g. "1979a", throws here. The catch below
                // logs it and the search moves on to the next link.
                final int i_iyear = Integer.parseInt(i_year);
                final int i_inyear = pIntegerUtil.parseIntTrim(i_nyear, 0, i_nyear.length());

                if (pStaticTraceImpl.isInfoEnabled())
                {
                  pStaticTraceImpl.info("MediaLibrary", "Trying ", i_url, "... is movie: ", i_ntitle, " (", i_nyear.toString(), ")");
                }

                // Allows one year of difference either way: a library year of 1979 accepts pages
                // showing 1978, 1979 or 1980.
                if ((i_iyear == i_inyear) || (i_iyear == (i_inyear + 1)) || (i_iyear == (i_inyear - 1)))
                {
                  // Title and year stored are the library's own values, not the page's.
                  final Map<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
                  i_metadata.put("metadata.title", p_group.getName());
                  i_metadata.put("metadata.year", p_group.getAdditionalName());
                  i_metadata.put("metadata.library.owner", p_group.getMediaLibrary().getOwnerID());

                  // The first accepted candidate ends the search with its library task.
                  return i_nmovie.addToLibrary(p_group.getMediaLibrary(), i_metadata);
                }
              }
              catch (final Throwable ex)
              {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                  pStaticTraceImpl.error("MediaLibrary", "Failed to add URL: ", pString.valueOf(i_url, "null"), ex);
                }
              }
            }
          }
        }
      }
    }
    catch (final Exception ex)
    {
      if (pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error("MediaLibrary", "Failed to find Amazon Prime movie for: ", pString.valueOf(p_group, "null"), ex);
      }
    }
    // No candidate matched, or the search failed.
    return null;
  }

  /**
   * Writes the artwork as "Folder.jpg" beside p_file. It reads getBody without calling loadBody,
   * so the page must already be loaded. Errors are printed, not rethrown.
   */
  @Override
  protected void processFile(final File p_file)
  {
    final String i_body = getBody();

    final int packshotPos = pHTMLUtil.getElementPosByAttribute(i_body, 0, "class", "av-fallback-packshot");
    final CharSequence packshot;

    // A fallback packshot element with a valid src is preferred over a thumbnail found by
    // findMore.
    if ((packshotPos > 0) && pString.isValid((packshot = pHTMLUtil.getElementAttributeByAttribute(i_body, packshotPos, "src", null, "src"))))
    {
      try
      {
        downloadThumbnail(packshot.toString(), new File(p_file.getParentFile(), "Folder.jpg"));
      }
      catch (final MalformedURLException e)
      {
        e.printStackTrace();
      }
      catch (final Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      // i_thumbnail_url is set only by findMore of a page linking here and is otherwise null.
      try
      {
        downloadThumbnail(i_thumbnail_url, new File(p_file.getParentFile(), "Folder.jpg"));
      }
      catch (final MalformedURLException e)
      {
        e.printStackTrace();
      }
      catch (final Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fills p_metadata in place when one is given, as addMovie does, or creates a new map. Then it
   * adds what the page shows before calling the base class.
   */
  @Override
  public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(final pMediaLibrary p_library, Map<CharSequence, Object> p_metadata)
      throws MalformedURLException, Exception
  {
    this.loadBody();
    if (p_metadata == null)
    {
      p_metadata = new HashMap<CharSequence, Object>();
    }
    pMediaTrackList i_tracks = null;

    CharSequence value;
    final String i_body = this.getBody();

    // The page description comes from the meta element named "description".
    if (pString.isValid((value = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "name", "description", "content"))))
    {
      p_metadata.put("metadata.description", value.toString());
    }

    // The rating is read from the badge's class attribute: it must end with a known code right
    // after a '-', e.g. a class ending in "-15" gives "15". The first code that pContentRating
    // accepts wins. Codes it rejects let the loop try the rest.
    if (pString.isValid((value = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "data-automation-id", "maturity-rating-badge", "class"))))
    {
      final String i_v = value.toString();
      for (final String i_pg : i_pgs)
      {
        if (pString.endsWith(i_v, i_pg))
        {
          if ((i_v.length() > (i_pg.length() + 1)) && (i_v.charAt(i_v.length() - i_pg.length() - 1)) == '-')
          {
            final pContentRating i_rating = pContentRating.getInstance(i_pg);
            if (i_rating != null)
            {
              p_metadata.put("metadata.tv.content.rating", i_rating.toString());
              break;
            }
          }
        }
      }
    }

    // Table layout: walks "a-span2" label cells until one reads "Audio", then parses the next td
    // after it. The walk stops at the first label without a value, or when no label is left.
    for (int i_pos = 0, i_end; (i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "a-span2")) >= 0;)
    {
      i_end = i_body.indexOf('<', i_pos);

      final CharSequence v;
      if ((v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "a-span2")) != null)
      {
        final String text = v.toString().trim();
        if (pString.equalsIgnoreCase(text, "Audio"))
        {
          i_tracks = parseAudioLang(pHTMLUtil.getElementValue(i_body, i_end, "td"), p_metadata, i_tracks);
          break;
        }
      }
      else
      {
        break;
      }

      i_pos = i_end;
    }

    // List layout: a span reading "Audio Languages" followed by a dd. The for with break runs at
    // most once. Its tracks are appended to any found by the table layout.
    for (int i_pos = 0; (i_pos = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Audio Languages")) > 0;)
    {
      i_tracks = parseAudioLang(pHTMLUtil.getElementValue(i_body, i_pos, "dd"), p_metadata, i_tracks);

      break;
    }

    // The same walk as for audio, looking for the "Captions and Subtitles" label.
    for (int i_pos = 0, i_end; (i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "a-span2")) >= 0;)
    {
      i_end = i_body.indexOf('<', i_pos);

      final CharSequence v;
      if ((v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "a-span2")) != null)
      {
        final String text = v.toString().trim();
        if (pString.equalsIgnoreCase(text, "Captions and Subtitles"))
        {
          i_tracks = parseSubTitlesLang(pHTMLUtil.getElementValue(i_body, i_end, "td"), p_metadata, i_tracks);
          break;
        }
      }
      else
      {
        break;
      }

      i_pos = i_end;
    }

    // List layout for subtitles, run at most once.
    for (int i_pos = 0; (i_pos = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Subtitles")) > 0;)
    {
      i_tracks = parseSubTitlesLang(pHTMLUtil.getElementValue(i_body, i_pos, "dd"), p_metadata, i_tracks);
      break;
    }

    if (pString.isValid((value = getASpan2(i_body, "Director"))))
    {
      p_metadata.put("metadata.directors", value.toString().trim());
    }

    // Tracks are stored only if a language was recognised, in the short text form of the list.
    if (i_tracks != null)
    {
      p_metadata.put("metadata.tracks", i_tracks.toShortString());
    }

    final String d;
    // getDuration is read once more here. A valid value is stored as a pDuration object, not as
    // text.
    if (pString.isValid((d = getDuration())))
    {
      p_metadata.put("metadata.length", pDuration.getInstance(d));
    }

    return super.addToLibrary(p_library, p_metadata);
  }

  /**
   * The method {@code parseSubTitlesLang} parses the sub-titles lang.
   * 
   * @param v
   *          the value
   * @param p_metadata
   *          the metadata
   * @param i_tracks
   *          the tracks
   * @return the media track list
   */
  protected pMediaTrackList parseSubTitlesLang(final CharSequence v, final Map<CharSequence, Object> p_metadata, pMediaTrackList i_tracks)
  {
    // Splits the value on commas. In nextSubstringData's arrays, slots 1 and 2 bound the current
    // entry. An entry whose second word is "[cc]" or "details", in any case, uses only its first
    // word as the language. Otherwise the whole entry is used, so "English [CC], Brazilian
    // Portuguese" yields canonicalize("English") and canonicalize("Brazilian Portuguese").
    if (pString.isValid(v))
    {
      final String d = v.toString();

      final StringBuilder i_slangs = new StringBuilder();
      for (int i_data2[], i_data[] = pStringTrimTokenizer.nextSubstringData(); pStringTrimTokenizer.nextSubstring(d,
          ',', i_data);)
      {
        i_data2 = pStringTrimTokenizer.nextSubstringData(i_data[1], i_data[2]);
        String i_lang;
        if (pStringTrimTokenizer.secondSubstring(d, i_data[1], i_data[2], ' ', i_data2))
        {

          if (pString.equalsIgnoreCase(d, i_data2[1], i_data2[2], "[cc]"))
          {
            pStringTrimTokenizer.resetSubstringData(i_data[1], i_data[2], i_data2);
            pStringTrimTokenizer.firstSubstring(d, i_data[1], i_data[2], ' ', i_data2);

            i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data2[1], i_data2[2]);
          }
          else if (pString.equalsIgnoreCase(d, i_data2[1], i_data2[2], "details"))
          {
            pStringTrimTokenizer.resetSubstringData(i_data[1], i_data[2], i_data2);
            pStringTrimTokenizer.firstSubstring(d, i_data[1], i_data[2], ' ', i_data2);

            i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data2[1], i_data2[2]);
          }
          else
          {
            i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
          }
        }
        else
        {
          i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
        }

        // Entries the locale utility cannot canonicalize are dropped.
        if (pString.isValid(i_lang))
        {
          i_slangs.append('|');
          i_slangs.append(i_lang);

          // A new list always starts with the video track at key "0". Later tracks use the current
          // size as key, so a fresh list gets keys "1", "2" and so on.
          if (i_tracks == null)
          {
            i_tracks = new pMediaTrackList();
            i_tracks.put("0", new pVideoMediaTrack("video"));
          }
          final pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack(new StringBuilder("subtitles - ").append(i_lang).toString());
          i_track.put("metadata.lang", i_lang);
          i_tracks.put(pString.toString(i_tracks.size()), i_track);
        }
      }

      final String i_lang;
      // Each language is written with a leading '|', so two languages A and B are stored as
      // "|A|B".
      if (pString.isValid((i_lang = i_slangs.toString())))
      {
        p_metadata.put("metadata.lang.subtitles", i_lang);
      }
    }
    return i_tracks;
  }

  /**
   * The method {@code parseAudioLang} parses the audio lang.
   * 
   * @param v
   *          the value
   * @param p_metadata
   *          the metadata
   * @param i_tracks
   *          the tracks
   * @return the media track list
   */
  protected pMediaTrackList parseAudioLang(final CharSequence v, final Map<CharSequence, Object> p_metadata, pMediaTrackList i_tracks)
      throws MalformedURLException, Exception
  {
    // Same comma and word parsing as parseSubTitlesLang, but the only marker is "[original]". Each
    // recognised language becomes an audio track and is also passed to modifyTitle.
    if (pString.isValid(v))
    {
      final String d = v.toString();

      final StringBuilder i_slangs = new StringBuilder();
      for (int i_data2[], i_data[] = pStringTrimTokenizer.nextSubstringData(); pStringTrimTokenizer.nextSubstring(d, ',', i_data);)
      {
        i_data2 = pStringTrimTokenizer.nextSubstringData(i_data[1], i_data[2]);
        String i_lang;
        if (pStringTrimTokenizer.secondSubstring(d, i_data[1], i_data[2], ' ', i_data2))
        {
          if (pString.equalsIgnoreCase(d, i_data2[1], i_data2[2], "[original]"))
          {
            pStringTrimTokenizer.resetSubstringData(i_data[1], i_data[2], i_data2);
            pStringTrimTokenizer.firstSubstring(d, i_data[1], i_data[2], ' ', i_data2);
            i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data2[1], i_data2[2]);
          }
          else
          {
            i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
          }
        }
        else
        {
          i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
        }

        if (pString.isValid(i_lang))
        {
          i_slangs.append('|');
          i_slangs.append(i_lang);

          if (i_tracks == null)
          {
            i_tracks = new pMediaTrackList();
            i_tracks.put("0", new pVideoMediaTrack("video"));
          }

          final pAudioMediaTrack i_track = new pAudioMediaTrack(new StringBuilder("audio - ").append(i_lang).toString());
          i_track.put("metadata.lang", i_lang);
          i_tracks.put(pString.toString(i_tracks.size()), i_track);

          modifyTitle(p_metadata, i_lang);
        }
      }

      final String i_lang;
      // Stored under "metadata.lang" in the same "|A|B" form as the subtitle languages.
      if (pString.isValid((i_lang = i_slangs.toString())))
      {
        p_metadata.put("metadata.lang", i_lang);
      }
    }
    return i_tracks;
  }

  /**
   * Gets the a span 2.
   * 
   * @param i_body
   *          the HTML body
   * @param p_name
   *          the label of the span
   * @return the a span 2
   */
  private CharSequence getASpan2(final String i_body, final String p_name)
  {
    // Returns the first non-empty td value following an "a-span2" label equal to p_name, ignoring
    // case. A matching label with an empty value lets the walk continue. Returns null when no
    // label gives a value.
    CharSequence value;

    for (int i_pos = 0, i_end; (i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "a-span2")) >= 0;)
    {
      i_end = i_body.indexOf('<', i_pos);

      if ((value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "a-span2")) != null)
      {
        final String text = value.toString().trim();
        if (pString.equalsIgnoreCase(text, (p_name)))
        {
          if (pString.isValid((value = pHTMLUtil.getElementValue(i_body, i_end, "td"))))
          {
            return value;
          }
        }
      }
      else
      {
        break;
      }

      i_pos = i_end;
    }
    return null;
  }
}
