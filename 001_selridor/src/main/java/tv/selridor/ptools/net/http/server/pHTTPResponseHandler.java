package tv.selridor.ptools.net.http.server;

/**
 * Changes or replaces the response a request handler gave (which may be null).
 */
public interface pHTTPResponseHandler
{
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) throws Throwable;

  public default boolean isEnabled()
  {
    return true;
  }
}
