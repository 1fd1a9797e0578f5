package tv.selridor.ptools.net.http.server;

/**
 * The header lines of an HTTP message. Names are matched without regard to case; the
 * LHEADER_NAME_* constants hold them in lower case.
 */
public interface pHTTPMessageHeader
{
  public static final String LHEADER_NAME_ACCEPT = "accept";
  public static final String LHEADER_NAME_ACCEPT_CHARSET = "accept-charset";
  public static final String LHEADER_NAME_ACCEPT_ENCODING = "accept-encoding";
  public static final String LHEADER_NAME_ACCEPT_LANGUAGE = "accept-language";
  public static final String LHEADER_NAME_ACCEPT_RANGES = "accept-ranges";
  public static final String LHEADER_NAME_CACHE_CONTROL = "cache-control";
  public static final String LHEADER_NAME_CONNECTION = "connection";
  public static final String LHEADER_NAME_CONTENT_DISPOSITION = "content-disposition";
  public static final String LHEADER_NAME_CONTENT_LENGTH = "content-length";
  public static final String LHEADER_NAME_CONTENT_TYPE = "content-type";
  public static final String LHEADER_NAME_COOKIE = "cookie";
  public static final String LHEADER_NAME_DATE = "date";
  public static final String LHEADER_NAME_EXPECT = "expect";
  public static final String LHEADER_NAME_EXPIRES = "expires";
  public static final String LHEADER_NAME_HOST = "host";
  public static final String LHEADER_NAME_IF_MODIFIED_SINCE = "if-modified-since";
  public static final String LHEADER_NAME_LAST_MODIFIED = "last-modified";
  public static final String LHEADER_NAME_RANGE = "range";
  public static final String LHEADER_NAME_SET_COOKIE = "set-cookie";
  public static final String LHEADER_NAME_STRICT_TRANSPORT_SECURITY = "strict-transport-security";
  public static final String LHEADER_NAME_TRANSFER_ENCODING = "transfer-encoding";
  public static final String LHEADER_NAME_USER_AGENT = "user-agent";
  public static final String LHEADER_NAME_VARY = "vary";
  public static final String LHEADER_NAME_VIA = "via";

  /**
   * The request headers that select a variant of a resource, e.g. as part of a cache key.
   */
  public static final String[] HEADER_NAMES_LACCEPT = new String[] { LHEADER_NAME_ACCEPT, LHEADER_NAME_ACCEPT_CHARSET, LHEADER_NAME_ACCEPT_ENCODING, LHEADER_NAME_ACCEPT_LANGUAGE };

  /**
   * @return the value of the header, or null if the message has no such header.
   */
  public String getHeaderValue(CharSequence p_name);

  public int getHeaderCount();

  /**
   * @return the name of the i-th header, as first set.
   */
  public String getHeaderName(int i);

  /**
   * Sets (or, with a null value, removes) a header.
   */
  public void setHeaderValue(String p_name, String p_value);
}
