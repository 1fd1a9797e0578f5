/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.contentdirectory
 * .DIDLParser (Cling is served by no package registry), written from its callers
 * (pDirectoryService, whose pDIDLParser overrides documentToString, and the stand-in's
 * AbstractContentDirectoryService): writes a DIDLContent as a DIDL-Lite XML document, containers
 * first, then items, each with its attributes, dc:/upnp: elements and <res> resources.
 */
package org.fourthline.cling.support.contentdirectory;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DIDLParser
{
	private static final String NS_DIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

	private static final String NS_DC = "http://purl.org/dc/elements/1.1/";

	private static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";

	private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

	/**
	 * The DIDL-Lite document, without an XML prolog (it travels inside a SOAP message).
	 */
	public String generate(final DIDLContent content) throws Exception
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		final Document document = factory.newDocumentBuilder().newDocument();
		final Element root = document.createElementNS(NS_DIDL, "DIDL-Lite");
		root.setAttributeNS(NS_XMLNS, "xmlns", NS_DIDL);
		root.setAttributeNS(NS_XMLNS, "xmlns:dc", NS_DC);
		root.setAttributeNS(NS_XMLNS, "xmlns:upnp", NS_UPNP);
		document.appendChild(root);

		for(final Container container : content.getContainers())
		{
			final Element element = appendObject(document, root, "container", container);
			if(container.getChildCount() != null) element.setAttribute("childCount", container.getChildCount().toString());
		}
		for(final Item item : content.getItems())
		{
			appendObject(document, root, "item", item);
		}
		return documentToString(document, true);
	}

	private Element appendObject(final Document document, final Element root, final String name, final DIDLObject object)
	{
		final Element element = document.createElementNS(NS_DIDL, name);
		root.appendChild(element);
		element.setAttribute("id", object.getId());
		element.setAttribute("parentID", object.getParentID());
		element.setAttribute("restricted", object.isRestricted() ? "1" : "0");
		appendText(document, element, "dc:title", object.getTitle());
		appendText(document, element, "dc:creator", object.getCreator());
		appendText(document, element, "upnp:class", object.getClazz());
		for(final DIDLObject.Property<?> property : object.getProperties())
		{
			final Object value = property.getValue();
			if(value == null) continue;
			final Element p = appendText(document, element, property.getDescriptorName(),
					value instanceof PersonWithRole ? ((PersonWithRole)value).getName() : value.toString());
			if((value instanceof PersonWithRole) && (((PersonWithRole)value).getRole() != null)) p.setAttribute("role", ((PersonWithRole)value).getRole());
		}
		for(final Res res : object.getResources())
		{
			final Element r = appendText(document, element, "res", res.getValue());
			if(res.getProtocolInfo() != null) r.setAttribute("protocolInfo", res.getProtocolInfo().toString());
			if(res.getSize() != null) r.setAttribute("size", res.getSize().toString());
			if(res.getDuration() != null) r.setAttribute("duration", res.getDuration());
			if(res.getBitrate() != null) r.setAttribute("bitrate", res.getBitrate().toString());
			if(res.getResolution() != null) r.setAttribute("resolution", res.getResolution());
		}
		return element;
	}

	/**
	 * Appends an element named "prefix:local" (dc, upnp) or plain (DIDL-Lite) holding the text; a
	 * null text leaves the element out and returns a detached one.
	 */
	private Element appendText(final Document document, final Element parent, final String qname, final String text)
	{
		final String ns = qname.startsWith("dc:") ? NS_DC : qname.startsWith("upnp:") ? NS_UPNP : NS_DIDL;
		final Element element = document.createElementNS(ns, qname);
		if(text != null)
		{
			element.setTextContent(text);
			parent.appendChild(element);
		}
		return element;
	}

	/**
	 * Serialises the document; with omitProlog the XML declaration is left out.
	 */
	protected String documentToString(final Document document, final boolean omitProlog) throws Exception
	{
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		if(omitProlog) transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		final StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}
}
