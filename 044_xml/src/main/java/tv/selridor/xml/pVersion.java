/*
 * Holds fixed product and version strings for the library and prints them when run as a program.
 */
package tv.selridor.xml;

import java.io.Serializable;

public final class pVersion implements Serializable
{
   private static final long serialVersionUID = 2295284953762451531L;


   private static final String VERSION = "0.2.4 (13/05/2016)";


   private static final String PRODUCT = "tv.selridor.pXml";


   private pVersion()
   {
      // empty
   }


   public static final String getVersion()
   {
      return VERSION;
   }


   public static final String getShortVersion()
   {
      // Returns the text before the first space, so VERSION must contain a space; otherwise
      // indexOf gives -1 and substring throws.
      return VERSION.substring(0, VERSION.indexOf(' '));
   }


   public static final String getProduct()
   {
      return PRODUCT;
   }


   public static void main(String[] p_args)
   {
      System.out.println("" + getProduct() + " " + getVersion());
   }
}
