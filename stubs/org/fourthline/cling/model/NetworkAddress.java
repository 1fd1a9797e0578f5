/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.NetworkAddress (Cling is
 * served by no package registry), written from its callers (the stand-in's Router and the test of
 * tv.selridor.fwrk.media.dlna.pServer): an address and port an HTTP listener is bound to.
 */
package org.fourthline.cling.model;

import java.net.InetAddress;

public class NetworkAddress
{
	private final InetAddress address;

	private final int port;

	public NetworkAddress(final InetAddress address, final int port)
	{
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}
}
