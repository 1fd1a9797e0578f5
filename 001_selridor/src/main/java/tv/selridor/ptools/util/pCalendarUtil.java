package tv.selridor.ptools.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day based calendar helpers in the default time zone.
 */
public class pCalendarUtil {

	/**
	 * @param p_time_of_day_ms Milliseconds after midnight.
	 * @return Today's midnight plus the given milliseconds.
	 */
	public static Calendar today(long p_time_of_day_ms) {
		Calendar i_cal = Calendar.getInstance();
		i_cal.set(Calendar.HOUR_OF_DAY, 0);
		i_cal.set(Calendar.MINUTE, 0);
		i_cal.set(Calendar.SECOND, 0);
		i_cal.set(Calendar.MILLISECOND, 0);
		i_cal.add(Calendar.MILLISECOND, (int)p_time_of_day_ms);
		return i_cal;
	}

	/**
	 * @param p_time_of_day_ms Milliseconds after midnight.
	 * @return Tomorrow's midnight plus the given milliseconds.
	 */
	public static Calendar tomorrow(long p_time_of_day_ms) {
		Calendar i_cal = today(0L);
		i_cal.add(Calendar.DAY_OF_MONTH, 1);
		i_cal.add(Calendar.MILLISECOND, (int)p_time_of_day_ms);
		return i_cal;
	}

	/**
	 * @return Whether the date lies on the current day.
	 */
	public static boolean isToday(Date p_date) {
		Calendar i_now = Calendar.getInstance();
		Calendar i_cal = Calendar.getInstance();
		i_cal.setTime(p_date);
		return i_cal.get(Calendar.YEAR) == i_now.get(Calendar.YEAR) && i_cal.get(Calendar.DAY_OF_YEAR) == i_now.get(Calendar.DAY_OF_YEAR);
	}

}
