/*
 * Static helpers for comparing, searching, trimming, hashing and copying a [start, end) region of
 * any CharSequence without checking that the indices lie inside it. Callers must pass 0 <= start
 * <= end <= length, because a bad range either throws from charAt or, on the String fast paths,
 * makes String.regionMatches return false. The code shares no state. Where both operands are
 * Strings, the work is handed to String.regionMatches; otherwise it walks the region with charAt.
 * substring and the create overloads return shared String instances for a few common values
 * instead of copying the region.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;

/**
 * pCharSequenceUtil_NoRangeCheck class provides operation on CharSequence without range check
 */
public class pCharSequenceUtil_NoRangeCheck {
    /**
     * Protected, so the class is not instantiated directly but can still be subclassed.
     */
    protected pCharSequenceUtil_NoRangeCheck() {
    }

    /**
     * Compares the region of a with the whole of b. Unequal lengths fail before any character is
     * read. An empty region matches an empty b.
     */
    public static boolean equals(CharSequence a, int aStart, int aEnd, CharSequence b) {
        int lenA = aEnd - aStart;
        int lenB = b.length();

        if (lenA == lenB) {
            if (a instanceof String && b instanceof String) {
                return ((String) a).regionMatches(aStart, (String) b, 0, lenA);
            } else {
                // i walks b from 0 in step with aStart, which is advanced in place as the cursor
                // over a.
                int i = 0;
                for (; aStart < aEnd; aStart++) {
                    if (a.charAt(aStart) != b.charAt(i)) {
                        return false;
                    }
                    i++;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Accepts the region of a and the whole of b as near-equal when both are at least 5 characters
     * and they differ by one inserted or deleted character, or by one swap of two adjacent
     * characters. Identical text also counts as near-equal. The first and last characters must
     * match, or the check fails.
     */
    public static boolean nearlyEquals(CharSequence a, int aStart, int aEnd, CharSequence b) {
        int lenA = aEnd - aStart;
        int lenB = b.length();
        int i;
        int j;

        if (lenA >= 5 && lenB >= 5) {
            // After this loop, i is the length of the common prefix.
            for (i = 0; aStart + i < aEnd && i < lenB; i++) {
                if (a.charAt(aStart + i) != b.charAt(i)) {
                    break;
                }
            }

            // j starts at 1 and ends one past the length of the common suffix, so the suffix
            // length is j - 1.
            for (j = 1; aEnd - j >= aStart && lenB - j >= 0; j++) {
                if (a.charAt(aEnd - j) != b.charAt(lenB - j)) {
                    break;
                }
            }

            // i > 0 needs a matching first character, and j > 1 needs a matching last character.
            if (i > 0 && j > 1) {
                // m is the part of a that is in neither the prefix nor the suffix. It is clamped
                // to 0 because the prefix and suffix can overlap, for example "aaaaa" against
                // "aaaaaa". For "abcdef" against "abdef": i = 2 and j = 4, so m = 1, n = 0 and the
                // pair is accepted.
                int m = lenA - i - j + 1;

                if (m < 0) {
                    m = 0;
                }

                int n = lenB - i - j + 1;

                if (n < 0) {
                    n = 0;
                }

                if (m + n <= 1) {
                    return true;
                }

                if (m == n) {
                    // With m = n = 2, the two leftover characters must be each other's swap. For
                    // "abcde" against "acbde": i = 1 and j = 3, so m = n = 2; a has 'b','c' and b
                    // has 'c','b', so the method returns true. Other equal leftovers, including a
                    // single substitution (m = n = 1), end in false.
                    switch (m) {
                        case 2:
                            if (a.charAt(aStart + i) == b.charAt(i + 1) && a.charAt(aStart + i + 1) == b.charAt(i)) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Works like the overload above, but compares the region [bStart, bEnd) of b instead of the
     * whole of b, with every index into b offset by bStart.
     */
    public static boolean nearlyEquals(CharSequence a, int aStart, int aEnd, CharSequence b, int bStart, int bEnd) {
        int lenA = aEnd - aStart;
        int lenB = bEnd - bStart;
        int i;
        int j;

        if (lenA >= 5 && lenB >= 5) {
            for (i = 0; aStart + i < aEnd && bStart + i < bEnd; i++) {
                if (a.charAt(aStart + i) != b.charAt(bStart + i)) {
                    break;
                }
            }

            for (j = 1; aEnd - j >= aStart && bEnd - j >= bStart; j++) {
                if (a.charAt(aEnd - j) != b.charAt(bEnd - j)) {
                    break;
                }
            }

            if (i > 0 && j > 1) {
                int m = lenA - i - j + 1;

                if (m < 0) {
                    m = 0;
                }

                int n = lenB - i - j + 1;

                if (n < 0) {
                    n = 0;
                }

                if (m + n <= 1) {
                    return true;
                }

                if (m == n) {
                    switch (m) {
                        case 2:
                            if (a.charAt(aStart + i) == b.charAt(bStart + i + 1) && a.charAt(aStart + i + 1) == b.charAt(bStart + i)) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Returns true on the first element of bs whose text equals the region. An empty array gives
     * false.
     */
    public static boolean equals(CharSequence a, int aStart, int aEnd, CharSequence[] bs) {
        for (CharSequence b : bs) {
            if (equals(a, aStart, aEnd, b)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares two regions. bStart is advanced in place as the cursor over b, in step with aStart.
     */
    public static boolean equals(CharSequence a, int aStart, int aEnd, CharSequence b, int bStart, int bEnd) {
        int lenA = aEnd - aStart;
        int lenB = bEnd - bStart;

        if (lenA == lenB) {
            if (a instanceof String && b instanceof String) {
                return ((String) a).regionMatches(aStart, (String) b, bStart, lenA);
            } else {
                for (; aStart < aEnd; aStart++) {
                    if (a.charAt(aStart) != b.charAt(bStart)) {
                        return false;
                    }
                    bStart++;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Case-insensitive form of the whole-b equals. The charAt path lowercases both characters,
     * while the String path relies on regionMatches with ignoreCase set to true.
     */
    public static boolean equalsIgnoreCase(CharSequence a, int aStart, int aEnd, CharSequence b) {
        int lenA = aEnd - aStart;
        int lenB = b.length();

        if (lenA == lenB) {
            if (a instanceof String && b instanceof String) {
                return ((String) a).regionMatches(true, aStart, (String) b, 0, lenA);
            } else {
                int j = 0;
                for (; aStart < aEnd; aStart++) {
                    if (Character.toLowerCase((int) a.charAt(aStart)) != Character.toLowerCase((int) b.charAt(j))) {
                        return false;
                    }
                    j++;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as any String in bs matches the region when case is ignored.
     */
    public static boolean equalsIgnoreCase(CharSequence a, int aStart, int aEnd, String[] bs) {
        for (String b : bs) {
            if (equalsIgnoreCase(a, aStart, aEnd, b)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive comparison of two regions of equal length. bStart is the cursor over b.
     */
    public static boolean equalsIgnoreCase(CharSequence a, int aStart, int aEnd, CharSequence b, int bStart, int bEnd) {
        int lenA = aEnd - aStart;
        int lenB = bEnd - bStart;

        if (lenA == lenB) {
            if (a instanceof String && b instanceof String) {
                return ((String) a).regionMatches(true, aStart, (String) b, bStart, lenA);
            } else {
                for (; aStart < aEnd; aStart++) {
                    if (Character.toLowerCase((int) a.charAt(aStart)) != Character.toLowerCase((int) b.charAt(bStart))) {
                        return false;
                    }
                    bStart++;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Sequences that implement pCharSequenceUtil.pHasIndexOfChar do their own search. Otherwise
     * the region is scanned left to right. The result is an absolute index into str, not an offset
     * from start, and -1 means the character was not found.
     */
    public static int indexOf(CharSequence str, int start, int end, char c) {
        if (str instanceof pCharSequenceUtil.pHasIndexOfChar) {
            return ((pCharSequenceUtil.pHasIndexOfChar) str).indexOf(start, end, c);
        }

        if (end - start > 0) {
            for (int i = start; i < end; i++) {
                if (c == str.charAt(i)) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the absolute index of the first character that equals c1 or c2, or -1 if neither
     * occurs or the region is empty.
     */
    public static int indexOf(CharSequence str, int start, int end, char c1, char c2) {
        if (end - start > 0) {
            for (int i = start; i < end; i++) {
                char c = str.charAt(i);
                if (c == c1 || c == c2) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Tests whether the region starts with b. A region shorter than b fails at once. An empty b
     * always matches.
     */
    public static boolean startsWith(CharSequence str, int start, int end, CharSequence b) {
        int lenB = b.length();

        if (end - start >= lenB) {
            if (str instanceof String && b instanceof String) {
                return ((String) str).regionMatches(start, (String) b, 0, lenB);
            } else {
                for (int i = 0; i < lenB; i++) {
                    if (str.charAt(start + i) != b.charAt(i)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The ignoreCase flag selects which of the two checks in the loop applies. The String path
     * passes the flag straight to regionMatches.
     */
    public static boolean startsWith(boolean ignoreCase, CharSequence str, int start, int end, CharSequence b) {
        int lenA = end - start;
        int lenB = b.length();

        if (lenA >= lenB) {
            if (str instanceof String && b instanceof String) {
                return ((String) str).regionMatches(ignoreCase, start, (String) b, 0, lenB);
            } else {
                for (int i = 0; i < lenB; i++) {
                    if (!ignoreCase && str.charAt(start + i) != b.charAt(i)) {
                        return false;
                    }

                    if (ignoreCase && Character.toLowerCase((int) str.charAt(start + i)) != Character.toLowerCase((int) b.charAt(i))) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the region into a String. A few short values return a literal instead of a new copy:
     * "", "0", " ", "true", "false" and positive decimal integers.
     */
    public static String substring(CharSequence str, int start, int end) {
        int len = end - start;
        if (len == 0) {
            return "";
        } else {
            char c = str.charAt(start);
            switch (c) {
                // A '0' that is followed by more characters, such as "007", falls through to a
                // plain copy, so the text is kept as written.
                case '0':
                    if (len == 1) {
                        return "0";
                    }
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9': {
                    // The region is parsed as base 10 with -1 passed as the last argument. When
                    // the result is positive, the string comes from pString.toString of that value
                    // rather than a copy of the chars, so "42" is built from the int 42.
                    int i = pIntegerUtil_NoCheck.parseInt(str, start, end, 10, -1);
                    if (i > 0) {
                        return pString.toString(i);
                    }

                    break;
                }
                case ' ':
                    if (len == 1) {
                        return " ";
                    }
                    break;
                case 'f':
                    if (len == 5 && str.charAt(start + 1) == 'a' && str.charAt(start + 2) == 'l' && str.charAt(start + 3) == 's' && str.charAt(start + 4) == 'e') {
                        return "false";
                    }
                    break;
                case 't':
                    if (len == 4 && str.charAt(start + 1) == 'r' && str.charAt(start + 2) == 'u' && str.charAt(start + 3) == 'e') {
                        return "true";
                    }
                    break;
                default:
                    break;
            }
        }

        // Generic copy. String and pBaseStringBuilder use their own substring, and any other
        // sequence is copied char by char into a new array.
        if (str instanceof String) {
            return ((String) str).substring(start, end);
        } else if (str instanceof pBaseStringBuilder) {
            return ((pBaseStringBuilder) str).substring(start, end);
        } else {
            char[] result = new char[len];

            for (int i = 0; i < len; i++) {
                result[i] = str.charAt(start + i);
            }

            return new String(result, 0, len);
        }
    }

    /**
     * When the region's text equals c1, this returns the c1 instance itself, so callers can share
     * one String. Otherwise it falls back to substring.
     */
    public static String create(CharSequence str, int start, int end, String c1) {
        if (equals(str, start, end, c1)) {
            return c1;
        } else {
            return substring(str, start, end);
        }
    }

    /**
     * Candidates are tried in order and the first match wins. If none match, substring makes the
     * result.
     */
    public static String create(CharSequence str, int start, int end, String c1, String c2) {
        if (equals(str, start, end, c1)) {
            return c1;
        } else if (equals(str, start, end, c2)) {
            return c2;
        } else {
            return substring(str, start, end);
        }
    }

    /**
     * Same as the two-candidate form, with c3 tried after c1 and c2.
     */
    public static String create(CharSequence str, int start, int end, String c1, String c2, String c3) {
        if (equals(str, start, end, c1)) {
            return c1;
        } else if (equals(str, start, end, c2)) {
            return c2;
        } else if (equals(str, start, end, c3)) {
            return c3;
        } else {
            return substring(str, start, end);
        }
    }

    /**
     * Same as the three-candidate form, with c4 tried last.
     */
    public static String create(CharSequence str, int start, int end, String c1, String c2, String c3, String c4) {
        if (equals(str, start, end, c1)) {
            return c1;
        } else if (equals(str, start, end, c2)) {
            return c2;
        } else if (equals(str, start, end, c3)) {
            return c3;
        } else if (equals(str, start, end, c4)) {
            return c4;
        } else {
            return substring(str, start, end);
        }
    }

    /**
     * Treats tab, LF, CR, space, no-break space and zero-width space as whitespace. Unlike
     * trimStart and trimEnd, it does not accept other control characters.
     */
    public static boolean isSpace(char c) {
        switch (c) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
            case '\u00a0':
            case '\u200b':
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the absolute index of the first character that isSpace accepts, or -1 if there is
     * none. The offset parameter serves as the cursor.
     */
    public static int indexOfSpace(CharSequence str, int offset, int endIndex) {
        for (; offset < endIndex; offset++) {
            if (isSpace(str.charAt(offset))) {
                return offset;
            }
        }

        return -1;
    }

    /**
     * Copies [start, end) of from into to, starting at toStart, and returns the number of
     * characters copied, end - start. The destination array must have room for all of them.
     */
    public static int getChars(CharSequence from, int start, int end, char[] to, int toStart) {
        if (from instanceof String) {
            ((String) from).getChars(start, end, to, toStart);
        }

        if (from instanceof pBaseStringBuilder) {
            ((pBaseStringBuilder) from).getChars(start, end, to, toStart);
        } else if (from instanceof StringBuilder) {
            ((StringBuilder) from).getChars(start, end, to, toStart);
        } else if (from instanceof StringBuffer) {
            ((StringBuffer) from).getChars(start, end, to, toStart);
        } else {
            // Element-wise copy through charAt, with i as the source cursor and j as the
            // destination cursor.
            int i = start;
            int j = toStart;

            while (i < end) {
                to[j] = from.charAt(i);
                i++;
                j++;
            }
        }

        return end - start;
    }

    /**
     * Returns the index of the first character in the region that is neither isSpace whitespace
     * nor a control character below ' '. It returns endIndex if the whole region is such
     * characters. Use the result as the new start.
     */
    public static int trimStart(CharSequence str, int offset, int endIndex) {
        if (offset == endIndex) {
            return offset;
        }

        while (true) {
            if (offset >= endIndex) {
                return endIndex;
            }

            char c = str.charAt(offset);

            switch (c) {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                case '\u00a0':
                case '\u200b':
                    offset++;
                    continue;
                default:
                    if (c < ' ') {
                        offset++;
                    } else {
                        return offset;
                    }
            }
        }
    }

    /**
     * Moves endIndex left past the same characters that trimStart skips and returns the new
     * exclusive end. For example, "ab \t" with offset 0 and endIndex 4 gives 2. The result never
     * falls below offset.
     */
    public static int trimEnd(CharSequence str, int offset, int endIndex) {
        while (true) {
            if (endIndex <= offset) {
                return endIndex;
            }

            char c = str.charAt(endIndex - 1);

            switch (c) {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                case '\u00a0':
                case '\u200b':
                    endIndex--;
                    continue;
                default:
                    if (c < ' ') {
                        endIndex--;
                    } else {
                        return endIndex;
                    }
            }
        }
    }

    /**
     * Uses the same 31 * h + c polynomial as String.hashCode, so for a String the result equals
     * str.substring(start, end).hashCode(). An empty region gives 0.
     */
    public static int hashCode(CharSequence str, int start, int end) {
        int h = 0;

        if (end - start > 0) {
            for (int i = start; i < end; i++) {
                h = 31 * h + str.charAt(i);
            }

            return h;
        } else {
            return h;
        }
    }

    /**
     * Folds only ASCII 'A'..'Z' to lowercase before hashing, so "Ab" and "ab" both hash to 31 * 97
     * + 98 = 3105. Letters outside ASCII are hashed unchanged.
     */
    public static int hashCodeLowerCase(CharSequence str, int start, int end) {
        int h = 0;

        if (end - start > 0) {
            for (int i = start; i < end; i++) {
                char c = str.charAt(i);

                if (c >= 'A' && c <= 'Z') {
                    h = 31 * h + ('a' + (c - 'A'));
                } else {
                    h = 31 * h + str.charAt(i);
                }
            }

            return h;
        } else {
            return h;
        }
    }
}
