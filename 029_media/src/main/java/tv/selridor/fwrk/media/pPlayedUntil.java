/*
 * Holds the per-user "played until" position text, in the same token format and with the same
 * parsing, formatting and locking as its superclass. The one change is the merge rule: an incoming
 * positive value always replaces the stored one instead of only a later one. getPlayedUntil reads
 * one user's value straight from the text.
 */
package tv.selridor.fwrk.media;

import java.io.File;

import tv.selridor.ptools.lang.util.pLongUtil;

/**
 * "to-play-from"-date:
 * 
 *  [metadata.played.until=][{username}=]0..n[ {username2}=0..m]			=> e.g. [metadata.played.until=1355787441 kodi=1355787441 user=1355787441]
 *  Note: a value without username belongs to the system user.
 *  
 */
public class pPlayedUntil extends pPlayLastDate
{
	public final static String TRACE_PREFIX		= "PlayedUntil";
	
	//******************************************************************************************************************
	
	public pPlayedUntil() {}
	
	/**
	 * init with a default value, e.g. "1072706765"
	 */
	public pPlayedUntil(final CharSequence p_state_value, final File p_file)
	{
		super(p_state_value, p_file);
	}
	
	/**
	 * Unlike the superclass, a positive incoming value overwrites even when it is smaller: stored
	 * 200 and incoming 50 gives 50. An incoming value of 0 or less still removes an existing
	 * entry.
	 */
	@Override
	protected void mergeImpl(final String i_name, final String p_value, final int p_value_start, final int p_value_end)
	{
		// overrule!
		try
		{
			// "1072706765"
			final long i_count = pLongUtil.parsePositiveLong(p_value, p_value_start, p_value_end, 10);
			synchronized(m_data_counters)
			{
				final long i_result = m_data_counters.get(i_name, -1);
				if(i_result < 0)
					m_data_counters.put(i_name, i_count);
				else if(i_count <= 0) // overrule!
					m_data_counters.remove(i_name);
				else // override
					m_data_counters.put(i_name, i_count);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
    public static long getPlayedUntil(final CharSequence p_state_value, final File p_file, final String p_username)
	{
		return getPlayLastDate(p_state_value, p_file, p_username);
	}

}
