package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Shared responses; copy them before changing.
 */
public class pHTTPMessage_ResponseUtil
{
  /**
   * 200 OK, not to be cached.
   */
  public static final pHTTPMessage_Response RESPONSE_200_NOCACHE = pHTTPServerUtil.setNoCache(new pHTTPMessage_Response(200, "OK"));

  private pHTTPMessage_ResponseUtil()
  {
  }
}
