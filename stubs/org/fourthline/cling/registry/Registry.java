/*
 * Stand-in for the Cling UPnP library's interface org.fourthline.cling.registry.Registry (Cling is
 * served by no package registry), written from its callers (tv.selridor.fwrk.media.dlna.pServer,
 * its test and the stand-in's UpnpServiceImpl): the local devices a UPnP stack serves.
 */
package org.fourthline.cling.registry;

import java.util.Collection;

import org.fourthline.cling.model.meta.LocalDevice;

public interface Registry
{
	void addDevice(LocalDevice localDevice);

	Collection<LocalDevice> getLocalDevices();
}
