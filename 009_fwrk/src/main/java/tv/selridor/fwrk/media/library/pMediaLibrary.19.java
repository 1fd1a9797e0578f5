package tv.selridor.fwrk.media.library;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder
implements
    pHasBackup,
    pMediaLibrary_ObjectImages,
    pHasSimpleAccessControl,
    pHasLastModified
{
    /**
     * Non-static, so each handler can only be created from an existing library instance.
     */
    private class pHandler_SetMetadata 
    {    
        
        /**
         * Non-static too: each runnable keeps its handler and the library reachable while it
         * lives.
         */
        protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary
        {
        }
    }
}
