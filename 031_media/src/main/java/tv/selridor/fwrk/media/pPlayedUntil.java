/*
 * Stores the same per-user values as its parent, except that a merged value replaces the stored
 * one instead of only raising it, so the most recently merged value wins.
 */
package tv.selridor.fwrk.media;

import java.io.File;

import tv.selridor.ptools.lang.util.pLongUtil;

public class pPlayedUntil extends pPlayLastDate
{	
	/**
	 * Hides the parent constant; warnings written by the parent's parsing code still use the
	 * parent's prefix.
	 */
	public static final String TRACE_PREFIX = "PlayedUntil";
	
	public pPlayedUntil()
	{
		super();
	}
	
	public pPlayedUntil(CharSequence p_state_value, File p_file)
	{
		super(p_state_value, p_file);
	}
	
	/**
	 * With 5000 stored, merging "=1200" stores 1200 where the parent would keep 5000; a count of 0
	 * still removes the entry.
	 */
	@Override
	protected void mergeImpl(String i_name, String p_value, int p_value_start, int p_value_end)
	{
		try
 		{
			long i_count = pLongUtil.parsePositiveLong(p_value, p_value_start, p_value_end, 10);
			
			synchronized(m_data_counters)
 			{
				long i_result = m_data_counters.get(i_name);
				if (i_result < 0)
				{
					m_data_counters.put(i_name, i_count);
				}
				else
				{
					if (i_count <= 0)
 					{
						m_data_counters.remove(i_name);
 					}
					else
 					{
						m_data_counters.put(i_name, i_count);						
					}
				}
			}
 		}
		catch(Exception ex) { }
	}
	
	static public long getPlayedUntil(CharSequence p_state_value, File p_file, String p_username)
	{
		return getPlayLastDate(p_state_value, p_file, p_username);
	}
	
}
