/*
 * Static helpers that treat a caller-owned char array as a growable text buffer whose first
 * p_count slots are in use, appending chars, numbers, strings and other character sequences after
 * those slots. Every append goes through ensureCapacityInternal, which returns either the same
 * array or a larger copy made by expandCapacity. The caller must therefore keep the returned array
 * and advance its own count, because nothing here records the new length. getBytes encodes only
 * the first p_count chars, and toString also receives p_count.
 */
package tv.selridor.ptools.lang.util;

import java.nio.charset.Charset;
import java.util.Arrays;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringCoding;

public class pStringBuilderUtil2 {

	public static char[] append(final char[] p_value, final int p_count, final char c) {
		// The returned array may be a new, larger copy, and the char goes at index p_count, the
		// first free slot.
		final char value[] = ensureCapacityInternal(p_value, p_count, p_count + 1);
		value[p_count] = c;
		return value;
	}

	public static char[] append(final char[] p_value, final int p_count, final int i) {
		// The one int whose negation does not fit in an int is appended as a literal, so the digit
		// routines below never receive it.
		if (i == Integer.MIN_VALUE) {
			return append(p_value, p_count, "-2147483648");
		}
		// spaceNeeded is the total used length after the append: 3 used chars plus the 4 of -123
		// gives 7, and the array is grown to hold that total before getChars writes the digits
		// into it.
		final int spaceNeeded = p_count + pIntegerUtil.stringSize(i);
		final char value[] = ensureCapacityInternal(p_value, p_count, spaceNeeded);
		pIntegerUtil.getChars(i, spaceNeeded, value);
		return value;
	}

	public static char[] append(final char[] p_value, final int p_count, final long l) {
		// Same literal shortcut as the int overload, for the single long whose negation overflows.
		if (l == Long.MIN_VALUE) {
			return append(p_value, p_count, "-9223372036854775808");
		}
		final int spaceNeeded = p_count + pLongUtil.stringSize(l);
		final char value[] = ensureCapacityInternal(p_value, p_count, spaceNeeded);
		pLongUtil.getChars(l, spaceNeeded, value);
		return value;
	}

	public static char[] append(final char[] p_value, final int p_count, final String s) {
		final int i_len = s.length();
		// An empty string returns the input array untouched, without growing it.
		if ( i_len > 0 ) {
			final char value[] = ensureCapacityInternal(p_value, p_count, p_count + i_len);
			s.getChars(0, i_len, value, p_count);
			return value;
		}
		return p_value;
	}

	public static char[] append(final char[] p_value, final int p_count, final CharSequence s) {
		if (s == null) {
			return append(p_value, p_count, "null");
		}
		// Dispatches on the runtime type so String and StringBuilder reach their bulk-copy
		// overloads, while a null sequence is appended as the four chars null.
		if (s instanceof String) {
			return append(p_value, p_count, (String)s);
		}
		if (s instanceof pBaseStringBuilder) {
			return append(p_value, p_count, s, 0, s.length());
		}
		if (s instanceof StringBuilder) {
			return append(p_value, p_count, (StringBuilder)s);
		}
		return append(p_value, p_count, s, 0, s.length());
	}

	public static char[] append(final char[] p_value, final int p_count, final CharSequence s, final int start, final int end) {
		if (s == null) {
			return append(p_value, p_count, "null");
		}
		// Bounds are checked against the source before any growth, so a bad range throws before
		// the array is copied or written.
		if ((start < 0) || (start > end) || (end > s.length())) {
			throw new IndexOutOfBoundsException(new StringBuilder("start ").append(start).append(", end ").append(end).append(", s.length() ").append(s.length()).toString());
		}
		final int len = end - start;
		if (len > 0) {
			final char value[] = ensureCapacityInternal(p_value, p_count, p_count + len);
			if (s instanceof String) {
				((String)s).getChars(start, end, value, p_count);
			} else if (s instanceof pBaseStringBuilder) {
				((pBaseStringBuilder)s).getChars(start, end, value, p_count);
			} else if (s instanceof StringBuilder) {
				((StringBuilder)s).getChars(start, end, value, p_count);
			} else {
				// Any other CharSequence is copied one charAt at a time, with i walking the source
				// and j the destination from p_count.
				for (int i = start, j = p_count; i < end; i++, j++) {
					value[j] = s.charAt(i);
				}
			}
			return value;
		}
		return p_value;
	}

	public static char[] append(final char[] p_value, final int p_count, final pStringBuilder asb) {
		if (asb == null) {
			return append(p_value, p_count, "null");
		}
		final int len = asb.length();
		if (len > 0) {
			final char value[] = ensureCapacityInternal(p_value, p_count, p_count + len);
			asb.getChars(0, len, value, p_count);
			return value;
		}
		return p_value;
	}

	public static char[] append(final char[] p_value, final int p_count, final StringBuilder asb) {
		if (asb == null) {
			return append(p_value, p_count, "null");
		}
		final int len = asb.length();
		if (len > 0) {
			final char value[] = ensureCapacityInternal(p_value, p_count, p_count + len);
			asb.getChars(0, len, value, p_count);
			return value;
		}
		return p_value;
	}

	public static char[] append(final char[] p_value, final int p_count, final String s, final int start, final int end) {
		if (s == null) {
			return append(p_value, p_count, "null");
		}
		if ((start < 0) || (start > end) || (end > s.length())) {
			throw new IndexOutOfBoundsException(new StringBuilder("start ").append(start).append(", end ").append(end).append(", s.length() ").append(s.length()).toString());
		}
		final int len = end - start;
		if (len > 0) {
			final char value[] = ensureCapacityInternal(p_value, p_count, p_count + len);
			s.getChars(start, end, value, p_count);
			return value;
		}
		return p_value;
	}

    /**
     * Returns p_value itself when it already holds minimumCapacity chars, otherwise a larger copy
     * from expandCapacity.
     */
    private static char[] ensureCapacityInternal(final char[] p_value, final int p_count, final int minimumCapacity) {
    	// overflow-conscious code
    	if (minimumCapacity - p_value.length > 0) {
    		return expandCapacity(p_value, p_count, minimumCapacity);
    	}
    	return p_value;
    }

    private static char[] expandCapacity(final char[] p_value, final int p_count, final int minimumCapacity) {
    	// Doubles the length plus two, then raises the result to minimumCapacity if it is still
    	// short: length 10 needing 15 gives 22, and needing 30 gives 30.
    	int newCapacity = (p_value.length * 2) + 2;
    	if ((newCapacity - minimumCapacity) < 0) {
    		newCapacity = minimumCapacity;
    	}
    	// A negative capacity means the int arithmetic wrapped. If the requested minimum itself
    	// wrapped, the request cannot be met and OutOfMemoryError is thrown; otherwise only the
    	// doubling overflowed and the capacity is clamped to Integer.MAX_VALUE.
    	if (newCapacity < 0) {
    		if (minimumCapacity < 0) { // overflow
    			throw new OutOfMemoryError();
    		}
    		newCapacity = Integer.MAX_VALUE;
    	}
    	// Arrays.copyOf copies the whole old array, not just p_count chars, and pads the rest with
    	// zero chars.
    	return Arrays.copyOf(p_value, newCapacity);
    }

	/**
	 * Only the first p_count chars are encoded; slots past the count are ignored.
	 */
	public static byte[] getBytes(final char[] p_value, final int p_count, final Charset p_charsetName) {
		return pStringCoding.encode(p_charsetName, p_value, 0, p_count);
	}

	public static String toString(final char[] p_value, final int p_count) {
		return pString.create(p_value, p_count);
	}

}
