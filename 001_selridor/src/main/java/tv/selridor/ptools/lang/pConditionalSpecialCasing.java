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
    public static int toLowerCaseEx(String p_str, int p_index, Locale p_locale) {
        char[] i_result = lookUpTable(p_str, p_index, p_locale);
        if (i_result != null) {
            return (i_result.length == 1) ? i_result[0] : ERROR;
        }
        return Character.toLowerCase(p_str.codePointAt(p_index));
    }

    /**
     * Lower case chars of the code point at index (possibly none or several).
     */
    public static char[] toLowerCaseCharArray(String p_str, int p_index, Locale p_locale) {
        char[] i_result = lookUpTable(p_str, p_index, p_locale);
        if (i_result != null) {
            return i_result;
        }
        return Character.toChars(Character.toLowerCase(p_str.codePointAt(p_index)));
    }

    private static char[] lookUpTable(String p_str, int p_index, Locale p_locale) {
        final int i_cp = p_str.codePointAt(p_index);
        final String i_lang = p_locale.getLanguage();
        for (Object[] i_entry : LOWER_ENTRIES) {
            if ((Integer)i_entry[0] == i_cp && (i_entry[1] == null || i_entry[1].equals(i_lang))
                && isConditionMet(p_str, p_index, p_locale, (Integer)i_entry[2])) {
                return (char[])i_entry[3];
            }
        }
        return null;
    }

    private static boolean isConditionMet(String p_str, int p_index, Locale p_locale, int p_condition) {
        switch (p_condition) {
        case FINAL_CASED:
            return isFinalCased(p_str, p_index, p_locale);
        case MORE_ABOVE:
            return isMoreAbove(p_str, p_index);
        case AFTER_I:
            return isAfterI(p_str, p_index);
        case NOT_BEFORE_DOT:
            return !isBeforeDot(p_str, p_index);
        default:
            return true;
        }
    }

    /**
     * A cased letter comes before index and none after it, within the same word.
     */
    private static boolean isFinalCased(String p_str, int p_index, Locale p_locale) {
        BreakIterator i_boundary = BreakIterator.getWordInstance(p_locale);
        i_boundary.setText(p_str);
        int i_ch;
        for (int i = p_index; (i >= 0) && !i_boundary.isBoundary(i); i -= Character.charCount(i_ch)) {
            i_ch = p_str.codePointBefore(i);
            if (isCased(i_ch)) {
                int i_len = p_str.length();
                for (i = p_index + Character.charCount(p_str.codePointAt(p_index));
                     (i < i_len) && !i_boundary.isBoundary(i); i += Character.charCount(i_ch)) {
                    i_ch = p_str.codePointAt(i);
                    if (isCased(i_ch)) {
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
    private static boolean isAfterI(String p_str, int p_index) {
        int i_ch;
        for (int i = p_index; i > 0; i -= Character.charCount(i_ch)) {
            i_ch = p_str.codePointBefore(i);
            if (i_ch == 'I') {
                return true;
            }
            int i_cc = getCombiningClass(i_ch);
            if ((i_cc == 0) || (i_cc == COMBINING_CLASS_ABOVE)) {
                return false;
            }
        }
        return false;
    }

    /**
     * An above-mark follows the char at index before any base char.
     */
    private static boolean isMoreAbove(String p_str, int p_index) {
        int i_ch;
        int i_len = p_str.length();
        for (int i = p_index + Character.charCount(p_str.codePointAt(p_index)); i < i_len; i += Character.charCount(i_ch)) {
            i_ch = p_str.codePointAt(i);
            int i_cc = getCombiningClass(i_ch);
            if (i_cc == COMBINING_CLASS_ABOVE) {
                return true;
            } else if (i_cc == 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * A combining dot above follows the char at index before any base char or other above-mark.
     */
    private static boolean isBeforeDot(String p_str, int p_index) {
        int i_ch;
        int i_len = p_str.length();
        for (int i = p_index + Character.charCount(p_str.codePointAt(p_index)); i < i_len; i += Character.charCount(i_ch)) {
            i_ch = p_str.codePointAt(i);
            if (i_ch == '\u0307') {
                return true;
            }
            int i_cc = getCombiningClass(i_ch);
            if ((i_cc == 0) || (i_cc == COMBINING_CLASS_ABOVE)) {
                return false;
            }
        }
        return false;
    }

    private static boolean isCased(int p_ch) {
        return Character.isLowerCase(p_ch) || Character.isUpperCase(p_ch) || Character.isTitleCase(p_ch);
    }

    /**
     * 0 for a base char, 230 for the marks placed above in the Combining Diacritical Marks block,
     * 1 for any other non-spacing mark.
     */
    private static int getCombiningClass(int p_ch) {
        if (Character.getType(p_ch) != Character.NON_SPACING_MARK) {
            return 0;
        }
        if ((p_ch >= 0x0300 && p_ch <= 0x0314) || (p_ch >= 0x033D && p_ch <= 0x0344) || p_ch == 0x0346
            || (p_ch >= 0x034A && p_ch <= 0x034C) || (p_ch >= 0x0350 && p_ch <= 0x0352) || p_ch == 0x0357
            || p_ch == 0x035B || (p_ch >= 0x0363 && p_ch <= 0x036F)) {
            return COMBINING_CLASS_ABOVE;
        }
        return 1;
    }
}
