/*
 * Builds a 200 OK response whose body is the given JSON text and whose Content-Type marks it as
 * UTF-8 JSON.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * A 200 response with a JSON body.
 */
public class pHTTPMessage_JSONResponse extends pHTTPMessage_Response
{
  public pHTTPMessage_JSONResponse(String p_json)
  {
    super(200, "OK", p_json);
    setHeaderValue("Content-Type", "application/json; charset=\"UTF-8\"");
  }
}
