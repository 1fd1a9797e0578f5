/*
 * Parses a signed integer from the characters from p_offset up to, but not including, p_endIndex,
 * returning p_default instead of throwing on a non-digit, a sign other than '-', or overflow; both
 * overloads share these steps.
 */
package tv.selridor.ptools.lang.util;

public class pIntegerUtil_NoCheck {

	private pIntegerUtil_NoCheck() {
	}
	
	public static int parseInt(CharSequence s, int p_offset, int p_endIndex, int radix, int p_default) {
		int result = 0;
		boolean negative = false;
		int i = p_offset , limit = -Integer.MAX_VALUE;
		char firstChar = s.charAt(p_offset);
		// Any leading character below '0', '+' included, is rejected unless it is '-', and a lone
		// '-' also yields p_default.
		if (firstChar < '0') {
			if (firstChar == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
			} else
				return p_default;
			if (p_endIndex == p_offset + 1) return p_default;
			i++;
		}
		// multmin is the lowest result that radix can multiply without overflow, e.g. -214748364
		// for radix 10 without '-'.
		int multmin = limit / radix;
		int digit;
		// Accumulates negatively so that Integer.MIN_VALUE can be represented
		while (i < p_endIndex) {
			digit = Character.digit(s.charAt(i++), radix);
			if (digit < 0)
				return p_default;
			if (result < multmin)
				return p_default;
			result *= radix;
			if (result < limit + digit)
				return p_default;
			result -= digit;
		}
		return negative ? result : -result;
	}
	
	public static int parseInt(char[] s, int p_offset, int p_endIndex, int radix, int p_default) {
		int result = 0;
		boolean negative = false;
		int i = p_offset, limit = -Integer.MAX_VALUE;
		char firstChar = s[p_offset];
		if (firstChar < '0') {
			if (firstChar == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
			} else
				return p_default;
			if (p_endIndex == p_offset + 1) return p_default;
			i++;
		}
		int multmin = limit / radix;
		int digit;
		while (i < p_endIndex) {
			digit = Character.digit(s[i++], radix);
			if (digit < 0)
				return p_default;
			if (result < multmin)
				return p_default;
			result *= radix;
			// Keeps the result at or above limit, so "-2147483648" exactly reaches
			// Integer.MIN_VALUE.
			if (result < limit + digit)
				return p_default;
			result -= digit;
		}
		return negative ? result : -result;
	}
}
