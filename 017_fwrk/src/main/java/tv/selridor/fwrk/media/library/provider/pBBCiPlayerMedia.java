/*
 * Scrapes BBC iPlayer pages for films and turns them into provider clients for the media library.
 * Class loading sets up one shared base client with this class's user properties, then registers a
 * root instance with no URL both as a provider and for the configured hosts. Each instance loads
 * its page body through loadBody and pulls title, year and duration from it by plain string
 * search. findFromRoot walks the configured A to Z listing and adds each available film link to
 * the library.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pBBCiPlayerMedia extends pProviderClient
{
  public static final String                               TRACE_PREFIX               = "BBCiPlayer";
  
  /**
   * Config keys with an (${ID}) part and a default value; the head and trail values may list
   * several alternatives separated by '|', and getTitle strips the first one that matches.
   */
  public static final pConfigProperty                      PROP_API_URL_HOSTS              = new pConfigProperty( "api.(${ID}).url.hosts", "www.bbc.co.uk", true, true,
                                                                                                                  true, false );
  public static final pConfigProperty                      PROP_API_URL_BASE               = new pConfigProperty( "api.(${ID}).url.base", "https://www.bbc.co.uk", true,
                                                                                                                  true, true, true );
  public static final pConfigProperty                      PROP_API_URL_SEARCH             = new pConfigProperty( "api.(${ID}).url.search",
                                                                                                                  "https://www.bbc.co.uk/iplayer/categories/films/a-z",
                                                                                                                  true, true, true, true );
  public static final pConfigProperty                      PROP_API_MOVIE_TITLE_HEAD       = new pConfigProperty( "api.(${ID}).movie.title.head", "BBC iPlayer - ",
                                                                                                                  true, true, true, true );
  public static final pConfigProperty                      PROP_API_MOVIE_TITLE_TRAIL      = new pConfigProperty( "api.(${ID}).movie.title.trail", " (Film)", true, true,
                                                                                                                  true, true );
  
  /**
   * Shared by every instance: getAPIClient returns it, and all config lookups and listing fetches
   * go through it.
   */
  protected static pBaseClient m_data_default_client = new pBaseClient( );
  
  static
  {
    m_data_default_client.setUserProperties( pBBCiPlayerMedia.class );
    
    pBBCiPlayerMedia i_root = new pBBCiPlayerMedia( (String) null );
    
    pProviderClient.register( i_root );
    
    pProviderClient.registerForHosts( m_data_default_client.getConfigHandler( ).getString( PROP_API_URL_HOSTS ), i_root );
  }
  
  public pBBCiPlayerMedia( final pSwingUtil.pJobContext p_context )
  {
    super( p_context );
  }
  
  public pBBCiPlayerMedia( final String p_url )
  {
    super( p_url );
  }
  
  public pBBCiPlayerMedia( final String p_url, final String p_body, final String p_expected_title )
  {
    super( p_url, p_body, p_expected_title );
  }
  
  public String getTracePrefix( )
  {
    return TRACE_PREFIX;
  }
  
  public static String getBaseURL( )
  {
    return m_data_default_client.getConfigHandler( ).getValidString( PROP_API_URL_BASE );
  }
  
  public pBaseClient getAPIClient( )
  {
    return m_data_default_client;
  }
  
  public String getTitle( ) throws MalformedURLException, Exception
  {
    loadBody( );
    
    // The og:title meta content is preferred; the page's title element is used only when that is
    // missing or fails pString.isValid.
    String v = pString.valueOf( pHTMLUtil.getElementAttributeByAttribute( getBody( ), 0, "property", "og:title", "content" ), null );
    if ( !pString.isValid( v ) )
    {
      v = pString.valueOf( pHTMLUtil.getElementValue( getBody( ), 0, "title" ), null );
    }
    
    // Null only when neither source gave a value; an empty title element value still goes through
    // the trimming below and comes back as an empty string.
    if ( v == null )
    {
      return null;
    }
    
    int p_astart = 0;
    int i_len = v.length( );
    
    String i_remove = m_data_default_client.getConfigHandler( ).getString( PROP_API_MOVIE_TITLE_HEAD );
    if ( pString.isValid( i_remove ) )
    {
      // nextSubstring fills i_data with the current alternative's bounds in i_remove, start in [1]
      // and end in [2], so [2] minus [1] is its length.
      final int[] i_data = pStringTrimTokenizer.nextSubstringData( );
      
      while ( pStringTokenizer.nextSubstring( i_remove, '|', i_data, false ) )
      {
        if ( pString.startsWith( true, v, p_astart, i_len, i_remove, i_data[1], i_data[2] ) )
        {
          // With the defaults, "BBC iPlayer - Paddington (Film)" (31 chars) starts with the
          // 14-char head, so p_astart moves to 14 and following blanks are trimmed; only the first
          // matching alternative is removed.
          p_astart = pStringUtil.trimStart( v, p_astart + i_data[2] - i_data[1], i_len );
          break;
        }
      }
    }
    
    i_remove = m_data_default_client.getConfigHandler( ).getString( PROP_API_MOVIE_TITLE_TRAIL );
    if ( pString.isValid( i_remove ) )
    {
      final int[] i_data = pStringTrimTokenizer.nextSubstringData( );
      
      while ( pStringTokenizer.nextSubstring( i_remove, '|', i_data, false ) )
      {
        if ( pString.endsWith( true, v, p_astart, i_len, i_remove, i_data[1], i_data[2] ) )
        {
          // Continuing the example, the 7-char " (Film)" matches the end, so i_len becomes 24 less
          // any trailing blanks and the result is substring(14, 24), "Paddington". The end test
          // only looks at text after p_astart, so head and trail never overlap.
          i_len = pStringUtil.trimEnd( v, p_astart, (i_len - i_data[2]) + i_data[1] );
          break;
        }
      }
    }
    
    return v.substring( p_astart, i_len );
  }
  
  private static final String PREFIX_YEAR        = "\"firstBroadcast\":\"";
  private static final int    PREFIX_YEAR_LENGTH = PREFIX_YEAR.length( );
  
  public String getYear( ) throws MalformedURLException, Exception
  {
    loadBody( );
    
    final String i_txt = getBody( );
    
    // "firstBroadcast":"2010-11-22",

    final int i_start = i_txt.indexOf( PREFIX_YEAR );
    if ( i_start > 0 )
    {
      final int i_end = i_txt.indexOf( '"', i_start + PREFIX_YEAR_LENGTH );
      if ( i_end > 0 )
      {
        // The bounds of the text between the key and the next quote are trimmed and passed to
        // parseYear together with the whole body, so no substring is made here.
        return parseYear( i_txt, pStringUtil.trimStart( i_txt, i_start + PREFIX_YEAR_LENGTH, i_end ), pStringUtil.trimEnd( i_txt, i_start + PREFIX_YEAR_LENGTH, i_end ) );
      }
    }
    
    return null;
  }
  
  public String getDuration( ) throws MalformedURLException, Exception
  {
    loadBody( );
    
    final String i_txt = getBody( );
    
    // "duration":{"text":"1 hour 21 mins"},
    
    final int i_start = i_txt.indexOf( "\"duration\":{\"text\":\"" );
    if ( i_start > 0 )
    {
      final int i_end = i_txt.indexOf( '"', i_start + "\"duration\":{\"text\":\"".length( ) );
      if ( i_end > 0 )
      {
        // Takes the text between the key and the next quote, trimmed, and hands it to
        // parseDuration; a body without the key or without a closing quote gives null.
        return parseDuration( pStringUtil.trim( i_txt, i_start + "\"duration\":{\"text\":\"".length( ), i_end ) );
      }
    }
    
    return null;
  }
  
  public boolean checkToday( )
  {
    return true;
  }
  
  protected void findMediasImpl( final pMediaLibrary p_library, Map<String, pProviderClient> p_cache )
  {
    findFromRoot( p_library, p_cache );
  }
  
  /**
   * Walks pages 1 to 9 of the A to Z search URL. Page 1 has no query, and later pages add
   * "?page=N". A page or link that fails is logged with its URL and skipped.
   */
  private void findFromRoot( final pMediaLibrary p_library, Map<String, pProviderClient> p_cache )
  {
    String i_url = null;
    
    try
    {
      // Pages 1 to 9; stopped() is checked before each page and before each link, and a stop ends
      // the whole search at once.
      for ( int p = 1; p < 10; p++ )
      {
        if ( stopped( ) ) return;
        
        try
        {
        i_url = m_data_default_client.getConfigHandler( ).getString( PROP_API_URL_SEARCH );
        
        if ( p > 1 )
        {
          i_url = i_url + "?page=" + p;
        }
        
        // A failure fetching or reading one page is caught by the per-page handler below, so the
        // loop goes on with the next page.
        final String i_body = pAPIClient.pAPIResponse.toString( m_data_default_client.invoke( i_url ) );
        int i_pos = 0;
        
        final String LINK_PREFIX = "href=\"/iplayer/episode";
        // Each search starts one past the previous match, so it moves past it; the first pass
        // starts at index 1.
        while ( (i_pos = i_body.indexOf( LINK_PREFIX, i_pos + 1 )) > 0 )
        {
          if ( stopped( ) ) return;
          
          // href="/iplayer/episode/p08dr63f/
          final int i_end = i_body.indexOf( '"', i_pos + LINK_PREFIX.length( ) );
          if ( i_end > 0 )
          {
            // Joins the base URL with the link path, taken from just after href=" up to the
            // closing quote, giving the base URL followed by /iplayer/episode/ and the rest of the
            // path.
            final String i_murl = pStringUtil.concat( getBaseURL( ), i_body, i_pos + "href=\"".length( ), i_end );
            
            if ( p_cache == null )
            {
              // A map made here lives only for this call, but it is shared by all pages, so a film
              // linked on several pages is added once.
              p_cache = new HashMap<String, pProviderClient>( );
            }
            
            // Only URLs that proved available are cached, so an unavailable link seen again on a
            // later page is fetched again.
            if ( !p_cache.containsKey( i_murl ) )
            {
              final pBBCiPlayerMedia i_movie = new pBBCiPlayerMedia( i_murl );
              try
              {
              // isAvailable loads the page; the library add and reset follow only for a page whose
              // response URL contains /iplayer/.
              if ( i_movie.isAvailable( ) )
              {
                p_cache.put( i_murl, i_movie );
                
                i_movie.addDiscoveredMovieToLibrary( p_library, true, false );
                i_movie.reset( );
              }
              }
              catch ( final Throwable ex )
              {
                // A failing film is logged with its own URL and skipped, leaving the other links
                // on the page to be tried.
                if ( pStaticTraceImpl.isErrorEnabled( ) )
                {
                  pStaticTraceImpl.error( TRACE_PREFIX, "Failed to invoke URL: ", pString.valueOf( i_murl, "null" ), ex );
                }
              }
            }
          }
        }
        }
        catch ( final Throwable ex )
        {
          if ( pStaticTraceImpl.isErrorEnabled( ) )
          {
            pStaticTraceImpl.error( TRACE_PREFIX, "Failed to invoke URL: ", pString.valueOf( i_url, "null" ), ex );
          }
        }
      }
    }
    catch ( final Throwable ex )
    {
      // Catches anything thrown outside the per-page handler, such as from the stopped() check
      // before each page, which ends the whole walk and logs the last page URL tried.
      if ( pStaticTraceImpl.isErrorEnabled( ) )
      {
        pStaticTraceImpl.error( TRACE_PREFIX, "Failed to invoke URL: ", pString.valueOf( i_url, "null" ), ex );
      }
    }
  }
  
  public String getProvider( )
  {
    return "iplayer";
  }
  
  /**
   * isTVShow gives false for every instance, so everything this provider finds is handled as a
   * film.
   */
  public boolean isTVShow( ) throws MalformedURLException, Exception
  {
    return false;
  }
  
  /**
   * Creates an instance with no preloaded body, passing on the title the caller expects.
   */
  public pProviderClient create( final String p_url, final String p_expected_title )
  {
    return new pBBCiPlayerMedia( p_url, null, p_expected_title );
  }
  
  public boolean isAvailable( ) throws MalformedURLException, Exception
  {
    loadBody( );
    
    // Only the URL the response came from is tested, not the body: it must contain /iplayer/ past
    // its first character.
    if ( getResponseURL( ).indexOf( "/iplayer/" ) > 0 )
    {
      return true;
    }
    
    return false;
  }
}
