/*
 * Keeps a two-way binding between namespace URIs and prefixes, held in a map keyed by URI with the
 * prefix as value. When a URI has no prefix yet, a new one is generated from a base name and a
 * counter, such as "pfx", then "pfx1", then "pfx2". Generation skips any prefix already in the
 * map. Bindings can be read from an element's xmlns: attributes, looked up by URI or by prefix,
 * and written out as declaration text or as attributes on another element. The map is created
 * lazily, so it stays null until the first binding is made.
 */
package tv.selridor.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class pNamespaceTable implements Serializable
{
   private static final long serialVersionUID = 1774561026055685580L;

   /**
    * Base for generated prefixes; the second constructor replaces it.
    */
   private String            m_prefix         = "pfx";
   /**
    * Starts at -1, so the first increment gives 0, which yields the bare base name; later values
    * append the counter.
    */
   private int               m_prefixIndex    = -1;
   /**
    * Maps namespace URI to prefix, so each URI has at most one prefix. Null until a binding method
    * first runs.
    */
   private HashMap<String, String> m_userNamespaces;


   public pNamespaceTable()
   {
      // empty
   }


   public pNamespaceTable(String p_prefix)
   {
      m_prefix = p_prefix;
   }


   /**
    * Only attributes named "xmlns:..." are read, so a default "xmlns" declaration is ignored. With
    * no attributes at all, the map stays null.
    */
   public pNamespaceTable(Element p_element)
   {
      if (!p_element.hasAttributes()) return;
      // create user namespaces from element
      NamedNodeMap i_namednodemap = p_element.getAttributes();
      for (int i = 0; i < i_namednodemap.getLength(); i++)
      {
         Attr i_attr = (Attr) i_namednodemap.item(i);
         if (i_attr == null) continue;
         String i_name = i_attr.getNodeName();
         if (i_name == null) continue;
         if (i_name.startsWith("xmlns:"))
         {
            // For xmlns:a="urn:x" this calls setNamespacePrefix("a", "urn:x").
            setNamespacePrefix(i_name.substring("xmlns:".length()), i_attr.getValue());
         }
      }
   }


   /**
    * getNamespaceShortPrefix already stores the binding, so the put only repeats it. Returns null
    * for a null URI without creating the map.
    */
   public String addNamespace(String p_namespace)
   {
      if (p_namespace != null)
      {
         if (m_userNamespaces == null) m_userNamespaces = new HashMap<>();
         String p_prefix = getNamespaceShortPrefix(p_namespace);
         m_userNamespaces.put(p_namespace, p_prefix);
         return p_prefix;
      }
      return null;

   }


   /**
    * Returns the prefix actually used for the URI. A prefix already bound to the same URI is
    * returned unchanged. If it is bound to a different URI, the caller's prefix is dropped and the
    * URI keeps its own prefix or gets a generated one. With a null argument nothing is stored and
    * p_prefix is returned as given.
    */
   public String setNamespacePrefix(String p_prefix, String p_namespace)
   {
      if (p_prefix != null && p_namespace != null)
      {
         if (m_userNamespaces != null)
         {
            String i_namespace = getNamespaceByPrefix(p_prefix);
            if (i_namespace != null)
            {
               if (i_namespace.equals(p_namespace)) return p_prefix;

               // the prefix belongs to another namespace,
               // so use the prefix of this namespace instead
               String i_prefix = getNamespaceShortPrefix(p_namespace);
               if (i_prefix != null) return i_prefix;

            }
         }
         if (m_userNamespaces == null) m_userNamespaces = new HashMap<>();
         if (p_prefix.equals("xml"))
         {
            // the reserved xml prefix is replaced by a generated one
            p_prefix = getNamespaceShortPrefix(p_namespace);
         }
         // Replaces any earlier prefix for this URI, since the map is keyed by URI.
         m_userNamespaces.put(p_namespace, p_prefix);
      }
      return p_prefix;
   }


   public String getNamespacePrefix(String p_namespace)
   {
      return getNamespaceShortPrefix(p_namespace) + ":";
   }


   /**
    * Returns the stored prefix, or generates and stores a new one. A null URI gives "" and stores
    * nothing.
    */
   public String getNamespaceShortPrefix(String p_namespace)
   {
      if (p_namespace == null)
      {
         return "";
      }
      String i_prefix = null;
      if (m_userNamespaces != null)
      {
         i_prefix = m_userNamespaces.get(p_namespace);
         if (i_prefix != null) return i_prefix;
      }
      // a generated prefix already bound to another namespace is skipped
      do
      {
         // With base "pfx", the first call moves the index from -1 to 0 and gives "pfx"; the next
         // gives "pfx1". If "pfx1" was already read from an element, the loop goes on to "pfx2".
         // The counter never goes back down.
         m_prefixIndex++;

         if (m_prefixIndex > 0) i_prefix = m_prefix + m_prefixIndex;
         else i_prefix = m_prefix;
      }
      while (m_userNamespaces != null && m_userNamespaces.containsValue(i_prefix));
      if (m_userNamespaces == null) m_userNamespaces = new HashMap<>();
      m_userNamespaces.put(p_namespace, i_prefix);
      return i_prefix;
   }


   /**
    * Only the map is taken; this table keeps its own base prefix and counter.
    */
   public void copy(pNamespaceTable p_table)
   {
      // shallow copy: the map is shared
      m_userNamespaces = p_table.m_userNamespaces;
    }


   /**
    * Produces space-separated xmlns:prefix="uri" pairs in HashMap iteration order, not insertion
    * order. Returns "" when the map was never created.
    */
   public String toString()
   {
      if (m_userNamespaces != null)
      {
         StringBuilder i_result = new StringBuilder();
         int i = 0;
         for (Map.Entry<String, String> i_entry : m_userNamespaces.entrySet())
         {
            if (i > 0) i_result.append(' ');
            i_result.append("xmlns:");
            i_result.append(i_entry.getValue());
            i_result.append('=');
            i_result.append('"');
            i_result.append(i_entry.getKey());
            i_result.append('"');
            i++;
         }
         return i_result.toString();
      }
      return "";
   }


   /**
    * Linear scan over the map values. If two URIs share a prefix, the first one in iteration order
    * is returned. A null prefix always gives null.
    */
   public String getNamespaceByPrefix(String p_prefix)
   {
      if (m_userNamespaces != null)
      {
         // the map is keyed by namespace, so search the prefixes
         for (Map.Entry<String, String> i_entry : m_userNamespaces.entrySet())
         {
            if (p_prefix != null && p_prefix.equals(i_entry.getValue())) return i_entry.getKey();
         }
      }
      return null;
   }


   /**
    * The map must already exist, that is, some binding must have been made. Each binding is set in
    * the XMLNS namespace, as DOM requires for xmlns attributes.
    */
   public void copyNamespacesTo(Element p_element)
   {
      for (Map.Entry<String, String> i_entry : m_userNamespaces.entrySet())
      {
         p_element.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                  "xmlns:" + i_entry.getValue(), i_entry.getKey());
      }
   }
}
