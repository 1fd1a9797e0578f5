/*
 * Gives request handlers a static entry point for conditional answers by Last-Modified date. The
 * call is passed unchanged to pHTTPMessageHeaderUtil, so this class adds no behaviour of its own.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * Helpers for request handlers.
 */
public class pHTTPRequestHandlerUtil
{
  /**
   * Private, so no code outside the class can create an instance.
   */
  private pHTTPRequestHandlerUtil()
  {
  }

  /**
   * @see pHTTPMessageHeaderUtil#handleLastModified(pHTTPMessage_Request, pHasLastModified, String)
   */
  public static pHTTPMessage_Response handleLastModified(pHTTPMessage_Request p_request, pHasLastModified p_target, String p_mime)
  {
    return pHTTPMessageHeaderUtil.handleLastModified(p_request, p_target, p_mime);
  }
}
