/*
 * Validation helpers that throw NumberFormatException when a character range or a radix cannot be
 * used for number parsing.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.string.pString;

public class pNumberUtil
{
    protected static
    void
    checkRange(CharSequence s, int p_start, int p_end)
    {
        // The message reports only the end index and the sequence length; p_start never appears in
        // it.
        if( ! pCharSequenceUtil.isValidRange(s, p_start, p_end) )
            throw new NumberFormatException(pStringUtil.concat("Invalid string range: ", pString.toString(p_end), " - ", pString.toString(s.length())));
    }
    
    protected static
    void
    checkRadix(int radix)
    throws NumberFormatException
    {
        // Accepted radixes run from Character.MIN_RADIX to MAX_RADIX inclusive, 2 to 36, so 1 or
        // 37 throws.
        if( radix < Character.MIN_RADIX )
        {
            throw new NumberFormatException(pStringUtil.concat("Invalid radix: ", pString.toString(radix), " < Character.MIN_RADIX"));
        }
        if( radix > Character.MAX_RADIX )
        {
            throw new NumberFormatException(pStringUtil.concat("Invalid radix ", pString.toString(radix), " > Characcter.MAX_RADIX"));
        }
    }
}
