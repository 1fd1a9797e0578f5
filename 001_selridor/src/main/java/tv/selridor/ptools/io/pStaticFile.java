package tv.selridor.ptools.io;

import java.io.File;

/**
 * tv.selridor.ptools.io.pStaticFile
 * 
 */
public class pStaticFile extends File
{
  private static final long serialVersionUID = 5989660906428023248L;

  // * 
  // Variables.
  // * 
  /** Last modified value */
  private long              m_data_lastmodified     = 0;
  /** Flag indicating that file exists. */
  private boolean           m_flag_exists           = false;
  /** Flag indicating that file is readable. */
  private boolean           m_flag_canread          = false;
  /** Flag indicating that file is writable. */
  private boolean           m_flag_canwrite         = false;
  /** Flag indicating that file is a normal file. */
  private boolean           m_flag_isfile           = false;
  /** Flag indicating that file is a directory. */
  private boolean           m_flag_isdirectory      = false;

  // * 
  // Functions.
  // * 
  /**
   * Uses {@link File#File(String)} to pass given pathname to super.
   * Then calls initStaticFile which gathers infor of file under given path.
   * @param p_pathname          A pathname string.
   */
  public pStaticFile(String p_pathname)
  {
    // This is a snapshot. All flags and the timestamp are read once here and never refreshed, so
    // later changes on disk are not seen.
    super(p_pathname);
    initStaticFile();
  }

  private void initStaticFile()
  {
    // It calls super explicitly because the overridden getters return these fields, which still
    // hold their defaults at this point.
    m_data_lastmodified = super.lastModified();
    m_flag_exists       = super.exists();
    m_flag_canread      = super.canRead();
    m_flag_canwrite     = super.canWrite();
    m_flag_isfile       = super.isFile();
    m_flag_isdirectory  = super.isDirectory();
  }

  // * 
  // Public functions.
  // * 
  /**
   * Returns last modified time, which was set during initialization.
   * @return                    Last modified time.
   * @see java.io.File#lastModified()
   */
  @Override
  public long lastModified()
  {
    // This is the cached value. It is 0 if the file did not exist when this object was built.
    return m_data_lastmodified;
  }

  /**
   * Returns flag indicating whether file exists, which was set during 
   * initialization.
   * @return                    Flag indicating whether file exists.
   * @see java.io.File#exists()
   */
  @Override
  public boolean exists()
  {
    // This is the cached value from construction. It can differ from the file's current state.
    return m_flag_exists;
  }

  /**
   * Returns flag indicating whether file is readable, which was set during
   * initialization.
   * @return                    Flag indicating whether file is readable.
   * @see java.io.File#canRead()
   */
  @Override
  public boolean canRead()
  {
    return m_flag_canread;
  }

  /**
   * Returns flag indicating whether file is writable, which was set during
   * initialization.
   * @return                    Flag indicating whether file is writable.
   * @see java.io.File#canWrite()
   */
  @Override
  public boolean canWrite()
  {
    // This is the cached value from construction. Permission changes made later are not reflected.
    return m_flag_canwrite;
  }

  /**
   * Returns flag indicating whether file is a normal file, which was set during
   * initialization.
   * @return                    Flag indicating whether file is a normal file.
   * @see java.io.File#isFile()
   */
  @Override
  public boolean isFile()
  {
    return m_flag_isfile;
  }

  /**
   * Returns flag indicating whether file is a directory, which was set during
   * initialization.
   * @return                    Flag indicating whether file is a directory.
   * @see java.io.File#isDirectory()
   */
  @Override
  public boolean isDirectory()
  {
    return m_flag_isdirectory;
  }

}
