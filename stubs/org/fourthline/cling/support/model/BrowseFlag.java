/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.BrowseFlag (Cling
 * is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's control handler in UpnpServiceImpl): the BrowseFlag argument of a ContentDirectory
 * Browse action.
 */
package org.fourthline.cling.support.model;

public enum BrowseFlag
{
	METADATA("BrowseMetadata"),
	DIRECT_CHILDREN("BrowseDirectChildren");

	private final String protocolString;

	BrowseFlag(final String protocolString)
	{
		this.protocolString = protocolString;
	}

	/**
	 * The flag named by its protocol string ("BrowseMetadata", "BrowseDirectChildren"), null for
	 * any other string.
	 */
	public static BrowseFlag valueOrNullOf(final String s)
	{
		for(final BrowseFlag flag : values())
		{
			if(flag.protocolString.equals(s)) return flag;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return protocolString;
	}
}
