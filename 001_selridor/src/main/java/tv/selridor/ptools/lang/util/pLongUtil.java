package tv.selridor.ptools.lang.util;

import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.ptools.string.pString;

/**
 * The `pLongUtil` class provides utility methods for the `Long` primitive type,
 * extending the basic functionalities of the `Long` class.
 * It includes methods for converting objects to long, parsing strings to long
 * with various options, and handling potential errors.
 * Additional methods for handling strings, such as trimming, are also provided.
 * This utility class is not meant to be instantiated.
 *
 * @see Long
 */
public class pLongUtil {

    /**
     * Hands out the ids "0", "1", "2", ... in turn, safely across threads.
     */
    public static class pID {
        private final AtomicLong m_next = new AtomicLong();

        public String next() {
            return pString.toString(m_next.getAndIncrement());
        }
    }

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private pLongUtil() {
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
        // start >= end rejects empty ranges, so every method using this check refuses an empty
        // slice.
        if (start < 0 || end < 0 || end > s.length() || start >= end) {
            return false;
        }
        return true;
    }

    /**
     * Validates the provided range of indices against the length of a character sequence.
     * If the range is invalid, a NumberFormatException is thrown.
     *
     * @param s     the character sequence to validate against
     * @param start the starting index of the range
     * @param end   the ending index of the range
     *
     * @exception NumberFormatException if the range is invalid
     */
    private static void checkRange(CharSequence s, int start, int end) {
        if (!isValidRange(s, start, end)) {
            throw new NumberFormatException(
                "Invalid string range: " + pString.toString(end) + " - " + pString.toString(s.length()));
        }
    }

    /**
     * Converts the given object to a long value.
     * If the object is null or cannot be converted, -1 is returned.
     *
     * @param object the object to convert
     *
     * @return the converted long value, or -1 if the conversion fails
     */
    public static long convert(Object object) {
        // -1 is also a valid parse result, so "-1" and a failed conversion return the same value.
        // The two-argument form lets the caller pick a distinguishable default.
        return pLongUtil.convert(object, -1);
    }

    /**
     * Converts the given object to a long value.
     * If the object is null or cannot be converted, the provided defaultValue is returned.
     *
     * @param object       the object to convert
     * @param defaultValue the default value to return if the conversion fails
     *
     * @return the converted long value, or defaultValue if the conversion fails
     */
    public static long convert(Object object, long defaultValue) {
        if (object != null) {
            if (object instanceof Long) {
                return (Long)object;
            } else {
                // Any non-Long value is parsed from its toString() in radix 10. An Integer 5 gives
                // 5, while a Double 5.0 gives "5.0", fails on '.', and returns defaultValue.
                return pLongUtil.parseLong(object.toString(), 10, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Parses the given character sequence to a long value.
     * Throws NumberFormatException if the parsing fails.
     *
     * @param s the character sequence to parse
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails
     */
    public static long parseLong(CharSequence s) throws NumberFormatException {
        // s.length() is evaluated before the null check in parseLongImpl, so a null s throws
        // NullPointerException here. An empty s gives NumberFormatException.
        return pLongUtil.parseLongImpl(s, 0, s.length(), 10);
    }

    /**
     * Parses the given character sequence to a long value using the specified radix.
     * Returns the provided defaultValue if the parsing fails or if the radix is invalid.
     *
     * @param s            the character sequence to parse
     * @param radix        the radix to use for parsing
     * @param defaultValue the default value to return if the parsing fails
     *
     * @return the parsed long value, or defaultValue if the parsing fails
     */
    public static long parseLong(CharSequence s, int radix, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        if (radix < Character.MIN_RADIX) {
            return defaultValue;
        }

        if (radix > Character.MAX_RADIX) {
            return defaultValue;
        }

        // Only null and radix are screened here. An empty s reaches parseLongImpl with end 0 and
        // returns defaultValue there.
        return pLongUtil.parseLongImpl(s, 0, s.length(), radix, defaultValue);
    }

    /**
     * Parses the given character sequence to a long value using the specified radix.
     * Throws NumberFormatException if the parsing fails or if the radix is invalid.
     *
     * @param s     the character sequence to parse
     * @param start the starting index for parsing
     * @param end   the ending index for parsing
     * @param radix the radix to use for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails or if the radix is invalid
     */
    public static long parseLong(CharSequence s, int start, int end, int radix)
        throws NumberFormatException {
        // Null is rejected before checkRange, which would call s.length() on it.
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException(
                "Invalid radix: " + pString.toString(radix) + " < Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException(
                "Invalid radix " + pString.toString(radix) + " > Characcter.MAX_RADIX");
        }

        pLongUtil.checkRange(s, start, end);

        return pLongUtil.parseLongImpl(s, start, end, radix);
    }

    /**
     * Parses the given character sequence to a long value using the specified radix.
     * Throws NumberFormatException if the parsing fails.
     *
     * @param s     the character sequence to parse
     * @param start the starting index for parsing
     * @param end   the ending index for parsing
     * @param radix the radix to use for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails
     */
    private static long parseLongImpl(CharSequence s, int start, int end, int radix)
        throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        long result = 0;

        boolean negative = false;

        int i = start;

        // Digits are summed as a negative number bounded below by limit. The negative range
        // reaches one further than the positive range, so Long.MIN_VALUE can be built, and
        // -Long.MAX_VALUE keeps a positive result negatable on return.
        long limit = -Long.MAX_VALUE;

        // Callers pass either start 0 or a range already accepted by checkRange, so end > 0 here
        // means at least one character. An empty sequence lands in the else branch.
        if (end > 0) {
            char firstChar = s.charAt(start);

            // Any first character below '0' other than '-' is rejected, so a leading '+' or space
            // fails. Characters at or above '0' that are not digits are caught by Character.digit
            // in the loop.
            if (firstChar < '0') {
                if (firstChar == '-') {
                    negative = true;

                    limit = Long.MIN_VALUE;

                    // A lone "-" with no digits after it is rejected.
                    if (end == start + 1) {
                        throw new NumberFormatException("For input string: \"" + s + "\"");
                    }

                    i++;
                } else {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }
            }

            // multmin is the smallest result that can still be multiplied by radix without going
            // below limit. In radix 10 it is -922337203685477580 for both signs, because Java
            // division truncates toward zero.
            long multmin = limit / radix;

            while (i < end) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(s.charAt(i++), radix);

                // Character.digit returns -1 for anything that is not a digit in this radix. It
                // also accepts non-ASCII Unicode digits, so those parse as well.
                if (digit < 0) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                // This runs before the multiply so that result * radix never wraps; a wrapped
                // product could land back in range and pass the later test.
                if (result < multmin) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result *= radix;

                // This tests result - digit < limit without doing the subtraction. For
                // "9223372036854775808", result is -9223372036854775800 before the last digit and
                // limit + 8 is -9223372036854775799, so it is rejected. For
                // "-9223372036854775808", limit is Long.MIN_VALUE, limit + 8 equals result, and
                // the value is accepted.
                if (result < limit + digit) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result -= digit;
            }

            // result lies in [limit, 0], so negating it for a positive number cannot overflow. A
            // negative result is returned as it stands, which is how Long.MIN_VALUE comes out.
            return negative ? result : -result;
        } else {
            throw new NumberFormatException("For input string: \"" + s + "\"");
        }
    }

    /**
     * Parses the given character sequence to a long value using the specified radix.
     * Returns the provided defaultValue if the parsing fails or if the radix is invalid.
     *
     * @param s            the character sequence to parse
     * @param start        the starting index for parsing
     * @param end          the ending index for parsing
     * @param radix        the radix to use for parsing
     * @param defaultValue the default value to return if the parsing fails
     *
     * @return the parsed long value, or defaultValue if the parsing fails
     */
    public static long parseLong(CharSequence s, int start, int end, int radix,
                                 long defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        if (radix < Character.MIN_RADIX) {
            return defaultValue;
        }

        if (radix > Character.MAX_RADIX) {
            return defaultValue;
        }

        if (!isValidRange(s, start, end)) {
            return defaultValue;
        }

        return pLongUtil.parseLongImpl(s, start, end, radix, defaultValue);
    }

    /**
     * Parses the given character sequence to a long value using the specified radix.
     * Returns the provided defaultValue if the parsing fails.
     *
     * @param s            the character sequence to parse
     * @param start        the starting index for parsing
     * @param end          the ending index for parsing
     * @param radix        the radix to use for parsing
     * @param defaultValue the default value to return if the parsing fails
     *
     * @return the parsed long value, or defaultValue if the parsing fails
     */
    private static long parseLongImpl(CharSequence s, int start, int end, int radix,
                                      long defaultValue) {
        long result = 0;

        boolean negative = false;

        int i = start;

        long limit = -Long.MAX_VALUE;

        if (end > 0) {
            char firstChar = s.charAt(start);

            if (firstChar < '0') {
                if (firstChar == '-') {
                    negative = true;

                    limit = Long.MIN_VALUE;

                    if (end == start + 1) {
                        return defaultValue;
                    }

                    i++;
                } else {
                    return defaultValue;
                }
            }

            long multmin = limit / radix;

            while (i < end) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(s.charAt(i++), radix);

                if (digit < 0) {
                    return defaultValue;
                }

                if (result < multmin) {
                    return defaultValue;
                }

                result *= radix;

                if (result < limit + digit) {
                    return defaultValue;
                }

                result -= digit;
            }

            return negative ? result : -result;
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses the given character sequence to a long value after trimming leading
     * and trailing whitespace characters.
     * Throws NumberFormatException if the parsing fails.
     *
     * @param s      the character sequence to parse
     * @param offset the starting index for parsing
     * @param len    the ending index for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails
     */
    public static long parseLongTrim(CharSequence s, int offset, int len) throws
        NumberFormatException {
        // len is passed through as the end index, not as a length. The same holds in
        // parsePositiveLong and parsePositiveLongTrim.
        return pLongUtil.parseLongTrim(s, offset, len, 10);
    }

    /**
     * Parses the given character sequence to a long value using the specified radix
     * after trimming leading and trailing whitespace characters.
     * Throws NumberFormatException if the parsing fails or if the radix is invalid.
     *
     * @param s      the character sequence to parse
     * @param offset the starting index for parsing
     * @param end    the ending index for parsing
     * @param radix  the radix to use for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails or if the radix is invalid
     */
    public static long parseLongTrim(CharSequence s, int offset, int end, int radix)
        throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException(
                "Invalid radix: " + pString.toString(radix) + " < Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException(
                "Invalid radix " + pString.toString(radix) + " > Characcter.MAX_RADIX");
        }

        pLongUtil.checkRange(s, offset, end);

        offset = pString.trimStart(s, offset, end);

        // checkRange runs again after each bound moves, so input that trims to nothing throws
        // before charAt(offset) is read.
        pLongUtil.checkRange(s, offset, end);

        end = pString.trimEnd(s, offset, end);

        pLongUtil.checkRange(s, offset, end);

        long result = 0;

        boolean negative = false;

        int i = offset;

        long limit = -Long.MAX_VALUE;

        if (end > 0) {
            // After the three range checks, end > offset >= 0, so this reads a character inside
            // the trimmed range.
            char firstChar = s.charAt(offset);

            if (firstChar < '0') {
                if (firstChar == '-') {
                    negative = true;

                    limit = Long.MIN_VALUE;

                    if (end == offset + 1) {
                        throw new NumberFormatException("For input string: \"" + s + "\"");
                    }

                    i++;
                } else {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }
            }

            long multmin = limit / radix;

            while (i < end) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(s.charAt(i++), radix);

                if (digit < 0) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                if (result < multmin) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result *= radix;

                if (result < limit + digit) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result -= digit;
            }

            return negative ? result : -result;
        } else {
            throw new NumberFormatException("For input string: \"" + s + "\"");
        }
    }

    /**
     * Parses the given character sequence to a long value using the specified radix
     * after trimming leading and trailing whitespace characters.
     * Returns the provided defaultValue if the parsing fails or if the radix is invalid.
     *
     * @param s            the character sequence to parse
     * @param offset       the starting index for parsing
     * @param end          the ending index for parsing
     * @param radix        the radix to use for parsing
     * @param defaultValue the default value to return if the parsing fails
     *
     * @return the parsed long value, or defaultValue if the parsing fails
     */
    public static long parseLongTrim(CharSequence s, int offset, int end, int radix,
                                     long defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        if (radix < Character.MIN_RADIX) {
            return defaultValue;
        }

        if (radix > Character.MAX_RADIX) {
            return defaultValue;
        }

        // Each failed test returns defaultValue instead of throwing. Null, bad radix, bad range,
        // blank input and malformed digits all give the same result.
        if (!isValidRange(s, offset, end)) {
            return defaultValue;
        }

        offset = pString.trimStart(s, offset, end);

        if (!isValidRange(s, offset, end)) {
            return defaultValue;
        }

        end = pString.trimEnd(s, offset, end);

        if (!isValidRange(s, offset, end)) {
            return defaultValue;
        }

        if (end == offset) {
            return defaultValue;
        }

        long result = 0;

        boolean negative = false;

        int i = offset;

        long limit = -Long.MAX_VALUE;

        if (end > 0) {
            char firstChar = s.charAt(offset);

            if (firstChar < '0') {
                if (firstChar == '-') {
                    negative = true;

                    limit = Long.MIN_VALUE;

                    if (end == offset + 1) {
                        return defaultValue;
                    }

                    i++;
                } else {
                    return defaultValue;
                }
            }

            long multmin = limit / radix;

            while (i < end) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(s.charAt(i++), radix);

                if (digit < 0) {
                    return defaultValue;
                }

                if (result < multmin) {
                    return defaultValue;
                }

                result *= radix;

                if (result < limit + digit) {
                    return defaultValue;
                }

                result -= digit;
            }

            return negative ? result : -result;
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses the given character sequence to a long value without considering negative values.
     * Throws NumberFormatException if the parsing fails.
     *
     * @param s      the character sequence to parse
     * @param offset the starting index for parsing
     * @param len    the ending index for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails
     */
    public static long parsePositiveLong(CharSequence s, int offset, int len) throws
        NumberFormatException {
        return pLongUtil.parsePositiveLong(s, offset, len, 10);
    }

    /**
     * Parses the given character sequence to a long value using the specified radix
     * without considering negative values.
     * Throws NumberFormatException if the parsing fails or if the radix is invalid.
     *
     * @param s      the character sequence to parse
     * @param offset the starting index for parsing
     * @param end    the ending index for parsing
     * @param radix  the radix to use for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails or if the radix is invalid
     */
    public static long parsePositiveLong(CharSequence s, int offset, int end, int radix)
        throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException(
                "Invalid radix: " + pString.toString(radix) + " < Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException(
                "Invalid radix " + pString.toString(radix) + " > Characcter.MAX_RADIX");
        }

        pLongUtil.checkRange(s, offset, end);

        long result = 0;

        boolean negative = false;

        int i = offset;

        long limit = -Long.MAX_VALUE;

        if (end > 0) {
            char firstChar = s.charAt(offset);

            // Any first character below '0' fails here, including '-' and '+'. The largest
            // accepted value is Long.MAX_VALUE, because limit stays -Long.MAX_VALUE.
            if (firstChar < '0') {
                throw new NumberFormatException("For input string: \"" + s + "\"");
            }

            long multmin = limit / radix;

            while (i < end) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(s.charAt(i++), radix);

                if (digit < 0) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                if (result < multmin) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result *= radix;

                if (result < limit + digit) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result -= digit;
            }

            // negative is never set in this method, so result is always negated. It lies in
            // [-Long.MAX_VALUE, 0], so negation cannot overflow.
            return negative ? result : -result;
        } else {
            throw new NumberFormatException("For input string: \"" + s + "\"");
        }
    }

    /**
     * Same rules as parsePositiveLong(CharSequence, int, int, int), returning defaultValue where
     * that method throws: a first char below '0' (such as '-' or '+') is refused here, and
     * parseLong refuses the rest.
     */
    public static long parsePositiveLong(CharSequence s, int offset, int end, int radix,
                                         long defaultValue) {
        if (s == null || !isValidRange(s, offset, end) || s.charAt(offset) < '0') {
            return defaultValue;
        }

        return pLongUtil.parseLong(s, offset, end, radix, defaultValue);
    }

    /**
     * Parses the given character sequence to a long value without considering negative values
     * after trimming leading and trailing whitespace characters.
     * Throws NumberFormatException if the parsing fails.
     *
     * @param s      the character sequence to parse
     * @param offset the starting index for parsing
     * @param len    the ending index for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails
     */
    public static long parsePositiveLongTrim(CharSequence s, int offset, int len) throws
        NumberFormatException {
        return pLongUtil.parsePositiveLongTrim(s, offset, len, 10);
    }

    /**
     * Parses the given character sequence to a long value without considering negative values
     * using the specified radix after trimming leading and trailing whitespace characters.
     * Throws NumberFormatException if the parsing fails or if the radix is invalid.
     *
     * @param s      the character sequence to parse
     * @param offset the starting index for parsing
     * @param end    the ending index for parsing
     * @param radix  the radix to use for parsing
     *
     * @return the parsed long value
     *
     * @exception NumberFormatException if the parsing fails or if the radix is invalid
     */
    public static long parsePositiveLongTrim(CharSequence s, int offset, int end, int radix)
        throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException(
                "radix " + radix + " less than Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException(
                "radix " + radix + " greater than Character.MAX_RADIX");
        }

        // This uses the same three-step range check as parseLongTrim, so a slice that trims to
        // nothing throws.
        pLongUtil.checkRange(s, offset, end);

        offset = pString.trimStart(s, offset, end);

        pLongUtil.checkRange(s, offset, end);

        end = pString.trimEnd(s, offset, end);

        pLongUtil.checkRange(s, offset, end);

        long result = 0;

        boolean negative = false;

        int i = offset;

        long limit = -Long.MAX_VALUE;

        if (end > 0) {
            char firstChar = s.charAt(offset);

            // As in parsePositiveLong, only a digit may begin the trimmed text.
            if (firstChar < '0') {
                throw new NumberFormatException("For input string: \"" + s + "\"");
            }

            long multmin = limit / radix;

            while (i < end) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(s.charAt(i++), radix);

                if (digit < 0) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                if (result < multmin) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result *= radix;

                if (result < limit + digit) {
                    throw new NumberFormatException("For input string: \"" + s + "\"");
                }

                result -= digit;
            }

            return negative ? result : -result;
        } else {
            throw new NumberFormatException("For input string: \"" + s + "\"");
        }
    }

    /**
     * Determines the number of characters required to represent the given long value.
     *
     * @param x the long value to determine the size of
     *
     * @return the number of characters required to represent the value
     */
    public static int stringSize(long x) {
        int extra = 0;

        // Precondition: x is not Long.MIN_VALUE, whose negation is itself. pStringBuilderUtil
        // appends that value as a literal instead.
        if (x < 0) {
            x = -x;

            extra = 1;
        }

        long p = 10;

        // This tests x < 10^i for i from 1 to 18. 10^19 would overflow a long, so anything not
        // below 10^18 takes the 19-digit return. For example, 12345 gives 5 and -12345 gives 6.
        for (int i = 1; i < 19; i++) {
            if (x < p) {
                return i + extra;
            }
            p = 10 * p;
        }
        return 19 + extra;
    }

    /**
     * Get the long value into a char array at the specified position.
     * No bounds checking is
     * done so it is the responsibility of the caller to ensure that the buffer
     * behind the array can hold the value.
     *
     * @param i     long to have characters in the buffer
     * @param index index to which last digit should be placed
     * @param buf   character buffer to place characters in
     */
    public static void getChars(long i, int index, char[] buf) {
        // Characters are written right to left, ending just before index. The last digit lands at
        // index - 1 and the text fills [index - stringSize(i), index). As in stringSize, i must
        // not be Long.MIN_VALUE.
        int charPos = index;

        char sign = 0;

        if (i < 0) {
            sign = '-';
            i = -i;
        }

        // Get 2 digits/iteration using longs until quotient fits into an int
        while (i > Integer.MAX_VALUE) {
            // (q << 6) + (q << 5) + (q << 2) is 64q + 32q + 4q = 100q, so r is 0..99 and fits the
            // int cast.
            long q = i / 100;
            // really: r = i - (q * 100);
            int r = (int)(i - ((q << 6) + (q << 5) + (q << 2)));
            i = q;
            buf[--charPos] = pIntegerUtil.DigitOnes[r];
            buf[--charPos] = pIntegerUtil.DigitTens[r];
        }

        // Get 2 digits/iteration using ints
        int intValue = (int)i;

        // The int cast above is exact because the first loop stops once i <= Integer.MAX_VALUE.
        // This loop stops below 65536 because the multiply in the last loop is exact only up to
        // there.
        while (intValue >= 65536) {
            int q = intValue / 100;
            // really: r = i - (q * 100);
            int r = intValue - ((q << 6) + (q << 5) + (q << 2));
            intValue = q;
            buf[--charPos] = pIntegerUtil.DigitOnes[r];
            buf[--charPos] = pIntegerUtil.DigitTens[r];
        }

        // Fall thru to fast mode for smaller numbers
        do {
            // This computes q = intValue / 10 by a multiply and shift, since 52429 / 2^19 is just
            // over 0.1. For values up to 65535 the product can pass Integer.MAX_VALUE but stays
            // below 2^32, so >>> rather than >> gives the right quotient. For example, 1234 *
            // 52429 >>> 19 is 123, leaving r = 4.
            int q = (intValue * 52429) >>> (16 + 3);
            int r = intValue - ((q << 3) + (q << 1)); // r = i-(q*10) ...
            buf[--charPos] = pIntegerUtil.digits[r];
            intValue = q;
        } while (intValue != 0);

        // The sign goes in last, one slot before the first digit.
        if (sign != 0) {
            buf[--charPos] = sign;
        }
    }

    /**
     * Same as getChars(long, int, char[]), with the buffer before the index.
     */
    public static void getChars(long i, char[] buf, int index) {
        pLongUtil.getChars(i, index, buf);
    }
}
