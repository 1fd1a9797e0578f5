package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Media library.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{

  /** Base data storage object. */
  private pSimpleDB m_data_db;

  /**
   * Future task with a JSON status that identifies it to the caller.
   */
  public static class pFutureTask_WithJSONStatus extends pFutureTask<Boolean>
  {
    private String m_status_json;

    public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_value)
    {
      super(p_runnable, p_value);
      // Built once from the task ID, e.g. {"async":true,"statusid":"<id>"}, and returned unchanged
      // by getStatusJSON.
      m_status_json = new StringBuilder("{\"async\":true,\"statusid\":\"").append(getID()).append("\"}").toString();
    }

    /**
     * Checks the output data of the runnable and assume failure if is a throwable.
     * 
     * @return If succeeded.
     */
    public boolean succeeded()
    {
      // Output slot 0 holds the runnable's result. Only a Throwable there counts as failure; null
      // or any other value counts as success.
      Object i_output = ((pSwingUtil.pRunnable) getRunnable()).getOutputData(0);
      if (i_output != null && i_output instanceof Throwable) return false;

      return true;
    }

    /**
     * Returns the JSON data used as response for the user to ID this task.
     * 
     * @return JSON response data holder.
     */
    public String getStatusJSON()
    {
      return m_status_json;
    }

  }

  public static class pMediaLibrary_FutureTask extends pFutureTask_WithJSONStatus implements pHasSequencingID, pHasTitle, pHasValues
  {
    private pSwingUtil.pRunnable m_data_runnable_root;
    private pMediaDocument m_document;
    private File m_file_old;
    private File m_rename;
    private ArrayList<File> m_files_to_delete;
    private String m_data_taskid;
    private String m_data_seqid;

    /**
     * Action reported by a runnable: its kind (created, updated or removed) and its target.
     */
    public static class pAction
    {
      /**
       * Action kinds: CREATED is 0, UPDATED is 1 and REMOVED is 2.
       */
      public static final int ACTION_CREATED = 0;
      public static final int ACTION_UPDATED = 1;
      public static final int ACTION_REMOVED = 2;

      private int m_data_action = ACTION_CREATED;
      private Object m_data_target;

      public pAction(int p_action, Object p_target)
      {
        m_data_action = p_action;
        m_data_target = p_target;
      }

      public int getAction()
      {
        return m_data_action;
      }

      public Object getTarget()
      {
        return m_data_target;
      }
    }

    public pMediaLibrary_FutureTask(pHandler_Threads.pHandler_Threads_Runnable p_runnable)
    {
      // Boolean.TRUE is the value the task yields on completion.
      super(p_runnable, Boolean.TRUE);

      m_data_runnable_root = p_runnable.m_runnable;
      // The sequencing ID is captured once, here; it stays null unless the runnable implements
      // pHasSequencingID.
      if (m_data_runnable_root instanceof pHasSequencingID) m_data_seqid = ((pHasSequencingID) m_data_runnable_root).getSequencingID();

      // The task ID comes from the runnable's "taskid" value and is null when that value is
      // absent.
      m_data_taskid = pString.valueOf(p_runnable.getValue("taskid"), null);
    }

    public String getSequencingID()
    {
      return m_data_seqid;
    }

    public String getTitle()
    {
      return m_data_runnable_root instanceof pHasTitle ? ((pHasTitle) m_data_runnable_root).getTitle() : null;
    }

    public Object getValue(CharSequence p_key)
    {
      return m_data_runnable_root instanceof pHasValues ? ((pHasValues) m_data_runnable_root).getValue(p_key) : null;
    }

    public void putValue(String p_key, Object p_value)
    {
      if (m_data_runnable_root instanceof pHasValues) ((pHasValues) m_data_runnable_root).putValue(p_key, p_value);
    }

    @SuppressWarnings("unchecked")
    public List<pAction> getActions()
    {
      // Slot 0 is expected to hold a List of pAction; anything else, including null, gives null.
      Object i_out = m_data_runnable_root.getOutputData(0);
      return i_out instanceof List ? (List<pAction>) i_out : null;
    }

    public pMediaLibrary getMediaLibrary()
    {
      return ((pHandler_Threads.pHandler_Threads_Runnable) getRunnable()).m_library;
    }

    /**
     * Sets the document and its files, used to find the document's new MID.
     * 
     * @param p_document <code>pMediaDocument</code> subject instance of (being) updated for file changes.
     * @param i_file_old Modified/old/original file.
     * @param i_rename Renamed file.
     */
    public void setFiles(pMediaDocument p_document, File i_file_old, File i_rename)
    {
      m_document = p_document;
      m_file_old = i_file_old;
      m_rename = i_rename;
    }

    /**
     * Looks the <i>document</i> up again by its renamed or old file, using {@link pMediaLibrary#getMediaDocument(File)}.
     * 
     * @return New MID (list ID + ID) of the <i>document</i> if it changed, or <code>null</code>.
     */
    public String getNewDocumentMID()
    {
      // Returns null until setFiles has been given a document and an old file.
      if (m_document != null && m_file_old != null)
      {
        pMediaDocument i_new = null;
        // The renamed file, when set, takes precedence over the old one for the lookup.
        if (m_rename != null)
          i_new =
            m_document.getMediaLibrary().getMediaDocument(m_rename);
        else i_new = m_document.getMediaLibrary().getMediaDocument(m_file_old);

        // A MID is returned when the lookup finds another instance, or the same instance whose
        // list ID or ID has changed. The format is "<listID>/<ID>", e.g. "movies/42". Otherwise
        // the result is null.
        if (i_new != null) if (i_new != m_document)
          return new StringBuilder(String.valueOf(i_new.getListID())).append('/').append(i_new.getID()).toString();
        else if (!i_new.getListID().equals(m_document.getListID()))
          return new StringBuilder(String.valueOf(i_new.getListID())).append('/').append(i_new.getID()).toString();
        else if (!i_new.getID().equals(m_document.getID()))
          return new StringBuilder(String.valueOf(i_new.getListID())).append('/').append(i_new.getID()).toString();
      }

      return null;
    }

    /**
     * Files which the action needs to delete after processed.
     * 
     * @param p_file <code>File</code> to delete.
     */
    public void addFileToDelete(File p_file)
    {
      // Locks on the task, so files added from other threads do not race with clear().
      synchronized (this)
      {
        if (m_files_to_delete == null) m_files_to_delete = new ArrayList<>();
        m_files_to_delete.add(p_file);
      }
    }

    /**
     * Deletes <i>files</i> scheduled and releases any reference to allow their GC.
     */
    public void clear()
    {
      synchronized (this)
      {
        if (m_files_to_delete != null)
        {
          int i_len = m_files_to_delete.size();
          for (int i = 0; i < i_len; i++)
            pFileUtil.asyncDelete(m_files_to_delete.get(i));

          m_files_to_delete.clear();
        }

        // Dropping the root runnable makes getTitle, getValue and putValue return null or do
        // nothing from now on.
        m_data_runnable_root = null;
        // Removes the task from the task registry by its ID before disposing, so it can no longer
        // be found by that ID.
        pFutureTask.removeTask(getID());
        dispose();
      }
    }

    /**
     * Task ID given by the runnable, might be <code>null</code>.
     * 
     * @return <code>String</code> task ID.
     */
    public String getTaskID()
    {
      return m_data_taskid;
    }

  }

  public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
  {
    /**
     * Returns the library where the object is.
     * 
     * @return <code>pMediaLibrary</code> library.
     */
    pMediaLibrary getMediaLibrary();

    /**
     * Checks if a user can delete (remove/exclude) this object.
     * 
     * @return If a user can delete this object.
     */
    boolean userCanRemove();

    /**
     * Checks if a user can rename the name of this object (category or <i>media</i>).
     * 
     * @return If a user can rename the object name.
     */
    boolean userCanRename();

    /**
     * Checks if a user can play the works of this object, if <i>media</i>.
     * 
     * @return If a user can play the work of this object, if <i>media</i>.
     */
    boolean userCanPlay();

    /**
     * ID of the list (type) that this object belongs to and of the current database table.
     * 
     * @return list/table ID of this object.
     */
    String getListID();

    File getDefaultThumbnailFile();

    /**
     * Parent object of this one within the library structure.
     * 
     * @return Parent <code>Object</code>.
     */
    Object getParent();

    /**
     * Letting parent object know that it should update its state.
     */
    void notityUpdatedInParentList();

    /**
     * Value of an object contained in the media document property map, like IDs of a video source, tags and metadata properties.
     * 
     * @param p_key <code>String</code> key or name of the value associated to the object.
     * @return <code>Object</code> value.
     */
    Object getValue(CharSequence p_key);

    /**
     * Sets the value of an object contained in the media document property map, like IDs of a video source, tags and metadata properties.
     * 
     * @param p_key <code>String</code> Key or name of the value associated to the object.
     * @param p_value <code>Object</code> value to assign to key.
     */
    void putValue(String p_key, Object p_value);

    /**
     * Notification for when the object was been modified, thus updated.
     */
    void updated();

    /**
     * Returns the library default backdrop, if any.<br>
     * 
     * @return Artwork backdrop file.
     */
    File getDefaultBackdropFile();

    /**
     * Returns the library default image, if any.<br>
     * 
     * @return Artwork image file.
     */
    File getDefaultImageFile();

    /**
     * Returns the library default poster, if any.
     * 
     * @return <i>poster</i> artwork thumbnail file.
     */
    File getDefaultPosterFile();

    /**
     * Returns library default screen shot, if any.
     * 
     * @return <i>screen shot</i> artwork thumbnail file.
     */
    File getDefaultScreenshotFile();

    /**
     * Returns library default banner, if any.
     * 
     * @return <i>banner</i> artwork thumbnail file.
     */
    File getDefaultBannerFile();

    /**
     * Returns the library default images, if any.<br>
     * 
     * @return <code>File[]</code> of artwork files, if any.
     */
    File[] getDefaultImageFiles();
    
    String getType ();
    

  }

  /**
   * Used for lists like artists, albums, genres and so on.
   */
  public static abstract class pMediaLibrary_ObjectList extends pChangeSupportHost implements pHasComponentProperties, pHasLastModified
  {
    /** Master table of items IDs or MIDs and data of this type of media. */
    protected pSimpleDBTable m_medias_storage;
    /** Last time list was modified. */
    private long m_date_lastModified = 0L;
    /** Library where this list is. */
    private pMediaLibrary m_library;
    /** List of IDs or MIDs of items that were deleted. */
    private ArrayList<String> m_deleted_ids;
    /** This list framework object, so components can easily adjust its properties. */
    private pFrameworkObject m_object;
    /** Type of data contained in this list. */
    private String m_type;
    /** Component properties of this list. */
    private pProperties m_properties_component;

    /**
     * Constructor builds library list ensuring there is a parent table.
     * 
     * @param p_type is the type of content in this list.
     * @param p_library is the library where this list is.
     */
    public pMediaLibrary_ObjectList(String p_type, pMediaLibrary p_library)
    {
      super(p_type);
      // m_object must be set before setComponentProperties, which applies the properties to it.
      m_object = new pFrameworkObject(p_type);
      m_type = p_type;
      m_library = p_library;
      // The list shares the library's properties instance rather than getting its own.
      setComponentProperties(m_library.getComponentProperties());

      try
      {
        // If the table cannot be obtained, the error is only printed. Storage then stays null:
        // getProperty returns null, setProperty does nothing and save() logs an error.
        m_medias_storage = m_library.m_data_db.getTable(p_type);
        // The list starts with the table's own modification time; updated() later replaces it with
        // the current time.
        m_date_lastModified = m_medias_storage.lastModified();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    /**
     * Releases the library reference.
     */
    public void dispose()
    {
      m_library = null;
    }

    /**
     * Comparator to sort the list.
     * 
     * @return <code>Comparator</code> of the list items.
     */
    abstract public Comparator<Object> getListComparator();

    /**
     * Releases the references held by this list.
     */
    public void clear()
    {
      m_object = null;
      m_library = null;
      m_medias_storage = null;
    }

    /**
     * Data type of this list.
     * 
     * @return Type as slug string.
     */
    public String getType()
    {
      return m_type;
    }

    /**
     * Returns the library where this list is.
     * 
     * @return <code>pMediaLibrary</code> of this list.
     */
    public pMediaLibrary getMediaLibrary()
    {
      return m_library;
    }

    /**
     * Framework object (component) of this list.
     * 
     * @return <code>pFrameworkObject</code> of this list.
     */
    public pFrameworkObject getFrameworkObject()
    {
      return m_object;
    }

    /**
     * Returns the real object list (of objects) of this object.
     * 
     * @return <code>pSimpleList</code> as root of objects managed by this handler.
     */
    public abstract pSimpleList getList();

    public File getDefaultThumbnailFile(pHasID p_doc)
    {
      return getDefaultThumbnailFile(p_doc.getID());
    }

    public File getDefaultThumbnailFile(String p_id)
    {
      // When the item has a "metadata.artwork.id" pointing at another item, that item's path is
      // used instead, following the chain. An ID that points at itself stops the redirect here.
      String i_id = getProperty(p_id, "metadata.artwork.id");
      if (pString.isValid(i_id) && !i_id.equals(p_id)) return getDefaultThumbnailFile(i_id);

      // The artwork path buckets items by ID divided by 1000, so ID "12345" gives
      // artwork/<type>/12/12345.jpg. The ID must parse as a base-10 int, or NumberFormatException
      // is thrown to the caller.
      int i_mid = Integer.parseInt(p_id, 10);
      return new File(getMediaLibrary().getFolder(),
        new StringBuilder("artwork/").append(getType()).append('/').append(pString.toString(i_mid / 1000)).append("/")
          .append(p_id).append(".jpg").toString());
    }

    public void setDefaultThumbnailFile(pHasID p_doc, File p_file)
    {
      setDefaultThumbnailFile(p_doc.getID(), p_file);
    }

    public void setDefaultThumbnailFile(String p_id, File p_file)
    {
      // Only a null file is handled, as a removal; any other value leaves storage and files
      // unchanged.
      if (p_file == null)
      {
        String i_id = getProperty(p_id, "metadata.artwork.id");
        if (pString.isValid(i_id))
        {
          String i_file = getProperty(new StringBuilder("art.").append(i_id).toString(), null);
          // The artwork ID has no file recorded, so only the links are cleared and no file is
          // deleted.
          if (i_file == null)
          {
            setProperty(new StringBuilder("art.").append(i_id).toString(), null, null);
            setProperty(p_id, "metadata.artwork.id", null);
            return;
          }

          // Each shared artwork file has a "shares" property keyed by its absolute path, holding a
          // comma-separated list of the item IDs that use it.
          String i_shared_propname =
            new StringBuilder("art.(").append(new File(i_file).getAbsolutePath()).append(").shares")
              .toString();
          String i_shares = getProperty(i_shared_propname, null);
          StringBuilder i_builder = new StringBuilder();
          String i_token = null;
          // Holds the tokenizer's position between calls, so each call returns the next token.
          int[] i_data = new int[1];
          // Rebuilds the shares list without this item. Every occurrence of p_id is dropped, and
          // the order of the other IDs is kept.
          while ((i_token = pStringTrimTokenizer.nextToken(i_shares, ',', i_data)) != null)
          {
            if (i_token.equals(p_id)) continue;

            if (i_builder.length() > 0) i_builder.append(',');

            i_builder.append(i_token);
          }

          // Other items still use the shared file, so only the shortened list is written and the
          // file is kept.
          if (i_builder.length() >= 1)
          {
            setProperty(i_shared_propname, null, i_builder.toString());
            return;
          }

          // This item was the last user, so every record of the shared artwork is removed: the art
          // entry, its shares list, its path-to-ID entry and this item's link.
          setProperty(new StringBuilder("art.").append(i_id).toString(), null, null);
          setProperty(i_shared_propname, null, null);
          setProperty(
            new StringBuilder("art.(").append(new File(i_file).getAbsolutePath()).append(").id")
              .toString(),
            null, null);
          setProperty(p_id, "metadata.artwork.id", null);
          // From here the file deleted is the shared artwork's, not this item's own default file.
          p_id = i_id;
        }

        // Without a shared artwork ID, the item's own default file, e.g.
        // artwork/<type>/12/12345.jpg, is deleted.
        int i_mid = Integer.parseInt(p_id, 10);
        int i = i_mid / 1000;
        File i_file = new File(getMediaLibrary().getFolder(),
          new StringBuilder("artwork/").append(getType()).append('/').append(i).append("/")
            .append(i_mid).append(".jpg").toString());

        getMediaLibrary().delete(i_file, false, false);
        return;
      }
    }

    public File getUserThumbnailFile(pHasID p_doc)
    {
      return getUserThumbnailFile(p_doc.getID());
    }

    /**
     * User artwork sits next to the default one with a "u" suffix, e.g. ID 12345 gives
     * artwork/<type>/12/12345u.jpg, so the two never overwrite each other.
     */
    public File getUserThumbnailFile(String p_id)
    {
      int i_mid = Integer.parseInt(p_id, 10);
      int i = i_mid / 1000;
      return new File(getMediaLibrary().getFolder(),
        new StringBuilder("artwork/").append(getType()).append('/').append(i).append("/")
          .append(i_mid).append("u.jpg").toString());
    }

    public void setUserThumbnailFile(pHasID p_doc, File p_file)
    {
      setUserThumbnailFile(p_doc, p_doc.getID(), p_file);
    }

    public void setUserThumbnailFile(pHasID p_doc, String p_id, File p_file)
    {
      // A null file means removal of the user artwork; nothing is done if no such file exists.
      if (p_file == null)
      {
        File i_file = getUserThumbnailFile(p_id);
        if (i_file != null && i_file.exists()) getMediaLibrary().delete(i_file, false, false);

        return;
      }

      // The call silently does nothing if the source is missing, unreadable or not a regular file.
      if (p_file == null || !p_file.exists() || !p_file.canRead() || !p_file.isFile()) return;

      try
      {
        File i_artf = getUserThumbnailFile(p_id);
        pUnix.copyFile(p_file, i_artf);
        // Stamps the copy with the current time, so its modification time reflects this update.
        i_artf.setLastModified(System.currentTimeMillis());
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Error setting user thumbnail (id:", p_id, "): ", p_file.getAbsolutePath(), ex);
      }
    }

    /**
     * Accepts artwork as byte[], URI, InputStream or File. Other types, including null, are
     * ignored, and failures are logged, not thrown.
     */
    public void updateArkwork(Object p_object, String p_id, Object i_art)
    {
      try
      {
        if (i_art instanceof byte[])
        {
          File i_artf = getDefaultThumbnailFile(p_id);
          if (i_artf != null)
          {
            pUnix.createFileFolder(i_artf);
            pUnix.writeFile((byte[]) i_art, i_artf);
          }
        }

        if (i_art instanceof URI)
        {
          setProperty(p_id, "thumbnail.uris", new StringBuilder(",").append(i_art.toString()).toString());
        }
        else if (i_art instanceof InputStream)
        {
          try
          {
            File i_artf = getDefaultThumbnailFile(p_id);
            if (i_artf != null)
            {
              pUnix.createFileFolder(i_artf);
              pUnix.copyFile((InputStream) i_art, i_artf);
            }
          }
          catch (Throwable ex)
          {
            ex.printStackTrace();
            try
            {
              ((InputStream) i_art).close();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
        else if (i_art instanceof File)
        {
          if (pUnix.testFileExists((File) i_art))
          {
            File i_artf = getDefaultThumbnailFile(p_id);
            if (i_artf != null)
            {
              pUnix.createFileFolder(i_artf);
              pUnix.copyFile((File) i_art, i_artf);
              i_artf.setLastModified(System.currentTimeMillis());
            }
          }
        }
      }
      catch (Throwable ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to update artwork: ", i_art.toString(), ex);
      }
    }

    /**
     * Adds an ID or MID of a deleted item to the list, once.
     * 
     * @param p_id ID or MID of the item.
     */
    protected void addDeletedId(String p_id)
    {
      // Created on first use with capacity 1. An ID already present is not added again.
      if (m_deleted_ids == null) m_deleted_ids = new ArrayList<>(1);

      if (!m_deleted_ids.contains(p_id)) m_deleted_ids.add(p_id);
    }

    /**
     * Removes an ID or MID of an item from the deletion list, wherever its position.
     * 
     * @param p_id ID or MID of the item.
     */
    protected void removeDeletedId(String p_id)
    {
      // Only one copy can exist, because addDeletedId skips duplicates.
      if (m_deleted_ids != null) m_deleted_ids.remove(p_id);
    }

    /**
     * Array of IDs or MIDs of items that have been deleted, using {@link #addDeletedId(String)}.
     * 
     * @return <code>String[]</code> of IDs, empty if none.
     */
    protected String[] getDeletedIds()
    {
      // Returns a new array each time, so callers cannot alter the internal list.
      if (m_deleted_ids != null) return m_deleted_ids.toArray(pString.STRINGS_EMPTY_ARRAY);

      return pString.STRINGS_EMPTY_ARRAY;
    }

    /**
     * Reads a property of an item from the storage.
     * 
     * @param p_id ID of the item.
     * @param p_name Name of the property.
     * @return Property value, or <code>null</code> if none or on error.
     */
    public String getProperty(String p_id, CharSequence p_name)
    {
      try
      {
        if (m_medias_storage == null) return null;
        return m_medias_storage.getProperty(p_id, p_name);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to read property from DB: ", p_id, "/",
          p_name, ex);
      }

      return null;
    }

    /**
     * Reads a property of an item from the storage, with a default value.
     * 
     * @param p_id ID of the item.
     * @param p_name Name of the property.
     * @param p_default Default value.
     * @return Property value, or <code>null</code> if there is no storage or on error.
     */
    public String getProperty(String p_id, CharSequence p_name, String p_default)
    {
      try
      {
        // Without storage this returns null even when a default is given.
        if (m_medias_storage == null) return null;
        return m_medias_storage.getProperty(p_id, p_name, p_default);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to read property from DB: ", p_id, "/",
          p_name, "/", p_default, ex);
      }

      return null;
    }

    /**
     * Writes a property of an item to the storage, if any.
     * 
     * @param p_id ID of the item.
     * @param p_name Name of the property.
     * @param p_value Value of the property.
     */
    public void setProperty(String p_id, CharSequence p_name, String p_value)
    {
      try
      {
        // Without storage the write is silently skipped.
        if (m_medias_storage != null) m_medias_storage.setProperty(p_id, p_name, p_value);
      }
      catch (pSimpleDBException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to write property from DB: ", p_id, "/",
          p_name, "/", p_value, ex);
      }
    }

    /**
     * Saves the list storage.
     */
    public synchronized void save()
    {
      // Synchronized, so two saves of the same list never run at once.
      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Saving ", m_type, "...");

      try
      {
        m_medias_storage.save();
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Error saving ", m_type, "...", ex);
      }
    }

    /**
     * Root <i>media document</i> group of this list.
     * 
     * @return <code>pMediaDocumentGroup</code> or <code>null</code> if none.
     */
    public pMediaDocumentGroup getRootGroup()
    {
      return null;
    }

    /**
     * Root group of <i>document groups</i> of this list.
     * 
     * @return <code>pMediaDocumentGroupGroup</code> or <code>null</code> if none.
     */
    public pMediaDocumentGroupGroup getRootGroupGroup()
    {
      return null;
    }

    public long lastModified()
    {
      return m_date_lastModified;
    }

    public final void updated()
    {
      m_date_lastModified = System.currentTimeMillis();
    }

    public pProperties getComponentProperties()
    {
      // Created lazily, which also applies the new properties to the framework object.
      if (m_properties_component == null) setComponentProperties(new pProperties());

      return m_properties_component;
    }

    public void setComponentProperties(pProperties p_properties)
    {
      // Null is rejected, so getComponentProperties never returns null.
      if (p_properties == null) throw new IllegalArgumentException("Component properties cannot be null");

      m_properties_component = p_properties;
      applyComponentProperties();
    }

    protected void applyComponentProperties()
    {
      m_object.setComponentProperties(getComponentProperties());
    }
  }

  /**
   * Action adding data, such as files, to the library.
   */
  public class pRunnable_Add extends pRunnable_MediaLibrary
  {
    private pMetadataConfig m_config = new pMetadataConfig();
    private ArrayList<pMediaDocumentGroup> m_new_picture_groups = new ArrayList<>();

    private pFlags_AddFiles m_flags = pFlags_AddFiles.ADD_PLAYLIST_FILES;

    private String m_data_provider;

    public pRunnable_Add(Object p_data, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
    {
      super(null, p_data, new Object[] { p_data, p_metadata });

      // The title lists items separated by commas, e.g. "Add a.mp3, b.mp3".
      if (p_data != null) setTitle(new StringBuilder("Add ").append(p_data instanceof List ? pString.toString((List) p_data, ", ") : p_data.toString()).toString());

      // The image-metadata setting is read once, at construction; later configuration changes do
      // not affect this runnable.
      m_config.setReadImageMetadata(pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_READ_IMAGE_METADATA_ENABLED));
    }

    public void setFlags(pFlags_AddFiles p_flags)
    {
      // Null resets the flags to ADD_PLAYLIST_FILES, the same value as the initial default.
      m_flags = p_flags == null ? pFlags_AddFiles.ADD_PLAYLIST_FILES : p_flags;
    }

    /**
     * Returns the name of the provider adding something to the library, if any.
     * 
     * @return Provider name, or <code>null</code>.
     */
    public String getProvider()
    {
      return m_data_provider;
    }

    public void setProvider(String p_provider)
    {
      m_data_provider = p_provider;
    }
  }

}
