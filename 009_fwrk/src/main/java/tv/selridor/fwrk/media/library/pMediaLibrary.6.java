package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.backup.pBackup;
import tv.selridor.fwrk.backup.pBackup_Folder;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURIUtil;

/**
 * A media library rooted at a folder. It owns per-user access filters, the history log, backup
 * paths, and library-level artwork versions.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
	{
		public pMediaLibrary getMediaLibrary();
		
		public boolean userCanRemove();
		public boolean userCanRename();
		public boolean userCanPlay();
		
		public String getListID();
		
		@Override
		public File getDefaultThumbnailFile();
		
		public Object getParent();
		
		public void notityUpdatedInParentList();
		
		public Object getValue(CharSequence p_name);
		public void putValue(String p_name, Object p_value);
		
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

	private File m_data_folder_next_backup;
	
	private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	private pHandler_AutoAddFiles m_handler_autoaddfiles;
	private pHandler_Rename m_handler_rename = new pHandler_Rename();
	
	private Hashtable<String, pFilter_Deny> m_data_filters_deny = new Hashtable<String, pFilter_Deny>();
	private Hashtable<String, pFilter_Allow> m_data_filters_allow = new Hashtable<String, pFilter_Allow>();
	
	pHandler_Update m_handler_update = new pHandler_Update();

	/**
	 * Also used as the lock for history writes.
	 */
	private Date m_history_date = new Date();
	private File m_history_file;
	
	// ---------------------------------------- File/Folder/Documents ----------------------------------------
	
	public pMediaDocumentGroup getMediaDocumentGroupByID(String p_list_id, String p_id)
	{
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupList)
			return ((pMediaDocumentGroupList)i_list).getByID(p_id);
		
		return null;
	}
	
	/**
	 * Accepts '|'-separated group keys. Empty input or a non-group list gives an empty list, never
	 * null.
	 */
	public List<pMediaDocumentGroup> getMediaDocumentGroups(String p_list_id, String p_values)
	{
		return getMediaDocumentGroupsImpl(p_list_id, p_values);
	}
	
	private List<pMediaDocumentGroup> getMediaDocumentGroupsImpl(String p_list_id, String p_values)
	{
		ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
		if(pString.isValid(p_values)==false)
			return i_result;
		
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupList)
		{
			pGroupKey i_key = null;
			pMediaDocumentGroup i_group;
			String i_token = null;
			int[] i_data = new int[1];
			// Tokens are split on '|' and trimmed, and i_data carries the tokenizer position
			// between calls. Tokens with no matching group are skipped, so the result can be
			// shorter than the input.
			while((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null)
			{
				// One key object is reinitialised for each token instead of being allocated anew.
				if(i_key==null)
					i_key = new pGroupKey(this, i_token, null);
				else
					i_key.init(this, i_token, null);
				
				i_group = ((pMediaDocumentGroupList)i_list).get(i_key);
				if(i_group!=null)
					i_result.add(i_group);
			}
			return i_result;
		}
		return i_result;
	}
	
	/**
	 * Tokens are used directly as keys. Empty input or the wrong list type gives an empty list.
	 */
	public List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroups(String p_list_id, String p_values)
	{
		return getMediaDocumentGroupGroupsImpl(p_list_id, p_values);
	}
	
	private List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroupsImpl(String p_list_id, String p_values)
	{
		ArrayList<pMediaDocumentGroupGroup> i_result = new ArrayList<pMediaDocumentGroupGroup>();
		if(pString.isValid(p_values)==false)
			return i_result;
		
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupGroupList)
		{
			String i_token = null;
			pMediaDocumentGroupGroup i_group;
			int[] i_data = new int[1];
			while((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null)
			{
				i_group = ((pMediaDocumentGroupGroupList)i_list).get(i_token);
				if(i_group!=null)
					i_result.add(i_group);
			}
			return i_result;
		}
		return i_result;
	}

	/**
	 * Returns null when the list id does not name a group-of-groups list.
	 */
	public pMediaDocumentGroupGroup getMediaDocumentGroupGroup(String p_list_id, String p_key)
	{
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupGroupList)
			return ((pMediaDocumentGroupGroupList)i_list).get(p_key);
		
		return null;
	}
	
	public pMediaDocumentGroupGroup getMediaDocumentGroupGroupByID(String p_list_id, String p_key)
	{
		pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
		if(i_list instanceof pMediaDocumentGroupGroupList)
			return ((pMediaDocumentGroupGroupList)i_list).getByID(p_key);
		
		return null;
	}

  protected void onCustomLoad(pMediaDocumentGroup p_group)
  {
  }
  
  protected void onCustomLoad(pMediaDocumentGroupGroup p_group)
  {
  }
	
  public static String selectMainLangURI(Object p_object, String p_uris)
  {
    String i_lang_main = pStringProviders.getDefaultInstance("metadata.lang.main", false).toString(p_object);
    return selectLangURI(p_uris, i_lang_main);
  }
  
	/**
	 * Returns the first comma-separated URI whose derived language matches p_lang, or null. A
	 * language tagged "iso639-1:" is compared without that prefix, so "iso639-1:fr" matches p_lang
	 * "fr". Any other language must equal p_lang exactly.
	 */
	public static String selectLangURI(String p_uris, String p_lang)
  {
		if(pString.isValid(p_uris)==false)
	    return null;
		
	  if(pString.isValid(p_lang)==false)
	    return null;
	  
	  String i_lang, i_token = null;
		int[] i_data = new int[1];
		while((i_token = pStringTrimTokenizer.nextToken(p_uris, ',', i_data)) != null)
		{
	    i_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_token);
	    if(pString.isValid(i_lang))
	    {
	      if(i_lang.startsWith("iso639-1:"))
	      {
	        if(pString.equals(i_lang, "iso639-1:".length(), i_lang.length(), p_lang))
	          return i_token;
	      }
	      else
	      {
	        if(p_lang.equals(i_lang))
	          return i_token;
	      }
	    }
		}
	  return null;
  }
	
  public void addToHistory(String p_user, String p_message)
  {
    if(p_message==null)
      return;
    // Any failure while writing history is swallowed, so logging never breaks the caller.
    try
    {
      // With no user given, the entry is attributed to the account running the JVM.
      if(p_user==null)
        p_user = System.getProperty("user.name");
      // m_history_date is reused to format every entry, so it doubles as the lock. This keeps
      // concurrent entries from sharing a timestamp or interleaving in the file.
      synchronized(m_history_date)
      {
        if(m_history_file==null)
          m_history_file = new File(pConfigUtil.getConfFolder(), new StringBuilder().append("copy/").append(getID()).append("/history-").append(p_user).append(".log").toString());
        pUnix.createFileFolder(m_history_file);
        m_history_date.setTime(System.currentTimeMillis());
        pUnix.appendTextFile(m_history_date.toString(), " ", p_message, "\r\n", m_history_file);
      }
    }
    catch(Exception e)
    {
    }
  }
  
	/**
	 * Maps a file inside the library folder to the same relative path under the next backup
	 * folder. For example, with library folder /lib, the file /lib/a/b.mkv gives <next
	 * backup>/a/b.mkv. Returns null when backups are disabled or the file is not below the library
	 * folder.
	 */
	public File getBackupFile(File p_file)
	{
		if(getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_BACKUP_ENABLED)==false)
			return null;
		
		String i_path = p_file.getName();
		// Climbs one parent per pass and prefixes its name, so the path is rebuilt from the leaf
		// up. Reaching the filesystem root, where getParentFile() is null, ends the loop.
		while(true)
		{
			p_file = p_file.getParentFile();
			if(p_file==null)
				return null;
			else if(p_file.equals(getFolder()))
				return new File(m_data_folder_next_backup, i_path);
			i_path = new StringBuilder(p_file.getName()).append("/").append(i_path).toString();
		}
	}
	
	public String setArtwork(String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_doc)
	{
		String i_uri = (p_doc!=null)?p_doc.getURI().toString():null;
		
		String i_v = null;
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Change Artwork for: ", p_object.toString(), ": ", pExceptionUtil.safe(i_uri));
		// The download result is both the success signal and the returned version. Null means
		// nothing changed and null is returned.
		if((i_v = m_handler_update.downloadArtworkImage(p_object, p_doc))!=null)
		{
			// For these types the thumbnail is regenerated from the object's own resolved file.
			// The object is marked updated and saved only when the parent reports that artwork
			// changed. Errors here are printed, and the version is still returned.
			if((p_object instanceof pPictures_PictureFolder)||(p_object instanceof pBooks_Media))
			{
				File i_file = ((pMediaDocument)p_object).getResolvedFile();
				if(i_file!=null)
				{
					try
					{
						tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
						if(((pMediaDocument)p_object).getParent().prepareArtwork(null, (pMediaDocument)p_object, null, i_file, null, null))
						{
							p_object.updated();
							asyncSave();
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			else if((p_object instanceof pPictures_Group)||(p_object instanceof pBooks_Group))
			{
				File i_file = ((pMediaDocumentGroup)p_object).getResolvedFile();
				if(i_file!=null)
				{
					try
					{
						tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
						if(((pMediaDocumentGroup)p_object).getParent().updateArtwork((pMediaDocumentGroup)p_object, i_file)) 
						{
							p_object.updated();
							asyncSave();
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Any other object keeps the new artwork only as its image URI metadata.
				Map<String, Object> i_values = Collections.singletonMap("metadata.image.uris", (Object)i_uri);
        changeMetadata(null, new Object[]{p_object}, i_values, null, false, false);
			}
			return i_v;
		}
		return null;
	}
	
	/**
	 * The version is the thumbnail's last-modified time as a string. A provider-supplied file
	 * takes precedence over the default thumbnail, and a missing file is resolved first if
	 * possible. A non-File result gives "0".
	 */
	public String getArworkVersion(pMediaLibrary_Object p_object)
	{
		Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
		if(i_object==null)
			i_object = p_object.getDefaultThumbnailFile();
		if(i_object instanceof File)
		{
			if(((File)i_object).exists()==false)
			{
				File i_resolved = resolveMissingThumbnail(p_object);
				if(i_resolved!=null)
					i_object = i_resolved;
			}
			return pString.toString(((File)i_object).lastModified());
		}
		return "0";
	}
	
	
	public String setBackdrop(pImageURIDocument p_image_doc)
	{
		String i_value_name = "session_b_0";
		String i_v = null;
		// A null document resets to the default: the stored backdrop is deleted and the session
		// value is set to "0". If the delete fails, null is returned and the value is left
		// unchanged.
		if(p_image_doc==null)
		{
			if(pStaticTraceImpl.isInfoEnabled()) 
				pStaticTraceImpl.info("MediaLibrary", "Change Backdrop for library: <default>");
			try
			{
				File i_file = getDefaultBackdropFile();
				if(i_file.exists())
					if(delete(i_file, false, false)==false)
						return null;
				i_v = "0";
				putValue(i_value_name, "0");
				return i_v;
			}
			catch (Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Bacdkdrop for library: <default>", ex);
				return null;
			}
		}
		String i_uri = p_image_doc.getURI().toString();
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Change Backdrop for library: ", pExceptionUtil.safe(i_uri));
		
		try
		{
			if((i_v = m_handler_update.downloadBackdropImage(this, p_image_doc))==null)
				return null;
			putValue(i_value_name, i_v);
			return i_v;
		}
		catch (Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Bacdkdrop for library: ", pExceptionUtil.safe(i_uri), ex);
			return null;
		}
	}
	
  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org);
  }
  
  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, p_save_to_children_files, p_change_metadata);
  }

  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org);
  }
  
  public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata)
  {
    return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, p_save_to_children_files, p_change_metadata);
  }
	
	public String setThumbnail(pImageURIDocument p_doc)
	{
		String i_value_name = "session_t_0";
		String i_v = null;
		// Same reset rule as setBackdrop: delete the stored thumbnail and record version "0".
		if(p_doc==null)
		{
			if(pStaticTraceImpl.isInfoEnabled()) 
				pStaticTraceImpl.info("MediaLibrary", "Change Thumbnail for library: <default>");
			File i_file = getDefaultThumbnailFile();
			try
			{
				if(i_file.exists())
					if(delete(i_file, false, false)==false)
						return null;
				i_v = "0";
				putValue(i_value_name, "0");
				return i_v;
			}
			catch (Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Thumbnail for library: <default>", ex);
				return null;
			}
		}
		String i_uri = p_doc.getURI().toString();
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Change Thumbnail for library: ", pExceptionUtil.safe(i_uri));
		try
		{
			// The library thumbnail goes through the same artwork download as library objects,
			// passing this library as the target.
			if((i_v = m_handler_update.downloadArtworkImage(this, p_doc))==null)
				return null;
			putValue(i_value_name, i_v);
			return i_v;
		}
		catch (Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to change Thumbnail for library: ", pExceptionUtil.safe(i_uri), ex);
			return null;
		}
	}
	
	
	public pAutoAddFileJob getUserJob(String p_id)
	{
		return m_handler_autoaddfiles.getUserJob(p_id);
	}
	
	public pListUtil.pListIterator<String> getUserJobIds()
	{
		return m_handler_autoaddfiles.m_manager.getIDs();
	}
	
	public pAutoAddFileJob createUserJob()
	{
		return m_handler_autoaddfiles.createUserJob();
	}

	// ---------------------------------------- Backup ----------------------------------------
	
	public pBackup getBackup()
	{
		return new pBackup_Folder(getID(), getFolder());
	}
	
	// ---------------------------------------- ACL  ----------------------------------------
	
	public pFilter_Deny getFilterDeny(String p_username)
	{
		synchronized(m_data_filters_deny)
		{
			pFilter_Deny i_filter = m_data_filters_deny.get(p_username);
			if(i_filter==null)
				m_data_filters_deny.put(p_username, i_filter = new pFilter_Deny(this, p_username));
			return i_filter;
		}
	}
	
	/**
	 * Same lazy per-user caching as getFilterDeny, for allow filters.
	 */
	public pFilter_Allow getFilterAllow(String p_username)
	{
		synchronized(m_data_filters_allow)
		{
			pFilter_Allow i_filter = m_data_filters_allow.get(p_username);
			if(i_filter==null)
				m_data_filters_allow.put(p_username, i_filter = new pFilter_Allow(this, p_username));
			return i_filter;
		}
	}
	
	/**
	 * Lookup order: an explicit "create.<name>.folder" value first, for example
	 * "create.genre.folder". If that is absent and the genre name is a file: URI, that folder is
	 * used. A value that is not a File is read as a path. Only an existing directory is returned;
	 * otherwise the result is null.
	 */
	static File getGenreFolder(pMediaLibrary_Object i_doc, String m_metadata_name, String i_genre_name)
	{
		Object i_folder = i_doc.getValue(new StringBuilder().append("create.").append(m_metadata_name).append(".folder").toString());
		if(i_folder==null&&i_genre_name.startsWith("file:/"))
		{
			try
			{
				File i_ffolder = pURIUtil.getFile(i_genre_name);
				if(i_ffolder!=null)
				{
					i_ffolder = pFileUtil.resolveFile(i_ffolder);
					if(i_ffolder.exists()&&i_ffolder.isDirectory())
						i_folder = i_ffolder;
				}
			}
			catch(pURISyntaxException ex)
			{
				pURISyntaxException.trace("MediaLibrary", ex, i_genre_name);
			}
		}
		else if((i_folder!=null)&&(i_folder instanceof File==false))
		{
			File i_ffolder = new File(i_folder.toString());
			if(i_ffolder!=null)
			{
				i_ffolder = pFileUtil.resolveFile(i_ffolder);
				if(i_ffolder.exists()&&i_ffolder.isDirectory())
					i_folder = i_ffolder;
			}
		}
		
		return (i_folder instanceof File)?(File)i_folder:null;
	}
	
	// ---------------------------------------- File/Folder/Documents ----------------------------------------
	
	public boolean canRenameFile(pMediaDocument p_doc, File p_rename, boolean p_replace)
	{
		return m_handler_rename.canRenameFile(p_doc, p_rename, p_replace);
	}
  
  public boolean canRenameFile(pMediaDocumentGroup p_group, File p_rename, boolean p_replace)
  {
    return m_handler_rename.canRenameFile(p_group, p_rename, p_replace);
  }
  
	/**
	 * Purchase account metadata marks the document as coming from iTunes. Without it the result is
	 * null.
	 */
	private static String getProvider(pMediaDocument p_doc)
  {
    String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(p_doc);
    if(pString.isValid(i_pac))
      return "iTunes";
    return null;
  }
	
	/**
	 * Probes in fixed order and returns the first regular file found: =Html/TN_<name without
	 * extension>.jpg, then =Html/SC_<...>.jpg, then the plugin's artwork file, then Folder.jpg
	 * beside the file, then Folder.jpg inside it for directories. Returns null if none exist.
	 */
	public static File getArtworkFile(File p_file)
	{
		File i_parent = p_file.getParentFile();
		String i_fname = p_file.getName();
    int i_ext = pFilenameUtil.indexOfExtension(i_fname, i_fname.length());
		File i_thumb = new File(i_parent, pSubString.concat("=Html/TN_", i_fname, 0, i_ext, ".jpg"));
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = new File(i_parent, pSubString.concat("=Html/SC_", i_fname, 0, i_ext, ".jpg"));
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = pMediaPlugin.getArtworkFile(p_file);
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = new File(i_parent, "Folder.jpg");
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		i_thumb = new File(p_file, "Folder.jpg");
		if(i_thumb.exists()&&i_thumb.isFile())
			return i_thumb;
		return null;
	}
	
	/**
	 * Maps an image type to the object's default file for that type. Types not listed give null.
	 */
	public static File getSourceFile(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist)
  {
    switch(p_type)
    {
      case BACKDROP:
        return p_artist.getDefaultBackdropFile();
      case BANNER:
        return p_artist.getDefaultBannerFile();
      case IMAGE:
        return p_artist.getDefaultImageFile();
      case POSTER:
        return p_artist.getDefaultPosterFile();
      case SCREENSHOT:
        return p_artist.getDefaultScreenshotFile();
      case THUMBNAIL:
        return p_artist.getDefaultThumbnailFile();
    }
    return null;
  }
	
	/**
	 * The thread handler itself serves the JSON task list.
	 */
	public pString.pHasJSONString getJSONTaskList()
	{
		return m_handler_threads;
	}

}
