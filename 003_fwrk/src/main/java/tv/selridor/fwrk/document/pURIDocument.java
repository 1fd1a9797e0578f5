/*
 * Represents a document addressed by a URI. The URI is the wrapped object, and the name, full
 * name, encoding and downloaded copy live in the inherited value map. A URI that maps to a local
 * file is used in place through getFile. Any other URI is fetched once by download into a
 * temporary file cached under "internal.content.file", and saveDocumentAs copies whatever download
 * returns. A static block registers converters so generic providers can turn a document into its
 * local file or its display name.
 */
package tv.selridor.fwrk.document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURIUtil;

public class pURIDocument extends pObjectDocument<URI>
  implements pURIUtil.pURIContainer, pCanSaveDocumentAs<URI,pDocument> {
  public static final String TRACE_PREFIX = "URIDocument";

  public static final pURIDocument[] URIDOCUMENTS_EMPTY_ARRAY = new pURIDocument[] {/* empty */};

  static {
    // Register object converter
    pObjectProviders.getDefaultInstance("source.file").addObjectProvider(pURIDocument.class, new pObjectProviders.pObjectProvider<pURIDocument>() {
      // For the "source.file" provider this yields null for a URI that pURIUtil cannot turn into a
      // file, because getFile swallows the exception.
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pURIDocument p_object) {
        return p_object.getFile();
      }
    });
    // Register string converter
    pStringProviders.getDefaultInstance().addStringProvider(pURIDocument.class, new pStringProviders.pStringProvider<pURIDocument>() {
      // Only an explicit "name" value is rendered here; without one the converter returns null
      // rather than the path-based name that getName builds.
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pURIDocument p_object) {
        Object i_value = p_object.getValue("name");
        if (i_value != null) {
          return p_parent.toString(i_value);
        }
        return null;
      }
    });
  }

  public pURIDocument(URI p_uri) {
    this(null, p_uri, null);
  }

  public pURIDocument(URI p_uri, String p_encoding) {
    this(null, p_uri, p_encoding);
  }

  public pURIDocument(String p_id, URI p_uri, String p_encoding) {
    super(p_id, p_uri);
    if (p_uri == null) {
      throw new IllegalArgumentException("URI cannot be null");
    }
    setEncoding(p_encoding);
  }

  public URI getURI() {
    return getObject();
  }

  /**
   * Any failure gives null rather than an exception, and the stack trace is printed only with
   * debug tracing on. download treats that null as the sign that a network transfer is needed.
   */
  public File getFile() {
    try {
      return pURIUtil.getFile(getURI());
    } catch (final Exception e) {
      if (pStaticTraceImpl.isDebugEnabled()) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Returns the file associated with this document.
   */
  public File resolveFile() {
    return getFile();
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
    // URI.getPath is null for an opaque URI such as "urn:x", which then falls through to the whole
    // URI string.
    final String i_path = getURI().getPath();
    if (i_path != null) {
      final int i_pos = i_path.lastIndexOf('/');
      // The tail is used only when a slash exists and is not the last character. For
      // "/docs/report.pdf" the slash at index 5 passes, and concat gets "..." plus the range from
      // that slash to the end. "/docs/" (slash at 5, length 6) and "" (no slash) fall back to the
      // full URI.
      if ((i_pos >= 0) && (i_pos < (i_path.length() - 1))) {
        return pStringUtil.concat("...", i_path, i_pos, (i_path.length()));
      }
    }
    return getURI().toString();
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
    return getURI().toString();
  }

  @Override
  public boolean equals(final Object p_obj) {
    if (p_obj instanceof pURIDocument) {
      final pURIDocument i_doc = (pURIDocument) p_obj;
      // Equal URIs are not enough: the fragments must also match through fragmentEquals. When the
      // URIs differ, the superclass comparison decides.
      if (pURIUtil.equals(getURI(), i_doc.getURI())) {
        return fragmentEquals((pURIDocument) p_obj);
      }
    }
    // Do not compare URLs, but documents
    return super.equals(p_obj);
  }

  /**
   * The encoding is kept as a document value rather than a field, and a missing entry reads as
   * null.
   */
  public String getEncoding() {
    return pString.valueOf(getValue("internal.encoding"), null);
  }

  public void setEncoding(String p_encoding) {
    putValue("internal.encoding", p_encoding);
  }

  private File getContentFile() {
    final Object i_obj = getValue("internal.content.file");
    return (i_obj instanceof File) ? ((File) i_obj) : null;
  }

  /**
   * Download the document.
   */
  @SuppressWarnings("resource")
  public synchronized File download() throws Exception {
    // Check for raw file first
    if (getFile() != null) {
      return getFile();
    }
    // Check if already downloaded
    File m_content = getContentFile();
    if (m_content == null) {
      FileOutputStream i_os = null;
      InputStream i_stream = null;
      boolean i_done = false;
      // The URI is converted to a URL before the try. A relative URI or a scheme with no URL
      // handler therefore throws here, before any temporary file is created or cached.
      final URL i_url = getURI().toURL();
      final String i_surl = i_url.toString();
      try {
        final String i_name = getName();
        m_content = pFileUtil.createTempFile("url/url", i_name != null ? pFilenameUtil.basename(i_name) : "");
        // Recorded before the transfer so later calls return this file instead of downloading
        // again; cleared if the transfer fails.
        putValue("internal.content.file", m_content);
        m_content.deleteOnExit();
        i_os = new FileOutputStream(m_content);
        // FIXME use a pool of buffers!
        final byte buffer[] = new byte[1024];
        int n;
        // Progress goes out as "notify.status" property events at three points: before connecting,
        // before reading and after the copy.
        fireStatusChange(pStringUtil.concat("Connecting to ", i_surl, "..."));
        final URLConnection i_c = i_url.openConnection();
        // To be used for HTTP
        i_c.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
        i_c.connect();
        fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "..."));
        i_stream = i_c.getInputStream();
        // The copy runs in 1 KB chunks until read returns -1, and each pass writes exactly the n
        // bytes read.
        while (-1 < (n = i_stream.read(buffer))) {
          i_os.write(buffer, 0, n);
        }
        i_os.flush();
        i_os.close();
        // Nulling each stream after its explicit close tells the finally block that only streams
        // left open by a failure remain.
        i_os = null;
        i_stream.close();
        i_stream = null;
        fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "... Done."));
        i_done = true;
      } finally {
        pCloseableUtil.close(i_os, m_content);
        pCloseableUtil.close(i_stream, m_content);
        // A failed transfer resets the cache entry to null so the next call retries with a new
        // temporary file. Because the method is synchronized, no other download call sees the
        // entry in between.
        if (!i_done) {
          putValue("internal.content.file", null);
        }
      }
    }
    // Return downloaded file
    return m_content;
  }

  private void fireStatusChange(String p_status) {
    firePropertyChange("notify.status", null, p_status);
    if (pStaticTraceImpl.isDebugEnabled()) {
      pStaticTraceImpl.debug(p_status);
    }
  }

  /**
   * Accepts an existing document, returned unchanged with p_id ignored, or a URI, or a URL
   * converted with toURI. An invalid URL, any other type or null gives null, which
   * pURIListDocument skips.
   */
  public static pURIDocument create(final String p_id, final Object p_object) {
    if (p_object instanceof pURIDocument) {
      return (pURIDocument) p_object;
    } else if (p_object instanceof URI) {
      return new pURIDocument(p_id, (URI) p_object, null);
    } else if (p_object instanceof URL) {
      try {
        return new pURIDocument(p_id, ((URL) p_object).toURI(), null);
      } catch (final URISyntaxException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public void saveDocumentAs(File p_file, boolean p_catchExceptions) throws Exception {
    // For a local file URI, download returns that file itself, so the copy reads straight from the
    // source.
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
