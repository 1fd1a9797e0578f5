/*
 * Keeps a per-user long value, read from and written back to a space-separated text of
 * "user=value" tokens, where a token with no name or an empty name belongs to the account in the
 * user.name system property. The constructor parses the whole text into one map. merge folds more
 * text into that map through the overridable mergeImpl. toString writes the map back in the same
 * token form, so the result can be parsed again. Reads and writes after construction lock the map
 * itself, and the static getPlayLastDate reads one user's value straight from the text without
 * building a map.
 */
package tv.selridor.fwrk.media;

import java.io.File;
import java.util.Date;
import java.util.List;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSmallHashMap_LongValues;

public class pPlayLastDate
{	
	public static final String TRACE_PREFIX = "PlayLastDate";	
	/**
	 * Maps each user name to its value; every method here and in subclasses shares it and also
	 * uses it as the lock object.
	 */
	protected pSmallHashMap_LongValues<String> m_data_counters = new pSmallHashMap_LongValues<String>();
	
	public pPlayLastDate()
	{
	}
	
	/**
	 * Parses p_value at once; p_file is used only to name the file in warnings about bad numbers.
	 */
	public pPlayLastDate(CharSequence p_value, File p_file)
	{
		init(p_value, p_file);
	}
	
	private void init(CharSequence p_value, File p_file)
	{
		if (pString.isValid(p_value))
		{			
			// i_data[1] and i_data[2] bound the current token within p_value, as the indexOf and
			// parse calls below use them; each nextSubstring call refills the same array.
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			// tokens are "user=value", "=value" or "value"; the last two belong to the current user
			while(pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data))
				try
				{			  	
					int i_pos = pCharSequenceUtil.indexOf(p_value, i_data[1], i_data[2], '=');
					// An '=' at the token start means an empty name, so the number begins one
					// character later: "=1500" stores 1500 for user.name.
					if (i_pos == i_data[1])
					{
						m_data_counters.put(System.getProperty("user.name"), pLongUtil.parsePositiveLong(p_value, i_data[1] + 1, i_data[2], 10));
					}
					else if (i_pos < 0)
					{
						m_data_counters.put(System.getProperty("user.name"), pLongUtil.parsePositiveLong(p_value, i_data[1], i_data[2], 10));
					}
					else
					{
						// The name is the text before the first '=' and the value is the rest:
						// "bob=42" stores 42 under "bob".
						m_data_counters.put(pCharSequenceUtil_NoRangeCheck.substring(p_value, i_data[1], i_pos), pLongUtil.parsePositiveLong(p_value, i_pos + 1, i_data[2], 10));						
					}
				}
				catch (NumberFormatException ex)
				{
					// A bad number skips only that token; the tokens before and after it are still
					// stored.
					if (pStaticTraceImpl.isWarningEnabled())
					{
						if (p_file != null)
						{
							pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid number: ", p_value, " in file: ", p_file.getAbsolutePath());
						}
						else
						{
							pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid number: ", p_value);
						}
					}
				}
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
	 * A null name means the current user.name account, and a negative value is reported as 0.
	 */
	public long get(String p_username)
	{
		if (p_username == null)
			p_username = System.getProperty("user.name");
		Long i_result = null;
		synchronized(m_data_counters)
		{			
			i_result = m_data_counters.get(p_username);
		}
 		return i_result < 0 ? 0 : i_result;
	}
	
	/**
	 * A positive value is taken as milliseconds since the epoch, as java.util.Date expects; zero
	 * or less gives null rather than a 1970 date.
	 */
	public Date getAsDate()
	{
		long i_time = get();
		return i_time > 0 ? new Date(i_time) : null;
	}

	public Date getAsDate(String p_user)
	{
		long i_time = get(p_user);
		return i_time > 0 ? new Date(i_time) : null;
	}
	
	/**
	 * Stores p_time as given and overwrites any value, whereas merge in this class only moves a
	 * value upward.
	 */
	public void update(String p_username, long p_time)
	{
		if (p_username == null)
			p_username = System.getProperty("user.name");
		synchronized(m_data_counters)
		{
			m_data_counters.put(p_username, p_time);
		}
	}
	
	/**
	 * Keeps the user as a key with value 0, so getUsernames and toString() still list it while get
	 * gives 0 and getAsDate gives null.
	 */
	public void reset(String p_username)
	{
		if (p_username == null)
			p_username = System.getProperty("user.name");
		synchronized(m_data_counters)
 		{
			m_data_counters.put(p_username, 0L);
		}
	}
	
	/**
	 * Reads tokens of the same form as the constructor and hands each name and value range to
	 * mergeImpl, so subclasses choose the merge rule without repeating the parsing.
	 */
	public void merge(String p_value, File p_file)
	{
		if (m_data_counters == null)
		{
			init(p_value, p_file);
			return;
		}

		if (!pString.isValid(p_value)) 
			return;

		int[] i_data = pStringTrimTokenizer.nextSubstringData();

		while(pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data))
		{
			int i_pos = pCharSequenceUtil.indexOf(p_value, i_data[1], i_data[2], '=');
			if (i_pos == i_data[1])
			{
				mergeImpl(System.getProperty("user.name"), p_value, i_data[1] + 1, i_data[2]);
			}
			else if (i_pos < 0)
			{
				mergeImpl(System.getProperty("user.name"), p_value, i_data[1], i_data[2]);				
			}
			else
			{
				mergeImpl(p_value.substring(i_data[1], i_pos), p_value, i_pos + 1, i_data[2]);				
			}
		}
	}
	
	/**
	 * Keeps the larger value: with "alice" at 1000, "alice=500" changes nothing, "alice=2000"
	 * stores 2000 and "alice=0" removes alice. A negative current value counts as nothing to
	 * compare, so the new count is stored. Any exception drops the token silently, without the
	 * warning the constructor gives.
	 */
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
					else if (i_result < i_count)
 					{
						m_data_counters.put(i_name, i_count);						
					}
				}
			}
 		}
		catch(Exception ex) { }
	}
	
	/**
	 * Writes "name=value" pairs separated by single spaces, the form that init and merge read
	 * back; an empty map gives "". Unlike toString(String), entries with value 0 are written too.
	 */
	@Override
	public String toString()
	{
		synchronized(m_data_counters)
		{
			int i_size = m_data_counters.size();
			if (i_size < 1) return "";
			
			StringBuilder i_result = new StringBuilder();
			
			for(int i = 0; i < i_size; ++i)
 			{
				if (i_result.length() > 0)  
					i_result.append(' ');
				i_result.append(m_data_counters.getKey(i));
				i_result.append('=');
				i_result.append(m_data_counters.getValue(i));
 			}	
			return i_result.toString(); 
		}
	}

	/**
	 * Builds one token without touching any instance: ("bob", 42) gives "bob=42".
	 */
	public static String toString(String p_username, long p_value)
	{
		return pStringUtil.concat(p_username, "=", p_value);
	}		
	
	/**
	 * Gives the current user's token when p_username is null; only a positive value yields a
	 * token, so a reset user gives "".
	 */
	public String toString(String p_username)
	{
		if (p_username == null)
			p_username = System.getProperty("user.name");
		
		synchronized(m_data_counters)
		{
			Long i_data = m_data_counters.get(p_username);
			
 			if (i_data > 0)
			{	
				String i_value = i_data.toString();
				StringBuilder i_result = new StringBuilder(p_username.length() + 1 + i_value.length());
				i_result.append(p_username);
				i_result.append('=');
				i_result.append(i_value);
				return i_result.toString();
			}
			else return "";
 		}
	}
	
	/**
	 * Returns the value of the first matching token, or 0 when none matches. With p_user null only
	 * unnamed tokens ("=v" or "v") match, and user.name is not consulted. With a name, only
	 * "name=v" tokens for that exact name match, and unnamed tokens are skipped. A bad number logs
	 * a warning and the scan goes on.
	 */
	static public long getPlayLastDate(CharSequence p_value, File p_file, String p_user)
	{
		if (pString.isValid(p_value))
		{			
			int[] i_data = pStringTrimTokenizer.nextSubstringData();

			while(pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data))
			{
				try
				{			  	
					int i_pos = pCharSequenceUtil.indexOf(p_value, i_data[1],  i_data[2], '=');
					if (i_pos == i_data[1])
					{
						if (p_user == null)
 						{
							return pLongUtil.parsePositiveLong(p_value, i_data[1] + 1, i_data[2], 10);
						}
					}
					else if (i_pos < 0)
					{
						if (p_user == null)
						{
							return pLongUtil.parsePositiveLong(p_value, i_data[1], i_data[2], 10);
						}
					}
					else
					{
						// Compares the name range in place against p_user without making a
						// substring.
						if (p_user == null || !pString.equals(p_value, i_data[1], i_pos, p_user)) continue;
						
						return pLongUtil.parsePositiveLong(p_value, i_pos + 1, i_data[2], 10);
					}
				}
				catch (NumberFormatException ex)
				{
					if (pStaticTraceImpl.isWarningEnabled())
					{
						if (p_file != null)
						{
							pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid number: ", p_value, " in file: ", p_file.getAbsolutePath());
						}
						else
						{
							pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid number: ", p_value);
						}
					}
				}
			}
		}
		return 0;
	}
}
