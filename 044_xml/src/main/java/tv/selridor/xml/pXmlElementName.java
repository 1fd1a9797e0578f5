/*
 * Value object for an element's local name paired with its namespace URI. Two instances are equal
 * when both parts match, and either part may be null. A static helper strips a "prefix:" from a
 * qualified name.
 */
package tv.selridor.xml;

import java.io.Serializable;
import java.util.Objects;

import tv.selridor.ptools.util.pHasName;

public class pXmlElementName implements Serializable, pHasName
{
   private static final long serialVersionUID = -4389504121458195382L;


   private String            m_name;


   private String            m_namespace;


   public pXmlElementName(String p_name, String p_namespace)
   {
      setName(p_name);
      m_namespace = p_namespace;
   }


   public String getName()
   {
      return m_name;
   }


   public void setName(String p_name)
   {
      m_name = p_name;
   }


   public String getNamespace()
   {
      return m_namespace;
   }


   /**
    * Hashes the text "{namespace}name", for example "{urn:x}a"; a null part appears as "null".
    * Equal objects always build the same text, which keeps this consistent with equals.
    */
   public int hashCode()
   {
      StringBuilder i_sb = new StringBuilder();

      i_sb.append('{');
      i_sb.append(m_namespace);
      i_sb.append('}');
      i_sb.append(m_name);
      return i_sb.toString().hashCode();
   }


   @Override
   public boolean equals(Object p_b)
   {
      if (p_b instanceof pXmlElementName)
      {
         String i_aname = getName();
         String i_anamespace = getNamespace();
         String i_bname = ((pXmlElementName) p_b).getName();
         String i_bnamespace = ((pXmlElementName) p_b).getNamespace();

         if (this == p_b) return true;
         // A null name or namespace is equal only to a null name or namespace.
         if (Objects.equals(i_aname, i_bname) && Objects.equals(i_anamespace, i_bnamespace))
         {
            return true;
         }
         return false;
      }

      // For any other type this is Object identity, so the result is false.
      return super.equals(p_b);

   }


   /**
    * Cuts at the first colon only: "a:b" gives "b", ":b" gives "b", and "a:b:c" gives "b:c".
    */
   public static String removePrefix(String p_name)
   {
      if (p_name == null) return null;

      int i_pos = p_name.indexOf(':');
      if (i_pos >= 0)
      {
         // has prefix
         return p_name.substring(i_pos + 1);
      }
      return p_name;

   }

}
