package tv.selridor.ptools.net.http.server.util;

import java.nio.charset.StandardCharsets;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Answers with a text (UTF-8) of a MIME type. Unless told to ignore it, a request whose
 * If-Modified-Since is not before the text's date gets 304.
 */
public class pHTTPRequestHandler_TextResponse extends pAbstractHTTPRequestHandler
{
  private final String m_data_mime;
  private final String m_data_text;
  private final long m_data_last_modified;
  private boolean m_flag_ignore_if_modified_since;
  private boolean m_flag_send_last_modified = true;

  /**
   * A text/plain text.
   */
  public pHTTPRequestHandler_TextResponse(String p_text)
  {
    this("text/plain; charset=\"UTF-8\"", p_text);
  }

  /**
   * A text dated now.
   */
  public pHTTPRequestHandler_TextResponse(String p_mime, String p_text)
  {
    this(p_mime, p_text, System.currentTimeMillis());
  }

  public pHTTPRequestHandler_TextResponse(String p_mime, String p_text, long p_last_modified)
  {
    super();
    m_data_mime = p_mime;
    m_data_text = p_text;
    m_data_last_modified = p_last_modified;
  }

  public String getText()
  {
    return m_data_text;
  }

  /**
   * With true, If-Modified-Since is not looked at: the text is always sent.
   */
  public void setIgnoreIfModifiedSince(boolean p_set)
  {
    m_flag_ignore_if_modified_since = p_set;
  }

  /**
   * With false, the response carries no Last-Modified, so the client does not ask again with
   * If-Modified-Since.
   */
  public void sendIfModifiedSince(boolean p_set)
  {
    m_flag_send_last_modified = p_set;
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    return handle(p_request, respond(p_request, m_data_mime, (m_data_text != null) ? m_data_text.getBytes(StandardCharsets.UTF_8) : new byte[0], m_data_last_modified, m_flag_ignore_if_modified_since, m_flag_send_last_modified));
  }

  /**
   * @return 304 if the request's If-Modified-Since is not before p_last_modified, else 200 with
   * the text, its type and (if p_last_modified > 0) Last-Modified.
   */
  public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_mime, String p_text, long p_last_modified)
  {
    return respond(p_request, p_mime, (p_text != null) ? p_text.getBytes(StandardCharsets.UTF_8) : new byte[0], p_last_modified, false, true);
  }

  static pHTTPMessage_Response respond(pHTTPMessage_Request p_request, String p_mime, byte[] p_data, long p_last_modified, boolean p_ignore_since, boolean p_send_last_modified)
  {
    if (!p_ignore_since && (p_request != null) && pHTTPMessageHeaderUtil.isNotModifiedSince(p_request, p_last_modified))
    {
      pHTTPMessage_Response i_response = new pHTTPMessage_Response(304, "Not Modified");
      i_response.setHeaderValue("Last-Modified", pHTTPMessageHeaderUtil.formatDate(p_last_modified));
      return i_response;
    }
    pHTTPMessage_Response i_response = new pHTTPMessage_Response(200, "OK");
    i_response.setContent(p_data);
    if (p_mime != null) i_response.setHeaderValue("Content-Type", p_mime);
    if (p_send_last_modified && (p_last_modified > 0)) i_response.setHeaderValue("Last-Modified", pHTTPMessageHeaderUtil.formatDate(p_last_modified));
    return i_response;
  }
}
