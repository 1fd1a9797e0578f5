package tv.selridor.ptools.data;

import java.io.File;
import java.util.Map;

/**
 * pFileDataSource is a File based data source.
 *
 */
public class pFileDataSource extends pFileSliceDataSource implements pFileConverter {

  /**
   * File for this data source.
   */
  private File m_data_file;

  /**
   * Constructor for a pFileDataSource.
   *
   * @param p_file a File.
   */
  public pFileDataSource(File p_file) {
    // A size of -1 makes the slice cover the whole file, with the length measured when the data is
    // first read.
    super(new pFileSlice(p_file, 0, -1));
    m_data_file = p_file;
  }

  /**
   * Gets the File for this data source.
   *
   * @return File.
   */
  public File getFile() {
    return m_data_file;
  }

  /**
   * Returns the source File itself on every call, not a new temporary file.
   */
  @Override
  public File convert(Map<String,Object> p_options) throws Throwable {
    return getFile();
  }
}
