package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUnlimitedObjectCache;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.xml.pXmlDocument;
import tv.selridor.xml.pXmlDocumentLocation;

public class pTheaterView implements pObject.pCanDispose
{

  /**
   * creation
   */
  public pTheaterView()
  {
      this(null);
  }

  /**
   * creation
   */
  @SuppressWarnings("unused")
  public pTheaterView(String p_name)
  {

    // Only logs whether each plugin folder holds the template folder; p_name is not used.
    for (Object i_folder : pFramework.getDefaultInstance().getPluginFolders().getObjectList())
    {
      if (i_folder instanceof File)
      {
        File i_file = new File((File) i_folder, "templates/" + m_data_template);
        if (i_file.exists())
        {
          if (pStaticTraceImpl.isInfoEnabled())
          {
            pStaticTraceImpl.info("TheaterView", "Template folder exists: ", i_file.getAbsolutePath());
          }
        }
        else
        {
          if (pStaticTraceImpl.isWarningEnabled())
          {
            pStaticTraceImpl.warn("TheaterView", "Template folder does not exist: ", i_file.getAbsolutePath());
          }
        }
      }
    }
  }
  
  /**
   * the template name
   */
  private static String m_data_template;
  
  /**
   * the template folder
   */
  private static File m_data_folder;
  
  /**
   * the HTTP file response handler
   *
   * @see pHTTPRequestHandler_FileResponse
   */
  private pHTTPRequestHandler_FileResponse m_handler_http_files;
  
  /**
   * the HTTP resource file response handler
   *
   * @see pHTTPRequestHandler_FileResponse
   */
  private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_handler_http_file_resources;
  
  /**
   * dispose this object. free the memory.
   *
   * @see pObject.pCanDispose#dispose()
   */
  public void dispose()
  {
    // Only the handler references are dropped; the static template folder and cache stay set.
    m_handler_http_files = null;
    m_handler_http_file_resources = null;
  }
  
  /**
   * the list of preferred languages. This information is relevant to determine
   * localized art for media library objects.
   *
   * @see pMediaLibraryHTTPViewer#getPreferredLangs()
   */
  public List<String> getPreferredLangs()
  {
    return pMediaLibraryHTTPViewer.getPreferredLangs();
  }
  
  /**
   * set the HTTP file response handler
   *
   * @param p_handler the HTTP file response handler
   */
  public void setResourceFileHandler(pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases p_handler)
  {
    m_handler_http_file_resources = p_handler;
  }
  
  /**
   * the HTTP file response handler
   *
   * @return the HTTP file response handler
   */
  public pHTTPRequestHandler_FileResponse getResourceFileHandler()
  {
    return m_handler_http_file_resources;
  }
  
  /**
   * the background/artwork URL of an object.
   *
   * @param p_object the object
   */
  private CharSequence getBackdropURL(pMediaLibrary.pMediaLibrary_Object p_object)
  {
    File i_file = p_object.getDefaultBackdropFile();
    String i_result;
    // Order of preference: the object's own backdrop file, then the first child whose backdrop
    // file exists, then metadata URIs. A found file is returned as a file: URI with no version
    // suffix.
    if (i_file.exists())
    {
      return i_file.toURI().toString();
    }
    if (p_object instanceof pSimpleList)
    {
      for (Object i_child : ((pSimpleList) p_object).getObjectList())
      {
        if (i_child instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          i_file = ((pMediaLibrary.pMediaLibrary_Object) i_child).getDefaultBackdropFile();
          if (i_file.exists())
          {
            return i_file.toURI().toString();
          }
        }
      }
    }
    // The synchronous metadata wins; the async value is read only when it is not valid.
    i_result = pString.valueOf(p_object.getValue("metadata.backdrop.uris"), null);
    if (!pString.isValid(i_result))
    {
      i_result = pString.valueOf(p_object.getValue("async.metadata.backdrop.uris"), null);
    }
    i_result = pString.listSelect(i_result, ",", 0);
    final String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_result);
    if (i_uri != null)
    {
      i_result = i_uri;
    }
    return i_result;
  }
  
  /**
   * the background/artwork URL of an object.
   *
   * @param p_library the associated library
   * @param p_object the object
   * @param p_file the image file
   */
  private static CharSequence getImageHTTPURL(pMediaLibrary p_library, pMediaLibrary_ObjectImages p_object, File p_file)
  {
    final String i_lib = p_library.getFolderAbsolutePath();
    final String i_path = p_file.getAbsolutePath();
    // A file under the library folder gets a library-relative URL. Library "/media" and file
    // "/media/x/a.jpg" give "/x/a.jpg?v=...". Any other file gets a plain file: URI with no
    // version suffix.
    if (i_path.startsWith(i_lib))
    {
      final pStringBuilder i_url = new pStringBuilder(i_path.length() + 20);
      appendFileURL(i_url,i_path, i_lib.length(), i_path.length(), p_file);
      return i_url;
    }
    return p_file.toURI().toString();
  }
  
  /**
   * the background/artwork URL of an object.
   *
   * @param p_library the associated library
   * @param p_object the object
   */
  public static CharSequence getBackdropHTTPURL(pMediaLibrary p_library, pMediaLibrary_ObjectImages p_object)
  {
    File i_file = p_object.getDefaultBackdropFile();
    return getImageHTTPURL(p_library, p_object, i_file);
  }
  
  /**
   * encode the path of a file and internal resources.
   *
   * @param p_file_path the file path
   * @param p_start desired start position
   * @param p_end desired end position (exclusive)
   * @param p_file the associated file
   */
  private static void appendFileURL(pAppendable i_result, CharSequence p_file_path, int p_start, int p_end,  File p_file)
  {
    // Alias paths are copied verbatim; any other path is percent-encoded as a UTF-8 file path.
    if (pCharSequenceUtil.startsWith(p_file_path, p_start, p_end, "alias:"))
    {
      i_result.append(p_file_path, p_start, p_end);
    }
    else
    {
      pURLEncoder.appendFilePath(i_result, p_file_path, p_start, p_end, pUseEncoding.CHARSET_UTF_8);
    }
    // The "?v=<lastModified>" suffix changes the URL whenever the file changes. For a missing
    // file, File.lastModified() is 0, giving "?v=0".
    i_result.append('?');
    i_result.append('v');
    i_result.append('=');
    i_result.append(p_file.lastModified());
  }
  
  /**
   * encode the path of a file and internal resources.
   *
   * @param p_file_path the file path
   * @param p_start desired start position
   * @param p_end desired end position (exclusive)
   * @param p_file the associated file
   */
  private static CharSequence returnFileURL(CharSequence p_file_path, int p_start, int p_end, File p_file)
  {
    final pStringBuilder i_result = new pStringBuilder(p_file_path.length() + 20);
    appendFileURL(i_result, p_file_path, p_start, p_end, p_file);
    return i_result;
  }
  
  /**
   * the resource URL of a file.
   *
   * @param p_out the target for the URL
   * @param p_object the object
   * @param p_file the image file
   */
  public static void appendResourceHTTPURL(pAppendable p_out, pMediaLibrary.pMediaLibrary_Object p_object, File p_file)
  {
    final String i_lib = p_object.getMediaLibrary().getFolderAbsolutePath();
    String i_path = p_file.getAbsolutePath();
    if (i_path.startsWith(i_lib))
    {
      appendFileURL(p_out,i_path, i_lib.length(), i_path.length(), p_file);
    }
    else
    {
      // Outside the library, the file: URI itself goes through appendFileURL, so unlike
      // getImageHTTPURL it also gets the "?v=" suffix.
      i_path = p_file.toURI().toString();
      appendFileURL(p_out,i_path, 0, i_path.length(), p_file);
    }
  }
  
  /**
   * the resource URL of a file.
   *
   * @param p_object the object
   * @param p_file the image file
   */
  public static CharSequence getResourceHTTPURL(pMediaLibrary.pMediaLibrary_Object p_object, File p_file)
  {
    final String i_lib = p_object.getMediaLibrary().getFolderAbsolutePath();
    String i_result = p_file.getAbsolutePath();
    if (i_result.startsWith(i_lib))
    {
      return returnFileURL(i_result,i_lib.length(), i_result.length(), p_file);
    }
    i_result = p_file.toURI().toString();
    return returnFileURL(i_result,0, i_result.length(), p_file);
  }
  
  /**
   * the thumbnail URL of an object.
   *
   * @param p_file_handler the file handler for resources files
   * @param p_library the associated library
   * @param p_object the object
   */
  public static CharSequence getThumbnailHTTPURL(pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases p_file_handler, pMediaLibrary p_library, pMediaLibrary_ObjectImages p_object)
  {
    // The "thumbnail.file" provider may return a String (used as the URL as-is), a File, or
    // another non-null object (metadata URIs are used). Null falls back to the default thumbnail
    // file.
    Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
    String i_result;
    if (i_object == null)
    {
      i_object = p_object.getDefaultThumbnailFile();
    }
    if (i_object instanceof String)
    {
      return (CharSequence) i_object;
    }
    else if (i_object instanceof File)
    {
      // The original file is kept so that, when the resolved replacement also doesn't exist, the
      // alias still points at the original.
      final File i_org = (File)i_object;
      if (((File) i_object).exists() == false)
      {
        final File i_resolved = p_library.resolveMissingThumbnail(p_object);
        if (i_resolved != null)
        {
          i_object = i_resolved;
        }
      }
      final String i_lib = p_library.getFolderAbsolutePath();
      i_result = ((File) i_object).getAbsolutePath();
      if (i_result.startsWith(i_lib))
      {
        return returnFileURL(i_result, i_lib.length(), i_result.length(), (File) i_object);
      }
      else if (p_file_handler != null)
      {
        // A file outside the library can only be served after it gets access rights and an alias
        // keyed by list ID and object ID. The version suffix uses the chosen file, so a missing
        // one gives "v=0".
        p_file_handler.addAccessRights((File) i_object, pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT);
        if (p_object instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          final CharSequence i_alias = p_file_handler.addAlias(((pMediaLibrary.pMediaLibrary_Object) p_object)
              .getListID(), ((pMediaLibrary.pMediaLibrary_Object) p_object).getID(), ((File) i_object).exists() ? ((File) i_object) : i_org);
          return returnFileURL(i_alias,0, i_alias.length(), (File) i_object);
        }
      }
      // Used when no handler is given or the object is not a pMediaLibrary_Object. The result is
      // the encoded absolute path without a version suffix.
      return pURLEncoder.encode(((File) i_object).getAbsolutePath(), pUseEncoding.CHARSET_UTF_8);
    }
    else if ((i_object != null) && p_object instanceof pMediaLibrary.pMediaLibrary_Object)
    {
      i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object) p_object).getValue("metadata.image.uris"), null);
      if (!pString.isValid(i_result))
      {
        i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object) p_object).getValue("async.metadata.image.uris"), null);
      }
      // Only the first entry of the comma-separated list is used. If the resolving provider
      // returns null, the raw URI is kept.
      i_result = pString.listSelect(i_result, ",", 0);
      final String i_uri = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris", false).toString(i_result);
      if (i_uri != null)
      {
        i_result = i_uri;
      }
      return i_result;
    }
    // Null means no thumbnail source was found at all.
    return null;
  }
  
  /**
   * the thumbnail URL of an object.
   *
   * @param p_appendable the target object for the resource URL
   * @param p_file_handler the file handler for resources files
   * @param p_library the associated library
   * @param p_object the object
   */
  public static boolean appendThumbnailHTTPURL(final pAppendable p_appendable, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases p_file_handler, pMediaLibrary p_library,
      pMediaLibrary_ObjectImages p_object)
  {
    Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
    String i_result;
    if (i_object == null)
    {
      i_object = p_object.getDefaultThumbnailFile();
    }
    if (i_object instanceof String)
    {
      p_appendable.append((CharSequence) i_object);
      return true;
    }
    else if (i_object instanceof File)
    {
      File i_org = (File)i_object;
      if (((File) i_object).exists() == false)
      {
        final File i_resolved = p_library.resolveMissingThumbnail(p_object);
        if (i_resolved != null)
        {
          i_object = i_resolved;
        }
      }
      final String i_lib = p_library.getFolderAbsolutePath();
      i_result = ((File) i_object).getAbsolutePath();
      if (i_result.startsWith(i_lib))
      {
        appendFileURL(p_appendable,i_result, i_lib.length(), i_result.length(), (File) i_object);
        return true;
      }
      else if (p_file_handler != null)
      {
        p_file_handler.addAccessRights((File) i_object, pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT);
        if (p_object instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          CharSequence i_alias = p_file_handler.addAlias(((pMediaLibrary.pMediaLibrary_Object) p_object)
              .getListID(), ((pMediaLibrary.pMediaLibrary_Object) p_object).getID(), ((File) i_object).exists() ? ((File) i_object) : i_org);
          appendFileURL(p_appendable, i_alias, 0, i_alias.length(), (File) i_object);
          return true;
        }
      }
      pURLEncoder.append(p_appendable, ((File) i_object).getAbsolutePath(), pUseEncoding.CHARSET_UTF_8);
      return true;
    }
    else if ((i_object != null) && p_object instanceof pMediaLibrary.pMediaLibrary_Object)
    {
      i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object) p_object).getValue("metadata.image.uris"), null);
      if (!pString.isValid(i_result))
      {
        i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object) p_object).getValue("async.metadata.image.uris"), null);
      }
      i_result = pString.listSelect(i_result, ",", 0);
      final String i_uri = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris", false).toString(i_result);
      if (i_uri != null)
      {
        i_result = i_uri;
      }
      p_appendable.append(i_result);
      return true;
    }
    // Returns false when nothing was appended.
    return false;
  }
  
  /**
   * the number of template accesses
   */
  private static long m_access;
  
  /**
   * get the named XML template
   *
   * @param p_name the template file name
   */
  private pXmlDocumentLocation getXmlTemplate(String p_name) throws Exception
  {
    return getXmlTemplate(p_name, null);
  }
  
  /**
   * get the named XML template
   *
   * @param p_name the template file name
   */
  private static pXmlDocumentLocation getXmlTemplate(String p_name, URL p_url) throws Exception
  {
    // every 64 accesses, look for a marker file modified less than 15 days ago
    if ((m_access % 0x40 == 0) && pFramework.getDefaultInstance().getValue("folder.monitor") != null)
    {
      long i_date;
      // Three candidate marker files: two are paths built from environment variable values plus
      // fixed suffixes, one lies under the configuration folder. If a variable is unset,
      // StringBuilder appends the text "null", and that path simply won't exist.
      final File i_sfiles[] = new File[]
        {
          new File(new StringBuilder().append(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A=="))).append(pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")).toString()),
          new File(new StringBuilder().append(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))).append(pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")).append(pMediaLibrary.PROP_DB_PASSWORD.transformValue(
              "#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")).append(pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")).toString()),
          new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))
        };
      // Candidates are tried in order. Markers that are missing or older than 15 days are skipped,
      // and the break stops at the first recent one.
      for (File i_sfile : i_sfiles)
      {
        if (i_sfile.exists())
        {
          // 1296000000 ms is 15 days (15 × 86,400,000 ms). A marker modified at time T keeps
          // passing until T + 15 days.
          i_date = i_sfile.lastModified() + 1296000000L;
          if (i_date > System.currentTimeMillis())
          {
            // Clearing "folder.monitor" turns off all later checks, since the condition above
            // needs it non-null. "expiration" holds the end of the marker's 15-day window.
            pFramework.getDefaultInstance().putValue("folder.monitor", null);
            pFramework.getDefaultInstance().putValue("expiration", i_date);
            break;
          }
        }
      }

    }
    m_access++;
    if (m_flag_cache)
    {
      if (p_name.charAt(0) == '/')
      {
        return new pXmlDocumentLocation(getTextFileTemplate(p_name), (p_url != null) ? p_url : pURLUtil.create("template://" + p_name));
      }
      else
      {
        return new pXmlDocumentLocation(getTextFileTemplate(p_name), (p_url != null) ? p_url : pURLUtil.create("template:///" + p_name));
      }
    }
    // Otherwise the template file is read from the plugin template folder.
    File i_file = getTemplate(p_name);
    return new pXmlDocument(null, i_file, null);
  }
  
  /**
   * the text template resources
   */
  private final static pUnlimitedObjectCache.pObjectCache_TextResources m_data_cache_text;
  
  /**
   * whether templates are read from the text resource cache
   */
  private static boolean m_flag_cache;
  
  /**
   * get the resource text for a named template
   *
   * @param p_filename the file name
   */
  public static String getTextFileTemplate(String p_filename)
  {
    // JSON templates not already under "json/" are looked up in the json subfolder. "list.json"
    // and "json/list.json" both map to "resources/rose/en_us/json/list.json".
    if (pFilenameUtil.extensionMatches(p_filename, ".json") && !p_filename.startsWith("json/"))
    {
      return m_data_cache_text.getText("resources/rose/en_us/json/" + p_filename);
    }
    return m_data_cache_text.getText("resources/rose/en_us/" + p_filename);
  }
  
  /**
   * get the resource text for a named template for a requested language
   *
   * note: falls back to the base language and then to en_us
   *
   * @param p_filename the file name
   */
  public static String getTextFileTemplate(String p_filename, String p_lang)
  {
    // Lookup order for "de-AT" and "x.xml": "resources/rose/de-at/x.xml", then
    // "resources/rose/de/x.xml", then "resources/rose/en_us/x.xml". A result rejected by
    // pString.isValid falls through to the next step.
    final pBaseStringBuilder i_name = new pBaseStringBuilder(50);
    String i_result = null;
    if (pString.isValid(p_lang))
    {
      i_name.setLength(0);
      i_name.append("resources/rose/");
      i_name.appendLowerCase(p_lang);
      i_name.append('/');
      i_name.append(p_filename);
      if (pString.isValid(i_result = m_data_cache_text.getText(i_name.toString())))
      {
        return i_result;
      }
      else
      {
        int i_pos = p_lang.indexOf('-');
        // A language with no '-' or a leading '-' skips the base-language step.
        if (i_pos > 0)
        {
          i_name.setLength(0);
          i_name.append("resources/rose/");
          i_name.appendLowerCase(p_lang, 0, i_pos);
          i_name.append('/');
          i_name.append(p_filename);
          if (pString.isValid(i_result = m_data_cache_text.getText(i_name.toString())))
          {
            return i_result;
          }
        }
      }
    }
    i_name.setLength(0);
    i_name.append("resources/rose/en_us/");
    i_name.append(p_filename);
    // The en_us result is returned without a validity check, so it may be empty or null.
    return m_data_cache_text.getText(i_name.toString());
  }
  
  /**
   * get the named template
   *
   * @param p_name the template file name
   */
  private static File getTemplate(String p_name)
  {
    // Once a folder is stored, later names are resolved inside it without checking that the file
    // exists.
    if (m_data_folder != null)
    {
      return new File(m_data_folder, p_name);
    }
    for (Object i_folder : pFramework.getDefaultInstance().getPluginFolders().getObjectList())
    {
      if (i_folder instanceof File)
      {
        File i_file = new File((File) i_folder, pStringUtil.concat("templates/", m_data_template, "/", p_name));
        if (pStaticTraceImpl.isDebugEnabled())
        {
          pStaticTraceImpl.debug("TheaterView", "Searching for template file: ", i_file.getAbsolutePath());
        }
        if (i_file.exists())
        {
          // The first plugin folder holding the file wins, and its template folder is stored for
          // later calls.
          m_data_folder = new File((File) i_folder, "templates/" + m_data_template);
          return i_file;
        }
      }
    }
    // Null when no plugin folder holds the template; the search repeats on the next call.
    return null;
  }
  
  /**
   * get the template folder
   */
  public synchronized File getTemplateFolder()
  {
    // The first existing "templates/<template>" folder is stored and shared by all instances. If
    // none is found, null is returned and the next call searches again.
    if (m_data_folder != null)
    {
      return m_data_folder;
    }
    for (Object i_folder : pFramework.getDefaultInstance().getPluginFolders().getObjectList())
    {
      if (i_folder instanceof File)
      {
        File i_file = new File((File) i_folder, "templates/" + m_data_template);
        if (pStaticTraceImpl.isDebugEnabled())
        {
          pStaticTraceImpl.debug("TheaterView", "Searching for template folder: ", i_file.getAbsolutePath());
        }
        if (i_file.exists())
        {
          m_data_folder = i_file;
          return i_file;
        }
      }
    }
    return null;
  }
  
}
