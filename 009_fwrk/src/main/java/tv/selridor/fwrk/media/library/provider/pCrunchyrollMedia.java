/*
 * Finds show pages on the video site and turns them into pCrunchyrollTVShow feed clients.
 * findMovies either rescans the clients of this type already in the cache, or, when the cache
 * holds none, loads each configured search page. findMore pulls every href="/..." path out of a
 * page body and keeps the single-segment paths that isURL accepts and that are not cached yet. It
 * hands each kept path to create, which cuts any URL down to its first path segment on the
 * configured base URL and appends ".rss", so every page of one show maps to the same feed. The
 * static block registers a URL-less instance with pProviderClient, both in general and for the
 * configured hosts.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pCrunchyrollMedia extends pProviderClient {
 /**
  * Host list that the static block passes to registerForHosts.
  */
 public static final pConfigProperty PROP_API_URL_HOSTS=new pConfigProperty("api.(${ID}).url.hosts","www.crunchyroll.com",true,true,true,false);
 public static final pConfigProperty PROP_API_URL_BASE=new pConfigProperty("api.(${ID}).url.base","https://www.crunchyroll.com",true,true,true,true);
 public static final pConfigProperty PROP_API_URL_SEARCH_HOME=new pConfigProperty("api.(${ID}).url.search.home","https://www.crunchyroll.com/videos/anime",true,true,true,true);
 /**
  * A '|'-separated list; findMovies trims and loads each entry in turn when asked for all shows
  * rather than the home page.
  */
 public static final pConfigProperty PROP_API_URL_SEARCH_ALL=new pConfigProperty("api.(${ID}).url.search.all","https://www.crunchyroll.com/videos/anime/alpha?group=a|https://www.crunchyroll.com/videos/anime/alpha?group=b|https://www.crunchyroll.com/videos/anime/alpha?group=c|https://www.crunchyroll.com/videos/anime/alpha?group=d|https://www.crunchyroll.com/videos/anime/alpha?group=e|https://www.crunchyroll.com/videos/anime/alpha?group=f|https://www.crunchyroll.com/videos/anime/alpha?group=g|https://www.crunchyroll.com/videos/anime/alpha?group=h|https://www.crunchyroll.com/videos/anime/alpha?group=i|https://www.crunchyroll.com/videos/anime/alpha?group=j|https://www.crunchyroll.com/videos/anime/alpha?group=k|https://www.crunchyroll.com/videos/anime/alpha?group=l|https://www.crunchyroll.com/videos/anime/alpha?group=m|https://www.crunchyroll.com/videos/anime/alpha?group=n|https://www.crunchyroll.com/videos/anime/alpha?group=o|https://www.crunchyroll.com/videos/anime/alpha?group=p|https://www.crunchyroll.com/videos/anime/alpha?group=q|https://www.crunchyroll.com/videos/anime/alpha?group=r|https://www.crunchyroll.com/videos/anime/alpha?group=s|https://www.crunchyroll.com/videos/anime/alpha?group=t|https://www.crunchyroll.com/videos/anime/alpha?group=u|https://www.crunchyroll.com/videos/anime/alpha?group=v|https://www.crunchyroll.com/videos/anime/alpha?group=w|https://www.crunchyroll.com/videos/anime/alpha?group=x|https://www.crunchyroll.com/videos/anime/alpha?group=y|https://www.crunchyroll.com/videos/anime/alpha?group=z|https://www.crunchyroll.com/videos/anime/alpha?group=numeric",true,true,true,true);
 /**
  * Audio language that pCrunchyrollTVShow.addToLibrary puts on an episode that lists subtitle
  * languages.
  */
 public static final pConfigProperty PROP_API_DEFAULT_LANG=new pConfigProperty("api.(${ID}).default.lang","Japanese",true,true,true,true);
 /**
  * Shared by every instance for reading the PROP_ values above; the static block binds its user
  * properties to this class before any value is read.
  */
 protected static pBaseClient m_data_default_client=new pBaseClient();
 private static final String[] EXCLUDES;
 static {
  m_data_default_client.setUserProperties(pCrunchyrollMedia.class);
  // A URL-less instance, registered below in general and for the hosts in PROP_API_URL_HOSTS.
  pCrunchyrollMedia i_root=new pCrunchyrollMedia(null);
  pProviderClient.register(i_root);
  pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS),i_root);
  // Each entry is a first path segment that is not a show page. isURL rejects a single-segment
  // path that is one of them, up to a '?', '#', '.' or ';'.
  EXCLUDES=new String[]{"login","comics","videos","news","favicons","forum","i","store","freetrial","login","home","random","simulcastcalendar","lineup","devices","collections","search","redeem","premium_comparison","hc","orderstatus","acct","apps","about","jobs","advertising","dmca_policy","tos","privacy","versioned_assets"};
 }
 public pCrunchyrollMedia(final String p_url) {
  super(p_url);
 }
 public pCrunchyrollMedia(final String p_url,final String p_body) {
  super(p_url,p_body);
 }
 /**
  * No title, year or duration is derived at this level, and the client never reports a TV show;
  * per-episode values are written as metadata in pCrunchyrollTVShow.addToLibrary.
  */
 @Override
 public String getTitle() throws MalformedURLException,Exception {
  return null;
 }
 @Override
 public String getYear() throws MalformedURLException,Exception {
  return null;
 }
 @Override
 public String getDuration() throws MalformedURLException,Exception {
  return null;
 }
 @Override
 public boolean isTVShow() throws MalformedURLException,Exception {
  return false;
 }
 /**
  * Prefix for the relative hrefs in findMore and for the one-segment URL rebuilt in create, so the
  * host of an incoming URL is replaced by the configured one.
  */
 public static String getBaseURL() {
  return m_data_default_client.getConfigHandler().getValidString(PROP_API_URL_BASE);
 }
 @Override
 public String getProvider() {
  return "crunchyroll";
 }
 /**
  * Example: the path "/some-show/episode-3" has its second '/' at index 10, so create recurses on
  * the base URL plus "/some-show". That call finds no second slash, passes isURL and returns a
  * feed client on that URL plus ".rss", while a URL already ending in ".rss" is used as it is. An
  * excluded or empty path throws IllegalArgumentException, as does a malformed URL, with the URL
  * in the message.
  */
 @Override
 public pProviderClient create(final String p_url) {
  URL i_url=null;
  try {
   i_url=pURLUtil.create(p_url);
  } catch (MalformedURLException ex) {
   throw new IllegalArgumentException(new StringBuilder().append("Invalid URL from crunchyroll provider: ").append(p_url).toString(),ex);
  }
  final String i_path=i_url.getPath();
  int i_pos=0;
  // Only the first path segment (the show page) is kept
  if ((i_pos=i_path.indexOf('/',1))>0) {
   return create(pSubString.concat(getBaseURL(),i_path,0,i_pos));
  }
  if (!this.isURL(p_url,i_path)) {
   throw new IllegalArgumentException(new StringBuilder().append("Invalid URL from crunchyroll provider: ").append(p_url).toString());
  }
  if (p_url.endsWith(".rss")) {
   return new pCrunchyrollTVShow(p_url);
  }
  return new pCrunchyrollTVShow(new StringBuilder().append(p_url).append(".rss").toString());
 }
 /**
  * Always tags the metadata with the library owner's ID before handing it to addToLibrary.
  */
 public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(final pMediaLibrary p_library,final boolean p_check) throws MalformedURLException,Exception {
  pStaticTraceImpl.info("MediaLibrary","Trying (find more) ",this.getURL(),"...");
  final HashMap<CharSequence,Object> i_metadata=new HashMap<CharSequence, Object>();
  i_metadata.put("metadata.library.owner",p_library.getOwnerID());
  return this.addToLibrary(p_library,i_metadata);
 }
 /**
  * A cached pCrunchyrollMedia includes the pCrunchyrollTVShow clients that findMore stores, so
  * once any exist they are rescanned and no search page is loaded. Otherwise the home page or the
  * full alphabetic list is fetched, each with a fresh body. A failure on one URL is logged and the
  * loop goes on to the next.
  */
 public static void findMovies(final pMediaLibrary p_library,final Map<String,pProviderClient> p_cache,final boolean p_home,final boolean p_all) {
  int i_cache_count=0;
  if (p_cache!=null) {
   // Iterates over an array copy of the values, because findMore puts new entries into this same
   // map during the loop.
   for (final pProviderClient i_cached:p_cache.values().toArray(pProviderClient.OBJECT_EMPTY_ARRAY)) {
    if (i_cached instanceof pCrunchyrollMedia) {
     ++i_cache_count;
     try {
      ((pCrunchyrollMedia)i_cached).findMore(p_library,p_cache);
     } catch (Exception ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
       pStaticTraceImpl.error("MediaLibrary","Failed to find more from URL: ",pString.valueOf(i_cached.getURL(),"null"),ex);
      }
     }
    }
   }
   if (i_cache_count>0) {
    return;
   }
  }
  final String i_urls=m_data_default_client.getConfigHandler().getString(p_home?PROP_API_URL_SEARCH_HOME:PROP_API_URL_SEARCH_ALL);
  String i_url=null;
  // Holds the tokenizer's position between nextToken calls; the loop ends when nextToken returns
  // null.
  final int[] i_data=new int[1];
  while ((i_url=pStringTrimTokenizer.nextToken(i_urls,'|',i_data))!=null) {
   final pCrunchyrollMedia i_cached= new pCrunchyrollMedia(i_url);
   try {
    i_cached.loadBody(true);
    i_cached.findMore(p_library,p_cache);
   } catch (Exception ex) {
    if (pStaticTraceImpl.isErrorEnabled()) {
     pStaticTraceImpl.error("MediaLibrary","Failed to find more from URL: ",pString.valueOf(i_cached.getURL(),"null"),ex);
    }
   }
  }
 }
 /**
  * Example: a body containing href="/some-show" yields the path "/some-show" and the URL made of
  * the base URL plus that path, while href="/videos" or href="/some-show/ep-1" is dropped by
  * isURL. Each new URL goes through create. The result is kept in the cache only if isAvailable
  * holds, and is then added to the library with checking on and as a non-user addition.
  */
 public void findMore(final pMediaLibrary p_library,Map<String,pProviderClient> p_cache) throws MalformedURLException,Exception {
  this.loadBody();
  final String m_body=this.getBody();
  String i_url=null;
  String i_next_url=null;
  int i_end=0;
  int i_next=0;
  final String i_prefix="href=\"/";
  // Searching from i_next+1 moves past the previous match each time.
  while ((i_next=m_body.indexOf(i_prefix,i_next+1))>0) {
   // Skips only the href=" part, so i_next_url keeps the leading '/' that isURL expects.
   i_next+="href=\"".length();
   if ((i_end=m_body.indexOf('"',i_next))>0) {
    i_next_url=m_body.substring(i_next,i_end);
    i_url=new StringBuilder().append(getBaseURL()).append(i_next_url).toString();
    if (!this.isURL(i_url,i_next_url)) {
     continue;
    }
    // With no cache passed in, a map local to this call still stops one page from adding the same
    // show twice.
    if (p_cache==null) {
     p_cache=new HashMap<String,pProviderClient>();
    }
    else
     if (p_cache.containsKey(i_url)) {
      continue;
     }
    final pProviderClient i_nmovie=this.create(i_url);
    if (i_nmovie.isAvailable()) {
     p_cache.put(i_url,i_nmovie);
     i_nmovie.addDiscoveredMovieToLibrary(p_library,true,false);
    }
   }
  }
 }
 /**
  * Accepts only a single-segment path that is not "/" (alone or followed by a query or fragment)
  * and is not an excluded word.
  * The word must fill the segment up to its end or a '?', '#', '.' or ';', so "/homeland" is kept.
  * i_url is not read.
  */
 private boolean isURL(final String i_url,final String i_path) {
  if (i_path.equals("/") || i_path.startsWith("/?") || i_path.startsWith("/#")) {
   return false;
  }
  if (i_path.indexOf('/',1)<0) {
   for (final String i_exclude:EXCLUDES) {
    final int i_end=1+i_exclude.length();
    if (pString.startsWith(i_path,1,i_path.length(),i_exclude)&&(i_path.length()==i_end||"?#.;".indexOf(i_path.charAt(i_end))>=0)) {
     return false;
    }
   }
   return true;
  }
  return false;
 }
}
