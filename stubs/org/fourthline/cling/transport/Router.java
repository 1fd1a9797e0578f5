/*
 * Stand-in for the Cling UPnP library's interface org.fourthline.cling.transport.Router (Cling is
 * served by no package registry), written from its callers (the test of
 * tv.selridor.fwrk.media.dlna.pServer): where the stack's HTTP listeners are bound.
 */
package org.fourthline.cling.transport;

import java.net.InetAddress;
import java.util.List;

import org.fourthline.cling.model.NetworkAddress;

public interface Router
{
	/**
	 * The address and port of each running HTTP listener bound to preferredAddress (all of them
	 * when it is null).
	 */
	List<NetworkAddress> getActiveStreamServers(InetAddress preferredAddress);
}
