/*
 * When the framework holds a "folder.monitor" value, replaces whatever response arrived with a 200
 * OK page. The page is rendered from view.purchase.xml by the enclosing play handler's theater
 * view, using the request's session, the media library and the request variables. Without that
 * value, the incoming response is returned as is, even when it is null.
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

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Play$1
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play play;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Play$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play play)
    {
        this.play = play;
    }

    public void setEnabled(boolean p_set) {}

    public boolean isEnabled() {return true;}
    
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) 
    {
        // Only whether the value is present matters; the object itself is never used.
        Object i_monitor = pFramework.getDefaultInstance().getValue("folder.monitor");
        if (i_monitor != null)
        {
            pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            Object i_text = play.getTheaterHTMLView().createXmlView(p_request, i_session, play.getMediaLibrary(), "view.purchase.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.getVariables(p_request));
            // The incoming response is discarded entirely, so its code and headers are lost.
            p_response = new pHTTPMessage_Response(200,"OK");
            // The rendered text is encoded as UTF-8, matching the charset declared in the header
            // below.
            p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
            p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,"text/html; charset=\"UTF-8\"");
        }
        return p_response;
    }
}
