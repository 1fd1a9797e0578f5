/*
 * Adds a language and a default flag to the library's simple tag; toString(depth) appends both
 * after the base text, indented by depth tabs plus one.
 */
package tv.selridor.fwrk.matroska;

import org.ebml.matroska.MatroskaFileSimpleTag;

public class pMatroskaFileSimpleTag
   extends MatroskaFileSimpleTag
{
   public String m_language;
   public boolean m_default;

   @Override
  public String toString(int depth)
  {
      String s = new String();
      String depthIndent = new String();
      for(int d=0;d<depth;d++)
        depthIndent += "\t";

      s += super.toString(depth);
      s += depthIndent + "\tLanguage: " + m_language + "\n";
      s += depthIndent + "\tDefault Language: " + m_default + "\n";

      return s;
  }

}
