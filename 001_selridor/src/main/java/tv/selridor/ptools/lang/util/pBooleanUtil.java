/*
 * Turns Booleans and text into boolean values or into 1 and 0. convert accepts only the word true,
 * with case rules that depend on the argument's type. convertXMLvalue also accepts 1 and 0, and
 * falls back to a caller default for any other text.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.string.pString;

public class pBooleanUtil {
    public static final String STRING_TRUE = "true";
    public static final String[] STRINGS_TRUE = { STRING_TRUE, "1" };
    public static final String STRING_FALSE = "false";
    public static final String[] STRINGS_FALSE = { STRING_FALSE, "0" };
    public static final String[] STRINGS = { STRING_TRUE, "1", STRING_FALSE, "0" };

    private pBooleanUtil(
            ) {
    }

    public static boolean convert(Object p_object) {
        return convert(p_object, false);
    }

    /**
     * A Boolean gives its own value, and a String is true only for exact lowercase "true". Any
     * other CharSequence is tested char by char for the same four letters and returns false
     * otherwise, so it never reaches the last comparison. Remaining objects compare their
     * pString.valueOf text with "true" through pString.equalsIgnoreCase. Only null yields
     * p_default.
     */
    public static boolean convert(Object p_object, boolean p_default) {
        if (p_object != null) {
            if (p_object instanceof Boolean) 
                return ((Boolean) p_object)
                    .booleanValue();
            if (p_object instanceof String) 
                return STRING_TRUE.equals((String) p_object);
            if (p_object instanceof CharSequence) 
                if(((CharSequence)p_object).length() == 4
                        && ((CharSequence)p_object).charAt(0)=='t'
                        && ((CharSequence)p_object).charAt(1)=='r'
                        && ((CharSequence)p_object).charAt(2)=='u'
                        && ((CharSequence)p_object).charAt(3)=='e')
                {
                    return true;
                }
                else
                    return false;
            return pString.equalsIgnoreCase(pString.valueOf(p_object, null), 
                                            STRING_TRUE);
        }
        return p_default;
    }

    /**
     * Tests the range p_start to p_end of p_string. A four-char range is matched against "true"
     * ignoring case and gives true or false. Any other length, a null string, or a negative or
     * empty range gives p_default. For "xTRUEx", 1 and 5 give true, while 1 and 4 give p_default.
     * String.regionMatches returns false when the range runs past the string's end.
     */
    public static boolean convert(String p_string, 
                                     int p_start, 
                                     int p_end, 
                                     boolean p_default) {
        if (p_string != null && 
            p_end > p_start && 
            p_end > 0 && 
            p_start >= 0) 
        {
            if (p_end - p_start == STRING_TRUE.length()) {
                return
                    p_string.regionMatches(true, 
                                           p_start, 
                                           STRING_TRUE, 
                                           0, 
                                           STRING_TRUE.length());
            }
        }
        return p_default;
    }

    public static int convertToNumber(Object p_object) {
        return convertToNumber(p_object, false);
    }

    /**
     * Maps the convert result to 1 for true and 0 for false, with p_default applied before the
     * mapping.
     */
    public static int convertToNumber(Object p_object, boolean p_default) {
        return convert(p_object, p_default) ? 1 : 0;
    }

    public static boolean convertXMLvalue(Object p_object, boolean p_default) {
        if (p_object != null) {
            if (p_object instanceof Boolean) 
                return ((Boolean) p_object)
                    .booleanValue();
            
            // Text comes from toString here rather than pString.valueOf. Only "true", "1", "false"
            // and "0" decide the result, so text such as "yes" falls to p_default.
            String i_value = p_object.toString();

            if (pString.equals(i_value, STRING_TRUE)) 
                return true;

            if (i_value.length() == 1 && i_value.charAt(0) == '1') 
                return true;

            if (pString.equals(i_value, STRING_FALSE)) 
                return false;

            if (i_value.length() == 1 && i_value.charAt(0) == '0') 
                return false;
        }
        return p_default;
    }

    public static boolean convertXMLvalue(CharSequence p_object, 
                                          int p_offset, 
                                          int p_len,
                                          boolean p_default) {
        if (p_object != null) {
            if (pString.equals(p_object, p_offset, p_len, STRING_TRUE)) 
                return true;
            
            // The one-char tests treat p_len as an end index: with p_offset 3 and p_len 4 they
            // read charAt(3).
            if (p_len - p_offset == 1 && p_object.charAt(p_offset) == '1') 
                return true;

            if (pString.equals(p_object, p_offset, p_len, STRING_FALSE)) 
                return false;

            if (p_len - p_offset == 1 && p_object.charAt(p_offset) == '0') 
                return false;
        }
        return p_default;
    }
}
