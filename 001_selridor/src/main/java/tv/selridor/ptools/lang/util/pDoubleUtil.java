/*
 * Parses a decimal range of a String to an int, accepting fraction and exponent forms by
 * truncating them.
 */
package tv.selridor.ptools.lang.util;

public class pDoubleUtil {
    private pDoubleUtil(
                           ) {
    }

    public static int parseInteger(
                                   String p_value,
                                   int p_offset,
                                   int p_endIndex
           ) {
        // Without '.', 'e' or 'E' in the range, the text goes to the radix-10 integer parser.
        // Otherwise it is parsed as a Double and Double.intValue truncates toward zero, so "2.9"
        // gives 2 and "1e3" gives 1000.
        if (pStringUtil.indexOf(p_value, 
                                p_offset,
                                p_endIndex, 
                                '.', 'e', 'E') < 0)
            return pIntegerUtil.parseInt(p_value,
                                         p_offset,
                                         p_endIndex,
                                         10
                                        );
        return
            new Double(p_value.substring(p_offset, 
                                         p_endIndex
                                        )
                      ).intValue();
    }
}
