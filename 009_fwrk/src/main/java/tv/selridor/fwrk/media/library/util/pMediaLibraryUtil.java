/*
 * Static helpers around a media library: a set of libraries keyed by folder, checks for content
 * marked for caution, lookups of list-enabled settings, and saving artwork to an image file. The
 * caution overloads read rating and advisory strings through default string providers. For groups
 * and groups of groups they also descend into children, so one flagged child flags the parent. The
 * artwork helpers choose a thumbnail path for a media file or folder and either write the artwork
 * as JPEG or delete the file when the artwork value is pObject.NULL.
 */
package tv.selridor.fwrk.media.library.util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_MissingFiles;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;

public class pMediaLibraryUtil
{


  /**
   * Stores libraries keyed by folder, so adding a library whose folder equals a stored one
   * replaces it. A null library, or one without a folder, is ignored by every method. The map is
   * created on the first add.
   */
  public static class pMediaLibraryList
  {


    private pHashMapUtil.pHashMap<File, pMediaLibrary> m_data_map;


    public void  add(pMediaLibrary p_library)
    {   
      if (p_library == null)
        return;
      
      if (p_library.getFolder() == null)
        return;
      
      if (m_data_map == null)
      {
        m_data_map = new pHashMapUtil.pHashMap<File, pMediaLibrary>();
      }

      m_data_map.put(p_library.getFolder(), p_library);
    }
    
    public boolean  contains(pMediaLibrary p_library)
    {    
      if (p_library == null)
        return false;
      
      if (p_library.getFolder() == null)
        return false;
      
      if (m_data_map == null)
      {
        return false;
      }

      // Matching is by folder, so a different library object with an equal folder counts as
      // contained.
      return m_data_map.containsKey(p_library.getFolder());
    }

    public void  remove(pMediaLibrary p_library)
    {    
      if (p_library == null)
        return;
      
      if (p_library.getFolder() == null)
        return;
      
      if (m_data_map == null)
      {
        return;
      }

      m_data_map.remove(p_library.getFolder());
    }
    
  }
  
  
  /**
	 * Constructor.
	 */
  private pMediaLibraryUtil()
  {
    super();
  }
  
  
  
  
  /**
   * Picks the overload by runtime type. Calls whose argument is declared with a more specific type
   * bind to that overload directly, and any other object is never flagged.
   */
  public static boolean  caution(Object p_doc)
  {
    if (p_doc instanceof pMediaDocument)
    {
      return caution((pMediaDocument)p_doc);
    }
    else if (p_doc instanceof pMediaDocumentGroup)
    {
      return caution((pMediaDocumentGroup)p_doc);
    }
    else if (p_doc instanceof pMediaDocumentGroupGroup)
    {
      return caution((pMediaDocumentGroupGroup)p_doc);
    }

    return false;
  }
  
  
  public static boolean  caution(pMediaDocument p_doc)
  {
    // The rating is checked as a "|"-separated list for "caution", and the advisory must equal
    // "explicit"; both checks ignore case. Either one flags the document.
    String i_rating = pStringProviders.getDefaultInstance("metadata.tv.content.rating", false)
      .toString(p_doc);
    if (i_rating != null)
    {
      if (pString.listContainsIgnoreCase(i_rating, "caution", "|") == true)
        return true;
    }
    
    String i_advisory = pStringProviders.getDefaultInstance("metadata.advisory", false).toString(p_doc);
    if (i_advisory != null)
    {
      if (i_advisory.equalsIgnoreCase("explicit") == true)
        return true;
    }
    
    return false;
  }
  
  public static boolean  caution(pMediaDocumentGroup p_doc)
  {
    // Picture groups and missing-file playlists are never flagged, and their metadata is not read.
    if (p_doc instanceof pPictures_Group)
    {
      return false;
    }
    else if (p_doc instanceof pPlaylists_Playlist_MissingFiles)
    {
      return false;
    }
    
    String i_rating = pStringProviders.getDefaultInstance("metadata.tv.content.rating", false)
      .toString(p_doc);
    if (i_rating != null)
    {
      if (pString.listContainsIgnoreCase(i_rating, "caution", "|") == true)
        return true;
    }
    
    String i_advisory = pStringProviders.getDefaultInstance("metadata.advisory", false).toString(p_doc);
    if (i_advisory != null)
    {
      if (i_advisory.equalsIgnoreCase("explicit") == true)
        return true;
    }

    // Only direct document children are checked; a child that is itself a group is skipped here.
    Object i_object = null;
    for (Iterator<?> i_iter = p_doc.values().iterator(); i_iter.hasNext(); )
    {
      i_object = i_iter.next();
      if (i_object instanceof pMediaDocument)
      {
        if (caution((pMediaDocument)i_object))
          return true;
      }
    }

    return false;
  }

  public static boolean  caution(pMediaDocumentGroupGroup p_doc)
  {
    String i_rating = pStringProviders.getDefaultInstance("metadata.tv.content.rating", false)
      .toString(p_doc);
    if (i_rating != null)
    {
      if (pString.listContainsIgnoreCase(i_rating, "caution", "|") == true)
        return true;
    }
    
    String i_advisory = pStringProviders.getDefaultInstance("metadata.advisory", false).toString(p_doc);
    if (i_advisory != null)
    {
      if (i_advisory.equalsIgnoreCase("explicit") == true)
        return true;
    }

    // Each child group goes through the group overload, which checks that group's documents, so a
    // flagged document two levels down flags this object.
    Object i_object = null;
    for (Iterator<?> i_iter = p_doc.values().iterator(); i_iter.hasNext(); )
    {
      i_object = i_iter.next();
      if (i_object instanceof pMediaDocumentGroup)
      {
        if (caution((pMediaDocumentGroup)i_object))
          return true;
      }
    }

    return false;
  }
  
  
  /**
   * A null library or id reads as disabled. Otherwise the flag is read from the user properties
   * for the given id.
   */
  public static boolean  listEnabled(pMediaLibrary p_library, String p_id)
  {
    if (p_library == null)
      return false;
    if (p_id == null)
      return false;
    
    return (pMediaLibraryConstants.PROP_LIBRARY_LIST_ENABLED.getBoolean(p_library.getUserProperties(), 
      new pDefaultHasID(p_id)));
  }
  
  
  /**
   * These flags come from the config handler rather than user properties, and p_library must not
   * be null.
   */
  public static boolean  listBooksAuthorsEnabled(pMediaLibrary p_library)
  {
    return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED);
  }
  
  
  public static boolean  listMoviesActorsEnabled(pMediaLibrary p_library)
  {
    return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED);
  }
  
  
  public static boolean  listPicturesAuthorsEnabled(pMediaLibrary p_library)
  {
    return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED);
  }
  
  
  public static boolean  listPicturesModelsEnabled(pMediaLibrary p_library)
  {
    return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED);
  }
  
  
  /**
   * Returns false without touching the file when the map has no "metadata.artwork" key. A value of
   * pObject.NULL deletes the file. Any other value is converted and saved as JPEG, but if
   * conversion yields null nothing is written and true is still returned. Exceptions propagate.
   */
  public static boolean  saveArtworkToFile(Map<String, Object> p_values, File p_file)
    throws Throwable
  {
    
    if (p_values.containsKey("metadata.artwork") == false)
      return false;

    if (p_values.get("metadata.artwork") != pObject.NULL)
    {
      pImageSource i_cover = pImageSourceUtil.getDefaultInstance().convert(
        p_values.get("metadata.artwork"), null);
      
      if (i_cover != null)
      {
        pImageDocument.save(i_cover.getImage(), p_file, pJPGFileDocumentType.getDefaultInstance());
      }
    }
    else
    {
      pFileUtil.getDefaultInstance().delete(p_file, false, false);
    }

    return true;
  }
  
  
  public static File  saveArtworkToMediaFile(Map<String, Object> p_values, File i_file)
  {
    //Save to file...
    if (i_file.isFile() == true)
    {
      File i_thumb = null; 
      
      // For a regular file, the thumbnail goes in an "=Html" folder beside it, named "TN_" plus
      // the file name, so "a.jpg" gives "=Html/TN_a.jpg". Other names keep the part before
      // indexOfExtension and end in ".jpg".
      String i_name = i_file.getName();
      if (pFilenameUtil.extensionMatches(i_name, ".jpg") == true)
      {
        i_thumb = new File(i_file.getParentFile(), 
          new StringBuilder().append("=Html/TN_").append(i_name).toString());
      }
      else
      {
        i_thumb = new File(i_file.getParentFile(), 
          pSubString.concat("=Html/TN_", i_name, 0, pFilenameUtil.indexOfExtension(i_name), 
          ".jpg"));
      }

      try
      {
        // The boolean result is ignored, so i_thumb is returned even when no artwork key existed
        // and nothing was written. A throw is only logged, and null is returned.
        saveArtworkToFile(p_values, i_thumb);
        return i_thumb;
      }
      catch (Throwable ex)
      {
        if (pStaticTraceImpl.isErrorEnabled() == true)
          pStaticTraceImpl.error("MediaLibrary", 
            new StringBuilder().append("Failed to save artwork file: ").
              append(i_thumb.getAbsolutePath()).toString());
      }
    }
    else
    {
      // Anything that is not a regular file, such as a folder or a missing path, gets its artwork
      // location from pMediaPlugin.
      File i_thumb = pMediaPlugin.getArtworkFile(i_file);
      
      try
      {
        saveArtworkToFile(p_values, i_thumb);
        return i_thumb;
      }
      catch (Throwable e)
      {
        if (pStaticTraceImpl.isErrorEnabled() == true)
          pStaticTraceImpl.error("MediaLibrary", 
            new StringBuilder().append("Failed to save artwork file: ").
              append(i_thumb.getAbsolutePath()).toString());
      }
    }
    
    return null;
  }
  
  
  
}
