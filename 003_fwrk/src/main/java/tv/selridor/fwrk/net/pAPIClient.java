/*
 * Base for HTTP API clients. Subclasses supply a base URL and a trace prefix. invoke and post
 * resolve the URI against that base, send it through one lazily built pHttpClient, decode the
 * reply body as text and, if a converter is given, turn that text into an object. invoke wraps the
 * result with the final response URL in a pAPIResponse, while post returns the object or text
 * directly. When conversion fails, the cached reply is dropped and invoke can retry once; network
 * errors are logged according to their kind and rethrown.
 */
package tv.selridor.fwrk.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

public abstract class pAPIClient
	extends pFrameworkObject
{
/**
 * Receives the raw reply, its decoded text and the full URI; whatever it returns becomes the
 * response body. Throwing makes the caller discard the cached reply.
 */
public static interface pAPIClient_Converter
		{
		public Object convert(
				pHttpClient.pRequestAndReply
						p_reply,
				String p_body,
				String p_uri) throws Exception ;
		}

public static class pException	extends Exception
{
	private static final long	serialVersionUID	= -7248413933851287383L ;

	public pException(Throwable p_cause){
		super(p_cause) ;
		}

	}

public static class pAPIResponse
{
	private final Object m_body ;
	private final String m_url ;

	public pAPIResponse(String p_url, Object p_body) {
		m_url = p_url ;
		m_body = p_body ;
		}

	public String getURL(){
		return m_url ;
		}

	public Object getBody(){
		return m_body ;
		}

	/**
	 * Null-tolerant accessors, so callers can pass the result of a call straight in without
	 * checking it.
	 */
	public static Object valueOf(pAPIResponse p_rep){
		return p_rep != null ? p_rep.getBody() : null ;
		}

	public static String toString(pAPIResponse p_rep){
		return p_rep != null ? p_rep.getBody().toString() : null ;
		}

	public static String toString(pAPIResponse p_rep, String p_default){
		return p_rep != null ? p_rep.getBody().toString() : p_default ;
		}
	}

/**
 * Returns the reply object itself instead of parsed text, giving callers access to the headers and
 * the body file.
 */
public static final pAPIClient_Converter CONVERTER_REPLYFILE =
		new pAPIClient_Converter() {@Override public Object convert(pHttpClient.pRequestAndReply p_reply, String p_body, String p_uri) throws Exception {
			return p_reply ;
			}
			} ;

/**
 * Flat name/value pair, in the shape taken by the header arrays of invoke and post.
 */
public static final String[] HEADERS_CONTENT_TYPE_JSON = {"Content-Type", "application/json"};

private String	m_data_preferred_langs[] ;
private pHttpClient m_data_http_client ;
private String m_data_encoding ;

public pAPIClient() {
	this("*") ;
	}

public pAPIClient(String p_id) {
	super(p_id) ;
	}

/**
 * One builder per thread, so concurrent callers never share one. Because getURLBuilder clears it
 * on every call, a builder must be used up before the same thread asks again.
 */
private static final ThreadLocal<pURLBuilder> THREAD_LOCAL_URLBUILDER =
		new ThreadLocal<pURLBuilder>(){@Override protected pURLBuilder initialValue(){return new pURLBuilder();}} ;
public pURLBuilder getURLBuilder(){
	pURLBuilder i_result = THREAD_LOCAL_URLBUILDER.get();
	i_result.clear();
	return i_result ;
	}

public String getEncoding() {
	return m_data_encoding;
	}

public void setEncoding(String m_data_encoding) {
	this.m_data_encoding = m_data_encoding;
	}

/**
 * Synchronized so that concurrent first calls build and register only one client; buildHttpClient
 * is the override point for a custom client.
 */
public final synchronized pHttpClient getHTTPClient(){
	if( m_data_http_client == null ){
		m_data_http_client = buildHttpClient();
		addConfigChild(m_data_http_client);
		}
	return m_data_http_client ;
	}

protected pHttpClient buildHttpClient() {
	return new pHttpClient("default");
	}

public abstract String getBaseURL() ;

public abstract String getTracePrefix() ;

public void setPreferredLangs(String[] p_langs) {
	m_data_preferred_langs = p_langs ;
	}

public String[] getPreferredLangs() {
	return m_data_preferred_langs ;
	}

/**
 * A URI starting with '/' is appended to getBaseURL(); any other is used as is. An empty URI fails
 * at charAt(0). p_refresh selects RELOAD.AUTO over NEVER for the download.
 */
public pAPIResponse invoke(String p_uri, String p_headers[], pAPIClient_Converter p_converter, boolean p_retry, boolean p_refresh)
		throws MalformedURLException, Exception
{
String i_trace_prefix = getTracePrefix();
if( p_uri.charAt(0) == '/' ) {
	p_uri = getBaseURL().concat(p_uri) ;
	}

URL i_url = pURLUtil.create(p_uri) ;
pHttpClient.pRequestAndReply i_file = null ;

try {
	if( pStaticTraceImpl.isDebugEnabled() )
		pStaticTraceImpl.debug(i_trace_prefix, "Request: ", p_uri);

	pHttpClient i_client = getHTTPClient();
	i_file = i_client.download(i_url, null, p_headers, null, p_refresh ? pHttpClient.RELOAD.AUTO : pHttpClient.RELOAD.NEVER);

	// The charset named in the reply's Content-Type wins; getEncoding() is used only when the
	// reply names none.
	String i_charset = pHTTPMessageHeaderUtil.getContentType_Charset(i_file.getHTTPMessageHeader()) ;
	String i_body = pUnix.readTextFile(i_file.getBody(), i_charset == null ? getEncoding() : i_charset);

	if( pStaticTraceImpl.isDebugEnabled() )
		pStaticTraceImpl.debug(i_trace_prefix, "Reply: ", i_body);

	if( p_converter != null ){
		try {
			return new pAPIResponse(i_file.getResponseURL(), p_converter.convert(i_file, i_body,  p_uri));
			}
		catch( Exception ex ) {
			if( pStaticTraceImpl.isWarningEnabled() )
				pStaticTraceImpl.warn(i_trace_prefix, "Failed to convert network response from: ", p_uri, ex.getMessage());
			// Deleting the cached reply makes the retry fetch fresh data instead of reconverting
			// the same bad body. The retry passes false for p_retry, so at most one retry happens.
			i_client.deleteCached(i_file);
			if( p_retry ){
				return invoke(p_uri, p_headers, p_converter, false, p_refresh);
				}
			}
		}
	// Reached as well when conversion failed and no retry was allowed, so the body is then the raw
	// String rather than the converted object.
	return new pAPIResponse(i_file.getResponseURL(),i_body);
	}
catch( UnknownHostException ex ){
	if( pStaticTraceImpl.isErrorEnabled() )
		pStaticTraceImpl.error(i_trace_prefix, "Failed to invoke uri: ", p_uri, ": ", ex.toString());
	throw ex;
	}
catch( pHttpClient.pException_NotFound ex ){
	if( pStaticTraceImpl.isDebugEnabled() )
		pStaticTraceImpl.debug(i_trace_prefix, "Failed to invoke uri: ", p_uri, ": ", ex.getMessage());
	throw ex;
	}
catch( Exception ex ){
	if( pStaticTraceImpl.isErrorEnabled() )
		pStaticTraceImpl.error(i_trace_prefix, "Failed to invoke uri: ", p_uri, ex);
	throw ex;
	}
}

@SuppressWarnings("UseSpecificCatch")
protected Object post(String p_uri, String p_headers[], pAPIClient_Converter p_converter, String p_body)
		throws MalformedURLException, Exception
{
String i_trace_prefix = getTracePrefix();
if( p_uri.charAt(0) == '/' ){
	p_uri = getBaseURL().concat(p_uri) ;
	}

URL i_url = pURLUtil.create(p_uri) ;
try {
	if( pStaticTraceImpl.isDebugEnabled() )
		pStaticTraceImpl.debug(i_trace_prefix, "Request: ", p_uri);

	pHttpClient i_client = getHTTPClient();
	pHttpClient.pRequestAndReply i_file = i_client.post(i_url, null, p_headers, null, p_body);

	String i_charset = pHTTPMessageHeaderUtil.getContentType_Charset(i_file.getHTTPMessageHeader()) ;
	String i_body = pUnix.readTextFile(i_file.getBody(), i_charset);

	if( pStaticTraceImpl.isDebugEnabled() )
		pStaticTraceImpl.debug(i_trace_prefix, "Reply: ", i_body);

	// A missing converter, or one that throws, leaves the caller with the decoded body text.
	if( p_converter == null ){
		return i_body ;
		}

	try {
		return p_converter.convert(i_file, i_body,  p_uri) ;
		}
	catch( Exception ex ) {
		if( pStaticTraceImpl.isWarningEnabled() )
			pStaticTraceImpl.warn("Object", "Failed to convert network response from: ", i_url.toString(), ex.getMessage());
		i_client.deleteCached(i_file);
		return i_body ;
		}
	}
catch( UnknownHostException ex ){
	if( pStaticTraceImpl.isErrorEnabled() )
		pStaticTraceImpl.error(i_trace_prefix, "Failed to invoke uri: ", p_uri, ": ", ex.toString());
	throw ex;
	}
catch( pHttpClient.pException_NotFound ex ){
	if( pStaticTraceImpl.isErrorEnabled() )
		pStaticTraceImpl.error(i_trace_prefix, "Failed to invoke uri: ", p_uri, ": ", ex.getMessage());
	throw ex;
	}
catch( Exception ex ){
	if( pStaticTraceImpl.isErrorEnabled() )
		pStaticTraceImpl.error(i_trace_prefix, "Failed to invoke uri: ", p_uri, ex);
	throw ex;
	}
}

/**
 * A relative URI is judged by the base it will be joined to, an absolute one by its own scheme.
 */
public static void checkHTTPS(String p_base_uri, String p_uri) throws IllegalArgumentException {
	if( p_uri.charAt(0)  == '/' ) {
		if( !p_base_uri.startsWith("https://") ){
			throw new IllegalArgumentException("API URIs must used HTTPS protocol");
			}
		}
	else {
		if( !p_uri.startsWith("https://") ){
			throw new IllegalArgumentException("API URIs must used HTTPS protocol");
			}
		}
	}

}
