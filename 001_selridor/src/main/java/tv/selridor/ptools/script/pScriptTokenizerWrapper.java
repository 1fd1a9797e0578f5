/*
 * Wraps a pScriptTokenizer so that each token pull becomes a checked expectation. The caller says
 * which kinds of token may come next. It gets back the token text, or a ParseException that names
 * what was expected, what came instead and the tokenizer's current line. Because the constructor
 * turns end-of-line tokens off, line breaks are never returned. The static unescape helpers then
 * turn backslash sequences in a returned string into characters.
 */
package tv.selridor.ptools.script;

import java.text.ParseException;

import tv.selridor.ptools.text.pParseException;

public class pScriptTokenizerWrapper {

	protected pScriptTokenizer m_pst = null;
	protected boolean m_debug = false;

	public pScriptTokenizerWrapper(pScriptTokenizer p_pst) {
		m_pst = p_pst;
		// With EOL not significant, nextToken skips line breaks, so the getters only ever see
		// strings, quoted strings, separators, spaces or EOF.
		m_pst.eolIsSignificant(false);
	}

	public void debug(boolean flag) {
		m_debug = flag;
	}

	public String getNextString() throws Exception {
		return getNextToken("S", null);
	}

	public String getNextStringOrNull() throws Exception {
		return getNextToken("SE", null);
	}

	public String getNextQuotedString() throws Exception {
		return getNextToken("Q", null);
	}

	public String getNextQuotedStringOrNull() throws Exception {
		return getNextToken("QE", null);
	}

	public String getNextStringOrQuotedString() throws Exception {
		return getNextToken("SQ", null);
	}

	public String getNextSeparator() throws Exception {
		// Unlike getNextToken, this form accepts any separator. For a token of another kind, such
		// as a space, it returns null instead of throwing.
		m_pst.nextToken();
		if (m_pst.ttype == pScriptTokenizer.TT_STRING)
			throw new ParseException("Expected a separator instead of a string ("
					+ m_pst.sval + ")", m_pst.lineno);
		else if (m_pst.ttype == pScriptTokenizer.TT_QUOTEDSTRING)
			throw new ParseException("Expected a separator instead of a quoted string ("
					+ m_pst.sval + ")", m_pst.lineno);
		else if (m_pst.ttype == pScriptTokenizer.TT_EOF)
			throw new ParseException("Expected a separator instead of end of file",
					m_pst.lineno);
		else if (m_pst.ttype == pScriptTokenizer.TT_SEP)
			return m_pst.sval;
		else
			return null;
	}

	public String getNextSeparator(String p_sep) throws Exception {
		return getNextToken("s", p_sep);
	}

	public String getNextSeparatorOrNull(String p_sep) throws Exception {
		return getNextToken("Es", p_sep);
	}

	protected String listSeparatorChoices(String p_sep) {
		String i_result = "";
		for (int i = 0; i < p_sep.length(); i++)
			i_result += (i > 0 ? " or " : "") + p_sep.charAt(i);
		return i_result;
	}

	/**
	 * Builds the "expected" part of an error message from the mask letters, always in the order S,
	 * Q, E, s. For example, mask "SE" gives "a string or EOF", and mask "s" with p_sep ";," gives
	 * "; or ,".
	 */
	protected String describeChoiceOfGetNextToken(String mask, String p_sep) {
		String i_result = "";
		if (mask.indexOf("S") >= 0)
			i_result += "a string";
		if (mask.indexOf("Q") >= 0)
			i_result += (i_result.length() > 0 ? " or " : "") + "a quoted string";
		if (mask.indexOf("E") >= 0)
			i_result += (i_result.length() > 0 ? " or " : "") + "EOF";
		if (mask.indexOf("s") >= 0)
			i_result += (i_result.length() > 0 ? " or " : "") + listSeparatorChoices(p_sep);
		return i_result;
	}

	/**
	 * The mask letters are S for a string, Q for a quoted string, E for EOF (which returns null)
	 * and s for a separator whose first character appears in p_sep. p_sep is read only when the
	 * mask holds s. A space token matches no branch and yields null.
	 */
	public String getNextToken(String mask, String p_sep) throws Exception {
		m_pst.nextToken();
		if (m_debug) System.out.print(m_pst.toString());
		if (m_pst.ttype == pScriptTokenizer.TT_STRING) {
			if (mask.indexOf("S") >= 0)
				return m_pst.sval;
			else
				throw new ParseException("Expected "
						+ describeChoiceOfGetNextToken(mask, p_sep)
						+ " instead of a string (" + m_pst.sval + ")",
						m_pst.lineno);
		} else if (m_pst.ttype == pScriptTokenizer.TT_QUOTEDSTRING) {
			if (mask.indexOf("Q") >= 0)
				return m_pst.sval;
			else
				throw new ParseException("Expected "
						+ describeChoiceOfGetNextToken(mask, p_sep)
						+ " instead of a quoted string (" + m_pst.sval + ")",
						m_pst.lineno);
		} else if (m_pst.ttype == pScriptTokenizer.TT_EOF) {
			if (mask.indexOf("E") >= 0)
				return null;
			else
				throw new ParseException("Expected "
						+ describeChoiceOfGetNextToken(mask, p_sep)
						+ " instead of end of file", m_pst.lineno);
		} else if (m_pst.ttype == pScriptTokenizer.TT_SEP) {
			// Only the first character is compared, so a double separator such as "==" is accepted
			// when '=' is in p_sep.
			if (mask.indexOf("s") >= 0 && (p_sep.indexOf(m_pst.sval.charAt(0))) >= 0)
				return m_pst.sval;
			else
				throw new ParseException("Expected "
						+ describeChoiceOfGetNextToken(mask, p_sep)
						+ " instead of " + m_pst.sval, m_pst.lineno);
		}
		return null;
	}

	public int lineno() {
		return m_pst.lineno;
	}

	public boolean isQuotedString() {
		if (m_pst.ttype == pScriptTokenizer.TT_QUOTEDSTRING)
			return true;
		else
			return false;
	}

	public String unescape(String p_str) throws Exception {
		return unescape(p_str, lineno());
	}

	public static String unescape(String p_str, int lineno) throws Exception {
		return unescape(p_str, lineno, false);
	}

	/**
	 * With p_removeQuotes, every single or double quote is dropped wherever it stands, not only at
	 * the ends. A backslash as the last character is kept as is. A backslash before a character
	 * not handled below yields that character, so a doubled backslash gives one backslash.
	 */
	public static String unescape(String p_str, int lineno, boolean p_removeQuotes)
			throws Exception {
		char[] cIn = p_str.toCharArray();
		StringBuilder cOut = new StringBuilder();
		for (int i = 0; i < cIn.length; i++) {
			if (((cIn[i] == '\'') || (cIn[i] == '"')) && (p_removeQuotes))
				;
			else if (cIn[i] == '\\' && (i + 1) < cIn.length) {
				i++;
				switch (cIn[i]) {
				case 't':
					cOut.append('\t');
					break;
				case 'n':
					cOut.append('\n');
					break;
				case 'r':
					cOut.append('\r');
					break;
				case 'f':
					cOut.append('\f');
					break;
				case 'v':
					cOut.append((char) 11);
					break;
				case 'a':
					cOut.append((char) 7);
					break;
				// Reads exactly three octal digits after the o; "\o101" gives 65, the letter A.
				// The length check throws when fewer than three characters follow the o.
				case 'o':
					// Next 3 numbers are an octal
					if (i + 3 >= cIn.length)
						throw new ParseException(
								"Invalid escape sequence: "
										+ p_str.substring(i - 1), lineno);
					char[] co = { cIn[++i], cIn[++i], cIn[++i] };
					String so = new String(co);
					cOut.append((char) Integer.parseInt(so, 8));
					break;
				// Reads eight binary digits: "\b01000001" also gives 65.
				case 'b':
					// Next 8 numbers are a binary
					if (i + 8 >= cIn.length)
						throw new ParseException(
								"Invalid escape sequence: "
										+ p_str.substring(i - 1), lineno);
					char[] cb = { cIn[++i], cIn[++i], cIn[++i], cIn[++i],
							cIn[++i], cIn[++i], cIn[++i], cIn[++i] };
					String sb = new String(cb);
					cOut.append((char) Integer.parseInt(sb, 2));
					break;
				// Reads two hex digits: "\x41" gives 65. A character that is not a digit in the
				// radix makes Integer.parseInt throw NumberFormatException.
				case 'x':
					// Next 2 numbers are an hexadecimal
					if (i + 2 >= cIn.length)
						throw new ParseException(
								"Invalid escape sequence: "
										+ p_str.substring(i - 1), lineno);
					char[] ch = { cIn[++i], cIn[++i] };
					String sh = new String(ch);
					cOut.append((char) Integer.parseInt(sh, 16));
					break;
				// Four hex digits form one UTF-16 char, so only values up to FFFF can be written.
				// The result is rejected when Character.UnicodeBlock.of finds no block for it.
				case 'u':
					// Next 4 numbers are a Unicode code point
					if (i + 4 >= cIn.length)
						throw new ParseException(
								"Invalid escape sequence: "
										+ p_str.substring(i - 1), lineno);
					char[] c = { cIn[++i], cIn[++i], cIn[++i], cIn[++i] };
					String s = new String(c);
					cOut.append((char) Integer.parseInt(s, 16));
					if(Character.UnicodeBlock.of(cOut.charAt(cOut.length()-1)) == null )
						throw new pParseException("No defined Unicode block for Hex value: ", s, lineno);
					break;
				default:
					cOut.append(cIn[i]);
				}
			} else {
				cOut.append(cIn[i]);
			}
		}
		return cOut.toString();
	}
}
