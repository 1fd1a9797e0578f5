/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.meta.LocalService (Cling
 * is served by no package registry), written from its callers (tv.selridor.fwrk.media.dlna.pServer,
 * the stand-in's AnnotationLocalServiceBinder and UpnpServiceImpl): a service of a local device,
 * named by its service ID (namespace and ID, e.g. upnp-org / ContentDirectory), with the manager
 * that holds its implementation.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.DefaultServiceManager;

public class LocalService<T>
{
	private final String serviceIdNamespace;

	private final String serviceId;

	private DefaultServiceManager<T> manager;

	public LocalService(final String serviceIdNamespace, final String serviceId)
	{
		this.serviceIdNamespace = serviceIdNamespace;
		this.serviceId = serviceId;
	}

	public String getServiceIdNamespace()
	{
		return serviceIdNamespace;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public DefaultServiceManager<T> getManager()
	{
		return manager;
	}

	public void setManager(final DefaultServiceManager<T> manager)
	{
		this.manager = manager;
	}
}
