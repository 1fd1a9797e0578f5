/*
 * Replaces error responses with HTML error pages rendered from XML views named after the status
 * code, and passes other responses through. A null response counts as not found. Any code of 400
 * or above except 416 gets a page from the enclosing handler's theater view, built with the
 * request's user session, the media library and the request variables. Requests whose MIME type is
 * JSON keep their original error.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncoding;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler$1
    implements pHTTPResponseHandler
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler handler;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler handler)
    {
        this.handler = handler;
    }

    public void setEnabled(boolean p_set) {}

    public boolean isEnabled() {return true;}
    
    @Override
    @SuppressWarnings("resource")
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) 
    {
        // Only null responses and codes of 400 and above enter this block. 416 is excluded so a
        // range-not-satisfiable reply keeps its own body, and every code below 400 is returned
        // exactly as received.
        if (p_response == null || 
           ((p_response.getCode() >= 400) && p_response.getCode() != 416 )) // unsatisfiable range
        {
            Object i_cached = null;
            pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            if (p_response != null)
            {
                // The MIME type is read from the request, not the response, so a JSON request gets
                // the untouched error response instead of an HTML page.
                if (pString.fastEquals(pHTTPMessageHeaderUtil.getHeader_MIMEType(p_request), "application/json"))
                {
                    return p_response;
                }
            }
            if (p_response == null)
            {
                if (pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "Page Not Found: \n", p_request.toString());
                }
                // A null response has no code of its own, so the shared 404 response supplies the
                // code and status copied below.
                p_response = pHTTPMessage_Response.RESPONSE_404;
                i_cached = handler.getTheaterHTMLView().createXmlView(p_request, i_session, handler.getMediaLibrary(), "view-404.xml", pMediaLibraryHTTPViewer.pHTTPRequest_Handler.getVariables(p_request));

            }
            else
            {
                if (p_response.getCode() == 404)
                {
                    if (pStaticTraceImpl.isWarningEnabled())
                    {
                        pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "Page Not Found: \n", p_request.toString());
                    }
                }
                // The view name comes from the status code, so a 500 response renders view-500.xml
                // and a 403 renders view-403.xml.
                i_cached = handler.getTheaterHTMLView().createXmlView(p_request, i_session, handler.getMediaLibrary(), pStringUtil.concat("view-", p_response.getCode(), ".xml"), pMediaLibraryHTTPViewer.pHTTPRequest_Handler.getVariables(p_request));

            }
            // A fresh response is built from the code and status, so neither the shared 404
            // constant nor the caller's response object receives the new body and header.
            p_response = new pHTTPMessage_Response(p_response.getCode(), p_response.getStatus());
            // If the view produced nothing, the page is sent with no body but still carries the
            // HTML content type.
            if (i_cached != null)
            {
                p_response.setContent(pByteUtil.getBytes(i_cached, pUseEncoding.CHARSET_UTF_8));

            }
            p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,"text/html; charset=\"UTF-8\"");
        }
        return p_response;
    }

    @Override
    public String toString() 
    {
        return "Error Pages";
    }

}
