/*
 * Abstract base for clients that read movie pages from a media provider and keep a media library
 * in step with them. A subclass supplies the parsing (title, year, duration, TV-show check) and a
 * `create` factory. This base class fetches page bodies through a shared API client, builds movie
 * metadata and adds it to the library, and re-checks documents it already added so it can purge
 * them or follow links to more movies. A static map of prototype clients keyed by provider id or
 * host turns a URL into a fresh client through `getDefaultInstance`. Helpers turn free-text
 * durations, years and language lists into metadata values and media tracks.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;

public abstract class pProviderClient {
	
	protected static final String[] COPY = new String[] { "metadata.library.owner","metadata.copyright", "metadata.tv.content.rating","metadata.tvshow.description"};
	
	/**
	 * Registry of prototype clients filled by `register` and `registerForHosts`; a later
	 * registration under the same key replaces the earlier one.
	 */
	private static HashMap<String, pProviderClient> m_providers = new HashMap<String, pProviderClient>();
	
	/**
	 * One API client shared by every instance; `getAPIClient` returns it unless a subclass
	 * overrides that method.
	 */
	protected static pBaseClient m_data_default_client = new pBaseClient();

	protected String m_url;
	/**
	 * Page text cached by `loadBody`; while it is non-null, `loadBody` does not fetch again, and
	 * `reset` clears it.
	 */
	private String m_body;
	private String m_response_url;
	private String m_expected_title;
	
	/**
	 * Set only by the job-context constructor; `stopped` and `setStatus` read it, so they need an
	 * instance built that way.
	 */
	protected pSwingUtil.pJobContext m_data_context;
	
	/**
	 * Builds a URL-less client for library-wide jobs such as `purgeAndAdd` and `findMovies`, which
	 * report progress and check for cancellation through the given context.
	 */
	public pProviderClient(pSwingUtil.pJobContext p_context) {
		this(null, null, null);
		m_data_context = p_context;
	}
	
	public pProviderClient(String p_url) {
		this(p_url, null, null);
	}

	/**
	 * Tag placed at the start of every trace line this client writes.
	 */
	public abstract String getTracePrefix();
	
	/**
	 * Polls the job context for cancellation; long loops call it once per item so they return
	 * early, and the stop is traced with the current job label.
	 */
	protected boolean stopped() {
		boolean i_stopped = m_data_context.stopped();
		if(i_stopped && m_trace_context != null && pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(getTracePrefix(), m_trace_context, " Stopping...");
		}
		return i_stopped;
	}
	
	protected void setStatus(String p_status) {
		m_data_context.setStatus(p_status);
		if(pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(getTracePrefix(), p_status);
		}
	}
	
	/**
	 * Concatenates the parts into one status line, so callers can pass progress ids, titles and
	 * provider names without building the string first.
	 */
	protected void setStatus(CharSequence p_part1, String p_part2, String p_part3, String p_part4) {
		setStatus(p_part1 + p_part2 + p_part3 + p_part4);
	}
	
	protected void setStatus(CharSequence p_part1, String p_part2, String p_part3, String p_part4, String p_part5, String p_part6) {
		setStatus(p_part1 + p_part2 + p_part3 + p_part4 + p_part5 + p_part6);
	}
	
	public pProviderClient(String p_url, String p_body, String p_expected_title) {
		int i_pos;
		m_url = p_url;
		// Drop the URL fragment
		if (p_url!=null && (i_pos = p_url.indexOf('#')) > 0) {
			m_url = p_url.substring(0,i_pos);
		}
		m_body = p_body;
		m_expected_title = p_expected_title;
	}
	
	public String getExpectedTitle() {
		return m_expected_title;
	}
	
	public String getURL() {
		return m_url;
	}
	
	public String getResponseURL() {
		return m_response_url;
	}

	public pBaseClient getAPIClient() {
		return m_data_default_client;
	}
	
	public String getBody() {
		return m_body;
	}
	
	public void loadBody() throws MalformedURLException, Exception {
		loadBody(false);
	}
	
	private Random m_random = new Random();
	
	/**
	 * Does nothing once a body is cached. Otherwise it fetches `m_url` and stores the response
	 * body and the final response URL. `p_refresh` is passed on to the API client's `invoke`. When
	 * `invoke` returns null, the body stays null and the next call tries again.
	 */
	public void loadBody(boolean p_refresh) throws MalformedURLException, Exception {
		if (m_body == null) {
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(getTracePrefix(), "Trying ", m_url, "...");
			}
			// Waits a random 0 to 4999 ms before each request.
			Thread.sleep(m_random.nextInt(5000));
			pAPIClient.pAPIResponse i_rep = getAPIClient().invoke(m_url,p_refresh);
			if (i_rep != null) {
				m_body = pString.valueOf(i_rep.getBody(),null);
				m_response_url = i_rep.getURL();
			}
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(getTracePrefix(), "Trying ", m_url, "... Done.");
			}
		}
	}
	
	/**
	 * Drops only the cached body, so the next `loadBody` fetches again; the URL and the response
	 * URL stay as they are.
	 */
	public void reset() {
		m_body = null;
	}
	
	/**
	 * Default id is null; `purgeAndAdd` calls this after loading the body, so a subclass can parse
	 * or validate there.
	 */
	public String getID() throws MalformedURLException, Exception {
		return null;
	}
	
	public abstract String getTitle() throws MalformedURLException, Exception;
	
	public abstract String getYear() throws MalformedURLException, Exception;
	
	public abstract String getDuration() throws MalformedURLException, Exception;
	
	public abstract boolean isTVShow() throws MalformedURLException, Exception;
	
	/**
	 * Turns the page into a library entry for a movie found while crawling. It returns null,
	 * adding nothing, for TV shows, for pages without a valid title or year, and, when `p_check`
	 * is set, for movies `hasMovie` already finds. The year is kept as a string in the metadata.
	 */
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library,boolean p_check, boolean p_user) throws MalformedURLException, Exception {
		
		pStaticTraceImpl.info(getTracePrefix(), "Trying (find more) ", getURL(), "...");
		
		if(isTVShow()) {
			pStaticTraceImpl.info(getTracePrefix(), "Trying (find more) ", getURL(), "... is TV Show.");
			return null;
		}
		
		String i_title = getTitle();		
		if (!pString.isValid(i_title)) {
			pStaticTraceImpl.warn(getTracePrefix(), "Cannot find title for ", getURL(), "...");
			return null;
		}
		pStaticTraceImpl.info(getTracePrefix(), "Trying (find more) ", getURL(), "... is movie: ", i_title);
		
		CharSequence i_cyear = getYear();
		
		if (!pString.isValid(i_cyear)) {
			pStaticTraceImpl.warn(getTracePrefix(), "Cannot find year for ", getURL(), "...");
			return null;
		}
		
		String i_year = i_cyear.toString();
		
		pStaticTraceImpl.info(getTracePrefix(), "Trying (find more) ", getURL(), "... is movie: ", i_title ," (", i_year,")");
		
		if (p_check && hasMovie(p_library,i_title,i_year.toString())) {
			return null;
		}
		
		HashMap<CharSequence,Object> i_metadata = new HashMap<CharSequence,Object>();
		
		i_metadata.put("metadata.title",i_title);
		i_metadata.put("metadata.year",i_year);
		
		// Automatic additions (`p_user` false) are stamped with the library's owner id.
		// `getProvidedDocuments` and `delete` later select only documents carrying such an owner
		// id.
		if(!p_user) {
			i_metadata.put("metadata.library.owner", p_library.getOwnerID());
		}
		
		return addToLibrary(p_library,i_metadata);
	}
	
	/**
	 * Looks up the "movies.movies" group for the title at the given year, then at year-1, then at
	 * year+1, so "Heat"/"1995" also finds groups filed under 1994 or 1996. It returns true as soon
	 * as a group is found, whether or not this provider is attached to it; the provider checks
	 * only make it return earlier. The year must be non-null, because its length is read first.
	 */
	public boolean hasMovie(pMediaLibrary p_library, String p_title, String p_year) {
		int i_inyear = pIntegerUtil.parseIntTrim(p_year,0,p_year.length());
		String p_provider = getProvider();
		// Per-thread reusable key, re-initialised for each lookup instead of allocating a new key
		// object.
		pMovies_Movie.pMovieGroupKey i_key = THREAD_LOCAL_MOVIE_KEY.get();
		i_key.init(p_library, p_title, p_year);
		pMediaLibrary.pMediaDocumentGroup i_movie = p_library.getMediaDocumentGroup("movies.movies", i_key);
		if(i_movie!=null && p_library.hasProvider(i_movie, p_provider))
			return true;
		else if(i_movie==null) {
			// Reached only when the exact-year lookup found no group.
			i_key.init(p_library, p_title, pString.toString(i_inyear-1));
			i_movie = p_library.getMediaDocumentGroup("movies.movies", i_key);
			if(i_movie!=null && p_library.hasProvider(i_movie, p_provider))
				return true;
		}
		if(i_movie==null) {
			i_key.init(p_library, p_title, pString.toString(i_inyear+1));
			i_movie = p_library.getMediaDocumentGroup("movies.movies", i_key);
			if(i_movie!=null && p_library.hasProvider(i_movie, p_provider))
				return true;
		}
		if(i_movie != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each thread gets its own mutable key, so concurrent lookups from different threads never
	 * overwrite one another's key.
	 */
	private static final ThreadLocal<pMovies_Movie.pMovieGroupKey> THREAD_LOCAL_MOVIE_KEY = new ThreadLocal<pMovies_Movie.pMovieGroupKey>() { @Override protected pMovies_Movie.pMovieGroupKey initialValue() {return new pMovies_Movie.pMovieGroupKey(null, "", "");} };
	
	private static final ThreadLocal<pMediaLibrary.pGroupKey_Default.pGroupKey_Mutable> THREAD_LOCAL_OBJECT = new ThreadLocal<pMediaLibrary.pGroupKey_Default.pGroupKey_Mutable>() { @Override protected pMediaLibrary.pGroupKey_Default.pGroupKey_Mutable initialValue() {return new pMediaLibrary.pGroupKey_Default.pGroupKey_Mutable(null, "", "");} };

	/**
	 * Converts the numbers with the season-string helper and the plain integer string, then
	 * delegates to the string form.
	 */
	public boolean hasTVEpisode(pMediaLibrary p_library, String p_tvshow, int p_season, int p_episode) {
		return hasTVEpisode(p_library,p_tvshow,pTVShows_Season.getSeasonString(p_season),pString.toString(p_episode));
	}
	
	/**
	 * Finds the group named "Season <season>" under the show and scans its documents. It returns
	 * true only for a document that this provider is attached to and whose episode matches,
	 * through either the "metadata.tv.episode" track comparison or the stored
	 * "async.metadata.tv.episode" value. A missing season group gives false.
	 */
	public boolean hasTVEpisode(pMediaLibrary p_library, String p_tvshow, String p_season, String p_episode) {
		pMediaLibrary.pGroupKey_Default.pGroupKey_Mutable i_key = THREAD_LOCAL_OBJECT.get();
		i_key.init(p_library, p_tvshow, "Season ".concat(p_season));
		pMediaLibrary.pMediaDocumentGroup i_season = p_library.getMediaDocumentGroup("tvshows.seasons", i_key);
		if(null != i_season) {
			Object i_obj;
			String p_provider = getProvider();
			for(Object i_object : i_season.getObjectList()) {
				if(i_object instanceof pMediaLibrary.pMediaDocument) {
					i_obj = i_object;
					if(pMediaUtil.METADATA_TYPE.compareTracks("metadata.tv.episode", p_episode, i_obj) == 0 && p_library.hasProvider(i_object, p_provider))
						return true;
					else if(pMediaUtil.METADATA_TYPE.compareTracks("async.metadata.tv.episode", p_episode, pString.valueOf(((pMediaLibrary.pMediaDocument) i_obj).getValue("async.metadata.tv.episode"), null)) == 0 && p_library.hasProvider(i_object, p_provider))
						return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Fills `p_metadata` (created when null) with any missing title and year from the page, and
	 * returns null if either cannot be found. Duration is optional. It then sets provider and type
	 * "Movie", lets the subclass adjust the map, writes the movie's URL file under "Movies", and
	 * adds that file to the library. A caller's map is changed in place.
	 */
	public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(pMediaLibrary p_library, Map<CharSequence,Object> p_metadata) throws MalformedURLException, Exception {
		
		if(isTVShow()) {
			pStaticTraceImpl.info(getTracePrefix(), "Trying ", getURL(), "... is TV Show.");
			return null;
		}
		
		if (p_metadata == null) {p_metadata = new HashMap<CharSequence,Object>();}
		if (!pString.isValid(pString.valueOf(p_metadata.get("metadata.title"),null))) {
			String i_title = getTitle();
			if (!pString.isValid(i_title)) {
				return null;
			}
			p_metadata.put("metadata.title", i_title);
		}
		if (!pString.isValid(pString.valueOf(p_metadata.get("metadata.year"), null))) {
			CharSequence i_title = getYear();
			if (!pString.isValid(i_title)) {
				return null;
			}
			p_metadata.put("metadata.year", i_title);
		}
		if (!pString.isValid(pString.valueOf(p_metadata.get("metadata.length"), null))) {
			String i_duration = getDuration();
			if (pString.isValid(i_duration)) {
				// The raw duration string from `getDuration` is stored as a `pDuration` object,
				// not as text.
				p_metadata.put("metadata.length", pDuration.getInstance(i_duration));
			}
		}
		p_metadata.put("metadata.provider", getProvider());
		p_metadata.put("metadata.type", "Movie");
		
		// Subclass hook called while the map is still writable, before it is wrapped read-only for
		// the library calls.
		prepareMovieData(p_metadata);
		
		pMapUtil.pReadOnlyMap<CharSequence,Object> i_map = new pMapUtil.pReadOnlyMap_Map(p_metadata);
		
		File i_file_url = p_library.prepareMovieURLFile(pURLUtil.create(getURL()), i_map, null, "Movies");
		
		// Subclass hook that receives the file just prepared, before it is added to the library.
		processFile(i_file_url);
		
		return p_library.add(i_file_url, i_map, null);
	}
	
	protected void prepareMovieData(Map<CharSequence,Object> p_metadata) {
		
	}
	
	protected void processFile(File p_file) {
		
	}
	
	/**
	 * Base for one duration format; this class's `parse` always answers null, and each entry in
	 * `PARSERS` overrides it to match its own pattern.
	 */
	private static class pDurationParser {
		
		protected Pattern m_pattern;
		
		public pDurationParser(Pattern p_pattern) {
			m_pattern = p_pattern;
		}
		
		public String parse(String p_text) {
			return null;
		}
	}
	
	/**
	 * Tried in order by `parseDuration`, and the first non-null result wins. Each pattern is
	 * anchored and case-insensitive, so "1 HR 30 MINS" goes to the first entry and gives
	 * "1:30:00".
	 */
	private static final pDurationParser[] PARSERS = new pDurationParser[] {
			new pDurationParser(java.util.regex.Pattern.compile("^([0-9]{1,2}) HR ([0-9]{1,2}) MINS?$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					if (i_matcher.matches()) {return pStringUtil.concat(i_matcher.group(1),":",i_matcher.group(2),":00");}
					else {return null;}	
				}
			},
			new pDurationParser(Pattern.compile("^([0-9]{1,2}) MINS?$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					// Covers one or two digits after a space, for example "95 min"; "120 min" has
					// three digits and falls through to the "min(ute)?s?" entry further down.
					if (i_matcher.matches()) {return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();}
					else {return null;}	
				}
			},
			new pDurationParser(Pattern.compile("^([0-9]{1,3})m$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					if (i_matcher.matches()) {return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();}
					else {return null;}	
				}
			},
			new pDurationParser(Pattern.compile("^([0-9]{1,3})min$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					if (i_matcher.matches()) {return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();}
					else {return null;}	
				}
			},
			
			new pDurationParser(Pattern.compile("^([0-9]{1,2}) hours?, ([0-9]{1,2}) minutes?$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					// "2 hours, 5 minutes" becomes 2*60+5 = 125 minutes before conversion.
					if (i_matcher.matches()) {return pDuration.minutesToClockString((Integer.parseInt(i_matcher.group(1))*60)+Integer.parseInt(i_matcher.group(2))).toString();}
					else {return null;}	
				}
			},
			new pDurationParser(Pattern.compile("^([0-9]{1,2})h ([0-9]{1,2})m$",Pattern.CASE_INSENSITIVE)) {
				// A one-digit minute gets a leading zero, so "1h 5m" becomes "1:05:00" and "1h 45m"
				// becomes "1:45:00".
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					if (i_matcher.matches()) {return pStringUtil.concat(i_matcher.group(1),":",i_matcher.group(2).length()<2?"0":"",i_matcher.group(2),":00");}
					else {return null;}	
				}
			},
			new pDurationParser(Pattern.compile("^([0-9]{1,2})h$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					// "2h" becomes "2:00:00".
					if (i_matcher.matches()) {return pStringUtil.concat(i_matcher.group(1),":00:00");}
					else {return null;}	
				}
			},
			
			new pDurationParser(Pattern.compile("^([0-9]{1,3}) min(ute)?s?$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					if (i_matcher.matches()) {return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();}
					else {return null;}	
				}
			},
			new pDurationParser(Pattern.compile("^([0-9]+)M([0-9]+)S$",Pattern.CASE_INSENSITIVE)) {
				@Override public String parse(String c) {
					Matcher i_matcher = m_pattern.matcher(c);
					// Unlike the minute-based entries, this one passes a seconds total, so
					// "12M30S" gives 12*60+30 = 750 to `toClockString`.
					if (i_matcher.matches()) {return pDuration.toClockString((Integer.parseInt(i_matcher.group(1))*60)+Integer.parseInt(i_matcher.group(2))).toString();}
					else {return null;}	
				}
			}
	};
	
	public static final pProviderClient[] OBJECT_EMPTY_ARRAY = new pProviderClient[0];

	/**
	 * Removes a trailing " (<year>)" that matches this page's own year. With year "1995", "Heat
	 * (1995)" has length 11: ')' is at index 10, "1995" starts at 6, '(' is at 5 and ' ' at 4, so
	 * the result is "Heat". If nothing valid comes before the suffix, the result is null.
	 */
	public String parseTitle(String p_text) throws MalformedURLException, Exception {
		if (pString.isValid(p_text)) {
			String i_year = getYear();
			if (pString.isValid(i_year)) {
				int i_len=p_text.length();
				int i_year_len = i_year.length();
				// Strip a trailing " (<year>)"
				if (i_len > i_year_len+3
				&& p_text.charAt(i_len-1) == ')' 
				&& p_text.regionMatches(i_len-i_year_len-1, i_year, 0, i_year_len)
				&& p_text.charAt(i_len-i_year_len-3) == ' '
				&& p_text.charAt(i_len-i_year_len-2) == '(') {
					return pString.isValid(p_text, 0, i_len-i_year_len-3)?p_text.substring(0, i_len-i_year_len-3):null;
				}
			}
		}
		// Text without that suffix, or a page without a year, goes through `selectValid`
		// unchanged.
		return pString.selectValid(p_text);
	}
	
	/**
	 * Returns the first result of `PARSERS` for the text, or null for invalid text or when no
	 * pattern matches.
	 */
	public String parseDuration(String p_text) {
		if (pString.isValid(p_text)) {
			String i_value;
			for(pDurationParser i_parser : PARSERS) {
				if( (i_value = i_parser.parse(p_text)) != null) {
					return i_value;
				}	
			} 
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Scans the whole sequence, which must be non-null because its length is read here.
	 */
	public String parseYear(CharSequence p_text) {
		return parseYear(p_text, 0, p_text.length());
	}
	
	/**
	 * First reads the part before the first '-', so "1995-06-12" yields 1995. A '-' at index 0 is
	 * ignored, and the whole range is read instead. A year is accepted only strictly between 1900
	 * and 2999.
	 */
	public String parseYear(CharSequence p_text, int p_start, int p_end) {
		if (pString.isValid(p_text, p_start, p_end)) {
			int i_pos = pCharSequenceUtil.indexOf(p_text, p_start, p_end,'-');
			// -1 is passed as the fallback value when the digits cannot be read, and it fails the
			// range check.
			int i_year = pIntegerUtil.parseInt(p_text,p_start,i_pos>0?i_pos:p_end,10,-1);
			if (i_year > 1900 && i_year < 2999) {
				return pString.toString(i_year);
			} else {
				// Fall back to the last space separated token
				int i_count = 0;
				// For text like "June 12, 1995", the loop walks every space-separated token so
				// that `i_data` ends on the last one, "1995", which is then parsed on its own.
				int[] i_data = pStringTrimTokenizer.nextSubstringData(p_start, p_end);
				while(pStringTrimTokenizer.nextSubstring(p_text.toString(), p_start, p_end, ' ', i_data)) {
					i_count++;
				}
				if (i_count > 0) {
					i_year = pIntegerUtil.parseInt(p_text,i_data[1],i_data[2],10,-1);
					if (i_year > 1900 && i_year < 2999) {
						return pString.toString(i_year);
					}
				}
				return null;
			}
		} else {
			return null;
		}
	}
	
	
	/**
	 * Provider id; it is the registry key used by `register(pProviderClient)`, it is stored as
	 * "metadata.provider", and it is matched against library groups and documents.
	 */
	public abstract String getProvider();
	
	/**
	 * Factory for a new client of the same provider for a URL; the registry prototypes rely on it.
	 */
	public abstract pProviderClient create(String p_url, String p_body);
	
	/**
	 * Hook that adds candidate movie URLs to `p_list`; `p_cache` holds the clients already
	 * checked. The default adds none.
	 */
	public void findMore(ArrayList<String> p_list, Map<String,pProviderClient> p_cache) throws MalformedURLException, Exception {
		
	}
	
	/**
	 * When true, `purgeAndAdd` skips documents added to the library today.
	 */
	public boolean checkToday() {return false;}
	
	/**
	 * Label of the running library job, reused for its status and trace lines.
	 */
	private String m_trace_context;
	
	/**
	 * Re-checks every library movie from this provider owned by the library. With `p_clear` it
	 * removes them all. Otherwise it fetches each page, removes unavailable ones when `p_purge` is
	 * set, and with `p_add` gathers more URLs through `findMore` and adds them. It returns
	 * URL-to-client entries for the movies found available, and for newly added ones when `p_add`
	 * is set. It returns null when stopped.
	 */
	public Map<String,pProviderClient> purgeAndAdd(pMediaLibrary p_library, boolean p_clear, boolean p_purge, boolean p_add) throws MalformedURLException, Exception {
		m_trace_context = pStringUtil.concat("Searching medias from provider ", getProvider(), "...");
		setStatus(m_trace_context);
		try {
			HashMap<String, pProviderClient> i_cache = new HashMap<String, pProviderClient>();
			ArrayList<String> i_toadd = new ArrayList<String>();
			ArrayList<String> i_deleted = new ArrayList<String>();
			// The list alternates group title and document, which is why the loop steps by two.
			List<Object> i_docs = getProvidedDocuments(p_library);
			if (i_docs == null) return null;
			
			pMediaLibrary.pMediaDocument i_doc;
			pProviderClient i_movie;
			File i_file;
			CharSequence i_id;
			URL i_url; 
			String i_title;
			int i;
			int i_len = i_docs.size();
			
			for(i = 0; i < i_len; i+=2) {
				if (stopped()) return null;
				
				i_title = (String)i_docs.get(i);
				i_doc = (pMediaLibrary.pMediaDocument)i_docs.get(i+1);
				// Progress label "k/n" counts pairs: with 10 entries, i=4 gives "3/5".
				i_id = pStringUtil.concat(pString.toString(1+(i/2)),"/",pString.toString(i_len/2));
				
				if(p_clear) {
					if(pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info(getTracePrefix(), i_id, ": Remove ", i_title, " of provider ", getProvider(), " from library...");
					}
					p_library.remove(i_doc, true, true, false);
				}
				else if(!(checkToday() && pDateUtil.isToday(i_doc.getAdded()))) {
					setStatus(i_id, ": Checking if ", i_title, " is still available on provider ", getProvider(), "...");
					i_file = i_doc.getResolvedFile();
					// Only documents whose resolved file is a URL shortcut file are re-checked;
					// other files are left alone.
					if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
						i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
						if (i_url == null) {
							pStaticTraceImpl.warn(getTracePrefix(),"Movie does not have any URL: ", i_title);
						} else {
							i_movie = create(i_url.toString(), i_title);
							try {
								// A refresh load, passing true to the API client; a not-found
								// reply is handled by the catch below.
								i_movie.loadBody(true);
								i_movie.getID();
								if(!i_movie.isAvailable()) {
									setStatus(i_id, ": Checking if movie ", i_title, " is still available on provider ", getProvider(), "... Not Found.");
									i_deleted.add(i_movie.getURL());
									if(p_purge) {
										p_library.remove(i_doc, true, true, false);
									}
								}
								else {
									// Cached by page URL, so `addFoundMovies` will not add this
									// movie again.
									i_cache.put(i_movie.getURL(), i_movie);
									
									if(p_add) {
										i_movie.findMore(i_toadd, i_cache);
									}
									
									// Drops the body once checked, so cached clients do not keep
									// page text.
									i_movie.reset();
								}
							}
							catch(pHttpClient.pException_NotFound ex) {
								// A not-found HTTP reply is treated the same as `isAvailable`
								// returning false.
								setStatus(i_id, ": Checking if movie ", i_title, " is still available on provider ", getProvider(), "... Not Found.");
								i_deleted.add(i_movie.getURL());
								if(p_purge) {
									p_library.remove(i_doc, true, true, false);
								}
							}
						}
					}
				}
			}
			
			if (stopped()) return null;
			
			 if(p_add) {
				 // Runs after every document is checked, so URLs found deleted or already cached
				 // during the scan are skipped.
				 addFoundMovies(p_library,i_cache,i_toadd,i_deleted);
			 }
			
			 return i_cache;
			 
		} finally {
			// Runs on every exit, including early returns when stopped and exceptions.
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(getTracePrefix(), m_trace_context, " Done.");
			}
		}
	}
	
	// Returns pairs of (group title, document) for this provider's documents owned by the library
	private List<Object> getProvidedDocuments(pMediaLibrary p_library) {
		// Returns null as soon as the job is stopped, and `purgeAndAdd` then returns null too.
		ArrayList<Object> i_result = new ArrayList<Object>();
		for(Object i_group : p_library.getList("movies.movies").getObjectList()) {
			if (stopped()) return null;
			// Only movie groups the library links to this provider are searched. Inside them, a
			// document must name the provider (case-insensitive) and carry an owner id the library
			// recognises.
			if(i_group instanceof pMovies_Movie && ((pMediaLibrary.pMediaDocumentGroup)i_group).getMediaLibrary().hasProvider(i_group, getProvider())) {
				for(Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList()) {
					if( i_doc instanceof pMediaLibrary.pMediaDocument 
					&& pString.equalsIgnoreCase(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.provider"),null), getProvider())
					&& p_library.isOwnerID(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.library.owner"),null))
					) {
						i_result.add(i_group.toString());
						i_result.add((pMediaLibrary.pMediaDocument)i_doc);
					}
				}
			}
		}
		return i_result;
	}

	/**
	 * Two passes over the candidates. The first counts, in `nt`, the URLs not already deleted or
	 * cached, for the "n/nt" progress labels; the second adds them. Each added URL goes into the
	 * cache. A failure for one URL is logged and the loop moves on, still advancing `n`.
	 */
	private void addFoundMovies(pMediaLibrary p_library, HashMap<String, pProviderClient> i_cache, ArrayList<String> i_toadd, ArrayList<String> i_deleted) throws MalformedURLException, Exception {
		if (i_toadd.size()>0) {
			int i_len = i_toadd.size();
			int n = 1;
			int nt = 0;
			for (int i = 0; i < i_len; i++) {
				String i_url = i_toadd.get(i);
				if(i_deleted.contains(i_url) || i_cache.containsKey(i_url)) {
					continue;
				}
				if (stopped()) return;
				nt++;
			}
			for (int i = 0; i < i_len; i++) {
				String i_url = i_toadd.get(i);
				if(i_deleted.contains(i_url) || i_cache.containsKey(i_url)) {
					continue;
				}
				if (stopped()) return;
				CharSequence i_id = pStringUtil.concat(pString.toString(n),"/",pString.toString(nt));
				if(pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info(getTracePrefix(), i_id, ": Adding media ", i_url, " from provider ", getProvider(), "...");
				}
				try {
					pProviderClient i_movie = create(i_url, null);
					// Added with the duplicate check on and as a non-user addition, so known
					// movies are skipped and new ones get the owner id.
					i_movie.addDiscoveredMovieToLibrary(p_library,true, false);
					i_cache.put(i_url, i_movie);
				}
				catch(Exception e) {
					if(pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(getTracePrefix(), i_id, ": Adding media ", i_url, " from provider ", getProvider(), "... Failure: ", e);
					}
				}
				n++;
			}
		}
		else if(pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(getTracePrefix(), "No found media from provider ", getProvider(), "...");
		}
	}
	
	/**
	 * Runs the `findMediasImpl` hook under a job label and always reports " Done." afterwards,
	 * even when the hook throws.
	 */
	public void findMovies(pMediaLibrary p_library, Map<String,pProviderClient> p_cache) {
		m_trace_context = pStringUtil.concat("Find medias on provider ", getProvider(), "...");
		setStatus(m_trace_context);
		try {
			findMediasImpl(p_library,p_cache);
		} finally {
			setStatus(m_trace_context.concat(" Done."));
		}
	}
	
	protected void findMediasImpl(pMediaLibrary p_library, Map<String,pProviderClient> p_cache) {
		
	}
	
	/**
	 * Removes this provider's owned documents from the movie list. Unlike `getProvidedDocuments`,
	 * the provider name must match here with exact case, and the job context is not polled.
	 */
	public void delete(pMediaLibrary p_library) {
		for(Object i_group : p_library.getList("movies.movies").getObjectList()) {
			if(i_group instanceof pMovies_Movie && ((pMediaLibrary.pMediaDocumentGroup)i_group).getMediaLibrary().hasProvider(i_group, getProvider())) {
				for(Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList()) {
					if( i_doc instanceof pMediaLibrary.pMediaDocument 
					&& pString.equals(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.provider"),null), getProvider())
					&& p_library.isOwnerID(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.library.owner"),null))
					) {
						p_library.remove(i_doc, true, true, false);
					}
				}
			}
		}
	}
	
	/**
	 * Default says every page is still available; `purgeAndAdd` calls it after `loadBody` and
	 * `getID`.
	 */
	public boolean isAvailable() throws MalformedURLException, Exception {
		return true;
	}
	
	/**
	 * Equality and hash use only the stored URL, after the fragment is cut off, so both need a
	 * non-null URL.
	 */
	@Override
	public int hashCode() {
		return m_url.hashCode();
	}
	
	@Override
	public boolean equals(Object p_obj) {
		if(p_obj instanceof pProviderClient) {
			return m_url.equals(((pProviderClient)p_obj).getURL());
		}
		else {
			return super.equals(p_obj);
		}
	}
	
	/**
	 * Registers under the client's own provider id.
	 */
	public static void register(pProviderClient p_client) {
		register(p_client.getProvider(), p_client);
	}
	
	public static void register(String p_id, pProviderClient p_client) {
		m_providers.put(p_id, p_client);
	}
	
	// Hosts are given as groups separated by '|', each group a ','-separated list
	public static void registerForHosts(String i_hosts, pProviderClient p_client) {
		// "a.com,b.com|c.com" registers the same client under "a.com", "b.com" and "c.com"; empty
		// or invalid input registers nothing.
		if(pString.isValid(i_hosts)) {
			int[] i_data2;
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while(pStringTrimTokenizer.nextSubstring(i_hosts, '|', i_data)) {
				i_data2 = pStringTrimTokenizer.nextSubstringData(i_data[1], i_data[2]);
				while(pStringTrimTokenizer.nextSubstring(i_hosts, i_data[1], i_data[2], ',', i_data2)) {
					register(i_hosts.substring(i_data2[1],i_data2[2]),p_client);
				}
			}
		}
	}
	
	/**
	 * Returns null when nothing is registered under the key. Otherwise the registered prototype
	 * builds a fresh client for the URL.
	 */
	public static pProviderClient getDefaultInstance(String p_provider, String p_url) {
		pProviderClient i_root = m_providers.get(p_provider);
		if (i_root != null) {
			return i_root.create(p_url, null);
		}
		return null;
	}
	
	private static final String VERSION_SUFFIX = " Version)";
	
	// Removes a trailing " (<lang> Version)" or " (<lang>)" from the title
	protected void modifyTitle(Map<CharSequence,Object> p_metadata, String p_lang) throws MalformedURLException, Exception {
		// Falls back to `getTitle` when the map has no valid title; a title must exist, because
		// its length is read next.
		String i_title = pString.valueOf(p_metadata.get("metadata.title"),null);
		if(!pString.isValid(i_title)) {
			i_title = getTitle();
		}
		int i_tlen = i_title.length();
		int i_llen = p_lang.length();
		// With lang "French", "Amelie (French Version)" (length 23) passes: 23 > 6+2+9, "French"
		// spans 8..14, '(' is at 7 and ' ' at 6, so the title becomes the trimmed "Amelie".
		if(i_tlen > i_llen+2+VERSION_SUFFIX.length()
		&& pString.endsWithIgnoreCase(i_title,VERSION_SUFFIX) 
		&& pString.equalsIgnoreCase(i_title,i_tlen - i_llen - VERSION_SUFFIX.length(), i_tlen - VERSION_SUFFIX.length(), p_lang)
		&& i_title.charAt(i_tlen - i_llen - VERSION_SUFFIX.length() - 1) == '(' 
		&& i_title.charAt(i_tlen - i_llen - VERSION_SUFFIX.length() - 2) == ' ') {
			// The match is case-insensitive, and only the first matching form is stripped.
			p_metadata.put("metadata.title",pStringUtil.trim(i_title,0,i_tlen - i_llen - VERSION_SUFFIX.length() - 2));
			return;
		}
		else if(i_tlen > i_llen+2
				&& pString.endsWithIgnoreCase(i_title,")") 
				&& pString.equalsIgnoreCase(i_title,i_tlen - i_llen - 1, i_tlen - 1, p_lang)
				&& i_title.charAt(i_tlen - i_llen - 1 - 1) == '(' 
				&& i_title.charAt(i_tlen - i_llen - 1 - 2) == ' ') {
			// Shorter form: "Amelie (French)" has "French" at 8..14, so it is cut to "Amelie" as
			// well.
			p_metadata.put("metadata.title",pStringUtil.trim(i_title,0,i_tlen - i_llen - 1 - 2));
			return;
		}
	}
	
	/**
	 * Same check for metadata objects, but only the " (<lang> Version)" form is stripped here.
	 */
	protected void modifyTitle(pMetadataImpl p_metadata, String p_lang) throws MalformedURLException, Exception {
		String i_title = pString.valueOf(p_metadata.get("metadata.title"),null);
		if(!pString.isValid(i_title)) {
			i_title = getTitle();
		}
		int i_tlen = i_title.length();
		int i_llen = p_lang.length();
		if(i_tlen > i_llen+2+VERSION_SUFFIX.length()
		&& pString.endsWithIgnoreCase(i_title,VERSION_SUFFIX) 
		&& pString.equalsIgnoreCase(i_title,i_tlen - i_llen - VERSION_SUFFIX.length(), i_tlen - VERSION_SUFFIX.length(), p_lang)
		&& i_title.charAt(i_tlen - i_llen - VERSION_SUFFIX.length() - 1) == '(' 
		&& i_title.charAt(i_tlen - i_llen - VERSION_SUFFIX.length() - 2) == ' ') {
			p_metadata.put("metadata.title",pStringUtil.trim(i_title,0,i_tlen - i_llen - VERSION_SUFFIX.length() - 2));
		}
	}

	/**
	 * Downloads an image from `p_url` into `p_target` with three options: check that it is an
	 * image, re-date the target, and do not use the location. Only when the download returns
	 * non-null is the file re-saved as JPEG in place, with 600 passed to `saveToJPEG`. An invalid
	 * URL does nothing.
	 */
	protected void downloadThumbnail(String p_url, File p_target) throws MalformedURLException, Exception {
		if (pString.isValid(p_url)) {
			HashMap<String,Object> i_options = new HashMap<String,Object>(6);
			i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
			i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
			i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);
			
			if(pDesktop.getDefaultInstance().downloadImage(p_target, pURLUtil.create(p_url), p_target, i_options)!=null) {
				pMediaPlugin.saveToJPEG(p_target, p_target, 600);
			}
		}
	}
	
	/**
	 * Reads a comma-separated audio language list, such as "English [original], French". For each
	 * entry it canonicalises the language, adds an audio track, strips that language's suffix from
	 * the title, and collects "|<lang>" pieces into "metadata.lang". `i_tracks` is created only
	 * when needed, and it is returned.
	 */
	protected pMediaTrackList parseAudioLang(CharSequence p_value, Map<CharSequence,Object> p_metadata, pMediaTrackList i_tracks) throws MalformedURLException, Exception {
		if (pString.isValid(p_value)) {
			String i_text = p_value.toString();  
			StringBuilder i_slangs = new StringBuilder();
			int[] i_data2;
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while(pStringTrimTokenizer.nextSubstring(i_text, ',', i_data)) {
				i_data2 = pStringTrimTokenizer.nextSubstringData(i_data[1], i_data[2]);
				String i_lang;
				// When `secondSubstring` finds a second space-separated word and it is
				// "[original]", only the first word is canonicalised, so "English [original]" is
				// read as "English".
				if(pStringTrimTokenizer.secondSubstring(i_text,i_data[1],i_data[2],' ',i_data2)) {
					if(pString.equalsIgnoreCase(i_text,i_data2[1],i_data2[2],"[original]")) {
						pStringTrimTokenizer.resetSubstringData(i_data[1], i_data[2], i_data2);
						pStringTrimTokenizer.firstSubstring(i_text, i_data[1], i_data[2], ' ', i_data2);
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data2[1],i_data2[2]);
					} else {
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data[1],i_data[2]);
					}
				}
				else {
					i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data[1],i_data[2]);
				}
				if(pString.isValid(i_lang)) {
					i_slangs.append('|');
					i_slangs.append(i_lang);
					// A new list starts with a video track under key "0", so audio tracks get keys
					// "1", "2" and so on from the current size.
					if (i_tracks == null) {
						i_tracks = new pMediaTrackList();
						i_tracks.put("0", new pVideoMediaTrack("video"));
					}
					pAudioMediaTrack i_track = new pAudioMediaTrack("audio - ".concat(i_lang));
					i_track.put("metadata.lang",i_lang);
					i_tracks.put(pString.toString(i_tracks.size()), i_track);
					// Each language found may also remove a matching "(<lang> Version)" or
					// "(<lang>)" suffix from the title.
					modifyTitle(p_metadata, i_lang);
				}
			}
			String i_lang = i_slangs.toString();
			if(pString.isValid(i_lang) && !pString.equalsIgnoreCase(i_lang,SUBTITLE_LANG_EXCLUDES)) {
				String i_v = pString.valueOf(p_metadata.get("metadata.lang"), null);
				if(pString.isValid(i_v)) {
					// An existing "metadata.lang" value is extended rather than replaced.
					p_metadata.put("metadata.lang", pStringUtil.concat(i_v, "|",i_lang));
				}
				else {
					p_metadata.put("metadata.lang", i_lang);
				}
			}
		}
		return i_tracks;
	}
	
	/**
	 * Subtitle entries that equal one of these words, ignoring case, are skipped.
	 */
	private static final String[] SUBTITLE_LANG_EXCLUDES = new String[] {"without","none","none available"};

	/**
	 * Same scheme as `parseAudioLang`, but for subtitle tracks stored under
	 * "metadata.lang.subtitles". A trailing "[cc]" or "details" word is dropped before
	 * canonicalising, and the title is not changed.
	 */
	protected pMediaTrackList parseSubTitlesLang(CharSequence p_value, Map<CharSequence,Object> p_metadata, pMediaTrackList i_tracks) {
		if (pString.isValid(p_value)) {
			String i_text = p_value.toString();  
			StringBuilder i_slangs = new StringBuilder();
			int[] i_data2;
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while(pStringTrimTokenizer.nextSubstring(i_text, ',', i_data)) {
				i_data2 = pStringTrimTokenizer.nextSubstringData(i_data[1], i_data[2]);
				if(pString.equalsIgnoreCase(i_text, i_data[1], i_data[2], SUBTITLE_LANG_EXCLUDES)) {
					continue;
				}
				String i_lang;
				if(pStringTrimTokenizer.secondSubstring(i_text,i_data[1],i_data[2],' ',i_data2)) {
					if(pString.equalsIgnoreCase(i_text,i_data2[1],i_data2[2],"[cc]")) {
						pStringTrimTokenizer.resetSubstringData(i_data[1], i_data[2], i_data2);
						pStringTrimTokenizer.firstSubstring(i_text, i_data[1], i_data[2], ' ', i_data2);
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data2[1],i_data2[2]);
					}
					else if(pString.equalsIgnoreCase(i_text,i_data2[1],i_data2[2],"details")) {
						pStringTrimTokenizer.resetSubstringData(i_data[1], i_data[2], i_data2);
						pStringTrimTokenizer.firstSubstring(i_text, i_data[1], i_data[2], ' ', i_data2);
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data2[1],i_data2[2]);
					}
					else {
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data[1],i_data[2]);
					}
				}
				else {
					i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_text,i_data[1],i_data[2]);
				}
				if(pString.isValid(i_lang)) {
					i_slangs.append('|');
					i_slangs.append(i_lang);
					if (i_tracks == null) {
						i_tracks = new pMediaTrackList();
						i_tracks.put("0", new pVideoMediaTrack("video"));
					}
					pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - ".concat(i_lang));
					i_track.put("metadata.lang",i_lang);
					i_tracks.put(pString.toString(i_tracks.size()), i_track);
				}
			}
			String i_lang = i_slangs.toString();
			if(pString.isValid(i_lang) && !pString.equalsIgnoreCase(i_lang,SUBTITLE_LANG_EXCLUDES)) {
				String i_v = pString.valueOf(p_metadata.get("metadata.lang.subtitles"), null);
				if(pString.isValid(i_v)) {
					p_metadata.put("metadata.lang.subtitles", pStringUtil.concat(i_v, "|",i_lang));
				}
				else {
					p_metadata.put("metadata.lang.subtitles", i_lang);
				}
			}
		}
		return i_tracks;
	}
	
	/**
	 * Canonicalises the given range of `p_lang` and, if it is valid, records it under
	 * "metadata.lang" and appends an audio track. An empty track list first gets a video track at
	 * "0", so the first audio track lands at "1".
	 */
	protected static void addAudioLanguage(pMetadataImpl p_metadata, String p_lang, int p_start, int p_end) {
		String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(p_lang, p_start, p_end);
		if (pString.isValid(i_lang)) {
			p_metadata.addLanguage("metadata.lang",i_lang);
			pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
			if (i_tracks.size() < 1) {
				i_tracks.put("0", new pVideoMediaTrack("video"));
			}
			pAudioMediaTrack i_track = new pAudioMediaTrack("audio - ".concat(i_lang));
			i_track.put("metadata.lang",i_lang);
			i_tracks.put(pString.toString(i_tracks.size()), i_track);
		}
	}
	
	/**
	 * Same as the range form, but canonicalises the whole string.
	 */
	protected static void addAudioLanguage(pMetadataImpl p_metadata, String p_lang) {
		String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(p_lang);
		if (pString.isValid(i_lang)) {
			p_metadata.addLanguage("metadata.lang",i_lang);
			pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
			if (i_tracks.size() < 1) {
				i_tracks.put("0", new pVideoMediaTrack("video"));
			}
			pAudioMediaTrack i_track = new pAudioMediaTrack("audio - ".concat(i_lang));
			i_track.put("metadata.lang",i_lang);
			i_tracks.put(pString.toString(i_tracks.size()), i_track);
		}
	}
	
	/**
	 * Subtitle counterpart of `addAudioLanguage`: it records the language under
	 * "metadata.lang.subtitles" and appends a subtitle track, after a video track at "0" when the
	 * list is empty.
	 */
	protected static void addSubtitleLanguage(pMetadataImpl p_metadata, String p_lang, int p_start, int p_end) {
		String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(p_lang, p_start, p_end);
		if (pString.isValid(i_lang)) {
			p_metadata.addLanguage("metadata.lang.subtitles",i_lang);
			pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
			if (i_tracks.size() < 1) {
				i_tracks.put("0", new pVideoMediaTrack("video"));
			}
			pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - ".concat(i_lang));
			i_track.put("metadata.lang",i_lang);
			i_tracks.put(pString.toString(i_tracks.size()), i_track);
		}
	}
	
	/**
	 * Same as the range form, but canonicalises the whole string.
	 */
	protected static void addSubtitleLanguage(pMetadataImpl p_metadata, String p_lang) {
		String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(p_lang);
		if (pString.isValid(i_lang)) {
			p_metadata.addLanguage("metadata.lang.subtitles",i_lang);
			pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
			if (i_tracks.size() < 1) {
				i_tracks.put("0", new pVideoMediaTrack("video"));
			}
			pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - ".concat(i_lang));
			i_track.put("metadata.lang",i_lang);
			i_tracks.put(pString.toString(i_tracks.size()), i_track);
		}
	}
	
}
