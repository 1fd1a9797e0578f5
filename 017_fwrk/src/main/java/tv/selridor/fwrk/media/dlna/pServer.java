package tv.selridor.fwrk.media.dlna;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;

/**
 * The DLNA media server: a UPnP service with one MediaServer device whose ContentDirectory is a
 * pDirectoryService. start() brings the UPnP service up (on the addresses named in the
 * "org.fourthline.cling.network.useAddresses" system property), createDevice(name) publishes the
 * device under that friendly name, and stop() shuts the service down.
 */
public class pServer
{
	/* package */ UpnpService m_data_upnp;

	public pServer()
	{
	}

	public void start()
	{
		m_data_upnp = new UpnpServiceImpl();
	}

	/**
	 * The device's UDN is derived from the name, so a device keeps its identity across restarts.
	 */
	@SuppressWarnings("unchecked")
	public void createDevice(final String p_name) throws Exception
	{
		final LocalService<pDirectoryService> i_service = new AnnotationLocalServiceBinder().read(pDirectoryService.class);
		i_service.setManager(new DefaultServiceManager<pDirectoryService>(i_service, pDirectoryService.class));
		final LocalDevice i_device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(p_name)), new UDADeviceType("MediaServer", 1),
				new DeviceDetails(p_name), i_service);
		m_data_upnp.getRegistry().addDevice(i_device);
	}

	public void stop()
	{
		m_data_upnp.shutdown();
		m_data_upnp = null;
	}
}
