/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.container
 * .StorageFolder (Cling is served by no package registry), written from its callers
 * (pDirectoryService): an "object.container.storageFolder" container, with upnp:storageUsed when
 * given.
 */
package org.fourthline.cling.support.model.container;

public class StorageFolder extends Container
{
	public StorageFolder(final String id, final String parentID, final String title, final String creator, final Integer childCount,
			final Long storageUsed)
	{
		super(id, parentID, title, creator, "object.container.storageFolder", childCount);
		replaceProperties("upnp:storageUsed", storageUsed);
	}
}
