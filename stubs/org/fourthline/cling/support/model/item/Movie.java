/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.item.Movie (Cling
 * is served by no package registry), written from its callers (pDirectoryService): an
 * "object.item.videoItem.movie" item with its upnp:genre elements.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class Movie extends Item
{
	public Movie(final String id, final String parentID, final String title, final String creator, final Res... resource)
	{
		super(id, parentID, title, creator, "object.item.videoItem.movie", resource);
	}

	public Movie setGenres(final String[] genres)
	{
		replaceProperties("upnp:genre", (Object[])genres);
		return this;
	}
}
