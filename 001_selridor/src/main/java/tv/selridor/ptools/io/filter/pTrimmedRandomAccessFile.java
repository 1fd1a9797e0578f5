package tv.selridor.ptools.io.filter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.selridor.ptools.io.pRandomAccessFileFactory;

/**
 * tv.selridor.ptools.io.filter.pTrimmedRandomAccessFile
 * 
 */
public class pTrimmedRandomAccessFile extends RandomAccessFile
{
  // * 
  // Static variables.
  // * 
  /** Factory for creating pTrimmedRandomAccessFile. */
  public static final pRandomAccessFileFactory FACTORY = new pRandomAccessFileFactory()
{
  /** {@inheritDoc} */
  @Override
  public RandomAccessFile newInstance(File p_file, String p_mode) throws FileNotFoundException
  {
    // This lets code that builds RandomAccessFile through a factory pick up the offset from a
    // pTrimmedContentFile.
    return new pTrimmedRandomAccessFile(p_file, p_mode);
  }
}
;

// * 
// Protected variables.
// * 

  /** Offset start count. */
  private long   m_data_offset_start = 0;

// * 
// Functions.
// * 
  /**
   * Checks if given file is instance of {@link pTrimmedContentFile}. If yes then
   * takes offset start count from {@link pTrimmedContentFile#getOffsetStart()}.
   * @param p_file              File to be re-used by RandomAccessFile.
   * @param p_mode              Mode. See {@link RandomAccessFile#RandomAccessFile(File, String)} for accepted values.
   */
  public pTrimmedRandomAccessFile(File p_file, String p_mode) throws FileNotFoundException
  {
    super(p_file, p_mode);
    // For any other File the offset stays 0, and the behavior matches a plain RandomAccessFile.
    if(p_file instanceof pTrimmedContentFile)
    {
      m_data_offset_start = ((pTrimmedContentFile)p_file).getOffsetStart();
      try
      {
        super.seek(m_data_offset_start);
      }
      catch(IOException e)
      {
        FileNotFoundException ex = new FileNotFoundException(e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
  }

// * 
// Public functions.
// * 

  /** {@inheritDoc} */
  @Override
  public long length() throws IOException
  {
    // This mirrors pTrimmedContentFile.length, so both report the same trimmed size.
    return super.length() - m_data_offset_start;
  }
  /** {@inheritDoc} */
  @Override
  public void seek(long p_pos) throws IOException
  {
    // Positions are relative to the offset. With offset 200, seek(50) moves to byte 250 in the
    // file, and getFilePointer then reports 50.
    super.seek(p_pos + m_data_offset_start);
  }
  /** {@inheritDoc} */
  @Override
  public long getFilePointer() throws IOException
  {
    return super.getFilePointer() - m_data_offset_start;
  }
}
