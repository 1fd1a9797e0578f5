package tv.selridor.ptools.lang.util;

/**
 * The `pIntegerUtil` class provides utility methods for the `Integer` primitive type:
 * range-checked parsing (the unchecked parser is pIntegerUtil_NoCheck), conversion of objects,
 * and the digit tables and helpers used to write an int into a char array.
 * This utility class is not meant to be instantiated.
 *
 * @see Integer
 * @see pIntegerUtil_NoCheck
 */
public class pIntegerUtil {

    public static final Integer ZERO = Integer.valueOf(0);

    public static final Integer ONE = Integer.valueOf(1);

    /**
     * All possible chars for representing a number as a String, up to radix 36.
     */
    public static final char[] digits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
        'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    };

    public static final char[] DIGITS = digits;

    /**
     * Tens digit of each value 0..99.
     */
    public static final char[] DigitTens = new char[100];

    /**
     * Ones digit of each value 0..99.
     */
    public static final char[] DigitOnes = new char[100];

    static {
        for (int i = 0; i < 100; i++) {
            DigitTens[i] = (char)('0' + i / 10);
            DigitOnes[i] = (char)('0' + i % 10);
        }
    }

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private pIntegerUtil() {
    }

    /**
     * Checks if the given range of indices is valid and not empty for the provided sequence.
     */
    private static boolean isValidRange(CharSequence p_str, int p_start, int p_end) {
        return p_start >= 0 && p_end >= 0 && p_end <= p_str.length() && p_start < p_end;
    }

    /**
     * Converts the given object to an int value, or -1 if it is null or cannot be converted.
     */
    public static int convert(Object p_object) {
        return pIntegerUtil.convert(p_object, -1);
    }

    /**
     * Converts the given object to an int value. An Integer is returned as it is; any other
     * value is parsed from its toString() in radix 10. Null or a failed parse gives p_default.
     */
    public static int convert(Object p_object, int p_default) {
        if (p_object != null) {
            if (p_object instanceof Integer) {
                return (Integer)p_object;
            } else {
                return pIntegerUtil.parseInteger(p_object.toString(), 10, p_default);
            }
        }

        return p_default;
    }

    /**
     * Parses a whole string. Null, an invalid radix or a failed parse gives p_default.
     */
    public static int parseInteger(String p_str, int p_radix, int p_default) {
        if (p_str == null) {
            return p_default;
        }

        return pIntegerUtil.parseInt(p_str, 0, p_str.length(), p_radix, p_default);
    }

    /**
     * Parses p_str[p_start, p_end) as an int in the given radix.
     *
     * @exception NumberFormatException if p_str is null, the radix or range is invalid, the text
     *            is not a number or the value does not fit an int
     */
    public static int parseInt(CharSequence p_str, int p_start, int p_end, int p_radix)
        throws NumberFormatException {
        // Parsed through the long parser, which checks null, radix and range, and range-checked to
        // int afterwards, as pShortUtil does with the int parser.
        return pIntegerUtil.toInt(pLongUtil.parseLong(p_str, p_start, p_end, p_radix), p_str, p_radix);
    }

    /**
     * Parses p_str[p_start, p_end) as an int in the given radix. Null, an invalid radix, an empty
     * or out-of-bounds range (such as an end of -1 from a failed indexOf) or a failed parse gives
     * p_default.
     */
    public static int parseInt(CharSequence p_str, int p_start, int p_end, int p_radix, int p_default) {
        if (p_str == null) {
            return p_default;
        }

        if (p_radix < Character.MIN_RADIX || p_radix > Character.MAX_RADIX) {
            return p_default;
        }

        if (!isValidRange(p_str, p_start, p_end)) {
            return p_default;
        }

        return pIntegerUtil_NoCheck.parseInt(p_str, p_start, p_end, p_radix, p_default);
    }

    /**
     * Parses p_str[p_offset, p_end) in radix 10 after trimming leading and trailing white space.
     *
     * @exception NumberFormatException if the parsing fails
     */
    public static int parseIntTrim(CharSequence p_str, int p_offset, int p_end)
        throws NumberFormatException {
        return pIntegerUtil.parseIntTrim(p_str, p_offset, p_end, 10);
    }

    /**
     * Parses p_str[p_offset, p_end) in the given radix after trimming leading and trailing white
     * space.
     *
     * @exception NumberFormatException if the parsing fails or the value does not fit an int
     */
    public static int parseIntTrim(CharSequence p_str, int p_offset, int p_end, int p_radix)
        throws NumberFormatException {
        return pIntegerUtil.toInt(pLongUtil.parseLongTrim(p_str, p_offset, p_end, p_radix), p_str, p_radix);
    }

    private static int toInt(long p_value, CharSequence p_str, int p_radix) throws NumberFormatException {
        if (p_value < Integer.MIN_VALUE || p_value > Integer.MAX_VALUE) {
            throw new NumberFormatException(
                "Value out of range. Value:\"" + p_str + "\" Radix:" + p_radix);
        }

        return (int)p_value;
    }

    /**
     * Number of characters needed to print x in radix 10, counting the minus sign. x must not be
     * Integer.MIN_VALUE, whose negation is itself; callers append that value as a literal.
     */
    public static int stringSize(int x) {
        int extra = 0;

        if (x < 0) {
            x = -x;

            extra = 1;
        }

        int p = 10;

        // Tests x < 10^i for i from 1 to 9; anything not below 10^9 has 10 digits.
        for (int i = 1; i < 10; i++) {
            if (x < p) {
                return i + extra;
            }
            p = 10 * p;
        }
        return 10 + extra;
    }

    /**
     * Same as getChars(int, int, char[]), with the buffer before the index.
     */
    public static void getChars(int i, char[] buf, int index) {
        pIntegerUtil.getChars(i, index, buf);
    }

    /**
     * Writes i into buf right to left, ending just before index, so the text fills
     * [index - stringSize(i), index). No bounds checking is done, and i must not be
     * Integer.MIN_VALUE.
     *
     * @param i     int to write
     * @param index index just after the last digit
     * @param buf   character buffer to place characters in
     */
    public static void getChars(int i, int index, char[] buf) {
        int charPos = index;

        char sign = 0;

        if (i < 0) {
            sign = '-';
            i = -i;
        }

        // Generate two digits per iteration
        while (i >= 65536) {
            int q = i / 100;
            // really: r = i - (q * 100);
            int r = i - ((q << 6) + (q << 5) + (q << 2));
            i = q;
            buf[--charPos] = DigitOnes[r];
            buf[--charPos] = DigitTens[r];
        }

        // Fall thru to fast mode for smaller numbers: q = i / 10 by a multiply and shift.
        do {
            int q = (i * 52429) >>> (16 + 3);
            int r = i - ((q << 3) + (q << 1)); // r = i-(q*10) ...
            buf[--charPos] = digits[r];
            i = q;
        } while (i != 0);

        if (sign != 0) {
            buf[--charPos] = sign;
        }
    }
}
