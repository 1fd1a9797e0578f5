package tv.selridor.ptools.net.http.server;

import java.net.InetSocketAddress;

import tv.selridor.ptools.net.util.pRFC1123DateFormat;

/**
 * The connection a request came on: the server and the client's address.
 */
public class pHTTPServerConnection
{
  private static final pRFC1123DateFormat DATE_FORMAT = new pRFC1123DateFormat();

  private final pHTTPServer m_data_server;
  private final InetSocketAddress m_data_remote;

  public pHTTPServerConnection(pHTTPServer p_server, InetSocketAddress p_remote)
  {
    super();
    m_data_server = p_server;
    m_data_remote = p_remote;
  }

  public pHTTPServer getHTTPServer()
  {
    return m_data_server;
  }

  public InetSocketAddress getRemoteInetSocketAddress()
  {
    return m_data_remote;
  }

  /**
   * @return the date in the form HTTP headers use (RFC 1123, GMT).
   */
  public String formatDate(long p_date)
  {
    return DATE_FORMAT.format(p_date);
  }
}
