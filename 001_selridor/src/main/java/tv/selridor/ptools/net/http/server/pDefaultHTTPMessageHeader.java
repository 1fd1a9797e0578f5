package tv.selridor.ptools.net.http.server;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Headers kept in the order they were first set; a name is looked up without regard to case.
 */
public class pDefaultHTTPMessageHeader implements pHTTPMessageHeader
{
  private final ArrayList<String> m_data_names = new ArrayList<String>();
  private final ArrayList<String> m_data_values = new ArrayList<String>();

  public pDefaultHTTPMessageHeader()
  {
    super();
  }

  /**
   * Copies the response headers of a connection (the status line, which has no name, is left out).
   * Where a header came several times, the last value is kept.
   */
  public pDefaultHTTPMessageHeader(URLConnection p_connection)
  {
    this();
    for (Map.Entry<String, List<String>> i_entry : p_connection.getHeaderFields().entrySet())
    {
      if ((i_entry.getKey() != null) && (i_entry.getValue() != null) && !i_entry.getValue().isEmpty())
      {
        setHeaderValue(i_entry.getKey(), i_entry.getValue().get(i_entry.getValue().size() - 1));
      }
    }
  }

  /**
   * Copies the headers of another message.
   */
  protected pDefaultHTTPMessageHeader(pHTTPMessageHeader p_header)
  {
    this();
    if (p_header != null)
    {
      for (int i = 0, n = p_header.getHeaderCount(); i < n; i++)
      {
        setHeaderValue(p_header.getHeaderName(i), p_header.getHeaderValue(p_header.getHeaderName(i)));
      }
    }
  }

  private int indexOf(CharSequence p_name)
  {
    if (p_name == null) return -1;
    String i_name = p_name.toString();
    for (int i = 0, n = m_data_names.size(); i < n; i++)
    {
      if (m_data_names.get(i).equalsIgnoreCase(i_name)) return i;
    }
    return -1;
  }

  @Override
  public String getHeaderValue(CharSequence p_name)
  {
    int i = indexOf(p_name);
    return (i < 0) ? null : m_data_values.get(i);
  }

  @Override
  public int getHeaderCount()
  {
    return m_data_names.size();
  }

  @Override
  public String getHeaderName(int i)
  {
    return m_data_names.get(i);
  }

  @Override
  public void setHeaderValue(String p_name, String p_value)
  {
    int i = indexOf(p_name);
    if (p_value == null)
    {
      if (i >= 0)
      {
        m_data_names.remove(i);
        m_data_values.remove(i);
      }
    }
    else if (i >= 0)
    {
      m_data_values.set(i, p_value);
    }
    else
    {
      m_data_names.add(p_name);
      m_data_values.add(p_value);
    }
  }

  /**
   * Sets a header whose value is the part of a line between two offsets.
   */
  public void setHeaderValue(String p_name, String p_line, int p_start, int p_end)
  {
    setHeaderValue(p_name, p_line.substring(p_start, p_end));
  }

  public void clear()
  {
    m_data_names.clear();
    m_data_values.clear();
  }
}
