package tv.selridor.ptools.net.http.server.util;

/**
 * Answers 303 See Other to a URL (to be fetched there with GET), e.g. after a form is posted.
 */
public class pHTTPRequestHandler_SeeOther extends pHTTPRequestHandler_TemporaryRedirect
{
  public pHTTPRequestHandler_SeeOther(String p_url)
  {
    super(p_url, 303);
  }
}
