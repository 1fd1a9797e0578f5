/*
 * Serves class-path resources over HTTP, either one fixed resource or any resource below a
 * resource prefix that matches a request path below a URI prefix. In prefix mode, handle cuts the
 * URI prefix off the request path and refuses any ".." segment. It then joins the rest to the
 * resource prefix and picks a MIME type from the file extension. read loads the bytes through the
 * given class and can keep them in a shared map when memory caching is on. Every response,
 * including 403 and 404, goes through the base class's handle(request, response).
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Serves class-path resources: either one resource, or those below a resource prefix for the
 * request paths below a URI prefix ({@code <uri prefix>/css/a.css} gets
 * {@code <resource prefix>/css/a.css}, looked up next to the class given).
 */
public class pHTTPRequestHandler_ResourceResponse extends pAbstractHTTPRequestHandler
{
  private final Class<?> m_data_class;
  private final String m_data_uri_prefix;
  private final String m_data_mime;
  private final String m_data_resource;
  /**
   * Set once at construction and sent as the date of every resource, so If-Modified-Since answers
   * stay the same for this handler's whole life.
   */
  private final long m_data_last_modified = System.currentTimeMillis();
  /**
   * Keys are resource names exactly as passed to getResourceAsStream; the concurrent map lets
   * parallel handle calls read and fill it.
   */
  private final Map<String, byte[]> m_data_memory = new ConcurrentHashMap<String, byte[]>();
  private volatile String m_data_resource_prefix;
  private volatile boolean m_flag_text_only;
  private volatile boolean m_flag_memory_cache;

  /**
   * Serves the resources below a URI prefix; see {@link #setResourcePrefix(String)}.
   */
  public pHTTPRequestHandler_ResourceResponse(String p_uri_prefix, Class<?> p_class)
  {
    super();
    m_data_uri_prefix = p_uri_prefix;
    m_data_class = p_class;
    m_data_mime = null;
    m_data_resource = null;
    // Empty by default, so names resolve relative to the class's package.
    m_data_resource_prefix = "";
  }

  /**
   * Serves one resource with a MIME type.
   */
  public pHTTPRequestHandler_ResourceResponse(String p_mime, Class<?> p_class, String p_resource)
  {
    super();
    m_data_uri_prefix = null;
    m_data_class = p_class;
    m_data_mime = p_mime;
    m_data_resource = p_resource;
  }

  /**
   * The resource path (relative to the class, or absolute with a leading '/') the URI prefix stands for.
   */
  public void setResourcePrefix(String p_prefix)
  {
    m_data_resource_prefix = (p_prefix == null) ? "" : p_prefix;
  }

  /**
   * With true, text types (text/*, JavaScript, JSON, SVG) are sent with charset UTF-8.
   */
  public void setTextOnly(boolean p_set)
  {
    m_flag_text_only = p_set;
  }

  public void setMemoryCache(boolean p_set)
  {
    m_flag_memory_cache = p_set;
    // Switching caching off drops the stored bytes, so a later switch back on starts empty.
    if (!p_set) m_data_memory.clear();
  }

  @Override
  public void clearCache()
  {
    m_data_memory.clear();
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    String i_resource;
    String i_mime;
    if (m_data_resource != null)
    {
      i_resource = m_data_resource;
      i_mime = m_data_mime;
    }
    else
    {
      String i_path = p_request.getPath();
      // Paths outside the URI prefix get null, not an error response.
      if (!i_path.startsWith(m_data_uri_prefix)) return null;
      String i_rel = i_path.substring(m_data_uri_prefix.length());
      while (i_rel.startsWith("/")) i_rel = i_rel.substring(1);
      for (String i_part : i_rel.split("/"))
      {
        // Rejecting ".." before any name is built keeps requests from reaching resources above the
        // resource prefix.
        if (i_part.equals("..")) return handle(p_request, new pHTTPMessage_Response(403, "Forbidden"));
      }
      String i_prefix = m_data_resource_prefix;
      // Prefix "web" or "web/" with "css/a.css" both give "web/css/a.css".
      i_resource = i_prefix.isEmpty() ? i_rel : (i_prefix.endsWith("/") ? i_prefix + i_rel : i_prefix + "/" + i_rel);
      i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_rel, "application/octet-stream");
    }
    // A type that already has a parameter is left as it is; "text/css" becomes text/css;
    // charset="UTF-8".
    if (m_flag_text_only && isText(i_mime) && (i_mime.indexOf(';') < 0)) i_mime = i_mime + "; charset=\"UTF-8\"";
    byte[] i_data = read(i_resource);
    if (i_data == null) return handle(p_request, new pHTTPMessage_Response(404, "Not Found"));
    // false and true mean If-Modified-Since is honoured and Last-Modified is sent.
    return handle(p_request, pHTTPRequestHandler_TextResponse.respond(p_request, i_mime, i_data, m_data_last_modified, false, true));
  }

  private static boolean isText(String p_mime)
  {
    return p_mime.startsWith("text/") || p_mime.equals("application/javascript") || p_mime.equals("application/json") || p_mime.equals("image/svg+xml") || p_mime.equals("application/manifest+json");
  }

  private byte[] read(String p_resource) throws IOException
  {
    byte[] i_data = m_flag_memory_cache ? m_data_memory.get(p_resource) : null;
    if (i_data != null) return i_data;
    try (InputStream i_in = m_data_class.getResourceAsStream(p_resource))
    {
      // Missing resources are never stored, so each request for one looks it up again.
      if (i_in == null) return null;
      ByteArrayOutputStream i_out = new ByteArrayOutputStream();
      byte[] i_buffer = new byte[8192];
      int n;
      while ((n = i_in.read(i_buffer)) >= 0) i_out.write(i_buffer, 0, n);
      i_data = i_out.toByteArray();
    }
    if (m_flag_memory_cache) m_data_memory.put(p_resource, i_data);
    return i_data;
  }
}
