package tv.selridor.ptools.net.http.server;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of request handlers: headers set per response code (or for all, code 0) are added to each
 * response of that code, then the added response handlers run in order.
 */
public abstract class pAbstractHTTPRequestHandler implements pHTTPRequestHandler
{
  private final CopyOnWriteArrayList<pHTTPResponseHandler> m_data_handlers = new CopyOnWriteArrayList<pHTTPResponseHandler>();
  private final ArrayList<Object[]> m_data_headers = new ArrayList<Object[]>();

  public pAbstractHTTPRequestHandler()
  {
    super();
  }

  @Override
  public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable;

  /**
   * Adds the headers set for the response's code, then runs the response handlers in order.
   * A response with added headers is a copy, so shared responses stay unchanged.
   */
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) throws Throwable
  {
    if (p_response != null)
    {
      boolean i_copied = false;
      synchronized (m_data_headers)
      {
        for (Object[] i_header : m_data_headers)
        {
          int i_code = ((Integer)i_header[0]).intValue();
          if ((i_code == 0) || (i_code == p_response.getCode()))
          {
            if (!i_copied)
            {
              p_response = new pHTTPMessage_Response(p_response);
              i_copied = true;
            }
            p_response.setHeaderValue((String)i_header[1], (String)i_header[2]);
          }
        }
      }
    }
    for (pHTTPResponseHandler i_handler : m_data_handlers)
    {
      if (i_handler.isEnabled()) p_response = i_handler.handle(p_request, p_response);
    }
    return p_response;
  }

  public void addHandler(pHTTPResponseHandler p_handler)
  {
    if (p_handler != null) m_data_handlers.add(p_handler);
  }

  /**
   * Sets a header added to every response with the given code, or to all responses with code 0
   * (a null value removes it).
   */
  public void setHeaderValue(int p_code, String p_name, String p_value)
  {
    synchronized (m_data_headers)
    {
      for (int i = 0; i < m_data_headers.size(); i++)
      {
        Object[] i_header = m_data_headers.get(i);
        if ((((Integer)i_header[0]).intValue() == p_code) && ((String)i_header[1]).equalsIgnoreCase(p_name))
        {
          m_data_headers.remove(i);
          break;
        }
      }
      if (p_value != null) m_data_headers.add(new Object[] { Integer.valueOf(p_code), p_name, p_value });
    }
  }

  /**
   * Drops what the handler keeps in memory; the server calls it on {@link pHTTPServer#clearCache()}.
   */
  public void clearCache()
  {
  }

  public void dispose()
  {
    m_data_handlers.clear();
    synchronized (m_data_headers)
    {
      m_data_headers.clear();
    }
  }
}
