package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;

/**
 * Reads typed parameters of requests.
 */
public class pHTTPMessage_RequestUtil
{
  private pHTTPMessage_RequestUtil()
  {
  }

  /**
   * @return a parameter of a form body as boolean: "true", "1", "yes", "on" and "" (a parameter
   * given without value) are true; "false", "0", "no", "off" false; anything else, or no
   * parameter, gives p_default.
   */
  public static boolean getBodyBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default)
  {
    String i_value = p_request.getBody_QueryParameter(p_name);
    if (i_value == null) return p_default;
    i_value = i_value.trim();
    if (i_value.isEmpty() || i_value.equalsIgnoreCase("true") || i_value.equals("1") || i_value.equalsIgnoreCase("yes") || i_value.equalsIgnoreCase("on")) return true;
    if (i_value.equalsIgnoreCase("false") || i_value.equals("0") || i_value.equalsIgnoreCase("no") || i_value.equalsIgnoreCase("off")) return false;
    return p_default;
  }
}
