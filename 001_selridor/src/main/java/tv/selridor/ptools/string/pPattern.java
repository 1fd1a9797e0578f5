/*
 * Holds an ordered array of compiled regular expressions and an optional replacement text. matcher
 * tries each pattern in turn against the whole input and returns the first matching Matcher.
 * replaceAll instead runs every pattern in sequence, each one over the previous one's output.
 * getDefaultInstance keeps a shared, synchronized cache of instances keyed by the raw expression
 * text, and the static helpers work on their own for group extraction, single-character
 * replacement and backslash escaping.
 */
package tv.selridor.ptools.string;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tv.selridor.ptools.data.pDefaultHasID;

/**
 * A list of {@link Pattern}s tried in order, with an optional replacement text
 */
public class pPattern extends pDefaultHasID {

    /**
     * Using replaceAll on this pattern deletes every run of whitespace, because \p{Space} covers
     * space, tab, line breaks, vertical tab and form feed, and the replacement is empty.
     */
    public static final pPattern PATTERN_REMOVE_SPACES =
        new pPattern("\\p{Space}+", "");

    /**
     * Matches a single carriage return or line feed, so "\r\n" counts as two matches and receives
     * the replacement twice in replaceEOL.
     */
    public static final Pattern PATTERN_EOL = Pattern.compile("[\\n\\r]");

    /**
     * Cache for getDefaultInstance, keyed by the unsplit expression string; every access
     * synchronizes on the map itself.
     */
    private static HashMap<String, pPattern> DEFAULT = new HashMap<String, pPattern>();

    private Pattern[] m_patterns;
    /**
     * Default replacement for the one-argument replaceAll; the constructors that take no
     * replacement leave it null.
     */
    private String m_replace;

    public pPattern(String[] p_expr) throws PatternSyntaxException {
        this(p_expr, null);
    }

    /**
     * @param p_expr
     *        the expressions, used in the given order
     */
    public pPattern(String p_id, String[] p_expr) throws PatternSyntaxException {
        super(p_id);
        m_patterns = new Pattern[p_expr.length];
        for (int i = 0; i < p_expr.length; i++) {
            // Compiling happens here, so a bad expression makes the constructor throw
            // PatternSyntaxException and no instance is created.
            m_patterns[i] = Pattern.compile(p_expr[i]);
        }
    }

    /**
     * @param p_expr
     *        the expressions, used in the given order
     * @param p_replace
     *        the replacement text for method
     *        {@link #replaceAll(CharSequence)}
     */
    public pPattern(String p_id, List<String> p_expr, String p_replace) throws PatternSyntaxException {
        super(p_id);
        int i_len = p_expr.size();
        m_patterns = new Pattern[i_len];
        for (int i = 0; i < i_len; i++) {
            m_patterns[i] = Pattern.compile(p_expr.get(i));
        }
        m_replace = p_replace;
    }

    /**
     * @param p_expr
     *        the expressions, used in the given order
     * @param p_replace
     *        the replacement text for method
     *        {@link #replaceAll(CharSequence)}
     */
    public pPattern(String[] p_expr, String p_replace) throws PatternSyntaxException {
        super("default");
        m_patterns = new Pattern[p_expr.length];
        for (int i = 0; i < p_expr.length; i++) {
            m_patterns[i] = Pattern.compile(p_expr[i]);
        }
        m_replace = p_replace;
    }

    public pPattern(String p_expr) throws PatternSyntaxException {
        // The cast selects the (String, String) constructor, because an untyped null would also
        // fit (String, String[]) and the call would be ambiguous.
        this(p_expr, (String) null);
    }

    /**
     * @param p_expr
     *        the expression
     * @param p_replace
     *        the replacement text for method
     *        {@link #replaceAll(CharSequence)}
     */
    public pPattern(String p_expr, String p_replace) throws PatternSyntaxException {
        super("default");
        m_patterns = new Pattern[] {Pattern.compile(p_expr)};
        m_replace = p_replace;
    }

    public Matcher matcher(CharSequence p_string) {
        for (Pattern i_pattern : m_patterns) {
            Matcher i_matcher = i_pattern.matcher(p_string);
            // matches() requires the whole input to match, so a pattern that would only find part
            // of the text is skipped.
            if (i_matcher.matches()) {
                return i_matcher;
            }
        }
        // Reached when no pattern matches the full input, and also when the pattern array is
        // empty.
        return null;
    }

    public String replaceAll(CharSequence p_string) {
        return replaceAll(p_string, m_replace);
    }

    public String replaceAll(CharSequence p_string, String p_replace) {
        Matcher i_matcher = null;
        String i_result = null;
        // Example: patterns "\s+" then "x" with replacement "" turn "a x b" first into "axb" and
        // then into "ab". With no patterns the loop body never runs and null is returned.
        for (int i = 0; i < m_patterns.length; i++) {
            // The first pass reads the caller's input, and each later pass reads the String
            // produced by the pass before it.
            i_matcher = m_patterns[i].matcher(i < 1 ? p_string : i_result);
            i_result = i_matcher.replaceAll(p_replace);
        }
        return i_result;
    }

    public static String getGroup(Pattern p_pattern, CharSequence p_text, int p_group) {
        Matcher i_matcher = p_pattern.matcher(p_text);
        // Requires a full match; a group that took no part in the match also yields null.
        if (i_matcher.matches()) {
            return i_matcher.group(p_group);
        }
        return null;
    }

    /**
     * Treats groups as pairs: 1 with 2, 3 with 4, and so on. The first odd group that took part in
     * the match selects the even group after it. Example: for "(a)(\d)|(b)(\d)" on "b7", group 1
     * is null and group 3 is "b", so "7" is returned.
     */
    public static String getFirstEvenGroup(Pattern p_pattern, CharSequence p_text) {
        Matcher i_matcher = p_pattern.matcher(p_text);
        if (i_matcher.matches()) {
            // Stopping below groupCount keeps i + 1 within range; with an odd group count, the
            // last group is never checked as a key.
            for (int i = 1; i < i_matcher.groupCount(); i += 2) {
                if (i_matcher.group(i) != null) {
                    return i_matcher.group(i + 1);
                }
            }
            return null;
        }
        return null;
    }

    public static String replaceAnd(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '&');
    }

    public static String replaceBackSlash(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '\\');
    }

    /**
     * Doubles each backslash, so a\b becomes a\\b. If the text is empty or has no backslash, the
     * same object is returned uncopied; otherwise the result is a new StringBuilder.
     */
    public static CharSequence escapeBackSlash(CharSequence p_str) {
        int len = p_str.length();
        if (len < 1) {
            return p_str;
        }

        StringBuilder i_result = null;

        int i = 0;
        int offset = 0;
        while (true) {
            while (i < len && p_str.charAt(i) != '\\') {
                i++;
            }
            // The scan reached the end: the tail after the last backslash is copied, provided a
            // builder was started.
            if (i >= len) {
                if (i_result == null) {
                    return p_str;
                } else {
                    i_result.append(p_str, offset, i);
                    return i_result;
                }
            }

            if (i_result == null) {
                // The builder is created only at the first backslash, with 16 spare characters for
                // the added backslashes.
                i_result = new StringBuilder(p_str.length() + 16);
            }
            i_result.append(p_str, offset, i);
            i_result.append('\\');
            i_result.append('\\');
            // The next copy starts after this backslash, which has already been written out as
            // two.
            offset = i + 1;
            ++i;
        }
    }

    /**
     * Replaces every occurrence of p_sep with p_replacement; text without p_sep comes back as the
     * same String. Example: "a..b" with "_" for '.' gives "a_" at the first dot, then "" plus "_"
     * at the second, then the tail "b", making "a__b".
     */
    private static String replace(String p_str, String p_replacement, char p_sep) {
        int i_len = p_str.length();
        int i_pos = p_str.indexOf(p_sep);
        if (i_pos < 0) {
            return p_str;
        }
        StringBuilder i_result = new StringBuilder(p_str.length());
        i_result.append(p_str, 0, i_pos);
        if (p_replacement.length() > 0) {
            i_result.append(p_replacement);
        }
        // Resumes after the separator; when the separator is the last character, i_pos equals
        // i_len, the loop is skipped and nothing more is added.
        i_pos++;
        while (i_pos < i_len) {
            int i_pos2 = p_str.indexOf(p_sep, i_pos);
            if (i_pos2 < 0) {
                i_result.append(p_str, i_pos, i_len);
                return i_result.toString();
            } else {
                i_result.append(p_str, i_pos, i_pos2);
            }
            i_result.append(p_replacement);
            i_pos = i_pos2 + 1;
        }
        return i_result.toString();
    }

    public static String replaceDollar(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '$');
    }

    public static String replaceDot(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '.');
    }

    public static String replaceHash(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '#');
    }

    public static String replaceMinus(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '-');
    }

    public static String replacePlus(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, '+');
    }

    public static String replaceSpace(String p_str, String p_replacement) {
        return replace(p_str, p_replacement, ' ');
    }

    /**
     * Replaces each single line-break character; the value is a String even though the declared
     * return type is Object.
     */
    public static Object replaceEOL(String p_str, String p_replacement) {
        return PATTERN_EOL.matcher(p_str).replaceAll(p_replacement);
    }

    public static pPattern getDefaultInstance(String p_regexp) throws PatternSyntaxException {
        synchronized (DEFAULT) {
            pPattern i_result = DEFAULT.get(p_regexp);
            if (i_result == null) {
                // Each element that pStringList.split returns for the "|" separator is compiled as
                // its own pattern and tried in list order, with no replacement text. Later calls
                // with an equal string get this same instance.
                DEFAULT.put(p_regexp, i_result = new pPattern("default", pStringList.split(p_regexp, "|"), null));
            }
            return i_result;
        }
    }

}
