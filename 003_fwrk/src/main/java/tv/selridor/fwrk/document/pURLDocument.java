/*
 * Represents a document addressed by a URL, like the URI-based document but with the encoding and
 * the downloaded copy held in fields instead of the value map. A URL that maps to a local file is
 * used in place. Any other URL is fetched once by download into a temporary file cached in
 * m_content, and saveDocumentAs copies whatever download returns. Static converters let generic
 * providers turn a document into its local file or its "name" value.
 */
package tv.selridor.fwrk.document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURLUtil;

public class pURLDocument extends pObjectDocument<URL>
  implements pURLUtil.pURLContainer, pCanSaveDocumentAs<URL,pDocument> {
  public static final String TRACE_PREFIX = "URLDocument";

  public static final pURLDocument[] URLDOCUMENTS_EMPTY_ARRAY = new pURLDocument[] {/* empty */};

  /**
   * This is a plain field, so getValue does not see it. It is set by the constructor, and
   * pURLListDocument passes in its own encoding.
   */
  private String m_encoding;


  /**
   * Cached download target: null until a download succeeds, reset to null if one fails, and not
   * set when getFile finds a local file.
   */
  private File m_content;

  static {
    // Register object converter
    pObjectProviders.getDefaultInstance("source.file").addObjectProvider(pURLDocument.class, new pObjectProviders.pObjectProvider<pURLDocument>() {
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pURLDocument p_object) {
        return p_object.getFile();
      }
    });
    // Register string converter
    pStringProviders.getDefaultInstance().addStringProvider(pURLDocument.class, new pStringProviders.pStringProvider<pURLDocument>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pURLDocument p_object) {
        Object i_value = p_object.getValue("name");
        if (i_value != null) {
          return p_parent.toString(i_value);
        }
        return null;
      }
    });
  }

  public pURLDocument(URL p_url) {
    this(null, p_url, null);
  }

  public pURLDocument(URL p_url, String p_encoding) {
    this(null, p_url, p_encoding);
  }

  public pURLDocument(String p_id, URL p_url, String p_encoding) {
    super(p_id, p_url);
    if (p_url == null) {
      throw new IllegalArgumentException("URL cannot be null");
    }
    setEncoding(p_encoding);
  }

  public URL getURL() {
    return getObject();
  }

  /**
   * Only an unsupported-encoding failure is caught and traced, giving null. That null is what
   * tells download a transfer is needed.
   */
  public File getFile() {
    try {
      return pURLUtil.getFile(getURL());
    } catch (final pUnsupportedEncodingException ex) {
      pUnsupportedEncodingException.trace(TRACE_PREFIX, ex);
      return null;
    }
  }

  /**
   * Returns the document name, null if null.
   */
  @Override
  public String getName() {
    // Try to use the optional value
    final Object i_value = getValue("name");
    if (i_value != null) {
      return pStringProviders.getDefaultInstance().toString(i_value);
    }
    final String i_path = getURL().getPath();
    if (i_path != null) {
      final int i_pos = i_path.lastIndexOf('/');
      // Same rule as the URI document: "/docs/report.pdf" is named from its last slash onward. A
      // path ending in '/' or an empty path falls back to the full URL text.
      if ((i_pos >= 0) && (i_pos < (i_path.length() - 1))) {
        return pStringUtil.concat("...", i_path, i_pos, (i_path.length()));
      }
    }
    return getURL().toString();
  }

  /**
   * Returns the full document name, null if null.Full name should be an absolute name for external file
   */
  @Override
  public String getFullName() {
    // Try to use the optional value
    final Object i_value = getValue("fullName");
    if (i_value != null) {
      return pStringProviders.getDefaultInstance().toString(i_value);
    }
    return getURL().toString();
  }

  @Override
  public boolean equals(final Object p_obj) {
    if (p_obj instanceof pURLDocument) {
      // Equality between two URL documents depends only on the wrapped URLs, not on name, encoding
      // or other values. Any other argument goes to the superclass.
      return getURL().equals(((pURLDocument) p_obj).getURL());
    } else {
      return super.equals(p_obj);
    }
  }

  public String getEncoding() {
    return this.m_encoding;
  }

  public void setEncoding(String p_encoding) {
    this.m_encoding = p_encoding;
  }

  /**
   * Download the document.
   */
  public synchronized File download() throws Exception {
    // Check for raw URL first
    if (getFile() != null) {
      return getFile();
    }
    // Check if already downloaded
    if (this.m_content == null) {
      FileOutputStream i_os = null;
      InputStream i_stream = null;
      boolean i_done = false;
      final URL i_url = getURL();
      final String i_surl = i_url.toString();
      try {
        final String i_name = getName();
        // Cached in m_content before the transfer and cleared if it fails; the name ends with the
        // basename of getName().
        this.m_content = pFileUtil.createTempFile("url/url", i_name != null ? pFilenameUtil.basename(i_name) : "");
        this.m_content.deleteOnExit();
        i_os = new FileOutputStream(this.m_content);
        // FIXME use a pool of buffers!
        final byte buffer[] = new byte[1024];
        int n;
        // Progress goes out as "notify.status" property events before connecting, before reading
        // and after the copy.
        fireStatusChange(pStringUtil.concat("Connecting to ", i_surl, "..."));
        final URLConnection i_c = i_url.openConnection();
        // To be used for HTTP
        i_c.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
        i_c.connect();
        fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "..."));
        i_stream = i_c.getInputStream();
        // The copy runs in 1 KB chunks until read returns -1, writing exactly the n bytes read
        // each time.
        while (-1 < (n = i_stream.read(buffer))) {
          i_os.write(buffer, 0, n);
        }
        i_os.flush();
        i_os.close();
        // Nulling the streams after their explicit close leaves the finally block only the ones a
        // failure left open.
        i_os = null;
        i_stream.close();
        i_stream = null;
        fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "... Done."));
        i_done = true;
      } finally {
        pCloseableUtil.close(i_os, i_url.toString());
        pCloseableUtil.close(i_stream, i_url.toString());
        // Any exception, including one from createTempFile, leaves m_content null so a later call
        // starts over. Because the method is synchronized, no other download call sees the partial
        // cache.
        if (!i_done) {
          this.m_content = null;
        }
      }
    }
    // Return downloaded file
    return this.m_content;
  }

  private void fireStatusChange(String p_status) {
    firePropertyChange("notify.status", null, p_status);
    if (pStaticTraceImpl.isDebugEnabled()) {
      pStaticTraceImpl.debug(p_status);
    }
  }

  @Override
  public void saveDocumentAs(File p_file, boolean p_catchExceptions) throws Exception {
    // For a file URL, download returns that file itself, so the copy reads directly from it.
    final File i_content = download();
    if (i_content == null) {
      throw new Exception("Failed to download document content...");
    }
    if (pStaticTraceImpl.isInfoEnabled()) {
      pStaticTraceImpl.info(TRACE_PREFIX,
                            "Copying document into: ",
                            p_file.getAbsolutePath(),
                            "...");
    }
    pUnix.copyFile(i_content, p_file);
    if (pStaticTraceImpl.isInfoEnabled()) {
      pStaticTraceImpl.info(TRACE_PREFIX,
                            "Copying document into: ",
                            p_file.getAbsolutePath(),
                            "... Done.");
    }
  }
}
