/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.meta.DeviceIdentity
 * (Cling is served by no package registry), written from its callers
 * (tv.selridor.fwrk.media.dlna.pServer, its test and the stand-in's UpnpServiceImpl): the UDN a
 * device is known by.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity
{
	private final UDN udn;

	public DeviceIdentity(final UDN udn)
	{
		this.udn = udn;
	}

	public UDN getUdn()
	{
		return udn;
	}
}
