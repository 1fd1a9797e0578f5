package tv.selridor.ptools.net.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for IP addresses.
 */
public class pInetAddressUtil
{
	private pInetAddressUtil()
	{
	}

	/**
	 * @return the address as text without host name ("192.168.1.2", "fe80::1" without the
	 * interface part), or null.
	 */
	public static String toString(InetAddress p_address)
	{
		if (p_address == null) return null;
		String i_text = p_address.getHostAddress();
		if (p_address instanceof Inet6Address)
		{
			int i = i_text.indexOf('%');
			if (i >= 0) i_text = i_text.substring(0, i);
		}
		return i_text;
	}

	/**
	 * @return whether two host names or addresses stand for the same host: equal text (any case),
	 * or equal addresses once resolved.
	 */
	public static boolean hostnameEquals(String p_host1, String p_host2)
	{
		if ((p_host1 == null) || (p_host2 == null)) return p_host1 == p_host2;
		if (p_host1.equalsIgnoreCase(p_host2)) return true;
		try
		{
			return InetAddress.getByName(p_host1).equals(InetAddress.getByName(p_host2));
		}
		catch (UnknownHostException | SecurityException ex)
		{
			return false;
		}
	}
}
