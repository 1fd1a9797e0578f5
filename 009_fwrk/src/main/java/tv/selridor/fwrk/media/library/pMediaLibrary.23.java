package tv.selridor.fwrk.media.library;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements
	pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl,
	pHasLastModified
{
	
	/**
	 * Non-static inner class, so each handler is bound to one owning library instance.
	 */
	private class pHandler_SetMetadata
	{
		
		
		/**
		 * Also non-static, so each instance needs an enclosing handler.
		 */
		protected class pRunnable_RemoveValueFromMetadata
			extends pRunnable_MediaLibrary {
		}
		
		
		public pHandler_SetMetadata() {
		}
		
		
	}
	
}
