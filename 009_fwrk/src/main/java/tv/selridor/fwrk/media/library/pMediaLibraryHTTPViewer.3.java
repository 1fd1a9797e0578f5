package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Properties;
import java.util.UUID;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pDateFormat;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pReflect;

/**
 * HTTP viewer for media libraries. The server, the library table and the global handler chains are
 * static and shared by all instances.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
  {
    private static String VERSION;
    
    public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg("http-file-cache",null, "Caches static files in memory for faster HTTP streaming (default is on/true).",true);
    private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg("http-resource-home",null, "Folder for resource .js and .css files (default is null, which means resources are found from JAR file).");
    
    public static final pConfigBooleanProperty PROP_JMDNS_AUTOSTART = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.autostart.enabled",true,true,true,true,false,true));
    public static final pConfigBooleanProperty PROP_DLNA_AUTOSTART = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.autostart.enabled",false,true,true,true,false,true));
    
    /**
     * Recently opened library folders, stored as absolute paths joined by '|'.
     */
    public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent","",true,false,true,false);
    /**
     * The path is appended to the config folder path. The log rolls at 4194304 bytes (4 MiB) and
     * keeps 10 files.
     */
    private static final pConfigProperty PROP_LOGFILE_ACCESS = new pConfigProperty("server.(${ID}).logfile.access","/logs/pMediaLibraryHTTPViewer-access.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",true,true,true,false,false);
    
    
    /**
     * Guards the one-time creation of the shared server and session handler.
     */
    private static final Object m_lock = new Object();
    
    private static pHTTPServerObject m_server;
    private static int m_data_port_nossl,m_data_port_ssl;
    /**
     * One node per library folder, keyed by the File. Access goes through
     * synchronized(m_libraries).
     */
    private static pDefaultHashtableSimpleList<File,pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File,pNode_MediaLibrary>(1);
    private static boolean m_init = false;
    private pHTTPMessageHandler m_data_server_http_handlers,m_data_server_http_handlers2;
    private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler()
      {
        public String getName() {return("Library Handler");}
        
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
          {
            return(super.handle(p_request));
          }
      },
      m_data_server_http_global_handlers2 = new pHTTPMessageHandler()
      {
        public String getName() {return("DLNA Handler");}
        
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
        {
          return(super.handle(p_request));
        }
      };
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    private static pHTTPRequest_Handler_Server m_data_server_handler_server;
    private static final pJmDNS m_data_jmdns = new pJmDNS();
    private static final pDLNA m_data_dlna = new pDLNA();
    private static final String[] STATIC_EXTS;
    private static int[] $SWITCH_TABLE$tv$selridor$ptools$pStateHandler$STATE;
    
    /**
     * Tracks one library folder and its state. The setters call updated() so the last-modified
     * time moves on every change.
     */
    private static class pNode_MediaLibrary extends pDefaultHasLastModified
    {
      private pStateHandler m_handler_state;
      private File m_folder;
      private pMediaLibrary m_library;
      
      public pNode_MediaLibrary(File p_folder)
      {
        super("",System.currentTimeMillis());
        m_folder = p_folder;
        m_handler_state = new pStateHandler(this,new StringBuilder().append("Media Library (").append(p_folder.getAbsolutePath()).append(")").toString());
        return;
      }
      
      public void setMediaLibrary(pMediaLibrary p_library)
      {
        m_library = p_library;
        updated();
        return;
      }
      
      public File getFolder() {return(m_folder);}
      public pMediaLibrary getMediaLibrary() {return(m_library);}
      public pStateHandler.STATE getStatus() {return(m_handler_state.getState());}
      public void setStatus(pStateHandler.STATE p_state)
      {
        m_handler_state.setState(p_state);
        updated();
        return;
      }
    };
    
    /**
     * create server
     * @throws Throwable 
     */
    private void createServer() throws Throwable
      {
        synchronized(m_lock)
          {
            // The server is static and shared by every viewer. Only the first instance to get here
            // supplies its properties, trace and handlers.
            if(m_server == null)
              {
                m_server = new pHTTPServerObject();
                m_server.setComponentProperties(getComponentProperties());
                m_server.setUserProperties(getUserProperties());
                final pTraceImpl i_trace = new pTraceImpl();
                i_trace.setLevelTracing(false);
                i_trace.setOutputStream(new pExtendedFileOutputStream(new StringBuilder().append(pConfigUtil.getConfFolder().getAbsolutePath()).append(getConfigHandler().getString(PROP_LOGFILE_ACCESS)).toString()));
                m_server.setTrace_Access(i_trace);
                m_server.addHandler(new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET",null,new pHTTPRequestHandler_TemporaryRedirect("/"))
                  {
                    protected boolean accept(pHTTPMessage_Request p_request)
                      {
                        final String i_path = p_request.getPath();
                        // Matches any path longer than "/" and answers with a redirect to "/". An
                        // empty path would throw from charAt(0).
                        if((i_path.charAt(0) == '/') && (i_path.length() > 1)) return(true);
                        return(false);
                      }
                  });
                // These routes are added only if createLibraryHandler already ran on this
                // instance; the server is built once, so a later call does not add them.
                if(m_data_server_http_handlers != null)
                  {
                    pAbstractHTTPRequestHandler i_handler;
                    i_handler = new pHTTPRequest_Handler_User();
                    m_data_server_http_handlers.addHandler("GET","/user",i_handler);
                    i_handler = new pHTTPRequest_Handler_ViewDevice();
                    m_data_server_http_handlers.addHandler("GET","/device",i_handler);
                    i_handler = new pHTTPRequest_Handler_UpdateUser();
                    m_data_server_http_handlers.addHandler("POST",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/user-update"),i_handler);
                  }
                m_server.addHandler("GET","/",m_data_handler_root);
                
                m_data_port_ssl = pHTTPServerUtil.getSecurePort(m_server.getServer());
                m_data_port_nossl = pHTTPServerUtil.getNormalPort(m_server.getServer());
                
                m_server.addHandler(m_data_server_http_global_handlers1);
                m_server.addHandler(m_data_server_http_global_handlers2);
                
                pHTTPRequestHandler_FileResponse i_handler_files = new pHTTPRequestHandler_FileResponse(getTheaterHTMLView().getTemplateFolder(),"/resources/html/");
                i_handler_files.setMemoryCache(UARG_HTTP_FILE_CACHE.getValue());
                
                m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/html/",null),i_handler_files);
                
               final pDateFormat i_format_date = new pDateFormat();
               // The L on the last factor makes the product a long: 365*24*3600 is 31,536,000
               // (fits an int), times 1000L gives 31,536,000,000 ms for one year. Last-Modified is
               // set two years back.
               final long i_year_ms = 365 * 24 * 3600 * 1000L,i_now = System.currentTimeMillis() - i_year_ms * 2;
              
                i_handler_files = new pHTTPRequestHandler_FileResponse(new File(getTheaterHTMLView().getTemplateFolder(),"images"),"/resources/html/images/");
                // max-age 31536000 seconds is the same 365 days as i_year_ms, so Cache-Control and
                // Expires agree.
                i_handler_files.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"public,max-age=31536000,immutable");
                i_handler_files.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_LAST_MODIFIED.toString(),i_format_date.format(i_now));
                i_handler_files.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_EXPIRES.toString(),i_format_date.format(System.currentTimeMillis() + i_year_ms)); 
                m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/html/images/",null),i_handler_files);
                
                // Bundled resources are served under "/" + VERSION + "/resources/html", so the
                // one-year immutable caching is tied to each VERSION's URLs.
                pHTTPRequestHandler_ResourceResponse i_handler_res = new pHTTPRequestHandler_ResourceResponse("/" + VERSION + "/resources/html",this.getClass());
                i_handler_res.setTextOnly(true);
                i_handler_res.setResourcePrefix("resources/rose/en_us");
                
                i_handler_res.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"public,max-age=31536000,immutable");
                i_handler_res.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_LAST_MODIFIED.toString(),i_format_date.format(i_now));
                i_handler_res.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_EXPIRES.toString(),i_format_date.format(System.currentTimeMillis() + i_year_ms));                
                i_handler_res.setMemoryCache(true);
                                                    
                // With a resource home set, resources come from disk with the "-min" fallback and
                // only a nosniff header. Otherwise they come from the class path with the one-year
                // cache headers and an in-memory cache.
                final String i_resource_folder = UARG_HTTP_RESOURCE_HOME.getValue();
                if(pString.isValid(i_resource_folder))
                  {
                    i_handler_files = new pHTTPRequestHandler_FileResponse(new File(i_resource_folder),new StringBuilder().append("/").append(VERSION).append("/resources/html/").toString())
                      {
                        protected File resolveMissingFile(pHTTPMessage_Request p_request, File i_file) 
                          {
                            final String i_name = i_file.getName();
                            // A missing "-min" file falls back to the unminified one, e.g.
                            // "app-min.css" to "app.css" and "app-min.js" to "app.js"; other names
                            // are returned unchanged.
                            if(i_name.endsWith("-min.css")) return(new File(i_file.getParentFile(),new StringBuilder().append(i_name.substring(0,i_name.length() - "-min.css".length())).append(".css").toString()));
                            if(i_file.getName().endsWith("-min.js")) return(new File(i_file.getParentFile(),new StringBuilder().append(i_name.substring(0,i_name.length() - "-min.js".length())).append(".js").toString()));
                            return(i_file);
                          }
                      };
                    i_handler_files.setHeaderValue(200,"X-Content-Type-Options","nosniff");
                    final String i_prefix = new StringBuilder().append("/").append(VERSION).append("/resources/html/").toString();
                    for(String i_ext : STATIC_EXTS) m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_prefix,i_ext),i_handler_files);
                  }
                else
                  {
                    final String i_prefix = new StringBuilder().append("/").append(VERSION).append("/resources/html/").toString();
                    for(String i_ext : STATIC_EXTS) m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_prefix,i_ext),i_handler_res);
                  }
                // Licenses are served only when pFramework is loaded from a JAR, from the JAR's
                // folder, and only .txt and .html files.
                final File i_jar = pReflect.getJARFile(pFramework.class);
                if(i_jar != null)
                  {
                    i_handler_files = new pHTTPRequestHandler_FileResponse(i_jar.getParentFile(),"/licenses/");
                    m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/licenses/",".txt"),i_handler_files);
                    m_server.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/licenses/",".html"),i_handler_files);
                    
                  }
                
                final pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter_login = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/login");
                m_data_server_http_global_handlers2.addHandler("POST",i_filter_login,m_data_server_handler_session);
                m_data_server_http_global_handlers2.addHandler("GET",i_filter_login,m_data_server_handler_session);
                m_data_server_http_global_handlers2.addHandler("GET",new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/logout"),m_data_server_handler_session);
                     
                pHTTPServerUtil.addFAVICON(m_server.getServer(),this.getClass(),"resources/favicon.png");
                  
                pHTTPRequestHandler_ResourceResponse i_handler;
                // Each icon is registered for both GET and HEAD with the same handler.
                for(String i_icon : new String[]{"/favicon.png","/favicon2.png"}) 
                  {
                    i_handler = new pHTTPRequestHandler_ResourceResponse("image/png",this.getClass(),"resources" + i_icon);
                    m_server.getServer().addHandler("GET",i_icon,i_handler);
                    m_server.getServer().addHandler("HEAD",i_icon,i_handler);
                  }
                 for(String i_icon : new String[]{"/favicon2.jpg"}) 
                  {
                    i_handler = new pHTTPRequestHandler_ResourceResponse("image/jpg",this.getClass(),"resources" + i_icon);
                    m_server.getServer().addHandler("GET",i_icon,i_handler);
                    m_server.getServer().addHandler("HEAD",i_icon,i_handler);
                  }
                
                i_handler = new pHTTPRequestHandler_ResourceResponse("text/json",this.getClass(),"resources/manifest.json");
                m_server.getServer().addHandler("GET","/manifest.json",i_handler);
                m_server.getServer().addHandler("HEAD","/manifest.json",i_handler);
                
                i_handler = new pHTTPRequestHandler_ResourceResponse("text/plain",this.getClass(),"resources/robots.txt");
                m_server.getServer().addHandler("GET","/robots.txt",i_handler);
                m_server.getServer().addHandler("HEAD","/robots.txt",i_handler);
                
                if(getConfigHandler().getBoolean(PROP_JMDNS_AUTOSTART)) m_data_jmdns.start();
                // DLNA is started only if this system property converts to true and the config
                // property is also set.
                if(pBooleanUtil.convert(System.getProperty("server.ui.show.dlna.settings")))
                  {
                    if(getConfigHandler().getBoolean(PROP_DLNA_AUTOSTART)) m_data_dlna.start();
                  }
                
              }
            return;
          }
      }
    
    /**
     * create data-dir library handlers
     * @throws Throwable 
     */
    private void createLibraryHandler() throws Throwable
      {
        if(m_data_server_http_handlers == null)
          {
            m_data_server_http_handlers = new pHTTPMessageHandler()
              {
                public String getName() 
                  {
                    final pMediaLibrary i_library = pMediaLibraryHTTPViewer.this.getMediaLibrary();
                    return(new StringBuilder().append("HTTP Viewer ").append(i_library != null ? new StringBuilder().append("for ").append(i_library.getName()).toString() : "").toString());
                  }
                
                @Override
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable 
                  {
                    return super.handle(p_request);
                  }
              };
            
            // The session handler is static and built once under m_lock. It stores the directory
            // service session and is listed in the server's manager view under a random UUID.
            synchronized(m_lock)
              {
                if(m_data_server_handler_session == null)
                  {
                    m_data_server_handler_session = new pHTTPRequest_Handler_UserSession();
                    m_data_server_handler_session.storeUserSession(pDirectoryService.m_data_session);
                    pDefaultManagerView.addRuntimeList(m_server.getManagerView(),UUID.randomUUID().toString(),m_data_server_handler_session);
                  }
              }
            
            m_data_server_http_handlers.addInternalHandler(m_data_server_handler_session);
            // Each instance chains its own handler into the shared global handler, so every viewer
            // that runs this adds one more.
            m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers);
          }
        if(m_data_server_http_handlers2 == null)
          {
            m_data_server_http_handlers2 = new pHTTPMessageHandler()
              {
                public String getName() 
                  {
                    final pMediaLibrary i_library = pMediaLibraryHTTPViewer.this.getMediaLibrary();
                    return(new StringBuilder().append("HTTP Player ").append(i_library != null ? new StringBuilder().append("for ").append(i_library.getName()).toString() : "").toString());
                  }
              };
              
            // The static field is reassigned, so it holds the handler of the latest instance that
            // created handlers2.
            m_data_server_handler_server = new pHTTPRequest_Handler_Server(this);
            m_data_server_handler_server.addHandler(m_handler_errors);
            m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers2);
          }
        return;
      }
    
    private synchronized void open(File p_folder)
      {
        pNode_MediaLibrary i_node;
        synchronized(m_libraries)
        {
          i_node = m_libraries.get(p_folder);
          if(i_node != null)
            {
              // Only the mapped state values 5 and 8 let an existing node be opened again; for any
              // other state the call returns without touching the node.
              switch($SWITCH_TABLE$tv$selridor$ptools$pStateHandler$STATE()[i_node.getStatus().ordinal()])
                {
                  case 5:
                  case 8:
                    break;
                    
                  default:
                    return;
                }
            }
          else m_libraries.put(p_folder,i_node = new pNode_MediaLibrary(p_folder));
        }
            
        try
          {
            synchronized(m_libraries)
              {
                // Marked STARTING under the lock before the long open, so other callers see the
                // new state.
                i_node.setStatus(pStateHandler.STATE.STARTING);
                m_libraries.updated();
              }
            final pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(getConfigHandler().getString(PROP_LIBRARIES_RECENT),'|');
            if(i_recents.contains(p_folder.getAbsolutePath()) == false)
              {
                while(i_recents.size() > 15) i_recents.remove(0);
                i_recents.add(p_folder.getAbsolutePath());
                getConfigHandler().setString(PROP_LIBRARIES_RECENT,pStringList.toString(i_recents,"|",false));
              }
            
            // The library is opened outside the m_libraries lock, so lookups for other folders are
            // not held up while it loads.
            final pMediaLibrary i_library = pMediaLibrary.openLibrary(p_folder,this,true);
                                    
            i_node.setMediaLibrary(i_library);
            m_libraries.updated();
            
            this.openImpl(i_library);
            
            synchronized(m_libraries)
              {
                // The node is fetched again by folder. It is the same node as i_node, since
                // nothing here removes entries.
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
                m_libraries.updated();
              }
          }
        catch(Throwable ex)
          {
            if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to open library: ",p_folder.getAbsolutePath(),ex);
            synchronized(m_libraries)
              {
                i_node.setStatus(pStateHandler.STATE.FAILED);
                m_libraries.updated();
              }
          }
        // Runs after both success and failure, so reboot folders are restored even if this folder
        // failed.
        this.initForReboot();
        return;
      }
    private void initForReboot()
      {
        synchronized(m_libraries)
          {
            // Guarded by the static flag, so the reboot list is read at most once per process.
            if(m_init == false)
              {
                m_init = true;
                final Properties i_props = pFramework.getDefaultInstance().getRebootProperties();
                if(i_props != null)
                  {
                    int i = 0;
                    String i_folder;
                    // Reads media-library0, media-library1, ... and stops at the first missing or
                    // invalid key, so a gap ends the scan.
                    while((pString.isValid(i_folder = i_props.getProperty(new StringBuilder().append("media-library").append(i).toString()))))
                      {
                        new pMediaLibraryHTTPViewer(new File(i_folder));
                        i++;
                      }
                  }
              }
          }
        return;
      }
    
    
    /**
     * Unlike open(File), a new node gets the given library at once, the recent list is not
     * changed, and status changes do not call m_libraries.updated().
     */
    private synchronized void open(pMediaLibrary p_library)
      {
        final File p_folder = p_library.getFolder();
        synchronized(m_libraries)
          {
            pNode_MediaLibrary i_node = m_libraries.get(p_folder);
            if(i_node != null)
              {
                // Same gate as open(File): only mapped state values 5 and 8 fall through to a
                // reopen, every other state returns at once.
                switch($SWITCH_TABLE$tv$selridor$ptools$pStateHandler$STATE()[i_node.getStatus().ordinal()])
                  {
                    case 5:
                    case 8:
                      break;
                      
                    default:
                      return;
                  }
              }
            else 
              {
                m_libraries.put(p_folder,i_node = new pNode_MediaLibrary(p_folder));
                i_node.setMediaLibrary(p_library);
              }
          }
            
        try
          {
            synchronized(m_libraries)
              {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.STARTING);
              }
            
            final pMediaLibrary i_library = pMediaLibrary.openLibrary(p_library,this,true);
            
            this.openImpl(i_library);
                 
            synchronized(m_libraries)
              {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
              }
          }
        catch(Throwable e)
          {
            e.printStackTrace();
            synchronized(m_libraries)
              {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.FAILED);
              }
          }
        this.initForReboot();
        return;
      }
  }
