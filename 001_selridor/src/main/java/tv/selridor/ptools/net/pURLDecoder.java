package tv.selridor.ptools.net;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringCoding;

/**
 * Decodes form-urlencoded text: '+' becomes a space, and each run of %XX escapes becomes bytes
 * decoded with the charset. Input with neither character is returned without building a new
 * string.
 */
public class pURLDecoder {

	public static final String TRACE_PREFIX = "URLDecoder";

	private pURLDecoder() {}

	/**
	 * Tests a char sequence (in the p_str[p_start, p_end-p_start]) to
	 * see if it needs to be decoded.
	 * Returns true if decoding needs to be performed
	 */
	public static boolean needsDecoding(final CharSequence p_str, final int p_start, final int p_end) {
		// The range is not checked here; callers must keep p_start..p_end inside p_str.
		for (int i = p_start; i < p_end; i++) {
			char c = p_str.charAt(i);
			switch (c) {
			case '%':
			case '+':
				return true;
			default:
				break;
			}
		}
		return false;
	}

    /**
     * Decodes an "application/x-www-form-urlencoded" string using a specific
     * encoding scheme.
     * <br>
     * <em><strong>Note:</strong> The <a href=
     * "http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">
     * World Wide Web Consortium Recommendation</a> states that
     * UTF-8 should be used. Not doing so may introduce
     * incompatibilities.</em>
     *
     * @param   p_str   the <code>String</code> to decode.
     * @param   p_encoding   the charset to use.
     * @return  the decoded <code>String</code>.
     */
    public static String decode(final String p_str, final Charset p_encoding) {
    	// A null charset is rejected even when the string needs no decoding. A null p_str throws
    	// at p_str.length().
    	if (p_encoding == null) {
    		throw new NullPointerException("charset");
    	}
    	int i_len = p_str.length();
		for (int i_start = 0; i_start < i_len; i_start++) {
			char c = p_str.charAt(i_start);
			switch (c) {
			case '%':
			case '+':
				// Sized to the input length, or to half of it above 500 chars (1000 gives 500).
				// The text before the first '%' or '+' is copied as it is.
				pBaseStringBuilder r_sb = new pBaseStringBuilder(i_len > 500 ? i_len/2 : i_len);
				r_sb.append(p_str, 0, i_start);
				appendImpl(r_sb, p_str, i_start, i_len, p_encoding);
				return r_sb.toString();
			default:
				break;
			}
		}
		// Nothing to decode, so the same String instance is returned.
		return p_str;
    }

    /**
     * Decodes an "application/x-www-form-urlencoded" string using a specific
     * encoding scheme.
     * <br>
     * <em><strong>Note:</strong> The <a href=
     * "http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">
     * World Wide Web Consortium Recommendation</a> states that
     * UTF-8 should be used. Not doing so may introduce
     * incompatibilities.</em>
     *
     * @param   p_str   the <code>String</code> to decode.
     * @param   p_encoding   the name of a supported
     *          <a href="http://download.oracle.com/javase/6/docs/api/java/nio/charset/Charset.html?is-external=true">
     *          character encoding</a>.
     * @return  the decoded <code>String</code>.
     * @throws  pUnsupportedEncodingException  If the named charset is not supported
     */
    public static String decode(final String p_str, final String p_encoding) throws pUnsupportedEncodingException {
		// An invalid, illegal or unsupported charset name becomes UnsupportedEncodingException. It
		// is traced once below and then rethrown wrapped. The charset is resolved before scanning,
		// so a bad name fails even when nothing needs decoding.
		try {
			if (!pString.isValid(p_encoding)) {
				throw new UnsupportedEncodingException("Invalid encoding parameter");
			}
			Charset charset;
			try {
				charset = Charset.forName(p_encoding);
			} catch (IllegalCharsetNameException ice) {
				throw new UnsupportedEncodingException(p_encoding);
			} catch (UnsupportedCharsetException uce) {
				throw new UnsupportedEncodingException(p_encoding);
			}
			int i_len = p_str.length();
			for (int i_start = 0; i_start < i_len; i_start++) {
				char c = p_str.charAt(i_start);
				switch (c) {
				case '%':
				case '+':
					pBaseStringBuilder r_sb = new pBaseStringBuilder(i_len > 500 ? i_len/2 : i_len);
					r_sb.append(p_str, 0, i_start);
					appendImpl(r_sb, p_str, i_start, i_len, charset);
					return r_sb.toString();
				default:
					break;
				}
			}
			return p_str;
		} catch (UnsupportedEncodingException ex) {
			pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
			throw new pUnsupportedEncodingException(ex, true);
		}
    }

	/**
	 * Decodes an "application/x-www-form-urlencoded" character sequence using a specific
	 * encoding scheme.
	 * <br>
	 * <em><strong>Note:</strong> The <a href=
	 * "http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">
	 * World Wide Web Consortium Recommendation</a> states that
	 * UTF-8 should be used. Not doing so may introduce
	 * incompatibilities.</em>
	 *
	 * @param   p_string   the char sequence to decode.
	 * @param   p_encoding   the charset to use.
	 * @return  the decoded <code>String</code>.
	 */
	public static String decode(final CharSequence p_string, final int p_start, final int p_end, final Charset p_encoding) {
		if (p_encoding == null) {
			throw new NullPointerException("charset");
		}
		pString.checkRange(p_string, p_start, p_end);
		int i_len = p_end - p_start;
		// An empty range returns "" without scanning.
		if (i_len > 0) {
			for (int i = p_start; i < p_end; i++) {
				char c = p_string.charAt(i);
				switch (c) {
				case '%':
				case '+':
					pBaseStringBuilder r_sb = new pBaseStringBuilder(i_len > 500 ? i_len/2 : i_len);
					r_sb.append(p_string, p_start, i);
					appendImpl(r_sb, p_string, i, p_end, p_encoding);
					return r_sb.toString();
				default:
					break;
				}
			}
			// Nothing to decode in the range, so a copy of just that range is returned.
			return pCharSequenceUtil.substring(p_string, p_start, p_end);
		}
		return "";
	}

	/**
	 * Decodes an "application/x-www-form-urlencoded" character sequence using a specific
	 * encoding scheme.
	 * <br>
	 * <em><strong>Note:</strong> The <a href=
	 * "http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">
	 * World Wide Web Consortium Recommendation</a> states that
	 * UTF-8 should be used. Not doing so may introduce
	 * incompatibilities.</em>
	 *
	 * @param   p_string   the char sequence to decode.
	 * @param   p_encoding   the name of a supported
	 *          <a href="http://download.oracle.com/javase/6/docs/api/java/nio/charset/Charset.html?is-external=true">
	 *          character encoding</a>.
	 * @return  the decoded <code>string</code>.
	 * @throws  pUnsupportedEncodingException  If the named charset is not supported
	 */
	public static String decode(final String p_string, final int p_start, final int p_end, final String p_encoding) throws pUnsupportedEncodingException {
		// The range is checked first. An empty range returns "" before the encoding name is even
		// validated.
		pString.checkRange(p_string, p_start, p_end);
		int i_len = p_end - p_start;
		if (i_len == 0) {
			return "";
		}
		try {
			if (!pString.isValid(p_encoding)) {
				throw new UnsupportedEncodingException("Invalid encoding parameter");
			}
			Charset charset;
			try {
				charset = Charset.forName(p_encoding);
			} catch (IllegalCharsetNameException ice) {
				throw new UnsupportedEncodingException(p_encoding);
			} catch (UnsupportedCharsetException uce) {
				throw new UnsupportedEncodingException(p_encoding);
			}
			for (int i = p_start ; i < p_end ; i++) {
				char c = p_string.charAt(i);
				switch (c) {
				case '%':
				case '+':
					pBaseStringBuilder r_sb = new pBaseStringBuilder(i_len > 500 ? i_len/2 : i_len);
			        r_sb.append(p_string, p_start, i);
			        appendImpl(r_sb, p_string, i, p_end, charset);
			        return r_sb.toString();
				default:
					break;
				}
			}
			return p_string.substring(p_start, p_end);
		} catch (UnsupportedEncodingException ex) {
			pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
			throw new pUnsupportedEncodingException(ex, true);
		}
	}

	/**
	 * Decodes a char sequence <code>p_string</code> using the given
	 * charset and appends the result to <code>out</code>.
	 * <br>
	 * <em><strong>Note:</strong> The <a href=
	 * "http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">
	 * World Wide Web Consortium Recommendation</a> states that
	 * UTF-8 should be used. Not doing so may introduce
	 * incompatibilities.</em>
	 *
	 * @param   out   the out string builder to store the result.
	 * @param   p_string   the char sequence to decode.
	 * @param   p_encoding   the charset to use.
	 */
	public static void append(final pAppendable out, final CharSequence p_string, final int p_start, final int p_end, final Charset p_encoding) {
		// There is no range check and no fast path here: appendImpl handles every char.
		if (p_encoding == null) {
			throw new NullPointerException("charset");
		}
		appendImpl(out, p_string, p_start, p_end, p_encoding);
    }

	/**
	 * Decodes a char sequence <code>p_string</code> using given
	 * encoding scheme and appends the result to the <code>p_builder</code>.
	 * <br>
	 * <em><strong>Note:</strong> The <a href=
	 * "http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">
	 * World Wide Web Consortium Recommendation</a> states that
	 * UTF-8 should be used. Not doing so may introduce
	 * incompatibilities.</em>
	 *
	 * @param   p_builder   the string builder to store the result.
	 * @param   p_string   the char sequence to decode.
	 * @param   p_encoding   the name of a supported
	 *          <a href="http://download.oracle.com/javase/6/docs/api/java/nio/charset/Charset.html?is-external=true">
	 *          character encoding</a>.
	 */
	public static void append(final pAppendable p_builder, final CharSequence p_string, final int p_start, final int p_end, final String p_encoding) throws pUnsupportedEncodingException {
		pString.checkRange(p_string, p_start, p_end);
		try {
			if (!pString.isValid(p_encoding)) {
				throw new UnsupportedEncodingException("Invalid encoding parameter");
			}
			Charset charset;
			try {
				charset = Charset.forName(p_encoding);
			} catch (IllegalCharsetNameException ice) {
				throw new UnsupportedEncodingException(p_encoding);
			} catch (UnsupportedCharsetException uce) {
				throw new UnsupportedEncodingException(p_encoding);
			}
			for (int i = p_start ; i < p_end ; i++) {
				char c = p_string.charAt(i);
				switch (c) {
				case '%':
				case '+':
					// The plain prefix is appended as it is, then decoding starts at the first '%'
					// or '+'.
					p_builder.append(p_string, p_start, i);
					appendImpl(p_builder, p_string, i, p_end, charset);
					return;
				default:
					break;
				}
			}
			// Nothing to decode, so the whole range is appended unchanged.
			p_builder.append(p_string, p_start, p_end);
		} catch (UnsupportedEncodingException ex) {
			pUnsupportedEncodingException.trace(TRACE_PREFIX, ex, p_encoding);
			throw new pUnsupportedEncodingException(ex, true);
		}
	}

	/**
	 * Precondition: p_start..p_end lies inside s. Errors in an escape surface as
	 * IllegalArgumentException.
	 */
	private static void appendImpl(final pAppendable sb, final CharSequence s, final int p_start, final int p_end, final Charset enc) {
		int i = p_start;
		byte[] bytes = null;
		while (i < p_end) {
			char c = s.charAt(i);
			switch (c) {
			case '%':
				try {
					// (p_end - i) / 3 is the upper bound for what we need to decode
					if (bytes == null) {
						bytes = new byte[(p_end - i) / 3];
					}
					int pos = 0;
					// Consecutive escapes are collected into one byte array, so a multibyte
					// character split across several %XX escapes, such as "%C3%A9", decodes as one
					// sequence.
					while (((i + 2) < p_end) && (c == '%')) {
						int v = pIntegerUtil.parseInt(s, i + 1, i + 3, 16);
						// Two hex digits give at most 0xFF. Rejecting negative values keeps the
						// byte cast within 0..255.
						if (v < 0) {
							throw new IllegalArgumentException("Illegal hex characters in escape (%) pattern: negative value");
						}
						bytes[pos++] = (byte)v;
						i += 3;
						// If the escape run ends exactly at p_end, the next char is not read.
						if (i < p_end) {
							c = s.charAt(i);
						}
					}
					// A trailing, incomplete byte encoding such as
					// "%x" will cause an exception to be thrown
					if ((i < p_end) && (c == '%')) {
						throw new IllegalArgumentException("Incomplete trailing escape (%) pattern");
					}
					sb.append(pStringCoding.decode(enc, bytes, 0, pos));
					// i already points past the run, so this skips the i++ below.
					continue;
				} catch (NumberFormatException ex) {
					// Bad hex digits are reported as IllegalArgumentException, the same type as
					// the other escape errors.
					throw new IllegalArgumentException(new StringBuilder("Illegal hex characters in escape (%) pattern: ").append(ex.getMessage()).toString());
				}
			case '+':
				sb.append(' ');
				i++;
				break;
			default:
				sb.append(c);
				i++;
				break;
			}
		}
	}

}
