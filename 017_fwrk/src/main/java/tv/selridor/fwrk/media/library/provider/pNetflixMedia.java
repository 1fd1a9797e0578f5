/*
 * Scrapes title pages of the Netflix web site and turns them into movie or TV-show entries in the
 * media library. A static initializer registers one root instance with the provider registry and
 * for the configured hosts, so matching URLs are handled by this class. Each instance loads one
 * page body and reads title, year, duration, episodes and track details from its HTML and embedded
 * JSON-LD. Discovery walks outward: findMediasImpl revisits cached instances of this class or,
 * when there are none, the configured seed pages, and findMore adds every new title page linked
 * from a body. addMovie instead locates a page for a movie already in the library through a web
 * search.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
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

public class pNetflixMedia extends pProviderClient {

	public static final String TRACE_PREFIX = "Netflix";

	/**
	 * Host list for this provider; it is read only once, in the static initializer, to register
	 * the root instance for those hosts.
	 */
	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "www.netflix.com", true, true, true, false);
	/**
	 * Base site URL returned by getBaseURL; isURL checks links against it and discovered relative
	 * links are prefixed with it.
	 */
	public static final pConfigProperty PROP_API_URL_BASE = new pConfigProperty("api.(${ID}).url.base", "https://www.netflix.com", true, true, true, true);
	/**
	 * Seed pages separated by '|'; findFromRoot takes them one token at a time when no cached
	 * instances of this class exist.
	 */
	public static final pConfigProperty PROP_API_URL_SEARCH = new pConfigProperty("api.(${ID}).url.search", "https://www.netflix.com/title/80091936|https://www.netflix.com/title/80113701|https://www.netflix.com/gb/browse/genre/34399", true, true, true, true);

	/**
	 * One client shared by every instance: getAPIClient returns it, its config handler supplies
	 * the properties above, and addMovie sends its search request through it.
	 */
	protected static pBaseClient m_data_default_client = new pBaseClient();

static {
	// Runs before the host lookup below, which reads through this same client's config handler.
	m_data_default_client.setUserProperties( pNetflixMedia.class );

	{ pNetflixMedia i_root = new pNetflixMedia((String)null); pProviderClient.register( i_root ); pProviderClient.registerForHosts( m_data_default_client.getConfigHandler().getString( pNetflixMedia.PROP_API_URL_HOSTS ), i_root ); }
}

	/**
	 * Matches localized title pages: two letters, optionally a dash and two more, then /title/ and
	 * digits, e.g. base + "/gb/title/123" or base + "/en-gb/title/123". The whole URL must match,
	 * so query strings or trailing slashes are rejected.
	 */
	public static final Pattern i_url_pattern1 = Pattern.compile("https://www.netflix.com/[A-Za-z][A-Za-z](-[A-Za-z][A-Za-z]){0,1}/title/[0-9]+");
	/**
	 * Matches title pages with no locale segment, e.g. base + "/title/123".
	 */
	public static final Pattern i_url_pattern2 = Pattern.compile("https://www.netflix.com/title/[0-9]+");

	public pNetflixMedia( pSwingUtil.pJobContext p_context ) {
		super( p_context );
	}

	public pNetflixMedia( String p_url ) {
		super( p_url );
	}

	/**
	 * Takes a body and an expected title along with the URL; create passes a null body, so such an
	 * instance still fetches its page when loadBody runs.
	 */
	public pNetflixMedia( String p_url, String p_body, String p_expected_title ) {
		super( p_url, p_body, p_expected_title );
	}

	@Override
	public String getTracePrefix() {
		return TRACE_PREFIX;
	}

	@Override
	public pBaseClient getAPIClient() {
		return m_data_default_client;
	}

	/**
	 * The page counts as available when it loads and, if an expected title is set, the body
	 * contains that title verbatim; with no expected title any loaded page qualifies. Load
	 * failures propagate as exceptions rather than returning false.
	 */
	@Override
	public boolean isAvailable() throws MalformedURLException, Exception {
		loadBody();
		if ( pString.isValid( getExpectedTitle() ) ) {
			if ( getBody().indexOf( getExpectedTitle() )<0 ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isTVShow() throws MalformedURLException, Exception {
		loadBody();
		if ( getBody().indexOf("\"@type\":\"TVSeries\"")>0 )
			return true;
		return false;
	}

	/**
	 * Prefers the JSON-LD name passed through parseTitle. Otherwise it takes the HTML title
	 * element, keeps the text before the first '|' and strips a trailing " (year)" built from
	 * getYear. Example: "Some Film (2019) | Site" gives "Some Film (2019)", the suffix " (2019)"
	 * matches and "Some Film" is returned. When getYear returns null the suffix is " (null)" and
	 * normally nothing is stripped.
	 */
	@Override
	public String getTitle() throws MalformedURLException, Exception {
		loadBody();
		String i_title = parseTitle( pString.valueOf( pJSONLD.getValue(getBody(), "name"), null ) );
		if ( i_title!=null )
			return i_title;
		CharSequence i_cntitle = pHTMLUtil.getElementValue( getBody(), 0, "title" );
		if ( !pString.isValid( i_cntitle ) )
			return null;
		i_title = pStringTrimTokenizer.firstToken( i_cntitle.toString(), '|');
		String i_year = new StringBuilder( " (" ).append( getYear() ).append( ')' ).toString();
		if ( i_title.endsWith( i_year ) )
			return pStringUtil.trim( i_title, 0, i_title.length()-i_year.length() );
		return i_title;
	}

	/**
	 * Two class names are tried in order; parseYear receives the found text together with its
	 * trimmed start and end offsets.
	 */
	@Override
	public String getYear() throws MalformedURLException, Exception {
		loadBody();
		CharSequence i_nyear = pHTMLUtil.getElementValueByAttribute( getBody(), 0, "class", "year" );
		if ( !pString.isValid( i_nyear ) )
			i_nyear = pHTMLUtil.getElementValueByAttribute( getBody(), 0, "class", "title-info-metadata-item item-year" );
		if ( pString.isValid( i_nyear ) )
			return parseYear( i_nyear, pStringUtil.trimStart( i_nyear ), pStringUtil.trimEnd( i_nyear ) );
		return null;
	}

	/**
	 * Reads the first element with class "duration" and returns it trimmed, or null when it is
	 * absent or empty.
	 */
	@Override
	public String getDuration() throws MalformedURLException, Exception {
		loadBody();
		CharSequence v = pHTMLUtil.getElementValueByAttribute( getBody(), 0, "class", "duration" );
		if ( pString.isValid( v ) )
			return v.toString().trim();
		return null;
	}

	/**
	 * Static check used before any link is followed: the URL must start with the base, continue
	 * with '/', and fully match one of the two title patterns. The URL equal to the base alone
	 * fails the length test; base + "/browse" fails both patterns.
	 */
	public static boolean isURL( String p_url ) {
		String i_base =getBaseURL();
		if ( p_url.startsWith( i_base )==true && p_url.length()>i_base.length() ) {
			if ( p_url.charAt( i_base.length() )!='/' )
				return false;
			if ( !i_url_pattern1.matcher( p_url ).matches() )
				if ( !i_url_pattern2.matcher( p_url ).matches() )
					return false;
			return true;
		}
		return false;
	}

	@Override
	public void findMore( ArrayList<String> p_list, final Map<String, pProviderClient> p_cache ) throws MalformedURLException, Exception {
		loadBody();
		// Default country segment, used when the response URL has no "/title/" past index 0.
		String i_country = "gb";
		// The response URL is used rather than the requested one, so a redirect to a localized
		// page decides which links are searched.
		int i_pos = getResponseURL().indexOf("/title/");
		if ( i_pos>0 )
			i_country = pFilenameUtil.basename( getResponseURL(), 0, i_pos );
		// Id of this page, the last path part of the requested URL, used to skip links back to the
		// same title.
		String i_id = pFilenameUtil.basename( getURL() );
		String m_body = getBody();
		int i_next = 0;
		String i_prefix = null;
		// The prefix map is static and shared between threads, so access is synchronized on the
		// map itself. The prefix searched for is "/" + country + "/title/", e.g. "/gb/title/".
		synchronized( m_country_prefixes ) {
			m_country_prefixes.get( i_country );
			if ( i_prefix==null ) {
				m_country_prefixes.put( i_country, i_prefix = new StringBuilder( "/" ).append( i_country ).append( "/" ).append( "title/" ).toString() );
			}
		}
		// Each search starts one past the previous match, so the scan always advances; the first
		// search starts at index 1 and a match must lie past index 0.
		while ( ( i_next = m_body.indexOf( i_prefix, i_next+1 ) )>0 ) {
			int i_end;
			// A link with no closing quote after it is skipped; the next search still moves
			// forward by one.
			if ( ( i_end = m_body.indexOf( '"', i_next ) )<=0 )
				continue;
			String i_next_url = m_body.substring( i_next, i_end );
			if ( pFilenameUtil.basename( i_next_url ).equals( i_id ) )
				continue;
			// Relative links are made absolute with the base URL, then must still pass isURL,
			// which rejects extra path or query text.
			String i_url = new StringBuilder( String.valueOf( getBaseURL() ) ).append( i_next_url ).toString();
			if ( !isURL( i_url ) )
				continue;
			if ( p_list.contains( i_url ) )
				continue;
			if ( p_cache.containsKey( i_url ) )
				continue;
			p_list.add( i_url );
		}
	}

	/**
	 * Same link scan as the list overload, but each new URL is loaded, checked with isAvailable,
	 * cached and added to the library as a discovered title. Exceptions from loading or adding a
	 * linked page end the scan and propagate.
	 */
	public void findMore( pMediaLibrary p_library, Map<String, pProviderClient> p_cache ) throws MalformedURLException, Exception {
		loadBody();
		String i_country = "gb";
		int i_pos = getResponseURL().indexOf("/title/");
		if ( i_pos>0 )
			i_country = pFilenameUtil.basename( getResponseURL(), 0, i_pos );
		String i_id = pFilenameUtil.basename( getURL() );
		String m_body = getBody();
		int i_next = 0;
		String i_prefix = null;
		synchronized( m_country_prefixes ) {
			m_country_prefixes.get( i_country );
			if ( i_prefix==null ) {
				m_country_prefixes.put( i_country, i_prefix = new StringBuilder( "/" ).append( i_country ).append( "/" ).append( "title/" ).toString() );
			}
		}
		while ( ( i_next = m_body.indexOf( i_prefix, i_next+1 ) )>0 ) {
			int i_end;
			if ( ( i_end = m_body.indexOf( '"', i_next ) )<=0 )
				continue;
			String i_next_url = m_body.substring( i_next, i_end );
			if ( pFilenameUtil.basename( i_next_url ).equals( i_id ) )
				continue;
			String i_url = new StringBuilder( String.valueOf( getBaseURL() ) ).append( i_next_url ).toString();
			if ( !isURL( i_url ) )
				continue;
			// A map created here is local to this call, so without a caller's cache deduplication
			// only spans this one page.
			if ( p_cache==null )
				p_cache = new HashMap<String, pProviderClient>();
			if ( p_cache.containsKey( i_url ) )
				continue;
			pNetflixMedia i_nmovie = new pNetflixMedia( i_url );
			if ( i_nmovie.isAvailable() ) {
				// Cached before the add, so a later scan skips this URL even if adding it throws.
				p_cache.put( i_url, i_nmovie );
				// Passes check true, so episodes already in the library are skipped, and user
				// false, so the library owner id is recorded for TV shows.
				i_nmovie.addDiscoveredMovieToLibrary( p_library, true, false );
				i_nmovie.reset();
			}
		}
	}

	@Override
	public String getProvider() {
		// Provider key that addMovie also checks with hasProvider before searching.
		return "netflix";
	}

	@Override
	public pProviderClient create( String p_url, String p_expected_title ) {
		return new pNetflixMedia( p_url, null, p_expected_title );
	}

	@Override
	protected void findMediasImpl( pMediaLibrary p_library, final Map<String, pProviderClient> p_cache ) {
		int n = 0;
		if ( p_cache!=null ) {
			pProviderClient[] i_cacheds = p_cache.values().toArray( OBJECT_EMPTY_ARRAY );
			// i counts every cache entry for the status text, while n counts only instances of
			// this class and decides whether the seed pages are needed.
			int i = 1;
			for ( pProviderClient i_cached : i_cacheds ) {
				if ( i_cached instanceof pNetflixMedia ) {
					if ( stopped() )
						return;
					++n;
					try {
						setStatus( pString.toString( i ), "/", pString.toString( i_cacheds.length ), ": Finding more from ", i_cached.getURL(), "..." );
						( (pNetflixMedia)i_cached ).findMore( p_library, p_cache );
					} catch( Exception ex ) {
						if ( pStaticTraceImpl.isErrorEnabled() )
							pStaticTraceImpl.error( TRACE_PREFIX, "Failed to find more from URL: ", pString.valueOf( i_cached.getURL(), "null" ), ex );
					}
				}
				++i;
			}
			if ( n>0 )
				return;
		}
		if ( stopped() )
			return;
		findFromRoot( p_library, p_cache );
	}

	/**
	 * Loads each seed page and runs findMore on it, so the titles linked from the seeds become the
	 * starting set. Stopping is checked between seeds only.
	 */
	private void findFromRoot( pMediaLibrary p_library, final Map<String, pProviderClient> p_cache ) {
		String i_urls = m_data_default_client.getConfigHandler().getString( PROP_API_URL_SEARCH );
		String i_url = null;
		// One-element cursor that nextToken advances between calls to walk the '|' separated list.
		int[] i_data = new int[1];
		while ( ( i_url = pStringTrimTokenizer.nextToken( i_urls, '|', i_data ) )!=null ) {
			if ( stopped() )
				return;
			pNetflixMedia i_cached = new pNetflixMedia( i_url );
			try {
				// The argument true is passed to loadBody here, unlike the no-argument calls used
				// elsewhere.
				i_cached.loadBody(true);
				i_cached.findMore( p_library, p_cache );
			} catch( Exception ex ) {
				if ( pStaticTraceImpl.isErrorEnabled() )
					pStaticTraceImpl.error( TRACE_PREFIX, "Failed to find more from URL: ", pString.valueOf( i_cached.getURL(), "null" ), ex );
			}
		}
	}

	/**
	 * Finds a page for a library movie that has no entry from this provider yet. The movie's
	 * additional name is used as its year and is required. The query "netflix <name> <year>" is
	 * URL-encoded as UTF-8 and sent to a web search, and every base-URL link in the result, cut at
	 * the next quote, is tried in order until one matches. Returns null when nothing matches or on
	 * failure.
	 */
	public static pMediaLibrary.pMediaLibrary_FutureTask addMovie( final pMovies_Movie p_group ) {
		if ( p_group.getMediaLibrary().hasProvider( p_group, "netflix" ) )
			return null;
		try {
			String i_year = p_group.getAdditionalName();
			if ( !pString.isValid( i_year ) )
				return null;
			String i_q = pURLEncoder.encode( new StringBuilder( "netflix " ).append( p_group.getName() ).append( pString.isValid( i_year ) ? new StringBuilder( String.valueOf( ' ' ) ).append( i_year ).toString() : "" ).toString(), pUseEncoding.CHARSET_UTF_8 );
			String i_search = pAPIClient.pAPIResponse.toString( m_data_default_client.invoke( new StringBuilder( "https://www.google.com/search?q=" ).append( i_q ).append( "&oq=" ).append( i_q ).append( "&sourceid=chrome&ie=UTF-8" ).toString() ) );
			int i_pos = 0;
			// Searches start one past the last hit, so each loop finds the next occurrence of the
			// base URL in the results.
			while ( ( i_pos = i_search.indexOf( getBaseURL(), i_pos+1 ) )>0 ) {
				int i_last = i_search.indexOf( '"', i_pos );
				if ( i_last>0 ) {
					String i_url = i_search.substring( i_pos, i_last );
					if ( !isURL( i_url ) )
						continue;
					try {
						pNetflixMedia i_nmovie = new pNetflixMedia( i_url );
						if ( pStaticTraceImpl.isInfoEnabled() )
							pStaticTraceImpl.info( TRACE_PREFIX, "Trying ", i_url, "..." );
						if ( i_nmovie.isTVShow() ) {
							if ( pStaticTraceImpl.isInfoEnabled() )
								pStaticTraceImpl.info( TRACE_PREFIX, "Trying ", i_url, "... is TV Show." );
							// TV shows are skipped and the next candidate is tried, as is a
							// title that differs (ignoring case). A missing year returns null
							// without looking further.
							continue;
						}
						String i_ntitle = i_nmovie.getTitle();
						if ( !pString.isValid( i_ntitle ) )
							continue;
						if ( !pString.equalsIgnoreCase( i_ntitle, p_group.getName() ) )
							continue;
						CharSequence i_nyear = i_nmovie.getYear();
						if ( !pString.isValid( i_nyear ) )
							return null;
						// A non-numeric library year throws here; the Throwable catch below logs
						// it and the scan goes on to the next link.
						int i_iyear = Integer.parseInt( i_year );
						int i_inyear = pIntegerUtil.parseIntTrim( i_nyear, 0, i_nyear.length() );
						if ( pStaticTraceImpl.isInfoEnabled() )
							pStaticTraceImpl.info( TRACE_PREFIX, "Trying ", i_url, "... is movie: ", i_ntitle, " (", i_nyear.toString(), ")" );
						// Years may differ by at most one. Example: library year 2019 accepts page
						// years 2018, 2019 and 2020 but rejects 2017.
						if ( ( i_iyear==i_inyear ) || ( i_iyear==( i_inyear + 1) ) || ( i_iyear==( i_inyear-1 ) ) ) {
							// Title, year and owner are taken from the library entry, so the
							// stored values match it rather than the page text.
							Map<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
							i_metadata.put( "metadata.title", p_group.getName() );
							i_metadata.put( "metadata.year", p_group.getAdditionalName() );
							i_metadata.put( "metadata.library.owner", p_group.getMediaLibrary().getOwnerID() );
							return i_nmovie.addToLibrary( p_group.getMediaLibrary(), i_metadata );
						}
					} catch( Throwable ex ) {
						if ( pStaticTraceImpl.isErrorEnabled() )
							pStaticTraceImpl.error( TRACE_PREFIX, "Failed to add URL: ", pString.valueOf( i_url, "null" ), ex );
					}
				}
			}
			return null;
		} catch( Exception ex ) {
			if ( pStaticTraceImpl.isErrorEnabled() )
				pStaticTraceImpl.error( TRACE_PREFIX, "Failed to find netflix movie for: ", pString.valueOf( p_group, "null" ), ex );
			return null;
		}
	}

	@Override
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary( pMediaLibrary p_library, boolean p_check, boolean p_user ) throws MalformedURLException, Exception {
		pStaticTraceImpl.info( TRACE_PREFIX, "Trying (find more) ", getURL(), "..." );
		if ( isTVShow() ) {
			Map<CharSequence,Object> i_metadata = new HashMap<CharSequence,Object>();
			if ( p_user==false )
				i_metadata.put( "metadata.library.owner", p_library.getOwnerID() );
			return addTVShowToLibrary( p_library, i_metadata, p_check );
		}
		return super.addDiscoveredMovieToLibrary( p_library, p_check, p_user );
	}

	/**
	 * Builds one library file per episode from the page and adds them all in one call. Show
	 * description and rating go into p_metadata, and genres are gathered once as a '|'-prefixed
	 * list shared by all episodes. Episodes are read in page order; each needs a name of the form
	 * "<number>. <title>", a runtime and a synopsis, and each element is searched from the
	 * position of the one before it.
	 */
	private pMediaLibrary.pMediaLibrary_FutureTask addTVShowToLibrary( pMediaLibrary p_library, Map<CharSequence,Object> p_metadata, boolean p_check ) throws MalformedURLException, Exception {
		loadBody();
		ArrayList<File> i_files = null;
		if ( p_metadata==null )
			p_metadata = new HashMap<CharSequence, Object>();
		String i_body = getBody();
		String i_tvshow = getTitle();
		CharSequence v = pJSONLD.getValue( i_body, "description" );
		if ( pString.isValid( v ) )
			p_metadata.put( "metadata.tvshow.description", v.toString() );
		pContentRating i_rating = pContentRating.getInstance( pString.valueOf( pJSONLD.getValue(i_body, "contentRating"), null ) );
		if ( i_rating != null )
			p_metadata.put( "metadata.tv.content.rating", i_rating.toString() );
		pBaseStringBuilder i_genres = new pBaseStringBuilder();
		int i_pos = 0;
		for ( ;; ) {
			int vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos, "class", "more-details-item item-genres" );
			if ( vp<0 )
				break;
			i_pos = vp;
			// The next genre search resumes from the first '<' after this element's start, so the
			// same element is not found again.
			int i_end = i_body.indexOf( '<', i_pos );
			v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos, "class", "more-details-item item-genres" );
			if ( pString.isValid( v ) ) {
				i_genres.append( '|' );
				i_genres.append( v );
			}
			i_pos = i_end;
		}
		// s is the current season and e the expected next episode number; both start at 1.
		int s = 1;
		int e = 1;
		int i_pos1 = 0;
		for ( ;; ) {
			String i_img = null;
			v = pHTMLUtil.getElementAttributeByAttribute( i_body, i_pos1, "class", "title-episode-img", "src" );
			if ( !pString.isValid( v ) )
				v = pHTMLUtil.getElementAttributeByAttribute( i_body, i_pos1, "data-uia", "episode-thumbnail-image", "src" );
			if ( pString.isValid( v ) )
				i_img = v.toString();
			int vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos1, "class", "title-episode-name" );
			if ( vp<0 )
				vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos1, "data-uia", "episode-title" );
			i_pos1 = vp;
			if ( i_pos1<0 )
				break;
			int i_end = i_body.indexOf( '<', i_pos1 );
			v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos1, "class", "title-episode-name" );
			if ( v==null )
				v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos1, "data-uia", "episode-title" );
			if ( v==null )
				break;
			String d = v.toString();
			if ( pString.isValid( d ) ) {
				// The text before the first dot is the episode number, e.g. "3. Pilot" gives
				// episode 3 and title "Pilot".
				int i_dot = d.indexOf('.');
				if ( i_dot<0 )
					return null; // NOT A TV SHOW!!!
				int es = pIntegerUtil.parseInt( d, 0, i_dot, 10 );
				// A number other than the expected one that is 1 starts a new season. Example:
				// after episodes 1 to 10, e is 11, and a following "1." raises s to 2. Only a
				// reset to 1 is detected.
				if ( es != e ) {
					if ( es==1 )
						++s;
				}
				// With p_check false every episode is prepared; with it true episodes that
				// hasTVEpisode already finds for this show, season and number are skipped.
				if ( !p_check || !hasTVEpisode( p_library, i_tvshow, s, es )) {
					pMetadataImpl i_map = new pMetadataImpl();
					i_map.put( "metadata.show", i_tvshow );
					i_map.put( "metadata.season", pString.toString( s ) );
					i_map.put( "metadata.type", "TV Show" );
					i_map.put( "metadata.provider", getProvider() );
					i_map.put( "metadata.tv.episode", pString.toString( es ) );
					i_map.put( "metadata.title", pStringUtil.trim( d, i_dot+1, d.length() ) );
					i_map.put( "metadata.year", getYear() );
					if ( i_genres.length()>0 )
						i_map.put( "metadata.genre", i_genres.toString() );
					if ( pString.isValid( i_img ) )
						i_map.put( "metadata.image.url", i_img );
					vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos1, "class", "title-episode-runtime" );
					if ( vp<0 )
						vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos1, "data-uia", "episode-runtime" );
					i_pos1 = vp;
					// A missing runtime or synopsis ends the whole loop, and the episode being
					// built is not added.
					if ( i_pos1<0 )
						break;
					i_end = i_body.indexOf( '<', i_pos1 );
					v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos1, "class", "title-episode-runtime" );
					if ( v==null )
						v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos1, "data-uia", "episode-runtime" );
					if ( v==null )
						break;
					i_map.put( "metadata.length", parseDuration(v.toString() ) );
					vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos1, "class", "title-episode-synopsis" );
					if ( vp<0 )
						vp = pHTMLUtil.getElementPosByAttribute( i_body, i_pos1, "data-uia", "episode-synopsis" );
					i_pos1 = vp;
					if ( i_pos1<0 )
						break;
					i_end = i_body.indexOf( '<', i_pos1 );
					v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos1, "class", "title-episode-synopsis" );
					if ( v==null )
						v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos1, "data-uia", "episode-synopsis" );
					if ( v==null )
						break;
					i_map.put( "metadata.description", v.toString() );
					// Audio and subtitle languages and tracks come from the page-wide labels, so
					// every episode gets the same list.
					parseLanguages( i_map );
					// COPY
					for ( String i_copyid : COPY ) {
						i_map.put( i_copyid, pString.valueOf( p_metadata.get( i_copyid ), null ) );
					}
					// Every episode file points at the same show page URL; only the metadata map
					// tells the episodes apart.
					File i_file = p_library.prepareMovieURLFile( pURLUtil.create( getURL() ), i_map, null, "TV Show" );
					if ( i_files==null )
						i_files = new ArrayList<File>();
					i_files.add( i_file );
					++e;
				} else
					++e;
			}
			// Next search starts after the last element read for this episode.
			i_pos1 = i_end;
		}
		// i_files is null when no episode was prepared, and that null is passed to add as it is.
		return p_library.add( i_files, null, null );
	}

	@Override
	public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary( pMediaLibrary p_library, Map<CharSequence, Object> p_metadata ) throws MalformedURLException, Exception {
		loadBody();
		if ( p_metadata==null )
			p_metadata = new HashMap<CharSequence, Object>();
		String i_body = getBody();
		pMediaTrackList i_tracks = null;
		// Track key counter; it starts at 1 because key "0" is kept for the video track.
		int n = 1;
		pBaseStringBuilder i_bv = null;
		CharSequence v = pHTMLUtil.getElementValueByAttribute( i_body, 0, "data-uia", "title-info-synopsis" );
		if ( pString.isValid( v ) )
			p_metadata.put( "metadata.description", v.toString() );
		pContentRating i_rating = pContentRating.getInstance( pString.valueOf( pJSONLD.getValue(i_body, "contentRating"), null ) );
		if ( i_rating != null )
			p_metadata.put( "metadata.tv.content.rating", i_rating.toString() );

		String i_directors = pString.valueOf( pJSONLD.getArrayValue(i_body, "director"), null );
		// Director names come from the "name" fields of the JSON-LD director array.
		if ( pString.isValid( v = pJSONLD.getValueFromJSON(i_directors, "name" ) ) )
			p_metadata.put( "metadata.directors", v.toString() );
		String d;
		int i_pos = 0;
		for ( ;; ) {
			// Walks every "more-details-label" element; the content after an "Audio:" or
			// "Subtitles:" label is a comma-separated list of languages.
			i_pos = pHTMLUtil.getElementPosByAttribute( i_body, i_pos, "class", "more-details-label" );
			if ( i_pos<0 )
				break;
			int i_end = i_body.indexOf( '<', i_pos );
			v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos, "class", "more-details-label" );
			if ( v==null )
				break;
			d = v.toString();
			if ( pString.equals( d, "Audio:" ) ) {
				v = pHTMLUtil.getElementValueByAttribute( i_body, i_end, "class", "more-details-content" );
				if ( pString.isValid( v ) ) {
					d = v.toString();
					StringBuilder i_slangs = new StringBuilder();
					String i_lang;
					String i_olang;
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while ( pStringTrimTokenizer.nextSubstring( d, ',', i_data ) ) {
						// The raw text is captured before the suffix is trimmed, so the audio
						// track name keeps any " [original]" marker.
						i_olang = d.substring( i_data[ 1 ], i_data[ 2 ] );
						if ( pString.endsWith(true, d, i_data[1], i_data[2], " [original]" ) )
							i_data[ 2 ] -= " [original]".length();
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize( d, i_data[ 1 ], i_data[ 2 ] );
						if ( pString.isValid( i_lang ) ) {
							i_slangs.append( '|' );
							i_slangs.append( i_lang );
							if ( i_tracks==null ) {
								i_tracks = new pMediaTrackList();
								i_tracks.put( "0", new pVideoMediaTrack( "video" ) );
							}
							// The track is named "audio - <lang>" only when the raw text already
							// equals the canonical form; otherwise the raw text itself names the
							// track.
							pAudioMediaTrack i_track = new pAudioMediaTrack( i_olang.equals( i_lang ) ? new StringBuilder("audio - ").append( i_lang ).toString() : i_olang );
							i_track.put( "metadata.lang", i_lang );
							i_tracks.put( pString.toString( n ), i_track );
							++n;
							modifyTitle( p_metadata, i_lang );
						}
					}
					// Languages are joined as a '|'-prefixed list, e.g. "|a|b"; nothing is stored
					// when none could be canonicalized.
					i_lang = i_slangs.toString();
					if ( pString.isValid( i_lang ) )
						p_metadata.put( "metadata.lang", i_lang );
				}
			}
			if ( pString.equals( d, "Subtitles:" ) ) {
				v = pHTMLUtil.getElementValueByAttribute( i_body, i_end, "class", "more-details-content" );
				if ( pString.isValid( v ) ) {
					d = v.toString();
					StringBuilder i_slangs = new StringBuilder();
					String i_lang;
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while ( pStringTrimTokenizer.nextSubstring( d, ',', i_data ) ) {
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize( d, i_data[ 1 ], i_data[ 2 ] );
						if ( pString.isValid( i_lang ) ) {
							i_slangs.append( '|' );
							i_slangs.append( i_lang );
							if ( i_tracks==null ) {
								i_tracks = new pMediaTrackList();
								i_tracks.put( "0", new pVideoMediaTrack( "video" ) );
							}
							pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - ".concat( i_lang ) );
							i_track.put( "metadata.lang", i_lang );
							i_tracks.put( pString.toString( n ), i_track );
							++n;
						}
					}
					i_lang = i_slangs.toString();
					if ( pString.isValid( i_lang ) )
						p_metadata.put( "metadata.lang.subtitles", i_lang );
				}
			}
			i_pos = i_end;
		}
		if ( i_bv!=null )
			i_bv.setLength(0);
		List<String> i_ls =  pHTMLUtil.getElementValuesByAttribute(i_body, 0, "class", "more-details-item item-genres", "</" );
		for ( int i=0;i<i_ls.size();++i ) {
			v = i_ls.get( i );
			if ( pString.isValid( v ) ) {
				if ( i_bv==null )
					i_bv = new pBaseStringBuilder();
				i_bv.append( '|' );
				// Commas and non-breaking spaces are turned into spaces, so a genre cannot split
				// the list or carry odd whitespace.
				i_bv.append( v.toString().trim().replace(',',' ').replace('\u00a0',' ') );
			}
		}
		if ( i_bv!=null && i_bv.length()>0 )
			p_metadata.put( "metadata.genre", i_bv.toString() );
		if ( i_bv!=null )
			i_bv.setLength(0);
		i_ls =  pHTMLUtil.getElementValuesByAttribute(i_body, 0, "data-uia", "more-details-item-cast", "</" );
		for ( int i=0;i<i_ls.size();++i ) {
			v = i_ls.get( i );
			if ( pString.isValid( v ) ) {
				if ( i_bv==null )
					i_bv = new pBaseStringBuilder();
				i_bv.append( '|' );
				i_bv.append( v );
			}
		}
		if ( i_bv!=null && i_bv.length()>0 )
			p_metadata.put( "metadata.actors", i_bv.toString() );
		// Items from these data-uia elements are cut at their first space and passed to
		// parseAudioLang, which returns the track list to keep using. A parse failure only logs a
		// warning and the other items are still read.
		i_ls =  pHTMLUtil.getElementValuesByAttribute(i_body, 0, "data-uia", "more-details-item-audio", "</" );
		for ( int i=0;i<i_ls.size();++i ) {
			v = i_ls.get( i );
			if ( pString.isValid( v ) ) {
				try {
					i_tracks = parseAudioLang( pStringTrimTokenizer.firstToken( v.toString(), ' ' ), p_metadata, i_tracks );
				} catch( Exception ex ) {
					if ( pStaticTraceImpl.isWarningEnabled() )
						pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to parse audio: ", ex.getMessage() );
				}
			}
		}
		i_ls =  pHTMLUtil.getElementValuesByAttribute(i_body, 0, "data-uia", "more-details-item-subtitle", "</" );
		for ( int i=0;i<i_ls.size();++i ) {
			v = i_ls.get( i );
			if ( pString.isValid( v ) ) {
				try {
					i_tracks = parseSubTitlesLang( pStringTrimTokenizer.firstToken( v.toString(), ' ' ), p_metadata, i_tracks );
				} catch( Exception ex ) {
					if ( pStaticTraceImpl.isWarningEnabled() )
						pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to parse subtitle: ", ex.getMessage() );
				}
			}
		}
		if ( i_tracks!=null )
			p_metadata.put( "metadata.tracks", i_tracks.toShortString() );
		return super.addToLibrary( p_library, p_metadata );
	}

	/**
	 * Reads the page-wide audio and subtitle labels into one episode's metadata via addLanguage,
	 * adding tracks to that metadata's own list. New tracks are keyed by the list's current size,
	 * so numbering continues from whatever is already there, and a video track is put at "0" first
	 * if the list is empty.
	 */
	private void parseLanguages( pMetadataImpl p_metadata ) throws MalformedURLException, Exception {
		String i_body = getBody();
		String d;
		int i_pos = 0;
		for ( ;; ) {
			i_pos = pHTMLUtil.getElementPosByAttribute( i_body, i_pos, "class", "more-details-label" );
			if ( i_pos<0 )
				break;
			int i_end = i_body.indexOf( '<', i_pos );
			CharSequence v = pHTMLUtil.getElementValueByAttribute( i_body, i_pos, "class", "more-details-label" );
			if ( v==null )
				break;
			d = v.toString();
			if ( pString.equals( d, "Audio:" ) ) {
				v = pHTMLUtil.getElementValueByAttribute( i_body, i_end, "class", "more-details-content" );
				if ( pString.isValid( v ) ) {
					d = v.toString();
					String i_lang;
					int i_lstart, i_lend;
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while ( pStringTrimTokenizer.nextSubstring( d, ',', i_data ) ) {
						i_lstart = i_data[ 1 ];
						i_lend = i_data[ 2 ];
						if ( pString.endsWith(true, d, i_data[1], i_data[2], " [original]" ) )
							i_data[ 2 ] -= " [original]".length();
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize( d, i_data[ 1 ], i_data[ 2 ] );
						if ( pString.isValid( i_lang ) ) {
							p_metadata.addLanguage( "metadata.lang", i_lang );
							pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
							if ( i_tracks.size()<1 )
								i_tracks.put( "0", new pVideoMediaTrack( "video" ) );
							// Compares the untrimmed span, including any " [original]" suffix,
							// with the canonical language to choose the track name.
							pAudioMediaTrack i_track = new pAudioMediaTrack( pString.equals( d, i_lstart, i_lend, i_lang ) ? new StringBuilder("audio - ").append( i_lang ).toString() : d.substring( i_lstart, i_lend ) );
							i_track.put( "metadata.lang", i_lang );
							i_tracks.put( pString.toString( i_tracks.size() ), i_track );
							modifyTitle( p_metadata, i_lang );
						}
					}
				}
			}
			if ( pString.equals( d, "Subtitles:" ) ) {
				v = pHTMLUtil.getElementValueByAttribute( i_body, i_end, "class", "more-details-content" );
				if ( pString.isValid( v ) ) {
					d = v.toString();
					String i_lang;
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while ( pStringTrimTokenizer.nextSubstring( d, ',', i_data ) ) {
						i_lang = pLocaleUtil.getDefaultInstance().canonicalize( d, i_data[ 1 ], i_data[ 2 ] );
						if ( pString.isValid( i_lang ) ) {
							p_metadata.addLanguage( "metadata.lang.subtitles", i_lang );
							pMediaTrackList i_tracks = p_metadata.getMediaTrackList();
							if ( i_tracks.size()<1 )
								i_tracks.put( "0", new pVideoMediaTrack( "video" ) );
							pSubTitlesMediaTrack i_track = new pSubTitlesMediaTrack("subtitles - ".concat( i_lang ) );
							i_track.put( "metadata.lang", i_lang );
							i_tracks.put( pString.toString( i_tracks.size() ), i_track );
						}
					}
				}
			}
			i_pos = i_end;
		}
	}

	/**
	 * Read from configuration on every call, so isURL and link building follow the current base
	 * URL setting.
	 */
	public static String getBaseURL() {
		return m_data_default_client.getConfigHandler().getValidString( PROP_API_URL_BASE );
	}

	/**
	 * Shared by all instances, from country segment to the "/<country>/title/" prefix that both
	 * findMore methods search for; access is synchronized on the map.
	 */
	private static HashMap<String, String> m_country_prefixes = new HashMap<String, String>();
}
