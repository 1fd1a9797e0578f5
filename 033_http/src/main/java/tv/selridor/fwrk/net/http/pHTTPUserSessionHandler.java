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
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_SeeOther;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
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
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * The {@link pHTTPUserSessionHandler} manages the user authentication.
 */
public class pHTTPUserSessionHandler extends pFrameworkObject implements pHTTPRequestHandler
{
  // ------------------------------
	// Properties
	// ------------------------------
  
  /** The {@link pConfigProperty} to provide the maximum session age. */
  public static final pConfigLongProperty PROP_SESSION_MAX_AGE = new pConfigLongProperty("handler.(${ID}).sessions.age.max", 0, 0, Long.MAX_VALUE, true, true, true, false);
  /** The {@link pConfigProperty} to provide the path to the login form. */
  public static final pConfigProperty     PROP_URL_LOGIN = new pConfigProperty("handler.(${ID}).sessions.url.login", "/login", true, true, true, false);
  /** The {@link pConfigProperty} to provide the path to the logout URL. */
  public static final pConfigProperty     PROP_URL_LOGOUT = new pConfigProperty("handler.(${ID}).sessions.url.logout", "/logout", true, true, true, false);
  /** The {@link pConfigProperty} to provide the path to the get-user URL. */
  public static final pConfigProperty     PROP_URL_USER_GET = new pConfigProperty("handler.(${ID}).sessions.url.user.get", "/user-get", true, true, true, false);
  /** The {@link pConfigProperty} to provide the path to the post-user URL. */
  public static final pConfigProperty     PROP_URL_USER_POST = new pConfigProperty("handler.(${ID}).sessions.url.user.post", "/user-post", true, true, true, false);
  
  
  /** The user property name to flag the default user session age. */
  public static final String USER_PROP_SESSION_MAX_AGE_DEFAULT = "pHTTPUserSessionHandler.session.age.max.default";

  /** The user property name to provide the user session age. */
  public static final String USER_PROP_SESSION_MAX_AGE = "pHTTPUserSessionHandler.session.age.max";
  
  /** The {@link pConfigProperty} to provide the connection count. */
  public static final pConfigIntegerProperty USER_PROP_CONNECTION_COUNT = new pConfigIntegerProperty("object.(${ID}).value.connection.count", 0, 0, Integer.MAX_VALUE, true, false, true, true);

  /** The {@link pConfigProperty} to provide the connection time. */
  public static final pConfigLongProperty    USER_PROP_CONNECTION_DATETIME = new pConfigLongProperty("object.(${ID}).value.connection.datetime", 0, 0, Long.MAX_VALUE, true, false, true, true);
  
  
  /** The {@link pConfigProperty} to provide the cookie name. */
  public static final pConfigProperty     PROP_COOKIE_NAME = new pConfigProperty("handler.(${ID}).sessions.cookie.name", "SID", true, true, true, false);
  
  
	// ------------------------------
	// Constants
	// ------------------------------
  /** The session list id. */
  public static final String LISTID_SESSIONS = "listid.sessions";

  /** The users list id. */
  public static final String LISTID_USERS = "listid.users";
  
  
	// ------------------------------
	// Fields
	// ------------------------------

  /** The session cache. */
  private pObjectCache m_sessions = new pObjectCache(LISTID_SESSIONS, "User Sessions");

  /** The session lock. */
  private ReentrantReadWriteLock m_lock_sessions = new ReentrantReadWriteLock();

  /** Maps COOKIE_SID to SESSION_ID. */
  private pHashMapUtil.pConcurrentBidiMap<String, String> m_cookies = new pHashMapUtil.pConcurrentBidiMap<String, String>();
  
  /** The user manager. */
  private pRegisteredUserManager m_data_manager;
  
  /** The login page if not authenticated. */
  private String m_data_url_login;

  /** The login page if not authenticated. */
  private String m_data_url_login_page;

  /** The logout page if authenticated. */
  private String m_data_url_logout;

  /** The get-user URL if authenticated. */
  private String m_data_url_user_get;

  /** The post-user URL if authenticated. */
  private String m_data_url_user_post;

  /** The name of the cookie. */
  private String m_data_cookie_name;
  
  /** The value of the no-cookie. */
  private String m_data_nocookie_value;
  
  
  /** The cookie Path parameter. */
  private String m_data_cookie_path = "/";


	// ------------------------------
	// Initializing
	// ------------------------------
  
  public pHTTPUserSessionHandler(String p_id, String p_name)
  {
    super(p_id, p_name);

    // Take into account session ages.
    m_sessions.setRemoveObsoleteObjects(true);
    
    pDefaultManagerView.addRuntimeList(getManagerView(), LISTID_SESSIONS, m_sessions);

    m_sessions.addSimpleListListener(new pSimpleListListener()
    {
      @Override
      public void cleared(pSimpleList p_list)
      {}

      @Override
      public void removed(pSimpleList p_list, Object p_value)
      {
        if (p_value instanceof pHTTPUserSession) 
        {
          m_cookies.removeByValue(((pHTTPUserSession)p_value).getID());
          onDeleteUserSession(null, (pHTTPUserSession)p_value);
        }
        
        // Current request unknown!
      }

      @Override
      public void updated(pSimpleList p_list, Object p_value)
      {}

      @Override
      public void added(pSimpleList p_list, Object p_value)
      { }

      @Override
      public void closed(pSimpleList p_list)
      {}
    });

    
    // Read properties:
    applyAnyProperties();
  }

  
  
  // ------------------------------
	// pHTTPUserSessionHandler specific
	// ------------------------------

  /** The maximum session age in ms. */
  public long getMaxAge()
  {
    return m_sessions.getMaxAge();
  }

  /** The maximum session age in ms. */
  public void setMaxAge(long p_age_ms)
  {
    if (m_sessions != null)
    {
      m_sessions.setMaxAge(p_age_ms);
    } 
  }

  /** The maximum number of concurrent sessions. */
  public int getMaxSize()
  {
    return m_sessions.getMaxSize();
  }

  /** The maximum number of concurrent sessions. */
  public void setMaxSize(int p_set)
  {
    m_sessions.setMaxSize(p_set);
  }

  /** The cookie Path parameter. */
  public String getCookiePath()
  {
    return m_data_cookie_path;
  }
  
  /** The cookie Path parameter. */
  public void setCookiePath(String p_path)
  {
    m_data_cookie_path = pString.isValid(p_path) ? p_path : "/";
  }
  
  
  /** The user manager. */
  public pRegisteredUserManager getRegisteredUserManager()
  {
    if (m_data_manager == null)
    {
      m_data_manager = new pRegisteredUserManager(LISTID_USERS, "User Manager");
      m_data_manager.setComponentProperties(this.getComponentProperties());
      m_data_manager.setUserProperties(this.getUserProperties());
      
      pDefaultManagerView.addRuntimeList(getManagerView(), m_data_manager);
    }
    
    return m_data_manager;
  }
  

  /** Returns the user sessions list. */
  public pSimpleList getSessions()
  {
    return m_sessions.getCacheValues();
  }

  /** Returns a list of user sessions with the given name. */
  public List<pHTTPUserSession> getSessionsByName(String p_login)
  {
    ArrayList<pHTTPUserSession> i_result = new ArrayList<pHTTPUserSession>();

    for (Object i_object : m_sessions.getCacheValues().getObjectList())
    {
      if ((i_object instanceof pHTTPUserSession) && (pString.equals(p_login, ((pHTTPUserSession)i_object).getUsername())))
      {
        i_result.add((pHTTPUserSession)i_object);
      }
    }
    return i_result;
  }

  /** Updates all session ages with the session name. */
  public void setSessionMaxAgeByName(String p_login, long p_age_ms)
  {
    pRegisteredUser i_user = this.getRegisteredUserManager().getUser(p_login);
    if (i_user != null)
    {
      // Store the information for the user:
      i_user.putValue(USER_PROP_SESSION_MAX_AGE, pString.toString(p_age_ms));
      
      // Update all other registered usersessions with the new age:
      for (Object i_object : m_sessions.getCacheValues().getObjectList())
      {
        if (i_object instanceof pHTTPUserSession)
        {
          pHTTPUserSession i_session = (pHTTPUserSession)i_object;
          if (pString.equals(p_login, i_session.getUsername()))
          {
            m_sessions.setObjectMaxAge(i_session.getID(), p_age_ms);

            // Update the expiration date:
            long i_connecton_date = pLongUtil.convert(i_session.getValue("connection.date_ms"));
            long i_expiration_date = 0;

            if (p_age_ms < 0 ) 
            {
              i_expiration_date = 0;
            }
            else if (p_age_ms > 0 )
            {
              i_expiration_date = i_connecton_date + p_age_ms;
            }
            else if (m_sessions.getMaxAge() > 0)
            {
              i_expiration_date = i_connecton_date + m_sessions.getMaxAge();
            }
            
            if (i_expiration_date > 0)
            {
              i_session.putValue("expiration.date",    new Date(i_expiration_date));
              i_session.putValue("expiration.date_ms", i_expiration_date);
            }
          }
        }
      }
    }
  }
  
  /** Deletes a session with the provided id. */
  public void deleteSessionByID(pHTTPMessage_Request p_request, String p_id)
  {
    if (pString.isValid(p_id) && (!p_id.equals("none")))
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

  
  
  // ------------------------------
  // Object cache synchronisation part. 
  // ------------------------------

  /** Thread local to store the obsolete value of an object. */
  private static final ThreadLocal<Object[]> m_data_obsolete_session = new ThreadLocal<Object[]>()
  {
    @Override protected Object[] initialValue()
    {
      return new Object[1];
    };
  }; 


	// ------------------------------
	// Overridables to adapt
  // - A handler may process this request, return null to continue by others.
	// ------------------------------
 
  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_path = p_request.getPath(); 

    if ((i_path.equals(m_data_url_login)) || (i_path.equals(m_data_url_login_page)))
    {
      if (p_request.getMethod().equals("POST"))
      {
        return handle_login(p_request);
      }
      
      return handle_relogin(p_request, null, false, false, false);
    }  

    if (i_path.equals(m_data_url_logout))
    {
      return handle_logout(p_request);
    }

    if ((pString.isValid(m_data_url_user_get)) && (i_path.equals(m_data_url_user_get)))
    {
      return handle_user_get(p_request);
    }
    if ((pString.isValid(m_data_url_user_post)) && (i_path.equals(m_data_url_user_post)))
    {
      return handle_user_post(p_request);
    }

    String i_url = p_request.getURI();
    if ((i_path.equals(m_data_url_login)) || (i_path.equals(m_data_url_login_page)))
    {
      i_url = p_request.getQueryParameter("url");
    }


    String i_redirect = null;

    // [TODO] Use header only?
    String i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null); // Must be exist
    if ((pString.isValid(i_cookie_id)) && (!i_cookie_id.equals("none")))
    {
      // Obsolete is only set, and not returned:
      Object[] i_obsolete = m_data_obsolete_session.get();
      i_obsolete[0] = null;
      
      pHTTPUserSession i_session = this.getCurrentUserSession(p_request, i_obsolete, i_cookie_id);

      if (i_session != null)
      {
        // Session account was already created:
        return null;
      }    

      pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
      i_redirect_url.param("url", i_url);
      
      i_redirect_url.param("expired", i_obsolete[0] != null);
      i_redirect = i_redirect_url.toString();
    }
    else
    {
      if ((getRegisteredUserManager().getRegisteredObjects().size() <= 2) && (i_path.equals("/server")) && (p_request.queryParameterEquals("action", null, "create-user")))
      {
        // Skip for creating users on the server page:
        return null;
      }

      pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
      i_redirect_url.param("url", i_url);
      
      i_redirect = i_redirect_url.toString();
    }


      String i_x_content_type = p_request.getQueryParameter("x-content-type");
      
      
      // Redirection inside the webapp
      if (pString.equals(i_x_content_type, "application/json"))
      {
        pHTTPMessage_Response i_response = new pHTTPMessage_JSONResponse(pStringUtil.concat("{ \"requires_login\": true, \"redirect\": \"", i_redirect, "\"}"));
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), m_data_nocookie_value);
        i_response.setHeaderValue("x-requires-login", "true");
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
      } 
        
      
      pHTTPRequestHandler_TemporaryRedirect i_handler = new pHTTPRequestHandler_TemporaryRedirect(i_redirect);
      i_handler.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), m_data_nocookie_value);
      i_handler.setHeaderValue("x-requires-login", "true");
      
      return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }

  
  /**
   * Stores the user session in the session cache.
   */
  protected void storeSession(pHTTPUserSession i_session)
  {
    m_sessions.put(i_session.getID(), i_session);
  }


  /**
   * Returns the given URL if it is a path on this server, "/" otherwise.
   */
  private static String localURL(String p_url)
  {
    if ((p_url != null) && p_url.startsWith("/") && !p_url.startsWith("//") && !p_url.startsWith("/\\"))
    {
      return p_url;
    }
    return "/";
  }

  /**
   * POST  : Login action.
   */
  private pHTTPMessage_Response handle_login(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_sid = p_request.getBody_QueryParameter("sid");
    String i_url = pStringUtil.trim(p_request.getQueryParameter("url", "/"));

    pHTTPUserSession i_session = this.getCurrentUserSession(p_request, null, pString.isValid(i_sid) ? i_sid : null); 

    if (i_session != null)
    {
      // Session account was already created, redirect to correct URL.
      // Reuse it if provided through the sessionid. If not valid, create a new one. 
      // This allows refresh:       
      
      if ((pString.isValid(i_sid)) && (pStaticTraceImpl.isInfoEnabled()))
      {
        pStaticTraceImpl.info("Object", "Reusing session: ", i_sid, "...");
      }

      // Special check to redirect to main path. Allows handling of refresh.
      if (i_url.startsWith(m_data_url_login))
      {
        pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_url);
        if (i_uri.getPath().equals(m_data_url_login))
        {
          i_url = i_uri.getQueryParameter("url", "/"); 
        }
      }
      
      pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(localURL(i_url));
      return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
    }


    // Perform password testing:
    String i_login = pStringUtil.trim(p_request.getBody_QueryParameter("login"));
    String i_pwd = pStringUtil.trim(p_request.getBody_QueryParameter("pwd"));
    
    if (pString.isValid(i_login))
    {
      pRegisteredUser i_user = this.authorize(i_login, i_pwd);

      if (i_user != null)
      {
        String i_cookie_id = null;

        long i_expiration_date = 0; 
        if (m_sessions.getMaxAge() > 0)
        {
          i_expiration_date = System.currentTimeMillis() + m_sessions.getMaxAge();
        }

        long    i_age_ms         = pLongUtil.convert(    i_user.getValue(USER_PROP_SESSION_MAX_AGE)        , 0);
        boolean i_age_ms_default = pBooleanUtil.convert( i_user.getValue(USER_PROP_SESSION_MAX_AGE_DEFAULT), true);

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
            // Create a user session and cookie:
            i_session = createUserSession(p_request, i_login, i_expiration_date);  

            String i_key = i_session.getID();
            m_sessions.put(i_key, i_session);
            m_sessions.setObjectMaxAge(i_key, i_age_ms);
            
            // Create a unique sessionid:
            i_cookie_id = pUUIDUtil.toString(UUID.randomUUID());

            m_cookies.put(i_cookie_id, i_key);

            // Also register the device type should it exist:
            i_session.putValue("devicetype", p_request.getBody_QueryParameter("devicetype"));
          }
        }
        finally
        {
          m_lock_sessions.writeLock().unlock();
        }

        if (i_session != null)
        {
          // Session was created:
          // Forward to the requested URL (to prevent duplication of posts):
          // Special check for /login
          if (i_url.startsWith(m_data_url_login))
          {
            pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_url);
            if (i_uri.getPath().equals(m_data_url_login))
            {
              i_url = i_uri.getQueryParameter("url", "/"); 
            }
          }
          
          String i_trace_prefix = pStringUtil.concat(": User ", i_user.getFullName(), " (", i_user.getName(), ") ");
          // Update connection count:
          i_user.putValue(USER_PROP_CONNECTION_COUNT, i_user.getValue(USER_PROP_CONNECTION_COUNT) + 1, i_trace_prefix);
          i_user.putValue(USER_PROP_CONNECTION_DATETIME, System.currentTimeMillis(), i_trace_prefix);

          onCreateUserSession(p_request, i_session);

          pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(localURL(i_url));

          pBaseStringBuilder i_cookie_value = pBaseStringBuilder.getThreadLocal();
          i_cookie_value.append(m_data_cookie_name);
          i_cookie_value.append('=');
          i_cookie_value.append(i_cookie_id);
          i_cookie_value.append("; path=");
          i_cookie_value.append(this.getCookiePath());
          i_cookie_value.append("; SameSite=Strict");
          // [TODO] Optional Secure.

          long i_max_age = m_sessions.getMaxAge();
          if (i_max_age > 0)
          {
            i_cookie_value.append("; expires=");
            i_cookie_value.append(p_request.getHTTPServerConnection().formatDate(System.currentTimeMillis() + i_max_age));
          }

          // Store the sessionid in a cookie as well:
          i_handler.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), i_cookie_value.toString());

          // Store the generated id as well:
          i_session.putValue("COOKIE_ID", i_cookie_id);
          
          return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
        }
      }    
    }

    
    // Redirect GET+url for logging in.
    if (pStaticTraceImpl.isErrorEnabled())
    {
      if (pString.isValid(i_sid))
      {
        pStaticTraceImpl.error("Object", "User session is not valid anymore: ", i_sid, "...");
      }
      else 
      {
        pStaticTraceImpl.error("Object", "User ", i_login, " failed to authenticate...");
      }
    }
    
    pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
    i_redirect_url.param("url", i_url);
    
    if (pString.isValid(i_sid))
    {
      i_redirect_url.param("expired", true);
    }
    else
    {
      i_redirect_url.param("auth", true);
    }
    
    pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_redirect_url.toString());
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }

  /**
   * Logout.
   */
  private pHTTPMessage_Response handle_logout(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_url = p_request.getQueryParameter("url", "/");

    String i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null); // Must exist
    String i_session_id = m_cookies.get(i_cookie_id);

    deleteSessionByID(p_request, i_session_id);

    pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(localURL(i_url));

    i_handler.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE.toString(), m_data_nocookie_value);
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }

  /**
   * Handle the login page.
   */
  private pHTTPMessage_Response handle_relogin(pHTTPMessage_Request p_request, String p_url, boolean p_unauthorised, boolean p_expired, boolean p_locked) throws Throwable
  {
    String i_url = p_request.getQueryParameter("url", pString.isValid(p_url) ? p_url : "/");

    // Get some of the flags:
    boolean i_unauthorised = pBooleanUtil.convert(p_request.getQueryParameter("auth"   , Boolean.toString(p_unauthorised))); 
    boolean i_expired      = pBooleanUtil.convert(p_request.getQueryParameter("expired", Boolean.toString(p_expired)     )); 

    String i_login_html = getLoginPage(p_request, i_url, i_unauthorised, i_expired, p_locked);
    Object i_login = pStringResolver.expand(i_login_html, new String[] {
        "path"           , i_url,
        "path-urlencoded", pURLEncoder.encode(i_url, pUseEncoding.CHARSET_UTF_8)
    });

    pHTTPMessage_Response i_response = new pHTTPMessage_Response(i_login.toString());
    i_response.setHeaderValue("Content-Type", "text/html; charset=\"UTF-8\""); 
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
  }

  /**
   * The session may be obsolete, but the reason may be interesting to know.
   */
  private pHTTPUserSession getCurrentUserSession(pHTTPMessage_Request p_request, Object[] p_obsolete, String i_cookie_id)
  {
    if (i_cookie_id == null)
    {
      i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null); // Must be exist
    }

    if ((pString.isValid(i_cookie_id)) && (!i_cookie_id.equals("none")) )
    {
      m_lock_sessions.readLock().lock();

      try
      {
        String i_session_id = (String)m_cookies.get(i_cookie_id);
        if (i_session_id != null)
        {
          Object i_session = m_sessions.get(i_session_id, p_obsolete);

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

    // Try path as session id:
    Object i_obj = m_sessions.get(pStringTrimTokenizer.firstToken(p_request.getPath(), '/'), p_obsolete);
    if (i_obj instanceof pHTTPUserSession)
    {
      return (pHTTPUserSession)i_obj;
    }
    return null;
  }

  
 
  // ------------------------------
  // GET/POST body properties
  // ------------------------------
  
  private static final String[] PROP_NAMES = new String[100];
  private static final String[] PROP_VALUES = new String[100];
  
  static
  {
    pBaseStringBuilder i_sb = new pBaseStringBuilder();
    for (int i=0; i<PROP_NAMES.length; i++)
    {
      PROP_NAMES[i]  = pBaseStringBuilder.append(i_sb, "propName" , i);
      PROP_VALUES[i] = pBaseStringBuilder.append(i_sb, "propValue", i);
    }
  }
  
  // ------------------------------
  // User related handlers.
  // ------------------------------
  
  /**
   * GET : Request user properties.
   */
  private pHTTPMessage_Response handle_user_get(pHTTPMessage_Request p_request) throws Throwable
  {
    pHTTPUserSession i_session = this.getCurrentUserSession(p_request, null, null);

    if (i_session != null)
    {
      pRegisteredUser i_user = i_session.getRegisteredUser();

      if (i_user != null)
      {
        StringBuilder i_result = new StringBuilder();
        i_result.append('{');
        
        for (int i = 0; i<PROP_NAMES.length; i++)
        {
          String i_name = p_request.getQueryParameter(PROP_NAMES[i]);
          if (!pString.isValid(i_name))
          {
            break;
          }
          
          String i_value = Objects.toString(i_user.getValue(i_name), null);

          if (i > 0)
          {
            i_result.append(',');
          }
          
          // Name: (Replace) dot by underscore. 
          i_result.append('"');
          pJSON.appendJSON(i_result, i_name.replace('.', '_'));
          i_result.append('"');
          
          if (i_value == null)
          {
            i_result.append(":null");
          }
          else
          {
            i_result.append(":\"");
            pJSON.appendJSON(i_result, i_value);
            i_result.append('"');
          }
        }

        i_result.append('}');
        
        pHTTPMessage_Response i_response = new pHTTPMessage_JSONResponse(i_result.toString());
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
      }
    }
    
    // Not allowed, or error:
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
  }

  /**
   * POST: Update user properties.
   */
  private pHTTPMessage_Response handle_user_post(pHTTPMessage_Request p_request) throws Throwable
  {
    pHTTPUserSession i_session = this.getCurrentUserSession(p_request, null, null);

    if (i_session != null)
    {
      pRegisteredUser i_user = i_session.getRegisteredUser();

      if (i_user != null)
      {
        boolean i_admin = false;
        
        // Admins are able to change properties of other users:
        String i_tuser_name = p_request.getQueryParameter("user");
        if (i_tuser_name != null)
        {
          pRegisteredUser i_tuser = this.getRegisteredUserManager().getUser(i_tuser_name);
          
          if (i_tuser == null) 
          {
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
          }
          
          if (!pBooleanUtil.convert(i_user.getValue("role.admin"), false))
          {
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
          }

          i_user = i_tuser;
          i_admin = true;
        }


        if (i_admin || (!this.getRegisteredUserManager().userIsDisabled(i_user))) 
        {
          if (i_admin || (!this.getRegisteredUserManager().userIsLocked(i_user))) 
          {
            for (int i = 0; i<PROP_NAMES.length; i++)
            {
              String i_name = p_request.getQueryParameter(PROP_NAMES[i]);
              if (!pString.isValid(i_name))
              {
                break;
              }

              if (i_name.equals("name")) continue; // Not allowed
              
              // Role property:
              if ((!i_admin) && (i_name.startsWith("role."))) continue; // Not allowed
              
              // Get value:
              String i_value = p_request.getQueryParameter(PROP_VALUES[i]);
  
              i_user.putValue(i_name, i_value);
            }
            
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_200);
          }
        } 
      }
    }
    
    // Error:
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
  }
  
  
  // ------------------------------
  // Internal
  // ------------------------------

  /**
   * Override to enhance login page.
   */
  protected String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean p_unauthorised, boolean p_expired, boolean p_locked)
  {
    return pResourceUtil.readTextResource(pHTTPUserSessionHandler.class, "resources/login.html");
  }
  
  /**
   * Override i.f. account specific session information is required.
   */
  protected pHTTPUserSession createUserSession(pHTTPMessage_Request p_request, String p_username, long p_expiration_date)
  {
    pRegisteredUserManager i_mgr = this.getRegisteredUserManager();
    pRegisteredUser i_user = i_mgr.getUser(p_username);
    
    pHTTPUserSession i_session = new pHTTPUserSession(i_user, p_expiration_date);

    int i_len = p_request.getHeaderCount();
    if (i_len > 0)
    {
      pBaseStringBuilder i_key = pBaseStringBuilder.getThreadLocal();
      
      for (int i = 0; i < i_len; i++)
      {
        String i_name = p_request.getHeaderName(i);
        i_key.setLength(0);
        i_key.append("request.");
        i_key.appendLowerCase(i_name);
        i_session.putValue(i_key.toString(), p_request.getHeaderValue(i_name));
      }
    }

    Date i_now = new Date();
    i_session.putValue("connection.date", i_now);
    i_session.putValue("connection.date_ms", i_now.getTime());

    
    if (p_expiration_date > 0 )
    {
      i_session.putValue("expiration.date",    new Date(p_expiration_date));
      i_session.putValue("expiration.date_ms", p_expiration_date);
    }
    
    i_session.putValue("address", p_request.getRemoteHost());
    
    // Make the user available:
    i_session.putValue("has_values_user", new pDefaultHasValues("user", i_session));
    
    return i_session;
  }
  
  /**
   * Override i.f. account specific session information is required.
   */
  protected void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
  {
  }

  /**
   * Override i.f. account specific session deletion process is required.
   */
  protected void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
  {
  }

  /**
   * Override i.f. different authorisation or password verficiation is required (hashing, ...).
   */
  protected pRegisteredUser authorize(String p_login, String p_pwd)
  {
    pRegisteredUserManager i_mgr = this.getRegisteredUserManager();
    pRegisteredUser i_user = i_mgr.getUser(p_login);

    if (i_user == null)
    {
      return null;
    }

    if (this.userIsLocked(i_mgr, i_user))
    {
      return null;
    }

    if (i_user.passwordMatches(p_pwd, false))
    {
      return i_user;
    }

    return null;
  }

  /**
   * Is the user locked or not?
   */
  protected boolean userIsLocked(pRegisteredUserManager p_mgr, pRegisteredUser p_user)
  {
    if (p_mgr.userIsDisabled(p_user)) return true;
    if (p_mgr.userIsLocked(p_user))   return true;
    
    return false; 
  }
  
  
  // ------------------------------
  // pHTTPRequestHandlerFilter specific methods
  // ------------------------------

  /**
   * Dis/Enable user sessions.
   */
  public final void setEnabled(boolean p_set)
  {}

  /**
   * Is the user session management enabled? Always true.
   */
  public final boolean isEnabled()
  {
    return true;
  }  

  /**
   * Filter method. 
   * - Returns null or p_default in case of no user.
   */
  public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_default)
  {
    // Try to avoid multiple times defining the current session, and determining the cookie.
    // The name is defined by the handler, but not the path of the cookie.
    
    // Is set in request field
    Object i_session = ((pHasValues)p_request).getValue(m_data_cookie_name);
    if (i_session instanceof pHTTPUserSession)
    {
      return (pHTTPUserSession)i_session;
    }
    
    // If not set, resolve the cookie, and set it in the request field:
    String i_session_id = p_request.getHeader_Cookie(m_data_cookie_name, null);
    if (pString.isValid(i_session_id))
    {
      switch (i_session_id)
      {
        case "none":
          return p_default;
      }
      
      i_session = this.getCurrentUserSession(p_request, null, i_session_id);
      if (i_session instanceof pHTTPUserSession)
      {
        ((pHasValues)p_request).putValue(m_data_cookie_name, i_session);
        ((pHasValues)p_request).putValue("session"         , new pDefaultHasValues("user", i_session)); // Redirect to the user;
        ((pHasValues)p_request).putValue("session-user"    , ((pHTTPUserSession)i_session).getRegisteredUser());
        return (pHTTPUserSession)i_session;
      }
      
      // Either expired or incorrect.
    }
    
    return p_default;
  }

  /**
   * Filter method. 
   * - Returns null in case of no user.
   */
  public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request)
  {
    return getUserSession(p_request, null);
  }

  @Override
  public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable
  {}  
  
  // ------------------------------
	// Overridables to adapt
  // - applyAnyProperties():
  // - getConfigHandler().getString(PROP_...);
	// ------------------------------
 
  @Override
  protected void applyAnyProperties()
  {
    super.applyAnyProperties();
    
    this.setMaxAge(getConfigHandler().getLong(PROP_SESSION_MAX_AGE));
    
    m_data_url_login         =                   getConfigHandler().getString(PROP_URL_LOGIN);
    m_data_url_login_page    = m_data_url_login + "-page";
    
    m_data_url_logout        =                   getConfigHandler().getString(PROP_URL_LOGOUT);
    m_data_url_user_get      =                   getConfigHandler().getString(PROP_URL_USER_GET);
    m_data_url_user_post     =                   getConfigHandler().getString(PROP_URL_USER_POST);
    
    m_data_cookie_name       =                   getConfigHandler().getString(PROP_COOKIE_NAME);
    m_data_nocookie_value    = m_data_cookie_name + "=; path=\"/\"; expires=Thus, 01 Jan 1970 00:00:00 GMT"; 
  }

  @Override
  public boolean createManagerView()
  {
    boolean i_result = super.createManagerView();
    
    if (i_result)
    {
      // Add objects:
      pDefaultManagerView.addRuntimeList(getManagerView(),  m_sessions);
      pDefaultManagerView.addRuntimeList(getManagerView(),  getRegisteredUserManager());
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
