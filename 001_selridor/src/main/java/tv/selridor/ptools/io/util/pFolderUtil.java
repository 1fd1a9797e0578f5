package tv.selridor.ptools.io.util;

import java.io.File;
import java.io.FileFilter;

import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Utilities handling folders;
 * supports OS/file system related folder and virtual folder concept.
 */
public class pFolderUtil
{
  /**
   * The trace prefix for folders.
   */
  public static final String TRACE_PREFIX = "Folder";

  /**
   * The property provider (id/key) for virtual folder gateway.
   */
  public static final String PROVIDER_ID_VIRTUAL_FOLDER = "virtual.folder";

  /**
   * pVirtualFolder, a virtual folder reference object of a virtual folder gateway implementation.
   */
  public static interface pVirtualFolder
  {
    /**
     * List files of the virtual folder resource.
     *
     * @param p_filter    The file listing filter.
     *
     * @return  The filtered list of files (and virtual folders).
     */
    File[] listFiles(FileFilter p_filter);

    /**
     * Create instance of a virtual file related to this virtual folder.
     * @param p_name    The name (including the path in this virtual folder) of the virtual file.
     *
     * @return The instance of the virtual file.
     */
    File createFile(final String p_name);
  }

  /**
   * Abstract base class for virtual folder caching.
   */
  public static abstract class pVirtualFolderCache
  {
    //DATA
    private pObjectCache m_data_cache;

    /**
     * p_id and p_name are passed to the underlying object cache, whose entries are keyed by File.
     */
    public pVirtualFolderCache(final String p_id, final String p_name)
    {
      //super
      super();
      // Data cache.
      m_data_cache = new pObjectCache(p_id, p_name);
    }

    /**
     * Whether this implementation accepts the passed file.
     * @param p_file        The file.
     *
     * @return  true, whether the passed file is accepted, false otherwise.
     */
    public abstract boolean accept(final File p_file);

    /**
     * Get a virtual folder's instance of a suitable virtual folder gateway implementation.
     * @param p_file        The file.
     *
     * @return The instance of the virtual folder.
     */
    public pVirtualFolder get(final File p_file)
    {
      // These checks run before the cache is consulted, so files that are missing, unreadable or
      // not accepted are never cached. A null p_file throws NullPointerException here.
      if (!p_file.exists())    return null;
      if (!p_file.canRead())   return null;
      if (!accept(p_file))      return null;

      return this.parseFile(p_file);
    }

    /**
     * A virtual folder reference object of a virtual folder gateway implementation.
     *
     * @see pFolderUtil.pVirtualFolder
     */
    protected abstract pVirtualFolder createVirtualFolder(final pVirtualFolderCache p_virtual_folder_cache, final File p_file);

    /**
     * Parse a virtual folder file.
     * @param p_file      The file.
     *
     * @return The instance of the <code>pVirtualFolder</code> object.
     */
    @SuppressWarnings("unused")
    private pVirtualFolder parseFile(final File p_file)
    {
      Object i_result;

      i_result = null;

      // Creation runs while the lock is held, so concurrent callers wait for one creation instead
      // of each building their own virtual folder.
      synchronized (m_data_cache)
      {
        i_result = m_data_cache.get(p_file);

        if (i_result==null)
        {
          // Put a pObject.NULL here to avoid flooding warnings and exceptions in multithreading scenarios;
          // it will be replaced anyway.
          m_data_cache.put(p_file, pObject.NULL);

          if (pStaticTraceImpl.isDebugEnabled())
          {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Reading virtual folder: ", p_file.getAbsolutePath(), "...");
          }

          pVirtualFolder i_doc;

          i_doc = createVirtualFolder(this, p_file);

          // If creation returns null, the pObject.NULL placeholder stays. Later calls then return
          // null without retrying until remove() clears the entry.
          if (i_doc != null)
          {
            i_result = i_doc;
            m_data_cache.put(p_file, i_result); // replace pObject.NULL
          }
        }
      }

      // The placeholder is compared by identity and mapped to null, so callers never see
      // pObject.NULL.
      if (i_result == null || i_result == (Object) pObject.NULL)
      {
        return null;
      }

      return (pVirtualFolder) i_result;
    }

    /**
     * Removes a file from the cache.
     * @param p_file        The file.
     */
    public void remove(final File p_file)
    {
      // Removing an entry lets the next get() create the virtual folder again, including after a
      // failed creation.
      synchronized (m_data_cache)
      {
        m_data_cache.remove(p_file);
      }
    }
  }

  private pFolderUtil()
  {
  }

  /**
   * List files of the OS/file system related folder or the virtual folder resource of a virtual folder gateway implementation.
   * @param p_folder    The folder; may be an OS/file system related folder or a virtual folder resource.
   * @param p_filter    The file listing filter.
   *
   * @return If <code>p_folder</code> is an OS/file system related folder, the result is the OS/file system related list of files,
   *         the result of <code>File.listFiles(FileFilter)</code>, otherwise if <code>p_folder</code>
   *         is a virtual folder resource of a virtual folder gateway implementation, the result
   *         is the list of files (or virtual folders) of that virtual folder resource.
   */
  public static File[] listFiles(final File p_folder, final FileFilter p_filter)
  {
    // Only real directories use the file system. Anything else, including a regular file such as
    // an archive, is offered to the provider registered under PROVIDER_ID_VIRTUAL_FOLDER.
    if (p_folder.isDirectory())
    {
      return p_folder.listFiles(p_filter);
    }
    else
    {
      final Object i_folder = pObjectProviders.getDefaultInstance(PROVIDER_ID_VIRTUAL_FOLDER).toObject(p_folder);

      if (i_folder instanceof pFolderUtil.pVirtualFolder)
      {
        return ((pFolderUtil.pVirtualFolder) i_folder).listFiles(p_filter);
      }
    }

    // Null means the folder is neither a directory nor a virtual folder. File.listFiles also
    // returns null on an I/O error, so callers must handle null from both paths.
    return null;
  }

  /**
   * Create instance of a file related to an OS/file system related folder or the virtual folder resource of a virtual folder gateway implementation.
   * @param p_folder    The folder; may be an OS/file system related folder or a virtual folder resource.
   * @param p_name      The name (including the path in this virtual folder) of the virtual file.
   *
   * @return If <code>p_folder</code> is an OS/file system related folder, the result instance may be a <code>File</code> instance, otherwise if <code>p_folder</code>
   *         is a virtual folder resource of a virtual folder gateway implementation, the result
   *         may be a virtual folder gateway implementation related virtual file instance.
   */
  public static File createFile(final File p_folder, final String p_name)
  {
    if (p_folder.isDirectory())
    {
      return new File(p_folder, p_name);
    }
    else
    {
      final Object i_folder = pObjectProviders.getDefaultInstance(PROVIDER_ID_VIRTUAL_FOLDER).toObject(p_folder);

      if (i_folder instanceof pFolderUtil.pVirtualFolder)
      {
        return ((pFolderUtil.pVirtualFolder) i_folder).createFile(p_name);
      }
    }

    // Null when p_folder is neither a directory nor a virtual folder. For a real directory the
    // File is returned whether or not it exists.
    return null;
  }
}
