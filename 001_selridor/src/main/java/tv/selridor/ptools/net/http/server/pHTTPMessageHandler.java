package tv.selridor.ptools.net.http.server;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Routes requests to handlers. A request goes first to the internal handlers (any answer ends
 * it), then to the handlers registered for its method and path, in the order they were added (those
 * routed by a pattern after the others), then to the handlers added without a route, and last to the
 * {@link pHTTPRequestHandler_Proxy_URI} handlers, which answer what nothing else did. The first
 * answer (non-null response) is returned.
 */
public class pHTTPMessageHandler implements pHTTPRequestHandler
{
  /**
   * Passes the requests of a method (any, if null) and of a path (any, if null) that
   * {@link #accept(pHTTPMessage_Request)} lets through to another handler. A message handler
   * tries it only after all its other handlers.
   */
  public static class pHTTPRequestHandler_Proxy_URI implements pHTTPRequestHandler
  {
    private final String m_data_method;
    private final String m_data_uri;
    private final pHTTPRequestHandler m_data_handler;

    public pHTTPRequestHandler_Proxy_URI(String p_method, String p_uri, pHTTPRequestHandler p_handler)
    {
      super();
      m_data_method = p_method;
      m_data_uri = p_uri;
      m_data_handler = p_handler;
    }

    protected boolean accept(pHTTPMessage_Request p_request)
    {
      return true;
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
    {
      if ((m_data_method != null) && !m_data_method.equals(p_request.getMethod())) return null;
      if ((m_data_uri != null) && !m_data_uri.equals(p_request.getPath())) return null;
      if (!accept(p_request)) return null;
      return m_data_handler.handle(p_request);
    }
  }

  /**
   * A registered handler with its route; it is also the token addHandler returns.
   */
  private static class pRoute implements pHTTPRequestHandler
  {
    final String m_method;
    final Object m_key;
    final pHTTPRequestHandler m_handler;

    pRoute(String p_method, Object p_key, pHTTPRequestHandler p_handler)
    {
      m_method = p_method;
      m_key = p_key;
      m_handler = p_handler;
    }

    boolean accept(pHTTPMessage_Request p_request)
    {
      if ((m_method != null) && !m_method.equals(p_request.getMethod())) return false;
      if (m_key == null) return true;
      if (m_key instanceof String) return m_key.equals(p_request.getPath());
      if (m_key instanceof Integer) return ((Integer)m_key).intValue() == p_request.getPath().hashCode();
      if (m_key instanceof Pattern) return ((Pattern)m_key).matcher(p_request.getPath()).matches();
      return ((pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter)m_key).accept(p_request);
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
    {
      return accept(p_request) ? m_handler.handle(p_request) : null;
    }

    @Override
    public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable
    {
      if (accept(p_request)) m_handler.handleBodyChunk(p_request, p_chunk);
    }

    @Override
    public String toString()
    {
      return m_method + " " + m_key + ": " + m_handler;
    }
  }

  private final CopyOnWriteArrayList<pHTTPRequestHandler> m_data_internal = new CopyOnWriteArrayList<pHTTPRequestHandler>();
  private final CopyOnWriteArrayList<pRoute> m_data_routes = new CopyOnWriteArrayList<pRoute>();
  private final CopyOnWriteArrayList<pHTTPRequestHandler> m_data_handlers = new CopyOnWriteArrayList<pHTTPRequestHandler>();

  public pHTTPMessageHandler()
  {
    super();
  }

  /**
   * Adds a handler that sees every request before the routed ones; an answer from it ends the request.
   */
  public void addInternalHandler(pHTTPRequestHandler p_handler)
  {
    if (p_handler != null) m_data_internal.add(p_handler);
  }

  public void removeInternalHandler(pHTTPRequestHandler p_handler)
  {
    if (p_handler != null) m_data_internal.remove(p_handler);
  }

  /**
   * Adds a handler for any request.
   */
  public void addHandler(pHTTPRequestHandler p_handler)
  {
    if (p_handler != null) m_data_handlers.add(p_handler);
  }

  private pHTTPRequestHandler addRoute(String p_method, Object p_key, pHTTPRequestHandler p_handler)
  {
    if (p_handler == null) return null;
    pRoute i_route = new pRoute(p_method, p_key, p_handler);
    m_data_routes.add(i_route);
    return i_route;
  }

  /**
   * Adds a handler for the requests of a method (any, if null) whose path is exactly p_path.
   * @return a token for {@link #removeHandler(pHTTPRequestHandler)}.
   */
  public pHTTPRequestHandler addHandler(String p_method, String p_path, pHTTPRequestHandler p_handler)
  {
    return addRoute(p_method, p_path, p_handler);
  }

  /**
   * Adds a handler for the requests whose path has the given hash code (String.hashCode()).
   */
  public pHTTPRequestHandler addHandler(String p_method, int p_path_hash, pHTTPRequestHandler p_handler)
  {
    return addRoute(p_method, Integer.valueOf(p_path_hash), p_handler);
  }

  /**
   * Adds a handler for the requests whose whole path matches the pattern; it is tried after the
   * routes by path and by filter, so a pattern can catch what they leave.
   */
  public pHTTPRequestHandler addHandler(String p_method, Pattern p_path, pHTTPRequestHandler p_handler)
  {
    return addRoute(p_method, p_path, p_handler);
  }

  public pHTTPRequestHandler addHandler(String p_method, pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter, pHTTPRequestHandler p_handler)
  {
    return addRoute(p_method, p_filter, p_handler);
  }

  /**
   * Removes a handler (from all its routes), or the route of a token addHandler returned.
   */
  public void removeHandler(pHTTPRequestHandler p_handler)
  {
    if (p_handler == null) return;
    m_data_handlers.remove(p_handler);
    m_data_internal.remove(p_handler);
    for (pRoute i_route : m_data_routes)
    {
      if ((i_route == p_handler) || (i_route.m_handler == p_handler)) m_data_routes.remove(i_route);
    }
  }

  /**
   * Removes all handlers but the internal ones (see {@link #removeInternalHandler(pHTTPRequestHandler)});
   * with p_dispose, handlers that can be disposed are.
   */
  public void removeAllHandlers(boolean p_dispose)
  {
    if (p_dispose)
    {
      for (pRoute i_route : m_data_routes) dispose(i_route.m_handler);
      for (pHTTPRequestHandler i_handler : m_data_handlers) dispose(i_handler);
    }
    m_data_routes.clear();
    m_data_handlers.clear();
  }

  private static void dispose(pHTTPRequestHandler p_handler)
  {
    if (p_handler instanceof pAbstractHTTPRequestHandler)
    {
      ((pAbstractHTTPRequestHandler)p_handler).dispose();
    }
    else if (p_handler instanceof pHTTPMessageHandler)
    {
      ((pHTTPMessageHandler)p_handler).removeAllHandlers(true);
    }
  }

  /**
   * Drops what the handlers keep in memory.
   */
  public void clearCache()
  {
    for (pRoute i_route : m_data_routes) clearCache(i_route.m_handler);
    for (pHTTPRequestHandler i_handler : m_data_handlers) clearCache(i_handler);
  }

  private static void clearCache(pHTTPRequestHandler p_handler)
  {
    if (p_handler instanceof pAbstractHTTPRequestHandler)
    {
      ((pAbstractHTTPRequestHandler)p_handler).clearCache();
    }
    else if (p_handler instanceof pHTTPMessageHandler)
    {
      ((pHTTPMessageHandler)p_handler).clearCache();
    }
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    pHTTPMessage_Response i_response;
    for (pHTTPRequestHandler i_handler : m_data_internal)
    {
      if (i_handler.isEnabled() && ((i_response = i_handler.handle(p_request)) != null)) return i_response;
    }
    for (pRoute i_route : m_data_routes)
    {
      if (!(i_route.m_key instanceof Pattern) && i_route.m_handler.isEnabled() && i_route.accept(p_request) && ((i_response = i_route.m_handler.handle(p_request)) != null)) return i_response;
    }
    for (pRoute i_route : m_data_routes)
    {
      if ((i_route.m_key instanceof Pattern) && i_route.m_handler.isEnabled() && i_route.accept(p_request) && ((i_response = i_route.m_handler.handle(p_request)) != null)) return i_response;
    }
    for (pHTTPRequestHandler i_handler : m_data_handlers)
    {
      if (!(i_handler instanceof pHTTPRequestHandler_Proxy_URI) && i_handler.isEnabled() && ((i_response = i_handler.handle(p_request)) != null)) return i_response;
    }
    for (pHTTPRequestHandler i_handler : m_data_handlers)
    {
      if ((i_handler instanceof pHTTPRequestHandler_Proxy_URI) && i_handler.isEnabled() && ((i_response = i_handler.handle(p_request)) != null)) return i_response;
    }
    return null;
  }

  /**
   * Passes a body chunk to the internal handlers, the routed handlers the request matches, and
   * the handlers without a route.
   */
  @Override
  public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable
  {
    for (pHTTPRequestHandler i_handler : m_data_internal) i_handler.handleBodyChunk(p_request, p_chunk);
    for (pRoute i_route : m_data_routes) i_route.handleBodyChunk(p_request, p_chunk);
    for (pHTTPRequestHandler i_handler : m_data_handlers) i_handler.handleBodyChunk(p_request, p_chunk);
  }
}
