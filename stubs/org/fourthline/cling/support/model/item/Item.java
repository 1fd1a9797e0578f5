/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.item.Item (Cling
 * is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's DIDLContent, Container and DIDLParser): a DIDL-Lite <item>.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

public class Item extends DIDLObject
{
	protected Item(final String id, final String parentID, final String title, final String creator, final String clazz, final Res... resources)
	{
		super(id, parentID, title, creator, clazz, resources);
	}
}
