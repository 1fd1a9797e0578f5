/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.item.Photo (Cling
 * is served by no package registry), written from its callers (pDirectoryService): an
 * "object.item.imageItem.photo" item with upnp:album, dc:date and dc:description elements.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class Photo extends Item
{
	public Photo(final String id, final String parentID, final String title, final String creator, final String album, final Res... resource)
	{
		super(id, parentID, title, creator, "object.item.imageItem.photo", resource);
		replaceProperties("upnp:album", album);
	}

	public Photo setDate(final String date)
	{
		replaceProperties("dc:date", date);
		return this;
	}

	public Photo setDescription(final String description)
	{
		replaceProperties("dc:description", description);
		return this;
	}
}
