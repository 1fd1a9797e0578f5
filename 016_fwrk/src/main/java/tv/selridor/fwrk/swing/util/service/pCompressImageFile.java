/*
 * Compresses JPEG files by running an external mozjpeg encoder, offered as a pluggable service.
 * Callers build a pCompressImageFile_Request with a source and a target file and pass it to the
 * static invoke. invoke hands the request to the provider registry stored under a key made from a
 * random UUID when the class loads. Back ends join through register, which wraps each one in an
 * adapter that turns its boolean answer into Boolean.TRUE or Boolean.FALSE. The class's static
 * block registers the built-in mozjpeg back end only when the encoder executable exists as a file,
 * and the encoder's location and launch mode come from configuration properties read through the
 * DEFAULT instance.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUUIDUtil;

public class pCompressImageFile
   extends pFrameworkObject
{
   //
   //----------------------------------------------------------------------
   //
   public interface pCompressImageFile_ServiceProvider
   {
      /**
       * Contract for a compression back end: return true when the request was handled and false
       * when it was not, for example because the source is not a type the back end accepts.
       */
      boolean invoke(pCompressImageFile_Request p_request);
   }
   //======================================================================
   private static class pServiceProvider_ObjectProvider
      implements pObjectProviders.pObjectProvider<pCompressImageFile_Request>
   {
      //----------------------------------------------------------------------
      private pCompressImageFile_ServiceProvider m_provider;
      //----------------------------------------------------------------------
      public pServiceProvider_ObjectProvider(pCompressImageFile_ServiceProvider p_provider)
      {
         // Holds the back end that this registry adapter forwards each request to.
         m_provider = p_provider;
      }
      //======================================================================
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pCompressImageFile_Request p_object)
      {
         // An exception is never let out of here: a true answer becomes Boolean.TRUE, while false
         // or any Throwable (printed to standard error) becomes Boolean.FALSE, which invoke treats
         // as failure.
         try
         {
            if ( m_provider.invoke(p_object) )
            {
               return Boolean.TRUE;
            }
         }
         catch (Throwable e)
         {
            e.printStackTrace();
         }
         return Boolean.FALSE;
      }//eof method
   }
   //======================================================================
   public static final pConfigBooleanProperty PROP_FFMPEG_EXE_PLUGIN =
      new pConfigBooleanProperty(
            "mozjpeg.encoder.exe.plugin"
            , true
            , true
            , true
            , true
            , true
      );
   /**
    * Plugin-relative executable name, set only on Windows; on any other system it is null, and
    * that null flows into the lookup below, the file property default and every exec call.
    */
   private static final String FFMPEG_EXE_DEFAULT_NAME =
      pConfigUtil.isWindows() ?
            "mozjpeg\\bin\\cjpeg-static.exe"
         :  null;
   /**
    * Resolved once at class load. It must be declared before PROP_FFMPEG_EXE_FILE, whose default
    * it feeds, and it is also passed to pDesktop.exec on every run, while getMozJpegEncoder does a
    * fresh lookup of its own.
    */
   private static File FFMPEG_EXE_DEFAULT_FILE = pDesktop.findPluginExecutable(FFMPEG_EXE_DEFAULT_NAME);
   /**
    * Default executable path: on Windows the absolute path of the found plugin, or the bare
    * relative name when the lookup gave null; on any other system null.
    */
   public static final pConfigProperty PROP_FFMPEG_EXE_FILE =
      new pConfigProperty(
            "mozjpeg.encoder.exe.file"
            , pConfigUtil.isWindows() ?
                  FFMPEG_EXE_DEFAULT_FILE != null ?
                        FFMPEG_EXE_DEFAULT_FILE.getAbsolutePath()
                     :  FFMPEG_EXE_DEFAULT_NAME
               : FFMPEG_EXE_DEFAULT_NAME
            , true
            , true
            , true
            , true
      );
   public static final pConfigBooleanProperty PROP_FFMPEG_EXE_CMDC =
      new pConfigBooleanProperty(
            "mozjpeg.encoder.exe.cmdc"
            , false
            , true
            , true
            , true
            , true
      );
   /**
    * Launch options shared by every encoder run, filled in the static block: not in the
    * background, stdout not parsed, the CMD_C option off and a zero return code checked. The map
    * is public and mutable, so a change to it affects all later runs.
    */
   public static final HashMap<String,Object> DESKTOP_SCREENSHOT_OPTIONS =
      new HashMap<String, Object>(4);
   //======================================================================
   public static final pCompressImageFile_ServiceProvider OP_SERVICE_COMPRESS_IMAGE_FILE_MOZJPEG =
      new pCompressImageFile_ServiceProvider()
      {
         // Handles only files that the JPG document type accepts, encoding at quality 80 through
         // the -outfile option with the input path last. Returns true once the encoder call
         // finishes without throwing, whatever the output size; any other outcome returns false,
         // so the request counts as not handled.
         @Override
         public boolean invoke(pCompressImageFile_Request p_object)
         {
            //accept JPG file
            if ( pJPGFileDocumentType
                  .getDefaultInstance()
                     .accept( p_object.getSource() )
               )
            {
               try
               {
                  File i_infile  = p_object.getSource();
                  File i_outfile = p_object.getTarget();
                  //in place edit?
                  boolean i_deleteSource = false;
                  // Source and target are the same file, so the encoder writes to a sibling in the
                  // same folder whose name is the basename part of the path with .tmp appended;
                  // the original is replaced afterwards only if the result is smaller.
                  if ( i_infile.equals(i_outfile) )
                  {
                     String i_path = i_outfile.getPath();
                     int i_pos = pFilenameUtil.indexOfBasename(i_path);
                     i_outfile =
                           new File(
                                 i_outfile
                                    .getParentFile()
                                    , pStringUtil.concat(
                                       i_path
                                       , i_pos
                                       , i_path.length()
                                       , ".tmp"
                                 )
                           );
                     i_deleteSource = true;
                  }
                  execMozJpegEncoder(
                        new String[]
                           {
                              "-quality"
                              , "80"
                              , "-outfile"
                              , i_outfile.getAbsolutePath()
                              , i_infile.getAbsolutePath()
                           }
                        , DESKTOP_SCREENSHOT_OPTIONS
                  );
                  // Lengths are read from disk after the encoder returns; for an in-place edit
                  // i_outfile is still the .tmp file at this point.
                  if ( pStaticTraceImpl.isInfoEnabled() )
                  {
                     pStaticTraceImpl.info(
                           "Service"
                           , "Compressed image file from "
                           , pFileUtil.toString( i_infile.length() )
                           , " to "
                           , pFileUtil.toString( i_outfile.length() )
                     );
                  }
                  if ( i_deleteSource )
                  {
                     // Keeps the smaller file. A 500 KB source with a 420 KB .tmp means the .tmp
                     // is moved over the source. A 300 KB source with a 310 KB .tmp means the .tmp
                     // is deleted and the source is left as it was. Equal sizes also keep the
                     // source.
                     if ( i_outfile.length() <
                          i_infile.length()
                        )
                     {
                        tv.selridor.ptools.util.pFileUtil.move(
                              i_outfile
                              , i_infile
                        );
                     }
                     else
                     {
                        tv.selridor.ptools.util.pFileUtil.delete(
                              i_outfile
                              , false
                              , false
                        );
                     }
                  }
                  return true;
               }
               catch (Throwable e)
               {
                  e.printStackTrace();
                  return false;
               }
            }
            return false;
         }
      }
   ;
   //======================================================================
   public static class pCompressImageFile_Request
      extends pDefaultHasID
   {
      //----------------------------------------------------------------------
      private static pLongUtil.pID m_id_next = new pLongUtil.pID();
      //----------------------------------------------------------------------
      private File m_file_input;
      private File m_file_output;
      //----------------------------------------------------------------------
      public pCompressImageFile_Request(File p_infile, File p_outfile)
      {
         // Passes a null ID up, then replaces it at once with the next value of the counter shared
         // by all requests, so each request draws its own value from one counter.
         super(null);

         changeID( m_id_next.next() );

         m_file_input = p_infile;
         m_file_output = p_outfile;
      }
      //======================================================================
      public File getSource()
      {
         return m_file_input;
      }
      //======================================================================
      public File getTarget()
      {
         return m_file_output;
      }
      //======================================================================
   }
   //======================================================================
   private static final String OPID_SERVICE_COMPRESS_IMAGE_FILE =
         pUUIDUtil.toString( UUID.randomUUID() );
   //----------------------------------------------------------------------
   private static final pCompressImageFile DEFAULT = new pCompressImageFile();
   //----------------------------------------------------------------------
   static
   {
      //custom execution parameters
      DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), false);
      DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDOUT.getName(), false);
      DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
      DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
      //if plugin exists as file, register it
      File i_mozjpeg_encoder = getMozJpegEncoder();
      // Static initialisers run in source order, so this runs after
      // OPID_SERVICE_COMPRESS_IMAGE_FILE and DEFAULT are set; getMozJpegEncoder reads
      // configuration through DEFAULT, and register needs the key. The mozjpeg back end is added
      // only when the encoder exists as a regular file; otherwise it is never offered.
      if ( i_mozjpeg_encoder != null &&
           i_mozjpeg_encoder.isFile()
        )
      {
         register(OP_SERVICE_COMPRESS_IMAGE_FILE_MOZJPEG);
      }
   }
   //----------------------------------------------------------------------
   private pCompressImageFile()
   {
      // Private, so DEFAULT is the only instance; it is used only to reach the configuration
      // handler inherited from pFrameworkObject.
      super();
   }
   //----------------------------------------------------------------------
   public static boolean invoke(pCompressImageFile_Request p_request)
   {
      try
      {
         // Only a Boolean.TRUE answer from the provider chain counts as success. Exceptions are traced
         // and yield false.
         if ( Boolean.TRUE.equals(
                  pObjectProviders
                  .getDefaultInstance(OPID_SERVICE_COMPRESS_IMAGE_FILE)
                  .toObject(p_request) )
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
                  , pCompressImageFile.class.getSimpleName()
                  , " service"
                  , ex
            );
         }
      }
      return false;
   }
   //======================================================================
   public static void register(pCompressImageFile_ServiceProvider p_provider)
   {
      // A null provider is ignored; each other call wraps the provider in a new adapter before
      // adding it under this class's key.
      if ( p_provider == null ) return ;
      //register me
      pObjectProviders.getDefaultInstance(OPID_SERVICE_COMPRESS_IMAGE_FILE)
         .addObjectProvider(
               pCompressImageFile_Request.class
               , new pServiceProvider_ObjectProvider(p_provider)
      );
   }
   //======================================================================
   private static File getMozJpegEncoder()
   {
      // With the plugin flag on, looks the executable up again from the default name; with it off,
      // uses the configured path as given. The static block only checks that the returned file
      // exists.
      if ( DEFAULT
            .getConfigHandler()
               .getBoolean(PROP_FFMPEG_EXE_PLUGIN)
         )
      {
         return 
            pDesktop.findPluginExecutable(FFMPEG_EXE_DEFAULT_NAME);
      }
      return
         new File(
            DEFAULT
               .getConfigHandler()
                  .getString(PROP_FFMPEG_EXE_FILE)
         );
   }
   //======================================================================
   private static pExternalProcessResult execMozJpegEncoder(String[] p_args, Map<String,Object> p_options) throws Throwable
   {
      // Hands pDesktop.exec both ways of locating the encoder, the plugin flag with the default
      // name and the pre-resolved file, and the configured path, so the choice between them is
      // made there. The result is not used by the mozjpeg back end.
      return pDesktop.exec(
            DEFAULT
               .getConfigHandler()
                  .getBoolean(PROP_FFMPEG_EXE_PLUGIN)
            , FFMPEG_EXE_DEFAULT_NAME
            , FFMPEG_EXE_DEFAULT_FILE 
            , DEFAULT
               .getConfigHandler()
                  .getString(PROP_FFMPEG_EXE_FILE)
            , p_args
            , p_options
      );
   }
   //======================================================================
}
