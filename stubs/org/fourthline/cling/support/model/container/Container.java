/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.container
 * .Container (Cling is served by no package registry), written from its callers (the stand-in's
 * DIDLContent, StorageFolder, PhotoAlbum, MusicAlbum and DIDLParser): a DIDL-Lite <container>
 * with its optional childCount and the items put in it.
 */
package org.fourthline.cling.support.model.container;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.Item;

public class Container extends DIDLObject
{
	private final Integer childCount;

	private final List<Item> items = new ArrayList<Item>();

	protected Container(final String id, final String parentID, final String title, final String creator, final String clazz,
			final Integer childCount)
	{
		super(id, parentID, title, creator, clazz);
		this.childCount = childCount;
	}

	/**
	 * The childCount attribute; null leaves it out.
	 */
	public Integer getChildCount()
	{
		return childCount;
	}

	public Container addItem(final Item item)
	{
		items.add(item);
		return this;
	}

	public List<Item> getItems()
	{
		return items;
	}
}
