package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.pFrameworkObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Static, so no viewer instance is needed; adds nothing to pHTTPRequest_Handler.
     */
    public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

    }
}
