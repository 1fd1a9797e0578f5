package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pSmallStringCache;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pPropertiesUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
 {
  private static class pHTTPRequest_Handler_Action_GetContents extends pHTTPRequest_Handler_Action
   {
    private static pHTTPRequest_Handler_Action_GetContents DEFAULT;

    /**
     * Holds per-request flags and reusable scratch state (builder, property names, caches); one
     * instance must not be used by concurrent requests.
     */
    private static class pFormat
     {
      private pDateUtil.pDateFormat m_data_format_imm;
      private pDateUtil.pDateTimeFormat_JSON m_data_format_json;
      private boolean m_flag_date;
      private boolean m_flag_width;
      private boolean m_flag_height;
      private boolean m_flag_orientation;
      private boolean m_flag_orientation_from_file;
      private boolean m_flag_tags;
      private HashMap<File,Properties> m_data_metadata;
      private StringBuilder m_data_builder;
      String i_file_metadata_width_propname;
      String i_file_metadata_height_propname;
      private pSmallStringCache m_mime_cache;

      public pFormat(pHTTPMessage_Request p_request)
       {
        super();
        m_data_builder = new StringBuilder();
        // Date, width, height and orientation are on by default and tags off; each query parameter
        // can override its default, which is passed as the fallback value.
        m_flag_date = true;
        m_flag_width = true;
        m_flag_height = true;
        m_flag_orientation = true;
        m_flag_orientation_from_file = false;
        m_flag_tags = false;
        i_file_metadata_width_propname = null;
        i_file_metadata_height_propname = null;
        m_mime_cache = new pSmallStringCache(true);
        m_flag_date = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("date"),m_flag_date);
        m_flag_width = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("width"),m_flag_width);
        m_flag_height = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("height"),m_flag_height);
        m_flag_orientation = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("orientation"),m_flag_orientation);
        m_flag_tags = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("tags"),m_flag_tags);
       }

      public Properties getFileMetadata(pMediaLibrary p_library,File p_file)
       {
        Properties i_props;
        File i_parent;
        i_parent = p_file.getParentFile();
        // Metadata is cached per parent folder. An empty Properties is stored even when
        // metadata.cfg is missing or fails to load, so each folder is read at most once per
        // pFormat.
        i_props = (m_data_metadata == null) ? null : m_data_metadata.get(i_parent);
        if (i_props == null)
         {
          if (m_data_metadata == null)
           {
            m_data_metadata = new HashMap<>();
           }
          m_data_metadata.put(i_parent,i_props = new Properties());
          File i_metadata = new File(i_parent,"metadata.cfg");
          if (i_metadata.exists())
           {
            loadProperties(p_library,i_props,i_metadata);
           }
         }

        return(i_props);
       }

      /**
       * Created on first use with a colon-separated date pattern, so requests that never parse
       * dates do not build it.
       */
      public pDateUtil.pDateFormat getDateFormat_ImageMagik()
       {
        if (m_data_format_imm == null)
         {
          m_data_format_imm = new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss");
         }

        return(m_data_format_imm);
       }

      public boolean getOrientationFromFile()
       {
        return(m_flag_orientation_from_file);
       }

      public void setOrientationFromFile(boolean p_set)

       {
        m_flag_orientation_from_file = p_set;
       }

      public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON()
       {
        if (m_data_format_json == null)
         {
          m_data_format_json = new pDateUtil.pDateTimeFormat_JSON();
         }

        return(m_data_format_json);
       }

      public String getMimeType(String i_name)
       {
        String i_value;
        String i_ext;
        int i_start;

        i_start = pFilenameUtil.indexOfExtension(i_name);
        // Looks up the extension range of the name without building a substring; on a miss the
        // extension is resolved and cached, so later files with the same extension hit.
        i_value = m_mime_cache.get(i_name,i_start,i_name.length());
        if (i_value == null)
         {
          i_ext = i_name.substring(i_start);
          m_mime_cache.put(i_ext,i_value = pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(i_ext,null));
         }

        return(i_value);
       }

      /**
       * Failures are reported to the library's error handler when a library is given, and traced;
       * false tells the caller not to use the properties.
       */
      private boolean loadProperties(pMediaLibrary p_library,Properties p_props,File p_file)
       {
        try
         {
          pPropertiesUtil.load(p_props,p_file);
          return(true);
         }
        catch (Exception ex)
         {
          if (p_library != null)
           {
            p_library.getErrorEventHandler().addError(ex,"Failed to load property file: " + p_file.getAbsolutePath(),new Object[]{p_file});
           }
          if (pStaticTraceImpl.isErrorEnabled())
           {
            pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to load property file: ",p_file.getAbsolutePath());
           }
         }
        return(false);
       }

      /**
       * Adds one JSON object per file, with a "scaled" array when the folder has =Thumbs.
       */
      public boolean appendFileList(pJSONObjectBuilder p_json,pMediaLibrary p_library,String p_prefix,File[] i_files)
       {
        boolean i_result;
        File i_first_parent;
        File i_folder_thumb;
        File i_metadata;
        String i_name;
        Properties i_props_1024;
        Properties i_props_thumbs;
        Properties [] i_props_sizes_thumbs;
        Properties [] i_props_sizes;
        Properties i_props;
        boolean i_exists_thumb;
        int i;

        // An empty list adds nothing to the JSON and reports false.
        if (i_files.length < 1)
         {
          return(false);
         }

        // Every file is assumed to share the first file's folder: metadata.cfg, =Thumbs and the
        // scaled folders are resolved once from it and applied to all entries.
        i_first_parent = i_files[0].getParentFile();
        i_folder_thumb = new File(i_first_parent,"=Thumbs");
        i_exists_thumb = i_folder_thumb.exists();

        i_props_thumbs = null;
        i_props_sizes_thumbs = null;
        i_props_sizes = null;
        i_props = null;
        i_metadata = new File(i_first_parent,"metadata.cfg");
        if (i_metadata.exists())
         {
          i_props = new Properties();
          loadProperties(p_library,i_props,i_metadata);
         }
        if (i_exists_thumb)
         {
          i_metadata = new File(i_first_parent,"=Thumbs/metadata.cfg");
          if (i_metadata.exists())
           {
            i_props_thumbs = new Properties();
            loadProperties(p_library,i_props_thumbs,i_metadata);
           }

          // Both arrays are indexed in the same order as SCALING_SIZES and stay null when =Thumbs
          // does not exist; they are read only inside the matching i_exists_thumb branch.
          i_props_sizes = new Properties[pMediaLibraryConstants.SCALING_SIZES.length];
          i_props_sizes_thumbs = new Properties[pMediaLibraryConstants.SCALING_SIZES.length];
          i = 0;
          for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
           {
            i_props_1024 = null;
            i_props_sizes[i] = null;
            i_props_sizes_thumbs[i] = null;

            i_metadata = new File(i_first_parent,i_size.getThumbFolderMetadataCfgName());
            // The size folder's own metadata.cfg wins; the thumb-of-thumb metadata is read only
            // when it is absent, so at most one of the two slots is filled for each size.
            if (i_metadata.exists())
             {
              i_props_1024 = new Properties();
              if (loadProperties(p_library,i_props_1024,i_metadata))
               {
                i_props_sizes[i] = i_props_1024;
               }
             }
            else
             {
              i_metadata = new File(i_first_parent,i_size.getThumbFolderThumbMetadataCfgName());
              if (i_metadata.exists())
               {
                i_props_1024 = new Properties();
                if (loadProperties(p_library,i_props_1024,i_metadata))
                 {
                  i_props_sizes_thumbs[i] = i_props_1024;
                 }
               }
             }
            ++i;
           }
         }

        i_result = true;
        for (File i_file : i_files)
         {
          i_name = i_file.getName();
          p_json.addArrayObject();

          // The overall result stays true only if every file reports a usable date.
          i_result &= getPageFile(p_json,p_prefix,i_props,i_props_thumbs,i_file,i_name,i_first_parent,i_exists_thumb,true);

          if (i_exists_thumb)
           {
            // Only scaled files that exist on disk get an entry, so the array may be empty.
            p_json.addArray("scaled");
            i = 0;
            for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
             {
              String i_prefix = i_size.getThumbFolderName();
              String i_url_prefix;
              File i_sfile;

              i_url_prefix = String.valueOf(p_prefix) + '/' + i_prefix;
              i_sfile = pMediaPlugin.getScaledFile(new File(i_first_parent, i_prefix),i_name);
              if (i_sfile.exists())
               {
                p_json.addArrayObject();
                appendScaled(p_json,i_url_prefix,i_props_sizes[i],i_props_sizes_thumbs[i],i_sfile,i_name);
                p_json.closeObject();
               }
              ++i;
             }
            p_json.closeArray();
           }

          p_json.closeObject();
         }
        return(i_result);
       }

      /**
       * Writes the members of one file entry and returns true only when a date was found.
       */
      private boolean getPageFile(pJSONObjectBuilder p_json,String p_prefix,Properties i_props,Properties i_props_thumbs,File i_file,String i_name,File i_parent,boolean p_thumb,boolean p_get_orientation)
       {
        File i_thumb;
        Dimension i_dim;
        boolean i_result;
        boolean i_exists;
        String i_tname;
        String i_value;
        String i_date;

        i_result = false;
        i_value = null;
        p_json.addMemberURLEncoded("uri",p_prefix,i_name);
        p_json.addMember("name",i_name);
        p_json.addMember("size",i_file.length());

        // Emitted only when false, so writable files carry no canWrite member.
        if (!i_file.canWrite())
         {
          p_json.addMember("canWrite",false);
         }

        i_value = getMimeType(i_name);
        // image/jpeg is left out of the output; only other types add a mime member.
        if (!i_value.equals("image/jpeg"))
         {
          p_json.addMember("mime",i_value);
         }

        // Reset per file so names built for the previous file are never reused; the thumbnail
        // block below may set them, and the width and height lookups in metadata.cfg then reuse
        // the same key strings.
        i_file_metadata_width_propname = null;
        i_file_metadata_height_propname = null;
        if (p_thumb)
         {
          i_thumb = pMediaPlugin.getThumbnailFile(i_parent,i_name);
          i_exists = i_thumb.exists();
          if (i_exists)
           {
            i_tname = i_thumb.getName();
            p_json.addArray("thumbs");
            p_json.addArrayObject();
            p_json.addMemberURLEncoded("uri",p_prefix,"=Thumbs/",i_tname);
            i_value = pHTTPRequestHandler_FileResponse.getMimeType(i_tname,null);
            if (!i_value.equals("image/jpeg"))
             {
              p_json.addMember("thumb_mime",i_value);
             }
            i_dim = null;
            i_value = null;
            if (i_props_thumbs != null)
             {
              m_data_builder.setLength(0);
              // Thumbnail metadata is keyed by the original file name, for example
              // "(a.jpg).metadata.width", not by the thumbnail's name.
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.width");
              i_value = i_props_thumbs.getProperty(i_file_metadata_width_propname = m_data_builder.toString());
             }
            if (!pString.isValid(i_value))
             {
              if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_thumb))) != null)
               {
                i_value = pString.toString((int)i_dim.getWidth());
               }
             }
            if (!pString.isValid(i_value))
             {
              i_value = "-1";
             }
            // Written as a raw JSON value, so it must be a number; "-1" marks an unknown size.
            p_json.addJSONMember("width",i_value);

            i_value = null;
            if (i_props_thumbs != null)
             {
              m_data_builder.setLength(0);
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.height");
              i_value = i_props_thumbs.getProperty(i_file_metadata_height_propname = m_data_builder.toString());
             }
            if (!pString.isValid(i_value))
             {
              if (i_dim != null)
               {
                i_value = pString.toString((int)i_dim.getHeight());
               }
              else
               {
                if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_thumb))) != null)
                 {
                  i_value = pString.toString((int)i_dim.getHeight());
                 }
               }
             }
            if (!pString.isValid(i_value))
             {
              i_value = "-1";
             }
            p_json.addJSONMember("height",i_value);
            p_json.addMember("lastModified",i_thumb.lastModified());
            p_json.closeObject();
            p_json.closeArray();
           }
         }

        p_json.addMember("lastModified",i_file.lastModified());

        if (m_flag_date)
         {
          i_date = getDateTaken(i_file,i_name,i_props,i_props_thumbs);
          p_json.addMember("date",i_date);
          // The result becomes true only when a date is found, i.e. the date is not "-1".
          if (!i_result && !pString.equals(i_date,"-1"))
           {
            i_result = true;
           }
         }

        // Cleared so the thumbnail's dimension is never reported for the main file.
        i_dim = null;
        if (m_flag_width)
         {
          i_value = null;
          if (i_props != null)
           {
            if (i_file_metadata_width_propname == null)
             {
              m_data_builder.setLength(0);
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.width");
              i_file_metadata_width_propname = m_data_builder.toString();
             }
            i_value = i_props.getProperty(i_file_metadata_width_propname);
           }
          if (!pString.isValid(i_value))
           {
            m_data_builder.setLength(0);
            m_data_builder.append('(');
            m_data_builder.append(i_name);
            m_data_builder.append(").metadata.owidth");
            i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
           }
          if (!pString.isValid(i_value))
           {
            if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
             {
              i_value = pString.toString((int)i_dim.getWidth());
             }
           }
          if (!pString.isValid(i_value))
           {
            i_value = "-1";
           }
          p_json.addJSONMember("width",i_value);
         }

        if (m_flag_height)
         {
          i_value = null;
          if (i_props != null)
           {
            if (i_file_metadata_height_propname == null)
             {
              m_data_builder.setLength(0);
              m_data_builder.append('(');
              m_data_builder.append(i_name);
              m_data_builder.append(").metadata.height");
              i_file_metadata_height_propname = m_data_builder.toString();
             }
            i_value = i_props.getProperty(i_file_metadata_height_propname);
           }
          if (!pString.isValid(i_value))
           {
            m_data_builder.setLength(0);
            m_data_builder.append('(');
            m_data_builder.append(i_name);
            m_data_builder.append(").metadata.oheight");
            i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
           }
          if (!pString.isValid(i_value))
           {
            // Reuses the dimension read for the width so the file is not read twice; it is null
            // when width came from properties or the width flag is off.
            if (i_dim != null)
             {
              i_value = pString.toString((int)i_dim.getHeight());
             }
            else
             {
              if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
               {
                i_value = pString.toString((int)i_dim.getHeight());
               }
             }
           }
          if (!pString.isValid(i_value))
           {
            i_value = "-1";
           }
          p_json.addJSONMember("height",i_value);
         }

        if (m_flag_orientation)
         {
          p_json.addMember("orientation","0",getOrientation(i_file,i_name,i_props,i_props_thumbs));
         }

        if (m_flag_tags)
         {
          p_json.addMember("tags","");
         }

        return(i_result);
       }
     }
   }

  private static class pHTTPRequest_Handler_Action_GetURL extends pHTTPRequest_Handler_Action
   {
    public pHTTPRequest_Handler_Action_GetURL()
     {
      super();
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument i_list) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      // Only internet shortcut files are answered: the body is the shortcut's URL as UTF-8 plain
      // text, sent with no-cache. Anything else gets the JSON 404.
      if (p_doc != null)
       {
        File i_file = p_doc.getResolvedFile();
        if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file))
         {
           String i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString();
           String i_ct = "text/plain; charset=\"UTF-8\"";
           pHTTPRequestHandler_TextResponse i_response = new pHTTPRequestHandler_TextResponse(i_ct,i_url,System.currentTimeMillis());
           i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
           return(i_response.handle(p_request));
         }
       }
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }
   }

  private static class pHTTPRequest_Handler_Action_GetTrailers extends pHTTPRequest_Handler_Action
   {
    public pHTTPRequest_Handler_Action_GetTrailers()
     {
      super();
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      // Without a group there is nothing to look up, so the JSON 404 is returned.
      if (p_group != null)
       {
        boolean i_force;
        String i_trailers;
        StringBuilder i_result;

        // "force" defaults to false when the parameter is absent.
        i_force = getBoolean(p_request,"force",false);
        i_trailers = null;
        if (p_group.getMediaLibrary().canFindMetadata(p_group, i_force))
         {
          i_trailers = pStringProviders.getDefaultInstance("async.current.metadata.trailer.uris").toString(p_group);
         }
        // Always answers {"uris":"..."}; the value is an empty string when metadata lookup is not
        // allowed or no trailers are known, and is escaped by appendJSON otherwise.
        i_result = new StringBuilder("{\"uris\":\"");
        if (pString.isValid(i_trailers))
         {
          pJSON.appendJSON(i_result,i_trailers);
         }
        i_result.append("\"}");
        return(returnJSON(p_request,i_result.toString()));
       }
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc,pPlaylistFileListDocument i_list) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
     {
      return(RESPONSE_JSON_404);
     }
   }
 }
}
