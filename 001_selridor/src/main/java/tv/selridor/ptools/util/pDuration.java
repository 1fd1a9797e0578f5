/*
 * Holds an immutable, non-negative duration in milliseconds, together with its display string
 * computed once at construction. The static helpers format seconds, minutes or milliseconds by
 * appending into a char buffer through pStringBuilderUtil, with a one-element array that carries
 * the count of characters written. parseDuration accepts a clock form, "N mins", "Nh Nm", "Nh", or
 * plain milliseconds. getInstance turns that result, or a raw value, into an instance and returns
 * the shared ZERO for anything not positive.
 */
package tv.selridor.ptools.util;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import tv.selridor.ptools.string.pString;

public class pDuration implements Comparable<Object>, Serializable {
	
	private static final long serialVersionUID = 2063822412559590865L;
	
	public static final pDuration ZERO = new pDuration(0);
	
	/**
	 * Matches optional hours, then required minutes and seconds, then an optional fraction; groups
	 * 2, 3, 4 and 6 hold those parts.
	 */
	private static final Pattern m_pattern_clock = Pattern.compile("(([0-9]+):){0,1}([0-9]+):([0-9]+)(\\.([0-9]*)){0,1}");
	private static final Pattern m_pattern_minutes = Pattern.compile("([0-9]+) mins");
	private static final Pattern m_pattern_hours_minutes = Pattern.compile("([0-9]+)h ([0-9]+)m");
	private static final Pattern m_pattern_hours = Pattern.compile("([0-9]+)h");

	private long m_ms = 0;
	private String m_tostring;

	private pDuration(long p_ms) {
		// Negative input is clamped to zero. For example, 999 gives "999 ms", while 61500 uses
		// whole seconds, 61, giving "01:01" with the fraction dropped.
		m_ms = p_ms > 0 ? p_ms : 0;
		m_tostring = m_ms < 1000 ? m_ms+" ms" : toClockString(getSeconds()).toString();
	}

	public long getMilliseconds() {
		return m_ms;
	}
	
	public long getSeconds() {
		return m_ms / 1000;
	}
	
	@Override
	public String toString() {
		return m_tostring;
	}
	
	@Override
	public int hashCode() {
		return new Long(m_ms).hashCode();
	}

	@Override
	public boolean equals(Object p_object) {
		if (p_object instanceof pDuration) {
			if (getMilliseconds() == ((pDuration)p_object).getMilliseconds()) {
				return true;
			}
			return false;
		}
		// Reached only for a non-pDuration argument, so identity comparison always yields false
		// here.
		return super.equals(p_object);
	}

	@Override
	public int compareTo(Object p_object) {
		if (p_object instanceof pDuration) {
			if (equals(p_object)) {
				return 0;
			}
			return (getMilliseconds() > ((pDuration)p_object).getMilliseconds() ? 1 : -1);
		}
		// Any non-pDuration argument compares as equal.
		return 0;
	}

	/**
	 * For example, 3725 s splits into h=1, m=2, s=5 and gives "1:02:05"; 125 s gives "02:05".
	 * Hours are omitted when zero and are never padded. The result of each append is kept, as the
	 * helper may hand back a different array.
	 */
	public static CharSequence toClockString(long p_seconds) {
		if (p_seconds <= 0) {
			return "00:00";
		}
		
		long i_h = p_seconds / 3600;
		long i_m = (p_seconds % 3600) / 60;
		long i_s = p_seconds % 60;

		char[] i_result = new char[10];
		int[] i_count = new int[1];
		
		if (i_h > 0) {
			i_result = pStringBuilderUtil.append(i_result, i_count, i_h);
			i_result = pStringBuilderUtil.append(i_result, i_count, ':');
		}
		if (i_m < 10) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i_m);
		i_result = pStringBuilderUtil.append(i_result, i_count, ':');
		if (i_s < 10) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i_s);
		
		return pStringBuilderUtil.toString(i_result, i_count);
		
	}
	
	/**
	 * For example, 125 minutes gives "2:05:00"; the seconds field is always "00".
	 */
	public static CharSequence minutesToClockString(long p_minutes) {
		if (p_minutes <= 0) {
			return "00:00";
		}
		long i_h = p_minutes / 60;
		long i_m = p_minutes % 60;

		char[] i_result = new char[10];
		int[] i_count = new int[1];
		
		if (i_h > 0) {
			i_result = pStringBuilderUtil.append(i_result, i_count, i_h);
			i_result = pStringBuilderUtil.append(i_result, i_count, ':');
		}
		if (i_m < 10) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i_m);
		i_result = pStringBuilderUtil.append(i_result, i_count, ':');
		i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		i_result = pStringBuilderUtil.append(i_result, i_count, '0');

		
		return pStringBuilderUtil.toString(i_result, i_count);
		
	}
	
	/**
	 * For example, 3723045 ms gives 3723 s and then "1:02:03.045". Hours always appear, and
	 * milliseconds are padded to three digits.
	 */
	public static CharSequence toFullString(long p_ms) {
		if (p_ms <= 0) {
			return "0:00:00.000";
		}
		
		final long p_seconds = p_ms / 1000;

		char[] i_result = new char[10];
		int[] i_count = new int[1];

		i_result = pStringBuilderUtil.append(i_result, i_count, p_seconds / 3600);
		i_result = pStringBuilderUtil.append(i_result, i_count, ':');

		long i = (p_seconds % 3600) / 60;
		if (i < 10) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i);

		i = p_seconds % 60;
		i_result = pStringBuilderUtil.append(i_result, i_count, ':');
		if (i < 10) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i);

		i_result = pStringBuilderUtil.append(i_result, i_count, '.');
		i = p_ms % 1000;
		if (i < 10) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		} else if (i < 100) {
			i_result = pStringBuilderUtil.append(i_result, i_count, '0');
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i);
		
		return pStringBuilderUtil.toString(i_result, i_count);
	}
	
	/**
	 * For example, 3661 gives "1 hour 1 minute 1 second". Seconds always appear, so 120 gives "2
	 * minutes 0 second", because only counts above one take the plural.
	 */
	public static CharSequence toString(long p_seconds) {
		if (p_seconds <= 0) {
			return "0 second";
		}
		
		long i_h = p_seconds / 3600;
		long i_m = (p_seconds % 3600) / 60;
		long i_s = p_seconds % 60;

		
		char[] i_result = new char[10];
		int[] i_count = new int[1];
		
		if (i_h > 0) {
			i_result = pStringBuilderUtil.append(i_result, i_count, i_h);
			i_result = pStringBuilderUtil.append(i_result, i_count, (i_h > 1 ? " hours " : " hour "));
		}
		if (i_m > 0) {
			i_result = pStringBuilderUtil.append(i_result, i_count, i_m);
			i_result = pStringBuilderUtil.append(i_result, i_count, (i_m > 1 ? " minutes " : " minute "));
		}
		i_result = pStringBuilderUtil.append(i_result, i_count, i_s);
		i_result = pStringBuilderUtil.append(i_result, i_count, (i_s > 1 ? " seconds" : " second"));
		
		return pStringBuilderUtil.toString(i_result, i_count);
		
	}
	
	public static long parseDuration(CharSequence p_str) {
		if (!pString.isValid(p_str)) {
			return 0;
		}
		
		long m_ms = 0;
		Matcher m_matcher = m_pattern_clock.matcher(p_str); 
		if (m_matcher.matches()) {
			
			String i_h = m_matcher.group(2);
			String i_m = m_matcher.group(3);
			String i_s = m_matcher.group(4);
			String i_ms = m_matcher.group(6);
			
			// Casting to long before multiplying by 3600000 avoids int overflow. Integer.parseInt
			// throws NumberFormatException for digit runs beyond the int range.
			m_ms = (long)(i_h == null || i_h.equals("") ? 0 : Integer.parseInt(i_h,10)) * 3600000;
			m_ms += (i_m == null ? 0 : Integer.parseInt(i_m,10)) * 60000L;
			m_ms += (i_s == null ? 0 : Integer.parseInt(i_s,10)) * 1000L;
			// Fraction digits are added as a whole number of milliseconds: "1:02.250" gives 60000
			// + 2000 + 250 = 62250.
			m_ms += (i_ms == null || i_ms.length() < 1 ? 0 : Integer.parseInt(i_ms,10));
			
			return m_ms;
		} else {
			
			m_matcher = m_pattern_minutes.matcher(p_str); 
			// An unparsable number falls back to -1, and Math.max turns it into 0.
			if (m_matcher.matches()) {
				// ('number' mins) 	
				return Math.max(pLongUtil.parseLong(m_matcher.group(1), 10, -1L), 0) * 60000;
				
			} else {
				m_matcher = m_pattern_hours_minutes.matcher(p_str); 
				if (m_matcher.matches()) {
					// ('number' h 'number' m)
					return (Math.max(pLongUtil.parseLong(m_matcher.group(1), 10, -1L), 0) * 3600000) 
							+ (Math.max(pLongUtil.parseLong(m_matcher.group(2), 10, -1L), 0) * 60000);

				} else {
					m_matcher = m_pattern_hours.matcher(p_str);
					if (m_matcher.matches()) {
						// ('number' h)
						return Math.max(pLongUtil.parseLong(m_matcher.group(1), 10, -1L), 0) * 3600000;

					}
				}
	
				// Anything that matches no pattern is read as plain milliseconds, so "1500" gives
				// 1500; unparsable text gives -1, which is clamped to 0.
				return Math.max(0,pLongUtil.parseLong(p_str, 10, -1L));
				
			}
		}
		
	}

	/**
	 * Non-positive input reuses the shared ZERO instead of creating a new instance.
	 */
	public static pDuration getInstance(long p_ms) {
		return (p_ms <= 0 ? pDuration.ZERO : new pDuration(p_ms));
	}

	public static pDuration getInstance(CharSequence p_str) {
		return getInstance(parseDuration(p_str));
	}

}
