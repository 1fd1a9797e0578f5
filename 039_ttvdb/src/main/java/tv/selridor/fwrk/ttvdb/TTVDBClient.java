/*
 * Talks to the series API: every request goes through fetchJSON, which logs in or refreshes the
 * bearer token under a lock, then through fetchResponse, which completes relative paths and fails
 * at once for URLs already answered with not found. getTVShowByID reads one series record, while
 * getTVShowByName tries the full name and then shortened variants, each through findTVShowByName,
 * whose passes compare the search results against looser and looser name forms. Every match is
 * wrapped as a TvdbSeries bound to this client. The token, its time and the not-found list are
 * shared state, and getInstance hands out one lazily created default client.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.metadata.tvshow.pAbstractAPIClient;
import tv.selridor.fwrk.metadata.tvshow.pTVShowMetadata;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pBlackList;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * client for thetvdb.com
 */
public final class TTVDBClient extends pAbstractAPIClient {
  /**
   * Config entry holding the API key; only authenticate reads it, through the config handler, and
   * places it in the login body.
   */
  private static final pConfigObfuscatedProperty apiKeyProperty = new pConfigObfuscatedProperty("api.(${ID}).api.key", "#YXWvqatExLg2OgX/+CMmAXwkbP3NYTZF8q8gruUYHRZFXtbQ97xCVRsbFmSoLuVmcATpTOWv2vWWbTl+xEol0Q==", true, true, true, false, false);
  /**
   * Base for API calls: fetchResponse prefixes it to any path starting with '/', and the login,
   * refresh and request URLs are each passed to checkHTTPS together with it.
   */
  private static pConfigProperty apiUrlProperty = new pConfigProperty("api.(${ID}).api.url.base", "https://api.thetvdb.com", true, true, true, true);
  /**
   * Base of the website; in this class only getWebBaseURL reads it.
   */
  private static pConfigProperty webUrlProperty = new pConfigProperty("api.(${ID}).url.base", "https://www.thetvdb.com", true, true, true, true);

  public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.ttvdb.pAPIClient_TTVDB2";

  /**
   * Current token, already prefixed with "Bearer " so it can go straight into the Authorization
   * header; null until the first fetchJSON logs in.
   */
  private String authToken;
  /**
   * Clock time in milliseconds of the last login or refresh; fetchJSON refreshes once 23 hours
   * have passed since then.
   */
  private long authTokenTime;
  /**
   * Serializes the login and refresh check in fetchJSON, so concurrent first requests do not each
   * log in.
   */
  private ReentrantLock authLock = new ReentrantLock();

  /**
   * the default instance for this API
   */
  private static TTVDBClient instance;

  /**
   * no results
   */
  private static JSONObject emptyData;

  static {
    // The object is not kept, so only what its constructor does matters here, with "episode" as
    // the default value of the title-words option.
    new pConfigProperty("api.(${ID}).search.episode.title.remove.words", "episode", true, true, true, true);

    // Answer used when a search is forbidden or not found, so the code after the fetch sees an
    // empty data array and ends by returning null instead of failing.
    emptyData = (JSONObject) JSONSerializer.toJSON("{\"data\":[]}");
  }

  /**
   * keep track of not found urls...
   */
  private static pBlackList notFoundBlacklist = new pBlackList();

   /**
    * Default client with the id "*"; getInstance creates its single instance this way.
    */
   public TTVDBClient() {
    this("*");
  }

  private TTVDBClient(String id) {
    super(id);
  }

  /**
   * Used by fetchResponse to complete relative paths and by the login and refresh calls to build
   * their URLs.
   */
  public final String getBaseURL() {
    return this.getConfigHandler().getValidString(TTVDBClient.apiUrlProperty);
  }

  public final String getWebBaseURL() {
    return this.getConfigHandler().getValidString(TTVDBClient.webUrlProperty);
  }

  public final String getTracePrefix() {
    return "TTVDBApi2";
  }

  /**
   * returns the show with the given id
   */
  @SneakyThrows
  public final pTVShowMetadata getTVShowByID(final String id, final String locale) {
    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByID('", id, "', ", locale, ")");

    // Relative path, for example id 81189 gives "/series/81189"; fetchResponse adds the base URL.
    JSONObject data = this.fetchJSON("/series/".concat(id), locale, true);
    // A response without a data object is an error; @SneakyThrows lets this checked exception
    // leave the method undeclared.
    if ((data = data.getJSONObject("data")) == null)
      throw new Exception("Cannot find data...");

    return new TvdbSeries(this, data, locale);
  }

  /**
   * searches the show by its name, then by the part after the last ':' 
   * and then by the part after the first '-'
   */
  public final pTVShowMetadata getTVShowByName(final String name, final String locale) {
    pTVShowMetadata show;

    // The full name is searched first; the shortened variants below are searched too, but the full
    // name still goes along as used_name for the alias comparisons.
    if ((show = this.findTVShowByName(name, name, locale)) != null)
      return show;

    String p = name;
    int i;
    // Keeps the text after the last colon, for example "A: B: C" becomes "B: C" and then "C"; a
    // colon at index 0 stops the loop, because indexOf must be above 0.
    while ((i = p.indexOf(':')) > 0) {
      p = p.substring(i + 1);
      p = p.trim();
    }

    // Skipped when nothing is left or no colon was cut, so the same search is not sent twice.
    if (pString.isValid(p) && (!p.equals(name))) {
      if ((show = this.findTVShowByName(name, p, locale)) != null)
        return show;
    }

    p = name;
    // Only the first dash counts, unlike the colon loop: "X - Y - Z" gives "Y - Z".
    if ((i = p.indexOf('-')) > 0) {
      p = p.substring(i + 1);
      p = p.trim();
    }

    if (pString.isValid(p) && (!p.equals(name)))
      if ((show = this.findTVShowByName(name, p, locale)) != null)
        return show;

    // Reached only when none of the up to three searches found a match.
    return null;
  }

  /**
   * searches the api with the given name and compares the proposals 
   * with it and with the name first used
   */
  @SneakyThrows
  private TvdbSeries findTVShowByName(final String used_name, final String name, final String locale) {
    int i;
    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, ")");

    JSONObject array;

    // A 403 or 404 is treated as no results through emptyData; a URL already blacklisted also
    // raises not found in fetchResponse and lands here, while other failures propagate.
    try {
      final pURLBuilder builder = new pURLBuilder("/search/series");
      builder.param("name", name);

      array = this.fetchJSON(builder.toString(), locale, true);
    }
    catch (pHttpClient.pException_Forbidden e) {
      array = emptyData;
    }
    catch (pHttpClient.pException_NotFound e) {
      array = emptyData;
    }

    JSONArray values;
    // A response lacking the data array is an error, distinct from an empty one.
    if ((values = array.getJSONArray("data")) == null)
      throw new Exception("Cannot find data...");

    final int total = values.size();
    JSONObject data;
    String proposed_name;
    // Normalized form of the name first used, compared with the alias tokens in the first pass and
    // with every name in the last pass.
    String nname = this.nameReplace(used_name);

    // Lists every proposal before matching, only when debug tracing is on.
    if (pStaticTraceImpl.isDebugEnabled()) {
      for (i = 0 ; i < total ; i++) {
        data = values.getJSONObject(i);

        proposed_name = data.getString("seriesName");

        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): api proposal: ", proposed_name);
      }
    }

    // loose match on the names as returned
    for (i = 0 ; i < total ; i++) {
      data = values.getJSONObject(i);
      proposed_name = data.getString("seriesName");

      // Loose comparison of the whole proposed name against the searched text, not against
      // used_name; the first hit in API order wins.
      if (pHumanText.pTextMatching.equals(proposed_name, 0, proposed_name.length(), name, 0, name.length())) {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: ", proposed_name);

        return new TvdbSeries(this, data, locale);
      }

      JSONArray aliases = data.getJSONArray("aliases");

      if (aliases != null) {
        final int totala = aliases.size();

        for (int j = 0; j < totala; j++) {
          proposed_name = aliases.getString(j);
          // One alias entry may hold several names separated by '|'; each token is trimmed and
          // empty tokens are skipped.
          StringTokenizer st = new StringTokenizer(proposed_name, "|");

          while (st.hasMoreTokens()) {
            if (pString.isValid(proposed_name = st.nextToken().trim())) {
              // Alias tokens are compared with nname, the normalized first name, not with the
              // searched text.
              if (this.nameEquals(proposed_name, nname)) {
                if (pStaticTraceImpl.isDebugEnabled())
                  pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: ", proposed_name);

                return new TvdbSeries(this, data, locale);
              }
            }
          }
        }
      }
    }

    // match on the query form of the names
    String qname;
    // Second pass: each series name and each alias token is turned into its query form and
    // compared, ignoring case, with the searched text, so a name given in that form still finds
    // its series.
    for (i = 0 ; i < total ; i++) {
      data = values.getJSONObject(i);
      proposed_name = data.getString("seriesName");
      qname = this.toQueryName(proposed_name);

      if (qname.equalsIgnoreCase(name)) {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: ", proposed_name);

        return new TvdbSeries(this, data, locale);
      }

      JSONArray aliases = data.getJSONArray("aliases");

      if (aliases != null) {
        final int totala = aliases.size();

        for (int j = 0; j < totala; j++) {
          proposed_name = aliases.getString(j);
          StringTokenizer st = new StringTokenizer(proposed_name, "|");

          while (st.hasMoreTokens()) {
            if (pString.isValid(proposed_name = st.nextToken().trim())) {
              qname = this.toQueryName(proposed_name);

              if (qname.equalsIgnoreCase(name)) {
                if (pStaticTraceImpl.isDebugEnabled())
                  pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: ", proposed_name);

                return new TvdbSeries(this, data, locale);
              }
            }
          }
        }
      }
    }

    // Sends the same search again; if the first one was not found, the blacklist makes this one
    // fail without a request, and it ends as emptyData.
    try {
      final pURLBuilder builder = new pURLBuilder("/search/series");
      builder.param("name", name);

      array = this.fetchJSON(builder.toString(), locale, true);
    }
    catch (pHttpClient.pException_Forbidden e) {
      array = emptyData;
    }
    catch (pHttpClient.pException_NotFound e) {
      array = emptyData;
    }

    if ((values = array.getJSONArray("data")) == null)
      throw new Exception("Cannot find data...");

    // search again and compare with the name first used
    final int total2 = values.size();

    if (pStaticTraceImpl.isDebugEnabled()) {
      for (i = 0 ; i < total2 ; i++) {
        data = values.getJSONObject(i);

        proposed_name = data.getString("seriesName");
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): api proposal: ", proposed_name);
      }
    }

    // Third pass: series names and whole alias entries, not split on '|', are compared with nname.
    for (i = 0 ; i < total2 ; i++) {
      data = values.getJSONObject(i);
      proposed_name = data.getString("seriesName");

      if (this.nameEquals(proposed_name, nname)) {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: ", proposed_name);

        return new TvdbSeries(this, data, locale);
      }

      JSONArray aliases = data.getJSONArray("aliases");

      if (aliases != null) {
        final int totala = aliases.size();

        for (int j = 0; j < totala; j++)
          if (this.nameEquals(proposed_name = aliases.getString(j), nname)) {
            if (pStaticTraceImpl.isDebugEnabled())
              pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: ", proposed_name);

            return new TvdbSeries(this, data, locale);
          }
      }
    }

    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("TTVDBApi2", "getTVShowByName('", name, "', ", locale, "): found: null");

    return null;
  }

  /**
   * Logs in by posting the API key and stores the returned token with its time; within this class
   * it is only called from fetchJSON while authLock is held.
   */
  private void authenticate() throws Exception {
    String url = this.getBaseURL().concat("/login");
    pAPIClient.checkHTTPS(this.getBaseURL(), url);

    JSONObject data = (JSONObject) super.post(url, TTVDBClient.authHeaders, pJSONUtil.CONVERTER_TO_JSON, "{\"apikey\": \"" + this.getConfigHandler().getValidString(TTVDBClient.apiKeyProperty) + "\"}");

    this.authToken = "Bearer ".concat(data.getString("token"));
    this.authTokenTime = System.currentTimeMillis();
    // Hands the token to pHttpClient for the web host, besides using it in fetchJSON's own
    // headers.
    pHttpClient.addAuthorization("www.thetvdb.com", this.authToken);
  }

  /**
   * the form the series, episodes and images objects call
   */
  final JSONObject fetchJSON(String url, String locale) throws Exception {
    return this.fetchJSON(url, locale, true);
  }

  /**
   * fetches a JSON answer, logging in or refreshing the token first when needed;
   * sends the Accept-Language and Authorization headers
   */
  @SneakyThrows
  private JSONObject fetchJSON(String url, String locale, boolean interactive) throws Exception {
    // Held only across the token check; the request itself runs after unlock, so several requests
    // can proceed in parallel.
    authLock.lock();
    try {
      if (this.authToken == null)
        this.authenticate();
      // refresh the token after 23 hours
      else if (System.currentTimeMillis() >= this.authTokenTime + 23 * 3600 * 1000)
        try {
          // The age limit 23 * 3600 * 1000 is 82,800,000 ms, which fits in an int; the refresh
          // sends the current token and stores the new one with a fresh time.
          String refreshUrl = this.getBaseURL().concat("/refresh_token");
          pAPIClient.checkHTTPS(this.getBaseURL(), refreshUrl);

          JSONObject data = (JSONObject) pAPIClient.pAPIResponse.valueOf(super.invoke(refreshUrl, new String[] { "Accept", "application/json", "Authorization", this.authToken }, pJSONUtil.CONVERTER_TO_JSON, false, true));

          this.authToken = "Bearer ".concat(data.getString("token"));
          this.authTokenTime = System.currentTimeMillis();
          pHttpClient.addAuthorization("www.thetvdb.com", this.authToken);
        }
        catch (pHttpClient.pException_Unauthorized e) {
          // A rejected refresh falls back to a full login with the API key.
          this.authenticate();
        }

      if (this.authToken == null)
        throw new Exception("Cannot authenticate to API");
    }
    finally {
      authLock.unlock();
    }

    // The requested URL is passed to checkHTTPS with the base before the token goes out in its
    // headers.
    pAPIClient.checkHTTPS(this.getBaseURL(), url);

    // Accept-Language carries the caller's locale and Authorization carries the token read after
    // the lock; the body is converted to a JSONObject.
    return (JSONObject) pAPIClient.pAPIResponse.valueOf(this.fetchResponse(url, new String[] { "Accept-Language", locale, "Authorization", this.authToken }, pJSONUtil.CONVERTER_TO_JSON, true));
  }

  /**
   * Completes paths that start with '/' and fails at once for URLs already known to be missing,
   * keyed by a value computed from the full URL and the header array. A not-found answer is
   * recorded under that key and rethrown, while other errors are not recorded, so they are retried
   * on the next call.
   */
  private pAPIClient.pAPIResponse fetchResponse(String url, String[] header, pAPIClient.pAPIClient_Converter converter, boolean interactive) throws Exception {
    if (url.charAt(0) == '/')
      url = this.getBaseURL().concat(url);

    String canonical = pURLFileCache.canonicalize(pURLUtil.create(url), header);

    if (TTVDBClient.notFoundBlacklist.isBlackListed(canonical))
      throw new pHttpClient.pException_NotFound(canonical);

    try {
      return super.invoke(url, header, converter, interactive, true);
    }
    catch (pHttpClient.pException_NotFound e) {
      TTVDBClient.notFoundBlacklist.put(canonical);
      throw e;
    }
  }

  // headers of the login request
  private static String[] authHeaders = new String[] { "Content-Type", "application/json", "Accept", "application/json" };

  /**
   * Synchronized so that concurrent first calls create only one default client.
   */
  public static synchronized TTVDBClient getInstance() {
    if (TTVDBClient.instance == null)
      TTVDBClient.instance = new TTVDBClient();

    return TTVDBClient.instance;
  }

}
