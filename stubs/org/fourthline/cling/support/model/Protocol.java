/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.Protocol (Cling is
 * served by no package registry), written from its callers (tv.selridor.fwrk.media.dlna
 * .pDirectoryService): the transport protocol named first in a DLNA protocolInfo string.
 */
package org.fourthline.cling.support.model;

public enum Protocol
{
	HTTP_GET("http-get");

	private final String protocolString;

	Protocol(final String protocolString)
	{
		this.protocolString = protocolString;
	}

	@Override
	public String toString()
	{
		return protocolString;
	}
}
