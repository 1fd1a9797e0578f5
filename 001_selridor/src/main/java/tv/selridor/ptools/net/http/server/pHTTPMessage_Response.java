package tv.selridor.ptools.net.http.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP response: a code, a status text, headers and a body. The body is either bytes held in
 * memory ({@link #setContent(byte[])}) or a {@link pBody} written when the response is sent,
 * e.g. a part of a file. The shared RESPONSE_* instances must not be changed: copy them first
 * with {@link #pHTTPMessage_Response(pHTTPMessage_Response)}.
 */
public class pHTTPMessage_Response extends pDefaultHTTPMessageHeader implements pHTTPMessage
{
  /**
   * A body that is written when the response is sent.
   */
  public interface pBody
  {
    /**
     * @return the number of bytes {@link #write(OutputStream)} writes, or -1 if not known before
     * (the body is then sent chunked).
     */
    public long getLength();

    public void write(OutputStream p_out) throws IOException;
  }

  public static final pHTTPMessage_Response RESPONSE_200 = new pHTTPMessage_Response(200, "OK");
  public static final pHTTPMessage_Response RESPONSE_403 = new pHTTPMessage_Response(403, "Forbidden");
  public static final pHTTPMessage_Response RESPONSE_FORBIDDEN = RESPONSE_403;
  public static final pHTTPMessage_Response RESPONSE_404 = new pHTTPMessage_Response(404, "Not Found");
  public static final pHTTPMessage_Response RESPONSE_404_JSON = new pHTTPMessage_Response(404, "Not Found", "{}");
  public static final pHTTPMessage_Response RESPONSE_METHOD_NOT_ALLOWED = new pHTTPMessage_Response(405, "Method Not Allowed");
  public static final pHTTPMessage_Response RESPONSE_CONFLICT = new pHTTPMessage_Response(409, "Conflict");
  public static final pHTTPMessage_Response RESPONSE_500 = new pHTTPMessage_Response(500, "Internal Server Error");

  static
  {
    RESPONSE_404_JSON.setHeaderValue("Content-Type", "application/json; charset=\"UTF-8\"");
  }

  private int m_data_code;
  private String m_data_status;
  private byte[] m_data_content;
  private pBody m_data_body;

  public pHTTPMessage_Response(int p_code, String p_status)
  {
    super();
    m_data_code = p_code;
    m_data_status = (p_status != null) ? p_status : getDefaultStatus(p_code);
  }

  /**
   * A response whose body is the given text in UTF-8.
   */
  public pHTTPMessage_Response(int p_code, String p_status, String p_body)
  {
    this(p_code, p_status);
    if (p_body != null) m_data_content = p_body.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A 200 response whose body is the given text in UTF-8.
   */
  public pHTTPMessage_Response(String p_body)
  {
    this(200, "OK", p_body);
  }

  /**
   * A copy of another response: code, status, headers and body.
   */
  public pHTTPMessage_Response(pHTTPMessage_Response p_response)
  {
    super(p_response);
    m_data_code = p_response.m_data_code;
    m_data_status = p_response.m_data_status;
    m_data_content = p_response.m_data_content;
    m_data_body = p_response.m_data_body;
  }

  public int getCode()
  {
    return m_data_code;
  }

  public String getStatus()
  {
    return m_data_status;
  }

  public void setStatus(String p_status)
  {
    m_data_status = p_status;
  }

  /**
   * @return the body held in memory, or null.
   */
  public byte[] getContent()
  {
    return m_data_content;
  }

  public void setContent(byte[] p_content)
  {
    m_data_content = p_content;
    m_data_body = null;
  }

  /**
   * @return the body written on sending, or null.
   */
  public pBody getBody()
  {
    return m_data_body;
  }

  public void setBody(pBody p_body)
  {
    m_data_body = p_body;
    m_data_content = null;
  }

  /**
   * @return whether the code is one HTTP defines (100 to 599).
   */
  public static boolean isValidHTTPCode(int p_code)
  {
    return (p_code >= 100) && (p_code <= 599);
  }

  public static String getDefaultStatus(int p_code)
  {
    switch (p_code)
    {
    case 100: return "Continue";
    case 200: return "OK";
    case 201: return "Created";
    case 204: return "No Content";
    case 206: return "Partial Content";
    case 301: return "Moved Permanently";
    case 302: return "Found";
    case 303: return "See Other";
    case 304: return "Not Modified";
    case 307: return "Temporary Redirect";
    case 400: return "Bad Request";
    case 401: return "Unauthorized";
    case 403: return "Forbidden";
    case 404: return "Not Found";
    case 405: return "Method Not Allowed";
    case 409: return "Conflict";
    case 411: return "Length Required";
    case 413: return "Payload Too Large";
    case 416: return "Range Not Satisfiable";
    case 422: return "Unprocessable Entity";
    case 500: return "Internal Server Error";
    case 501: return "Not Implemented";
    case 503: return "Service Unavailable";
    default: return "";
    }
  }

  @Override
  public String toString()
  {
    return new StringBuilder().append(m_data_code).append(' ').append(m_data_status).toString();
  }
}
