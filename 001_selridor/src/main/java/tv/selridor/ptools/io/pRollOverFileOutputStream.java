package tv.selridor.ptools.io;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.selridor.ptools.util.pArrayListUtil;

/**
 * tv.selridor.ptools.io.pRollOverFileOutputStream
 * 
 */
public class pRollOverFileOutputStream extends pFileOutputStream
{
// * 
// Variables.
// * 
	public static final String	ROLLOVER_NAMING_STD		     = "standard";
	public static final String	ROLLOVER_NAMING_TIMESTAMP		= "timestamp";
	public static final String	ROLLOVER_DEFAULT_NAMING			= ROLLOVER_NAMING_TIMESTAMP;
	/**
	 * Only the exact value "timestamp", in any letter case, selects timestamp naming. Every other
	 * string, including ROLLOVER_NAMING_STD, selects numbered suffixes.
	 */
	public String								rollOverNaming							= ROLLOVER_NAMING_TIMESTAMP;

	/** Timestamp */ 
	public final SimpleDateFormat dateFormat             = new SimpleDateFormat("-yyyy.MM.dd-HH.mm.ss");
	/**
	 * The same Date is reset and reused on every rollover. The synchronized rollOver keeps two
	 * threads from formatting it at once.
	 */
	public final Date	           now                    = new Date();
	
	/** Default max count of rolled over files. */
	public static final long    ROLLOVER_DEFAULT_MAXFILES            = 16;
	/** Max count of rolled over files. */
	public long                 rollOverFileNumber                   = ROLLOVER_DEFAULT_MAXFILES;
	
	/** Option flag to rollover data */
	public boolean 							doRollOver 															= false;
	/** Perform rollover operation only if rollOverBlock is 0. */
	public long  							  rollOverBlock														= 0;

	/** List of rollover conditions used. */
	private pArrayListUtil.pArrayList<pRollOverCondition> m_conditions = new pArrayListUtil.pOptimizedArrayList<pRollOverCondition>();

// * 
// Functions.
// * 
	public pRollOverFileOutputStream()
	{
		super();
	}
	
  	public pRollOverFileOutputStream(String p_name) throws Exception
  	{
  		super(p_name);
  	}
  	
  	public pRollOverFileOutputStream(String p_name, boolean p_append) throws Exception
  	{
  		super(p_name, p_append);
  	}
  	
  	/**
  	 * The conditions are told the file name before the parent opens the stream. The time condition
  	 * then starts its interval at this reopen.
  	 */
  	@Override
  	protected void setStream(boolean p_append) throws Exception
  	{
  		// First call setStream to conditions.
  		int    i_len = m_conditions.size();
  		for(int i    = 0; i < i_len; i++)
  		{
  			m_conditions.get(i).setStream(m_name);
  		}
  		// Then to parent itself.
  		super.setStream(p_append);
  	}
// * 
// Public functions.
// * 
  	@Override
  	public void flush() throws IOException
  	{
  		super.flush();
  		// The check runs after the data reaches the parent. The data that triggers a rollover
  		// stays in the file being rolled away.
  		rollOver();
  	}
  	@Override
  	public void write(byte[] b) throws IOException
  	{
  		super.write(b);
  		rollOver();
  	}
  	@Override
  	public void write(byte[] b, int off, int len) throws IOException
  	{
  		super.write(b, off, len);
  		rollOver();
  	}
  	@Override
  	public void write(int b) throws IOException
  	{
  		super.write(b);
  		rollOver();
  	}

  /**
   * Turn off {@link #rollOver()} by increasing {@link #rollOverBlock}.
   */
  public synchronized void startRollOverBlock()
  {
    // Blocks nest. Each start needs a matching end before rollOver can act again.
    rollOverBlock += 1;
  }
  
  /**
   * Turn on previously turned off {@link #rollOver()} by decreasing {@link #rollOverBlock}.
   */
  public synchronized void endRollOverBlock()
  {
    // An unmatched end is ignored, so the counter never goes below zero.
    if(rollOverBlock > 0)
    {
      rollOverBlock -= 1;
    }
  }

  /**
   * Checks if one of conditions allows to rollover immediately.
   * @return                    true if one of conditions allows to rollover immediately otherwise false.
   */
  protected synchronized boolean canDoRollOverNow()
  {
    int    i_len = m_conditions.size();

    for(int i    = 0; i < i_len; i++)
    {
      // One true condition is enough. With no conditions added this returns false and rollover
      // never happens.
      if(m_conditions.get(i).canDoRollOverNow(m_name))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Add given condition to rollover.
   * @param p_condition 
   */
  public synchronized void addCondition(pRollOverCondition p_condition)
  {
    m_conditions.add(p_condition);
  }

  /**
   * Perform file roll over so previous file won't be overwritten/lost.
   */
  public synchronized void rollOver()
  {
    // The conditions are checked last, after the cheap field tests. Size checks read the file from
    // disk.
    if(doRollOver
    && rollOverBlock == 0
    && m_output != null
    && m_sink == 1
    && rollOverFileNumber > 1
    && canDoRollOverNow())
    {
      File fileinfo = new File(m_name);
      try
      {
        // The file is closed before it is renamed. A failed close does not stop the rollover.
        close();
      }
      catch(Exception e)
      {
        // If cannot close => continue
      }
      String newName;
      if(!rollOverNaming.equalsIgnoreCase(ROLLOVER_NAMING_TIMESTAMP))
      {
        File   ifile, ifile_prev = null;
        newName = m_name + ".1";
        // With rollOverFileNumber 16, name.15 is deleted and name.14 to name.1 each move up one
        // number. The freed name.1 then takes the current file, so at most 15 numbered files
        // remain. ifile_prev always holds name.(i+1).
        for(long i = rollOverFileNumber - 1; i > 0; i--)
        {
          ifile = new File(m_name + '.' + i);
          // If doesn't exist -> ignore.
          if(ifile != null &&
             ifile.exists())
          {
            // If last file exists then delete it.
            if(i == rollOverFileNumber - 1)
            {
              ifile.delete();
            }
            else
            {
              // Otherwise rename to previous name.
              ifile.renameTo(ifile_prev != null ? ifile_prev : new File(m_name + '.' + (i + 1)));
            }
          }
          ifile_prev = ifile;
        }
      }
      // If was enabled then rename filename by adding timestamp.
      else
      {
        now.setTime(System.currentTimeMillis());
        // The timestamp goes before the last dot in the file name. "app.log" becomes
        // "app-yyyy.MM.dd-HH.mm.ss.log", and "app" becomes "app-yyyy.MM.dd-HH.mm.ss".
        int ext = m_name.lastIndexOf('.');
        if(ext <= Math.max(m_name.lastIndexOf('/'), m_name.lastIndexOf(File.separatorChar)))
        {
          ext = -1;
        }
        if(ext != -1)
        {
          StringBuilder i_newName = new StringBuilder();
          i_newName.append(m_name, 0, ext);
          i_newName.append(dateFormat.format(now));
          i_newName.append(m_name, ext, m_name.length());
          newName = i_newName.toString();
        }
        // If extension not found
        else
        {
          newName = m_name + dateFormat.format(now);
        }
        String i_base = newName;
        for(int n = 1; new File(newName).exists(); n++)
        {
          newName = i_base + '.' + n;
        }
      }
      // Finally rename previous outfile to newName
      boolean renamed = fileinfo.renameTo(new File(newName));
      try
      {
        // The stream reopens under the original name, with append off if the rename succeeded so
        // it starts empty, otherwise appending. The conditions are notified again.
        setStream(!renamed);
      }
      catch(Exception e)
      {
        // If cannot set stream => ignore.
      }
    }
  }

}
