package tv.selridor.ptools.net.http.server.util;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * A response that stays open and sends what is added to it, as it comes (e.g. server-sent events,
 * "text/event-stream"); a subclass turns the property changes it listens to into content.
 */
public abstract class pHTTPRequestHandler_ByteStream extends pAbstractHTTPRequestHandler implements PropertyChangeListener
{
  private final String m_data_mime;
  private final BlockingQueue<byte[]> m_data_queue = new LinkedBlockingQueue<byte[]>();

  public pHTTPRequestHandler_ByteStream(String p_mime)
  {
    super();
    m_data_mime = p_mime;
  }

  /**
   * Queues bytes to be sent.
   */
  public void addContent(byte[] p_data)
  {
    if ((p_data != null) && (p_data.length > 0)) m_data_queue.add(p_data);
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    pHTTPMessage_Response i_response = new pHTTPMessage_Response(200, "OK");
    i_response.setHeaderValue("Content-Type", m_data_mime);
    i_response.setHeaderValue("Cache-Control", "no-cache");
    i_response.setBody(new pHTTPMessage_Response.pBody()
    {
      @Override
      public long getLength()
      {
        return -1;
      }

      @Override
      public void write(OutputStream p_out) throws IOException
      {
        try
        {
          while (true)
          {
            p_out.write(m_data_queue.take());
            p_out.flush();
          }
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
        }
      }
    });
    return handle(p_request, i_response);
  }
}
