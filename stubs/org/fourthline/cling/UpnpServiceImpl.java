/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.UpnpServiceImpl (Cling is served
 * by no package registry), written from its callers (tv.selridor.fwrk.media.dlna.pServer and its
 * test). It is not a UPnP stack: no SSDP discovery, no device or service descriptions, no
 * eventing. It does just enough for a client on this host to browse the library: an HTTP listener
 * on each address named in the system property org.fourthline.cling.network.useAddresses
 * (comma-separated; the loopback address when it is unset), on a free port, that takes SOAP
 * control requests at /dev/<UDN identifier>/svc/<service ID namespace>/<service ID>/action and
 * hands a ContentDirectory Browse action to the device's service implementation, answering with
 * the BrowseResponse (Result, NumberReturned, TotalMatches, UpdateID) or a UPnP SOAP fault.
 */
package org.fourthline.cling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.SortCriterion;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpnpServiceImpl implements UpnpService
{
	private static final String SYSTEM_PROPERTY_NET_ADDRESSES = "org.fourthline.cling.network.useAddresses";

	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String NS_CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

	// UPnP Device Architecture control error codes
	private static final int ERROR_INVALID_ACTION = 401;

	private static final int ERROR_INVALID_ARGS = 402;

	private static final int ERROR_ACTION_FAILED = 501;

	private final List<LocalDevice> devices = new CopyOnWriteArrayList<LocalDevice>();

	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		final Thread t = new Thread(r, "UPnP control");
		t.setDaemon(true);
		return t;
	});

	private final Registry registry = new Registry()
	{
		@Override
		public void addDevice(final LocalDevice localDevice)
		{
			devices.add(localDevice);
		}

		@Override
		public Collection<LocalDevice> getLocalDevices()
		{
			return Collections.unmodifiableList(devices);
		}
	};

	public UpnpServiceImpl()
	{
		try
		{
			for(final InetAddress address : getBindAddresses())
			{
				final HttpServer server = HttpServer.create(new InetSocketAddress(address, 0), 0);
				server.createContext("/dev/", this::handle);
				server.setExecutor(executor);
				server.start();
				servers.add(server);
			}
		}
		catch(final IOException ex)
		{
			shutdown();
			throw new IllegalStateException("Could not start the UPnP HTTP listener: " + ex, ex);
		}
	}

	private static List<InetAddress> getBindAddresses() throws IOException
	{
		final List<InetAddress> addresses = new ArrayList<InetAddress>();
		final String names = System.getProperty(SYSTEM_PROPERTY_NET_ADDRESSES);
		if(names != null)
		{
			for(final String name : names.split(","))
			{
				if(!name.trim().isEmpty()) addresses.add(InetAddress.getByName(name.trim()));
			}
		}
		if(addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
		return addresses;
	}

	@Override
	public Registry getRegistry()
	{
		return registry;
	}

	@Override
	public org.fourthline.cling.transport.Router getRouter()
	{
		return preferredAddress -> {
			final List<NetworkAddress> list = new ArrayList<NetworkAddress>();
			synchronized(servers)
			{
				for(final HttpServer server : servers)
				{
					final InetSocketAddress bound = server.getAddress();
					if((preferredAddress == null) || preferredAddress.equals(bound.getAddress()))
						list.add(new NetworkAddress(bound.getAddress(), bound.getPort()));
				}
			}
			return list;
		};
	}

	@Override
	public void shutdown()
	{
		synchronized(servers)
		{
			for(final HttpServer server : servers)
			{
				server.stop(0);
			}
			servers.clear();
		}
		devices.clear();
		executor.shutdownNow();
	}

	private LocalService<?> findService(final String udn, final String namespace, final String id)
	{
		for(final LocalDevice device : devices)
		{
			if(!device.getIdentity().getUdn().getIdentifierString().equals(udn)) continue;
			for(final LocalService<?> service : device.getServices())
			{
				if(service.getServiceIdNamespace().equals(namespace) && service.getServiceId().equals(id)) return service;
			}
		}
		return null;
	}

	private void handle(final HttpExchange exchange) throws IOException
	{
		try
		{
			// "", "dev", <udn>, "svc", <namespace>, <id>, "action"
			final String[] path = exchange.getRequestURI().getPath().split("/");
			final LocalService<?> service = (path.length == 7) && path[3].equals("svc") && path[6].equals("action") ? findService(path[2], path[4],
					path[5]) : null;
			if(service == null)
			{
				send(exchange, 404, null);
				return;
			}
			if(!exchange.getRequestMethod().equals("POST"))
			{
				send(exchange, 405, null);
				return;
			}
			final Element action = readAction(exchange.getRequestBody());
			if(action == null)
			{
				send(exchange, 400, null);
				return;
			}
			final Object impl = service.getManager().getImplementation();
			// Only a ContentDirectory Browse action is carried out; any other action, such as
			// GetSearchCapabilities or GetSystemUpdateID, gets error 401 here, while Cling runs
			// every action the service declares.
			if(!(impl instanceof AbstractContentDirectoryService) || !NS_CONTENT_DIRECTORY.equals(action.getNamespaceURI())
					|| !"Browse".equals(action.getLocalName()))
			{
				sendFault(exchange, ERROR_INVALID_ACTION, "Invalid Action");
				return;
			}
			final BrowseFlag flag = BrowseFlag.valueOrNullOf(argument(action, "BrowseFlag"));
			final long first;
			final long max;
			try
			{
				first = Long.parseLong(argument(action, "StartingIndex", "0"));
				max = Long.parseLong(argument(action, "RequestedCount", "0"));
			}
			catch(final NumberFormatException ex)
			{
				sendFault(exchange, ERROR_INVALID_ARGS, "Invalid Args");
				return;
			}
			if((flag == null) || (first < 0) || (max < 0))
			{
				sendFault(exchange, ERROR_INVALID_ARGS, "Invalid Args");
				return;
			}
			final BrowseResult result;
			try
			{
				// Actions on one service run one at a time.
				synchronized(service.getManager())
				{
					result = ((AbstractContentDirectoryService)impl).browse(argument(action, "ObjectID"), flag, argument(action, "Filter"), first,
							max, SortCriterion.valueOf(argument(action, "SortCriteria")));
				}
			}
			catch(final ContentDirectoryException ex)
			{
				sendFault(exchange, ex.getErrorCode(), ex.getMessage());
				return;
			}
			final StringBuilder body = new StringBuilder();
			body.append("<u:BrowseResponse xmlns:u=\"").append(NS_CONTENT_DIRECTORY).append("\">");
			body.append("<Result>").append(escape(result.getResult())).append("</Result>");
			body.append("<NumberReturned>").append(result.getCountLong()).append("</NumberReturned>");
			body.append("<TotalMatches>").append(result.getTotalMatchesLong()).append("</TotalMatches>");
			// No container update IDs are kept.
			body.append("<UpdateID>0</UpdateID>");
			body.append("</u:BrowseResponse>");
			send(exchange, 200, envelope(body));
		}
		catch(final Throwable ex)
		{
			// Whatever the service throws (errors too) is answered, so the client is not left
			// waiting.
			sendFault(exchange, ERROR_ACTION_FAILED, "Action Failed: " + ex);
		}
	}

	/**
	 * The action element, the first element in the SOAP Body; null when the request is no SOAP
	 * envelope.
	 */
	private static Element readAction(final InputStream in)
	{
		try
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			if(!NS_SOAP.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) return null;
			for(Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if((n instanceof Element) && NS_SOAP.equals(n.getNamespaceURI()) && "Body".equals(n.getLocalName()))
				{
					for(Node a = n.getFirstChild(); a != null; a = a.getNextSibling())
					{
						if(a instanceof Element) return (Element)a;
					}
				}
			}
			return null;
		}
		catch(final Exception ex)
		{
			return null;
		}
	}

	private static String argument(final Element action, final String name)
	{
		return argument(action, name, "");
	}

	/**
	 * The text of the action's child element of that name; the default when there is none.
	 */
	private static String argument(final Element action, final String name, final String def)
	{
		for(Node n = action.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if((n instanceof Element) && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) return n.getTextContent().trim();
		}
		return def;
	}

	private static String envelope(final CharSequence body)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + NS_SOAP
				+ "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static void sendFault(final HttpExchange exchange, final int code, final String description) throws IOException
	{
		send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
				+ escape(description) + "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	private static void send(final HttpExchange exchange, final int status, final String xml) throws IOException
	{
		final byte[] bytes = xml != null ? xml.getBytes(StandardCharsets.UTF_8) : new byte[0];
		if(xml != null) exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String escape(final String s)
	{
		if(s == null) return "";
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			switch(c)
			{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
