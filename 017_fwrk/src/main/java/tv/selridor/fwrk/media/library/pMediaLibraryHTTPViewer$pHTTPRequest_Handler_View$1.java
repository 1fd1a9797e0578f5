/*
 * Substitutes a rendered purchase page for the view handler's response whenever the framework
 * holds a "folder.monitor" value. The page comes from view.purchase.xml through the view handler's
 * theater view, using the request's user session, the media library and the request variables. It
 * is returned as a new 200 OK response with a UTF-8 HTML body.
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

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$1 
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View view;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View view)
    {
        this.view = view;
    }

    public void setEnabled(boolean p_set) {}
                
    public boolean isEnabled() {return true;}
            
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) 
    {
        Object i_monitor = pFramework.getDefaultInstance().getValue("folder.monitor");
        // The monitor object is only tested for null. With no value, the incoming response is
        // returned untouched, even if it is null.
        if (i_monitor != null)
        {
            pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            Object i_text = view.getTheaterHTMLView().createXmlView(p_request, i_session, view.getMediaLibrary(), "view.purchase.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));
            // Building a new response discards the incoming code, body and headers.
            p_response = new pHTTPMessage_Response(200,"OK");
            p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
            p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,"text/html; charset=\"UTF-8\"");
        }
        return p_response;
    }
}
