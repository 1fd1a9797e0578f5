package tv.selridor.fwrk.media.library;
import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * Anything held by a library must be renameable, observable for changes, named, identified and
     * access-controlled, and must supply default image files.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {

    	public pMediaLibrary 
    	getMediaLibrary();
    	public boolean 
		userCanRemove();                                                                                              
		public boolean
		userCanRename();                                                                                              
		public boolean
		userCanPlay();                                                                                              
    	public String 
    	getListID();
    	@Override
    	public File 
    	getDefaultThumbnailFile();
    	public Object 
    	getParent();
    	public void 
    	notityUpdatedInParentList();
		/**
		 * Reads take any CharSequence index, while writes take a String list ID.
		 */
		public Object
		getValue( CharSequence index );
		public void
		putValue( String listID , Object element );
		public void 
		updated();
		@Override
		public File getDefaultBackdropFile();
		@Override
		public File getDefaultImageFile();
		@Override
		public File getDefaultPosterFile();
		@Override
		public File getDefaultScreenshotFile();
		@Override
		public File getDefaultBannerFile();
		@Override
		public File[] getDefaultImageFiles();
		public String getType();

    }

	public interface pHasHandler_Counters
	{
		public pHandler_Counters getHandlerCounters();
	}
	
	/**
	 * A group is a list of documents and is itself a library object, so it can be used wherever a
	 * single library object is expected. It compares against Object, not only other groups.
	 */
	public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, pHasHandler_Counters, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose
	{
	}
}
