/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.binding.annotations
 * .AnnotationLocalServiceBinder (Cling is served by no package registry), written from its callers
 * (tv.selridor.fwrk.media.dlna.pServer): makes the LocalService for a service class. The library
 * reads the service's ID from the class's annotations; this stand-in knows one kind of service,
 * the ContentDirectory (upnp-org / ContentDirectory), and refuses other classes.
 */
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;

public class AnnotationLocalServiceBinder
{
	@SuppressWarnings("rawtypes")
	public LocalService read(final Class<?> clazz)
	{
		if(!AbstractContentDirectoryService.class.isAssignableFrom(clazz))
			throw new IllegalArgumentException("Not a ContentDirectory service: " + clazz.getName());
		return new LocalService<Object>("upnp-org", "ContentDirectory");
	}
}
