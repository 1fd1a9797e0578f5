/*
 * Re-imports a media document for the convert action using a single output file, reading the
 * request, document and file from slots 0, 1 and 2 of the constructor's data array. On success,
 * the response from the re-import routine and its x-status-id header become this runnable's output
 * data.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.swing.util.pSwingUtil;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$pHTTPRequest_Handler_Action_Convert$3
    extends pSwingUtil.pRunnable 
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_Convert convert;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$pHTTPRequest_Handler_Action_Convert$3(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_Convert convert,
            Object[] p_data)
    {
        super(p_data);
        this.convert = convert;
    }

    @Override
    public void run() 
    {
        pHTTPMessage_Request p_request = (pHTTPMessage_Request) getData()[0];
        pMediaLibrary.pMediaDocument p_document = (pMediaLibrary.pMediaDocument) getData()[1];
        // Unlike the list-based runnable, slot 2 here holds one File, and the array is read
        // directly through getData().
        File i_out = (File) getData()[2];
        try 
        {
            pHTTPMessage_Response i_response = 
                    pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, 
                                                               i_out, pMediaLibraryHTTPViewer.getMetadata(p_document));
            setOutputData(new Object[]{i_response, i_response.getHeaderValue("x-status-id")});
        } 
        catch (Throwable e) 
        {
            // Throwables are printed and swallowed; output data then stays unset, so a missing
            // result must be expected.
            e.printStackTrace();
        }
    }
            
}
