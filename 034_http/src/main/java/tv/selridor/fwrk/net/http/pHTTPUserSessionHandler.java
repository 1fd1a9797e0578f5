/*
 * Authenticates HTTP requests with a login form and a session cookie, then lets requests that
 * carry a valid session continue past this handler. Sessions live in an expiring object cache
 * keyed by session id. A concurrent two-way map links each browser cookie id to its session id.
 * When persistence is on, cookie and user id pairs are also written to configuration, so a cookie
 * missing from the in-memory map can still open a new session for its user. The handler also
 * serves small endpoints that read and write properties of the logged-in user. Changes to the
 * cache, the cookie map and the persisted list are made together under one write lock.
 */
package tv.selridor.fwrk.net.http;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredObject;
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
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_SeeOther;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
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
 * handle is the single entry point; every other request path in this class starts from it or from
 * getUserSession, which other code calls to find the session of a request.
 */
public class pHTTPUserSessionHandler extends pFrameworkObject implements pHTTPRequestHandler {
  // SPECIALIZATION: Config.
  public static final pConfigLongProperty PROP_SESSION_MAX_AGE = new pConfigLongProperty("handler.(${ID}).sessions.age.max", 0, 0, Long.MAX_VALUE, true, true, true, false);
  /**
   * Path of the resource that will accept login requests.
   */
  public static final pConfigProperty PROP_URL_LOGIN = new pConfigProperty("handler.(${ID}).sessions.url.login", "/login", true, true, true, false);
  /**
   * Path of the resource that will accept logout requests.
   */
  public static final pConfigProperty PROP_URL_LOGOUT = new pConfigProperty("handler.(${ID}).sessions.url.logout", "/logout", true, true, true, false);
  /**
   * Path of the resource that will accept user info GET requests.
   */
  public static final pConfigProperty PROP_URL_USER_GET = new pConfigProperty("handler.(${ID}).sessions.url.user.get", "/user-get", true, true, true, false);
  /**
   * Path of the resource that will accept user info POST requests.
   */
  public static final pConfigProperty PROP_URL_USER_POST = new pConfigProperty("handler.(${ID}).sessions.url.user.post", "/user-post", true, true, true, false);

  /**
   * User value key; when the user's value here converts to false, createSessionByUser uses the
   * user's own age from USER_PROP_SESSION_MAX_AGE instead of the cache max age. A missing value
   * counts as true.
   */
  public static final String USER_PROP_SESSION_MAX_AGE_DEFAULT = "pHTTPUserSessionHandler.session.age.max.default";
  /**
   * User value key for a per-user session age in ms, written by setSessionMaxAgeByName and read by
   * createSessionByUser with a default of 0.
   */
  public static final String USER_PROP_SESSION_MAX_AGE = "pHTTPUserSessionHandler.session.age.max";

  /**
   * Per-user counter raised by one each time createSessionByUser opens a session for that user.
   */
  public static final pConfigIntegerProperty USER_PROP_CONNECTION_COUNT = new pConfigIntegerProperty("object.(${ID}).value.connection.count", 0, 0, Integer.MAX_VALUE, true, false, true, true);
  /**
   * Per-user time in ms of the most recent session creation.
   */
  public static final pConfigLongProperty USER_PROP_CONNECTION_DATETIME = new pConfigLongProperty("object.(${ID}).value.connection.datetime", 0, 0, Long.MAX_VALUE, true, false, true, true);

  /**
   * Name of the cookie that will store information about the user session.
   */
  public static final pConfigProperty PROP_COOKIE_NAME = new pConfigProperty("handler.(${ID}).sessions.cookie.name", "SID", true, true, true, false);

  /**
   * When true, applyAnyProperties loads stored cookie pairs and pPersistedSessions.add records new
   * ones. When false, no pair is recorded and the session cookie is cleared on login redirects.
   */
  public static final pConfigBooleanProperty PROP_PERSIST_SESSIONS = new pConfigBooleanProperty("handler.(${ID}).persist.sessions", false, true, true, true, false);

  /**
   * One string of alternating cookie ids and user ids joined with '|', newest pair first, e.g.
   * "c2|u2|c1|u1".
   */
  public static final pConfigProperty PROP_SESSIONS_PERSISTED = new pConfigProperty("handler.(${ID}).sessions.persisted", "", true, true, true, false);

  /**
   * Ids of the runtime lists for sessions and users shown in the manager view.
   */
  public static final String LISTID_SESSIONS = "listid.sessions";
  public static final String LISTID_USERS = "listid.users";

  /**
   * Flat list of pairs: every even index holds a cookie id and the next odd index holds the user
   * id it belongs to. Each change is written back to PROP_SESSIONS_PERSISTED straight away.
   */
  private class pPersistedSessions {
    public static final int MAX_PERSISTED_SESSIONS = 100;

    private List<String> m_sessions_persisted;

    /**
     * With p_load the stored string is split on '|' with a limit of twice MAX_PERSISTED_SESSIONS;
     * without it the list starts empty, so getUserID finds nothing.
     */
    public pPersistedSessions(boolean p_load) {
      if (p_load) {
        // Read the persisted cookies...
        m_sessions_persisted = pStringList.split(
            getConfigHandler().getString(PROP_SESSIONS_PERSISTED),
            '|', MAX_PERSISTED_SESSIONS * 2);
      } else {
        m_sessions_persisted = new ArrayList<>(1);
      }
    }

    private void add(pRegisteredUser p_user, String p_cookie_id) {
      if (m_flag_persist_sessions) {
        // Check if cached sessions are exceeded...
        if ((m_sessions_persisted.size() + 2) >= MAX_PERSISTED_SESSIONS) {
          m_sessions_persisted.remove(m_sessions_persisted.size() - 1);
          m_sessions_persisted.remove(m_sessions_persisted.size() - 1);
        }
        // Inserting the user id at index 0 and then the cookie id at index 0 leaves the cookie id
        // first, keeping cookie ids at even indexes.
        m_sessions_persisted.add(0, p_user.getID());
        m_sessions_persisted.add(0, p_cookie_id);
        // Persis memorised sessions...
        getConfigHandler().setString(PROP_SESSIONS_PERSISTED,
            pStringList.toString(m_sessions_persisted, "|", false));
      }
    }

    /**
     * Runs whatever the persistence flag is; an unknown or null cookie gives index -1 and leaves
     * the list unchanged.
     */
    public void remove(String p_cookie_id) {
      int i_pos = m_sessions_persisted.indexOf(p_cookie_id);
      if (checkCookieIndex(i_pos)) {
        // Removing twice at the same index works because after the first removal the paired user
        // id shifts into i_pos.
        m_sessions_persisted.remove(i_pos);
        m_sessions_persisted.remove(i_pos);
        // Persis memorised sessions...
        getConfigHandler().setString(PROP_SESSIONS_PERSISTED,
            pStringList.toString(m_sessions_persisted, "|", false));
      }
    }

    /**
     * Accepts only an even index that has a following element, so a match found at an odd index (a
     * user id equal to the searched text) is rejected.
     */
    private boolean checkCookieIndex(int i_pos) {
      if (i_pos >= 0 && ((i_pos % 2) == 0) && (i_pos + 1) < m_sessions_persisted.size()) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Example: list ["c2","u2","c1","u1"] and "c1" give index 2, which is even with 3 < 4, so "u1"
     * is returned; an absent cookie gives null.
     */
    public String getUserID(String p_cookie_id) {
      int i_pos = m_sessions_persisted.indexOf(p_cookie_id);
      if (checkCookieIndex(i_pos)) {
        return m_sessions_persisted.get(i_pos + 1);
      }
      return null;
    }
  };

  // OPTIMISATION: Use a cached map of user sessions.
  private final pObjectCache m_sessions = new pObjectCache(LISTID_SESSIONS, "User Sessions");

  /**
   * Replaced by a new instance on each applyAnyProperties call, which the constructor runs, so it
   * is set before any request is handled.
   */
  private pPersistedSessions m_sessions_persisted;
  /**
   * OPTIMISATION.
   */
  private boolean m_flag_persist_sessions = false;

  /**
   * The write lock guards changes to m_sessions, m_cookies and m_sessions_persisted;
   * getCurrentUserSession takes the read lock. The write lock is reentrant, so handle can hold it
   * while calling createSessionByUser, which locks it again.
   */
  private final ReentrantReadWriteLock m_lock_sessions = new ReentrantReadWriteLock();

  /**
   * Key is the cookie id sent to the browser, value is the session id; lookups run both ways so
   * deletion by session id can find its cookie.
   */
  private final pHashMapUtil.pConcurrentBidiMap<String, String> m_cookies = new pHashMapUtil.pConcurrentBidiMap<>();

  private pRegisteredUserManager m_data_manager;
  private String m_data_url_login;
  /**
   * Second login path, derived in applyAnyProperties by adding "-page" to the login path, e.g.
   * "/login" gives "/login-page".
   */
  private String m_data_url_login_page;
  private String m_data_url_logout;
  private String m_data_url_user_get;
  private String m_data_url_user_post;
  private String m_data_cookie_name;
  /**
   * Query parameter read when the cookie header is missing, e.g. "cookie-SID" for the default
   * cookie name.
   */
  private String m_data_cookie_param;
  /**
   * Set-Cookie value that empties the session cookie with an expiry date in the past.
   */
  private String m_data_nocookie_value;
  private String m_data_cookie_path = "/";
  /**
   * Random per handler instance and mixed into every login token, so a token issued by another
   * instance fails acceptLoginRequest.
   */
  private final String m_ltk = pUUIDUtil.toStringNoSpace(UUID.randomUUID());

  /**
   * Wires the session cache into the manager view and attaches a listener before reading
   * configuration.
   */
  public pHTTPUserSessionHandler(String p_id, String p_name) {
    super(p_id, p_name);
    // Should the handler auto-destroy the user sessions?
    m_sessions.setRemoveObsoleteObjects(true);
    pDefaultManagerView.addRuntimeList(getManagerView(), LISTID_SESSIONS, m_sessions);
    m_sessions.addSimpleListListener(new pSimpleListListener() {
      @Override
      public void added(pSimpleList p_list, Object p_value) {
      }

      @Override
      public void removed(pSimpleList p_list, Object p_value) {
        // Whenever the cache reports a removed session, its cookie mapping goes too and
        // onDeleteUserSession is called with a null request, since no request is involved.
        if (p_value instanceof pHTTPUserSession) {
          m_cookies.removeByValue(((pHTTPUserSession) p_value).getID());
          pHTTPUserSessionHandler.this.onDeleteUserSession(null, (pHTTPUserSession) p_value);
        }
      }

      @Override
      public void cleared(pSimpleList p_list) {
      }

      @Override
      public void updated(pSimpleList p_list, Object p_value) {
      }

      @Override
      public void closed(pSimpleList p_list) {
      }
    });
    // Must come after the field setup above because it calls setMaxAge on m_sessions and fills
    // every m_data_ field used by handle.
    applyAnyProperties();
  }

  public long getMaxAge() {
    return m_sessions.getMaxAge();
  }

  /**
   * Setting the maximum age of sessions.
   *
   * @param p_age_ms Maximum age of each session in MS.
   */
  public void setMaxAge(long p_age_ms) {
    if (m_sessions != null) {
      m_sessions.setMaxAge(p_age_ms);
    }
  }

  public int getMaxSize() {
    return m_sessions.getMaxSize();
  }

  /**
   * Setting the maximum number of sessions.
   *
   * @param p_set Maximum number of concurrent sessions.
   */
  public void setMaxSize(int p_set) {
    m_sessions.setMaxSize(p_set);
  }

  /**
   * Returns the path for the site cookies.
   *
   * @return Path for the site cookies.
   */
  public String getCookiePath() {
    return m_data_cookie_path;
  }

  /**
   * Setting the path for the site cookies
   *
   * @param p_path Path for the site cookies.
   */
  public void setCookiePath(String p_path) {
    // Null or invalid paths fall back to "/".
    m_data_cookie_path = pString.isValid(p_path) ? p_path : "/";
  }

  public pRegisteredUserManager getRegisteredUserManager() {
    // Created on first use; that first call also registers the manager as a config child and as a
    // runtime list.
    if (m_data_manager == null) {
      m_data_manager = new pRegisteredUserManager(LISTID_USERS, "User Manager") {
        @Override
        protected pRegisteredObject createRegisteredObject(String p_id) {
          pRegisteredUser i_user = new pRegisteredUser(this, p_id);
          // Every user object the manager creates passes through onCreateUser before it is
          // returned.
          pHTTPUserSessionHandler.this.onCreateUser(i_user);
          return i_user;
        }
      };
      addConfigChild(m_data_manager);
      pDefaultManagerView.addRuntimeList(getManagerView(), m_data_manager);
    }
    return m_data_manager;
  }

  /**
   * Hook that does nothing by default; subclasses can prepare each newly created user here.
   */
  public void onCreateUser(pRegisteredUser p_user) {
  }

  public pSimpleList getSessions() {
    return m_sessions.getCacheValues();
  }

  /**
   * Linear scan of every cached value; returns an empty list when no session has that username.
   */
  public List<pHTTPUserSession> getSessionsByName(String p_login) {
    ArrayList<pHTTPUserSession> i_result = new ArrayList<>();
    for (Object i_object : m_sessions.getCacheValues().getObjectList()) {
      if (i_object instanceof pHTTPUserSession) {
        // Found a user session.
        if (pString.fastEquals(p_login, ((pHTTPUserSession) i_object).getUsername())) {
          i_result.add((pHTTPUserSession) i_object);
        }
      }
    }
    return i_result;
  }

  /**
   * Sets the max. age for a specific username.
   *
   * @param p_login username.
   * @param p_age_ms New max. age. 0=default max. age, negative=no expiration.
   */
  public void setSessionMaxAgeByName(String p_login, long p_age_ms) {
    // The user value is stored first; an unknown login returns before any session is touched.
    pRegisteredUser i_user = getRegisteredUserManager().getUser(p_login);
    if (i_user != null) {
      i_user.putValue(USER_PROP_SESSION_MAX_AGE, pString.toString(p_age_ms));
    } else {
      return;
    }
    // Update the expiration dates of the user's sessions...
    for (Object i_object : m_sessions.getCacheValues().getObjectList()) {
      if (i_object instanceof pHTTPUserSession) {
        // Found a user session.
        pHTTPUserSession i_session = (pHTTPUserSession) i_object;
        if (pString.fastEquals(p_login, i_session.getUsername())) {
          m_sessions.setObjectMaxAge(i_session.getID(), p_age_ms);
          long i_connecton_date = pLongUtil.convert(i_session.getValue("connection.date_ms"));
          long i_expiration_date = 0;
          if (p_age_ms < 0) {
            i_expiration_date = 0;
          } else if (p_age_ms > 0) {
            i_expiration_date = i_connecton_date + p_age_ms;
          } else {
            // Age 0 means the cache default; if that default is also 0 the expiry stays 0.
            if (m_sessions.getMaxAge() > 0) {
              i_expiration_date = i_connecton_date + m_sessions.getMaxAge();
            }
          }
          // When the computed expiry is 0, the session's existing expiration values are left as
          // they were, not removed.
          if (i_expiration_date > 0) {
            i_session.putValue("expiration.date", new Date(i_expiration_date));
            i_session.putValue("expiration.date_ms", i_expiration_date);
          }
        }
      }
    }
  }

  /**
   * Invalid ids do nothing. The cookie mapping is removed first so its cookie id can be passed to
   * the persisted list; a null cookie id leaves that list unchanged.
   */
  public void deleteSessionByID(pHTTPMessage_Request p_request, String p_session_id) {
    if (pString.isValid(p_session_id)) {
      m_lock_sessions.writeLock().lock();
      try {
        String i_cookie_id = m_cookies.removeByValue(p_session_id);
        m_sessions.remove(p_session_id);
        m_sessions_persisted.remove(i_cookie_id);
      } finally {
        m_lock_sessions.writeLock().unlock();
      }
    }
  }

  /**
   * One slot per thread, handed to cache lookups; handle clears it before each use so a value from
   * an earlier request is not read.
   */
  private final static ThreadLocal<Object[]> THREAD_LOCAL_OBSOLETE_SESSIONS = new ThreadLocal<Object[]>() {
    @Override
    protected Object[] initialValue() {
      return new Object[1];
    }
  };

  /**
   * The pair is passed to pString.replaceChars in opposite orders by encryptLoginToken and
   * acceptLoginRequest.
   */
  private static final String ENCODE_LTK = "\r\n";
  private static final String DECODE_LTK = "_-";

  /**
   * Login, logout and user endpoints are answered here. Any other path returns null when the
   * request has a session or is the bootstrap case, and a login redirect otherwise.
   */
  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
    // STEP Pick up requests to the login and logout resources.
    String i_path = p_request.getPath();
    // POST to either login path attempts a login; any other method gets the login page.
    if (pString.fastEquals(m_data_url_login, i_path) || pString.fastEquals(m_data_url_login_page, i_path)) {
      if (p_request.getMethod().equals("POST")) {
        return handle_login(p_request);
      }
      return handle_relogin(p_request, null, false, false, false);
    } else if (pString.fastEquals(m_data_url_logout, i_path)) {
      return handle_logout(p_request);
    } else if (pString.fastEquals(m_data_url_user_get, i_path)) {
      return handle_user_get(p_request);
    } else if (pString.fastEquals(m_data_url_user_post, i_path)) {
      return handle_user_post(p_request);
    }
    // STEP Pick up access to normal resources.
    // 1. Are we being used?
    String i_url = p_request.getURI();
    if (pString.fastEquals(m_data_url_login, i_path) || pString.fastEquals(m_data_url_login_page, i_path)) {
      i_url = p_request.getQueryParameter("url");
    }
    // Lets the user-creation action on "/server" through without a session while the user manager
    // holds at most two objects.
    if (pString.fastEquals("/server", i_path) && p_request.queryParameterEquals("action", null, "create-user") && getRegisteredUserManager().getRegisteredObjects().size() <= 2) {
      // This is a bootstrap mechanism, where the site does not have any user (yet) and has an empty user database it is using.
      // Only the server page, which creates the user, is reached this way.
      return null;
    }

    String i_redirect = null;
    // The cookie header wins; the query parameter is only read when the header gives no valid
    // value.
    String i_cookie_id = getSessionCookieValue(p_request);
    // A missing cookie or the literal "none" goes straight to the login path, carrying the
    // original URI in "url".
    if (!pString.isValid(i_cookie_id) || pString.fastEquals(i_cookie_id, "none")) {
      // Yes we want to redirect the user to the page login page...
      pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
      i_redirect_url.param("url", i_url);
      i_redirect_url.param("v", UUID.randomUUID().toString());
      i_redirect = i_redirect_url.toString();
    } else {
      // getCurrentUserSession passes this array to the cache, and slot 0 is later read to set the
      // "expired" flag of the redirect.
      Object[] i_obsolete = THREAD_LOCAL_OBSOLETE_SESSIONS.get();
      i_obsolete[0] = null;
      pHTTPUserSession i_session = getCurrentUserSession(p_request, i_obsolete, i_cookie_id);
      if (i_session != null) {
        // The Accept set of the first request seen is stored once per session.
        if (i_session.getValue("accept") == null) {
          i_session.putValue("accept", p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT));
        }
        return null;
      }

      // The cookie matched no live session; with persistence on, a stored cookie and user id pair
      // can open a fresh session and answer with its redirect.
      if (m_flag_persist_sessions) {
        m_lock_sessions.writeLock().lock();
        try {
          String i_user_id = m_sessions_persisted.getUserID(i_cookie_id);
          if (i_user_id != null) {
            pRegisteredUserManager i_mgr = getRegisteredUserManager();
            pRegisteredObject i_user = i_mgr.getRegisteredObjectByID(i_user_id);
            if (i_user instanceof pRegisteredUser) {
              if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("Object", "Reusing persisted session...");
              }
              pHTTPMessage_Response i_response = createSessionByUser(p_request, i_url, ((pRegisteredUser) i_user).getName(), (pRegisteredUser) i_user);
              if (i_response != null) {
                // createSessionByUser has already added the new cookie at the front, so only the
                // old pair is removed here.
                m_sessions_persisted.remove(i_cookie_id);
                return i_response;
              }
            }
          }
        } finally {
          m_lock_sessions.writeLock().unlock();
        }
      }
      pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
      i_redirect_url.param("url", i_url);
      // "expired" is true only when the cache filled slot 0 during the lookup above.
      i_redirect_url.param("expired", i_obsolete[0] != null);
      i_redirect_url.param("v", UUID.randomUUID().toString());
      i_redirect = i_redirect_url.toString();
    }
    // If content type is:
    // 1. "application/json", then render a JSON response object
    // 2. else redirect
    String i_x_content_type = p_request.getQueryParameter("x-content-type");
    if (pString.fastEquals(i_x_content_type, "application/json")) {
      // Return just a simple JSON structure containing the redirect URL.
      pHTTPMessage_Response i_response = new pHTTPMessage_JSONResponse("{ \"requires_login\": true, \"redirect\": \"" + i_redirect + "\"}");
      // The session cookie is only cleared when persistence is off, so a persisted cookie survives
      // for a later reuse attempt.
      if (!m_flag_persist_sessions) {
        i_response.setHeaderValue(pHTTPMessage_Request.LHEADER_NAME_SET_COOKIE, m_data_nocookie_value);
      }
      i_response.setHeaderValue("x-requires-login", "true");
      return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
    } else {
      // Default: This is a default redirect... Most likely the user is just using a browser.
      pHTTPRequestHandler_TemporaryRedirect i_handler = new pHTTPRequestHandler_TemporaryRedirect(i_redirect);
      if (!m_flag_persist_sessions) {
        i_handler.setHeaderValue(pHTTPMessage_Request.LHEADER_NAME_SET_COOKIE, m_data_nocookie_value);
      }
      i_handler.setHeaderValue("x-requires-login", "true");
      return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
    }
  }

  /**
   * Returns null or an invalid value when neither source holds one; callers check with
   * pString.isValid.
   */
  private String getSessionCookieValue(pHTTPMessage_Request p_request) {
    String i_cookie_id = p_request.getHeader_Cookie(m_data_cookie_name, null);
    if (!pString.isValid(i_cookie_id)) {
      i_cookie_id = p_request.getQueryParameter(m_data_cookie_param);
    }
    return i_cookie_id;
  }

  private static String toLocalUrl(String p_url) {
    if (pString.isValid(p_url) && p_url.startsWith("/") && !p_url.startsWith("//") && !p_url.startsWith("/\\")) {
      return p_url;
    }
    return "/";
  }

  /**
   * Stores the session and cookie mapping without taking the session lock and without writing to
   * the persisted list.
   */
  protected void storeSession(pHTTPUserSession i_session, String p_csid) {
    m_sessions.put(i_session.getID(), i_session);
    if (pString.isValid(p_csid)) {
      m_cookies.put(p_csid, i_session.getID());
    }
  }

  /**
   * Needs both the "ltk" body parameter and the "ltk" cookie set by handle_relogin; if either is
   * invalid the login is refused.
   */
  private boolean acceptLoginRequest(pHTTPMessage_Request p_request) {
    String i_ltk = p_request.getBody_QueryParameter("ltk");
    String i_ctk = p_request.getHeader_Cookie("ltk", null);
    if (!pString.isValid(i_ltk) || !pString.isValid(i_ctk)) {
      return false;
    }
    String i_clear = pConfigObfuscatedProperty.deobfuscate(pString.replaceChars(i_ctk, DECODE_LTK, ENCODE_LTK).concat("=="));
    byte[] i_data = i_ltk.concat(m_ltk).getBytes(pUseEncoding.CHARSET_UTF_8);
    // Must build the string exactly as encryptLoginToken does (same concatenation, same 53-byte
    // cap, default-charset decoding), or valid tokens stop matching.
    String i_sdata = new String(i_data, 0, Math.min(i_data.length, 53));
    return i_clear.equals(i_sdata);
  }

  private String encryptLoginToken(String i_ltk) {
    byte[] i_data = i_ltk.concat(m_ltk).getBytes(pUseEncoding.CHARSET_UTF_8);
    String i_sdata = new String(i_data, 0, Math.min(i_data.length, 53));
    i_sdata = pString.replaceChars(pConfigObfuscatedProperty.obfuscateWithRSA(i_sdata), ENCODE_LTK, DECODE_LTK);
    return i_sdata.substring(0, i_sdata.length() - 2);
  }

  /**
   * With a valid token, an existing session gets redirected to the target URL; otherwise the login
   * and password are checked. Any failure ends in a redirect back to the login path.
   */
  private pHTTPMessage_Response handle_login(pHTTPMessage_Request p_request) throws Throwable {
    String i_sid = p_request.getBody_QueryParameter("sid");
    // "url" comes from the query string, not the body, and is limited to local paths.
    String i_url = toLocalUrl(pStringUtil.trim(p_request.getQueryParameter("url", "/")));
    String i_login = null;
    if (acceptLoginRequest(p_request)) {
      // A valid "sid" is tried as the cookie id; otherwise getCurrentUserSession reads the
      // request's own cookie or query parameter.
      pHTTPUserSession i_session = getCurrentUserSession(p_request, null, pString.isValid(i_sid) ? i_sid : null);
      if (i_session != null) {
        if (pString.isValid(i_sid) && pStaticTraceImpl.isInfoEnabled()) {
          pStaticTraceImpl.info("Object", "Reusing session...");
        }
        // Check if the URL is pointing at us.
        if (i_url.startsWith(m_data_url_login)) {
          pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_url);
          if (i_uri.getPath().equals(m_data_url_login)) {
            i_url = toLocalUrl(i_uri.getQueryParameter("url", "/"));
          }
        }
        pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_url);
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
      }
      // Do a real login...
      i_login = pStringUtil.trim(p_request.getBody_QueryParameter("login"));
      String i_pwd = pStringUtil.trim(p_request.getBody_QueryParameter("pwd"));
      if (pString.isValid(i_login)) {
        pRegisteredUser i_user = authorize(i_login, i_pwd);
        if (i_user != null) {
          // For healthcheck apps or any application that is using this to obfuscate the login information in the URL but does not need a session...
          if (!pHTTPMessage_RequestUtil.getBoolean(p_request, "cs", true)) {
            return pHTTPMessage_Response.RESPONSE_200;
          }
          // Successfully authorized the session.
          pHTTPMessage_Response i_response = createSessionByUser(p_request, i_url, i_login, i_user);
          if (i_response != null) {
            // After a session is made, the single-use login token cookie is cleared.
            i_response.setHeaderValue(pHTTPMessage_Request.LHEADER_NAME_SET_COOKIE, "ltk=; path=\"/\"; expires=Thus, 01 Jan 1970 00:00:00 GMT");
            return i_response;
          }
        }
        // Quick exit for healthcheck apps or any application that is using this to obfuscate the login information in the URL but does not need a session.
        if (!pHTTPMessage_RequestUtil.getBoolean(p_request, "cs", true)) {
          return pHTTPMessage_Response.RESPONSE_FORBIDDEN;
        }
      }
    }
    if (pStaticTraceImpl.isErrorEnabled()) {
      if (pString.isValid(i_sid)) {
        pStaticTraceImpl.error("Object", "User session is not valid anymore...");
      } else if (i_login != null) {
        pStaticTraceImpl.error("Object", "User ", i_login, " failed to authenticate...");
      } else {
        pStaticTraceImpl.error("Object", "Failed to authenticate...");
      }
    }
    // Failed to login, so try again =;->...
    pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
    i_redirect_url.param("url", i_url);
    if (pString.isValid(i_sid)) {
      i_redirect_url.param("expired", true);
    } else {
      i_redirect_url.param("auth", true);
    }
    i_redirect_url.param("v", UUID.randomUUID().toString());
    pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_redirect_url.toString());
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }

  /**
   * Returns null only when the cache is over its size limit; otherwise registers the session,
   * cookie and persisted pair, updates the user counters and returns a redirect that sets the
   * cookie.
   */
  private pHTTPMessage_Response createSessionByUser(pHTTPMessage_Request p_request, String i_url, String i_login, pRegisteredUser i_user) throws Throwable {
    pHTTPUserSession i_session = null;
    String i_cookie_id = null;
    {
      long i_expiration_date = 0;
      // The cache max age is the default. Example: max age 3600000 ms and a user without overrides
      // expire one hour from now.
      if (m_sessions.getMaxAge() > 0) {
        i_expiration_date = System.currentTimeMillis() + m_sessions.getMaxAge();
      }
      long i_age_ms = pLongUtil.convert(i_user.getValue(USER_PROP_SESSION_MAX_AGE), 0);
      boolean i_age_ms_default = pBooleanUtil.convert(i_user.getValue(USER_PROP_SESSION_MAX_AGE_DEFAULT), true);
      // With the default flag off, a user age of 0 or less means no expiry date, and a positive
      // age counts from now.
      if (!i_age_ms_default) {
        if (i_age_ms <= 0) {
          i_expiration_date = 0;
        } else if (i_age_ms > 0) {
          i_expiration_date = System.currentTimeMillis() + i_age_ms;
        }
      }
      m_lock_sessions.writeLock().lock();
      try {
        // Uses <=, so a session is still created when the cache already holds exactly the maximum
        // number.
        if (m_sessions.size() <= m_sessions.getMaxSize()) {
          i_session = createUserSession(p_request, i_login, i_expiration_date);
          String i_session_id = i_session.getID();
          m_sessions.put(i_session_id, i_session);
          // The per-user age (0 when unset) is passed to the cache even when the default flag made
          // it ignored above.
          m_sessions.setObjectMaxAge(i_session_id, i_age_ms);
          // The cookie id is a separate random UUID, so the browser never receives the session id
          // itself.
          i_cookie_id = pUUIDUtil.toString(UUID.randomUUID());
          m_cookies.put(i_cookie_id, i_session_id);
          i_session.putValue("devicetype", p_request.getBody_QueryParameter("devicetype"));
          m_sessions_persisted.add(i_user, i_cookie_id);
        }
      } finally {
        m_lock_sessions.writeLock().unlock();
      }
    }
    if (i_session != null) {
      // Check if the URL is pointing at us.
      if (i_url.startsWith(m_data_url_login)) {
        pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_url);
        if (i_uri.getPath().equals(m_data_url_login)) {
          i_url = toLocalUrl(i_uri.getQueryParameter("url", "/"));
        }
      }
      {
        String i_trace_prefix = pStringUtil.concat(": User ", i_user.getFullName(), " (", i_user.getName(), ") ");
        // Both values are written with a trace prefix naming the user.
        i_user.putValue(USER_PROP_CONNECTION_COUNT, i_user.getValue(USER_PROP_CONNECTION_COUNT) + 1, i_trace_prefix);
        i_user.putValue(USER_PROP_CONNECTION_DATETIME, System.currentTimeMillis(), i_trace_prefix);
      }
      onCreateUserSession(p_request, i_session);
      pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_url);

      // Example result: "SID=<cookie id>; path=/; SameSite=Strict", plus an expires part when the
      // cache max age is positive.
      pBaseStringBuilder i_cookie_value = pBaseStringBuilder.getThreadLocal();
      i_cookie_value.append(m_data_cookie_name);
      i_cookie_value.append('=');
      i_cookie_value.append(i_cookie_id);
      i_cookie_value.append("; path=");
      i_cookie_value.append(getCookiePath());
      i_cookie_value.append("; SameSite=Strict");
      // The cookie expiry uses the cache max age, not the per-user age used for the session.
      long i_max_age = m_sessions.getMaxAge();
      if (i_max_age > 0) {
        i_cookie_value.append("; expires=");
        i_cookie_value.append(p_request.getHTTPServerConnection().formatDate(System.currentTimeMillis() + i_max_age));
      }
      i_handler.setHeaderValue(pHTTPMessage_Request.LHEADER_NAME_SET_COOKIE, i_cookie_value.toString());

      // Keeps the cookie id on the session so code holding only the session can find it.
      i_session.putValue("COOKIE_ID", i_cookie_id);

      return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
    }
    return null;
  }

  /**
   * Deletes the session behind the request's cookie, clears the cookie and redirects to "url", or
   * to the login path when "url" is "/".
   */
  private pHTTPMessage_Response handle_logout(pHTTPMessage_Request p_request) throws Throwable {
    String i_url = toLocalUrl(p_request.getQueryParameter("url", "/"));
    // Find the cookie ID coming from the user agent...
    String i_cookie_id = getSessionCookieValue(p_request);
    // An unknown cookie gives a null session id, which deleteSessionByID ignores.
    String i_session_id = m_cookies.get(i_cookie_id);
    // But destroy, the cookie ID...
    deleteSessionByID(p_request, i_session_id);
    if (!pString.isValid(i_url) || pString.fastEquals(i_url, "/")) {
      pURLBuilder i_redirect_url = new pURLBuilder(m_data_url_login);
      i_redirect_url.param("v", UUID.randomUUID().toString());
      i_url = i_redirect_url.toString();
    }
    pHTTPRequestHandler_SeeOther i_handler = new pHTTPRequestHandler_SeeOther(i_url);
    i_handler.setHeaderValue(pHTTPMessage_Request.LHEADER_NAME_SET_COOKIE, m_data_nocookie_value);
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_handler.handle(p_request));
  }

  private pHTTPMessage_Response handle_relogin(pHTTPMessage_Request p_request, String p_url, boolean p_unauthorised, boolean p_expired, boolean p_locked) throws Throwable {
    // Query parameters override the arguments; handle passes null and false values, so the
    // defaults are "/" and false.
    String i_url = p_request.getQueryParameter("url", pString.isValid(p_url) ? p_url : "/");
    boolean i_unauthorised = pBooleanUtil.convert(p_request.getQueryParameter("auth", Boolean.toString(p_unauthorised)));
    boolean i_expired = pBooleanUtil.convert(p_request.getQueryParameter("expired", Boolean.toString(p_expired)));
    String i_ltk = pUUIDUtil.toStringNoSpace(UUID.randomUUID());
    Object i_login;
    // Name and value pairs handed to getLoginPage; the default getLoginPage does not use them.
    Object[] i_vars = new Object[]{
      "path", i_url,
      "path-urlencoded", pURLEncoder.encode(i_url, pUseEncoding.CHARSET_UTF_8),
      "ltk", i_ltk
    };
    String i_login_html = getLoginPage(p_request, i_url, i_unauthorised, i_expired, p_locked, i_vars);
    i_login = i_login_html;
    pHTTPMessage_Response i_response = new pHTTPMessage_Response(i_login.toString());
    i_response.setHeaderValue("Content-Type", "text/html; charset=\"UTF-8\"");
    i_response.setHeaderValue(pHTTPMessage_Request.LHEADER_NAME_SET_COOKIE, pStringUtil.concat("ltk=", encryptLoginToken(i_ltk), "; path=\"/\"; SameSite=Strict"));
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
  }

  /**
   * Looks up by cookie id first, under the read lock, then by the first '/' token of the request
   * path as a session id. Returns null when neither finds a session.
   */
  private pHTTPUserSession getCurrentUserSession(pHTTPMessage_Request p_request, Object[] p_obsolete, String i_cookie_id) {
    if (i_cookie_id == null) {
      i_cookie_id = getSessionCookieValue(p_request);
    }
    // A null cookie id is replaced by the request's own cookie value; "none" skips the cookie
    // lookup.
    if (pString.isValid(i_cookie_id) && !i_cookie_id.equals("none")) {
      m_lock_sessions.readLock().lock();
      try {
        // Try cookie...
        String i_session_id = m_cookies.get(i_cookie_id);
        if (i_session_id != null) {
          Object i_session = m_sessions.get(i_session_id, p_obsolete);
          // A cookie pointing to a session the cache no longer holds loses its mapping here.
          if (i_session instanceof pHTTPUserSession) {
            return (pHTTPUserSession) i_session;
          } else {
            // Remove the cookie, since there is no session.
            m_cookies.removeByKey(i_cookie_id);
          }
        }
      } finally {
        m_lock_sessions.readLock().unlock();
      }
    }
    // Try URL...
    Object i_session = m_sessions.get(pStringTrimTokenizer.firstToken(p_request.getPath(), '/'), p_obsolete);
    if (i_session instanceof pHTTPUserSession) {
      return (pHTTPUserSession) i_session;
    }
    return null;
  }

  /**
   * Request parameter names "propName0" to "propName99" and "propValue0" to "propValue99", built
   * once for the user endpoints.
   */
  private static final String[] PROP_NAMES = new String[100];
  private static final String[] PROP_VALUES = new String[100];

  static {
    for (int i = 0; i < PROP_NAMES.length; i++) {
      PROP_NAMES[i] = "propName".concat(pString.toString(i));
      PROP_VALUES[i] = "propValue".concat(pString.toString(i));
    }
  }

  /**
   * Returns a JSON object of the requested user values, or 500 when there is no session or no
   * user.
   */
  private pHTTPMessage_Response handle_user_get(pHTTPMessage_Request p_request) throws Throwable {
    pHTTPUserSession i_session = getCurrentUserSession(p_request, null, null);
    if (i_session != null) {
      pRegisteredUser i_user = i_session.getRegisteredUser();
      if (i_user != null) {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        // Reads propName0, propName1 and so on, stopping at the first missing one, so a gap ends
        // the list.
        for (int i = 0; i < PROP_NAMES.length; i++) {
          String i_name = p_request.getQueryParameter(PROP_NAMES[i]);
          if (!pString.isValid(i_name)) {
            break;
          }
          // Missing values become null members.
          String i_value = Objects.toString(i_user.getValue(i_name), null);
          // Member names use "_" instead of "."
          i_result.addMember(i_name.replace('.', '_'), i_value);
        }
        pHTTPMessage_Response i_response = new pHTTPMessage_JSONResponse(i_result.toString());
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
      }
    }
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
  }

  /**
   * Writes propValueN to the property named by propNameN for the session's user, or for the user
   * given in "user" when the session user is an admin.
   */
  private pHTTPMessage_Response handle_user_post(pHTTPMessage_Request p_request) throws Throwable {
    pHTTPUserSession i_session = getCurrentUserSession(p_request, null, null);
    if (i_session != null) {
      pRegisteredUser i_user = i_session.getRegisteredUser();
      if (i_user != null) {
        // Special feature: Allow logged in administrators to change other user's properties...
        boolean i_admin = false;
        // Naming another user needs that user to exist and the session user's "role.admin" to be
        // true; either failure answers 500.
        String i_tuser_name = p_request.getQueryParameter("user");
        if (i_tuser_name != null) {
          pRegisteredUser i_tuser = getRegisteredUserManager().getUser(i_tuser_name);
          if (i_tuser == null) {
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
          } else if (!pBooleanUtil.convert(i_user.getValue("role.admin"), false)) {
            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
          } else {
            i_user = i_tuser;
            i_admin = true;
          }
        }
        // The disabled and locked checks only apply to users editing themselves.
        if (!i_admin && getRegisteredUserManager().userIsDisabled(i_user)) {
          return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
        } else if (!i_admin && getRegisteredUserManager().userIsLocked(i_user)) {
          return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
        } else {
          for (int i = 0; i < PROP_NAMES.length; i++) {
            String i_name = p_request.getQueryParameter(PROP_NAMES[i]);
            if (!pString.isValid(i_name)) {
              break;
            }
            // Prevent the user name being changed, and roles unless by an administrator.
            if (i_name.equals("name") || !i_admin && i_name.startsWith("role.")) {
              continue;
            }
            String i_value = p_request.getQueryParameter(PROP_VALUES[i]);
            i_user.putValue(i_name, i_value);
          }
          return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_200);
        }
      }
    }
    return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
  }

  /**
   * Body chunks are ignored; handle_login reads the body through getBody_QueryParameter instead.
   */
  @Override
  public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable {
  }

  /**
   * Function to return the login page.
   *
   */
  protected String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean i_unauthorised, boolean i_expired, boolean p_locked, Object[] i_vars) {
    // Returns the bundled page and ignores all arguments; subclasses override this to use them.
    return pResourceUtil.readTextResource(pHTTPUserSessionHandler.class, "resources/login.html");
  }

  /**
   * Function that creates and prepares a new user session.
   *
   * @return User session.
   */
  protected pHTTPUserSession createUserSession(pHTTPMessage_Request p_request, String p_username, long p_expiration_date) {
    // The user is looked up by name again here, not passed in, so subclasses get only the request,
    // name and expiry.
    pRegisteredUser i_user;
    {
      pRegisteredUserManager i_mgr = getRegisteredUserManager();
      i_user = i_mgr.getUser(p_username);
    }
    pHTTPUserSession i_session = new pHTTPUserSession(i_user, p_expiration_date);
    int i_len = p_request.getHeaderCount();
    pBaseStringBuilder i_key = pBaseStringBuilder.getThreadLocal();
    for (int i = 0; i < i_len; i++) {
      CharSequence i_name = p_request.getHeaderName(i);
      i_key.setLength(0);
      i_key.append("request.");
      // Each request header is stored under a lower-cased key, e.g. "Content-Type" becomes
      // "request.content-type".
      i_key.appendLowerCase(i_name.toString().toLowerCase());
      i_session.putValue(i_key.toString(), p_request.getHeaderValue(i_name));
    }

    // Add all additional object values...
    Date i_now = new Date();
    i_session.putValue("connection.date", i_now);
    i_session.putValue("connection.date_ms", i_now.getTime());
    // An expiry of 0 means the session gets no expiration values.
    if (p_expiration_date > 0) {
      i_session.putValue("expiration.date", new Date(p_expiration_date));
      i_session.putValue("expiration.date_ms", p_expiration_date);
    }
    i_session.putValue("address", p_request.getRemoteHost());
    // Now add ourselves, so we can start using the session as a evaluation object.
    i_session.putValue("has_values_user", new pDefaultHasValues("user", i_session));
    return i_session;
  }

  /**
   * Function that is called whenever a new user session has been created.
   *
   */
  protected void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
  }

  /**
   * Function that is called whenever a user session is about to be destroyed.
   *
   */
  protected void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
  }

  /**
   * Function to authorize and return the matching user.
   *
   */
  protected pRegisteredUser authorize(String p_login, String p_pwd) {
    // Returns null for an unknown, disabled or locked user, or a wrong password.
    pRegisteredUserManager i_mgr = getRegisteredUserManager();
    pRegisteredUser i_user = i_mgr.getUser(p_login);
    if (i_user == null) {
      return null;
    } else if (userIsLocked(i_mgr, i_user)) {
      return null;
    }
    if (i_user.passwordMatches(p_pwd, false)) {
      return i_user;
    }
    return null;
  }

  /**
   * Disabled counts as locked here, so a subclass overriding this changes both checks used by
   * authorize.
   */
  protected boolean userIsLocked(pRegisteredUserManager p_mgr, pRegisteredUser p_user) {
    if (p_mgr.userIsDisabled(p_user)) {
      return true;
    }
    if (p_mgr.userIsLocked(p_user)) {
      return true;
    }
    return false;
  }

  /**
   * Method to enable or disable this object.
   *
   * @param p_set {@code true} if the object should be enabled; {@code false} if
   * the object should be disabled.
   */
  @Override
  public final void setEnabled(boolean p_set) { // Never disabled.
  }

  /**
   * Function to check if the object is enabled.
   *
   * @return {@code true} if the object is enabled; {@code false} if the object
   * is disabled.
   */
  @Override
  public final boolean isEnabled() {
    // setEnabled does nothing, so the handler stays enabled.
    return true; // Always enabled.
  }

  @Override
  protected void applyAnyProperties() {
    // Runs from the constructor and whenever configuration is applied again; later fields depend
    // on the cookie name read just before them.
    super.applyAnyProperties();
    setMaxAge(getConfigHandler().getLong(PROP_SESSION_MAX_AGE));
    m_data_url_login = getConfigHandler().getString(PROP_URL_LOGIN);
    m_data_url_login_page = m_data_url_login.concat("-page");
    m_data_url_logout = getConfigHandler().getString(PROP_URL_LOGOUT);
    m_data_url_user_get = getConfigHandler().getString(PROP_URL_USER_GET);
    m_data_url_user_post = getConfigHandler().getString(PROP_URL_USER_POST);
    m_data_cookie_name = getConfigHandler().getString(PROP_COOKIE_NAME);
    m_data_cookie_param = "cookie-".concat(m_data_cookie_name);
    m_data_nocookie_value = m_data_cookie_name.concat("=; path=\"/\"; expires=Thus, 01 Jan 1970 00:00:00 GMT");
    boolean i_old = m_flag_persist_sessions;
    // The flag is assigned inside the condition; the info line is only written when persistence
    // switches from off to on.
    if (m_flag_persist_sessions = getConfigHandler().getBoolean(PROP_PERSIST_SESSIONS)) {
      m_sessions_persisted = new pPersistedSessions(true);
      if (!i_old && pStaticTraceImpl.isInfoEnabled()) {
        pStaticTraceImpl.info("Object", "Persist sessions... Done.");
      }
    } else {
      m_sessions_persisted = new pPersistedSessions(false);
    }
  }

  @Override
  public boolean createManagerView() {
    // Adds the session and user lists only when the parent call created the view.
    boolean i_result = super.createManagerView();
    if (i_result) {
      // Add the user sessions.
      pDefaultManagerView.addRuntimeList(getManagerView(), m_sessions);
      // Add users....
      pDefaultManagerView.addRuntimeList(getManagerView(), getRegisteredUserManager());
    }
    return i_result;
  }

  public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request) {
    return getUserSession(p_request, null);
  }

  /**
   * Checks, in order, a session already bookmarked on the request, then the cookie or query value;
   * "none" and misses return p_default. The request must implement pHasValues or the cast throws.
   */
  public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_default) {
    // 1. Grab the contextual session variable.
    Object i_session = ((pHasValues) p_request).getValue(m_data_cookie_name);
    if (i_session instanceof pHTTPUserSession) {
      return (pHTTPUserSession) i_session;
    }
    // 2. Try to read the session from the cookie.
    String i_session_id = getSessionCookieValue(p_request);
    if (!pString.isValid(i_session_id)) {
      // This request has no cookie....
    } else {
      switch (i_session_id) {
        case "none":
          // This is a special case, where the user is not logged in...
          return p_default;
      }
      i_session = getCurrentUserSession(p_request, null, i_session_id);
      if (i_session instanceof pHTTPUserSession) {
        // Bookmark, if this request relates to an existing user session...
        ((pHasValues) p_request).putValue(m_data_cookie_name, i_session);
        ((pHasValues) p_request).putValue("session", new pDefaultHasValues("user", i_session));
        ((pHasValues) p_request).putValue("session-user", ((pHTTPUserSession) i_session).getRegisteredUser());
        return (pHTTPUserSession) i_session;
      }
    }
    // 3. No session...
    return p_default;
  }

  /**
   * Prints the tab and toString only when p_title is true; otherwise nothing is printed.
   */
  public void print(String p_tab, boolean p_title) {
    if (p_title) {
      System.out.print(p_tab); // print object title
      System.out.println(toString()); // print object details
    }
  }

}
