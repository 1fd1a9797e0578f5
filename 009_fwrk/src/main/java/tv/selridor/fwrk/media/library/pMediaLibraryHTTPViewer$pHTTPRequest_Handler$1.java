/*
 * Turns error outcomes from earlier request handling into HTML error pages. handle passes through
 * responses below 400 and 416, and any existing response to a request whose MIME type header is
 * application/json. A missing response becomes a 404 rendered from view-404.xml. Any other error
 * code picks its template by number, so a 500 renders view-500.xml. The page goes into a fresh
 * response that keeps the original code and status and is sent as UTF-8 HTML.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncoding;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler$1 implements pHTTPResponseHandler
{
final pMediaLibraryHTTPViewer.pHTTPRequest_Handler	owner;

	/*package*/ pMediaLibraryHTTPViewer$pHTTPRequest_Handler$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler p_owner) { owner = p_owner; }

	public void setEnabled(boolean p_set) {}

	public boolean isEnabled()
	{
		return true;
	}

	public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
	{
		// Codes under 400 are not errors here, and a 416 keeps its own body untouched.
		if(p_response != null && ((p_response.getCode() < 400) || p_response.getCode() == 416))
			return p_response;

		Object i_content = null;

		// Get the session:
		pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);

		// JSON clients keep the original error response rather than receiving an HTML page.
		if(p_response != null && pString.equals(pHTTPMessageHeaderUtil.getHeader_MIMEType(p_request), "application/json"))
		{
			return p_response;
		}

		if(p_response == null)
		{
			if(pStaticTraceImpl.isWarningEnabled())
				pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "Page Not Found: \n", p_request.toString());

			p_response = new pHTTPMessage_Response(404, "Page not found");

			i_content = owner.getTheaterHTMLView().createXmlView(p_request, i_session, owner.getMediaLibrary(), "view-404.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler.getVariables(p_request));
		}
		else
		{
			if(p_response.getCode() == 404)
			{
				if(pStaticTraceImpl.isWarningEnabled())
					pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "Page Not Found: \n", p_request.toString());
			}

			i_content = owner.getTheaterHTMLView().createXmlView(p_request, i_session, owner.getMediaLibrary(), "view-" + p_response.getCode() + ".xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler.getVariables(p_request));
		}

		// A new response is built, so the earlier one's headers and content are dropped and only
		// its code and status carry over.
		p_response = new pHTTPMessage_Response(p_response.getCode(), p_response.getStatus());

		if(i_content != null)
		{
			p_response.setContent(pByteUtil.getBytes(i_content, pUseEncoding.CHARSET_UTF_8));
		}

		p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/html; charset=\"UTF-8\"");

		return p_response;
	}

	public String toString()
	{
		return "Error Pages";
	};
}
