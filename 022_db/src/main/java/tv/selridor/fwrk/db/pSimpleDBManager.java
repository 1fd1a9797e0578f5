/*
 * Keeps one database per folder and hands back the same instance for equal File keys. Each
 * database is registered in a shared object cache, which is itself registered under pSimpleDB.
 * close removes a database from both and closes it only if this manager had it open.
 */
package tv.selridor.fwrk.db;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import tv.selridor.fwrk.db.impl.pSimpleDBImpl;
import tv.selridor.ptools.util.pObjectCache;

public class pSimpleDBManager
{
  private static pSimpleDBManager DEFAULT;
  private static final pObjectCache m_cache_data = new pObjectCache("0","Simple DBs");
  static
  {
    pObjectCache.getDefaultInstance().put(pSimpleDB.class,m_cache_data);
  }

  private HashMap<File,pSimpleDBImpl> m_data_dbs;

  public synchronized pSimpleDB getDB(File p_file)
  {
    if(m_data_dbs == null)
      m_data_dbs = new HashMap<File,pSimpleDBImpl>();
    // java.io.File compares path names, so a relative and an absolute path to one folder give two
    // databases.
    pSimpleDBImpl i_db = m_data_dbs.get(p_file);
    if(i_db == null)
    {
      m_data_dbs.put(p_file,i_db = new pSimpleDBImpl(p_file));
      m_cache_data.put(i_db,i_db);
    }
    return i_db;
  }

  public synchronized void close(pSimpleDB p_db)
    throws IOException
  {
    if(m_data_dbs == null)
      return;
    if(!(p_db instanceof pSimpleDBImpl))
      return;
    if(m_data_dbs.remove(((pSimpleDBImpl)p_db).getFolder()) != null)
    {
      p_db.close();
      m_cache_data.remove(p_db);
    }
  }

  public static synchronized pSimpleDBManager getDefaultInstance()
  {
    if(DEFAULT == null)
      DEFAULT = new pSimpleDBManager();
    return DEFAULT;
  }
}
