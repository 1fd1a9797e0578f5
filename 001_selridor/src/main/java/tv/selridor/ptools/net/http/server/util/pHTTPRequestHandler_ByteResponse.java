package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Answers with fixed bytes of a MIME type; a request whose If-Modified-Since is not before the
 * bytes' date gets 304.
 */
public class pHTTPRequestHandler_ByteResponse extends pAbstractHTTPRequestHandler
{
  private final String m_data_mime;
  private final byte[] m_data_bytes;
  private final long m_data_last_modified;

  public pHTTPRequestHandler_ByteResponse(String p_mime, byte[] p_data, long p_last_modified)
  {
    super();
    m_data_mime = p_mime;
    m_data_bytes = p_data;
    m_data_last_modified = p_last_modified;
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    return handle(p_request, handle(p_request, m_data_mime, m_data_bytes, m_data_last_modified));
  }

  /**
   * @return 304 if the request's If-Modified-Since is not before p_last_modified, else 200 with
   * the bytes, their type and (if p_last_modified > 0) Last-Modified.
   */
  public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_mime, byte[] p_data, long p_last_modified)
  {
    return pHTTPRequestHandler_TextResponse.respond(p_request, p_mime, p_data, p_last_modified, false, true);
  }
}
