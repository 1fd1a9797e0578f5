/*
 * Produces text of bounded size for exception messages. Null becomes "null", a bad range falls
 * back to the whole string, and text longer than STRING_MAXSIZE is cut and followed by a
 * truncation note.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;

public class pExceptionUtil {
    private static final int STRING_MAXSIZE = 1000;

    private pExceptionUtil(
                          ) {
    }

    public static String safe(
                                     String p_str,
                                     int p_start,
                                     int p_end
                                    ) {
        if (p_str == null)
            return "null";
        if (p_start < 0 ||
            p_end < 0 ||
            p_end > p_str.length() ||
             p_start > p_end
           )
            return safe(p_str,
                        0,
                        p_str.length()
                       );
        int i_len = p_end - p_start;
        // A 2500-char range keeps its first 1000 chars, followed by a note that gives the full
        // range length, so messages stay bounded.
        if (i_len > STRING_MAXSIZE)
            return 
                pSubString.concat(p_str,
                                  p_start,
                                  p_start + STRING_MAXSIZE,
                                  "... (truncated: ",
                                  pString.toString(i_len),
                                  " chars)"
                                 );
       return p_str.substring(p_start,
                              p_end
                             );
    }
 
    public static String safe(
                                     String p_str
                                    ) {
         // A null string passes length 0, so the ranged overload can answer "null".
         return safe(p_str,
                     0,
                     p_str != null ? p_str.length() : 0
                    );
    }
}
