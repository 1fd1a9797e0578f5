package tv.selridor.fwrk.net.http;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_SeeOther;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasValues;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pResourceUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pUseEncoding;

public class pHTTPUserSessionHandler extends pFrameworkObject implements pHTTPRequestHandler
{
  
  /**
   * Sets the maximum age in milliseconds of a user session.
   * <ul> 
   * <li> 0: no maximum age is applied by this handler.</li>
   * <li> greater than zero: the session is destroyed if the session age is greater than this value</li> 
   * </ul> 
   */
  public static final pConfigLongProperty PROP_SESSION_MAX_AGE = new pConfigLongProperty("handler.(${ID}).sessions.age.max", 0, 0, Long.MAX_VALUE, true, true, true, false);


  /**
   * The URL to the login service to create user sessions.
   */
  public static final pConfigProperty PROP_URL_LOGIN = new pConfigProperty("handler.(${ID}).sessions.url.login", "/login", true, true, true, false);
  
  /**
   * The URL to the logout service to terminate a user session.
   */
  public static final pConfigProperty PROP_URL_LOGOUT = new pConfigProperty("handler.(${ID}).sessions.url.logout", "/logout", true, true, true, false);

  /**
   * The URL to the user-get service to retrieve profile properties.
   */
  public static final pConfigProperty PROP_URL_USER_GET = new pConfigProperty("handler.(${ID}).sessions.url.user.get", "/user-get", true, true, true, false);

  /**
   * The URL to the user-post service to update profile properties.
   */
  public static final pConfigProperty PROP_URL_USER_POST = new pConfigProperty("handler.(${ID}).sessions.url.user.post", "/user-post", true, true, true, false);

  /**
   * The boolean user property (default {@code true}) selecting whether the session age defined in {@link #PROP_SESSION_MAX_AGE}
   * is used. If {@code false}, the value of {@link #USER_PROP_SESSION_MAX_AGE} is used instead.
   */
  public static final String USER_PROP_SESSION_MAX_AGE_DEFAULT = "pHTTPUserSessionHandler.session.age.max.default";
  
  /**
   * The user property to store the maximum age in milliseconds of a user session.
   * This property is only active if the property {@value #USER_PROP_SESSION_MAX_AGE_DEFAULT} is {@code false}.
   */
  public static final String USER_PROP_SESSION_MAX_AGE = "pHTTPUserSessionHandler.session.age.max";
  
  /**
   * The user property to store the number of successful logins.
   */
  public static final pConfigIntegerProperty USER_PROP_CONNECTION_COUNT = new pConfigIntegerProperty("object.(${ID}).value.connection.count", 0, 0, Integer.MAX_VALUE,
                                                                                                     true, false, true, true);
  
  /**
   * The user property to store the date of the last successful login.
   */
  public static final pConfigLongProperty USER_PROP_CONNECTION_DATETIME = new pConfigLongProperty("object.(${ID}).value.connection.datetime", 0, 0, Long.MAX_VALUE,
                                                                                                  true, false, true, true);

  /**
   * The name of the cookie to store the session id at the client side.
   */
  public static final pConfigProperty PROP_COOKIE_NAME = new pConfigProperty("handler.(${ID}).sessions.cookie.name", "SID", true, true, true, false);

  /**
   * The ID of the internal list containing active user sessions.
   */
  public static final String LISTID_SESSIONS = "listid.sessions";

  /**
   * The ID of the internal list containing the registered users.
   */
  public static final String LISTID_USERS = "listid.users";

  private pObjectCache m_sessions;
  private ReentrantReadWriteLock m_lock_sessions;
  private pHashMapUtil.pConcurrentBidiMap<String, String> m_cookies;

  private pRegisteredUserManager m_data_manager;
  private String m_data_url_login;
  private String m_data_url_login_page;
  private String m_data_url_logout;

  private String m_data_url_user_get;
  private String m_data_url_user_post;

  private String m_data_cookie_name;
  private String m_data_nocookie_value;
  private String m_data_cookie_path;
  
  public pHTTPUserSessionHandler(String p_id, String p_name)
  {
    super(p_id, p_name);
    m_sessions = new pObjectCache(LISTID_SESSIONS, "User Sessions");
    m_cookies = new pHashMapUtil.pConcurrentBidiMap<String, String>();
    m_lock_sessions = new ReentrantReadWriteLock();
    m_data_cookie_path = "/"; 

    m_sessions.setRemoveObsoleteObjects(true);
    pDefaultManagerView.addRuntimeList(getManagerView(), LISTID_SESSIONS, m_sessions);
    m_sessions.addSimpleListListener(new pSimpleListListener()
                                     {
      @Override
      public void removed(pSimpleList p_list, Object p_value)
      {
        if (p_value instanceof pHTTPUserSession)
        {
          m_cookies.removeByValue(((pHTTPUserSession)p_value).getID());
          onDeleteUserSession(null, (pHTTPUserSession)p_value);
        }
      }
      
      @Override public void added(pSimpleList p_list, Object p_value)   { }
      @Override public void updated(pSimpleList p_list, Object p_value) { }
      @Override public void closed(pSimpleList p_list)                  { }
      @Override public void cleared(pSimpleList p_list)                 { }
                                     });
    
    applyAnyProperties();
  }
  
  /**
   * Gets the default value for the maximum age in milliseconds of a user session.
   * The default value is read from the property {@value #PROP_SESSION_MAX_AGE} on creation.
   */
  public long getMaxAge()
  {
    return m_sessions.getMaxAge();
  }
  
  /**
   * Sets the default value for the maximum age in milliseconds of a user session.
   * The default value read from the property {@value #PROP_SESSION_MAX_AGE} on creation may be modified.
   * If the maximum age is not zero the session is destroyed if the session age is greater than {@code p_age_ms} milliseconds.
   * @param p_age_ms the maximum session age in milliseconds, or zero to disable maximum age checks.
   */
  public void setMaxAge(long p_age_ms)
  {
    if (m_sessions != null) m_sessions.setMaxAge(p_age_ms);
  }

  /**
   * Retrieves the maximum number of active sessions allowed at the same point in time.
   * @return the maximum number of active sessions allowed.
   */
  public int getMaxSize()
  {
    return m_sessions.getMaxSize();
  }

  /**
   * Sets the maximum number of active sessions allowed at the same point in time.
   * @param p_set the maximum number of active sessions allowed.
   */
  public void setMaxSize(int p_set)
  {
    m_sessions.setMaxSize(p_set);
  }
  
  /**
   * Gets the path of the application the cookie (with the session ID) is bound to.
   * @return the path of the application the cookie (with the session ID) is bound to.
   */
  public String getCookiePath()
  {
    return m_data_cookie_path;
  }
  
  /**
   * Sets the path of the application the cookie (with the session ID) is bound to.
   * By default this value is assigned to {@code "/"}.
   * @param p_path the path of the application the cookie (with the session ID) is bound to.
   */
  public void setCookiePath(String p_path)
  {
    m_data_cookie_path = pString.isValid(p_path) ? p_path : "/";
  }
  
  /**
   * Has no effect; this handler is always enabled.
   * @param p_set ignored.
   */
  @Override
  public final void setEnabled(boolean p_set)
  {
  }

  /**
   * Checks if this object is enabled (InService) or disabled (OutOfService).
   * @return always {@code true}.
   */
  @Override
  public final boolean isEnabled()
  {
    return true;
  }
  
  public pRegisteredUserManager getRegisteredUserManager()
  {
    if (m_data_manager == null)
    {
      m_data_manager = new pRegisteredUserManager(LISTID_USERS, "User Manager");
      m_data_manager.setComponentProperties(getComponentProperties());
      m_data_manager.setUserProperties(getUserProperties());

      pDefaultManagerView.addRuntimeList(getManagerView(), m_data_manager);
    }
    return m_data_manager;
  }
  
  public pSimpleList getSessions()
  {
    return m_sessions.getCacheValues();
  }
  
  public List<pHTTPUserSession> getSessionsByName(String p_login)
  {
    List<pHTTPUserSession> i_result = new ArrayList<pHTTPUserSession>();
    pHTTPUserSession i_session;
    for (Object i_object : m_sessions.getCacheValues().getObjectList())
    {
      if (i_object instanceof pHTTPUserSession)
      {
        if (pString.equals(p_login, (i_session = (pHTTPUserSession)i_object).getUsername()))
        {
          i_result.add(i_session);
        }
      }
    }
    return i_result;
  }
  
  public void setSessionMaxAgeByName(String p_login, long p_age_ms)
  {
    pRegisteredUser i_user = getRegisteredUserManager().getUser(p_login);
    if (i_user != null)
    {
      i_user.putValue(USER_PROP_SESSION_MAX_AGE, pString.toString(p_age_ms));
      
      pHTTPUserSession i_session;
      for (Object i_object : m_sessions.getCacheValues().getObjectList())
      {
        if (i_object instanceof pHTTPUserSession)
        {
          if (pString.equals(p_login, (i_session = (pHTTPUserSession)i_object).getUsername()))
          {
            m_sessions.setObjectMaxAge(i_session.getID(), p_age_ms);
            long i_connecton_date = pLongUtil.convert(i_session.getValue("connection.date_ms"));
            long i_expiration_date = 0;
            
            if (p_age_ms < 0)
            {
              i_expiration_date = 0;
            }
            else if (p_age_ms > 0)
            {
              i_expiration_date = i_connecton_date + p_age_ms;
            }
            else if (m_sessions.getMaxAge() > 0)
            {
              i_expiration_date = i_connecton_date + m_sessions.getMaxAge();
            }

            if (i_expiration_date > 0)
            {
              i_session.putValue("expiration.date", new Date(i_expiration_date));
              i_session.putValue("expiration.date_ms", i_expiration_date);
            }
          }
        }
      }
    }
  }

  public void deleteSessionByID(pHTTPMessage_Request p_request, String p_id)
  {
    if (pString.isValid(p_id) && !p_id.equals("none"))
    {
      m_lock_sessions.writeLock().lock();
      try
      {
        m_sessions.remove(p_id);
      }
      finally
      {
        m_lock_sessions.writeLock().unlock();
      }
      m_cookies.removeByValue(p_id);
    }
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_path = p_request.getPath();
    String i_url;
    
    if (i_path.equals(m_data_url_login) || i_path.equals(m_data_url_login_page))
    {
      if (p_request.getMethod().equals("POST")) return handle_login(p_request);
      return handle_relogin(p_request, null, false, false);
    }
    else if (i_path.equals(m_data_url_logout))
    {
      return handle_logout(p_request);
    }
    else if (pString.isValid(m_data_url_user_get) && i_path.equals(m_data_url_user_get))
    {
      return handle_user_get(p_request);
    }
    else if (pString.isValid(m_data_url_user_post) && i_path.equals(m_data_url_user_post))
    {
      return handle_user_post(p_request);
    }
    else
    {
      i_url = p_request.getURI();
      if (i_path.equals(m_data_url_login) || i_path.equals(m_data_url_login_page)) i_url = p_request.getQueryParameter("url");

      String i_redirect = null;
      String i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null);
      
      if (pString.isValid(i_cookie_id) && !i_cookie_id.equals("none"))
      {
        Object[] i_obsolete = new Object[]{ null };
        pHTTPUserSession i_session = getCurrentUserSession(p_request, i_obsolete, i_cookie_id);
        if (i_session != null) return null;
        
        pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
        i_redirect_url.param("url", i_url);
        i_redirect_url.param("expired", i_obsolete[0] != null);
        i_redirect = i_redirect_url.toString();
      }
      else
      {
        // First run: only the server page's create-user goes on without a session
        if ((getRegisteredUserManager().getRegisteredObjects().size() <= 2) && i_path.equals("/server") && pString.equals(p_request.getQueryParameter("action"), "create-user")) return null;
        
        pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
        i_redirect_url.param("url", i_url);
        i_redirect = i_redirect_url.toString();
      }
      
      String i_x_content_type = p_request.getQueryParameter("x-content-type");
      if (pString.equals(i_x_content_type, "application/json"))
      {
        pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse
        (
          "application/json",
          "{ \"requires_login\": true, \"redirect\": \""+i_redirect+"\"}"
        );
        i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), m_data_nocookie_value);
        i_handler.setHeaderValue(200, "x-requires-login", "true");
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
      }
      else
      {
        pHTTPRequestHandler_TemporaryRedirect i_handler = new pHTTPRequestHandler_TemporaryRedirect(i_redirect);
        i_handler.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), m_data_nocookie_value);
        i_handler.setHeaderValue("x-requires-login", "true");
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
      }
    }
  }
  
  /**
   * Stores a user session. This is a hook method for derived user session handlers
   * which add methods to re-establish user sessions at a server restart.
   */
  protected void storeSession(pHTTPUserSession i_session)
  {
    m_sessions.put(i_session.getID(), i_session);
  }
  
  private pHTTPMessage_Response handle_login(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_url = localUrl(pString.trim(p_request.getQueryParameter("url", "/")));
    pHTTPUserSession i_session = getCurrentUserSession(p_request, null, null);
    String i_login;
    
    if (i_session != null)
    {
      if (i_url.startsWith(m_data_url_login))
      {
        pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_url);
        if (i_uri.getPath().equals(m_data_url_login))
        {
          i_url = localUrl(i_uri.getQueryParameter("url", "/"));
        }
      }
      pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_url);
      return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
    }
    else
    {
      long i_expiration_date;
      i_login = pString.trim(p_request.getBody_QueryParameter("login"));
      String i_pwd = pString.trim(p_request.getBody_QueryParameter("pwd"));
      
      if (pString.isValid(i_login) && authorize(i_login, i_pwd))
      {
        String i_cookie_id = null;
        i_expiration_date = 0;
        if (m_sessions.getMaxAge() > 0) i_expiration_date = System.currentTimeMillis() + m_sessions.getMaxAge();
        
        pRegisteredUserManager i_mgr = getRegisteredUserManager();
        pRegisteredUser i_user = i_mgr.getUser(i_login);
        long i_age_ms = pLongUtil.convert(i_user.getValue(USER_PROP_SESSION_MAX_AGE), 0);
        boolean i_age_ms_default = pBooleanUtil.convert(i_user.getValue(USER_PROP_SESSION_MAX_AGE_DEFAULT), true);
        
        if (!i_age_ms_default)
        {
          if (i_age_ms <= 0)
          {
            i_expiration_date = 0;
          }
          else if (i_age_ms > 0)
          {
            i_expiration_date = System.currentTimeMillis() + i_age_ms;
          }
        }

        m_lock_sessions.writeLock().lock();
        try 
        {
          if (m_sessions.size() <= m_sessions.getMaxSize())
          {
            i_session = createUserSession(p_request, i_login, i_expiration_date);
            String i_key = i_session.getID();
            m_sessions.put(i_key, i_session);
            m_sessions.setObjectMaxAge(i_key, i_age_ms_default ? 0 : i_age_ms);
            i_cookie_id = UUID.randomUUID().toString();
            m_cookies.put(i_cookie_id, i_key);
          }
        }
        finally
        {
          m_lock_sessions.writeLock().unlock();
        }

        if (i_session != null)
        {
          if (i_url.startsWith(m_data_url_login))
          {
            pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_url);
            if (i_uri.getPath().equals(m_data_url_login))
            {
              i_url = localUrl(i_uri.getQueryParameter("url", "/"));
            }
          }

          String i_trace_prefix = ": User "+i_user.getFullName()+" ("+i_user.getName()+") ";
          i_user.putValue(USER_PROP_CONNECTION_COUNT, i_user.getValue(USER_PROP_CONNECTION_COUNT) + 1, i_trace_prefix);
          i_user.putValue(USER_PROP_CONNECTION_DATETIME, System.currentTimeMillis(), i_trace_prefix);
          
          onCreateUserSession(p_request, i_session);
          pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_url);
          
          char[] i_cookie_value = new char[16];
          int[] i_count = new int[1];
          i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, m_data_cookie_name);
          i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, '=');
          i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, i_cookie_id);
          i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, "; path=\"");
          i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, getCookiePath());
          i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, '"');
          long i_max_age = m_sessions.getMaxAge();
          if (i_max_age > 0)
          {
            i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, "; max-age=");
            i_cookie_value = pStringBuilderUtil.append(i_cookie_value, i_count, (int)(i_max_age / 1000L));
          }
          i_handler.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), pStringBuilderUtil.toString(i_cookie_value, i_count));
          i_session.putValue("COOKIE_ID", i_cookie_id);
          return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
        }
      }
    }

    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "User ", i_login, " failed to authenticate...");
    
    pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
    i_redirect_url.param("url", i_url);
    i_redirect_url.param("auth", true);
    String i_redirect = i_redirect_url.toString();
    
    pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_redirect);
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }
  
  private pHTTPMessage_Response handle_logout(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_url = localUrl(p_request.getQueryParameter("url", "/"));
    String i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null);

    String i_session_id = m_cookies.get(i_cookie_id);
    deleteSessionByID(p_request, i_session_id);

    pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_url);
    i_handler.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), m_data_nocookie_value);
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }
  
  private pHTTPMessage_Response handle_relogin(pHTTPMessage_Request p_request, String p_url, boolean p_unauthorised, boolean p_expired) throws Throwable
  {
    String i_url = p_request.getQueryParameter("url", pString.isValid(p_url) ? p_url : "/");
    boolean i_unauthorised = pBooleanUtil.convert(p_request.getQueryParameter("auth", Boolean.toString(p_unauthorised)));
    boolean i_expired = pBooleanUtil.convert(p_request.getQueryParameter("expired", Boolean.toString(p_expired)));

    String i_login_html = getLoginPage(p_request, i_url, i_unauthorised, i_expired);
    
    Object i_login = pStringResolver.expand
    (
      i_login_html,
      new String[]
      {
        "path", escapeHtml(i_url),
        "path-urlencoded", pURLEncoder.encode(i_url, pUseEncoding.CHARSET_UTF_8)
      }
    );
    
    pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_login.toString());

    i_handler.setIgnoreIfModifiedSince(true);
    i_handler.sendIfModifiedSince(false);
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }
  
  /**
   * Gets the {@link pHTTPUserSession user session} for the specified HTTP {@link pHTTPMessage_Request request}
   * which has cookie {@link #PROP_COOKIE_NAME} and the ID is stored in {@link #m_cookies}.
   * If no session is found by cookie, the first path segment of the request is tried as session ID.
   * Expired user sessions are removed from the internal list of cached session.
   * @param p_request the HTTP request which may be associated with a user session.
   * @param p_obsolete a parameter for the underlying cache to hold an object which existed (aged) in the cache.
   * @param i_cookie_id the cookie value, or {@code null} to read it from the request.
   * @return the {@link pHTTPUserSession user session}, or {@code null} if it does not exist in the cache.
   */
  private pHTTPUserSession getCurrentUserSession(pHTTPMessage_Request p_request, Object[] p_obsolete, String i_cookie_id)
  {
    Object i_session;
    
    if (i_cookie_id == null)
    {
      i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null);
    }
    
    if (pString.isValid(i_cookie_id) && !i_cookie_id.equals("none"))
    {
      m_lock_sessions.readLock().lock();
      try
      {
        String i_session_id = m_cookies.get(i_cookie_id);
        if (i_session_id != null)
        {
          i_session = m_sessions.get(i_session_id, p_obsolete);
          if (i_session instanceof pHTTPUserSession)
          {
            return (pHTTPUserSession)i_session;
          }
          else
          {
            m_cookies.removeByKey(i_cookie_id);
          }
        }
      }
      finally
      {
        m_lock_sessions.readLock().unlock();
      }
    }
    
    i_session = m_sessions.get(pStringTrimTokenizer.firstToken(p_request.getPath(), '/'), p_obsolete);
    if (i_session instanceof pHTTPUserSession)
    {
      return (pHTTPUserSession)i_session;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Handler method for the retrieval of user profile properties
   * of the user of the current session.
   */
  private pHTTPMessage_Response handle_user_get(pHTTPMessage_Request p_request) throws Throwable
  {
    pHTTPUserSession i_session = getCurrentUserSession(p_request, null, null);

    if (i_session != null)
    {
      pRegisteredUser i_user = i_session.getRegisteredUser();
      
      if (i_user != null)
      {
        String i_name;
        String i_value;
        StringBuilder i_result = new StringBuilder();
        
        i_result.append('{');
        for (int i=0;i<100;i++)
        {
          i_name = p_request.getQueryParameter("propName"+i);
          if (!pString.isValid(i_name)) break;
          i_value = Objects.toString(i_user.getValue(i_name), null);
          if (i > 0) i_result.append(',');
          i_result.append('"');
          pJSON.appendJSON(i_result, i_name.replace('.', '_'));
          i_result.append('"');
          if (i_value == null)
          {
            i_result.append(":null");
          }
          else
          {
            i_result.append(':');
            i_result.append('"');
            pJSON.appendJSON(i_result, i_value);
            i_result.append('"');
          }
        }
        i_result.append('}');
        
        pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_result.toString());
        i_handler.setIgnoreIfModifiedSince(true);
        i_handler.sendIfModifiedSince(false);
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
      }
    }
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
  }
  
  /**
   * Handler method for the update of user profile properties.
   * Administrators may update the properties of another user given by the query parameter {@code user}.
   */
  private pHTTPMessage_Response handle_user_post(pHTTPMessage_Request p_request) throws Throwable
  {
    pHTTPUserSession i_session = getCurrentUserSession(p_request, null, null);
    
    if (i_session != null)
    {
      pRegisteredUser i_user = i_session.getRegisteredUser();
      
      if (i_user != null)
      {
        String i_name;
        String i_value;
        String i_tuser_name;
        pRegisteredUser i_tuser;
        boolean i_admin = false;
        
        i_tuser_name = p_request.getQueryParameter("user");
        if (i_tuser_name != null) 
        {
          i_tuser = getRegisteredUserManager().getUser(i_tuser_name);
          if (i_tuser == null)
          {
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
          }
          else if (pBooleanUtil.convert(i_user.getValue("role.admin"), false))
          {
            i_user = i_tuser;
            i_admin = true;
          }
          else
          {
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
          }
        }
        
        if (i_admin || !getRegisteredUserManager().userIsDisabled(i_user))
        {
          if (i_admin || !getRegisteredUserManager().userIsLocked(i_user))
          {
            for (int i=0;i<100;i++)
            {
              i_name = p_request.getQueryParameter("propName"+i);
              if (!pString.isValid(i_name)) break;
              if (!i_name.equals("name") && (i_admin || !isAdministrativeProperty(i_name)))
              {
                i_value = p_request.getQueryParameter("propValue"+i);
                i_user.putValue(i_name, i_value);
              }
            }
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_200);
          }
        }
      }
    }
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
  }
  
  private static String localUrl(String p_url)
  {
    if (p_url != null && p_url.startsWith("/") && !p_url.startsWith("//") && !p_url.startsWith("/\\")) return p_url;
    return "/";
  }

  private static String escapeHtml(String p_text)
  {
    if (p_text == null) return null;
    return p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Checks if a user property may only be modified by administrators.
   */
  private static boolean isAdministrativeProperty(String p_name)
  {
    return p_name.startsWith("role.")
        || p_name.equals(USER_PROP_SESSION_MAX_AGE)
        || p_name.equals(USER_PROP_SESSION_MAX_AGE_DEFAULT);
  }
  
  protected String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean i_unauthorised, boolean i_expired)
  {
    return pResourceUtil.readTextResource(pHTTPUserSessionHandler.class, "resources/login.html");
  }
  
  protected pHTTPUserSession createUserSession(pHTTPMessage_Request p_request, String p_username, long p_expiration_date)
  {
    pRegisteredUserManager i_mgr = getRegisteredUserManager();
    pRegisteredUser i_user = i_mgr.getUser(p_username);
    pHTTPUserSession i_session = new pHTTPUserSession(i_user, p_expiration_date);

    int i_len = p_request.getHeaderCount();
    String i_name;
    pBaseStringBuilder i_key = new pBaseStringBuilder();
    
    for (int i=0;i<i_len;i++)
    {
      i_name = p_request.getHeaderName(i);
      i_key.setLength(0);
      i_key.append("request.");
      i_key.appendLowerCase(i_name);
      i_session.putValue(i_key.toString(), p_request.getHeaderValue(i_name));
    }

    Date i_now = new Date();
    i_session.putValue("connection.date", i_now);
    i_session.putValue("connection.date_ms", i_now.getTime());

    if (p_expiration_date > 0)
    {
      i_session.putValue("expiration.date", new Date(p_expiration_date));
      i_session.putValue("expiration.date_ms", p_expiration_date);
    }

    i_session.putValue("address", p_request.getRemoteHost());

    i_session.putValue("has_values_user", new pDefaultHasValues("user", i_session));
    
    return i_session;
  }
  
  protected void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
  {
  }
  
  protected void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
  {
  }

  protected boolean authorize(String p_login, String p_pwd)
  {
    pRegisteredUserManager i_mgr = getRegisteredUserManager();
    pRegisteredUser i_user = i_mgr.getUser(p_login);
    
    if (i_user == null) return false;
    if (i_mgr.userIsDisabled(i_user)) return false;
    if (i_mgr.userIsLocked(i_user)) return false;
    return i_user.passwordMatches(p_pwd);
  }
  
  public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_default)
  {
    Object i_session;
    
    i_session = ((pHasValues)p_request).getValue(m_data_cookie_name);
    if (i_session instanceof pHTTPUserSession)
    {
      return (pHTTPUserSession)i_session;
    }
    
    String i_session_id = p_request.getHeader_Cookie(m_data_cookie_name, null);
    if (pString.isValid(i_session_id) && !i_session_id.equals("none"))
    {
      i_session = getCurrentUserSession(p_request, null, i_session_id);
      if (i_session instanceof pHTTPUserSession)
      {
        ((pHasValues)p_request).putValue(m_data_cookie_name, i_session);
        ((pHasValues)p_request).putValue("session", new pDefaultHasValues("user", i_session));
        ((pHasValues)p_request).putValue("session-user", ((pHTTPUserSession)i_session).getRegisteredUser());
        return (pHTTPUserSession)i_session;
      }
    }
    
    return p_default;
  }
  
  /**
   * Retrieves the user session of the current client. 
   * @param p_request the HTTP request of the current client.
   * @return the user session, or null if the request has no user session.
   */
  public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request)
  {
    return getUserSession(p_request, null);
  }

  @Override
  public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable
  {
  }

  @Override
  protected void applyAnyProperties()
  {
    super.applyAnyProperties();
    setMaxAge(getConfigHandler().getLong(PROP_SESSION_MAX_AGE));

    m_data_url_login = getConfigHandler().getString(PROP_URL_LOGIN);
    m_data_url_login_page = m_data_url_login+"-page";
    m_data_url_logout = getConfigHandler().getString(PROP_URL_LOGOUT);

    m_data_url_user_get = getConfigHandler().getString(PROP_URL_USER_GET);
    m_data_url_user_post = getConfigHandler().getString(PROP_URL_USER_POST);

    m_data_cookie_name = getConfigHandler().getString(PROP_COOKIE_NAME);
    m_data_nocookie_value = m_data_cookie_name+"=; path=\"/\"; expires=Thus, 01 Jan 1970 00:00:00 GMT";
  }

  @Override
  public boolean createManagerView()
  {
    boolean i_result = super.createManagerView();

    if (i_result)
    {
      pDefaultManagerView.addRuntimeList(getManagerView(), m_sessions);
      pDefaultManagerView.addRuntimeList(getManagerView(), getRegisteredUserManager());
    }
    return i_result;
  }

  public void print(String p_tab, boolean p_title)
  {
    if (p_title)
    {
      System.out.print(p_tab);
      System.out.println(toString());
    }
  }
  
}
