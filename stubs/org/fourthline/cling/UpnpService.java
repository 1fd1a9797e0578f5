/*
 * Stand-in for the Cling UPnP library's interface org.fourthline.cling.UpnpService (Cling is served
 * by no package registry), written from its callers (tv.selridor.fwrk.media.dlna.pServer and its
 * test): a running UPnP stack, with the registry of the devices it serves and the router that
 * holds its HTTP listeners.
 */
package org.fourthline.cling;

import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

public interface UpnpService
{
	Registry getRegistry();

	Router getRouter();

	void shutdown();
}
