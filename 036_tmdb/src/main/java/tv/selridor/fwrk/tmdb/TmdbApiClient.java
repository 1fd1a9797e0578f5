/*
 * Looks up movies, collections, people and the service configuration through a remote
 * movie-database REST API under "/3/", wrapping each JSON reply in a Movie, Collection, Person or
 * Configuration object. Every request goes through fetchJson, which checks the path against the
 * configured base URL and then calls the inherited invoke with a JSON converter; callers append
 * the configured API key themselves. Title, year and IMDb lookups first run a search query, then
 * narrow the hits with title normalization (simplifyTitle, titlesMatch, matchesName), a
 * release-year window or extra metadata such as director, collection, runtime and genre, and fetch
 * full details through getMovieByID2 for each candidate. Clients are cached per preferred-language
 * list, while the configuration reply is held in one static cache shared by all of them and is
 * also saved to user properties with a timestamp.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pMediaGenre;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringCoding;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pUseEncoding;

public final class TmdbApiClient
extends pAPIClient
{
	private              static       pConfigObfuscatedProperty apiKey                              = new pConfigObfuscatedProperty("api.(${ID}).api.key", "#ieqwoHBKJU51ni6gh6561fepF2lcjxnKeMKalg419rVzi3oU/f1nNd0vwYmFdseGbdnEYvj3sKn6z/eydeLYnw==", true, true, true, false, true);
    /**
     * Read by getBaseURL, which fetchJson passes to checkHTTPS before each request.
     */
    private              static       pConfigProperty           baseUrl                               = new pConfigProperty("api.(${ID}).url.base", "https://api.themoviedb.org", true, true, true, true);
    /**
     * Last configuration reply saved as JSON text, so getConfiguration can rebuild the
     * configuration without a network call.
     */
    private static final pConfigProperty         configurationBody                            = new pConfigProperty("api.(${ID}).reply.(configuration).body", null, true, true, true, true);
    /**
     * Time in milliseconds when configurationBody was saved; the default 0 makes getConfiguration
     * skip the saved body and fetch again.
     */
    private static final pConfigLongProperty     configurationLastModified                    = new pConfigLongProperty("api.(${ID}).reply.(configuration).lastModified", 0l, 0l, Long.MAX_VALUE, true, true, true, true);
    public static final pConfigProperty backdropThumbnailSize = new pConfigProperty("api.(${ID}).image.backdrop.thumbnail.size", "", true, true, true, true);
    static
    {
    	// No field holds this property, so it is built only for whatever its constructor does with
    	// the key.
    	new pConfigProperty("api.(${ID}).image.logo.thumbnail.size", "", true, true, true, true);
    }
    public static final pConfigProperty  posterThumbnailSize = new pConfigProperty("api.(${ID}).image.poster.thumbnail.size", "", true, true, true, true);
    public static final pConfigProperty profileThumbnailSize = new pConfigProperty("api.(${ID}).image.profile.thumbnail.size", "", true, true, true, true);
    public static final           String USER_PROPERTIES_NAME = "tv.selridor.fwrk.tmdb.pAPIClient_TMDB";
    /**
     * Maps the "|"-joined preferred-language list to its client; accessed only inside getInstance
     * under a lock on the map itself.
     */
    private              static       HashMap clientCache                                 = new HashMap();
	/**
	 * Guards configurationCache, which is static and so shared by every client whatever its
	 * languages.
	 */
	private static Object configurationLock = new Object();
    private              static       Configuration configurationCache = null;
    
    /**
     * Delegates with "*" as the ID field, so every cached client is built with that same
     * identifier.
     */
    private TmdbApiClient(String[] langsPreferred)
	{
		this("*", langsPreferred);
	}
    
    /**
     * The preferred languages set here are read back by findMovieByGenre when it falls back to
     * country and language matching.
     */
    private TmdbApiClient(String IDField, String[] langsPreferred)
    {
    	super(IDField);
    	setPreferredLangs(langsPreferred);
    }

	public final String getBaseURL()
	{
        return getConfigHandler().getValidString(baseUrl);
	}
    public final String getTracePrefix()
    {
        return "TMDBApi";
    }
    /**
     * Turns a search-result array into full Movie objects by fetching details for each entry's
     * "id", one request per entry. A null or empty array gives the shared Movie.EMPTY_MOVIES, but
     * a null entry or missing id makes the whole call return null, dropping movies already
     * fetched.
     */
    private List parseMovies(JSONArray results, String appendToResponse, String language) 
    {
    	if (results==null)
    		return Movie.EMPTY_MOVIES;
    	int n = results.size();
    	if (n<=0)
    		return Movie.EMPTY_MOVIES;
    	String tmdbID;
    	List movies = new ArrayList();
    	for (int i=0; i<n; i++)
    	{
    		JSONObject result;
    		if ((result=results.getJSONObject(i))==null)
    			return null;
    		else
    			if ((tmdbID=result.getString("id"))==null)
    				return null;
    			else
    				movies.add( getMovieByID2(tmdbID, appendToResponse, language) );
    	}
    	return movies;
    }
    /**
     * Lists the movies tagged with a keyword and expands every result through parseMovies, so the
     * cost grows with one detail request per movie; when the reply has no "results" array the
     * shared empty list is returned.
     */
    public final List getMoviesByKeywordID(String keywordID, String appendToResponse, String language, boolean isLast) 
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getMoviesByKeyWordID('", keywordID, "', '", null, "', '", null, "')" );
        JSONObject collectionJSON = fetchJson(new StringBuilder().append("/3/keyword/").append(keywordID).append("/movies?api_key=").append(getConfigHandler().getValidString(apiKey)).append("&language").append((String)null).toString());
        JSONArray results;
        if ((results=collectionJSON.getJSONArray("results"))!=null)
        	return parseMovies(results, null, null);
    	else
    		return Movie.EMPTY_MOVIES;
	}
    /**
     * Returns the first movie whose collection name equals the "collection" search token ignoring
     * case. Movies with no collection are skipped, and an invalid or absent token makes the method
     * return null at once.
     */
    private static Movie findMovieByCollection(List movies, Map searchTokens)
    {
    	String collection;
    	if (!pString.isValid((collection = pString.valueOf(searchTokens.get("collection"), (String)null))))
    		return null;
    	Movie candidate; int n = movies.size(); Collection theCollection;
    	for (int i=0; i<n; i++)
    	{
    		candidate = (Movie) movies.get(i);
    		String candidateCollection;
    		if ((theCollection=candidate.getCollection())==null)
    		{
    			continue;
    		}
    		if (pString.equalsIgnoreCase((candidateCollection=theCollection.getString("name")), collection))
    		{
    			return candidate;
    		}
    	}
    	return null;
    }
    /**
     * Picks the movie whose runtime is closest to the "metadata.length" duration, returning null
     * when that token is not a pDuration or no movie has a known runtime. For a watched 95 minutes
     * (5,700,000 ms), runtimes of 90 and 100 minutes both differ by 300,000 ms; the earlier one is
     * kept because a later candidate must be strictly closer to replace it.
     */
    private static Movie findMovieByRuntime(List movies, Map searchTokens)
    {
        Object runtimeObj;
    	if (!((runtimeObj=searchTokens.get("metadata.length"))instanceof pDuration))
    		return null;
    	long watchedRuntime = ((pDuration)runtimeObj).getMilliseconds();
    	Movie retval = null;
    	long retvalsDiff = Long.MAX_VALUE;
    	Movie candidate; int n = movies.size(); long candidateRuntime;
    	for (int i=0; i<n; i++)
    	{
    		candidate = (Movie) movies.get(i);
    		// Runtimes are in minutes; widening to long before multiplying by 60000 keeps large
    		// values from overflowing int, and zero or negative runtimes are treated as unknown
    		// and skipped.
    		if ((candidateRuntime=(long)candidate.getRuntime() * 60000l)<=0l) // duration_unknown
    		{
    			continue;
    		}
    		else if (candidateRuntime>watchedRuntime)
    		{
    			if (candidateRuntime - watchedRuntime < retvalsDiff)
    			{
    				retval = candidate;
    				retvalsDiff = candidateRuntime - watchedRuntime;
    			}
    		}
    		else if (candidateRuntime<watchedRuntime)
        	{
    			if (watchedRuntime - candidateRuntime < retvalsDiff)
    			{
    				retval = candidate;
    				retvalsDiff = watchedRuntime - candidateRuntime;
    			}
        	}
    		else // candidateRuntime==watchedRuntime
    		{
    			// An exact match replaces the current choice unconditionally, so among several
    			// exact matches the last one in the list wins.
    			retval = candidate;
    			retvalsDiff = 0l;
    		}
    	}
    	if (retval!=null)
    	{
    		return retval;
    	}
    	else
    	{
    		return null;
    	}
    }
    /**
     * Splits "metadata.directors" on '|' and keeps only the first name, then returns the first
     * movie whose credits cast list holds a person with that name ignoring case. Movies without
     * credits cannot match; an empty token list returns null before any movie is examined.
     */
    private static Movie findMovieByDirector(List movies, Map searchTokens)
    {
    	pListUtil.pListIterator directorsIt;
    	if ((directorsIt=pStringTrimTokenizer.split(pString.valueOf(searchTokens.get("metadata.directors"), (String)null), '|')).size()<=0)
    		return null;
    	
    	Movie candidate; int n = movies.size(); String director;
    	for (int i=0; i<n; i++)
    	{
    		// On cherche le 1er réalisateur seulement
    		director = (String) directorsIt.get(0);
    		candidate = (Movie) movies.get(i);
    	    Credits movieCredits; 
    	    boolean found = false;
    	    if ((movieCredits=candidate.getCredits())!=null)
    	    {
    			List staff = movieCredits.getCast();
    			int n2 = staff.size();
    			for (int j=0; j<n2; j++)
    			{
    				TmdbCastMember person = (TmdbCastMember) staff.get(j);
    				if (person.getName().equalsIgnoreCase(director))
    				{
    					found = true;
    					break;
    				}
    			}
    		}
    		if (found)
    		{
    			return candidate;
    		}
    	}
    	return null;
    }
    /**
     * Works in two phases. First it counts, for each movie, how many '|'-separated genre tokens
     * appear among the names in its "genres" array, and keeps the movie with the highest count;
     * with tokens "Drama|Comedy", a movie tagged with both beats one tagged Drama only. Only if no
     * movie matched any token does it try each token as a pMediaGenre and return the first movie
     * that genre matches on genres plus countries, languages and the client's preferred languages.
     */
    private Movie findMovieByGenre(List movies, Map searchTokens)
    {
    	String genre;
    	pListUtil.pListIterator genresIt;
    	if ((genresIt=pStringTrimTokenizer.split(pString.valueOf(searchTokens.get("metadata.genre"), (String)null), '|')).size()<=0)
    		return null;
    	
    	Movie bestCandidate = null,
    		  candidate; 
    	int   bestCandidateMatches = 0,
    		  matchedGenres = 0,
    		  n = movies.size(), 
    		  n2 = genresIt.size(); 
    	pMediaGenre genre2;
    	for (int i=0; i<n; i++)
    	{
    		candidate = (Movie) movies.get(i);
    		matchedGenres = 0;
			for (int j=0; j<n2; j++)
			{
				if (!pString.isValid(genre=(String)genresIt.get(j)))
					continue;
    			Movie movie = candidate;
    		    boolean found = false;
    			// Leaving this labelled block abandons the current genre for this movie when it
    			// has no "genres" array or a null entry, so that genre simply does not count.
    			handleGenre:
    			if (pString.isValid(genre))
    			{
    				JSONArray genres; JSONObject genreObj;
    				if ((genres=movie.getJSONArray("genres"))==null)
    					break handleGenre;
    				else
    					for (int j2=0; j2<genres.size(); j2++)
    					{
    						if ((genreObj=(JSONObject)genres.get(j2))==null)
    							break handleGenre;
    						else
    							if (pMediaGenre.equals(genreObj.getString("name"), genre))
    							{
    		    					found = true;
    		    					break;
    							}
    					}
    			}
    			if (found)
    				matchedGenres++;
    		}
    		// Strictly greater, so on equal counts the earlier movie in the list is kept and a
    		// movie with zero matches is never chosen.
    		if (matchedGenres>bestCandidateMatches)
    		{
    			bestCandidate = candidate;
    			bestCandidateMatches = matchedGenres;
    		}
    	}
    	if (bestCandidate!=null)
			return bestCandidate;
    	
    	List movies2; Movie candidate2;
    	for (int j=0; j<n2; j++)
		{
			if ((genre2=pMediaGenre.getInstance(genre=(String) genresIt.get(j)))==null)
				continue;
			movies2 = movies;
			for (int i2=0, n3=movies2.size(); i2<n3; i2++)
			{
				candidate2 = (Movie) movies2.get(i2);
				// The origin_country and original_language fields are tried first;
				// production_countries and spoken_languages are the second chance for the same
				// movie before moving on.
				if ( genre2.matches(candidate2.getStrings(new String[] { "genres", "name" }), 
						            candidate2.getStrings(new String[] { "origin_country" }), 
						            candidate2.getStrings(new String[] { "original_language" }),
						            this.getPreferredLangs()) )
				{
					return candidate2;
				}
				else if ( genre2.matches(candidate2.getStrings(new String[] { "genres", "name" }), 
  						 				 candidate2.getStrings(new String[] { "production_countries", "iso_3166_1" }), 
  						 				 candidate2.getStrings(new String[] { "spoken_languages", "iso_639_1" }),
  						 				 this.getPreferredLangs()) )
				{
					return candidate2;
				}
			}
		}
    	
    	return null;
    }
    /**
     * Runs up to two searches: first with cleanQuery (original title preferred, punctuation turned
     * into spaces), then with the canonicalized display title. Each reply is resolved by
     * matchMovieByTitle against the display title, and the second search is sent only when the
     * first yields no movie; null means neither did.
     */
    public final Movie getMovieByTitle2(String title, String originalTitle, String appendToResponse, String language, Map additionalData) 
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getMovieByTitle('", title, "', '", null, "')" );
        String tmdbtitle = cleanQuery(title, originalTitle);
        pURLBuilder url = new pURLBuilder("/3/search/movie", 
    			new Object[] { "api_key", getConfigHandler().getValidString(apiKey), "query", tmdbtitle });
        JSONObject searchJSON = this.fetchJson(url.toString());
        JSONArray results;
        if ((results=searchJSON.getJSONArray("results"))!=null)
        {
        	Movie movie;
        	if ((movie=matchMovieByTitle(title, null, language, additionalData, results))!=null)
        		return movie;
        }
        CharSequence canonicalTitle = pHumanText.canonicalize(title, 0, title.length());
        // The same builder is cleared and reused, so the second request carries only the new path
        // and parameters.
        url.clear();
        url.setPath("/3/search/movie", new Object[] { "api_key", getConfigHandler().getValidString(apiKey), "query", canonicalTitle });
        searchJSON = this.fetchJson(url.toString());
        if ((results=searchJSON.getJSONArray("results"))!=null)
        {
        	Movie movie;
        	if ((movie=matchMovieByTitle(title, null, language, additionalData, results))!=null)
        		return movie;
        }
        return null;
	}
	/**
	 * Pass one keeps every search hit whose title, or else original title, matches the simplified
	 * title, fetching each in full. Only when none matches does pass two fetch every hit and test
	 * all its known titles with matchesName. One match is returned as is; several are narrowed by
	 * additionalData in the order director, collection, runtime, genre, and otherwise the first
	 * match wins. A null entry or missing id aborts with null.
	 */
	private Movie matchMovieByTitle(String title, String appendToResponse, String language, Map additionalData, JSONArray results) 
    {
    	if (results==null)
    		return null;
    	int n = results.size();
    	if (n<=0)
    		return null;
    	JSONObject currentMovieJSON;
    	String tmdbID, 
    		   title2;
    	List matches = null;
    	
    	// Collect the movies whose title or original title matches
		String simplifiedTitle = simplifyTitle(title);
    	for (int i=0; i<n; i++)
    	{
    		if ((currentMovieJSON=results.getJSONObject(i))==null)
    			return null;
    		else
    			if ((tmdbID=currentMovieJSON.getString("id"))==null)
    				return null;
    			else if ((title2=currentMovieJSON.getString("title"))!=null && titlesMatch(simplifiedTitle, title2))
    			{
    				if (matches==null)
    					matches = new ArrayList();
    				matches.add(getMovieByID2(tmdbID, appendToResponse, language));
    			}
    			else if ((title2=currentMovieJSON.getString("original_title"))!=null && titlesMatch(simplifiedTitle, title2))
    			{
    				if (matches==null)
    					matches = new ArrayList();
    				matches.add(getMovieByID2(tmdbID, appendToResponse, language));
    			}
    	}
    	if (matches==null)
    	{
        	// Parse each movie
        	for (int i=0; i<n; i++)
        	{
        		if ((currentMovieJSON=results.getJSONObject(i))==null)
        			return null;
        		else
        			if ((tmdbID=currentMovieJSON.getString("id"))==null)
        				return null;
        			else
        			{
        				Movie currentMovie = getMovieByID2(tmdbID, appendToResponse, language);
        				String[] movieTitles=currentMovie.getTitles();
        				int nTitles = movieTitles.length;
        				for (int j=0; j<nTitles; j++)
        					if ((matchesName(title, movieTitles[j])))
        					{
        						if (matches==null)
        							matches = new ArrayList();
        						matches.add(currentMovie);
        						break;
        					}
        			}
        	}
    	}
    	if (matches==null)
    		return null;
    	switch (matches.size())
    	{
    	case 0:
    		return null;
    	case 1:
    		return (Movie) matches.get(0);
    	default:
    		Movie movie;
    		if (additionalData!=null)
    		{
    			if ((movie=findMovieByDirector(matches, additionalData))!=null)
    				return movie;
    			if ((movie=findMovieByCollection(matches, additionalData))!=null)
    				return movie;
    			if ((movie=findMovieByRuntime(matches, additionalData))!=null)
    				return movie;
    			if ((movie=findMovieByGenre(matches, additionalData))!=null)
    				return movie;
    		}
    		return (Movie) matches.get(0);
    	}
    }
	/**
	 * Uses originalTitle when present and replaces each of ":-/!_" with a space without collapsing
	 * repeats; "Alien: Resurrection" becomes "Alien  Resurrection" with two spaces.
	 */
	private static String cleanQuery(String title, String originalTitle)
	{
		String ret = originalTitle!=null ? originalTitle : title;
		final String unacceptableChars = ":-/!_";
		for (int i=0, n=unacceptableChars.length(); i<n; i++)
			ret = ret.replace(unacceptableChars.charAt(i), ' ');
		return ret;
	}
	/**
	 * Searches by the cleaned original title (the display title when none is given), then fetches
	 * every hit in full and returns the first whose "imdb_id" equals imdbid ignoring case. imdbid
	 * must not be null, since equalsIgnoreCase is called on it for each hit that has an IMDb id.
	 */
	public final Movie getMovieByIMDBID2(String title, String originalTitle, String imdbid, String appendToResponse, String language) 
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getMovieByIMDBID('", title, "', ", imdbid, ", '", null, "')" );
		
		if (originalTitle==null)
			originalTitle = title;
		
		// /3/search/movie?
		String tmdbtitle = originalTitle;
		// Remove unacceptable characters, spaces inserted
		final String unacceptableChars = ":-/!_";
		for (int i=0, n=unacceptableChars.length(); i<n; i++)
			tmdbtitle = tmdbtitle.replace(unacceptableChars.charAt(i), ' ');
        JSONObject searchJSON = this.fetchJson(
        		new pURLBuilder("/3/search/movie", 
    			 new Object[] { "api_key", getConfigHandler().getValidString(apiKey), "query", tmdbtitle }).toString());
        JSONArray results;
        if ((results=searchJSON.getJSONArray("results"))==null)
        	return null;
        else 
        { int n = results.size(); 
        	JSONObject movieJSON; String tmdbID;
        	for (int i=0; i<n; i++)
        	{
        		if ((movieJSON=results.getJSONObject(i))==null)
        			return null;
        		else
        			if ((tmdbID=movieJSON.getString("id"))==null)
        				return null;
        			else
        			{
        				Movie mdbMovie;
        				String movieIMDBID;
        				if (((movieIMDBID=(mdbMovie=getMovieByID2(tmdbID, null, language)).getString("imdb_id"))!=null) && 
        					(imdbid.equalsIgnoreCase(movieIMDBID)))
        					return getMovieByID2(tmdbID, null, language);
        			}
        	}
        }
		return null;
	}
	/**
	 * The search query uses cleanQuery, while matching uses simplifyTitle on the original title,
	 * falling back to the display title; a missing results array or no match gives null.
	 */
	public final Movie getMovieByTitleAndYear2(String title, String originalTitle, int year, String appendToResponse, String language) 
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), new StringBuilder().append("getMovieByTitleAndYear('").append(title).append("', ").append(year).append(", '").append((String)null).append("')").toString() );
		
		// /3/search/movie?
		String tmdbtitle = cleanQuery(title, originalTitle);
        JSONObject searchJSON = this.fetchJson(
        		new pURLBuilder("/3/search/movie", 
    			 new Object[] { "api_key", getConfigHandler().getValidString(apiKey), "query", tmdbtitle }).toString());
        JSONArray results; Movie movie;
        if ((results=searchJSON.getJSONArray("results"))!=null)
        	if ((movie=matchMovieByTitleAndYear(simplifyTitle( (originalTitle!=null ? originalTitle : title) ), year, null, results, language))!=null)
	        	return movie;
		return null;
	}	
    /**
     * Accepts a release_date starting with the year or one year either side. Pass one counts
     * matching hits and gives up with null when more than one matches, treating that as ambiguous.
     * Pass two returns the first matching hit from the search data; pass three fetches each hit in
     * full and rechecks its detailed title and date. results must not be null, as its size is read
     * before any check.
     */
    private Movie matchMovieByTitleAndYear(String title, int year, String appendToResponse, JSONArray results, String language) 
    {
    	int n = results.size();
    	JSONObject currentMovieJSON;
    	String tmdbID,
    		   releaseDate,
    		   title2,
    		   year0, year1, year2;
    	int nMatches;
    	// For year 1999 the accepted prefixes are "1999", "1998" and "2000", so a release_date of
    	// "1998-12-03" still counts.
    	year0 = pString.toString(year);
    	year1 = pString.toString(year-1);
    	year2 = pString.toString(year+1);
    	
    	nMatches = 0;
    	
    	// Suppose que des titres de films sortis la même année peuvent porter un même nom
    	// Vérifie qu'il n'y en a pas 2 ici, ou plus le cas échéant 
    	title = simplifyTitle(title);
    	for (int i=0; i<n; i++)
    	{
    		if ((currentMovieJSON=results.getJSONObject(i))==null)
    			return null;
    		else
    			if (currentMovieJSON.getString("id")==null)
    				return null;
    			else 
    			{
    				// Parse each movie details
    				title2 = currentMovieJSON.getString("title");
    				releaseDate = currentMovieJSON.getString("release_date");
					if (title2!=null && titlesMatch(title, title2))
					{
		    			if (releaseDate.equals(year0) || releaseDate.startsWith(year0))
							// OK, matches
		    				nMatches++;
		    			else if (releaseDate.equals(year1) || releaseDate.startsWith(year1))
		    				// One year earlier is accepted
		    				nMatches++;
		    			else if (releaseDate.equals(year2) || releaseDate.startsWith(year2))
		    				// One year later is accepted
		    				nMatches++;
					}
					else if ((title2=currentMovieJSON.getString("original_title"))!=null && titlesMatch(title, title2))
						if (releaseDate.equals(year0) || releaseDate.startsWith(year0))
							// OK, matches
		    				nMatches++;
		    			else if (releaseDate.equals(year1) || releaseDate.startsWith(year1))
		    				// One year earlier is accepted
		    				nMatches++;
		    			else if (releaseDate.equals(year2) || releaseDate.startsWith(year2))
		    				// One year later is accepted
		    				nMatches++;
    			}
    	}
    	// Two or more hits in the year window make the title ambiguous, so no movie is guessed.
    	if (nMatches>1)
    		return null;
    	
    	// Demande la même chose mais cette fois-ci on retient le premier match
    	for (int i=0; i<n; i++)
    	{
    		if ((currentMovieJSON=results.getJSONObject(i))==null)
    			return null;
    		else
    			if ((tmdbID=currentMovieJSON.getString("id"))==null)
    				return null;
    			else 
    			{
    				// Parse each movie details
    				title2 = currentMovieJSON.getString("title");
    				releaseDate = currentMovieJSON.getString("release_date");
					if (title2!=null && titlesMatch(title, title2))
					{
		    			if (releaseDate.equals(year0) || releaseDate.startsWith(year0))
							// OK, matches
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year1) || releaseDate.startsWith(year1))
		    				// One year earlier is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year2) || releaseDate.startsWith(year2))
		    				// One year later is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
					}
					else if ((title2=currentMovieJSON.getString("original_title"))!=null && titlesMatch(title, title2))
						if (releaseDate.equals(year0) || releaseDate.startsWith(year0))
							// OK, matches
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year1) || releaseDate.startsWith(year1))
		    				// One year earlier is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year2) || releaseDate.startsWith(year2))
		    				// One year later is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
    			}
    	}
    	// Demande la même chose mais cette fois-ci on requête tout et on cherche
    	for (int i=0; i<n; i++)
    	{
    		if ((currentMovieJSON=results.getJSONObject(i))==null)
    			return null;
    		else
    			if ((tmdbID=currentMovieJSON.getString("id"))==null)
    				return null;
    			else 
    			{
    				// Parse each movie details
    				Movie movie = getMovieByID2(tmdbID, appendToResponse, language);
    				title2 = movie.getString("title");
    				releaseDate = movie.getString("release_date");
					if (title2!=null && titlesMatch(title, title2))
					{
		    			if (releaseDate.equals(year0) || releaseDate.startsWith(year0))
							// OK, matches
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year1) || releaseDate.startsWith(year1))
		    				// One year earlier is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year2) || releaseDate.startsWith(year2))
		    				// One year later is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
					}
					else if ((title2=movie.getString("original_title"))!=null && titlesMatch(title, title2))
						if (releaseDate.equals(year0) || releaseDate.startsWith(year0))
							// OK, matches
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year1) || releaseDate.startsWith(year1))
		    				// One year earlier is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
		    			else if (releaseDate.equals(year2) || releaseDate.startsWith(year2))
		    				// One year later is accepted
	    					return getMovieByID2(tmdbID, appendToResponse, language);
    			}
    	}
    	return null;
	}
    /**
     * Fetches the collection, then makes a second request to its images endpoint and attaches that
     * reply with setImages before returning the collection.
     */
    public final Collection getCollectionByID2(String collectionID, String appendToResponse, String language) 
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), new StringBuilder().append("getCollectionByID('").append(collectionID).append("', '").append(appendToResponse).append("')").toString() );

        JSONObject collectionJSON = fetchJson(new StringBuilder().append("/3/collection/").append(collectionID).append("?api_key=").append(getConfigHandler().getValidString(apiKey)).append(pString.isValid(appendToResponse) ? new StringBuilder().append("&append_to_response=").append(appendToResponse).toString() : "").toString());
         Collection collection = new Collection(this, collectionJSON, null);
         String path = new StringBuilder().append("/3/collection/").append(collectionID).append("/images?api_key=").append(getConfigHandler().getValidString(apiKey)).toString();
         JSONObject imagesJSON = fetchJson(path);
         collection.setImages(imagesJSON);
         if (pString.isValid(null))
         {
        	 imagesJSON = fetchJson(new StringBuilder(path).append("&language=").append((String)null).toString());
             Collection collectionFR = new Collection(this, imagesJSON, null);
             collectionFR.setFallback(collection);
             return collectionFR;
         }
         else
        	 return collection;
	}
	/**
	 * Only a null appendToResponse is replaced by the default list of sub-resources, so passing
	 * any other value changes what the reply contains. With a valid language a second request is
	 * made with that language, and the localized Movie is returned with the untranslated one set
	 * as its fallback.
	 */
	public final Movie getMovieByID2(String tmdbID, String appendToResponse, String language) 
	{
		if (appendToResponse==null)
			appendToResponse = "casts,images,alternative_titles,keywords,trailers,translations,releases,recommendations"; 
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getMovieByID('", tmdbID, "', '", appendToResponse, "')" );
        String path = new StringBuilder().append("/3/movie/").append(tmdbID).append("?api_key=").append(getConfigHandler().getValidString(apiKey)).append(pString.isValid(appendToResponse) ? new StringBuilder().append("&append_to_response=").append(appendToResponse).toString() : "").toString();
        JSONObject movieJSON = fetchJson(path);
        Movie movie = new Movie(this, movieJSON, null);
        if (pString.isValid(language))
        {
            movieJSON = fetchJson(new StringBuilder().append(path).append("&language=").append(language).toString());
            Movie movieLOC = new Movie(this, movieJSON, language);
            movieLOC.setFallback(movie);
            return movieLOC;
        }
        else
       	 	return movie;
	}	
	/**
	 * Searches people by the name with ":-/!_" replaced by spaces, adding include_adult only when
	 * it is true, and returns the full record of the first hit whose name passes matchesName and
	 * that has an id.
	 */
	private Person findPersonByName(String name, String appendToResponse, boolean includeAdult)
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getPersonByName('", name, "', '", appendToResponse, "', ", Boolean.toString(includeAdult), ")" );
		
		// /3/search/person?
		String tmdbname = name;
		// Remove unacceptable characters, spaces inserted
		final String unacceptableChars = ":-/!_";
		for (int i=0, n=unacceptableChars.length(); i<n; i++)
			tmdbname = tmdbname.replace(unacceptableChars.charAt(i), ' ');
		pURLBuilder put = new pURLBuilder("/3/search/person", 
		   		new Object[] { "api_key", getConfigHandler().getValidString(apiKey), "query", tmdbname });
		if (includeAdult)
			put.param("include_adult", true);
        JSONObject searchJSON = this.fetchJson(put.toString());
        JSONArray results;
        if ((results=searchJSON.getJSONArray("results"))==null)
        	return null;
        else 
        { 
        	int n = results.size(); 
        	JSONObject personJSON; 
        	String tmdbID, tmdbname2; 
        	for (int i=0; i<n; i++)
        	{
        		if ((personJSON=results.getJSONObject(i))==null)
        			return null;
        		else
        			if ((tmdbname2=personJSON.getString("name"))!=null && matchesName(name, tmdbname2)
        				&& (tmdbID=personJSON.getString("id"))!=null)
	        		{
	        			return getPersonByID2(tmdbID, appendToResponse);
	        		}
        	}
        }
		return null;
	}
	/**
	 * With no movie titles this is a plain name search. Otherwise a name match is accepted at once
	 * when it is the only search hit; when there are several hits, each title in movies is
	 * resolved through getMovieByTitle2 and checked with hasPersonId. The person is confirmed once
	 * found in every listed movie or in three of them, so two titles need both while five titles
	 * need any three; unconfirmed hits are passed over.
	 */
	public final Person searchPersonByName(String name, List movies, String appendToResponse, boolean includeAdult)
	{
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getPersonByName('", name + "', [" + pString.toString(movies) + "], '" + (String)null + "', ", Boolean.toString(includeAdult), ")" );
		if (movies==null || movies.size()==0)
			return findPersonByName(name, null, includeAdult);
		
		// /3/search/person?
		String tmdbname = name;
		// Remove unacceptable characters, spaces inserted
		final String unacceptableChars = ":-/!_";
		for (int i=0, n=unacceptableChars.length(); i<n; i++)
			tmdbname = tmdbname.replace(unacceptableChars.charAt(i), ' ');
		pURLBuilder put = new pURLBuilder("/3/search/person", 
 			    		new Object[] { "api_key", getConfigHandler().getValidString(apiKey), "query", tmdbname });
		if (includeAdult)
			put.param("include_adult", true);
        JSONObject searchJSON = this.fetchJson(put.toString());
        JSONArray results;
        if ((results=searchJSON.getJSONArray("results"))==null)
        	return null;
        else 
        { 
        	int n = results.size(); 
        	JSONObject personJSON; String tmdbID, tmdbname2;
        	for (int i=0; i<n; i++)
        	{
        		if ((personJSON=results.getJSONObject(i))==null)
        			return null;
        		else
        			if ((tmdbname2=personJSON.getString("name"))!=null && matchesName(name, tmdbname2)
        				&& (tmdbID=personJSON.getString("id"))!=null)
        				if (results.size()==1)
        					return getPersonByID2(tmdbID, null);
	        			else
	        			{
	        				int matches = 0; 
	        				for (Iterator it=movies.iterator(); it.hasNext(); )
	        				{
	        					Movie movie;
	        					// Elements of movies are cast to String and used as titles, so the
	        					// list must hold title strings, not Movie objects, and each one
	        					// costs a full title lookup.
	        					if ((movie=getMovieByTitle2((String)it.next(), null, null,null, null))!=null)
	        						if (movie.hasPersonId(tmdbID))
	        						{
	        							matches++;
	        							if (matches==movies.size() || matches>=3)
	        								return getPersonByID2(tmdbID, null);
	        						}
	        				}
	        			}
        	}
        }
		return null;
	}
	/**
	 * A null appendToResponse is replaced by "images,credits", so the person's images and credits
	 * come back in the same reply.
	 */
	private Person getPersonByID2(String tmdbID, String appendToResponse) 
    {
		if (appendToResponse==null)
			appendToResponse = "images,credits";
        if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( getTracePrefix(), "getPersonByID('", tmdbID, "', '", appendToResponse, "')" );
		pURLBuilder url = new pURLBuilder();
		url.setPath("/3/person/", tmdbID);
		url.param("api_key", getConfigHandler().getValidString(apiKey));
		if (pString.isValid(appendToResponse))
			url.param("append_to_response", appendToResponse);
        JSONObject personJSON = this.fetchJson(url.toString());
        return new Person(this, personJSON);
    }	
	/**
	 * Takes a path relative to the base URL; checkHTTPS runs against that base before the
	 * inherited invoke is called, and the unwrapped reply is cast to JSONObject, so a reply of
	 * another type fails here with a ClassCastException.
	 */
	private JSONObject fetchJson(String url)
	{
		JSONObject retVal;
		checkHTTPS(getBaseURL(), url);
		retVal = (JSONObject)pAPIResponse.valueOf(super.invoke(url, null, pJSONUtil.CONVERTER_TO_JSON, true, true));
		return retVal;
	}
	/**
	 * Holds configurationLock for the whole lookup, so concurrent callers wait while one fills the
	 * cache. The saved body is reused when its timestamp is positive and pDateUtil.compareDates
	 * reports it equal to now; a parse failure falls through to a network fetch, which both fills
	 * the cache and saves body and time to user properties. A failed fetch is logged and null is
	 * returned, leaving the cache empty so the next call tries again.
	 */
	public final Configuration getConfiguration()
	{
        synchronized (configurationLock)
        {
        	if (configurationCache==null)
        	{
        		String body = getConfigHandler().getString(configurationBody);
        		long lastModified = getConfigHandler().getLong(configurationLastModified);
        		if (body!=null && lastModified>0l && pDateUtil.compareDates(System.currentTimeMillis(), lastModified)==0)
        		{
                    try
                    {
                        return (configurationCache=new Configuration(this, (JSONObject) JSONSerializer.toJSON(body)));
                    }
                    catch (Exception ignore) {}
        		}
                try
                {
                    JSONObject json = fetchJson(new StringBuilder().append("/3/configuration?api_key=").append(getConfigHandler().getValidString(apiKey)).toString());
                    configurationCache = new Configuration(this, json);
                    configurationBody.setValue(this.getUserProperties(), this, json.toString());
                    configurationLastModified.setValue(this.getUserProperties(), this, pString.toString(System.currentTimeMillis()));
                }
                catch (Exception ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() ) pStaticTraceImpl.error( getTracePrefix(), "Failed to get TMDB configuration", ex );
                }
        	}
        	return configurationCache;
        }
	}
	
	private static boolean matchesName(String name, String tmdbname2)
	{
		if (pMediaUtil.compareStringsIgnoreCase(name, tmdbname2, true)==0)
			return true;
		
		// Compare against the name decoded as UTF-8
    	byte[] bytes = tmdbname2.getBytes();
    	char[] chars = pStringCoding.decode(pUseEncoding.CHARSET_UTF_8, bytes, 0, bytes.length);
    	int len = name.length();
    	if (len==chars.length)
    	{
    		for (int i=0; i<len; i++)
    			if (Character.toLowerCase(name.charAt(i)) != Character.toLowerCase(chars[i]))
    				return false;
    		return true;
    	}
		return false;
	}
	/**
	 * Normalizes a title for comparison: '&' becomes "and", the phrase "The Movie" is dropped, and
	 * any character other than ASCII letters, digits or a single inner space turns into one space,
	 * with case kept. A builder is made only at the first character needing change; until then the
	 * title is kept as is and returned trimmed. "Fast & Furious: The Movie" yields "Fast and
	 * Furious", and "Amélie" yields "Am lie".
	 */
	private static String simplifyTitle(String title)
	{
    	StringBuilder sb = null; 
		for (int i=0,  
			n=title.length(), 
			prevCh=0,
			ch=0,
			length;
			 i<n; 
			 i++)
		{
			prevCh = ch;
			ch = title.charAt(i);
    		if (ch=='&')
			{
				if (sb==null)
				{
					sb = new StringBuilder();
					// Copies the untouched prefix before the first changed character, so later
					// steps can append to it.
					sb.append(title, 0, i);
				}
				length = sb.length();
    			// Adding a space only when the last one is not a space keeps runs of replaced
    			// characters to a single separator.
    			if (length>0 && sb.charAt(length-1)!=' ')
    				sb.append(' ');
    			sb.append("and ");
			}    		
    		else if (pString.startsWith(title, i, n, "The Movie"))
    		{
				if (sb==null)
				{
					sb = new StringBuilder();
					sb.append(title, 0, i);
				}
				length = sb.length();
    			if (length>0 && sb.charAt(length-1)!=' ')
    				sb.append(' ');
    			// Moves past the phrase and the character after it, since the loop's own increment
    			// adds one more.
    			i+=9;
    		}
    		else if ('a'<=ch && ch<='z')
    		{
    			if (sb!=null)
    				sb.append((char)ch);
    		}
    		else if ('A'<=ch && ch<='Z')
    		{
    			if (sb!=null)
    				sb.append((char)ch);
    		}
    		else if ('0'<=ch && ch<='9')
    		{
    			if (sb!=null)
    				sb.append((char)ch);
    		}
    		else if (ch==' ' && sb==null && i>0 && prevCh!=' ')
    		{
    			// Single space between words, kept as is
    		}
    		else // Character does not match 
    		{
				if (sb==null)
				{
					sb = new StringBuilder();
					sb.append(title, 0, i);
				}
				length = sb.length();
    			if (length>0 && sb.charAt(length-1)!=' ')
    				sb.append(' ');
    		}
		}
		if (sb!=null)
		{
    		// Removes the spaces the rewrite may have left at either end, such as the one from a
    		// trailing colon.
    		while (sb.length()>0 && sb.charAt(0)==' ')
				sb.delete(0, 1);
    		while (sb.length()>0 && sb.charAt(sb.length()-1)==(char)' ')
				sb.delete(sb.length()-1, sb.length());
		}
    	return sb!=null ? sb.toString() : title.trim();
	}
	/**
	 * Both titles are simplified, then compared with logical case-insensitive equality; if exactly
	 * one starts with "The ", those four characters are skipped on that side, so "The Matrix"
	 * matches "Matrix" but "The Matrix" does not match "A Matrix".
	 */
	private static boolean titlesMatch(String title, String title2)
	{
		title = simplifyTitle(title); title2 = simplifyTitle(title2);
		
    	if (pHumanText.equalsToLogicalIgnoreCase(title, 0, title.length(), title2, 0, title2.length()))
    		return true;

    	boolean startsWithThe  = pString.startsWithIgnoreCase(title, "The "),
    			startsWithThe2 = pString.startsWithIgnoreCase(title2, "The ");
    	if (startsWithThe && !startsWithThe2)
    	{
    		if (pHumanText.equalsToLogicalIgnoreCase(title, 4, title.length(), title2, 0, title2.length()))
    			return true;
    	}
    	else if (!startsWithThe && startsWithThe2)
    	{
    		if (pHumanText.equalsToLogicalIgnoreCase(title, 0, title.length(), title2, 4, title2.length()))
    			return true;
    	}
		return false;
	}
	public final static TmdbApiClient getDefaultInstance()
	{
		// Uses the library's default preferred-language list, so it returns the same cached client
		// as getInstance called with that list.
		return getInstance(pLocaleUtil.DEFAULT_LANGS_PREFERRED);
	}
	/**
	 * The cache key joins the languages with "|", so {"fr","en"} and {"en","fr"} get different
	 * clients, while equal lists always share one instance and its state.
	 */
	public synchronized final static TmdbApiClient getInstance(String[] langsPreferred)
	{
		TmdbApiClient ret;
		String retID = pStringList.toString(langsPreferred, "|", false); 
		synchronized (clientCache)
		{
			if ((ret=(TmdbApiClient)clientCache.get(retID))==null)
				clientCache.put(retID, ret = new TmdbApiClient(langsPreferred));
		}
		return ret;
	}
}
