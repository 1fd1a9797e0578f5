/*
 * Scrapes BBC iPlayer film pages for title, year and duration, and findMovies walks the configured
 * A–Z listing pages to add each available episode link to a media library. The static block
 * registers a root instance and maps the configured hosts to it. All instances share one default
 * client whose configuration supplies the URLs and the title prefixes and suffixes. Each getter
 * calls loadBody before reading getBody, and isTVShow always returns false.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;

public class pBBCiPlayerMedia extends pProviderClient{
	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "www.bbc.co.uk", true, true, true, false);
	public static final pConfigProperty PROP_API_URL_BASE = new pConfigProperty("api.(${ID}).url.base", "https://www.bbc.co.uk", true, true, true, true);
	public static final pConfigProperty PROP_API_URL_SEARCH = new pConfigProperty("api.(${ID}).url.search", "https://www.bbc.co.uk/iplayer/categories/films/a-z", true, true, true, true);
	/**
	 * The title head and trail values may hold several alternatives separated by '|'.
	 */
	public static final pConfigProperty PROP_API_MOVIE_TITLE_HEAD = new pConfigProperty("api.(${ID}).movie.title.head", "BBC iPlayer - ", true, true, true, true);
	public static final pConfigProperty PROP_API_MOVIE_TITLE_TRAIL = new pConfigProperty("api.(${ID}).movie.title.trail", " (Film)", true, true, true, true);	
	protected static pBaseClient m_data_default_client = new pBaseClient();
	static {
		m_data_default_client.setUserProperties(pBBCiPlayerMedia.class);
		pBBCiPlayerMedia i_root = new pBBCiPlayerMedia(null);
		register(i_root);
		registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
	}
	/**
	 * Marks the first broadcast date in the page's embedded JSON; getYear reads from just after it
	 * up to the next quote.
	 */
	private static final String PREFIX_YEAR = "\"firstBroadcast\":\"";
	private static final int PREFIX_YEAR_LENGTH = PREFIX_YEAR.length();
	/**
	 * Matches the start of a relative episode link in the listing HTML.
	 */
	private static final String LINK_PREFIX = "href=\"/iplayer/episode";
	
	public pBBCiPlayerMedia(String p_url) {
		super(p_url);
	}
	public pBBCiPlayerMedia(String p_url, String p_body) {
		super(p_url, p_body);
	}
	/**
	 * Returns the configured BBC iPlayer base URL.
	 * @return the base URL.
	 */
	public static String getBaseURL() {
		return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
	}
	@Override
	public pBaseClient getAPIClient() {
		return m_data_default_client;
	}
	@Override
	public String getTitle() throws MalformedURLException, Exception {
		loadBody();
		// The og:title meta content is preferred, and the page's title element is the fallback.
		String title = pString.valueOf(pHTMLUtil.getElementAttributeByAttribute(getBody(), 0, "property", "og:title", "content"), null);
		if(!pString.isValid(title))
			title = pString.valueOf(pHTMLUtil.getElementValue(getBody(), 0, "title"), null);
		if(title == null)
			return null;
	    int p_astart = 0;
	    int i_len = title.length();
	    String i_remove = m_data_default_client.getConfigHandler().getString(PROP_API_MOVIE_TITLE_HEAD);
	    if(pString.isValid(i_remove)){
		    // The first '|' alternative that the title starts with is skipped together with the
		    // whitespace after it. With the defaults, "BBC iPlayer - Brief Encounter (Film)" moves
		    // p_astart from 0 to 14.
		    int[] i_data = pStringTrimTokenizer.nextSubstringData();  
	    	while(pStringTokenizer.nextSubstring(i_remove, '|', i_data, false)) {
		    	if(pString.startsWith(true, title, p_astart, i_len, i_remove, i_data[1], i_data[2])) {
		    		p_astart = pString.trimStart(title, p_astart + (i_data[2] - i_data[1]), i_len);
		    		break;
		    	}	    		
	    	}
	    }
	    i_remove = m_data_default_client.getConfigHandler().getString(PROP_API_MOVIE_TITLE_TRAIL);
	    if(pString.isValid(i_remove)){
		    int[] i_data = pStringTrimTokenizer.nextSubstringData();  
	    	while(pStringTokenizer.nextSubstring(i_remove, '|', i_data, false)) {
		    	if(pString.endsWith(true, title, p_astart, i_len, i_remove, i_data[1], i_data[2])) {
		    		// The trail alternative is matched at the end of the span left after the head
		    		// is removed. In the example, i_len drops from 36 by 7 to 29, so substring(14,
		    		// 29) gives "Brief Encounter".
		    		i_len = pString.trimEnd(title, p_astart, i_len - (i_data[2] - i_data[1]));
		    		break;
		    	}	    		
	    	}
	    }
		return title.substring(p_astart, i_len);
	}	
	@Override
	public String getYear() throws MalformedURLException, Exception {
		loadBody();
		String i_txt = getBody();
		int start = i_txt.indexOf(PREFIX_YEAR);
		if(start > 0) {
			int end = i_txt.indexOf('\"', start + PREFIX_YEAR_LENGTH);
			// parseYear gets the whitespace-trimmed bounds of the quoted date value.
			if(end > 0)
				return parseYear(i_txt, pString.trimStart(i_txt, start + PREFIX_YEAR_LENGTH, end), pString.trimEnd(i_txt, start + PREFIX_YEAR_LENGTH, end));
		}
		return null;
	}
	@Override
	public String getDuration() throws MalformedURLException, Exception {
		loadBody();
		String i_txt = getBody();
		// The duration text is the quoted string inside the duration object; it is trimmed and
		// passed to parseDuration.
		int start = i_txt.indexOf("\"duration\":{\"text\":\"");
		if(start > 0) {
			int end = i_txt.indexOf('\"', start + "\"duration\":{\"text\":\"".length());
			if(end > 0)
				return parseDuration(pString.trim(i_txt, start + "\"duration\":{\"text\":\"".length(), end));
		}
		return null;
	}
	@Override
	public boolean isTVShow() throws MalformedURLException, Exception {
		return false;
	}
	@Override
	public pProviderClient create(String p_url) {
		return new pBBCiPlayerMedia(p_url);
	}
	@Override
	public boolean isAvailable() throws MalformedURLException, Exception {
		loadBody();
		// The page counts as available only if the response URL contains "/iplayer/" after its
		// first character.
		if(getResponseURL().indexOf("/iplayer/") > 0)
			return true;
		return false;
	}	
	public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache){
		String i_url = null;
		try {
			int page = 1;
			// Fetches pages 1 to 9. Page 1 uses the bare search URL, and later pages append
			// "?page=n".
			while(page < 10) {
				try {
				i_url = m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH);
				if(page > 1)
					i_url += "?page=" + page;
				String i_body = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke(i_url));
				int i_pos = 0;
				// Each search starts one past the previous match, so every link is visited once
				// and the loop ends when indexOf finds nothing.
				while((i_pos = i_body.indexOf(LINK_PREFIX, i_pos + 1)) > 0) {
					int i_end;
					if((i_end =  i_body.indexOf('\"', i_pos + LINK_PREFIX.length())) > 0) {
						// The link runs from just after href=" up to the closing quote, so
						// "/iplayer/episode/..." is appended to the base URL.
						String i_murl = pSubString.concat(pBBCiPlayerMedia.getBaseURL(), i_body, i_pos + "href=\"".length(), i_end);
						// A null cache is replaced by a local map, which still blocks duplicate
						// links within this call.
						if(p_cache == null)
							p_cache = new HashMap<String, pProviderClient>();
						if(!p_cache.containsKey(i_murl)) {
							pBBCiPlayerMedia i_movie = new pBBCiPlayerMedia(i_murl);
							try {
							// Only pages that load as available are cached and added. Any failure
							// is logged and the scan moves on to the next link.
							if(i_movie.isAvailable()) {
								p_cache.put(i_murl, i_movie);
								i_movie.addDiscoveredMovieToLibrary(p_library, true, false);
							}
							} catch (Throwable ex) {
								if(pStaticTraceImpl.isErrorEnabled())
									pStaticTraceImpl.error("MediaLibrary", "Failed to invoke URL: ", pString.valueOf(i_murl, "null"), ex);
							}
						}
					}
				}
				} catch (Throwable ex) {
					// A page that fails is logged, and the loop still moves on to the next page.
					if(pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibrary", "Failed to invoke URL: ", pString.valueOf(i_url, "null"), ex);
				}
				page++;
			}
		} catch (Throwable ex) {
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibrary", "Failed to invoke URL: ", pString.valueOf(i_url, "null"), ex);
		}		
	}
	@Override
	public String getProvider() {
		return "iplayer";
	}
}
