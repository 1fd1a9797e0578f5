/*
 * Serves a media library's web pages over HTTP: a per-user page, a login page with its user store,
 * session handling and access logging, and view handling with cache keys and action hooks. Every
 * handler resolves the caller through the shared static session handler
 * m_data_server_handler_session, so it must be set before any request arrives. Pages are rendered
 * by getTheaterHTMLView().createXmlView from a list of variable maps. The login page always
 * renders through the first entry of m_data_main_viewers. Configuration property names carry a
 * ${ID} placeholder and are read through config handlers.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pHasFullNameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /**
   * Copied as-is into the login page variables under "VERSION"; VERSION_TEXT goes in beside it as
   * "VERSION_TEXT".
   */
  private static String VERSION;
  private static String VERSION_TEXT;
  /**
   * Caps the number of user sessions: default 20, allowed range 1 to Integer.MAX_VALUE. It is read
   * once, in the session handler constructor.
   */
  private static final pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE = new pConfigIntegerProperty("server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE, true, true, true, false, false) ;
  /**
   * The default name is built from the JVM "user.name" system property, so a process run as
   * "media" gets "media's Media Server". The login page reads it through DEFAULT_CONFIG.
   */
  public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name", System.getProperty("user.name").concat("'s Media Server"), true, false, true, false) ;
  /**
   * The path part is appended to the absolute config folder path when the access trace is opened.
   * The colon-separated options ask for appending and rolling at 4194304 bytes, keeping up to 10
   * files.
   */
  private static final pConfigProperty PROP_LOGFILE_USERS = new pConfigProperty("server.(${ID}).logfile.users", "/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard", true, true, true, false, false) ;

  /**
   * Initial capacity 1; getLoginPage reads index 0, so the list must not be empty when a login
   * page is built.
   */
  private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<>(1) ;
  /**
   * Its key list is shown as "libraries" only when an admin views another user's page.
   */
  private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues<>() ;
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session ;

  private static pConfigHandler DEFAULT_CONFIG = new pConfigHandler(pMediaLibraryHTTPViewer.class) ;

  /**
   * Not static, because it needs the enclosing viewer's getTheaterHTMLView and getMediaLibrary.
   */
  private class pHTTPRequest_Handler_User extends pAbstractHTTPRequestHandler
  {
    public pHTTPRequest_Handler_User()
    {
      // The added response handler reports itself as always enabled and ignores setEnabled. It
      // replaces the response with the purchase view only when the framework value
      // "folder.monitor" is non-null; otherwise it returns the response it was given unchanged.
      addHandler
      ( new pHTTPResponseHandler()
        {
          public void setEnabled(boolean p_set) { }
          public boolean isEnabled() { return true; }

          @Override
          public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
          {
            if (pFramework.getDefaultInstance().getValue("folder.monitor") != null)
            {
              pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request) ;
              Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "view.purchase.xml", null) ;
              p_response = new pHTTPMessage_Response(200, "OK") ;
              // The rendered view is encoded as UTF-8, matching the charset declared in the
              // Content-Type header.
              p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8)) ;
              p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "text/html; charset=\"UTF-8\"") ;
            }
            return p_response ;
          }
        }
      ) ;

      // Marks 200 responses as varying by cookie, encoding, language and agent, because the page
      // content depends on the session and request.
      setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY, "Cookie,Accept-Encoding,Accept-Language,User-Agent") ;
    }

     @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
    {
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request) ;
      if (i_session == null) return null ;

      // The cast below adds to this list in place, so getVariables must return an ArrayList.
      List<? extends Map<CharSequence, Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request) ;
      HashMap<CharSequence, Object> i_vars = new HashMap<>() ;

      String i_user = p_request.getQueryParameter("user") ;
      if (i_user != null)
      {
        pRegisteredUser user = m_data_server_handler_session.getUser(i_user) ;
        if (user == null) return null ;

        // The admin check runs even when the requested name is the caller's own, so non-admins
        // always get the check's reply here.
        pHTTPMessage_Response i_reply = checkAdminRole(p_request) ;
        if (i_reply != null) return i_reply ;

        if (pString.fastEquals(user.getName(), i_session.getUsername())) i_vars.put("user", i_session) ;
        else
        {
          i_vars.put("user", user) ;
          i_vars.put("action.manage", true) ;
          i_vars.put("action.manage.user", true) ;
          i_vars.put("libraries", m_server_libraries.keyList()) ;
        }
      }
      else i_vars.put("user", m_data_server_handler_session.getUserSession(p_request)) ;
      i_vars.put("user-page", true) ;
      ((ArrayList<Map<CharSequence, Object>>)i_varss).add(i_vars) ;

      Object i_view = getTheaterHTMLView().createXmlView(p_request, m_data_server_handler_session.getUserSession(p_request), getMediaLibrary(), (pSimpleList)null, "user", i_varss) ;
      // The HTML text becomes a response, goes through the no-cache handler, and then through the
      // two-argument handle inherited from the base class.
      return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_view.toString(), 0L))) ;
    }
  }

  /**
   * The constructor's steps depend on each other: it sizes the session pool, loads and backs up
   * the user store, shares that store with the directory service user, overwrites the admin
   * password and opens the access log. Each failing step is only logged as a warning.
   */
  static class pHTTPRequest_Handler_UserSession extends pHTTPUserSessionHandler
  {
    public pHTTPRequest_Handler_UserSession(pMediaLibraryHTTPViewer p_viewer)
    {
      super("0", "Media Library HTTP Viewer: User Sessions") ;

      // CONFIGURE GLOBALS
      setMaxSize(p_viewer.getConfigHandler().getInteger(PROP_USER_SESSIONS_MAXSIZE)) ;
      setComponentProperties(p_viewer.getComponentProperties()) ;
      setUserProperties(p_viewer.getUserProperties()) ;

      // CONFIGURE USER DATA STORE
      pRegisteredUserManager i_mgr = getRegisteredUserManager() ;
      // Opens the persistent user store under a fixed name, bound to the registered user manager.
      pFilePersistentProperties i_props = pFilePersistentProperties.open("tv.selridor.fwrk.media.library.pRegisteredUserManager", i_mgr) ;
      // The backup sits in ".backup/gmsdata.cfg" under the parent of the config folder, beside the
      // config folder rather than inside it.
      File m_file_backup = new File(pConfigUtil.getConfFolder().getParent(), ".backup/gmsdata.cfg") ;
      // Order matters: the folder must exist before the backup is set, and the backup is rewritten
      // right after loading. A backup failure is only logged and loading still goes ahead.
      try
      {
        pUnix.createFileFolder(m_file_backup) ;
        i_props.setBackupFile(m_file_backup) ;
      }
      catch (Exception ex) { if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("Object", "Cannot set backup file for user management: ", ex.getMessage()) ; }
      try
      {
        // Saving straight after loading makes the backup mirror what was just loaded. If loading
        // throws, the save is skipped.
        i_props.loadOptions() ;
        pFilePersistentProperties.saveOptions(i_props, m_file_backup, null) ;
      }
      catch (Exception ex) { if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("Object", "Cannot set backup file for user management: ", ex.getMessage()) ; }

      pDirectoryService.getUser().setComponentProperties(p_viewer.getComponentProperties()) ;
      // The directory service user gets the same store as the manager, so getUser can fall back to
      // it with consistent data.
      pDirectoryService.getUser().setUserProperties(i_props) ;

      i_mgr.setUserProperties(i_props) ;
      try
      {
        // On every construction this overwrites the "admin" entry's password with a mangled random
        // UUID. If no admin object exists, the resulting exception is caught and only logged.
        i_mgr.getRegisteredObject("admin").putValue("password", pConfigPasswordProperty.mangle(pUUIDUtil.toString(UUID.randomUUID()))) ;
      }
      catch (Exception ex) { if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("Object", "Cannot configure DNLA user: ", ex.getMessage()) ; }

      // CONFIGURE LOG TRACING
      try
      {
        // Level tracing is off for the access log. Its file path is the absolute config folder
        // plus PROP_LOGFILE_USERS, read from this handler's own config handler.
        pTraceImpl i_trace = new pTraceImpl() ;
        i_trace.setLevelTracing(false) ;
        i_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + getConfigHandler().getString(PROP_LOGFILE_USERS))) ;
        getRegisteredUserManager().setTrace_Access(i_trace) ;
      }
      catch (Exception ex) { if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("Object", "Cannot set tracing file for user management: ", ex.getMessage()) ; }
    }

    protected boolean userIsLocked(pRegisteredUserManager p_mgr, pRegisteredUser p_user)
    {
      // A user counts as locked only when "visible" converts to false. A missing value defaults to
      // true, so the user is not locked.
      return !pBooleanUtil.convert(p_user.getValue("visible"), true) ;
    }

    /**
     * Builds the login page variables: host, TLS address, return path, user list, error flags,
     * languages, version and server name. The page is rendered without a session or library.
     */
    protected String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean i_unauthorised, boolean i_expired, boolean p_locked)
    {
      ArrayList<HashMap<CharSequence, Object>> i_vars = new ArrayList<>() ;
      HashMap<CharSequence, Object> i_varss = new HashMap<>() ;

      String i_host = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST) ;
      // Strips the port from the Host header, e.g. "media.local:8080" becomes "media.local". The >
      // 0 test leaves a value that starts with ':' unchanged.
      if ((i_host != null) && (i_host.indexOf(':') > 0)) i_host = i_host.substring(0, i_host.indexOf(':')) ;

      i_varss.put("request.user-agent", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT)) ;
      // Joins the bare host with the server's secure port, e.g. "media.local:8443", so the page
      // can point at the TLS listener.
      i_varss.put("request.ssl.host", pStringUtil.concat(i_host, ":", pHTTPServerUtil.getSecurePort(p_request.getHTTPServerConnection().getHTTPServer()))) ;
      i_varss.put("path", p_url) ;
      i_varss.put("path-urlencoded", pURLEncoder.encode(p_url, pUseEncoding.CHARSET_UTF_8)) ;        
      // Lists every registered user, sorted ascending by full name; "users.count" is that list's
      // size.
      List<Object> i_users = (List<Object>)getRegisteredUserManager().getRegisteredObjects().getObjectList(pHasFullNameUtil.COMPARATOR_ASCENDING) ;
      i_varss.put("users", i_users) ;
      i_varss.put("users.count", i_users.size()) ;
      if (i_unauthorised) i_varss.put("error.unauthorized", true) ;
      if (i_expired) i_varss.put("error.expired", true) ;
      if (p_locked) i_varss.put("error.locked", true) ;

      i_varss.put("preferred_langs", pString.format(pMediaLibraryHTTPViewer.getPreferredLangs(), ",")) ;
      i_varss.put("VERSION", pMediaLibraryHTTPViewer.VERSION) ;
      i_varss.put("VERSION_TEXT", pMediaLibraryHTTPViewer.VERSION_TEXT) ;
      i_varss.put("server.name", DEFAULT_CONFIG.getString(PROP_SERVER_NAME)) ;

      i_vars.add(i_varss) ;
      // Throws IndexOutOfBoundsException if no main viewer has been registered.
      return m_data_main_viewers.get(0).getTheaterHTMLView().createXmlView(p_request, (pHTTPUserSession)null, (pMediaLibrary)null, (Collection<?>)null, "login", i_vars).toString() ;
    }

    protected void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) { pMediaLibraryHTTPViewer.onDeleteUserSession(p_request, p_session) ; }
    protected void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) { pMediaLibraryHTTPViewer.onCreateUserSession(p_request, p_session) ; }
    /**
     * Ends every open session held under the user's name, not just the current one.
     */
    protected void deleteUserSession(pHTTPMessage_Request p_request, pRegisteredObject p_user)
    {
      for (pHTTPUserSession i_session : getSessionsByName(p_user.getName())) deleteSessionByID(p_request, i_session.getID()) ;
    }

    public void storeUserSession(pHTTPUserSession p_session) { storeSession(p_session) ; }
    public pRegisteredUser getUser(String p_username)
    {
      pRegisteredUser i_object_user = getRegisteredUserManager().getRegisteredObject(p_username) ;
      // Falls back to the directory service user only when the manager has no such name and the
      // names match exactly.
      if ((i_object_user == null) && pDirectoryService.getUser().getName().equals(p_username)) i_object_user = pDirectoryService.getUser() ;
      return i_object_user ;
    }
  }

  /**
   * Holds the cache key types and the action base classes used for library views.
   */
  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
  {
    protected final String m_id ;
    protected final String m_prefix ;
    protected final String m_prefix_withid ;

    protected pHTTPRequest_Handler_Play m_handler_play ;

    private static class pHTTPCachedObject_Key extends pHTTPCachedObject
    {
      /**
       * The key's last-modified time is the maximum of the library, the object (when it has one),
       * the session's user and that user's deny and allow filters, so a change to any of them
       * invalidates the cached view. p_session must not be null.
       */
      public pHTTPCachedObject_Key(pMediaLibrary p_library, pHTTPMessage_Request p_request, pHTTPUserSession p_session, Object p_object)
      {
        super(p_request, p_object) ;

        // DISCOVER THE LATEST LAST MODIFIED TIME
        setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library)) ;
        if (p_object instanceof pHasLastModified) setLasModified(pDefaultHasLastModified.maxLastModified(this, (pHasLastModified)p_object)) ;
        setLasModified(pDefaultHasLastModified.maxLastModified(this, p_session.getRegisteredUser())) ;
        setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library.getFilterDeny(p_session.getUsername()))) ;
        setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library.getFilterAllow(p_session.getUsername()))) ;
      }

      /**
       * Returns the library itself, the library owning a library object, or null for anything
       * else.
       */
      public pMediaLibrary getMediaLibrary()
      {
        Object i_obj = getObject() ;
        if (i_obj instanceof pMediaLibrary) return (pMediaLibrary)i_obj ;
        else if (i_obj instanceof pMediaLibrary.pMediaLibrary_Object) return ((pMediaLibrary.pMediaLibrary_Object)i_obj).getMediaLibrary() ;
        else return null ;
      }
    }

    private static class pHTTPCachedObject_Library extends pHTTPCachedObject
    {
      /**
       * Stores only the library ID. getObject looks it up in pMediaLibrary.CACHE on each call, so
       * it returns whatever instance is cached now.
       */
      public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library) { super(p_request, p_library.getID()) ; }
      @Override public Object getObject() { return pMediaLibrary.CACHE.getLibraryByID(super.getObject().toString()) ; }
    }

    /**
     * Subclasses handle group-of-groups, document-with-player and document-with-playlist requests.
     */
    protected abstract static class pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action() { }

      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_group, pHTTPRequest_Handler_Play p_play) throws Throwable ;
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_docuument, pHTTPRequest_Handler_Play p_play) throws Throwable ;
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_docuument, pPlaylist p_playlist) throws Throwable ;

      /**
       * A document takes precedence over its group. The owner check applies only when that object
       * implements pHasSimpleAccessControl; a non-owner gets 403 and the owner goes straight to
       * handleImpl. Any other case, including both arguments null, needs the admin role.
       */
      protected pHTTPMessage_Response handleAdminOrOwner(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply = checkAuth(p_request) ;
        if (i_reply != null) return i_reply ;

        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request) ;
        if (p_document != null)
        {
          if (p_document instanceof pHasSimpleAccessControl)
          {
            if (! pRegisteredUser.isOwner(p_document, i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403 ;
            return handleImpl(p_request, p_group, p_document, p_play) ;
          }
        }
        else if (p_group != null)
        {
          if (p_group instanceof pHasSimpleAccessControl)
          {
            if (! pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403 ;
            return handleImpl(p_request, p_group, p_document, p_play) ;
          }
        }
          
        i_reply = checkAdminRole(p_request) ;
        if (i_reply != null) return i_reply ;
        return handleImpl(p_request, p_group, p_document, p_play) ;
      }

      /**
       * Default returns null; subclasses override this to perform the authorised action.
       */
      protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable { return null ; }
    }

    /**
     * Action on a single document, addressed by an ID passed alongside it.
     */
    private static abstract class pHTTPRequest_Handler_Action_Document
    {
      public pHTTPRequest_Handler_Action_Document() { }

      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pMediaLibrary.pMediaDocument p_document) throws Throwable ;
    }

  }
}
