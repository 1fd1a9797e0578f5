/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.item
 * .MusicVideoClip (Cling is served by no package registry), written from its callers
 * (pDirectoryService): an "object.item.videoItem.musicVideoClip" item with upnp:album and
 * upnp:genre elements.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class MusicVideoClip extends Item
{
	public MusicVideoClip(final String id, final String parentID, final String title, final String creator, final Res... resource)
	{
		super(id, parentID, title, creator, "object.item.videoItem.musicVideoClip", resource);
	}

	public MusicVideoClip setAlbum(final String album)
	{
		replaceProperties("upnp:album", album);
		return this;
	}

	public MusicVideoClip setGenres(final String[] genres)
	{
		replaceProperties("upnp:genre", (Object[])genres);
		return this;
	}
}
