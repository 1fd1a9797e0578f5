/*
 * Static helpers that treat file names as plain character sequences. They find extensions and the
 * last path component by scanning backward for '.', '/' and backslash, split off directory parts,
 * and replace characters that cannot appear in file or path names. Many operations come in three
 * forms: on a whole String, on a [start, end) range checked by pString.checkRange, and writing
 * into a pAppendable; the "w" variants treat only backslash as a separator. The rest sorts File
 * arrays and name lists with comparators built on pString.compareToLogicalIgnoreCase, formats byte
 * counts through the SizeFormat enum, and builds short display texts and file URLs. Shared state
 * is limited to the constant comparators, the separator strings and the NumberFormat held by each
 * SizeFormat constant.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;

/**
 * <p>
 * Title: P Filename Utility
 * </p>
 * <p>
 * Description:
 * <ul>
 * <li>extensionMatches - returns true if the given String p_filename ends with p_ext. No dots are added.</li>
 * <li>indexOfExtension - returns the index of the extension dot within the given String p_filename. If the
 * given string doesn't contain an extension dot, the method will return -1</li>
 * <li>getExtension - returns the substring starting at the found extension dot.</li>
 * <li>removeExtension - returns the filename without the extension. If the given filename contains no extension,
 * the method will return the original string.</li>
 * <li>indexOfBasename - returns the index following the last path separator within the given String p_filename. If
 * there are no path separators, the method will return 0</li>
 * <li>basename - returns the substring following the found path separator. If there are no path separators, the
 * method will return the original p_filename</li>
 * <li>dirname - returns the substring up until the found path separator. If there are no path separators, the
 * method will return "."</li>
 * </ul>
 * </p>
 */
public class pFilenameUtil
{

    // Constants and Helper

    public final static boolean FILENAMES_IGNORE_CASES = new File("test").equals(new File("TEST"));

    /**
     * Turns a byte count into a short text with a unit. Each constant owns a NumberFormat built in
     * the constructor, and format(double) hands it to the constant's own format(double,
     * NumberFormat).
     */
    public static enum SizeFormat
    {
        /**
         * Picks the largest unit (GB, MB or KB, in powers of 1024) that the size reaches and shows
         * at most two fraction digits. For example, 1572864 bytes is 1.5 * 1024 * 1024 and gives
         * "1.5 MB", with the decimal mark of the default locale.
         */
        DEFAULT(2) {
            @Override
            public String format(final double p_size, final NumberFormat p_format)
            {
                // Negative sizes and NaN fail this test and fall through to the empty string.
                if (p_size >= 0) {
                    if (p_size == 0) {
                        return "0 KB";
                    } else if (p_size >= 1024 * 1024 * 1024) {
                        return p_format.format(p_size / (1024 * 1024 * 1024)) + " GB";
                    } else if (p_size >= 1024 * 1024) {
                        return p_format.format(p_size / (1024 * 1024)) + " MB";
                    } else if (p_size >= 1024) {
                        return p_format.format(p_size / 1024) + " KB";
                    } else if (p_size > 0) {
                        // Any size between 0 and 1024 bytes, even a fraction of a byte, is shown
                        // as "1 KB", so a non-empty size never reads as zero.
                        return "1 KB";
                    }
                }

                return "";
            }
        },
        /**
         * Always uses kilobytes, whatever the size, with no fraction digits, so 5 MB shows as
         * "5,120 KB" in an English locale.
         */
        KBS(0) {
            @Override
            public String format(final double p_size, final NumberFormat p_format)
            {
                if (p_size >= 0) {
                    if (p_size == 0) {
                        return "0 KB";
                    } else if (p_size >= 1024) {
                        // The division is floating point. Any remainder rounds up to the next
                        // whole KB. For example, 2048 gives 2, shown as "2 KB", and 1025
                        // rounds up to 2, also shown as "2 KB".
                        return p_format.format(Math.ceil(p_size / 1024)) + " KB";
                    } else if (p_size > 0) {
                        // Sizes below one KB, such as 10 bytes, show as "1 KB", which matches the
                        // rounding up used above.
                        return "1 KB";
                    }
                }

                return "";
            }
        };

        /**
         * Built once in the constructor and used by every format(double) call on this constant.
         */
        private NumberFormat m_format;

        /**
         * p_digits is the maximum number of fraction digits: 2 for DEFAULT and 0 for KBS.
         */
        private SizeFormat(final int p_digits)
        {
            m_format = NumberFormat.getNumberInstance();
            m_format.setMaximumFractionDigits(p_digits);
        }

        /**
         * Implemented by each constant. Callers may pass their own NumberFormat to override the
         * constant's digits or locale.
         */
        public abstract String format(final double p_size, final NumberFormat p_format);

        public String format(final double p_size)
        {
            return format(p_size, m_format);
        }

    }

    /**
     * Returned by separator() when a name uses forward slashes or has no separator at all.
     */
    public static String PATH_SEPARATOR_SLASH = "/";

    public static String PATH_SEPARATOR_REVERSE_SLASH = "\\";

    /**
     * Private so that the class, whose members are all static, is never instantiated.
     */
    private pFilenameUtil()
    {
    }

    // Checking extensions

    public static boolean extensionMatches(final String p_filename, final String p_ext)
    {
        // The name must be strictly longer than p_ext, so "txt" tested against "txt" gives false.
        // The comparison ignores case, so "A.TXT" matches ".txt".
        final int i_flen = p_filename.length();
        final int i_elen = p_ext.length();
        if (i_flen > i_elen) {
            return p_filename.regionMatches(true, i_flen - i_elen, p_ext, 0, i_elen);
        } else {
            return false;
        }
    }

    public static boolean extensionMatches(final File p_file, final String p_ext)
    {
        // Only the last name component of the File is tested, never its directory part.
        return extensionMatches(p_file.getName(), p_ext);
    }

    public static boolean nameEqualsIgnoreCase(final File p_file, final String p_name)
    {
        // Ignores case on every platform, regardless of FILENAMES_IGNORE_CASES.
        return p_file.getName().equalsIgnoreCase(p_name);
    }

    public static boolean extensionMatches(final String p_filename, final int p_start, final int p_end, final String p_ext)
    {
        // Only the slice [p_start, p_end) counts: p_ext is matched at the end of the slice rather
        // than the end of the string, and the slice must be strictly longer than p_ext.
        pString.checkRange(p_filename, p_start, p_end);
        final int i_flen = p_end - p_start;
        final int i_elen = p_ext.length();
        if (i_flen > i_elen) {
            return p_filename.regionMatches(true, p_end - i_elen, p_ext, 0, i_elen);
        } else {
            return false;
        }
    }

    // Extracting information

    public static int indexOfExtension(final CharSequence p_filename)
    {
        // Scans backward and stops at the first separator, so a dot in a directory name is
        // ignored. For example, "a.dir/file" gives -1, while "a/b.tar.gz" gives 7, the position of
        // the last dot.
        final int i_len = p_filename.length();
        if (i_len > 0) {
            for (int i = i_len - 1; i >= 0; i--) {
                switch (p_filename.charAt(i)) {
                    case '.':
                        return i;
                    case '/':
                        return -1;
                    case '\\':
                        return -1;
                }
            }
        }

        return -1;
    }

    /**
     * Uses the same scan as indexOfExtension(CharSequence), but returns p_default in every case
     * where that method would return -1.
     */
    public static int indexOfExtension(final CharSequence p_filename, final int p_default)
    {
        final int i_len = p_filename.length();
        if (i_len > 0) {
            for (int i = i_len - 1; i >= 0; i--) {
                switch (p_filename.charAt(i)) {
                    case '.':
                        return i;
                    case '/':
                        return p_default;
                    case '\\':
                        return p_default;
                }
            }
        }

        return p_default;
    }

    public static int indexOfExtension(final CharSequence p_filename, final int p_start, final int p_end)
    {
        // Scans only [p_start, p_end). A found index is absolute in p_filename, not relative to
        // p_start.
        pString.checkRange(p_filename, p_start, p_end);
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                switch (p_filename.charAt(i)) {
                    case '.':
                        return i;
                    case '/':
                        return -1;
                    case '\\':
                        return -1;
                }
            }
        }

        return -1;
    }

    public static String getExtension(final String p_filename)
    {
        // A dot at index 0 is not treated as an extension, so ".profile" gives null, while
        // "a/b.txt" gives ".txt" including its dot.
        final int i_pos = indexOfExtension(p_filename);
        return i_pos > 0 ? p_filename.substring(i_pos) : null;
    }

    public static String removeExtension(final String p_filename)
    {
        final int i_pos = indexOfExtension(p_filename);
        // Follows the same rule as getExtension. A name with no dot after its last separator, or
        // with its only dot at index 0 of the whole string, comes back unchanged.
        return i_pos > 0 ? p_filename.substring(0, i_pos) : p_filename;
    }

    public static void removeExtension(final StringBuilder p_builder, final String p_filename)
    {
        // Appends to p_builder instead of returning, so callers can build the stem into an
        // existing buffer without an intermediate String.
        final int i_pos = indexOfExtension(p_filename);
        if (i_pos > 0) {
            p_builder.append(p_filename, 0, i_pos);
        } else {
            p_builder.append(p_filename);
        }
    }

    public static String basename(final String p_filename)
    {
        // A trailing separator yields an empty name: "a/b/" gives "", "a\b" gives "b", and "b",
        // which has no separator, is returned as is.
        final int i_len = p_filename.length();
        if (i_len > 0) {
            for (int i = i_len - 1; i >= 0; i--) {
                switch (p_filename.charAt(i)) {
                    case '/':
                    case '\\':
                        return p_filename.substring(i + 1);
                }
            }
        }

        return p_filename;
    }

    public static String basename(final CharSequence p_filename, final int p_start, final int p_end)
    {
        // The result covers only the slice. With no separator inside [p_start, p_end), the whole
        // slice is returned, and separators before p_start are never examined.
        pString.checkRange(p_filename, p_start, p_end);
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                switch (p_filename.charAt(i)) {
                    case '/':
                    case '\\':
                        return pCharSequenceUtil.substring(p_filename, i + 1, p_end);
                }
            }
        }

        return pCharSequenceUtil.substring(p_filename, p_start, p_end);
    }

    public static int indexOfBasename(final CharSequence p_filename, final int p_start, final int p_end)
    {
        // Returns an absolute index. For example, "dir/x" over its full range gives 4, and a slice
        // with no separator gives p_start rather than 0.
        pString.checkRange(p_filename, p_start, p_end);
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                switch (p_filename.charAt(i)) {
                    case '/':
                    case '\\':
                        return i + 1;
                }
            }
        }

        return p_start; // no separator found
    }

    public static int indexOfBasename(final CharSequence p_filename)
    {
        // Gives only the position, so callers can cut with substring or append a range without
        // first creating the name.
        final int i_len = p_filename.length();
        if (i_len > 0) {
            for (int i = i_len - 1; i >= 0; i--) {
                switch (p_filename.charAt(i)) {
                    case '/':
                    case '\\':
                        return i + 1;
                }
            }
        }

        return 0; // no separators found
    }

    public static void basename(final pAppendable p_builder, final CharSequence p_filename, final int p_start, final int p_end)
    {
        // Writes into p_builder instead of allocating a String; toSafeText uses this to append
        // path components.
        pString.checkRange(p_filename, p_start, p_end);
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                switch (p_filename.charAt(i)) {
                    case '/':
                    case '\\':
                        p_builder.append(p_filename, i + 1, p_end);
                        return;
                }
            }
        }

        p_builder.append(p_filename, p_start, p_end);
    }

    public static String wbasename(final String p_filename)
    {
        // Only backslash counts as a separator, so forward slashes stay in the result; for
        // example, "a\b/c" gives "b/c".
        final int i_len = p_filename.length();
        if (i_len > 0) {
            for (int i = i_len - 1; i >= 0; i--) {
                switch (p_filename.charAt(i)) {
                    case '\\':
                        return p_filename.substring(i + 1);
                }
            }
        }

        return p_filename;
    }

    public static String wbasename(final CharSequence p_filename, final int p_start, final int p_end)
    {
        // Ranged form of wbasename(String), in which forward slashes inside the slice are ordinary
        // characters.
        pString.checkRange(p_filename, p_start, p_end);
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                switch (p_filename.charAt(i)) {
                    case '\\':
                        return pCharSequenceUtil.substring(p_filename, i + 1, p_end);
                }
            }
        }

        return pCharSequenceUtil.substring(p_filename, p_start, p_end);
    }

    public static void wbasename(final pAppendable i_result, final CharSequence p_filename, final int p_start, final int p_end)
    {
        pString.checkRange(p_filename, p_start, p_end);
        // On an empty range this check fails and nothing is appended.
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                switch (p_filename.charAt(i)) {
                    case '\\':
                        i_result.append(p_filename, i + 1, p_end);
                        return;
                }
            }

            i_result.append(p_filename, p_start, p_end);
        }
    }

    public static String dirname(final String p_filename)
    {
        // Holds the index of the last separator of either kind, or -1 when there is none.
        int i_pos = -1;
        for (int i = p_filename.length() - 1; i >= 0; i--) {
            if ((p_filename.charAt(i) == '/') || (p_filename.charAt(i) == '\\')) {
                i_pos = i;
                break;
            }
        }

        // A separator at index 0 is the root and is returned as "/", even when it was a backslash.
        // For example, "\x" gives "/", "a/b/c" gives "a/b", "a/b/" gives "a/b" and "c" gives ".".
        if (i_pos == 0) {
            return "/";
        } else if (i_pos > 0) {
            return p_filename.substring(0, i_pos);
        } else {
            return ".";
        }
    }

    public static String dirname(final CharSequence p_filename, final int p_start, final int p_end)
    {
        // The range is checked first, and only [p_start, p_end) is scanned for a separator.
        pString.checkRange(p_filename, p_start, p_end);
        int i_pos = -1;
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                if ((p_filename.charAt(i) == '/') || (p_filename.charAt(i) == '\\')) {
                    i_pos = i;
                    break;
                }
            }
        }

        // A separator at the first position of the slice yields "/"; otherwise the part of the
        // slice before the separator is returned, or "." when no separator was found.
        if (i_pos == p_start) {
            return "/";
        } else if (i_pos > 0) {
            return pCharSequenceUtil.substring(p_filename, p_start, i_pos);
        } else {
            return ".";
        }
    }

    public static void dirname(final pAppendable i_result, final CharSequence p_filename, final int p_start, final int p_end)
    {
        pString.checkRange(p_filename, p_start, p_end);
        int i_pos = -1;
        // No length guard is needed: for an empty range the loop body never runs and '.' is
        // appended.
        for (int i = p_end - 1; i >= p_start; i--) {
            if ((p_filename.charAt(i) == '/') || (p_filename.charAt(i) == '\\')) {
                i_pos = i;
                break;
            }
        }

        // Has the same three outcomes as dirname(String): '/' for a separator at p_start, the
        // slice before the separator, or '.'.
        if (i_pos == p_start) {
            i_result.append('/');
        } else if (i_pos > 0) {
            i_result.append(p_filename, p_start, i_pos);
        } else {
            i_result.append('.');
        }
    }

    public static String wdirname(final String p_filename)
    {
        // Only backslashes count, so "a/b" has no directory part and gives ".".
        int i_pos = -1;
        for (int i = p_filename.length() - 1; i >= 0; i--) {
            if (p_filename.charAt(i) == '\\') {
                i_pos = i;
                break;
            }
        }

        // Unlike dirname, a leading backslash is kept as a backslash rather than turned into "/".
        if (i_pos == 0) {
            return "\\";
        } else if (i_pos > 0) {
            return p_filename.substring(0, i_pos);
        } else {
            return ".";
        }
    }

    public static void wdirname(final pAppendable i_result, final CharSequence p_filename, final int p_start, final int p_end)
    {
        // Appendable form of wdirname, which appends a backslash, the slice before the last
        // backslash, or '.'.
        pString.checkRange(p_filename, p_start, p_end);
        int i_pos = -1;
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                if (p_filename.charAt(i) == '\\') {
                    i_pos = i;
                    break;
                }
            }
        }

        if (i_pos == p_start) {
            i_result.append('\\');
        } else if (i_pos > 0) {
            i_result.append(p_filename, p_start, i_pos);
        } else {
            i_result.append('.');
        }
    }

    public static String wdirname(final CharSequence p_filename, final int p_start, final int p_end)
    {
        // String-returning ranged form, with the same three outcomes as the appendable wdirname.
        pString.checkRange(p_filename, p_start, p_end);
        int i_pos = -1;
        if (p_end - p_start > 0) {
            for (int i = p_end - 1; i >= p_start; i--) {
                if (p_filename.charAt(i) == '\\') {
                    i_pos = i;
                    break;
                }
            }
        }

        if (i_pos == p_start) {
            return "\\";
        } else if (i_pos > 0) {
            return pCharSequenceUtil.substring(p_filename, p_start, i_pos);
        } else {
            return ".";
        }
    }

    // Manipulating

    public static URL toURL(final File p_file) throws MalformedURLException
    {
        // getAbsolutePath resolves a relative file against the current directory before the URL is
        // built.
        String i_path = p_file.getAbsolutePath();
        final String i_fsep = System.getProperty("file.separator");
        // Only a single-character separator is rewritten to '/'. For example, with a backslash
        // separator "C:\dir\a.txt" becomes "C:/dir/a.txt".
        if (i_fsep != null && i_fsep.length() == 1) {
            i_path = i_path.replace(i_fsep.charAt(0), '/');
        }
        // URL paths need a leading slash, so "C:/dir/a.txt" becomes "/C:/dir/a.txt", giving
        // file:/C:/dir/a.txt.
        if (i_path.length() > 0 && i_path.charAt(0) != '/') {
            i_path = '/' + i_path;
        }
        return new URL("file", "", i_path);
    }

    public static String toFilename(final String p_name)
    {
        // Uses '-' as the replacement character.
        return toFilename(p_name, '-');
    }

    public static String toFilename(final String p_name, final char p_replace)
    {
        // r stays null until the first character that needs replacement, so a name that needs no
        // change is returned as the same String without copying.
        char[] r = null;
        int rn = 0;

        final int i_len = p_name.length();
        for (int i = 0; i < i_len; i++) {
            final int c = p_name.charAt(i);
            // Tab, CR and LF are not in this list and pass through unchanged, whereas the ranged
            // and appendable variants turn them into spaces.
            switch (c) {
                case ':':
                case '\\':
                case '/':
                case '?':
                case '*':
                case '|':
                case '"':
                case '<':
                case '>':
                    // On the first replacement, the prefix before i is copied once. Each input
                    // character yields exactly one output character, so an array the length of the
                    // input is enough.
                    if (r == null) {
                        r = new char[i_len];
                        p_name.getChars(0, i, r, 0);
                        rn = i;
                    }

                    // For example, "a:b?c" with '-' gives "a-b-c".
                    r[rn++] = p_replace;
                    break;
                default:
                    if (r != null) {
                        r[rn++] = (char) c;
                    }

                    break;
            }
        }

        return r != null ? new String(r, 0, rn) : p_name;
    }

    public static String toFilename(final String p_filename, final int p_start, final int p_end, final char p_replace)
    {
        // Works on the slice only: r holds p_end - p_start characters and rn counts from 0, so the
        // prefix copied is [p_start, i).
        pString.checkRange(p_filename, p_start, p_end);
        char[] r = null;
        int rn = 0;

        for (int i = p_start; i < p_end; i++) {
            final int c = p_filename.charAt(i);
            switch (c) {
                case '\t':
                case '\r':
                case '\n':
                    if (r == null) {
                        r = new char[p_end - p_start];
                        p_filename.getChars(p_start, i, r, 0);
                        rn = i - p_start;
                    }

                    // Tab, CR and LF become a plain space, not p_replace; for example, "a", tab,
                    // "b:c" with '-' gives "a b-c".
                    r[rn++] = ' ';
                    break;
                case ':':
                case '\\':
                case '/':
                case '?':
                case '*':
                case '|':
                case '"':
                case '<':
                case '>':
                    if (r == null) {
                        r = new char[p_end - p_start];
                        p_filename.getChars(p_start, i, r, 0);
                        rn = i - p_start;
                    }

                    r[rn++] = p_replace;
                    break;
                default:
                    if (r != null) {
                        r[rn++] = (char) c;
                    }

                    break;
            }
        }

        // When nothing was replaced, the slice itself is returned.
        return r != null ? new String(r, 0, rn) : p_filename.substring(p_start, p_end);
    }

    public static void toFilename(final pAppendable p_sb, final String p_name)
    {
        // p_start marks the start of the next unchanged run. Each replaced character first flushes
        // the run before it, so plain text is appended in ranges rather than one character at a
        // time.
        int p_start = 0;
        final int p_end = p_name.length();
        for (int i = p_start; i < p_end; i++) {
            final int c = p_name.charAt(i);
            switch (c) {
                case '\t':
                case '\r':
                case '\n':
                    p_sb.append(p_name, p_start, i);
                    p_sb.append(' ');
                    p_start = i + 1;
                    break;
                case ':':
                case '\\':
                case '/':
                case '?':
                case '*':
                case '|':
                case '"':
                case '<':
                case '>':
                    p_sb.append(p_name, p_start, i);
                    // The replacement is fixed to '-' in this form.
                    p_sb.append('-');
                    p_start = i + 1;
                    break;
            }
        }

        // Flushes the run after the last replaced character, or the whole name when nothing was
        // replaced.
        p_sb.append(p_name, p_start, p_end);
    }

    public static void toFilename(final pAppendable p_sb, final CharSequence p_filename, int p_start, final int p_end, final char p_replace)
    {
        // Uses the same run-flushing scheme as toFilename(pAppendable, String), restricted to
        // [p_start, p_end) and using p_replace; the parameter p_start is reassigned as the run
        // start.
        pString.checkRange(p_filename, p_start, p_end);
        for (int i = p_start; i < p_end; i++) {
            final int c = p_filename.charAt(i);
            switch (c) {
                case '\t':
                case '\r':
                case '\n':
                    p_sb.append(p_filename, p_start, i);
                    p_sb.append(' ');
                    p_start = i + 1;
                    break;
                case ':':
                case '\\':
                case '/':
                case '?':
                case '*':
                case '|':
                case '"':
                case '<':
                case '>':
                    p_sb.append(p_filename, p_start, i);
                    p_sb.append(p_replace);
                    p_start = i + 1;
                    break;
            }
        }

        p_sb.append(p_filename, p_start, p_end);
    }

    public static String toPathname(final String p_name)
    {
        // Uses '-' as the replacement character.
        return toPathname(p_name, '-');
    }

    public static String toPathname(final String p_name, final char p_replace)
    {
        char[] r = null;
        int rn = 0;

        final int i_len = p_name.length();
        for (int i = 0; i < i_len; i++) {
            final int c = p_name.charAt(i);
            // Unlike toFilename, '/' and backslash are not replaced, so directory separators
            // survive; for example, "a:b/c?d" gives "a-b/c-d".
            switch (c) {
                case '\t':
                case '\r':
                case '\n':
                    if (r == null) {
                        r = new char[i_len];
                        p_name.getChars(0, i, r, 0);
                        rn = i;
                    }

                    r[rn++] = ' ';
                    break;
                case ':':
                case '*':
                case '?':
                case '"':
                case '<':
                case '>':
                case '|':
                    if (r == null) {
                        r = new char[i_len];
                        p_name.getChars(0, i, r, 0);
                        rn = i;
                    }

                    r[rn++] = p_replace;
                    break;
                default:
                    if (r != null) {
                        r[rn++] = (char) c;
                    }

                    break;
            }
        }

        return r != null ? new String(r, 0, rn) : p_name;
    }

    // Path separators

    public static String separator(final CharSequence p_filename)
    {
        // The first separator found decides, so "C:\a/b" gives the backslash; null, or a name
        // without separators, gives the slash.
        if (p_filename != null) {
            final int i_length = p_filename.length();
            for (int i = 0; i < i_length; i++) {
                switch (p_filename.charAt(i)) {
                    case '/':
                        return PATH_SEPARATOR_SLASH;
                    case '\\':
                        return PATH_SEPARATOR_REVERSE_SLASH;
                }
            }
        }

        return PATH_SEPARATOR_SLASH;
    }

    // Sorting

    public final static Comparator<pFileUtil.pFileContainer> COMPARATOR_HASFILE = new Comparator<pFileUtil.pFileContainer>() {
        // Orders containers by the name of the File each one holds, with the same case-insensitive
        // comparison as COMPARATOR_FILENAME.
        public int compare(final pFileUtil.pFileContainer first, final pFileUtil.pFileContainer second)
        {
            return pString.compareToLogicalIgnoreCase(first.getFile().getName(), second.getFile().getName());
        }
    };

    public final static Comparator<Object> COMPARATOR_FILEOBJECT = new Comparator<Object>() {
        // Casts both arguments to pFileUtil.pFileContainer, so any other element type fails with
        // ClassCastException.
        public int compare(final Object first, final Object second)
        {
            return pString.compareToLogicalIgnoreCase(((pFileUtil.pFileContainer) first).getFile().getName(), ((pFileUtil.pFileContainer) second).getFile().getName());
        }
    };

    public final static Comparator<File> COMPARATOR_FILE = new Comparator<File>() {
        public int compare(final File first, final File second)
        {
            final String i_a = first.getName();
            final String i_b = second.getName();
            // If either name starts with "::{", the pair is compared with String.compareTo, which
            // is case-sensitive and goes by char value; all other pairs use the case-insensitive
            // comparison.
            if (i_a.startsWith("::{") || i_b.startsWith("::{")) {
                return i_a.compareTo(i_b);
            }
            return pString.compareToLogicalIgnoreCase(i_a, i_b);
        }
    };

    public final static Comparator<String> COMPARATOR_FILENAME = new Comparator<String>() {
        public int compare(final String first, final String second)
        {
            // Every comparator here falls back to this call, and COMPARATOR_FILE bypasses it only
            // for its "::{" case.
            return pString.compareToLogicalIgnoreCase(first, second);
        }
    };

    public final static Comparator<File> COMPARATOR_FOLDER_FILENAME = new Comparator<File>() {
        public int compare(final File first, final File second)
        {
            // Directories sort before files, and names decide within each group. isDirectory asks
            // the file system on every comparison.
            if (first.isDirectory() && !second.isDirectory()) {
                return -1;
            }
            if (!first.isDirectory() && second.isDirectory()) {
                return 1;
            }

            return pString.compareToLogicalIgnoreCase(first.getName(), second.getName());
        }
    };

    public static File[] listSortedFiles(final File p_folder)
    {
        // listFiles returns null when p_folder is not a directory or cannot be read, and sortFiles
        // passes that null on.
        return sortFiles(p_folder.listFiles());
    }

    public static File[] listSortedFiles(final File p_folder, final FileFilter p_filter)
    {
        // Filtering happens inside listFiles before sorting, so only accepted entries are
        // compared.
        return sortFiles(p_folder.listFiles(p_filter));
    }

    public static File[] listSortedFiles(final File p_folder, final FilenameFilter p_filter)
    {
        return sortFiles(p_folder.listFiles(p_filter));
    }

    /**
     * Names of the entries of p_folder in COMPARATOR_FILENAME order, or null when p_folder is not
     * a readable directory.
     */
    public static String[] listSortedFileNames(final File p_folder)
    {
        final String[] i_names = p_folder.list();
        if (i_names != null) {
            Arrays.sort(i_names, COMPARATOR_FILENAME);
        }
        return i_names;
    }

    /**
     * The path of p_file followed by the given parts, e.g. ("a/b.txt", "-", "2") gives "a/b.txt-2".
     */
    public static String getPath(final File p_file, final String p_part1, final String p_part2)
    {
        return p_file.getPath() + p_part1 + p_part2;
    }

    public static File[] sortFiles(final File[] i_files)
    {
        // Sorts the given array in place and returns that same array. Arrays of length 0 or 1 skip
        // Arrays.sort, and null is returned as null.
        if (i_files != null) {
            switch (i_files.length) {
                case 0:
                case 1:
                    return i_files;
                default:
                    Arrays.sort(i_files, COMPARATOR_FILE);
                    return i_files;
            }
        }

        return null;
    }

    // Sizes

    /**
     * @param p_size
     * @return a nice looking String for the given size
     */
    public static String toString(final double p_size)
    {
        return toString(p_size, SizeFormat.DEFAULT);
    }

    /**
     * Delegates to the chosen SizeFormat, which applies its own NumberFormat.
     */
    public static String toString(final double p_size, final SizeFormat p_format)
    {
        return p_format.format(p_size);
    }

    // Safe Text

    public static String toSafeText(final File p_file)
    {
        final File i_parent = p_file.getParentFile();
        if (i_parent != null) {
            return new StringBuilder(".../").append(i_parent.getName()).append('/').append(p_file.getName()).toString();
        } else {
            return new StringBuilder(".../").append(p_file.getName()).toString();
        }
    }

    public static String toSafeText(final String p_path)
    {
        // Builds the same short form from the string. For "a/b/c.txt", dirname gives "a/b", whose
        // basename "b" is appended, followed by the basename "c.txt", giving ".../b/c.txt".
        final String i_dirname = dirname(p_path);
        final pBaseStringBuilder i_result = new pBaseStringBuilder();
        i_result.append(".../");
        // The directory component is added only when pString.isValid accepts the dirname result.
        if (pString.isValid(i_dirname)) {
            basename(i_result, i_dirname, 0, i_dirname.length());
            i_result.append('/');
        }
        basename(i_result, p_path, 0, p_path.length());
        return i_result.toString();
    }

    public static boolean hasWindowsDrive(final String p_path)
    {
        // Requires a drive letter, a colon and a separator, so "C:\x" and "c:/" qualify but "C:"
        // and "1:\" do not.
        if (p_path.length() >= 3) {
            final char c = p_path.charAt(0);
            if ((c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') && p_path.charAt(1) == ':' && (p_path.charAt(2) == '\\' || p_path.charAt(2) == '/')) {
                return true;
            }
        }

        return false;
    }

    public static boolean isWindowsDrive(final String p_path)
    {
        // Requires exactly three characters, so only the root of a drive such as "C:\" or "d:/"
        // matches, nothing below it.
        if (p_path.length() == 3) {
            final char c = p_path.charAt(0);
            if ((c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') && p_path.charAt(1) == ':' && (p_path.charAt(2) == '\\' || p_path.charAt(2) == '/')) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name of p_file between a prefix and a suffix, e.g. ("=Thumbs/", a.pdf, ".jpg") gives "=Thumbs/a.pdf.jpg";
     * a null prefix or suffix adds nothing.
     */
    public static StringBuilder getName(final String p_prefix, final File p_file, final String p_suffix)
    {
        final StringBuilder i_result = new StringBuilder();
        if (p_prefix != null) i_result.append(p_prefix);
        i_result.append(p_file.getName());
        if (p_suffix != null) i_result.append(p_suffix);
        return i_result;
    }
}
