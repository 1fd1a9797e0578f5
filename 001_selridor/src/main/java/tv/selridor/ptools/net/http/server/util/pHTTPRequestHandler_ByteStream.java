/*
 * Keeps a response open and sends byte chunks to every connected client as they are added.
 * addContent copies each chunk into one queue per client. While no client is connected, it keeps
 * the chunk in a shared backlog instead. Each response body registers its own queue and takes over
 * the backlog. It then blocks, writing and flushing chunks, until its thread is interrupted or a
 * write fails.
 */
package tv.selridor.ptools.net.http.server.util;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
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
  /**
   * A copy-on-write list, so addContent can loop over it while bodies on other threads add or
   * remove their queues.
   */
  private final List<BlockingQueue<byte[]>> m_client_queues = new CopyOnWriteArrayList<BlockingQueue<byte[]>>();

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
    if ((p_data != null) && (p_data.length > 0))
    {
      // kept for the next client while none is connected
      if (m_client_queues.isEmpty()) m_data_queue.add(p_data);
      for (BlockingQueue<byte[]> i_queue : m_client_queues) i_queue.add(p_data);
    }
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
        BlockingQueue<byte[]> i_queue = new LinkedBlockingQueue<byte[]>();
        m_client_queues.add(i_queue);
        // The queue is registered before the backlog is drained, so a chunk added in between goes
        // straight to this queue. Only the first client to drain gets the backlog.
        m_data_queue.drainTo(i_queue);
        try
        {
          while (true)
          {
            p_out.write(i_queue.take());
            p_out.flush();
          }
        }
        catch (InterruptedException ex)
        {
          // Restores the interrupt flag so the calling code can still see the interruption.
          Thread.currentThread().interrupt();
        }
        finally
        {
          // Runs on every exit, including an IOException from a closed connection, so later chunks
          // stop piling up in this queue.
          m_client_queues.remove(i_queue);
        }
      }
    });
    return handle(p_request, i_response);
  }
}
