/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.ProtocolInfo
 * (Cling is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's Res): the "protocol:network:contentFormat:additionalInfo" value of a DIDL-Lite res
 * element's protocolInfo attribute.
 */
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

public class ProtocolInfo
{
	private final Protocol protocol;

	private final String network;

	private final String contentFormat;

	private final String additionalInfo;

	/**
	 * "http-get:*:<mime type>:*", what a resource of that type announces when nothing else is set.
	 */
	public ProtocolInfo(final MimeType contentFormatMimeType)
	{
		this(Protocol.HTTP_GET, "*", contentFormatMimeType.toString(), "*");
	}

	public ProtocolInfo(final Protocol protocol, final String network, final String contentFormat, final String additionalInfo)
	{
		this.protocol = protocol;
		this.network = network;
		this.contentFormat = contentFormat;
		this.additionalInfo = additionalInfo;
	}

	@Override
	public String toString()
	{
		return protocol + ":" + network + ":" + contentFormat + ":" + additionalInfo;
	}
}
