/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.DIDLContent (Cling
 * is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's DIDLParser): the containers and items of one DIDL-Lite document, in the order added.
 */
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DIDLContent
{
	private final List<Container> containers = new ArrayList<Container>();

	private final List<Item> items = new ArrayList<Item>();

	public DIDLContent addContainer(final Container container)
	{
		containers.add(container);
		return this;
	}

	public List<Container> getContainers()
	{
		return containers;
	}

	public DIDLContent addItem(final Item item)
	{
		items.add(item);
		return this;
	}

	public List<Item> getItems()
	{
		return items;
	}
}
