package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.pFrameworkObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /*
     * Handlers
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Static, so instances hold no reference to an enclosing handler object.
         */
        private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action {
        }

        private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action {

            /**
             * Public, but the class is private, so only code in this file can construct it.
             */
            public pHTTPRequest_Handler_Action_SetMetadata() {
            }
        }
    }
    
}
