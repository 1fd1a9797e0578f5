/*
 * Answers library-view requests with a rendered purchase page when the framework holds a
 * "folder.monitor" value, and otherwise leaves the response as it arrived. The page is built from
 * view.purchase.xml by the library handler's theater view, using the request's user session, the
 * media library and the request variables. It is returned as a fresh 200 OK response whose body is
 * the text encoded as UTF-8 HTML.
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

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_ViewLibrary$5
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary library;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_ViewLibrary$5(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary library)
    {
        this.library = library;
    }

    public void setEnabled(boolean p_set) {}
                
    public boolean isEnabled() {return true;}
                    
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) 
    {
        Object i_monitor = pFramework.getDefaultInstance().getValue("folder.monitor");
        // Presence alone decides the outcome; the monitor's value is not used further.
        if (i_monitor != null)
        {
            pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            Object i_text = library.getTheaterHTMLView().createXmlView(p_request, i_session, library.getMediaLibrary(), "view.purchase.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary.getVariables(p_request));
            // Creating a new response drops any code, body or headers that earlier handlers
            // produced.
            p_response = new pHTTPMessage_Response(200,"OK");
            p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
            p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,"text/html; charset=\"UTF-8\"");
        }
        return p_response;
    }
}
