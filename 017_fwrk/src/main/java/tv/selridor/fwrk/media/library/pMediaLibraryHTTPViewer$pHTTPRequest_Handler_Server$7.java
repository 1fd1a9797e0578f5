/*
 * Serves the purchase page in place of the server handler's normal response whenever the framework
 * has a "folder.monitor" value registered. The page is rendered from view.purchase.xml through the
 * server handler's theater view, using the request's user session, its media library and the
 * request variables. It is then sent as UTF-8 HTML with status 200.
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

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$7
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server server;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$7(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server server)
    {
        this.server = server;
    }

    public void setEnabled(boolean p_set) {}
        
    public boolean isEnabled() {return true;}

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) 
    {
        Object i_monitor = pFramework.getDefaultInstance().getValue("folder.monitor");
        // When no such value exists, the response handed in is returned untouched, whether or not
        // it is null.
        if (i_monitor != null)
        {
            pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            Object i_text = server.getTheaterHTMLView().createXmlView(p_request, i_session, server.getMediaLibrary(), "view.purchase.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server.getVariables(p_request));
            // A new response replaces the incoming one, so earlier codes, bodies and headers do
            // not survive.
            p_response = new pHTTPMessage_Response(200,"OK");
            p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
            p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,"text/html; charset=\"UTF-8\"");
        }
        return p_response;
    }
}
