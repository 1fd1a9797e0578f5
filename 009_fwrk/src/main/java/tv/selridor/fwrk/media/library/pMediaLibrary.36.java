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
import tv.selridor.swing.util.pSwingUtil;

/**
 * A media library is itself a framework folder object, and it supplies default image files in the
 * same way its objects do.
 */
public class pMediaLibrary extends pFrameworkObject_Folder
        implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    public static interface pHasHandler_Counters {
        pHandler_Counters getHandlerCounters();
    }

    /**
     * The contract every item in a media library meets: naming, renaming, change notification,
     * access control, an ID and default images.
     */
    public static interface pMediaLibrary_Object
            extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {

        public tv.selridor.fwrk.media.library.pMediaLibrary getMediaLibrary();

        public boolean userCanRemove();

        public boolean userCanRename();

        public boolean userCanPlay();

        public String getListID();

        @Override
        public File getDefaultThumbnailFile();

        public Object getParent();

        public void notityUpdatedInParentList();

        public Object getValue(CharSequence resolvableID);

        public void putValue(String id, Object value);

        public void updated();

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

    /**
     * This list of document groups is itself a library object, so it can be named, counted and
     * sorted among others of its kind.
     */
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup>
            implements pHasName, pMediaLibrary_Object, pHasHandler_Counters, pHasLastModified, pHasID, Comparable<pMediaDocumentGroupGroup> {

    }

}
