package tv.selridor.ptools.script;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

public class pScriptTokenizer implements pScriptParser {

	// Token types
	public static final int TT_EOF = 1;
	public static final int TT_SEP = 2;
	public static final int TT_STRING = 4;
	public static final int TT_QUOTEDSTRING = 8;
	public static final int TT_EOL = 16;
	public static final int TT_SPACE = 32;

	// Data members

	// Internals
	protected Reader m_reader = null;

	// User facing variables
	public String sval = null;
	public int ttype = 0;
	public int lineno = 0;

	protected int m_lastChar = 0;
	protected String m_separatorList = "";
	protected String m_doubleSeparatorList = "";

	// Parser options
	protected boolean m_slashStarComments = false; // if true, handle those C
													// comments
	protected boolean m_slashSlashComments = false; // if true, handle those C++
													// comments
	protected boolean m_eolIsSignificant = false; // if true, return EOL as a
													// token
	protected boolean m_spacesIsSignificant = false; // if true, return SPACE
														// characters as a token
	protected boolean m_ignoreSpaces = false; // if true, does not consume
												// spaces
	protected char m_escape = '\0';

	public pScriptTokenizer(Reader p_reader) {
		m_reader = p_reader;
		lineno = 1;
	}

	// add separator char to the separator list
	public void addSeparatorChar(char c) {
		m_separatorList += c;
	}

	public void resetSeparatorCharList() {
		m_separatorList = "";
	}

	// add separator char for double-char separator sequence to the
	// separator list
	public void addDoubleSeparatorChar(char c) {
		m_doubleSeparatorList += c;
	}

	public void resetDoubleSeparatorCharList() {
		m_doubleSeparatorList = "";
	}

	/**
	 * Space, tab and vertical tab count as spaces. m_ignoreSpaces turns all of them into ordinary
	 * characters.
	 */
	protected boolean isSpace(int c) {
		if (m_ignoreSpaces)
			return false;
		if ((c == 32) || (c == '\t') || (c == 11))
			return true;
		return false;
	}

	protected boolean isSeparator(int c, boolean p_double) {
		if (p_double) {
			if (m_doubleSeparatorList.indexOf(c) >= 0)
				return true;
			return false;
		}
		// String.indexOf never matches -1, so EOF is never a separator.
		if (m_separatorList.indexOf(c) >= 0)
			return true;
		return false;
	}

	protected int consumeSpaces() throws IOException {
		int spaces = 0;
		int c = 0;

		// m_lastChar is a one-character pushback, and 0 means nothing is pending. A pending space
		// is counted together with the spaces that follow it.
		if (m_lastChar != 0) {
			c = m_lastChar;
			m_lastChar = 0;

			if (isSpace(c))
				spaces++;

			else
				return c;
		}

		while ((c = m_reader.read()) != -1 && isSpace(c)) {
			spaces++;
		}

		// With significant spaces, a run of any length collapses to one 32. The character after
		// the run, possibly -1, is pushed back for the next call.
		if (spaces > 0 && m_spacesIsSignificant) {
			m_lastChar = c;
			return 32;
		}

		return c;
	}

	/**
	 * Reads up to the matching close quote, and the token keeps both quotes. A backslash is
	 * dropped before the quote, before another backslash or before a newline, and kept before
	 * anything else. For example "a\"b\\c\nd" gives sval "a"b\c\nd", where \n is still two
	 * characters. Reaching EOF first throws ParseException.
	 */
	protected int consumeQuotedString(int quote) throws IOException,
			ParseException {
		StringBuilder i_buffer = new StringBuilder();
		int c = 0;
		boolean escape = false;

		while ((c = m_reader.read()) != -1) {
			switch (c) {
			case '\\':
				if (escape == false) {
					escape = true;
					continue;
				}
				escape = false;
				// an escaped backslash falls through and is kept as is
			default:
				if (c == quote) {
					if (escape == false) {
						sval = (char) quote + i_buffer.toString() + (char) quote;
						ttype = TT_QUOTEDSTRING;
						return ttype;
					}
				} else if (escape == true) {
					i_buffer.append('\\');
				}
				escape = false;
				i_buffer.append((char) c);
				break;
			case '\n':
				escape = false;
				i_buffer.append((char) c);
				lineno++;
				break;
			}
		}

		throw new ParseException("Reached EOF before end of quoted string",
				lineno);
	}

	/**
	 * Consumes up to and including the next newline, and counts that newline in lineno.
	 */
	public int consumeUntilEOForEOL() throws IOException {
		int c = 0;
		while ((c = m_reader.read()) != -1) {
			if (c == '\n') {
				sval = null;
				lineno++;
				ttype = TT_EOL;
				return ttype;
			}
		}
		sval = null;
		ttype = TT_EOF;
		return ttype;
	}

	protected void consumeSlashStarComment() throws IOException, ParseException {
		int c = 0;
		int i_level = 1;
		boolean i_continue = true;
		int lastChar = 0;

		while (i_continue) {
			if (lastChar == 0)
				c = m_reader.read();
			else
				c = lastChar;
			lastChar = 0;

			switch (c) {
			case '*':
				c = m_reader.read();
				switch (c) {
				case '/':
					if (i_level > 0)
						i_level--;
					if (i_level == 0)
						i_continue = false;
					break;
				case '*':
					// we don't emit this second star, but this is tricky
					// because of the case **/
					lastChar = '*';
					break;
				case '\n':
					lineno++;
					break;
				case -1:
					throw new ParseException(
							"Reached EOF before end of comment", lineno);
				default:
					break;
				}
				break;
			case '/':
				c = m_reader.read();
				switch (c) {
				case '*':
					i_level++;
					break;
				case '\n':
					lineno++;
					break;
				case '/':
					// the second slash may start a "/*" or be part of nothing
					lastChar = '/';
					break;
				case -1:
					throw new ParseException(
							"Reached EOF before end of comment", lineno);
				default:
					break;
				}
				break;
			case '\n':
				lineno++;
				break;
			case -1:
				throw new ParseException("Reached EOF before end of comment",
						lineno);
			default:
				break;
			}
		}
	}

	public int nextToken() throws IOException, ParseException {
		// When EOL is not significant, EOL tokens are skipped by recursing once per EOL.
		if (nextTokenImpl() == TT_EOL && !m_eolIsSignificant)
			return nextToken();
		else
			return ttype;
	}

	@Override
	public pScriptToken getNextToken() throws IOException, ParseException {
		// EOF is reported as null, not as a token.
		if (nextToken() == TT_EOF)
			return null;
		else
			return new pScriptToken(sval, ttype);
	}

	protected int nextTokenImpl() throws IOException, ParseException {
		StringBuilder i_buffer = new StringBuilder();
		boolean i_continue = true;
		String quotedString = null;

		int c = 0;
		while (true) {
			consume_spaces_and_comments: switch (c = consumeSpaces()) {
			case -1:
				sval = null;
				ttype = TT_EOF;
				return ttype;
			case '\n':
				lineno++;
				sval = null;
				ttype = TT_EOL;
				return ttype;
			case '\r':
				// ignored character
				continue;
			// Besides the collapsed run from consumeSpaces, a literal space arrives here unchanged
			// when m_ignoreSpaces is set, and it also yields TT_SPACE.
			case 32:
				sval = null;
				ttype = TT_SPACE;
				return ttype;
			case '/':
				// When either comment mode is on, '/' is never treated as a separator here. It
				// ends up as "/" alone or glued in front of the following word.
				if (!m_slashStarComments && !m_slashSlashComments)
					break;
				// check for comments
				c = m_reader.read();
				// if the character is not a "/", then we will go back in
				// the normal process
				switch (c) {
				case -1:
					sval = "/";
					ttype = TT_STRING;
					return ttype;
				case '\n':
					sval = "/";
					m_lastChar = c;
					ttype = TT_STRING;
					return ttype;
				case '*':
					if (m_slashStarComments) {
						consumeSlashStarComment();
						i_continue = false;
						break consume_spaces_and_comments;
					}
					break;
				default:
					break;
				}
				// A line comment consumes its newline and returns TT_EOL, or TT_EOF at end of
				// input, so the line end still reaches the token stream.
				if (c == '/' && m_slashSlashComments)
					return consumeUntilEOForEOL();
				// if the character is a separator, we stop there
				if (isSeparator(c, false)) {
					sval = "/";
					m_lastChar = c;
					ttype = TT_STRING;
					return ttype;
				}
				// otherwise, this last character is part of the normal
				// process
				i_buffer.append('/');
				break;
			default:
				break;
			}

			if (i_continue) {
				boolean i_escape = false;

				// - a double separator
				if (isSeparator(c, true)) {
					int cc;
					switch (cc = m_reader.read()) {
					case -1:
						break;
					default:
						if (c == cc) {
							i_buffer.append((char) c);
							i_buffer.append((char) c);
							sval = i_buffer.toString();
							ttype = TT_SEP;
							return ttype;
						}
						// else it's a normal character
						m_lastChar = cc;
						break;
					}
				}

				// - a simple separator
				if (isSeparator(c, false)) {
					i_buffer.append((char) c);
					sval = i_buffer.toString();
					ttype = TT_SEP;
					return ttype;
				}

				// - anything else
				i_continue = true;
				while (i_continue) {
					switch (c) {
					// Inside a word '\r' is dropped without ending the word.
					case '\r':
						// ignored character
						break;
					case '\n':
						m_lastChar = '\n';
						i_continue = false;
						break;
					default:
						// The escape char is kept in the word together with the char it escapes,
						// so an escaped separator, space or quote stays inside the string.
						if (i_escape == true) {
							i_buffer.append(m_escape);
							i_buffer.append((char) c);
							i_escape = false;
						} else if ((m_escape != '\0') && (m_escape == c))
							i_escape = true;
						else if (isSeparator(c, false)) {
							m_lastChar = c;
							i_continue = false;
						} else if (isSpace(c)) {
							m_lastChar = c;
							i_continue = false;
						} else if (isQuote(c)) {
							// if a quote is encountered where one was not expected,
							// handle is as if it were a string.
							consumeQuotedString(c);
							quotedString = sval;
							i_buffer.append(quotedString); // with quotes
						} else {
							i_buffer.append((char) c);
						}
						break;
					}

					if (i_continue) {
						// only continue if there are more characters
						if (m_lastChar != 0) {
							c = m_lastChar;
							m_lastChar = 0;
						} else
							c = m_reader.read();
						if (c == -1)
							break;
					}
				}

				// is the buffer non-empty?
				if (i_buffer.length() > 0) {
					sval = i_buffer.toString();
					if (quotedString != null && sval.equals(quotedString)) {
						ttype = TT_QUOTEDSTRING;
					} else {
						ttype = TT_STRING;
					}
					return ttype;
				}
			} else {
				// a comment was skipped, go on with the next token
				i_continue = true;
			}
		}
	}

	public void slashStarComments(boolean flag) {
		m_slashStarComments = flag;
	}

	public void slashSlashComments(boolean flag) {
		m_slashSlashComments = flag;
	}

	public void eolIsSignificant(boolean flag) {
		m_eolIsSignificant = flag;
	}

	public void spacesIsSignificant(boolean flag) {
		m_spacesIsSignificant = flag;
	}

	public void ignoreSpaces(boolean flag) {
		m_ignoreSpaces = flag;
	}

	/**
	 * '\0' disables escaping.
	 */
	public void setEscapeChar(char c) {
		m_escape = c;
	}

	public static boolean isQuote(int c) {
		if ((c == '\'') || (c == '"') || (c == '`'))
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		if (ttype == TT_SEP)
			return "line " + lineno + " SEP: " + sval;
		if (ttype == TT_STRING)
			return "line " + lineno + " STR: " + sval;
		if (ttype == TT_QUOTEDSTRING)
			return "line " + lineno + " QST: " + sval;
		if (ttype == TT_EOL)
			return "line " + lineno + " EOL";
		if (ttype == TT_EOF)
			return "line " + lineno + " EOF";
		if (ttype == TT_SPACE)
			return "line " + lineno + " SPC";
		return super.toString();
	}
}
