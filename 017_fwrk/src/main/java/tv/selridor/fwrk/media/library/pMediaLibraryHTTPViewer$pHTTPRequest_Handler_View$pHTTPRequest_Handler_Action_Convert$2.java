/*
 * Runs a re-import of a media document for the convert action, taking its inputs from the data
 * array given to the constructor. It passes the request, the document, a list of output files and
 * the document's metadata to the re-import routine. It then publishes the resulting response and
 * that response's x-status-id header as output data.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.List;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.swing.util.pSwingUtil;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$pHTTPRequest_Handler_Action_Convert$2
    extends pSwingUtil.pRunnable
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_Convert convert;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_View$pHTTPRequest_Handler_Action_Convert$2(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_Convert convert,
            Object[] p_data)
    {
        super(p_data);
        this.convert = convert;
    }

    @Override
    public void run()
    {
        pHTTPMessage_Request p_request = (pHTTPMessage_Request)getData(0);
        pMediaLibrary.pMediaDocument p_document = (pMediaLibrary.pMediaDocument)getData(1);
        // The file list is read from slot 3 and cast without checking the type of its elements.
        List<File> i_outfiles = (List)getData(3);
        try 
        {
            pHTTPMessage_Response i_response = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, 
                                                                                             i_outfiles, pMediaLibraryHTTPViewer.getMetadata(p_document));
            setOutputData(new Object[]{i_response, i_response.getHeaderValue("x-status-id")});
        }
        catch (Throwable e)
        {
            // Any failure is only printed, so no output data is set and callers must cope with its
            // absence.
            e.printStackTrace();
        }
    }

}
