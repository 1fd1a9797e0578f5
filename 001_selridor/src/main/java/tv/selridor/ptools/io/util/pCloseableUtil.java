package tv.selridor.ptools.io.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Utilities handling closeables.
 */
public class pCloseableUtil
{
  /**
   * Shared zero-length array. Having no elements, it can be handed out repeatedly without copying.
   */
  public static final Closeable[] OBJECT_EMPTY_ARRAY
                             = new Closeable[0];

  private pCloseableUtil()
  {
  }

  /**
   * Close file resource.
   *
   * @param p_closeable        Closeable resource.
   * @param p_file             File resource.
   */
  public static void close(final Closeable p_closeable, final File p_file)
  {
    close(p_closeable, null, p_file);
  }

  /**
   * Close file resource.
   *
   * @param p_closeable        Closeable resource.
   * @param p_prefix           The trace instance prefix.
   * @param p_file             File resource.
   */
  public static void close(final Closeable p_closeable, final String p_prefix, final File p_file)
  {
    // JarFile extends ZipFile, so the JAR test must come before the ZIP test, or JAR files would
    // be labelled as ZIP files.
    if (p_closeable instanceof JarFile )
    {
      // A null file still gives a readable description, e.g. "JAR file: null".
      close(p_closeable, p_prefix, "JAR file: "+((null!=p_file)?(p_file.getAbsolutePath()):("null")));
    }
    else
    if (p_closeable instanceof ZipFile )
    {
      close(p_closeable, p_prefix, "ZIP file: "+((null!=p_file)?(p_file.getAbsolutePath()):("null")));
    }
    else
    {
      close(p_closeable, p_prefix, "file: "+((null!=p_file)?(p_file.getAbsolutePath()):("null")));
    }
  }

  /**
   * Close file resource.
   *
   * @param p_closeable             Closeable resource.
   * @param p_source_description    Source description, eg. filename, url, etc.
   */
  public static void close(final Closeable p_closeable, final String p_source_description)
  {
    close(p_closeable, null, p_source_description);
  }

  /**
   * Close file resource.
   *
   * @param p_closeable             Closeable resource.
   * @param p_prefix                The trace instance prefix.
   * @param p_source_description    Source description, eg. filename, url, etc.
   */
  public static void close(final Closeable p_closeable, final String p_prefix, final String p_source_description)
  {
    // A null resource is ignored, so callers can close in a finally block without checking whether
    // opening succeeded.
    if (null != p_closeable)
    {
      try
      {
        p_closeable.close();
      }
      catch (final IOException ex)
      {
        // Only IOException is swallowed and logged; runtime exceptions from close() still reach
        // the caller.
        if (pStaticTraceImpl.isErrorEnabled())
        {
          pStaticTraceImpl.error(p_prefix, "Failed to close ", p_source_description, ex);
        }
      }
    }
  }

  /**
   * Close file resource.
   *
   * @param p_closeable             Closeable resource.
   * @param p_prefix                The trace instance prefix.
   * @param p_source_description    Source description, eg. filename, url, etc.
   * @param p_detail                Detail description, eg. action, operation, etc.
   */
  public static void close(final Closeable p_closeable, final String p_prefix, final String p_source_description, final String p_detail)
  {
    if (null != p_closeable)
    {
      try
      {
        p_closeable.close();
      }
      catch (final IOException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled())
        {
          pStaticTraceImpl.error(p_prefix, "Failed to close ", p_source_description, p_detail, ex);
        }
      }
    }
  }

  /**
   * Close file resource.
   * @param p_closeable             Closeable resource.
   * @param p_prefix                The trace instance prefix.
   * @param p_source_description    Source description, eg. filename, url, etc.
   */
  public static void close(final Socket p_closeable, final String p_prefix, final String p_source_description)
  {
    // This overload is chosen only when the argument's static type is Socket. It behaves like the
    // Closeable version.
    if (null != p_closeable)
    {
      try
      {
        p_closeable.close();
      }
      catch (final IOException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled())
        {
          pStaticTraceImpl.error(p_prefix, "Failed to close ", p_source_description, ex);
        }
      }
    }
  }
}
