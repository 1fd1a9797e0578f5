package tv.selridor.ptools.lang.util;

/**
 * The `pShortUtil` class provides utility methods for the `Short` primitive type.
 * It extends the basic functionalities of the `Short` class.
 * It includes methods for converting objects to short and parsing short values
 * from strings.
 * This utility class is not meant to be instantiated.
 *
 * @see Short
 */
public class pShortUtil {

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private pShortUtil() {
    }

    /**
     * Checks if the given range of indices is valid for the provided character sequence.
     *
     * @param s     the character sequence to check against
     * @param start the starting index of the range
     * @param end   the ending index of the range
     *
     * @return true if the range is valid; false otherwise
     */
    private static boolean isValidRange(CharSequence s, int start, int end) {
        if (start < 0 || end < 0 || end > s.length() || start >= end) {
            return false;
        }
        return true;
    }

    /**
     * Converts the given object to a short value.
     * If the object is null or cannot be converted, -1 is returned.
     *
     * @param object the object to convert
     *
     * @return the converted short value, or -1 if the conversion fails
     */
    public static short convert(Object object) {
        // -1 is also a valid result, so a parsed "-1" and a failed conversion look the same.
        return pShortUtil.convert(object, (short)-1);
    }

    /**
     * Converts the given object to a short value.
     * If the object is null or cannot be converted, the provided defaultValue is returned.
     *
     * @param object       the object to convert
     * @param defaultValue the default value to return if the conversion fails
     *
     * @return the converted short value, or defaultValue if the conversion fails
     */
    public static short convert(Object object, short defaultValue) {
        if (object != null) {
            if (object instanceof Short) {
                return (Short)object;
            } else {
                // Non-Short values are parsed from toString() in radix 10, so an Integer 70000
                // fails the range check and gives defaultValue.
                return pShortUtil.parseShort(object.toString(), 10, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Parses the given character sequence to a short value using the specified radix.
     * Returns the provided defaultValue if the parsing fails.
     *
     * @param s            the character sequence to parse
     * @param radix        the radix to use for parsing
     * @param defaultValue the default value to return if the parsing fails
     *
     * @return the parsed short value, or defaultValue if the parsing fails
     */
    public static short parseShort(CharSequence s, int radix, short defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        if (radix < Character.MIN_RADIX) {
            return defaultValue;
        }

        if (radix > Character.MAX_RADIX) {
            return defaultValue;
        }

        return pShortUtil.parseShort(s, 0, s.length(), radix, defaultValue);
    }

    /**
     * Parses the given character sequence to a short value using the specified radix.
     * Throws NumberFormatException if the parsing fails.
     *
     * @param s        the character sequence to parse
     * @param offset   the starting index for parsing
     * @param endIndex the ending index for parsing
     * @param radix    the radix to use for parsing
     *
     * @return the parsed short value
     *
     * @exception NumberFormatException if the parsing fails
     */
    public static short parseShort(CharSequence s, int offset, int endIndex,
                                   int radix) throws NumberFormatException {
        int result = pIntegerUtil.parseInt(s, offset, endIndex, radix);

        // Parsing goes through the int parser and is range-checked afterwards. "40000" parses as
        // an int and is rejected here, while "-32768" passes.
        if (result < Short.MIN_VALUE || result > Short.MAX_VALUE) {
            throw new NumberFormatException(
                "Value out of range. Value:\"" + s + "\" Radix:" + radix);
        }

        return (short)result;
    }

    /**
     * Parses the given character sequence to a short value using the specified radix.
     * Returns the provided defaultValue if the parsing fails or if the radix is invalid.
     *
     * @param s            the character sequence to parse
     * @param offset       the starting index for parsing
     * @param endIndex     the ending index for parsing
     * @param radix        the radix to use for parsing
     * @param defaultValue the default value to return if the parsing fails
     *
     * @return the parsed short value, or defaultValue if the parsing fails
     */
    public static short parseShort(CharSequence s, int offset, int endIndex, int radix,
                                   short defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        if (radix < Character.MIN_RADIX) {
            return defaultValue;
        }

        if (radix > Character.MAX_RADIX) {
            return defaultValue;
        }

        // An empty or out-of-bounds range returns defaultValue before parseInt sees the indices.
        if (!isValidRange(s, offset, endIndex)) {
            return defaultValue;
        }

        int result = pIntegerUtil.parseInt(s, offset, endIndex, radix, defaultValue);

        // On a failed parse, parseInt returns defaultValue, which is already in short range, so it
        // passes this check unchanged. Only a parsed value outside -32768..32767 is replaced here.
        if (result < Short.MIN_VALUE || result > Short.MAX_VALUE) {
            return defaultValue;
        }

        return (short)result;
    }

}
