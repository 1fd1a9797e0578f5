/*
 * Formats and parses dates with fixed SimpleDateFormat patterns, and compares or builds dates by
 * day. pDateFormat and pDateTimeFormat each wrap one DateFormat, reuse one Date for long-based
 * formatting and return null when parsing fails. The two JSON subclasses only preset a pattern.
 * The static helpers compare by day, build a time relative to today's midnight and hand out one
 * reusable Date per thread.
 */
package tv.selridor.ptools.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class pDateUtil
{
    public static class pDateTimeFormat_JSON extends pDateTimeFormat
    {
        public pDateTimeFormat_JSON()
        {
            super(DATETIME_FORMAT_PATTERN_JSON);
        }
    }
    public static class pDateTimeFormat_JSON_Short extends pDateTimeFormat
    {
        public pDateTimeFormat_JSON_Short()
        {
            super(DATETIME_FORMAT_PATTERN_JSON_SHORT);
        }
    }
    public static class pDateFormat
    {
        public pDateFormat(String pattern)
        {
            formatter = new SimpleDateFormat(pattern);
        }
        
        public pDateFormat(DateFormat p_format)
        {
            formatter = p_format;
        }
        
        private DateFormat formatter;
        /**
         * Created on the first format(long) call and reset by setTime on every later call, so one
         * instance allocates at most one Date here.
         */
        private Date m_date;
        
        public String format(long p_time)
        {
            if (m_date == null)
            {
                m_date = new Date(p_time);
            }
            else
            {
                m_date.setTime(p_time);
            }
            return formatter.format(m_date);
        }
        
        public String format(Date p_time)
        {
            return formatter.format(p_time);
        }
        
        /**
         * Returns null instead of throwing when the text cannot be parsed, so callers must test
         * the result.
         */
        public Date parse(String p_str)
        {
            try
            {
                return formatter.parse(p_str);
            }
            catch (ParseException e)
            {
                return null;
            }
        }
    }
    public static class pDateTimeFormat
    {
        public pDateTimeFormat(String pattern)
        {
            formatter = new SimpleDateFormat(pattern);
        }
        
        public pDateTimeFormat(DateFormat p_format)
        {
            formatter = p_format;
        }
        
        private DateFormat formatter;
        private Date m_date;
        
        public String format(long p_time)
        {
            if (m_date == null)
            {
                m_date = new Date(p_time);
            }
            else
            {
                m_date.setTime(p_time);
            }
            return formatter.format(m_date);
        }
        
        public String format(Date p_time)
        {
            return formatter.format(p_time);
        }
        
        public Date parse(String p_str)
        {
            try
            {
                return formatter.parse(p_str);
            }
            catch (ParseException e)
            {
                return null;
            }
        }
    }

	/**
	 * ISO 8601 style with milliseconds and an offset written by XX, such as +0200, or Z for UTC.
	 */
	public static final String DATETIME_FORMAT_PATTERN_JSON = "yyyy-MM-dd'T'HH:mm:ss.SSSXX";
    public static final String DATETIME_FORMAT_PATTERN_JSON_SHORT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATETIME_FORMAT_PATTERN_IMAGEMAGIK = "yyyy:MM:dd HH:mm:ss";
    public static final String DATETIME_FORMAT_PATTERN_MEDIAINFO = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_PATTERN_JSON = "yyyy-MM-dd";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before it is widened to long.
     */
    public static long ONE_DAY_MS = 1000 * 60 * 60 * 24;
    
    private pDateUtil()
    {
        
    }
    
    /**
     * Equal local year, month and day give 0, otherwise the full timestamps decide; 10:00 and
     * 18:00 on one day compare equal, while different days keep their order.
     */
    public static int compareDates(Date p_a, Date p_b)
    {
        if (p_a.getYear() != p_b.getYear() || p_a.getMonth() != p_b.getMonth() || p_a.getDate() != p_b.getDate())
        {
            return p_a.compareTo(p_b);
        }
        return 0;
    }
    
    public static int compareDates(long p_a, long p_b)
    {
        // Cuts each value down to the start of its UTC day; 90,000,000 and 100,000,000 both become
        // 86,400,000 and compare equal, while 172,800,000 is a later day and compares greater.
        p_a = p_a - p_a % 86400000L;
        p_b = p_b - p_b % 86400000L;
        
        return p_a < p_b ? -1 : p_a > p_b ? 1 : 0;
    }
    
    /**
     * Clears hours, minutes and seconds in local time, drops the leftover milliseconds by dividing
     * and multiplying by 1000, then adds p_time; p_time = ONE_DAY_MS gives 24 hours after today's
     * midnight.
     */
    public static Date today(long p_time)
    {
        Date i_now = new Date();
        i_now.setHours(0);
        i_now.setMinutes(0);
        i_now.setSeconds(0);
        i_now.setTime(i_now.getTime() / 1000L * 1000L + p_time);
        return i_now;
    }
    
    /**
     * Gives each thread its own Date, created on that thread's first use.
     */
    private static final ThreadLocal<Date> s_data_date = new ThreadLocal<Date>()
    {
        protected Date initialValue() {
            return new Date();
        };
    };
    /**
     * The returned Date is shared by all calls on this thread and the next call overwrites it, so
     * callers must copy it before keeping it.
     */
    public static Date getThreadLocalDate(long p_time)
    {
        Date i_r = s_data_date.get();
        i_r.setTime(p_time);
        return i_r;
    }

    /**
     * Same as {@link #getThreadLocalDate(long)}.
     */
    public static Date getThreadLocal(long p_time)
    {
        return getThreadLocalDate(p_time);
    }
}
