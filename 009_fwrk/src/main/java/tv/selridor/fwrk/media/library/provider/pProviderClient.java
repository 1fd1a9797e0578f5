/*
 * Fetches a provider's web page for one movie URL, reads its title, year and duration through
 * subclass hooks, and adds the movie to a media library as a URL file with metadata. loadBody
 * caches the response body, obtained through a single static API client, until reset clears it.
 * addDiscoveredMovieToLibrary and addToLibrary build the metadata map and hand it to the library.
 * purgeAndAdd re-checks library movies that this provider owns, removes unavailable ones, and adds
 * the further URLs that findMore collects. A static registry maps provider ids or host keys to
 * prototype clients, whose create makes one instance per URL; shared helpers parse years,
 * durations, title suffixes and audio or subtitle language lists.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pImagesDesktop;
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
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pMapUtil;

public abstract class pProviderClient
{
	public static final String TRACE_PREFIX = "MediaLibrary";
	
	protected static final String[] COPY =
		{ "metadata.library.owner",
		  "metadata.copyright",
		  "metadata.tv.content.rating",
		  "metadata.tvshow.description" };

	/**
	 * Registry filled by register and registerForHosts and read by getDefaultInstance; each value
	 * is a prototype whose create builds the client for a given URL.
	 */
	private static HashMap<String,pProviderClient> m_providers =
		new HashMap<String,pProviderClient>();
	
	/**
	 * One API client shared by every instance; getAPIClient returns it unless a subclass overrides
	 * that method.
	 */
	private static pBaseClient m_data_default_client =
		new pBaseClient();
	
	/**
	 * The page URL; equals and hashCode depend on it alone.
	 */
	private String m_url;
	/**
	 * Cached page body; null means not loaded yet, and loadBody only fetches while it is null.
	 */
	private String m_body;
	/**
	 * Set only when loadBody gets a non-null response; reset leaves it in place.
	 */
	private String m_response_url;
	
	public pProviderClient(String p_url)
	{
		this(p_url,null);
	}

	public pProviderClient(String p_url, String p_body)
	{
		m_url = p_url;
		m_body = p_body;
	}
	
	public String getURL()
	{
		return m_url;
	}
	
	public String getResponseURL()
	{
		return m_response_url;
	}
	
	public pBaseClient getAPIClient()
	{
		return m_data_default_client;
	}
	
	public String getBody()
	{
		return m_body;
	}
	
	public void loadBody()
		throws java.net.MalformedURLException, Exception
	{
		loadBody(false);
	}
	
	/**
	 * Fetches only while the body is null, so repeat calls do nothing until reset; p_refresh is
	 * passed to invoke unchanged. If invoke returns null the body stays null, and the next call
	 * tries again.
	 */
	public void loadBody(boolean p_refresh)
		throws java.net.MalformedURLException, Exception
	{
		if (m_body==null)
		{
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX,"Trying ",m_url,"...");
			pAPIClient.pAPIResponse i_rep = getAPIClient().invoke(m_url,p_refresh);
			if (i_rep != null)
			{
				m_body = pString.valueOf(i_rep.getBody(),null);
				m_response_url = i_rep.getURL();
			}
		}
	}
	
	/**
	 * Drops only the body, so the next loadBody fetches the page again; the response URL keeps its
	 * last value.
	 */
	public void reset()
	{
		m_body = null;
	}
	
	/**
	 * Subclasses read these values from the page; any exception they throw reaches the callers,
	 * such as addToLibrary and purgeAndAdd.
	 */
	public abstract String getTitle()
		throws java.net.MalformedURLException, Exception;
	
	public abstract String getYear()
		throws java.net.MalformedURLException, Exception;

	public abstract String getDuration()
		throws java.net.MalformedURLException, Exception;

	public abstract boolean isTVShow()
		throws java.net.MalformedURLException, Exception;
	
	/**
	 * Returns null, adding nothing, for a TV show, a missing title or year, or, when p_check is
	 * set, a movie that hasMovie already finds. Otherwise it seeds title, year and owner and lets
	 * addToLibrary fill in the rest and add the entry.
	 */
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(
		pMediaLibrary p_library,
		boolean p_check,
		boolean p_user)
		throws java.net.MalformedURLException, Exception
	{
		pStaticTraceImpl.info(TRACE_PREFIX,"Trying (find more) ",getURL(),"...");
		if (isTVShow())
		{
			pStaticTraceImpl.info(TRACE_PREFIX,"Trying (find more) ",getURL(),"... is TV Show.");
			return null;
		}
		String i_title = getTitle();
		if (!pString.isValid(i_title))
		{
			pStaticTraceImpl.warn(TRACE_PREFIX,"Cannot find title for ",getURL(),"...");
			return null;
		}
		pStaticTraceImpl.info(TRACE_PREFIX,"Trying (find more) ",getURL(),"... is movie: ",i_title);

		CharSequence i_cyear = getYear();
		if (!pString.isValid(i_cyear))
			return null;
		String i_year = i_cyear.toString();
		pStaticTraceImpl.info(TRACE_PREFIX,"Trying (find more) ",getURL(),"... is movie: ",i_title," (",i_year,")");

		if (p_check)
		{
			if (hasMovie(p_library,i_title,i_year.toString()))
				return null;
		}
		
		HashMap<CharSequence,Object> i_metadata = new HashMap<>();
		i_metadata.put("metadata.title",i_title);
		i_metadata.put("metadata.year",i_year);
		// The owner id is what purgeAndAdd and delete test with isOwnerID, so entries added here
		// are the ones those methods may later check or remove.
		i_metadata.put("metadata.library.owner",p_library.getOwnerID());
		return addToLibrary(p_library,i_metadata);
	}
	
	/**
	 * Looks up the movie group for the given year, then year-1, then year+1, stopping at the first
	 * year that has a group. It returns true whenever any of these lookups finds a group, whether
	 * or not the group has this provider; for "2010" it tries 2010, 2009 and 2011.
	 */
	public boolean hasMovie(pMediaLibrary p_library, String p_title, String p_year)
	{
		int i_inyear = pIntegerUtil.parseIntTrim(p_year,0,p_year.length());
		pMediaLibrary.pMediaDocumentGroup i_movie = null;
		String p_provider = getProvider();
		// One key object per thread, refilled by init before every lookup; hasTVEpisode reuses the
		// same object, so the key must not be held after the call.
		pMediaLibrary.pGroupKey i_key = THREAD_LOCAL_OBJECT.get();
		i_key.init(p_library,p_title,p_year);
		i_movie = p_library.getMediaDocumentGroup("movies.movies",i_key);
		if ((i_movie != null) && p_library.hasProvider(i_movie,p_provider))
			return true;
		if (i_movie == null)
		{
			i_key.init(p_library,p_title,pString.toString(i_inyear-1));
			i_movie = p_library.getMediaDocumentGroup("movies.movies",i_key);
			if ((i_movie != null) && p_library.hasProvider(i_movie,p_provider))
				return true;
		}
		if (i_movie == null)
		{
			i_key.init(p_library,p_title,pString.toString(i_inyear+1));
			i_movie = p_library.getMediaDocumentGroup("movies.movies",i_key);
			if ((i_movie != null) && p_library.hasProvider(i_movie,p_provider))
				return true;
		}
		if (i_movie != null)
			return true;
		return false;
	}
	
	/**
	 * Each thread lazily gets its own blank key, which the lookups above overwrite before use.
	 */
	private static final ThreadLocal<pMediaLibrary.pGroupKey> THREAD_LOCAL_OBJECT =
			new ThreadLocal<pMediaLibrary.pGroupKey>()
	{
		@Override protected pMediaLibrary.pGroupKey initialValue()
		{
			return new pMediaLibrary.pGroupKey(null,"","");
		}
	};
	
	/**
	 * Turns the season number into the library's season string and the episode number into decimal
	 * text, then defers to the string overload.
	 */
	public boolean hasTVEpisode(pMediaLibrary p_library, String p_tvshow, int p_season, int p_episode)
	{
		return hasTVEpisode(p_library,p_tvshow,pTVShows_Season.getSeasonString(p_season),pString.toString(p_episode));
	}
	
	/**
	 * Finds the season group by show and season, then returns true for the first document whose
	 * episode matches, read either as the metadata.tv.episode track or from the
	 * async.metadata.tv.episode value, and that also has this provider. Returns false if the
	 * season group is missing.
	 */
	public boolean hasTVEpisode(pMediaLibrary p_library, String p_tvshow, String p_season, String p_episode)
	{
		pMediaLibrary.pGroupKey i_key = THREAD_LOCAL_OBJECT.get();
		i_key.init(p_library,p_tvshow,p_season);
		pMediaLibrary.pMediaDocumentGroup i_season = p_library.getMediaDocumentGroup("tvshows.seasons",i_key);
		if (i_season == null)
			return false;
		String p_provider = getProvider();
		for (Object i_obj:i_season.getObjectList())
			if (i_obj instanceof pMediaLibrary.pMediaDocument)
			{
				if (pMediaUtil.METADATA_TYPE.compareTracks("metadata.tv.episode",p_episode,i_obj)==0)
					if (p_library.hasProvider(i_obj,p_provider))
						return true;
				if (pMediaUtil.METADATA_TYPE.compareTracks("async.metadata.tv.episode",p_episode,pString.valueOf(((pMediaLibrary.pMediaDocument)i_obj).getValue("async.metadata.tv.episode"),null))==0)
					if (p_library.hasProvider(i_obj,p_provider))
						return true;
			}
		return false;
	}
	
	/**
	 * Loads the page without refresh, rejects TV shows, and mutates the caller's map, or a new map
	 * when null is given. Title and year come from the page only when missing, and null is
	 * returned if either is still invalid; length is optional and stored as a pDuration. Provider
	 * and type are always overwritten.
	 */
	public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(pMediaLibrary p_library, Map<CharSequence,Object> p_metadata)
		throws java.net.MalformedURLException, Exception
	{
		loadBody();
		if (isTVShow())
		{
			pStaticTraceImpl.info(TRACE_PREFIX,"Trying ",getURL(),"... is TV Show.");
			return null; // TV Shows are not processed
		}
		if (p_metadata==null)
			p_metadata = new HashMap<>();
		if (!pString.isValid(pString.valueOf(p_metadata.get("metadata.title"),null)))
		{
			String i_title = getTitle();
			if (!pString.isValid(i_title))
				return null;
			p_metadata.put("metadata.title",i_title);
		}
		if (!pString.isValid(pString.valueOf(p_metadata.get("metadata.year"),null)))
		{
			CharSequence i_title = getYear();
			if (!pString.isValid(i_title))
				return null;
			p_metadata.put("metadata.year",i_title);
		}
		if (!pString.isValid(pString.valueOf(p_metadata.get("metadata.length"),null)))
		{
			String i_duration = getDuration();
			if (pString.isValid(i_duration))
				p_metadata.put("metadata.length",pDuration.getInstance(i_duration));
		}
		p_metadata.put("metadata.provider",getProvider());
		p_metadata.put("metadata.type","Movie");
		// Subclasses add what else their page holds, before the map is wrapped read-only.
		prepareMovieData(p_metadata);
		pMapUtil.pReadOnlyMap<CharSequence,Object> i_map =
			new pMapUtil.pReadOnlyMap_Map(p_metadata);
		// The library builds the URL file from the read-only metadata; processFile sees that file
		// before library.add registers it.
		File i_file_url = p_library.prepareMovieURLFile(pURLUtil.create(getURL()),i_map,null);
		processFile(i_file_url);
		return p_library.add(i_file_url,i_map,null);
	}
	
	/**
	 * Hook that does nothing here; it runs before the map becomes read-only, so additions it makes
	 * go into the file and library entry.
	 */
	protected void prepareMovieData(Map<CharSequence,Object> p_metadata)
	{
		// callback
	}
	
	/**
	 * Hook that does nothing here; it gets the prepared URL file before it is added to the
	 * library.
	 */
	protected void processFile(File p_file)
	{
		// callback
	}
	
	/**
	 * The base parse always returns null; each entry in PARSERS overrides it to turn one text
	 * format into a clock string.
	 */
	private static class pDurationParser
	{
		protected Pattern m_pattern;
		
		public pDurationParser(Pattern p_pattern)
		{
			m_pattern = p_pattern;
		}
		
		public String parse(String p_text)
		{
			return null;
		}
	}
	
	/**
	 * parseDuration tries these in array order, and the first non-null result wins.
	 */
	private static final pDurationParser[] PARSERS = {
		
		new pDurationParser(Pattern.compile("^([0-9]{1,2}) HR ([0-9]{1,2}) MINS?$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return new StringBuilder().append(i_matcher.group(1)).append(':').append(i_matcher.group(2)).append(":00").toString();
				return null;
			}},
			
		new pDurationParser(Pattern.compile("^([0-9]{1,2}) MINS?$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();
				return null;
			}},
			
		new pDurationParser(Pattern.compile("^([0-9]{1,3})m$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();
				return null;
			}},
			
		new pDurationParser(Pattern.compile("^([0-9]{1,2}) hours?, ([0-9]{1,2}) minutes?$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))*60 + Integer.parseInt(i_matcher.group(2))).toString();
				return null;
			}},
			
		new pDurationParser(Pattern.compile("^([0-9]{1,2})h ([0-9]{1,2})m$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return new StringBuilder().append(i_matcher.group(1)).append(':').append(i_matcher.group(2).length()<2? '0' : "").append(i_matcher.group(2)).append(":00").toString();
				return null;
			}},
			
		new pDurationParser(Pattern.compile("^([0-9]{1,3}) min(ute)?s?$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return pDuration.minutesToClockString(Integer.parseInt(i_matcher.group(1))).toString();
				return null;
			}},
		
		new pDurationParser(Pattern.compile("^([0-9]+)M([0-9]+)S$",Pattern.CASE_INSENSITIVE)) {
			@Override public String parse(String c)
			{
				Matcher i_matcher = m_pattern.matcher(c);
				if (i_matcher.matches())
					return pDuration.toClockString(Integer.parseInt(i_matcher.group(1))*60 + Integer.parseInt(i_matcher.group(2))).toString();
				return null;
			}}
	};
	
	public static final pProviderClient[] OBJECT_EMPTY_ARRAY =
			new pProviderClient[0];
	
	/**
	 * modifyTitle uses this to strip a trailing " (<lang> Version)" tag from titles.
	 */
	private static final String VERSION_SUFFIX = " Version)";
	
	/**
	 * Strips a trailing " (YEAR)" only when YEAR equals getYear(), and returns null if nothing
	 * precedes it. For "Alien (1979)" with year "1979": l=12, yl=4, the year sits at index 7, '('
	 * at 6 and ' ' at 5, giving "Alien". Note that getYear may itself read the page.
	 */
	public String parseTitle(String c)
		throws java.net.MalformedURLException, Exception
	{
		if (pString.isValid(c))
			{ String y = getYear();
				if (pString.isValid(y))
					{ int l = c.length();
						int yl = y.length();
						if ((l>(yl+3)) &&
								(c.charAt(l-1) == ')') &&
								c.regionMatches(l-yl-1,y,0,yl) &&
								(c.charAt(l-yl-3)==' ') &&
								(c.charAt(l-yl-2)=='('))
							return pString.isValid(c,0,l-yl-3)? c.substring(0,l-yl-3) : null; }}
		return pString.selectValid(c);
	}
	
	/**
	 * Returns the first parser's result, or null for invalid text or no match; the patterns are
	 * anchored and the text is not trimmed, so surrounding spaces defeat every pattern.
	 */
	public String parseDuration(String c)
	{
		if (pString.isValid(c))
			for (pDurationParser i_parser:PARSERS)
				{ String v = i_parser.parse(c);
					if (v!=null)
						return v; }
		return null;
	}
	
	public String parseYear(CharSequence c)
	{
		// Covers the whole sequence; a null c throws NullPointerException at c.length().
		return parseYear(c,0,c.length());
	}
	
	/**
	 * Accepts only years from 1901 to 2998. It first parses the text before the first '-' (or the
	 * whole range if there is none, or if '-' is at index 0), so "2014-05-02" gives "2014".
	 * Failing that, it splits the range on spaces and parses the token whose bounds are left in
	 * i_data when the loop ends.
	 */
	public String parseYear(CharSequence c,
		int p_start, int p_end)
	{
		if (pString.isValid(c,p_start,p_end))
		{
			try
			{
				int i_pos = pString.indexOf(c,'-',p_start,p_end);
				int y = pIntegerUtil.parseInt(c,p_start,i_pos>0? i_pos : p_end,10);
				if ((y > 1900) && (y < 2999))
					return pString.toString(y);
			}
			catch (NumberFormatException i_ex)
			{
				// ignore
			}

			int n = 0;
			int[] i_data = pStringTrimTokenizer.nextSubstringData(p_start,p_end);
			while (pStringTrimTokenizer.nextSubstring(c.toString(),p_start,p_end,' ',i_data))
				n++;
			if (n > 0)
			{
				try
					{ int y = pIntegerUtil.parseInt(c,i_data[1],i_data[2],10);
						if ((y > 1900) && (y < 2999))
							return pString.toString(y); }
				catch (NumberFormatException i_ex)
					{ /* ignore */ }
			}
		}
		return null;
	}
	
	/**
	 * The id used as the registry key, stored as metadata.provider on added entries, and compared
	 * against when checking or deleting.
	 */
	public abstract String getProvider();
	/**
	 * Makes a new client of the same provider for the given URL; getDefaultInstance and
	 * purgeAndAdd call it on a prototype or existing instance.
	 */
	public abstract pProviderClient create(String p_url);
	
	/**
	 * Does nothing here; subclasses append further movie URLs from the loaded page to p_list, and
	 * p_cache holds the clients already checked, keyed by URL.
	 */
	public void findMore(ArrayList<String> p_list, Map<String,pProviderClient> p_cache)
		throws java.net.MalformedURLException, Exception
	{
	}
	
	/**
	 * Checks only documents in groups that have this provider, whose metadata.provider equals it
	 * ignoring case, and whose owner is this library. Each such page is reloaded with refresh and
	 * removed when unavailable. It returns null if p_continue goes false during the scan, which
	 * also skips adding new finds; otherwise it returns the available clients keyed by URL.
	 */
	public Map<String,pProviderClient> purgeAndAdd(
		final pMediaLibrary p_library,
		final AtomicBoolean p_continue)
		throws java.net.MalformedURLException, Exception
	{
		HashMap<String,pProviderClient> i_cache = new HashMap<String,pProviderClient>();
		ArrayList<String> i_toadd = new ArrayList<String>();
		ArrayList<String> i_deleted = new ArrayList<String>();
		
		Object[] i_movies =
				p_library.getList("movies.movies")
				.getObjectList();
		int i = 0;
		for (Object i_group:i_movies)
		{
			if (!p_continue.get())
				return null;
			i++;
			if ((i_group instanceof pMovies_Movie) && ((pMediaLibrary.pMediaDocumentGroup)i_group).getMediaLibrary().hasProvider(i_group,getProvider()))
			{
				for (Object i_doc:((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList())
				{
					if (i_doc instanceof pMediaLibrary.pMediaDocument)
					{
						if (pString.equalsIgnoreCase(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.provider"),null),getProvider())
								&& p_library.isOwnerID(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.library.owner"),null)))
						{
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info(TRACE_PREFIX,pString.toString(i),"/",pString.toString(i_movies.length),": Checking if movie ",i_group.toString()," is still available on provider ",getProvider(),"...");
							File i_file = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
							// Only documents backed by internet shortcut files carry a URL that
							// can be re-checked; other files are passed over.
							if ((i_file != null) && pURLFileDocumentType.getDefaultInstance().accept(i_file))
							{
								URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
								if (i_url == null)
									pStaticTraceImpl.warn(TRACE_PREFIX,"Movie does not have any URL: ",i_group.toString());
								else
								{
									pProviderClient i_movie = create(i_url.toString());
									try
									{
										i_movie.loadBody(true);
										if (!i_movie.isAvailable())
										{
											i_deleted.add(i_movie.getURL());
											p_library.remove(i_doc,false,true,false);
										}
										else
										{
											i_cache.put(i_movie.getURL(),i_movie);
											i_movie.findMore(i_toadd,i_cache);
											// Clears the body once findMore has used it; a later
											// loadBody on the cached client fetches again.
											i_movie.reset();
										}
									}
									catch (pHttpClient.pException_NotFound i_ex)
									{
										i_ex.printStackTrace();
										i_deleted.add(i_movie.getURL());
										p_library.remove(i_doc,false,true,false);
									}
								}
							}
						}
					}
				}
			}
		}
		addFoundMovies(p_library,i_cache,i_toadd,i_deleted,p_continue);
		return i_cache;
	}
	
	/**
	 * Skips URLs already removed or already checked, and stops between items once p_continue is
	 * false. Duplicate URLs in i_toadd are not filtered here; p_check=true makes hasMovie skip
	 * movies the library already finds. The returned tasks are not kept.
	 */
	private void addFoundMovies(
			pMediaLibrary p_library,
			HashMap<String,pProviderClient> i_cache,
			ArrayList<String> i_toadd,
			ArrayList<String> i_deleted,
			AtomicBoolean p_continue)
		throws java.net.MalformedURLException, Exception
	{
		if (i_toadd.size() > 0)
		{
			int i_len = i_toadd.size();
			for (int i=0; i<i_len; i++)
			{
				String i_url = i_toadd.get(i);
				if (!i_deleted.contains(i_url) && !i_cache.containsKey(i_url))
				{
					if (!p_continue.get())
						return; // end if interrupted
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info(TRACE_PREFIX,pString.toString(i),"/",pString.toString(i_len),": Adding media ",i_url," from provider ",getProvider(),"...");
					pProviderClient i_movie = create(i_url);
					i_movie.addDiscoveredMovieToLibrary(p_library,true,false);
				}
			}
		}
	}
	
	/**
	 * Removes each owned document whose metadata.provider equals this provider exactly, so case
	 * matters here, unlike the ignore-case test in purgeAndAdd.
	 */
	public void delete(pMediaLibrary p_library)
	{
		for (Object i_group:p_library.getList("movies.movies").getObjectList())
			if ((i_group instanceof pMovies_Movie) && ((pMediaLibrary.pMediaDocumentGroup)i_group).getMediaLibrary().hasProvider(i_group,getProvider()))
				for (Object i_doc:((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList())
					if (i_doc instanceof pMediaLibrary.pMediaDocument)
						if (pString.equals(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.provider"),null),getProvider()))
							if (p_library.isOwnerID(pString.valueOf(((pMediaLibrary.pMediaDocument)i_doc).getValue("metadata.library.owner"),null)))
								p_library.remove(i_doc,true,true,false);
	}
	
	/**
	 * Always true here; purgeAndAdd calls it right after loadBody(true), so subclasses can decide
	 * from the fresh body.
	 */
	public boolean isAvailable()
		throws java.net.MalformedURLException, Exception
	{
		return true;
	}
	
	/**
	 * Equality and hash use only the URL, so two clients of different providers for the same URL
	 * are equal; a null URL throws NullPointerException.
	 */
	@Override public int hashCode()
	{
		return m_url.hashCode();
	}
	
	@Override public boolean equals(Object p_obj)
	{
		if (p_obj instanceof pProviderClient)
			return m_url.equals(((pProviderClient)p_obj).getURL());
		return super.equals(p_obj);
	}
	
	public static void register(pProviderClient p_client)
	{
		register(p_client.getProvider(),p_client);
	}
	
	/**
	 * A later registration under the same id replaces the earlier one.
	 */
	public static void register(String p_id, pProviderClient p_client)
	{
		m_providers.put(p_id,p_client);
	}
	
	/**
	 * '|' separates groups and ',' separates keys within a group; each trimmed key is registered,
	 * so "x,y|z" registers x, y and z for the same client.
	 */
	public static void registerForHosts(String i_hosts, pProviderClient p_client)
	{
		if (pString.isValid(i_hosts))
		{
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(i_hosts,'|',i_data))
			{
				int[] i_sub_data = pStringTrimTokenizer.nextSubstringData(i_data[1],i_data[2]);
				while (pStringTrimTokenizer.nextSubstring(i_hosts,i_data[1],i_data[2],',',i_sub_data))
					register(i_hosts.substring(i_sub_data[1],i_sub_data[2]),p_client);
			}
		}
	}
	
	/**
	 * Looks up the prototype by provider id or host key and returns a new instance for p_url, or
	 * null when nothing is registered under that key.
	 */
	public static pProviderClient getDefaultInstance(String p_provider, String p_url)
	{
		pProviderClient i_root = m_providers.get(p_provider);
		if (i_root != null)
			return i_root.create(p_url);
		return null;
	}

	/**
	 * Strips a trailing language tag matching p_lang, ignoring case, and writes the title back
	 * only on a match. With p_lang "French", "Amelie (French Version)" (23 chars: lang at 8..14,
	 * '(' at 7, ' ' at 6) and "Amelie (French)" both become "Amelie". If neither the map nor
	 * getTitle gives a title, i_title.length() throws NullPointerException.
	 */
	protected void modifyTitle(Map<CharSequence,Object> p_metadata, String p_lang)
		throws MalformedURLException, Exception
	{
		String i_title = pString.valueOf(p_metadata.get("metadata.title"),null);
		if (!pString.isValid(i_title))
			i_title = getTitle();
		int i_tlen = i_title.length();
		int i_llen = p_lang.length();
		if ((i_tlen>(i_llen+2+pProviderClient.VERSION_SUFFIX.length()))
				&& pString.endsWithIgnoreCase(i_title,pProviderClient.VERSION_SUFFIX)
				&& pString.equalsIgnoreCase(i_title,i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length(),i_tlen-pProviderClient.VERSION_SUFFIX.length(),p_lang)
				&& (i_title.charAt(i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length()-1)=='(')
				&& (i_title.charAt(i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length()-2)==' '))
			p_metadata.put("metadata.title",pSubString.trimSubstring(i_title,0,i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length()-2));
		else if ((i_tlen>(i_llen+2))
			&& pString.endsWithIgnoreCase(i_title,")")
			&& pString.equalsIgnoreCase(i_title,i_tlen-i_llen-1,i_tlen-1,p_lang)
			&& (i_title.charAt(i_tlen-i_llen-1-1)=='(')
			&& (i_title.charAt(i_tlen-i_llen-1-2)==' '))
			p_metadata.put("metadata.title",pSubString.trimSubstring(i_title,0,i_tlen-i_llen-1-2));
	}

	/**
	 * Same as the map version, but only the " (<lang> Version)" form is stripped.
	 */
	protected void modifyTitle(pMetadataImpl p_metadata, String p_lang)
			throws MalformedURLException, Exception
	{
			String i_title = pString.valueOf(p_metadata.get("metadata.title"),null);
			if (!pString.isValid(i_title))
				i_title = getTitle();
			int i_tlen = i_title.length();
			int i_llen = p_lang.length();
			if ((i_tlen>(i_llen+2+pProviderClient.VERSION_SUFFIX.length()))
					&& pString.endsWithIgnoreCase(i_title,pProviderClient.VERSION_SUFFIX)
					&& pString.equalsIgnoreCase(i_title,i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length(),i_tlen-pProviderClient.VERSION_SUFFIX.length(),p_lang)
					&& (i_title.charAt(i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length()-1)=='(')
					&& (i_title.charAt(i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length()-2)==' '))
				p_metadata.put("metadata.title",pSubString.trimSubstring(i_title,0,i_tlen-i_llen-pProviderClient.VERSION_SUFFIX.length()-2));
	}

	/**
	 * Does nothing for an invalid URL. The image is downloaded into p_target, and only when
	 * downloadImage returns non-null is the target re-saved as JPEG in place.
	 */
	protected void downloadThumbnail(String p_url, File p_target)
		throws MalformedURLException, Exception
	{
		if (pString.isValid(p_url))
		{
			HashMap<String,Object> i_options = new HashMap<String,Object>(6);
			i_options.put(pImagesDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(),true);
			i_options.put(pImagesDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(),true);
			i_options.put(pImagesDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(),false);
			if (pImagesDesktop.getDefaultInstance().downloadImage(p_target,pURLUtil.create(p_url),p_target,i_options) != null)
				pMediaPlugin.saveToJPEG(p_target,p_target,600);
		}
	}
	
	/**
	 * Splits the value on commas; an entry whose second space-separated word is "[original]" keeps
	 * only its first word, so "English [original], French" yields English and French before
	 * canonicalizing. Entries that canonicalize to nothing are dropped. The first kept language
	 * creates the track list with a video track at "0", and each audio track takes the next index
	 * ("1", "2", ...). modifyTitle strips a matching language tag from the title for each
	 * language.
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
					if (i_tracks == null) {
						i_tracks = new pMediaTrackList();
						i_tracks.put("0", new pVideoMediaTrack("video"));
					}
					pAudioMediaTrack i_track = new pAudioMediaTrack("audio - ".concat(i_lang));
					i_track.put("metadata.lang",i_lang);
					i_tracks.put(pString.toString(i_tracks.size()), i_track);
					modifyTitle(p_metadata, i_lang);
				}
			}
			// The collected text starts with '|' before each language, and it is appended to any
			// existing metadata.lang with a '|' between.
			String i_lang = i_slangs.toString();
			if(pString.isValid(i_lang) && !pString.equalsIgnoreCase(i_lang,SUBTITLE_LANG_EXCLUDES)) {
				String i_v = pString.valueOf(p_metadata.get("metadata.lang"), null);
				if(pString.isValid(i_v)) {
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
	 * Subtitle entries equal to one of these, ignoring case, are skipped before any
	 * canonicalizing.
	 */
	private static final String[] SUBTITLE_LANG_EXCLUDES = new String[] {"without","none","none available"};

	/**
	 * Works like parseAudioLang, with three differences: excluded entries are skipped, "[cc]" or
	 * "details" as the second word keeps only the first word, and it adds subtitle tracks. It
	 * writes metadata.lang.subtitles and leaves the title unchanged.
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
}
