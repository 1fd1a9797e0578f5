package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Reads typed parameters of requests.
 */
public class pHTTPMessage_RequestUtil
{
  private pHTTPMessage_RequestUtil()
  {
  }

  /**
   * @return 405 if the request is not a POST, else null.
   */
  public static pHTTPMessage_Response checkPostMethod(pHTTPMessage_Request p_request)
  {
    return "POST".equals(p_request.getMethod()) ? null : pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
  }

  /**
   * "true", "1", "yes", "on" and "" (a parameter given without value) are true; "false", "0",
   * "no", "off" false; anything else, or no parameter, gives p_default.
   */
  static boolean toBoolean(String p_value, boolean p_default)
  {
    if (p_value == null) return p_default;
    String i_value = p_value.trim();
    if (i_value.isEmpty() || i_value.equalsIgnoreCase("true") || i_value.equals("1") || i_value.equalsIgnoreCase("yes") || i_value.equalsIgnoreCase("on")) return true;
    if (i_value.equalsIgnoreCase("false") || i_value.equals("0") || i_value.equalsIgnoreCase("no") || i_value.equalsIgnoreCase("off")) return false;
    return p_default;
  }

  /**
   * @return a query parameter as boolean (see toBoolean).
   */
  public static boolean getBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default)
  {
    return toBoolean(p_request.getQueryParameter(p_name), p_default);
  }

  /**
   * @return a parameter of a form body as boolean.
   */
  public static boolean getBodyBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default)
  {
    return toBoolean(p_request.getBody_QueryParameter(p_name), p_default);
  }

  public static String getString(pHTTPMessage_Request p_request, String p_name, String p_default)
  {
    return p_request.getQueryParameter(p_name, p_default);
  }
}
