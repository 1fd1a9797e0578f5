package tv.selridor.ptools.net.http.server.util;

import java.util.Date;
import java.util.Locale;

import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * Reads and answers common headers: Content-Type, Content-Length, Content-Disposition, caching.
 */
public class pHTTPMessageHeaderUtil
{
  private static final pRFC1123DateFormat DATE_FORMAT = new pRFC1123DateFormat();

  /**
   * A Content-Type value: the MIME type and its parameters ("text/html; charset=UTF-8").
   */
  public static class pContentType
  {
    private final String m_data_mime;
    private final String m_data_value;

    public pContentType(String p_value)
    {
      super();
      m_data_value = p_value;
      int i = p_value.indexOf(';');
      m_data_mime = ((i < 0) ? p_value : p_value.substring(0, i)).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the MIME type in lower case, without parameters.
     */
    public String getMIMEType()
    {
      return m_data_mime;
    }

    /**
     * @return the value of a parameter (quotes removed), or null.
     */
    public String getParameter(String p_name)
    {
      String[] i_parts = m_data_value.split(";");
      for (int i = 1; i < i_parts.length; i++)
      {
        int j = i_parts[i].indexOf('=');
        if ((j > 0) && i_parts[i].substring(0, j).trim().equalsIgnoreCase(p_name))
        {
          return unquote(i_parts[i].substring(j + 1).trim());
        }
      }
      return null;
    }

    @Override
    public String toString()
    {
      return m_data_value;
    }
  }

  private pHTTPMessageHeaderUtil()
  {
  }

  static String unquote(String p_value)
  {
    if ((p_value.length() >= 2) && (p_value.charAt(0) == '"') && (p_value.charAt(p_value.length() - 1) == '"'))
    {
      return p_value.substring(1, p_value.length() - 1);
    }
    return p_value;
  }

  /**
   * @return the Content-Type of the message, or null if it has none.
   */
  public static pContentType getHeader_ContentType(pHTTPMessageHeader p_header)
  {
    String i_value = (p_header == null) ? null : p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE);
    return ((i_value == null) || i_value.trim().isEmpty()) ? null : new pContentType(i_value);
  }

  /**
   * @return the MIME type of the Content-Type (lower case, no parameters), or null.
   */
  public static String getHeader_MIMEType(pHTTPMessageHeader p_header)
  {
    pContentType i_type = getHeader_ContentType(p_header);
    return (i_type == null) ? null : i_type.getMIMEType();
  }

  /**
   * @return the charset parameter of the Content-Type, or null.
   */
  public static String getContentType_Charset(pHTTPMessageHeader p_header)
  {
    pContentType i_type = getHeader_ContentType(p_header);
    return (i_type == null) ? null : i_type.getParameter("charset");
  }

  /**
   * @return the Content-Length, or -1 if absent or not a number.
   */
  public static long getHeader_ContentLength(pHTTPMessageHeader p_header)
  {
    String i_value = (p_header == null) ? null : p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_LENGTH);
    if (i_value == null) return -1;
    try
    {
      return Long.parseLong(i_value.trim());
    }
    catch (NumberFormatException ex)
    {
      return -1;
    }
  }

  /**
   * @return the file name of the Content-Disposition (filename*= preferred), or null. With
   * p_secure only the last part of a name holding a path is kept.
   */
  public static String getContentDisposition_Filename(pHTTPMessageHeader p_header, boolean p_secure)
  {
    String i_value = (p_header == null) ? null : p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_DISPOSITION);
    if (i_value == null) return null;
    String i_name = null;
    for (String i_part : i_value.split(";"))
    {
      int i = i_part.indexOf('=');
      if (i < 0) continue;
      String i_key = i_part.substring(0, i).trim().toLowerCase(Locale.ROOT);
      String i_val = i_part.substring(i + 1).trim();
      if (i_key.equals("filename*"))
      {
        int j = i_val.indexOf("''");
        i_name = pQueryParameters.decode(((j < 0) ? i_val : i_val.substring(j + 2)).replace("+", "%2B"));
        break;
      }
      else if (i_key.equals("filename"))
      {
        i_name = unquote(i_val);
      }
    }
    if ((i_name != null) && p_secure)
    {
      i_name = i_name.substring(Math.max(i_name.lastIndexOf('/'), i_name.lastIndexOf('\\')) + 1);
      if (i_name.equals("..") || i_name.equals(".")) i_name = "";
    }
    return ((i_name == null) || i_name.isEmpty()) ? null : i_name;
  }

  /**
   * @return whether a response received at p_date is out of date by its Cache-Control
   * (no-cache, no-store, max-age) or Expires header; without those it is not.
   */
  public static boolean hasExpired(pHTTPMessageHeader p_header, long p_date)
  {
    long i_now = System.currentTimeMillis();
    String i_cache = p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CACHE_CONTROL);
    if (i_cache != null)
    {
      for (String i_part : i_cache.toLowerCase(Locale.ROOT).split(","))
      {
        i_part = i_part.trim();
        if (i_part.equals("no-cache") || i_part.equals("no-store")) return true;
        if (i_part.startsWith("max-age="))
        {
          try
          {
            return p_date + Long.parseLong(unquote(i_part.substring(8).trim())) * 1000L < i_now;
          }
          catch (NumberFormatException ex)
          {
            return true;
          }
        }
      }
    }
    String i_expires = p_header.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_EXPIRES);
    if (i_expires != null)
    {
      Date i_date = DATE_FORMAT.parse(i_expires);
      return (i_date == null) || (i_date.getTime() < i_now);
    }
    return false;
  }

  /**
   * @return the time to give as Last-Modified for the object: its own if it keeps one, else now.
   */
  public static long lastModified(pHTTPMessage_Request p_request, Object p_target)
  {
    if (p_target instanceof pHasLastModified) return ((pHasLastModified)p_target).lastModified();
    return System.currentTimeMillis();
  }

  /**
   * @return whether the request's If-Modified-Since is at or after p_date (to the second).
   */
  static boolean isNotModifiedSince(pHTTPMessage_Request p_request, long p_date)
  {
    Date i_since = DATE_FORMAT.parse(p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_IF_MODIFIED_SINCE));
    return (i_since != null) && (p_date > 0) && (p_date / 1000L <= i_since.getTime() / 1000L);
  }

  /**
   * @return a 304 answer if the object did not change since the request's If-Modified-Since,
   * else null (the caller answers in full).
   */
  public static pHTTPMessage_Response handleLastModified(pHTTPMessage_Request p_request, pHasLastModified p_target, String p_mime)
  {
    long i_date = lastModified(p_request, p_target);
    if (!isNotModifiedSince(p_request, i_date)) return null;
    pHTTPMessage_Response i_response = new pHTTPMessage_Response(304, "Not Modified");
    i_response.setHeaderValue("Last-Modified", DATE_FORMAT.format(i_date));
    if (p_mime != null) i_response.setHeaderValue("Content-Type", p_mime);
    return i_response;
  }

  static String formatDate(long p_date)
  {
    return DATE_FORMAT.format(p_date);
  }
}
