package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.swing.util.service.pCompressImageFile;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;

/**
 * The Media Library
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
  /**
   * The thread handler is given this library, and all background tasks below are started through
   * it.
   */
  private pHandler_Threads             m_handler_threads    = new pHandler_Threads(this);
  private pHandler_AddFiles            m_handler_addfiles   = new pHandler_AddFiles();
  private pHandler_Remove              m_handler_remove     = new pHandler_Remove();

  /**
   * The common contract for library items: access checks, image defaults, metadata access by key
   * path and parent-list notification.
   */
  public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
    /**
     * Returns the parent media library
     */
    pMediaLibrary getMediaLibrary();

    /**
     * Determines if the user has enough privileges to delete this object
     */
    boolean userCanRemove();

    /**
     * Determines if the user has enough privileges to rename this object
     */
    boolean userCanRename();

    /**
     * Determines if the user has enough privileges to use this object
     */
    boolean userCanPlay();

    /**
     * ID String that identifies the list this object belongs
     */
    String getListID();

    @Override
    File getDefaultThumbnailFile();

    Object getParent();

    /**
     * Notifies a child that its position in the parent list has changed or new items are allowed in the parent list
     */
    void notityUpdatedInParentList();

    Object getValue(CharSequence p_key_epath);

    void putValue(String p_key_epath, Object p_value);

    void updated();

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

  //@formatter:off
  private class pHandler_SetMetadata {
    /**
     * Arguments are packed into getData() in a fixed order: 0 doc, 1 values, 2 rename, 3 replace,
     * 4 addvalues. run() unpacks them by the same indexes, so both sides must change together.
     */
    protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary {
      public pRunnable_SetMetadata(String p_username, Object p_doc, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
        super(p_username, p_doc, new Object[] { p_doc, p_values, p_rename, p_replace, p_addvalues });
        this.setTitle(new StringBuilder("Change metadata for ").append(p_doc).toString());
      }

      @Override
      public void run() {
        try {
          Object i_doc = this.getData()[0];
          Map<String, Object> p_values = (Map<String, Object>)this.getData()[1];
          File p_rename = (File)this.getData()[2];
          boolean p_replace = (Boolean)this.getData(3);
          boolean p_addvalues = (Boolean)this.getData()[4];
          // The type checks are independent ifs, not else-ifs. A document of any other type
          // changes nothing, yet the library is still saved and reported as updated.
          if (i_doc != null) {
            if (i_doc instanceof pMediaDocument) {
              changeMetadataImpl(this, (pMediaDocument)i_doc, p_values, p_rename, p_replace, p_addvalues);
            }
            if (i_doc instanceof pMediaDocumentGroup) {
              changeMetadataImpl(this, (pMediaDocumentGroup)i_doc, p_values, p_addvalues);
            }
            if (i_doc instanceof pMediaDocumentGroupGroup) {
              changeMetadataImpl(this, (pMediaDocumentGroupGroup)i_doc, p_values, p_addvalues);
            }
          } 
          pMediaLibrary.this.save();
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
        } 
        catch (Throwable ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to set metadata...", ex);
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
        } 
      }
    }
  }

  //@formatter:off
  private class pHandler_SetImage {
    public pHandler_SetImage() {
    }

    /**
     * Downloads the specified image for the specified object, updates its metadata and optionally copies the image to its children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The document to use, or null to delete the image
     * @param p_uri_org
     *        The original uri stored in the metadata
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org) {
      // The children copy follows the user property PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED, and
      // the metadata is always updated.
      return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
    }

    /**
     * Downloads the specified image for the specified object, and optionally updates its metadata and children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The document to use, or null to delete the image
     * @param p_uri_org
     *        The original uri stored in the metadata
     * @param p_save_to_children_files
     *        true if the image should be copied to all children files.
     * @param p_change_metadata
     *        true if the corresponding metadata should be updated.
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {
      // The uri is computed only for the trace line below.
      String i_uri = p_image_doc != null ? p_image_doc.getURI().toString() : null;
      String i_v = null;
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibrary", "Change ", p_type.getName(), " for: ", p_object.toString(), ": ", pExceptionUtil.safe(i_uri));
      // A null version means the download or delete failed, and then neither the metadata nor the
      // children are touched.
      if ((i_v = downloadImage(p_type, p_object, p_image_doc)) != null) {
        if (p_change_metadata) {
          // Image types without a metadata name skip the metadata update but still copy to
          // children.
          if (p_type.getMNAME_URIS() != null) {
            // The metadata stores the caller's original uri, not the uri of the downloaded
            // document. When the image is deleted, this value is still written and may be null.
            Map<String, Object> i_values = Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org);
            changeMetadata(p_username, p_object, i_values, null, false, false);
          }
        }
        // Deletions are never copied to children, and ARTWORK and BANNER images are never copied
        // either. Only a successful download of another type reaches the children.
        if (p_image_doc != null && p_save_to_children_files) {
          switch (p_type) {
            case ARTWORK:
            case BANNER:
              break;
            default:
              pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
              break;
          }
        }
        return i_v;
      }
      return null;
    }

    /**
     * Copies the specified image file for the specified object, updates its metadata and optionally copies the image to its children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The image file to use, or null to delete the image
     * @param p_uri_org
     *        The original uri stored in the metadata
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org) {
      // The children copy follows the user property PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED, and
      // the metadata is always updated.
      return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
    }

    /**
     * Copies the specified image file for the specified object, and optionally updates its metadata and children files
     * 
     * @param p_type
     *        Type of image to set
     * @param p_username
     *        Current username
     * @param p_object
     *        The media object to set
     * @param p_image_doc
     *        The image file to use, or null to delete the image
     * @param p_uri_org
     *        The original uri, stored in the metadata only when it is a data uri
     * @param p_save_to_children_files
     *        true if the image should be copied to all children files.
     * @param p_change_metadata
     *        true if the corresponding metadata should be updated.
     */
    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {
      String i_v = null;
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibrary", "Change ", p_type.getName(), " for: ", p_object.toString(), ": ", p_image_doc != null ? p_image_doc.getAbsolutePath() : "null");
      if ((i_v = downloadImage(p_type, p_object, p_image_doc)) != null) {
        // For a file source, the metadata is changed only when the original uri is a "data:" uri.
        // A plain file path is not recorded.
        if (p_uri_org != null && p_uri_org.startsWith("data:") && p_change_metadata) {
          if (p_type.getMNAME_URIS() != null) {
            Map<String, Object> i_values = Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org);
            changeMetadata(p_username, p_object, i_values, null, false, false);
          }
        }
        if (p_image_doc != null && p_save_to_children_files) {
          switch (p_type) {
            case ARTWORK:
            case BANNER:
              break;
            default:
              pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
              break;
          }
        }
        return i_v;
      }
      return null;
    }

    /**
     * Six options, matching the initial capacity. The target is checked as an image and redated,
     * but never renamed, and a backup file is supplied.
     */
    private Map<String, Object> getDownloadImageOptions(File p_file) {
      HashMap<String, Object> i_options = new HashMap<String, Object>(6);
      i_options.put("backup.file", getBackupFile(p_file));
      i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
      i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
      i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), false);
      i_options.put("user.properties", getUserProperties());
      i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);
      return i_options;
    }

    /**
     * Any failure to delete is logged and reported as false, so the image is kept.
     */
    private boolean deleteImage(File p_target) {
      try {
        return delete(p_target, false, false);
      } 
      catch (Throwable ex) {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("MediaLibrary", "Failed to delete file: ", p_target.getAbsolutePath(), ex);
      } 
      return false;
    }

    /**
     * The version string is the target's last-modified time in milliseconds, as text. After a
     * successful delete the file is gone, so java.io.File.lastModified() yields 0 and the version
     * becomes "0". The type and object arguments play no part in the result.
     */
    private String updateVersion(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, File p_file) {
      return pString.toString(p_file.lastModified());
    }

    /**
     * Downloads an image for the given media artist (or object)
     * 
     * @param p_type
     *        Type of image to download
     * @param p_artist
     *        The media artist to download the image for
     * @param p_img_doc
     *        The document to use, or null to delete the image
     */
    public String downloadImage(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, pImageURIDocument p_img_doc) {
      File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
      boolean i_result = false;
      if (p_img_doc == null) {
        i_result = deleteImage(i_target);
      } 
      else {
        try {
          // i_target is replaced by the file the desktop actually wrote, so the version and
          // resizing use that file rather than the computed source path. A null return or any
          // Exception makes the result null.
          i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
        } 
        catch (Exception ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to download image", ex);
        } 
      }
      if (i_result) {
        String i_v = updateVersion(p_type, p_artist, i_target);
        // Resizing runs only after a new image was written, never after a delete.
        if (p_img_doc != null)
          resize(p_type, i_target);
        return i_v;
      } 
      return null;
    }

    /**
     * Copies an image file for the given media artist (or object)
     * 
     * @param p_type
     *        Type of image to copy
     * @param p_artist
     *        The media artist to copy the image for
     * @param p_img_doc
     *        The image file to use, or null to delete the image
     */
    public String downloadImage(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, File p_img_doc) {
      File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
      boolean i_result = false;
      if (p_img_doc == null) {
        i_result = deleteImage(i_target);
      } 
      else {
        // Unlike the document variant, exceptions from the copy are not caught here and reach the
        // caller.
        i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
      }
      if (i_result) {
        String i_v = updateVersion(p_type, p_artist, i_target);
        if (p_img_doc != null)
          resize(p_type, i_target);
        return i_v;
      } 
      return null;
    }

    private void resize(IMAGE_TYPE p_type, File p_file) {
      // The image is compressed in place, with source and target being the same file, before any
      // scaled copies are made. Only BACKDROP and POSTER get scaled copies.
      pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(p_file, p_file));
      switch (p_type) {
        case BACKDROP:
          resize(p_file, true);
          break;
        case POSTER:
          resize(p_file, false);
          break;
        default:
          break;
      } 
    }

    /**
     * For a directory, only regular files without an extension directly inside it are processed.
     * Subfolders are not entered.
     */
    private void resize(File p_file, boolean p_scale) {
      if (!p_file.exists())
        return;
      if (p_file.isDirectory()) {
        File i_files[] = p_file.listFiles();
        if (i_files != null) {
          for (File i_file : i_files) {
            if (pFilenameUtil.getExtension(i_file.getName()) == null && i_file.isFile())
              resize(i_file, p_scale);
          } 
          return;
        } 
        return;
      } 
      // Backdrops get one thumb folder per SCALING_SIZES entry beside the file, and posters get a
      // single "=Thumbs" folder. The update call below then fills them.
      if (p_scale) {
        for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
          new File(p_file.getParentFile(), i_size.getThumbFolderName()).mkdirs();
        } 
      } 
      else {
        if (!p_file.isDirectory())
          new File(p_file.getParentFile(), "=Thumbs").mkdirs();
      } 
      try {
        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().update(p_file);
      } 
      catch (Throwable ex) {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("MediaLibrary", "Failed to create scaled files for: ", p_file.getAbsolutePath(), ex);
      } 
    }
  }

  private class pHandler_Rename {
    /**
     * Renames the specified folder
     * 
     * @param p_group
     *        The folder to rename
     * @param p_old
     *        The absolute path of the folder
     * @param p_new
     *        The target path of the folder
     */
    public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
      pRunnable_Rename i_runnable = new pRunnable_Rename(p_group, p_old, p_new, p_replace);
      return m_handler_threads.start(i_runnable, 3);
    }

    /**
     * False when the document has no resolved file.
     */
    public boolean canRenameFile(pMediaDocument p_doc, File p_rename, boolean p_replace) {
      File i_file = p_doc.getResolvedFile();
      if (i_file != null) {
        return canRenameFile(i_file, p_rename, p_replace);
      } 
      return false;
    }

    /**
     * The group's folder must resolve to an existing path, otherwise renaming is refused.
     */
    public boolean canRenameFile(pMediaDocumentGroup p_group, File p_rename, boolean p_replace) {
      File i_file = p_group.getFile();
      if (i_file != null) {
        i_file = pFileUtil.resolveFile(i_file);
        if (i_file.exists()) {
          return canRenameFile(i_file, p_rename, p_replace);
        }
      }
      return false;
    }

    /**
     * A relative target keeps only its last name element and is placed in the original file's
     * folder. For example, "x/b.mkv" for "/m/a.mkv" becomes "/m/b.mkv". Returns false only when a
     * different existing file would be overwritten and p_replace is false.
     */
    public boolean canRenameFile(File i_file, File p_rename, boolean p_replace) {
      if (!p_rename.isAbsolute())
        p_rename = new File(i_file.getParentFile(), p_rename.getName());
      if (!i_file.equals(p_rename) && p_rename.exists()) {
        if (!p_replace) {
          if (pStaticTraceImpl.isWarningEnabled())
            pStaticTraceImpl.warn("MediaLibrary", "Target file already exists: ", p_rename.getAbsolutePath());
          return false;
        } 
      } 
      return true;
    }

    private class pRunnable_Rename extends pRunnable_MediaLibrary {
      public pRunnable_Rename(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
        // Rename tasks run without a username.
        super(null, p_group, new Object[] { p_group, p_old, p_new, p_replace });
        this.setTitle(new StringBuilder("Rename ").append(p_old.getAbsolutePath()).append(" into ").append(p_new.getName()).toString());
      }

      @Override
      public void run() {
        try {
          pMediaDocumentGroup p_group = (pMediaDocumentGroup)this.getData()[0];
          File p_old = (File)this.getData()[1];
          File p_new = (File)this.getData()[2];
          boolean p_replace = (Boolean)this.getData(3);
          // The library is saved only when the rename took effect, but a "completed" status is
          // sent either way.
          if (renameImpl(this, p_group, p_old, p_new, p_replace))
            pMediaLibrary.this.save();
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
        } 
        catch (Throwable ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to rename file...", ex);
          pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
        } 
      }
    }

    /**
     * Renames the specified file
     * 
     * @param i_file
     *        The original file path
     * @param p_rename
     *        The target path, relative names being resolved in the original file's folder
     */
    private boolean renameImpl(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group, File i_file, File p_rename, boolean p_replace) {
      if (!p_rename.isAbsolute())
        p_rename = new File(i_file.getParentFile(), p_rename.getName());
      String i_old_path = i_file.getAbsolutePath();
      String i_new_path = p_rename.getAbsolutePath();
      // Renaming onto the same path is refused up front, so the library is not removed and
      // re-added for nothing.
      if (p_rename.equals(i_file) && i_file.getAbsolutePath().equals(i_new_path)) {
        if (pStaticTraceImpl.isWarningEnabled())
          pStaticTraceImpl.warn("MediaLibrary", "Target file is same as document: ", i_new_path);
        return false;
      } 
      if (!canRenameFile(i_file, p_rename, p_replace))
        return false;
      String i_context = new StringBuilder("Renaming file '").append(i_old_path).append("' into '").append(i_new_path).append("'...").toString();
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibrary", i_context);
      try {
        // The old file list is captured before the rename, since the old paths no longer exist
        // afterwards. It is needed to drop their library entries.
        List<File> i_ofiles = tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().getFiles(i_file, true);
        pUnix.createFileFolder(p_rename);
        if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file, p_rename, true, false)) {
          // Order matters: stale entries go first, then the group if it is now empty, and only
          // then is the new path added back.
          m_handler_remove.removeImpl(p_runnable, i_ofiles, false, false, true);
          if (p_group != null && p_group.size() == 0)
            m_handler_remove.removeImpl(p_runnable, p_group, false, false, true);
          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("MediaLibrary", i_context, " Done.");
          pRunnable_Add i_transaction = new pRunnable_Add(p_rename, null);
          m_handler_addfiles.addFile(i_transaction, p_rename, null, pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
          if (p_runnable != null) {
            // The add runs as its own transaction, and its actions are moved onto the calling
            // runnable so they are reported there. With no runnable they are dropped, yet the
            // rename still counts as done.
            for (pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions()) {
              p_runnable.addAction(i_action);
            } 
            return true;
          } 
          return true;
        }
        // A rename that returns false without throwing is recorded as an error with no exception.
        // The method then returns false.
        getErrorEventHandler().addError(null, i_context, null);
        if (pStaticTraceImpl.isWarningEnabled())
          pStaticTraceImpl.warn("MediaLibrary", "Failed to rename file '", i_old_path, "' into '", i_new_path, "'");
      } 
      catch (Throwable ex) {
        getErrorEventHandler().addError(ex, i_context, null);
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error("MediaLibrary", "Failed to rename file '", i_old_path, "' into '", i_new_path, "'", ex);
      } 
      return false;
    }
  }
}
