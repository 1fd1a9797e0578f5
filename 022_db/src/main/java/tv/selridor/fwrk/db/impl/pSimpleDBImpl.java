/*
 * Represents one simple database rooted at a folder, with its name and description read from
 * configuration and user properties persisted in simpledb.cfg inside that folder. Tables are
 * created on first request, loaded from a file in the folder named after the table, cached by name
 * and listed in the manager view's runtime list. close shuts every cached table, then the
 * configuration file, and then disposes the object.
 */
package tv.selridor.fwrk.db.impl;

import java.io.File;
import java.io.IOException;

import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;

public class pSimpleDBImpl
  extends pFrameworkObject
  implements pSimpleDB
{
  //******************************************************************
  // CONFIG PROPERTIES
  //******************************************************************
  public static final pConfigProperty PROP_DB_NAME = new pConfigProperty("db.(${ID}).name",null,true,false,false,false);
  public static final pConfigProperty PROP_DB_DESCRIPTION = new pConfigProperty("db.(${ID}).description",null,true,false,false,false);

  //******************************************************************
  // RUNTIME LISTS
  //******************************************************************
  public static final String LISTID_DB_TABLES = "db.tables";

  //******************************************************************
  // STORAGE
  //******************************************************************
  private pDefaultHashtableSimpleList<String,pSimpleDBTableImpl> m_data_tables;
  private final File m_data_folder;
  private final pFilePersistentProperties m_data_props;

  public pSimpleDBImpl(File p_folder)
  {
    super("default",p_folder.getAbsolutePath());
    m_data_tables = null;
    m_data_folder = p_folder;
    m_data_props = pFilePersistentProperties.open(new File(p_folder,"simpledb.cfg"),this,false);
    m_data_props.setName(pStringUtil.concat("User Properties (",m_data_props.getFile().getAbsolutePath(),")"));
    setUserProperties(m_data_props);
  }

  public String getName()
  {
    // Falls back to the inherited name when no name is configured for this database.
    return getConfigHandler().getString(PROP_DB_NAME,(String[])null,super.getName());
  }

  public String getDescription()
  {
    return getConfigHandler().getString(PROP_DB_DESCRIPTION);
  }

  public File getFolder()
  {
    return m_data_folder;
  }

  public synchronized pSimpleDBTable getTable(String p_name)
    throws pSimpleDBException
  {
    // The table map and its runtime list entry are created on the first call only.
    if(m_data_tables == null)
    {
      m_data_tables = new pDefaultHashtableSimpleList<String,pSimpleDBTableImpl>(LISTID_DB_TABLES);
      m_data_tables.setName("DB Tables");
      pDefaultManagerView.addRuntimeList(getManagerView(),m_data_tables);
    }
    // Names are normalised so that differently written names share one table and file:
    // "Media.Info" becomes "media-info", stored as the file media-info in the folder.
    p_name = p_name.toLowerCase().replace('.','-');
    pSimpleDBTableImpl i_table = m_data_tables.get(p_name);
    if(i_table == null)
    {
      // The table is cached and given the component properties before it is loaded from its file.
      m_data_tables.put(p_name,i_table = new pSimpleDBTableImpl(p_name));
      i_table.setComponentProperties(getComponentProperties());
      i_table.load(new File(m_data_folder,p_name));
    }
    return i_table;
  }

  @Override
  public String toString()
  {
    return pStringUtil.concat("Simple DB (",getName(),")");
  }

  @Override
  public boolean createManagerView()
  {
    boolean i_result = super.createManagerView();
    if(i_result)
      pDefaultManagerView.addRuntimeList(getManagerView(),m_data_tables);
    return i_result;
  }

  public void close()
    throws IOException
  {
    // Every cached table is closed and the map emptied before the configuration file is closed and
    // the object disposed.
    if(m_data_tables != null)
    {
      for(pSimpleDBTableImpl i_table: m_data_tables.values())
        i_table.close();
      m_data_tables.clear();
    }
    if(m_data_props != null)
      pFilePersistentProperties.close(m_data_props,this);
    super.dispose();
  }
}
