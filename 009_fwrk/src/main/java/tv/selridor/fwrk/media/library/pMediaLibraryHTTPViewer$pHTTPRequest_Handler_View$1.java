/*
 * Renders the purchase page for the view handler whenever the framework has a folder.monitor
 * value. It fetches the caller's session and has the owner's theater view build view.purchase.xml
 * from the owner's media library and the request's variables. The result is wrapped as a 200 OK
 * UTF-8 HTML response.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.util.pUseEncoding;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$1 implements pHTTPResponseHandler
{
final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View	owner;

	/*package*/ pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View p_owner) { owner = p_owner; }

	public void setEnabled(boolean p_set) {}

	public boolean isEnabled()
	{
		return true;
	}

	public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
	{
		// Without a folder.monitor setting, the incoming response is returned untouched, even when
		// it is null.
		if(pFramework.getDefaultInstance().getValue("folder.monitor") == null)
			return p_response;

		pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);

		Object i_content = owner.getTheaterHTMLView().createXmlView(p_request, i_session, owner.getMediaLibrary(), "view.purchase.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));

		// Any response passed in is discarded in favour of this one, whatever its code.
		p_response = new pHTTPMessage_Response(200, "OK");

		p_response.setContent(pByteUtil.getBytes(i_content, pUseEncoding.CHARSET_UTF_8));
		p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/html; charset=\"UTF-8\"");

		return p_response;
	}
}
