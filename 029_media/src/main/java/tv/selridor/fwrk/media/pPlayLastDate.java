/*
 * Keeps a per-user "last played" timestamp for one media item, read from and written back to a
 * space-separated text such as "kodi=1273644329375 user=1273644329375", where a bare number
 * belongs to the system user. The constructor parses the text into a name-to-long map, and the
 * getters, update, reset and merge then read or change that map under a lock on it. merge applies
 * a second text entry by entry through the overridable mergeImpl, which keeps the later time, and
 * toString writes the map back in the same token format. getPlayLastDate reads one user's value
 * straight from a text without building an object.
 */
package tv.selridor.fwrk.media;

import java.io.File;
import java.util.Date;
import java.util.List;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pSmallHashMap_LongValues;

/**
 * PlayLast e.g.
 * "metadata.played" = "kodi=1273644329375 user=1273644329375"
 */
public class pPlayLastDate
{
	/**
	 * User name to timestamp; every access below locks on this map, and toString walks it by
	 * index, so entry order decides output order.
	 */
	protected final pSmallHashMap_LongValues<String> m_data_counters = new pSmallHashMap_LongValues<String>();
	
	//******************************************************************************************************************
	
	public pPlayLastDate() {}
	
	/**
	 * init with a default value, e.g. "1072706765"
	 */
	public pPlayLastDate(final CharSequence p_value, final File p_file)
	{
		init(p_value, p_file);
	}
	
	/**
	 * Each space-separated token is stored with put, so a later token for the same name replaces
	 * an earlier one: "kodi=5 user=7 9" gives kodi=5, user=7 and 9 for the system user. No lock is
	 * taken because this runs while the object is being built or from merge.
	 */
	private void init(final CharSequence p_value, final File p_file)
	{
		// "1072706765" or "kodi=1072706765 user=1072706765"
		if(!pString.isValid(p_value))
		{
			return;
		}
		
		// *** split values ***
		final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while(pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data))
        {
			final int i_pos = pCharSequenceUtil.indexOf(p_value, i_data[1], i_data[2], '='); // "user=1072706765" -> '='
			// A token starting with '=' is read as a system-user value with the '=' skipped.
			if(i_pos == i_data[1]) // "=1072706765 stopped", but should not happen!
				m_data_counters.put(pConfigUtil.SYSTEM_USER_NAME, pLongUtil.parsePositiveLong(p_value, i_data[1] + 1, i_data[2], 10, 0)); // "1072706765"
			else if(i_pos < 0) // "1072706765"
				m_data_counters.put(pConfigUtil.SYSTEM_USER_NAME, pLongUtil.parsePositiveLong(p_value, i_data[1], i_data[2], 10, 0)); // "1072706765"
			else
				m_data_counters.put(pCharSequenceUtil_NoRangeCheck.substring(p_value, i_data[1], i_pos), pLongUtil.parsePositiveLong(p_value, i_pos + 1, i_data[2], 10, 0)); // "1072706765"
        }
	}
	
	public List<String> getUsernames()
	{
		synchronized(m_data_counters)
		{
			return m_data_counters.keyList();
		}
	}
	
	public long get()
	{
		return get(null);
	}
		
	/**
	 * A null name means the system user; a name with no entry reads as 0, so callers can't tell
	 * "never played" from a stored 0.
	 */
	public long get(String p_username)
	{
		if(p_username == null)
			p_username = pConfigUtil.SYSTEM_USER_NAME;

		Long i_result = null;
		synchronized(m_data_counters)
		{
			i_result = m_data_counters.get(p_username, 0);
		}
		return (i_result == null ? 0 : (long)i_result); // default if not set
	}
		
	public Date getAsDate()
	{
		final long i_time = get();
		// The value is passed to Date as milliseconds; 0 or less gives null rather than a date at
		// the epoch.
		return i_time > 0 ? new Date(i_time) : null;
	}
		
	public Date getAsDate(String p_user)
	{
		final long i_time = get(p_user);
		return i_time > 0 ? new Date(i_time) : null;
	}
	
	public void update(String p_username, final long p_time)
	{
		if(p_username == null)
			p_username = pConfigUtil.SYSTEM_USER_NAME;

		synchronized(m_data_counters)
		{
			m_data_counters.put(p_username, p_time);
		}
	}
	
	/**
	 * Stores 0 instead of removing the entry, so the name stays in getUsernames and in toString()
	 * as "name=0", while get and toString(String) treat it as unset.
	 */
	public void reset(String p_username)
	{
		if(p_username == null)
			p_username = pConfigUtil.SYSTEM_USER_NAME;

		synchronized(m_data_counters)
		{
			m_data_counters.put(p_username, 0);
		}
	}
	
	/**
	 * Unlike init, existing values are not simply replaced: each token goes through mergeImpl, so
	 * subclasses decide the rule. Null or invalid text leaves the map unchanged.
	 */
	public void merge(final String p_value, final File p_file)
	{
		if(m_data_counters == null)
		{
			init(p_value, p_file);
			return;
		}
		// overrule!
		if(!pString.isValid(p_value))
			return;
		
		// *** split values ***
		final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while(pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data))
        {
			final int i_pos = pCharSequenceUtil.indexOf(p_value, i_data[1], i_data[2], '='); // "user=1072706765" -> '='
			if(i_pos == i_data[1]) // "=1072706765 stopped", but should not happen!
				mergeImpl(pConfigUtil.SYSTEM_USER_NAME, p_value, i_data[1] + 1, i_data[2]); // "1072706765"
			else if(i_pos < 0) // "1072706765"
				mergeImpl(pConfigUtil.SYSTEM_USER_NAME, p_value, i_data[1], i_data[2]); // "1072706765"
			else
				mergeImpl(p_value.substring(i_data[1], i_pos), p_value, i_pos + 1, i_data[2]); // "1072706765"
        }
	} // merge
	
	/**
	 * Rule here: no stored value (read as -1) takes the incoming one, an incoming value of 0 or
	 * less deletes the entry, and otherwise the larger time wins. Stored 100: incoming 200 gives
	 * 200, 50 keeps 100, 0 removes it. Any exception while parsing or updating is swallowed and
	 * that token is skipped.
	 */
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
				else if(i_result < i_count) // override
					m_data_counters.put(i_name, i_count);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Produces the same "name=value" tokens that init and merge read, so the text round-trips; an
	 * empty map gives "".
	 */
	@Override
	public String toString()
	{
		synchronized(m_data_counters)
		{
			final int i_size = m_data_counters.size();
			if(i_size < 1)
				return "";
			
			// "kodi=1072706765 user=1072706765"
			final pBaseStringBuilder i_result = new pBaseStringBuilder();
			for(int i = 0; i < i_size; i++)
			{
				if(i_result.length() > 0)
					i_result.append(' ');
				
				i_result.append(m_data_counters.getKey(i));
				i_result.append('=');
				i_result.append(m_data_counters.getValue(i));
			}
			return i_result.toString();
		}
	}

    /**
     * Formats one pair without checking the value, so a 0 still comes out as "user=0".
     */
    public static String toString(final String p_username, final long p_value)
    {
        // *** Format ***
        // user=0
        return pStringUtil.concat(p_username, "=", p_value);
    }

	public String toString(String p_username)
	{
        // *** Format ***
        // username=1279643486

		if(p_username == null)
			p_username = pConfigUtil.SYSTEM_USER_NAME;
		
		synchronized(m_data_counters)
		{
			// "1072706765"
			final long i_data = m_data_counters.get(p_username, -1);
			// Only positive times are written; a missing or reset user yields "".
			if(i_data > 0)
				return pStringUtil.concat(p_username, "=", pString.toString(i_data));
			else
				return "";
		}
	}
	
	/**
	 * Returns the first matching token's value, or 0 when none matches. A null user matches only
	 * bare or "=n" tokens, and a named user matches only "name=n": for "kodi=5 user=7", "user"
	 * gives 7 and null gives 0.
	 */
	public static long getPlayLastDate(final CharSequence p_value, final File p_file, final String p_username)
	{
		if(!pString.isValid(p_value))
			return 0;

		long i_result = 0;
		
		// *** split values ***
		final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while(pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data))
        {
			final int i_pos = pCharSequenceUtil.indexOf(p_value, i_data[1], i_data[2], '='); // "user=1072706765" -> '='
			if(i_pos == i_data[1]) // "=1072706765 stopped", but should not happen!
			{
				if(p_username == null)
					return pLongUtil.parsePositiveLong(p_value, i_data[1] + 1, i_data[2], 10, 0); // "1072706765"
			}
			else if(i_pos < 0) // "1072706765"
			{
				if(p_username == null)
					return pLongUtil.parsePositiveLong(p_value, i_data[1], i_data[2], 10, 0); // "1072706765"
			}
			else
			{
				if(p_username != null && pString.equals(p_value, i_data[1], i_pos, p_username))
					return pLongUtil.parsePositiveLong(p_value, i_pos + 1, i_data[2], 10, 0); // "1072706765"
			}
        }
		
		return i_result;
	}

}
