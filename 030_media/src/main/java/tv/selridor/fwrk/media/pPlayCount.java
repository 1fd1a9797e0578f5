package tv.selridor.fwrk.media;

import java.io.File;
import java.util.HashMap;

import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * How often the object was played, kept per system user.
 * 
 * <p>
 * The string form is the one of {@link pPlayLastDate}: a space separated list of
 * entries &quot;system_user_name '=' count&quot;. An entry without a system user
 * name (&quot;'=' count&quot; or just &quot;count&quot;) applies to the current
 * system user.
 */
public class pPlayCount
{
    /////////////////////////////////////////////////////////////////////////////
    //                       C L A S S   C O N S T A N T S                     //
    /////////////////////////////////////////////////////////////////////////////

    /** 'Play count' trace prefix. */
    public static final String TRACE_PREFIX = "PlayCount";

    /////////////////////////////////////////////////////////////////////////////
    //                   C L A S S   P R I V A T E   D A T A                   //
    /////////////////////////////////////////////////////////////////////////////

    /** Map of system usernames to counts. */
    private final HashMap<String, Integer> m_data_counters = new HashMap<String, Integer>();

    /////////////////////////////////////////////////////////////////////////////
    //                         C O N S T R U C T O R S                         //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * p_file only names the source in the warning for an unparsable number.
     */
    public pPlayCount(String p_value, File p_file)
    {
        if (pString.isValid(p_value) == false)
        {
            return;
        }

        final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data) == true)
        {
            final int i_pos = pString.indexOf(p_value, '=', i_data[1], i_data[2]);
            try
            {
                m_data_counters.put(getName(p_value, i_data[1], i_pos), parseCount(p_value, i_pos < 0 ? i_data[1] : i_pos + 1, i_data[2]));
            }
            catch (NumberFormatException ex)
            {
                if (pStaticTraceImpl.isWarningEnabled() == true)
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

    /////////////////////////////////////////////////////////////////////////////
    //                     P U B L I C   M E T H O D S                         //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * @param p_username the system username. If null the current system user name is used.
     *
     * @return the count of the user, 0 if none is stored.
     */
    public int get(String p_username)
    {
        if (p_username == null)
        {
            p_username = System.getProperty("user.name");
        }
        synchronized (m_data_counters)
        {
            final Integer i_result = m_data_counters.get(p_username);
            return (i_result == null) ? 0 : i_result.intValue();
        }
    }

    /**
     * Sets the count of the user; a null user means the current system user.
     */
    public void set(String p_username, int p_value)
    {
        if (p_username == null)
        {
            p_username = System.getProperty("user.name");
        }
        synchronized (m_data_counters)
        {
            m_data_counters.put(p_username, p_value);
        }
    }

    /**
     * Adds one to the count of the user; a null user means the current system user.
     */
    public void incr(String p_username)
    {
        if (p_username == null)
        {
            p_username = System.getProperty("user.name");
        }
        synchronized (m_data_counters)
        {
            final Integer i_result = m_data_counters.get(p_username);
            m_data_counters.put(p_username, (i_result == null) ? 1 : i_result.intValue() + 1);
        }
    }

    /**
     * Sets the count of the user to 0. As in pPlayLastDate the entry is kept, so merging it into
     * another value removes the user there.
     */
    public void reset(String p_username)
    {
        set(p_username, 0);
    }

    /**
     * Merges the specified data into this one. The incoming value is the newer state (a count just
     * increased or a rating just changed, possibly lowered), so per user: an unknown user takes
     * the incoming value, a zero for a known user removes the entry (as reset() leaves it), any
     * other value replaces the stored one. Users absent from p_value keep their entries, and
     * entries with a bad number are skipped.
     *
     * @param p_value the value to merge, as given by toString().
     * @param p_file  the originating file; not used for the merge.
     */
    public void merge(String p_value, File p_file)
    {
        if (pString.isValid(p_value) == false)
        {
            return;
        }

        final int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(p_value, ' ', i_data) == true)
        {
            final int i_pos = pString.indexOf(p_value, '=', i_data[1], i_data[2]);
            try
            {
                final String i_name = getName(p_value, i_data[1], i_pos);
                final int i_count = parseCount(p_value, i_pos < 0 ? i_data[1] : i_pos + 1, i_data[2]);
                synchronized (m_data_counters)
                {
                    final Integer i_result = m_data_counters.get(i_name);
                    if (i_result == null)
                    {
                        m_data_counters.put(i_name, i_count);
                    }
                    else if (i_count == 0)
                    {
                        m_data_counters.remove(i_name);
                    }
                    else
                    {
                        m_data_counters.put(i_name, i_count);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * String representation of all users and their counts in the format
     * &quot;usr=count usr2=count2 ...&quot;, for saving in local text files.
     */
    @Override
    public String toString()
    {
        synchronized (m_data_counters)
        {
            final StringBuilder i_result = new StringBuilder();
            for (String i_name : m_data_counters.keySet())
            {
                if (i_result.length() > 0)
                {
                    i_result.append(' ');
                }
                i_result.append(i_name);
                i_result.append('=');
                i_result.append(m_data_counters.get(i_name));
            }
            return i_result.toString();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //                    P R I V A T E   M E T H O D S                        //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * The user of a token: the text before '=', or the current system user when the token has no
     * '=' or starts with it.
     */
    private static String getName(String p_value, int p_start, int p_pos)
    {
        return (p_pos <= p_start) ? System.getProperty("user.name") : p_value.substring(p_start, p_pos);
    }

    private static int parseCount(String p_value, int p_start, int p_end)
    {
        final long i_count = pLongUtil.parsePositiveLong(p_value, p_start, p_end, 10);
        if (i_count > Integer.MAX_VALUE)
        {
            throw new NumberFormatException(p_value.substring(p_start, p_end));
        }
        return (int) i_count;
    }
}
