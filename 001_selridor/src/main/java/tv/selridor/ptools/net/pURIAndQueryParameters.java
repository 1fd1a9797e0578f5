package tv.selridor.ptools.net;

/**
 * A URI split into the part before the query and the query parameters, which can be changed;
 * {@link #toString()} puts them together again.
 */
public class pURIAndQueryParameters extends pQueryParameters
{
  private final String m_data_uri;
  private final String m_data_base;

  public pURIAndQueryParameters(String p_uri)
  {
    super(p_uri, queryStart(p_uri), queryEnd(p_uri));
    m_data_uri = p_uri;
    int i = p_uri.indexOf('?');
    m_data_base = (i < 0) ? stripFragment(p_uri) : p_uri.substring(0, i);
  }

  private static String stripFragment(String p_uri)
  {
    int i = p_uri.indexOf('#');
    return (i < 0) ? p_uri : p_uri.substring(0, i);
  }

  private static int queryStart(String p_uri)
  {
    int i = p_uri.indexOf('?');
    return (i < 0) ? p_uri.length() : i + 1;
  }

  private static int queryEnd(String p_uri)
  {
    int i = p_uri.indexOf('#', queryStart(p_uri));
    return (i < 0) ? p_uri.length() : i;
  }

  /**
   * @return the URI as given.
   */
  public String getURI()
  {
    return m_data_uri;
  }

  /**
   * @return the path, percent-decoded: for "http://h/a%20b?x=1" it is "/a b", for "/a?x" it is "/a".
   */
  public String getPath()
  {
    String i_path = m_data_base;
    int i = i_path.indexOf("://");
    if (i >= 0)
    {
      int j = i_path.indexOf('/', i + 3);
      i_path = (j < 0) ? "/" : i_path.substring(j);
    }
    return decodePath(i_path);
  }

  /**
   * Decodes %XX (UTF-8) in a path; '+' stays.
   */
  public static String decodePath(String p_path)
  {
    if (p_path.indexOf('%') < 0) return p_path;
    return decode(p_path.replace("+", "%2B"));
  }

  /**
   * @return the part before the query, followed by the parameters sorted by name, so that URIs
   * that differ only in the order of their parameters give the same text.
   */
  public String canonicalize()
  {
    StringBuilder i_result = new StringBuilder(m_data_base);
    if (getQueryParameterCount() > 0)
    {
      i_result.append('?');
      appendQuery(i_result, true);
    }
    return i_result.toString();
  }

  protected String getBase()
  {
    return m_data_base;
  }

  @Override
  public String toString()
  {
    if (getQueryParameterCount() == 0) return m_data_base;
    StringBuilder i_result = new StringBuilder(m_data_base);
    i_result.append('?');
    appendQuery(i_result, false);
    return i_result.toString();
  }
}
