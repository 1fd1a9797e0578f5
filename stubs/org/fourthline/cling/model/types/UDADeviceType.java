/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.types.UDADeviceType (Cling
 * is served by no package registry), written from its callers (tv.selridor.fwrk.media.dlna
 * .pServer): a standard UPnP device type (schemas-upnp-org), by name and version.
 */
package org.fourthline.cling.model.types;

public class UDADeviceType
{
	private final String type;

	private final int version;

	public UDADeviceType(final String type, final int version)
	{
		this.type = type;
		this.version = version;
	}
}
