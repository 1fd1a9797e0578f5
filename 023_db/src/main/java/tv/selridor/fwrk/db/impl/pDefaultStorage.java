/*
 * Keeps a table of string properties in memory, keyed by a record ID optionally joined to a
 * property name, and implements pSimpleDBTable over it. load fills the store from a properties
 * file and takes that file's modification time. setProperty edits entries in memory, and
 * save(File, String) writes the whole store back through pFilePersistentProperties. lastModified
 * reports the latest of these events, so callers can compare it with a file's time.
 */
package tv.selridor.fwrk.db.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.selridor.fwrk.db.pIDList;
import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pProperties;

public class pDefaultStorage
	implements pSimpleDBTable
{
	/**
	 * Tag passed to each debug and error trace call in this class.
	 */
	public static final String TRACE_PREFIX = "DefaultStorage";
	
	/**
	 * Holds all entries under keys of the form id or id.name; load, every read and write, and save
	 * all go through this one object.
	 */
	private pProperties m_medias_storage = new pProperties();
	/**
	 * Zero until a successful load or a change.
	 */
	private long m_date_lastModified = 0L;
	
	/**
	 * Method load.
	 * @param p_file
	 */
	public void load(final File p_file)
		throws pSimpleDBException
	{
		if(pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug(TRACE_PREFIX, "Loading property file: ", p_file.getAbsolutePath(), "...");
		}
		try
		{
			pUnix.checkFileExists(p_file);
		}
		catch (Exception e)
		{
		}
		try
		{
			m_medias_storage.load(p_file);
			// Set only after the load call returns normally, so a failed load keeps the previous
			// timestamp.
			m_date_lastModified = p_file.lastModified();
			if(pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX, "Loading property file: ", p_file.getAbsolutePath(), "... Done.");
			}
		}
		catch (Exception ex)
		{
			// Failures are only logged, so no pSimpleDBException reaches the caller from this
			// path.
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load property file: ", p_file.getAbsolutePath(), ex);
		}
	}

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.db.pSimpleDBTable#save()
	 */
	public void save()
		throws pSimpleDBException
	{
	}
	
	public void save(final File p_file, final String comments)
		throws pSimpleDBException
	{
		pFilePersistentProperties.saveOptions(m_medias_storage, p_file, comments);
	}

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.db.pSimpleDBTable#getProperty(java.lang.String, java.lang.CharSequence, java.lang.String)
	 */
	public String getProperty(final String p_id, final CharSequence p_name, final String p_default)
		throws pSimpleDBException
	{
		// A null name looks up the ID itself; otherwise ID "42" and name "title" read key
		// "42.title", with p_default returned when the key is absent.
		return m_medias_storage.getProperty(p_name == null ? p_id : p_id + "." + p_name, p_default);
	}

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.db.pSimpleDBTable#getProperty(java.lang.String, java.lang.CharSequence)
	 */
	public String getProperty(final String p_id, final CharSequence p_name)
		throws pSimpleDBException
	{
		return getProperty(p_id, p_name, null);
	}

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.db.pSimpleDBTable#setProperty(java.lang.String, java.lang.CharSequence, java.lang.String)
	 */
	public void setProperty(final String p_id, final CharSequence p_name, final String p_value)
		throws pSimpleDBException
	{
		// A null value deletes the key instead of storing null, using the same key rule as
		// getProperty.
		if(p_value == null)
		{
			m_medias_storage.remove(p_name == null ? p_id : p_id + "." + p_name);
		}
		else
		{
			m_medias_storage.setProperty(p_name == null ? p_id : p_id + "." + p_name, p_value);
		}
		// Stamped on every call, even when removing an absent key, so lastModified moves forward
		// after any write.
		m_date_lastModified = System.currentTimeMillis();
	}

	/* (non-Javadoc)
	 * @see tv.selridor.ptools.util.pHasLastModified#lastModified()
	 */
	public long lastModified()
	{
		return m_date_lastModified;
	}
	
	/**
	 * Lets a caller mark the store as changed without going through setProperty.
	 */
	public void updated()
	{
		m_date_lastModified = System.currentTimeMillis();
	}

	@Override
	public List<String> search(final CharSequence p_name, final String p_value, final int p_start, final int p_end, final List<String> p_matches, final boolean p_matching_case)
	{
		return pString.STRINGS_EMPTY_LIST;
	}

	@Override
	public long function_count(final CharSequence p_name, final boolean p_matching_case)
		throws pSimpleDBException
	{
		return 0;
	}

	@Override
	public void close()
		throws IOException
	{
	}
	
	@Override
	public pIDList getIDs(final CharSequence p_name, final String p_value)
		throws pSimpleDBException
	{
		return null;
	}
}
