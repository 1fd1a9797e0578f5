package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends	pFrameworkObject_Folder
										implements	pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	/**
	 * Non-static and private, so each handler is bound to one pMediaLibrary instance and is
	 * created only from inside it.
	 */
	private class pHandler_FindMetadata {

		/**
		 * Also non-static, so every runnable needs an enclosing handler instance.
		 */
		protected class pRunnable_FindMetadata extends pMediaLibrary.pRunnable_MediaLibrary {
		}

		public pHandler_FindMetadata() {
		}

	}

}
