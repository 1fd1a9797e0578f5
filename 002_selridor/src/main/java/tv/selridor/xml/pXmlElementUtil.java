package tv.selridor.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper functions for working with XML elements
 */
public class pXmlElementUtil
{	private pXmlElementUtil()
	{}
	
	/** Get value of attributes as String.
	 *  If an attribute with the given name is missing or has no value 
	 *  then p_default is returned.
	 * 
	 * @param p_element with attributes
	 * @param p_name of the attribute
	 * @param p_default value is returned for missing attributes or attributes without value
	 * @return String attribute value
	 */
	public static String getAttributeValue( final Element p_element, final String p_name, final String p_default)
	{	final Node i_attr = pXmlNodeUtil.getAttribute( p_element, p_name);
		if( i_attr != null)
		{	final String i_value = i_attr.getNodeValue();
			if( i_value != null) return i_value;
		}
		return p_default;
	}
	
	/** Get value of attributes as String.
	 *  If an attribute with the given name is missing or has no value then null is returned.
	 * 
	 * @param p_element with attributes
	 * @param p_name of the attribute
	 * @return String attribute value
	 */
	public static String getAttributeValue( final Element p_element, final String p_name)
	{	return getAttributeValue( p_element, p_name, null);
	}

	/** Get direct child element by name and namespace URL.
	 * 
	 * @param p_element base element
	 * @param p_namespace optional namespace URL (null for all)
	 * @param p_name in local naming of the searches element (* for all)
	 * @return first found child element
	 */
	public static Element getChildElement( final Element p_element, final String p_namespace, final String p_name)
	{	final NodeList i_children = p_element.getChildNodes();
		if( i_children != null)
		{	for( int i = 0; i < i_children.getLength(); i++)
			{	final Node i_child = i_children.item(i);
				if( i_child != null)
				{	if( i_child instanceof Element)
					{	if( p_namespace == null || pXmlNodeUtil.isFromNamespace( i_child, p_namespace))
						{	String i_localName = i_child.getLocalName();
							if( i_localName == null && i_child.getNamespaceURI() == null) // no namespace defined
							{	i_localName = i_child.getNodeName();
							}
							if( i_localName != null)
							{	if( p_name.equals( i_localName) || p_name.equals( "*"))
								{	return (Element) i_child;
								}
							}
						}
					} // if ELEMENT
				} // if not NULL
			} // while childs
		} // if not NULL
		return null;
	}

	/** Get direct child element by name and namespace URLs.
	 * 
	 * @param p_element base element
	 * @param p_namespaces optional List of namespace URLs
	 * @param p_name in local naming of the searched element (* for all)
	 * @return first found child element
	 */
	public static Element getChildElement( final Element p_element, final String[] p_namespaces, final String p_name)
	{	final NodeList i_children = p_element.getChildNodes();
		if( i_children != null)
		{	for( int i = 0; i < i_children.getLength(); i++)
			{	final Node i_child = i_children.item(i);
				if( i_child != null)
				{	if( i_child instanceof Element)
					{	if( p_namespaces == null || pXmlNodeUtil.isFromNamespace( i_child, p_namespaces))
						{	final String i_localName = i_child.getLocalName();
							if( i_localName != null)
							{	if( p_name.equals( i_localName) || p_name.equals( "*"))
								{	return (Element) i_child;
								}
							}
						}
					} // if ELEMENT
				} // if not NULL
			} // while childs
		} // if not NULL
		return null;
	}

	public static List<Element> getChildElements( final Element p_element, final String p_namespace, final String p_name)
	{	final List<Element> i_result = new ArrayList<Element>();
		final NodeList i_children = p_element.getChildNodes();
		if( i_children != null)
		{	for( int i = 0; i < i_children.getLength(); i++)
			{	final Node i_child = i_children.item(i);
				if( i_child != null)
				{	if( i_child instanceof Element)
					{	if( p_namespace == null || pXmlNodeUtil.isFromNamespace( i_child, p_namespace))
						{	String i_localName = i_child.getLocalName();
							if( i_localName == null && i_child.getNamespaceURI() == null) // no namespace defined
							{	i_localName = i_child.getNodeName();
							}
							if( i_localName != null)
							{	if( p_name.equals( i_localName) || p_name.equals( "*"))
								{	i_result.add( (Element) i_child);
								}
							}
						}
					} // if ELEMENT
				} // if not NULL
			} // while childs
		} // if not NULL
		return i_result;
	}

	public static List<Element> getChildElements( final Element p_element, final String[] p_namespaces, final String p_name)
	{	final List<Element> i_result = new ArrayList<Element>();
		final NodeList i_children = p_element.getChildNodes();
		if( i_children != null)
		{	for( int i = 0; i < i_children.getLength(); i++)
			{	final Node i_child = i_children.item(i);
				if( i_child != null)
				{	if( i_child instanceof Element)
					{	if( p_namespaces == null || pXmlNodeUtil.isFromNamespace( i_child, p_namespaces))
						{	final String i_localName = i_child.getLocalName();
							if( i_localName != null)
							{	if( p_name.equals( i_localName) || p_name.equals( "*"))
								{	i_result.add( (Element) i_child);
								}
							}
						}
					} // if ELEMENT
				} // if not NULL
			} // while childs
		} // if not NULL
		return i_result;
	}

	public static List<Element> getChildElements( final Element p_element, final String p_namespace, final String[] p_names)
	{	final List<Element> i_result = new ArrayList<Element>();
		final NodeList i_children = p_element.getChildNodes();
		if( i_children != null)
		{	for( int i = 0; i < i_children.getLength(); i++)
			{	final Node i_child = i_children.item(i);
				if( i_child != null)
				{	if( i_child instanceof Element)
					{	if( p_namespace == null || pXmlNodeUtil.isFromNamespace( i_child, p_namespace))
						{	final String i_localName = i_child.getLocalName();
							if( i_localName != null)
							{	for( int j=0; j<p_names.length; j++)
								{	if( p_names[j].equals( i_localName) || p_names[j].equals( "*"))
									{	i_result.add( (Element) i_child);
									}
								}
							}
						}
					} // if ELEMENT
				} // if not NULL
			} // while childs
		} // if not NULL
		return i_result;
	}

	public static List<Element> getChildElements( final Element p_element, final String[] p_namespaces, final String[] p_names)
	{	final List<Element> i_result = new ArrayList<Element>();
		final NodeList i_children = p_element.getChildNodes();
		if( i_children != null)
		{	for( int i = 0; i < i_children.getLength(); i++)
			{	final Node i_child = i_children.item(i);
				if( i_child != null)
				{	if( i_child instanceof Element)
					{	if( p_namespaces == null || pXmlNodeUtil.isFromNamespace( i_child, p_namespaces))
						{	final String i_localName = i_child.getLocalName();
							if( i_localName != null)
							{	for( int j=0; j<p_names.length; j++)
								{	if( p_names[j].equals( i_localName) || p_names[j].equals( "*"))
									{	i_result.add( (Element) i_child);
									}
								}
							}
						}
					} // if ELEMENT
				} // if not NULL
			} // while childs
		} // if not NULL
		return i_result;
	}

	/** Get namespace from prefixes; "xml" maps to the XML namespace,
	 *  other prefixes are resolved via xmlns attributes up the parent chain.
	 * 
	 * @param p_node for searching
	 * @param p_prefix or null or ""
	 * @return namespace URL or null
	 */
	public static String getNamespaceFromPrefix( final Node p_node, String p_prefix)
	{	if( p_prefix == null) p_prefix = "";
		if( p_prefix.equals( "xml")) return "http://www.w3.org/XML/1998/namespace";
		final String i_namespace = pXmlNodeUtil.getAttributeValue( p_node, p_prefix.length() > 0 ? "xmlns:"+p_prefix : "xmlns");
		if( i_namespace != null) return i_namespace;
		if( p_node.getParentNode() != null)
		{	return getNamespaceFromPrefix( p_node.getParentNode(), p_prefix);
		}
		return null;
	}
}
