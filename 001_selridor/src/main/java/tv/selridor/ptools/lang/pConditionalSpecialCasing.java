package tv.selridor.ptools.lang;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Lower case mappings that depend on the language or on the characters around a char (Unicode
 * SpecialCasing conditional mappings): the Greek final sigma, and the Lithuanian, Turkish and
 * Azeri rules for I and the combining dot above. Used by pBaseStringBuilder's lower casing.
 */
public class pConditionalSpecialCasing {

    /** Returned by toLowerCaseEx when the mapping is not a single char. */
    private static final int ERROR = -1;

    private static final int FINAL_CASED = 1;
    private static final int MORE_ABOVE = 2;
    private static final int AFTER_I = 3;
    private static final int NOT_BEFORE_DOT = 4;

    private static final int COMBINING_CLASS_ABOVE = 230;

    /** code point, language (null for any), condition (0 for none), lower case chars */
    private static final Object[][] LOWER_ENTRIES = {
        { 0x03A3, null, FINAL_CASED, new char[] { 0x03C2 } },
        { 0x0049, "lt", MORE_ABOVE, new char[] { 0x0069, 0x0307 } },
        { 0x004A, "lt", MORE_ABOVE, new char[] { 0x006A, 0x0307 } },
        { 0x012E, "lt", MORE_ABOVE, new char[] { 0x012F, 0x0307 } },
        { 0x00CC, "lt", 0, new char[] { 0x0069, 0x0307, 0x0300 } },
        { 0x00CD, "lt", 0, new char[] { 0x0069, 0x0307, 0x0301 } },
        { 0x0128, "lt", 0, new char[] { 0x0069, 0x0307, 0x0303 } },
        { 0x0130, "tr", 0, new char[] { 0x0069 } },
        { 0x0130, "az", 0, new char[] { 0x0069 } },
        { 0x0307, "tr", AFTER_I, new char[] {} },
        { 0x0307, "az", AFTER_I, new char[] {} },
        { 0x0049, "tr", NOT_BEFORE_DOT, new char[] { 0x0131 } },
        { 0x0049, "az", NOT_BEFORE_DOT, new char[] { 0x0131 } },
    };

    private pConditionalSpecialCasing() {
    }

    /**
     * Lower case of the code point at index, or ERROR (-1) when it lowers to other than one char
     * (then toLowerCaseCharArray gives the chars).
     */
    public static int toLowerCaseEx(String src, int index, Locale locale) {
        char[] result = lookUpTable(src, index, locale);
        if (result != null) {
            return (result.length == 1) ? result[0] : ERROR;
        }
        return Character.toLowerCase(src.codePointAt(index));
    }

    /**
     * Lower case chars of the code point at index (possibly none or several).
     */
    public static char[] toLowerCaseCharArray(String src, int index, Locale locale) {
        char[] result = lookUpTable(src, index, locale);
        if (result != null) {
            return result;
        }
        return Character.toChars(Character.toLowerCase(src.codePointAt(index)));
    }

    private static char[] lookUpTable(String src, int index, Locale locale) {
        final int cp = src.codePointAt(index);
        final String lang = locale.getLanguage();
        for (Object[] entry : LOWER_ENTRIES) {
            if ((Integer)entry[0] == cp && (entry[1] == null || entry[1].equals(lang))
                && isConditionMet(src, index, locale, (Integer)entry[2])) {
                return (char[])entry[3];
            }
        }
        return null;
    }

    private static boolean isConditionMet(String src, int index, Locale locale, int condition) {
        switch (condition) {
        case FINAL_CASED:
            return isFinalCased(src, index, locale);
        case MORE_ABOVE:
            return isMoreAbove(src, index);
        case AFTER_I:
            return isAfterI(src, index);
        case NOT_BEFORE_DOT:
            return !isBeforeDot(src, index);
        default:
            return true;
        }
    }

    /**
     * A cased letter comes before index and none after it, within the same word.
     */
    private static boolean isFinalCased(String src, int index, Locale locale) {
        BreakIterator wordBoundary = BreakIterator.getWordInstance(locale);
        wordBoundary.setText(src);
        int ch;
        for (int i = index; (i >= 0) && !wordBoundary.isBoundary(i); i -= Character.charCount(ch)) {
            ch = src.codePointBefore(i);
            if (isCased(ch)) {
                int len = src.length();
                for (i = index + Character.charCount(src.codePointAt(index));
                     (i < len) && !wordBoundary.isBoundary(i); i += Character.charCount(ch)) {
                    ch = src.codePointAt(i);
                    if (isCased(ch)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An 'I' comes before index with no base char or other above-mark in between.
     */
    private static boolean isAfterI(String src, int index) {
        int ch;
        for (int i = index; i > 0; i -= Character.charCount(ch)) {
            ch = src.codePointBefore(i);
            if (ch == 'I') {
                return true;
            }
            int cc = getCombiningClass(ch);
            if ((cc == 0) || (cc == COMBINING_CLASS_ABOVE)) {
                return false;
            }
        }
        return false;
    }

    /**
     * An above-mark follows the char at index before any base char.
     */
    private static boolean isMoreAbove(String src, int index) {
        int ch;
        int len = src.length();
        for (int i = index + Character.charCount(src.codePointAt(index)); i < len; i += Character.charCount(ch)) {
            ch = src.codePointAt(i);
            int cc = getCombiningClass(ch);
            if (cc == COMBINING_CLASS_ABOVE) {
                return true;
            } else if (cc == 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * A combining dot above follows the char at index before any base char or other above-mark.
     */
    private static boolean isBeforeDot(String src, int index) {
        int ch;
        int len = src.length();
        for (int i = index + Character.charCount(src.codePointAt(index)); i < len; i += Character.charCount(ch)) {
            ch = src.codePointAt(i);
            if (ch == '\u0307') {
                return true;
            }
            int cc = getCombiningClass(ch);
            if ((cc == 0) || (cc == COMBINING_CLASS_ABOVE)) {
                return false;
            }
        }
        return false;
    }

    private static boolean isCased(int ch) {
        return Character.isLowerCase(ch) || Character.isUpperCase(ch) || Character.isTitleCase(ch);
    }

    /**
     * 0 for a base char, 230 for the marks placed above in the Combining Diacritical Marks block,
     * 1 for any other non-spacing mark.
     */
    private static int getCombiningClass(int ch) {
        if (Character.getType(ch) != Character.NON_SPACING_MARK) {
            return 0;
        }
        if ((ch >= 0x0300 && ch <= 0x0314) || (ch >= 0x033D && ch <= 0x0344) || ch == 0x0346
            || (ch >= 0x034A && ch <= 0x034C) || (ch >= 0x0350 && ch <= 0x0352) || ch == 0x0357
            || ch == 0x035B || (ch >= 0x0363 && ch <= 0x036F)) {
            return COMBINING_CLASS_ABOVE;
        }
        return 1;
    }
}
