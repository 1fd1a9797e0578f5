/*
 * Reads title pages from the streaming site named by the base URL setting, pulls titles, years,
 * episodes and language lists out of their HTML and JSON-LD, and adds the results to a media
 * library. At class load a static block registers one root instance for the configured hosts.
 * Discovery scans a loaded page for "/<country>/title/<id>" links, checks each with isURL, and
 * then either collects the URLs or creates new instances that are added to the library; findMovies
 * starts this from cached clients or from configured seed pages. addMovie instead runs a web
 * search for a library entry and accepts the first page whose title matches and whose year is
 * within one. Every getter calls loadBody first, so the page is fetched on first use and later
 * read back through getBody.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pNetflixMedia extends pProviderClient
{
	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "www.netflix.com", true, true, true, false);
	public static final pConfigProperty PROP_API_URL_BASE = new pConfigProperty("api.(${ID}).url.base", "https://www.netflix.com", true, true, true, true);
	/**
	 * Seed pages as a '|'-separated list, which findMovies tokenizes and loads only when the cache
	 * holds no instance of this class.
	 */
	public static final pConfigProperty PROP_API_URL_SEARCH = new pConfigProperty("api.(${ID}).url.search", "https://www.netflix.com/title/80091936|https://www.netflix.com/title/80113701|https://www.netflix.com/gb/browse/genre/34399", true, true, true, true);
	protected static pBaseClient m_data_default_client = new pBaseClient();
	/**
	 * Title links, as paths after the base URL (PROP_API_URL_BASE), so that a link matches on
	 * whatever host the setting names.
	 */
	public static final Pattern i_url_pattern1 = Pattern.compile("/[A-Za-z][A-Za-z](-[A-Za-z][A-Za-z]){0,1}/title/[0-9]+");
	/**
	 * Both patterns are applied with matches(), so the whole path must fit: "/title/42" passes,
	 * but "/title/42?x=1" and "/title/42/extra" fail.
	 */
	public static final Pattern i_url_pattern2 = Pattern.compile("/title/[0-9]+");
	/**
	 * The root instance has a null URL and acts as a factory through create(); it is registered
	 * both generally and for each configured host.
	 */
	static
	{
		m_data_default_client.setUserProperties(pNetflixMedia.class);
		pNetflixMedia i_root = new pNetflixMedia(null);
		register(i_root);
		registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
	}

	/**
	 * Maps a country code to its link prefix, for example "gb" to "/gb/title/". It is static and
	 * shared across threads, which is why both findMore methods lock it.
	 */
	private static HashMap<String, String> m_country_prefixes = new HashMap<>();

	public pNetflixMedia(String p_url)
	{
		super(p_url);
	}
	public pNetflixMedia(String p_url, String p_body) {
		super(p_url, p_body);
	}
	public static String getBaseURL()
	{
		return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
	}
	@Override
	public pBaseClient getAPIClient()
    {
	    return m_data_default_client;
    }

	@Override
	public boolean isTVShow() throws MalformedURLException, Exception
	{
		this.loadBody();
		// A plain substring test for the JSON-LD type marker, so the text must match exactly, with
		// no spaces around the colon.
		if(this.getBody().indexOf("\"@type\":\"TVSeries\"") > 0)
			return true;
		return false;
	}

	@Override
    public String getTitle() throws MalformedURLException, Exception
	{
    	this.loadBody();
    	// Prefers the JSON-LD name. If parseTitle yields null, the HTML <title> element is used
    	// instead.
    	String i_title = parseTitle(pString.valueOf(pJSONLD.getValue(this.getBody(), "name"), null));
    	if(i_title != null)
    		return i_title;
    	CharSequence i_cntitle = pHTMLUtil.getElementValue(this.getBody(), 0, "title");
    	if(!pString.isValid(i_cntitle))
    		return null;
    	// Keeps the text before the first '|' and then strips a trailing " (year)". For example,
    	// "Film (2019) | Site" becomes "Film (2019)", and if getYear returns "2019" the result is
    	// "Film". When getYear returns null, the suffix " (null)" does not match and the title is
    	// kept as is.
    	i_title = pStringTrimTokenizer.firstToken(i_cntitle.toString(), '|');
    	String i_year = new StringBuilder(" (").append(getYear()).append(')').toString();
    	if(i_title.endsWith(i_year))
    		return pString.trim(i_title, 0, i_title.length() - i_year.length());
		return i_title;
    }

    @Override
    public String getYear() throws MalformedURLException, Exception
    {
    	this.loadBody();
    	// Two markup variants are tried in turn. parseYear receives the raw value together with
    	// its trimmed start and end.
    	CharSequence i_nyear = pHTMLUtil.getElementValueByAttribute(this.getBody(), 0, "class", "year");
    	if(!pString.isValid(i_nyear))
    		i_nyear = pHTMLUtil.getElementValueByAttribute(this.getBody(), 0, "class", "title-info-metadata-item item-year");
    	if(pString.isValid(i_nyear))
			return parseYear(i_nyear, pString.trimStart(i_nyear), pString.trimEnd(i_nyear));
		return null;
    }

	@Override
    public String getDuration() throws MalformedURLException, Exception
    {
    	this.loadBody();
    	// The duration text is only trimmed, not parsed.
    	CharSequence v = pHTMLUtil.getElementValueByAttribute(this.getBody(), 0, "class", "duration");
    	if(pString.isValid(v))
    	{
    		return v.toString().trim();
    	}
		return null;
    }

	public static boolean isURL(String p_url)
	{
		String i_base = getBaseURL();
		// The base must be followed by '/', so a host that only starts with the base text is
		// rejected.
		if(!p_url.startsWith(i_base) || p_url.length() <= i_base.length() || (p_url.charAt(i_base.length()) != '/'))
			return false;
		// Two accepted shapes of the path after the base: "/title/<digits>" and
		// "/<cc>/title/<digits>" or "/<cc>-<cc>/title/<digits>", where cc is two letters.
		String i_path = p_url.substring(i_base.length());
		if(!i_url_pattern1.matcher(i_path).matches() && !i_url_pattern2.matcher(i_path).matches())
			return false;
		return true;
	}
	/**
	 * Collects unseen title URLs linked from this page into p_list without loading them. The
	 * country is taken from the response URL's segment before "/title/", and it stays "gb" when
	 * that marker is absent, as on a genre browse page.
	 */
	@Override
	public void findMore(ArrayList<String> p_list, Map<String, pProviderClient> p_cache) throws MalformedURLException, Exception
	{
		this.loadBody();
		String i_country = "gb";
		int i_pos = this.getResponseURL().indexOf("/title/");
		if(i_pos > 0)
			i_country = pFilenameUtil.basename(this.getResponseURL(), 0, i_pos);
		// This title's own id, taken from the last segment of the request URL, so links back to
		// this page are skipped.
		String i_id = pFilenameUtil.basename(this.getURL());

		String         i_prefix = null;
		int            i_next = 0;
		int            i_end;
		String         i_next_url;
		String         i_url;

		String m_body = getBody();
		synchronized (m_country_prefixes)
		{
			// After this block i_prefix always holds a freshly built "/<country>/title/", and the
			// map holds that value for the country.
			m_country_prefixes.get(i_country);
			if(i_prefix == null) 
				m_country_prefixes.put(i_country, i_prefix = new StringBuilder("/").append(i_country).append("/title/").toString());
		}
		// Each search starts one character past the previous hit. A link runs up to the next '"',
		// so in href="/gb/title/42" the link is "/gb/title/42". A hit with no closing quote adds
		// nothing, and the scan still moves on.
		while((i_next = m_body.indexOf(i_prefix, i_next + 1)) > 0)
		{
			if((i_end = m_body.indexOf('"', i_next)) > 0)
			{
				i_next_url = m_body.substring(i_next, i_end);
				if(pFilenameUtil.basename(i_next_url).equals(i_id))
					continue;
				// The relative link is joined to the base and checked again. A link such as
				// "/gb/title/42?trkid=7", which keeps its query up to the quote, fails isURL and
				// is dropped.
				i_url = getBaseURL() + i_next_url;
				if(!isURL(i_url))
					continue;
				// A URL is skipped if it is already in the list or in the cache, so each URL is
				// added at most once.
				if(p_list.contains(i_url) || p_cache.containsKey(i_url))
					continue;
				p_list.add(i_url);
			}
		}
	}
	/**
	 * Same scan as the list variant, but each new link is turned into an instance and added to the
	 * library straight away, with checking on and not as a user addition.
	 */
	public void findMore(pMediaLibrary p_library, Map<String, pProviderClient> p_cache) throws MalformedURLException, Exception
	{
		this.loadBody();
		String i_country = "gb";
		int i_pos = this.getResponseURL().indexOf("/title/");
		if(i_pos > 0)
			i_country = pFilenameUtil.basename(this.getResponseURL(), 0, i_pos);
		String i_id = pFilenameUtil.basename(this.getURL());

		String         i_prefix = null;
		int            i_next = 0;
		int            i_end;
		String         i_next_url;
		String         i_url;

		String m_body = getBody();
		synchronized (m_country_prefixes)
		{
			m_country_prefixes.get(i_country);
			if(i_prefix == null) 
				m_country_prefixes.put(i_country, i_prefix = new StringBuilder("/").append(i_country).append("/title/").toString());
		}
		while((i_next = m_body.indexOf(i_prefix, i_next + 1)) > 0)
		{
			if((i_end = m_body.indexOf('"', i_next)) > 0)
			{
				i_next_url = m_body.substring(i_next, i_end);
				if(pFilenameUtil.basename(i_next_url).equals(i_id))
					continue;
				i_url = getBaseURL() + i_next_url;
				if(!isURL(i_url))
					continue;
				// A null cache is replaced by a local map, which then only prevents duplicates
				// within this call.
				if(p_cache == null)
					p_cache = new HashMap<>();
				if(p_cache.containsKey(i_url))
					continue;
				pNetflixMedia i_nmovie = new pNetflixMedia(i_url);
				// A page that reports itself unavailable is neither cached nor added, so a later
				// scan tries it again.
				if(!i_nmovie.isAvailable())
					continue;
				// The instance is cached before it is added, so a link to the same URL found later
				// in this scan is skipped even if the add throws.
				p_cache.put(i_url, i_nmovie);
				i_nmovie.addDiscoveredMovieToLibrary(p_library, true, false);
			}
		}
	}

	@Override
	public String getProvider()
	{
	    return "netflix";
	}
	@Override
	public pProviderClient create(String p_url)
    {
	    return new pNetflixMedia(p_url);
    }

	/**
	 * Runs in two phases. First it scans every cached instance of this class. If it processed at
	 * least one, it stops there; otherwise it loads each seed page and scans that. p_continue is
	 * checked before each page so a caller can stop the work, and a failure on one page is logged
	 * without ending the loop.
	 */
	public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache, AtomicBoolean p_continue)
	{
		pProviderClient i_cached;
		int n = 0;
		if(p_cache != null)
		{
			// Iterates over a snapshot of the values, because findMore puts new entries into the
			// same map during the loop.
			for(pProviderClient i_cached1 : p_cache.values().toArray(OBJECT_EMPTY_ARRAY))
			{
				i_cached = i_cached1;
				if(!(i_cached instanceof pNetflixMedia))
					continue;
				if(!p_continue.get())
					return;
				n++;
				try
				{
					((pNetflixMedia)i_cached).findMore(p_library, p_cache);
				}
				catch(Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibrary", "Failed to find more from URL: ", pString.valueOf(i_cached.getURL(), "null"), ex);
				}
			}
			if(n > 0)
				return;
		}
		String i_urls = m_data_default_client.getConfigHandler().getString(PROP_API_URL_SEARCH);
		String i_url = null;
		// The tokenizer keeps its read position in i_data[0] between calls.
		int[]  i_data = new int[1];
		while((i_url = pStringTrimTokenizer.nextToken(i_urls, '|', i_data)) != null)
		{
			if(!p_continue.get())
				return;
			
			i_cached = new pNetflixMedia(i_url);
			try
			{
				// Seed pages are loaded explicitly here, while cached instances in the first phase
				// rely on findMore's own loadBody.
				i_cached.loadBody(true);
				((pNetflixMedia)i_cached).findMore(p_library, p_cache);
			}
			catch(Exception ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibrary", "Failed to find more from URL: ", pString.valueOf(i_cached.getURL(), "null"), ex);
			}
		}
	}
	/**
	 * Returns null when the entry already has this provider, when it has no year (its additional
	 * name), when no result fits, or on any failure. Otherwise it returns the task from
	 * addToLibrary for the first accepted page.
	 */
	public static pMediaLibrary.pMediaLibrary_FutureTask addMovie(pMovies_Movie p_group)
	{
		if(p_group.getMediaLibrary().hasProvider(p_group, "netflix"))
			return null;
		try
		{
			String i_year = p_group.getAdditionalName();
			if(pString.isValid(i_year))
			{
				String i_q = pURLEncoder.encode(new StringBuilder("netflix ").append(p_group.getName()).append(pString.isValid(i_year)? new StringBuilder(" ").append(i_year).toString(): "").toString(), pUseEncoding.CHARSET_UTF_8);
				// The search results page is fetched as text. Candidate URLs are every occurrence
				// of the base URL, each cut at the next '"'.
				String i_search = pAPIClient.pAPIResponse.toString(m_data_default_client.invoke("https://www.google.com/search?q=" + i_q + "&oq=" + i_q + "&sourceid=chrome&ie=UTF-8"));
				String  i_url;
				int i_last;
				int i_pos = 0;
				while((i_pos = i_search.indexOf(getBaseURL(), i_pos + 1)) > 0)
				{
					i_last = i_search.indexOf('"', i_pos);
					if(i_last > 0)
					{
						i_url = i_search.substring(i_pos, i_last);
						if(!isURL(i_url))
							continue;
						try
						{
							pNetflixMedia i_nmovie = new pNetflixMedia(i_url);
							if(pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("MediaLibrary", "Trying ", i_url, "...");
							// Series are skipped because this method only adds movies.
							if(i_nmovie.isTVShow())
							{
								if(pStaticTraceImpl.isInfoEnabled())
									pStaticTraceImpl.info("MediaLibrary", "Trying ", i_url, "... is TV Show.");
								continue;
							}
							String i_ntitle = i_nmovie.getTitle();
							if(!pString.isValid(i_ntitle))
								continue;
							// The page title must equal the entry name ignoring case. Any other
							// result is skipped.
							if(!pString.equalsIgnoreCase(i_ntitle, p_group.getName()))
								continue;
							CharSequence i_nyear = i_nmovie.getYear();
							// A matching page without a year ends the whole search with null
							// instead of trying later results.
							if(!pString.isValid(i_nyear))
								return null;
							// A year that is not numeric throws here. The Throwable handler below
							// logs it and the scan goes on to the next result.
							int i_iyear = Integer.parseInt(i_year);
							int i_inyear = pIntegerUtil.parseIntTrim(i_nyear, 0, i_nyear.length());
							if(pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("MediaLibrary", "Trying ", i_url, "... is movie: ", i_ntitle, " (", i_nyear.toString(), ")");
							// A year within one is accepted. For a library year of 2019, pages
							// showing 2018, 2019 or 2020 pass, while 2017 is skipped.
							if((i_iyear != i_inyear) && (i_iyear != (i_inyear + 1)) && (i_iyear != (i_inyear - 1)))
								continue;
							// Title and year come from the library entry, not from the page, and
							// the owner is recorded.
							HashMap<CharSequence, Object> i_metadata = new HashMap<>();
							i_metadata.put("metadata.title", p_group.getName());
							i_metadata.put("metadata.year", p_group.getAdditionalName());
							i_metadata.put("metadata.library.owner", p_group.getMediaLibrary().getOwnerID());
							return i_nmovie.addToLibrary(p_group.getMediaLibrary(), i_metadata);
						}
						catch(Throwable ex)
						{
							if(pStaticTraceImpl.isErrorEnabled())
								pStaticTraceImpl.error("MediaLibrary", "Failed to add URL: ", pString.valueOf(i_url, "null"), ex);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibrary", "Failed to find netflix movie for: ", pString.valueOf(p_group, "null"), ex);
		}
		return null;
    }
	/**
	 * Series go to episode parsing, and anything else to the superclass. The owner id is recorded
	 * only for non-user additions.
	 */
	@Override
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library, boolean p_check, boolean p_user) throws MalformedURLException, Exception
	{
		pStaticTraceImpl.info("MediaLibrary", "Trying (find more) ", this.getURL(), "...");
		if(isTVShow())
		{
			HashMap<CharSequence, Object> i_metadata = new HashMap<>();
			if(!p_user)
				i_metadata.put("metadata.library.owner", p_library.getOwnerID());
			return addTVShowToLibrary(p_library, i_metadata, p_check);
		}
		return super.addDiscoveredMovieToLibrary(p_library, p_check, p_user);
	}

	/**
	 * Walks the episode blocks in page order and builds one prepared library file per episode; all
	 * of them pointing at this page's URL. They are then added in one call. Each episode must have
	 * a name, a runtime and a synopsis, while the thumbnail is optional. A missing runtime or
	 * synopsis ends the walk, dropping the current episode but keeping the earlier ones. If no
	 * episode is found, i_files stays null.
	 */
	private pMediaLibrary.pMediaLibrary_FutureTask addTVShowToLibrary(pMediaLibrary p_library, Map<CharSequence, Object> p_metadata, boolean p_check) throws MalformedURLException, Exception
	{
		this.loadBody();
		pMetadataImpl i_map = null;
		String i_copyid;
		ArrayList<File> i_files = null;
		if(p_metadata == null)
			p_metadata = new HashMap<>();
		CharSequence v;
		String v2;
		
		String i_body = this.getBody();
		int vp;
		int s = 1;
		int e = 1;
		int es;
		int i_pos;
		int i_end;
		String d;
		String i_tvshow = this.getTitle();

		v = pJSONLD.getValue(i_body, "description");
		if(pString.isValid(v))
			p_metadata.put("metadata.tvshow.description", v.toString());
		pContentRating i_rating = pContentRating.getInstance(pString.valueOf(pJSONLD.getValue(i_body, "contentRating"), null));
		if(i_rating != null)
			p_metadata.put("metadata.tv.content.rating", i_rating.toString());

		// Each search resumes from i_end, the first '<' after the last element read.
		i_pos = 0;
		while(true)
		{
			// Every field is looked up first by class and then by data-uia, to cover two layouts
			// of the page.
			vp = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "title-episode-name");
			if(vp < 0)
				vp = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "data-uia", "episode-title");
			if(vp < 0)
				break;
			i_pos = vp;
			i_end =i_body.indexOf('<', i_pos);
			v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "title-episode-name");
			if(v == null)
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "data-uia", "episode-title");
			if(v == null)
				break;
			d = v.toString();
			if(pString.isValid(d))
			{
				int i_dot = d.indexOf('.');
				// A name without a '.' abandons the whole show and returns null, including
				// episodes already prepared.
				if(i_dot < 0)
					return null;
				// Reads the number before the dot, so "3. Pilot" gives es=3 and, further down, the
				// title "Pilot".
				es = pIntegerUtil.parseInt(d, 0, i_dot, 10);
				// episode numbering restarting at 1 means a new season
				if(es != e)
					if(es == 1)
						s++;
				// With checking on, one episode already in the library abandons the whole show.
				if(p_check)
					if(hasTVEpisode(p_library, i_tvshow, s, es))
						return null;
				i_map = new pMetadataImpl();
				i_map.put("metadata.show", i_tvshow);
				i_map.put("metadata.season", pString.toString(s));
				i_map.put("metadata.type", "TV Show");
				i_map.put("metadata.provider", getProvider());
				i_map.put("metadata.tv.episode", pString.toString(es));
				i_map.put("metadata.title", pSubString.trimSubstring(d, i_dot + 1));
				// Every episode gets the show's year.
				i_map.put("metadata.year", this.getYear());
				vp = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "title-episode-runtime");
				if(vp < 0)
					vp = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "data-uia", "episode-runtime");
				if(vp < 0)
					break;
				i_pos = vp;
				i_end =i_body.indexOf('<', i_pos);
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "title-episode-runtime");
				if(v == null)
					v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "data-uia", "episode-runtime");
				if(v == null)
					break;
				i_map.put("metadata.length", this.parseDuration(v.toString()));

				vp = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "title-episode-synopsis");
				if(vp < 0)
					vp = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "data-uia", "episode-synopsis");
				if(vp < 0)
					break;
				i_pos = vp;
				i_end =i_body.indexOf('<', i_pos);
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "title-episode-synopsis");
				if(v == null)
					v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "data-uia", "episode-synopsis");
				if(v == null)
					break;
				i_map.put("metadata.description", v.toString());
				v = pHTMLUtil.getElementAttributeByAttribute(i_body, i_pos, "class", "title-episode-img", "src");
				if(!pString.isValid(v))
					v = pHTMLUtil.getElementAttributeByAttribute(i_body, i_pos, "data-uia", "episode-thumbnail-image", "src");
				if(pString.isValid(v))
					i_map.put("metadata.image.url", v.toString());

				// The language lists come from the page's shared details section, so every episode
				// gets the same tracks.
				this.parseLanguages(i_map);
				// Copies the show-level keys from p_metadata, such as owner, description and
				// rating. A key that is absent is stored as null.
				for(String i_copyid1 : COPY)
				{
					i_copyid = i_copyid1;
					v2 = pString.valueOf(p_metadata.get(i_copyid), null);
					i_map.put(i_copyid, v2);
				}
				File i_file = p_library.prepareMovieURLFile(pURLUtil.create(this.getURL()), i_map, null);
				if(i_files == null)
					i_files = new ArrayList<>();
				i_files.add(i_file);
				e++;
			}
			i_pos = i_end;
		}
		return p_library.add(i_files, null, null);
	}

	/**
	 * Gathers movie metadata before handing it to the superclass: the synopsis, the rating, the
	 * director names from the JSON-LD director array, and the audio and subtitle lists from the
	 * "more details" label and content pairs. It builds a track list with the video track at key
	 * "0" and then audio and subtitle tracks numbered from 1 in the order found.
	 */
	@Override
	public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(pMediaLibrary p_library, Map<CharSequence, Object> p_metadata) throws MalformedURLException, Exception
	{
		this.loadBody();
		if(p_metadata == null)
			p_metadata = new HashMap<>();

		CharSequence v;
		String i_body = this.getBody();
		pMediaTrackList i_tracks = null;
		pAudioMediaTrack i_track;
		String i_olang;
		String i_lang;
		String i_slangs;
		int[] i_data;
		int n = 1;

		v = pHTMLUtil.getElementValueByAttribute(i_body, 0, "data-uia", "title-info-synopsis");
		if(pString.isValid(v))
			p_metadata.put("metadata.description", v.toString());
		pContentRating i_rating = pContentRating.getInstance(pString.valueOf(pJSONLD.getValue(i_body, "contentRating"), null));
		if(i_rating != null)
			p_metadata.put("metadata.tv.content.rating", i_rating.toString());
		String i_directors = pString.valueOf(pJSONLD.getArrayValue(i_body, "director"), null);
		v = pJSONLD.getValueFromJSON(i_directors, "name");
		if(pString.isValid(v))
			p_metadata.put("metadata.directors", v.toString());

		String d;
		int i_pos = 0;
		while(true)
		{
			i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "more-details-label");
			if(i_pos < 0)
				break;
			// The content for a label is searched from the first '<' after the label, and the next
			// label search also resumes there.
			int i_end =i_body.indexOf('<', i_pos);

			v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "more-details-label");
			if(v == null)
				break;
			d = v.toString();
			if(pString.equals(d, "Audio:"))
			{
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
				if(pString.isValid(v))
				{
					d = v.toString();
					// Each accepted language is appended as '|' plus its code, so two languages
					// give "|a|b", with a leading separator.
					i_slangs = new StringBuilder().toString();
					i_data = pStringTrimTokenizer.nextSubstringData();
					while(pStringTrimTokenizer.nextSubstring(d, ',', i_data))
					{
						// The raw token is kept before the " [original]" marker is cut from its
						// end. A track is named "audio - <code>" only when that raw token already
						// equals its canonical form; otherwise the raw text is used, marker
						// included.
						i_olang = d.substring(i_data[1], i_data[2]);
						if(pString.endsWith(true, d, i_data[1], i_data[2], " [original]"))
							i_data[2] -= " [original]".length();
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
						if(pString.isValid(i_lang))
						{
							i_slangs += '|' + i_lang;
							if(i_tracks == null)
							{
								i_tracks = new pMediaTrackList();
								i_tracks.put("0", new pVideoMediaTrack("video"));
							}
							i_track = new pAudioMediaTrack((i_olang.equals(i_lang)? new StringBuilder().append("audio - ").append(i_lang).toString(): i_olang));
							i_track.put("metadata.lang", i_lang);
							i_tracks.put(pString.toString(n), i_track);
							n++;
							modifyTitle(p_metadata, i_lang);
						}
					}
					i_lang = i_slangs.toString();
					if(pString.isValid(i_lang))
						p_metadata.put("metadata.lang", i_lang);
				}
			}
			if(pString.equals(d, "Subtitles:"))
			{
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
				if(pString.isValid(v))
				{
					d = v.toString();
					i_slangs = new StringBuilder().toString();
					i_data = pStringTrimTokenizer.nextSubstringData();
					while(pStringTrimTokenizer.nextSubstring(d, ',', i_data))
					{
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
						if(pString.isValid(i_lang))
						{
							i_slangs += '|' + i_lang;
							if(i_tracks == null)
							{
								i_tracks = new pMediaTrackList();
								i_tracks.put("0", new pVideoMediaTrack("video"));
							}
							pSubTitlesMediaTrack i_track2 = new pSubTitlesMediaTrack(new StringBuilder().append("subtitles - ").append(i_lang).toString());
							i_track2.put("metadata.lang", i_lang);
							i_tracks.put(pString.toString(n), i_track2);
							n++;
						}
					}
					i_lang = i_slangs.toString();
					if(pString.isValid(i_lang))
						p_metadata.put("metadata.lang.subtitles", i_lang);
				}
			}
			i_pos = i_end;
		}
		// The tracks are stored as their short string form, and only if at least one language was
		// accepted.
		if(i_tracks != null)
			p_metadata.put("metadata.tracks", i_tracks.toShortString());
		return super.addToLibrary(p_library, p_metadata);
	}

	/**
	 * Parses the same details section as addToLibrary, but into a metadata map through
	 * addLanguage. New track keys are taken from the current list size, so tracks are appended
	 * after any already present, and a video track is inserted at "0" first when the list is
	 * empty. It relies on the body already being loaded, as addTVShowToLibrary ensures.
	 */
	private void parseLanguages(pMetadataImpl p_metadata) throws MalformedURLException, Exception
    {
		String i_body = this.getBody();
		CharSequence v;
		String d;
		int i_pos = 0;
		while(true)
		{
			i_pos = pHTMLUtil.getElementPosByAttribute(i_body, i_pos, "class", "more-details-label");
			if(i_pos < 0)
				break;
			int i_end =i_body.indexOf('<', i_pos);

			v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "more-details-label");
			if(v == null)
				break;
			d = v.toString();
			if(pString.equals(d, "Audio:"))
			{
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
				if(pString.isValid(v))
				{
					d = v.toString();
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while(pStringTrimTokenizer.nextSubstring(d, ',', i_data))
					{
						// The untrimmed token bounds are kept, so the audio track name compares
						// and shows the text including any " [original]" marker.
						int i_lstart = i_data[1]; int i_lend = i_data[2];
						if(pString.endsWith(true, d, i_data[1], i_data[2], " [original]"))
							i_data[2] -= " [original]".length();
						String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
						if(pString.isValid(i_lang))
						{
							p_metadata.addLanguage("metadata.lang", i_lang);

							pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
							if(i_tracks.size() < 1)
								i_tracks.put("0", new pVideoMediaTrack("video"));
							pAudioMediaTrack i_track = new pAudioMediaTrack((pString.equals(d, i_lstart, i_lend, i_lang)? new StringBuilder().append("audio - ").append(i_lang).toString(): d.substring(i_lstart, i_lend)));
							i_track.put("metadata.lang", i_lang);
							i_tracks.put(pString.toString(i_tracks.size()), i_track);
							modifyTitle(p_metadata, i_lang);
						}
					}
				}
			}
			if(pString.equals(d, "Subtitles:"))
			{
				v = pHTMLUtil.getElementValueByAttribute(i_body, i_end, "class", "more-details-content");
				if(pString.isValid(v))
				{
					d = v.toString();
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while(pStringTrimTokenizer.nextSubstring(d, ',', i_data))
					{
						String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(d, i_data[1], i_data[2]);
						if(pString.isValid(i_lang))
						{
							p_metadata.addLanguage("metadata.lang.subtitles", i_lang);
							pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
							if(i_tracks.size() < 1)
								i_tracks.put("0", new pVideoMediaTrack("video"));
							pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack(new StringBuilder().append("subtitles - ").append(i_lang).toString());
							i_track.put("metadata.lang", i_lang);
							i_tracks.put(pString.toString(i_tracks.size()), i_track);
						}
					}
				}
			}
			i_pos = i_end;
		}
    }
}
