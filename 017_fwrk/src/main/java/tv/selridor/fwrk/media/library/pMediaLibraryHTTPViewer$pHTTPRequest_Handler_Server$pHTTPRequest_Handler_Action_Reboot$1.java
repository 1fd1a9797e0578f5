/*
 * Performs a delayed reboot on its own thread. It sleeps one second, stops the media library HTTP
 * viewer with an empty argument array, then asks the framework to exit with the reboot exit code.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.trace.pStaticTraceImpl;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$pHTTPRequest_Handler_Action_Reboot$1
    extends Thread 
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action_Reboot reboot;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$pHTTPRequest_Handler_Action_Reboot$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action_Reboot reboot)
    {
        super();
        this.reboot = reboot;
    }

    @Override
    public void run()
    {
        try 
        {
            sleep(1000);
        } 
        catch (InterruptedException ex) 
        {
            // An interrupted sleep is logged but does not cancel the reboot; stop and exit still
            // run, just sooner.
            if (pStaticTraceImpl.isErrorEnabled()) 
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Shutdown thread interrupted...");
            }
        }
        pMediaLibraryHTTPViewer.stop(new String[0]);
        pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_REBOOT, false);
    }
}
