package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;

import tv.selridor.ptools.string.pString;

/**
 * tv.selridor.ptools.io.pWriterList
 * 
 */
public class pWriterList extends Writer
{
// * 
// Static variables.
// * 
/** Used in converting values of {@link #m_list} to array. */
public static final Writer[]  OBJECT_EMPTY_ARRAY = new Writer[0];

// * 
// Protected variables.
// * 

  /** Map of streams to be written. */
  private LinkedHashMap<String, Writer> m_list;
  /** Array of streams of {@link #m_list}, rebuilt whenever the list changes. */
  private Writer[]                      m_streams;

// * 
// Public functions.
// * 

  /**
   * Add Writer to the end of list.
   * @param p_name Name of the stream.
   * @param p_writer              Writer stream.
   */
  public synchronized void add(String p_name, Writer p_writer)
  {
    // A null name or writer is ignored silently.
    if(p_name == null)
    {
      return;
    }
    if(p_writer == null)
    {
      return;
    }
    if(m_list == null)
    {
      m_list = new LinkedHashMap<String, Writer>();
    }
    // If map does not contain key.
    if(!m_list.containsKey(p_name))
    {
      // For a duplicate name the first writer stays and the new one is dropped. The array is still
      // rebuilt.
      m_list.put(p_name, p_writer);
    }
    // Set streams to m_streams.
    m_streams = m_list.values().toArray(OBJECT_EMPTY_ARRAY);
  }
  
  /**
   * Pop Writer out from the end of list.
   * @return                      Writer out from the end of list. If list was empty then null.
   */
  public synchronized Writer pop()
  {
    if(m_list == null)
    {
      return null;
    }
    if(m_list.size() == 0)
    {
      return null;
    }
    // LinkedHashMap keeps insertion order, so the last key is the most recently added writer.
    // Every key is copied to reach it.
    String[] i_names = m_list.keySet().toArray(pString.STRINGS_EMPTY_ARRAY);
    Writer   i_result = m_list.remove(i_names[i_names.length - 1]);
    // Set streams to m_streams.
    m_streams = m_list.values().toArray(OBJECT_EMPTY_ARRAY);
    return i_result;
  }
  
  /**
   * Get stream by name.
   * @param p_name Name of the stream.
   * @return                      Writer stream.
   */
  public synchronized Writer get(String p_name)
  {
    // It returns null both for an unknown name and when nothing was ever added.
    return m_list != null ? m_list.get(p_name) : null;
  }
  
  /**
   * Get names of streams.
   * @return                      Array of names of streams.
   */
  public synchronized String[] getNames()
  {
    return m_list != null ? m_list.keySet().toArray(pString.STRINGS_EMPTY_ARRAY) : pString.STRINGS_EMPTY_ARRAY;
  }

  /** {@inheritDoc} */
  @Override
  public synchronized void write(int c) throws IOException
  {
    // m_list and m_streams are assigned together, so a null list also means a null array. In that
    // case nothing is written.
    if(m_list != null)
    {
      for(int i = 0, i_len = m_streams.length; i < i_len; i++)
      {
        // An exception from one writer skips all writers after it.
        m_streams[i].write(c);
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void write(char[] cbuf) throws IOException
  {
    // This delegates to the synchronized overload. A null cbuf throws NullPointerException.
    write(cbuf, 0, cbuf.length);
  }
  
  /** {@inheritDoc} */
  @Override
  public synchronized void write(char[] cbuf, int off, int len) throws IOException
  {
    if(m_list != null)
    {
      for(int i = 0, i_len = m_streams.length; i < i_len; i++)
      {
        m_streams[i].write(cbuf, off, len);
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void write(String str) throws IOException
  {
    write(str, 0, str.length());
  }
  
  /** {@inheritDoc} */
  @Override
  public synchronized void write(String str, int off, int len) throws IOException
  {
    if(m_list != null)
    {
      for(int i = 0, i_len = m_streams.length; i < i_len; i++)
      {
        m_streams[i].write(str, off, len);
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public synchronized void flush() throws IOException
  {
    if(m_list != null)
    {
      for(int i = 0, i_len = m_streams.length; i < i_len; i++)
      {
        m_streams[i].flush();
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public synchronized void close() throws IOException
  {
    if(m_list != null)
    {
      IOException i_error = null;
      for(int i = 0, i_len = m_streams.length; i < i_len; i++)
      {
        // Closed writers stay in the list and are still reached by later writes.
        try
        {
          m_streams[i].close();
        }
        catch(IOException e)
        {
          if(i_error == null)
          {
            i_error = e;
          }
        }
      }
      if(i_error != null)
      {
        throw i_error;
      }
    }
  }
  
  /**
   * Number of stored streams.
   * @return                      Size of streams list.
   */
  public synchronized int size()
  {
    return m_list != null ? m_list.size() : 0;
  }
  
}
