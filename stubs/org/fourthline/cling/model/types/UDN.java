/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.types.UDN (Cling is served
 * by no package registry), written from its callers (tv.selridor.fwrk.media.dlna.pServer, its test
 * and the stand-in's UpnpServiceImpl): a device's unique device name, "uuid:" and this identifier.
 */
package org.fourthline.cling.model.types;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UDN
{
	private final String identifierString;

	private UDN(final String identifierString)
	{
		this.identifierString = identifierString;
	}

	/**
	 * A name-based UUID of this host's name and the salt, so the same device keeps the same UDN
	 * across restarts on one host.
	 */
	public static UDN uniqueSystemIdentifier(final String salt)
	{
		String host;
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch(final Exception ex)
		{
			host = "localhost";
		}
		return new UDN(UUID.nameUUIDFromBytes((host + "\n" + salt).getBytes(StandardCharsets.UTF_8)).toString());
	}

	public String getIdentifierString()
	{
		return identifierString;
	}
}
