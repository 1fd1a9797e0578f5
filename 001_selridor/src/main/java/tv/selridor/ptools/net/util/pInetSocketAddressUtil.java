package tv.selridor.ptools.net.util;

import java.net.InetSocketAddress;

/**
 * Helpers for socket addresses.
 */
public class pInetSocketAddressUtil
{
	private pInetSocketAddressUtil()
	{
	}

	/**
	 * @return whether the address is one of this machine's loopback addresses (127.0.0.0/8, ::1).
	 */
	public static boolean isLoopbackAddress(InetSocketAddress p_address)
	{
		return (p_address != null) && (p_address.getAddress() != null) && p_address.getAddress().isLoopbackAddress();
	}
}
