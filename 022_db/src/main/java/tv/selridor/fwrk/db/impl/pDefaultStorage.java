/*
 * Keeps a flat property table in memory and maps each (id, name) pair to one string key, so
 * callers read and write values as if the table had rows and columns. The table is filled from a
 * property file by load and written out with save(File, comments). It keeps a modification time,
 * taken from the file on load and from the clock on every change.
 */
package tv.selridor.fwrk.db.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pProperties;

public class pDefaultStorage implements pSimpleDBTable
{
  public static final String TRACE_PREFIX = "DefaultStorage";
  //******************************************************************
  // DEFAULT STORAGE
  //******************************************************************
  private pProperties m_medias_storage;
  /**
   * Milliseconds since the epoch; stays 0 until a load succeeds or a value is changed.
   */
  private long m_date_lastModified;

  public pDefaultStorage()
  {
    m_medias_storage = new pProperties();
    m_date_lastModified = 0;
  }

  public void load(File p_file)
    throws pSimpleDBException
  {
    if(pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug(TRACE_PREFIX,"Loading property file: ",p_file.getAbsolutePath(),"...");
    try
    {
      pUnix.checkFileExists(p_file);
    }
    catch(Exception ex)
    {
    }
    // A failed load is traced as an error and not thrown, so the table keeps its contents and the
    // timestamp keeps its old value.
    try
    {
      m_medias_storage.load(p_file);
      m_date_lastModified = p_file.lastModified();
      if(pStaticTraceImpl.isDebugEnabled())
        pStaticTraceImpl.debug(TRACE_PREFIX,"Loading property file: ",p_file.getAbsolutePath(),"... Done.");
    }
    catch(Exception ex)
    {
      pStaticTraceImpl.error(TRACE_PREFIX,"Failed to load property file: ",p_file.getAbsolutePath(),ex);
    }
  }

  public void save()
    throws pSimpleDBException
  {
  }

  public void save(File p_file,String comments)
    throws pSimpleDBException
  {
    pFilePersistentProperties.saveOptions(m_medias_storage,p_file,comments);
  }

  public String getProperty(String p_id,CharSequence p_name)
    throws pSimpleDBException
  {
    // The key is the id alone when the name is null, else the id, a dot and the name: id "m7" with
    // name "title" reads the key "m7.title".
    return m_medias_storage.getProperty(p_name == null ? p_id : p_id + "." + p_name);
  }

  public String getProperty(String p_id,CharSequence p_name,String p_default)
    throws pSimpleDBException
  {
    return m_medias_storage.getProperty(p_name == null ? p_id : p_id + "." + p_name,p_default);
  }

  public void setProperty(String p_id,CharSequence p_name,String p_value)
    throws pSimpleDBException
  {
    // A null value deletes the key instead of storing it; either way the timestamp moves to now.
    if(p_value == null)
      m_medias_storage.remove(p_name == null ? p_id : p_id + "." + p_name);
    else
      m_medias_storage.setProperty(p_name == null ? p_id : p_id + "." + p_name,p_value);
    m_date_lastModified = System.currentTimeMillis();
  }

  public long lastModified()
  {
    return m_date_lastModified;
  }

  public void updated()
  {
    m_date_lastModified = System.currentTimeMillis();
  }

  public List<String>  search(CharSequence p_name,  String p_value,  int p_start,  int p_end,  List<String>  p_matches,  boolean p_exact)
  {
   return pString.STRINGS_EMPTY_LIST;
  }

  public long function_count(CharSequence p_cname,  boolean p_distinct)
    throws pSimpleDBException
  {
   return 0;
  }

  public void close()
    throws IOException
  {
  }
}
