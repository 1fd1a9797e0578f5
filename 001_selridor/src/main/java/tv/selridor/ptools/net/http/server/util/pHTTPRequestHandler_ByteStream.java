package tv.selridor.ptools.net.http.server.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * A response that stays open and sends what is added to it, as it comes (e.g. server-sent events,
 * "text/event-stream"), until {@link #close(String)} is called with its ID. A property change it
 * listens to is sent as an event {@code data: {"name":..,"value":..}}.
 */
public class pHTTPRequestHandler_ByteStream extends pAbstractHTTPRequestHandler implements PropertyChangeListener
{
  private static final Map<String, pHTTPRequestHandler_ByteStream> STREAMS = new ConcurrentHashMap<String, pHTTPRequestHandler_ByteStream>();
  private static final byte[] END = new byte[0];

  private final String m_data_id = UUID.randomUUID().toString();
  private final String m_data_mime;
  private final BlockingQueue<byte[]> m_data_queue = new LinkedBlockingQueue<byte[]>();

  public pHTTPRequestHandler_ByteStream(String p_mime)
  {
    super();
    m_data_mime = p_mime;
    STREAMS.put(m_data_id, this);
  }

  public String getID()
  {
    return m_data_id;
  }

  /**
   * Queues bytes to be sent.
   */
  public void addContent(byte[] p_data)
  {
    if ((p_data != null) && (p_data.length > 0)) m_data_queue.add(p_data);
  }

  /**
   * Ends the stream with the ID: what was added is still sent, then the response ends.
   */
  public static void close(String p_id)
  {
    pHTTPRequestHandler_ByteStream i_stream = (p_id == null) ? null : STREAMS.remove(p_id);
    if (i_stream != null) i_stream.m_data_queue.add(END);
  }

  @Override
  public void propertyChange(PropertyChangeEvent p_event)
  {
    StringBuilder i_text = new StringBuilder("data: {\"name\":");
    appendJSON(i_text, p_event.getPropertyName());
    i_text.append(",\"value\":");
    appendJSON(i_text, (p_event.getNewValue() == null) ? null : p_event.getNewValue().toString());
    i_text.append("}\n\n");
    addContent(i_text.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void appendJSON(StringBuilder p_out, String p_text)
  {
    if (p_text == null)
    {
      p_out.append("null");
      return;
    }
    p_out.append('"');
    for (int i = 0; i < p_text.length(); i++)
    {
      char c = p_text.charAt(i);
      if ((c == '"') || (c == '\\')) p_out.append('\\').append(c);
      else if (c < 0x20) p_out.append(String.format("\\u%04x", (int)c));
      else p_out.append(c);
    }
    p_out.append('"');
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
          byte[] i_data;
          while ((i_data = m_data_queue.take()) != END)
          {
            p_out.write(i_data);
            p_out.flush();
          }
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
        }
        finally
        {
          STREAMS.remove(m_data_id);
        }
      }
    });
    return handle(p_request, i_response);
  }
}
