package tv.selridor.ptools.net.http.server;

import java.net.InetSocketAddress;

/**
 * The connection a request came on: the server and the client's address.
 */
public class pHTTPServerConnection
{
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
}
