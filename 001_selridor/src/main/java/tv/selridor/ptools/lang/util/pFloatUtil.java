package tv.selridor.ptools.lang.util;

/**
 * Parsing helpers for the float primitive type. This utility class is not meant to be
 * instantiated.
 */
public class pFloatUtil {

    private pFloatUtil() {
    }

    /**
     * Parses p_value as Float.parseFloat does. Null or text that is not a number gives p_default.
     */
    public static float parseFloat(String p_value, float p_default) {
        if (p_value == null) {
            return p_default;
        }
        try {
            return Float.parseFloat(p_value);
        } catch (NumberFormatException ex) {
            return p_default;
        }
    }
}
