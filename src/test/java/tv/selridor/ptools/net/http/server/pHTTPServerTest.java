package tv.selridor.ptools.net.http.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_SeeOther;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.util.pProperties;

/**
 * The HTTP server as the program joins it (a config handler giving port and address, handlers
 * added by method and path, init and start), asked over a socket on 127.0.0.1 on a free port.
 */
public class pHTTPServerTest
{
  /**
   * The ID scopes the config names, giving "server.(hhttptest).http.port" and
   * "server.(hhttptest).http.address".
   */
  private static final String ID = "hhttptest";

  private static pHTTPServer s_server;
  private static File s_folder;
  private static byte[] s_data;
  /**
   * The server's payload handler writes to this buffer and the test reads it, so both sides lock
   * it.
   */
  private static final ByteArrayOutputStream s_payload = new ByteArrayOutputStream();

  @BeforeClass
  public static void startServer() throws Exception
  {
    s_folder = Files.createTempDirectory("hhttp").toFile();
    s_data = new byte[1000];
    // The byte (i * 7) gives a repeating pattern, so a range taken from the wrong offset would not
    // match; for example, byte 100 is 700 mod 256 = 188, stored as -68.
    for (int i = 0; i < s_data.length; i++) s_data[i] = (byte)(i * 7);
    Files.write(new File(s_folder, "movie.mp4").toPath(), s_data);
    // The secret file sits in the parent folder, outside the served folder, so only a path that
    // climbs out with ".." could reach it.
    Files.write(new File(s_folder.getParentFile(), s_folder.getName() + "-secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));

    pProperties i_props = new pProperties();
    i_props.setProperty("server.(" + ID + ").http.port", "0");
    i_props.setProperty("server.(" + ID + ").http.address", "127.0.0.1");
    pConfigHandler i_config = new pConfigHandler(new pDefaultHasID(ID));
    i_config.setUserProperties(i_props);

    s_server = new pHTTPServer(i_config);
    s_server.setDaemon(true);
    // The filename filter takes GET requests under "/media/", and the file handler maps the rest
    // of the path into s_folder.
    s_server.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/media/", null), new pHTTPRequestHandler_FileResponse(s_folder, "/media/"));
    s_server.addHandler("GET", "/hello", new pHTTPRequestHandler_TextResponse("text/plain; charset=\"UTF-8\"", "h\u00e9llo"));
    s_server.addHandler("GET", "/old", new pHTTPRequestHandler_TemporaryRedirect("/new?x=1"));
    // Only POST is registered for /login, so a GET to it finds no handler.
    s_server.addHandler("POST", "/login", new pHTTPRequestHandler_SeeOther("/home"));
    // a router whose catch-all redirect is added first, as the viewer adds its own
    pHTTPMessageHandler i_router = new pHTTPMessageHandler();
    i_router.addHandler(new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET", null, new pHTTPRequestHandler_TemporaryRedirect("/lib/"))
    {
      @Override
      protected boolean accept(pHTTPMessage_Request p_request)
      {
        // "/lib/" itself has length 5 and is not accepted, so the catch-all never redirects
        // "/lib/" to itself.
        return p_request.getPath().startsWith("/lib/") && (p_request.getPath().length() > 5);
      }
    });
    i_router.addHandler("GET", "/lib/known", new pHTTPRequestHandler_TextResponse("text/plain", "known"));
    // a pattern route added before the route it must not hide, as the viewer's "default to correct folder"
    i_router.addHandler("GET", Pattern.compile("/lib/p/.+"), new pHTTPRequestHandler_TemporaryRedirect("/lib/p/"));
    i_router.addHandler("GET", "/lib/p/list", new pHTTPRequestHandler_TextResponse("text/plain", "list"));
    // and an unrouted file handler beside it, as the viewer's "/files/" handler
    i_router.addHandler(new pHTTPRequestHandler_FileResponse(s_folder, "/lib/files/"));
    s_server.addHandler(i_router);
    // This handler sees body chunks but keeps only those for "/transcode/progress/1"; since no
    // route answers that path, that request still gets 404.
    s_server.addHandler(new pHTTPPayloadHandler()
    {
      @Override
      public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk)
      {
        if ("/transcode/progress/1".equals(p_request.getPath()))
        {
          synchronized (s_payload)
          {
            s_payload.write(p_chunk, 0, p_chunk.length);
          }
        }
      }
    });
    s_server.addHandler("POST", "/echo", new pHTTPRequestHandler()
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request)
      {
        // The form field comes back percent-decoded, so the test can compare it with the UTF-8
        // text.
        return new pHTTPMessage_Response("login=" + p_request.getBody_QueryParameter("login"));
      }
    });
    s_server.init();
    s_server.start();
  }

  @AfterClass
  public static void stopServer() throws IOException
  {
    if (s_server != null) s_server.stop();
    if (s_folder != null)
    {
      // The folder holds only flat files, so it can be deleted after each of its files is; the
      // secret file beside it is deleted by name.
      for (File i_file : s_folder.listFiles()) i_file.delete();
      s_folder.delete();
      new File(s_folder.getParentFile(), s_folder.getName() + "-secret.txt").delete();
    }
  }

  /**
   * A response read off the socket: status line, headers (names in lower case), body.
   */
  private static class pReply
  {
    /**
     * The status line looks like "HTTP/1.1 206 Partial Content", and code() returns the second
     * space-separated field, here 206.
     */
    String m_status;
    final Map<String, String> m_headers = new HashMap<String, String>();
    byte[] m_body;

    int code()
    {
      return Integer.parseInt(m_status.split(" ")[1]);
    }
  }

  /**
   * Sends a raw request and reads the reply; the server closes the connection after it
   * (Connection: close).
   */
  private static pReply send(String p_request, byte[] p_body) throws IOException
  {
    try (Socket i_socket = new Socket(InetAddress.getByName("127.0.0.1"), pHTTPServerUtil.getNormalPort(s_server)))
    {
      // The 5-second read timeout makes a server that never closes the socket fail the read
      // instead of hanging the test.
      i_socket.setSoTimeout(5000);
      OutputStream i_out = i_socket.getOutputStream();
      // ISO-8859-1 writes each char as one byte, so the request text goes out byte for byte.
      i_out.write(p_request.getBytes(StandardCharsets.ISO_8859_1));
      if (p_body != null) i_out.write(p_body);
      i_out.flush();
      InputStream i_in = i_socket.getInputStream();
      ByteArrayOutputStream i_all = new ByteArrayOutputStream();
      byte[] i_buffer = new byte[4096];
      int n;
      while ((n = i_in.read(i_buffer)) >= 0) i_all.write(i_buffer, 0, n);
      byte[] i_bytes = i_all.toByteArray();
      String i_text = new String(i_bytes, StandardCharsets.ISO_8859_1);
      // ISO-8859-1 decoding keeps char offsets equal to byte offsets, so the index of the blank
      // line "\r\n\r\n" also gives the body start in the byte array, 4 bytes after it.
      int i_end = i_text.indexOf("\r\n\r\n");
      pReply i_reply = new pReply();
      String[] i_lines = i_text.substring(0, i_end).split("\r\n");
      i_reply.m_status = i_lines[0];
      for (int i = 1; i < i_lines.length; i++)
      {
        int j = i_lines[i].indexOf(':');
        // Header names are lower-cased because HTTP header names ignore case, values are trimmed
        // of the space after the colon, and a repeated header keeps its last value.
        i_reply.m_headers.put(i_lines[i].substring(0, j).toLowerCase(Locale.ROOT), i_lines[i].substring(j + 1).trim());
      }
      i_reply.m_body = Arrays.copyOfRange(i_bytes, i_end + 4, i_bytes.length);
      return i_reply;
    }
  }

  private static pReply get(String p_path, String p_headers) throws IOException
  {
    // Each extra header must end in "\r\n"; the final "\r\n" closes the header block.
    return send("GET " + p_path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + p_headers + "\r\n", null);
  }

  @Test(timeout = 20000)
  public void fileHandlerServesWholeFileAndRanges() throws IOException
  {
    pReply i_reply = get("/media/movie.mp4", "");
    assertEquals(200, i_reply.code());
    assertEquals("video/mp4", i_reply.m_headers.get("content-type"));
    assertEquals("1000", i_reply.m_headers.get("content-length"));
    assertArrayEquals(s_data, i_reply.m_body);

    // Range ends are inclusive, so "100-199" is 100 bytes.
    i_reply = get("/media/movie.mp4", "Range: bytes=100-199\r\n");
    assertEquals(206, i_reply.code());
    assertEquals("bytes 100-199/1000", i_reply.m_headers.get("content-range"));
    assertArrayEquals(Arrays.copyOfRange(s_data, 100, 200), i_reply.m_body);

    // open-ended and suffix ranges
    i_reply = get("/media/movie.mp4", "Range: bytes=990-\r\n");
    assertArrayEquals(Arrays.copyOfRange(s_data, 990, 1000), i_reply.m_body);
    // A suffix range "-5" means the last 5 bytes: 1000 - 5 = 995 up to 999.
    i_reply = get("/media/movie.mp4", "Range: bytes=-5\r\n");
    assertEquals("bytes 995-999/1000", i_reply.m_headers.get("content-range"));

    // past the end: 416 with the length
    i_reply = get("/media/movie.mp4", "Range: bytes=1000-1100\r\n");
    // The start 1000 equals the length, so no byte is in range.
    assertEquals(416, i_reply.code());
    assertEquals("bytes */1000", i_reply.m_headers.get("content-range"));

    // a missing file, and a path that climbs out of the folder (encoded), are not served
    assertEquals(404, get("/media/none.mp4", "").code());
    // "%2F" is an encoded "/", so the path decodes to "../<folder>-secret.txt", which leaves
    // s_folder and is refused with 403 rather than served.
    i_reply = get("/media/..%2F" + s_folder.getName() + "-secret.txt", "");
    assertEquals(403, i_reply.code());
  }

  @Test(timeout = 20000)
  public void textHandlerGivesTypeBodyAndNotModified() throws IOException
  {
    pReply i_reply = get("/hello", "");
    assertEquals(200, i_reply.code());
    assertEquals("text/plain; charset=\"UTF-8\"", i_reply.m_headers.get("content-type"));
    assertEquals("h\u00e9llo", new String(i_reply.m_body, StandardCharsets.UTF_8));

    // Sending back the reply's own Last-Modified as If-Modified-Since gives 304 with no body.
    i_reply = get("/hello", "If-Modified-Since: " + i_reply.m_headers.get("last-modified") + "\r\n");
    assertEquals(304, i_reply.code());
    assertEquals(0, i_reply.m_body.length);
  }

  @Test(timeout = 20000)
  public void redirectsGiveStatusAndLocation() throws IOException
  {
    pReply i_reply = get("/old", "");
    assertEquals(307, i_reply.code());
    assertEquals("/new?x=1", i_reply.m_headers.get("location"));

    // Content-Length 0 tells the server that no body follows, so it answers without waiting for
    // one.
    i_reply = send("POST /login HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: 0\r\n\r\n", null);
    assertEquals(303, i_reply.code());
    assertEquals("/home", i_reply.m_headers.get("location"));

    // only the registered method is routed
    assertEquals(404, get("/login", "").code());

    // a catch-all redirect answers only what no other handler of its router does
    i_reply = get("/lib/known", "");
    assertEquals("known", new String(i_reply.m_body, StandardCharsets.UTF_8));
    // "/lib/gone" has no exact route, and it is longer than "/lib/", so the catch-all redirect
    // takes it.
    i_reply = get("/lib/gone", "");
    assertEquals(307, i_reply.code());
    assertEquals("/lib/", i_reply.m_headers.get("location"));
    // a pattern route is tried after the routes by path, whatever the order they were added in
    assertEquals("list", new String(get("/lib/p/list", "").m_body, StandardCharsets.UTF_8));
    // the unrouted file handler answers only under its prefix
    assertArrayEquals(s_data, get("/lib/files/movie.mp4", "").m_body);
  }

  @Test
  public void removeAllHandlersKeepsInternalOnes() throws Throwable
  {
    // as the viewer reopens a library: its session handler (internal) stays, its routes go
    pHTTPMessageHandler i_router = new pHTTPMessageHandler();
    i_router.addInternalHandler(new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET", "/login", new pHTTPRequestHandler_TextResponse("text/plain", "session")));
    i_router.addHandler("GET", "/old", new pHTTPRequestHandler_TextResponse("text/plain", "old"));
    i_router.removeAllHandlers(true);
    // The router is called directly, with no socket; the internal handler still answers, while the
    // removed route gives null because no handler is left for it.
    assertEquals(200, i_router.handle(new pDefaultHTTPMessage_Request(null, "GET", "/login")).getCode());
    assertNull(i_router.handle(new pDefaultHTTPMessage_Request(null, "GET", "/old")));
  }

  @Test(timeout = 20000)
  public void requestBodiesReachHandlers() throws IOException
  {
    // a chunked body (as ffmpeg posts its progress) goes to the payload handler chunk by chunk
    pReply i_reply = send("POST /transcode/progress/1 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
      + "9\r\nframe=10\n\r\nd\r\nprogress=end\n\r\n0\r\n\r\n", null);
    // The chunk sizes are hex: 9 is "frame=10\n" and d = 13 is "progress=end\n", and 0 ends the
    // body; the reply is 404 because no request handler answers this path.
    assertEquals(404, i_reply.code());
    synchronized (s_payload)
    {
      assertEquals("frame=10\nprogress=end\n", new String(s_payload.toByteArray(), StandardCharsets.UTF_8));
    }

    // a form body gives the body parameters
    byte[] i_form = "login=j%C3%A9r%C3%B4me&pwd=x".getBytes(StandardCharsets.US_ASCII);
    // Content-Length is the byte count of the already-encoded form.
    i_reply = send("POST /echo HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + i_form.length + "\r\n\r\n", i_form);
    // "%C3%A9" and "%C3%B4" are the UTF-8 bytes of é and ô.
    assertEquals("login=j\u00e9r\u00f4me", new String(i_reply.m_body, StandardCharsets.UTF_8));
  }

  @Test(timeout = 20000)
  public void unreadableBodyLengthGetsBadRequest() throws IOException
  {
    // "ten" is not a number; there is no Connection: close here, so the read loop ends only
    // because the server closes the connection after this 400.
    pReply i_reply = send("POST /echo HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: ten\r\n\r\n", null);
    assertEquals(400, i_reply.code());
  }

  @Test(timeout = 20000)
  public void connectionStaysOpenForTheNextRequest() throws IOException
  {
    try (Socket i_socket = new Socket(InetAddress.getByName("127.0.0.1"), pHTTPServerUtil.getNormalPort(s_server)))
    {
      i_socket.setSoTimeout(5000);
      OutputStream i_out = i_socket.getOutputStream();
      // Two requests go out in one write: the first leaves the connection open, and the second
      // closes it, so the read loop below ends.
      i_out.write("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\nGET /hello HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      i_out.flush();
      ByteArrayOutputStream i_all = new ByteArrayOutputStream();
      byte[] i_buffer = new byte[4096];
      int n;
      while ((n = i_socket.getInputStream().read(i_buffer)) >= 0) i_all.write(i_buffer, 0, n);
      String i_text = new String(i_all.toByteArray(), StandardCharsets.UTF_8);
      assertTrue(i_text, i_text.startsWith("HTTP/1.1 200 OK\r\n"));
      // With a limit of -1, split keeps trailing empty pieces, so the number of status lines is
      // the number of pieces minus 1, here 2.
      assertEquals(2, i_text.split("HTTP/1.1 200 OK\r\n", -1).length - 1);
    }
  }
}
