/*
 * Client for a TV series database API that finds series by title across several language lists,
 * fetches a series by id, and strips configured words from episode text matches. A search runs
 * from findSeries, which orders the languages, to searchSeries, which tries title variants, to
 * searchSeriesByName, which queries the search endpoint and matches names and aliases in three
 * passes. Every request goes through requestJSON, which logs in or refreshes the bearer token
 * under a lock, and then invokeRequest, which fails fast on paths that a static blacklist has
 * recorded as not found.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pAPIClient$pAPIClient_Converter;
import tv.selridor.fwrk.net.pAPIClient$pAPIResponse;
import tv.selridor.fwrk.net.pHttpClient$pException_Forbidden;
import tv.selridor.fwrk.net.pHttpClient$pException_NotFound;
import tv.selridor.fwrk.net.pHttpClient$pException_Unauthorized;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pBlackList;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pString$pTextMatch;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pListUtil$pListIterator;

/**
 * API Client for TheTVDB.com
 */
public final class TTVDBClient extends pAPIClient  {
    private static pConfigObfuscatedProperty API_KEY_PROPERTY         = new pConfigObfuscatedProperty("api.(${ID}).api.key","#YXWvqatExLg2OgX/+CMmAXwkbP3NYTZF8q8gruUYHRZFXtbQ97xCVRsbFmSoLuVmcATpTOWv2vWWbTl+xEol0Q==", true, true, true, false, true);	 
    private static pConfigObfuscatedProperty USER_KEY_PROPERTY        = new pConfigObfuscatedProperty("api.(${ID}).api.userkey","#De6hrlDeOUi42wHXrKAJF+OKQW6oue4FlMuxSk5dBjuypLWCoQIV0E4PfG30qsx2ErokOwcCbjQfq/tAUHJ/cw==", true, true, true, false, true);	   
    private static pConfigObfuscatedProperty USERNAME_PROPERTY        = new pConfigObfuscatedProperty("api.(${ID}).api.username","#AIxoSU/zZilwH9HmkYBijeEAjzJBKOXrfp7/NKpfy9+EmndHgnASHjXHT7eDg6dRJkydsZAdEHsLZQ0eRbDEzg==", true, true, true, false, true);	
    
	/**
	 * Base of every relative request path: invokeRequest prefixes it to URLs starting with '/',
	 * and login and token refresh build their URLs from it.
	 */
	private static pConfigProperty   API_BASE_URL_PROPERTY            = new pConfigProperty("api.(${ID}).api.url.base","https://api.thetvdb.com", true, true, true, true);					
	private static pConfigProperty   SITE_BASE_URL_PROPERTY           = new pConfigProperty("api.(${ID}).url.base","https://www.thetvdb.com", true, true, true, true);	
	
	/**
	 * Words that removeIgnoredWords strips from episode text matches; each configured string may
	 * hold several words, which are tokenized and trimmed one by one.
	 */
	private static pConfigProperty   EPISODE_TITLE_REMOVE_WORDS_PROPERTY  = new pConfigProperty("api.(${ID}).search.episode.title.remove.words","episode", true, true, true, true);
	
	/**
	 * Pattern and replacement pairs that normalizeTitle applies in order: even slots hold the
	 * Pattern, odd slots the text. The space-collapsing rule comes last so gaps left by earlier
	 * rules merge, e.g. "Law and Order: SVU" becomes "Law & Order  SVU" and then "Law & Order
	 * SVU".
	 */
	private static final Object[] NAME_REPLACEMENTS = {
        Pattern.compile(" and "), " & ",
        Pattern.compile(":"), " ",
        Pattern.compile("-"), " ",
        Pattern.compile(" +"), " ",
    };
	
	public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.ttvdb.pAPIClient_TTVDB2";					
	
	private static TTVDBClient instance = null;
	
	/**
	 * Used in place of a search response when the request fails with forbidden or not found, so
	 * matching sees an empty data array and the search yields no result instead of an error.
	 */
	private static JSONObject EMPTY_DATA = (JSONObject)JSONSerializer.toJSON("{\"data\":[]}");	
	
	/**
	 * Static, so shared by every client instance: holds canonical request paths that once returned
	 * not found, and invokeRequest rejects those paths without contacting the server.
	 */
	private static pBlackList blackList = new pBlackList();	
	
	/**
	 * Authorization header value including the "Bearer " prefix, null until the first login;
	 * tokenTime holds the millisecond clock reading of the last login or refresh and drives expiry
	 * in requestJSON.
	 */
	private String token;
	private long tokenTime;
	
	/**
	 * Serializes the token check, login and refresh so that concurrent requests renew the token
	 * only once.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	
	private static String[] JSON_HEADERS = new String[] {"Content-Type","application/json","Accept","application/json"};
	
	
    public TTVDBClient() {
        this("*");
    }
	
	private TTVDBClient(String profileID) {
		super(profileID);	
		
    }
	

	public String getBaseURL() {
		return this.getConfigHandler().getValidString(API_BASE_URL_PROPERTY);
	}
	
	public String getSiteURL() {
		return this.getConfigHandler().getValidString(SITE_BASE_URL_PROPERTY);
	}
	
	public String getTracePrefix() {
		return "TTVDBApi2";
	}

	public SeriesData findSeries(String showName){
	    return searchSeries(showName, null);
	}
	
	// Each character at an even index is replaced by the one following it
	private static String simplifyName(String name) {
        // Example: "Grey's Anatomy: Extra" becomes "Grey s Anatomy  Extra" after the loop and
        // "Grey s Anatomy Extra" after the collapse; the result is not trimmed.
        for (int i = 0; i < 12; i +=2) {
            name = name.replace(": - ' ! _ & ".charAt(i),  ": - ' ! _ & ".charAt(i+1));
        }
        return name.replaceAll(" +", " ");
    }

	/**
	 * Only the first title is normalized; callers pass the second one already normalized (nTitle),
	 * and the comparison ignores case.
	 */
	private boolean matchesName(String title1, String title2) {
	    title1 = normalizeTitle(title1);
	    return title1.equalsIgnoreCase(title2);        
    }
	private static String normalizeTitle(String title1) {
        for (int i = 0; i < NAME_REPLACEMENTS.length; i+=2) {
            title1 = ((Pattern)NAME_REPLACEMENTS[i]).matcher(title1).replaceAll(NAME_REPLACEMENTS[i+1].toString());
        }
        return title1;
    }
	
    /**
     * Tries each valid title in list order and returns the first series found by the
     * language-ordered search; blank entries are skipped and a null list gives null.
     */
    public SeriesData findSeries(final pListUtil$pListIterator titles, final pSearchLanguages languages) {
		if (titles == null)
			return null;
		
		int i = 0;
		int size = titles.size();
		while (i<size) {
			String str;
			if (pString.isValid(str = (String)titles.get(i))) {
				SeriesData seriesData;
				if ((seriesData = findSeries(str, languages)) != null)
					return seriesData;
			}
		
			i++;
		}
		return null;		
	}
	/**
	 * Array form of the list search: the first valid title with a hit wins, and a null array gives
	 * null.
	 */
	public SeriesData findSeries(final String[] titles, final pSearchLanguages languages){
		if (titles == null)
			return null;
		
		int i = 0;
		int size = titles.length;
		String str;
		while (i<size) {
			if (pString.isValid(str = titles[i])) {
				SeriesData seriesData;
				if ((seriesData = findSeries(str, languages)) != null)
					return seriesData;
			}
		
			i++;
		}
		return null;
	}
	
	
	/**
	 * Tries the title with the preferred languages in order, then with no language, then with each
	 * subtitle language, then with each remaining language that is not also a subtitle language,
	 * and returns the first hit. languages must not be null, and each attempt may issue several
	 * network searches.
	 */
	public SeriesData findSeries(String title, final pSearchLanguages languages) {
		
		int i = 0;
		final int size = languages.countPreferredLanguages();
		SeriesData seriesData;
		while (i<size) {
			String language;
			if (pString.isValid(language = languages.getPreferredLanguage(i)) && ((seriesData = searchSeries(title, language)) != null))
				return seriesData;
				 
			i++;
		}
		if ((seriesData = searchSeries(title, null)) != null){
			return seriesData;
		}
			
		i = 0;
		final int slang = languages.countSubtitleLanguages();
		while (i<slang) {
			String ilanguage;
			if (pString.isValid(ilanguage = languages.getSubtitleLanguage(i))) {
				pStaticTraceImpl.info(this.getTracePrefix(), "Search by sub-title lang: ", ilanguage);
				if ((seriesData = searchSeries(title, ilanguage)) != null)
					return seriesData;
			}
			 
			i++;
		}
		
		i = 0;
		final int ilang = languages.countLanguages();
		while (i<ilang) {
			String ilanguage;
			if (pString.isValid(ilanguage = languages.getLanguage(i))) {
				// Skips languages already tried in the subtitle loop.
				if (!languages.hasSubtitleLanguage(ilanguage)) {
					pStaticTraceImpl.info(this.getTracePrefix(), "Search by lang: ", ilanguage);
					if ((seriesData = searchSeries(title, ilanguage)) != null)
						return seriesData;
				}
			}
			
			i++;
		}
		return null;
		
	}
	
	/**
	 * Requests /series/<id> with caching and wraps its data object with the requested language; a
	 * missing data object raises an exception that SneakyThrows lets through without a throws
	 * clause.
	 */
	@SneakyThrows
	public SeriesData getSeriesByID(String showID, String language){
		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByID('", showID, "', ", language, ")");
		
		String urlBuilt = "/series/" +showID;		
		JSONObject tvShows = this.requestJSON(urlBuilt,language,true);
		
		JSONObject data;
		if ((data = tvShows.getJSONObject("data")) == null)
			throw new Exception("Cannot find data...");
		else
			return new SeriesData(this, data, language);
				
		
	}

	// Tries the full title, then the part after the last ':', then the part after the first '-'
	private SeriesData searchSeries(String title, String language) {
		SeriesData result;

		if (((result = searchSeriesByName(title, title, language)) != null)){
			return result;
		}

		String name = title;
		int t;
		// Cuts after each colon in turn, so the variant is the text after the last colon, e.g.
		// "Star Trek: The Next Generation" gives "The Next Generation"; a colon at index 0 ends
		// the loop.
		while ((t = name.indexOf(':'))>0) {
			name = name.substring(t + 1).trim();
        }
		
		// Variants are searched with the full title as the query, so normalized alias matching
		// still compares against the whole title; a variant that is blank or equal to the title is
		// skipped.
		if (pString.isValid(name) && !name.equals(title)){			
			if (((result = searchSeriesByName(title, name, language)) != null)){
				return result;
			}
		}
		
		name = title;
		// Only the first dash counts, and a leading dash is ignored, e.g. "Doctor Who - Torchwood"
		// gives "Torchwood".
		if ((t=title.indexOf('-'))>0) {
			 name = title.substring(t + 1).trim();
        }

		if (pString.isValid(name) && !name.equals(title)){
			if (((result = searchSeriesByName(title, name, language)) != null)){
				return result;
			}
		}
		return null;

	}
	
	@SneakyThrows
	private SeriesData searchSeriesByName(String query, String title, String language) {
        JSONObject tvShows;
	    if (pStaticTraceImpl.isDebugEnabled())
	        pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language, ")");	    
	    try{           
            String urlBuilt = new pURLBuilder("/search/series").param("name", title).toString();
            tvShows = this.requestJSON(urlBuilt,language,true);
	    }catch(pHttpClient$pException_Forbidden ex){
            tvShows = EMPTY_DATA;
          
        }catch(pHttpClient$pException_NotFound ex){	     
             tvShows = EMPTY_DATA;          
        }        
        JSONArray tvShowList;
        if ((tvShowList = tvShows.getJSONArray("data")) == null)
            throw new Exception("Cannot find data...");
        int count = tvShowList.size();      
        // Prefer a direct match on the name or its aliases first
        final String nTitle = normalizeTitle(query);
        if (pStaticTraceImpl.isDebugEnabled()) {
            for (int i = 0; i < count; i++) {
                JSONObject tvShow = tvShowList.getJSONObject(i);
                String proposal = tvShow.getString("seriesName");
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): api proposal: ", proposal);                
            }
        }
        for (int i = 0; i < count; i++) {
            JSONObject tvShow = tvShowList.getJSONObject(i);
            String proposal = tvShow.getString("seriesName");
            // Pass one compares the proposed series name with the searched variant over both full
            // lengths, ignoring case; on a miss, the aliases are checked against the normalized
            // query.
            boolean matched = pHumanText.equalsToLogicalIgnoreCase(proposal, 0, proposal.length(), title, 0, title.length());
            if (matched) {                
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: ", proposal);
                return new SeriesData(this, tvShow, language);
            } else {
                JSONArray aliases = tvShow.getJSONArray("aliases");
                if (aliases != null) {
                    int aliasCount = aliases.size();
                    for (int a = 0; a < aliasCount; a++) {
                        String aliasValue = aliases.getString(a);
                        // An alias entry may hold several names separated by '|'; each trimmed,
                        // non-blank name is checked on its own.
                        StringTokenizer tkns = new StringTokenizer(aliasValue, "|");
                        while (tkns.hasMoreTokens()) {
                            String alias = tkns.nextToken().trim();
                            if (!pString.isValid(alias)) {
                                continue;
                            }
                            
                            if (matchesName(alias, nTitle)) {
                                if (pStaticTraceImpl.isDebugEnabled())
                                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: ", alias);
                                return new SeriesData(this, tvShow, language);
                            }
                        }
                    }
                }
            }
        }
        
        // Check again with simplified names
        for (int i = 0; i < count; i++) {
            JSONObject tvShow = tvShowList.getJSONObject(i);
            String proposal = tvShow.getString("seriesName");
            // Pass two simplifies only the proposal, so it matches when the searched variant
            // already uses spaces for punctuation, e.g. the proposal "Grey's Anatomy" becomes
            // "Grey s Anatomy" and equals a searched "grey s anatomy" ignoring case.
            String newpro = simplifyName(proposal);
            if (newpro.equalsIgnoreCase(title)) {            
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: ", proposal);
                return new SeriesData(this, tvShow, language);
            } else {
                JSONArray aliases = tvShow.getJSONArray("aliases");
                if (aliases != null) {
                    int aliasCount = aliases.size();
                    for (int a = 0; a < aliasCount; a++) {
                        String aliasValue = aliases.getString(a);
                        StringTokenizer tkns = new StringTokenizer(aliasValue, "|");
                        while (tkns.hasMoreTokens()) {
                            String alias = tkns.nextToken().trim();
                            if (!pString.isValid(alias)) {
                                continue;
                            }
                            
                            if (simplifyName(alias).equalsIgnoreCase(title)) {
                                if (pStaticTraceImpl.isDebugEnabled())
                                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: ", alias);
                                return new SeriesData(this, tvShow, language);
                            }
                        }
                    }
                }
            }
        }
        
        // Pass three repeats the same search with caching requested; a path blacklisted by a
        // not-found on the first request fails at once and becomes the empty result.
        try{           
            String urlBuilt = new pURLBuilder("/search/series").param("name", title).toString();
            tvShows = this.requestJSON(urlBuilt,language,true);
        }catch(pHttpClient$pException_Forbidden ex){
            tvShows = EMPTY_DATA;
          
        }catch(pHttpClient$pException_NotFound ex){           
             tvShows = EMPTY_DATA;          
        }
                     
        if ((tvShowList = tvShows.getJSONArray("data")) == null)
            throw new Exception("Cannot find data...");
        count = tvShowList.size();
        if (pStaticTraceImpl.isDebugEnabled()) {
            for (int i = 0; i < count; i++) {
                JSONObject tvShow = tvShowList.getJSONObject(i);
                String proposal = tvShow.getString("seriesName");
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): api proposal: ", proposal);                
            }
        }
        for (int i = 0; i < count; i++) {
            JSONObject tvShow = tvShowList.getJSONObject(i);
            String proposal = tvShow.getString("seriesName");
            
            // Pass three compares the normalized series name with the normalized query, and
            // compares each alias entry whole, without splitting on '|'.
            if (matchesName(proposal,nTitle)){
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: ", proposal);
                return new SeriesData(this, tvShow, language);
                
            } else{
            JSONArray aliases = tvShow.getJSONArray("aliases");
            if (aliases != null){
                int aliasCount = aliases.size();
                for (int a = 0; a < aliasCount; a++) {
                    String proposalAlias = aliases.getString(a);
                    if (matchesName(proposalAlias,nTitle)) {
                        if (pStaticTraceImpl.isDebugEnabled())
                            pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: ", proposalAlias);
                        return new SeriesData(this, tvShow, language);
                    }
                }
            }
            }
        }
        if (pStaticTraceImpl.isDebugEnabled())
            pStaticTraceImpl.debug(getTracePrefix(), "getTVShowByName('", title, "', ", language,"): found: null");
        return null;
	}
	
	/**
	 * Posts the API key, user key and username as a JSON body to the login path, stores the
	 * returned token with the "Bearer " prefix and restarts the expiry clock. Only requestJSON
	 * calls it, and it does so while holding the lock.
	 */
	private void login(){			
		String url = getBaseURL() +"/login";
		checkHTTPS(getBaseURL(), url);
		JSONObject response = (JSONObject) super.post(url, JSON_HEADERS, pJSONUtil.CONVERTER_TO_JSON, 
				"{\"apikey\": \"" +this.getConfigHandler().getValidString(API_KEY_PROPERTY) + "\",\"userkey\": \"" +this.getConfigHandler().getValidString(USER_KEY_PROPERTY) +"\",\"username\": \"" +this.getConfigHandler().getValidString(USERNAME_PROPERTY) + "\"}");
		
		this.token = "Bearer "+response.getString("token");
		
		this.tokenTime = System.currentTimeMillis();
		
	}
	
	/**
	 * Makes sure a usable token exists while holding the lock, then sends the request outside the
	 * lock with the language and token as headers. cache is passed on to invokeRequest as its
	 * persistent flag.
	 */
	@SneakyThrows
	private JSONObject requestJSON(String url, String language, boolean cache){
		
		 
		this.lock.lock(); 
		 
		try{
		
			// Tokens are renewed once 23 hours have passed: 23 * 60 * 60 * 1000 = 82,800,000 ms
			// after the last login or refresh.
			final long EXPIRATION_TIME = 23 * 60 * 60 * 1000;
			if (this.token == null){
				this.login();
				
			}else if (System.currentTimeMillis() >= this.tokenTime+EXPIRATION_TIME ){
				
				try {
					String refresh_token_url = getBaseURL() +"/refresh_token";				
					checkHTTPS(getBaseURL(), refresh_token_url);
					// The refresh call sends the current token and asks for no caching; an
					// unauthorized answer falls back to a full login.
					JSONObject response = (JSONObject) pAPIClient$pAPIResponse.valueOf(super.invoke(refresh_token_url, new String[]{"Accept","application/json","Authorization",this.token}, pJSONUtil.CONVERTER_TO_JSON, false,true));				
					this.token = "Bearer "+response.getString("token");
					this.tokenTime = System.currentTimeMillis();					
				}catch(pHttpClient$pException_Unauthorized ex){
					this.login();									
				}
				
			}
			
			if (this.token == null ){
				throw new Exception("Cannot authenticate to API");
				
			}
		}finally{   
			lock.unlock();  
		} 
		
		checkHTTPS(getBaseURL(), url);		
		// Headers are alternating name and value pairs; language is null when a search runs
		// without a language.
		return (JSONObject)pAPIClient$pAPIResponse.valueOf(invokeRequest(url, new String[]{"Accept-Language",language,"Authorization",this.token},pJSONUtil.CONVERTER_TO_JSON, cache));
		
	}
	
	/**
	 * Relative URLs starting with '/' get the API base prepended, so url must not be empty. The
	 * canonical path built from the URL and the header list is the blacklist key: a blacklisted
	 * path throws not found without a network call, and a fresh not-found is recorded before it is
	 * rethrown.
	 */
	private pAPIClient$pAPIResponse invokeRequest(String url, String[] argumentAndHeaderList, pAPIClient$pAPIClient_Converter bodyConverter, boolean persistent) {
		if (url.charAt(0) == '/') {
            url = getBaseURL() +url;			
		}		
		String cannicalPath = pURLFileCache.canonicalize(pURLUtil.create(url), argumentAndHeaderList);
        if (blackList.isBlackListed(cannicalPath)) {
            throw new pHttpClient$pException_NotFound(cannicalPath);
        }
        try {
            return super.invoke(url, argumentAndHeaderList, bodyConverter, persistent,true);
        } catch (pHttpClient$pException_NotFound ex) {
            blackList.put(cannicalPath);
            throw ex;
        }        
    }

	/**
	 * Removes every configured ignore word from the given match, which is changed in place and
	 * returned; null input is returned as null. With the default setting, "episode" is removed.
	 */
	public pString$pTextMatch removeIgnoredWords(pString$pTextMatch textMatch) {
		if(textMatch != null){
			List<?> toIgnore = getConfigHandler().getStrings(EPISODE_TITLE_REMOVE_WORDS_PROPERTY, null);
			int j=0;
			final int size = toIgnore.size();
			
			while (j<size) {
				String str;
				if (pString.isValid(str = (String)toIgnore.get(j))) {
					StringTokenizer removeWords = pStringList.tokenizer(str, null);
			        while(removeWords.hasMoreTokens()){
			            String word = removeWords.nextToken();
			            if (pString.isValid(word = pString.trim(word))){
			                textMatch.removeWord(word);
			            }
			        }
					
				}
			
				j++;
			}
		
			
		}
		
		return textMatch;
	}

	
    
	/**
	 * Creates one client for the default "*" profile on first use, synchronized; the public
	 * constructor still allows other instances, which each keep their own token but share the
	 * static blacklist.
	 */
	public static synchronized TTVDBClient getInstance() {
		if (instance == null){
			instance = new TTVDBClient();
		}
		return instance;
	}	
	
}
