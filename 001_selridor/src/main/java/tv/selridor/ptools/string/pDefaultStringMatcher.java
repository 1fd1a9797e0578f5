package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * This class provides methods for pattern matching like shell match.
 * <ul>
 * <li>A "*" matches every string (also "").
 * <li>A "?" matches every character.
 * <li>A "[]" represents a list of characters.
 * </ul>
 * Posix and Java specific classes are supported, e.g.:<br>
 * "[:alpha:]"  -&gt; "[abcde......XYZ]"<br>
 * "[:digit:]"  -&gt; "[0-9]"<br>
 * "[:alnum:]"  -&gt; "[:alpha:][:digit:]"<br>
 * "[:ascii:]"  -&gt; "[\x0000-\x007F]"<br>
 * "[:blank:]"  -&gt; java.lang.Character.isSpaceChar()<br>
 * "[:space:]"  -&gt; java.lang.Character.isWhitespace()<br>
 * "[:cntrl:]" &nbsp;&nbsp;&nbsp; -&gt; java.lang.Character.getType() -&gt; CONTROL<br>
 * "[:graph:]"  -&gt; math, currency, modifier and other symbols<br>
 * "[:lower:]"  -&gt; "[a...z]"<br>
 * "[:upper:]"  -&gt; "[A...Z]"<br>
 * "[:print:]"  -&gt; java.lang.Character.getType() -&gt; CONTROL<br>
 * "[:punct:]"  -&gt; "[!\"#$%&&#38;'()*+,-./:;&lt;=&gt;?@[\\]^_`{|}~]"<br>
 * "[:xdigit:]" -&gt; "[0-9a-fA-F]"<br><br>
 * "[:javastart:]" -&gt; java.lang.Character.isJavaIdentifierStart()<br>
 * "[:javapart:]"  -&gt; java.lang.Character.isJavaIdentifierPart()<br><br>
 */
public class pDefaultStringMatcher extends pStaticTraceImpl implements pStringMatcher {

	/**
	 * Base for the one-star matchers. It extends the full matcher so it can reuse endsNoStar,
	 * startsNoStar and charEquals. m_start..m_end marks the pattern slice that holds no star.
	 */
	private abstract static class pOptimizedStringMatcher extends pDefaultStringMatcher {

		protected int m_start;

		protected int m_end;

		private boolean m_caseSensitive = true;

		public pOptimizedStringMatcher(String p_pattern, int p_start, int p_end, boolean p_ignoreCase) {
			super(p_pattern);
			m_start = p_start;
			m_end = p_end;
			// This call is needed. Field initializers run after super() returns, so
			// "m_caseSensitive = true" resets the value that the base constructor set through the
			// overridden setCaseSensitive.
			setCaseSensitive(!p_ignoreCase);
		}

		public boolean ignoreCase() {
			return !m_caseSensitive;
		}

		public void setCaseSensitive(boolean p_set) {
			m_caseSensitive = p_set;
			// Forwarded so that charEquals, which reads the base flag, agrees with ignoreCase().
			super.setCaseSensitive(p_set);
		}

		public abstract boolean matches(String p_str);
	}

	/**
	 * This class is only used for pattern without wildcards.
	 */
	private static class pOptimizedStringMatcher_NoWildcard implements pStringMatcher {

		protected String m_data_pattern;

		protected int m_start;

		protected int m_end;

		private boolean m_caseSensitive = true;

		public pOptimizedStringMatcher_NoWildcard(String p_pattern, int p_start, int p_end, boolean p_ignoreCase) {
			m_data_pattern = p_pattern;
			m_start = p_start;
			m_end = p_end;
			setCaseSensitive(!p_ignoreCase);
		}

		public boolean ignoreCase() {
			return !m_caseSensitive;
		}

		public void setCaseSensitive(boolean p_set) {
			m_caseSensitive = p_set;
		}

		/**
		 * A plain slice matches only a string of exactly its length. With ignoreCase, the slice
		 * "abc" matches "ABC".
		 */
		public boolean matches(String p_str) {
			int i_slen = p_str.length();
			if (m_end - m_start != i_slen)
				return false;
			return m_data_pattern.regionMatches(ignoreCase(), m_start, p_str, 0, i_slen);
		}
	}

	private static class pOptimizedStringMatcher_StarRight extends pOptimizedStringMatcher {

		public pOptimizedStringMatcher_StarRight(String p_pattern, int p_start, int p_end, boolean p_ignoreCase) {
			super(p_pattern, p_start, p_end, p_ignoreCase);
		}

		public boolean matches(String p_str) {
			// The pattern had leading stars. Only the last patternLength(slice) characters of the
			// string are compared, so "*a?" matches "xxab".
			return endsNoStar(m_data_pattern, m_start, m_end, p_str, 0, p_str.length());
		}
	}

	private static class pOptimizedStringMatcher_LeftStar extends pOptimizedStringMatcher {

		public pOptimizedStringMatcher_LeftStar(String p_pattern, int p_start, int p_end, boolean p_ignoreCase) {
			super(p_pattern, p_start, p_end, p_ignoreCase);
		}

		public boolean matches(String p_str) {
			// The pattern had trailing stars. Only the first patternLength(slice) characters are
			// compared, and the rest of the string is ignored.
			return startsNoStar(m_data_pattern, m_start, m_end, p_str,0, p_str.length());
		}
	}

	private static final pStringMatcher MATCHER_ANYSTRING = new pStringMatcher() {
			public boolean matches(String p_str) {
				return true;
			}
		};

	private static final pStringMatcher MATCHER_ANYCHAR = new pStringMatcher() {
			public boolean matches(String p_str) {
				if (p_str.length() == 1)
					return true;
				return false;
			}
		};

	private boolean m_supportPosixClasses = true;

	private boolean m_supportJavaClasses = true;

	/**
	 * When one of these characters is first inside brackets, the class is negated, e.g. "[!abc]"
	 * or "[^abc]".
	 */
	private String m_notRangeChars = "^!";

	private boolean m_caseSensitive = true;

	protected String m_data_pattern;

	/**
	 * Creates a new <code>pStringMatch</code> with the specified local
	 * pattern for matching.
	 * @param p_pattern the local pattern to match.
	 */
	private pDefaultStringMatcher(String p_pattern) {
		this(p_pattern, false);
	}

	/**
	 * Creates a new <code>pStringMatch</code> with the specified local
	 * pattern for matching.
	 * @param p_pattern the local pattern to match.
	 */
	private pDefaultStringMatcher(String p_pattern, boolean p_ignoreCase) {
		m_data_pattern = p_pattern;
		setCaseSensitive(!p_ignoreCase);
	}

	/**
	 * Checks whether posix classes will be supported.
	 * @return true if posix classes will be supported,
	 * otherwise false.
	 */
	public boolean supportPosixClasses() {
		return m_supportPosixClasses;
	}

	/**
	 * Sets whether it will be supported for posix classes.
	 * @param p_set true if posix classes will be supported,
	 * otherwise false.
	 */
	public void setSupportPosixClasses(boolean p_set) {
		m_supportPosixClasses = p_set;
	}

	/**
	 * Checks whether java classes like java identifiers
	 * will be supported.
	 * @return true if java classes will be supported
	 */
	public boolean supportJavaClasses() {
		return m_supportJavaClasses;
	}

	/**
	 * Sets whether it will be supported for java classes
	 * like java identifiers.
	 * @param p_set true if java classes will be supported
	 */
	public void setSupportJavaClasses(boolean p_set) {
		m_supportJavaClasses = p_set;
	}

	/**
	 * Gets the characters for defining list of characters
	 * which will indicate that the given string is not in
	 * the range.
	 * @return the characters which will indicate that the given
	 * string is not in the range.
	 */
	public String getNotRangeChars() {
		return m_notRangeChars;
	}

	/**
	 * Sets the characters for defining list of characters
	 * which will indicate that the given string is not in
	 * the range.
	 * @param p_str the characters which will indicate that
	 * the given string is not in the range.
	 */
	public void setNotRangeChars(String p_str) {
		m_notRangeChars = p_str;
	}

	/**
	 * Check whether the matching will be case sensitive.
	 * @return true if case sensitive, otherwise false.
	 */
	public boolean isCaseSensitive() {
		return m_caseSensitive;
	}

	/**
	 * Sets whether the matching should be case sensitive.
	 * @param p_set true if case sensitive, otherwise false.
	 */
	public void setCaseSensitive(boolean p_set) {
		m_caseSensitive = p_set;
	}

	/**
	 * This method checks whether the given char is in the range.
	 * The range is defined by the characters between "[" and "]"
	 * or a predefined range like ":alpha:".
	 * @param p_c the char to test.
	 * @param p_range the range characters.
	 * @param p_start the start index within <code>p_range</code>.
	 * @param p_end the index after the last range char.
	 * @return true if the given char is within the range,
	 * otherwise false.
	 */
	protected boolean inRange(char p_c, String p_range, int p_start, int p_end) {
		// Named classes are tested first. When none applies, the bracket content is read as a
		// character list below.
		if (supportPosixClasses()) {
			if (pString.equals(p_range, p_start, p_end, ":alnum:")) {
				return Character.isLetterOrDigit(p_c);
			}
			else if (pString.equals(p_range, p_start, p_end, ":alpha:")) {
				return Character.isLetter(p_c);
			}
			else if (pString.equals(p_range, p_start, p_end, ":ascii:")) {
				if (p_c >= 0 && p_c < 128)
					return true;
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":digit:")) {
				return Character.isDigit(p_c);
			}
			else if (pString.equals(p_range, p_start, p_end, ":blank:")) {
				return Character.isSpaceChar(p_c);
			}
			else if (pString.equals(p_range, p_start, p_end, ":space:")) {
				return Character.isWhitespace(p_c);
			}
			else if (pString.equals(p_range, p_start, p_end, ":cntrl:")) {
				if (Character.getType(p_c) ==  Character.CONTROL)
					return true;
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":graph:")) { // symbol chars
				switch (Character.getType(p_c)) {
					case Character.MATH_SYMBOL: // + < = > | ~
					case Character.CURRENCY_SYMBOL: // $
					case Character.MODIFIER_SYMBOL: // ^ `
					case Character.OTHER_SYMBOL: // ¦ © ® ° 
						return true;
				}
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":lower:")) {
				if (Character.getType(p_c) ==  Character.LOWERCASE_LETTER)
					return true;
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":upper:")) {
				if (Character.getType(p_c) ==  Character.UPPERCASE_LETTER)
					return true;
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":print:")) {
				if (Character.getType(p_c) ==  Character.CONTROL)
					return true;
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":punct:")) {
				switch (Character.getType(p_c)) {
					case Character.START_PUNCTUATION: // ( [ {
					case Character.END_PUNCTUATION: // ) ] }
					case Character.DASH_PUNCTUATION: // - hyphen
					case Character.CONNECTOR_PUNCTUATION: // _
					case Character.OTHER_PUNCTUATION: // ! " # % & ' * , . / :  ; ? @ \ ¡ § ¶ · ¿ ; Arabic; Hebrew
						return true;
				}
				return false;
			}
			else if (pString.equals(p_range, p_start, p_end, ":xdigit:")) {
				if ((p_c >= '0' && p_c <= '9') ||
						(p_c >= 'a' && p_c <= 'f') ||
						(p_c >= 'A' && p_c <= 'F'))
					return true;
				return false;
			}
		}
		// Java classes are checked even when posix classes are switched off.
		if (supportJavaClasses()) {
			if (pString.equals(p_range, p_start, p_end, ":javastart:"))
				return Character.isJavaIdentifierStart(p_c);
			else if (pString.equals(p_range, p_start, p_end, ":javapart:"))
				return Character.isJavaIdentifierPart(p_c);
		}

		// A '-' at the first or last position is a literal. Elsewhere it is an inclusive range
		// over its two neighbours, so "[a-c]" accepts 'b', and "[-a]" accepts '-' and 'a'.
		for (int i = p_start; i < p_end; i++) {
			char rc = p_range.charAt(i);
			if (rc == '-') {
				if (i == p_start || i == p_end - 1) { // begin or end
					if (p_c == rc)
						return true;
				}
				else if (p_c >= p_range.charAt(i - 1) && p_c <= p_range.charAt(i + 1))
					return true;
			}
			else if (p_c == rc)
				return true;
		}
		return false;
	}

	/**
	 * Checks whether the given string <code>p_str</code> matches
	 * this pattern.
	 * @param p_str the string to check.
	 * @return true if the given string <code>p_str</code>
	 * matches this pattern.
	 */
	public boolean matches(String p_str) {
		return matchesImpl(m_data_pattern, 0, p_str, 0);
	}

	protected boolean matchesImpl(String p_pattern, int p_poffset, String p_str, int p_soffset) {
		// Patterns without '*', '?' or '[' are compared from the given offsets to the ends of the
		// pattern and string, honouring the case setting.
		if (!containsWildcards(p_pattern))
			return p_pattern.length() - p_poffset == p_str.length() - p_soffset
					&& p_pattern.regionMatches(!isCaseSensitive(), p_poffset, p_str, p_soffset, p_str.length() - p_soffset);

	    try {
			// Runs of stars collapse to one star, e.g. "a**b" becomes "a*b". The star branch below
			// therefore never sees two stars in a row.
			p_pattern = canonicalize(p_pattern);
			int pi = p_poffset;
			int si = p_soffset;
			char pc;
			char sc;
			// Any charAt past either end throws. The catch below turns that into false.
			while (true) {
			    pc = p_pattern.charAt(pi);
			    sc = p_str.charAt(si);
			    if (pc == '*') {
			    	// A trailing star accepts whatever is left of the string.
			    	if (p_pattern.length() - 1 == pi) { // last char
			    		return true;
			    	}

			    	int i_next = p_pattern.indexOf('*', pi + 1);
			    	// This is the last star. The rest of the pattern must match the end of the
			    	// string.
			    	if (i_next < 0) { // no next * -> no star
			    		return endsNoStar(p_pattern, pi + 1, p_pattern.length(), p_str, si, p_str.length());
			    	}
			    	else if (i_next == p_pattern.length() - 1) { // last char is star -> *asd... & *as...
			    		return indexOf(p_pattern, pi + 1, p_pattern.length() - 1, p_str, si, p_str.length()) != -1;
			    	}
			    	else { // more stars -> *asd...fgh...as
			    		String i_right = p_pattern.substring(pi + 1);
			    		i_next = i_right.indexOf('*', 0);
			    		if (i_next == -1) {
			    			return (endsWith(p_pattern, pi + 1, p_str, si) != null);
			    		}
			    		if (i_next == i_right.length() - 1) { // star at the end -> *asd...fgh...as*
			    			return indexOf(i_right, 0, i_right.length() - 1, p_str, si, p_str.length()) != -1;
			    		}

			    		// The part after the second star must match the end of the string.
			    		// endsWith returns the part of the string in front of that match, or null.
			    		String i_end = endsWith(i_right.substring(i_next + 1), 0, p_str, si);
			    		if (i_end != null) {
			    			String i_str = i_end;
			    			return indexOf(i_right, 0, i_next, i_str,0, i_str.length()) != -1;
			    		}
			    		return false;
			    	}
				}
			    else if (pc == '[') {
			    	// The exception is caught below, so a trailing '[' makes the match fail.
			    	if (pi == p_pattern.length() - 1)
			    		throw new Exception("[ at the end");
			    	
		    		int i_pos;
			    	// A ']' directly after '[' is a member, not the closer. "[]a]" accepts ']' and
			    	// 'a'.
			    	if (p_pattern.charAt(pi + 1) == ']') {
			    		i_pos = p_pattern.indexOf(']', pi + 2);
			    	}
			    	else {
			    		i_pos = p_pattern.indexOf(']', pi + 1);
			    	}
			    	if (i_pos < 0)
			    		return false; // not matched
			    	if (i_pos == pi + 1)
			    		return false; // not matched, []
			    	// Negation needs at least one character after the marker. "[!]" is the literal
			    	// class of '!'. A null set of negation characters turns negation off.
			    	if (pi + 1 < i_pos - 1 && getNotRangeChars() != null && getNotRangeChars().indexOf(p_pattern.charAt(pi + 1)) >= 0) {
				    	if (inRange(sc, p_pattern, pi + 2, i_pos))
				    		return false;
			    	}
			    	else {
			    		if (!inRange(sc, p_pattern, pi + 1, i_pos))
			    			return false;
			    	}
			    	// pi moves to the ']' and is incremented below, so the whole bracket consumes
			    	// one string character.
			    	pi = i_pos;
			    }
			    else if (pc == '?' || charEquals(pc, sc)) {
			    }
			    else {
			    	return false;
				}
				pi++;
				si++;
			    // Once the pattern is used up, the match holds only if the string is used up too.
			    if (p_pattern.length() == pi) {
			    	if (si == p_str.length())
			    		return true;
			    	return false;
			    }
			    // The string ran out while pattern remains. Only a single trailing star may still
			    // be left.
			    if (p_str.length() == si) {
			    	if (p_pattern.length() == pi + 1 && p_pattern.charAt(pi) == '*') // last char *
			    		return true;
			    	else if (pi == p_pattern.length())
			    		return true;
			    	return false;
			    }
			}
		}
	    catch (Exception ex) {
			// Malformed patterns and index overruns both end here as a failed match.
			if (isDebugEnabled())
			    debug(ex);
		    return false;
		}
    }

	/**
	 * When matching ignores case, both characters are compared after Character.toUpperCase.
	 */
	private boolean charEquals(char p_a, char p_b) {
		if (isCaseSensitive()) {
			if (p_a == p_b)
				return true;
			return false;
		}
		if (Character.toUpperCase(p_a) == Character.toUpperCase(p_b))
			return true;
		return false;
	}

	/**
	 * This method checks whether the given string <code>p_s</code>
	 * ends with this pattern, assuming that there are no stars
	 * in the expression <code>p_pattern</code>.
	 */
	protected boolean endsNoStar(String p_pattern, int p_pstart, int p_pend, String p_s, int p_sstart, int p_send) {
		// The pattern is aligned to the string's end. For "[ab]c" (length 2) against "xxac", only
		// "ac" is compared.
		int i_plen = patternLength(p_pattern, p_pstart, p_pend);
        if (p_send - p_sstart >= i_plen) // length
        	return equalsNoStar(p_pattern, p_pstart, p_pend, p_s, p_send - i_plen, p_send, true);
        return false;
    }

	/**
	 * This method checks whether the given string <code>p_s</code>
	 * starts with this pattern, assuming that there are no stars
	 * in the expression <code>p_pattern</code>.
	 */
	protected boolean startsNoStar(String p_pattern, int p_pstart, int p_pend, String p_s, int p_sstart, int p_send) {
		// The pattern is aligned to the string's start. Extra trailing characters are allowed
		// because the length check is off.
		int i_plen = patternLength(p_pattern, p_pstart, p_pend);
        if (p_send - p_sstart >= i_plen) // length
        	return equalsNoStar(p_pattern, p_pstart, p_pend, p_s, p_sstart, p_send, false);
        return false;
    }
	
	/**
	 * Pattern and string advance in step, and a bracket class counts as one string character. With
	 * p_length_equals, both ranges must be used up exactly. Without it, running out of string
	 * first also returns true, so callers check lengths beforehand.
	 */
	protected boolean equalsNoStar(String p_pattern, int p_pstart, int p_pend, String p_s, int p_sstart, int p_send, boolean p_length_equals) {
        char pc;

		int pi = p_pstart;
		int si = p_sstart;
		while (pi < p_pend && si < p_send) {
			switch (pc = p_pattern.charAt(pi)) {
				case '?':
					break;
				case '[':
			    	if (pi == p_pend - 1)
			    		throw new IllegalArgumentException("[ at the end");
			    	int i_pos;
			    	if (p_pattern.charAt(pi + 1) == ']')
			    		i_pos = pCharSequenceUtil.indexOf(p_pattern, pi + 2, p_pend, ']');
			    	else
			    		i_pos = pCharSequenceUtil.indexOf(p_pattern, pi + 1, p_pend, ']');
			    	if (i_pos < 0)
			    		return false;
			    	if (i_pos == pi + 1)
			    		return false; // [] not allowed
			    	if (pi + 1 < i_pos - 1 && getNotRangeChars() != null && getNotRangeChars().indexOf(p_pattern.charAt(pi + 1)) >= 0) {
				    	if (inRange(p_s.charAt(si), p_pattern, pi + 2, i_pos))
				    		return false;
			    	}
			    	else if (!inRange(p_s.charAt(si), p_pattern, pi + 1, i_pos)) {
			    		return false;
			    	}
			    	pi = i_pos;
			    	break;
				default:
					if (!charEquals(pc, p_s.charAt(si)))
						return false;
					break;
			}
			pi++;
			si++;
		}
		if (p_length_equals)
			return pi == p_pend && si == p_send;
		return true;
	}

	/**
	 * Checks whether the given string <code>p_str</code> ends with
	 * a expression of this pattern (without wildcards). If yes, the
	 * method returns the string without this expression. Otherwise
	 * null will returned.
	 * @param p_pattern the expression within this pattern. 
	 * @param p_str the string to check.
	 * @return the first part of <code>p_str</code> without the 
	 * expression <code>p_pattern</code> at the end.
	 * @throws Exception
	 */
	public String endsWith(String p_pattern, int p_poffset, String p_str, int p_soffset) throws Exception {
		if (isDebugEnabled())
			debug("pStringMatch: \"" + p_str + "\" endsWith \"" + p_pattern + "\" ?");
		
		// Brackets count as one character. The candidate tail therefore starts at length minus
		// i_len, not at length minus the raw pattern length.
		int i_len = patternLength(p_pattern, p_poffset, p_pattern.length());
		if (p_str.length() - p_soffset >= i_len
				&& matchesImpl(p_pattern, p_poffset, p_str, p_str.length() - i_len))
			return p_str.substring(p_soffset, p_str.length() - i_len);
		return null;
	}

	/**
	 * Returns the first offset where a window of patternLength characters matches, or -1.
	 * Searching "b?" in "abcd" yields 1.
	 */
	protected int indexOf(String p_pattern, int p_pstart, int p_pend, String p_str, int p_sstart, int p_send) throws Exception {
		if (isDebugEnabled())
			debug("pStringMatch: \"" + p_str + "\" contains \"" + p_pattern + "\" ?");
		int i_plen = patternLength(p_pattern, p_pstart, p_pend);
		if (p_send - p_sstart >= i_plen) 	{
			for (int i = p_sstart; i <= p_send - i_plen; i++) {
				if (equalsNoStar(p_pattern, p_pstart, p_pend, p_str, i, i + i_plen, true))
					return i;
			}
			return -1;
		}
		return -1;
	}
	
	protected String removeEnd(String p_str, String p_end) {
		return p_str.substring(0, p_str.length() - p_end.length() + 1);
	}
	
	/**
	 * Counts the string characters a star-free pattern consumes. "a[bc]?" gives 3. A '[' that is
	 * last, empty or unclosed throws IllegalArgumentException.
	 */
	protected static int patternLength(String p_pattern, int p_start, int p_end) {
		int c = 0;
		int i_pos;
		for (int i = p_start; i < p_end; i++) {
			if (p_pattern.charAt(i) == '[') {
				if (i == p_end - 1)
					throw new IllegalArgumentException("[ at the end");
				if (p_pattern.charAt(i + 1) == ']')
					i_pos = pCharSequenceUtil.indexOf(p_pattern, i + 2, p_end, ']');
				else
					i_pos = pCharSequenceUtil.indexOf(p_pattern, i + 1, p_end, ']');
				if (i_pos == i + 1)
					throw new IllegalArgumentException("[] not allowed");
				if (i_pos == -1)
					throw new IllegalArgumentException("missing ]");
				c++;
				i = i_pos;
			}
			else {
				c++;
			}
		}
		return c;
	}
	
	/**
	 * Collapses star runs recursively: "**a" gives "*a", "a**" gives "a*", "a***" gives "a*".
	 */
	private String canonicalize(String p_pattern) throws Exception {
		int i_pos = p_pattern.indexOf("**", 0);
		if (i_pos == -1)
			return p_pattern;
		else if (i_pos == 0)
			return canonicalize("*" + p_pattern.substring(2));
		else if (i_pos == p_pattern.length() - 2)
			return p_pattern.substring(0, p_pattern.length() - 1);
		else {
			return canonicalize(p_pattern.substring(0, i_pos) + p_pattern.substring(i_pos + 1));
		}
	}
	
	/**
	 * This method returns the shortest string of 
	 * <code>p_str</code> which is a pattern match for
	 * <code>p_pattern</code> from the beginning of
	 * <code>p_str</code>.
	 */ 
	public String getShortestHeaderMatch(String p_pattern, String p_str) {
		// Prefixes are tried from length 1 upward. The empty prefix is never tried. Returns null
		// when nothing matches, including for an empty string.
		String i_m = null;
		for (int i = 1; i <= p_str.length(); i++) {
			i_m = p_str.substring(0, i);
			if (matchesImpl(p_pattern, 0, i_m, 0))
				return i_m;
		}
		return null;
	}
	
	/**
	 * This method returns the longest string of 
	 * <code>p_str</code> which is a pattern match for
	 * <code>p_pattern</code> from the beginning of
	 * <code>p_str</code>.
	 */ 
	public String getLongestHeaderMatch(String p_pattern, String p_str) {
		// The scan stops at the first failing prefix after a match. The result is the end of the
		// first run of matching prefixes.
		String i_m = null;
		String i_last = null;
		for (int i = 1; i <= p_str.length(); i++) {
			i_m = p_str.substring(0, i);
			if (matchesImpl(p_pattern, 0, i_m, 0))
				i_last = i_m;
			else if (i_last != null)
				return i_last;
		}
		return i_last;
	}
	
	/**
	 * This method returns the shortest string of 
	 * <code>p_str</code> which is a pattern match for
	 * <code>p_pattern</code> from the end of
	 * <code>p_str</code>.
	 */ 
	public String getShortestTrailerMatch(String p_pattern, String p_str) {
		String i_m = null;
		int i_slen = p_str.length();
		for (int i = 1; i <= i_slen; i++) {
			i_m = p_str.substring(p_str.length() - i);
			if (matchesImpl(p_pattern, 0, i_m, 0))
				return i_m;
		}
		return null;
	}
	
	/**
	 * This method returns the longest string of 
	 * <code>p_str</code> which is a pattern match for
	 * <code>p_pattern</code> from the end of
	 * <code>p_str</code>.
	 */ 
	public String getLongestTrailerMatch(String p_pattern, String p_str) {
		// Suffixes are matched in place through the string offset, without building substrings.
		// The scan stops after the first run of matching suffixes, as above.
		int i_last = 0;
		int i_slen = p_str.length();
		for (int i = 1; i <= i_slen; i++) {
			if (matchesImpl(p_pattern, 0, p_str, p_str.length() - i))
				i_last = i;
			else if (i_last > 0)
				break;
		}
		return i_last > 0 ? p_str.substring(p_str.length() - i_last) : null;
	}
	
	/**
	 * Checks whether the given <code>p_pattern</code> contains
	 * any wildcard expressions like "*","?" or "[]".
	 * @param p_pattern the pattern to check.
	 * @return true if pattern contains wildcard chars,
	 * otherwise false.
	 */
	public static boolean containsWildcards(String p_pattern) {
		int i_len = p_pattern.length();
		for (int i = 0; i < i_len; i++) {
			switch (p_pattern.charAt(i)) {
			case '*':
			case '?':
			case '[':
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the given <code>p_pattern</code> in the range
	 * contains any wildcard expressions like "*","?" or "[]".
	 * @param p_pattern the pattern to check.
	 * @return true if pattern contains wildcard chars,
	 * otherwise false.
	 */
	public static boolean containsWildcards(String p_pattern, int p_fromIndex, int p_maxIndex) {
		// fromIndex is inclusive and maxIndex exclusive. An empty range returns false.
		if (p_maxIndex < p_fromIndex || p_fromIndex < 0 || p_maxIndex > p_pattern.length())
			throw new IllegalArgumentException("Invalid range: " + p_fromIndex + " - " + p_maxIndex);
		for (int i = p_fromIndex; i < p_maxIndex; i++) {
			switch (p_pattern.charAt(i)) {
			case '*':
			case '?':
			case '[':
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the default <code>pStringMatcher</code> for the given <code>p_pattern</code>.
	 * This method chooses an optimized matcher if possible.
	 * @param p_pattern the pattern to match.
	 * @param p_ignoreCase true for case insensitive matching.
	 * @return the pStringMatcher for the given <code>p_pattern</code>.
	 */
	public static pStringMatcher getDefaultInstance(String p_pattern, boolean p_ignoreCase) {
		// Finds the first non-star character. A pattern of only stars, or an empty pattern,
		// matches any string.
		int i_plen = p_pattern.length();
		for (int i = 0; i < i_plen; i++) {
			if (p_pattern.charAt(i) != '*') {
				if (p_pattern.equals("?"))
					return MATCHER_ANYCHAR;
				// One or more leading stars: the slice from i to the end is handed over as a
				// star-free tail.
				if (i > 0 && p_pattern.indexOf('*', i) < 0)
					return new pOptimizedStringMatcher_StarRight(p_pattern, i, i_plen, p_ignoreCase);
				int j;
				// Stops at i, so at least the non-star at i stays in the slice.
				for (j = i_plen - 1; j > i && p_pattern.charAt(j) == '*'; j--) {
					// skip trailing stars
				}
				// There were trailing stars. The slice before them must match the start of the
				// string.
				if (j < i_plen - 1 && p_pattern.lastIndexOf('*', j) < 0)
					return new pOptimizedStringMatcher_LeftStar(p_pattern, 0, j + 1, p_ignoreCase);
				if (!containsWildcards(p_pattern))
					return new pOptimizedStringMatcher_NoWildcard(p_pattern, 0, i_plen, p_ignoreCase);
				return new pDefaultStringMatcher(p_pattern, p_ignoreCase);
			}
		}
		return MATCHER_ANYSTRING;
	}
	
	/**
	 * Gets the default <code>pStringMatcher</code> for the given <code>p_pattern</code>
	 * within the given range.
	 * This method chooses an optimized matcher if possible.
	 * @param p_pattern the pattern to match.
	 * @param p_start the start index within <code>p_pattern</code>.
	 * @param p_end the index after the last pattern char.
	 * @param p_ignoreCase true for case insensitive matching.
	 * @return the pStringMatcher for the given <code>p_pattern</code>.
	 */
	public static pStringMatcher getDefaultInstance(String p_pattern, int p_start, int p_end, boolean p_ignoreCase) {
		// p_start is inclusive and p_end exclusive. The range must lie within the pattern.
		if (p_end < p_start || p_start < 0 || p_end > p_pattern.length())
			throw new IllegalArgumentException("Invalid range: " + p_start + " - " + p_end);
		int i_plen =  p_end - p_start;
		if (i_plen == 1 && p_pattern.charAt(p_start) == '*')
			return MATCHER_ANYSTRING;
		if (i_plen == 1 && p_pattern.charAt(p_start) == '?')
			return MATCHER_ANYCHAR;
		// A single leading star with no other wildcard in the rest: tail match over p_start +
		// 1..p_end.
		if (p_pattern.charAt(p_start) == '*' && !containsWildcards(p_pattern, p_start + 1, p_end)) {
			return new pOptimizedStringMatcher_StarRight(p_pattern, p_start + 1, p_end, p_ignoreCase);
		}
		// A single trailing star with no other wildcard before it: prefix match over
		// p_start..p_end - 1.
		if (p_pattern.charAt(p_end - 1) == '*' && !containsWildcards(p_pattern, p_start, p_end - 1)) {
			return new pOptimizedStringMatcher_LeftStar(p_pattern, p_start, p_end - 1, p_ignoreCase);
		}
		if (!containsWildcards(p_pattern, p_start, p_end))
			return new pOptimizedStringMatcher_NoWildcard(p_pattern, p_start, p_end, p_ignoreCase);			
		// The general matcher works on a copy of the slice, so its offsets start at 0.
		return new pDefaultStringMatcher(p_pattern.substring(p_start, p_end), p_ignoreCase);						
	}
}
