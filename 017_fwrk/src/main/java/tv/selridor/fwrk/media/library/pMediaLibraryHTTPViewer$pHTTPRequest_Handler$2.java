/*
 * Adds the enclosing handler's configured page headers to successful responses, skipping any
 * content-security-policy entry. Nothing happens unless the response is 200, a view is attached
 * and that view's page-header flag is set.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler$2
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler handler;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler$2(pMediaLibraryHTTPViewer.pHTTPRequest_Handler handler)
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
                    // The header array is flat name/value pairs: entry i is a name and entry i+1
                    // is its value, so the array must have even length. A pair such as
                    // x-frame-options and DENY sets one header.
                    for (int i = 0; i < handler.m_data_view.m_data_page_headers.length; i+=2)
                    {
                        switch(handler.m_data_view.m_data_page_headers[i])
                        {
                            // The switch matches this exact lowercase string, so only that
                            // spelling is skipped; other casings are copied like any other header.
                            case "content-security-policy":
                                break;
                            default:
                                p_response.setHeaderValue(handler.m_data_view.m_data_page_headers[i], handler.m_data_view.m_data_page_headers[i+1]);
                        }
                    }
                    
                }
            }
        }
        return p_response;
    }
}
