/*
 * Turns one file into an ordered list of URI documents for a slideshow. A pFileToSlideshow,
 * created only through newInstance, carries the source file and a result list. invoke sends the
 * object itself through the provider registry under the fixed key OPID_SERVICE_FILE_TO_SLIDESHOW
 * and reports success when the registry's answer is non-null. The static block registers three
 * providers, each picked by file extension: .ais text playlists whose lines name images, and .jar
 * and .zip archives whose image entries become jar: URIs. Providers fill the request's result list
 * in place, so callers read the images from getResult after invoke returns true.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.document.pURIDocument;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileToSlideshow
   extends pDefaultHasID
{
   //
   //----------------------------------------------------------------------
   //
   public static final pObjectProviders.pObjectProvider<pFileToSlideshow> OP_SERVICE_FILE_AIS_TO_SLIDESHOW =
         new pObjectProviders.pObjectProvider<pFileToSlideshow>()
         {
            // Reads a .ais playlist line by line and adds one document for each line that yields a
            // name. Returns the request itself even when no line gave a name, so an empty playlist
            // still counts as success. A read error or a null line list returns null.
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToSlideshow p_object)
            {
               List<pURIDocument> i_result = p_object.getResult();
               // Each of the three providers clears the shared result list before checking the
               // extension, so one whose extension does not match still empties it.
               i_result.clear();
               //require a source file
               File i_file = p_object.getSource();
               if ( i_file == null ) return null;
               //get ais files (slideshow files)
               if ( pFilenameUtil.extensionMatches(i_file, ".ais") )
               {
                  List<String> i_lines = null;
                  try
                  {
                     i_lines = pFileUtil.readTextLines(i_file);
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                     return null;
                  }
                  if ( i_lines != null )
                  {
                     for (String i_line : i_lines)
                     {
                        String i_url = null;
                        // A line starting with a double quote takes the text up to the next quote,
                        // which allows spaces: "my pic.jpg" 5 gives my pic.jpg. Without a closing
                        // quote the line is skipped. Other lines take their first space- or
                        // tab-separated token and ignore the rest, and an empty or whitespace-only
                        // line gives nothing.
                        if ( !i_line.isEmpty() && i_line.charAt(0) == '"' )
                        {
                           int i_pos = i_line.indexOf('"', 1);
                           if ( i_pos > 0 )
                           {
                              i_url = i_line.substring(1, i_pos);
                           }
                        }
                        else
                        {
                           StringTokenizer i_st = new StringTokenizer(i_line, " \t");
                           if ( i_st.hasMoreTokens() )
                           {
                              i_url = i_st.nextToken();
                           }
                        }
                        if ( i_url != null )
                        {
                           // Text that parses as a URI is resolved against the .ais file, so a
                           // relative one names a file in its folder and an absolute one stays as
                           // given. Only text that fails URI syntax, such as a path with a space or
                           // a backslash, falls back to a file path below.
                           try
                           {
                              // Example: for /home/u/show.ais the line img/a.jpg resolves to
                              // file:/home/u/img/a.jpg, while an absolute http URI is added
                              // unchanged.
                              i_result.add(
                                    new pURIDocument(
                                          i_file.toURI().resolve(new URI(i_url))
                                    )
                              );
                           }
                           catch (URISyntaxException ex)
                           {
                              // Example: my pic.jpg fails URI syntax because of the space, so it
                              // becomes a File in the playlist's folder, and File.toURI then
                              // encodes the space as %20.
                              File i_sfile = new File(i_url);
                              if ( !i_sfile
                                       .isAbsolute()
                                 )
                              {
                                 i_sfile =
                                       new File(
                                          i_file
                                             .getParentFile()
                                          , i_url
                                    );
                              }
                              i_result.add(
                                    new pURIDocument(
                                          i_sfile
                                             .toURI()
                                    )
                              );
                           }
                        }
                     }
                  }
                  else return null;
                  return p_object;
               }
               return null;
            }//eof method
         } //eof ais file provider instance class
   ;
   //----------------------------------------------------------------------
   public static final pObjectProviders.pObjectProvider<pFileToSlideshow> OP_SERVICE_FILE_JAR_TO_SLIDESHOW =
         new pObjectProviders.pObjectProvider<pFileToSlideshow>()
         {
            // Lists the entries of a .jar file and keeps each non-directory entry whose name the
            // image document type accepts, judged against the archive's folder, in the order the
            // entries come. On success it returns the result list itself, which is non-null even
            // when no entry matched; any failure is traced and returns null. The archive is closed
            // in finally on both paths, and a close error is only traced.
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToSlideshow p_object)
            {
               List<pURIDocument> i_result = p_object.getResult();
               i_result.clear();
               //require a source file
               File i_file = p_object.getSource();
               if ( i_file == null ) return null;
               //get images from .jar files
               if ( pFilenameUtil.extensionMatches(i_file, ".jar") )
               {
                  JarFile i_jarfile = null;
                  try
                  {
                     i_jarfile = new JarFile(i_file);
                     Enumeration<JarEntry> e = i_jarfile.entries();
                     while ( e.hasMoreElements() )
                     {
                        JarEntry i_entry = e.nextElement();
                        // Accepted entries become jar: URIs. For /home/u/pics.jar and the entry
                        // img/my pic.png, new URI(null, null, "/img/my pic.png",
                        // null).getRawPath() gives /img/my%20pic.png. The slash added before the
                        // call is dropped again, and the result is
                        // jar:file:/home/u/pics.jar!/img/my%20pic.png.
                        if ( !i_entry.isDirectory() &&
                             pImageFileDocumentType
                                .DEFAULT
                                   .accept(
                                         i_file
                                            .getParentFile()
                                         , i_entry.getName()
                                   )
                           )
                        {
                           // The entry name is quoted so that characters such as a space become
                           // valid URI text. Any failure here is caught below, which ends the whole
                           // scan and returns null, leaving the entries already added in the result.
                           i_result.add(
                                 new pURIDocument(
                                       new URI(
                                             pStringUtil
                                                .concat(
                                                      "jar:"
                                                      , i_file
                                                         .toURI()
                                                            .toString()
                                                      , "!/"
                                                      , new URI(null, null, "/" + i_entry.getName(), null).getRawPath().substring(1)
                                                )
                                       )
                                 )
                           );
                        }
                     }
                     return i_result;
                  }
                  catch (Throwable ex)
                  {
                     pStaticTraceImpl.error(
                           "Failed to get images from JAR file: "
                           , i_file
                              .getAbsolutePath()
                           , ex
                     );
                  }
                  finally
                  {
                     if ( i_jarfile != null )
                     {
                        try
                        {
                           i_jarfile
                              .close();
                        }
                        catch (IOException ex)
                        {
                           pStaticTraceImpl.error(
                                 "Failed to close JAR file: "
                                 , i_file
                                    .getAbsolutePath()
                                 , ex
                           );
                        }
                     }
                  }
               }
               return null;
            }
         } //eof provider instance class
   ;
   //----------------------------------------------------------------------
   public static final pObjectProviders.pObjectProvider<pFileToSlideshow> OP_SERVICE_FILE_ZIP_TO_SLIDESHOW =
         new pObjectProviders.pObjectProvider<pFileToSlideshow>()
         {
            // Same scan as the .jar provider, chosen by the .zip extension instead; JarFile can
            // open it because the jar format is zip-based. Entries become jar: URIs in the same
            // way, for example jar:file:/home/u/pics.zip!/a.png, and only the trace messages
            // differ.
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToSlideshow p_object)
            {
               List<pURIDocument> i_result = p_object.getResult();
               i_result.clear();
               //require a source file
               File i_file = p_object.getSource();
               if ( i_file == null ) return null;
               //get .zip files
               if ( pFilenameUtil.extensionMatches(i_file, ".zip") )
               {
                  JarFile i_jarfile = null;
                  try
                  {
                     i_jarfile = new JarFile(i_file);
                     Enumeration<JarEntry> e = i_jarfile.entries();
                     while ( e.hasMoreElements() )
                     {
                        JarEntry i_entry = e.nextElement();
                        if ( !i_entry.isDirectory() &&
                             pImageFileDocumentType
                                .DEFAULT
                                   .accept(
                                         i_file
                                            .getParentFile()
                                         , i_entry.getName()
                                   )
                           )
                        {
                           i_result.add(
                                 new pURIDocument(
                                       new URI(
                                             pStringUtil.concat(
                                                   "jar:"
                                                   , i_file.toURI().toString()
                                                   , "!/"
                                                   , new URI(null, null, "/" + i_entry.getName(), null).getRawPath().substring(1)
                                             )
                                       )
                                 )
                           );
                        }
                     }
                     return i_result;
                  }
                  catch (Throwable ex)
                  {
                     pStaticTraceImpl.error(
                           "Failed to get images from ZIP file: "
                           , i_file
                              .getAbsolutePath()
                           , ex
                     );
                  }
                  finally
                  {
                     if ( i_jarfile != null )
                     {
                        try
                        {
                           i_jarfile
                              .close();
                        }
                        catch (IOException ex)
                        {
                           pStaticTraceImpl.error(
                                 "Failed to close ZIP file: "
                                 , i_file
                                    .getAbsolutePath()
                                 , ex
                           );
                        }
                     }
                  }
               }
               return null;
            }
         } //eof provider instance class
   ;
   //----------------------------------------------------------------------
   public static final String OPID_SERVICE_FILE_TO_SLIDESHOW = "service.file.to.slideshow";
   //----------------------------------------------------------------------
   private static pLongUtil.pID m_id_next = new pLongUtil.pID();
   //----------------------------------------------------------------------
   static
   {
      // All three providers are registered under the same key and the same request class, in the
      // order .ais, .jar, .zip, when the class is first initialised. The key is a fixed public
      // string, so other code can add providers under it.
      pObjectProviders
         .getDefaultInstance(OPID_SERVICE_FILE_TO_SLIDESHOW)
            .addObjectProvider(
               pFileToSlideshow.class
               , OP_SERVICE_FILE_AIS_TO_SLIDESHOW
      );
      pObjectProviders
         .getDefaultInstance(OPID_SERVICE_FILE_TO_SLIDESHOW)
            .addObjectProvider(
               pFileToSlideshow.class
               , OP_SERVICE_FILE_JAR_TO_SLIDESHOW
      );
      pObjectProviders
         .getDefaultInstance(OPID_SERVICE_FILE_TO_SLIDESHOW)
            .addObjectProvider(
               pFileToSlideshow.class
               , OP_SERVICE_FILE_ZIP_TO_SLIDESHOW
      );
   }
   //======================================================================
   private File m_file;
   /**
    * One list is reused across invoke calls and cleared at the start of each call and by each
    * provider, so a caller holding the list sees it change.
    */
   private ArrayList<pURIDocument> m_documents = new ArrayList<pURIDocument>();
   //----------------------------------------------------------------------
   private pFileToSlideshow(String p_id, File p_file)
   {
      super(p_id);

      m_file = p_file;
   }
   //======================================================================
   public File getSource()
   {
      return m_file;
   }
   //======================================================================
   public List<pURIDocument> getResult()
   {
      // Returns the live list itself, not a copy; providers write into it through this getter.
      return m_documents;
   }
   //======================================================================
   public synchronized boolean invoke()
   {
      //clear result
      getResult().clear();
      //invoke service
      try
      {
         // Success means any non-null answer: the .ais provider returns this object and the
         // archive providers return the list, while null means no match or a failure. invoke is
         // synchronized on this object, so two calls on one request run in turn rather than
         // clearing and filling the list at once; getResult itself is not synchronized. Registry
         // exceptions are traced at error level when it is enabled, and invoke then returns false.
         if ( pObjectProviders
                  .getDefaultInstance(OPID_SERVICE_FILE_TO_SLIDESHOW)
                  .toObject(this) != null
            )
         {
            return true;
         }
      }
      catch (Throwable ex)
      {
         if ( pStaticTraceImpl.isErrorEnabled() )
         {
            pStaticTraceImpl.error(
                  "Service"
                  , "Failed to invoke "
                  , getClass().getSimpleName()
                  , " service"
                  , ex
            );
         }
      }
      //no result by default
      return false;
   }//eof method
   //======================================================================
   //
   //------------------------------------------------------------------------
   //
   public static pFileToSlideshow newInstance(File p_file)
   {
      // The only way to create a request, since the constructor is private; each request gets the
      // next value of a class-wide counter as its ID. The file may be null, in which case each of
      // the three providers returns null.
      return new pFileToSlideshow(
            m_id_next.next()
            , p_file
      );
   }
   //======================================================================
}//eof class
