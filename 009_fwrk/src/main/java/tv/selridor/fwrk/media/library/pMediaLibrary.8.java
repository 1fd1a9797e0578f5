package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.regex.Pattern;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pThread;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
  /**
   * Matches a one-letter "=X" path segment between backslashes, such as "\=B\". Line 188 collapses
   * it to a single backslash, so "C:\Photos\=B\Trip" becomes "C:\Photos\Trip".
   */
  static final Pattern PATTERN_FOLDERNAME = Pattern.compile("\\\\=[a-zA-Z]\\\\");

  public static final FilenameFilter FILTER_PICTURE_FOLDER = new FilenameFilter()
  {
    public boolean accept(File dir, String name)
    {
      // Rejects only the artwork subfolder name, ignoring case.
      return !pString.equalsIgnoreCase(name, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS);
    }
  };

  protected pMediaDocumentGroupList m_pictures_groups;
  private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<String, pMediaLibrary_ObjectList>();

  pHandler_Update m_handler_update = new pHandler_Update();

  private class pHandler_AddFiles
  {
    private void addFolderImpl(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
    {
      // The library's own folders are skipped, as are folders the folder filter rejects.
      if (pMediaLibrary.FILTER_LIBRARY_FOLDER.accept(p_file.getParentFile(), p_file.getName())) return;
      if (!pMediaLibrary.FILTER_FOLDER.accept(p_file.getParentFile(), p_file.getName())) return;

      if (pStaticTraceImpl.isInfoEnabled())
      {
        pStaticTraceImpl.info("MediaLibrary","Adding '",p_file.getName(),"' folder into library...");
      }
      p_transaction.getChangeSupport().firePropertyChange("notify.status", null, "Adding '"+p_file.getName()+"' file into library...");
      
      if (p_flags == null)
      {
        p_flags = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
      }

      // Blu-ray is checked before DVD. A matching disc folder is imported as one item and its
      // contents are not walked.
      if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_BLURAY_ENABLED) 
          && pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file))
      {
        addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_BLURAY, p_flags);
        return;
      }

      if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_DVD_ENABLED) 
          && pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
      {
        addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_DVD, p_flags);
        return;
      }

      final File[] i_files = pFilenameUtil.listSortedFiles(p_file, FILTER_FILE_NOPICTURE);
      if (i_files != null)
        for (File i_file : i_files)
        {
          if (i_file.isDirectory())
          {
            addFile(p_transaction, i_file, p_metadata, p_flags);
          }
          else
          {
            addFile(p_transaction, i_file, p_metadata, p_flags);
          }
          // Aborting stops the walk over children, but the picture-folder step below still runs.
          if (pThread.isAborted(p_transaction))
          {
            break;
          }
        }

      // The folder itself is considered only after its children have been added.
      addPictureFolder(p_transaction, p_file, p_metadata, p_flags);
    }

    private void addPictureFolder(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
    {
      if (!canAddType("pictures.medias", p_flags))
      {
        return;
      }

      final boolean i_info = pStaticTraceImpl.isInfoEnabled();
      pFlags_AddFiles i_flags_noplaylist = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
      // Every path form returned for the folder is checked against both lists, not just the path
      // as given.
      final File[] i_files = pFileUtil.extrapolateFileDrive(p_file);

      // Lookup and add run under the library lock, so another thread cannot add the same folder
      // between the duplicate check and the add.
      synchronized (pMediaLibrary.this)
      {
        pMediaDocumentList i_list_pictures_medias = (pMediaDocumentList) m_data_lists.get("pictures.medias");
        pMediaDocumentList i_list_books_medias = (pMediaDocumentList) m_data_lists.get("books.medias");

        // On re-import, existing entries are removed from both lists and the folder is then added
        // again. Otherwise any existing entry ends the call.
        if (p_flags != null && p_flags.reImportFiles())
        {
          for (File i_file : i_files)
          {
            if (i_list_pictures_medias.indexOf(i_file) != null)
            {
              i_list_pictures_medias.remove(p_transaction, i_file);
            }
            if (i_list_books_medias.indexOf(i_file) != null)
            {
              i_list_books_medias.remove(p_transaction, i_file);
            }
          }
        }
        else
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library...");
          }
          String i_id = null;
          for (File i_file : i_files)
          {
            i_id = i_list_pictures_medias.indexOf(i_file);
            if (i_id != null)
              break;
            i_id = i_list_books_medias.indexOf(i_file);
            if (i_id != null)
              break;
          }
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library... Done.");
          }
          if (i_id != null)
          {
            if (i_info)
            {
              pStaticTraceImpl.info("MediaLibrary", "Do not re-import '", p_file.getName(), "' file into library.");
            }
            return;
          }
        }

        String i_type = p_transaction.prepareStringMetaData(p_file, "metadata.type", p_metadata);

        if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders()) || pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())
            || pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file))
        {
          // picture or book folder: go on
        }
        else
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: ", i_type);
          }
          return;
        }

        // A folder the picture filter rejects is added only when empty folders are to be imported.
        if (pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file) || p_flags.m_flag_import_empty_folders)
          ;
        else
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Not Adding '", p_file.getName(), "' file into library... Folder is empty...");
          }
          return;
        }

        // Book-typed folders go through the normal file import with playlist files excluded. All
        // other types become "Picture Folder" documents.
        if (!pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias()))
        {
          if (i_info)
          {
            pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: Picture Folder");
          }
          pMediaDocument i_doc = i_list_pictures_medias.add(p_transaction, p_file, null, 0, p_metadata, "Picture Folder");

          // Derives the group path. For "C:\Photos\=B\Trip\Beach": drop "=B" to get
          // "C:\Photos\Trip\Beach", cut before the first backslash, strip leading backslashes,
          // drop the last segment, giving "Photos\Trip". "C:\Beach" keeps "Beach" because it has
          // no backslash left to cut at.
          String i_path = p_file.getAbsolutePath().replace('/', '\\');
          i_path = PATTERN_FOLDERNAME.matcher(i_path).replaceAll("\\\\");
          int i_pos = i_path.indexOf('\\');
          if (i_pos > 0)
          {
            i_path = i_path.substring(i_pos);
          }
          while (i_path.startsWith("\\"))
            i_path = i_path.substring(1);
          i_pos = i_path.lastIndexOf("\\");
          if (i_pos > 0)
          {
            i_path = i_path.substring(0, i_pos);
          }

          if (i_path.length() > 0)
          {
            pGroupKey i_key;
            pMediaDocumentGroup i_group;

            // A recycled group keyed by the folder's own path is tried first. Only if none exists
            // is the parent path used, and that group is created and cached in the transaction
            // when missing.
            i_key = new pGroupKey(pMediaLibrary.this, i_path + "\\" + p_file.getName(), "");
            i_group = m_pictures_groups.getRecycled(i_key, null, i_doc);
            if (i_group != null)
            {
              p_transaction.cacheNewPictureGroup(i_group);
              m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
            }
            else
            {
              i_key = new pGroupKey(pMediaLibrary.this, i_path, "");
              i_group = m_pictures_groups.getRecycled(i_key, p_file.getParentFile(), i_doc);
              if (i_group == null)
              {
                i_group = m_pictures_groups.add(m_pictures_groups.newGroup(i_key, null), p_file.getParentFile(), false);
                p_transaction.cacheNewPictureGroup(i_group);
              }
              m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
            }

            // The path-based sort title is set only when no explicit sort title exists.
            String i_title_sort = i_doc.getParent().getProperty(i_doc.getID(), "metadata.title.sort");
            if (!pString.isValid(i_title_sort))
            {
              i_doc.setProperty("metadata.library.title.sort", i_path + "\\" + p_file.getName());
            }
            if (i_info)
            {
              pStaticTraceImpl.info("MediaLibrary", "Moving '", p_file.getName(), "' file into Picture Folder group: ", i_group.getName());
            }
          }

          // optimize ths Image Folder: ie create another folder with thumbnails and resized pictures
          if (p_flags != null && p_flags.optimizePictureFolders())
          {
            // mkdirs returns true only when it creates the folder, so optimization runs only when
            // "=Thumbs" did not exist yet. Failures are logged and the document stays added.
            File i_picture_thumb = new File(p_file, "=Thumbs");
            if (i_picture_thumb.mkdirs())
              try
              {
                pPictures_PictureFolder.optimize(p_file, p_flags.optimizeScalePictureFolders(), true);
              }
              catch (Throwable ex)
              {
                if (pStaticTraceImpl.isWarningEnabled())
                {
                  pStaticTraceImpl.warn("MediaLibrary", "Failed to optimize Picture Folder: ", p_file.getAbsolutePath(), ": ", ex.getMessage());
                }
              }
          }
        }
        else
        {
          addFileImpl(p_transaction, p_file, p_metadata, i_flags_noplaylist);
        }
      }
    }
  }
}
