/*
 * Converts an object to bytes: a String encodes itself, a pHasBytes supplies its own bytes, and
 * other objects encode their toString text; null gives null.
 */
package tv.selridor.ptools.lang.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import tv.selridor.ptools.lang.pHasBytes;

public class pByteUtil {

    private pByteUtil(
                          ) {
    }

    /**
     * The no-charset String.getBytes calls use the platform default charset, so the result can
     * differ between machines.
     */
    public static byte[] getBytes(Object p_obj) {
        if (p_obj instanceof String)
            return ((String) p_obj).getBytes();
        else if (p_obj instanceof pHasBytes)
            return ((pHasBytes) p_obj).getBytes();
        else
            return p_obj != null ? p_obj.toString().getBytes() : null;
    }

    /**
     * An unknown charset name makes String.getBytes throw UnsupportedEncodingException, which is
     * passed on to the caller.
     */
    public static byte[] getBytes(Object p_obj, String p_charsetName) 
                   throws UnsupportedEncodingException {
        if (p_obj instanceof String)
            return ((String) p_obj).getBytes(p_charsetName);
        else if (p_obj instanceof pHasBytes)
            return ((pHasBytes) p_obj).getBytes(p_charsetName);
        else
            return p_obj != null ? p_obj.toString().getBytes(p_charsetName) : null;
    }

    public static byte[] getBytes(Object p_obj, Charset p_charset) {
        if (p_obj instanceof String)
            return ((String) p_obj).getBytes(p_charset);
        else if (p_obj instanceof pHasBytes)
            return ((pHasBytes) p_obj).getBytes(p_charset);
        else
            return p_obj != null ? p_obj.toString().getBytes(p_charset) : null;
    }
}
