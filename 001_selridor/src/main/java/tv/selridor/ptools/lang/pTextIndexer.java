/*
 * Builds sort keys and index letters from titles. The offset methods skip one leading marker, any
 * run of dots and a leading article. The case methods fold ASCII letters, plus Latin-1 accented
 * vowels given either as literal characters or as numeric HTML entities, into plain ASCII. The
 * toSorting methods chain removeArticleOffset into toLowerCase. The firstLetter methods take the
 * first character after the article and try, in order: ASCII letters, the accent tables,
 * pLanguageConverters, a numeric parse and finally "#". The instance keeps no fields, so the
 * shared getDefaultInstance object and the static tables are all the state there is.
 */
package tv.selridor.ptools.lang;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

/**
 * Every method reads only the static tables and its arguments, so one instance serves any number
 * of callers.
 */
public class pTextIndexer
{
    /**
     * Scanned in order, and the first case-insensitive match wins, so "de la " must stay ahead of
     * "de ". Every entry ends in a space or an apostrophe, so "The Wall" loses "The " while
     * "Theory" keeps its letters. These arrays are public and not final, so changing them changes
     * the result for every caller.
     */
    public static String[]                              ARTICLES                = { "the ", "le ", "la ", "les ", "l'", "l&apos;", "a ", "un ", "une ", "de la ", "de ", "du ", "des " };
    /**
     * Index 0 of each row is the ASCII base letter. Lookups scan from index 1 and compare the whole
     * entry (firstLetter only its first char), then emit or index by the base letter.
     */
    public static String[][]                            ACCENTS                 = { { "a", "&#192;", "\u00C0", "&#193;", "\u00C1", "&#194;", "\u00C2", "&#195;", "\u00C3", "&#196;", "\u00C4", "&#197;", "\u00C5" },
                                                                                    { "e", "&#200;", "\u00C8", "&#201;", "\u00C9", "&#202;", "\u00CA", "&#203;", "\u00CB" },
                                                                                    { "i", "&#204;", "\u00CC", "&#205;", "\u00CD", "&#206;", "\u00CE", "&#207;", "\u00CF" },
                                                                                    { "o", "&#210;", "\u00D2", "&#211;", "\u00D3", "&#212;", "\u00D4", "&#213;", "\u00D5", "&#214;", "\u00D6" },
                                                                                    { "u", "&#217;", "\u00D9", "&#218;", "\u00DA", "&#219;", "\u00DB", "&#220;", "\u00DC" },
                                                                                    { "y", "&#221;", "\u00DD" } };
    /**
     * Same row layout as ACCENTS, but the entity entries are the very same strings. The case loops
     * scan ACCENTS first, so in those loops this table only ever matches the literal lowercase
     * characters.
     */
    public static String[][]                            ACCENTS_LOWERCASE       = { { "a", "&#192;", "\u00E0", "&#193;", "\u00E1", "&#194;", "\u00E2", "&#195;", "\u00E3", "&#196;", "\u00E4", "&#197;", "\u00E5" },
                                                                                    { "e", "&#200;", "\u00E8", "&#201;", "\u00E9", "&#202;", "\u00EA", "&#203;", "\u00EB" },
                                                                                    { "i", "&#204;", "\u00EC", "&#205;", "\u00ED", "&#206;", "\u00EE", "&#207;", "\u00EF" },
                                                                                    { "o", "&#210;", "\u00F2", "&#211;", "\u00F3", "&#212;", "\u00F4", "&#213;", "\u00F5", "&#214;", "\u00F6" },
                                                                                    { "u", "&#217;", "\u00F9", "&#218;", "\u00FA", "&#219;", "\u00FB", "&#220;", "\u00FC" },
                                                                                    { "y", "&#221;", "\u00FD" } };
    /**
     * Indexed by the character's distance from 'A' or 'a', for example 'q' - 'a' = 16 gives "Q".
     */
    public static final String[]                        LETTERS                 = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                                                                                    "U", "V", "W", "X", "Y", "Z" };
    /**
     * Used by ccresult, which indexes it with a lowercase letter minus 'a', for example 't' gives
     * "#T".
     */
    public static final String[]                        DASH_LETTERS            = { "#A", "#B", "#C", "#D", "#E", "#F", "#G", "#H", "#I", "#J", "#K", "#L", "#M", "#N", "#O", "#P", "#Q", "#R", "#S",
                                                                                    "#T", "#U", "#V", "#W", "#X", "#Y", "#Z" };
    public static final String[]                        TILDE_LETTERS           = { "~A", "~B", "~C", "~D", "~E", "~F", "~G", "~H", "~I", "~J", "~K", "~L", "~M", "~N", "~O", "~P", "~Q", "~R", "~S",
                                                                                    "~T", "~U", "~V", "~W", "~X", "~Y", "~Z" };
    /**
     * Created once at class load and returned by getDefaultInstance.
     */
    private static pTextIndexer                         DEFAULT                 = new pTextIndexer ();

    /**
     * Returns the title without a leading article, with p_prefix put in front only when an article
     * was removed.
     */
    public String removeArticle (String title, String p_prefix)
    {
        // An empty title comes back unchanged; a null title fails on length().
        if (title.length() < 1) return title;
        int i_offset = 0;
        // Only an apostrophe is skipped here. It is dropped together with a matching article, but
        // a title that has no article keeps it.
        if (title.charAt (0) == '\'') i_offset = 1;
        for (String i_article : ARTICLES)
        {
            int i_alen = i_article.length();
            // A non-empty prefix is joined with the remaining range [offset + article length, end)
            // through pStringUtil.concat. Otherwise a plain substring is returned, for example
            // "The Wall" gives "Wall".
            if (title.regionMatches (true, i_offset, i_article, 0, i_alen)) return (p_prefix.length() > 0) ? pStringUtil
                    .concat (p_prefix, title, i_offset + i_alen, title.length()) : title.substring (i_offset + i_alen);
        }
        return title;
    }

    /**
     * Returns the index of the first character after an optional marker, any dots and an optional
     * article, so callers can sort or index from that point.
     */
    public int removeArticleOffset (final String title)
    {
        int i_len = title.length();
        if (i_len < 1) return 0;
        // "(unknown)" in any case returns 0, so its bracket is not skipped and "unknown" is kept
        // whole.
        if (title.equalsIgnoreCase ("(unknown)")) return 0;
        int i_offset = 0;
        int i_c = title.charAt (0);
        // At most one marker character is skipped, so "((The" stops at the second bracket and no
        // article is found there.
        if (i_c == '\'' || i_c == '.' || i_c == '(' || i_c == '[' || i_c == '#') i_offset = 1;
        // After the marker, every dot is skipped: "...The End" moves the offset to 3, "The "
        // matches there, and the result is 7.
        for (; (i_offset < i_len) && (title.charAt (i_offset) == '.'); i_offset++);
        for (String i_article : ARTICLES)
        {
            int i_alen = i_article.length();
            // For example, "(The Who)" skips the bracket, matches "The " at 1 and returns 5.
            if (title.regionMatches (true, i_offset, i_article, 0, i_alen)) return i_offset + i_alen;
        }
        // The result can equal the length, for example "." gives 1, so callers must check it
        // before calling charAt.
        return i_offset;
    }

    /**
     * Same rules as the String overload, but over [p_offset, p_endIndex). The result is an
     * absolute index into title, not a distance from p_offset.
     */
    public int removeArticleOffset (final CharSequence title, final int p_offset, final int p_endIndex)
    {
        // The checkRange result is used as the range length; a range shorter than one character
        // returns p_offset unchanged.
        int i_len = pCharSequenceUtil.checkRange (title, p_offset, p_endIndex);
        if (i_len < 1) return p_offset;
        if (pString.equalsIgnoreCase (title, p_offset, p_endIndex, "(unknown)")) return p_offset;
        int i_offset = p_offset;
        int i_c = title.charAt (i_offset);
        if (i_c == '\'' || i_c == '.' || i_c == '(' || i_c == '[' || i_c == '#') i_offset++;
        // The dot run is bounded by p_endIndex, so a range made only of dots ends at p_endIndex.
        for (; (i_offset < p_endIndex) && (title.charAt (i_offset) == '.');)
        {
            i_offset++;
        }
        for (String i_article : ARTICLES)
        {
            // Passes true as the first flag, as the String overload passes ignoreCase to
            // regionMatches, and bounds the match by p_endIndex. The returned offset is absolute.
            if (pCharSequenceUtil_NoRangeCheck.startsWith (true, title, i_offset, p_endIndex, i_article)) return i_offset
                    + i_article.length();
        }
        return i_offset;
    }

    public String toLowerCase (final CharSequence p_text)
    {
        return toLowerCase (p_text, 0, p_text.length());
    }

    /**
     * Folds [p_offset, p_endIndex) to lowercase ASCII and returns it as a new String. The builder
     * is only created at the first character that changes, so an untouched range costs no copying
     * per character.
     */
    public String toLowerCase (final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        // Stays null while every character so far would be copied as is.
        pStringBuilder i_result = null;
        for (int i = p_offset; i < p_endIndex; i++)
        {
            final char i_c = p_text.charAt (i);
            if (i_c >= 'A' && i_c <= 'Z')
            {
                if (i_result == null)
                {
                    i_result = new pStringBuilder ();
                    // At the first change, the unchanged run [p_offset, i) is copied in one step
                    // before the converted character is added.
                    i_result.append (p_text, p_offset, i);
                }
                // Shifts by the distance from 'A', for example 'G' gives 'a' + 6 = 'g'.
                i_result.append ((char) ('a' + (i_c - 'A')));
            }
            else if (i_c >= 'a' && i_c <= 'z')
            {
                // Lowercase letters and digits need copying only once the builder exists; before
                // that, the prefix copy or the final substring covers them.
                if (i_result != null) i_result.append (i_c);
            }
            else if (i_c >= '0' && i_c <= '9')
            {
                if (i_result != null) i_result.append (i_c);
            }
            else
            {
                // latin1 chars
                boolean i_done = false;
                // Every other character lands here. Each table entry is matched as a string
                // starting at i, so an entity such as "&#201;" is consumed as one unit.
                for (int j = 0; (i_done == false) && (j < ACCENTS.length); j++)
                {
                    for (int k = 1; (i_done == false) && (k < ACCENTS[j].length); k++)
                    {
                        if (pCharSequenceUtil_NoRangeCheck.startsWith (false, p_text, i, p_endIndex, ACCENTS[j][k]))
                        {
                            // lowercase: ascii char
                            if (i_result == null)
                            {
                                i_result = new pStringBuilder ();
                                i_result.append (p_text, p_offset, i);
                            }
                            i_result.append (ACCENTS[j][0]);
                            // Skips the rest of the matched entry; the loop's i++ adds the last
                            // step. For "&#201;t" at i = 0: "e" is appended, i becomes 5 and then
                            // 6, and 't' follows, giving "et".
                            i += ACCENTS[j][k].length() - 1;
                            i_done = true;
                        }
                    }
                }
                for (int j = 0; (i_done == false) && (j < ACCENTS_LOWERCASE.length); j++)
                {
                    for (int k = 1; (i_done == false) && (k < ACCENTS_LOWERCASE[j].length); k++)
                    {
                        if (pCharSequenceUtil_NoRangeCheck.startsWith (false, p_text, i, p_endIndex, ACCENTS_LOWERCASE[j][k]))
                        {
                            // lowercase: ascii char
                            if (i_result == null)
                            {
                                i_result = new pStringBuilder ();
                                i_result.append (p_text, p_offset, i);
                            }
                            i_result.append (ACCENTS_LOWERCASE[j][0]);
                            i += ACCENTS_LOWERCASE[j][k].length() - 1;
                            i_done = true;
                        }
                    }
                }
                // Characters with no mapping, such as spaces or a bare '&', are kept as they are,
                // but only written once the builder exists.
                if (!i_done && i_result != null)
                {
                    // append original char
                    i_result.append (i_c);
                }
            }
        }
        if (i_result != null)
        {
            return i_result.toString();
        }
        // Nothing needed changing, so the range itself is returned as a substring.
        return pCharSequenceUtil.substring (p_text, p_offset, p_endIndex);
    }

    /**
     * Same folding as the String overload, but it writes into i_result. i_started plays the role
     * of the builder check, so the range is written exactly once: either piecewise after the first
     * change or whole at the end.
     */
    public void toLowerCase (final pAppendable i_result, final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        boolean i_started = false;
        for (int i = p_offset; i < p_endIndex; i++)
        {
            final char i_c = p_text.charAt (i);
            if (i_c >= 'A' && i_c <= 'Z')
            {
                if (!i_started)
                {
                    i_started = true;
                    // Writes the unchanged run [p_offset, i) before the first converted character.
                    i_result.append (p_text, p_offset, i);
                }
                i_result.append ((char) ('a' + (i_c - 'A')));
            }
            else if (i_c >= 'a' && i_c <= 'z')
            {
                if (i_started) i_result.append (i_c);
            }
            else if (i_c >= '0' && i_c <= '9')
            {
                if (i_started) i_result.append (i_c);
            }
            else
            {
                // latin1 chars
                boolean i_done = false;
                for (int j = 0; (i_done == false) && (j < ACCENTS.length); j++)
                {
                    for (int k = 1; (i_done == false) && (k < ACCENTS[j].length); k++)
                    {
                        if (pCharSequenceUtil_NoRangeCheck.startsWith (false, p_text, i, p_endIndex, ACCENTS[j][k]))
                        {
                            // lowercase: ascii char
                            if (!i_started)
                            {
                                i_started = true;
                                i_result.append (p_text, p_offset, i);
                            }
                            i_result.append (ACCENTS[j][0]);
                            i += ACCENTS[j][k].length() - 1;
                            i_done = true;
                        }
                    }
                }
                for (int j = 0; (i_done == false) && (j < ACCENTS_LOWERCASE.length); j++)
                {
                    for (int k = 1; (i_done == false) && (k < ACCENTS_LOWERCASE[j].length); k++)
                    {
                        if (pCharSequenceUtil_NoRangeCheck.startsWith (false, p_text, i, p_endIndex, ACCENTS_LOWERCASE[j][k]))
                        {
                            // lowercase: ascii char
                            if (!i_started)
                            {
                                i_started = true;
                                i_result.append (p_text, p_offset, i);
                            }
                            i_result.append (ACCENTS_LOWERCASE[j][0]);
                            i += ACCENTS_LOWERCASE[j][k].length() - 1;
                            i_done = true;
                        }
                    }
                }
                if (!i_done && i_started)
                {
                    // append original char
                    i_result.append (i_c);
                }
            }
        }
        // Reached only when no character changed; the whole range is appended as it stands.
        if (!i_started)
        {
            // nothing converted
            i_result.append (p_text, p_offset, p_endIndex);
        }
    }

    /**
     * Mirror of the appendable toLowerCase: ASCII lowercase letters are shifted up, and accented
     * vowels become their uppercase base letter.
     */
    public void toUpperCase (final pAppendable i_result, final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        boolean i_started = false;
        for (int i = p_offset; i < p_endIndex; i++)
        {
            final char i_c = p_text.charAt (i);
            if (i_c >= 'a' && i_c <= 'z')
            {
                if (!i_started)
                {
                    i_started = true;
                    i_result.append (p_text, p_offset, i);
                }
                i_result.append ((char) ('A' + (i_c - 'a')));
            }
            else if (i_c >= 'A' && i_c <= 'Z')
            {
                if (i_started) i_result.append (i_c);
            }
            else if (i_c >= '0' && i_c <= '9')
            {
                if (i_started) i_result.append (i_c);
            }
            else
            {
                // latin1 chars
                boolean i_done = false;
                // The lowercase table goes first; because its entity strings equal those in
                // ACCENTS, entities are matched here too.
                for (int j = 0; (i_done == false) && (j < ACCENTS_LOWERCASE.length); j++)
                {
                    for (int k = 1; (i_done == false) && (k < ACCENTS_LOWERCASE[j].length); k++)
                    {
                        if (pCharSequenceUtil_NoRangeCheck.startsWith (false, p_text, i, p_endIndex, ACCENTS_LOWERCASE[j][k]))
                        {
                            // lowercase: ascii char
                            if (!i_started)
                            {
                                i_started = true;
                                i_result.append (p_text, p_offset, i);
                            }
                            // Row index 0 holds a lowercase base letter, so 'e' gives 'A' + 4 =
                            // 'E'.
                            i_result.append ((char) ('A' + (ACCENTS_LOWERCASE[j][0].charAt (0) - 'a')));
                            i += ACCENTS_LOWERCASE[j][k].length() - 1;
                            i_done = true;
                        }
                    }
                }
                for (int j = 0; (i_done == false) && (j < ACCENTS.length); j++)
                {
                    for (int k = 1; (i_done == false) && (k < ACCENTS[j].length); k++)
                    {
                        if (pCharSequenceUtil_NoRangeCheck.startsWith (false, p_text, i, p_endIndex, ACCENTS[j][k]))
                        {
                            // uppercase: ascii char
                            if (!i_started)
                            {
                                i_started = true;
                                i_result.append (p_text, p_offset, i);
                            }
                            i_result.append ((char) ('A' + (ACCENTS[j][0].charAt (0) - 'a')));
                            i += ACCENTS[j][k].length() - 1;
                            i_done = true;
                        }
                    }
                }
                if (!i_done && i_started)
                {
                    // append original char
                    i_result.append (i_c);
                }
            }
        }
        if (!i_started)
        {
            // nothing converted
            i_result.append (p_text, p_offset, p_endIndex);
        }
    }

    public String toSorting (final String p_text)
    {
        int i_pos = removeArticleOffset (p_text);
        return toLowerCase (p_text, i_pos, p_text.length());
    }

    public String toSorting (final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        // The key starts at the article offset, so any text before it, including the marker, is
        // left out.
        int i_pos = removeArticleOffset (p_text, p_offset, p_endIndex);
        return toLowerCase (p_text, i_pos, p_endIndex);
    }

    /**
     * Writes the same key as the range overload into i_result.
     */
    public void toSorting (final pAppendable i_result, final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        int i_pos = removeArticleOffset (p_text, p_offset, p_endIndex);
        toLowerCase (i_result, p_text, i_pos, p_endIndex);
    }

    /**
     * Returns the index bucket for a title: an uppercase letter, a '#'-prefixed string from
     * ccresult, or "#".
     */
    public String firstLetter (final String p_text)
    {
        // A title that pString.isValid rejects gets "", not "#".
        if (!pString.isValid (p_text)) return "";
        int i_offset = removeArticleOffset (p_text);
        // Nothing is left after the article, for example "The " gives offset 4 and so "#".
        if (i_offset >= p_text.length ()) return "#";
        final char c = p_text.charAt (i_offset);
        if ('A' <= c && c <= 'Z')
        {
            // ASCII letters of either case go straight to LETTERS.
            return LETTERS[c - 'A'];
        }
        if ('a' <= c && c <= 'z')
        {
            return LETTERS[c - 'a'];
        }
        // uppercase accents
        for (int j = 0; j < ACCENTS.length; j++)
        {
            for (int k = 1; k < ACCENTS[j].length; k++)
            {
                if (c == ACCENTS[j][k].charAt (0))
                {
                    return LETTERS[ACCENTS[j][0].charAt (0) - 'a'];
                }
            }
        }
        // lowercase accents
        for (int j = 0; j < ACCENTS_LOWERCASE.length; j++)
        {
            for (int k = 1; k < ACCENTS_LOWERCASE[j].length; k++)
            {
                if (c == ACCENTS_LOWERCASE[j][k].charAt (0)) { return LETTERS[ACCENTS_LOWERCASE[j][0].charAt (0) - 'a']; }
            }
        }
        switch (c)
        {
            case '\u00C8':
            case '\u00C9':
            case '\u00CA':
            case '\u00CB':
            case '\u00E8':
            case '\u00E9':
            case '\u00EA':
            case '\u00EB':
                return "E";
        }
        // fall back to character sequences (can't be made lower case)
        {
            // For a character that has no letter mapping, pLanguageConverters is asked with "en"
            // over the remaining text, and a non-empty answer is formatted by ccresult.
            char[] cc = pLanguageConverters.getDefaultInstance ().firstLetterFirst ("en", p_text, i_offset, p_text.length ());
            if (cc.length > 0)
            {
                return ccresult (cc);
            }
        }
        try
        {
            // Then the whole remainder is tried as a base-10 number and its converter letters are
            // used; a NumberFormatException falls through to the next attempt.
            int i_n = pIntegerUtil.parseInt (p_text, i_offset, p_text.length (), 10);
            return ccresult (pLanguageConverters.getDefaultInstance ().firstLetter ("en", i_n));
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
            // Then a leading number followed by a space or tab is tried, for example "2001 A Space
            // Odyssey" gives 2001.
            int i_n = parseIntSpace (p_text, i_offset, p_text.length ());
            return ccresult (pLanguageConverters.getDefaultInstance ().firstLetter ("en", i_n));
        }
        catch (NumberFormatException e)
        {
        }
        // Used when every attempt above fails.
        return "#";
    }

    /**
     * The same chain as the String overload over [p_offset, p_endIndex), with every offset
     * absolute.
     */
    public String firstLetter (final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        if (!pString.isValid (p_text, p_offset, p_endIndex)) return "";
        int i_offset = removeArticleOffset (p_text, p_offset, p_endIndex);
        // The article offset reached p_endIndex, so there is no character to index.
        if (i_offset >= p_endIndex) return "#";
        final char c = p_text.charAt (i_offset);
        if ('A' <= c && c <= 'Z')
        {
            return LETTERS[c - 'A'];
        }
        if ('a' <= c && c <= 'z')
        {
            return LETTERS[c - 'a'];
        }
        // uppercase accents
        for (int j = 0; j < ACCENTS.length; j++)
        {
            for (int k = 1; k < ACCENTS[j].length; k++)
            {
                if (c == ACCENTS[j][k].charAt (0))
                {
                    return LETTERS[ACCENTS[j][0].charAt (0) - 'a'];
                }
            }
        }
        // lowercase accents
        for (int j = 0; j < ACCENTS_LOWERCASE.length; j++)
        {
            for (int k = 1; k < ACCENTS_LOWERCASE[j].length; k++)
            {
                if (c == ACCENTS_LOWERCASE[j][k].charAt (0)) { return LETTERS[ACCENTS_LOWERCASE[j][0].charAt (0) - 'a']; }
            }
        }
        switch (c)
        {
            case '\u00C8':
            case '\u00C9':
            case '\u00CA':
            case '\u00CB':
            case '\u00E8':
            case '\u00E9':
            case '\u00EA':
            case '\u00EB':
                return "E";
        }
        // fall back to character sequences (can't be made lower case)
        {
            char[] cc = pLanguageConverters.getDefaultInstance ().firstLetterFirst ("en", p_text, i_offset, p_endIndex);
            if (cc.length > 0)
            {
                return ccresult (cc);
            }
        }
        try
        {
            int i_n = pIntegerUtil.parseInt (p_text, i_offset, p_endIndex, 10);
            return ccresult (pLanguageConverters.getDefaultInstance ().firstLetter ("en", i_n));
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
            int i_n = parseIntSpace (p_text, i_offset, p_endIndex);
            return ccresult (pLanguageConverters.getDefaultInstance ().firstLetter ("en", i_n));
        }
        catch (NumberFormatException e)
        {
        }
        return "#";
    }

    /**
     * Same chain, but the result is written into i_result. An invalid range, or one with nothing
     * after the article, appends nothing instead of "" or "#".
     */
    public void firstLetter (final pAppendable i_result, final CharSequence p_text, final int p_offset, final int p_endIndex)
    {
        if (!pString.isValid (p_text, p_offset, p_endIndex)) return;
        int i_offset = removeArticleOffset (p_text, p_offset, p_endIndex);
        if (i_offset >= p_endIndex) { return; }
        final char c = p_text.charAt (i_offset);
        if ('A' <= c && c <= 'Z')
        {
            i_result.append (LETTERS[c - 'A']);
            return;
        }
        if ('a' <= c && c <= 'z')
        {
            i_result.append (LETTERS[c - 'a']);
            return;
        }
        // uppercase accents
        for (int j = 0; j < ACCENTS.length; j++)
        {
            for (int k = 1; k < ACCENTS[j].length; k++)
            {
                if (c == ACCENTS[j][k].charAt (0))
                {
                    i_result.append (LETTERS[ACCENTS[j][0].charAt (0) - 'a']);
                    return;
                }
            }
        }
        // lowercase accents
        for (int j = 0; j < ACCENTS_LOWERCASE.length; j++)
        {
            for (int k = 1; k < ACCENTS_LOWERCASE[j].length; k++)
            {
                if (c == ACCENTS_LOWERCASE[j][k].charAt (0))
                {
                    i_result.append (LETTERS[ACCENTS_LOWERCASE[j][0].charAt (0) - 'a']);
                    return;
                }
            }
        }
        switch (c)
        {
            case '\u00C8':
            case '\u00C9':
            case '\u00CA':
            case '\u00CB':
            case '\u00E8':
            case '\u00E9':
            case '\u00EA':
            case '\u00EB':
                i_result.append ('E');
                return;
        }
        // fall back to character sequences (can't be made lower case)
        {
            char[] cc = pLanguageConverters.getDefaultInstance ().firstLetterFirst ("en", p_text, i_offset, p_endIndex);
            if (cc.length > 0)
            {
                // Unlike the String overloads, the converter's characters are appended raw here,
                // without the '#' prefix that ccresult adds.
                for (char i_c : cc)
                    i_result.append (i_c);
                return;
            }
        }
        try
        {
            int i_n = pIntegerUtil.parseInt (p_text, i_offset, p_endIndex, 10);
            // The numeric paths do go through ccresult, so they are formatted the same way as in
            // the String overloads.
            ccresult (i_result, pLanguageConverters.getDefaultInstance ().firstLetter ("en", i_n));
            return;
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
            int i_n = parseIntSpace (p_text, i_offset, p_endIndex);
            ccresult (i_result, pLanguageConverters.getDefaultInstance ().firstLetter ("en", i_n));
            return;
        }
        catch (NumberFormatException e)
        {
        }
        // Nothing else matched, so a bare '#' is appended.
        i_result.append ('#');
    }

    /**
     * Turns converter characters into a bucket label: {'t'} gives "#T", {'t','t'} gives "#T",
     * {'t','w'} gives "#TW".
     */
    private String ccresult (char[] i_cc)
    {
        if (i_cc.length == 1)
        {
            // Indexes DASH_LETTERS with the character minus 'a', so a single character must be a
            // lowercase ASCII letter.
            return DASH_LETTERS[i_cc[0] - 'a'];
        }
        // A pair of equal characters collapses to one letter, the same as a single character.
        if (i_cc.length == 2 && i_cc[0] == i_cc[1])
        {
            return DASH_LETTERS[i_cc[0] - 'a'];
        }
        // The general case is '#' plus every character in uppercase; an empty array gives just
        // "#".
        char[] i_result = new char[i_cc.length + 1];
        i_result[0] = '#';
        for (int i = 0; i < i_cc.length; i++)
        {
            i_result[i + 1] = Character.toUpperCase (i_cc[i]);
        }
        return new String (i_result, 0, i_result.length);
    }

    /**
     * Writes the same label as the String ccresult into i_result.
     */
    private void ccresult (final pAppendable i_result, char[] i_cc)
    {
        if (i_cc.length == 1)
        {
            i_result.append (DASH_LETTERS[i_cc[0] - 'a']);
            return;
        }
        if (i_cc.length == 2 && i_cc[0] == i_cc[1])
        {
            i_result.append (DASH_LETTERS[i_cc[0] - 'a']);
            return;
        }
        i_result.append ('#');
        for (char i_c : i_cc)
            i_result.append (Character.toUpperCase (i_c));
    }

    /**
     * Parses a run of digits that starts at p_offset and ends at the first space or tab, or at
     * p_endIndex. Any other character, an empty run or a sign throws NumberFormatException.
     */
    public static int parseIntSpace (CharSequence p_str, int p_offset, int p_endIndex) throws NumberFormatException
    {
        int i = p_offset;
        while (i < p_endIndex)
        {
            final char c = p_str.charAt (i);
            if ('0' <= c && c <= '9')
            {
                i++;
                continue;
            }
            if (c == ' ' || c == '\t')
            {
                // At least one digit must come before the space; a range that starts with a space
                // or tab throws.
                if (i > p_offset)
                {
                    int i_b = 1, i_result = 0;
                    // Adds up the digits from right to left with growing place values. For "42
                    // days": at the space i is 2, then '2' times 1 and '4' times 10 give 42.
                    for (i--; i >= p_offset; i--)
                    {
                        i_result += (p_str.charAt (i) - '0') * i_b;
                        i_b *= 10;
                    }
                    return i_result;
                }
                throw new NumberFormatException();
            }
            // Any character other than a digit, space or tab, for example '-' or a letter, rejects
            // the whole range.
            throw new NumberFormatException();
        }
        // The range is all digits, so the full parse is left to pIntegerUtil.parseInt; an empty
        // range throws.
        if (i > p_offset) return pIntegerUtil.parseInt (p_str, p_offset, p_endIndex, 10);
        throw new NumberFormatException();
    }

    /**
     * Returns the single instance created at class load.
     */
    public static pTextIndexer getDefaultInstance ()
    {
        return DEFAULT;
    }
}
