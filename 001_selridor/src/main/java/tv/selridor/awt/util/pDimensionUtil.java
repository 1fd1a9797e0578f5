/*
 * Converts java.awt.Dimension values to and from text and casts untyped objects to Dimension,
 * returning null for null, unusable or unmatched input.
 */
package tv.selridor.awt.util;

import java.awt.Dimension;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.ptools.string.pString;

public class pDimensionUtil
{
   public interface pHasDimension
   {
      Dimension getDimension();
   }

   public static final Dimension ZERO = new Dimension(0, 0);

   /**
    * Tried in order: Dimension.toString output, then WIDTHxHEIGHT with optional spaces or tabs
    * around an x or X, so " 640 X 480 " gives 640 by 480 after trimming.
    */
   private static final Pattern[] m_patterns_dimension = new Pattern[]{Pattern.compile("java\\.awt\\.Dimension\\[width=([0-9]+),height=([0-9]+)\\]"), Pattern.compile("([0-9]+)[ \\t]*[xX][ \\t]*([0-9]+)")};

   private pDimensionUtil()
   {

   }

   public static Dimension parse(String p_text)
   {
      if (!pString.isValid(p_text))
         return null;

      p_text = p_text.trim();
      Matcher i_matcher;

      for (Pattern i_pattern : m_patterns_dimension)
      {
         i_matcher = i_pattern.matcher(p_text);
         // Digit runs beyond the int range make parseInt throw NumberFormatException instead of
         // returning null.
         if (i_matcher.matches())
            return new Dimension(Integer.parseInt(i_matcher.group(1), 10), Integer.parseInt(i_matcher.group(2), 10));
      }
      return null;
   }

   public static String toString(Dimension p_dimension)
   {
      return (p_dimension != null) ? pString.toString((int) p_dimension.getWidth()) + 'x' + (int) p_dimension.getHeight() : null;
   }

   public static Dimension cast(Object p_object)
   {
      return p_object instanceof Dimension ? (Dimension) p_object : null;
   }
}
