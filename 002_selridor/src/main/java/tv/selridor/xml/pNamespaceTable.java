/*
 * Keeps a map from namespace URI to prefix and generates fresh prefixes for unknown namespaces. A
 * generated prefix is the base prefix followed by an increasing counter, and any prefix already in
 * use is skipped. Looking up a namespace that is not yet known registers it. The table can be
 * filled from an element's xmlns: attributes, or from explicit prefix bindings. It can then be
 * written out as declaration text or as attributes on another element.
 */
package tv.selridor.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import tv.selridor.ptools.lang.pBaseStringBuilder;

public class pNamespaceTable implements Serializable {

    private static final long serialVersionUID = 1774561026055685580L;

    private HashMap<String, String> m_userNamespaces;

    private String m_prefix = "pfx"; // default prefix.
    /**
     * Starting at -1 makes the first generated prefix the base prefix itself, with no number; the
     * next one is base plus 1.
     */
    private int m_prefixIndex = -1;


    public pNamespaceTable() {
        super();
    }

    public pNamespaceTable(String p_prefix) {
        super();
        m_prefix = p_prefix;
    }

    /**
     * Registers each xmlns:name attribute under its declared prefix. A plain xmlns default
     * declaration and all other attributes are ignored.
     */
    public pNamespaceTable(Element p_element) {
        super();

        if (p_element.hasAttributes()) {
            String i_name;

            NamedNodeMap i_namednodemap = p_element.getAttributes();
            Attr i_attr;
            for (int i = 0; i < i_namednodemap.getLength(); i++) {
                i_attr = (Attr)i_namednodemap.item(i);
                if (i_attr != null) {
                    i_name = i_attr.getNodeName();
                    if (i_name != null && i_name.startsWith("xmlns:")) {
                        setNamespacePrefix(i_name.substring("xmlns:".length()), i_attr.getValue());
                    }
                }
            }
        }
    }

    /**
     * Returns the prefix already mapped to the namespace, or a newly generated one; null input
     * gives null.
     */
    public String addNamespace(String p_namespace) {
        if (p_namespace != null) {
            if (m_userNamespaces == null) {
                m_userNamespaces = new HashMap<String, String>();
            }
            String p_prefix = getNamespaceShortPrefix(p_namespace);
            m_userNamespaces.put(p_namespace, p_prefix);
            
            return p_prefix;
        }
        else {
            return null;
        }
    }

    /**
     * If the prefix is already bound to this namespace, it is returned unchanged. If it is bound
     * to a different namespace, the requested namespace gets its existing or a generated prefix
     * instead, so one prefix never maps two namespaces. The reserved "xml" prefix is likewise
     * replaced by a generated one. If the namespace is null, the prefix comes back unchanged and
     * nothing is stored.
     */
    public String setNamespacePrefix(String p_prefix, String p_namespace) {
        if (p_prefix != null && p_namespace != null) {

            if (m_userNamespaces != null) {
                String i_namespace = getNamespaceByPrefix(p_prefix);
                if (i_namespace != null) {
                    if (i_namespace.equals(p_namespace)) {
                        return p_prefix;
                    }
                    String i_prefix = getNamespaceShortPrefix(p_namespace);
                    if (i_prefix != null) {
                        return i_prefix;
                    }
                }
            }
            
            if (m_userNamespaces == null) {
                m_userNamespaces = new HashMap<String, String>();
            }
            if (p_prefix.equals("xml")) {
                p_prefix = getNamespaceShortPrefix(p_namespace);
            }
            m_userNamespaces.put(p_namespace, p_prefix);
        }

        return p_prefix;
    }

    public String getNamespacePrefix(String p_namespace) {
        return(getNamespaceShortPrefix(p_namespace) + ':');
    }

    /**
     * Null gives an empty string. With base "pfx", after setNamespacePrefix("pfx", "urn:a") a
     * lookup of "urn:b" moves the counter to 0, where "pfx" is taken, and then to 1, where "pfx1"
     * is free. "pfx1" is stored and returned. The counter is never reset.
     */
    public String getNamespaceShortPrefix(String p_namespace) {

        if (p_namespace == null) {
            return "";
        }

        String i_prefix = null;

        if (m_userNamespaces != null) {
            if ((i_prefix = m_userNamespaces.get(p_namespace)) != null) {
                return i_prefix;
            }
        }
        
        do {
            m_prefixIndex++;
            i_prefix = (m_prefixIndex > 0) ? m_prefix + m_prefixIndex : m_prefix;
        } while (m_userNamespaces != null && m_userNamespaces.containsValue(i_prefix));

        if (m_userNamespaces == null) {
            m_userNamespaces = new HashMap<String, String>();
        }
        m_userNamespaces.put(p_namespace, i_prefix);
        return i_prefix;
    }

    /**
     * Takes the other table's map by reference rather than copying its entries, so later
     * registrations through either table appear in both. The prefix counter and base prefix are
     * not taken over.
     */
    public void copy(pNamespaceTable p_table) {
        m_userNamespaces = p_table.m_userNamespaces;
    }


    /**
     * Produces space-separated declarations such as xmlns:pfx="urn:a" xmlns:pfx1="urn:b", in
     * HashMap iteration order. Every key is already mapped, so the prefix lookup here never adds
     * entries during iteration.
     */
    public String toString() {
        if (m_userNamespaces != null) {
            int i = 0;
            pBaseStringBuilder i_result = new pBaseStringBuilder();
            Iterator<String> i_iterator = m_userNamespaces.keySet().iterator();
            for(String i_namespace; i_iterator.hasNext(); ) {
                i_namespace = i_iterator.next();
                if (i > 0) {
                    i_result.append(' ');
                }
                i_result.append("xmlns:");
                i_result.append(getNamespaceShortPrefix(i_namespace));
                i_result.append('=');
                i_result.append('"');
                i_result.append(i_namespace);
                i_result.append('"');
                i++;
            }
            return i_result.toString();
        }
        else {
            return "";
        }
    }

    public String getNamespaceByPrefix(String p_prefix) {
        if (m_userNamespaces != null) {
            for (Map.Entry<String, String> i_entry : m_userNamespaces.entrySet()) {
                if (i_entry.getValue().equals(p_prefix)) {
                    return i_entry.getKey();
                }
            }
        }

        return null;
    }

    /**
     * The map is created lazily, so at least one namespace must have been registered before this
     * call. Each entry becomes an xmlns: attribute in the XMLNS namespace.
     */
    public void copyNamespacesTo(Element p_element) {

        Iterator<String> i_iterator = m_userNamespaces.keySet().iterator();
        String i_namespace;
        for(; i_iterator.hasNext(); ) {
            i_namespace = i_iterator.next();
            p_element.setAttributeNS(
                    XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    "xmlns:" + getNamespaceShortPrefix(i_namespace),
                    i_namespace);
        }
    }
}
