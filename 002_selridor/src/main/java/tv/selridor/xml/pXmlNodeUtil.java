/*
 * Static helpers for reading and changing W3C DOM trees: attribute lookup and update, text-value
 * access, namespace-aware child lookup, depth-first searches by name, regex, attribute or value,
 * and regex text replacement with optional tag renaming. The searches over a NodeList visit each
 * node and then recurse into its children, so results follow document pre-order. The update
 * methods first look up a target with the search methods and create the missing attribute, element
 * or text node through the owner document. None of the methods keeps state between calls.
 */
package tv.selridor.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import tv.selridor.ptools.string.pString;

public class pXmlNodeUtil {

	private pXmlNodeUtil()
	{}

	/**
	 * Matches on getNodeName, which is the qualified name, so a prefixed attribute such as "x:id"
	 * is found only by the full "x:id". Returns null when the node is null or has no attributes.
	 */
	public static Attr getAttribute(Node p_node, String p_name)
	{
		if(p_node == null || !p_node.hasAttributes()) return(null);
		NamedNodeMap i_attributes = p_node.getAttributes();
		for(int i=0; i<i_attributes.getLength(); i++)
		{
			Attr i_attribute = (Attr)i_attributes.item(i);
			if(i_attribute == null || i_attribute.getNodeName() == null) continue;
			if(p_name.equals(i_attribute.getNodeName())) return(i_attribute);
		}
		return(null);
	}

	/**
	 * Unlike the two-argument form, this matches on local name and namespace URI, both through
	 * pString.equals.
	 */
	public static Attr getAttribute(Node p_node, String p_name, String p_namespace)
	{
		if(p_node == null || !p_node.hasAttributes()) return(null);
		NamedNodeMap i_attributes = p_node.getAttributes();
		for(int i=0; i<i_attributes.getLength(); i++)
		{
			Attr i_attribute = (Attr)i_attributes.item(i);
			if(i_attribute == null) continue;
			if(pString.equals(i_attribute.getLocalName(), p_name)
			&& pString.equals(i_attribute.getNamespaceURI(), p_namespace)) return(i_attribute);
		}
		return(null);
	}

	/**
	 * Updates the attribute in place when getAttribute finds it by qualified name; otherwise a
	 * plain attribute is created by the owner document, attached, and then given the value.
	 */
	public static void setAttributeValue(Node p_node, String p_name, String p_value)
	{
		if(p_node == null) return;
		Node i_attr = null;
		i_attr = pXmlNodeUtil.getAttribute(p_node, p_name);
		if(i_attr != null)
		{
			i_attr.setNodeValue(p_value);
		}
		else
		{
			i_attr = p_node.getOwnerDocument().createAttribute(p_name);
			p_node.getAttributes().setNamedItem(i_attr);
			i_attr.setNodeValue(p_value);
		}
	}

	/**
	 * getNode searches the whole subtree depth-first, so the first descendant with this name is
	 * updated, even a grandchild. When nothing matches, an empty element is appended and the call
	 * repeats, and the second lookup then finds a match.
	 */
	public static void setElementValue(Node p_node, String p_name, String p_value)
	{
		Node element = pXmlNodeUtil.getNode(p_node.getChildNodes(), p_name);
		if(element != null)
		{
			pXmlNodeUtil.setElementValue(element, p_value);
		}
		else
		{
			p_node.appendChild(p_node.getOwnerDocument().createElement(p_name));
			pXmlNodeUtil.setElementValue(p_node, p_name, p_value);
		}
	}

	/**
	 * Overwrites the value of the first child, whatever kind of node it is; a new text node is
	 * appended only when there are no children.
	 */
	public static void setElementValue(Node p_node, String p_value)
	{
		if(p_node == null) return;
		Node currentValue = p_node.getFirstChild();
		if(currentValue != null)
		{
			currentValue.setNodeValue(p_value);
		}
		else
		{
			p_node.appendChild(p_node.getOwnerDocument().createTextNode(p_value));
		}
	}

	public static String getElementValue(Node p_node, String p_name)
	{
		if(p_node == null) return(null);
		return(pXmlNodeUtil.getElementValue(getNode(p_node.getChildNodes(), p_name)));
	}

	public static String getElementValue(Node p_node, String p_namespace, String p_name)
	{
		if(p_node == null) return(null);
		return(pXmlNodeUtil.getElementValue(getNode(p_node.getChildNodes(), p_namespace, p_name)));
	}

	/**
	 * Strips every Text child from this node and, recursively, from its element descendants,
	 * leaving element structure and attributes in place.
	 */
	public static void removeElementValues(Node p_node)
	{
		if(p_node == null) return;
		NodeList i_children = p_node.getChildNodes();
		if(i_children == null) return;
		Node i_node = null;
		for(int i=0;i<i_children.getLength(); i++)
		{
			 i_node = i_children.item(i);
			 if(i_node instanceof Text)
			 {
				 p_node.removeChild(i_node);
				 // the child list is live, so the next child now sits at this index
				 i--;
			 }
			 // A removed Text node is never an Element, so only element children are descended
			 // into.
			 if(i_node instanceof Element) removeElementValues(i_node);
		}
	}

	/**
	 * Returns the first Text child's value only. For <a><b/>x</a> the result is "x", while text
	 * inside <b> is not looked at; null when there are no text children.
	 */
	public static String getElementValue(Node p_node)
	{
		if(p_node == null) return(null);
		NodeList i_children = p_node.getChildNodes();
		if(i_children == null) return(null);
		Node i_node = null;
		for(int i=0;i<i_children.getLength(); i++)
		{
			 i_node = i_children.item(i);
			 if(i_node instanceof Text) return(i_node.getNodeValue());
		}
		return(null);
	}

	/**
	 * Looks only at direct children, not deeper descendants, and requires both the namespace (as
	 * isFromNamespace decides) and the local name to match.
	 */
	public static Node getChildNode(Node p_node, String p_namespace, String p_name)
	{
		NodeList i_children = p_node.getChildNodes();
		if(i_children == null) return(null);
		Node i_child = null;
		String i_localName = null;
		for(int i=0; i<i_children.getLength(); i++)
		{
			i_child = i_children.item(i);
			if(i_child == null) continue;
			if(!pXmlNodeUtil.isFromNamespace(i_child, p_namespace)) continue;
			i_localName = i_child.getLocalName();
			if(i_localName != null && p_name.equals(i_localName)) return(i_child);
		}
		return(null);
	}

	public static Node getChildNode(Node p_node, String[] p_namespaces, String p_name)
	{
		NodeList i_children = p_node.getChildNodes();
		if(i_children == null) return(null);
		Node i_child = null;
		String i_localName = null;
		for(int i=0; i<i_children.getLength(); i++)
		{
			i_child = i_children.item(i);
			if(i_child == null) continue;
			if(!pXmlNodeUtil.isFromNamespace(i_child, p_namespaces)) continue;
			i_localName = i_child.getLocalName();
			if(i_localName != null && p_name.equals(i_localName)) return(i_child);
		}
		return(null);
	}

	/**
	 * Collects every direct child with this namespace and local name; the HashSet keeps no
	 * document order.
	 */
	public static Set<Node> getChildNodes(Node p_node, String p_namespace, String p_name)
	{
		HashSet<Node> i_result = new HashSet<Node>();
		NodeList i_children = p_node.getChildNodes();
		if(i_children == null) return(i_result);
		Node i_child = null;
		String i_localName = null;
		for(int i=0; i<i_children.getLength(); i++)
		{
			i_child = i_children.item(i);
			if(i_child == null) continue;
			if(!pXmlNodeUtil.isFromNamespace(i_child, p_namespace)) continue;
			i_localName = i_child.getLocalName();
			if(i_localName != null && p_name.equals(i_localName)) i_result.add(i_child);
		}
		return(i_result);
	}

	/**
	 * A child is taken when any entry of p_names ends with its local name, so "ns:item" or "item"
	 * both select a child whose local name is "item".
	 */
	public static Set<Node> getChildNodes(Node p_node, String p_namespace, String[] p_names)
	{
		HashSet<Node> i_result = new HashSet<Node>();
		NodeList i_children = p_node.getChildNodes();
		if(i_children == null) return(i_result);
		Node i_child = null;
		String i_localName = null;
		for(int i=0; i<i_children.getLength(); i++)
		{
			i_child = i_children.item(i);
			if(i_child == null) continue;
			if(!pXmlNodeUtil.isFromNamespace(i_child, p_namespace)) continue;
			i_localName = i_child.getLocalName();
			if(i_localName != null)
			{
				for(int j=0; j<p_names.length; j++)
				{
					if(p_names[j].endsWith(i_localName)) i_result.add(i_child);
				}
			}
		}
		return(i_result);
	}
	
	/**
	 * A null namespace matches only nodes with no namespace URI; otherwise the URIs must be equal.
	 */
	public static boolean isFromNamespace(Node p_node, String p_namespace)
	{
		String i_namespace = p_node.getNamespaceURI();
		if(p_namespace == null && i_namespace == null)
		{
			return true;
		}
		else if(i_namespace != null && i_namespace.equals(p_namespace))
		{
			return true;
		}
		return false;
	}

	/**
	 * Nodes without a namespace URI never match here, whatever the array holds.
	 */
	public static boolean isFromNamespace(Node p_node, String[] p_namespaces)
	{
		String i_namespace = p_node.getNamespaceURI();
		if(i_namespace != null)
		{
			for(String i_space : p_namespaces)
			{
				if(i_space.equals(i_namespace)) return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Depth-first pre-order search by node name over the list and all descendants; the first match
	 * in document order is returned, or null.
	 */
	public static Node getNode(NodeList p_nodelist, String p_name)
	{
		if(p_nodelist == null) return(null);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			String i_name = node.getNodeName();
			if(i_name != null && i_name.equals(p_name))
			{
				return(node);
			}
			else if(node.hasChildNodes())
			{
				Node i_childNode = pXmlNodeUtil.getNode(node.getChildNodes(), p_name);
				if(i_childNode != null) return(i_childNode);
			}
		}
		return(null);
	}

	/**
	 * A node from another namespace is skipped together with its whole subtree. Names are compared
	 * as local names when a namespace is given and as full node names when it is null.
	 */
	public static Node getNode(NodeList p_nodelist, String p_namespace, String p_name)
	{
		if(p_nodelist == null) return(null);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null || !pXmlNodeUtil.isFromNamespace(node, p_namespace)) continue;
			String i_name = (p_namespace != null ? node.getLocalName() : node.getNodeName());
			if(i_name != null && i_name.equals(p_name))
			{
				return(node);
			}
			else if(node.hasChildNodes())
			{
				// Deeper levels are matched the same way, with the namespace check.
				Node i_childNode = pXmlNodeUtil.getNode(node.getChildNodes(), p_namespace, p_name);
				if(i_childNode != null) return(i_childNode);
			}
		}
		return(null);
	}
	
	/**
	 * Returns the first node, in pre-order, whose name equals any non-null entry; an empty or null
	 * name array gives null at once.
	 */
	public static Node getNode(NodeList p_nodelist, String[] p_names)
	{
		if(p_nodelist == null || p_names == null || p_names.length <= 0) return(null);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			String i_name = node.getNodeName();
			if(i_name != null)
			{
				for(int j=0; j<p_names.length; j++)
				{
					if(p_names[j] != null && i_name.equals(p_names[j])) return(node);
				}
			}
			if(node.hasChildNodes())
			{
				Node i_childNode = getNode(node.getChildNodes(), p_names );
				if(i_childNode != null) return(i_childNode);
			}
		}
		return(null);
	}
	
	/**
	 * The regex must match the whole node name. A matching name listed in p_filterOut is rejected,
	 * but its children are still searched.
	 */
	public static Node getNode(NodeList p_nodelist, Pattern p_name, String[] p_filterOut)
	{
		if(p_nodelist == null) return(null);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			boolean i_found = false;
			String i_name = node.getNodeName();
			if(i_name != null && p_name.matcher(i_name).matches())
			{
				if(p_filterOut == null)
				{
					return node;
				}
				else
				{
					i_found = false;
					for(int j=0; !i_found && j < p_filterOut.length; j++)
					{
						if(i_name.equals(p_filterOut[j])) i_found = true;
					}
					if(!i_found) return(node);
				}
			}
			if(node.hasChildNodes())
			{
				Node i_childNode = pXmlNodeUtil.getNode(node.getChildNodes(), p_name, p_filterOut);
				if(i_childNode != null) return(i_childNode);
			}
		}
		return(null);
	}
	
	/**
	 * Gathers all matching nodes at every depth into an unordered set.
	 */
	public static Set<Node> getNodesWithName(NodeList p_nodelist, String p_name)
	{
		HashSet<Node> i_result = new HashSet<Node>();
		if(p_nodelist == null) return(i_result);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			String i_name = node.getNodeName();
			if(i_name != null && i_name.equals(p_name))
			{
				i_result.add(node);
			}
			if(node.hasChildNodes())
			{
				for(Node i_node : pXmlNodeUtil.getNodesWithName(node.getChildNodes(), p_name))
				{
					i_result.add(i_node);
				}
			}
		}
		return(i_result);
	}
	
	/**
	 * Top-level matches are added in list order, but with p_recurse the deeper matches come from
	 * the Set version, so their relative order is not document order.
	 */
	public static List<Node> getNodesWithName(NodeList p_nodelist, String p_name, boolean p_recurse)
	{
		ArrayList<Node> i_result = new ArrayList<Node>();
		if(p_nodelist == null) return(i_result);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			String i_name = node.getNodeName();
			if(i_name != null && i_name.equals(p_name))
			{
				i_result.add(node);
			}
			if(p_recurse && node.hasChildNodes())
			{
				for(Node i_node : pXmlNodeUtil.getNodesWithName(node.getChildNodes(), p_name))
				{
					i_result.add(i_node);
				}
			}
		}
		return(i_result);
	}
	
	/**
	 * Recurses into descendants by default.
	 */
	public static Node getNodeByAttribute(NodeList p_nodelist, String p_name, String p_value)
	{
		return(pXmlNodeUtil.getNodeByAttribute(p_nodelist, p_name, p_value, true));
	}
	
	/**
	 * Returns the first node, in pre-order, whose attribute with this qualified name has exactly
	 * this value; a node without the attribute, or with a different value, is passed over while
	 * its children are still searched when p_recurse is true.
	 */
	public static Node getNodeByAttribute(NodeList p_nodelist, String p_name, String p_value, boolean p_recurse)
	{
		if(p_nodelist == null) return(null);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			String i_value = pXmlNodeUtil.getAttributeValue(node, p_name);
			if(i_value != null && i_value.equals(p_value))
			{
				return(node);
			}
			else if(node.hasChildNodes() && p_recurse)
			{
				Node i_childNode = pXmlNodeUtil.getNodeByAttribute(node.getChildNodes(), p_name, p_value, p_recurse);
				if(i_childNode != null) return(i_childNode);
			}
		}
		return(null);
	}
	
	/**
	 * Both the node name and the attribute value must match; children are searched after a
	 * non-matching node when p_recurse is true.
	 */
	public static Node getNodeByAttributeAndName(NodeList p_nodelist, String p_name, String p_aname, String p_avalue, boolean p_recurse)
	{
		if(p_nodelist == null) return(null);
		Node node = null;
		for(int i=0; i<p_nodelist.getLength(); i++)
		{
			node = p_nodelist.item(i);
			if(node == null) continue;
			String i_name = node.getNodeName();
			if(i_name != null && i_name.equals(p_name))
			{
				String i_value = pXmlNodeUtil.getAttributeValue(node, p_aname);
				if(i_value != null && i_value.equals(p_avalue)) return(node);
			}
			if(node.hasChildNodes() && p_recurse)
			{
				Node i_childNode = pXmlNodeUtil.getNodeByAttributeAndName(node.getChildNodes(), p_name, p_aname, p_avalue, p_recurse);
				if(i_childNode != null) return(i_childNode);
			}
		}
		return(null);
	}
	
	/**
	 * Gives p_default when the node is null, the attribute is missing, or its value is null.
	 */
	public static String getAttributeValue(Node p_node, String p_name, String p_default)
	{
		Node i_attr = pXmlNodeUtil.getAttribute(p_node, p_name);
		if(i_attr != null)
		{
			String i_value = i_attr.getNodeValue();
			if(i_value != null) return(i_value);
		}
		return(p_default);
	}
	
	public static String getAttributeValue(Node p_node, String p_name, String p_namespace, String p_default)
	{
		Node i_attr = pXmlNodeUtil.getAttribute(p_node, p_name, p_namespace);
		if(i_attr != null)
		{
			String i_value = i_attr.getNodeValue();
			if(i_value != null) return(i_value);
		}
		return(p_default);
	}
	
	public static String getAttributeValue(Node p_node, String p_name)
	{
		return(getAttributeValue(p_node, p_name, null));
	}
	
	/**
	 * Returns the first attribute whose value equals p_value, in NamedNodeMap order.
	 */
	public static Attr getAttributeByValue(Node p_node, String p_value)
	{
		if(p_node.hasAttributes())
		{
			NamedNodeMap i_attributes = p_node.getAttributes();
			for(int i=0; i<i_attributes.getLength(); i++)
			{
				Attr i_attribute = (Attr)i_attributes.item(i);
				if(i_attribute != null && p_value.equals(i_attribute.getNodeValue()))
				{
					return(i_attribute);
				}
			}
			return(null);
		}
		else
		{
			return(null);
		}
	}

	/**
	 * Builds a new element and deep-copies only the children; attributes are not carried over. The
	 * old node is swapped out of its parent, so callers must go on with the returned node, and the
	 * node needs a parent.
	 */
	public static Node renameNode(Node p_node, String p_newName)
	{
		if(p_node == null) return(null);
		Node i_parent = p_node.getParentNode();
		Node i_newNode = p_node.getOwnerDocument().createElement(p_newName);
		NodeList i_children = p_node.getChildNodes();
		if(i_children != null)
		{
			for(int i=0; i<i_children.getLength(); i++)
			{
				if(i_children.item(i) != null)
				{
					i_newNode.appendChild(i_children.item(i).cloneNode(true));
				}
			}
		}
		i_parent.replaceChild(i_newNode, p_node);
		return(i_newNode);
	}
	
	/**
	 * Returns the node's whole value when it contains any of the given substrings, else null.
	 */
	public static String searchString(Node node, String[] p_str)
	{
		String i_value = node.getNodeValue();
		if(i_value != null)
		{
			for(int i=0; i<p_str.length; i++)
			{
				if(i_value.indexOf(p_str[i]) >= 0) return(node.getNodeValue());
			}
			return(null);
		}
		else
		{
			return(null);
		}
	}

	/**
	 * For each node, its own value is checked first, then its attributes, then its children, so
	 * the first hit in that order wins.
	 */
	public static String searchString(NodeList nodelist, String[] p_str)
	{
		if(nodelist == null) return(null);
		Node node = null;
		String i_value = null;
		for(int i=0; i<nodelist.getLength(); i++)
		{
			node = nodelist.item(i);
			if(node != null)
			{
				if((i_value = searchString(node, p_str)) != null) return(i_value);
				NamedNodeMap i_attributes = node.getAttributes();
				if(i_attributes != null)
				{
					for(int j=0; j<i_attributes.getLength(); j++)
					{
						if((i_value = searchString(i_attributes.item(j), p_str)) != null) return(i_value);
					}
				}
				if(node.hasChildNodes() && (i_value = searchString(node.getChildNodes(), p_str)) != null) return(i_value);
			}
		}
		return(null);
	}

	/**
	 * p_old is a regular expression and p_new a replacement string, so "$1" refers to a group; the
	 * node is written only when the text really changes.
	 */
	public static void replaceString(Node node, String p_old, String p_new)
	{
		String i_value = node.getNodeValue();
		if(i_value != null)
		{
			String i_new = i_value.replaceAll(p_old, p_new);
			if(!i_new.equals(i_value)) node.setNodeValue(i_new);
		}
	}
	
	/**
	 * Each node may be renamed first; the value, attribute and child replacements then run on the
	 * new node. Because replaceChild keeps the position, the loop index stays valid. The return
	 * value is always null.
	 */
	public static String replaceString(NodeList nodelist, String p_old, String p_new, boolean p_renameTags)
	{
		if(nodelist == null) return(null);
		Node node = null;
		for(int i=0; i<nodelist.getLength(); i++)
		{
			node = nodelist.item(i);
			if(node != null)
			{
				if(p_renameTags)
				{
					String i_name = node.getNodeName();
					if(i_name != null)
					{
						String i_newName = i_name.replaceAll(p_old, p_new);
						if(!i_newName.equals(i_name))
						{
							node = renameNode(node, i_newName);
						}
					}
				}
				replaceString(node, p_old, p_new);
				NamedNodeMap i_attributes = node.getAttributes();
				if(i_attributes != null)
				{
					for(int j=0; j<i_attributes.getLength(); j++)
					{
						replaceString(i_attributes.item(j), p_old, p_new);
					}
				}
				if(node.hasChildNodes()) replaceString(node.getChildNodes(), p_old, p_new, p_renameTags);
			}
		}
		return(null);
	}
	
	/**
	 * Same visiting order as searchString over a NodeList, but every hit is appended to p_result
	 * instead of stopping at the first.
	 */
	protected static void searchStrings(ArrayList<String> p_result, NodeList nodelist, String[] p_str)
	{
		if(nodelist == null) return;
		Node node = null;
		String i_value = null;
		for(int i=0; i<nodelist.getLength(); i++)
		{
			node = nodelist.item(i);
			if(node != null)
			{
				if((i_value = searchString(node, p_str)) != null) p_result.add(i_value);
				NamedNodeMap i_attributes = node.getAttributes();
				if(i_attributes != null)
				{
					for(int j=0; j<i_attributes.getLength(); j++)
					{
						if((i_value = searchString(i_attributes.item(j), p_str)) != null) p_result.add(i_value);
					}
				}
				if(node.hasChildNodes()) pXmlNodeUtil.searchStrings(p_result, node.getChildNodes(), p_str);
			}
		}
	}
	
	public static List<String> searchStrings(NodeList nodelist, String[] p_str)
	{
		ArrayList<String> i_result = new ArrayList<String>();
		pXmlNodeUtil.searchStrings(i_result, nodelist, p_str);
		return(i_result);
	}
	
}
