package tv.selridor.ptools.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * pFileSlice represents an optional slice of a File's content.
 *
 */
public class pFileSlice implements Serializable {

  public static final String TRACE_PREFIX = "FileSlice";
  public static final long serialVersionUID = 975769995709133798L;

  /**
   * File reference.
   */
  private File m_file;

  /**
   * Start of the slice in offset bytes from the beginning (optional).
   */
  private long m_start = 0;

  /**
   * Size of the slice in bytes (optional).
   */
  private long m_size = 0;

  /**
   * Flag indicating whether the file's content has been read.
   */
  private boolean m_flag_read = false;

  /**
   * Cached data read from file.
   */
  private byte[] m_data;

  /**
   * Constructor for a pFileSlice.
   *
   * @param p_file file reference.
   * @param p_start optional start offset in bytes.
   * @param p_size optional file slice (or all) in bytes.
   */
  public pFileSlice(File p_file, long p_start, long p_size) {
    m_file = p_file;
    m_start = p_start;
    m_size = p_size;
  }

  /**
   * Gets the file reference.
   *
   * @return file.
   */
  public File getFile() {
    return m_file;
  }

  /**
   * Convenience method for reading this File's content into memory as a byte
   * array.
   *
   * @return byte array representing the File's content or null if the content
   *         cannot be read.
   * @throws FileNotFoundException if this File cannot be opened for reading.
   * @throws IOException if reading from the File cannot be performed.
   */
  public byte[] getData() throws FileNotFoundException, IOException {
    // The file is read only on the first call, and the result is cached for later calls.
    if (!m_flag_read) {
      RandomAccessFile i_fs = null;
      try {
        i_fs = new RandomAccessFile(m_file, "r");
        // The size is cast to int, so a slice must fit in one Java byte array.
        int i_size = (int) m_size;
        if (i_size < 0) {
          i_size = (int) m_file.length();
        }
        m_data = new byte[i_size];
        i_fs.seek(m_start);
        // A short read, including -1 at end of file, discards the buffer, so the method returns
        // null rather than partial data.
        if ((i_size = i_fs.read(m_data)) < m_data.length) {
          m_data = null;
        }
      } finally {
        if (i_fs != null) {
          i_fs.close();
        }
        // This is set in finally, so even a failed open or read is not retried. Later calls return
        // the cached value without touching the file.
        m_flag_read = true;
      }
    }
    return m_data;
  }
}
