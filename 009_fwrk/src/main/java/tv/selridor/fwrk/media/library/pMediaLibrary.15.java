package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Groups;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Groups;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pReflect;

/**
 * Media library stored in a folder. It holds the object lists by ID and runs metadata and removal
 * tasks through m_handler_threads.
 */
public class pMediaLibrary 
  extends pFrameworkObject_Folder
  implements pHasBackup,
             pMediaLibrary_ObjectImages,
             pHasSimpleAccessControl,
             pHasLastModified {

  protected pMediaDocumentGroupList m_pictures_groups;
  
  /**
   * Object lists keyed by list ID, for example "playlists.medias". Every list is scanned when a
   * file is removed.
   */
  private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<String, pMediaLibrary_ObjectList>();

  private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
  
  /*********************************************************************
  **
  ** Interface implementee pour tous les objets de la librairie media, des
  ** titres de musique autant que des films ou des acteurs
  *********************************************************************/
  public static interface pMediaLibrary_Object 
    extends pCanRename, 
            pHasChangeSupport,
            pMediaLibrary_ObjectImages,
            pHasName,
            pHasSimpleAccessControl,
            pHasID {
    public pMediaLibrary getMediaLibrary();

    public boolean userCanRemove();
    public boolean userCanRename();
    public boolean userCanPlay();
    public String getListID();
    public File getDefaultThumbnailFile();
    public Object getParent();
    public void notityUpdatedInParentList();
    public Object getValue(CharSequence p_path);
    public void putValue(String p_path, Object p_value);
    public void updated();
    public File getDefaultBackdropFile();
    public File getDefaultImageFile();
    public File getDefaultPosterFile();
    public File getDefaultScreenshotFile();
    public File getDefaultBannerFile();
    public File[] getDefaultImageFiles();
    public String getType();
  }

  /**
   * Schedules metadata lookups for library objects, subject to the global and per-list settings.
   */
  private class pHandler_FindMetadata {
    /*********************************************************************
    **
    ** Find the given metadata for the given object, after clearing its
    ** temporary data.
    *********************************************************************/
    public String findMetadata(pMediaLibrary_Object p_object, String p_key) {
      if(p_object == null) {
        return null;
      }
    
      String i_listID = p_object.getListID();
    
      String i_metadata_id = "clear.temp.data";
      boolean i_add = false;
    
      if(pStaticTraceImpl.isDebugEnabled()) {
        pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "...");
      }
      
      if(!canFindMetadata(i_listID, false)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "... Nothing to do.");
        }
        return null;
      }
      
      // Clear the temporary data
      pStringProviders.getDefaultInstance(i_metadata_id, i_add).toStrings(p_object);
    
      return pStringProviders.getDefaultInstance(p_key, i_add).toString(p_object);
    }

    /**
     * A user request (p_user true) skips both checks and always returns true. Otherwise the global
     * user property is checked first, then the per-list setting keyed by i_listID.
     */
    public boolean canFindMetadata(String i_listID, boolean p_user) {
      // Check if finding metadata is enabled, globally and for this list
      if(p_user == false && (pMediaLibraryConstants.PROP_LIBRARY_FIND_METADATA_ENABLED.getBoolean(getUserProperties()) == false)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled");
        }
        return false;
      }
      if(p_user == false && (getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_FIND_METADATA_ENABLED, i_listID) == false)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled for list: ", i_listID);
        }
        return false;
      }
      return true;
    }
    
    /**
     * Returns null for a null object, when finding metadata is disabled, or for a type not listed
     * below; otherwise returns the scheduled task.
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user, boolean p_find_data) {
      if(p_object == null) {
        return null;
      }
      
      String i_listID = p_object.getListID();
      if(pStaticTraceImpl.isDebugEnabled()) {
        pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "...");
      }
      if(!canFindMetadata(i_listID, p_user)) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
        }
        return null;
      }

      /* Depending on the object type create the selected runnable */
      pRunnable_FindMetadata i_task = null;
      if(p_object instanceof pMusic_Album) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -2);
      } else if(p_object instanceof pMovies_Actor) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -2);
      } else if(p_object instanceof pMovies_Movie) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -1);
      } else if(p_object instanceof pMovies_Media) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -3);
      } else if(p_object instanceof pMusic_Artist) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -1);
      } else if(p_object instanceof pTVShows_Season) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -1);
      } else if(p_object instanceof pTVShows_Episode) {
        i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
        return m_handler_threads.start(i_task, i_task.getExecutePriority(), -3);
      } else if(i_task == null) {
        if(pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
        }
        return null;
      }
      return m_handler_threads.start(i_task, i_task.getExecutePriority());
    }
    
    public void remove(Object p_object) {
    }
  }
    
  /**
   * Schedules removal of library objects on m_handler_threads, and optionally deletes their files
   * from disk.
   */
  private class pHandler_Remove {
    /**
     * Computed once, when the handler is created, from the library folder at that time.
     */
    private String m_folder_library_path = new File(getFolder(), "library").getAbsolutePath() + System.getProperty("file.separator");
    
    /**
     ** Runnable for removing single media object
     */
    private class pRunnable_Remove extends pRunnable_MediaLibrary {
      public pRunnable_Remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
        // Data layout shared with run(): [0] the object, [1] delete, [2] verbose, [3] recycle. The
        // flags are stored as boxed Booleans.
        super(null, p_object, new Object[]{p_object, p_delete, p_verbose, p_recycle});
      }

      public void run() {
        try {
          boolean i_delete = ((Boolean) getData()[1]).booleanValue();
          boolean i_verbose = ((Boolean) getData(2)).booleanValue();
          boolean i_recycle = ((Boolean) getData(3)).booleanValue();
          // Saving happens only after a successful removal. Any Throwable is logged and reported
          // as a failed status, and save is then skipped.
          removeImpl(this, getData()[0], i_delete, i_verbose, i_recycle);
          save();
          firePropertyChange("notify.status", null, "Library update completed.");
        } catch(Throwable ex) {
          if(pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", "Failed to remove item...", ex);
          }
          firePropertyChange("notify.status", null, "Library update failed.");
        }
      }
    }

    /**
     ** Runnable for removing multiple media objects
     */
    private class pRunnable_RemoveMultiple extends pRunnable_MediaLibrary {
      public pRunnable_RemoveMultiple(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
        // Same layout as pRunnable_Remove, except that [0] holds the array of objects.
        super(null, null, new Object[]{p_objects, p_delete, p_verbose, p_recycle});
      }

      public void run() {
        try {
          boolean i_delete = ((Boolean) getData()[1]).booleanValue();
          boolean i_verbose = ((Boolean) getData(2)).booleanValue();
          boolean i_recycle = ((Boolean) getData(3)).booleanValue();
          // Null entries are skipped. The whole batch is saved once, at the end.
          for(Object i_object: (Object[]) getData()[0]) {
            if(i_object != null) {
              removeImpl(this, i_object, i_delete, i_verbose, i_recycle);
            }
          }
          save();
          firePropertyChange("notify.status", null, "Library update completed.");
        } catch(Throwable ex) {
          if(pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", "Failed to remove items...", ex);
          }
          firePropertyChange("notify.status", null, "Library update failed.");
        }
      }
    }

    
    public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
      if(p_object == null) {
        return null;
      }
      
      pRunnable_MediaLibrary i_runnable = new pRunnable_Remove(p_object, p_delete, p_verbose, p_recycle);
      i_runnable.setTitle("Remove " + p_object);
      // Removal tasks are started with priority 3.
      return m_handler_threads.start(i_runnable, 3);
    }

    public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
      if(p_objects == null) {
        return null;
      }
      
      // When no element counts as an Object instance, nothing is scheduled and null is returned.
      if(pReflect.countInstancesOf(p_objects, Object.class) < 1) {
        return null;
      }
      
      pRunnable_MediaLibrary i_runnable = new pRunnable_RemoveMultiple(p_objects, p_delete, p_verbose, p_recycle);
      i_runnable.setTitle("Remove " + pString.toString(p_objects));
      return m_handler_threads.start(i_runnable, 3);
    }

    
    /**
     ** Remove the object data from the library lists, and its backing
     ** files from disk when deletion is requested.
     */
    @SuppressWarnings("unchecked")
    private void removeImpl(pRunnable_MediaLibrary i_runnable, Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
      // These checks are independent ifs, so an object matching several types goes through each
      // branch. List elements are handled recursively one by one.
      if(p_object instanceof List) {
        for(Object i_file: ((List<Object>) p_object)) {
          removeImpl(i_runnable, i_file, p_delete, p_verbose, p_recycle);
        }
      }

      if(p_object instanceof File) {
        removeImpl(i_runnable, (File) p_object, null, p_delete, false, p_verbose, p_recycle);
      }
      
      if(p_object instanceof pMediaDocument) {
        // A media document passes both its file and its resolved file, so a directory is listed
        // through the resolved path.
        removeImpl(i_runnable, ((pMediaDocument) p_object).getFile(), ((pMediaDocument) p_object).getResolvedFile(), p_delete, false, p_verbose, p_recycle);
      }

      // Picture groups are removed only from m_pictures_groups, and playlists only from the
      // "playlists.medias" list. Any other group first has its children removed recursively, then
      // leaves its parent list.
      if(p_object instanceof pPictures_Group) {
        m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
      } else if(p_object instanceof pPlaylists_Playlist) {
        boolean i_info = pStaticTraceImpl.isInfoEnabled();
        if(i_info) {
          pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...");
        }
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        i_list.remove(i_runnable, (pPlaylists_Playlist) p_object);
        if(i_info) {
          pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...");
        }
      } else if(p_object instanceof pMediaDocumentGroup) {
        pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_object;
        Object[] i_children = i_group.getObjectList();
        if(i_children != null) {
          for(Object i_child: i_children) {
            removeImpl(i_runnable, i_child, p_delete, p_verbose, p_recycle);
          }
        }
        // The group leaves its parent list only when that list still maps the group's key.
        if(i_group.getParentList().get(i_group.m_key) != null) {
          i_group.getParentList().remove(i_runnable, i_group);
        }
        // A group whose list ID is "pictures.groups" is also dropped from m_pictures_groups.
        if(((pMediaDocumentGroup) p_object).getListID().equals("pictures.groups")) {
          m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
        }
      }
    }

    /**
     ** Remove the file data from the library lists, and the file itself
     ** from disk when deletion is requested.
     */
    private synchronized void removeImpl(pRunnable_MediaLibrary p_runnable, File p_file, File p_rfile, 
                                         boolean p_delete, boolean p_forceDelete, boolean p_verbose, boolean p_recycle) {
      String i_path = p_file.getAbsolutePath();

      boolean i_info = pStaticTraceImpl.isInfoEnabled();
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...");
      }
      boolean i_removed = false;

      // Directory contents come from the resolved file when there is one, otherwise from the file
      // itself. Each child is removed with forced deletion, so with p_delete it is deleted from
      // disk even if no list tracked it.
      if((p_rfile != null && p_rfile.isDirectory()) || (p_file.isDirectory())) {
        // This is a directory, then remove all children files
        File[] i_files = p_rfile != null ? p_rfile.listFiles() : p_file.listFiles();
        if(i_files != null) {
          for(File i_file: i_files) {
            removeImpl(p_runnable, i_file, null, p_delete, true, p_verbose, p_recycle);
          }
        }
      }

      // Iterate over every object list to remove the references 
      // of that file in that collection
      File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
      for(pMediaLibrary_ObjectList i_list: m_data_lists.values()) {
        if(i_list instanceof pMediaDocumentList) {
          // Remove the documents backed by this file
          for(File i_file: i_files) {
            // A document counts as removed only when indexOf finds it and remove returns a
            // non-null result.
            String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);
            if(i_mid != null && ((pMediaDocumentList) i_list).remove(p_runnable, i_file) != null) {
              i_removed = true;
            }
          }
        } else if(i_list instanceof pPictures_Groups) {
          // Remove the empty groups backed by this file
          ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
          for(Object i_obj: i_list.getList().getObjectList()) {
            if(i_obj instanceof pPictures_Group) {
              if(((pPictures_Group) i_obj).size() <= 0 && 
                 ((pPictures_Group) i_obj).getFile() != null) {
                for(File i_file: i_files) {
                  if(((pPictures_Group) i_obj).getFile().equals(i_file)) {
                    i_toremove.add((pMediaDocumentGroup) i_obj);
                  }
                }
              }
            }
          }
          int i_len = i_toremove.size();
          for(int i = 0; i < i_len; i++) {
            ((pPictures_Groups) i_list).remove(p_runnable, i_toremove.get(i));
          }
        } else if(i_list instanceof pBooks_Groups) {
          // Remove the empty groups backed by this file
          ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
          for(Object i_obj: i_list.getList().getObjectList()) {
            if(i_obj instanceof pBooks_Group) {
              if(((pBooks_Group) i_obj).size() <= 0 && 
                 ((pBooks_Group) i_obj).getFile() != null) {
                for(File i_file: i_files) {
                  if(((pBooks_Group) i_obj).getFile().equals(i_file)) {
                    i_toremove.add((pMediaDocumentGroup) i_obj);
                  }
                }
              }
            }
          }
          int i_len = i_toremove.size();
          for(int i = 0; i < i_len; i++) {
            ((pBooks_Groups) i_list).remove(p_runnable, i_toremove.get(i));
          }
        }
      }
      
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...", " Done.");
      }
      
      // Disk deletion needs p_delete plus either forced deletion (a child of a removed directory)
      // or an entry dropped from a document list. Removing empty groups alone never sets
      // i_removed, so it deletes nothing.
      if(p_delete && (p_forceDelete || i_removed)) {
        // This file is no longer part of the library, remove the actual file
        // from disk
        for(File i_file: i_files) {
          if(i_file.exists()) {
            delete(i_file, p_verbose, p_recycle);
            // The test uses the requested path, not the variant. The trailing separator on
            // m_folder_library_path keeps a sibling such as "library2" from matching.
            if(i_path.startsWith(m_folder_library_path)) {
              // Under the library data folder, also remove the parent folder
              pUnix.delete(i_file.getParentFile());
            }
          }
        }
      }
    }
    
    /**
     * Returns true only when the file utility reports success. The start and the outcome are
     * logged and added to the history; an exception adds its message to the history entry.
     */
    private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
      boolean i_info = pStaticTraceImpl.isInfoEnabled();
      String i_path = p_file.getAbsolutePath();
      String i_context = "Deleting '" + i_path + "' file...";
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", i_context);
      }
      addToHistory(null, i_context);

      try {
        if(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle)) {
          if(i_info) {
            pStaticTraceImpl.info("MediaLibrary", i_context, " Done.");
          }
          addToHistory(null, i_context + " Done.");
          return true;
        }
      } catch(Throwable ex) {
        if(pStaticTraceImpl.isErrorEnabled()) {
          pStaticTraceImpl.error("MediaLibrary", i_context, " Failed...", ex);
        }
        addToHistory(null, "MediaLibrary: " + i_context + " Failed..." + ex.getMessage());
        return false;
      }
      if(i_info) {
        pStaticTraceImpl.info("MediaLibrary", i_context, " Failed...");
      }
      addToHistory(null, i_context + " Failed...");
      return false;
    }
  }
}
