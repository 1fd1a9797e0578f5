package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Media Library HTTP Viewer.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  /**
   * Request delegate handler.
   */
  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
  {
    private abstract static class pHTTPRequest_Handler_Action_Document
    {
      public pHTTPRequest_Handler_Action_Document()
      {
      }

      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_root,
          pMediaLibrary.pMediaDocument p_doc) throws Throwable;
    }

    private abstract static class pHTTPRequest_Handler_Action_ManageItem extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_ManageItem()
      {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_doc, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // explicit handling for document
        // behave like being empty at other levels
        if (p_doc != null)
        {
          // fetch sources, either a single play_url or numbered play_url0, play_url1, ...
          String i_play_url;
          ArrayList<String> i_play_urls = new ArrayList<String>();

          i_play_url = p_request.getBody_QueryParameter("play_url");

          if (!pString.isValid(i_play_url))
          {
            for (int i = 0; i < 1000000; i++)
            {
              i_play_url = p_request.getBody_QueryParameter("play_url" + i);

              if (!pString.isValid(i_play_url))
              {
                break;
              }

              i_play_urls.add(i_play_url);
            }

            if (i_play_urls.size() < 1)
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
            }
          }
          else
          {
            i_play_urls.add(i_play_url);
          }

          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if (!pString.isValid(i_to))
          {
            return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
          }

          File i_folder_to = new File(i_to);

          if (!i_folder_to.exists())
          {
            return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
          }

          if (!i_folder_to.isDirectory())
          {
            return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");
          }

          // resolve the session
          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
          pHTTPRequest_Handler_Play.pSession i_play_session = getPlaySession(null, p_doc, i_session);

          if (i_play_session == null)
          {
            return null;
          }

          // check the Play session
          if (i_play_session.getFirstFile() == null)
          {
            return null;
          }

          for (String i_item_url : i_play_urls)
          {
            // ignore query parameters
            i_item_url = new pURIAndQueryParameters(i_item_url).getPath();

            // resolve source file relative to the Play session folder
            File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_item_url));

            if (!i_source.exists())
            {
              return new pHTTPMessage_Response(200, "Error: Source file does not exist");
            }

            if (!i_source.isFile())
            {
              return new pHTTPMessage_Response(200, "Error: Source file is not a file");
            }

            // process
            if (!process(i_source, new File(i_folder_to, i_source.getName())))
            {
              return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else
        {
          return RESPONSE_JSON_404;
        }

      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
          pMediaLibrary.pMediaDocument p_doc, pPlaylistFileListDocument i_list) throws Throwable
      {
        return RESPONSE_JSON_404;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_grp_grp,
          pHTTPRequest_Handler_Play p_handler) throws Throwable
      {
        return RESPONSE_JSON_404;
      }

      protected abstract boolean process(File p_source, File p_target) throws Throwable;
    }

    private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
    {
      public pHTTPRequest_Handler_Action_CopyItem()
      {
      }

      @Override
      protected boolean process(File p_source, File p_target) throws Throwable
      {
        pUnix.copyFile(p_source, p_target);

        return true;
      }

    }

    private static class pHTTPRequest_Handler_Action_Copy extends pHTTPRequest_Handler_Action_CopyItem
    {
      public pHTTPRequest_Handler_Action_Copy()
      {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_doc, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        if (p_doc != null)
        {
          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if ((i_reply = checkTarget(i_to)) != null)
          {
            return i_reply;
          }

          File i_folder_to = new File(i_to);

          if ((i_reply = checkTarget(i_folder_to)) != null)
          {
            return i_reply;
          }

          // resolve source file
          File i_source = p_doc.getResolvedFile();

          if ((i_reply = checkSource(i_source)) != null)
          {
            return i_reply;
          }

          // copy
          if (!process(i_source, new File(i_folder_to, i_source.getName())))
          {
            return pHTTPRequest_Handler.RESPONSE_JSON_500;
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else if (i_group != null)
        {
          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if ((i_reply = checkTarget(i_to)) != null)
          {
            return i_reply;
          }

          File i_folder_to = new File(i_to);

          if ((i_reply = checkTarget(i_folder_to)) != null)
          {
            return i_reply;
          }

          // validate all sources before copying
          for (Object i_doc : i_group.getObjectList())
          {
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
            {
              if ((i_reply = checkSource((pMediaLibrary.pMediaDocument)i_doc)) != null)
              {
                return i_reply;
              }
            }
          }

          for (Object i_doc : i_group.getObjectList())
          {
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
            {
              // resolve source file
              File i_source = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();

              if ((i_reply = checkSource(i_source)) != null)
              {
                return i_reply;
              }

              // copy
              if (!process(i_source, new File(i_folder_to, i_source.getName())))
              {
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
              }
            }
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else
        {
          // return the unsuccessful result
          return RESPONSE_JSON_404;
        }
      }

      private pHTTPMessage_Response checkTarget(String i_to)
      {
        if (!pString.isValid(i_to))
        {
          return new pHTTPMessage_Response(403, "Error: Missing or invalid to parameter");
        }

        return null;
      }

      private pHTTPMessage_Response checkTarget(File i_folder_to)
      {
        if (!i_folder_to.exists())
        {
          return new pHTTPMessage_Response(403, "Error: Target folder does not exist");
        }

        if (!i_folder_to.isDirectory())
        {
          return new pHTTPMessage_Response(403, "Error: Target folder is not a folder");
        }

        return null;
      }

      private pHTTPMessage_Response checkSource(pMediaLibrary.pMediaDocument i_doc)
      {
        return checkSource(i_doc.getResolvedFile());
      }

      private pHTTPMessage_Response checkSource(File i_source)
      {
        if (i_source == null)
        {
          return new pHTTPMessage_Response(403, "Error: Source file does not exist");
        }

        if (!i_source.exists())
        {
          return new pHTTPMessage_Response(403, "Error: Source file does not exist");
        }

        if (!i_source.isFile())
        {
          return new pHTTPMessage_Response(403, "Error: Source file is not a file");
        }

        return null;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_grp_grp,
          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        if (p_grp_grp != null)
        {
          // fetch target
          String i_to = p_request.getQueryParameter("to");

          if ((i_reply = checkTarget(i_to)) != null)
          {
            return i_reply;
          }

          File i_folder_to = new File(i_to);

          if ((i_reply = checkTarget(i_folder_to)) != null)
          {
            return i_reply;
          }

          Object[] i_groups = p_grp_grp.getObjectList();

          // validate all sources of all sub-groups before copying
          for (Object i_group : i_groups)
          {
            if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
            {
              // non-recursive one-level file indexing
              for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList())
              {
                if (i_doc instanceof pMediaLibrary.pMediaDocument)
                {
                  if ((i_reply = checkSource((pMediaLibrary.pMediaDocument)i_doc)) != null)
                  {
                    return i_reply;
                  }
                }
              }
            }
          }

          for (Object i_group : i_groups)
          {
            if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
            {
              // non-recursive one-level file indexing
              for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList())
              {
                if (i_doc instanceof pMediaLibrary.pMediaDocument)
                {
                  // resolve source file
                  File i_source = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();

                  if ((i_reply = checkSource(i_source)) != null)
                  {
                    return i_reply;
                  }

                  // copy
                  if (!process(i_source, new File(i_folder_to, i_source.getName())))
                  {
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                  }
                }
              }
            }
          }

          // return the successful result
          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }
        else
        {
          // return the unsuccessful result
          return RESPONSE_JSON_404;
        }
      }
    }

    private static class pHTTPRequest_Handler_Action_MoveItem extends pHTTPRequest_Handler_Action_Document
    {
      public pHTTPRequest_Handler_Action_MoveItem()
      {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix,
          pMediaLibrary.pMediaDocument p_doc) throws Throwable
      {
        // check session
        pHTTPMessage_Response i_reply = checkAuth(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        // check for admin role
        i_reply = checkAdminRole(p_request);

        if (i_reply != null)
        {
          return i_reply;
        }

        if (p_doc != null)
        {
          // fetch sources, either a single play_url or numbered play_url0, play_url1, ...
          String i_play_url;
          ArrayList<String> i_play_urls = new ArrayList<String>();

          i_play_url = p_request.getBody_QueryParameter("play_url");

          if (!pString.isValid(i_play_url))
          {
            for (int i = 0; i < 1000000; i++)
            {
              i_play_url = p_request.getBody_QueryParameter("play_url" + i);

              if (!pString.isValid(i_play_url))
              {
                break;
              }

              i_play_urls.add(i_play_url);
            }

            if (i_play_urls.size() < 1)
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
            }
          }
          else
          {
            i_play_urls.add(i_play_url);
          }

          // resolve the session
          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
          pHTTPRequest_Handler_Play.pSession i_play_session = getPlaySession(null, p_doc, i_session);

          if (i_play_session == null)
          {
            return null;
          }

          // check the Play session
          if (i_play_session.getFirstFile() == null)
          {
            return null;
          }

          // fetch target
          File i_folder_to = null;
          String i_to_url = p_request.getQueryParameter("to_url");
          String i_to = p_request.getQueryParameter("to");

          if (!pString.isValid(i_to_url) && !pString.isValid(i_to))
          {
            return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
          }

          // resolve the target folder from the media item addressed by the URL
          if (pString.isValid(i_to_url))
          {
            String i_list_id = pHTTPRequest_Handler_View.getListIDFromURL(p_url_prefix, i_to_url);

            if (!pString.isValid(i_list_id))
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
            }

            String i_id = pHTTPRequest_Handler_View.getObjectIDFromURL(p_url_prefix, i_to_url);

            if (!pString.isValid(i_id))
            {
              return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
            }

            pMediaLibrary.pMediaDocument i_doc = p_doc.getMediaLibrary().getMediaDocumentByID(i_list_id, i_id);

            if (i_doc != null)
            {
              i_folder_to = i_doc.getResolvedFile();

              if (i_folder_to == null)
              {
                return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
              }
            }
            else
            {
              pMediaLibrary.pMediaDocumentGroup i_group = p_doc.getMediaLibrary().getMediaDocumentGroupByID(i_list_id, i_id);

              if (i_group != null)
              {
                i_folder_to = i_group.getResolvedFile();

                if (i_folder_to == null)
                {
                  return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
                }
              }
            }
          }
          else if (pString.isValid(i_to))
          {
            i_folder_to = new File(i_to);
          }

          if (i_folder_to != null)
          {
            if (!i_folder_to.exists())
            {
              return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
            }

            if (!i_folder_to.isDirectory())
            {
              return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");
            }

            boolean i_replace = pHTTPRequest_Handler_View.getBoolean(p_request, "replace", false);
            boolean i_rename = pHTTPRequest_Handler_View.getBoolean(p_request, "rename", true);

            for (String i_item_url : i_play_urls)
            {
              // ignore query parameters
              i_item_url = new pURIAndQueryParameters(i_item_url).getPath();

              // resolve source file relative to the Play session folder
              File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_item_url));

              if (!i_source.exists())
              {
                return new pHTTPMessage_Response(200, "Error: Source file does not exist");
              }

              if (!i_source.isFile())
              {
                return new pHTTPMessage_Response(200, "Error: Source file is not a file");
              }

              // check source against target
              File i_new = new File(i_folder_to, i_source.getName());

              if (i_new.equals(i_source))
              {
                continue;
              }

              if (i_new.exists() && !i_replace)
              {
                // try to rename to the next unused ordinal name e.g. (2), (3), ...
                if (i_rename)
                {
                  for (int i = 2; i < 100; i++)
                  {
                    String i_name = pFilenameUtil.removeExtension(i_source.getName());
                    String i_ext = pFilenameUtil.getExtension(i_source.getName());
                    i_new = new File(i_folder_to, i_name + " (" + i + ")" + i_ext);

                    if (!i_new.exists())
                    {
                      break;
                    }
                  }
                }
              }

              if (i_new.exists() && !i_replace)
              {
                return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
              }

              // move
              if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new))
              {
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
              }
            }

            // return the successful result
            return pHTTPRequest_Handler.RESPONSE_JSON_200;
          }
          else
          {
            // target could not be resolved
            return new pHTTPMessage_Response(422, "Error: Target folder cannot be found");
          }

        }
        else
        {
          // return the unsuccessful result
          return RESPONSE_JSON_404;
        }
      }


    }

  }

}
