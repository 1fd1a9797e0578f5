package tv.selridor.fwrk.media.library;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.plist.piTunesPlist;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
pHasSimpleAccessControl, pHasLastModified
{
  //*************************************************
  //
  // media library interface
  //
  //*************************************************
  //a media library object
  //it has a parent
  //that parent knows when this object has been updated
  //
  //
  public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
  {
    public pMediaLibrary getMediaLibrary();
    public boolean userCanRemove();
    public boolean userCanRename();
    public boolean userCanPlay();
    public String getListID();
    public File getDefaultThumbnailFile();
    public Object getParent();
    public void notityUpdatedInParentList();
    public Object getValue(CharSequence i_key);
    public void putValue(String i_key, Object i_value);
    public void updated();

    public File getDefaultBackdropFile();
    public File getDefaultImageFile();
    public File getDefaultPosterFile();
    public File getDefaultScreenshotFile();
    public File getDefaultBannerFile();
    public File[] getDefaultImageFiles();
    public String getType();
  }
  // END: media library interface

  //
  // queue of the library's background tasks
  //
  private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
  public void pauseTaskList()
  {
    m_handler_threads.pause();
  }
  public void resumeTaskList()
  {
    m_handler_threads.resume();
  }

  //
  //ADD FILES TO THE MEDIA LIBRARY
  //
  private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();

  public File prepareMovieURLFile(URL i_url, pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata, File i_reuse_inputfile) throws Exception
  {
    return m_handler_addfiles.prepareMovieURLFile(this, i_url, i_metadata, i_reuse_inputfile);
  }

  /**
   *
   * Owner id of the library.
   * 
   * ID $library is always accepted as an owner of the library.
   *
   */
  private String m_owner_id;

  public String getOwnerID()
  {
    return m_owner_id;
  }

  public boolean isOwnerID(String i_search_owner)
  {
    if (pString.isValid(i_search_owner) == false)
      return false;
    // "$library" is always accepted as owner besides the stored owner ID. A value that fails
    // pString.isValid is rejected before either comparison.
    if ((pString.equals(i_search_owner, "$library") || pString.equals(i_search_owner, getOwnerID())) == false)
      return false;
    return true;
  }

  public boolean hasProvider(Object i_object, String i_moniker)
  {
    // The provider metadata is a '|'-separated list matched ignoring case. For example,
    // "alpha|beta" contains the moniker "BETA".
    return pStringTrimTokenizer.listContainsIgnoreCase(pStringProviders.getDefaultInstance("metadata.provider", false).toString(i_object), '|', i_moniker);
  }

  private pRunnable_Add createRunnableAdd(Object i_data, pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata)
  {
    return new pRunnable_Add (i_data, i_metadata);
  }
  public void purgeTaskList()
  {
    m_handler_threads.purge();
  }

  //*************************************************
  //IMAGES HELPER FUNCTIONS
  //*************************************************
  public enum IMAGE_TYPE
  {
    /**
     * ARTWORK and SCREENSHOT have no metadata key for image URIs.
     */
    ARTWORK("Thumbnail", null),
    BACKDROP("Backdrop", "metadata.backdrop.uris")
    {
      @Override
      public int getMaxHeight()
      {
        return -1;
      }
    },
    BANNER("Season Banner", "metadata.season.banner.uris"),
    IMAGE("Image", "metadata.image.uris")
    {
      @Override
      public File getFile(File i_file)
      {
        // Same folder rule with prefix SC_, for example /movies/Film.mkv gives
        // /movies/=Html/SC_Film.jpg.
        return new File(i_file.getParentFile(), "=Html/SC_" + pFilenameUtil.removeExtension(i_file.getName()) + ".jpg");
      }
    },
    POSTER("Poster", "metadata.poster.uris")
    {
      @Override
      public File getFile(File i_file)
      {
        // Same folder rule with prefix PS_.
        return new File(i_file.getParentFile(), "=Html/PS_" + pFilenameUtil.removeExtension(i_file.getName()) + ".jpg");
      }
    },
    SCREENSHOT("Screenshot", null);
    private String m_data_name,m_data_mname_uris;
    IMAGE_TYPE (String p_name, String p_mname_uris)
    {
      m_data_name = p_name;
      m_data_mname_uris = p_mname_uris;
    }
    public String getName()
    {
      return m_data_name;
    }
    public String getMNAME_URIS()
    {
      return m_data_mname_uris;
    }
    public int getMaxHeight()
    {
      // 600 for every type except BACKDROP, which returns -1.
      return 600;
    }
    public File getFile(File i_file)
    {
      // Default image path is the source's folder plus =Html/BD_<name without extension>.jpg. For
      // example, /movies/Film.mkv gives /movies/=Html/BD_Film.jpg. ARTWORK, BANNER and SCREENSHOT
      // use this as well.
      return new File(i_file.getParentFile(), "=Html/BD_" + pFilenameUtil.removeExtension(i_file.getName()) + ".jpg");
    }
  }

  //*************************************************
  //FILTER HELPERS
  //
  //*************************************************
  public static class pFilter_Genre implements pFilter
  {
    private String m_value;
    public pFilter_Genre(String i_value)
    {
      m_value = i_value;
    }
    public boolean accept(Object i_obj)
    {
      // Genres are a '|'-separated list matched after trimming. An object with no valid genre is
      // rejected.
      String i_values = pStringProviders.getDefaultInstance("metadata.genre", false).toString(i_obj);
      if (pString.isValid(i_values) == false)
        return false;
      return pStringList.containsTrim(i_values, '|', m_value);
    }
  }
  public static class pFilter_IsPrivate implements pFilter
  {
    private pRegisteredUser m_user;
    public pFilter_IsPrivate(pRegisteredUser i_user)
    {
      m_user = i_user;
    }
    public boolean accept(Object i_object)
    {
      // Keeps only objects that are not private for the user. Any other type is rejected.
      if (i_object instanceof pMediaLibrary_Object)
        return pRegisteredUser.isPrivate((pMediaLibrary_Object) i_object, m_user) == false;
      else
        if (i_object instanceof pMediaLibrary)
          return pRegisteredUser.isPrivate((pMediaLibrary) i_object, m_user) == false;
      return false;
    }
  }
  //*************************************************
  //FILE FLAGS
  //
  // state logic
  //   only use pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES if you have a previous instance
  //   and know what is being done
  //*************************************************
  public static class pFlags_AddFiles
  {
    public static final pFlags_AddFiles ADD_PLAYLIST_FILES = new pFlags_AddFiles(true);
    public static final pFlags_AddFiles DONT_ADD_PLAYLIST_FILES = new pFlags_AddFiles(false);
    public static final pFlags_AddFiles ADD_EMPTY_FOLDERS = new pFlags_AddFiles(false);

    /**
     * ADD_EMPTY_FOLDERS starts with playlists off and then gets empty-folder import switched on.
     * These constants are shared instances, so a setter called on one changes it for every user.
     */
    static
    {
      ADD_EMPTY_FOLDERS.setImportEmptyFolder(true);
    }

    //
    //
    private boolean m_playlistenabled;
    private boolean m_reimport = true;
    private boolean m_only_picture_folder = false;
    private boolean m_flag_import_empty_folders = false;
    private boolean m_flag_import_videos_as_homevideos = false;
    private boolean m_flag_optimize_picture_folders = false;
    private boolean m_flag_optimize_scale_picture_folders = false;
    private ArrayList<String> m_disabled_listids;

    public pFlags_AddFiles(boolean p_playlistenabled)
    {
      m_playlistenabled = p_playlistenabled;
    }
    /**
     * Copies only the playlist, picture-folder and re-import flags. Empty-folder, home-video and
     * optimise flags and the disabled list IDs start at their defaults.
     */
    public pFlags_AddFiles(pFlags_AddFiles p_flags)
    {
      m_playlistenabled = p_flags.m_playlistenabled;
      m_only_picture_folder = p_flags.m_only_picture_folder;
      m_reimport = p_flags.m_reimport;
    }
    public boolean optimizePictureFolders()
    {
      return m_flag_optimize_picture_folders;
    }
    public void setOptimizePictureFolders(boolean i_set)
    {
      m_flag_optimize_picture_folders = i_set;
    }
    public boolean optimizeScalePictureFolders()
    {
      return m_flag_optimize_scale_picture_folders;
    }
    public void setOptimizeScalePictureFolders(boolean i_set)
    {
      m_flag_optimize_scale_picture_folders = i_set;
    }
    public boolean importVideosAsHomeVideos()
    {
      return m_flag_import_videos_as_homevideos;
    }
    public void setImportVideosAsHomeVideos(boolean i_set)
    {
      m_flag_import_videos_as_homevideos = i_set;
    }
    public boolean addPlaylistFiles()
    {
      return m_playlistenabled;
    }
    public void setImportPlaylistFiles(boolean i_set)
    {
      m_playlistenabled = i_set;
    }
    public boolean reImportFiles()
    {
      return m_reimport;
    }
    public void setReImportFiles(boolean i_set)
    {
      m_reimport = i_set;
    }
    public boolean xonlyPictureFolders()
    {
      return m_only_picture_folder;
    }
    public void setOnlyPictureFolders(boolean i_set)
    {
      m_only_picture_folder = i_set;
    }
    public boolean importEmptyFolders()
    {
      return m_flag_import_empty_folders;
    }
    public void setImportEmptyFolder(boolean i_set)
    {
      m_flag_import_empty_folders = i_set;
    }
    /**
     * The copy reports no playlist import even if setImportPlaylistFiles(true) is called on it
     * later.
     */
    public static pFlags_AddFiles DONT_ADD_PLAYLIST_FILES(pFlags_AddFiles p_flags)
    {
      return new pFlags_AddFiles (p_flags) {
        @Override
        public boolean addPlaylistFiles()
        {
          return false;
        }
      };
    }
    public boolean isListIDEnabled(String i_list_id)
    {
      // No list means every list ID is enabled. disableListID does not check for duplicates.
      return m_disabled_listids == null ? true : m_disabled_listids.contains(i_list_id) == false;
    }
    public void disableListID(String list_id)
    {
      if (m_disabled_listids == null)
        m_disabled_listids = new ArrayList<String>();
      m_disabled_listids.add(list_id);
    }
  }

  //*************************************************
  // task whose status is reported as JSON:
  //  {
  //  "async": true,
  //  "statusid": "<task id>"
  //  }
  //*************************************************
  public static class pFutureTask_WithJSONStatus extends pFutureTask<Boolean>
  {
    /**
     * Built in the field initialiser, which runs after the super constructor, so the ID is already
     * set. The text is fixed for the task's lifetime; with ID 42 it reads
     * {"async":true,"statusid":"42"}.
     */
    private String m_status_json = "{\"async\":true,\"statusid\":\"" + getID() + "\"}";

    public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_value)
    {
      super(p_runnable, p_value);
    }
    public boolean succeeded()
    {
      // Only a Throwable in output slot 0 means failure. No output at all counts as success.
      Object i_output = ((pSwingUtil.pRunnable) getRunnable()).getOutputData(0);
      if (i_output != null && i_output instanceof Throwable)
        return false;
      return true;
    }
    public String getStatusJSON()
    {
      return m_status_json;
    }
  }
  //*******************************************
  // pGroupKey
  // - class that aids the sorting of documents into groups
  //*******************************************
  public static class pGroupKey implements pObject.pCanDispose
  {
    public static final pGroupKey UNKNOWN = new pGroupKey(null, "(Unknown)", "(Unknown)");
    private String m_name;
    private pMediaLibrary m_library;
    protected int m_data_hashcode;
    private String m_additional;      
    protected pGroupKey m_casesensitive;


    public pGroupKey(pMediaLibrary p_library, String p_name, String p_additional)
    {
      init(p_library, p_name, p_additional);
    }
    public void init(pMediaLibrary p_library, String p_name, String p_additional)
    {
      // Disposing first means re-initialising drops the old library and the cached case-sensitive
      // copy, so that copy is rebuilt from the new name.
      dispose();
      m_library = p_library;
      setName(p_name);
      m_additional = p_additional == null ? "" : p_additional.trim();
    }
    @Override
    public void dispose()
    {
      m_library = null;
      if (m_casesensitive != null)
      {
        m_casesensitive.dispose();
        m_casesensitive = null;
      }
    }
    private void setName(String p_name)
    {
      // The name must not be null, because trim is called on it directly. A null additional name
      // becomes "" in init instead.
      m_name = p_name.trim();
      // The hash must agree with equals: when the library ignores case the name is lowercased
      // first, so "Rock" and "rock" hash alike. A key with no library, such as UNKNOWN, hashes
      // case-sensitively.
      m_data_hashcode = (m_library != null && m_library.ignoreCase() ? m_name.toLowerCase() : m_name).hashCode();
      synchronized (this)
      {
        if (m_casesensitive != null)
        {
          // Keeps the cached case-sensitive copy's name in step with this key. The copy trims the
          // name itself.
          m_casesensitive.setName(p_name);
        }
      }
    }
    @Override
    public int hashCode()
    {
      return m_data_hashcode;
    }
    public String getName()
    {
      return m_name;
    }
    public boolean isValid()
    {
      return pString.isValid(m_name);
    }
    public pMediaLibrary getMediaLibrary()
    {
      return m_library;
    }
    @Override
    public boolean equals(Object p_object)
    {
      // Keys compare by name and additional name through the album rule, using this key's library.
      // Any other type falls back to identity.
      if (p_object instanceof pGroupKey)
        return equals(((pGroupKey) p_object).getName(), ((pGroupKey) p_object).getAdditionalName());
      else
        return super.equals(p_object);
    }
    public boolean equals(String p_name, String p_additional)
    {
      if (pMusic_Album.albumEquals(getMediaLibrary(), getName(), p_name) == false)
        return false;
      if (pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(), p_additional) == false)
        return false;
      return true;
    }
    public boolean equals(String p_name, int p_name_offset, String p_additional)
    {
      // Compares the whole name with p_name from p_name_offset to its end.
      if (pMusic_Album.albumEquals(getMediaLibrary(), getName(), 0, getName().length(), p_name, p_name_offset, p_name.length()) == false)
        return false;
      if (pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(), p_additional) == false)
        return false;
      return true;
    }
    @Override
    public String toString()
    {
      return new StringBuilder(String.valueOf(getName())).append(", ").append(m_additional).toString();
    }
    public String getAdditionalName()
    {
      return m_additional;
    }
    public synchronized pGroupKey caseSensitive()
    {
      // Created once and cached under this key's lock. Its hash uses the exact name, and it equals
      // any object whose string form starts with this name. For example, a key printing "Rock,
      // 1990" matches a cached key named "Rock".
      if (m_casesensitive == null)
        m_casesensitive = new pGroupKey(getMediaLibrary(), getName(), getAdditionalName())
        {
          public int hashCode()
          {
            return getName().hashCode();
          }
          public boolean equals(Object p_object)
          {
            return p_object.toString().startsWith(getName());
          }
        };
      return m_casesensitive;
    }
  }

  //****************************************************
  // private handler that adds files and folders to the library,
  // including iTunes library files and their playlists
  //****************************************************
  private class pHandler_AddFiles
  {
    private String[] ITUNES_XML = { "iTunes Music Library.xml", "iTunes Library.xml" };
    private class pMyiTunesPlist extends piTunesPlist
    {
      private pRunnable_Add m_transaction;
      private pMapUtil.pReadOnlyMap<CharSequence,Object> m_metadata;
      private pFlags_AddFiles m_flags;
      private pMediaDocumentGroup m_playlist;
      public pMyiTunesPlist(pRunnable_Add p_transaction, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags)
      {
        m_transaction = p_transaction;
        m_metadata = p_metadata; 
        m_flags = p_flags;
      }
      @Override
      protected void processImportedFile(File p_file)
      {
        // Files listed in the iTunes library go through addFile with the same transaction,
        // metadata and flags, so flags such as playlist import still apply.
        addFile(m_transaction, p_file, m_metadata, m_flags);
      }
      @Override
      protected boolean processPlaylist_Start(String i_name)
      {
        try
        {
          // With playlist import off, m_playlist stays null and every track of this playlist is
          // dropped by the check in processPlaylist_Track.
          if (m_flags.addPlaylistFiles() == false)
            return false;
          // An existing playlist with the same name is reused. Only missing ones are created, with
          // public admin metadata.
          m_playlist = getPlaylist(i_name);
          if (m_playlist == null)
            m_playlist = addNewPlaylist(i_name, pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);
          return true;
        }
        catch (pDuplicateNameException ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", i_name, ex);
        }
        // Reached only after a duplicate-name failure, which is logged.
        return false;
      }
      @Override
      protected void processPlaylist_Track(String i_name, File i_file)
      {
        if (m_playlist == null)
          return;
        // The track path is tried on each drive variant. The first variant already in the library
        // wins, and a document already in the playlist is not added again.
        File[] i_files = pFileUtil.extrapolateFileDrive(i_file);
        boolean i_found = false;
        for (File i_efile : i_files)
        {
          pMediaDocument i_mdoc = getMediaDocument(i_efile);
          if (i_mdoc != null)
          {
            i_found = true;
            if (m_playlist.contains(i_mdoc) == false)
              m_playlist.addElement(i_mdoc);
            break;
          }
        }
        // A track whose file is in none of the variants is only logged. The rest of the playlist
        // still imports.
        if (i_found == false)
        {
          pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", i_file.getAbsolutePath());
          pStaticTraceImpl.error("iTunesPlist", "Cannot find file in library: ", i_file.getAbsolutePath());
        }
      }
      @Override
      protected void processPlaylist_End(String i_name)
      {
        // Clearing the playlist makes tracks that arrive outside a playlist block get ignored.
        m_playlist = null;
      }
    }

    public pHandler_AddFiles()
    {}

  //
  // adds a folder, an iTunes library file or a single file
  // 
  private void addFile(pRunnable_Add p_transaction, File i_file, pMapUtil.pReadOnlyMap<CharSequence,Object> i_metadata, pFlags_AddFiles i_flags)
  {
    if (i_file == null)
      return;
    // Order matters: folders go first, then .org files are skipped, then the two iTunes library
    // names are matched ignoring case. Anything else is added as a single file. A null file is
    // ignored.
    if (i_file.isDirectory())
      addFolderImpl(p_transaction, i_file, i_metadata, i_flags);
    else
      if (pFilenameUtil.extensionMatches(i_file.getName(), ".org")) //skip .org files
        return;
      else
        if (pString.equalsIgnoreCase(i_file.getName(), ITUNES_XML))
        {
          String i_path = i_file.getAbsolutePath();
          try
          {
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Parsing iTunes library ", i_path, "...");
            (new pMyiTunesPlist (p_transaction, i_metadata, i_flags)).parse(i_file);
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Parsing iTunes library ", i_path, "... Done.");
          }
          catch (Exception ex)
          {
            // A parse failure is only logged, so files and playlists handled before the error stay
            // in the library.
            if (pStaticTraceImpl.isErrorEnabled())
              pStaticTraceImpl.error("MediaLibrary", "Failed to parse iTunes library ", i_path, ex);
          }
        }
        else
          addFileImpl(p_transaction, i_file, i_metadata, i_flags);
  }
  }// END: INNER class
}
