/*
 * Registers, as one lazily built shared plugin, the media module's metadata providers, file-event
 * listeners and file-set-metadata services, and keeps image files derived from media files in step
 * with file changes. Created, renamed, deleted and updated events from the file utility go to the
 * thumbnail listener. It writes or removes JPEG thumbnails in a folder's =Thumbs subfolder,
 * reduced copies in each existing scaling-size subfolder, and prefixed pictures and artwork under
 * =Html. On a rename the subtitle listener also moves matching subtitle files. All JPEG output
 * goes through saveToJPEG, which reads, rotates and scales an image (transcoding other types
 * first) and returns metadata that callers store through the lite metadata config, while
 * pImageMetadata derives date-taken, width and height strings from per-folder metadata.cfg files
 * with fallbacks.
 */
package tv.selridor.fwrk.plugin;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.desktop.pImagesDesktop;
import tv.selridor.fwrk.document.file.pBookFileDocumentType;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pMediaLibraryFileDocumentType;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.file.pSRTFileDocumentType;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pJPEGUtil;
import tv.selridor.fwrk.img.util.pImageInfo;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.cue.pCUESheet;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer;
import tv.selridor.fwrk.media.library.pTheaterView;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pBBCiPlayerMedia;
import tv.selridor.fwrk.media.library.provider.pCrunchyrollMedia;
import tv.selridor.fwrk.media.library.provider.pGooglePlayMedia;
import tv.selridor.fwrk.media.library.provider.pHuluMedia;
import tv.selridor.fwrk.media.library.provider.pITVHubMedia;
import tv.selridor.fwrk.media.library.provider.pMy5Media;
import tv.selridor.fwrk.media.library.provider.pRakutenTVMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.swing.util.service.pCompressImageFile;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * A ResourceSet that provides default resources for the library module - known as pMediaPlugin.
 */
public class pMediaPlugin extends pBasePlugin
{
   /**
    * A ImageMetadata Class
    */
   public static class pImageMetadata
   {
   // CTOR ===============================================================

      public pImageMetadata()
      {
         // All three fields start null and are built on first use by their getters, so an instance
         // that is never asked for metadata or dates allocates nothing.
         m_data_metadata = null;
         m_data_format_imm = null;
         m_data_format_json = null;
      }

      /**
       * Returns the properties of the metadata.cfg in the file's folder and loads each folder at
       * most once per instance. The map is keyed by parent folder, so every file in one folder
       * shares the same Properties object. A folder without metadata.cfg, or whose load fails,
       * stays cached with whatever the load put in it and is not retried, so later edits to
       * metadata.cfg are not seen by this instance. p_library may be null, in which case load
       * failures are only traced.
       */
      public Properties getFileMetadata(pMediaLibrary p_library, File p_file)
      {
         File i_parent = p_file.getParentFile();
         Properties i_props = (null == m_data_metadata)? null: m_data_metadata.get(i_parent);
         if (null == i_props)
            {
               // Load metadata from folder (if any)
               if (null == m_data_metadata) m_data_metadata = new HashMap<File, Properties>();
               // The empty Properties is stored before loading, so the folder counts as read even
               // when the load fails.
               m_data_metadata.put(i_parent, i_props = new Properties());
               {
                  File i_metadata = new File(i_parent, "metadata.cfg");
                  // The boolean from loadProperties is ignored, and a failed load leaves the
                  // folder's entry as it stands.
                  if (i_metadata.exists()) loadProperties(p_library, i_props, i_metadata);
               }
            }
         return i_props;
      }

      /**
       * Creates one JSON date-time formatter on first use and reuses it; getDateTaken uses it to
       * write parsed dates in their output form.
       */
      public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON()
      {
         if (null == m_data_format_json) m_data_format_json = new pDateUtil.pDateTimeFormat_JSON();
         return m_data_format_json;
      }

      /**
       * Creates on first use the parser for the colon-separated year:month:day hour:minute:second
       * pattern and reuses it for every getDateTaken call.
       */
      public pDateUtil.pDateFormat getDateFormat_ImageMagik()
      {
         if (null == m_data_format_imm) m_data_format_imm = new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss");
         return m_data_format_imm;
      }

      /**
       * Loads p_file into p_props and reports whether it worked. Any exception is caught and added
       * to the library's error handler when a library is given, then traced at error level and
       * turned into false, so callers never see the exception.
       */
      private boolean loadProperties(pMediaLibrary p_library, Properties p_props, File p_file)
      {
         try
            {
               pPropertiesUtil.load(p_props, p_file);
            }
         catch (Exception ex)
            {
               if (null != p_library)
                  {
                     p_library.getErrorEventHandler().addError
                        (ex,
                         "Failed to load property file: " + p_file.getAbsolutePath(),
                         new Object[] { p_file });
                  }
               if (pStaticTraceImpl.isErrorEnabled())
                  {
                     pStaticTraceImpl.error("Object", "Failed to load property file: ", p_file.getAbsolutePath());
                  }
               return false;
            }
         return true;
      }

      /**
       * Resolves a file's date taken as a string through a chain of fallbacks. The key
       * "(name).metadata.release.date" is looked up in i_props first and then in i_props_thumbs. A
       * stored value that parses with the colon pattern is rewritten in JSON form, and one that
       * does not parse is returned unchanged. Without a stored value, the default
       * "metadata.release.date" string provider is asked about the file, and if that is empty too
       * the result is "-1".
       */
      public String getDateTaken(File i_file,
                                 String i_name,
                                 Properties i_props,
                                 Properties i_props_thumbs)
      {
         // The name defaults to the file's own name. Example: for photo.png with no i_name, the
         // key is "(photo.png).metadata.release.date". Passing i_name lets a caller look up
         // entries stored under another name.
         String i_metadata_propname = "(" + ((null == i_name)? i_file.getName(): i_name) + ").metadata.release.date";

         String i_value = (null == i_props)? null: i_props.getProperty(i_metadata_propname);
         // An entry in the main properties wins. The thumbnail properties are consulted only when
         // that entry is missing or not valid.
         if (!pString.isValid(i_value))
            {
               i_value = (null == i_props_thumbs)? null: i_props_thumbs.getProperty(i_metadata_propname);
            }
         if (pString.isValid(i_value))
            {
               // A null result means the text is not in the colon pattern, and i_value then keeps
               // its stored text as is.
               Date i_date = getDateFormat_ImageMagik().parse(i_value);
               if (null != i_date)
                  {
                     i_value = getDateFormat_JSON().format(i_date);
                  }
            }
         if (!pString.isValid(i_value))
            {
               // The provider's answer is used as it comes back, without the JSON reformatting
               // applied to stored values.
               i_value = pStringProviders.getDefaultInstance("metadata.release.date", false).toString(i_file);
            }
         if (!pString.isValid(i_value))
            {
               // The "-1" marker keeps the result non-null, so the comparator below can call
               // compareTo on it. As text it sorts before any value that starts with a digit,
               // because '-' comes before the digits in character order.
               i_value = "-1";
            }
         return i_value;
      }

      /**
       * Convenience form: the metadata.cfg of the file's folder is the only property source, with
       * no library for error reporting and no thumbnail properties.
       */
      public String getDateTaken(File i_file)
      {
         return getDateTaken(i_file, null, getFileMetadata(null, i_file), null);
      }

      /**
       * Returns a comparator that orders files by their date-taken strings from the two given
       * property sets. Each comparison recomputes both strings, including any provider lookups.
       */
      public Comparator<File> getComparator_DateTaken(Properties p_props, Properties p_props_thumbs)
      {
         return new pComparator_DateTaken(p_props, p_props_thumbs);
      }

      /**
       * Resolves a width string in a fixed fallback order. It first tries i_props under an
       * explicit property name if one is given, otherwise under "(name).metadata.width". Then it
       * tries "(name).metadata.owidth" in i_props_thumbs, owidth being the pre-scaling width that
       * saveToJPEG records. Then it takes the width of the default "metadata.dimension" object
       * provider's value for the file, and finally it returns "-1".
       */
      public String getWidth(File i_file,
                             String i_name,
                             String i_file_metadata_width_propname,
                             Properties i_props,
                             Properties i_props_thumbs)
      {
         // A caller-supplied property name replaces the default key only for i_props; the
         // thumbnail lookup still builds its key from the file name.
         String i_value = (null == i_props)? null: i_props.getProperty((null != i_file_metadata_width_propname)? i_file_metadata_width_propname: "(" + ((null == i_name)? i_file.getName(): i_name) + ").metadata.width");
         if (!pString.isValid(i_value))
            {
               i_value = (null == i_props_thumbs)? null: i_props_thumbs.getProperty("(" + ((null == i_name)? i_file.getName(): i_name) + ").metadata.owidth");
            }
         if (!pString.isValid(i_value))
            {
               Dimension i_dim = null;
               // Only a non-null cast result is used, and its width is turned back into an int
               // before being written as text, e.g. 1920.0 becomes "1920".
               if (null != (i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))))
                  {
                     i_value = pString.toString((int)i_dim.getWidth());
                  }
            }
         // Returning "-1" rather than null spares callers a null check, though a stored "-1"
         // cannot then be told apart from a missing value.
         if (!pString.isValid(i_value))
            {
               return "-1";
            }
         return i_value;
      }

      /**
       * Mirrors getWidth for heights, with the same order: an explicit or "(name).metadata.height"
       * key in i_props, then "(name).metadata.oheight" in the thumbnail properties, then the
       * dimension provider, then "-1".
       */
      public String getHeight(File i_file,
                              String i_name,
                              String i_file_metadata_height_propname,
                              Properties i_props,
                              Properties i_props_thumbs)
      {
         // As in getWidth, the caller's property name applies only to the i_props lookup.
         String i_value = (null == i_props)? null: i_props.getProperty((null != i_file_metadata_height_propname)? i_file_metadata_height_propname: "(" + ((null == i_name)? i_file.getName(): i_name) + ").metadata.height");
         if (!pString.isValid(i_value))
            {
               i_value = (null == i_props_thumbs)? null: i_props_thumbs.getProperty("(" + ((null == i_name)? i_file.getName(): i_name) + ").metadata.oheight");
            }
         if (!pString.isValid(i_value))
            {
               Dimension i_dim = null;
               // The provider's dimension is requested again here even when getWidth has just
               // fetched it for the same file.
               if (null != (i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))))
                  {
                     i_value = pString.toString((int)i_dim.getHeight());
                  }
            }
         if (!pString.isValid(i_value))
            {
               return "-1";
            }
         return i_value;
      }

   // ATTRIBUTES =========================================================

      private pDateUtil.pDateFormat m_data_format_imm;
      /**
       * JSON output formatter created by getDateFormat_JSON; its colon-pattern counterpart on the
       * line above is created by getDateFormat_ImageMagik.
       */
      private pDateUtil.pDateTimeFormat_JSON m_data_format_json;

      /**
       * The File.parent -> metadata.cfg properties
       */
      private HashMap<File, Properties> m_data_metadata;

   // INNER CLASSES ======================================================

      private class pComparator_DateTaken implements Comparator<File>
      {
         /**
          * Keeps references to the two property sets for every comparison. Either may be null, in
          * which case getDateTaken skips it and falls back to the provider.
          */
         public pComparator_DateTaken(Properties p_props, Properties p_props_thumbs)
         {
            m_props = p_props;
            m_props_thumbs = p_props_thumbs;
         }

         /**
          * Orders files by plain String comparison of their getDateTaken results. Files that fall
          * back to "-1" sort first and compare equal to each other.
          */
         @Override
         public int compare(File p_a, File p_b)
         {
            return
               getDateTaken(p_a, null, m_props, m_props_thumbs).compareTo
               (getDateTaken(p_b, null, m_props, m_props_thumbs));
         }

      // ATTRIBUTES ======================================================

         private Properties m_props;
         /**
          * Thumbnail-side properties, consulted only when m_props lacks a date for the file.
          */
         private Properties m_props_thumbs;
      }

   }

   /**
    * Simple class that support delivering updates to thumbnails when moved / deleted / modified.
    */
   private static class pFileListener_Thumbnails
   {
   // CTOR ===============================================================

      private static final String[] METADATA_DELETE_THUMBNAIL =
         new String[]
         {
            "metadata.width", null,
            "metadata.height", null,
            "metadata.owidth", null,
            "metadata.oheight", null,
            "metadata.release.date", null,
            "metadata.orientation.exif", null,
         };

      /**
       * Only the enclosing plugin creates instances, and it holds one per listener field. The
       * class keeps no instance state, so calls do not affect each other except through the files
       * they write.
       */
      private pFileListener_Thumbnails() {}

   // OPERATIONS =========================================================

      /**
       * @param p_file The file that was created
       */
      public void created(int i_batch_index, int i_batch_size, File p_file)
      {
         // Only files accepted as images get a thumbnail. getThumbnailFile returns null for
         // folders and for files already inside =Html or =Thumbs, so generated files do not spawn
         // thumbnails of their own.
         if (pImageFileDocumentType.DEFAULT.accept(p_file))
            {
               File i_file_thumb = getThumbnailFile(p_file);
               if (null == i_file_thumb)
                  {
                     // Skip
                  }
               else if (i_file_thumb.getParentFile().exists())
                  {
                     // A thumbnail is written only when the =Thumbs folder already exists next to
                     // the file. A folder without it is left alone, so thumbnails appear only
                     // where that subfolder has been created.
                     createThumbnail(i_batch_index, i_batch_size, p_file, i_file_thumb);
                  }
            }
         else
            // Nothing to do
            ;
      }

      /**
       * Brings derived files in line with a changed file or folder. For a folder, it holds the
       * folder's write lock, runs itself on every entry, and then deletes JPEGs in =Thumbs and in
       * each existing scaling-size folder that no current entry maps to. Nested folders go through
       * the same recursion, so the whole tree below is visited while the outer locks are held. A
       * web image file gets its thumbnail refreshed when =Thumbs exists, and its scaled copies
       * refreshed. Other files are ignored.
       */
      public void updated(int i_batch_index, int i_batch_size, File p_file)
      {
         if (p_file.isDirectory())
            {
               File i_parent_new = p_file.getParentFile();
               // Roots are skipped, and so are folders whose name matches FILE_ARTWORK_SUBFOLDERS,
               // so the generated =Html and =Thumbs folders are not scanned as media folders.
               if (null == i_parent_new)
                  {
                     // Skip
                     return;
                  }
               else if (pString.equals(p_file.getName(), FILE_ARTWORK_SUBFOLDERS))
                  {
                     // Skip
                     return;
                  }
               else
                  // Nothing to do
                  ;

               // The folder
               pFileReadWriteLock.pWriteLock i_lock = pFileReadWriteLock.getWriteLock(p_file);
               // The lock is released in finally, so a failure while updating one entry does not
               // leave the folder locked.
               try
                  {
                     // Update files in directory
                     File[] i_files = p_file.listFiles();
                     if (null != i_files)
                        {
                           // The index starts at 1, so progress traces read 1/n through n/n for a
                           // folder of n entries.
                           int i = 1;
                           for (File i_file: i_files)
                              {
                                 // Entries that are folders descend further, while images get
                                 // thumbnails and scaled copies through the web-image branch
                                 // below.
                                 updated(i++, i_files.length, i_file);
                              }
                        }
                     else
                        // Nothing to do
                        ;
                     // Navigate subfolders => delete orphan thumbnails
                     File i_folder_thumbs = new File(p_file, FILE_THUMB_PREFIX);
                     // Purging happens only when =Thumbs exists. The scaling-size folders below
                     // are also checked only in that case, even if they exist without it.
                     if (i_folder_thumbs.exists())
                        {
                           // For each subfile
                           {
                              File[] i_tfiles = i_folder_thumbs.listFiles();
                              if (null != i_tfiles)
                                 {
                                    // The expected thumbnail is built for each entry of the same
                                    // listing. Entries without one, such as subfolders including
                                    // =Thumbs itself, leave null slots, which purge skips.
                                    File[] i_thumbs = new File[i_files.length];
                                    for (int i = 0; i < i_files.length; i++)
                                       {
                                          i_thumbs[i] = getThumbnailFile(i_files[i]);
                                       }
                                    // Any .jpg in =Thumbs that matches no expected thumbnail is
                                    // deleted, e.g. =Thumbs/old.png.jpg after old.png was removed
                                    // while no listener was running.
                                    purge(i_tfiles, i_thumbs);
                                 }
                              else
                                 // Nothing to do
                                 ;
                           }
                           // For each subfolder
                           for (pMediaLibraryConstants.pScalingSize i_size: pMediaLibraryConstants.SCALING_SIZES)
                              {
                                 // Each scaling size has its own subfolder of the media folder,
                                 // and only the ones that exist are purged.
                                 File i_folder_scaled = new File(p_file, i_size.getThumbFolderName());
                                 if (i_folder_scaled.exists() && i_folder_scaled.isDirectory())
                                    {
                                       File[] i_tfiles = i_folder_scaled.listFiles();
                                       if (null != i_tfiles)
                                          {
                                             File[] i_thumbs = new File[i_files.length];
                                             for (int j = 0; j < i_files.length; j++)
                                                {
                                                   // Expected scaled names follow the same .jpg naming
                                                   // rule as thumbnails, but inside the size folder.
                                                   i_thumbs[j] = getScaledFile(i_folder_scaled, i_files[j]);
                                                }
                                             purge(i_tfiles, i_thumbs);
                                          }
                                       else
                                          // Nothing to do
                                          ;
                                    }
                                 else
                                    // Nothing to do
                                    ;
                              }
                        }
                     else
                        // Nothing to do
                        ;
                  }
               finally
                  {
                     i_lock.unlock();
                  }
            }
         else if (pWebImageFileDocumentType.getDefaultInstance().accept(p_file))
            {
               // Web images get a thumbnail if =Thumbs exists, and scaled copies. A file with no
               // thumbnail location returns here before scaling.
               File i_file_thumb = getThumbnailFile(p_file);
               if (null == i_file_thumb)
                  {
                     // Skip
                     return;
                  }
               else if (i_file_thumb.getParentFile().exists())
                  {
                     createThumbnail(i_batch_index, i_batch_size, p_file, i_file_thumb);
                  }
               // createScaled runs even when =Thumbs is missing, because it checks each size
               // folder itself.
               createScaled(i_batch_index, i_batch_size, p_file);
            }
         else
            // Nothing to do
            ;
      }

      /**
       * Deletes every regular .jpg in i_tfiles that equals no non-null entry of i_thumbs. Non-JPEG
       * files and subfolders are never touched. A null i_thumbs means nothing is expected, so
       * every JPEG is deleted. A failed deletion is traced and the loop goes on to the next file.
       */
      private void purge(File[] i_tfiles, File[] i_thumbs)
      {
         if (null == i_tfiles) return;
         for (File i_tfile: i_tfiles)
            {
               if (!i_tfile.isFile() || !pFilenameUtil.extensionMatches(i_tfile.getName(), ".jpg")) continue;
               boolean i_found = false;
               if (null != i_thumbs)
                  {
                     for (File i_file_thumb: i_thumbs)
                        {
                           // File.equals compares abstract pathnames, so a match needs both sides
                           // to spell the same path. Both sides here are built from the folder
                           // being updated.
                           if ((null != i_file_thumb) && i_file_thumb.equals(i_tfile))
                              {
                                 i_found = true;
                                 break;
                              }
                           else
                              // Nothing to do
                              ;
                        }
                  }
               else
                  // Nothing to do
                  ;
               if (!i_found)
                  {
                     String i_path = i_tfile.getAbsolutePath();
                     try
                        {
                           if (pStaticTraceImpl.isInfoEnabled())
                              {
                                 pStaticTraceImpl.info("Object", "Deleting file: ", i_path, "...");
                              }
                           // Failures are caught below, so one file that cannot be deleted does
                           // not stop the purge.
                           tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_tfile, false, false);
                           if (pStaticTraceImpl.isInfoEnabled())
                              {
                                 pStaticTraceImpl.info("Object", "Deleting file: ", i_path, "... Done.");
                              }
                        }
                     catch (Throwable ex)
                        {
                           if (pStaticTraceImpl.isErrorEnabled())
                              {
                                 pStaticTraceImpl.error("Object", "Failed to delete file: ", i_path, ex);
                              }
                        }
                  }
               else
                  // Nothing to do
                  ;
            }
      }

      /**
       * Create thumbnail file
       */
      private void createThumbnail(int i_batch_index, int i_batch_size, File p_file, File p_file_thumb)
      {
         // Takes the source file's write lock, the same lock that createScaled, deleteThumbnail
         // and deleteScaled take, and releases it in finally.
         pFileReadWriteLock.pWriteLock i_lock = pFileReadWriteLock.getWriteLock(p_file);
         try
            {
               // The source's modification time is read once and later stamped onto the thumbnail,
               // and the up-to-date test below relies on that stamp.
               long i_last_modified = p_file.lastModified();
               File i_fmetadata = pMetadataLiteConfig.getMetadataFile(p_file);
               // With no metadata file location, the thumbnail is not made at all.
               if (null == i_fmetadata)
                  {
                     // Skip
                  }
               else if ((i_fmetadata.exists() && (i_fmetadata.lastModified() > i_last_modified)) &&
                        p_file_thumb.exists() && (p_file_thumb.lastModified() == i_last_modified))
                  {
                     // Skip: thumbnail and metadata are up to date
                  }
               else
                  {
                     // Reached when any up-to-date condition fails: the metadata file is missing
                     // or not newer than the source, the thumbnail is missing, or the thumbnail's
                     // time differs from the source's. Example: editing the photo changes its
                     // time, the thumbnail's stamp no longer matches, and the thumbnail is
                     // rebuilt.
                     String i_path = p_file.getAbsolutePath();
                     if (pStaticTraceImpl.isInfoEnabled())
                        {
                           pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating thumbnail file for: ", i_path, "...");
                        }
                     // An error creating the folder is only traced, and the copy below is still
                     // attempted.
                     try
                        {
                           // Create parent folder (if not exists)
                           pUnix.createFileFolder(p_file_thumb);
                        }
                     catch (Exception ex)
                        {
                           if (pStaticTraceImpl.isErrorEnabled())
                              {
                                 pStaticTraceImpl.error("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Failed to create folder: ", p_file_thumb.getParentFile().getAbsolutePath(), ex);
                              }
                        }
                     // The original is first copied to the thumbnail path. A null result from
                     // download means the copy did not happen, and all conversion steps are
                     // skipped.
                     if (null != pDesktop.getDefaultInstance().download(null, p_file, p_file_thumb, pImagesDesktop.DOWNLOAD_OPTIONS_COPY_IMAGE))
                        {
                           // Made writable because the conversion and compression below overwrite
                           // the copy in place.
                           p_file_thumb.setWritable(true);
                           try
                              {
                                 // Convert to JPEG thumbnail: height=600
                                 pMetadata i_metadata = saveToJPEG(p_file, p_file_thumb, 600);
                                 // Optimize HTML image (file size)
                                 pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(p_file_thumb, p_file_thumb));
                                 // Stamped after compression, so the thumbnail's time equals the
                                 // source's, which is what the skip test above compares.
                                 p_file_thumb.setLastModified(i_last_modified);
                                 // Save metadata of file and thumbnail
                                 if (null != i_metadata)
                                    {
                                       // i_dim is the size of the written thumbnail, while owidth
                                       // and oheight in i_metadata hold the original image's size.
                                       Dimension i_dim = i_metadata.getDimension();
                                       String i_orientation = i_metadata.getString("metadata.orientation.exif");
                                       // The original file's entry gets its real size as width and
                                       // height and clears owidth and oheight. It keeps the
                                       // orientation only when that is not "1", the EXIF value for
                                       // no rotation, and copies the tags.
                                       pMetadataLiteConfig.setMetadata
                                          (p_file,
                                           new String[]
                                           {
                                              "metadata.width", i_metadata.getString("metadata.owidth"),
                                              "metadata.height", i_metadata.getString("metadata.oheight"),
                                              "metadata.owidth", null,
                                              "metadata.oheight", null,
                                              "metadata.release.date", i_metadata.getString("metadata.release.date"),
                                              "metadata.orientation.exif", (pString.equals(i_orientation, "1"))? null: i_orientation,
                                              "metadata.tags", i_metadata.getString("metadata.tags"),
                                           });
                                       // The thumbnail's entry records its own scaled size and
                                       // clears the original-size, date and orientation keys,
                                       // because saveToJPEG has already applied the rotation to
                                       // its pixels. When no dimension is known, the width and
                                       // height pairs are passed with null keys.
                                       pMetadataLiteConfig.setMetadata
                                          (p_file_thumb,
                                           new String[]
                                           {
                                              (null != i_dim)? "metadata.width": null, (null != i_dim)? pString.toString(i_dim.width): null,
                                              (null != i_dim)? "metadata.height": null, (null != i_dim)? pString.toString(i_dim.height): null,
                                              "metadata.owidth", null,
                                              "metadata.oheight", null,
                                              "metadata.release.date", null,
                                              "metadata.orientation.exif", null,
                                              "metadata.tags", i_metadata.getString("metadata.tags"),
                                           });
                                    }
                                 else
                                    // Nothing to do
                                    ;
                              }
                           catch (Exception ex)
                              {
                                 // Conversion and metadata failures are traced and swallowed, so
                                 // one bad image does not abort a folder update.
                                 if (pStaticTraceImpl.isErrorEnabled())
                                    {
                                       pStaticTraceImpl.error("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Failed to save metadata for file: ", i_path, ex);
                                    }
                              }
                        }
                     if (pStaticTraceImpl.isInfoEnabled())
                        {
                           pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating thumbnail file for: ", i_path, "... Done.");
                        }
                  }
            }
         finally
            {
               i_lock.unlock();
            }
      }

      /**
       * Delete the thumbnail file
       */
      private void deleteThumbnail(File p_file, File p_file_thumb)
      {
         // Removes the thumbnail and resets its stored metadata under the source file's write
         // lock. The metadata reset runs even when no thumbnail file existed.
         pFileReadWriteLock.pWriteLock i_lock = pFileReadWriteLock.getWriteLock(p_file);
         try
            {
               if (p_file_thumb.exists())
                  {
                     delete(p_file_thumb, false, false);
                  }
               else
                  // Nothing to do
                  ;
               try
                  {
                     // METADATA_DELETE_THUMBNAIL lists key and value pairs, and every value is
                     // null, so each size, date and orientation key of the thumbnail is set to
                     // null.
                     pMetadataLiteConfig.setMetadata(p_file_thumb, METADATA_DELETE_THUMBNAIL);
                  }
               catch (Exception ex)
                  {
                     if (pStaticTraceImpl.isErrorEnabled())
                        {
                           pStaticTraceImpl.error("Object", "Failed to save metadata for file: ", p_file_thumb.getAbsolutePath(), ex);
                        }
                  }
            }
         finally
            {
               i_lock.unlock();
            }
      }

      /**
       * Create scaled file (optimized for low bandwidth)
       */
      private void createScaled(int i_batch_index,
                                int i_batch_size,
                                File p_file)
      {
         // Keeps one reduced JPEG in each existing scaling-size folder for images larger than that
         // size. If the image fits within a size's width and height, any scaled copy there is
         // deleted. Otherwise the copy is rebuilt when it is missing or its time differs from the
         // source's. Example with a size of 1920 by 1080: a 4000 by 3000 photo exceeds it and gets
         // a JPEG scaled to height 1080, while a 1024 by 768 photo fits and any old copy is
         // removed.
         pFileReadWriteLock.pWriteLock i_lock = pFileReadWriteLock.getWriteLock(p_file);
         try
            {
               String i_path = p_file.getAbsolutePath();
               long i_last_modified = p_file.lastModified();
               // i_trace makes the start message print once per file however many sizes are
               // rebuilt, and it gates the matching Done message.
               boolean i_trace = false;
               Object i_obj = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(p_file);
               // Anything other than a Dimension from the provider, including null, means no
               // scaled copies are made or removed.
               if (i_obj instanceof Dimension)
                  {
                     Dimension i_dim = (Dimension)i_obj;
                     // Zero or negative sizes are treated as unknown, and scaled copies are left
                     // as they are.
                     if ((i_dim.width <= 0) || (i_dim.height <= 0))
                        {
                           // Invalid dimension -- don't create scaled file
                        }
                     else
                        {
                           for (pMediaLibraryConstants.pScalingSize i_size: pMediaLibraryConstants.SCALING_SIZES)
                              {
                                 File i_folder_scaled = new File(p_file.getParentFile(), i_size.getThumbFolderName());
                                 if (i_folder_scaled.exists() && i_folder_scaled.isDirectory())
                                    {
                                       File i_s = getScaledFile(i_folder_scaled, p_file);
                                       // Both width and height must fit for the copy to be
                                       // deleted. An image that is wider but not taller than the
                                       // size is still scaled.
                                       if ((i_dim.width <= i_size.getWidth()) && (i_dim.height <= i_size.getHeight()))
                                          {
                                             if (i_s.exists())
                                                {
                                                   delete(i_s, false, false);
                                                }
                                             else
                                                // Nothing to do
                                                ;
                                          }
                                       else if (!i_s.exists() || (i_s.lastModified() != i_last_modified))
                                          {
                                             // A rebuild happens when the copy is missing or its
                                             // time differs in either direction from the source's.
                                             // setLastModified below makes the two equal after a
                                             // successful build.
                                             try
                                                {
                                                   if (!i_trace)
                                                      {
                                                         if (pStaticTraceImpl.isInfoEnabled())
                                                            {
                                                               pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating scaled file for: ", i_path, "...");
                                                            }
                                                         i_trace = true;
                                                      }
                                                   else
                                                      // Nothing to do
                                                      ;
                                                   // Create scaled version for bandwidth issues
                                                   pUnix.copyFile(p_file, i_s);
                                                   // saveToJPEG reads the copy, uses the original for
                                                   // type detection, and overwrites the copy with a
                                                   // JPEG of the size's height. On null, the half-made
                                                   // copy is removed and the failure is traced through
                                                   // the catch below.
                                                   if (null == pMediaPlugin.saveToJPEG(p_file, i_s, i_size.getHeight()))
                                                      {
                                                         delete(i_s, false, false);
                                                         throw new IOException("Failed to convert to JPEG: " + i_path);
                                                      }
                                                   pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(i_s, i_s));
                                                   // Stamping the source's time after compression marks
                                                   // the copy as current for the next check.
                                                   i_s.setLastModified(i_last_modified);
                                                }
                                             catch (Exception ex)
                                                {
                                                   if (pStaticTraceImpl.isErrorEnabled())
                                                      {
                                                         pStaticTraceImpl.error("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Failed to create scaled file: ", i_s.getAbsolutePath(), ex);
                                                      }
                                                }
                                          }
                                       else
                                          {
                                             // No change detected - nothing to do
                                          }
                                    }
                                 else
                                    // Nothing to do
                                    ;
                              }
                        }
                  }
               else
                  // No dimension info - don't scale
                  ;
               if (i_trace)
                  {
                     if (pStaticTraceImpl.isInfoEnabled())
                        {
                           pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating scaled file for: ", i_path, "... Done.");
                        }
                  }
               else
                  // Nothing to do
                  ;
            }
         finally
            {
               i_lock.unlock();
            }
      }

      /**
       * Delete scaled file (that matches source file)
       */
      private void deleteScaled(File p_file)
      {
         // Deletes the source's copy from every existing scaling-size folder under the source's
         // write lock. Size folders that do not exist are skipped.
         pFileReadWriteLock.pWriteLock i_lock = pFileReadWriteLock.getWriteLock(p_file);
         try
            {
               for (pMediaLibraryConstants.pScalingSize i_size: pMediaLibraryConstants.SCALING_SIZES)
                  {
                     File i_folder_scaled = new File(p_file.getParentFile(), i_size.getThumbFolderName());
                     if (i_folder_scaled.exists() && i_folder_scaled.isDirectory())
                        {
                           File i_s = getScaledFile(i_folder_scaled, p_file);
                           if (!i_s.exists())
                              {
                                 // Nothing to do
                              }
                           else
                              {
                                 delete(i_s, false, false);
                              }
                        }
                     else
                        // Nothing to do
                        ;
                  }
            }
         finally
            {
               i_lock.unlock();
            }
      }

      /**
       * Update thumbnail file (from given image)
       * @param i_new The image file
       * @param i_thumbnail The new thumbnail file to use (source)
       */
      public boolean updateThumbnail(File i_new, File i_thumbnail)
      {
         // Writes i_thumbnail as the artwork of i_new: it copies the image to the artwork path,
         // converts it in place to height 600 with i_thumbnail giving the type, and compresses it.
         // For i_new = movie.mkv, the target is =Html/i-movie.jpg beside it. Returns false when
         // i_new has no artwork location or the copy fails, and true once the copy succeeds,
         // whatever the conversion result.
         File i_file_thumb = null;
         if (null == (i_file_thumb = getArtworkFile(i_new)))
            {
               return false;
            }
         else if (null != pDesktop.getDefaultInstance().download(null, i_thumbnail, i_file_thumb, pImagesDesktop.DOWNLOAD_OPTIONS_COPY_IMAGE))
            {
               // Convert to JPEG thumbnail: height=600
               saveToJPEG(i_thumbnail, i_file_thumb, 600);
               // Optimize HTML image (file size)
               pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(i_file_thumb, i_file_thumb));
               return true;
            }
         else
            {
               return false;
            }
      }

      /**
       * Process rename of file
       * @param i_old The file that has changed name
       * @param i_new The new name for the file (used to search for thumbnail picture)
       */
      public void renamed(int i_batch_index, int i_batch_size, File i_old, File i_new)
      {
         // Move thumbnail picture (if exists)
         File i_parent_old = i_old.getParentFile();
         // Carries derived pictures from the old name to the new one, in order. Prefixed pictures
         // keyed by base name are moved, the old thumbnail and scaled copies are deleted, updated
         // builds new ones for the new file, and finally artwork keyed by full name is moved.
         // Moves never overwrite an existing target, so pictures already present for the new name
         // are kept. Renames into =Html or =Thumbs are ignored.
         if (null == i_parent_old)
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;
         File i_parent_new = i_new.getParentFile();
         if (null == i_parent_new)
            {
               // Skip
               return;
            }
         else if (pString.equals(i_parent_new.getName(), FILE_ARTWORK_SUBFOLDERS))
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;

         for (String i_prefix: FILE_PREFIXES1)
            {
               // Example: renaming Movie.mkv to Film.mkv moves =Html/TN_Movie.jpg to
               // =Html/TN_Film.jpg, and likewise for the SC_, BD_ and PS_ prefixes.
               File i_thumb_old = new File(i_parent_old, i_prefix + pFilenameUtil.removeExtension(i_old.getName()) + ".jpg");
               File i_thumb_new = new File(i_parent_new, i_prefix + pFilenameUtil.removeExtension(i_new.getName()) + ".jpg");
               if (i_thumb_old.exists() && !i_thumb_new.exists())
                  {
                     move(i_thumb_old, i_thumb_new);
                  }
               else
                  // Nothing to do
                  ;
            }
         // Delete orphan thumbnail picture (if any)
         deleteThumbnail(i_old, getThumbnailFile(i_old));
         // The old thumbnail and scaled copies are removed rather than moved, and updated below
         // regenerates them for the new name wherever the target folders exist.
         deleteScaled(i_old);
         // Update thumbnail picture of new file
         updated(i_batch_index, i_batch_size, i_new);
         for (String i_prefix: FILE_PREFIXES2)
            {
               // This prefix keeps the media file's full name, so =Html/i-Movie.mkv.jpg becomes
               // =Html/i-Film.mkv.jpg.
               File i_thumb_old = new File(i_parent_old, i_prefix + i_old.getName() + ".jpg");
               File i_thumb_new = new File(i_parent_new, i_prefix + i_new.getName() + ".jpg");
               if (i_thumb_old.exists() && !i_thumb_new.exists())
                  {
                     move(i_thumb_old, i_thumb_new);
                  }
               else
                  // Nothing to do
                  ;
            }
      }

      /**
       * Delete thumbnail (if any)
       */
      public void deleted(File i_new)
      {
         // Deletes every derived picture of a removed file: the base-name prefixed pictures, the
         // thumbnail along with a reset of its metadata, the scaled copies and the full-name
         // artwork. Files removed from =Html or =Thumbs themselves are ignored.
         File i_parent = i_new.getParentFile();
         if (null == i_parent)
            {
               // Skip
               return;
            }
         else if (pString.equals(i_parent.getName(), FILE_ARTWORK_SUBFOLDERS))
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;

         for (String i_prefix: FILE_PREFIXES1)
            {
               File i_thumb_new = new File(i_parent, i_prefix + pFilenameUtil.removeExtension(i_new.getName()) + ".jpg");
               if (i_thumb_new.exists())
                  {
                     delete(i_thumb_new, false, false);
                  }
               else
                  // Nothing to do
                  ;
            }
         // Delete orphan thumbnail
         deleteThumbnail(i_new, getThumbnailFile(i_new));
         deleteScaled(i_new);
         for (String i_prefix: FILE_PREFIXES2)
            {
               File i_thumb_new = new File(i_parent, i_prefix + i_new.getName() + ".jpg");
               if (i_thumb_new.exists())
                  {
                     delete(i_thumb_new, false, false);
                  }
               else
                  // Nothing to do
                  ;
            }
      }
   }

   /**
    * Simple class that support delivering subtitle files when a media file is moved / deleted / modified.
    */
   private static class pFileListener_SubtitleFiles extends pFileListener_Thumbnails
   {
      /**
       * Reuses the thumbnail listener's helpers, but only renamed does any work. The
       * single-argument created and updated are empty overloads next to the inherited batch
       * versions, and deleted is overridden to do nothing.
       */
      private pFileListener_SubtitleFiles() {}

      public void created(File p_file)
      {
         // Nothing to do
      }

      public void updated(File p_file)
      {
         // Nothing to do
      }

      /**
       * Moves the subtitles beside the old file so they follow a renamed media file. Both the old
       * and new names must be accepted as media files. Subtitles are listed in the old folder and
       * moved to the new folder under the new base name.
       */
      public void renamed(File i_old, File i_new)
      {
         File i_parent_old = i_old.getParentFile();
         if (null == i_parent_old)
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;
         File i_parent_new = i_new.getParentFile();
         if (null == i_parent_new)
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;
         if (!pMediaFileDocumentType.getDefaultInstance().accept(i_old))
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;
         if (!pMediaFileDocumentType.getDefaultInstance().accept(i_new))
            {
               // Skip
               return;
            }
         else
            // Nothing to do
            ;
         // +++ Rename subfiles +++
         File[] i_srts = i_old.getParentFile().listFiles((java.io.FileFilter) pSubtitleFileDocumentType.getDefaultInstance());
         // listFiles returns null on an I/O error, so a null or empty listing both mean there are
         // no subtitles to move.
         if (null == i_srts || i_srts.length <= 0)
            {
               // No SRT's -- nothing to do
            }
         else
            {
               String i_name_old = i_old.getName();
               int i_ext_old = pFilenameUtil.indexOfExtension(i_name_old);
               String i_name_new = i_new.getName();
               int i_ext_new = pFilenameUtil.indexOfExtension(i_name_new);
               // For each subtitle
               for (File i_srt: i_srts)
                  {
                     String i_name_srt = i_srt.getName();
                     // Example: Movie.mkv is renamed to Film.mkv. Movie.srt has the same base name
                     // and becomes Film.srt. Movie.en.srt starts with Movie and becomes
                     // Film.en.srt, keeping its text from the old base's length up to its own
                     // extension. The prefix test is plain text, so Movie2.srt also becomes
                     // Film2.srt.
                     int i_ext_srt = pFilenameUtil.indexOfExtension(i_name_srt);
                     // Case: filename.srt
                     if (pString.equals(i_name_srt, 0, i_ext_srt, i_name_old, 0, i_ext_old))
                        {
                           // Move subtitle file
                           move(i_srt, new File(i_new.getParentFile(), pSubString.concat(i_name_new, 0, i_ext_new, i_name_srt, i_ext_srt, i_name_srt.length())));
                        }
                     // Case: filename.lang.srt
                     else if (pString.startsWith(i_name_srt, 0, i_ext_srt, i_name_old, 0, i_ext_old))
                        {
                           // Move subtitle file
                           move(i_srt, new File(i_new.getParentFile(), pSubString.concat(i_name_new, 0, i_ext_new, i_name_srt, i_ext_old, i_ext_srt, i_name_srt, i_ext_srt, i_name_srt.length())));
                        }
                     else
                        // Nothing to do
                        ;
                  }
            }
      }

      /**
       * The empty body means a deleted media file leaves its subtitle files in place.
       */
      @Override
      public void deleted(File i_new)
      {
         // Nothing to do
      }
   }

   // ATTRIBUTES =========================================================

   private static pMediaPlugin DEFAULT;

   /**
    * One listener instance per plugin is shared by all the file-event handlers registered in the
    * constructor; neither listener keeps state of its own.
    */
   private pFileListener_Thumbnails m_file_listener_thumbnails = new pFileListener_Thumbnails();
   private pFileListener_SubtitleFiles m_file_listener_subtitles = new pFileListener_SubtitleFiles();

   /** File prefix (within folder) */
   public static final String FILE_THUMB_PREFIX = "=Thumbs";
   /** File prefix (within folder) */
   public static final String FILE_THUMB_PREFIX_AND_METADATA = "=Thumbs/metadata.cfg";
   /**
    * Artwork names are this prefix plus a name, relative to the media file's folder.
    * getArtworkFile appends the base name and .jpg, while the rename and delete handling appends
    * the full file name.
    */
   private static final String FILE_ARTWORK_PREFIX = "=Html/i-";
   /** File prefix (within folder) */
   public static final String FILE_THUMB_PREFIX_SLASH = "=Thumbs/";

   // CTOR ===============================================================

   /**
    * Create plugin with default resources
    */
   private pMediaPlugin()
   {
      // Video
      {
         // Register multimedia URL stream handler
         addResource(new pTheaterView.URLStreamHandlerFactory_Template());
      }
      // Media
      {
         // The media utilities' default metadata providers are registered before those of the
         // format plug-ins started after this one, so theirs answer first.
         pMediaUtil.getDefaultInstance();
         // Adds the book document type's file metadata-type provider as a resource of this plugin.
         addResource(pBookFileDocumentType.m_provider_file_metadata_type);
         // Metadata provider: type of picture files
         addResource
            (new pStringProviders.pDefaultStringProvider<File>("metadata.type", File.class)
             {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
                {
                   // Answers "Picture" for files that the library's picture filter accepts, and
                   // null otherwise.
                   if (pMediaLibrary.FILTER_FILE_PICTURE.accept(p_file))
                      {
                         return "Picture";
                      }
                   else
                      {
                         return null;
                      }
                }
             });
         // Metadata provider: type of subtitle files
         addResource
            (new pStringProviders.pDefaultStringProvider<File>("metadata.type", File.class)
             {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
                {
                   // VTT files get null before the subtitle check, so these three subtitle
                   // providers describe only the other subtitle formats.
                   if (pVTTFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         // Nothing to do
                         return null;
                      }
                   else
                   if (pSubtitleFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         return "Subtitles";
                      }
                   else
                      {
                         return null;
                      }
                }
             });
         // Metadata provider: subtitles language of subtitle files
         addResource
            (new pStringProviders.pDefaultStringProvider<File>("metadata.lang.subtitles", File.class)
             {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
                {
                   if (pVTTFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         // Nothing to do
                         return null;
                      }
                   else
                   if (pSubtitleFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         // The language comes from the subtitle document type's reading of the
                         // file; the provider for metadata.lang below returns the same value.
                         return pSubtitleFileDocumentType.getLanguage(p_file);
                      }
                   else
                      {
                         return null;
                      }
                }
             });
         // Metadata provider: language of subtitle files
         addResource
            (new pStringProviders.pDefaultStringProvider<File>("metadata.lang", File.class)
             {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
                {
                   if (pVTTFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         // Nothing to do
                         return null;
                      }
                   else
                   if (pSubtitleFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         return pSubtitleFileDocumentType.getLanguage(p_file);
                      }
                   else
                      {
                         return null;
                      }
                }
             });
         // Metadata provider: subtitles languages of media files
         addResource
            (new pStringProviders.pDefaultStringProvider<File>("metadata.lang.subtitles", File.class)
             {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
                {
                   // Lists the subtitle languages of a media file, taken from the subtitle files
                   // in its folder and joined with '|'. A subtitle whose base name equals the
                   // media's base name gets its language from the provider chain. One whose name
                   // continues with '.', '-' or '_' uses the canonicalized suffix and is skipped
                   // if that is not a known language. Any other continuation is skipped. With two
                   // or more languages, the result also gets a leading '|'.
                   if (!p_file.exists())
                      {
                         // Nothing to do
                         return null;
                      }
                   else
                   if (p_file.isDirectory())
                      {
                         // Nothing to do
                         return null;
                      }
                   else
                   if (!pMediaFileDocumentType.getDefaultInstance().accept(p_file))
                      {
                         // Nothing to do
                         return null;
                      }
                   else
                      {
                         // +++ Identify subfiles +++
                         File[] i_srts = p_file.getParentFile().listFiles((java.io.FileFilter) pSubtitleFileDocumentType.getDefaultInstance());
                         // A null listing or no subtitles at all gives null, while subtitles with
                         // no valid language give an empty string.
                         if (null == i_srts || i_srts.length <= 0)
                            {
                               // No SRT's -- nothing to do
                               return null;
                            }
                         else
                            {
                               StringBuilder i_result = new StringBuilder();
                               String i_lang = null;
                               String i_filename = pFilenameUtil.removeExtension(p_file.getName());
                               int n = 0;
                               for (File i_srt: i_srts)
                                  {
                                     String i_sname;
                                     i_lang = null;
                                     if ((i_sname = pFilenameUtil.removeExtension(i_srt.getName())).equals(i_filename))
                                        {
                                           // Asks the same key about the subtitle file itself,
                                           // which the subtitle-language provider registered above
                                           // can answer.
                                           i_lang = p_parent.toString(i_srt);
                                        }
                                     else if (i_sname.startsWith(i_filename))
                                        {
                                           if ((i_sname = i_sname.substring(i_filename.length())).length() == 0)
                                              // Nothing to do
                                              ;
                                           else
                                              {
                                                 // The first character after the base name must be a
                                                 // separator. For Movie.fr the remainder is ".fr", so
                                                 // "fr" is canonicalized, while Movies.srt leaves "s"
                                                 // and is skipped.
                                                 switch (i_sname.charAt(0))
                                                    {
                                                    case '.':
                                                    case '-':
                                                    case '_':
                                                       i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_sname.substring(1));
                                                       // continue inside the switch moves on to the next
                                                       // subtitle file instead of leaving only the switch.
                                                       if (null == i_lang)
                                                          {
                                                             // Unknown language -- nothing to do
                                                             continue;
                                                          }
                                                       else
                                                          // Nothing to do
                                                          ;
                                                       break;
                                                    default:
                                                       // Unknown separator -- nothing to do
                                                       continue;
                                                    }
                                              }
                                        }
                                     else
                                        {
                                           // Not a subtitle of this file
                                           continue;
                                        }
                                     if (null == i_lang)
                                        {
                                           // Language not identified -- use available metadata (if any)
                                           i_lang = p_parent.toString(i_srt);
                                        }
                                     else
                                        // Nothing to do
                                        ;
                                     // Blank or missing languages are dropped, and n counts only
                                     // the languages actually appended.
                                     if (pString.isValid(i_lang))
                                        {
                                           if (n++ > 0) i_result.append('|');
                                           i_result.append(i_lang);
                                        }
                                     else
                                        // Nothing to do
                                        ;
                                  }
                               // Example: Movie.mkv with Movie.srt (language A from the chain) and
                               // Movie.fr.srt (suffix canonicalized to B) builds "A|B", which
                               // becomes "|A|B". A single language stays "A".
                               if (n > 1)
                                  {
                                     i_result.insert(0, '|');
                                  }
                               return i_result.toString();
                            }
                      }
                }
             });
         // Metadata provider: subtitles languages of file containers
         addResource
            (new pStringProviders.pDefaultStringProvider<pFileUtil.pFileContainer>("metadata.lang.subtitles", pFileUtil.pFileContainer.class)
             {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pFileUtil.pFileContainer p_object)
                {
                   // A container is answered by asking the chain about its underlying file, which
                   // reaches the media-file provider above.
                   return p_parent.toString(p_object.getFile());
                }
             });
         // File renamed -> rename cached metadata
         addResource
            (new pCanRegister.pDefault_PropertyChangeListener
             (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(),
              "pFileUtil.file.renamed")
             {
                // Moves cached metadata entries from the old path to the new one. This listener is
                // separate from the thumbnail and subtitle rename handler registered below for the
                // same event.
                public void propertyChange(PropertyChangeEvent event)
                {
                   File i_old = (File)event.getOldValue();
                   File i_new = (File)event.getNewValue();
                   pMetadataConfig.renameFile(i_old, i_new);
                }
             });
         // Update file metadata
         addResource(new pFileSetMetadata.pAbstractServiceProvider()
                     {
                        @Override
                        public boolean provide(File p_source, final java.util.Map<String, Object> p_values) throws Throwable
                        {
                           // Passes the requested values to pCUESheet.update and returns its
                           // result as this provider's answer.
                           return pCUESheet.update(p_source, p_values);
                        }
                     });
         // File created -> update thumbnail picture
         addResource
            (new pCanRegister.pDefault_PropertyChangeListener
             (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(),
              "pFileUtil.file.created")
             {
                public void propertyChange(PropertyChangeEvent event)
                {
                   File i_new = (File)event.getNewValue();
                   // Events carry no batch, so the listener is called as item 1 of 1.
                   m_file_listener_thumbnails.created(1, 1, i_new);
                }
             });
         // File renamed -> move thumbnail picture and subtitle files
         addResource
            (new pCanRegister.pDefault_PropertyChangeListener
             (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(),
              "pFileUtil.file.renamed")
             {
                public void propertyChange(PropertyChangeEvent event)
                {
                   File i_old = (File)event.getOldValue();
                   File i_new = (File)event.getNewValue();
                   // Pictures are handled before subtitles, and both listeners receive the same
                   // old and new files.
                   m_file_listener_thumbnails.renamed(1, 1, i_old, i_new);
                   m_file_listener_subtitles.renamed(i_old, i_new);
                }
             });
         // File deleted -> delete thumbnail picture
         addResource
            (new pCanRegister.pDefault_PropertyChangeListener
             (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(),
              "pFileUtil.file.deleted")
             {
                public void propertyChange(PropertyChangeEvent event)
                {
                   File i_old = (File)event.getOldValue();
                   // The deleted file arrives as the event's old value.
                   m_file_listener_thumbnails.deleted(i_old);
                }
             });
         // File updated -> update all thumbnail pictures
         addResource
            (new pCanRegister.pDefault_PropertyChangeListener
             (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(),
              "pFileUtil.file.updated")
             {
                public void propertyChange(PropertyChangeEvent event)
                {
                   File i_new = (File)event.getNewValue();
                   // For a folder, this walks the whole tree below it through the recursion in
                   // updated.
                   m_file_listener_thumbnails.updated(1, 1, i_new);
                }
             });
         // Thumbnail updated -> update artwork picture
         addResource
            (new pCanRegister.pDefault_PropertyChangeListener
             (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(),
              "pFileUtil.file.updated.thumbnail")
             {
                public void propertyChange(PropertyChangeEvent event)
                {
                   File i_old = (File)event.getOldValue();
                   File i_thumb = (File)event.getNewValue();
                   // The event's old value is the media file, and its new value is the image to
                   // use as that file's artwork.
                   m_file_listener_thumbnails.updateThumbnail(i_old, i_thumb);
                }
             });
         // Update file metadata
         addResource(new pFileSetMetadata.pAbstractServiceProvider()
                     {
                        @Override
                        public boolean provide(File p_source, final java.util.Map<String, Object> p_values) throws Throwable
                        {
                           // Folder-level writes go to this plugin's update, which handles only
                           // directories and the artwork value.
                           return pMediaPlugin.this.update(p_source, p_values);
                        }
                     });
         // Artwork
         addResource
            (new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork", File.class)
             {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_object)
                {
                   // Only folders get artwork from this provider. It returns the
                   // =Html/i-<folder>.jpg file in the folder's parent, whether or not that file
                   // exists.
                   return
                      (p_object.isDirectory())?
                      pMediaPlugin.getArtworkFile(p_object):
                      null;
                }
             });

         // +++ Media Library +++

         new pAmazonPrimeMedia(null);
         // Each streaming provider is constructed with a null argument and the instance is not
         // kept, so only the work done by its constructor remains.
         new pNetflixMedia(null);
         new pCrunchyrollMedia(null);
         new pBBCiPlayerMedia(null);
         new pGooglePlayMedia(null);
         new pRakutenTVMedia(null);
         new pHuluMedia(null);
         new pITVHubMedia(null);
         new pMy5Media(null);
      }
   }

   /**
    * Stops the base plugin first, then clears the caches of the document types this module uses,
    * so cached results from this run are dropped.
    */
   @Override
   public void stop()
   {
      super.stop();

      pBookFileDocumentType.getDefaultInstance().clearCache();
      pCUESheetFileDocumentType.getDefaultInstance().clearCache();
      pMediaFileDocumentType.getDefaultInstance().clearCache();
      pMediaLibraryFileDocumentType.getDefaultInstance().clearCache();
      pMovieFileDocumentType.getDefaultInstance().clearCache();
      pPlaylistFileDocumentType.getDefaultInstance().clearCache();
      pSRTFileDocumentType.getDefaultInstance().clearCache();
      pWebImageFileDocumentType.getDefaultInstance().clearCache();
   }

   // Constants ==========================================================

   /** Folders containing thumbnails */
   public static final String[] FILE_ARTWORK_SUBFOLDERS = new String[] { "=Html", FILE_THUMB_PREFIX };

   /** File prefix (within same folder) where filename is same as (media) filename without extension */
   private static final String[] FILE_PREFIXES1 = new String[] { "=Html/TN_", "=Html/SC_", "=Html/BD_", "=Html/PS_" };

   /** File prefix (within same folder) where filename is same as (media) filename */
   private static final String[] FILE_PREFIXES2 = new String[] { FILE_ARTWORK_PREFIX };

   // OPERATIONS =========================================================

   /**
    * Get artwork file
    * @param i_new The image file
    */
   public static File getArtworkFile(File i_new)
   {
      // Builds the artwork location for a file or folder inside its parent's =Html folder, using
      // the i- prefix. photo.jpg maps to =Html/i-photo.jpg, a folder Show to =Html/i-Show.jpg, and
      // movie.mkv to =Html/i-movie.jpg. Returns null for roots and for items whose parent is =Html
      // or =Thumbs, compared ignoring case. The file need not exist.
      File i_parent_new = i_new.getParentFile();
      if (null == i_parent_new)
         {
            // Skip
            return null;
         }
      else if (pString.equalsIgnoreCase(i_parent_new.getName(), FILE_ARTWORK_SUBFOLDERS))
         {
            // Skip
            return null;
         }
      else
         // Nothing to do
         ;

      String i_name = i_new.getName();
      if (pFilenameUtil.extensionMatches(i_name, ".jpg"))
         {
            return new File(i_new.getParentFile(), FILE_ARTWORK_PREFIX + i_name);
         }
      else if (i_new.isDirectory())
         {
            return new File(i_new.getParentFile(), FILE_ARTWORK_PREFIX + i_name + ".jpg");
         }
      else
         {
            // The name is cut at its extension index before .jpg is appended, which replaces the
            // original extension.
            return new File(i_new.getParentFile(), pSubString.concat(FILE_ARTWORK_PREFIX, i_name, 0, pFilenameUtil.indexOfExtension(i_name), ".jpg"));
         }
   }

   /**
    * Get file descriptor for thumbnail file
    * @param i_new The new file
    */
   public static File getThumbnailFile(File i_new)
   {
      // Returns null for roots, for folders, and for anything already inside =Html or =Thumbs
      // (case ignored); otherwise it defers to the name-based form.
      File i_parent_new = i_new.getParentFile();
      if (null == i_parent_new)
         {
            // Skip
            return null;
         }
      else if (pString.equalsIgnoreCase(i_parent_new.getName(), FILE_ARTWORK_SUBFOLDERS))
         {
            // Skip
            return null;
         }
      else if (i_new.isDirectory())
         {
            // No thumbnail for folders
            return null;
         }
      else
         // Nothing to do
         ;

      return getThumbnailFile(i_parent_new, i_new.getName());
   }

   /**
    * Get file descriptor for thumbnail file
    * @param p_parent The folder of the file
    * @param p_name The name of the file
    */
   public static File getThumbnailFile(File p_parent, String p_name)
   {
      // A .jpg keeps its name, as in =Thumbs/photo.jpg. Any other name gets .jpg appended to the
      // full name, as in =Thumbs/photo.png.jpg, so photo.png and photo.tif map to different
      // thumbnails.
      if (pFilenameUtil.extensionMatches(p_name, ".jpg"))
         {
            return new File(p_parent, FILE_THUMB_PREFIX_SLASH + p_name);
         }
      else
         {
            return new File(p_parent, FILE_THUMB_PREFIX_SLASH + p_name + ".jpg");
         }
   }

   public static File getScaledFile(File p_folder, File i_new)
   {
      return getScaledFile(p_folder, i_new.getName());
   }

   /**
    * Same naming rule as thumbnails, but directly inside the given size folder: photo.png becomes
    * <folder>/photo.png.jpg and photo.jpg stays <folder>/photo.jpg.
    */
   public static File getScaledFile(File p_folder, String p_filename)
   {
      if (pFilenameUtil.extensionMatches(p_filename, ".jpg"))
         {
            return new File(p_folder, p_filename);
         }
      else
         {
            return new File(p_folder, p_filename + ".jpg");
         }
   }

   /**
    * In-place form: reads p_source and overwrites it with the JPEG, while p_org still decides the
    * image type. Callers use it after copying the original to the target path.
    */
   public static pMetadata saveToJPEG(File p_org,
                                      File p_source,
                                      int p_height)
   {
      return saveToJPEG(p_org, p_source, p_source, p_height);
   }

   /**
    * Writes p_target as a JPEG of p_source, p_height pixels high, and returns metadata about it,
    * or null on failure. The type is taken from p_org, through its image info first and then the
    * HTTP MIME lookup. Types in the no-transcoding list are read with ImageIO, rotated for EXIF
    * orientation 3, 6 or 8 by 180, 90 or 270 degrees, scaled and written. Any other type is first
    * transcoded to an image, and the method recurses on the output.
    */
   public static pMetadata saveToJPEG(File p_org,
                                      File p_source,
                                      File p_target,
                                      int p_height)
   {
      Image i_img = null;
      String i_path = p_source.getAbsolutePath();
      try
         {
            if (pStaticTraceImpl.isInfoEnabled())
               {
                  pStaticTraceImpl.info("Object", "Converting file to ", pString.toString(p_height), " pixels JPEG file: ", i_path, "...");
               }
            pImageInfo i_info = pImageUtil.getImageInfo(p_org);
            String i_mime = (null != i_info)? i_info.getMimeType(): null;
            // A missing or blank MIME type from the image info falls back to the file-based
            // lookup.
            if (!pString.isValid(i_mime)) i_mime = pHTTPRequestHandler_FileResponse.getMimeType(p_org);
            if (pString.equals(i_mime, pMediaLibraryHTTPViewer.NO_TRANSCODING_MIME_IMAGE_TYPES))
               {
                  i_img = ImageIO.read(p_source);
                  // ImageIO.read returns null when no reader handles the data. That case is turned
                  // into an IOException, which is caught below and returned as null.
                  if (i_img == null) throw new IOException("Not an image: " + i_path);

                  // The original size is taken before rotation and scaling, so for orientation 6
                  // or 8 owidth and oheight describe the stored, unrotated pixels.
                  int i_owidth = i_img.getWidth(null);
                  int i_oheight = i_img.getHeight(null);
                  // Date and orientation are read from p_source's providers before anything is
                  // written, because p_target may be the same file as p_source.
                  String i_date = pStringProviders.getDefaultInstance("metadata.release.date", false).toString(p_source);
                  String i_orientation = pStringProviders.getDefaultInstance("metadata.orientation.exif", false).toString(p_source);

                  // Rotate image (EXIF orientation)
                  if (pString.equals(i_orientation, "3"))
                     {
                        if (pStaticTraceImpl.isInfoEnabled())
                           {
                              pStaticTraceImpl.info("Object", "Rotating to 180deg: ", i_path, "...");
                           }
                        // Only one of the three orientation values can match, so at most one
                        // rotation is applied.
                        i_img = pImageUtil.rotate(pImageUtil.renderImage(i_img), 180);
                     }
                  else
                     // Nothing to do
                     ;
                  if (pString.equals(i_orientation, "6"))
                     {
                        if (pStaticTraceImpl.isInfoEnabled())
                           {
                              pStaticTraceImpl.info("Object", "Rotating to 90deg: ", i_path, "...");
                           }
                        i_img = pImageUtil.rotate(pImageUtil.renderImage(i_img), 90);
                     }
                  else
                     // Nothing to do
                     ;
                  if (pString.equals(i_orientation, "8"))
                     {
                        if (pStaticTraceImpl.isInfoEnabled())
                           {
                              pStaticTraceImpl.info("Object", "Rotating to 270deg: ", i_path, "...");
                           }
                        i_img = pImageUtil.rotate(pImageUtil.renderImage(i_img), 270);
                     }
                  else
                     // Nothing to do
                     ;

                  // A height of zero or less keeps the rotated image's size, so the call only
                  // applies the orientation and re-encodes.
                  if (p_height > 0)
                     {
                        // Scale image to requested height
                        i_img = pImageUtil.getScaledInstanceForHeight(i_img, p_height, Image.SCALE_SMOOTH);
                     }
                  else
                     // Nothing to do
                     ;
                  pJPEGUtil.write(pImageUtil.renderImage(i_img), p_target);
                  pMetadata i_metadata = new pMetadataImpl();
                  // The returned dimension is that of the written image after rotation and
                  // scaling; e.g. a photo 3000 pixels high written at height 600 reports a height
                  // of 600.
                  i_metadata.setDimension(new Dimension(i_img.getWidth(null), i_img.getHeight(null)));
                  if (pString.isValid(i_date)) i_metadata.put("metadata.release.date", i_date);
                  if (pString.isValid(i_orientation)) i_metadata.put("metadata.orientation.exif", i_orientation);
                  i_metadata.put("metadata.owidth", pString.toString(i_owidth));
                  i_metadata.put("metadata.oheight", pString.toString(i_oheight));
                  i_metadata.put("metadata.tags", pStringProviders.getDefaultInstance("metadata.tags", false).toString(p_source));
                  if (pStaticTraceImpl.isInfoEnabled())
                     {
                        pStaticTraceImpl.info("Object", "Converting file to ", pString.toString(p_height), " pixels JPEG file: ", i_path, "... Done.");
                     }
                  return i_metadata;
               }
            else
               {
                  try
                     {
                        // Transcode to a supported image type first
                        pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(p_org, pMediaLibraryHTTPViewer.QUERY_PARAMS_TRANSCODE_IMAGE);
                        // The output file is read right after start returns, and only transcoders
                        // that expose an output file can be used.
                        i_transcoder.start();
                        if (!(i_transcoder instanceof pHasOutputFile))
                           {
                              // Transcoder does not provide output file
                              return null;
                           }
                        else
                           // Nothing to do
                           ;
                        File i_result = ((pHasOutputFile)i_transcoder).getOutputFile();
                        // Only an existing regular output file is converted; a missing or non-file
                        // output gives null.
                        if (null != i_result && i_result.exists() && i_result.isFile())
                           {
                              // Recurse with the transcoded file as both type source and pixel
                              // source, writing into p_target.
                              return saveToJPEG(i_result, i_result, p_target, p_height);
                           }
                        else
                           {
                              return null;
                           }
                     }
                  catch (Throwable ex)
                     {
                        // Any throwable from the transcoding or from the recursive call is traced
                        // and mapped to null.
                        if  (pStaticTraceImpl.isErrorEnabled())
                           {
                              pStaticTraceImpl.error("Object", "Failed to convert file to ", pString.toString(p_height), " pixels as JPEG file: ", i_path, ex);
                           }
                        return null;
                     }
               }
         }
      catch (IOException ex)
         {
            if  (pStaticTraceImpl.isErrorEnabled())
               {
                  pStaticTraceImpl.error("Object", "Failed to convert file to ", pString.toString(p_height), " pixels as JPEG file: ", i_path, ex);
               }
            return null;
         }
   }

   /**
    * Public entry point that runs the updated handling on demand for a file or folder, as item 1
    * of 1.
    */
   public void updateThumbnails(File p_file)
   {
      m_file_listener_thumbnails.updated(1, 1, p_file);
   }

   /**
    * Change file data
    * @param p_file The file or directory whose data to be changed
    * @param p_values The changes
    * @return true iff the file system has been changed
    */
   public boolean update(File p_file, final Map<String, Object> p_values)
      throws Throwable
   {
      // Returns false without changing anything for a path that is missing, unreadable or not a
      // folder.
      if (!p_file.exists())
         {
            return false;
         }
      else
         // Nothing to do
         ;
      if (!p_file.canRead())
         {
            return false;
         }
      else
         // Nothing to do
         ;
      if (!p_file.isDirectory())
         {
            return false;
         }
      else
         // Nothing to do
         ;

      String i_path = p_file.getAbsolutePath();
      if (pStaticTraceImpl.isDebugEnabled())
         {
            pStaticTraceImpl.info("Object", "Writing Folder: ", i_path, ": changing data:\n", pMapUtil.toString(p_values).toString());
         }
      else if (pStaticTraceImpl.isInfoEnabled())
         {
            pStaticTraceImpl.info("Object", "Writing Folder: ", i_path, ": changing data...");
         }
      else
         // Nothing to do
         ;
      try
         {
            boolean i_changed = false;
            // Only the metadata.artwork key is acted on, and other keys in p_values are ignored
            // here. A value identical to pObject.NULL counts as not set.
            Object i_artwork = p_values.get("metadata.artwork");
            if (i_artwork != pObject.NULL)
               {
                  // Set folder artwork
                  pImageSource i_cover = pImageSourceUtil.getDefaultInstance().convert(i_artwork, null);
                  if (null != i_cover)
                     {
                        // The image is saved as a JPEG to the folder's artwork location, the same
                        // file that the metadata.artwork object provider returns for that folder.
                        pImageDocument.save(i_cover.getImage(), getArtworkFile(p_file), pJPGFileDocumentType.getDefaultInstance());
                        i_changed = true;
                     }
                  else
                     // Not set -- nothing to do
                     ;
               }
            else
               // Not set -- nothing to do
               ;
            if (pStaticTraceImpl.isDebugEnabled())
               {
                  pStaticTraceImpl.debug("Object", "Writing Folder: ", i_path, ": changing data... Done.");
               }
            return i_changed;
         }
      catch (Throwable ex)
         {
            // Failures are traced, wrapped with the values attached and reported to the plugin's
            // error handler. The original throwable is then rethrown, so the caller still sees it.
            if (pStaticTraceImpl.isErrorEnabled())
               {
                  pStaticTraceImpl.error("Object", "Writing Folder: ", i_path, ": changing data... Failed", ex);
               }
            pException i_ex = new pException(ex);
            i_ex.addAttachment("Values", p_values);
            getErrorEventHandler()
               .addError
               (i_ex,
                "Object: Writing Folder: " + i_path + ": changing data...",
                new Object[] { p_file, p_values });
            throw ex;
         }
   }

// STATIC OPERATIONS ==================================================

   /**
    * @return The default (shared) ResourceSet implementation
    */
   public static synchronized pMediaPlugin getDefaultInstance()
   {
      // The synchronized modifier means only one instance is created even when the first callers
      // race.
      if (null == DEFAULT) DEFAULT = new pMediaPlugin();
      return DEFAULT;
   }

   /**
    * Passes both true options to pFileUtil.move and turns any failure into a trace, so callers go
    * on with the next file.
    */
   private static void move(File p_old, File p_new)
   {
      try
         {
            pFileUtil.move(p_old, p_new, true, true);
         }
      catch (Throwable ex)
         {
            if (pStaticTraceImpl.isErrorEnabled())
               {
                  pStaticTraceImpl.error("Object", "Failed to move file: ", p_old.getAbsolutePath(), " to: ", p_new.getAbsolutePath(), ex);
               }
         }
   }

   /**
    * Same pattern for deletion: the verbose and recycle flags are passed through, and errors are
    * traced but not rethrown. Every caller in this file passes false for both.
    */
   private static void delete(File p_file, boolean p_verbose, boolean p_recycle)
   {
      try
         {
            tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
         }
      catch (Throwable ex)
         {
            if (pStaticTraceImpl.isErrorEnabled())
               {
                  pStaticTraceImpl.error("Object", "Failed to delete file: ", p_file.getAbsolutePath(), ex);
               }
         }
   }

   /**
    * Saves a copy of a media file to "[Originals]/<name>.org" beside it. An existing copy is never
    * replaced, so the first saved copy is kept. A failed copy is traced and rethrown; true is
    * returned both after a new backup and when one already exists.
    */
   public static boolean backup(final File i_source) throws Throwable
   {
      // Example: song.flac gets its backup at [Originals]/song.flac.org in the same folder.
      File i_backup = new File(i_source.getParent(), "[Originals]/" + i_source.getName() + ".org");
      if (!i_backup.exists())
         {
            try
               {
                  if (pStaticTraceImpl.isInfoEnabled())
                     pStaticTraceImpl.info("Object", "Saving backup of media file: ", i_source.getAbsolutePath(), "...");
                  // The [Originals] folder is created before the copy, so the copy has a folder to
                  // write into.
                  pUnix.createFileFolder(i_backup);
                  pFileUtil.copy(i_source, i_backup, true);
                  if (pStaticTraceImpl.isInfoEnabled())
                     pStaticTraceImpl.info("Object", "Saving backup of media file: ", i_source.getAbsolutePath(), "... Done.");
               }
            catch (final Throwable ex)
               {
                  if (pStaticTraceImpl.isErrorEnabled())
                     pStaticTraceImpl.error("Object", "Failed to back up media file: ", i_source.getAbsolutePath(), ex);
                  throw ex;
               }
         }
      else if (pStaticTraceImpl.isDebugEnabled())
         pStaticTraceImpl.debug("Object", "Backup of media file: ", i_source.getAbsolutePath(), ": already exists...");
      return true;
   }
}
