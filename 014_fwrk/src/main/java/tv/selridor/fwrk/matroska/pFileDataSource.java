/*
 * Adapts a RandomAccessFile to the EBML library's DataSource so a parser can read, skip and seek
 * within a local file, and exposes that File through pFileUtil.pFileContainer. The read, skip,
 * length, pointer and seek methods catch IOException and return a sentinel instead. readByte and
 * skip return 0; read, length, getFilePointer and seek return -1. close nulls the handle, so it
 * must be the last call made.
 */
package tv.selridor.fwrk.matroska;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.ebml.io.DataSource;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.util.pFileUtil;

public class pFileDataSource
implements DataSource,
           pFileUtil.pFileContainer
{
        private File m_data_file;
  private RandomAccessFile m_data_raf;

  public pFileDataSource(File p_file)
              throws FileNotFoundException,
                     IOException
  { // constructor
    // Opens the file read-only ("r").
    this(p_file,"r");
  } // constructor

  public pFileDataSource(    File p_file,
                        String   mode)
              throws FileNotFoundException,
                     IOException
  { // constructor
    m_data_file = p_file;
    m_data_raf  = new RandomAccessFile(p_file,mode);

  } // constructor

   public void close()
  { // close
    pCloseableUtil.close(m_data_raf,
                        m_data_file);
    // Once the handle is null, any later read, skip, seek or length call throws
    // NullPointerException rather than returning a sentinel.
    m_data_raf    = null;

  } // close

  public byte readByte()
  {
    byte b;
    try
    {
          b = m_data_raf.readByte();
    }
    catch (IOException ex)
    {
      // A read error, including reaching end of file, returns 0, which callers cannot tell apart
      // from a real zero byte.
      b = 0;
    }
    return b;
  }
  
  public int read(byte[] buff)
  {
    int n;
    try
    { // try
        n = m_data_raf.read(buff);
    } // try
    catch (IOException ex)
    { // catch
        // At end of file RandomAccessFile returns -1. An I/O error returns -1 here too.
        n = -1;
    } // catch
    return n;
  } // read

  public int read(byte[] buff, int offset, int length)
  {
    int n;
    try
    { // try
        n = m_data_raf.read(buff, offset, length);
    } // try
    catch (IOException ex)
    { // catch
        // Both read overloads give -1 on error, so callers see the same value as for end of file.
        n = -1;
    } // catch
    return n;

  } // read

  public long skip(long offset)
  {
    long r;
    try
    {
      r = 0;
      while (r < offset)
      {
        // skipBytes takes an int, so large offsets are skipped in chunks of at most
        // Integer.MAX_VALUE; an offset of 3,000,000,000 takes two calls. A return of 0 at end of
        // file stops the loop, so the result can be less than offset.
        int n = m_data_raf.skipBytes((int)Math.min(offset - r, Integer.MAX_VALUE));
        if (n <= 0)
          break;
        r += n;
      }
    }
    catch (IOException ex)
    {
      // An exception throws away any progress already made and reports 0 bytes skipped.
      r = 0;
    }
    return r;
  } // skip

  public long length()
  {
    long l;
    try
    { // try
        l = m_data_raf.length();
    } // try
    catch (IOException ex)
    { // catch
        l= -1;
    } // catch
    return l;

  } // length

  public long getFilePointer()
  {
    try
    { // try
        return m_data_raf.getFilePointer();
    } // try
    catch (IOException ex)
    { // catch
        return -1;
    } // catch

  } // getFilePointer


  public boolean isSeekable()
  {
      // Always true, since RandomAccessFile can move to any position.
      return true;
  }
  
  public long seek(long pos)
  {
    try
    {      
        m_data_raf.seek(pos);
        // Returns the position read back after the seek, which is -1 if the seek fails.
        return m_data_raf.getFilePointer();
    } // try
    catch (IOException ex)
    {
        ex.printStackTrace();
        return -1;
    } // catch
    
  }

  public File getFile()
  { // getFile
    return m_data_file;

  } // getFile

} // pFileDataSource
