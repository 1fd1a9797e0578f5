package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.dlna.pServer;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  public static final pConfigBooleanProperty PROP_DLNA_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled",false,true,true,true,false,true));
  public static final pConfigProperty PROP_DLNA_HOSTNAME = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).dlna.hostname","",true,true,true,false,true));
  public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name",System.getProperty("user.name")+"\'s Media Server",true,false,true,false);
  private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize",20971520L,1048576L,Integer.MAX_VALUE,true,true,true,false,false);
  
  private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);
  private static pHTTPServerObject m_server;
  
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
  private pMediaLibrary m_data_library;
  private pTheaterView m_handler_theater_view_html = new pTheaterView("html");
  
  private String[] m_data_page_headers;
  private boolean m_flag_page_headers = false;
  
  
  
  /**
   * Returns the first library whose id equals p_id, or null if none does.
   */
  public static pMediaLibrary getMediaLibraryByID(String p_id)
  {
    for (pMediaLibrary i_lib: getMediaLibraries())
    {
      if (i_lib.getID().equals(p_id))
      {
        return i_lib;
      }
    }
    return null;
  }
  
  /**
   * Theater filters are created before the request handler runs its own per-session setup.
   */
  public static void onCreateUserSession(pHTTPMessage_Request p_request,pHTTPUserSession p_session)
  {
    pTheaterView.createFilters(p_session);
    pHTTPRequest_Handler.onCreateUserSession(p_request,p_session);
  }
  
  /**
   * Builds a single modification key for a page. It folds in the library, the object if it has a
   * modification time, the session's user, and the user's deny and allow filters. Any of these
   * changing changes the key.
   */
  public static long lastModifiedKey(pMediaLibrary p_library,pHTTPMessage_Request p_request,pHTTPUserSession p_session,Object p_object)
  {
    long i_r = p_library.lastModified();
    
    if (p_object instanceof pHasLastModified)
    {
      i_r = pDefaultHasLastModified.maxLastModified(i_r,(pHasLastModified)p_object);
    }
    
    i_r = pDefaultHasLastModified.maxLastModified(i_r,p_session.getRegisteredUser());
    i_r = pDefaultHasLastModified.maxLastModified(i_r,p_library.getFilterDeny(p_session.getUsername()));
    i_r = pDefaultHasLastModified.maxLastModified(i_r,p_library.getFilterAllow(p_session.getUsername()));
    
    // The group and group-group branches exclude each other; an object only takes one.
    if (p_object instanceof pMediaLibrary.pMediaDocumentGroup)
    {
      // related groups of other media types also affect the modification time
      
      if (p_object instanceof pPictures_Model &&
        pMediaLibraryUtil.listMoviesActorsEnabled(p_library) == true)
      {
        Object i_artist_name = ((pMediaLibrary.pMediaDocumentGroup)p_object).getValue("metadata.model");
        pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = p_library.getMediaDocumentGroupGroup("movies.actors",pString.valueOf(i_artist_name,null));
        
        if (i_groupgroup != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_groupgroup);
        }
      }
      
      if (p_object instanceof pBooks_Author &&
        pMediaLibraryUtil.listPicturesAuthorsEnabled(p_library) == true)
      {
        pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("pictures.authors",((pBooks_Author)p_object).getGroupKey());
        
        if (i_sgroup != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_sgroup);
        }
      }
      
      if (p_object instanceof pPictures_Author &&
        pMediaLibraryUtil.listBooksAuthorsEnabled(p_library) == true)
      {
        pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("books.authors",((pPictures_Author)p_object).getGroupKey());
        
        if (i_sgroup != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_sgroup);
        }
      }
    }
    else
    if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
    {
      // Actors are matched to picture models by name. Models are matched back through
      // "metadata.model" above.
      if (p_object instanceof pMovies_Actor &&
        pMediaLibraryUtil.listPicturesModelsEnabled(p_library) == true)
      {
        pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroup("pictures.models",((pMovies_Actor)p_object).getName());
        
        if (i_group != null)
        {
          i_r = pDefaultHasLastModified.maxLastModified(i_r,i_group);
        }
      }
    }
    
    return i_r;
  }
  
  
  
  private static final class UpdateRunnable implements Runnable
  {
    /**
     * If windir is not set, getenv returns null and the second entry becomes a path relative to
     * the working directory.
     */
    private File[] m_folders = new File[]{
      new File(pConfigUtil.getTempFolder(),"shutdown/"+pMediaLibraryHTTPViewer.class.getName()),
      new File(System.getenv("windir"),"Temp/pFramework/shutdown/"+pMediaLibraryHTTPViewer.class.getName())};

    
    public void run() 
    {
      try
      {
        File[] i_files = null;
        
        for (File i_open: m_folders)
        {
          if (i_open.exists())
          {
            i_files = i_open.listFiles();
            
            if (i_files != null)
            {
              for (File i_file: i_files)
              {
                // Only a readable file named exactly "shutdown" and more than 500 ms old counts. A
                // file touched within the last half second is left for a later run.
                if (i_file.isFile() && i_file.canRead() && 
                    i_file.getName().equals("shutdown") &&
                    i_file.lastModified()+500 < System.currentTimeMillis())
                {
                  // The file is deleted before shutting down, so the trigger is consumed once. The
                  // return below stops the scan after the first match.
                  pFileUtil.delete(i_file,false,false);
                  
                  if (pStaticTraceImpl.isInfoEnabled())
                  {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Auto opening: ",i_file.getAbsolutePath());
                  }
                  
                  shutdown("file");
                  return;
                }
              }
            }
          }
        }
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  
  
  private static class pDLNA extends pDefaultServer
  {
    private pServer m_data_server_dlna;
    
    public pDLNA()
    {
      super("DLNA Server");
    }
    
    public void start()
    {
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
  
      boolean i_enabled = i_config.getBoolean(PROP_DLNA_ENABLED);
      
      if (pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug("MediaLibraryHTTPViewer",getName(),": ",i_enabled?"enabled":"disabled");
      }
      
      // When disabled, super.start() is never reached, so startImpl does not run and no DLNA
      // server exists.
      if (i_enabled == false)
      {
        return;
      }
      
      super.start();
    }
    
    protected void startImpl() throws Exception
    {
      pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
      
      // Guards against creating a second server if startImpl runs again before stopImpl.
      if (m_data_server_dlna == null)
      {
        String i_hostname = i_config.getString(PROP_DLNA_HOSTNAME);
        
        if (pString.isValid(i_hostname) == false)
        {
          i_hostname = getWifiHostAddress();
        }
        
        // If neither the configured hostname nor the Wi-Fi address is valid, the property is left
        // untouched.
        if (pString.isValid(i_hostname) == true)
        {
          // This property is set before the pServer is constructed and started.
          System.setProperty("org.fourthline.cling.network.useAddresses",i_hostname);
        }
        
        if (pStaticTraceImpl.isInfoEnabled())
        {
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Using hostname for DLNA: ",i_hostname);
        }
        
        m_data_server_dlna = new pServer();
        m_data_server_dlna.start();
        // The device is created only after the server has started.
        m_data_server_dlna.createDevice(i_config.getString(PROP_SERVER_NAME));
      }
    }
    
    protected void stopImpl()
    {
      if (m_data_server_dlna != null)
      {
        m_data_server_dlna.stop();
      }
      // Reset even when already null, so the next startImpl builds a fresh server.
      m_data_server_dlna = null;
    }
  }
  
  
  
  abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose
  {
    public static String HEADER_VALUE_VARY = "Cookie,Accept-Encoding,Accept-Language,User-Agent";
      
    private pMediaLibrary m_data_library;
    private pTheaterView m_handler_theater_view_html;
    
    protected pMediaLibraryHTTPViewer m_data_view;
    
    private static String[] ACTION_LIDS = new String[]{
      "books.medias",
      "movies.movies",
      "music.albums",
      "pictures.medias",
      "tvshows.seasons",
      "books.tags",
      "movies.tags",
      "homevideos.tags",
      "pictures.tags"
    };
    
    
    
    private static HashMap<CharSequence,Object> m_variables_iphone = new HashMap<CharSequence,Object>();
    private static HashMap<CharSequence,Object> m_variables_ipad = new HashMap<CharSequence,Object>();
    private static HashMap<CharSequence,Object> m_variables_cratings = new HashMap<CharSequence,Object>();
    
    static 
    {
      m_variables_iphone.put("device","iphone");
      m_variables_iphone.put("device-iphone","true");
      
      m_variables_ipad.put("device","ipad");
      m_variables_ipad.put("device-ipad","true");
      
      // content ratings
      m_variables_cratings.put("cratings.countries",pContentRating.getCountryISOCodes());
      // The JSON forms are built once at class load, not per request.
      m_variables_cratings.put("cratings.countries.json",pString.toJSONArray(pContentRating.getCountryISOCodes()));
      m_variables_cratings.put("cratings.countries.names",pContentRating.getCountryNames());
      m_variables_cratings.put("cratings.countries.names.json",pString.toJSONArray(pContentRating.getCountryNames()));
      // Ratings are keyed by both ISO code and country name. If a name equals a code, the second
      // loop overwrites that entry.
      for (String i_country: pContentRating.getCountryISOCodes())
      {
        m_variables_cratings.put("cratings."+i_country+"-tv",pContentRatingUtil.getContentRatings("tv",i_country));
        m_variables_cratings.put("cratings."+i_country+"-movie",pContentRatingUtil.getContentRatings("movie",i_country));
      }
      for (String i_country: pContentRating.getCountryNames())
      {
        m_variables_cratings.put("cratings."+i_country+"-tv",pContentRatingUtil.getContentRatings("tv",i_country));
        m_variables_cratings.put("cratings."+i_country+"-movie",pContentRatingUtil.getContentRatings("movie",i_country));
      }
    }
    
    
    
    private static pHTTPMessage_Response RESPONSE_JSON_200 = returnJSON(pHTTPMessage_Response.RESPONSE_200.getCode(),pHTTPMessage_Response.RESPONSE_200.getStatus());
    public static pHTTPMessage_Response RESPONSE_JSON_404 = returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),pHTTPMessage_Response.RESPONSE_404.getStatus());
    private static pHTTPMessage_Response RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(),pHTTPMessage_Response.RESPONSE_500.getStatus());
    private static pHTTPMessage_Response RESPONSE_JSON_CONFLICT = returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(),pHTTPMessage_Response.RESPONSE_CONFLICT.getStatus());
    /**
     * Both parameter errors use status 422 with their own message text.
     */
    private static pHTTPMessage_Response RESPONSE_JSON_INVALID_NAME_PARAM = returnJSON(422,"Error: Missing or invalid name parameter");
    private static pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422,"Error: Missing or invalid statusid parameter");
    
    private pHTTPResponseHandler m_handler_errors = new pHTTPResponseHandler(200,404,500)
    {
      protected pHTTPMessage_Response handleResponse(int p_code,pHTTPResponseHandler p_previous_handler,
        pHTTPMessage_Request p_request,pHTTPMessage_Response p_response)
      {
        switch (p_code)
        {
          case 200:
          case 404:
          case 500:
          {
            return null;
          }
        }
        return null;
      }
    };
    
    /**
     * Including the class name keeps this cache key apart from other session values.
     */
    private static final String SESSION_NAME_CACHE = "session.cache."+pMediaLibraryHTTPViewer.class.getName();
    
    public static final String URL_ARTWORK_PREFIX1 = "//artwork/";
    public static final String URL_ARTWORK_PREFIX2 = "/artwork/";
    
    
    
    public pHTTPRequest_Handler(pMediaLibraryHTTPViewer p_view,pMediaLibrary p_library)
    {
      m_data_view = p_view;
      m_data_library = p_library;
      // With no viewer, the handler has no theater view, and the page headers below are skipped.
      m_handler_theater_view_html = p_view != null?p_view.getTheaterHTMLView():null;
      
      // The Vary value tells HTTP caches that a 200 response differs by cookie, encoding, language
      // and user agent. Cached copies are then kept apart for each of these.
      setHeaderValue(200,pHTTPMessage.LHEADER_NAME_VARY.toString(),HEADER_VALUE_VARY);
      
      addHandler(m_handler_errors);
      
      // Extra headers apply only when the viewer's flag is set. Otherwise m_data_page_headers is
      // not read.
      if (m_data_view != null && m_data_view.m_flag_page_headers == true)
      {
        // Page headers are a flat list of name/value pairs, so the step is 2. For example
        // {"X-A","1","X-B","2"} sets two headers on 200 responses. The array must have an even
        // length, or the last i+1 is out of range.
        for (int i=0;i < m_data_view.m_data_page_headers.length;i+=2)
        {
          setHeaderValue(200,m_data_view.m_data_page_headers[i],m_data_view.m_data_page_headers[i+1]);
        }
      }
    }
    
    /**
     * After dispose the getters return null. Callers must not use the handler afterwards.
     */
    public void dispose()
    {
      m_data_view = null;
      m_data_library = null;
      m_handler_theater_view_html = null;
    }
    
    public pMediaLibrary getMediaLibrary()
    {
      return m_data_library;
    }
    
    public pMediaLibraryHTTPViewer getViewer()
    {
      return m_data_view;
    }
    
    public pTheaterView getTheaterHTMLView()
    {
      return m_handler_theater_view_html;
    }
    
    public static pObjectCache getCache(pHTTPMessage_Request p_request)
    {
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request,null);
      
      if (i_session == null)
      {
        return null;
      }
      
      return getCache(i_session);
    }
    
    public static pObjectCache getCache(final pHTTPUserSession i_session)
    {
      // When the cache already exists it is returned without taking the session lock. Only
      // creation goes through the write lock below.
      pObjectCache i_cache = (pObjectCache)i_session.getValue(SESSION_NAME_CACHE);
      
      if (i_cache != null)
      {
        return i_cache;
      }
      
      ReentrantReadWriteLock i_lock = i_session.getUserLock();
      
      try
      {
        i_lock.writeLock().lock();
        
        // The new cache is stored under SESSION_NAME_CACHE, so later calls for this session return
        // it from the first check above.
        i_session.putValue(SESSION_NAME_CACHE,i_cache = new pObjectCache(i_session.getID(),"Page Cache for Session "+i_session.getID())
        {
          public boolean removeObsoleteObjects()
          {
            return true;
          }
        });
        
        // Requires at least one viewer in m_data_main_viewers, because the size limit is read from
        // the first one's configuration. With an empty list this call throws instead of returning
        // a cache.
        i_cache.setMaxSizeBytes(m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE));
        
        // Also requires m_server to be set. Each cache is listed in the manager view under its own
        // session-based id.
        pDefaultManagerView.addRuntimeList(m_server.getManagerView(),"user.session.page.cache."+i_cache.getID(),i_cache);
        
        return i_cache;
      }
      finally
      {
        i_lock.writeLock().unlock();
      }
    }
  }
}
