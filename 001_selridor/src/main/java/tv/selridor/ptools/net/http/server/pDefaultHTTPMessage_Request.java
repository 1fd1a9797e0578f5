/*
 * Holds one HTTP request. The constructor keeps the method and the raw URI, parses the URI into
 * path and query parameters through pURIAndQueryParameters, and cuts the raw query off at the
 * first '?'. The server then sets the protocol and any form-body parameters through the
 * package-private setters, before handlers see the request. Header lookups use the inherited
 * header store, and the cookie lookup falls back to query parameters. A concurrent map holds
 * values attached for the request's lifetime, and the nested filter classes select requests by
 * path for routing.
 */
package tv.selridor.ptools.net.http.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.util.pHasValues;

/**
 * A request read by the server, or made by code to pass a request on internally. Values put on it
 * ({@link pHasValues}) live as long as the request, e.g. the user session found for it.
 */
public class pDefaultHTTPMessage_Request extends pDefaultHTTPMessageHeader implements pHTTPMessage_Request, pHasValues
{
  /**
   * Selects requests, e.g. for a handler route.
   */
  public interface pHTTPMessage_RequestFilter
  {
    /**
     * Returns true to select the request; a route built on a filter calls its handler only then.
     */
    public boolean accept(pHTTPMessage_Request p_request);
  }

  /**
   * Accepts requests whose path is exactly the given one.
   */
  public static class pDefaultHTTPMessage_RequestFilter implements pHTTPMessage_RequestFilter
  {
    private final String m_data_uri;

    public pDefaultHTTPMessage_RequestFilter(String p_uri)
    {
      super();
      m_data_uri = p_uri;
    }

    public String getURI()
    {
      return m_data_uri;
    }

    @Override
    public boolean accept(pHTTPMessage_Request p_request)
    {
      // Exact, case-sensitive comparison with the decoded path, so "/a" accepts neither "/a/" nor
      // "/A", and a query never affects the match.
      return m_data_uri.equals(p_request.getPath());
    }

    @Override
    public String toString()
    {
      return m_data_uri;
    }
  }

  /**
   * Accepts requests whose path starts with the prefix and, if an extension is given, ends with it.
   */
  public static class pDefaultHTTPMessage_RequestFilter_Filename implements pHTTPMessage_RequestFilter
  {
    private final String m_data_prefix;
    /**
     * Null means any ending is accepted.
     */
    private final String m_data_ext;

    public pDefaultHTTPMessage_RequestFilter_Filename(String p_prefix, String p_ext)
    {
      super();
      m_data_prefix = p_prefix;
      m_data_ext = p_ext;
    }

    public String getPrefix()
    {
      return m_data_prefix;
    }

    @Override
    public boolean accept(pHTTPMessage_Request p_request)
    {
      String i_path = p_request.getPath();
      if (!i_path.startsWith(m_data_prefix)) return false;
      // The length check keeps prefix and extension from sharing characters: prefix "/a.png" with
      // extension ".png" rejects the path "/a.png", because its length 6 is less than 6 + 4.
      return (m_data_ext == null) || ((i_path.length() >= m_data_prefix.length() + m_data_ext.length()) && i_path.endsWith(m_data_ext));
    }

    @Override
    public String toString()
    {
      return (m_data_ext == null) ? m_data_prefix + "*" : m_data_prefix + "*" + m_data_ext;
    }
  }

  private final pHTTPServerConnection m_data_connection;
  private final String m_data_method;
  private final String m_data_uri;
  private final String m_data_query;
  private final pURIAndQueryParameters m_data_params;
  /**
   * Stays "HTTP/1.1" for requests built in code, since only the server calls setProtocol.
   */
  private String m_data_protocol = "HTTP/1.1";
  /**
   * Null until the server reads a form body; the body getters below treat null as having no
   * parameters.
   */
  private pQueryParameters m_data_body_params;
  /**
   * ConcurrentHashMap takes no null keys or values, which is why putValue turns a null value into
   * a removal and getValue checks for a null attribute.
   */
  private final Map<String, Object> m_data_values = new ConcurrentHashMap<String, Object>();

  public pDefaultHTTPMessage_Request(pHTTPServerConnection p_connection, String p_method, String p_uri)
  {
    super();
    m_data_connection = p_connection;
    m_data_method = p_method;
    m_data_uri = p_uri;
    m_data_params = new pURIAndQueryParameters(p_uri);
    // "/a?x=1&y=2" gives the query "x=1&y=2"; "/a?" gives "" rather than null, and "/a" gives
    // null.
    int i = p_uri.indexOf('?');
    m_data_query = (i < 0) ? null : p_uri.substring(i + 1);
  }

  public String getProtocol()
  {
    return m_data_protocol;
  }

  void setProtocol(String p_protocol)
  {
    m_data_protocol = p_protocol;
  }

  /**
   * Sets the parameters of the body, read by the server from a form body.
   */
  void setBody_QueryParameters(pQueryParameters p_params)
  {
    m_data_body_params = p_params;
  }

  @Override
  public String getMethod()
  {
    return m_data_method;
  }

  @Override
  public String getPath()
  {
    // Comes from the parsed parameters, so it is decoded and query-free, unlike getURI.
    return m_data_params.getPath();
  }

  @Override
  public String getURI()
  {
    return m_data_uri;
  }

  @Override
  public String getQuery()
  {
    return m_data_query;
  }

  @Override
  public String getCanonicalURI()
  {
    return m_data_params.canonicalize();
  }

  @Override
  public String getQueryParameter(String p_name)
  {
    return m_data_params.getQueryParameter(p_name);
  }

  @Override
  public String getQueryParameter(String p_name, String p_default)
  {
    return m_data_params.getQueryParameter(p_name, p_default);
  }

  @Override
  public pQueryParameters getQueryParameters()
  {
    return m_data_params;
  }

  @Override
  public int getQueryParameterCount()
  {
    return m_data_params.getQueryParameterCount();
  }

  @Override
  public String getQueryParameterName(int i)
  {
    return m_data_params.getQueryParameterName(i);
  }

  @Override
  public String getBody_QueryParameter(String p_name)
  {
    return (m_data_body_params == null) ? null : m_data_body_params.getQueryParameter(p_name);
  }

  @Override
  public String getBody_QueryParameter(String p_name, String p_default)
  {
    return (m_data_body_params == null) ? p_default : m_data_body_params.getQueryParameter(p_name, p_default);
  }

  @Override
  public int getBody_QueryParameterCount()
  {
    return (m_data_body_params == null) ? 0 : m_data_body_params.getQueryParameterCount();
  }

  @Override
  public String getBody_QueryParameterName(int i)
  {
    return m_data_body_params.getQueryParameterName(i);
  }

  /**
   * A cookie the Cookie header lacks is taken from the query parameter "cookie-<name>", as the
   * links handed to clients that send no cookies (DLNA renderers) carry it.
   */
  @Override
  public String getHeader_Cookie(String p_name, String p_default)
  {
    String i_cookies = getHeaderValue(LHEADER_NAME_COOKIE);
    if (i_cookies == null) return getQueryParameter("cookie-" + p_name, p_default);
    // The server joins repeated Cookie header lines with "; ", so this split searches the cookies
    // of all of them.
    for (String i_cookie : i_cookies.split(";"))
    {
      int i = i_cookie.indexOf('=');
      // A positive index skips entries with an empty name such as "=x". The name is trimmed and
      // compared case-sensitively, and the first match wins when a name repeats.
      if ((i > 0) && i_cookie.substring(0, i).trim().equals(p_name))
      {
        String i_value = i_cookie.substring(i + 1).trim();
        // Removes one pair of surrounding quotes: "\"abc\"" gives abc. A lone quote character has
        // length 1 and is returned as it is.
        if ((i_value.length() >= 2) && (i_value.charAt(0) == '"') && (i_value.charAt(i_value.length() - 1) == '"'))
        {
          i_value = i_value.substring(1, i_value.length() - 1);
        }
        return i_value;
      }
    }
    // A cookie missing from a present header also falls back to the query parameter.
    return getQueryParameter("cookie-" + p_name, p_default);
  }

  @Override
  public pAcceptSet getAcceptSet(CharSequence p_header_name)
  {
    // The header value is null when the request lacks that header.
    return new pAcceptSet(getHeaderValue(p_header_name));
  }

  @Override
  public pHTTPServerConnection getHTTPServerConnection()
  {
    return m_data_connection;
  }

  @Override
  public pHTTPServer getHTTPServer()
  {
    // Requests made in code may have no connection; the connection-based getters then give null or
    // false.
    return (m_data_connection == null) ? null : m_data_connection.getHTTPServer();
  }

  @Override
  public String getRemoteHost()
  {
    InetSocketAddress i_address = (m_data_connection == null) ? null : m_data_connection.getRemoteInetSocketAddress();
    if (i_address == null) return null;
    InetAddress i_inet = i_address.getAddress();
    // Numeric text for a resolved address; for an unresolved one, the host string it was created
    // with.
    return (i_inet != null) ? i_inet.getHostAddress() : i_address.getHostString();
  }

  @Override
  public boolean isRemoteHostLocalhost()
  {
    InetSocketAddress i_address = (m_data_connection == null) ? null : m_data_connection.getRemoteInetSocketAddress();
    return (i_address != null) && (i_address.getAddress() != null) && i_address.getAddress().isLoopbackAddress();
  }

  @Override
  public Object getValue(CharSequence p_attribute)
  {
    // Looks up by toString, so any CharSequence with the same characters finds the value.
    return (p_attribute == null) ? null : m_data_values.get(p_attribute.toString());
  }

  @Override
  public void putValue(String p_variable, Object p_value)
  {
    if (p_value == null)
    {
      m_data_values.remove(p_variable);
    }
    else
    {
      m_data_values.put(p_variable, p_value);
    }
  }

  private static boolean userAgentContains(pHTTPMessage_Request p_request, String p_text)
  {
    String i_agent = p_request.getHeaderValue(LHEADER_NAME_USER_AGENT);
    // Case-sensitive substring test; a missing User-Agent header gives false.
    return (i_agent != null) && i_agent.contains(p_text);
  }

  public static boolean userAgentIsIPAD(pHTTPMessage_Request p_request)
  {
    return userAgentContains(p_request, "iPad");
  }

  public static boolean userAgentIsIPhone(pHTTPMessage_Request p_request)
  {
    // An iPod counts as an iPhone.
    return userAgentContains(p_request, "iPhone") || userAgentContains(p_request, "iPod");
  }

  public static boolean userAgentIsIOS(pHTTPMessage_Request p_request)
  {
    return userAgentIsIPAD(p_request) || userAgentIsIPhone(p_request);
  }

  @Override
  public String toString()
  {
    StringBuilder i_result = new StringBuilder();
    // The first line reads like "GET /a?x=1 HTTP/1.1"; the body is never included.
    i_result.append(m_data_method).append(' ').append(m_data_uri).append(' ').append(m_data_protocol).append('\n');
    for (int i = 0, n = getHeaderCount(); i < n; i++)
    {
      i_result.append(getHeaderName(i)).append(": ").append(getHeaderValue(getHeaderName(i))).append('\n');
    }
    return i_result.toString();
  }
}
