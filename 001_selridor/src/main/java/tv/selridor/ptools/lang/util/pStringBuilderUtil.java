package tv.selridor.ptools.lang.util;

import java.nio.charset.Charset;
import java.util.Arrays;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringCoding;

/**
 * Utility class for handling operations on StringBuilder instances.
 * Provides various append methods for different types of data.
 * This utility class is not meant to be instantiated.
 */
public class pStringBuilderUtil {

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private pStringBuilderUtil() {
    }

    /**
     * Appends a trimmed segment of a CharSequence to the StringBuilder.
     * Leading and trailing whitespace is removed before appending.
     *
     * @param builder  the StringBuilder to append to
     * @param str      the CharSequence to append from
     * @param offset   the starting index in the CharSequence
     * @param endIndex the ending index in the CharSequence
     */
    public static void appendTrim(StringBuilder builder, CharSequence str,
                                  int offset, int endIndex) {
        if (!pString.isValid(str, offset, endIndex)) {
            return;
        }

        // offset moves first and end is trimmed from the new offset. An invalid range appends
        // nothing rather than throwing.
        offset = pString.trimStart(str, offset, endIndex);

        endIndex = pString.trimEnd(str, offset, endIndex);

        builder.append(str, offset, endIndex);
    }

    /**
     * Appends a char to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param c     the char to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count, char c) {
        // These methods treat value plus count[0] as a growable buffer. Any append may return a
        // new array, so callers must keep the returned reference, while count[0] is updated in
        // place through the one-element array.
        value = pStringBuilderUtil.ensureCapacityInternal(value, count, count[0] + 1);
        value[count[0]] = c;
        count[0]++;
        return value;
    }

    /**
     * Appends an integer to the character array, converting it to a string.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param i     the integer to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count, int i) {
        if (i == Integer.MIN_VALUE) {
            // Integer.MIN_VALUE has no positive counterpart, so stringSize and getChars cannot
            // handle it; its decimal text is appended literally.
            return pStringBuilderUtil.append(value, count, "-2147483648");
        }
        int spaceNeeded = count[0] + pIntegerUtil.stringSize(i);
        value = pStringBuilderUtil.ensureCapacityInternal(value, count, spaceNeeded);
        // getChars writes backwards ending at spaceNeeded, so the digits fill [count[0],
        // spaceNeeded). For example, count[0] 3 and i -42 give spaceNeeded 6 and "-42" at indices
        // 3..5.
        pIntegerUtil.getChars(i, spaceNeeded, value);
        count[0] = spaceNeeded;
        return value;
    }

    /**
     * Appends a long to the character array, converting it to a string.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param l     the long to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count, long l) {
        if (l == Long.MIN_VALUE) {
            // As with ints, Long.MIN_VALUE negates to itself in stringSize and getChars, so its
            // text is appended as a literal.
            return pStringBuilderUtil.append(value, count, "-9223372036854775808");
        }
        int spaceNeeded = count[0] + pLongUtil.stringSize(l);
        value = pStringBuilderUtil.ensureCapacityInternal(value, count, spaceNeeded);
        pLongUtil.getChars(l, spaceNeeded, value);
        count[0] = spaceNeeded;
        return value;
    }

    /**
     * Appends a string to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param text  the string to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count, String text) {
        int length = text.length();
        // Empty text leaves the array and count untouched. A null String passed to this overload
        // fails at text.length().
        if (length > 0) {
            value = pStringBuilderUtil.ensureCapacityInternal(value, count,
                                                              count[0] + length);
            text.getChars(0, length, value, count[0]);
            count[0] += length;
        }
        return value;
    }

    /**
     * Appends a CharSequence to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param s     the CharSequence to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count, CharSequence s) {
        // A null sequence appends the text "null" rather than throwing.
        if (s == null) {
            return pStringBuilderUtil.append(value, count, "null");
        }
        if (s instanceof String) {
            return pStringBuilderUtil.append(value, count, (String)s);
        }
        if (s instanceof pBaseStringBuilder) {
            return pStringBuilderUtil.append(value, count, s, 0, s.length());
        }
        if (s instanceof StringBuilder) {
            return pStringBuilderUtil.append(value, count, (StringBuilder)s);
        }
        return pStringBuilderUtil.append(value, count, s, 0, s.length());
    }

    /**
     * Appends a subsequence of a CharSequence to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param s     the CharSequence to append from
     * @param start the starting index in the CharSequence
     * @param end   the ending index in the CharSequence
     *
     * @return the modified character array
     *
     * @exception IndexOutOfBoundsException if the start and end indices are illegal
     */
    public static char[] append(char[] value, int[] count, CharSequence s,
                                int start, int end) {
        // A null sequence appends the four characters "null" whatever start and end are.
        if (s == null) {
            return pStringBuilderUtil.append(value, count, "null");
        }
        // This follows the StringBuilder.append rule start <= end <= s.length(); start == end
        // appends nothing.
        if (start < 0 || start > end || end > s.length()) {
            throw new IndexOutOfBoundsException(
                "start " + start + ", end " + end + ", s.length() "
                + s.length());
        }
        int len = end - start;
        if (len > 0) {
            value = pStringBuilderUtil.ensureCapacityInternal(value, count,
                                                              count[0] + len);
            // Builders that offer getChars are copied in bulk; any other sequence is copied one
            // charAt at a time.
            if (s instanceof pBaseStringBuilder) {
                ((pBaseStringBuilder)s).getChars(start, end, value, count[0]);
            } else if (!(s instanceof StringBuilder)) {
                for (int i = start, j = count[0]; i < end; i++) {
                    value[j++] = s.charAt(i);
                }
            } else {
                ((StringBuilder)s).getChars(start, end, value, count[0]);
            }
            count[0] += len;
        }
        return value;
    }

    /**
     * Appends a pStringBuilder to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param asb   the pStringBuilder to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count,
                                pStringBuilder asb) {
        if (asb == null) {
            return pStringBuilderUtil.append(value, count, "null");
        }
        int len = asb.length();
        if (len > 0) {
            value = pStringBuilderUtil.ensureCapacityInternal(value, count,
                                                              count[0] + len);
            asb.getChars(0, len, value, count[0]);
            count[0] += len;
        }
        return value;
    }

    /**
     * Appends a StringBuilder to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param asb   the StringBuilder to append
     *
     * @return the modified character array
     */
    public static char[] append(char[] value, int[] count,
                                StringBuilder asb) {
        if (asb == null) {
            return pStringBuilderUtil.append(value, count, "null");
        }
        int len = asb.length();
        if (len > 0) {
            value = pStringBuilderUtil.ensureCapacityInternal(value, count,
                                                              count[0] + len);
            asb.getChars(0, len, value, count[0]);
            count[0] += len;
        }
        return value;
    }

    /**
     * Appends a subsequence of a string to the character array.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     * @param s     the string to append from
     * @param start the starting index in the string
     * @param end   the ending index in the string
     *
     * @return the modified character array
     *
     * @exception IndexOutOfBoundsException if the start and end indices are illegal
     */
    public static char[] append(char[] value, int[] count, String s,
                                int start, int end) {
        if (s == null) {
            return pStringBuilderUtil.append(value, count, "null");
        }
        if (start < 0 || start > end || end > s.length()) {
            throw new IndexOutOfBoundsException(
                "start " + start + ", end " + end + ", s.length() "
                + s.length());
        }
        int len = end - start;
        if (len > 0) {
            value = pStringBuilderUtil.ensureCapacityInternal(value, count,
                                                              count[0] + len);
            s.getChars(start, end, value, count[0]);
            count[0] += len;
        }
        return value;
    }

    /**
     * Ensures that the capacity of the character array is at least the specified minimum.
     *
     * @param value           the character array
     * @param count           the count, where count[0] is the current length
     * @param minimumCapacity the minimum desired capacity
     *
     * @return the modified character array with at least the specified capacity
     */
    private static char[] ensureCapacityInternal(char[] value, int[] count,
                                                 int minimumCapacity) {
        // overflow-conscious code
        if (minimumCapacity - value.length > 0) {
            value = pStringBuilderUtil.expandCapacity(value, count, minimumCapacity);
        }
        return value;
    }

    /**
     * Expands the capacity of the character array to at least the specified minimum.
     *
     * @param value           the character array
     * @param count           the count, where count[0] is the current length
     * @param minimumCapacity the minimum desired capacity
     *
     * @return the modified character array with at least the specified capacity
     */
    private static char[] expandCapacity(char[] value, int[] count,
                                         int minimumCapacity) {
        // Growth is twice the old length plus 2, so 16 becomes 34, or minimumCapacity if that is
        // larger. The + 2 lets a zero-length array grow.
        int newCapacity = (value.length << 1) + 2;
        if (newCapacity - minimumCapacity < 0) {
            newCapacity = minimumCapacity;
        }
        // A negative newCapacity means the doubling overflowed. If minimumCapacity is also
        // negative, count[0] plus the added length overflowed int and no array can hold it.
        // Otherwise the capacity is capped at Integer.MAX_VALUE.
        if (newCapacity < 0) {
            if (minimumCapacity < 0) { // overflow
                throw new OutOfMemoryError();
            }
            newCapacity = Integer.MAX_VALUE;
        }
        // Arrays.copyOf keeps the existing characters and fills the new tail with zero chars.
        return Arrays.copyOf(value, newCapacity);
    }

    /**
     * Encodes a character array to a byte array using the specified charset.
     *
     * @param value   the character array
     * @param count   the count, where count[0] is the current length
     * @param charset the charset to use
     *
     * @return the byte array
     */
    public static byte[] getBytes(char[] value, int[] count, Charset charset) {
        // Only the used prefix of count[0] characters is encoded; spare capacity past it is
        // ignored.
        return pStringCoding.encode(charset, value, 0, count[0]);
    }

    /**
     * Converts a character array to a string.
     *
     * @param value the character array
     * @param count the count, where count[0] is the current length
     *
     * @return the string representation of the character array
     */
    public static String toString(char[] value, int[] count) {
        // count[0] bounds the string, so unused capacity never appears in it.
        return pString.create(value, count[0]);
    }
}
