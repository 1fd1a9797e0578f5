package tv.selridor.ptools.net.util;

/**
 * The date format of HTTP headers, under the name older callers use: see {@link pRFC1123DateFormat}.
 */
public class pDateFormat extends pRFC1123DateFormat
{
	public pDateFormat()
	{
		super();
	}
}
