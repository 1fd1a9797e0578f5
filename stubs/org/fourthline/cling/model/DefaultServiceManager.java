/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.model.DefaultServiceManager
 * (Cling is served by no package registry), written from its callers
 * (tv.selridor.fwrk.media.dlna.pServer and the stand-in's UpnpServiceImpl): makes the service's
 * implementation (through its no-argument constructor) on first use and keeps that one instance.
 */
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

public class DefaultServiceManager<T>
{
	private final Class<T> serviceClass;

	private T serviceImpl;

	public DefaultServiceManager(final LocalService<T> service, final Class<T> serviceClass)
	{
		this.serviceClass = serviceClass;
	}

	public synchronized T getImplementation() throws Exception
	{
		if(serviceImpl == null) serviceImpl = serviceClass.getDeclaredConstructor().newInstance();
		return serviceImpl;
	}
}
