package tv.selridor.ptools.net.util;

import java.net.URLConnection;

/**
 * Helpers for URL connections.
 */
public class pURLConnectionUtil
{
	private pURLConnectionUtil()
	{
	}

	/**
	 * @return the value of a response header (name in any case), or null.
	 */
	public static String getResponseHeader(URLConnection p_connection, String p_name)
	{
		return p_connection.getHeaderField(p_name);
	}
}
