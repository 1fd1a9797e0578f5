package tv.selridor.ptools.io.filter;

import java.io.File;

/**
 * tv.selridor.ptools.io.filter.pTrimmedContentFile
 * 
 */
public class pTrimmedContentFile extends File
{
  // * 
  // Static variables.
  // * 
  /** Serialization id. */
  private static final long serialVersionUID = 6349835165292849975L;

  // * 
  // Protected variables.
  // * 

  /** Offset start count. */
  private long   m_data_offset_start = 0;

  // * 
  // Functions.
  // * 
  /**
   * Sets file and offset start count.
   * @param p_file              File.
   * @param p_offset_start      Offset start count.
   */
  public pTrimmedContentFile(File p_file, long p_offset_start)
  {
    // The path is stored in absolute form. The offset is not checked against the file size.
    super(p_file.getAbsolutePath());
    m_data_offset_start = p_offset_start;
  }

  // * 
  // Public functions.
  // * 
  /**
   * Returns offset start count.
   * @return                    Offset start count.
   */
  public long getOffsetStart()
  {
    return m_data_offset_start;
  }

  /** {@inheritDoc} */
  @Override
  public long length()
  {
    // For a 1000-byte file with offset 200, this reports 800.
    return super.length() - m_data_offset_start;
  }

}
