/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.meta.DeviceDetails (Cling
 * is served by no package registry), written from its callers (tv.selridor.fwrk.media.dlna
 * .pServer): the friendly name a device is shown under.
 */
package org.fourthline.cling.model.meta;

public class DeviceDetails
{
	private final String friendlyName;

	public DeviceDetails(final String friendlyName)
	{
		this.friendlyName = friendlyName;
	}
}
