/*
 * Runs an HTTP/1.1 server on top of the routing it inherits from pHTTPMessageHandler.
 * readConfigHandler loads ports and addresses, init binds the plain and TLS server sockets, and
 * start runs one acceptor per open socket on a cached thread pool. Each accepted socket gets a
 * pConnection task that loops: read a request, stream its body to handleBodyChunk, call handle,
 * write the response, until the client, a timeout or stop ends it. Client sockets are kept in a
 * shared set so stop can close them, which makes blocked reads fail and the tasks end.
 */
package tv.selridor.ptools.net.http.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTrace;

/**
 * An HTTP/1.1 server. It listens on the ports its config handler gives ({@link pHTTPServerConstants}),
 * reads each request (request line, headers, a body sent with a length or chunked), routes it as
 * {@link pHTTPMessageHandler} does and writes the answer: 404 if no handler answers, 500 if one
 * fails. Bodies of unknown length go out chunked. Connections stay open for further requests
 * unless the client asks otherwise.
 */
public class pHTTPServer extends pHTTPMessageHandler
{
  /**
   * Prefix of the error and warning lines this server writes to the static trace.
   */
  public static final String TRACE_PREFIX = "HTTPServer";

  /**
   * Settings changed in code rather than in the config.
   */
  public static class pConfig
  {
    /**
     * Off by default; write reads it for every response, but only on connections accepted from the
     * secure socket.
     */
    private volatile boolean m_flag_hsts;
    private volatile String m_data_hsts = "max-age=31536000";

    /**
     * Whether responses over HTTPS carry a Strict-Transport-Security header.
     */
    public void setHSTSHeaderEnabled(boolean p_set)
    {
      m_flag_hsts = p_set;
    }

    public boolean isHSTSHeaderEnabled()
    {
      return m_flag_hsts;
    }

    public void setHSTSHeaderValue(String p_value)
    {
      m_data_hsts = p_value;
    }

    public String getHSTSHeaderValue()
    {
      return m_data_hsts;
    }
  }

  /**
   * Formats both the Date header of responses and the timestamp of access-trace lines.
   */
  private static final pRFC1123DateFormat DATE_FORMAT = new pRFC1123DateFormat();
  /**
   * Static, so thread names stay distinct across all server instances, e.g. "pHTTPServer-1",
   * "pHTTPServer-2".
   */
  private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

  private final pConfigHandler m_config_handler;
  private final pConfig m_data_config = new pConfig();
  /**
   * Acceptor threads add to it, connection threads remove from it and stop iterates it, so it is a
   * concurrent set.
   */
  private final Set<Socket> m_data_sockets = ConcurrentHashMap.newKeySet();

  private volatile pTrace m_trace_access;
  /**
   * Read by the thread factory as each thread is created, so a change affects only threads created
   * later.
   */
  private volatile boolean m_flag_daemon = true;
  /**
   * Volatile so the acceptor and connection loops see the false that stop sets.
   */
  private volatile boolean m_flag_running;
  private volatile long m_data_date_started;

  /**
   * A negative port disables that protocol, as init binds only ports >= 0.
   */
  private int m_data_port;
  private String m_data_address;
  private int m_data_port_secure;
  private String m_data_address_secure;
  /**
   * Applied as the read timeout of each client socket.
   */
  private int m_data_keepalive_ms;

  /**
   * Null while unbound: init sets these sockets and stop resets them.
   */
  private ServerSocket m_socket;
  private ServerSocket m_socket_secure;
  private ExecutorService m_executor;

  public pHTTPServer(pConfigHandler p_handler)
  {
    super();
    m_config_handler = p_handler;
    // Only reads settings; nothing is bound until init or start.
    readConfigHandler();
  }

  /**
   * Reads the settings again; new ports and addresses take effect on the next {@link #init()}
   * after {@link #stop()}.
   */
  public synchronized void readConfigHandler()
  {
    m_data_port = m_config_handler.getInteger(pHTTPServerConstants.PROP_HTTP_PORT);
    m_data_address = m_config_handler.getString(pHTTPServerConstants.PROP_HTTP_ADDRESS);
    m_data_port_secure = m_config_handler.getInteger(pHTTPServerConstants.PROP_HTTPS_PORT);
    m_data_address_secure = m_config_handler.getString(pHTTPServerConstants.PROP_HTTPS_ADDRESS);
    m_data_keepalive_ms = m_config_handler.getInteger(pHTTPServerConstants.PROP_KEEPALIVE_TIMEOUT_MS);
  }

  public pConfig getConfig()
  {
    return m_data_config;
  }

  /**
   * Whether the server's threads are daemon threads (they do not keep the JVM running).
   */
  public void setDaemon(boolean p_set)
  {
    m_flag_daemon = p_set;
  }

  /**
   * Sets the trace that gets one line per request answered (null for none).
   */
  public void setTrace_Access(pTrace p_trace)
  {
    m_trace_access = p_trace;
  }

  /**
   * @return when the server was last started (ms since 1970), 0 if never.
   */
  public long getDateStarted()
  {
    return m_data_date_started;
  }

  /**
   * Opens the server sockets, if not open yet, on the configured ports and addresses.
   */
  public synchronized void init() throws IOException
  {
    // A socket is bound only when it is still null, so repeated calls keep the open one. Port 0
    // lets the system choose, and getPort then reports the chosen port.
    if ((m_socket == null) && (m_data_port >= 0))
    {
      m_socket = bind(new ServerSocket(), m_data_address, m_data_port);
    }
    if ((m_socket_secure == null) && (m_data_port_secure >= 0))
    {
      // Uses the JVM's default SSL server socket factory, so certificates and keys come from the
      // default SSL setup.
      m_socket_secure = bind(SSLServerSocketFactory.getDefault().createServerSocket(), m_data_address_secure, m_data_port_secure);
    }
  }

  private static ServerSocket bind(ServerSocket p_socket, String p_address, int p_port) throws IOException
  {
    try
    {
      // Must be set before bind to take effect; it lets a restart rebind a port that still has
      // connections in TIME_WAIT.
      p_socket.setReuseAddress(true);
      // A null or blank address binds the wildcard address. Otherwise the name is resolved, and
      // failing that an UnknownHostException (an IOException) reaches the catch below.
      InetSocketAddress i_address = ((p_address == null) || p_address.trim().isEmpty()) ? new InetSocketAddress(p_port) : new InetSocketAddress(InetAddress.getByName(p_address.trim()), p_port);
      // 128 is the backlog of pending connections.
      p_socket.bind(i_address, 128);
      return p_socket;
    }
    catch (IOException ex)
    {
      // Closes the unbound socket so it does not leak; the caller's field stays null, so a later
      // init tries again.
      p_socket.close();
      throw ex;
    }
  }

  /**
   * Starts accepting connections (opening the sockets first if needed). Calling it while running
   * does nothing.
   */
  public synchronized void start() throws IOException
  {
    // Binds first, so start works without a separate init; if binding throws, the running flag
    // stays false.
    init();
    if (m_flag_running) return;
    m_flag_running = true;
    m_data_date_started = System.currentTimeMillis();
    // A cached pool has no thread limit: one thread per acceptor plus one per open connection.
    m_executor = Executors.newCachedThreadPool(p_runnable ->
    {
      Thread i_thread = new Thread(p_runnable, "pHTTPServer-" + THREAD_COUNT.incrementAndGet());
      i_thread.setDaemon(m_flag_daemon);
      return i_thread;
    });
    // One acceptor per open socket; with both ports disabled the server counts as running but
    // accepts nothing.
    if (m_socket != null) m_executor.execute(new pAcceptor(m_socket, false));
    if (m_socket_secure != null) m_executor.execute(new pAcceptor(m_socket_secure, true));
  }

  /**
   * Closes the server sockets and the open connections.
   */
  public synchronized void stop()
  {
    // The flag is cleared first, so the exceptions the closes below cause in the acceptors are not
    // logged as errors.
    m_flag_running = false;
    close(m_socket);
    close(m_socket_secure);
    m_socket = null;
    m_socket_secure = null;
    // Closing client sockets releases connection threads blocked in reads; they end through the
    // SocketException catch.
    for (Socket i_socket : m_data_sockets) close(i_socket);
    m_data_sockets.clear();
    // shutdownNow interrupts the threads; acceptors blocked in accept are released by the socket
    // closes above.
    if (m_executor != null) m_executor.shutdownNow();
    m_executor = null;
  }

  /**
   * @return the port the plain (or, with p_secure, the HTTPS) socket listens on; the configured
   * port while it is not open, -1 if that protocol is off.
   */
  public synchronized int getPort(boolean p_secure)
  {
    ServerSocket i_socket = p_secure ? m_socket_secure : m_socket;
    // The actual bound port, which differs from the configured one when that was 0.
    if (i_socket != null) return i_socket.getLocalPort();
    return p_secure ? m_data_port_secure : m_data_port;
  }

  /**
   * @return the address the plain (or HTTPS) socket listens on, or null if it is not open.
   */
  public synchronized InetAddress getAddress(boolean p_secure)
  {
    ServerSocket i_socket = p_secure ? m_socket_secure : m_socket;
    // For a socket bound to the wildcard, this is the wildcard address.
    return (i_socket != null) ? i_socket.getInetAddress() : null;
  }

  /**
   * Ignores close failures so stop goes on through every socket.
   */
  private static void close(java.io.Closeable p_closeable)
  {
    if (p_closeable == null) return;
    try
    {
      p_closeable.close();
    }
    catch (IOException ex)
    {
      // already closed
    }
  }

  private class pAcceptor implements Runnable
  {
    private final ServerSocket m_server_socket;
    private final boolean m_secure;

    pAcceptor(ServerSocket p_socket, boolean p_secure)
    {
      m_server_socket = p_socket;
      m_secure = p_secure;
    }

    @Override
    public void run()
    {
      // Ends when stop clears the flag or the server socket is closed.
      while (m_flag_running && !m_server_socket.isClosed())
      {
        try
        {
          Socket i_socket = m_server_socket.accept();
          // Tracked before dispatch, so stop can close the socket even before its task runs.
          m_data_sockets.add(i_socket);
          // A local copy, because stop can null the field between the check and the use.
          ExecutorService i_executor = m_executor;
          if (i_executor != null)
          {
            i_executor.execute(new pConnection(i_socket, m_secure));
          }
          else
          {
            close(i_socket);
          }
        }
        catch (IOException | java.util.concurrent.RejectedExecutionException ex)
        {
          // Errors are logged only while still running; those caused by stop closing the socket
          // pass silently.
          if (m_flag_running && !m_server_socket.isClosed() && pStaticTraceImpl.isErrorEnabled())
          {
            pStaticTraceImpl.error(TRACE_PREFIX, "Failed to accept a connection", ex);
          }
        }
      }
    }
  }

  private class pConnection implements Runnable
  {
    private final Socket m_socket;
    private final boolean m_secure;
    private pHTTPServerConnection m_connection;

    pConnection(Socket p_socket, boolean p_secure)
    {
      m_socket = p_socket;
      m_secure = p_secure;
    }

    @Override
    public void run()
    {
      try
      {
        // The timeout applies to every read, so a connection idle between requests longer than
        // this ends with SocketTimeoutException.
        m_socket.setSoTimeout(m_data_keepalive_ms);
        // One connection object per socket, shared by every request on it; it supplies the remote
        // address to getRemoteHost.
        m_connection = new pHTTPServerConnection(pHTTPServer.this, (InetSocketAddress)m_socket.getRemoteSocketAddress());
        // The buffered streams live for the whole connection, so bytes read ahead belonging to the
        // next pipelined request stay available to the next handleOne.
        InputStream i_in = new BufferedInputStream(m_socket.getInputStream());
        OutputStream i_out = new BufferedOutputStream(m_socket.getOutputStream());
        // Stops on a false return, on stop, or when an exception leaves the loop.
        while (m_flag_running && handleOne(i_in, i_out))
        {
          // next request on the same connection
        }
      }
      catch (SocketTimeoutException | SocketException ex)
      {
        // idle connection timed out, or closed by the client or by stop()
      }
      catch (IOException ex)
      {
        // Other I/O failures, including a malformed request line from readRequest, are logged and
        // the connection is dropped without a response.
        if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "Connection failed: ", String.valueOf(ex.getMessage()));
      }
      finally
      {
        m_data_sockets.remove(m_socket);
        close(m_socket);
      }
    }

    /**
     * Reads and answers one request.
     * @return whether the connection stays open for another.
     */
    private boolean handleOne(InputStream p_in, OutputStream p_out) throws IOException
    {
      // With p_eof_ok true, a client that closes between requests yields null instead of an
      // exception.
      String i_line = readLine(p_in, true);
      while ((i_line != null) && i_line.isEmpty())
      {
        // empty lines before a request line are allowed
        i_line = readLine(p_in, true);
      }
      if (i_line == null) return false;

      pDefaultHTTPMessage_Request i_request = readRequest(i_line, p_in);
      String i_protocol = i_request.getProtocol();
      String i_connection = i_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONNECTION);
      // HTTP/1.1 stays open unless Connection is "close"; any other protocol stays open only with
      // "keep-alive". The whole header value is compared, so HTTP/1.0 without the header closes.
      boolean i_keep = "HTTP/1.1".equals(i_protocol) ? !"close".equalsIgnoreCase(i_connection) : "keep-alive".equalsIgnoreCase(i_connection);

      try
      {
        // The body is read in full before handle, so handlers get the chunks and form parameters
        // first, and the stream is left at the start of the next request.
        readBody(i_request, p_in, p_out);
      }
      catch (NumberFormatException ex)
      {
        // A NumberFormatException comes from a bad Content-Length or chunk size. Since the body's
        // end is then unknown, a fixed 400 is sent and the connection closed.
        p_out.write((("HTTP/1.1".equals(i_protocol) ? "HTTP/1.1" : "HTTP/1.0") + " 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        p_out.flush();
        return false;
      }

      pHTTPMessage_Response i_response;
      try
      {
        i_response = handle(i_request);
        // The shared 404 is only read by write, never changed.
        if (i_response == null) i_response = pHTTPMessage_Response.RESPONSE_404;
      }
      catch (Throwable ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to handle " + i_line, ex);
        // Catching Throwable turns errors as well as exceptions into the shared 500.
        i_response = pHTTPMessage_Response.RESPONSE_500;
      }
      // write may turn keep-alive off, e.g. for an HTTP/1.0 body of unknown length.
      i_keep = write(i_request, i_protocol, i_response, p_out, i_keep);
      // Traced after the response is flushed, so logging does not delay the client.
      trace(i_request, i_line, i_response);
      return i_keep;
    }

    private pDefaultHTTPMessage_Request readRequest(String p_line, InputStream p_in) throws IOException
    {
      // Splits on single spaces and needs exactly three parts: "GET  /a HTTP/1.1" with two spaces
      // fails. The method is upper-cased, so "get" becomes "GET".
      String[] i_parts = p_line.split(" ");
      if (i_parts.length != 3) throw new IOException("Not a request line: " + p_line);
      pDefaultHTTPMessage_Request i_request = new pDefaultHTTPMessage_Request(m_connection, i_parts[0].toUpperCase(Locale.ROOT), i_parts[1]);
      i_request.setProtocol(i_parts[2]);
      String i_header;
      // Header lines end at the empty line; a client closing mid-headers makes readLine throw
      // SocketException.
      while (!(i_header = readLine(p_in, false)).isEmpty())
      {
        int i = i_header.indexOf(':');
        // Lines without a colon are skipped.
        if (i < 0) continue;
        String i_name = i_header.substring(0, i);
        String i_value = i_header.substring(i + 1).trim();
        String i_old = i_request.getHeaderValue(i_name);
        // Repeated headers are joined: Cookie lines with "; ", which getHeader_Cookie splits, and
        // others with ", ", e.g. "Accept: a" and "Accept: b" give "a, b".
        i_request.setHeaderValue(i_name, (i_old == null) ? i_value : i_old + (i_name.equalsIgnoreCase(pHTTPMessageHeader.LHEADER_NAME_COOKIE) ? "; " : ", ") + i_value);
      }
      return i_request;
    }

    /**
     * Reads the body, hands it to the handlers chunk by chunk, and keeps a form body as the
     * request's body parameters.
     */
    private void readBody(pDefaultHTTPMessage_Request p_request, InputStream p_in, OutputStream p_out) throws IOException
    {
      String i_encoding = p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_TRANSFER_ENCODING);
      String i_length = p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_LENGTH);
      // Chunked coding takes precedence, and Content-Length is then ignored.
      boolean i_chunked = (i_encoding != null) && i_encoding.toLowerCase(Locale.ROOT).contains("chunked");
      long i_size = 0;
      // parseLong may throw NumberFormatException, which handleOne answers with 400; zero or a
      // negative length means no body.
      if (!i_chunked && (i_length != null)) i_size = Long.parseLong(i_length.trim());
      // Without a body, nothing is read and no 100 Continue is sent.
      if (!i_chunked && (i_size <= 0)) return;

      // The interim answer is sent before reading, and only when a body follows, so a client
      // waiting for it goes on to send the body.
      if ("100-continue".equalsIgnoreCase(p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_EXPECT)))
      {
        p_out.write((p_request.getProtocol() + " 100 Continue\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        p_out.flush();
      }

      String i_type = p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE);
      // Only URL-encoded form bodies are collected in memory; other bodies reach the handlers only
      // as chunks.
      boolean i_form = (i_type != null) && i_type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
      ByteArrayOutputStream i_form_body = i_form ? new ByteArrayOutputStream() : null;

      if (i_chunked)
      {
        while (true)
        {
          String i_chunk_line = readLine(p_in, false);
          int i_semi = i_chunk_line.indexOf(';');
          // The size is hex, and extensions after ';' are dropped: "1a;x=y" gives 26.
          long i_chunk_size = Long.parseLong(((i_semi < 0) ? i_chunk_line : i_chunk_line.substring(0, i_semi)).trim(), 16);
          // The zero-size chunk ends the data; trailer lines follow.
          if (i_chunk_size <= 0) break;
          readPart(p_request, p_in, i_chunk_size, i_form_body);
          // the line end after the chunk
          readLine(p_in, false);
        }
        // trailer lines
        while (!readLine(p_in, false).isEmpty())
        {
          // ignored
        }
      }
      else
      {
        readPart(p_request, p_in, i_size, i_form_body);
      }
      // Form parameters are set only for a non-empty form body, so otherwise the body getters see
      // none.
      if ((i_form_body != null) && (i_form_body.size() > 0))
      {
        // Decoded as UTF-8 text before parsing.
        p_request.setBody_QueryParameters(new pQueryParameters(new String(i_form_body.toByteArray(), StandardCharsets.UTF_8)));
      }
    }

    private void readPart(pDefaultHTTPMessage_Request p_request, InputStream p_in, long p_size, ByteArrayOutputStream p_form) throws IOException
    {
      // At most 65536 bytes, and smaller for short bodies; the cast is within range because the
      // value never exceeds 65536.
      byte[] i_buffer = new byte[(int)Math.min(p_size, 65536)];
      while (p_size > 0)
      {
        int n = p_in.read(i_buffer, 0, (int)Math.min(p_size, i_buffer.length));
        // Treated like a closed connection, ending the connection task quietly.
        if (n < 0) throw new SocketException("Connection closed in the middle of a body");
        p_size -= n;
        // Each chunk gets its own array so handlers may keep it, since the buffer is refilled on
        // the next read.
        byte[] i_chunk = (n == i_buffer.length) ? i_buffer.clone() : java.util.Arrays.copyOf(i_buffer, n);
        try
        {
          // A failing handler is logged but reading goes on, keeping the stream in step and
          // letting the request still reach handle.
          handleBodyChunk(p_request, i_chunk);
        }
        catch (Throwable ex)
        {
          if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to handle a body chunk of " + p_request.getURI(), ex);
        }
        if (p_form != null) p_form.write(i_chunk, 0, n);
      }
    }

    /**
     * Writes the response.
     * @return whether the connection can stay open.
     */
    private boolean write(pDefaultHTTPMessage_Request p_request, String p_protocol, pHTTPMessage_Response p_response, OutputStream p_out, boolean p_keep) throws IOException
    {
      int i_code = p_response.getCode();
      boolean i_head = "HEAD".equals(p_request.getMethod());
      // 1xx, 204 and 304 responses never carry a body.
      boolean i_no_body = (i_code < 200) || (i_code == 204) || (i_code == 304);
      pHTTPMessage_Response.pBody i_body = p_response.getBody();
      byte[] i_content = p_response.getContent();
      // -1 from pBody means unknown; no body at all counts as 0.
      long i_length = (i_body != null) ? i_body.getLength() : ((i_content != null) ? i_content.length : 0);
      boolean i_http11 = "HTTP/1.1".equals(p_protocol);
      // Chunked only for an unknown length on HTTP/1.1 when a body is actually sent.
      boolean i_chunked = (i_length < 0) && i_http11 && !i_head && !i_no_body;
      // Any other unknown-length body (e.g. HTTP/1.0) ends when the connection closes, so it
      // cannot stay open.
      if ((i_length < 0) && !i_chunked && !i_head && !i_no_body) p_keep = false;

      StringBuilder i_text = new StringBuilder(256);
      // Any protocol other than HTTP/1.1 is answered as HTTP/1.0.
      i_text.append(i_http11 ? "HTTP/1.1" : "HTTP/1.0").append(' ').append(i_code).append(' ').append(clean(p_response.getStatus())).append("\r\n");
      boolean i_date = false;
      for (int i = 0, n = p_response.getHeaderCount(); i < n; i++)
      {
        String i_name = p_response.getHeaderName(i);
        // The response's own framing headers are skipped; the server writes its own below so they
        // match what is sent.
        if (i_name.equalsIgnoreCase(pHTTPMessageHeader.LHEADER_NAME_CONTENT_LENGTH) || i_name.equalsIgnoreCase(pHTTPMessageHeader.LHEADER_NAME_TRANSFER_ENCODING) || i_name.equalsIgnoreCase(pHTTPMessageHeader.LHEADER_NAME_CONNECTION)) continue;
        if (i_name.equalsIgnoreCase(pHTTPMessageHeader.LHEADER_NAME_DATE)) i_date = true;
        i_text.append(clean(i_name)).append(": ").append(clean(p_response.getHeaderValue(i_name))).append("\r\n");
      }
      // A Date header is added when the handler gave none.
      if (!i_date) i_text.append("Date: ").append(DATE_FORMAT.format(System.currentTimeMillis())).append("\r\n");
      // A handler's own Strict-Transport-Security header wins over the configured one.
      if (m_secure && m_data_config.isHSTSHeaderEnabled() && (p_response.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_STRICT_TRANSPORT_SECURITY) == null))
      {
        i_text.append("Strict-Transport-Security: ").append(clean(m_data_config.getHSTSHeaderValue())).append("\r\n");
      }
      if (!i_no_body)
      {
        if (i_chunked)
        {
          i_text.append("Transfer-Encoding: chunked\r\n");
        }
        else if (i_length >= 0)
        {
          // For HEAD, the length of the body that a GET would get is still announced.
          i_text.append("Content-Length: ").append(i_length).append("\r\n");
        }
      }
      // HTTP/1.1 is persistent by default, so only HTTP/1.0 needs "keep-alive"; "close" is sent
      // for either.
      i_text.append(p_keep ? (i_http11 ? "" : "Connection: keep-alive\r\n") : "Connection: close\r\n");
      i_text.append("\r\n");
      p_out.write(i_text.toString().getBytes(StandardCharsets.ISO_8859_1));

      if (!i_head && !i_no_body)
      {
        if (i_body != null)
        {
          if (i_chunked)
          {
            // Wraps the stream without closing it; finish writes the last chunk, and the
            // connection goes on.
            pChunkedOutputStream i_chunks = new pChunkedOutputStream(p_out);
            i_body.write(i_chunks);
            i_chunks.finish();
          }
          else
          {
            i_body.write(p_out);
          }
        }
        else if (i_content != null)
        {
          p_out.write(i_content);
        }
      }
      // One flush after headers and body pushes the buffered response out.
      p_out.flush();
      return p_keep;
    }

    private void trace(pDefaultHTTPMessage_Request p_request, String p_line, pHTTPMessage_Response p_response)
    {
      pTrace i_trace = m_trace_access;
      if (i_trace == null) return;
      StringBuilder i_text = new StringBuilder(128);
      InetSocketAddress i_remote = (m_connection != null) ? m_connection.getRemoteInetSocketAddress() : null;
      i_text.append((i_remote != null && i_remote.getAddress() != null) ? i_remote.getAddress().getHostAddress() : "-");
      // The line follows the common log format with the user agent added: address, "- -", date,
      // quoted request line, code, size.
      i_text.append(" - - [").append(DATE_FORMAT.format(System.currentTimeMillis())).append("] \"");
      i_text.append(clean(p_line)).append("\" ").append(p_response.getCode()).append(' ');
      byte[] i_content = p_response.getContent();
      long i_length = (p_response.getBody() != null) ? p_response.getBody().getLength() : ((i_content != null) ? i_content.length : 0);
      // "-" stands for an unknown body length.
      i_text.append((i_length >= 0) ? Long.toString(i_length) : "-");
      String i_agent = p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_USER_AGENT);
      i_text.append(" \"").append((i_agent != null) ? clean(i_agent) : "-").append('"');
      i_trace.info(i_text.toString());
    }
  }

  /**
   * Replaces line breaks, which cannot stand in a status or header line.
   */
  private static String clean(String p_text)
  {
    if (p_text == null) return "";
    // CR and LF become spaces, e.g. "a\r\nb" gives "a  b", so a value cannot start a new header
    // line.
    return (p_text.indexOf('\r') < 0 && p_text.indexOf('\n') < 0) ? p_text : p_text.replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Reads a line ending in LF (or CRLF) as ISO-8859-1.
   * @return the line without its end, or null at the end of the stream if p_eof_ok.
   */
  private static String readLine(InputStream p_in, boolean p_eof_ok) throws IOException
  {
    StringBuilder i_line = new StringBuilder(64);
    int c;
    // Reads byte by byte and maps each byte to one char, i.e. ISO-8859-1; the buffered stream
    // keeps this cheap.
    while ((c = p_in.read()) >= 0)
    {
      if (c == '\n')
      {
        int n = i_line.length();
        // A trailing CR is dropped, so both LF and CRLF endings give the same line.
        if ((n > 0) && (i_line.charAt(n - 1) == '\r')) i_line.setLength(n - 1);
        return i_line.toString();
      }
      i_line.append((char)c);
    }
    // An end of stream before any byte gives null only when allowed; otherwise the SocketException
    // ends the connection quietly.
    if (p_eof_ok && (i_line.length() == 0)) return null;
    throw new SocketException("Connection closed in the middle of a line");
  }

  /**
   * Writes what it gets as chunks of the chunked transfer coding.
   */
  private static class pChunkedOutputStream extends OutputStream
  {
    private final OutputStream m_out;

    pChunkedOutputStream(OutputStream p_out)
    {
      m_out = p_out;
    }

    @Override
    public void write(int b) throws IOException
    {
      // A single byte becomes a one-byte chunk.
      write(new byte[] { (byte)b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      // Empty writes are skipped, because a zero-size chunk would end the body.
      if (len <= 0) return;
      // E.g. 300 bytes go out as "12c\r\n", the data, then "\r\n".
      m_out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      m_out.write(b, off, len);
      m_out.write('\r');
      m_out.write('\n');
    }

    @Override
    public void flush() throws IOException
    {
      m_out.flush();
    }

    void finish() throws IOException
    {
      // The zero-size last chunk and an empty trailer end the chunked body.
      m_out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
    }
  }
}
