package tv.selridor.fwrk.media;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The time when the object was last played, kept per system user as
 * milliseconds since start of the epoch (1 January 1970 00:00:00 GMT).
 * 
 * <p>
 * The string form is a space separated list of entries in the format
 * &quot;system_user_name '=' milliseconds_since_start_of_epoch&quot;. An entry
 * without a system user name (&quot;'=' time&quot; or just &quot;time&quot;)
 * applies to the current system user.
 */
public class pPlayLastDate
{
    /////////////////////////////////////////////////////////////////////////////
    //                       C L A S S   C O N S T A N T S                     //
    /////////////////////////////////////////////////////////////////////////////

    /** 'Play last date' trace prefix. */
    public static final String TRACE_PREFIX = "PlayLastDate";

    /////////////////////////////////////////////////////////////////////////////
    //                   C L A S S   P R I V A T E   D A T A                   //
    /////////////////////////////////////////////////////////////////////////////

    /** Map of system usernames to last play times. */
    private HashMap<String, Long> m_data_counters = new HashMap<String, Long>();
    
    /////////////////////////////////////////////////////////////////////////////
    //                         C O N S T R U C T O R S                         //
    /////////////////////////////////////////////////////////////////////////////

    public pPlayLastDate()
    {
    }
    
    /**
     * p_file only names the source in the warning for an unparsable number.
     */
    public pPlayLastDate(String p_value, File p_file)
    {
        init(p_value, p_file);
    }
    
    /**
     * An invalid value leaves the map empty. Each space separated token becomes one entry. A later
     * token for the same user replaces an earlier one, and a token with a bad number is skipped
     * after the warning.
     */
    private void init(String p_value, File p_file)
    {
        if (pString.isValid(p_value) == false)
        {
            return;
        }

        // i_data[1] and i_data[2] serve as start and end of the current token in p_value.
        final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data) == true)
        {
            try
            {
                // The search stays inside the current token; a negative result means the token has
                // no '='.
                int i_pos = pString.indexOf(p_value, '=', i_data[1], i_data[2]);
                // '=' as the first character means no user name, as in "=1234".
                if (i_pos == i_data[1])
                {
                    // basic format with no username: '='123456789
                    m_data_counters.put(System.getProperty("user.name"), pLongUtil.parsePositiveLong(p_value, i_data[1] + 1, i_data[2], 10));
                }
                else
                {
                    if (i_pos < 0)
                    {
                        // basic format with no username: 123456789
                        m_data_counters.put(System.getProperty("user.name"), pLongUtil.parsePositiveLong(p_value, i_data[1], i_data[2], 10));
                    }
                    else
                    {
                        // advanced format with a username: usr=123456789
                        m_data_counters.put(p_value.substring(i_data[1], i_pos), pLongUtil.parsePositiveLong(p_value, i_pos + 1, i_data[2], 10));
                    }
                }
            }
            catch (NumberFormatException ex)
            {
                // The whole value string is logged, not only the failing token.
                if (pStaticTraceImpl.isWarningEnabled() == true)
                {
                    if (p_file != null)
                    {
                        pStaticTraceImpl.warn(pPlayLastDate.TRACE_PREFIX, "Invalid number: ", p_value, " in file: ", p_file.getAbsolutePath());
                    }
                    else
                    {
                        pStaticTraceImpl.warn(pPlayLastDate.TRACE_PREFIX, "Invalid number: ", p_value);
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //                        P U B L I C   A C C E S S O R S                  //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * The list of all users that have previously played this object. Note that
     * this is a low-level function and the returned set is a live view of the
     * internal map; the caller has to synchronize on its own when enumerating it.
     *
     * @return set of the usernames with a stored play time.
     */
    public Set<String> getUsernames()
    {
        // The lock covers only fetching the view. Later changes through update(), reset() or
        // merge() show in the returned set, so iterating it without the caller's own locking can
        // throw ConcurrentModificationException.
        synchronized (m_data_counters)
        {
            return m_data_counters.keySet();
        }
    }

    /**
     * Returns the number of milliseconds since start of the epoch (1 January 1970
     * 00:00:00 GMT) when the object was played by the current user.
     *
     * @return 0 if the object has not been played by the current user or
     *         the number of milliseconds since the epoch began otherwise.
     */
    public long get()
    {
        return get(null);
    }

    /**
     * Returns the number of milliseconds since start of the epoch (1 January 1970
     * 00:00:00 GMT) when the object was played by the specified user.
     *
     * @param i_name the system username. If null the current system user
     * 				 name is used.
     *
     * @return 0 if the object has not been played by the specified user or
     *         the number of milliseconds since the epoch began otherwise.
     */
    public long get(String i_name)
    {
        if (i_name == null)
        {
            i_name = System.getProperty("user.name");
        }

        Long i_result = null;
        synchronized (m_data_counters)
        {
            i_result = m_data_counters.get(i_name);
        }

        // A user never seen and a user reset to 0 both give 0 here.
        return (i_result == null) ? 0 : i_result.longValue();
    }

    /**
     * Returns a java.util.Date representation of the time when the object was
     * played by the current user.
     *
     * @return null if the object has not been played by the current user or
     *         the date of the last play otherwise.
     */
    public Date getAsDate()
    {
        long i_time = get();
        // Only positive times give a Date; 0 from an unplayed or reset entry gives null.
        return (i_time > 0L)? new Date(i_time) : null;
    }

    /**
     * Returns a java.util.Date representation of the time when the object was
     * played by the specified user.
     *
     * @param p_user the system username. If null the current system user
     * 				 name is used.
     *
     * @return null if the object has not been played by the specified user or
     *         the date of the last play otherwise.
     */
    public Date getAsDate(String p_user)
    {
        long i_time = get(p_user);
        // Same rule as getAsDate(): a time of 0 or below gives null.
        return (i_time > 0L)? new Date(i_time) : null;
    }

    /**
     * Sets the current system time as the last play date of the object for
     * the current user.
     */
    public void update()
    {
        update(System.currentTimeMillis());
    }

    /**
     * Sets the current system time as the last play date of the object for
     * the specified user.
     *
     * @param p_username the system username to set the last play date for. If
     * 					 the value is null the current system username will be used.
     */
    public void update(String p_username)
    {
        update(p_username, System.currentTimeMillis());
    }

    /**
     * Sets the specified time as the last play date of the object for
     * the current user.
     *
     * @param p_time the time to use, in milliseconds since the epoch.
     */
    public void update(long p_time)
    {
    	update(System.getProperty("user.name"), p_time);
    }

    /**
     * Sets the specified time as the last play date of the object for
     * the specified user.
     *
     * @param p_username the system username to set the last play date for. If
     * 					 the value is null the current system username will be used.
     *
     * @param p_time the time to use, in milliseconds since the epoch.
     */
    public void update(String p_username, long p_time)
    {
        // A null name falls back to the "user.name" system property, as in get(), reset() and
        // toString(String).
        if (p_username == null)
        {
            p_username = System.getProperty("user.name");
        }

		// All map access locks on the map itself, so update(), reset(), merge() and the readers
		// exclude each other.
		synchronized (m_data_counters)
		{
	        m_data_counters.put(p_username, p_time);
		}
    }

    /**
     * Reset the play time of the object to 0 for the current user.
     */
    public void reset()
    {
    	reset(System.getProperty("user.name"));
    }

	/**
	 * Reset the play time of the object for the specified system username to 0.
	 *
	 * @param p_username the system username. If null the current system
	 * 					 username is used.
	 */
    public void reset(String p_username)
	{
		if (p_username == null)
		{
			p_username = System.getProperty("user.name");
		}

		synchronized (m_data_counters)
		{
			// The entry is kept with value 0 rather than removed. The user therefore still appears
			// in getUsernames() and toString(), and merging that "usr=0" into another object
			// removes the user there.
			m_data_counters.put(p_username, 0L);
		}
	}

    /**
     * Merges the specified data into this one.
     * 
     * @param p_value the value to merge. A valid value is another value string
     *                previously obtained by toString().
     * @param p_file  the originating file for tracing the error. Normally this
     *                is used within file loading functionality.
     */
    public void merge(String p_value, File p_file)
    {
        if (m_data_counters == null)
        {
            // not yet initialized: run the init
            init(p_value, p_file);
            return;
        }

        if (pString.isValid(p_value) == false)
        {
            return;
        }

        final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        // Unlike the constructor, a token with an unparsable number is skipped silently inside
        // mergeImpl(), and p_file is not used for a warning.
        while (pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data) == true)
        {
            int i_pos = pString.indexOf(p_value, '=', i_data[1], i_data[2]);
            if (i_pos == i_data[1])
            {
                // basic format with no username: '='123456789
                mergeImpl(System.getProperty("user.name"), p_value, i_data[1] + 1, i_data[2]);
            }
            else
            {
                if (i_pos < 0)
                {
                    // basic format with no username: 123456789
                    mergeImpl(System.getProperty("user.name"), p_value, i_data[1], i_data[2]);
                }
                else
                {
                    // advanced format with a username: usr=123456789
                    mergeImpl(p_value.substring(i_data[1], i_pos), p_value, i_pos + 1, i_data[2]);
                }
            }
        }
    }

    /**
     * Merge rule per user: an unknown user takes the incoming value, even 0. A zero for a known
     * user removes the entry. Otherwise the later time wins. With 1000 stored, 500 keeps 1000,
     * 2000 replaces it and 0 removes the user.
     */
    private void mergeImpl(String i_name, String p_value, int p_value_start, int p_value_end)
    {
        try
        {
            // Parsing runs before the lock is taken. Any exception from it drops just this token.
            long i_count = pLongUtil.parsePositiveLong(p_value, p_value_start, p_value_end, 10);
            synchronized (m_data_counters)
            {
                Long i_result = m_data_counters.get(i_name);
                if (i_result == null)
                {
                    // no time found for this user: set it
                    m_data_counters.put(i_name, i_count);
                }
                else if (i_count == 0)
                {
                    // a zero time clears the entry of this user
                    m_data_counters.remove(i_name);
                }
                else if (i_result.longValue() < i_count)
                {
                    // keep the later of both times
                    m_data_counters.put(i_name, i_count);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //                     P U B L I C   M E T H O D S                         //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * String representation of the object for saving in local text files.
     *
     * @return String representation of all users and their times in the format
     * 		   &quot;usr=time usr2=time2 ... usrN=timeN&quot;
     */
    @Override
    public String toString()
    {
        // Entries come out in HashMap order, joined by single spaces. The result parses back
        // through the constructor or merge() only while user names hold no space or '=', since the
        // parser splits tokens on spaces and at the first '='.
        synchronized (m_data_counters)
        {
            StringBuilder i_result = new StringBuilder();
            for (String i_data : m_data_counters.keySet())
            {
                if (i_result.length() > 0)
                {
                    i_result.append(' ');
                }
                i_result.append(i_data);
                i_result.append('=');
                i_result.append(m_data_counters.get(i_data));
            }
            return i_result.toString();
        }
    }

    /**
     * String representation of the play time for the specified user for saving
     * in local text files.
     *
     * @return String representation of the user and its time in the format
     * 		   &quot;usr=time&quot; or &quot;&quot; (empty string) if the current object
     * 		   has not previously been played by the specified user.
     */
    public String toString(String p_username)
    {
        if (p_username == null)
        {
            p_username = System.getProperty("user.name");
        }
        synchronized (m_data_counters)
        {
            Long i_data = m_data_counters.get(p_username);
            // Zero entries left by reset() give an empty string here, although toString() still
            // writes them as "usr=0".
            if (i_data != null && i_data > 0)
            {
                String i_value = i_data.toString();
                // Capacity is exactly name, '=' and digits, e.g. 3 + 1 + 13 = 17 for
                // "usr=1700000000000".
                StringBuilder i_result = new StringBuilder(p_username.length() + 1 + i_value.length());
                i_result.append(p_username);
                i_result.append('=');
                i_result.append(i_value);
                return i_result.toString();
            }
            else
            {
                return "";
            }
        }
    }
}
