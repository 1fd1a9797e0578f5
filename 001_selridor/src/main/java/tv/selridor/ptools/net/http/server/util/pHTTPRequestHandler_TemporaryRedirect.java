package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Answers 307 Temporary Redirect to a URL (the method and body are to be sent again there).
 */
public class pHTTPRequestHandler_TemporaryRedirect extends pAbstractHTTPRequestHandler
{
  private final int m_data_code;

  public pHTTPRequestHandler_TemporaryRedirect(String p_url)
  {
    this(p_url, 307);
  }

  pHTTPRequestHandler_TemporaryRedirect(String p_url, int p_code)
  {
    super();
    m_data_code = p_code;
    setHeaderValue(p_code, "Location", p_url);
  }

  /**
   * Sets a header of the redirect response.
   */
  public void setHeaderValue(String p_name, String p_value)
  {
    setHeaderValue(m_data_code, p_name, p_value);
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    return handle(p_request, new pHTTPMessage_Response(m_data_code, pHTTPMessage_Response.getDefaultStatus(m_data_code)));
  }
}
