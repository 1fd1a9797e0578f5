package tv.selridor.ptools.data;

import java.io.File;
import java.util.Map;

/**
 * pFileConverter defines methods for converting an object to a temporary
 * File. Subsequent calls to the convert() method of the same data source may
 * return different data sources.
 *
 */
public interface pFileConverter {

  /**
   * Converts to a File.
   *
   * @param p_options optional processing options.
   * @return temporary File.
   * @throws Throwable if File cannot be created.
   */
  public File convert(Map<String,Object> p_options) throws Throwable;
}
