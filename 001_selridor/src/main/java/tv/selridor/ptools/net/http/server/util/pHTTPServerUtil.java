package tv.selridor.ptools.net.http.server.util;

import java.net.InetAddress;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;

/**
 * Helpers around a {@link pHTTPServer}.
 */
public class pHTTPServerUtil
{
  /**
   * Marks a response as not to be cached by the client. The response given is copied, so shared
   * responses stay unchanged.
   */
  public static final pHTTPResponseHandler HANDLER_INTERNAL_RESPONSE_NO_CACHE = new pHTTPResponseHandler()
  {
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
    {
      return (p_response == null) ? null : setNoCache(new pHTTPMessage_Response(p_response));
    }

    @Override
    public String toString()
    {
      return "No Cache";
    }
  };

  private pHTTPServerUtil()
  {
  }

  static pHTTPMessage_Response setNoCache(pHTTPMessage_Response p_response)
  {
    p_response.setHeaderValue("Cache-Control", "no-cache, no-store, must-revalidate");
    p_response.setHeaderValue("Pragma", "no-cache");
    p_response.setHeaderValue("Expires", "0");
    return p_response;
  }

  /**
   * @return the port of plain HTTP, -1 if off or without server.
   */
  public static int getNormalPort(pHTTPServer p_server)
  {
    return (p_server == null) ? -1 : p_server.getPort(false);
  }

  /**
   * @return the port of HTTPS, -1 if off or without server.
   */
  public static int getSecurePort(pHTTPServer p_server)
  {
    return (p_server == null) ? -1 : p_server.getPort(true);
  }

  /**
   * @return the port of plain HTTP, or that of HTTPS if plain HTTP is off.
   */
  public static int getPort(pHTTPServer p_server)
  {
    int i_port = getNormalPort(p_server);
    return (i_port >= 0) ? i_port : getSecurePort(p_server);
  }

  public static InetAddress getNormalAddress(pHTTPServer p_server)
  {
    return (p_server == null) ? null : p_server.getAddress(false);
  }

  public static InetAddress getSecureAddress(pHTTPServer p_server)
  {
    return (p_server == null) ? null : p_server.getAddress(true);
  }

  /**
   * Serves a class-path image as /favicon.ico (GET and HEAD).
   */
  public static void addFAVICON(pHTTPServer p_server, Class<?> p_class, String p_resource)
  {
    pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(pHTTPRequestHandler_FileResponse.getMimeType(p_resource, "image/x-icon"), p_class, p_resource);
    p_server.addHandler("GET", "/favicon.ico", i_handler);
    p_server.addHandler("HEAD", "/favicon.ico", i_handler);
  }
}
