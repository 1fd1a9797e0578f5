package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import tv.selridor.ptools.io.pFileBrowser;
import tv.selridor.ptools.io.pRandomAccessFileFactory;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Serves the files under a folder: a request for {@code <prefix>a/b.mp3} gets the file
 * {@code <root>/a/b.mp3}; a request outside the prefix is not answered (null). Files outside the
 * folder are served only where access rights allow it (or with {@link #setAllowAnyFile(boolean)}).
 * A Range request gets the asked bytes with 206 (or 416 if they lie past the end), a request whose
 * If-Modified-Since is not before the file's date gets 304.
 */
public class pHTTPRequestHandler_FileResponse extends pAbstractHTTPRequestHandler
{
  public static final String TRACE_PREFIX = "FileResponse";

  private static final String ALIAS_FOLDER = ".alias/";
  private static final int MEMORY_CACHE_MAX_FILE_SIZE = 1024 * 1024;

  /**
   * What may be done with a file or folder.
   */
  public static class pDefaultAccessRights
  {
    /**
     * The file may be read.
     */
    public static final pDefaultAccessRights DEFAULT = new pDefaultAccessRights(true, false);

    /**
     * The file may be read and a folder listed.
     */
    public static final pDefaultAccessRights DEFAULT_FOLDER = new pDefaultAccessRights(true, true);

    /**
     * The file is not served (404).
     */
    public static final pDefaultAccessRights DEFAULT_HIDE = new pDefaultAccessRights(false, false);

    private final boolean m_flag_read;
    private final boolean m_flag_list;

    public pDefaultAccessRights(boolean p_read, boolean p_list)
    {
      super();
      m_flag_read = p_read;
      m_flag_list = p_list;
    }

    public boolean canRead()
    {
      return m_flag_read;
    }

    public boolean canList()
    {
      return m_flag_list;
    }
  }

  /**
   * Writes a file, or a part of it, as the body of a response.
   */
  public static class pSimpleFileResponse implements pHTTPMessage_Response.pBody
  {
    private final File m_data_file;
    private final long m_data_start;
    private final long m_data_length;
    private final pRandomAccessFileFactory m_data_factory;

    private pSimpleFileResponse(File p_file, long p_start, long p_length, pRandomAccessFileFactory p_factory)
    {
      super();
      m_data_file = p_file;
      m_data_start = p_start;
      m_data_length = p_length;
      m_data_factory = p_factory;
    }

    @Override
    public long getLength()
    {
      return m_data_length;
    }

    @Override
    public void write(OutputStream p_out) throws IOException
    {
      try (RandomAccessFile i_file = (m_data_factory != null) ? m_data_factory.newInstance(m_data_file, "r") : new RandomAccessFile(m_data_file, "r"))
      {
        i_file.seek(m_data_start);
        byte[] i_buffer = new byte[(int)Math.max(1, Math.min(65536, m_data_length))];
        long i_left = m_data_length;
        while (i_left > 0)
        {
          int n = i_file.read(i_buffer, 0, (int)Math.min(i_left, i_buffer.length));
          if (n < 0) throw new IOException("File shorter than expected: " + m_data_file);
          p_out.write(i_buffer, 0, n);
          i_left -= n;
        }
      }
    }

    /**
     * Answers a request for a file: 404 if it is not there, 304 if not modified since the
     * request's If-Modified-Since (unless p_ignore_since), 206 with the asked bytes for a Range
     * request (416 if they lie past the end), else 200 with the whole file.
     * @param p_type the MIME type, or null to take it from the file name.
     * @param p_factory opens the file; null for a plain RandomAccessFile.
     */
    static pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File p_file, String p_type, pRandomAccessFileFactory p_factory, boolean p_ignore_since)
    {
      if ((p_file == null) || !p_file.isFile()) return new pHTTPMessage_Response(404, "Not Found");
      long i_length = p_file.length();
      long i_date = p_file.lastModified();
      String i_type = (p_type != null) ? p_type : getMimeType(p_file);

      if (!p_ignore_since && pHTTPMessageHeaderUtil.isNotModifiedSince(p_request, i_date))
      {
        pHTTPMessage_Response i_response = new pHTTPMessage_Response(304, "Not Modified");
        i_response.setHeaderValue("Last-Modified", pHTTPMessageHeaderUtil.formatDate(i_date));
        return i_response;
      }

      long[] i_range = parseRange(p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_RANGE), i_length);
      pHTTPMessage_Response i_response;
      if (i_range == null)
      {
        i_response = new pHTTPMessage_Response(200, "OK");
        i_response.setBody(new pSimpleFileResponse(p_file, 0, i_length, p_factory));
      }
      else if (i_range.length == 0)
      {
        i_response = new pHTTPMessage_Response(416, "Range Not Satisfiable");
        i_response.setHeaderValue("Content-Range", "bytes */" + i_length);
        return i_response;
      }
      else
      {
        i_response = new pHTTPMessage_Response(206, "Partial Content");
        i_response.setHeaderValue("Content-Range", "bytes " + i_range[0] + "-" + i_range[1] + "/" + i_length);
        i_response.setBody(new pSimpleFileResponse(p_file, i_range[0], i_range[1] - i_range[0] + 1, p_factory));
      }
      i_response.setHeaderValue("Content-Type", i_type);
      i_response.setHeaderValue("Accept-Ranges", "bytes");
      i_response.setHeaderValue("Last-Modified", pHTTPMessageHeaderUtil.formatDate(i_date));
      return i_response;
    }

    /**
     * @return null to send the whole file (no Range, one not in bytes, or several ranges),
     * an empty array if the range lies past the end, else {first, last} (inclusive).
     */
    static long[] parseRange(String p_range, long p_length)
    {
      if (p_range == null) return null;
      String i_range = p_range.trim();
      if (!i_range.regionMatches(true, 0, "bytes=", 0, 6)) return null;
      i_range = i_range.substring(6).trim();
      if (i_range.indexOf(',') >= 0) return null;
      int i = i_range.indexOf('-');
      if (i < 0) return null;
      try
      {
        String i_first = i_range.substring(0, i).trim();
        String i_last = i_range.substring(i + 1).trim();
        long i_start;
        long i_end;
        if (i_first.isEmpty())
        {
          if (i_last.isEmpty()) return null;
          long i_suffix = Long.parseLong(i_last);
          if (i_suffix <= 0) return new long[0];
          i_start = Math.max(0, p_length - i_suffix);
          i_end = p_length - 1;
        }
        else
        {
          i_start = Long.parseLong(i_first);
          i_end = i_last.isEmpty() ? p_length - 1 : Math.min(Long.parseLong(i_last), p_length - 1);
          if ((i_start < 0) || (!i_last.isEmpty() && (Long.parseLong(i_last) < i_start))) return null;
        }
        if ((i_start >= p_length) || (i_end < i_start)) return new long[0];
        return new long[] { i_start, i_end };
      }
      catch (NumberFormatException ex)
      {
        return null;
      }
    }
  }

  private static final Map<String, String> MIME_TYPES = new TreeMap<String, String>();

  static
  {
    String[] i_types = new String[] {
      "html", "text/html", "htm", "text/html", "xml", "text/xml", "txt", "text/plain", "css", "text/css",
      "js", "application/javascript", "mjs", "application/javascript", "json", "application/json", "map", "application/json",
      "webmanifest", "application/manifest+json", "csv", "text/csv", "vtt", "text/vtt", "srt", "application/x-subrip",
      "m3u", "audio/x-mpegurl", "m3u8", "application/vnd.apple.mpegurl", "pls", "audio/x-scpls",
      "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "bmp", "image/bmp",
      "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon", "tif", "image/tiff", "tiff", "image/tiff", "heic", "image/heic",
      "mp3", "audio/mpeg", "m4a", "audio/mp4", "m4b", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac", "ogg", "audio/ogg",
      "oga", "audio/ogg", "opus", "audio/opus", "wav", "audio/wav", "wma", "audio/x-ms-wma", "aiff", "audio/aiff", "aif", "audio/aiff",
      "mp4", "video/mp4", "m4v", "video/x-m4v", "mov", "video/quicktime", "mkv", "video/x-matroska", "webm", "video/webm",
      "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv", "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2t",
      "m2ts", "video/mp2t", "flv", "video/x-flv", "3gp", "video/3gpp", "ogv", "video/ogg",
      "pdf", "application/pdf", "epub", "application/epub+zip", "cbz", "application/vnd.comicbook+zip", "cbr", "application/vnd.comicbook-rar",
      "zip", "application/zip", "rar", "application/vnd.rar", "gz", "application/gzip",
      "ttf", "font/ttf", "otf", "font/otf", "woff", "font/woff", "woff2", "font/woff2", "eot", "application/vnd.ms-fontobject" };
    for (int i = 0; i < i_types.length; i += 2) MIME_TYPES.put(i_types[i], i_types[i + 1]);
  }

  private final File m_data_root;
  private final String m_data_prefix;
  private final String m_data_mime;
  private final Map<String, pDefaultAccessRights> m_data_rights_files = new ConcurrentHashMap<String, pDefaultAccessRights>();
  private final ArrayList<Object[]> m_data_rights_patterns = new ArrayList<Object[]>();
  private final Map<String, File> m_data_aliases = new ConcurrentHashMap<String, File>();
  private final Map<String, Object[]> m_data_memory = new ConcurrentHashMap<String, Object[]>();
  private volatile boolean m_flag_allow_any_file;
  private volatile boolean m_flag_ignore_if_modified_since;
  private volatile boolean m_flag_trace_not_found = true;
  private volatile boolean m_flag_memory_cache;
  private volatile String m_data_default_mime;
  private volatile pFileBrowser m_data_browser;
  private volatile pRandomAccessFileFactory m_data_factory;

  /**
   * Serves one file (or the files of one folder) for any request routed to it.
   */
  public pHTTPRequestHandler_FileResponse(File p_file)
  {
    this(null, p_file, null);
  }

  /**
   * @param p_prefix the path prefix that stands for the root folder; null if requests are not
   * mapped by path (the root file is served).
   */
  public pHTTPRequestHandler_FileResponse(File p_root, String p_prefix)
  {
    this(null, p_root, p_prefix);
  }

  /**
   * @param p_mime the MIME type of every file served (null to take it from the file name).
   */
  public pHTTPRequestHandler_FileResponse(String p_mime, File p_root, String p_prefix)
  {
    super();
    m_data_mime = p_mime;
    m_data_root = p_root;
    m_data_prefix = p_prefix;
  }

  /**
   * @return the file (or root folder) this handler was made for.
   */
  public File getFile()
  {
    return m_data_root;
  }

  public String getURIPrefix()
  {
    return m_data_prefix;
  }

  public void setAllowAnyFile(boolean p_set)
  {
    m_flag_allow_any_file = p_set;
  }

  public void setIgnoreIfModifiedSince(boolean p_set)
  {
    m_flag_ignore_if_modified_since = p_set;
  }

  /**
   * Whether a file not found is reported as a warning.
   */
  public void setTraceFileNotFound(boolean p_set)
  {
    m_flag_trace_not_found = p_set;
  }

  /**
   * The MIME type of files whose name does not tell it.
   */
  public void setDefaultMIMEType(String p_mime)
  {
    m_data_default_mime = p_mime;
  }

  /**
   * Whether small files are kept in memory (until they change or {@link #clearCache()}).
   */
  public void setMemoryCache(boolean p_set)
  {
    m_flag_memory_cache = p_set;
    if (!p_set) m_data_memory.clear();
  }

  /**
   * Lists folders (where rights allow listing) through this browser instead of File.listFiles().
   */
  public void setFileBrowser(pFileBrowser p_browser)
  {
    m_data_browser = p_browser;
  }

  public void setRandomAccessFileFactory(pRandomAccessFileFactory p_factory)
  {
    m_data_factory = p_factory;
  }

  /**
   * Gives rights on a file or folder (and what is under a folder), also outside the root.
   */
  public void addAccessRights(File p_file, pDefaultAccessRights p_rights)
  {
    m_data_rights_files.put(p_file.getAbsolutePath(), p_rights);
  }

  /**
   * Gives rights on the files whose absolute path matches the pattern.
   */
  public void addAccessRights(Pattern p_pattern, pDefaultAccessRights p_rights)
  {
    synchronized (m_data_rights_patterns)
    {
      m_data_rights_patterns.add(new Object[] { p_pattern, p_rights });
    }
  }

  /**
   * Kept for callers that announce many rights to come; the map grows as needed.
   */
  public void ensureAccessRightCapacity(int p_capacity)
  {
  }

  /**
   * Makes a file (e.g. outside the root) reachable under a path of its own, and allows reading it.
   * @return the path below the prefix, not URL-encoded, e.g. "/.alias/movies/12/poster.jpg".
   */
  public CharSequence addAlias(String p_list_id, String p_id, File p_file)
  {
    String i_key = new StringBuilder().append(p_list_id).append('/').append(p_id).append('/').append(p_file.getName()).toString();
    m_data_aliases.put(i_key, p_file);
    addAccessRights(p_file, pDefaultAccessRights.DEFAULT);
    return "/" + ALIAS_FOLDER + i_key;
  }

  @Override
  public void clearCache()
  {
    m_data_memory.clear();
  }

  @Override
  public void dispose()
  {
    m_data_memory.clear();
    m_data_aliases.clear();
    m_data_rights_files.clear();
    super.dispose();
  }

  /**
   * @return the rights given for the file, by itself, a folder above it or a pattern; null if none.
   */
  private pDefaultAccessRights getAccessRights(File p_file)
  {
    if (!m_data_rights_files.isEmpty())
    {
      for (File i_file = p_file; i_file != null; i_file = i_file.getParentFile())
      {
        pDefaultAccessRights i_rights = m_data_rights_files.get(i_file.getAbsolutePath());
        if (i_rights != null) return i_rights;
      }
    }
    String i_path = p_file.getAbsolutePath();
    synchronized (m_data_rights_patterns)
    {
      for (Object[] i_entry : m_data_rights_patterns)
      {
        if (((Pattern)i_entry[0]).matcher(i_path).matches()) return (pDefaultAccessRights)i_entry[1];
      }
    }
    return null;
  }

  /**
   * Whether the file lies in the root folder, by its path (a link in the folder to elsewhere
   * counts as in it; paths climbing out with ".." do not).
   */
  private boolean isUnderRoot(File p_file)
  {
    if (m_data_root == null) return false;
    return p_file.toPath().toAbsolutePath().normalize().startsWith(m_data_root.toPath().toAbsolutePath().normalize());
  }

  /**
   * @return the file a request for the URI would be answered with (it may not exist), or null if
   * the path leaves the root.
   */
  public File getReturnedFile(pURIAndQueryParameters p_uri)
  {
    return resolve(p_uri.getPath());
  }

  /**
   * Maps a request path below the prefix to a file.
   * @return the file, or null if the path leaves the root.
   */
  private File resolve(String p_path)
  {
    if (m_data_prefix == null) return m_data_root;
    String i_path = p_path;
    String i_rel = i_path.startsWith(m_data_prefix) ? i_path.substring(m_data_prefix.length()) : i_path;
    while (i_rel.startsWith("/")) i_rel = i_rel.substring(1);
    if (i_rel.startsWith(ALIAS_FOLDER))
    {
      File i_alias = m_data_aliases.get(i_rel.substring(ALIAS_FOLDER.length()));
      if (i_alias != null) return i_alias;
    }
    for (String i_part : i_rel.split("/"))
    {
      if (i_part.equals("..")) return null;
    }
    return i_rel.isEmpty() ? m_data_root : new File(m_data_root, i_rel.replace('/', File.separatorChar));
  }

  /**
   * Gives a file to serve in place of one that does not exist (by default the same file).
   */
  protected File resolveMissingFile(pHTTPMessage_Request p_request, File p_file)
  {
    return p_file;
  }

  @Override
  public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
  {
    if ((m_data_prefix != null) && !p_request.getPath().startsWith(m_data_prefix)) return null;
    File i_file = resolve(p_request.getPath());
    if (i_file == null) return handle(p_request, new pHTTPMessage_Response(403, "Forbidden"));
    return handleImpl(p_request, i_file, m_data_mime);
  }

  /**
   * Answers a request for the given file: checks rights, lists a folder where allowed, serves a
   * file through {@link #handleImpl_File(pHTTPMessage_Request, File, String)}, then adds this
   * handler's headers and response handlers.
   * @param p_type the MIME type, or null to take it from the file name.
   */
  public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File p_file, String p_type)
  {
    pHTTPMessage_Response i_response;
    pDefaultAccessRights i_rights = getAccessRights(p_file);
    if ((i_rights != null) && !i_rights.canRead())
    {
      i_response = new pHTTPMessage_Response(404, "Not Found");
    }
    else if ((i_rights == null) && !m_flag_allow_any_file && !isUnderRoot(p_file))
    {
      i_response = new pHTTPMessage_Response(403, "Forbidden");
    }
    else
    {
      File i_file = p_file.exists() ? p_file : resolveMissingFile(p_request, p_file);
      if ((i_file != null) && i_file.isDirectory())
      {
        i_response = ((i_rights != null) && i_rights.canList()) ? list(p_request, i_file) : new pHTTPMessage_Response(403, "Forbidden");
      }
      else if ((i_file == null) || !i_file.isFile())
      {
        if (m_flag_trace_not_found && pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "File not found: ", String.valueOf(p_file));
        i_response = new pHTTPMessage_Response(404, "Not Found");
      }
      else
      {
        i_response = handleImpl_File(p_request, i_file, p_type);
      }
    }
    try
    {
      return handle(p_request, i_response);
    }
    catch (RuntimeException | Error ex)
    {
      throw ex;
    }
    catch (Throwable ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Answers with the file (see {@link pSimpleFileResponse#handleImpl}); small files come from
   * memory if the memory cache is on.
   */
  protected pHTTPMessage_Response handleImpl_File(pHTTPMessage_Request p_request, File p_file, String p_type)
  {
    String i_type = (p_type != null) ? p_type : getMimeType(p_file, m_data_default_mime);
    if (i_type == null) i_type = getMimeType(p_file);
    if (m_flag_memory_cache && (p_file.length() <= MEMORY_CACHE_MAX_FILE_SIZE) && (p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_RANGE) == null))
    {
      String i_key = p_file.getAbsolutePath();
      Object[] i_cached = m_data_memory.get(i_key);
      if ((i_cached == null) || (((Long)i_cached[0]).longValue() != p_file.lastModified()) || (((byte[])i_cached[1]).length != p_file.length()))
      {
        try
        {
          i_cached = new Object[] { Long.valueOf(p_file.lastModified()), Files.readAllBytes(p_file.toPath()) };
          m_data_memory.put(i_key, i_cached);
        }
        catch (IOException ex)
        {
          i_cached = null;
        }
      }
      if (i_cached != null)
      {
        pHTTPMessage_Response i_response = pHTTPRequestHandler_TextResponse.respond(p_request, i_type, (byte[])i_cached[1], ((Long)i_cached[0]).longValue(), m_flag_ignore_if_modified_since, true);
        i_response.setHeaderValue("Accept-Ranges", "bytes");
        return i_response;
      }
    }
    return pSimpleFileResponse.handleImpl(p_request, p_file, i_type, m_data_factory, m_flag_ignore_if_modified_since);
  }

  /**
   * Adds members describing a file or folder to a JSON object being built: name, path, folder,
   * size, lastModified, and with p_list, for a folder, the array "files" of its entries (down
   * p_depth more levels; hidden entries only with p_hidden).
   */
  public void getFolderJSON(File p_file, pJSONObjectBuilder p_out, boolean p_list, int p_depth, boolean p_hidden)
  {
    p_out.addMember("name", p_file.getName());
    p_out.addMember("path", p_file.getAbsolutePath());
    boolean i_folder = p_file.isDirectory();
    p_out.addMember("folder", i_folder);
    if (!i_folder) p_out.addMember("size", p_file.length());
    p_out.addDateMember("lastModified", p_file.lastModified());
    if (p_list && i_folder)
    {
      pFileBrowser i_browser = m_data_browser;
      File[] i_files = (i_browser != null) ? i_browser.getFiles(p_file) : p_file.listFiles();
      if (i_files == null) i_files = new File[0];
      Arrays.sort(i_files);
      p_out.addArray("files");
      for (File i_entry : i_files)
      {
        if (i_entry.isHidden() && !p_hidden) continue;
        p_out.addArrayObject();
        getFolderJSON(i_entry, p_out, p_depth > 0, p_depth - 1, p_hidden);
        p_out.closeObject();
      }
      p_out.closeArray();
    }
  }

  /**
   * @return an HTML page listing the folder.
   */
  private pHTTPMessage_Response list(pHTTPMessage_Request p_request, File p_folder)
  {
    pFileBrowser i_browser = m_data_browser;
    File[] i_files = (i_browser != null) ? i_browser.getFiles(p_folder) : p_folder.listFiles();
    if (i_files == null) i_files = new File[0];
    Arrays.sort(i_files);
    String i_base = p_request.getPath().endsWith("/") ? p_request.getPath() : p_request.getPath() + "/";
    StringBuilder i_html = new StringBuilder(256 + i_files.length * 64);
    i_html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(escape(p_folder.getName())).append("</title></head><body><ul>\n");
    for (File i_file : i_files)
    {
      String i_name = i_file.getName() + (i_file.isDirectory() ? "/" : "");
      i_html.append("<li><a href=\"").append(escape(encodePath(i_base + i_name))).append("\">").append(escape(i_name)).append("</a></li>\n");
    }
    i_html.append("</ul></body></html>\n");
    return pHTTPRequestHandler_TextResponse.respond(p_request, "text/html; charset=\"UTF-8\"", i_html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), System.currentTimeMillis(), true, false);
  }

  private static String encodePath(String p_path)
  {
    StringBuilder i_result = new StringBuilder(p_path.length() + 16);
    String[] i_parts = p_path.split("/", -1);
    for (int i = 0; i < i_parts.length; i++)
    {
      if (i > 0) i_result.append('/');
      i_result.append(pQueryParameters.encode(i_parts[i]));
    }
    return i_result.toString();
  }

  private static String escape(String p_text)
  {
    return p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * @return the MIME type by the file's extension, "application/octet-stream" if unknown.
   */
  public static String getMimeType(File p_file)
  {
    return getMimeType(p_file.getName(), "application/octet-stream");
  }

  public static String getMimeType(File p_file, String p_default)
  {
    return getMimeType(p_file.getName(), p_default);
  }

  /**
   * @return the MIME type by the extension of a file name, or p_default.
   */
  public static String getMimeType(String p_name, String p_default)
  {
    if (p_name == null) return p_default;
    int i = p_name.lastIndexOf('.');
    return (i < 0) ? p_default : getMimeTypeByExtension(p_name, i + 1, p_name.length(), p_default);
  }

  /**
   * @return the MIME type of an extension (without dot, any case), or p_default.
   */
  public static String getMimeTypeByExtension(String p_ext, String p_default)
  {
    return (p_ext == null) ? p_default : getMimeTypeByExtension(p_ext, 0, p_ext.length(), p_default);
  }

  /**
   * @return the MIME type of the extension that stands in the text between the offsets.
   */
  public static String getMimeTypeByExtension(String p_name, int p_start, int p_end, String p_default)
  {
    String i_type = MIME_TYPES.get(p_name.substring(p_start, p_end).toLowerCase(Locale.ROOT));
    return (i_type != null) ? i_type : p_default;
  }

  /**
   * @return the extensions whose MIME type is known.
   */
  public static Set<String> getMimeTypeExtensions()
  {
    return Collections.unmodifiableSet(MIME_TYPES.keySet());
  }
}
