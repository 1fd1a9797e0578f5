/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.contentdirectory
 * .ContentDirectoryErrorCode (Cling is served by no package registry), written from its callers
 * (pDirectoryService): the ContentDirectory service's UPnP error code a failed action reports.
 */
package org.fourthline.cling.support.contentdirectory;

public enum ContentDirectoryErrorCode
{
	CANNOT_PROCESS(720, "Cannot process the request");

	private final int code;

	private final String description;

	ContentDirectoryErrorCode(final int code, final String description)
	{
		this.code = code;
		this.description = description;
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
}
