/*
 * Copies every configured page header of the enclosing handler's view onto a successful response,
 * content-security-policy included. Responses that are null or not 200, and views without the
 * page-header flag, are returned unchanged.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler$3
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler handler;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler$3(pMediaLibraryHTTPViewer.pHTTPRequest_Handler handler)
    {
        this.handler = handler;
    }

    public void setEnabled(boolean p_set) {}
    
    public boolean isEnabled() {return true;}
    
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) 
    {
        if (p_response != null && p_response.getCode() == 200)
        {
            if (handler.m_data_view != null )
            {
                if (handler.m_data_view.m_flag_page_headers)
                {
                    // Steps through the flat name/value array two entries at a time, so an array
                    // of six entries yields three headers; the array must have even length.
                    for (int i = 0; i < handler.m_data_view.m_data_page_headers.length; i+=2)
                    {
                        p_response.setHeaderValue(handler.m_data_view.m_data_page_headers[i], handler.m_data_view.m_data_page_headers[i+1]);
                    }
                    
                }
            }
        }
        return p_response;
    }
}
