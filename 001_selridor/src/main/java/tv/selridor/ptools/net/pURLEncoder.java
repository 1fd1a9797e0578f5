package tv.selridor.ptools.net;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil2;

/**
 * Utility class for HTML form encoding. This class contains static methods for converting a String
 * to the <CODE>application/x-www-form-urlencoded</CODE> MIME format. For more information about HTML
 * form encoding, consult the HTML specification.
 * <p>
 * When encoding a String, the following rules apply:
 * <p>
 * <ul>
 * <li>The alphanumeric characters "<code>a</code>" through "<code>z</code>",
 * "<code>A</code>" through "<code>Z</code>" and "<code>0</code>" through "<code>9</code>" remain
 * the same.</li>
 * <li>The special characters "<code>.</code>", "<code>-</code>", "<code>*</code>", and
 * "<code>_</code>" remain the same. </li>
 * <li>The space character "<code> </code>" is converted into a plus sign "<code>+</code>".</li>
 * <li>All other characters are unsafe and are first converted into one or more bytes using some
 * encoding scheme. Then each byte is represented by the 3-character string "<code>%<i>xy</i></code>
 * ", where <i>xy</i> is the two-digit hexadecimal representation of the byte. The recommended
 * encoding scheme to use is UTF-8.</li>
 * </ul>
 * <p>
 * For example using UTF-8 as the encoding scheme the string "The string &#252;@foo-bar" would get
 * converted to "The+string+%C3%BC%40foo-bar" because in UTF-8 the characters &#252; and @ are
 * represented as the two bytes C3 and BC
 */
public class pURLEncoder {
    public static final String TRACE_PREFIX = "URLEncoder";

    /**
     * Only static methods, so no instances are made.
     */
    private pURLEncoder() {
    }

    /**
     * Encodes the whole sequence. A null charset throws NullPointerException before any work, and
     * a null sequence fails on length().
     */
    public static String encode(CharSequence p_string, Charset p_encoding) {
        if (p_encoding == null) {
            throw new NullPointerException("charset");
        }
        return encodeImpl(p_string, 0, p_string.length(), p_encoding);
    }

    /**
     * Translates a string into application/x-www-form-urlencoded format using a specific
     * encoding scheme. This method uses the supplied encoding scheme to obtain the bytes for
     * unsafe characters.
     * <p>
     * <em><strong>Note:</strong> The W3C HTML Specification
     * manages the conversion of form content in a manner that is inconsistent with URI encoding
     * specified in RFC 3986 and IRI encoding specified in RFC 3987. </em>
     * 
     * @param p_string The <code>String</code> to be translated.
     * @param p_encoding The name of a supported character encoding.
     * @return the translated <code>String</code>.
     * @exception pUnsupportedEncodingException If the named encoding is not supported
     */
    public static String encode(CharSequence p_string, String p_encoding)
            throws pUnsupportedEncodingException {
        // Only UnsupportedEncodingException is caught here, so the NullPointerException for a null
        // name passes through unwrapped.
        try {
            if (p_encoding == null) {
                throw new NullPointerException("charsetName");
            }
            Charset charset;
            try {
                // A malformed name and an unknown name are both reported as
                // UnsupportedEncodingException, which is then traced and rethrown wrapped below.
                charset = Charset.forName(p_encoding);
            } catch (IllegalCharsetNameException e) {
                throw new UnsupportedEncodingException(p_encoding);
            } catch (UnsupportedCharsetException e) {
                throw new UnsupportedEncodingException(p_encoding);
            }
            return encodeImpl(p_string, 0, p_string.length(), charset);
        } catch (UnsupportedEncodingException ex) {
            pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
            throw new pUnsupportedEncodingException(ex, true);
        }
    }

    /**
     * p_endIndex is exclusive. The range is checked before any encoding, and a null charset is
     * rejected before the range.
     */
    public static String encode(CharSequence p_string, int p_offset, int p_endIndex,
            Charset p_encoding) {
        if (p_encoding == null) {
            throw new NullPointerException("charset");
        }
        pCharSequenceUtil.checkRange(p_string, p_offset, p_endIndex);
        return encodeImpl(p_string, p_offset, p_endIndex, p_encoding);
    }

    /**
     * Name lookup happens before the range check, so an unknown name is reported even when the
     * range is also bad.
     */
    public static String encode(CharSequence p_string, int p_offset, int p_endIndex,
            String p_encoding) throws pUnsupportedEncodingException {
        try {
            if (p_encoding == null) {
                throw new NullPointerException("charsetName");
            }
            Charset charset;
            try {
                charset = Charset.forName(p_encoding);
            } catch (IllegalCharsetNameException e) {
                throw new UnsupportedEncodingException(p_encoding);
            } catch (UnsupportedCharsetException e) {
                throw new UnsupportedEncodingException(p_encoding);
            }
            pCharSequenceUtil.checkRange(p_string, p_offset, p_endIndex);
            return encodeImpl(p_string, p_offset, p_endIndex, charset);
        } catch (UnsupportedEncodingException ex) {
            pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
            throw new pUnsupportedEncodingException(ex, true);
        }
    }

    /**
     * Bits are set only for ASCII letters, digits, space and "-_.*". Any other char, including
     * every char above 255, reads as clear from BitSet.get and is escaped.
     */
    private static final BitSet dontNeedEncoding;

    static {
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done while encoding */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    /**
     * 32, the distance from a lowercase ASCII letter to its uppercase form.
     */
    private static final int m_case_diff = ('a' - 'A');

    private static String encodeImpl(CharSequence p_string, int p_offset, int p_endIndex,
            Charset p_charset) {
        // An empty range, or one whose end is before its start, yields "".
        if (p_endIndex - p_offset < 1) {
            return "";
        }

        /* Find the first character in string that we use to encode. */
        int i;
        for (i = p_offset; i < p_endIndex; i++) {
            int c = p_string.charAt(i);
            // Space is in dontNeedEncoding but must still become '+', so it also ends this scan;
            // otherwise the fast path below would return spaces unchanged.
            if (!dontNeedEncoding.get(c) || c == ' ') {
                break;
            }
        }
        if (i == p_endIndex) {
            // Nothing in the range needs changing, so it is returned as a substring. For example,
            // "abc-1.2" stays "abc-1.2".
            return pCharSequenceUtil.substring(p_string, p_offset, p_endIndex);
        }

        // Sized to the input length, which is enough only when nothing expands. Each escaped byte
        // turns one or more chars into three, so every append result is assigned back to out.
        char[] out = new char[p_endIndex - p_offset];
        int i_count = 0;

        /* Build starting part of the string. */
        out = pStringBuilderUtil2.append(out, i_count, p_string, p_offset, i);
        // i_count is the number of filled slots in out and must move in step with every append.
        i_count += (i - p_offset);

        char[] m_toencode = null;
        int i_toencode = 0;
        while (i < p_endIndex) {
            int c = p_string.charAt(i);

            /* If it is an unreserved character, without change, copy it. */
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out = pStringBuilderUtil2.append(out, i_count, (char) c);
                i_count++;
                i++;

                continue;
            }

            /* Lazily allocate the buffer. */
            if (m_toencode == null) {
                m_toencode = new char[16];
            }

            /* This is one we have to encode... keep condensing non-encoding chars. */
            do {
                // Unsafe chars are collected as one run and turned into bytes together, so a
                // surrogate pair reaches the charset whole. A space or any other char in
                // dontNeedEncoding ends the run.
                m_toencode = pStringBuilderUtil2.append(m_toencode, i_toencode, (char) c);
                i_toencode++;
                /* If it is a wide character, we must store 2 characters. */
                if (c >= 0xd800 && c <= 0xdbff && i + 1 < p_endIndex) {
                    // A high surrogate is paired only with a low surrogate that directly follows
                    // it inside the range. A lone surrogate goes to the charset by itself, and its
                    // bytes depend on that charset.
                    int d = p_string.charAt(i + 1);
                    if (d >= 0xdc00 && d <= 0xdfff) {
                        m_toencode =
                                pStringBuilderUtil2.append(m_toencode, i_toencode, (char) d);
                        i_toencode++;
                        i++;
                    }
                }
                i++;
            } while (i < p_endIndex && !dontNeedEncoding.get((c = p_string.charAt(i))));

            /* Convert to the string of bytes. */
            byte[] ba = pStringBuilderUtil2.getBytes(m_toencode, i_toencode, p_charset);
            /* Convert each encoded byte into an escaped string. */
            for (int j = 0; j < ba.length; j++) {
                // Each byte becomes three chars. In UTF-8 the run "ü@" gives bytes C3 BC 40,
                // written as "%C3%BC%40".
                out = pStringBuilderUtil2.append(out, i_count, '%');
                i_count++;
                // Masking with 0xF undoes the sign extension of the shift. For example, byte 0xC3
                // is -61, -61 >> 4 is -4, and -4 & 0xF is 12, which gives 'c'.
                char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                /* converting to use uppercase letter as part of the hex value if ch is a letter. */
                if (Character.isLetter(ch)) {
                    // forDigit yields lowercase 'a' to 'f', and subtracting m_case_diff (32) gives
                    // 'A' to 'F'. Digits are not letters, so they stay as they are.
                    ch -= m_case_diff;
                }
                out = pStringBuilderUtil2.append(out, i_count, ch);
                i_count++;
                ch = Character.forDigit(ba[j] & 0xF, 16);
                if (Character.isLetter(ch)) {
                    ch -= m_case_diff;
                }
                out = pStringBuilderUtil2.append(out, i_count, ch);
                i_count++;
            }
            // Only the fill count is reset, so the same buffer is reused for the next run.
            i_toencode = 0;
        }
        return pStringBuilderUtil2.toString(out, i_count);
    }

    /**
     * Appends to out instead of building a String. A null charset throws before anything is
     * written.
     */
    public static void append(pAppendable out, CharSequence p_string, Charset p_encoding) {
        if (p_encoding == null) {
            throw new NullPointerException("charset");
        }
        appendImpl(out, p_string, 0, p_string.length(), p_encoding);
    }

    public static void append(pAppendable out, CharSequence p_string, String p_encoding)
            throws pUnsupportedEncodingException {
        try {
            if (p_encoding == null) {
                throw new NullPointerException("charsetName");
            }
            Charset charset;
            try {
                charset = Charset.forName(p_encoding);
            } catch (IllegalCharsetNameException e) {
                throw new UnsupportedEncodingException(p_encoding);
            } catch (UnsupportedCharsetException e) {
                throw new UnsupportedEncodingException(p_encoding);
            }
            appendImpl(out, p_string, 0, p_string.length(), charset);
        } catch (UnsupportedEncodingException ex) {
            pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
            throw new pUnsupportedEncodingException(ex, true);
        }
    }

    public static void append(pAppendable out, CharSequence p_string, int p_start, int p_end,
            Charset p_encoding) {
        if (p_encoding == null) {
            throw new NullPointerException("charset");
        }
        appendImpl(out, p_string, p_start, p_end, p_encoding);
    }

    public static void append(pAppendable out, CharSequence p_string, int p_start, int p_end,
            String p_encoding) throws pUnsupportedEncodingException {
        try {
            if (p_encoding == null) {
                throw new NullPointerException("charsetName");
            }
            Charset charset;
            try {
                charset = Charset.forName(p_encoding);
            } catch (IllegalCharsetNameException e) {
                throw new UnsupportedEncodingException(p_encoding);
            } catch (UnsupportedCharsetException e) {
                throw new UnsupportedEncodingException(p_encoding);
            }
            appendImpl(out, p_string, p_start, p_end, charset);
        } catch (UnsupportedEncodingException ex) {
            pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
            throw new pUnsupportedEncodingException(ex, true);
        }
    }

    /**
     * Same rules as encodeImpl, but the output goes straight to out, so no buffer is sized. The
     * leading safe part is copied in a single call.
     */
    private static void appendImpl(pAppendable out, CharSequence p_string, int p_start, int p_end,
            Charset p_charset) {
        if (p_end - p_start < 1) {
            return;
        }

        /* Find the first character in string that we use to encode. */
        int i;
        for (i = p_start; i < p_end; i++) {
            int c = p_string.charAt(i);
            if (!dontNeedEncoding.get(c) || c == ' ') {
                break;
            }
        }
        if (i == p_end) {
            // Nothing to change, so the whole range is appended in one call.
            out.append(p_string, p_start, p_end);
            return;
        }

        char[] m_toencode = null;
        int i_toencode = 0;

        /* Build starting part of the string. */
        out.append(p_string, p_start, i);

        while (i < p_end) {
            int c = p_string.charAt(i);

            /* If it is an unreserved character, without change, copy it. */
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char) c);
                i++;

                continue;
            }

            /* Lazily allocate the buffer. */
            if (m_toencode == null) {
                m_toencode = new char[16];
            }

            /* This is one we have to encode... keep condensing non-encoding chars. */
            do {
                m_toencode = pStringBuilderUtil2.append(m_toencode, i_toencode, (char) c);
                i_toencode++;
                /* If it is a wide character, we must store 2 characters. */
                if (c >= 0xd800 && c <= 0xdbff && i + 1 < p_end) {
                    int d = p_string.charAt(i + 1);
                    if (d >= 0xdc00 && d <= 0xdfff) {
                        m_toencode =
                                pStringBuilderUtil2.append(m_toencode, i_toencode, (char) d);
                        i_toencode++;
                        i++;
                    }
                }
                i++;
            } while (i < p_end && !dontNeedEncoding.get((c = p_string.charAt(i))));

            /* Convert to the string of bytes. */
            byte[] ba = pStringBuilderUtil2.getBytes(m_toencode, i_toencode, p_charset);
            /* Convert each encoded byte into an escaped string. */
            for (int j = 0; j < ba.length; j++) {
                out.append('%');
                char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                /* converting to use uppercase letter as part of the hex value if ch is a letter. */
                if (Character.isLetter(ch)) {
                    ch -= m_case_diff;
                }
                out.append(ch);
                ch = Character.forDigit(ba[j] & 0xF, 16);
                if (Character.isLetter(ch)) {
                    ch -= m_case_diff;
                }
                out.append(ch);
            }
            i_toencode = 0;
        }
    }

    /**
     * Range form of the file path encoder. A null charset throws before anything is written.
     */
    public static void appendFilePath(pAppendable out, CharSequence p_string, int p_start,
            int p_end, Charset p_encoding) {
        if (p_encoding == null) {
            throw new NullPointerException("charset");
        }
        appendFilePathImpl(out, p_string, p_start, p_end, p_encoding);
    }

    public static void appendFilePath(pAppendable out, CharSequence p_string, int p_start,
            int p_end, String p_encoding) throws pUnsupportedEncodingException {
        try {
            if (p_encoding == null) {
                throw new NullPointerException("charsetName");
            }
            Charset charset;
            try {
                charset = Charset.forName(p_encoding);
            } catch (IllegalCharsetNameException e) {
                throw new UnsupportedEncodingException(p_encoding);
            } catch (UnsupportedCharsetException e) {
                throw new UnsupportedEncodingException(p_encoding);
            }
            appendFilePathImpl(out, p_string, p_start, p_end, charset);
        } catch (UnsupportedEncodingException ex) {
            pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
            throw new pUnsupportedEncodingException(ex, true);
        }
    }

    /**
     * File path variant: a backslash becomes '/', and '/' itself is kept. Other chars follow the
     * same rules as appendImpl. There is no fast path, so safe chars are appended one at a time.
     * For example, "a\b c" becomes "a/b+c".
     */
    private static void appendFilePathImpl(pAppendable out, CharSequence p_string, int p_start,
            int p_end, Charset p_charset) {
        char[] m_toencode = null;
        int i_toencode = 0;

        int i = p_start;
        while (i < p_end) {
            int c = p_string.charAt(i);

            /* If it is an unreserved character, without change, copy it. */
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char) c);
                i++;

                continue;
            } else if (c == '\\') // all '\\' is translated to '/'
            {
                out.append('/');
                i++;
                continue;
            } else if (c == '/') {
                out.append((char) c);
                i++;
                continue;
            }

            /* Lazily allocate the buffer. */
            if (m_toencode == null) {
                m_toencode = new char[16];
            }

            /* This is one we have to encode... keep condensing non-encoding chars. */
            do {
                m_toencode = pStringBuilderUtil2.append(m_toencode, i_toencode, (char) c);
                i_toencode++;
                /* If it is a wide character, we must store 2 characters. */
                if (c >= 0xd800 && c <= 0xdbff && i + 1 < p_end) {
                    int d = p_string.charAt(i + 1);
                    if (d >= 0xdc00 && d <= 0xdfff) {
                        m_toencode =
                                pStringBuilderUtil2.append(m_toencode, i_toencode, (char) d);
                        i_toencode++;
                        i++;
                    }
                }
                i++;
            } while (i < p_end && !dontNeedEncoding.get((c = p_string.charAt(i))) && c != '\\'
                    && c != '/');

            /* Convert to the string of bytes. */
            byte[] ba = pStringBuilderUtil2.getBytes(m_toencode, i_toencode, p_charset);
            /* Convert each encoded byte into an escaped string. */
            for (int j = 0; j < ba.length; j++) {
                out.append('%');
                char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                /* converting to use uppercase letter as part of the hex value if ch is a letter. */
                if (Character.isLetter(ch)) {
                    ch -= m_case_diff;
                }
                out.append(ch);
                ch = Character.forDigit(ba[j] & 0xF, 16);
                if (Character.isLetter(ch)) {
                    ch -= m_case_diff;
                }
                out.append(ch);
            }
            i_toencode = 0;
        }
    }
}
