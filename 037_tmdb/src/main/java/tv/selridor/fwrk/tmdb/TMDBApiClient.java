/*
 * Looks up movies, collections, TV shows and people on the TMDB web API and picks the best match
 * among the search results. Each lookup builds a request path in a pURLBuilder and sends it
 * through requestJSON, which adds the API key and returns the reply as a JSONObject that the
 * caller wraps in a TMDB data object. Movie and TV show lookups first fetch a record without a
 * language; when a language is given they fetch a localized record and link the first one to it as
 * a fallback. Collection lookups do the same but merge the two records. Clients are cached per
 * preferred-language list, and the configuration reply is cached in memory and persisted in user
 * properties.
 */
package tv.selridor.fwrk.tmdb;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pMediaGenre;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.metadata.tvshow.pAbstractAPIClient;
import tv.selridor.fwrk.metadata.tvshow.pTVShowMetadata;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pAPIClient.pAPIResponse;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.net.pHttpClient.pException_Forbidden;
import tv.selridor.fwrk.net.pHttpClient.pException_NotFound;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pHumanText.pTextMatching;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pListUtil.pListIterator;
import tv.selridor.ptools.util.pListUtil.pReadOnlyList;

/**
 * Constructors are private, so instances come only from getInstance or getDefaultInstance, which
 * keep one client per preferred-language list.
 */
public final class TMDBApiClient
extends pAbstractAPIClient
{

  /**
   * Config key holding the API key; requestJSON appends it as the api_key parameter to every
   * request whose builder lacks one.
   */
  private static final pConfigObfuscatedProperty apiKeyProperty = new pConfigObfuscatedProperty("api.(${ID}).api.key", "#ieqwoHBKJU51ni6gh6561fepF2lcjxnKeMKalg419rVzi3oU/f1nNd0vwYmFdseGbdnEYvj3sKn6z/eydeLYnw==", true, true, true, false, true);
  /**
   * Read by getBaseURL; requestJSON passes that value to checkHTTPS together with each full
   * request URL.
   */
  private static pConfigProperty baseUrlProperty = new pConfigProperty("api.(${ID}).url.base", "https://api.themoviedb.org", true, true, true, true);
  /**
   * JSON text of the last successful /3/configuration reply, reused by getConfiguration together
   * with configLastModifiedProperty.
   */
  private static final pConfigProperty configBodyProperty = new pConfigProperty("api.(${ID}).reply.(configuration).body", null, true, true, true, true);
  /**
   * Time in milliseconds at which the configuration body was stored, limited to 0..Long.MAX_VALUE;
   * getConfiguration treats 0 as no stored reply.
   */
  private static final pConfigLongProperty configLastModifiedProperty = new pConfigLongProperty("api.(${ID}).reply.(configuration).lastModified", 0L, 0L, Long.MAX_VALUE, true, true, true, true);
  /**
   * Public property with an empty-string default, like the poster and profile size properties
   * below.
   */
  public static final pConfigProperty backdropThumbnailSizeProperty = new pConfigProperty("api.(${ID}).image.backdrop.thumbnail.size", "", true, true, true, true);

  static
  {
    // The logo thumbnail size property is only created, not kept
    new pConfigProperty("api.(${ID}).image.logo.thumbnail.size", "", true, true, true, true);
  }

  public static final pConfigProperty posterThumbnailSizeProperty = new pConfigProperty("api.(${ID}).image.poster.thumbnail.size", "", true, true, true, true);
  public static final pConfigProperty profileThumbnailSizeProperty = new pConfigProperty("api.(${ID}).image.profile.thumbnail.size", "", true, true, true, true);


  public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.tmdb.pAPIClient_TMDB";
  /**
   * Clients keyed by the preferred languages formatted by pStringList.toString with "|"; only
   * getInstance fills it, while holding the map's lock.
   */
  private static HashMap<String, TMDBApiClient> instancesByLanguage = new HashMap<>();
  /**
   * Lock shared by all instances that guards configCache in getConfiguration.
   */
  private static Object instanceLock = new Object();
  /**
   * Configuration shared by every instance; it stays null until a load succeeds, so a failed load
   * is tried again on the next call.
   */
  private static TMDBConfiguration configCache;
  /**
   * Reply with an empty results array, which searchTVShow substitutes when a search fails with
   * Forbidden or NotFound, so its matching loops find nothing.
   */
  private static JSONObject emptyResponse = (JSONObject) JSONSerializer.toJSON("{\"results\":[]}");


  private TMDBApiClient(String[] preferredLangs)
  {
    this("*", preferredLangs);
  }


  /**
   * The id goes to pAbstractAPIClient; the single-argument constructor passes "*".
   */
  private TMDBApiClient(String id, String[] preferredLangs)
  {
    super(id);
    setPreferredLangs(preferredLangs);
  }


  /**
   * requestJSON passes this value to pAPIClient.checkHTTPS together with the full request URL.
   */
  public String getBaseURL()
  {
    return getConfigHandler().getValidString(baseUrlProperty);
  }


  @Override
  public String getTracePrefix()
  {
    return "TMDBApi";
  }


  /**
   * Requests of this client go through a TMDBHttpClient bound to this instance under the name
   * "default".
   */
  @Override
  protected pHttpClient buildHttpClient()
  {
    return new TMDBHttpClient(this, "default");
  }


  /**
   * Return all the movies for the given keyword.
   */
  public List getMoviesByKeywordID(String keywordID, String preferredLang, String title, boolean adult) throws Exception
  {
    // The builder is cleared in the finally block, so it is emptied even when a request throws.
    pURLBuilder crt = getURLBuilder();

    try
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getMoviesByKeyWordID('", keywordID, "', '", null, "', '", null, "')");

      // Builds /3/keyword/{keywordID}/movies; keywordID is inserted as given.
      crt.setPath("/3/keyword/".concat(keywordID), "/movies");

      crt.param("language", preferredLang);

      // The key is added here, so requestJSON finds api_key present and does not add it a second
      // time.
      crt.param("api_key", getConfigHandler().getValidString(apiKeyProperty));

      JSONObject json;
      JSONArray results;

      // A null results array gives the shared empty list.
      if ((results = (json = requestJSON(crt)).getJSONArray("results")) != null)
      {
        if (results == null)
          return TMDBMovie.EMPTY_LIST;

        if (results.size() <= 0)
          return TMDBMovie.EMPTY_LIST;

        // Each result costs a full getMovieByID2 call with the default append list: for 10 results
        // that is 10 more requests, or 20 when preferredLang is valid.
        int nr = results.size();
        List out = new ArrayList();

        for (int pos = 0; pos < nr; pos++)
        {
          JSONObject result;

          // A null entry or a null id ends the whole call with null and discards the movies
          // already collected.
          if ((result = results.getJSONObject(pos)) == null)
            return null;

          String id;
          
          if ((id = result.getString("id")) == null)
            return null;

          out.add(getMovieByID2(id, null, preferredLang));
        }

        return out;
      }
      else
        return TMDBMovie.EMPTY_LIST;
    }
    finally
    {
      crt.clear();
    }
  }


  /**
   * Returns the first movie whose collection name equals the hint "collection", ignoring case.
   * Returns null when the hint is not valid, no movie has a matching collection, or movies without
   * a collection are the only candidates.
   */
  private static TMDBMovie filterByCollection(List result, Map hint)
  {
    String collName = pString.valueOf(hint.get("collection"), null);

    if (pString.isValid(collName))
    {
      for (int pos = 0, nr = result.size(); pos < nr; pos++)
      {
        TMDBMovie crt = (TMDBMovie) result.get(pos);
        TMDBCollection crtCollection;

        if ((crtCollection = crt.getCollection()) != null)
        {
          if (pString.equalsIgnoreCase(crtCollection.getString("name"), collName))
          {
            return crt;
          }
        }
      }
    }

    return null;
  }


  /**
   * Picks the movie whose runtime is closest to the pDuration under hint "metadata.length". For a
   * hint of 6,000,000 ms (100 min), runtimes of 95 and 102 minutes are 300,000 and 120,000 ms
   * away, so the 102-minute movie wins. Comparisons are strict, so among equally distant non-exact
   * runtimes the earlier movie stays. An exact match replaces any earlier pick.
   */
  private static TMDBMovie filterByRuntime(List result, Map hint)
  {
    Object desired = hint.get("metadata.length");
    
    if (desired instanceof pDuration)
    {
      TMDBMovie best = null;
      long runtimeMatchPrecision = Long.MAX_VALUE;
      long desiredRuntime = ((pDuration) desired).getMilliseconds();
      TMDBMovie array [] = (TMDBMovie []) result.toArray(new TMDBMovie [result.size()]);

      for (int pos = 0; pos < array.length; pos++)
      {
        TMDBMovie current = array[pos];
        long runtime = current.getRuntime();
        // getRuntime is treated as minutes; multiplying by 60,000 puts it in the same milliseconds
        // unit as the pDuration.
        runtime *= 60L * 1000L;

        if (runtime <= 0)
        {
          // movies without a known runtime are skipped
        }
        else
        {
          if (   (runtime > desiredRuntime)
              && (runtime - desiredRuntime) < runtimeMatchPrecision)
          {
            best = current;
            runtimeMatchPrecision = runtime - desiredRuntime;
          }
          else if (   (runtime < desiredRuntime)
                   && (desiredRuntime - runtime) < runtimeMatchPrecision)
          {
            best = current;
            runtimeMatchPrecision = desiredRuntime - runtime;
          }
          else if (runtime == desiredRuntime)
          {
            best = current;
            runtimeMatchPrecision = 0;
          }
        }

      }

      // Null when no movie has a positive runtime.
      return (best == null) ? (null) : (best);
    }

    return null;
  }


  /**
   * Only the first "|"-separated name of "metadata.directors" is used. It is compared, ignoring
   * case, with the directors' names in the movie's getCredits().getCastNames(). The first movie
   * containing it wins. Movies without credits are skipped.
   */
  private static TMDBMovie filterByDirector(List result, Map hint)
  {
    Object desired = hint.get("metadata.directors");
    pListIterator desired1 = pStringTrimTokenizer.split(pString.valueOf(desired, null), '|');

    if (desired1.size() > 0)
    {
      for (int crtPos = 0, nr = result.size(); crtPos < nr; crtPos++)
      {
        TMDBMovie crt = (TMDBMovie) result.get(crtPos);
        // Only the first token of the hint is compared, so "A|B" searches for A alone.
        String desired2 = (String) desired1.get(0);
        boolean found = false;
        TMDBCredits credits = crt.getCredits();

        if (credits != null)
        {
          List cast = credits.getCastNames();

          for (int pos = 0, l = cast.size(); pos < l; pos++)
          {
            String crtCast = (String) cast.get(pos);

            // Each cast name must not be null, since equalsIgnoreCase is called on it.
            if (crtCast.equalsIgnoreCase(desired2))
            {
              found = true;
              break;
            }
          }
        }

        if (found)
          return crt;
      }
    }

    return null;
  }


  /**
   * We're using both country AND language here. We either search via
   * genre and country, or genre and language
   */
  private TMDBMovie filterByGenre(List result, Map hint)
  {
    // Works in two passes. The first counts, for each movie, how many hint genres appear by name
    // in its "genres" array. The second, reached only when no movie matched any genre, asks
    // pMediaGenre to match by genre names, countries and languages.
    Object desired = hint.get("metadata.genre");
    pListIterator desired1 = pStringTrimTokenizer.split(pString.valueOf(desired, null), '|');

    if (desired1.size() > 0)
    {
      TMDBMovie best = null;
      int bestMatches = 0;
      int nrDesired = desired1.size();

      // With the hint "Drama|Comedy", a movie having both genres scores 2 and beats an earlier
      // movie scoring 1. Equal scores keep the earlier movie because the comparison is strict.
      for (int crtPos = 0, nr = result.size(); crtPos < nr; crtPos++)
      {
        TMDBMovie crt = (TMDBMovie) result.get(crtPos);
        JSONArray genres;
        int matches = 0;

        for (int pos1 = 0; pos1 < nrDesired; pos1++)
        {
          String desired2 = (String) desired1.get(pos1);
          boolean found = false;

          if (   pString.isValid(desired2)
              && (genres = crt.getJSONArray("genres")) != null)
          {
            for (int pos2 = 0; pos2 < genres.size(); pos2++)
            {
              JSONObject crtGenre = (JSONObject) genres.get(pos2);

              // A null genre entry stops the scan of that movie's genres.
              if (crtGenre == null)
                break;

              if (pMediaGenre.equals(crtGenre.getString("name"), desired2))
              {
                found = true;
                break;
              }
            }
          }

          if (found)
            matches++;
        }

        if (matches > bestMatches)
        {
          best = crt;
          bestMatches = matches;
        }
      }

      // bestMatches starts at 0, so a movie is returned here only if it matched at least one
      // genre.
      if (best != null)
        return best;

// For each hint genre in hint order, returns the first movie that matches either origin_country
// with original_language, or production_countries with spoken_languages, each checked against the
// client's preferred languages.
CROSSCHECK:
      for (int pos = 0; pos < nrDesired; pos++)
      {
        String name = (String) desired1.get(pos);
        pMediaGenre genre;

        // Genre names that pMediaGenre.getInstance does not know are skipped.
        if ((genre = pMediaGenre.getInstance(name)) != null)
        {
          final Iterator iterator = result.iterator();

          while (iterator.hasNext())
          {
            TMDBMovie current = (TMDBMovie) iterator.next();

            if (genre.matches(current.getStrings("genres", "name"),
                              current.getStrings("origin_country"), // countries
                              current.getStrings("original_language"), // language
                              getPreferredLangs()))
            {
              return current;
            }
            else if (genre.matches(current.getStrings("genres", "name"),
                                   current.getStrings("production_countries", "iso_3166_1"), // countries
                                   current.getStrings("spoken_languages", "iso_639_1"), // language
                                   getPreferredLangs()))
            {
              return current;
            }
          }
        }
      }
    }

    return null;
  }


  /**
   * Search a movie by its title.
   *
   * @param alternateTitle Hint useful if different from {@code title}, for example if {@code title}
   *          is a user translation of the movie title
   * @param originalTitle unused
   */
  public TMDBMovie getMovieByTitle2(String title, String alternateTitle, String originalTitle,
                                    String language, Map /* String, Object */ hint) throws Exception
  {
    pURLBuilder crt = getURLBuilder();

    try
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getMovieByTitle('", title, "', '", null, "')");

      // The first query uses the name that TmdbStrings.getName picks from title and
      // alternateTitle.
      crt.setPath("/3/search/movie", "query", TmdbStrings.getName(title, alternateTitle));

      JSONObject json;
      JSONArray results;
      TMDBMovie out;

      // Both searches pass a null append to pickMovieByTitle, so each candidate is fetched with
      // getMovieByID2's default append list. A null results array or no picked candidate leads to
      // the second search.
      if (   (results = (json = requestJSON(crt)).getJSONArray("results")) != null
          && (out = pickMovieByTitle(results, title, hint, null, language)) != null)
      {
        return out;
      }

      // The second query uses the canonicalized title; title must not be null here, because its
      // length is read.
      CharSequence canonicalTitle = pHumanText.canonicalize(title, 0, title.length());
      // Clearing the builder removes the first query and the api_key parameter; requestJSON adds
      // the key again.
      crt.clear();
      crt.setPath("/3/search/movie", "query", canonicalTitle);
      
      if (   (results = (json = requestJSON(crt)).getJSONArray("results")) == null
          || (out = pickMovieByTitle(results, title, hint, null, language)) == null)
      {
        return null;
      }

      return out;
    }
    finally
    {
      crt.clear();
    }
  }


  /**
   * Collects as candidates the results whose "title", or failing that "original_title", matches
   * the normalized title, and fetches each of them in full. When there are none, it fetches every
   * result and compares all of its titles with namesMatch. The List overload then reduces the
   * candidates to one movie.
   */
  private TMDBMovie pickMovieByTitle(JSONArray results, String title, Map hint, String append, String language) throws Exception
  {
    if (results == null)
      return null;
    
    if (results.size() <= 0)
      return null;
    
    int nr = results.size();
    String normalizedTitle = TMDBTitleMatcher.normalizeTitle(title);
    List matches = new ArrayList();

    for (int pos = 0; pos < nr; pos++)
    {
      JSONObject result;
        
      // A null entry or a null id makes the whole pick return null.
      if ((result = results.getJSONObject(pos)) == null)
        return null;

      String id;

      if ((id = result.getString("id")) == null)
        return null;

      String name = result.getString("title");

      // Try "title"
      if (   name != null
          && TMDBTitleMatcher.titlesMatch(normalizedTitle, name))
      {
        matches.add(getMovieByID2(id, append, language));
      }

      // Try "original_title"
      else
      {
        // "original_title" is tried only when "title" is missing or does not match, so each result
        // is added at most once.
        name = result.getString("original_title");

        if (   name != null
            && TMDBTitleMatcher.titlesMatch(normalizedTitle, name))
        {
          matches.add(getMovieByID2(id, append, language));
        }
      }
    }

    // Nothing found in the search results: compare against all titles of each movie
    if (matches.isEmpty())
    {
      // This fallback costs one getMovieByID2 call per result, even for results that end up not
      // matching.
      for (int pos = 0; pos < nr; pos++)
      {
        JSONObject result;

        if ((result = results.getJSONObject(pos)) == null)
          return null;

        String id;

        if ((id = result.getString("id")) == null)
          return null;

        // The full record is used because it carries the titles that the search entry lacks.
        TMDBMovie movie = getMovieByID2(id, append, language);
        String[] titles = movie.getTitles();

        for (int pos1 = 0; pos1 < titles.length; pos1++)
        {
          if (namesMatch(title, titles[pos1]))
          {
            matches.add(movie);
            break;
          }
        }
      }
    }

    return (matches == null) ? (null) : (pickMovieByTitle(matches, hint));
  }


  /**
   * With no candidates the result is null, and with one candidate that candidate is returned. With
   * two or more candidates and a hint, the filters run in a fixed order (director, collection,
   * runtime, genre) and the first non-null pick wins. Otherwise the first candidate in search
   * order is returned.
   */
  private TMDBMovie pickMovieByTitle(List matches, Map hint)
  {
    switch (matches.size())
    {
      case 0
         : return null;

      case 1
         : return (TMDBMovie) matches.get(0);

      default
         :
            if (hint != null)
            {
              TMDBMovie out;

              if ((out = filterByDirector(matches, hint)) != null)
                return out;

              if ((out = filterByCollection(matches, hint)) != null)
                return out;

              if ((out = filterByRuntime(matches, hint)) != null)
                return out;

              if ((out = filterByGenre(matches, hint)) != null)
                return out;
            }

            return (TMDBMovie) matches.get(0);
    }
  }


  /**
   * Searches by the name TmdbStrings.getName picks from title and alternateTitle, then fetches
   * each result in full and returns the first whose imdb_id equals imdbID, ignoring case. Each
   * result checked costs a getMovieByID2 call. imdbID must not be null once a record has an
   * imdb_id. A null entry or id ends the search with null.
   */
  public TMDBMovie getMovieByIMDBID2(String title, String alternateTitle,
                                     String imdbID, String /*unused*/originalTitle,
                                     String language) throws Exception
  {
    pURLBuilder crt = getURLBuilder();

    try
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getMovieByIMDBID('", title, "', ", imdbID, ", '", null, "')");

      crt.setPath("/3/search/movie", "query", TmdbStrings.getName(title, alternateTitle));

      JSONObject json;
      JSONArray results;

      if ((results = (json = requestJSON(crt)).getJSONArray("results")) != null)
      {
        for (int pos = 0; pos < results.size(); pos++)
        {
          JSONObject result;

          if ((result = results.getJSONObject(pos)) == null)
            return null;

          String id;

          if ((id = result.getString("id")) == null)
            return null;

          TMDBMovie movie = getMovieByID2(id, null, language);
          String candidate;

          if (   (candidate = movie.getString("imdb_id")) != null
              && imdbID.equalsIgnoreCase(candidate))
          {
            return movie;
          }
        }
      }

      return null;
    }
    finally
    {
      crt.clear();
    }
  }


  /**
   * Get a movie by title and year.
   *
   * @param title The movie title
   * @param year The release year
   * @return The matching movie, or {@code null}
   */
  public TMDBMovie getMovieByTitleAndYear2(String title, String alternateTitle, int year,
                                           String /*unused*/originalLanguage,
                                           String language) throws Exception
  {
    pURLBuilder crt = getURLBuilder();

    try
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getMovieByTitleAndYear('", title, "', ", pString.toString(year), ", '", null, "')");

      crt.setPath("/3/search/movie", "query", TmdbStrings.getName(title, alternateTitle));

      JSONObject json;
      JSONArray results;

      if ((results = (json = requestJSON(crt)).getJSONArray("results")) != null)
      {
        // Results are matched against alternateTitle when it is given, otherwise against title,
        // after normalization; the query itself came from TmdbStrings.getName.
        String fixedTitle = (alternateTitle != null) ? (alternateTitle) : (title);

        fixedTitle = TMDBTitleMatcher.normalizeTitle(fixedTitle);

        // Release years year-1, year and year+1 are accepted. For 2010 the strings are "2009",
        // "2010" and "2011", and a date such as "2010-05-14" matches through startsWith.
        String expectedYear1 = pString.toString((year - 1));
        String expectedYear = pString.toString(year); // most likely
        String expectedYear2 = pString.toString((year + 1));

        // Count the strict matches among the search results
        int nrMatches = 0;
        int nr = results.size();
        fixedTitle = TMDBTitleMatcher.normalizeTitle(fixedTitle);

        // This pass only counts results whose title or original_title matches with an accepted
        // year. The continue statements count a result at most once, even when both of its titles
        // match.
        for (int pos = 0; pos < nr; pos++)
        {
          JSONObject result;

          if ((result = results.getJSONObject(pos)) == null)
            return null;

          String id = result.getString("id");

          if (id == null)
            return null;

          {
            String releaseDate = pJSONUtil.getString(result, "release_date");

            if (releaseDate != null)
            {
              String name;
              
              if ((name = pJSONUtil.getString(result, "title")) != null)
              {
                if (TMDBTitleMatcher.titlesMatch(fixedTitle, name))
                {
                  if (   releaseDate.equals(expectedYear)
                      || releaseDate.startsWith(expectedYear))
                  {
                    nrMatches++;
                    continue;
                  }
                  else if (   releaseDate.equals(expectedYear1)
                           || releaseDate.startsWith(expectedYear1))
                  {
                    nrMatches++;
                    continue;
                  }
                  else if (   releaseDate.equals(expectedYear2)
                           || releaseDate.startsWith(expectedYear2))
                  {
                    nrMatches++;
                    continue;
                  }
                }
              }
              
              if ((name = pJSONUtil.getString(result, "original_title")) != null)
              {
                if (TMDBTitleMatcher.titlesMatch(fixedTitle, name))
                {
                  if (   releaseDate.equals(expectedYear)
                      || releaseDate.startsWith(expectedYear))
                  {
                    nrMatches++;
                  }
                  else if (   releaseDate.equals(expectedYear1)
                           || releaseDate.startsWith(expectedYear1))
                  {
                    nrMatches++;
                  }
                  else if (   releaseDate.equals(expectedYear2)
                           || releaseDate.startsWith(expectedYear2))
                  {
                    nrMatches++;
                  }
                }
              }
            }
          }
        }

        // The picking passes run only when at most one strict match was counted; with two or more,
        // the method returns null.
        if (nrMatches <= 1)
        {
          // First look at the data given by the search results
          for (int pos = 0; pos < nr; pos++)
          {
            JSONObject result;

            if ((result = results.getJSONObject(pos)) == null)
              return null;

            String id = result.getString("id");

            if (id == null)
              return null;

            // Results are taken in search order. Within a result, "title" is checked before
            // "original_title", and the exact year before year-1 and year+1. So an earlier result
            // with year+1 wins over a later result with the exact year.
            String releaseDate = pJSONUtil.getString(result, "release_date");

            if (releaseDate != null)
            {
              String name;

              if (   (name = pJSONUtil.getString(result, "title")) != null
                  && TMDBTitleMatcher.titlesMatch(fixedTitle, name))
              {
                if (   releaseDate.equals(expectedYear)
                    || releaseDate.startsWith(expectedYear))
                {
                  // Returns a freshly fetched full record rather than the search entry.
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear1)
                         || releaseDate.startsWith(expectedYear1))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear2)
                         || releaseDate.startsWith(expectedYear2))
                {
                  return getMovieByID2(id, null, language);
                }
              }

              if (   (name = pJSONUtil.getString(result, "original_title")) != null
                  && TMDBTitleMatcher.titlesMatch(fixedTitle, name))
              {
                if (   releaseDate.equals(expectedYear)
                    || releaseDate.startsWith(expectedYear))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear1)
                         || releaseDate.startsWith(expectedYear1))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear2)
                         || releaseDate.startsWith(expectedYear2))
                {
                  return getMovieByID2(id, null, language);
                }
              }
            }
          }

          // Then look at the full data of each movie
          for (int pos = 0; pos < nr; pos++)
          {
            JSONObject result;

            if ((result = results.getJSONObject(pos)) == null)
              return null;

            String id = result.getString("id");

            if (id == null)
              return null;

            // This pass fetches every result in full and checks its record, at one request per
            // result, or two with a valid language, before a match. The returned record is fetched
            // once more.
            TMDBMovie movie = getMovieByID2(id, null, language);
            String releaseDate = movie.getString("release_date");
            String name;

            if ((name = movie.getString("title")) != null)
            {
              if (   releaseDate != null
                  && name != null
                  && TMDBTitleMatcher.titlesMatch(fixedTitle, name))
              {
                if (   releaseDate.equals(expectedYear)
                    || releaseDate.startsWith(expectedYear))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear1)
                         || releaseDate.startsWith(expectedYear1))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear2)
                         || releaseDate.startsWith(expectedYear2))
                {
                  return getMovieByID2(id, null, language);
                }
              }
            }

            if ((name = movie.getString("original_title")) != null)
            {
              if (   releaseDate != null
                  && name != null
                  && TMDBTitleMatcher.titlesMatch(fixedTitle, name))
              {
                if (   releaseDate.equals(expectedYear)
                    || releaseDate.startsWith(expectedYear))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear1)
                         || releaseDate.startsWith(expectedYear1))
                {
                  return getMovieByID2(id, null, language);
                }
                else if (   releaseDate.equals(expectedYear2)
                         || releaseDate.startsWith(expectedYear2))
                {
                  return getMovieByID2(id, null, language);
                }
              }
            }
          }
        }
      }

      return null;
    }
    finally
    {
      crt.clear();
    }
  }


  /**
   * Fetches /3/collection/{id} without a language, then loads its /images reply into that record.
   * Without a valid language, it returns that record after two requests. Otherwise a third request
   * fetches the collection in the given language, and the untranslated record is merged into it
   * with mergeFrom.
   */
  public TMDBCollection getCollectionByID2(String id, String appendTo, String language) throws Exception
  {
    pURLBuilder builder = getURLBuilder();

    try
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getCollectionByID('", id, "', '", appendTo, "')");

      builder.setPath("/3/collection/", id);
  
      if (pString.isValid(appendTo))
        builder.param("append_to_response", appendTo);

      JSONObject fallbackRoot = requestJSON(builder);

      TMDBCollection fallbackInstance = new TMDBCollection(this, fallbackRoot, null);

      // The collection images come from a separate request
      builder.clear();
      builder.setPath("/3/collection/".concat(id), "/images");
      fallbackInstance.loadImages(requestJSON(builder));
      
      if (!pString.isValid(language))
        return fallbackInstance;

      // Clearing drops the /images path and the api_key parameter; requestJSON adds the key again.
      builder.clear();
      builder.setPath("/3/collection/", id);

      if (pString.isValid(appendTo))
        builder.param("append_to_response", appendTo);

      builder.param("language", language);

      JSONObject root = requestJSON(builder);
      TMDBCollection instance = new TMDBCollection(this, root, language);

      instance.mergeFrom(fallbackInstance);

      return instance;
    }
    finally
    {
      builder.clear();
    }
  }


  /**
   * A null append means the default list: casts, images, alternative titles, keywords, trailers,
   * translations, releases and recommendations. An empty append sends no append_to_response.
   * Without a valid language the untranslated record is returned after one request. Otherwise the
   * same request is repeated with the language, and the first record is linked to the result
   * through setFallbackMovie.
   */
  public TMDBMovie getMovieByID2(String id, String append, String language) throws Exception
  {
    pURLBuilder builder = getURLBuilder();

    try
    {
      if (append == null)
        append = "casts,images,alternative_titles,keywords,trailers,translations,releases,recommendations";

      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getMovieByID('", id, "', '", append, "')");

      builder.setPath("/3/movie/", id);
  
      if (pString.isValid(append))
        builder.param("append_to_response", append);

      JSONObject fallbackRoot = requestJSON(builder);

      TMDBMovie fallbackInstance = new TMDBMovie(this, fallbackRoot, null);

      if (!pString.isValid(language))
        return fallbackInstance;

      // The builder is not cleared, so the second URL is the first plus the language parameter;
      // api_key is already present from the first request.
      builder.param("language", language);

      JSONObject root = requestJSON(builder);
      TMDBMovie instance = new TMDBMovie(this, root, language);

      instance.setFallbackMovie(fallbackInstance);

      return instance;
    }
    finally
    {
      builder.clear();
    }
  }


  /**
   * Delegates to fetchTVShow, which sends its own fixed append list.
   */
  public final pTVShowMetadata getTVShowByID(String id, String language) throws Exception
  {
    return fetchTVShow(id, null, language);
  }


  /**
   * Does the same two-step fetch as getMovieByID2 for /3/tv/{id}. The append argument is replaced
   * by a fixed list of alternative titles, content ratings, external ids, images, keywords,
   * translations and videos.
   */
  private TMDBTvShowMetadata fetchTVShow(String id, String append, String language) throws Exception
  {
    pURLBuilder builder = new pURLBuilder();

    try
    {
      append = "alternative_titles,content_ratings,external_ids,images,keywords,translations,videos";

      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getTVShowByID('", id, "', '", append, "', '", language, "')");

      builder.setPath("/3/tv/", id);
  
      if (pString.isValid(append))
        builder.param("append_to_response", append);

      // The untranslated record is fetched first so the localized one can be completed from it
      // through setFallbackMovie.
      JSONObject fallbackRoot = requestJSON(builder);
      TMDBTvShowMetadata fallbackInstance = new TMDBTvShowMetadata(this, fallbackRoot, null);

      if (!pString.isValid(language))
        return fallbackInstance;

      builder.param("language", language);

      JSONObject root = requestJSON(builder);
      TMDBTvShowMetadata instance = new TMDBTvShowMetadata(this, root, language);

      instance.setFallbackMovie(fallbackInstance);

      return instance;
    }
    finally
    {
      builder.clear();
    }
  }


  /**
   * Searches /3/search/person and returns the first result whose name matches by namesMatch. A
   * named result that does not match is fetched in full and returned if its record answers
   * hasName(name), so each such result costs a request. A result whose name matches but has no id
   * is skipped without that check.
   */
  private TMDBPerson getPersonByName2(String name, String append, boolean adult) throws Exception
  {
    pURLBuilder crt = new pURLBuilder();

    try
    {
      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getPersonByName('", name, "', '", append, "', ", Boolean.toString(adult), ")");

      crt.setPath("/3/search/person", "query", TmdbStrings.getName(name, null));

      // include_adult is sent only when adult is true; otherwise the parameter is left out.
      if (adult)
        crt.param("include_adult", true);

      JSONObject json;
      JSONArray results;

      if ((results = (json = requestJSON(crt)).getJSONArray("results")) != null)
      {
        for (int pos = 0; pos < results.size(); pos++)
        {
          JSONObject result;

          // A null entry ends the search with null.
          if ((result = results.getJSONObject(pos)) == null)
            return null;

          String name1;
          String id;

          // Try "name"
          if (    (name1 = result.getString("name")) != null
               && namesMatch(name, name1))
          {
            if ((id = result.getString("id")) != null)
              return getPersonByID2(id, append);
          }
          else if (    name1 != null
                    && (id = result.getString("id")) != null)
          {
            TMDBPerson person;

            if ((person = getPersonByID2(id, append)).hasName(name))
              return person;
          }
        }
      }

      return null;
    }
    finally
    {
      crt.clear();
    }
  }


  /**
   * Without credits, falls back to getPersonByName2 with the default append, and the append
   * argument is not passed on. Otherwise every search result matching the name, directly or
   * through hasName, is fetched with the default append and collected. A single candidate is
   * returned directly; with several, the credits decide.
   */
  public TMDBPerson getPersonByNameAndCredits(String name, pReadOnlyList credits, String append,
                                              boolean adult) throws Exception
  {
    pURLBuilder crt = new pURLBuilder();

    try
    {
      if (credits == null || credits.size() == 0)
        return getPersonByName2(name, null, adult);

      crt.setPath("/3/search/person", "query", TmdbStrings.getName(name, null));

      if (adult)
        crt.param("include_adult", true);

      JSONObject json;

      JSONArray results;

      if ((results = (json = requestJSON(crt)).getJSONArray("results")) != null)
      {
        List<TMDBPerson> all = new ArrayList<>();

        for (int pos = 0; pos < results.size(); pos++)
        {
          JSONObject result;

          if ((result = results.getJSONObject(pos)) == null)
            return null;

          String name1;
          String id;

          // Try "name"
          if (    (name1 = result.getString("name")) != null
               && namesMatch(name, name1))
          {
            if ((id = result.getString("id")) != null)
            {
              all.add(getPersonByID2(id, null));
            }
          }
          else if (    name1 != null
                    && (id = result.getString("id")) != null)
          {
            TMDBPerson person;

            if ((person = getPersonByID2(id, null)).hasName(name))
              all.add(person);
          }
        }

        switch (all.size())
        {
          case 1
             : return all.get(0);

          case 0
             : return null;

          default
             :
        }

        // Candidates are tried in search order. A candidate is accepted once it is a cast member
        // in every credit, or in three of them: with 5 credit movies the third hit accepts, and
        // with 2 both must hit. Null credit entries still count toward credits.size().
        for (int pos = 0; pos < all.size(); pos++)
        {
          TMDBPerson person = all.get(pos);
          int movieMatches = 0;

          for (int pos1 = 0, nr = credits.size(); pos1 < nr; pos1++)
          {
            TMDBMovie crtCredit;
            
            // Every element of credits must be a TMDBMovie, or the cast fails with
            // ClassCastException.
            if (   (crtCredit = (TMDBMovie) credits.get(pos1)) != null
                && crtCredit.hasCastMember(person.getID()))
            {
              movieMatches++;

              if (movieMatches == credits.size())
              {
                return person;
              }
              else if (movieMatches >= 3)
              {
                return person;
              }
            }
          }
        }
      }

      // Null when there are several candidates and none reaches the threshold.
      return null;
    }
    finally
    {
      crt.clear();
    }
  }


  /**
   * Fetches /3/person/{id} with "images,credits" when append is null; no language is sent.
   */
  private TMDBPerson getPersonByID2(String id, String append) throws Exception
  {
    pURLBuilder builder = new pURLBuilder();

    try
    {
      if (append == null)
        append = "images,credits";

      if (pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug("TMDBApi", "getPersonByID('", id, "', '", append, "')");

      builder.setPath("/3/person/", id);
  
      if (pString.isValid(append))
        builder.param("append_to_response", append);

      JSONObject root = requestJSON(builder);
      return new TMDBPerson(this, root);
    }
    finally
    {
      builder.clear();
    }
  }


  /**
   * All requests pass through here. It adds api_key when the builder lacks it, hands the base URL
   * and the built URL to pAPIClient.checkHTTPS, then calls invoke with the JSON converter. A reply
   * that is not a JSONObject fails the cast with ClassCastException.
   */
  JSONObject requestJSON(pURLBuilder pathBuilder) throws Exception
  {
    if (!pathBuilder.hasParam("api_key"))
      pathBuilder.param("api_key", getConfigHandler().getValidString(apiKeyProperty));

    pAPIClient.checkHTTPS(getBaseURL(), pathBuilder.toString());

    return (JSONObject) pAPIResponse.valueOf(super.invoke(pathBuilder.toString(), null,
                                                          pJSONUtil.CONVERTER_TO_JSON,
                                                          true, true));
  }


  /**
   * All clients share one TMDBConfiguration, guarded by instanceLock.
   */
  public TMDBConfiguration getConfiguration()
  {
    synchronized (instanceLock)
    {
      if (configCache == null)
      {
        JSONObject json;
        String body = getConfigHandler().getString(configBodyProperty);
        long lastModified = getConfigHandler().getLong(configLastModifiedProperty);

        // The stored body is used only when it is non-null, its timestamp is positive and
        // pDateUtil.compareDates reports 0 against the current time. A parse failure falls through
        // to a live request.
        if (   body != null
            && lastModified > 0
            && pDateUtil.compareDates(System.currentTimeMillis(), lastModified) == 0)
        {
          try
          {
            configCache = new TMDBConfiguration(this, (JSONObject) JSONSerializer.toJSON(body));
            return configCache;
          }
          catch (Exception exc)
          {
            // Ignored
          }
        }

        try
        {
          json = requestJSON(new pURLBuilder("/3/configuration"));
          configCache = new TMDBConfiguration(this, json);

          // The live reply and the current time are written back, so later loads can reuse the
          // stored body while the date check holds.
          configBodyProperty.setValue(getUserProperties(), this, json.toString());
          configLastModifiedProperty.setValue(getUserProperties(), this, pString.toString(System.currentTimeMillis()));
        }
        catch (Exception exc)
        {
          // On failure the error is traced and nothing is cached, so null is returned and the next
          // call tries again.
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TMDBApi", "Failed to get TMDB configuration", exc);
        }
      }

      return configCache;
    }
  }


  /**
   * Names match when pMediaUtil compares them equal ignoring case. Failing that, they must have
   * the same length. With equal length, a PRIMARY-strength Collator (default
   * locale) ignores case and accents, so "Amelie" and "Amélie" (6 chars each) match. The last
   * fallback compares char by char in lower case. name2 must not be null.
   */
  static boolean namesMatch(String name1, String name2)
  {
    if (pMediaUtil.compareStringsIgnoreCase(name1, name2, true) == 0)
      return true;

    // name1 must not be null here, since its length is read.
    int len = name1.length();

    if (len != name2.length())
      return false;

    Collator col;
    
    (col = Collator.getInstance()).setStrength(Collator.PRIMARY);
    
    if (col.compare(name1, name2) == 0)
      return true;
    
    // Last check: any position whose lower-cased characters differ rejects the pair.
    for (int pos = 0; pos < len; pos++)
    {
      if (Character.toLowerCase(name1.charAt(pos)) != Character.toLowerCase(name2.charAt(pos)))
        return false;
    }
    
    return true;
  }


  /**
   * Shared client for pLocaleUtil.DEFAULT_LANGS_PREFERRED.
   */
  public static TMDBApiClient getDefaultInstance()
  {
    return getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED);
  }


  /**
   * Returns one client per preferred-language list; the list is turned into a key with
   * pStringList.toString and "|". The method is synchronized on the class and also locks the map.
   */
  public static synchronized TMDBApiClient getInstance(String prefLangs[])
  {
    String id = pStringList.toString(prefLangs, "|", false);

    synchronized (instancesByLanguage)
    {
      TMDBApiClient instance;

      if ((instance = instancesByLanguage.get(id)) == null)
      {
        instance = new TMDBApiClient(prefLangs);
        instancesByLanguage.put(id, instance);
      }

      return instance;
    }
  }


  public final pTVShowMetadata getTVShowByName(String title, String language) throws Exception
  {
    TMDBTvShowMetadata out;

    // First try with the full title
    if ((out = searchTVShow(title, title, language)) != null)
      return out;

    // In case of eg "Last week tonight: John Oliver" it's worth trying with "John Oliver" after
    //trying "Last week tonight: John Oliver", too
    {
      String dbTitle = title;
      int pos;

      // Takes the text after the last ':' by repeated cuts: "A: B: C" becomes "B: C", then "C".
      // The loop stops when the remaining text starts with ':'.
      while ((pos = dbTitle.indexOf(':', 0)) > 0)
        dbTitle = dbTitle.substring(pos + 1).trim();

      // The full title is still passed as originalTitle, so alias matching inside searchTVShow
      // keeps using it.
      if (   pString.isValid(dbTitle)
          && !dbTitle.equals(title)
          && (out = searchTVShow(title, dbTitle, language)) != null)
      {
        return out;
      }
    }

    // In case of "metalguru - the metal pioneers" it's worth trying with "the metal pioneers"
    // after trying "metalguru - the metal pioneers"
    {
      String dbTitle = title;
      int pos;

      // Only the first '-' is used, and only when it is not the first character; "metalguru - the
      // metal pioneers" becomes "the metal pioneers".
      if ((pos = title.indexOf('-', 0)) > 0)
        dbTitle = dbTitle.substring(pos + 1).trim();

      if (   pString.isValid(dbTitle)
          && !dbTitle.equals(title)
          && (out = searchTVShow(title, dbTitle, language)) != null)
      {
        return out;
      }
    }

    return null;
  }


  /**
   * Searches /3/search/tv for title in three rounds. The first compares names with title by
   * pTextMatching and alias tokens by nameEquals; the second compares toQueryName forms with the
   * query, ignoring case; both fetch the matched show with fetchTVShow. The third repeats the
   * search, compares names and whole aliases by nameEquals, and builds the result from the search
   * entry. Forbidden and NotFound count as empty replies; a null results array throws.
   */
  @SuppressWarnings("unchecked")
  @SneakyThrows
  private TMDBTvShowMetadata searchTVShow(String originalTitle, String title, String language) throws Exception
  {
    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, ")");

    JSONObject result;
    JSONArray results;
    String query = title;

    try
    {
      pURLBuilder path = new pURLBuilder("/3/search/tv");

      path.param("query", query);

      if (language != null)
        path.param("language", language);

      result = requestJSON(path);
    }
    catch (pException_Forbidden | pException_NotFound exc)
    {
      // The empty reply lets the matching rounds run and find nothing, instead of ending the
      // search with an exception.
      result = emptyResponse;
    }

    results = result.getJSONArray("results");

    if (results == null)
      throw new java.lang.Exception("Cannot find data...");

    int size = results.size();
    // Aliases and the third round compare against nameReplace of originalTitle, the caller's full
    // title, while first-round names are compared with title, which may be shortened.
    String title1 = nameReplace(originalTitle);

    boolean debug = pStaticTraceImpl.isDebugEnabled();

    if (debug)
    {
      for (int i = 0; i < size; i++)
      {
        JSONObject resultObject = results.getJSONObject(i);
        String name = resultObject.getString("name");

        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): api proposal: ", name);
      }
    }

    // Match the names as given, then the aliases
    for (int pos = 0; pos < size; pos++)
    {
      JSONObject json;
      String name = (json = results.getJSONObject(pos)).getString("name");

      // Each result needs a non-null name, because its length is read.
      if (pTextMatching.equals(name, 0, name.length(), title, 0, title.length()))
      {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: ", name);
        return fetchTVShow(json.getString("id"), null, language);
      }

      if (!json.containsKey("aliases"))
        continue;

      JSONArray array;

      if ((array = json.getJSONArray("aliases")) == null)
        continue;

      int arraysize = array.size();

      for (int i = 0; i < arraysize; i++)
      {
        String atitle = array.getString(i);
        // One alias entry may hold several names separated by '|'; each trimmed, valid token is
        // tried in turn.
        StringTokenizer tok = new StringTokenizer(atitle, "|");

        String alt;

        while (tok.hasMoreTokens())
        {
          if (   pString.isValid(alt = tok.nextToken().trim())
              && nameEquals(alt, title1))
          {
            if (pStaticTraceImpl.isDebugEnabled())
              pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: ", alt);
            return fetchTVShow(json.getString("id"), null, language);
          }
        }
      }
    }

    // Match the query form of the names and aliases
    for (int i = 0; i < size; i++)
    {
      String aname;
      JSONObject entry;
      String name = (entry = results.getJSONObject(i)).getString("name");

      // Second round: toQueryName of each name and alias token is compared with the raw query,
      // ignoring case.
      if ((aname = toQueryName(name)).equalsIgnoreCase(query))
      {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: ", name);
        return fetchTVShow(entry.getString("id"), null, language);
      }

      if (!entry.containsKey("aliases"))
        continue;

      JSONArray array;

      if ((array = entry.getJSONArray("aliases")) == null)
        continue;

      int arraysize = array.size();

      for (int j = 0; j < arraysize; j++)
      {
        aname = array.getString(j);
        StringTokenizer tok = new StringTokenizer(aname, "|");

        String alt;

        while (tok.hasMoreTokens())
        {
          if (   pString.isValid(alt = tok.nextToken().trim())
              && toQueryName(alt).equalsIgnoreCase(query))
          {
            if (pStaticTraceImpl.isDebugEnabled())
              pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: ", alt);
            return fetchTVShow(entry.getString("id"), null, language);
          }
        }
      }
    }

    // The third round sends the same query as the first, with the same language.
    String query2 = title;

    try
    {
      pURLBuilder path = new pURLBuilder("/3/search/tv");
  
      path.param("query", query2);
  
      if (language != null)
        path.param("language", language);

  	result = requestJSON(path);
    }
    catch (pException_Forbidden | pException_NotFound exc)
    {
      result = emptyResponse;
    }

    results = result.getJSONArray("results");

    if (results == null)
      throw new java.lang.Exception("Cannot find data...");

    size = results.size();

    if (pStaticTraceImpl.isDebugEnabled())
    {
      for (int i = 0; i < size; i++)
      {
        JSONObject resultObject = results.getJSONObject(i);
        String name = resultObject.getString("name");

        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): api proposal: ", name);
      }
    }

    for (int i = 0; i < size; i++)
    {
      JSONObject entry = results.getJSONObject(i);
      String name = entry.getString("name");

      if (nameEquals(name, title1))
      {
        if (pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: ", name);
        // Unlike the earlier rounds, the result is built from the search entry itself, so no
        // further request is made and no fallback record is set.
        return new TMDBTvShowMetadata(this, entry, language);
      }

      if (!entry.containsKey("aliases"))
        continue;

      JSONArray array;

      if ((array = entry.getJSONArray("aliases")) == null)
        continue;

      int arraysize = array.size();

      for (int j = 0; j < arraysize; j++)
      {
        // In this round, alias entries are compared whole, without splitting on '|'.
        name = array.getString(j);

        if (nameEquals(name, title1))
        {
          if (pStaticTraceImpl.isDebugEnabled())
            pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: ", name);
          return new TMDBTvShowMetadata(this, entry, language);
        }
      }
    }

    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("TMDBApi", "getTVShowByName('", title, "', ", language, "): found: null");

	// Null only after all three rounds have failed.
	return null;
  }
}
