/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.container
 * .MusicAlbum (Cling is served by no package registry), written from its callers
 * (pDirectoryService): an "object.container.album.musicAlbum" container holding music tracks. The
 * given list is copied.
 */
package org.fourthline.cling.support.model.container;

import java.util.List;

import org.fourthline.cling.support.model.item.MusicTrack;

public class MusicAlbum extends Container
{
	public MusicAlbum(final String id, final String parentID, final String title, final String creator, final Integer childCount,
			final List<MusicTrack> musicTracks)
	{
		super(id, parentID, title, creator, "object.container.album.musicAlbum", childCount);
		if(musicTracks != null)
		{
			for(final MusicTrack track : musicTracks)
			{
				addItem(track);
			}
		}
	}
}
