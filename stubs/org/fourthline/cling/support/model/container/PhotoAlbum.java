/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.container
 * .PhotoAlbum (Cling is served by no package registry), written from its callers
 * (pDirectoryService): an "object.container.album.photoAlbum" container holding photos. The given
 * list is copied, so adding to the album leaves the caller's list alone.
 */
package org.fourthline.cling.support.model.container;

import java.util.List;

import org.fourthline.cling.support.model.item.Photo;

public class PhotoAlbum extends Container
{
	public PhotoAlbum(final String id, final String parentID, final String title, final String creator, final Integer childCount,
			final List<Photo> photos)
	{
		super(id, parentID, title, creator, "object.container.album.photoAlbum", childCount);
		if(photos != null)
		{
			for(final Photo photo : photos)
			{
				addItem(photo);
			}
		}
	}
}
