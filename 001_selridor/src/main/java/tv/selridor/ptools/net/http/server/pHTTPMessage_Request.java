package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;

/**
 * An HTTP request as the server read it.
 */
public interface pHTTPMessage_Request extends pHTTPMessage
{
  public String getMethod();

  /**
   * @return the path of the request URI, percent-decoded, without the query.
   */
  public String getPath();

  /**
   * @return the request URI as sent (path and query).
   */
  public String getURI();

  /**
   * @return the query of the request URI (without '?'), or null if it has none.
   */
  public String getQuery();

  /**
   * @return the path followed by the query parameters sorted by name.
   */
  public String getCanonicalURI();

  public String getQueryParameter(String p_name);

  public String getQueryParameter(String p_name, String p_default);

  public pQueryParameters getQueryParameters();

  public int getQueryParameterCount();

  public String getQueryParameterName(int i);

  /**
   * @return a parameter of a form body (application/x-www-form-urlencoded), or null.
   */
  public String getBody_QueryParameter(String p_name);

  public String getBody_QueryParameter(String p_name, String p_default);

  public int getBody_QueryParameterCount();

  public String getBody_QueryParameterName(int i);

  /**
   * @return the value of a cookie of the Cookie header, else of the query parameter
   * "cookie-<name>", or p_default.
   */
  public String getHeader_Cookie(String p_name, String p_default);

  /**
   * @return the tokens and weights of an Accept-like header.
   */
  public pAcceptSet getAcceptSet(CharSequence p_header_name);

  public pHTTPServerConnection getHTTPServerConnection();

  public pHTTPServer getHTTPServer();

  /**
   * @return the address of the client, as text.
   */
  public String getRemoteHost();

  public boolean isRemoteHostLocalhost();
}
