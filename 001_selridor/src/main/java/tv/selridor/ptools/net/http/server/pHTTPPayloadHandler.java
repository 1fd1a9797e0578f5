package tv.selridor.ptools.net.http.server;

/**
 * A handler that only takes the bodies of requests ({@link #handleBodyChunk}) and answers none:
 * the server hands every body chunk to each of its handlers.
 */
public class pHTTPPayloadHandler implements pHTTPRequestHandler
{
  public pHTTPPayloadHandler()
  {
    super();
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    return null;
  }
}
