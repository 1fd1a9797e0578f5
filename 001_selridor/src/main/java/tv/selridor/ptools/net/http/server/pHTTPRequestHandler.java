package tv.selridor.ptools.net.http.server;

/**
 * Answers HTTP requests. A handler that does not answer a request returns null, so that the next
 * handler is tried.
 */
public interface pHTTPRequestHandler
{
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable;

  /**
   * Receives the body of a request piece by piece while it is read, before
   * {@link #handle(pHTTPMessage_Request)} is called.
   */
  public default void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable
  {
  }

  public default void setEnabled(boolean p_set)
  {
  }

  public default boolean isEnabled()
  {
    return true;
  }
}
