package tv.selridor.ptools.io.util;

import java.io.File;
import java.io.Flushable;
import java.io.IOException;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Utilities handling flushables.
 */
public class pFlushableUtil
{
  public static final Flushable[] OBJECT_EMPTY_ARRAY
                             = new Flushable[0];

  private pFlushableUtil()
  {
  }

  /**
   * Flush file resource.
   *
   * @param p_flushable           Flushable resource.
   * @param p_file                File resource.
   */
  public static void flush(final Flushable p_flushable, final File p_file)
  {
    flush(p_flushable, null, p_file);
  }

  /**
   * Flush file resource.
   *
   * @param p_flushable           Flushable resource.
   * @param p_prefix              The trace instance prefix.
   * @param p_file                File resource.
   */
  public static void flush(final Flushable p_flushable, final String p_prefix, final File p_file)
  {
    // The description is built even when p_file is null, giving "file: null" in the trace.
    flush(p_flushable, p_prefix, "file: "+((null!=p_file)?(p_file.getAbsolutePath()):("null")));
  }

  /**
   * Flush file resource.
   *
   * @param p_flushable             Flushable resource.
   * @param p_source_description    Source description, eg. filename, url, etc.
   */
  public static void flush(final Flushable p_flushable, final String p_source_description)
  {
    flush(p_flushable, null, p_source_description);
  }

  /**
   * Flush file resource.
   *
   * @param p_flushable             Flushable resource.
   * @param p_prefix                The trace instance prefix.
   * @param p_source_description    Source description, eg. filename, url, etc.
   */
  public static void flush(final Flushable p_flushable, final String p_prefix, final String p_source_description)
  {
    // A null resource is a no-op. A failing flush is logged, not rethrown, so callers cannot tell
    // whether the data reached its target.
    if (null != p_flushable)
    {
      try
      {
        p_flushable.flush();
      }
      catch (final IOException ex)
      {
        if (pStaticTraceImpl.isErrorEnabled())
        {
          pStaticTraceImpl.error(p_prefix, "Failed to flush ", p_source_description, ex);
        }
      }
    }
  }
}
