/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.Res (Cling is
 * served by no package registry), written from its callers (pDirectoryService and the stand-in's
 * DIDLParser): one DIDL-Lite <res> element, the URL a client plays with its protocolInfo, size,
 * duration, bitrate and resolution attributes.
 */
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

public class Res
{
	private ProtocolInfo protocolInfo;

	private final Long size;

	private final String duration;

	private final Long bitrate;

	private String resolution;

	private final String value;

	public Res(final MimeType httpGetMimeType, final Long size, final String value)
	{
		this(httpGetMimeType, size, null, null, value);
	}

	public Res(final MimeType httpGetMimeType, final Long size, final String duration, final Long bitrate, final String value)
	{
		this.protocolInfo = new ProtocolInfo(httpGetMimeType);
		this.size = size;
		this.duration = duration;
		this.bitrate = bitrate;
		this.value = value;
	}

	public ProtocolInfo getProtocolInfo()
	{
		return protocolInfo;
	}

	public void setProtocolInfo(final ProtocolInfo protocolInfo)
	{
		this.protocolInfo = protocolInfo;
	}

	public Long getSize()
	{
		return size;
	}

	public String getDuration()
	{
		return duration;
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public String getResolution()
	{
		return resolution;
	}

	/**
	 * Written as "<x>x<y>", e.g. 1920x1080.
	 */
	public void setResolution(final int x, final int y)
	{
		this.resolution = x + "x" + y;
	}

	public String getValue()
	{
		return value;
	}
}
