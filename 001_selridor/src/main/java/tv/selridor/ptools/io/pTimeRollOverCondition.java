package tv.selridor.ptools.io;

import java.util.Date;

/**
 * tv.selridor.ptools.io.pTimeRollOverCondition
 *
 */
public class pTimeRollOverCondition implements pRollOverCondition
{

// * 
// Variables.
// * 
  /** Default max seconds for file to allow rollover; 24 hours. */
  public static final long ROLLOVER_DEFAULT_MAXSECONDS = 86400;

  /**
   * This is an absolute deadline. Once it has passed, every later check returns true until m_date
   * is changed.
   */
  public Date             m_date                       = null;
  /**
   * The value is in seconds. 0 or less disables the interval rule, and 3600 means 3,600,000 ms
   * after the last open.
   */
  public long             m_seconds                    = ROLLOVER_DEFAULT_MAXSECONDS;
  
// * 
// Protected variables.
// * 
  /** Time when stream was last open. Used when m_seconds  set. */
  protected long          m_lastOpen                   = 0;
// * 
// Functions.
// * 
  public pTimeRollOverCondition()
  {
    
  }

  public pTimeRollOverCondition(Date p_date)
  {
    m_date = p_date;
  }
  
  public pTimeRollOverCondition(long p_seconds)
  {
    m_seconds = p_seconds;
  }
  
// * 
// Public functions.
// * 
  
  /**
   * Checks if time condition allows to rollover immediately. Check is performed based on date or seconds, one or which ever is set.
   * @param p_name              Unused.
   * @return                    true if date or seconds conditions allow to rollover otherwise false.
   * @see tv.selridor.ptools.io.pRollOverCondition#canDoRollOverNow(java.lang.String)
   */
  @Override
  public boolean canDoRollOverNow(String p_name)
  {
    // Check if date satisfies.
    if ( m_date != null
      && m_date.getTime() <= System.currentTimeMillis()
    )
    {
      // The date is checked before the interval, and either one alone allows rollover.
      return true;
    }
    // Check if seconds have passed from time when stream was last opened.
    else if( m_seconds > 0
          && m_lastOpen > 0
          && m_lastOpen <= System.currentTimeMillis() - (m_seconds * 1000)
    )
    {
      return true;
    }
    return false;
  }

  /**
   * Stores current time when stream is set.
   * @param p_name              Unused.
   * @see tv.selridor.ptools.io.pRollOverCondition#setStream(java.lang.String)
   */
  @Override
  public void setStream(String p_name)
  {
    // The stream calls this just before reopening the file, which restarts the interval.
    m_lastOpen = System.currentTimeMillis();
  }
  
}
