package tv.selridor.ptools.string;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;

/**
 * Treats a substring of an existing String object like a separate String object. <br>
 * Keeps only a reference to the original string plus start and end positions.
 * 
 */
public class pSubString extends pSubStringReference implements CharSequence, pDataUtil.pMutable {
	/**
	 * length of the substring 
	 */
	protected int m_length;
	
	/**
	 * Implements a case-insensitive equals method.
	 * Compare to <code>pSubString</code>'s <code>equals</code> method, which is case-sensitive, this one's <code>equals</code> method ignores case.
	 */
	public static class pSubString_CompareIgnoreCase extends pSubString {
		public pSubString_CompareIgnoreCase(String p_str, int p_start, int p_end) {
			super(p_str, p_start, p_end);
		}
		/**
		 * Like {@link pSubString#equals(Object)}, but ignores case.
		 */
		@Override
		public boolean equals(Object anObject) {
			// Same checks as pSubString.equals, but regionMatches runs with ignoreCase true. A
			// CharSequence other than String or pSubString never compares equal here.
			if (this == anObject) {
				return true;
			}
			if (anObject instanceof pSubString) {
				pSubString anotherString = (pSubString) anObject;
				// The same String instance with the same range is equal without reading any
				// characters.
				if (m_data_str == anotherString.m_data_str
					&& m_start == anotherString.m_start
					&& m_end == anotherString.m_end) {
					return true;
				}
				// The lengths must match first, because regionMatches compares only m_length
				// characters and would accept a longer argument whose start matches.
				if ((m_length == anotherString.m_length)
					&& (m_data_str.regionMatches(true, m_start, anotherString.m_data_str, anotherString.m_start, m_length))) {
					return true;
				}
			} else if (anObject instanceof String) {
				String anotherString = (String) anObject;
				if (m_length == anotherString.length()) {
					return m_data_str.regionMatches(true, m_start, anotherString, 0, m_length);
				}
			}
			return false;
		}
		/**
		 * Hash over the case-folded characters, so substrings that are equal ignoring case hash alike.
		 */
		@Override
		public int hashCode() {
			int h = 0;
			for (int i = 0; i < m_length; i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(m_data_str.charAt(m_start + i)));
			}
			return h;
		}
	}
	public pSubString(String p_str, int p_start, int p_end) {
		// The superclass already stores the three fields. init is still needed to compute m_length
		// and reset the hash and toString caches.
		super(p_str, p_start, p_end);
		init(p_str, p_start, p_end);
	}
	/**
	 * Sets the substring's <code>m_data_str</code>,<code>m_start</code> and <code>m_end</code>.
	 */
	public pSubString init(String p_str, int p_start, int p_end) {
		// Every path that changes the range must also reset hash and m_tostring, or hashCode and
		// toString keep values for the old range. m_end is exclusive: start 2 and end 5 give
		// length 3. No bounds are checked here.
		m_data_str = p_str;
		m_start = p_start;
		m_end = p_end;
		m_length = m_end - m_start;
		hash = 0;
		m_tostring = null; //clear
		return this;
	}
	/**
	 * Similar to {@link #init(String, int, int)}.
	 */
	public pSubString init(Object p_str, int p_start) {
		if (p_str instanceof String) {
			return init((String) p_str, p_start, ((String) p_str).length());
		} else if (p_str instanceof pSubString) {
			// p_start is relative to the other substring's start, and the end stays at its end:
			// range 4..10 with p_start 2 gives 6..10, length 4.
			m_data_str = ((pSubString) p_str).m_data_str;
			m_start = ((pSubString) p_str).m_start + p_start;;
			m_end = ((pSubString) p_str).m_end;;
			m_length = m_end - m_start;
			hash = 0;
			m_tostring = null; //clear
			return this;
		} else {
			// Any other object is converted with pString.valueOf and then taken through this
			// method again.
			return init(pString.valueOf(p_str, null), p_start);
		}
	}
	/**
	 * Similar to {@link #init(String, int, int)}.
	 */
	public pSubString init(Object p_str, int p_start, int p_end) {
		if (p_str instanceof String) {
			return init((String) p_str, p_start, p_end);
		} else if (p_str instanceof pSubString) {
			// Both offsets are relative to the other substring's start: range 4..10 with 1 and 3
			// gives 5..7. The new end is not limited by the other's m_end.
			return init(((pSubString) p_str).m_data_str, ((pSubString) p_str).m_start + p_start, ((pSubString) p_str).m_start + p_end);
		} else {
			return init(pString.valueOf(p_str, null), p_start, p_end);
		}
	}
	/**
	 * Like {@link #init(Object, int, int)}, but interprets arguments <code>p_start</code> and <code>p_end</code> as margins of the new substring that won't selected from <code>p_str</code>.
	 */
	public pSubString initMiddle(Object p_str, int p_start, int p_end) {
		if (p_str instanceof String) {
			// p_end counts back from the end: "abcdef" with 1 and 2 gives range 1..4, "bcd".
			return init((String) p_str, p_start, ((String) p_str).length() - p_end);
		} else if (p_str instanceof pSubString) {
			m_data_str = ((pSubString) p_str).m_data_str;
			m_start = ((pSubString) p_str).m_start + p_start;;
			// The margins apply to the other substring's own range: range 4..10 with 1 and 2 gives
			// 5..8.
			m_end = ((pSubString) p_str).m_end - p_end;
			m_length = m_end - m_start;
			hash = 0;
			m_tostring = null; //clear
			return this;
		} else {
			String i_str = pString.valueOf(p_str, null);
			return init(i_str, p_start, i_str.length() - p_end);
		}
	}
	/**
	 * Caches its hash value.
	 */
	private int hash;
	/**
	 * Used like {@link String#hashCode()}.
	 */
	@Override
	public int hashCode() {
		// Same formula as String.hashCode over the range, so a pSubString and a String holding the
		// same characters hash alike, which matters because equals accepts a String. For "ab":
		// 31*97+98 = 3105.
		int h = hash;
		// 0 means "not yet computed", so an empty range returns 0, and a range whose hash really
		// is 0 is recomputed on every call.
		if (h == 0 && m_length > 0) {
			for (int i = 0; i < m_length; i++) {
				h = 31 * h + m_data_str.charAt(m_start + i);
			}
			hash = h;
			return h;
		}
		return h;
	}
	/**
	 * Like {@link String#length()}.
	 */
	@Override
	public int length() {
		return m_length;
	}
	/**
	 * Caches its toString result.
	 */
	private String m_tostring;
	/**
	 * Like {@link String#toString()}.
	 */
	@Override
	public String toString() {
		if (m_tostring == null) {
			// Copies the range once. Later calls return the cached String until init changes the
			// range.
			m_tostring = m_data_str.substring(m_start, m_end);
		}
		return m_tostring;
	}
	/**
	 * Like {@link String#equals(Object)}.
	 */
	@Override
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}
		if (anObject instanceof pSubString) {
			pSubString anotherString = (pSubString) anObject;
			// The same String instance with the same range is equal without reading any
			// characters.
			if (m_data_str == anotherString.m_data_str
				&& m_start == anotherString.m_start
				&& m_end == anotherString.m_end) {
				return true;
			}
			// The length check is needed because regionMatches compares only m_length characters.
			if ((m_length == anotherString.m_length)
				&& (m_data_str.regionMatches(m_start, anotherString.m_data_str, anotherString.m_start, m_length))) {
				return true;
			}
			return false;
		} else if (anObject instanceof String) {
			String anotherString = (String) anObject;
			if (m_length == anotherString.length()) {
				return m_data_str.regionMatches(m_start, anotherString, 0, m_length);
			}
		}
		// Other CharSequence types, and Strings of a different length, reach this point; the whole
		// argument is compared against the range.
		if (anObject instanceof CharSequence) {
			return pString.equals(m_data_str, m_start, m_end, (CharSequence) anObject, 0, ((CharSequence) anObject).length());
		} else {
			return false;
		}

	}
	/** Similar to {@link String#startsWith(String)} */
	public boolean startsWith(String p_prefix) {
		return pString.startsWith(m_data_str, m_start, m_end, p_prefix);
	}
	/** Similar to {@link String#startsWith(String,int)} */
	public boolean startsWith(String p_prefix, int p_start, int p_end) {
		return pString.startsWith(m_data_str, m_start, m_end, p_prefix, p_start, p_end);
	}
	/** Similar to {@link String#endsWith(String)} */
	public boolean endsWith(String p_prefix) {
		return pString.endsWith(m_data_str, m_start, m_end, p_prefix);
	}
	/** Similar to {@link String#startsWith(String)}, but if p_obj is a <code>String</code> or <code>pSubString</code>, will not call <code>toString</code>, so will be faster.  */
	public static boolean startsWith(Object p_obj, String p_prefix) {
		// A null object or a null prefix gives false instead of throwing.
		if (p_obj == null) {
			return false;
		}
		if (p_prefix == null) {
			return false;
		}
		if (p_obj instanceof String) {
			return ((String) p_obj).startsWith(p_prefix);
		} else if (p_obj instanceof pSubString) {
			return ((pSubString) p_obj).startsWith(p_prefix);
		} else {
			// Other types pay for a toString copy on each call.
			return p_obj.toString().startsWith(p_prefix);
		}
	}
	/** Similar to {@link String#startsWith(String,int)}, but if p_obj is a <code>String</code> or <code>pSubString</code>, will not call <code>toString</code>, so will be faster.  */
	public static boolean startsWith(Object p_obj, String p_prefix, int p_start, int p_end) {
		if (p_obj == null) {
			return false;
		}
		if (p_prefix == null) {
			return false;
		}
		if (p_obj instanceof String) {
			return pString.startsWith((String) p_obj, p_prefix, p_start, p_end);
		} else if (p_obj instanceof pSubString) {
			return ((pSubString) p_obj).startsWith(p_prefix, p_start, p_end);
		} else {
			return pString.startsWith(p_obj.toString(), p_prefix, p_start, p_end);
		}
	}
	/** Similar to {@link String#startsWith(String,int)}, but if p_obj is a <code>String</code> or <code>pSubString</code>, will not call <code>toString</code>, so will be faster.  */
	public static boolean startsWith(String p_prefix, int p_start, int p_end, Object p_obj) {
		if (p_obj == null) {
			return false;
		}
		if (p_prefix == null) {
			return false;
		}
		if (p_obj instanceof String) {
			return pString.startsWith(p_prefix, p_start, p_end, (String) p_obj);
		} else if (p_obj instanceof pSubString) {
			// Passes the underlying String and its range, so no copy of the substring is made.
			return pString.startsWith(p_prefix, p_start, p_end, ((pSubString) p_obj).m_data_str, ((pSubString) p_obj).startIndex(),
				((pSubString) p_obj).endIndex());
		} else {
			return pString.startsWith(p_prefix, p_start, p_end, p_obj.toString());
		}
	}
	/** Similar to {@link String#startsWith(String,int)}, but if p_obj is a <code>String</code> or <code>pSubString</code>, will not call <code>toString</code>, so will be faster.  */
	public static boolean startsWith(String p_prefix, int p_start, int p_end, Object p_obj, int p_startb) {
		if (p_obj == null) {
			return false;
		}
		if (p_prefix == null) {
			return false;
		}
		if (p_obj instanceof String) {
			return pString.startsWith(p_prefix, p_start, p_end, (String) p_obj, p_startb, ((String) p_obj).length());
		} else if (p_obj instanceof pSubString) {
			// p_startb is relative to the substring's start: startIndex 4 with p_startb 2 becomes
			// position 6 in the underlying String.
			return pString.startsWith(p_prefix, p_start, p_end, ((pSubString) p_obj).m_data_str, ((pSubString) p_obj).startIndex() + p_startb,
				((pSubString) p_obj).endIndex());
		} else {
			String i_b = p_obj.toString();
			return pString.startsWith(p_prefix, p_start, p_end, i_b, p_startb, i_b.length());
		}
	}
	/** Same as Object.toString().length(), but returns 0 for null */
	public static int length(Object p_obj) {
		// Null counts as length 0, while the substring(Object, ...) methods return null for it.
		if (p_obj == null) {
			return 0;
		}
		if (p_obj instanceof String) {
			return ((String) p_obj).length();
		} else if (p_obj instanceof pSubString) {
			return ((pSubString) p_obj).length();
		} else {
			return p_obj.toString().length();
		}
	}
	/** Similar to {@link String#endsWith(String)}, but if p_obj is a <code>String</code> or <code>pSubString</code>, will not call <code>toString</code>, so will be faster.  */
	public static boolean endsWith(Object p_obj, String p_prefix) {
		if (p_obj == null) {
			return false;
		}
		if (p_prefix == null) {
			return false;
		}
		if (p_obj instanceof String) {
			return ((String) p_obj).endsWith(p_prefix);
		} else if (p_obj instanceof pSubString) {
			return ((pSubString) p_obj).endsWith(p_prefix);
		} else {
			return p_obj.toString().endsWith(p_prefix);
		}
	}
	/**
	 * Similar to {@link String#substring(int, int)} . Returns the p_obj's their substring m_data_str.substring(m_start + p_start, m_start + p_end)
	 */
	public static String substring(Object p_obj, int p_start, int p_end) {
		if (p_obj == null) {
			return null;
		}
		if (p_obj instanceof String) {
			return ((String) p_obj).substring(p_start, p_end);
		} else if (p_obj instanceof pSubString) {
			// The indices are relative to the pSubString, not to its underlying String.
			return ((pSubString) p_obj).substring(p_start, p_end);
		} else {
			return p_obj.toString().substring(p_start, p_end);
		}
	}
	/**
	 * Similar to {@link String#substring(int)} . Returns the p_obj's their substring from <code>m_start</code> + <code>p_start</code> to <code>m_end</code>
	 */
	public static String substring(Object p_obj, int p_start) {
		if (p_obj == null) {
			return null;
		}
		if (p_obj instanceof String) {
			return ((String) p_obj).substring(p_start);
		} else if (p_obj instanceof pSubString) {
			return ((pSubString) p_obj).substring(p_start);
		} else {
			return p_obj.toString().substring(p_start);
		}
	}
	/** Returns <code>m_data_str.charAt(m_start + index)</code> */
	@Override
	public char charAt(int index) {
		// index is relative to m_start, and callers keep it in 0..length()-1, since only the
		// underlying String's bounds are checked.
		return m_data_str.charAt(m_start + index);
	}
	/** Returns <code>toString().subSequence(p_start, p_end)</code> */
	@Override
	public CharSequence subSequence(int p_start, int p_end) {
		// Goes through toString, so the first call also caches the copied range.
		return toString().subSequence(p_start, p_end);
	}
	/** Returns <code>m_data_str.substring(m_start + p_start, m_start + p_end)</code> */
	public String substring(int p_start, int p_end) {
		// Offsets are relative: range 3..9 with 1 and 4 gives m_data_str.substring(4, 7).
		return this.m_data_str.substring(this.m_start + p_start, this.m_start + p_end);
	}
	/** Returns <code>m_data_str.substring(m_start + p_start, m_end)</code> */
	public String substring(int p_start) {
		return this.m_data_str.substring(this.m_start + p_start, this.m_end);
	}
	
	/** Similar to {@link String#concat(String)}. Always appends <code>a</code> completely, while <code>b</code> can have a substring set by <code>p_bstart</code> and <code>p_bend</code>. */
	public static String concat(String a, String b, int p_bstart, int p_bend) {
		// A null part is left out, and the range of b still applies.
		if (a == null) {
			return pCharSequenceUtil.substring(b, p_bstart, p_bend);
		}
		if (b == null) {
			return a;
		}
		int i_alen = a.length();
		if (i_alen < 0) {
			return pCharSequenceUtil.substring(b, p_bstart, p_bend);
		}
		// The range of b is checked before its length is used to size the result array.
		pString.checkRange(b, p_bstart, p_bend);
		int i_blen = (p_bend - p_bstart);
		if (i_blen < 0) {
			return a;
		}
		// The array is sized exactly, so the two getChars calls fill it completely: "ab" plus
		// range 1..3 of "xyz" gives "abyz".
		char[] i_result = new char[i_alen + i_blen];
		a.getChars(0, i_alen, i_result, 0);
		b.getChars(p_bstart, p_bend, i_result, i_alen);
		return new String(i_result);
	}
	
	/** Appending means concatenating <code>a</code> and <code>b</code> like {@link String#concat(String)}. Appends <code>b</code> completely, while <code>a</code> can have a substring set by <code>p_astart</code> and <code>p_aend</code>. */
	public static String concat(String a, int p_astart, int p_aend, String b) {
		// A null a returns b unchanged.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return pCharSequenceUtil.substring(a, p_astart, p_aend);
		}
		int i_blen = b.length();
		if (i_blen < 0) {
			return pCharSequenceUtil.substring(a, p_astart, p_aend);
		}
		pString.checkRange(a, p_astart, p_aend);
		int i_alen = (p_aend - p_astart);
		if (i_alen < 0) {
			return b;
		}
		char[] i_result = new char[i_alen + i_blen];
		a.getChars(p_astart, p_aend, i_result, 0);
		b.getChars(0, i_blen, i_result, i_alen);
		return new String(i_result);
	}
	
	/** 
	 * Like {@link String#concat(String)} but for substrings. Both a substring of <code>a</code> and a substring of <code>b</code> will be appended to a new <code>String</code> 
	 * @return the result of <code>a.substring(p_astart, p_aend).concat(b.substring(p_bstart, p_bend))</code>
	 */
	public static String concat(String a, int p_astart, int p_aend, String b, int p_bstart, int p_bend) {
		if (a == null) {
			return pCharSequenceUtil.substring(b, p_bstart, p_bend);
		}
		if (b == null) {
			return pCharSequenceUtil.substring(a, p_astart, p_aend);
		}
		pString.checkRange(a, p_astart, p_aend);
		int i_alen = (p_aend - p_astart);
		if (i_alen < 0) {
			return pCharSequenceUtil.substring(b, p_bstart, p_bend);
		}
		pString.checkRange(b, p_bstart, p_bend);
		int i_blen = (p_bend - p_bstart);
		if (i_blen < 0) {
			return pCharSequenceUtil.substring(a, p_astart, p_aend);
		}
		char[] i_result = new char[i_alen + i_blen];
		a.getChars(p_astart, p_aend, i_result, 0);
		b.getChars(p_bstart, p_bend, i_result, i_alen);
		return new String(i_result);
	}
	/** 
	 * Like {@link #concat(String, int, int, String)} , but appends a third string at the end of the result.
	 * @return the result of <code>a.substring(p_astart, p_aend).concat(b).concat(c.substring(p_cstart, p_cend))</code>
	 */
	public static String concat(String a, int p_astart, int p_aend, String b, String c, int p_cstart, int p_cend) {
		// Null parts are dropped, and the rest goes to the two-part overload with the given ranges
		// kept.
		if (a == null) {
			// a does not need to be added at the beginning, so will be
			// b + c
			return concat(b,c,p_cstart, p_cend);
		}
		if (b == null) {
			// b does not need to be added in the middle, so will be
			// a + c
			return concat(a, p_astart, p_aend, c, p_cstart, p_cend);
		}
		if (c == null) {
			// c does not need to be added at the end, so will be
			// a + b
			return concat(a, p_astart, p_aend, b);
		}
		pString.checkRange(a, p_astart, p_aend);
		int i_alen = (p_aend - p_astart);
		if (i_alen < 0) {
			return concat(b, c, p_cstart, p_cend);
		}
		int i_blen = b.length();
		if (i_blen < 0) {
			return concat(a, p_astart, p_aend, c, p_cstart, p_cend);
		}
		pString.checkRange(c, p_cstart, p_cend);
		int i_clen = (p_cend - p_cstart);
		if (i_clen < 0) {
			return concat(a, p_astart, p_aend, b);
		}
		// Target offsets follow the order a, b, c: b starts at i_alen and c at i_alen+i_blen.
		char[] i_result = new char[i_alen + i_blen + i_clen];
		a.getChars(p_astart, p_aend, i_result, 0);
		b.getChars(0, i_blen, i_result, i_alen);
		c.getChars(p_cstart, p_cend, i_result, i_alen+i_blen);
		return new String(i_result);
	}
	/**
	 * 
	 * @return the result of <code>a.substring(astart, aend) + b.substring(bstart, bend) + c.substring(cstart, cend)</code>
	 */
	public static String concat(String a, int p_astart, int p_aend, String b, int p_bstart, int p_bend, String c, int p_cstart, int p_cend) {
		// Null parts are dropped, and the rest goes to the two-part overload with the given ranges
		// kept.
		if (a == null) {
			// a does not need to be added at the beginning, so will be
			// b + c
			return concat(b,p_bstart,p_bend, c,p_cstart, p_cend);
		}
		if (b == null) {
			// b does not need to be added in the middle, so will be
			// a + c
			return concat(a, p_astart,p_aend, c,p_cstart, p_cend);
		}
		if (c == null) {
			// c does not need to be added at the end, so will be
			// a + b
			return concat(a, p_astart,p_aend, b, p_bstart,p_bend);
		}
		pString.checkRange(a, p_astart, p_aend);
		int i_alen = (p_aend - p_astart);
		if (i_alen < 0) {
			// a does not need to be added at the begin
			return concat(b,c,p_cstart, p_cend);
		}
		pString.checkRange(b, p_bstart, p_bend);
		int i_blen = (p_bend - p_bstart);
		if (i_blen < 0) {
			// b does not need to be added in the middle, so will be
			// a + c
			return concat(a, p_astart,p_aend, c,p_cstart, p_cend);
		}
		pString.checkRange(c, p_cstart, p_cend);
		int i_clen = (p_cend - p_cstart);
		if (i_clen < 0) {
			// c does not need to be added at the end
			return concat(a, p_astart,p_aend, b);
		}
		char[] i_result = new char[i_alen + i_blen + i_clen];
		a.getChars(p_astart, p_aend, i_result, 0);
		b.getChars(p_bstart, p_bend, i_result, i_alen);
		c.getChars(p_cstart, p_cend, i_result, i_alen+i_blen);
		return new String(i_result);
	}
	/**
	 * Concatenates a substring of <code>a</code>, <code>b</code>, a substring of <code>c</code> and <code>d</code> using a pStringBuilder.
	 */
	public static String concat(String a, int p_astart, int p_aend, String b, String c, int p_cstart, int p_cend, String d) {
		// There is no null handling here: c and d have length() called to size the builder, so
		// they must be non-null.
		pStringBuilder i_result = new pStringBuilder(
				(p_aend-p_astart)
				+c.length()
				+(p_cend-p_cstart)
				+d.length()
				);
		i_result.append(a, p_astart, p_aend);
		i_result.append(b);
		i_result.append(c, p_cstart, p_cend);
		i_result.append(d);
		return i_result.toString();
	}
	/**
	 * Concatenates <code>a</code>, a substring of <code>b</code>, <code>c</code> and a substring of <code>d</code> using a pStringBuilder.
	 */
	public static String concat(String a, String b, int p_bstart, int p_bend, String c, String d, int p_dstart, int p_dend) {
		// a and c must be non-null, since their length() sizes the builder.
		pStringBuilder i_result = new pStringBuilder(
				  a.length()
				+ (p_bend-p_bstart)
				+ c.length()
				+ (p_dend-p_dstart)
				);
		i_result.append(a);
		i_result.append(b, p_bstart, p_bend);
		i_result.append(c);
		i_result.append(d, p_dstart, p_dend);
		return i_result.toString();
	}
	/**
	 * Concatenates a substring of <code>a</code>, <code>b</code>, <code>c</code> and <code>d</code> using a pStringBuilder.
	 */
	public static String concat(String a, int p_astart, int p_aend, String b, String c, String d) {
		pStringBuilder i_result = new pStringBuilder(
				  (p_aend-p_astart)
				+ c.length()
				+ c.length()
				+ d.length()
				);
		i_result.append(a, p_astart, p_aend);
		i_result.append(b);
		i_result.append(c);
		i_result.append(d);
		return i_result.toString();
	}
	/**
	 * Like {@link #concat(String, String, int, int)} but has an extra string that appears at the end
	 * @return the result of <code>a.concat(b.substring(p_bstart, p_bend)).concat(c)</code>
	 */
	public static String concat(String a, String b, int p_bstart, int p_bend, String c) {
		if (a == null) {
			// a does not need to be added at the beginning, so will be
			// b + c
			return concat(b,p_bstart,p_bend,c);
		}
		if (b == null) {
			// b does not need to be added in the middle, so will be
			// a + c
			return concat(a, c);
		}
		if (c == null) {
			// c does not need to be added at the end, so will be
			// a + b
			return concat(a, b, p_bstart,p_bend);
		}
		int i_alen = a.length();
		if (i_alen < 0) {
			// a does not need to be added at the begin, so will be
			// concat(b, c)
			return concat(b,p_bstart,p_bend, c);
		}
		pString.checkRange(b, p_bstart, p_bend);
		int i_blen = p_bend - p_bstart;
		if (i_blen < 0) {
			// b does not need to be added in the middle, so will be
			// a + c
			return concat(a, c);
		}
		int i_clen = c.length();
		if (i_clen < 0) {
			// c does not need to be added at the end, so will be
			// a + b
			return concat(a, b,p_bstart,p_bend);
		}
		char[] i_result = new char[i_alen + i_blen + i_clen];
		a.getChars(0, i_alen, i_result, 0);
		b.getChars(p_bstart, p_bend, i_result, i_alen);
		c.getChars(0, i_clen, i_result, i_alen+i_blen);
		return new String(i_result);
	}
	/**
	 * A shortcut method for <code>a.concat(b)</code>.
	 */
	public static String concat(String a, String b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		int i_alen = a.length();
		if (i_alen < 0) {
			return b;
		}
		int i_blen = b.length();
		if (i_blen < 0) {
			return a;
		}
		char[] i_result = new char[i_alen + i_blen];
		a.getChars(0, i_alen, i_result, 0);
		b.getChars(0, i_blen, i_result, i_alen);
		return new String(i_result);
	}
	/**
	 * Like {@link #concat(String, String, int, int, String)} , but uses a StringBuilder.
	 */
	public static String concat(StringBuilder i_result, String a, String b, int p_bstart, int p_bend, String c) {
		// The caller owns the builder, and it is reused: it is cleared first, so its old contents
		// are lost. StringBuilder appends a null a or c as "null", while the String overloads drop
		// null parts.
		i_result.setLength(0);
		i_result.append(a);
		i_result.append(b, p_bstart, p_bend);
		i_result.append(c);
		return i_result.toString();
	}
	public static String concat(pBaseStringBuilder i_result, String a, String b, int p_bstart, int p_bend, String c) {
		i_result.setLength(0);
		i_result.append(a);
		i_result.append(b, p_bstart, p_bend);
		i_result.append(c);
		return i_result.toString();
	}
	/**
	 * Similar to {@link String#compareToIgnoreCase(String)}.
	 */
	public static int compareIgnoreCase(String s1, int p_start1, int p_end1, String s2, int p_start2, int p_end2) {
		// The ranges are not checked and must lie inside s1 and s2.
		int n1 = p_end1 - p_start1;
		int n2 = p_end2 - p_start2;
		int min = Math.min(n1, n2);
		for (int i = 0; i < min; i++) {
			char c1 = s1.charAt(p_start1+i);
			char c2 = s2.charAt(p_start2+i);
			if (c1 != c2) {
				// Some characters match only after both case conversions, so both are tried before
				// the characters count as different.
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
				if (c1 != c2) {
					c1 = Character.toLowerCase(c1);
					c2 = Character.toLowerCase(c2);
					if (c1 != c2) {
						// No overflow because of numeric promotion
						return c1 - c2;
					}
				}
			}
		}
		// When one range is a prefix of the other, the shorter one sorts first: 3 against 5
		// characters gives -2.
		return n1 - n2;
	}
	/**
	 * Compares case-insensitively; runs of digits are compared by their numeric value and sort before other characters.
	 */
	public static int compareToLogicalIgnoreCase(String p_a, int p_starta, int max_a, String p_b, int p_startb, int max_b) {
		// Null on either side counts as equal.
		if (p_a == null || p_b == null) {
			return 0;
		}
		// max_a and max_b are exclusive end indices in p_a and p_b, not lengths.
		int ia = p_starta;
		int ib = p_startb;
		while (ia < max_a && ib < max_b) {
			char i_ca = p_a.charAt(ia);
			char i_cb = p_b.charAt(ib);
			if (Character.isDigit(i_ca)) {
				if (!Character.isDigit(i_cb)) {
					// A digit sorts before any non-digit at the same position.
					return -1; // numbers are first
				} else {
					// Digit runs are compared by the values prefixToPositiveLong returns, not
					// character by character.
					long la = pString.prefixToPositiveLong(p_a, ia);
					long lb = pString.prefixToPositiveLong(p_b, ib);
					
					if (la < lb) {
						return -1;
					}
					if (la > lb) {
						return 1;
					}
					// skip the digits, continue at the next character
					while (ia < max_a && Character.isDigit(p_a.charAt(ia))) {
						ia++;
					}
					while (ib < max_b && Character.isDigit(p_b.charAt(ib))) {
						ib++;
					}
				}
			} else {
				if (Character.isDigit(i_cb)) {
					return 1; // numbers are first
				}
				// Characters are compared in lower case only, without the upper-case step of
				// compareIgnoreCase.
				i_ca = Character.toLowerCase(i_ca);
				i_cb = Character.toLowerCase(i_cb);
				if (i_ca > i_cb) {
					return 1;
				} else if (i_ca < i_cb) {
					return -1;
				} else {
					++ia;
					++ib;
				}
			}
		}
		// The side that runs out first sorts first.
		if (ia >= max_a && ib >= max_b) {
			return 0;
		} else if (ia >= max_a && ib < max_b) {
			return -1;
		} else if (ia < max_a && ib >= max_b) {
			return 1;
		}
		return 0;
	}
	/**
	 * Returns <code>p_str.substring(p_start, p_end)</code> with leading and trailing whitespace removed.
	 */
	public static String trimSubstring(String p_str, int p_start, int p_end) {
		// The range is checked before trimming; an all-blank range gives "".
		pString.checkRange(p_str, p_start, p_end);
		return pString.trim(p_str, p_start, p_end);
	}
	/**
	 * like {@link #trimSubstring(String, int, int)} but up to the end of <code>p_str</code>
	 */
	public static String trimSubstring(String p_str, int p_start) {
		pString.checkRange(p_str, p_start, p_str.length());
		return pString.trim(p_str, p_start, p_str.length());
	}
}
