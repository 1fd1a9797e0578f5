/*
 * Scrapes a streaming provider's HTML title pages to find movies and TV shows and add them to a
 * media library. A static block registers a root instance for the configured hosts. Each reader
 * calls loadBody first, then pulls Open Graph meta tags, class or data-uia elements and JSON-LD
 * values out of getBody. findMediasImpl either expands cached clients of this type through
 * findMore or, if none were processed, walks the configured root pages. Discovered pages reach
 * addDiscoveredMovieToLibrary, which writes one file per episode for shows and passes movies to
 * addToLibrary for language, track, genre and cast metadata.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.provider.util.pProviderClientUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSwingUtil;

public class pDisneyPlusMedia
	extends pProviderClient
{
	/**
	 * Every log call in this class uses this prefix, and getTracePrefix returns it.
	 */
	public static final String TRACE_PREFIX = "Disney+";
	
/**
 * The default host list is read in the static block and passed to registerForHosts, so changing it
 * changes which hosts map to this client.
 */
public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", 
		"disneyplusoriginals.disney.com", true, true, true, false);

public static final pConfigProperty PROP_API_URL_BASE = 
	new pConfigProperty("api.(${ID}).url.base", 
		"https://disneyplusoriginals.disney.com", true, true, true, true);

/**
 * findFromRoot splits this value on '|', so several root pages can be configured in one string.
 */
public static final pConfigProperty PROP_API_URL_SEARCH = new pConfigProperty("api.(${ID}).url.search", 
		"https://disneyplusoriginals.disney.com" +
			"/show/the-mandalorian", true, true, true, true);

/**
 * A single client shared by all instances: getAPIClient returns it, getBaseURL reads its
 * configuration and addMovie sends its search request through it.
 */
protected static pBaseClient m_data_default_client = new pBaseClient();
  
static {
	// User properties are set before the host list is read, so registration uses the configured
	// hosts rather than only the default.
	m_data_default_client.setUserProperties(pDisneyPlusMedia.class);
	pDisneyPlusMedia i_root = new pDisneyPlusMedia((String)null);
	pProviderClient.register(i_root);
	pProviderClient.registerForHosts(
		m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), 
		i_root);
}


	public pDisneyPlusMedia(pSwingUtil.pJobContext p_context) 
	{
		super(p_context);
	}

	public pDisneyPlusMedia(String p_url)
	{
		super(p_url);
	}
	
	public pDisneyPlusMedia(String p_url, String p_body, String p_expected_title)
	{
		super(p_url, p_body, p_expected_title);
	}
	
  	@Override
	public String getTracePrefix()
	{
		return TRACE_PREFIX;
	}
	
	@Override	
	public pBaseClient getAPIClient()
	{
		return m_data_default_client;
	}
	
	/**
	 * Uses og:type when present and returns true only for "video.tv_show". Without it, the page
	 * counts as a show only if og:url contains "/show/" after position 0. A missing og:url gives
	 * false.
	 */
	@Override
	public boolean isTVShow() 
		throws java.net.MalformedURLException, Exception
	{
		CharSequence value = null;
		
		loadBody();
		
		value = pHTMLUtil.getElementAttributeByAttribute(getBody(), 0, "property", "og:type", "content");
		if(!pString.isValid(value)) {
			// Without a page type, fall back to the show path in the page URL
			value = pHTMLUtil.getElementAttributeByAttribute(getBody(), 0, "property", "og:url", "content");
			if(pString.isValid(value)) {
				if(pString.indexOfString(value, 0, value.length(), "/show/") > 0) return true; else return false;
			} else return false;
		} else return pString.equals(value, "video.tv_show");		
	}
	
  	/**
  	 * Suffixes handed to the shared title helper together with this client.
  	 */
  	public static final String[] TITLE_TRAILS = new String[] {" (Theatrical Version)", 
  		" (With Bonus Content)",
  		" (With Bonus Content)",
  		" (4K UHD)"
  		};	
	
	@Override
	public String getTitle() 
		throws java.net.MalformedURLException, Exception
	{
		loadBody();
		return pProviderClientUtil.getTitle(this, TITLE_TRAILS);
	}
	
	@Override
	public String getYear()
		throws java.net.MalformedURLException, Exception
	{
		loadBody();
		// Tries the "year" class first and then the alternate class. The trimmed start and end
		// positions of the found text go to parseYear.
		CharSequence i_nyear = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "class", "year");
		if(!pString.isValid(i_nyear)) 
			i_nyear = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "class", "title-info-metadata-item item-year");
		if(pString.isValid(i_nyear)) {
			return parseYear(i_nyear, pStringUtil.trimStart(i_nyear), pStringUtil.trimEnd(i_nyear));
		}
		
		return null;
	}	
	
	@Override
	public String getDuration()
		throws java.net.MalformedURLException, Exception
	{
		CharSequence i_nyear;
		
		loadBody();
		
		// Returns the trimmed text of the "duration" element, or null when that element is missing
		// or its value is invalid.
		i_nyear = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "class", "duration");
		if(pString.isValid(i_nyear)) return i_nyear.toString().trim(); 
		else return null;
	}
	
	/**
	 * Matches the base host, a two-letter language code with an optional "-xx" region, then
	 * "/title/" and digits. For example "/en-gb/title/123" matches, but "/eng/title/123" does not.
	 */
	public static final Pattern i_url_pattern1 = Pattern.compile
		("https://www.netflix.com/[A-Za-z][A-Za-z](-[A-Za-z][A-Za-z]){0,1}/title/[0-9]+");

	public static final Pattern i_url_pattern2 = Pattern.compile
		("https://www.netflix.com/title/[0-9]+");
	
	public static boolean isURL(String p_url) 
	{
		String i_base = getBaseURL();
		
		if(p_url.startsWith(i_base)) {
			if(p_url.length() > i_base.length()) {
				if(p_url.charAt(i_base.length()) != '/') return false;
			} else return false;
		} else return false;
		
		// The nested if/else returns false only when neither pattern matches.
		if(!i_url_pattern1.matcher(p_url).matches())
		if(!i_url_pattern2.matcher(p_url).matches())
			return false;
		else return true;
		else return true;
	}
	
	/**
	 * Maps a country segment to its "/<country>/title/" link prefix. The map is static and shared
	 * by all instances, so every access synchronizes on it.
	 */
	private static HashMap<String, String> m_country_prefixes = new HashMap<String, String>();
		
	@Override
	public void findMore(ArrayList<String> p_list, Map<String, pProviderClient> p_cache)
		throws java.net.MalformedURLException, Exception
	{
		// The country defaults to "gb" when the response URL has no "/title/" after position 0.
		String i_url, i_country = "gb", i_id, i_next_url, i_prefix=null; 
		int i_pos, i_next, i_end;
		
		loadBody();
		
		i_pos = getResponseURL().indexOf("/title/");
		if(i_pos > 0) {
			i_country = pFilenameUtil.basename(getResponseURL(), 0, i_pos);
		}
		
		// The page's own id is the last path segment of the request URL. It is used below to skip
		// links back to this page.
		i_id = pFilenameUtil.basename(getURL());		
		String m_body = getBody();
		
		i_next = 0;
		// Link prefix of the response country, shared by all instances
		synchronized(m_country_prefixes) {
			i_prefix = m_country_prefixes.get(i_country);
			if(i_prefix == null) {
				m_country_prefixes.put(i_country, i_prefix = "/" + i_country + "/title/");
			}
		}
		// Each search starts one past the previous match, so the scan moves forward and stops when
		// indexOf returns -1. A match at index 0 is never found. Each link runs up to the next
		// double quote and is made absolute with the base URL.
		while((i_next = m_body.indexOf(i_prefix, i_next+1)) > 0) {
			if((i_end = m_body.indexOf('"', i_next)) > 0) {
				i_next_url = m_body.substring(i_next, i_end);
				if(pFilenameUtil.basename(i_next_url).equals(i_id)) continue;
				i_url = getBaseURL() + i_next_url;							
				if(isURL(i_url) && !p_list.contains(i_url)) {
					// URLs already in the list or in the cache are skipped, so repeated links on
					// one page add one entry.
					if(p_cache.containsKey(i_url)) continue;
					p_list.add(i_url);
				}				
			}
		}		
	}
	
	
	/**
	 * Appends Media Library with discovered TV Shows from this Movie Media Provider.
	 * Implementation also searches existing Provider Clients and adds discovered Provider Clients to them.
	 * @param p_library the media Library to update.
	 * @param p_cache existing Provider Clients.
	 * @throws java.net.MalformedURLException
	 * @throws Exception 
	 */
	public void findMore(pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
		throws java.net.MalformedURLException, Exception
	{
		loadBody();
		String i_url, i_next_url, m_body = getBody(); 
		// This prefix is fixed, not taken from configuration. Each link is taken verbatim from the
		// prefix up to the next double quote.
		final String i_prefix = "https://disneyplusoriginals.disney.com/show/";
		int i_next, i_end;
		
		i_next = 0;
		while((i_next = m_body.indexOf(i_prefix, i_next+1)) > 0) {
			if((i_end = m_body.indexOf('"', i_next)) > 0) {
				i_next_url = m_body.substring(i_next, i_end);
				i_url = i_next_url;
				if(isURL(i_url)) {						
					// A null cache is replaced by a local map. Duplicates are still skipped within
					// this call, but the caller never sees the new map.
					if(p_cache == null) p_cache = new HashMap<String, pProviderClient>();
					else if(p_cache.containsKey(i_url)) continue;
					
					pDisneyPlusMedia i_nmovie = new pDisneyPlusMedia(i_url);
					// Unavailable pages are skipped before caching, so a later pass will try them
					// again.
					if(!i_nmovie.isAvailable()) continue;
					// The page is cached before being added, so later occurrences of the same link
					// on any page are skipped.
					p_cache.put(i_url, i_nmovie);
					i_nmovie.addDiscoveredMovieToLibrary(p_library, true, false);	
				}				
			}
		}		
	}
	
	/**
	 * addMovie checks for this same identifier with hasProvider before searching.
	 */
	@Override
	public String getProvider() {
		return "netflix";
	}
	
	/**
	 * Creates the client with a null body and the expected title, using the three-argument
	 * constructor.
	 */
	@Override
	public pProviderClient create(String p_url, String p_expected_title) {
		return new pDisneyPlusMedia(p_url, null, p_expected_title);
	}	

	/**
	 * Cached clients of this type are expanded first. The configured roots are searched only when
	 * the cache is null or holds none of them. Each failure is logged and the loop moves on, and
	 * stopped() is checked before each client.
	 */
	@Override
	protected void findMediasImpl(pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
	{
		pProviderClient[] i_cacheds;
		int i_countProcessed=0;
		
		if(p_cache != null)	{
			// The values are copied to an array first because findMore adds entries to p_cache
			// during the loop. Iterating the live values view would see those changes. The status
			// total counts cached clients of every type.
			i_cacheds = p_cache.values().toArray(OBJECT_EMPTY_ARRAY);
			for(pProviderClient i_cached : i_cacheds) {
				if(i_cached instanceof pDisneyPlusMedia) {
					if(stopped()) return;
					i_countProcessed++;
					try {
						setStatus(pString.toString(i_countProcessed), "/", pString.toString(i_cacheds.length), 
							": Finding more from ", i_cached.getURL(), "...");
						
						((pDisneyPlusMedia)i_cached).findMore(p_library, p_cache);
					} catch (Exception ex) {
						if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, 
							"Failed to find more from URL: ", pString.valueOf(i_cached.getURL(),"null"), ex);
					} 
				}
			}
			// The root URLs are only searched when no cached client was processed
			if(i_countProcessed > 0) return;
		}
		
		if(stopped()) return;
		
		findFromRoot(p_library,p_cache);
	}
	
	/**
	 * The int array is the tokenizer's cursor between calls. The loop ends when no '|'-separated
	 * token is left. A failing root is logged and the next one is still tried.
	 */
	private void findFromRoot(pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
	{		
		String i_urls = m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH);
		pDisneyPlusMedia i_cached;
		String i_url = null;
		int[] i_data = new int[1];
		while((i_url = pStringTrimTokenizer.nextToken(i_urls, '|', i_data)) != null) {	
			if(stopped()) return;			
			i_cached = new pDisneyPlusMedia(i_url);
			try {				
				i_cached.loadBody(true);
				i_cached.findMore(p_library, p_cache);
			} catch (Exception ex) {
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, 
					"Failed to find more from URL: ", pString.valueOf(i_cached.getURL(),"null"), ex);
			}
		}
	}

	
	/**
	 * Searches the web for a library title, tries each matching link from the result page, and
	 * adds the first one that is a movie with the same name (ignoring case) and a release year
	 * within one of the title's year. It returns null when the title already has this provider,
	 * has no year, nothing matches, or any step outside the per-link handling fails.
	 */
	public static pMediaLibrary.pMediaLibrary_FutureTask addMovie(pMovies_Movie p_group)
	{
		if(p_group.getMediaLibrary().hasProvider(p_group, "netflix"))
			return null;
		
		String i_year, i_url, i_q, i_search, i_ntitle, i_nyear;
		
		try {
			i_year = p_group.getAdditionalName();
			// Because a title without a year returns here, the query below always ends with "
			// <year>".
			if(!pString.isValid(i_year)) return null;
			
			i_q = pURLEncoder.encode("netflix "+p_group.getName()+(pString.isValid(i_year) ? ' ' + i_year : ""), 
				pUseEncoding.CHARSET_UTF_8);
			
			i_search = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke("https://www.google.com/search?q=" + 
				i_q + "&oq=" + i_q + "&sourceid=chrome&ie=UTF-8"));
			
			
			int i_last=0, i_pos = 0;
			pNetflixMedia i_nmovie;
			// Scans the search result text for each occurrence of the base URL and cuts a link up
			// to the next double quote. Links that fail pNetflixMedia.isURL are skipped.
			while((i_pos = i_search.indexOf(getBaseURL(), i_pos+1)) > 0) {
				i_last = i_search.indexOf('"', i_pos); 
				if(i_last > 0) {
					i_url = i_search.substring(i_pos, i_last);
					if(!pNetflixMedia.isURL(i_url)) continue;
					try {
						i_nmovie = new pNetflixMedia(i_url);
						if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Trying ", i_url, "...");
						if(i_nmovie.isTVShow()) {
							if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Trying ", i_url, "... is TV Show.");
							continue;
						}
						i_ntitle = i_nmovie.getTitle();
						// A missing or different title goes on to the next link.
						if(!pString.isValid(i_ntitle)) continue;
						if(!pString.equalsIgnoreCase(i_ntitle, p_group.getName())) continue;
						i_nyear = i_nmovie.getYear();
						// A matching title whose page has no year ends the whole search with null
						// rather than trying the next link.
						if(!pString.isValid(i_nyear)) return null;
						// A non-numeric year in the title throws here. The Throwable handler below
						// catches it, logs it and moves on to the next link.
						int i_iyear = Integer.parseInt(i_year);
						int i_inyear = pIntegerUtil.parseIntTrim(i_nyear, 0, i_nyear.length());
						
						if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Trying ", i_url, "... is movie: ", i_ntitle, " (", i_nyear.toString(), ")");
						
						// Accept a release year off by one
						if(i_iyear != i_inyear) if(i_iyear-1 != i_inyear) if(i_iyear+1 != i_inyear) continue;
						
						// This point is reached only within one year: a title year of 2019 accepts
						// a page year of 2018, 2019 or 2020 and skips 2021. The stored title and
						// year come from the library title, not from the page.
						HashMap<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
						i_metadata.put("metadata.title", p_group.getName());
						i_metadata.put("metadata.year", p_group.getAdditionalName());
						i_metadata.put("metadata.library.owner", p_group.getMediaLibrary().getOwnerID());
						return i_nmovie.addToLibrary(p_group.getMediaLibrary(), i_metadata);						
					} catch(Throwable t) {
						if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, 
							"Failed to add URL: ", pString.valueOf(i_url,"null"), t);
					}
				}
			}
			
			return null;
		} catch (Exception ex) {
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, 
				"Failed to find netflix movie for: ", pString.valueOf(p_group,"null"), ex);
			return null;
		}
	}		

	/**
	 * Shows go to the episode path with the library owner ID set only when the add is not
	 * user-initiated. Everything else takes the inherited movie path.
	 */
	@Override	
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library, boolean p_check, boolean p_user)
		throws java.net.MalformedURLException, Exception
	{
		pStaticTraceImpl.info(TRACE_PREFIX, "Trying (find more) ", getURL(), "...");
		
		if(isTVShow()) {
			HashMap<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
			if(p_user == false) i_metadata.put("metadata.library.owner", p_library.getOwnerID());
			return addTVShowToLibrary(p_library,	
				i_metadata,
				p_check);
		} else return super.addDiscoveredMovieToLibrary(p_library, p_check, p_user);
	}	
	
	private pMediaLibrary.pMediaLibrary_FutureTask addTVShowToLibrary(pMediaLibrary p_library, 
		Map<CharSequence, Object> p_metadata,
		boolean p_check)
		throws java.net.MalformedURLException, Exception
	{
		loadBody();
		// Seasons are counted, not read from the page. i_episode counts the named episodes seen so
		// far, starting at 1. A parsed number of 1 that differs from this count starts a new
		// season. For episodes 1, 2, 3, 1, the second "1" arrives with the count at 4, so the
		// season becomes 2.
		int i_end, i_episode=1, i_season=1, i_pos=0, i_epis;
		String i_img=null;
		
		CharSequence value = null;		
		ArrayList<File> i_files = null;
		
		if(p_metadata == null) p_metadata = new HashMap<CharSequence, Object>();

 		
		String i_body = getBody();
		String i_tvshow = getTitle();
		
		value = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:description", "content");
		if(pString.isValid(value))
			p_metadata.put("metadata.tvshow.description", value.toString());

		// The show-level rating is stored only when pContentRating recognises the JSON-LD value.
		String i_rating = pString.valueOf(pJSONLD.getValue(i_body,
			"contentRating"),null);
		pContentRating i_r = pContentRating.getInstance(i_rating);
		if(i_r != null)	p_metadata.put("metadata.tv.content.rating", i_r.toString());				

		pBaseStringBuilder i_genres = new pBaseStringBuilder();
		// Genres are joined with a leading '|' before each one. After each genre the search moves
		// on to the next '<' after that element.
		while((i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
			"class", "more-details-item item-genres")) >= 0) {
		
			i_end = i_body.indexOf('<', i_pos); 
			value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
				"class", "more-details-item item-genres");
			
			if(pString.isValid(value)) {								
				i_genres.append('|');
				i_genres.append(value);
			}
			
			i_pos = i_end;
		}
		
		i_pos = 0;
		// Each pass finds an image, then the episode name, runtime and synopsis, in that order.
		// Each is searched from the previous element's position. At the end of the pass i_pos
		// moves to the '<' after the last element read.
		while(true) {
			value = pHTMLUtil.getElementAttributeByAttribute(i_body, i_pos, 
				"class", "title-episode-img", "src");
			
			// Both class-based and data-uia-based page layouts are supported. The data-uia
			// attribute is tried only when the class lookup finds nothing.
			if(!pString.isValid(value)) {
				value = pHTMLUtil.getElementAttributeByAttribute(i_body, i_pos, 
					"data-uia", "episode-thumbnail-image", "src");
			} 
			
			if(pString.isValid(value)) i_img = value.toString(); else i_img = null;

			
			i_epis = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
				"class", "title-episode-name");
			
			if(i_epis < 0) 
				i_epis = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
					"data-uia", "episode-title");
			
			if(i_epis < 0) break; else i_pos = i_epis;

			i_end = i_body.indexOf('<', i_pos);
			
			value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
				"class", "title-episode-name");
			
			if(value == null) 
				value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
					"data-uia", "episode-title");
			
			if(value == null) break;
				String i_name = value.toString();

			if(pString.isValid(i_name)) {				
				// Episode names are "<number>. <title>"
				int i_dot = i_name.indexOf('.');
				// A name without a dot makes the whole call return null, and no prepared episode
				// is added to the library.
				if(i_dot < 0) return null;
				// For "3. Chapter Three", this parses 3 from the text before the dot. The stored
				// title is the trimmed text after it, "Chapter Three".
				i_epis = pIntegerUtil.parseInt(i_name, 0, i_dot, 10);
				
				// Numbering restarting at 1 begins a new season
				if(i_epis != i_episode && i_epis == 1) {
					i_season++;
				}

				// With p_check false every episode is prepared. Otherwise only episodes not
				// already in the library are prepared. Both branches advance i_episode, so skipped
				// episodes still count for season detection.
				if(!p_check || !hasTVEpisode(p_library, i_tvshow, i_season, i_epis)) {
					pMetadataImpl i_map = new pMetadataImpl();
					i_map.put("metadata.show", i_tvshow); 
					
					i_map.put("metadata.season", pString.toString(i_season));
					i_map.put("metadata.type", "TV Show");
					i_map.put("metadata.provider", getProvider()); 
					i_map.put("metadata.tv.episode", pString.toString(i_epis));
					i_map.put("metadata.title", pStringUtil.trim(i_name, i_dot+1, i_name.length()));
					i_map.put("metadata.year", getYear());
					
					if(i_genres.length() > 0)
						i_map.put("metadata.genre", i_genres.toString());
					
					if(pString.isValid(i_img))
						i_map.put("metadata.image.url", i_img);
					
					i_epis = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
						"class", "title-episode-runtime");
					
					if(i_epis < 0)
						i_epis = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
							"data-uia", "episode-runtime");
					
					// A missing runtime or synopsis ends the loop. Episodes prepared before that
					// point are still passed to p_library.add.
					if(i_epis < 0) break;
					i_pos = i_epis;
					
					i_end = i_body.indexOf('<', i_pos);
					value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
						"class", "title-episode-runtime");
					
					if(value == null)
						value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
							"data-uia", "episode-runtime");
					
					if(value == null) break; else i_map.put("metadata.length", parseDuration(value.toString()));
					
										
					i_epis = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
						"class", "title-episode-synopsis");
					
					if(i_epis < 0)
						i_epis = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, 
							"data-uia", "episode-synopsis");
					
					if(i_epis < 0) break;
					i_pos = i_epis;
					
					i_end = i_body.indexOf('<', i_pos);
					value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
						"class", "title-episode-synopsis");
					
					if(value == null)
						value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, 
							"data-uia", "episode-synopsis");
					
					if(value == null) break;
					
					i_map.put("metadata.description", value.toString());		
					
					// Reads the languages from the whole page, so every episode gets the same
					// audio and subtitle tracks.
					parseLanguages(i_map);
					
					// Copies the show-level values collected in p_metadata, such as description,
					// rating and owner, into each episode's map under the COPY keys.
					for(String i_copyid : COPY) {
						i_map.put(i_copyid, pString.valueOf(p_metadata.get(i_copyid), null));
					}							
					
					// Every episode file is prepared with the show page's URL.
					File i_file = p_library.prepareMovieURLFile(pURLUtil.create(getURL()), i_map, null, "TV Show");
					if(i_files == null) i_files = new ArrayList<File>();
					i_files.add(i_file);
					i_episode++;
				} else i_episode++;
			}
			
			i_pos = i_end;
		}

		// i_files is still null when no episode was prepared.
		return p_library.add(i_files, null, null);
	}
	
	/**
	 * Adds a movie page. It collects the description, JSON-LD rating and director names, the audio
	 * and subtitle languages from the labelled detail blocks, and genres and cast. It also builds
	 * a track list and then hands the metadata to the inherited addToLibrary.
	 */
	@Override
	public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(pMediaLibrary p_library, 
		Map<CharSequence, Object> p_metadata)
		throws java.net.MalformedURLException, Exception
	{
		CharSequence value = null;		
		loadBody();
		
		if(p_metadata == null) p_metadata = new HashMap<CharSequence, Object>();
		String i_body = getBody();
		int i_pos=0;
		
		pMediaTrackList i_tracks = null;
		// Track keys start at 1 because "0" is reserved for the video track, which is created with
		// the first language.
		int i_trk=1;
		
		value = pHTMLUtil.getElementValueByAttribute(i_body, 0, "data-uia", "title-info-synopsis");
		if(pString.isValid(value))
			p_metadata.put("metadata.description", value.toString());

			
		String i_rating = pString.valueOf(pJSONLD.getValue(i_body, "contentRating"), null);
		pContentRating i_r = pContentRating.getInstance(i_rating);
		if(i_r != null)	p_metadata.put("metadata.tv.content.rating", i_r.toString());	
		
		
		String i_directors = pString.valueOf(pJSONLD.getArrayValue(i_body, "director"), null);
		value = pJSONLD.getValueFromJSON(i_directors, "name");
		if(pString.isValid(value))
			p_metadata.put("metadata.directors", value.toString());

		
		pBaseStringBuilder i_bv = null;
		
		while((i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "more-details-label")) >= 0) {
			
			int i_end = i_body.indexOf('<', i_pos);
			
			value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "more-details-label");
			if(value == null) break;				
			String i_name = value.toString();
			
			if(pString.equals(i_name, "Audio:")) {
				// The content is searched from the end of the label, so it belongs to the label
				// just read.
				value = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
				if(pString.isValid(value)) {
					i_name = value.toString();
					
					StringBuilder i_slangs = new StringBuilder();
					String i_lang = null;
					
					int[] i_data = pStringTrimTokenizer.nextSubstringData();					
					while(pStringTrimTokenizer.nextSubstring(i_name, ',', i_data)) {						
						String i_olang = i_name.substring(i_data[1], i_data[2]);
						
						// For "English [original]", the end bound is pulled back so canonicalize
						// sees only "English". i_olang still holds the full text.
						if(pString.endsWith(true, i_name, i_data[1], i_data[2], " [original]")) {
							i_data[2] -= " [original]".length(); 
						}
						i_lang=pLocaleUtil.getDefaultInstance().canonicalize(i_name, i_data[1], i_data[2]);
					
						if(pString.isValid(i_lang)) {
							i_slangs.append('|');
							i_slangs.append(i_lang);
							
							if(i_tracks == null) {
								i_tracks = new pMediaTrackList();
								i_tracks.put("0", new pVideoMediaTrack("video"));
							}
							// The track is named "audio - <lang>" when the raw text equals the
							// canonical form, and the raw text otherwise.
							pAudioMediaTrack i_track = new pAudioMediaTrack(i_olang.equals(i_lang) ? 
									new StringBuilder("audio - ").append(i_lang).toString() : i_olang);
							i_track.put("metadata.lang", i_lang);
							i_tracks.put(pString.toString(i_trk), i_track);
							i_trk++;
							this.modifyTitle(p_metadata, i_lang);
						}
					}					
					
					// Each language is preceded by '|', so an empty builder means nothing was
					// recognised and no key is written.
					if(pString.isValid(i_lang = i_slangs.toString())) {
						p_metadata.put("metadata.lang", i_lang);
					}
				}				
			}
			
			if(pString.equals(i_name, "Subtitles:")) {
				value = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
				if(pString.isValid(value)) {
					i_name = value.toString();
					StringBuilder i_slangs = new StringBuilder();
					String i_lang = null;
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					
					while(pStringTrimTokenizer.nextSubstring(i_name, ',', i_data)) {
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_name, i_data[1], i_data[2]);
						if(pString.isValid(i_lang)) {
							i_slangs.append('|');
							i_slangs.append(i_lang);
							
							if(i_tracks == null) {
								i_tracks = new pMediaTrackList();
								i_tracks.put("0", new pVideoMediaTrack("video"));
							}
							pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - "+i_lang);
							i_track.put("metadata.lang", i_lang);
							i_tracks.put(pString.toString(i_trk), i_track);
							i_trk++;							
						}
					}
					
					if(pString.isValid(i_lang = i_slangs.toString())) {
						p_metadata.put("metadata.lang.subtitles", i_lang);
					}	
				}				
			}			
			
			i_pos = i_end;
		}
		
		if(i_bv != null) i_bv.setLength(0);
		List<String> i_ls = pHTMLUtil.getElementValuesByAttribute(i_body, 0, "class", "more-details-item item-genres", "</");
		for(i_pos = 0; i_pos < i_ls.size(); i_pos++) {
			value = i_ls.get(i_pos);
			
			if(pString.isValid(value)) {								
				if(i_bv == null) i_bv = new pBaseStringBuilder();
				i_bv.append('|');
				// Commas and non-breaking spaces become plain spaces, so a genre cannot contain
				// the separators used in the joined value.
				i_bv.append(value.toString().trim()
					.replace(',', ' ').replace('\u00A0', ' '));
			}
		}
		
		if(i_bv != null && i_bv.length() > 0)
			p_metadata.put("metadata.genre", i_bv.toString());
		
		if(i_bv != null) i_bv.setLength(0);
		
		i_ls = pHTMLUtil.getElementValuesByAttribute(i_body, 0, "data-uia", "more-details-item-cast", "</");
		for(i_pos = 0; i_pos < i_ls.size(); i_pos++) {
			value = i_ls.get(i_pos);
			
			if(pString.isValid(value)) {								
				if(i_bv == null) i_bv = new pBaseStringBuilder();
				i_bv.append('|');
				i_bv.append(value);
			}
		}
		
		if(i_bv != null && i_bv.length() > 0)
			p_metadata.put("metadata.actors", i_bv.toString());

		i_ls = pHTMLUtil.getElementValuesByAttribute(i_body, 0, "data-uia", "more-details-item-audio", "</");
		
		for(i_pos = 0; i_pos < i_ls.size(); i_pos++) {
			value = i_ls.get(i_pos);
			
			if(pString.isValid(value)) {
				try {
					// Only the first space-separated token of each entry is parsed. Each failure
					// is logged as a warning, and later entries are still processed.
					i_tracks = parseAudioLang(pStringTrimTokenizer.firstToken(value.toString(), ' '), p_metadata, i_tracks);
				} catch(Exception ex) {
					if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse audio: ", ex.getMessage());
				}								
			}
		}
		
		i_ls = pHTMLUtil.getElementValuesByAttribute(i_body, 0, "data-uia", "more-details-item-subtitle", "</");		
		
		for(i_pos = 0; i_pos < i_ls.size(); i_pos++) {
			value = i_ls.get(i_pos);
			
			if(pString.isValid(value)) {
				try {
					i_tracks = parseSubTitlesLang(pStringTrimTokenizer.firstToken(value.toString(), ' '), p_metadata, 
						i_tracks);
				} catch(Exception ex) {
					if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse subtitle: ", ex.getMessage());
				}
			}
		}
		
		if(i_tracks != null) p_metadata.put("metadata.tracks", i_tracks.toShortString());
		
		return super.addToLibrary(p_library, p_metadata);
	}
	
	/**
	 * Works like the labelled language scan in addToLibrary, but writes into a pMetadataImpl
	 * through addLanguage and the metadata's own track list. The episode loop uses this version.
	 */
	private void parseLanguages(pMetadataImpl p_metadata)
	throws java.net.MalformedURLException, Exception {

	String i_body, i_name;
	CharSequence value = null;
	int i_pos, i_end, i_data[], i_lend, i_lstart;
	
	i_body = getBody();	
	i_pos = 0;
	
	pMediaTrackList i_tracks;
	
	while((i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "more-details-label")) >= 0) {
		i_end = i_body.indexOf('<', i_pos);
		
		value = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "more-details-label");
		if(value == null) break;				
		i_name = value.toString();
		
		if(pString.equals(i_name, "Audio:")) {
			value = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
			if(pString.isValid(value)) {
				i_name = value.toString();
				
				i_data = pStringTrimTokenizer.nextSubstringData();
				String i_lang = null;
				while(pStringTrimTokenizer.nextSubstring(i_name, ',', i_data)) {
					i_lstart = i_data[1];
					i_lend = i_data[2];
					
					// i_lstart and i_lend keep the untrimmed bounds, so the track name below can
					// still include " [original]".
					if(pString.endsWith(true, i_name, i_data[1], i_data[2], " [original]")) {
						i_data[2] -= " [original]".length(); 
					}
					
					i_lang=pLocaleUtil.getDefaultInstance().canonicalize(i_name, i_data[1], i_data[2]);
					
					if(pString.isValid(i_lang)) {
						p_metadata.addLanguage("metadata.lang", i_lang);
						
						i_tracks = p_metadata.getMediaTrackList();
						// Putting the video track at "0" on an empty list makes the audio and
						// subtitle keys start at 1.
						if(i_tracks.size() < 1) i_tracks.put("0", new pVideoMediaTrack("video"));
						pAudioMediaTrack i_track = new pAudioMediaTrack(
							pString.equals(i_name, i_lstart, i_lend, i_lang) ? new StringBuilder("audio - ").append(i_lang).toString() : i_name.substring(i_lstart, i_lend));
						i_track.put("metadata.lang", i_lang);
						// The key is the current size. With only the video track present it is
						// "1", then "2", and so on.
						i_tracks.put(pString.toString(i_tracks.size()), i_track);
						
						modifyTitle(p_metadata, i_lang);
					}
				}
			}				
		}
		
		if(pString.equals(i_name, "Subtitles:")) {
			value = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
			if(pString.isValid(value)) {
				i_name = value.toString();
				i_data = pStringTrimTokenizer.nextSubstringData();
				String i_lang;
				
				while(pStringTrimTokenizer.nextSubstring(i_name, ',', i_data)) {
					i_lang=pLocaleUtil.getDefaultInstance().canonicalize(i_name, i_data[1], i_data[2]);
					
					if(pString.isValid(i_lang)) {
						p_metadata.addLanguage("metadata.lang.subtitles", i_lang);
						
						i_tracks = p_metadata.getMediaTrackList();
						if(i_tracks.size() < 1) i_tracks.put("0", new pVideoMediaTrack("video"));
						pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - "+i_lang);
						i_track.put("metadata.lang", i_lang);
						i_tracks.put(pString.toString(i_tracks.size()), i_track);
					}
				}
			}			
		}			
		
		i_pos = i_end;
	}
}	

/**
 * isURL, both findMore methods and addMovie use this configured base URL.
 */
public static String getBaseURL()
{
	return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
}

}
