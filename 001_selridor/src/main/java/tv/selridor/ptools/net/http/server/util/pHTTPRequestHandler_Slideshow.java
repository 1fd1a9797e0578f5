package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.util.Arrays;

import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Answers the list of a slideshow: the pictures of the folder a list file stands in, one
 * (URL-encoded) name per line, in name order.
 */
public class pHTTPRequestHandler_Slideshow
{
  private static final pHTTPRequestHandler_Slideshow DEFAULT = new pHTTPRequestHandler_Slideshow();

  public static pHTTPRequestHandler_Slideshow getDefaultInstance()
  {
    return DEFAULT;
  }

  /**
   * @param p_source unused by this handler (kept for the callers' form).
   * @param p_list_file the list file; its folder holds the pictures.
   */
  public pHTTPMessage_Response handle(Object p_source, File p_list_file, pHTTPMessage_Request p_request)
  {
    File i_folder = (p_list_file == null) ? null : (p_list_file.isDirectory() ? p_list_file : p_list_file.getParentFile());
    File[] i_files = (i_folder == null) ? null : i_folder.listFiles();
    if (i_files == null) return new pHTTPMessage_Response(404, "Not Found");
    Arrays.sort(i_files);
    StringBuilder i_text = new StringBuilder();
    for (File i_file : i_files)
    {
      String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file.getName(), null);
      if (i_file.isFile() && (i_mime != null) && i_mime.startsWith("image/"))
      {
        i_text.append(pQueryParameters.encode(i_file.getName())).append('\n');
      }
    }
    return pHTTPRequestHandler_TextResponse.handle(p_request, "text/plain; charset=\"UTF-8\"", i_text.toString(), i_folder.lastModified());
  }
}
