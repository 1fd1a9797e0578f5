/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.meta.LocalDevice (Cling
 * is served by no package registry), written from its callers (tv.selridor.fwrk.media.dlna.pServer,
 * its test and the stand-in's UpnpServiceImpl): a device this stack serves, with its identity,
 * type, details and service.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

public class LocalDevice
{
	private final DeviceIdentity identity;

	private final UDADeviceType type;

	private final DeviceDetails details;

	private final LocalService<?>[] services;

	public LocalDevice(final DeviceIdentity identity, final UDADeviceType type, final DeviceDetails details, final LocalService<?> service)
	{
		this.identity = identity;
		this.type = type;
		this.details = details;
		this.services = new LocalService<?>[] { service };
	}

	public DeviceIdentity getIdentity()
	{
		return identity;
	}

	public LocalService<?>[] getServices()
	{
		return services;
	}
}
