/*
 * Holds a set of string IDs, read from or written as comma-separated text, in one of three forms
 * chosen by count: null for none, a single String for one, or a list object for more. Each
 * operation branches on the current form, and add promotes a single String to a two-element
 * pOptimizedArrayList when a second ID arrives. contains keeps a four-slot cache of recent hits,
 * and remove clears the removed ID from it. Edits set a requires-saving flag that callers read and
 * reset through requiresSaving and setRequiresSaving.
 */
package tv.selridor.fwrk.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil.pDefaultArrayList;
import tv.selridor.ptools.util.pArrayListUtil.pOptimizedArrayList;
import tv.selridor.ptools.util.pListUtil.pReadWriteList;
import tv.selridor.ptools.util.pObject;

public class pIDList
	extends pStringTrimTokenizer.pStringTrimTokenizer_Protected
	implements pObject.pCanDispose
{
	// Holds either nothing, a single String ID or a list of IDs
	private Object		m_data_ids;
	/**
	 * Set by each add and by each remove that finds its ID.
	 */
	private boolean		m_flag_requires_saving	= false;
	// Most recently matched IDs, checked before the full list
	private final String[] m_cache = new String[4];
	
	/**
	 * Constructor for pIDList
	 *
	 */
	public pIDList(final int p_capacity)
	{
		initIDList(p_capacity);
	}
	
	/**
	 * Constructor for pIDList
	 *
	 */
	public pIDList(final CharSequence p_ids)
	{
		initIDList(p_ids);
		// Parsing goes through add, which sets the flag, so it is reset here and a freshly read
		// list does not look changed.
		setRequiresSaving(false);
	}	
	
	/**
	 * Method init.  Adds the comma separated IDs.
	 * @param p_ids
	 */
	public void initIDList(final CharSequence p_ids)
	{
		// Text that pString.isValid rejects leaves the list unchanged.
		if(!pString.isValid(p_ids))
		{
			return;
		}
		// The form is chosen from the comma count only while the list is empty; otherwise tokens
		// are appended to the current form.
		if(m_data_ids == null)
		{
			final int n = pCharSequenceUtil.count(p_ids, ',');
			// With n commas there are n+1 tokens: one token is trimmed and added directly, two
			// start from null and let add promote the String, three start in a
			// pOptimizedArrayList, more start in a pDefaultArrayList of capacity n; e.g. "a, b, c"
			// has two commas and goes into a pOptimizedArrayList.
			switch(n)
			{
				case 0:
				{
					add(pCharSequenceUtil_NoRangeCheck.substring(p_ids,
							pStringUtil.trimStart(p_ids),
							pStringUtil.trimEnd(p_ids)));
					return;
				}
				case 1:
				{
					break;
				}
				case 2:
				{
					m_data_ids = new pOptimizedArrayList();
					break;
				}
				default:
				{
					m_data_ids = new pDefaultArrayList(n);
					break;
				}
			}
		}
		
		// parseTokens splits on commas and hands each token to processToken.
		parseTokens(p_ids, 0, p_ids.length(), ',');
	}
	
	/**
	 * @see tv.selridor.ptools.string.pStringTrimTokenizer#processToken(java.lang.CharSequence, int, int)
	 */
	@Override
	protected boolean processToken(final CharSequence p_str, final int p_start, final int p_end)
	{
		// Each token becomes an ID through add, so parsed IDs also set the saving flag; true is
		// returned for every token.
		add(pCharSequenceUtil_NoRangeCheck.substring(p_str, p_start, p_end));
		return true;
	}
	
	/**
	 * Prepares a list for more than one ID.
	 *
	 */
	private void initIDList(final int p_capacity)
	{
		// A capacity of 0 or 1 leaves the data null, so the first add stores a plain String.
		if(p_capacity > 1)
		{
			m_data_ids = new pDefaultArrayList(p_capacity);
		}
	}

	/**
	 * @see tv.selridor.ptools.util.pObject.pCanDispose#dispose()
	 */
	@Override
	public void dispose()
	{
		m_data_ids = null;
	}
	
	public boolean requiresSaving()
	{
		return m_flag_requires_saving;
	}
	
	/**
	 * @param p_set
	 */
	public void setRequiresSaving(final boolean p_set)
	{
		m_flag_requires_saving = p_set;
	}
	
	public boolean contains(final String p_id)
	{
		// Cache entries are checked first; a hit returns without touching the stored IDs.
		for (final String i_cached : m_cache)
		{
			if(i_cached != null && pString.fastEquals(p_id, i_cached))
			{
				return true;
			}
		}
		
		boolean i_result = false;
		if(m_data_ids instanceof pReadWriteList)
		{
			i_result = ((pReadWriteList)m_data_ids).contains(p_id);
		}
		else if(m_data_ids instanceof pOptimizedArrayList)
		{
			i_result = ((pOptimizedArrayList)m_data_ids).contains(p_id);
		}
		else if(m_data_ids != null)
		{
			i_result = ((String)m_data_ids).equals(p_id);
		}
		
		// A hit from the stored IDs fills the first empty cache slot, or, with all four taken,
		// shifts the slots right so the oldest falls off: cache [a,b,c,d] plus hit e gives
		// [e,a,b,c].
		if(i_result)
		{
			for (int i = 0; i < m_cache.length; i++)
			{
				if(m_cache[i] == null)
				{
					m_cache[i] = p_id;
					return true;
				}
			}
			System.arraycopy(m_cache, 0, m_cache, 1, m_cache.length - 1);
			m_cache[0] = p_id;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public int size()
	{
		if(m_data_ids instanceof pReadWriteList)
		{
			return ((pReadWriteList)m_data_ids).size();
		}
		else if(m_data_ids instanceof pOptimizedArrayList)
		{
			return ((pOptimizedArrayList)m_data_ids).size();
		}
		else
		{
			// A single stored String counts as one ID, null as none.
			return m_data_ids != null ? 1 : 0;
		}
	}
	
	public String get(final int i)
	{
		if(m_data_ids instanceof pReadWriteList)
		{
			return (String)((pReadWriteList)m_data_ids).get(i);
		}
		else if(m_data_ids instanceof pOptimizedArrayList)
		{
			return (String)((pOptimizedArrayList)m_data_ids).get(i);
		}
		else
		{
			// In the single-ID form only index 0 yields the ID; any other index gives null instead
			// of throwing.
			return (String)(i == 0 ? m_data_ids : null);
		}
	}

	public void add(final String p_id)
	{
		if(m_data_ids instanceof pReadWriteList)
		{
			((pReadWriteList)m_data_ids).add(p_id);
		}
		else if(m_data_ids instanceof pOptimizedArrayList)
		{
			((pOptimizedArrayList)m_data_ids).add(p_id);
		}
		else if(m_data_ids == null)
		{
			// The first ID is stored as a bare String.
			m_data_ids = p_id;
		}
		else
		{
			// A second ID turns the String into a two-element pOptimizedArrayList; no duplicate
			// check is made here in any form.
			final String i_first = (String)m_data_ids;
			m_data_ids = new pOptimizedArrayList();
			((pOptimizedArrayList)m_data_ids).add(i_first);
			((pOptimizedArrayList)m_data_ids).add(p_id);
		}
		m_flag_requires_saving = true;
	}	
	
	public boolean remove(final String p_id)
	{
		// Matching cache entries are cleared first so contains cannot report the removed ID from
		// the cache.
		for (int i = 0; i < m_cache.length; i++)
		{
			final String i_cached = m_cache[i];
			if(i_cached != null && pString.fastEquals(p_id, i_cached))
			{
				m_cache[i] = null;
			}
		}
	
		// Lists stay lists when they shrink to one or zero IDs; the flag is set only when
		// something was actually removed.
		if(m_data_ids instanceof pReadWriteList)
		{
			if(((pReadWriteList)m_data_ids).remove(p_id))
			{
				m_flag_requires_saving = true;
				return true;
			}
			else
			{
				return false;
			}
		}
		else if(m_data_ids instanceof pOptimizedArrayList)
		{
			if(((pOptimizedArrayList)m_data_ids).remove(p_id))
			{
				m_flag_requires_saving = true;
				return true;
			}
			else
			{
				return false;
			}
		}
		else if(m_data_ids != null)
		{
			if(((String)m_data_ids).equals(p_id))
			{
				m_data_ids = null;
				m_flag_requires_saving = true;
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// The text differs by form: list forms format themselves, a single ID shows as [id] and no
		// IDs as [].
		if(m_data_ids instanceof pReadWriteList)
		{
			return pString.format(((pReadWriteList)m_data_ids), ',').toString();
		}
		else if(m_data_ids instanceof pOptimizedArrayList)
		{
			return ((pOptimizedArrayList)m_data_ids).toString();
		}
		else if(m_data_ids != null)
		{
			return pStringUtil.concat("[", (String)m_data_ids, "]");
		}
		else
		{
			return "[]";
		}
	}
	
	
	
	public void writeToFile(final File p_file)
		throws IOException
	{
		// Writes the IDs joined by commas with no brackets or spaces, the text initIDList parses;
		// no IDs give an empty file, and the requires-saving flag is left as it is.
		pOutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try
		{
			final int i_len;
			i_fos = new FileOutputStream(p_file);
			i_writer = new pOutputStreamWriter(i_fos);
			if (m_data_ids instanceof pReadWriteList)
			{
				i_len = ((pReadWriteList)m_data_ids).size();
				if (i_len > 0)
				{
					for (int i = 0; i < i_len; i++)
					{
						if (i > 0)
						{
							i_writer.write(',');
						}
						i_writer.write((String)((pReadWriteList)m_data_ids).get(i));
					}
				}
				else
				{
					i_writer.write("");
				}
			}
			else if (m_data_ids instanceof pOptimizedArrayList)
			{
				i_len = ((pOptimizedArrayList)m_data_ids).size();
				if (i_len > 0)
				{
					for (int i = 0; i < i_len; i++)
					{
						if (i > 0)
						{
							i_writer.write(',');
						}
						i_writer.write((String)((pOptimizedArrayList)m_data_ids).get(i));
					}
				}
				else
				{
					i_writer.write("");
				}
			}
			else if (m_data_ids != null)
			{
				i_writer.write((String)m_data_ids);
			}
			else
			{
				i_writer.write("");
			}
			i_writer.flush();
			i_fos.flush();
		}
		finally
		{
			// Writer and stream are both closed in finally even when a write fails, the writer
			// first since it wraps the stream.
			pCloseableUtil.close(i_writer, "File Writer");
			pCloseableUtil.close(i_fos, "File Writer");
		}
	}
}
