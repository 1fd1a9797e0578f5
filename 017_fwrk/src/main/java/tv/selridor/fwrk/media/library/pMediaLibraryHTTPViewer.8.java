/*
 * Serves a media library over HTTP through an abstract request handler that subclasses complete by
 * implementing handleImpl. The handler builds the template variables for each request, renders
 * library objects as JSON through a theater view template, and turns library tasks that run in the
 * background into JSON replies. It also decides whether a session may see the library or a given
 * item. The outer class's static registries, ports, configuration and session handler are shared
 * by every handler instance. For task replies, control runs from waiting or polling, to checking
 * success, to listing the task's actions.
 */
package tv.selridor.fwrk.media.library;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
	{
    private static String VERSION;
    private static String VERSION_TEXT;

    /**
     * The key carries a ${ID} placeholder, and the default value is the JVM's user.name followed
     * by "'s Media Server".
     */
    public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name", System.getProperty("user.name").concat("'s Media Server"), true, false, true, false);
    /**
     * Defaults to false; when it is true, admin rights are withdrawn from sessions whose request
     * does not come from a loopback address (see getVariables).
     */
    public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);

    /**
     * Holds the text form of 5000, the page size used when the page_size parameter is absent.
     */
    public static final String DEFAULT_PAGE_SIZE_STRING = pString.toString(5000);

    /**
     * getVariables reads only the first entry, for its configuration; with no entry it falls back
     * to DEFAULT_CONFIG.
     */
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<> (1);
    /**
     * Maps each library to its viewer so that toJSON can pick the theater view that belongs to the
     * object's library.
     */
    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<> ();

    /**
     * Both ports are exposed to templates as server.nossl.port and server.ssl.port.
     */
    private static int m_data_port_nossl;
    private static int m_data_port_ssl;
    /**
     * Supplies the server name for every request and the loopback-only flag when no main viewer is
     * registered.
     */
    private static pConfigHandler DEFAULT_CONFIG = new pConfigHandler (pMediaLibraryHTTPViewer.class);
    /*package*/ static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    private pTheaterView m_handler_theater_view_html = new pTheaterView ("html");

	//
	// Statics
	//
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder ();
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder ();
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder ();

	//
	// Abstract class to handle requests
	//

  /*package*/ static abstract class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose
    {
    private pTheaterView m_handler_theater_view_html;
    /**
     * The device maps and the ratings map are static, so the same instances go into the variable
     * list of every request.
     */
    private static final HashMap<CharSequence, Object> m_variables_iphone = new HashMap<> ();
    private static final HashMap<CharSequence, Object> m_variables_ipad = new HashMap<> ();
    private static final HashMap<CharSequence, Object> m_variables_cratings = new HashMap<> ();

    /**
     * The returned list holds at most one device map (iPhone takes priority over iPad), then the
     * content ratings map, and last a new map for this request. Session-based entries are added
     * only when a user session is found.
     */
    public static List<? extends Map<CharSequence, Object>> getVariables (pHTTPMessage_Request p_request)
      {
      ArrayList<HashMap<CharSequence, Object>> i_variables = new ArrayList<> ();

      if (pDefaultHTTPMessage_Request.userAgentIsIPhone (p_request))
        {
        i_variables.add (m_variables_iphone);
        }
      else if (pDefaultHTTPMessage_Request.userAgentIsIPAD (p_request))
        {
        i_variables.add (m_variables_ipad);
        }
        
      i_variables.add (m_variables_cratings);
      
      HashMap<CharSequence, Object> i_vars = new HashMap<> (32);
      
      // The null second argument is passed to getUserSession along with the request.
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
      
      if (i_session != null)
        {
        i_vars.put ("cratings", pContentRatingUtil.getContentRatings("movie", "gb"));

        if (p_request instanceof pHasValues)
          {
          i_vars.put ("session", ((pHasValues)p_request).getValue("session"));
          }
        
        i_vars.put ("SID", p_request.getHeader_Cookie("SID", null));

        if (p_request instanceof pHasValues)
          {
          i_vars.put ("session-user", ((pHasValues)p_request).getValue("session-user"));
          }

        // The admin role can still be withdrawn below by the loopback-only rule.
        boolean i_admin = pRegisteredUser.hasAdminRole(i_session.getRegisteredUser());
        
        i_vars.put ("admin", i_admin);

        // This is checked only for admins. With no entry in m_data_main_viewers, the default
        // configuration is read.
        if (i_admin && (m_data_main_viewers.isEmpty() ? DEFAULT_CONFIG : m_data_main_viewers.get(0).getConfigHandler()).getBoolean(pMediaLibraryHTTPViewer.PROP_ADMIN_LOOPBACK_ONLY))
          {
          // Loopback is judged from the remote socket address of the server connection, not from
          // any request header.
          if (!pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()))
            {
            i_vars.put ("admin", false);
            }
          }
        
        i_vars.put ("canDownload", i_session.getRegisteredUser().getValue("canDownload"));

        i_vars.put ("devicetype", i_session.getValue("devicetype"));
        }

      i_vars.put ("request.host", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST));
      i_vars.put ("request.user-agent", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT));
      i_vars.put ("request.via", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_VIA));
      
      i_vars.put ("server.ssl.port", m_data_port_ssl);
      i_vars.put ("server.nossl.port", m_data_port_nossl);
      i_vars.put ("server.name", DEFAULT_CONFIG.getString(pMediaLibraryHTTPViewer.PROP_SERVER_NAME));

        
      i_vars.put ("url.path", p_request.getPath());      
      
      String i_value = null;
      int i_min = 1;
      
      // The raw parameter text is stored first and is replaced only when it parses to zero or
      // less. For example, page_min=0 or page_min=abc (parsed as -1) gives show-min-position "1",
      // while page_min=20 is kept as "20".
      i_vars.put ("show-min-position", i_value = p_request.getQueryParameter ("page_min", "1"));
      i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);

      if (i_min <= 0)
        {
        i_min = 1;

        i_vars.put ("show-min-position", pString.toString(1));
        }

      // The default "5001" covers the default range of 1 to 5001. With page_min=10 and page_max=3,
      // 3 < 10, so show-max-position becomes "5010".
      i_vars.put ("show-max-position", i_value = p_request.getQueryParameter ("page_max", pString.toString(5001)));

      int i_v = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);

      // When page_max parses below the minimum (text that is not numeric counts as -1),
      // show-max-position is set to 5000 past the minimum.
      if (i_v < i_min)
        {
        i_vars.put ("show-max-position", pString.toString(i_min + 5000));
        }

      i_vars.put ("show-page-size", i_value = p_request.getQueryParameter ("page_size", DEFAULT_PAGE_SIZE_STRING));

      // i_min is reused here to hold the parsed page size. For example, page_size=0 or page_size=x
      // stores the integer 5000 in place of the raw text.
      i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);

      if (i_min <= 0)
        {
        i_vars.put ("show-page-size", 5000);
        }
      
      i_vars.put ("preferred_langs", pString.format (getPreferredLangs (), ","));
      i_vars.put ("VERSION", VERSION);
      i_vars.put ("VERSION_TEXT", VERSION_TEXT);
      i_vars.put ("LANGS_LANG", JSON_ARRAY_LANGS_LANG.toCharSequence());
      i_vars.put ("LANGS_ISO", JSON_ARRAY_LANGS_ISO.toCharSequence());
      i_vars.put ("LANGS_NAT", JSON_ARRAY_LANGS_NAT.toCharSequence());
      
      // A timestamp in milliseconds, stored as a string.
      i_vars.put ("now", pString.toString(System.currentTimeMillis()));

      i_variables.add(i_vars);
      
      return i_variables;
      }
      
    /**
     * Always honours the template query parameter (default object.json) and resolves it below the
     * json directory. The view comes from the viewer registered for the object's library, or
     * pTheaterView.DEFAULT when there is no viewer or it has no view.
     */
    public static String toJSON (pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables)
      {
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

      String i_template = p_request.getQueryParameter("template", "object.json");

      pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
      pTheaterView i_theater = i_viewer != null ? i_viewer.m_handler_theater_view_html : null;

      if (i_theater == null) i_theater = pTheaterView.DEFAULT;

      return i_theater.createTextView (p_request, i_session, i_object.getMediaLibrary(), i_object, getJSONTemplatePath(i_template), p_variables);
      }

    /**
     * Resolves the name against the relative path json and normalizes it, then accepts it only if
     * the result still begins with the json element. For example, list.json gives json/list.json.
     * By contrast, ../x normalizes to x and an absolute name does not start with json, so both
     * fall back to json/object.json, as does a name that Paths rejects.
     */
    private static String getJSONTemplatePath (String p_template)
      {
      try
        {
        Path i_base = Paths.get ("json");

        if (i_base.resolve (p_template).normalize ().startsWith (i_base))
          {
          return "json/".concat(p_template);
          }
        }
      catch (InvalidPathException ex) {}

      return "json/object.json";
      }
      
    /**
     * Like the three-argument form, except that the template parameter is read only when
     * p_template is true; otherwise object.json is used.
     */
    public static String toJSON (pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables, boolean p_template)
      {
      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

      String i_template = p_template ? p_request.getQueryParameter("template", "object.json") : "object.json";

      pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
      pTheaterView i_theater = i_viewer != null ? i_viewer.m_handler_theater_view_html : null;

      if (i_theater == null) i_theater = pTheaterView.DEFAULT;

      return i_theater.createTextView (p_request, i_session, i_object.getMediaLibrary(), i_object, getJSONTemplatePath(i_template), p_variables);
      }

    /**
     * handle includes an action only when pString.equals matches its target's list ID against this
     * set.
     */
    private static String[] ACTION_LIDS = 
      {
      "books.medias",
      "movies.movies",
      "music.albums",
      "pictures.medias",
      "tvshows.seasons",
      "homevideos.medias",
      "books.tags",
      "movies.tags",
      "homevideos.tags",
      "pictures.tags",
      };

    /**
     * A shared, prebuilt 500 reply in JSON form, returned whenever a task is missing or has
     * failed.
     */
    private static final pHTTPMessage_Response RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), pHTTPMessage_Response.RESPONSE_500.getStatus());

    /**
     * Builds the JSON reply for a finished task. When there are no actions, or the log parameter
     * is false, the body is the fixed text while(1);{}. Otherwise the body holds an optional
     * others array, an actions array and an optional mid_new member.
     */
    public static pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_FutureTask p_task, List<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions) throws Throwable
      {
      if (i_actions != null)
        {
        boolean i_log = pHTTPMessage_RequestUtil.getBoolean(p_request, "log", true);
        boolean i_log_actions = pHTTPMessage_RequestUtil.getBoolean(p_request, "log_actions", true);

        if (i_log)
          {
          pJSONObjectBuilder i_json = new pJSONObjectBuilder ();

          if (p_library != null)
            {
            // The others parameter is a comma-separated list of lid/id pairs, each looked up in
            // the library.
            String i_others = p_request.getQueryParameter("others");

            if (pString.isValid(i_others))
              {
              int n = 0;

              i_json.addArray ("others");

              int i_pos;
              // i_data[1] and i_data[2] are used as the start and end of each token within
              // i_others.
              int[] i_data = pStringTrimTokenizer.nextSubstringData();
              for (; pStringTrimTokenizer.nextSubstring(i_others, ',', i_data);)
                {
                // A token without a slash is skipped. For example, movies.movies/42,bad yields lid
                // movies.movies and id 42, and bad is ignored.
                i_pos = pCharSequenceUtil.indexOf (i_others, i_data[1], i_data[2], '/');

                if (i_pos < 0) continue;

                String i_lid = i_others.substring(i_data[1], i_pos);
                String i_id = i_others.substring(i_pos + 1, i_data[2]);

                // Lookup order matters: a document group is tried first, then a group of groups,
                // then a single document, and the first hit wins. A pair that resolves to none of
                // these adds nothing.
                pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroupByID(i_lid, i_id);

                if (i_group != null)
                  {
                  i_json.addArrayJSONValue (toJSON (p_request, i_group, null));
                  n++;
                  continue;
                  }

                pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = p_library.getMediaDocumentGroupGroupByID(i_lid, i_id);

                if (i_ggroup != null)
                  {
                  i_json.addArrayJSONValue (toJSON (p_request, i_ggroup, null));
                  n++;
                  continue;
                  }

                pMediaLibrary.pMediaDocument i_doc = p_library.getMediaDocumentByID(i_lid, i_id);

                if (i_doc != null)
                  {
                  i_json.addArrayJSONValue (toJSON (p_request, i_doc, null));
                  n++;
                  }
                }

              i_json.closeArray();

              // With log_actions=false, the reply ends here and carries only the others array, but
              // only if at least one pair resolved; otherwise actions are still listed.
              if (!i_log_actions && n > 0)
                {
                return returnJSON (p_request, i_json.toString());
                }
              }
            }

          i_json.addArray ("actions");

          for (pMediaLibrary.pMediaLibrary_FutureTask.pAction i_action : i_actions)
            {
            pMediaLibrary.pMediaLibrary_Object i_obj = (pMediaLibrary.pMediaLibrary_Object)i_action.getTarget();
            String i_lid = i_obj.getListID();

            if (pString.equals (i_lid, ACTION_LIDS))
              {
              i_json.addArrayObject ();
              i_json.addMember ("action", i_action.getAction());

              // When the task's target value is set and differs from this action's object, only a
              // lid and id stub is written for the object instead of its full templated JSON.
              Object i_target = p_task.getValue ("target");

              if (i_target == null || i_target.equals(i_obj))
                {
                i_json.addJSONMember ("object", toJSON (p_request, i_obj, null, true));
                } 
              else
                {
                i_json.addObject ("object");
                i_json.addMember ("lid", i_obj.getListID());
                i_json.addMember ("id", i_obj.getID());
                i_json.closeObject ();
                }

              i_json.closeObject();
              }
            }

          i_json.closeArray();

          if (p_task != null)
            {
            // The MID is added only when pString.isValid accepts it.
            String i_mid = p_task.getNewDocumentMID();

            if (pString.isValid(i_mid))
              {
              i_json.addMember ("mid_new", i_mid);
              }
            }

          return returnJSON (p_request, i_json.toString());
          }
        }

      return returnJSON (p_request, "while(1);{}");
      }

    /**
     * Blocks only when the wait parameter is true. A positive timeout parameter is treated as
     * microseconds; zero, absent or unparsable (converted to 0) waits with no limit. A timeout is
     * swallowed, so callers must check isDone afterwards, and other exceptions from get propagate.
     */
    public static void wait (pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable
      {
      if (i_task == null) return;

      boolean i_wait = pHTTPMessage_RequestUtil.getBoolean(p_request, "wait", false);

      if (i_wait)
        {
        long i_timeout = pLongUtil.convert (p_request.getQueryParameter ("timeout", "0"), 0L);

        try
          {
          if (i_timeout > 0)
            {
            i_task.get (i_timeout, TimeUnit.MICROSECONDS);
            }
          else
            {
            i_task.get ();
            }
          }
        catch (TimeoutException e) {}
        }
      }

    /**
     * The order of checks matters. After the optional wait, an unfinished task returns its status
     * JSON, a failed one returns the shared 500 reply, and p_group_update is marked as updated
     * only after success, before the actions are formatted.
     */
    public static pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task, pMediaLibrary.pMediaDocumentGroup p_group_update) throws Throwable
      {
      if (i_task == null) return RESPONSE_JSON_500;

      wait (p_request, i_task);

      if (!i_task.isDone()) return returnJSON (p_request, i_task.getStatusJSON());

      if (!i_task.succeeded()) return RESPONSE_JSON_500;

      if (p_group_update != null)
        {
        p_group_update.updated ();
        }

      return handle (p_request, i_task.getMediaLibrary(), i_task, i_task.getActions());
      }

    public static pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable
      {
      return handle (p_request, i_task, null);
      }
    
    /**
     * Any Throwable from handleImpl is printed, and RESPONSE_500 then goes through the same
     * inherited two-argument handle that a normal result takes.
     */
    @Override
    public final pHTTPMessage_Response handle (pHTTPMessage_Request p_request) throws Throwable
      {
      try
        {
        return handle (p_request, handleImpl (p_request));
        }
      catch (Throwable ex)
        {
        ex.printStackTrace();
        
        return handle (p_request, pHTTPMessage_Response.RESPONSE_500);
        }
      }

    /**
     * m_handler_headers_html returns the response unchanged, so this currently passes p_response
     * straight back.
     */
    public final pHTTPMessage_Response handleHTML (pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
      {
      return m_handler_headers_html.handle (p_request, p_response);
      }

    public abstract pHTTPMessage_Response handleImpl (pHTTPMessage_Request p_request) throws Throwable;
    
    /**
     * A shared 422 reply used both when statusid is missing and when it names no media library
     * task.
     */
    private static final pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422, "Error: Missing or invalid statusid parameter");

    public static pHTTPMessage_Response handleTaskStatus (pHTTPMessage_Request p_request, pMediaLibrary p_library) throws Throwable
      {
      String i_id = p_request.getQueryParameter ("statusid");

      if (!pString.isValid(i_id))
        {
        return RESPONSE_JSON_INVALID_STATUSID_PARAM;
        }
      
      return handleTaskStatus (p_request, i_id, p_library);
      }

    /**
     * A null lookup result also fails the instanceof test, so an unknown ID gets the 422 reply.
     */
    public static pHTTPMessage_Response handleTaskStatus (pHTTPMessage_Request p_request, String p_id, pMediaLibrary p_library) throws Throwable
      {
      pFutureTask<?> i_t = pFutureTask.getTask (p_id);

      if (!(i_t instanceof pMediaLibrary.pMediaLibrary_FutureTask))
        {
        return RESPONSE_JSON_INVALID_STATUSID_PARAM;
        }
      
      if (pStaticTraceImpl.isDebugEnabled())
        {
        pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status...");
        }
      
      pMediaLibrary.pMediaLibrary_FutureTask i_task = (pMediaLibrary.pMediaLibrary_FutureTask)i_t;

      try
        {
        // A one-microsecond get is a near-immediate poll: a still-running task returns its status
        // JSON, while a finished one goes on to the success check and the action listing.
        i_task.get(1L, TimeUnit.MICROSECONDS);
        }
      catch (TimeoutException ex)
        {
        if (pStaticTraceImpl.isDebugEnabled())
          {
          pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status... Done.");
          }
          
        return returnJSON (p_request, i_task.getStatusJSON());
        }

      if (pStaticTraceImpl.isDebugEnabled())
        {
        pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status... Done.");
        }
      
      if (!i_task.succeeded()) return RESPONSE_JSON_500;

      pHTTPMessage_Response i_r = handle (p_request, i_task.getMediaLibrary(), i_task, i_task.getActions());
      
      if (pStaticTraceImpl.isDebugEnabled())
        {
        pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Checking task status... Response Formatted...");
        }
      
      return i_r;
      }

    /**
     * A null return means access is granted; a refusal is a new Forbidden response. A null
     * i_session is replaced by the request's session.
     */
    public pHTTPMessage_Response accept (pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup p_group, Object i_doc)
      {
      if (i_session == null)
        {
        i_session = m_data_server_handler_session.getUserSession(p_request);
        }

      // A null i_doc is a check on the library as a whole. When the session has no stored address,
      // or that address matches the remote host, only the private-user rule applies and the filter
      // is skipped. A different address falls through to the filter check with a null document.
      if (i_doc == null)
        {
        String i_adr = Objects.toString(i_session.getValue("address"), null);

        if (i_adr == null || pInetAddressUtil.hostnameEquals (p_request.getRemoteHost(), i_adr))
          {
          if (pRegisteredUser.isPrivate (getMediaLibrary(), i_session.getRegisteredUser()))
            {
            return new pHTTPMessage_Response (pHTTPMessage_Response.RESPONSE_FORBIDDEN);
            }

          return null;
          }
        }

      pFilter i_filter = pTheaterView.getFilter (i_session, getMediaLibrary());

      // A refusal is recorded in the library history under the session's username, with request,
      // host and session details. Accepted access is recorded only when debug tracing is enabled.
      if (i_filter != null && !i_filter.accept(i_doc))
        {
        pBaseStringBuilder i_message = new pBaseStringBuilder ("access: ");

        if (i_doc == null)
          {
          i_message.append("Library");
          i_message.append(" - Forbidden");
          }
        else
          {
          String p_message = i_doc.toString();
        
          // For a media document, its file's absolute path is logged instead of toString.
          if (i_doc instanceof pMediaLibrary.pMediaDocument) p_message = ((pMediaLibrary.pMediaDocument)i_doc).getFile().getAbsolutePath();
        
          i_message.append(p_message);
          i_message.append(" - Forbidden");
          }

        addDebugTrace (i_message, p_request, i_session);
        getMediaLibrary().addToHistory(i_session.getUsername(), i_message.toString());
        
        return new pHTTPMessage_Response (pHTTPMessage_Response.RESPONSE_FORBIDDEN);
        }

      if (pStaticTraceImpl.isDebugEnabled())
        {
        pBaseStringBuilder i_message = new pBaseStringBuilder ("access: ");

        if (i_doc == null)
          {
          i_message.append("Library");
          i_message.append(" - Accepted");
          }
        else
          {
          String p_message = i_doc.toString();
        
          if (i_doc instanceof pMediaLibrary.pMediaDocument) p_message = ((pMediaLibrary.pMediaDocument)i_doc).getFile().getAbsolutePath();
        
          i_message.append(p_message);
          i_message.append(" - Accepted");
          }

        addDebugTrace (i_message, p_request, i_session);
        getMediaLibrary().addToHistory(i_session.getUsername(), i_message.toString());
        }

      return null;
      }
      
    /**
     * Appends the request, the remote host and the session, each indented by eight spaces through
     * pString.addPrefix.
     */
    private void addDebugTrace (pAppendable i_message, pHTTPMessage_Request p_request, pHTTPUserSession i_session)
      {
      i_message.append("\n    HTTP Request:\n");
      pString.addPrefix(i_message, Objects.toString(p_request), "        ");          

      i_message.append("\n    Remote Host: \n");
      pString.addPrefix(i_message, Objects.toString(p_request.getRemoteHost()), "        ");
      i_message.append("\n    User Session: \n");
      pString.addPrefix(i_message, Objects.toString(i_session), "        ");
      }
    
    /**
     * Returns each response as given; handleHTML sends its replies through this handler.
     */
    protected final pHTTPResponseHandler m_handler_headers_html = new pHTTPResponseHandler ()
      {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
        {
        return p_response;
        }
      };

    /**
     * Overwrites start, slideshow, theater and navgroup with null in the request's own query
     * parameters, so later readers of this request see them cleared.
     */
    public void filterQueryParameters(pHTTPMessage_Request p_request)
      {
      pQueryParameters i_query = p_request.getQueryParameters();

      i_query.putValue("start", null);
      i_query.putValue("slideshow", null);
      i_query.putValue("theater", null);
      i_query.putValue("navgroup", null);
      }
    }
  }
