/*
 * Scrapes video detail pages of an online store and turns them into media-library entries. The
 * static block registers a URL-less root instance and its host list with pProviderClient, and
 * every instance shares one static pBaseClient for configuration and downloads. The page accessors
 * (getTitle, getYear, getDuration, isTVShow, isAvailable) call loadBody and then search the raw
 * page text, with embedded JSON as a fallback. findMediasImpl rekeys a URL-keyed cache to "Title
 * (Year)" IDs, follows the links each cached page collected, then scans a configured root page.
 * addMovie instead finds a page for an existing library movie through a web search and hands it to
 * addToLibrary, while addDiscoveredMovieToLibrary sends TV season pages to addTVShowToLibrary,
 * which writes one URL file per episode.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSwingUtil;

public class pAmazonPrimeMedia
	extends pProviderClient 
{
/**
 * Tag passed to every trace call in this class and returned by getTracePrefix.
 */
public static final String TRACE_PREFIX = "AmazonPrime";

public pAmazonPrimeMedia(pSwingUtil.pJobContext p_context) {
	super(p_context);
}

public pAmazonPrimeMedia(final String p_url) {
	super(p_url);
}

/**
 * The body argument lets a caller hand in page text; create passes null, so such instances
 * download on first loadBody.
 */
public pAmazonPrimeMedia(final String p_url, final String p_body, final String p_expected_title) {
	super(p_url,p_body,p_expected_title);
}

public String getTracePrefix() {
	return TRACE_PREFIX;
}

//-- API properties

public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts","|www.amazon.com|www.amazon.co.uk",true,true,true,false);
public static final pConfigProperty PROP_API_URL_BASE = new pConfigProperty("api.(${ID}).url.base","https://www.amazon.co.uk",true,true,true,true);
public static final pConfigProperty PROP_API_URL_SEARCH = new pConfigProperty("api.(${ID}).url.search","https://www.amazon.co.uk/Prime-Video/b/ref=nav_shopall_aiv_piv?ie=UTF8&node=3280626031",true,true,true,true);
/**
 * '|'-separated URL starts that addMovie tries after its own name-based prefixes when looking
 * through search results.
 */
public static final pConfigProperty PROP_API_URL_SEARCH_PREFIXES = new pConfigProperty("api.(${ID}).url.find","https://www.amazon.co.uk/gp/video/detail/|https://www.primevideo.com/detail/",true,true,true,true);
/**
 * Static, so every instance and the static methods share one configuration and one HTTP client;
 * getAPIClient returns this same object.
 */
protected static pBaseClient m_data_default_client = new pBaseClient();

static {
	// The user properties must be loaded before the hosts property is read below, so these
	// statements cannot be reordered.
	m_data_default_client.setUserProperties(pAmazonPrimeMedia.class);
	// The registered root has no URL of its own; it is registered once in general and once for
	// each host in the hosts property.
	pAmazonPrimeMedia i_root = new pAmazonPrimeMedia((String)null);
	pProviderClient.register(i_root);
	pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS),i_root);
}

public static String getBaseURL()
{
return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
}

public pBaseClient getAPIClient()
{
return m_data_default_client;
}

/**
 * getTitle tests these suffixes in this order and strips each at most once, e.g. "Film (4K UHD)
 * (Theatrical Version)" loses the theatrical suffix first and then the 4K one, ending as "Film".
 */
public static final String[] TITLE_TRAILS = new String[]{
	" (Theatrical Version)"
	," (With Bonus Content)"
	," (With Bonus Content)"
	," (4K UHD)"
	};

/**
 * Cached "Title (Year)" key built by getID.
 */
private String m_data_id;
/**
 * Stays null after a failed lookup, so the next call searches the page again; the same holds for
 * the year.
 */
private String m_title;
private String m_year;

@Override
public String getTitle()
throws MalformedURLException, Exception
{
// The body is loaded before the cache check, so even a cached title forces a page load.
loadBody();
if (m_title == null) {
	// First source is the element tagged data-automation-id="title"; trailing edition suffixes are
	// removed before parseTitle.
	CharSequence v = pHTMLUtil.getElementValueByAttribute(getBody(),0,"data-automation-id","title");
	if (pString.isValid(v)) {
		String i_title = v.toString().trim();
		for(String i_trail : TITLE_TRAILS) {
			if (i_title.endsWith(i_trail)) {
				i_title = i_title.substring(0, i_title.length() - i_trail.length());
			}
		}
		return m_title = parseTitle(i_title);
	}
	// Fallback reads the "title" key from the first text/template script block that has one.
	for(String i_v : pHTMLUtil.getElementValuesByAttribute(getBody(),0,"type","text/template","<") ) {
		if (pString.isValid(i_v)) {
			if (pString.isValid(v = pJSONLD.getValueFromJSON(i_v,"title"))) {
				return m_title = parseTitle(v.toString());
			}
		}
	}
	return null;
}
return m_title;
}

@Override
public String getYear()
throws MalformedURLException, Exception
{
// Unlike getTitle, the page is loaded only when no year is cached yet.
if (m_year == null) {
	loadBody();
	CharSequence v = pHTMLUtil.getElementValueByAttribute(getBody(),0,"data-automation-id","release-year-badge");
	if (pString.isValid(v)) {
		return m_year = parseYear(v,pStringUtil.trimStart(v),pStringUtil.trimEnd(v));
	}
	// Second source is the raw "releaseYear": key, read up to the next comma, e.g.
	// "releaseYear":2019, gives "2019"; a match at index 0 is not taken.
	int i_pos = getBody().indexOf("\"releaseYear\":",0);
	if (i_pos > 0) {
		String y = pStringTrimTokenizer.firstToken(getBody(),i_pos + "\"releaseYear\":".length(),getBody().length(),',');
		if (pString.isValid(y)) {
			return m_year = parseYear(y,pStringUtil.trimStart(y),pStringUtil.trimEnd(y));
		}
	}
	return null;
}
return m_year;
}

@Override
public String getDuration() 
throws MalformedURLException, Exception 
{
loadBody();
// Not cached, so each call rescans. The scan visits successive av-badge-text elements and skips
// any whose parsed value is "00:00", since such a badge holds something other than a running time.
int i_pos = 1;
while (i_pos > 0) {
	CharSequence v = pHTMLUtil.getElementValueByAttribute(getBody(),i_pos,"class","av-badge-text");
	if (pString.isValid(v)) {
		String i_d = parseDuration(v.toString());
		if (!pString.equals(i_d,"00:00")) {
			return i_d;
		}
	}
	// Searching from the current position and then stepping one past the match moves the scan
	// forward; the loop ends once indexOf finds no further badge.
	i_pos = getBody().indexOf("class=\"av-badge-text\"",i_pos);
	if (i_pos > 0) i_pos++;
}
// Fallback takes the first positive "duration" number from the template scripts and formats it as
// a clock string.
for(String i_v : pHTMLUtil.getElementValuesByAttribute(getBody(),0,"type","text/template","<") ) {
	if (pString.isValid(i_v)) {
		int i_d = pJSONLD.getIntValueFromJSON(i_v,"duration");
		if (i_d > 0) {
			return pDuration.toClockString(i_d).toString();
		}
	}
}
return null;
}

/**
 * A page holding any one of these markers past index 0 is treated as a TV season page.
 */
private static final String[] PATTERNS_IS_TVSHOW = new String[]{
	"data-sub-page-type=\"TVSeason\""
	,"\"subPageType\":\"TVSeason\""
	,">Episodes<"
};
@Override
public boolean isTVShow () 
throws MalformedURLException, Exception
{
loadBody();
for(String i_pattern : PATTERNS_IS_TVSHOW) {
	if (getBody().indexOf(i_pattern) > 0) {
		return true;
	}
}
return false;
}

/**
 * Thumbnail source that processFile uses when the page has no packshot image.
 */
private String i_thumbnail_url;

public String getProvider()
{
// The same key addMovie checks with hasProvider, and the value stored as metadata.provider for TV
// episodes.
return "amazon";
}

public pProviderClient create(final String p_url, final String p_expected_title)
{
// Used by the collection overload of findMore to build one client per collected link.
return new pAmazonPrimeMedia(p_url,null,p_expected_title);
}

public boolean isAvailable()
throws MalformedURLException, Exception
{
// Returns false when the unavailable notice is present; otherwise true only when the ".00 with
// Prime<" price text appears past index 0.
loadBody();
String i_body = getBody();
if (i_body.indexOf("This title is currently unavailable") > 0) return false;
if (i_body.indexOf(".00 with Prime\u003c") > 0) return true; 
return false;
}

public String getID()
throws MalformedURLException, Exception
{
// Computed once, e.g. title "Heat" and year "1995" give "Heat (1995)"; getTitle and getYear may
// download the page. This is the key cached entries move to.
if (m_data_id == null) {
	m_data_id = pStringUtil.concat(getTitle(), " (", getYear(), ")");
}
return m_data_id;
}

protected void findMediasImpl(pMediaLibrary p_library, final Map<String,pProviderClient> p_cache)
{
// With no cache, the method goes straight to the root page scan.
if (p_cache != null) {
	// Update cache
	int i = 1;
	final int i_len = p_cache.size();
	// Keys are copied first because the loop removes and re-puts entries, which a map's live key
	// set cannot survive during iteration.
	ArrayList<String> i_keys = new ArrayList<String>(i_len);
	for(String i_key : p_cache.keySet()) {
		i_keys.add(i_key);
	}
	for(int j = 0; j < i_len; j++ ) {
		String i_key = i_keys.get(j);
		if (stopped()) return;
		pProviderClient i_cached = p_cache.get(i_key);
		if (i_cached instanceof pAmazonPrimeMedia) {
			// Only entries still keyed by their own URL, as findFromRoot stores them, are rekeyed
			// to their ID; entries already under an ID stay put.
			if (i_key.equals(i_cached.getURL())) {
				p_cache.remove(i_key);
				// Update cache
				try {
					setStatus(pString.toString(i), "/", pString.toString(i_len), ": Checking for duplicates...");
					p_cache.put(((pAmazonPrimeMedia)i_cached).getID(),i_cached);
				}
				catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to update cached Amazon Prime media: ",i_cached.getURL(),ex);
					// A failed lookup keeps the entry under its URL and moves on to the next one.
					p_cache.put(i_key,i_cached);
				}
			}
		}
		i++;
	}
	// Find more
	pProviderClient[] i_cacheds = p_cache.values().toArray(pProviderClient.OBJECT_EMPTY_ARRAY);
	i = 1;
	for(pProviderClient i_cached : i_cacheds) {
		if (stopped()) return;
		if (i_cached instanceof pAmazonPrimeMedia) {
			try {
				setStatus(pString.toString(i), "/", pString.toString(i_cacheds.length), ": Finding more...");
				((pAmazonPrimeMedia)i_cached).findMore(p_library,p_cache);
			}
			catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to find more from URL: ",pString.valueOf(i_cached.getURL(),"null"),ex);
			}
		}
		i++;
	}
}

// The root scan runs last on every call unless the job was stopped.
if (stopped()) return;
findFromRoot(p_library,p_cache);

}

private void findFromRoot(pMediaLibrary p_library, Map<String,pProviderClient> p_cache) {
String i_url = null;
try {
	i_url = m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH);
	// Downloads the configured root page through the shared client.
	String i_body = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke(i_url));
	pAmazonPrimeMedia i_movie = null;
	int i_pos = 0;
	// Each search starts one past the previous match, and the first starts at 1, so a link at
	// index 0 is never taken.
	while ((i_pos = i_body.indexOf(LINK_PREFIX,i_pos+1)) > 0) {
		if (stopped()) return;
		int i_end = -1;
		if ((i_end = i_body.indexOf('"', i_pos+LINK_PREFIX.length())) > 0) {
			// The slice starts after href=" and ends before the closing quote, e.g.
			// href="/gp/video/detail/ABC" gives the base URL plus "/gp/video/detail/ABC".
			String i_murl = pStringUtil.concat(getBaseURL(),i_body,i_pos+"href=\"".length(),i_end);
			// A null cache is replaced by a map local to this scan, which still deduplicates links
			// found here but is not seen by the caller.
			if (p_cache == null) {
				p_cache = new HashMap<String,pProviderClient>();
			}
			// Entries are keyed by URL here; findMediasImpl rekeys them to IDs on its next run.
			// Unavailable pages are neither cached nor added.
			if (!p_cache.containsKey(i_murl)) {
				i_movie = new pAmazonPrimeMedia(i_murl);
				if (i_movie.isAvailable()) {
					p_cache.put(i_murl,i_movie);
					i_movie.addDiscoveredMovieToLibrary(p_library,true,false);
					i_movie.reset();
				}
			}
		}
	}
}
catch (Throwable ex) {
	// Any failure ends the whole scan and is logged with the root URL.
	if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to invoke URL: ",pString.valueOf(i_url,"null"),ex);
}
}

/**
 * Relative detail links; findMore prefixes them with the base URL.
 */
private static final String LINK_PREFIX = "href=\"/gp/video/detail/";
/**
 * Absolute form of the same links, taken as they stand.
 */
private static final String LINK_FULL = "href=\"https://www.amazon.co.uk/gp/video/detail/";

/**
 * Links collected by the collection overload of findMore; null until the first link, and the two
 * scans in that method can add the same page twice.
 */
private ArrayList<String> m_more;

public void findMore(final ArrayList<String> p_list, final Map<String,pProviderClient> p_cache) 
throws MalformedURLException, Exception
{
loadBody();
int i_next = 0;
String m_body = getBody();
// Same scan as findFromRoot: searches start one past the previous match, so index 0 is skipped.
while((i_next = m_body.indexOf(LINK_PREFIX,i_next+1)) > 0) {
	// Moving past href=" makes the substring start at the path itself.
	i_next += "href=\"".length();
	int i_end = -1;
	if ((i_end = m_body.indexOf('"', i_next)) > 0) {
		String i_next_url = m_body.substring(i_next,i_end);
		String i_url = getBaseURL() + i_next_url;
		if (m_more == null) {
			m_more = new ArrayList<String>();
		}
		m_more.add(i_url);
	}
}
// Second pass over absolute links; these need no base URL.
i_next = 0;
while((i_next = m_body.indexOf(LINK_FULL,i_next+1)) > 0) {
	i_next += "href=\"".length();
	int i_end = -1;
	if ((i_end = m_body.indexOf('"', i_next)) > 0) {
		String i_url = m_body.substring(i_next,i_end);
		if (m_more == null) {
			m_more = new ArrayList<String>();
		}
		m_more.add(i_url);
	}
}
}

public void findMore(pMediaLibrary p_library, final Map<String,pProviderClient> p_cache) 
throws MalformedURLException, Exception 
{
// Duplicate URLs in m_more are harmless here because new pages are deduplicated by ID in the
// cache.
if (m_more != null) {
	int i_len = m_more.size();
	for(int i = 0; i < i_len; i++) {
		String i_url = m_more.get(i);
		pProviderClient i_nmovie = create(i_url, null);
		// getID downloads the page; the cast holds because create always builds this class.
		String i_id = ((pAmazonPrimeMedia)i_nmovie).getID();
		if (!p_cache.containsKey(i_id)) {
			if (i_nmovie.isAvailable()) {
				p_cache.put(i_id, i_nmovie);
				i_nmovie.addDiscoveredMovieToLibrary(p_library,true,false);
			}
			// Every page whose ID was new is reset, whether or not it proved available.
			i_nmovie.reset();
		}
	}
}
}

public static pMediaLibrary.pMediaLibrary_FutureTask addMovie(final pMovies_Movie p_group) {
// Returns null when the movie already has this provider, has no year, finds no match, or fails.
if (p_group.getMediaLibrary().hasProvider(p_group, "amazon")) return null;
try {
	String i_year = p_group.getAdditionalName();
	if(pString.isValid(i_year)) {
		// The query is "amazon <name> <year>", URL-encoded as UTF-8 and used for both q and oq.
		String i_q = pURLEncoder.encode("amazon " + p_group.getName() + (pString.isValid(i_year) ? " " + i_year : ""),pUseEncoding.CHARSET_UTF_8);
		String i_search = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke("https://www.google.com/search?q=" + i_q + "&oq=" + i_q + "&sourceid=chrome&ie=UTF-8"));
		String i_aname = p_group.getName();
		int i_length;
		int i;
		// The loop walks the one character of " ", so it replaces every space with '-'.
		for(i = 0, i_length = " ".length(); i < i_length; i++) {
			i_aname = i_aname.replace(" ".charAt(i),'-'); 
		}
		// Apostrophes are removed one at a time from index 1 on; one at index 0 stays.
		while ((i_length = i_aname.indexOf('\'', 1)) > 0) {
			i_aname = i_aname.substring(0,i_length) + i_aname.substring(i_length + 1);
		}
		// e.g. "The King's Speech" becomes "The-King's-Speech", then "The-Kings-Speech", then
		// "Kings-Speech".
		if (i_aname.startsWith("The-")) {
			i_aname = i_aname.substring("The-".length());
		}
		// Name-based prefixes for both hosts, each ending in '-' or '/', come first, then the
		// configured ones; tokens are tried in this order.
		String i_url_prefixes = "https://www.amazon.com/" + i_aname + "-" + "|" 
								+ "https://www.amazon.com/" + i_aname + "/" + "|" 
								+ "https://www.amazon.co.uk/" + i_aname + "-" + "|" 
								+ "https://www.amazon.co.uk/" + i_aname + "/" + "|" 
								+ m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH_PREFIXES);
		String i_url_prefix = null;
		// Holds the tokenizer position between nextToken calls.
		int[] i_data = new int[1];
		while((i_url_prefix = pStringTrimTokenizer.nextToken(i_url_prefixes,'|',i_data)) != null) {
			String i_url = null;
			String i_ntitle = null;
			int i_pos = 0;
			// Each occurrence of the prefix, cut at the next quote, is a candidate URL; the search
			// starts at 1, so index 0 is skipped.
			while ((i_pos = i_search.indexOf(i_url_prefix,i_pos+1)) > 0) {
				int i_last = i_search.indexOf('"',i_pos);
				if (i_last > 0) {
					i_url = i_search.substring(i_pos,i_last);
					try {
						pAmazonPrimeMedia i_nmovie = new pAmazonPrimeMedia(i_url);
						if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Trying ",i_url,"...");
						if (i_nmovie.isAvailable()) {
							// TV season pages are skipped and the next candidate is tried.
							if (i_nmovie.isTVShow()) {
								if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Trying ",i_url,"... is TV Show.");
								continue;
							}
							i_ntitle = i_nmovie.getTitle();
							// A missing or different title goes on to the next link. A missing
							// year ends the whole search with null.
							if (!pString.isValid(i_ntitle)) continue;
							if (pString.equalsIgnoreCase(i_ntitle,p_group.getName())) {
								CharSequence i_nyear = i_nmovie.getYear();
								if (pString.isValid(i_nyear)) {
									// A non-numeric library year throws here; the Throwable catch
									// below logs it and moves to the next candidate.
									int i_iyear = Integer.parseInt(i_year);
									int i_inyear = pIntegerUtil.parseIntTrim(i_nyear,0,i_nyear.length());
									if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Trying ",i_url,"... is movie: ",i_ntitle," (",i_nyear.toString(),")");
									// One year of slack either way, e.g. a library year of 2019
									// accepts page years 2018, 2019 and 2020.
									if (i_iyear == i_inyear || i_iyear == (i_inyear + 1) || i_iyear == (i_inyear - 1)) {
										Map<CharSequence, Object> i_metadata = new HashMap<CharSequence,Object>();
										// The library's own name and year are stored, not the
										// page's, so the new entry matches the existing group.
										i_metadata.put("metadata.title", p_group.getName());
										i_metadata.put("metadata.year", p_group.getAdditionalName());
										i_metadata.put("metadata.library.owner", p_group.getMediaLibrary().getOwnerID());
										return i_nmovie.addToLibrary(p_group.getMediaLibrary(), i_metadata);
									}
								} else {
									return null;
								}
							} else {
								continue;
							}
						}
					}
					catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to add URL: ",pString.valueOf(i_url,"null"),ex);
					}
				}
			}
		}
	}
}
catch (Exception ex) {
	if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to find Amazon Prime movie for: ",pString.valueOf(p_group,"null"),ex);
}
return null;
}

protected void processFile(File p_file) {
// Saves Folder.jpg next to p_file: the packshot image's src when the page has one past index 0,
// otherwise i_thumbnail_url. Errors are printed, not thrown.
String i_body = getBody();
CharSequence v; int i_img;
if ((i_img = pHTMLUtil.getElementPosByAttribute(i_body,0,"class","av-fallback-packshot")) > 0
	&& pString.isValid(v = pHTMLUtil.getElementAttributeByAttribute(i_body,i_img,"src",null,"src"))) {
	try {
		downloadThumbnail(v.toString(), new File(p_file.getParent(),"Folder.jpg"));
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
}
else {
	try {
		downloadThumbnail(i_thumbnail_url, new File(p_file.getParent(),"Folder.jpg"));
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}

public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(pMediaLibrary p_library, Map<CharSequence, Object> p_metadata) throws MalformedURLException, Exception 
{
loadBody(); 
// A null map is replaced so callers may pass none; everything found is added to this map before
// super.addToLibrary.
if (p_metadata == null) {
	p_metadata = new HashMap<CharSequence,Object>();
}
pMediaTrackList i_tracks = null;
String i_body = getBody(); 
pBaseStringBuilder i_bv = null;
CharSequence v;
if (pString.isValid(v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "name", "description", "content"))) {
	p_metadata.put("metadata.description", v.toString());
}
// The badge's class must end in '-' plus a rating code, e.g. class "badge-12" gives "12"; codes
// are tried in i_pgs order and the first one pContentRating knows wins.
if (pString.isValid(v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "data-automation-id", "maturity-rating-badge", "class"))) {
	String i_v = v.toString();
	for(String i_pg : i_pgs) {
		if (pString.endsWith(i_v,i_pg) && i_v.length() > i_pg.length() + 1 && i_v.charAt(i_v.length() - i_pg.length() - 1) == '-') {
			pContentRating i_rating = pContentRating.getInstance(i_pg);
			if (i_rating != null) {
				p_metadata.put("metadata.tv.content.rating", i_rating.toString());
				break;
			}
		}
	}
}
// A JSON ratingBadge, when present, overrides the badge class. Only the first non-empty field of
// simplifiedId, displayText and id is tried, even if pContentRating has no match for it.
if (pString.isValid(v = pJSONLD.getObjectValueFromJSON(i_body, "ratingBadge"))) {
	CharSequence vv;
	if (pString.isValid(vv = pJSONLD.getValueFromJSON(v.toString(), "simplifiedId"))) {
		pContentRating i_rating = pContentRating.getInstance(vv.toString());
		if (i_rating != null) {
			p_metadata.put("metadata.tv.content.rating", i_rating.toString());
		}
	}
	else if (pString.isValid(vv = pJSONLD.getValueFromJSON(v.toString(), "displayText"))) {
		pContentRating i_rating = pContentRating.getInstance(vv.toString());
		if (i_rating != null) {
			p_metadata.put("metadata.tv.content.rating", i_rating.toString());
		}
	}
	else if (pString.isValid(vv = pJSONLD.getValueFromJSON(v.toString(), "id"))) {
		pContentRating i_rating = pContentRating.getInstance(vv.toString());
		if (i_rating != null) {
			p_metadata.put("metadata.tv.content.rating", i_rating.toString());
		}
	}
}
int i_pos = 0; int i_end; String d;
// Walks the a-span2 label cells; i_end is the first '<' after the label start, so the value cell
// is read and the scan resumes from there. The loop stops at the first "Audio" label or when no
// label value is left.
while((i_pos = pHTMLUtil.getElementPosByAttribute(i_body,i_pos,"class","a-span2")) >= 0) {
	i_end = i_body.indexOf('<', i_pos);
	if ((v = pHTMLUtil.getElementValueByAttribute(i_body,i_pos,"class","a-span2")) == null) break;
	d = v.toString().trim();
	if (pString.equalsIgnoreCase(d,"Audio")) {
		i_tracks = parseAudioLang(pHTMLUtil.getElementValue(i_body, i_end, "td"),p_metadata,i_tracks);
		break;
	}
	i_pos = i_end;
}
int i_pos2;
// The dl-style "Audio Languages" block is parsed too; i_tracks is passed through, so both layouts
// add to one track list.
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Audio Languages")) > 0) {
	i_tracks = parseAudioLang(pHTMLUtil.getElementValue(i_body, i_pos2, "dd"),p_metadata,i_tracks);
}
i_pos = 0;
// Same label walk as the audio one, for the subtitle row.
while((i_pos = pHTMLUtil.getElementPosByAttribute(i_body,i_pos,"class","a-span2")) >= 0) {
	i_end = i_body.indexOf('<', i_pos);
	if ((v = pHTMLUtil.getElementValueByAttribute(i_body,i_pos,"class","a-span2")) == null) break;
	d = v.toString().trim();
	if (pString.equalsIgnoreCase(d,"Captions and Subtitles")) {
		i_tracks = parseSubTitlesLang(pHTMLUtil.getElementValue(i_body, i_end, "td"),p_metadata,i_tracks);
		break;
	}
	i_pos = i_end;
}
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Subtitles")) > 0) {
	i_tracks = parseSubTitlesLang(pHTMLUtil.getElementValue(i_body, i_pos2, "dd"),p_metadata,i_tracks);
}
// Table-style director; a dl-style "Director" block further down overwrites it.
if (pString.isValid(v = getASpan2(i_body,"Director"))) {
	p_metadata.put("metadata.directors", v.toString().trim());
}
if (i_tracks != null) {
	p_metadata.put("metadata.tracks", i_tracks.toShortString());
}
// getDuration is not cached and rescans the page here.
if(pString.isValid(d = getDuration())) {
	p_metadata.put("metadata.length", pDuration.getInstance(d));
}
// One builder is reused for each list below and cleared between them, except that Starring and
// Supporting actors share it.
if (i_bv != null) {
	i_bv.setLength(0);
}
// Each dd after the label, up to the next </dl>, is canonicalized and empty results dropped. Every
// value gets a leading comma, then commas become '|', e.g. Drama and Comedy give "|Drama|Comedy";
// a comma inside a value also turns into '|'.
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Genres")) > 0) {
	i_end = i_body.indexOf("</dl>", i_pos2);
	int i_p = 0;
	String i_dl = i_body.substring(i_pos2, i_end);
	while(pString.isValid(v = pHTMLUtil.getElementValue(i_dl, i_p, "dd"))) {
		if (pString.isValid(v = pMediaUtil.METADATA_TYPE.GENRE.canonicalizeForStorage(v.toString()))) {
			if (i_bv == null) {
				i_bv = new pBaseStringBuilder();
			}
			i_bv.append(',');
			i_bv.append(v);
		}
		// Moving to the next "</dd" makes the following getElementValue read the next entry.
		i_p = i_dl.indexOf("</dd", i_p);
	}
	if (i_bv != null && i_bv.length() > 0) {
		p_metadata.put("metadata.genre", i_bv.toString().replace(',','|'));
	}
}
if (i_bv != null) {
	i_bv.setLength(0);
}
// Same format as genres, without canonicalizing.
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Producers")) > 0) {
	i_end = i_body.indexOf("</dl>", i_pos2);
	int i_p = 0;
	String i_dl = i_body.substring(i_pos2, i_end);
	while(pString.isValid(v = pHTMLUtil.getElementValue(i_dl, i_p, "dd"))) {
		if (i_bv == null) {
			i_bv = new pBaseStringBuilder();
		}
		i_bv.append(',');
		i_bv.append(v);
		i_p = i_dl.indexOf("</dd", i_p);
	}
	if (i_bv != null && i_bv.length() > 0) {
		p_metadata.put("metadata.producers", i_bv.toString().replace(',','|'));
	}
}
if (i_bv != null) {
	i_bv.setLength(0);
}
// Replaces the table-style director stored earlier.
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Director")) > 0) {
	i_end = i_body.indexOf("</dl>", i_pos2);
	int i_p = 0;
	String i_dl = i_body.substring(i_pos2, i_end);
	while(pString.isValid(v = pHTMLUtil.getElementValue(i_dl, i_p, "dd"))) {
		if (i_bv == null) {
			i_bv = new pBaseStringBuilder();
		}
		i_bv.append(',');
		i_bv.append(v);
		i_p = i_dl.indexOf("</dd", i_p);
	}
	if (i_bv != null && i_bv.length() > 0) {
		p_metadata.put("metadata.directors", i_bv.toString().replace(',','|'));
	}
}
if (i_bv != null) {
	i_bv.setLength(0);
}
// Starring and supporting actors go into one builder and are stored together below.
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Starring")) > 0) {
	i_end = i_body.indexOf("</dl>", i_pos2);
	int i_p = 0;
	String i_dl = i_body.substring(i_pos2, i_end);
	while(pString.isValid(v = pHTMLUtil.getElementValue(i_dl, i_p, "dd"))) {
		if (i_bv == null) {
			i_bv = new pBaseStringBuilder();
		}
		i_bv.append(',');
		i_bv.append(v);
		i_p = i_dl.indexOf("</dd", i_p);
	}
}
if ((i_pos2 = pHTMLUtil.getElementPosByValue(i_body, 0, "span", "Supporting actors")) > 0) {
	i_end = i_body.indexOf("</dl>", i_pos2);
	int i_p = 0;
	String i_dl = i_body.substring(i_pos2, i_end);
	while(pString.isValid(v = pHTMLUtil.getElementValue(i_dl, i_p, "dd"))) {
		if (i_bv == null) {
			i_bv = new pBaseStringBuilder();
		}
		i_bv.append(',');
		i_bv.append(v);
		i_p = i_dl.indexOf("</dd", i_p);
	}
}
if (i_bv != null && i_bv.length() > 0) {
	p_metadata.put("metadata.actors", i_bv.toString().replace(',','|'));
}
return super.addToLibrary(p_library, p_metadata);
}

/**
 * Returns the value of the td that follows the first a-span2 label equal to p_name ignoring case,
 * or null when none matches or that cell is empty.
 */
private CharSequence getASpan2(String p_body, String p_name) {
int i_pos = 0; int i_end; CharSequence v;
String d;
while (true) {
	if ((i_pos = pHTMLUtil.getElementPosByAttribute(p_body,i_pos,"class","a-span2")) < 0) break;
	// The value cell is searched from this '<', and the label walk resumes from it.
	i_end = p_body.indexOf('<', i_pos);
	if ((v = pHTMLUtil.getElementValueByAttribute(p_body,i_pos,"class","a-span2")) == null) break;
	d = v.toString().trim();
	if (pString.equalsIgnoreCase(d,p_name)) {
		if (pString.isValid(v = pHTMLUtil.getElementValue(p_body, i_end, "td"))) {
			return v;
		}
	}
	i_pos = i_end;
}
return null;
}

public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library, boolean p_check, boolean p_user) throws MalformedURLException,Exception {
pStaticTraceImpl.info(TRACE_PREFIX,"Trying (find more) ",getURL(),"...");
// TV season pages take their own path; the owner is recorded only for discoveries the user did not
// start, and p_check is passed on so episodes already in the library are skipped.
if (isTVShow()) {
	Map<CharSequence, Object> i_metadata = new HashMap<CharSequence,Object>();
	if (!p_user) {
		i_metadata.put("metadata.library.owner", p_library.getOwnerID());
	}
	return addTVShowToLibrary(p_library, i_metadata, p_check);
}
return super.addDiscoveredMovieToLibrary(p_library, p_check, p_user);
}

private pMediaLibrary.pMediaLibrary_FutureTask addTVShowToLibrary(pMediaLibrary p_library, Map<CharSequence,Object> p_metadata, boolean p_check) throws MalformedURLException, Exception {
loadBody();
String i_body = getBody();
ArrayList<File> i_files = null;
if (p_metadata == null) {
	p_metadata = new HashMap<CharSequence, Object>();
}
String i_tvshow = null;
String i_tvshow_synopsis = null;
String i_season_number = null;
String i_img = null;
// Lowered to the smallest releaseYear of any season seen, and used as the year of every episode.
int i_year = Integer.MAX_VALUE;

// Index is the season number and holds that season's title; slot 0 and gaps hold "".
ArrayList<String> i_parent_titles = null;
int i_pos = 0;
// Each embedded state blob begins with >{"props":{; i_parent_titles and the show fields carry over
// from one blob to the next.
J: while ((i_pos = i_body.indexOf(">{\"props\":{",i_pos)) >= 0 ) {
	// The blob ends at the next "</"; starting at i_pos + 1 drops the '>'.
	int i_end = i_body.indexOf("</",i_pos);
	if (i_end >= 0) {
	
		JSONObject ret = (JSONObject) JSONSerializer.toJSON(i_body.substring(i_pos + 1,i_end));
		// Only blobs with the path props.state.detail.detail are used; others are skipped.
		if (
			(ret = pJSONUtil.getJSONObject(ret,"props")) == null
			|| (ret = pJSONUtil.getJSONObject(ret,"state")) == null
			|| (ret = pJSONUtil.getJSONObject(ret,"detail")) == null
			|| (ret = pJSONUtil.getJSONObject(ret,"detail")) == null
			) {
			// Stepping one past the match makes the next indexOf find a later blob.
			i_pos++;
			continue J;
		}
		
		JSONObject i_detail = ret;
		 K: for(Object i_obj : i_detail.keySet() ) {
			JSONObject i_episode = pJSONUtil.getJSONObject(i_detail, i_obj.toString());
			if (i_episode == null) continue K;
			
			String i_title = null;
			int e;
			// Season entries supply the show name and synopsis (first one seen wins) and record
			// their title under their season number.
			if (pString.equals(pJSONUtil.getEscapedString(i_episode,"titleType"),"season")) {
				if (i_tvshow == null) {
					i_tvshow = pJSONUtil.getEscapedString(i_episode,"parentTitle");
				}
				if (i_tvshow_synopsis == null) {
					i_tvshow_synopsis = pJSONUtil.getEscapedString(i_episode,"synopsis");
				}
				int s = i_episode.getInt("seasonNumber");
				if (s > 0) {
					if (i_parent_titles == null) {
						i_parent_titles = new ArrayList<String>();
					}
					// Pads the list so the season number is a valid index, e.g. season 3 grows it
					// to size 4.
					while (i_parent_titles.size() < s + 1) {
						i_parent_titles.add("");
					}
					i_parent_titles.set(s, pJSONUtil.getEscapedString(i_episode,"title"));
				}
				i_year = Math.min(i_year,i_episode.getInt("releaseYear"));
			}
			else if (i_episode.has("episodeNumber") && (e = i_episode.getInt("episodeNumber")) >= 1 && pString.isValid(i_title = pJSONUtil.getEscapedString(i_episode, "parentTitle")) && i_parent_titles != null) {
				// e.g. titles ["", "Season 1", "Season 2"] and parentTitle "Season 2" give season
				// "2"; index 0 is padding and not accepted.
				int s = i_parent_titles.indexOf(i_title);
				if (s > 0) {
					i_season_number = pString.toString(s);
					if (!p_check || !hasTVEpisode(p_library, i_tvshow, i_season_number, pString.toString(e))) {
							i_img = null;
							if ((ret = pJSONUtil.getJSONObject(i_episode,"images")) != null
								&& pString.isValid(i_img = pJSONUtil.getString(ret, "packshot"))
								) {
								// Rewrites the "_RI_" marker in the packshot URL before it is
								// stored.
								i_img = i_img.replace("_RI_","SX268");
							}
							if (pString.isValid(i_title = pJSONUtil.getEscapedString(i_episode, "title"))) {
								pMetadataImpl i_map = new pMetadataImpl();
								i_map.put("metadata.show", i_tvshow);
								i_map.put("metadata.tvshow.description", i_tvshow_synopsis);
								i_map.put("metadata.season", i_season_number);
								i_map.put("metadata.type","TV Show");
								i_map.put("metadata.provider",getProvider());
								i_map.put("metadata.tv.episode", pString.toString(e));
								i_map.put("metadata.title", i_title.toString());
								i_map.put("metadata.year", pString.toString(i_year));
								i_map.put("metadata.release.date", pJSONUtil.getEscapedString(i_episode,"releaseDate"));
								if (pString.isValid(i_img)) {
									i_map.put("metadata.image.url", i_img);
								}
								i_map.put("metadata.length", parseDuration(pJSONUtil.getEscapedString(i_episode,"runtime")));
								i_map.put("metadata.description", pJSONUtil.getEscapedString(i_episode,"synopsis"));
								JSONArray i_array = null;
								if ((i_array = pJSONUtil.getJSONArray(i_episode,"audioTracks")) != null) {
									for(int i = 0; i < i_array.size(); i++) {
										addAudioLanguage(i_map,i_array.getString(i));
									}
								}
								if ((i_array = pJSONUtil.getJSONArray(i_episode,"subtitles")) != null) {
									for(int i = 0; i < i_array.size(); i++) {
										addSubtitleLanguage(i_map,i_array.getString(i));
									}
								}
								if ((i_array = pJSONUtil.getJSONArray(i_episode,"genres")) != null) {
									for(int i = 0; i < i_array.size(); i++) {
										i_map.add("metadata.genre", pJSONUtil.getEscapedString(i_array.getJSONObject(i),"text"));
									}
								}
								if ((ret = pJSONUtil.getJSONObject(i_episode,"ratingBadge")) != null) {
									// The rating key joins countryCode, "-TV|" and simplifiedId,
									// e.g. "GB" and "15" give "GB-TV|15".
									i_map.put("metadata.tv.content.rating", pString.valueOf(pContentRating.getSingleInstance(pStringUtil.concat(pJSONUtil.getEscapedString(ret,"countryCode"),"-TV|",pJSONUtil.getEscapedString(ret,"simplifiedId"))),null));
								}
								if ((i_array = pJSONUtil.getJSONArray(i_episode,"studios")) != null) {
									for(int i = 0; i < i_array.size(); i++) {
										i_map.add("metadata.studios", i_array.getString(i));
									}
								}
								if ((ret = pJSONUtil.getJSONObject(i_episode,"contributors")) != null) {
									if ((i_array = pJSONUtil.getJSONArray(ret,"directors")) != null) {
										for(int i = 0; i < i_array.size(); i++) {
											i_map.add("metadata.directors", pJSONUtil.getEscapedString(i_array.getJSONObject(i),"name"));
										}
									}
									if ((i_array = pJSONUtil.getJSONArray(ret,"producers")) != null) {
										for(int i = 0; i < i_array.size(); i++) {
											i_map.add("metadata.producers", pJSONUtil.getEscapedString(i_array.getJSONObject(i),"name"));
										}
									}
									if ((i_array = pJSONUtil.getJSONArray(ret,"starringActors")) != null) {
										for(int i = 0; i < i_array.size(); i++) {
											i_map.add("metadata.actors", pJSONUtil.getEscapedString(i_array.getJSONObject(i),"name"));
										}
									}
									if ((i_array = pJSONUtil.getJSONArray(ret,"supportingActors")) != null) {
										for(int i = 0; i < i_array.size(); i++) {
											i_map.add("metadata.actors", pJSONUtil.getEscapedString(i_array.getJSONObject(i),"name"));
										}
									}
								}
								for(String i_copyid : TVSHOW_COPY) {
									i_map.put(i_copyid, pString.valueOf(p_metadata.get(i_copyid),null));
								}
								// The anchor is zero-based, e.g. episode 1 gets
								// "#av-ep-episodes-0".
								File i_file = p_library.prepareMovieURLFile(pURLUtil.create(pStringUtil.concat(getURL(),"#av-ep-episodes-",pString.toString(e-1))), i_map, null, "TV Show");
								if (i_files == null) {
									i_files = new ArrayList<File>();
								}
								i_files.add(i_file);
							}
					}
				}
			}
		}
		i_pos++;
	}
	else {
		// A blob with no closing "</" ends the scan.
		break J;
	}
}

// i_files is null when no episode was prepared.
return p_library.add(i_files,null,null);
}

/**
 * Rating suffixes addToLibrary tries in order against the badge class.
 */
private static final String[] i_pgs = new String[]{"pg","u","12","13","15","18"};

/**
 * Keys copied from the caller's metadata onto every TV episode.
 */
protected static final String[] TVSHOW_COPY = new String[]{
	"metadata.library.owner"
	,"metadata.copyright"	
};

}
