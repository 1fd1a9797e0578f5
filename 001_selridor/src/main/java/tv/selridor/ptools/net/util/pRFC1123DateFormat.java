package tv.selridor.ptools.net.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tv.selridor.ptools.util.pDateUtil;

/**
 * The date format of HTTP headers (RFC 1123, always GMT), e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
 * Unlike its base, an instance may be shared between threads.
 */
public class pRFC1123DateFormat extends pDateUtil.pDateFormat
{
	public pRFC1123DateFormat()
	{
		super(createFormat());
	}

	private static SimpleDateFormat createFormat()
	{
		SimpleDateFormat i_format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		i_format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return i_format;
	}

	@Override
	public synchronized String format(long p_time)
	{
		return super.format(p_time);
	}

	@Override
	public synchronized String format(Date p_time)
	{
		return super.format(p_time);
	}

	/**
	 * @return the date, or null if the text is not such a date.
	 */
	@Override
	public synchronized Date parse(String p_text)
	{
		return (p_text == null) ? null : super.parse(p_text.trim());
	}
}
