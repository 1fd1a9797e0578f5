/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.item.MusicTrack
 * (Cling is served by no package registry), written from its callers (pDirectoryService): an
 * "object.item.audioItem.musicTrack" item with upnp:album, upnp:artist (with its role),
 * upnp:genre and upnp:originalTrackNumber elements.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;

public class MusicTrack extends Item
{
	public MusicTrack(final String id, final String parentID, final String title, final String creator, final String album,
			final PersonWithRole artist, final Res... resource)
	{
		super(id, parentID, title, creator, "object.item.audioItem.musicTrack", resource);
		replaceProperties("upnp:album", album);
		replaceProperties("upnp:artist", (artist != null) && (artist.getName() != null) ? artist : null);
	}

	public MusicTrack setGenres(final String[] genres)
	{
		replaceProperties("upnp:genre", (Object[])genres);
		return this;
	}

	public MusicTrack setOriginalTrackNumber(final Integer number)
	{
		replaceProperties("upnp:originalTrackNumber", number);
		return this;
	}
}
