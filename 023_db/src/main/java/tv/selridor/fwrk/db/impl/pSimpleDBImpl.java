/*
 * Represents one simple database held in a folder: its own settings come from simpledb.cfg inside
 * that folder, and each table is a pSimpleDBTableImpl loaded from a file in the same folder.
 * getTable creates tables on first request and caches them in a list that is also registered with
 * the manager view. close closes every cached table before closing the settings file and disposing
 * the object.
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
	///////////////////////////////////////-
	// CONSTANTS
	///////////////////////////////////////-
	public static final pConfigProperty PROP_DB_NAME = new pConfigProperty("db.(${ID}).name", null,true, false, false, false);
	public static final pConfigProperty PROP_DB_DESCRIPTION = new pConfigProperty("db.(${ID}).description", null,true, false, false, false);
	public static final String LISTID_DB_TABLES = "db.tables";
	
	///////////////////////////////////////-
	// DATA
	///////////////////////////////////////-
	private pDefaultHashtableSimpleList<String, pSimpleDBTableImpl> m_data_tables;
	private final File m_data_folder;
	private final pFilePersistentProperties m_data_props;
	
	/**
	 * Constructor for pSimpleDBImpl.
	 * @param p_folder
	 */
	public pSimpleDBImpl(final File p_folder)
	{
		super("default", p_folder.getAbsolutePath());
		m_data_folder = p_folder;
		// Settings are read from simpledb.cfg in the database folder, named after that file's path
		// and installed as this object's user properties.
		m_data_props = pFilePersistentProperties.open(new File(p_folder, "simpledb.cfg"), this, false);
		m_data_props.setName(pStringUtil.concat("User Properties (", m_data_props.getFile().getAbsolutePath(), ")"));
		setUserProperties(m_data_props);
	}
	
	///////////////////////////////////////-
	// METHODS
	///////////////////////////////////////-
	/**
	 * @see tv.selridor.ptools.util.pHasName#getName()
	 */
	@Override
	public String getName()
	{
		// Uses the configured db name when one is set, otherwise the base object's name.
		return getConfigHandler().getString(PROP_DB_NAME, (String[])null, super.getName());
	}
	
	public String getDescription()
	{
		return getConfigHandler().getString(PROP_DB_DESCRIPTION);
	}
	
	public File getFolder()
	{
		return m_data_folder;
	}

	@Override
	public synchronized pSimpleDBTable getTable(String p_name)
		throws pSimpleDBException
	{
		// The table list is created on the first getTable call and registered with the manager
		// view at that point.
		if(m_data_tables == null)
		{
			m_data_tables = new pDefaultHashtableSimpleList<>(LISTID_DB_TABLES);
			m_data_tables.setName("DB Tables");
			pDefaultManagerView.addRuntimeList(getManagerView(), m_data_tables);
		}
		// Names are normalised before lookup, so "Media.Items" and "media-items" reach the same
		// table and file; a null name throws NullPointerException here.
		p_name = p_name.toLowerCase().replace('.', '-');
		pSimpleDBTableImpl i_table = m_data_tables.get(p_name);
		if(i_table == null)
		{
			// The table is cached before it loads, and the method is synchronized, so concurrent
			// callers asking for the same name share one instance.
			m_data_tables.put(p_name, i_table = new pSimpleDBTableImpl(p_name));
			i_table.setComponentProperties(getComponentProperties());
			// The normalised name is also the table's file name inside the database folder.
			i_table.load(new File(m_data_folder, p_name));
		}
		return i_table;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return pStringUtil.concat("Simple DB (", getName(), ")");
	}

	/**
	 * @see tv.selridor.fwrk.pFrameworkObject#createManagerView()
	 */
	@Override
	public boolean createManagerView()
	{
		final boolean i_result = super.createManagerView();
		if(i_result)
		{
			pDefaultManagerView.addRuntimeList(getManagerView(), m_data_tables);
		}
		return i_result;
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close()
		throws IOException
	{
		// Tables are closed and dropped before the settings file is closed and the object
		// disposed; after the clear, a later getTable would load its tables anew.
		if(m_data_tables != null)
		{
			for (final pSimpleDBTableImpl i_table : m_data_tables.values())
			{
				i_table.close();
			}
			m_data_tables.clear();
		}
		if(m_data_props != null)
		{
			pFilePersistentProperties.close(m_data_props, this);
		}
		super.dispose();
	}
}
