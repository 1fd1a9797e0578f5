package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /* package */ static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
  private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
  {
    private static class pHTTPRequest_Handler_Action_SuggestFilename extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_SuggestFilename() {
      }

      private HashMap<String, String> getValues(pHTTPMessage_Request p_request)
      {
        boolean i_post = p_request.getMethod().equals("POST") && pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) != null && pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType().equals("application/x-www-form-urlencoded");

        HashMap<String, String> i_values = new HashMap<String, String>();

        for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
        {
          String i_key = i_type.getID();
          String i_value = (i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) :
                                     p_request.getQueryParameter(i_type.getUnderscoreID()));

          if (i_value != null)
            i_values.put(i_key, i_value);
        }

        String i_filename_new = (i_post ? p_request.getBody_QueryParameter("filename_new") :
                                          p_request.getQueryParameter("filename_new"));

        if (i_filename_new != null)
          i_values.put("filename_new", i_filename_new);

        return i_values;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
          return i_reply;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
          return i_reply;

        HashMap<String, String> i_values = getValues(p_request);

        String i_type = pString.valueOf(i_values.get("metadata.type"), null);
        String i_current = pString.valueOf(i_values.get("filename_new"), null);
        CharSequence i_new = null;

        if (pString.equals(i_type, pMediaLibraryConstants.getTypesForTVShowMedias()))
          i_new = pTVShows_Episode.getFilename(p_document, i_current, i_type, i_values.get("metadata.title"), i_values.get("metadata.show"), i_values.get("metadata.season"), i_values.get("metadata.tv.episode"));

        if (pString.equals(i_type, "Movie"))
          i_new = pMovies_Media.getFilename(p_document, i_current, i_values.get("metadata.title"), i_values.get("metadata.year"), i_values.get("metadata.lang"));

        if (pString.equals(i_type, "Music"))
          i_new = pMusic_Song.getFilename(p_document, i_current, i_values.get("metadata.artist"), i_values.get("metadata.title"), i_values.get("metadata.album"), i_values.get("metadata.albumArtist"), i_values.get("metadata.track"));

        if (!pString.isValid(i_new))
        {
          if (p_document != null)
          {
            File i_file = p_document.getFile();

            i_new = i_file.getName();
          }
          else
          if (p_group != null)
          {
            File i_file = pFileUtil.resolveFile(new File("c:/" + p_group.getName()));

            i_new = i_file.getAbsolutePath();
          }
        }

        if (pString.isValid(i_new))
          return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "filename", i_new).toJSONString());
        else
          return pHTTPRequest_Handler_View.returnJSON(p_request, null);
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

    } // pHTTPRequest_Handler_Action_SuggestFilename


    private static class pHTTPRequest_Handler_Action_SaveAsPlaylistFile extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_SaveAsPlaylistFile() {
      }

      private void append(pFilter p_filter, StringBuilder p_result, pMediaLibrary.pMediaDocument p_document)
      {
        if (p_filter.accept(p_document))
        {
          File i_file = p_document.getResolvedFile();

          if (i_file != null)
          {
            if (pURLFileDocumentType.getDefaultInstance().accept(i_file))
            {
              p_result.append(tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString());
              p_result.append('\r');
              p_result.append('\n');
            }
            else
            {
              p_result.append(i_file.getAbsolutePath().replace('\\', '/'));
              p_result.append('\r');
              p_result.append('\n');
            }
          }
        }
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        if (p_document != null)
        {
          pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_document.getMediaLibrary());
          StringBuilder i_result = new StringBuilder();
          append(i_filter, i_result, p_document);

          return handle(p_request, i_result, p_group.getName());
        }
        else
        if (p_group != null)
        {
          pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_group.getMediaLibrary());
          StringBuilder i_result = new StringBuilder();

          for (Object i_doc : p_group.getObjectList(p_group.getListComparator()))
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
              append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);

          return handle(p_request, i_result, p_group.getName());
        }
        else
          return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        if (p_groupgroup == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_groupgroup.getMediaLibrary());
        StringBuilder i_result = new StringBuilder();

        for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
          if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
            for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
              if (i_doc instanceof pMediaLibrary.pMediaDocument)
                append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);

        return handle(p_request, i_result, p_groupgroup.getName());
      }


      private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, StringBuilder p_result, String p_name) throws Throwable
      {
        String i_sresult = p_result.toString();
        boolean i_utf8 = pString.hasNonASCIIChars(i_sresult);
        pHTTPRequestHandler_TextResponse i_response = null;

        if (i_utf8)
        {
          i_response = new pHTTPRequestHandler_TextResponse("application/text", i_sresult, System.currentTimeMillis());
          i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), new StringBuilder("inline; filename=\"").append(pFilenameUtil.toFilename(pFilenameUtil.basename(p_name))).append(".m3u8\"").toString());
        }
        else
        {
          try
          {
            String i_cp = new String(i_sresult.getBytes(), "CP1252");
            i_response = new pHTTPRequestHandler_TextResponse("text/x-mpegurl; charset=\"CP1252\"", i_cp, System.currentTimeMillis());
          }
          catch (UnsupportedEncodingException ex)
          {
            ex.printStackTrace();
            i_response = new pHTTPRequestHandler_TextResponse("application/text", p_result.toString(), System.currentTimeMillis());
          }
          pBaseStringBuilder i_inline = new pBaseStringBuilder();
          i_inline.append("inline; filename=\"");
          pFilenameUtil.toFilename(i_inline, p_name, 0, pFilenameUtil.indexOfBasename(p_name, 0, p_name.length()), '-');
          i_inline.append(".m3u\"");
          i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), i_inline.toString());
        }

        return i_response.handle(p_request);
      }
    } // pHTTPRequest_Handler_Action_SaveAsPlaylistFile


    private static class pHTTPRequest_Handler_Action_AddPictures extends pHTTPRequest_Handler_Action
    {
      private static final String[] IMAGE_URI = new String[256];
      private static final String[] IMAGE_NAME = new String[256];

      static {
        for (int i = 0; i < IMAGE_URI.length; i++)
          IMAGE_URI[i] = "image-uri" + i;

        for (int i = 0; i < IMAGE_NAME.length; i++)
          IMAGE_NAME[i] = "image-name" + i;
      }


      public pHTTPRequest_Handler_Action_AddPictures() {
      }


      private static File getTargetFile(File p_folder, String p_name) throws IOException
      {
        File i_target = new File(p_folder, p_name);
        String i_base = p_folder.getCanonicalPath();
        String i_path = i_target.getCanonicalPath();

        if (!i_base.endsWith(File.separator))
          i_base = i_base + File.separator;

        return (i_path.startsWith(i_base) ? i_target : null);
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if (!p_request.getMethod().equals("POST"))
          return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);

        if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if (!pContentTypeString.valueEquals(p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE.toString()), "application/x-www-form-urlencoded"))
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
          return i_reply;

        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
          return i_reply;

        if (p_document != null)
        {
          File i_folder = p_document.getResolvedFile();

          if (i_folder != null && i_folder.isDirectory())
          {
            if ((i_reply = handleURLFormData(p_request, i_folder)) != null)
              return i_reply;

            return pHTTPRequest_Handler_View.returnJSON(p_request, null);
          }
        }

        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      private pHTTPMessage_Response handleURLFormData(pHTTPMessage_Request p_request, File p_folder) throws URISyntaxException, Throwable
      {
        int i_n = 0;
        Object i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, "image-uri", true);

        if (i_check instanceof pHTTPMessage_Response)
          return (pHTTPMessage_Response)i_check;

        if (i_check instanceof String)
          i_n++;

        for (int i = 0; i < 1000; i++)
        {
          i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, (i < IMAGE_URI.length ? IMAGE_URI[i] : "image-uri" + i), true);

          if (i_check == null)
            break;
          else
          if (i_check instanceof pHTTPMessage_Response)
            return (pHTTPMessage_Response)i_check;
          else
          if (i_check instanceof String)
            i_n++;
        }

        HashMap<String, Object> i_options = new HashMap<String, Object>(5);

        i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
        i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
        i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), true);
        i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), true);

        StringBuilder i_errors = null;
        int i_errorc = 0;
        int i_total = 0;

        i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, "image-uri", true);

        if (i_check instanceof String)
        {
          File i_file = null;

          for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
            if ((i_file = i_handler_play.getFile(p_request, (String)i_check)) != null)
              break;

          String i_name = p_request.getBody_QueryParameter("image-name", "picture-001.jpg");

          i_options.put(pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName(), pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong(p_request.getBody_QueryParameter("image-lastModified", "0")));

          File i_fresult;

          File i_target = getTargetFile(p_folder, i_name);

          if (i_target != null && (i_fresult = pDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_file != null ? i_file.toURI() : new URI((String)i_check)), i_target, i_options)) != null)
          {
            tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().created(i_fresult);
            i_total++;
          }
          else
          {
            i_errors = new StringBuilder("{\"error_params\":[\"image-uri\"");
            i_errorc++;
          }
        }

        for (int i = 0; i < 1000; i++)
        {
          String i_param = (i < IMAGE_URI.length ? IMAGE_URI[i] : "image-uri" + i);

          i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, i_param, true);

          if (i_check == null)
            break;
          else
          if (i_check instanceof String)
          {
            File i_file = null;

            for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
              if ((i_file = i_handler_play.getFile(p_request, (String)i_check)) != null)
                break;

            String i_name = p_request.getBody_QueryParameter((i < IMAGE_NAME.length ? IMAGE_NAME[i] : "image-name" + i), "picture-001.jpg");

            i_options.put(pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName(), pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong(p_request.getBody_QueryParameter("image-lastModified" + i, "0")));

            File i_fresult;

            File i_target = getTargetFile(p_folder, (pString.isValid(i_name) ? i_name : "picture-001.jpg"));

            if (i_target != null && (i_fresult = pDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_file != null ? i_file.toURI() : new URI((String)i_check)), i_target, i_options)) != null)
            {
              if (new File(p_folder, "=Thumbs").exists())
                tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().created(i_fresult);

              i_total++;
            }
            else
            {
              if (i_errors == null)
                i_errors = new StringBuilder("{\"error_params\":[");

              if (i_errorc > 0)
                i_errors.append(',');

              i_errors.append('"');
              i_errors.append(i_param);
              i_errors.append('"');
              i_errorc++;
            }
          }
        }

        if (i_total != i_n)
        {
          i_errors.append("]}");

          pHTTPMessage_Response i_result = new pHTTPMessage_JSONResponse(i_errors.toString());

          i_result.setStatus("Error: Some pictures could not be added");

          return i_result;
        }

        return null;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument p_list) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }


      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

    } // pHTTPRequest_Handler_Action_AddPictures

  } // pHTTPRequest_Handler_View

} // pMediaLibraryHTTPViewer
