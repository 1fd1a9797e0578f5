package tv.selridor.fwrk.media.library;

import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;

/**
 * Represents a media library folder.
 *
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements
    pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

  /**
   * Generic interface for objects inside a library.
   *
   */
  public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport,
      pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
    /**
     * @return Returns the media library that this object is a part of.
     */
    pMediaLibrary getMediaLibrary();
    /**
     * @return boolean whether removal by the user is allowed.
     */
    boolean userCanRemove();
    /**
     * @return True if the user is allowed to rename the object.
     */
    boolean userCanRename();
    /**
     * @return True if the user should be able to play this item's content.
     */
    boolean userCanPlay();
    /**
     * @return The ID of the list that this item belongs to.
     */
    String getListID();
    /**
     * @return Get the default thumbnail for this object.
     */
    @Override
    File getDefaultThumbnailFile();
    /**
     * @return The parent object containing this one.
     */
    Object getParent();
    /**
     * Notifies the parent list that this object has been updated.
     */
    void notityUpdatedInParentList();
    /**
     * @param key The key of the custom value to read.
     * @return The object at the given key.
     */
    Object getValue(CharSequence key);
    /**
     * @param key The key under which to store the object.
     * @param value The actual data/value of the object to store.
     */
    void putValue(String key, Object value);
    /**
     * Marks this item as updated.
     */
    void updated();
    /**
     * @return Returns the default backdrop file for this item.
     */
    @Override
    File getDefaultBackdropFile();
    /**
     * @return Returns the default image file for this item.
     */
    @Override
    File getDefaultImageFile();
    /**
     * @return Returns the default poster file for this item.
     */
    @Override
    File getDefaultPosterFile();
    /**
     * @return Returns the default screenshot file for this item.
     */
    @Override
    File getDefaultScreenshotFile();
    /**
     * @return Returns the default banner file for this item.
     */
    @Override
    File getDefaultBannerFile();
    /**
     * @return Get the default image files of this item.
     */
    @Override
    File[] getDefaultImageFiles();
    /**
     * Get the type of this item as a string.
     *
     * @return The type name of this item.
     */
    String getType();
  }

  /**
   * Represents a file document inside the media library.
   *
   */
  public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object, pCloneable, pCloned,
      pObject.pCanLock, pHasMetadata, pHasLastModified, pHasAddedDate, pHasSequencingID {

  }

}
