package tv.selridor.ptools.io;

import java.io.File;

/**
 * tv.selridor.ptools.io.pSizeRollOverCondition
 *
 */
public class pSizeRollOverCondition implements pRollOverCondition
{
// * 
// Variables.
// * 
  
  /** Default size of rolled over file; 4 MB. */
  public static final long  ROLLOVER_DEFAULT_MAXSIZE = 4194304;
  /** Size of rolled over file. */
  protected long            m_rollOverSize           = ROLLOVER_DEFAULT_MAXSIZE;

// * 
// Functions.
// * 
  public pSizeRollOverCondition()
  {
    
  }
  
  /**
   * The size is in bytes and is compared with File.length.
   */
  public pSizeRollOverCondition(long p_size)
  {
    m_rollOverSize = p_size;
  }

// * 
// Public functions.
// * 

  /**
   * Checks if file size has exceeded limit to allow rollover. If set rollover size is 0 then return always true.
   * @param p_name              Name of file.
   * @return                    true if file size has exceeded limit otherwise false.
   * @see tv.selridor.ptools.io.pRollOverCondition#canDoRollOverNow(java.lang.String)
   */
  @Override
  public boolean canDoRollOverNow(String p_name)
  {
    File   i_fileinfo = new File(p_name);
  
    // The size is read from disk on every check. A missing file reports length 0, so it only
    // qualifies when the limit is 0 or less. A limit of 0 makes every check true.
    if(i_fileinfo.length() >= getRollOverMaxSize())
    {
      return true;
    }
    return false;
  }

  /**
   * Set max size of file in rollover
   * @param p_size              New max size.
   */
  public void setRollOverMaxSize(long p_size)
  {
    m_rollOverSize = p_size;
  }
  
  /**
   * Get max size of file in rollover.
   * @return                    Max size of file in rollover.
   */
  public long getRollOverMaxSize()
  {
    return m_rollOverSize;
  }

  /**
   * Doesn't do anything in this implementation. This method is only here to fulfill that interface is implemented.
   * @param p_name 
   * @see tv.selridor.ptools.io.pRollOverCondition#setStream(java.lang.String)
   */
  @Override
  public void setStream(String p_name)
  {

  }
}
