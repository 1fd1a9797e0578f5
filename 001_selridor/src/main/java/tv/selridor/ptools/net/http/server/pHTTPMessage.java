package tv.selridor.ptools.net.http.server;

/**
 * An HTTP message: a request or a response. The header name constants are those of
 * {@link pHTTPMessageHeader}.
 */
public interface pHTTPMessage extends pHTTPMessageHeader
{
}
