/*
 * Splits text into trimmed, non-empty tokens, in the same way across every entry point. indexOfSep
 * finds a separator, trimStart and trimEnd shrink the piece before it, and pieces that are empty
 * after trimming are skipped. The scanning state is an int array that the caller owns. Slot 0 is
 * the cursor, slots 1 and 2 hold the bounds of the last token found, and the auto-separator form
 * adds the separator in slot 3. The instance form, the iterator class, the protected base class
 * and the split helpers all repeat calls to nextToken or nextSubstring until those report nothing
 * more.
 */
package tv.selridor.ptools.string;

import java.util.Iterator;
import java.util.NoSuchElementException;

import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;

public class pStringTrimTokenizer
{
	/**
	 * Base for classes that take each trimmed, non-empty token of a text in turn: parseTokens
	 * calls processToken with the token's bounds until the tokens run out or it returns false.
	 */
	public static abstract class pStringTrimTokenizer_Protected
	{
		protected abstract boolean processToken(CharSequence p_str, int p_start, int p_end);

		protected void parseTokens(CharSequence p_str, int p_start, int p_end, char p_sep)
		{
			// The cursor starts at p_start, so the scan covers only the range [p_start, p_end).
			final int[] i_data = nextSubstringData(p_start, p_end);
			while (nextSubstring(p_str, p_start, p_end, p_sep, i_data))
			{
				if (!processToken(p_str, i_data[1], i_data[2]))
				{
					return;
				}
			}
		}
	}

	/**
	 * Reusable iteration over the trimmed, non-empty tokens of a text: init returns this object,
	 * which iterates once over the tokens given.
	 */
	public static class pStringTrimToken implements Iterable<CharSequence>, Iterator<CharSequence>
	{
		/**
		 * The text, separator and cursor set by init. next reads them.
		 */
		private CharSequence m_str;
		private char m_sep;
		/**
		 * Cursor and bounds for nextSubstring. Slots 1 and 2 already hold the token that next will
		 * return.
		 */
		private final int[] m_data = nextSubstringData();
		/**
		 * Holds the result of the last nextSubstring call, fetched one step ahead so hasNext does
		 * no work.
		 */
		private boolean m_has_next;

		public pStringTrimToken init(CharSequence p_str, char p_sep)
		{
			m_str = p_str;
			m_sep = p_sep;
			m_data[0] = 0;
			// Looks ahead for the first token now. An empty or null text leaves hasNext false.
			m_has_next = nextSubstring(p_str, p_sep, m_data);
			return this;
		}

		@Override
		public Iterator<CharSequence> iterator()
		{
			// Returns this object itself. A for-each loop uses up the tokens, and only another
			// init starts them again.
			return this;
		}

		@Override
		public boolean hasNext()
		{
			return m_has_next;
		}

		@Override
		public CharSequence next()
		{
			if (!m_has_next)
			{
				throw new NoSuchElementException();
			}
			// The subsequence has to be taken before the look-ahead below writes over m_data[1]
			// and m_data[2].
			final CharSequence i_result = m_str.subSequence(m_data[1], m_data[2]);
			m_has_next = nextSubstring(m_str, m_sep, m_data);
			return i_result;
		}
	}

	private String p_list;
	/**
	 * Only the cursor slot is needed, because the static nextToken reads and writes p_data[0] and
	 * nothing else.
	 */
	private int[] p_data = new int[1];
	private char m_data_sep;
	
	public pStringTrimTokenizer(String p_str, char p_sep)
	{
		p_list = p_str;
		m_data_sep = p_sep;
	}
	
	public String nextToken()
	{
		return nextToken(p_list, m_data_sep, p_data);
	}
	
	/**
	 * Counts every token in the whole string, whether or not nextToken has already been called.
	 */
	public int countTokens()
	{
		return countTokens(p_list, m_data_sep);
	}
	
	/**
	 * Trims each piece between separators and skips the ones left empty. For " a , ,b " with ','
	 * starting from 0, the calls return "a", then "b" with the cursor at 8, then null.
	 */
	public static String nextToken(String p_str, char p_sep, int[] p_data)
	{
		if (p_str == null)
		{
			return null;
		}
		final int len = p_str.length();

		int s;
		int e;
		int offset = p_data[0];
		
		if (offset < len)
		{
			int i_pos;
			while ((i_pos = indexOfSep(p_str, offset, len, p_sep)) >= 0)
			{
				s = pString.trimStart(p_str, offset, i_pos);
				e = pString.trimEnd(p_str, offset, i_pos);
				offset = p_data[0] = i_pos + 1;
				
				if (e > s)
				{
					return p_str.substring(s, e);
				}
			}
			s = pString.trimStart(p_str, offset, len);
			e = pString.trimEnd(p_str, offset, len);
			offset = p_data[0] = len;
			
			if (e > s)
			{
				return p_str.substring(s, e);
			}
		}
		
		return null;
	}
	
	/**
	 * Slot 0 is the cursor, and slots 1 and 2 receive the start and end of each token.
	 */
	public static int[] nextSubstringData()
	{
		return new int[3];
	}

	/**
	 * The cursor starts at p_start, as the range form of nextSubstring expects. p_end is not
	 * stored.
	 */
	public static int[] nextSubstringData(int p_start, int p_end)
	{
		int i_result[] = new int[3];
		i_result[0] = p_start;
		return i_result;
	}
	
	/**
	 * Returns a four-slot state array: slot 0 is the cursor and slot 3 is the separator. If the
	 * text starts with anything other than a letter, a digit or one of "-_.([{*", that first
	 * character is the separator and the cursor moves past it. For example, "|a|b" gives '|' with
	 * the cursor at 1. An empty range, or text starting with one of those characters, gives ','
	 * instead.
	 */
	public static int[] nextSubStringDataAutoSeparator(CharSequence p_str, int p_start, int p_end)
	{
		p_start = pString.trimStart(p_str, p_start, p_end);
		final int i_len = p_end - p_start;
		if (i_len < 1)
		{
			int i_result[] = new int[4];
			i_result[0] = p_start;
			i_result[3] = ',';
			return i_result;
		}
		
		if (Character.isLetter(p_str.charAt(p_start)))
		{
			// default ',' separator when the first character is a letter
			int i_result[] = new int[4];
			i_result[0] = p_start;
			i_result[3] = ',';
			return i_result;
		}
		if (Character.isDigit(p_str.charAt(p_start)))
		{
			// default ',' separator when the first character is a digit
			int i_result[] = new int[4];
			i_result[0] = p_start;
			i_result[3] = ',';
			return i_result;
		}
		if ("-_.([{*".indexOf(p_str.charAt(p_start)) >= 0)
		{
			// default ',' separator when starting with '-', '_', '.', '(', '[', '{' or '*'
			int i_result[] = new int[4];
			i_result[0] = p_start;
			i_result[3] = ',';
			return i_result;
		}
		
		// use the first character as separator
		int i_result[] = new int[4];
		i_result[0] = p_start + 1;
		i_result[3] = p_str.charAt(p_start);
		return i_result;
	}
	
	/**
	 * Sets the cursor back to p_start and clears the last bounds, so the same array can scan
	 * again.
	 */
	public static void resetSubstringData(int p_start, int p_end, int p_data[])
	{
		p_data[0] = p_start;
		p_data[1] = 0;
		p_data[2] = 0;
	}
	
	/**
	 * Works the same way as nextToken but writes the bounds instead of creating a substring. It
	 * returns false once the cursor reaches the length. p_data needs three slots.
	 */
	public static boolean nextSubstring(CharSequence p_str, char p_sep, int[] p_data)
	{
		if (p_str == null)
		{
			return false;
		}
		final int len = p_str.length();

		if (len > 0)
		{
			int s;
			int e;
			int offset = p_data[0];
			
			if (offset < len)
			{
				int i_pos;
				while ((i_pos = indexOfSep(p_str, offset, len, p_sep)) >= 0)
				{
					s = pString.trimStart(p_str, offset, i_pos);
					e = pString.trimEnd(p_str, offset, i_pos);
					offset = p_data[0] = i_pos + 1;
					
					if (e > s)
					{
						p_data[1] = s;
						p_data[2] = e;
						return true;
					}
				}
				s = pString.trimStart(p_str, offset, len);
				e = pString.trimEnd(p_str, offset, len);
				offset = p_data[0] = len;
				
				if (e > s)
				{
					p_data[1] = s;
					p_data[2] = e;
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The scan stops at p_end and not at the length of the text. p_data[0] has to be set up
	 * beforehand, for example by nextSubstringData(p_start, p_end), or the scan starts at whatever
	 * that slot holds.
	 */
	public static boolean nextSubstring(CharSequence p_str, int p_start, int p_end, char p_sep, int[] p_data)
	{
		if (p_str == null)
		{
			return false;
		}
		
		if (p_end - p_start > 0)
		{
			int s;
			int e;
			int offset = p_data[0];
			
			if (offset < p_end)
			{
				int i_pos;
				while ((i_pos = indexOfSep(p_str, offset, p_end, p_sep)) >= 0)
				{
					s = pString.trimStart(p_str, offset, i_pos);
					e = pString.trimEnd(p_str, offset, i_pos);
					offset = p_data[0] = i_pos + 1;
					
					if (e > s)
					{
						p_data[1] = s;
						p_data[2] = e;
						return true;
					}
				}
				s = pString.trimStart(p_str, offset, p_end);
				e = pString.trimEnd(p_str, offset, p_end);
				offset = p_data[0] = p_end;
				
				if (e > s)
				{
					p_data[1] = s;
					p_data[2] = e;
					return true;
				}
			}
		}
		
		return false;
	}


	/**
	 * Finds the first p_sep that is not escaped, or -1. A pair of backslashes cancels itself out.
	 * In "a\,b,c" the first ',' is skipped and 4 is returned. In "a\\\\,b" the ',' at 3 is
	 * returned.
	 */
	public static int indexOfEscaped(String p_str, char p_sep, int p_offset)
	{
		final int i_len = p_str.length();
		
		if (p_offset >= i_len)
		{
			return -1;
		}
		
		boolean i_escape = false;
		
		int c;
		for (int i = p_offset; i < i_len; i++)
		{
			switch (c = p_str.charAt(i))
			{
				case '\\':
					if (i_escape)
					{
						i_escape = false;
					} 
					else
					{
						i_escape = true;
					}
					break;
				default:
					if (i_escape)
					{
						i_escape = false;
					}
					else 
					{	
						if (p_sep == c)
						{
							return i;
						}
					}
					break;
			}
		}	
		
		return -1;
	}
	
	/**
	 * Uses a new cursor, so the call returns the first trimmed, non-empty token, or null.
	 */
	public static String firstToken(String p_str, char p_sep)
	{
		if (pString.isValid(p_str))
		{
			int i_data[] = new int[1];
			return nextToken(p_str, p_sep, i_data);
		}
		return null;
	}

	public static String firstToken(String p_str, int p_start, int p_end, char p_sep)
	{
		if (pString.isValid(p_str, p_start, p_end))
		{
			int i_data[] = nextSubstringData(p_start, p_end);
			if (nextSubstring(p_str, p_start, p_end, p_sep, i_data))
			{
				return p_str.substring(i_data[1], i_data[2]);
			}
		}
		return null;
	}
	
	/**
	 * The caller owns i_data and must have set its cursor first. On success, slots 1 and 2 hold
	 * the bounds of the token.
	 */
	public static boolean firstSubstring(String p_str, int p_start, int p_end, char p_sep, int i_data[])
	{
		if (pString.isValid(p_str, p_start, p_end))
		{
			return nextSubstring(p_str, p_start, p_end, p_sep, i_data);
		}
		return false;
	}

	/**
	 * The first call only moves the cursor past the first token. The second call returns the next
	 * one, or null when the text has fewer than two tokens.
	 */
	public static String secondToken(String p_str, char p_sep)
	{
		if (pString.isValid(p_str))
		{
			int i_data[] = new int[1];
			nextToken(p_str, p_sep, i_data);
			return nextToken(p_str, p_sep, i_data);
		}
		return null;
	}
	
	public static String secondSubstring(String p_str, int p_start, int p_end, char p_sep)
	{
		if (pString.isValid(p_str, p_start, p_end))
		{
			int i_data[] = nextSubstringData(p_start, p_end);
			if (nextSubstring(p_str, p_start, p_end, p_sep, i_data) && nextSubstring(p_str, p_start, p_end, p_sep, i_data))
			{
				return p_str.substring(i_data[1], i_data[2]);
			}
		}
		return null;
	}
	
	/**
	 * Reads two tokens with the caller's cursor. So the result is the second token counting from
	 * where that cursor already stood.
	 */
	public static boolean secondSubstring(String p_str, int p_start, int p_end, char p_sep, int i_data[])
	{
		if (pString.isValid(p_str, p_start, p_end))
		{
			if (nextSubstring(p_str, p_start, p_end, p_sep, i_data))
			{
				return nextSubstring(p_str, p_start, p_end, p_sep, i_data);
			} 
		}
		return false;
	}
	
	/**
	 * Looks for a separator only within [p_start, p_end) and returns -1 when there is none. The
	 * values 0 and 65535 select the character classes below and are never matched as literal
	 * characters.
	 */
	static int indexOfSep(CharSequence p_str, int p_start, int p_end, char p_sep)
	{
		switch (p_sep)
		{
			case 0: // Delimiters are any characters other than alphanumerics
			{
				int i_pos = -1;
				for (int i = p_start; i < p_end && i_pos < 0; i++)
				{
					if (! Character.isLetterOrDigit(p_str.charAt(i)))
					{
						i_pos = i;
						break;
					}
				}
				return i_pos;
			}
			case 65535: // Delimiters are spaces and any characters other than dot, underscore and alphanumerics
			{
				int i_pos = -1;
				for (int i = p_start; i < p_end && i_pos < 0; i++)
				{
					final char c = p_str.charAt(i);
					if (! Character.isLetterOrDigit(c) && c != '_' && c != '.')
					{
						i_pos = i;
						break;
					}
				}
				return i_pos;
			}
			default: // One character separator
			{
				return pString.indexOf(p_str, p_sep, p_start, p_end);
			}
		}
	}

	/**
	 * Uses the same splitting and trimming as nextToken. So splitToArray can size its array from
	 * this count and then fill it with nextToken.
	 */
	public static int countTokens(CharSequence p_str, char p_sep)
	{
		final int len = p_str != null ? p_str.length() : 0;
		
		if (len < 1)
		{
			return 0;
		}
		
		int s;
		int e;
		int offset = 0;
		int n = 0;

		if (offset < len)
		{
			int i_pos;
			while ((i_pos = indexOfSep(p_str, offset, len, p_sep)) >= 0)
			{
				s = pString.trimStart(p_str, offset, i_pos);
				e = pString.trimEnd(p_str, offset, i_pos);
				offset = i_pos + 1;
				
				if (e > s)
				{
					n++;
				}
			}
			s = pString.trimStart(p_str, offset, len);
			e = pString.trimEnd(p_str, offset, len);
			offset = len;
			
			if (e > s)
			{
				n++;
			}
		}
		
		return n;
	}

	public static int countTokens(CharSequence p_str, int p_start, int p_end, char p_sep)
	{
		if (p_str == null)
		{
			return 0;
		}
		
		// This range check on p_start and p_end comes first, before any part of the text is read.
		pString.checkRange(p_str, p_start, p_end);
		
		if (p_end - p_start > 0)
		{
			int s;
			int e;
			int offset = p_start;
			int n = 0;
			
			if (offset < p_end)
			{
				int i_pos;
				while ((i_pos = indexOfSep(p_str, offset, p_end, p_sep)) >= 0)
				{
					s = pString.trimStart(p_str, offset, i_pos);
					e = pString.trimEnd(p_str, offset, i_pos);
					offset = i_pos + 1;
					
					if (e > s)
					{
						n++;
					}
				}
				s = pString.trimStart(p_str, offset, p_end);
				e = pString.trimEnd(p_str, offset, p_end);
				offset = p_end;
				
				if (e > s)
				{
					n++;
				}
			}
			
			return n;
		}
		return 0;
	}
	
	/**
	 * When there are no tokens, this returns the shared pListUtil.EMPTY_STRING_LIST_ITERATOR, and
	 * a list is only made once the first token is found.
	 */
	public static pListUtil.pListIterator<String> split(String p_str, char p_sep)
	{
		pArrayListUtil.pArrayList<String> i_list = null;
		
		String i_token = null;
		int[] i_data = new int[1];
		
		while ((i_token = nextToken(p_str, p_sep, i_data)) != null)
		{
			if (i_list == null)
			{
				i_list = new pArrayListUtil.pOptimizedArrayList<String>();
			}
			i_list.add(i_token);
		}
		
		return (i_list != null ? i_list : pListUtil.EMPTY_STRING_LIST_ITERATOR);
	}

	/**
	 * Always returns a new list, which is empty when there are no tokens.
	 */
	public static pArrayListUtil.pArrayList<String> splitToArrayList(String p_str, char p_sep)
	{
		pArrayListUtil.pArrayList<String> i_list = new pArrayListUtil.pOptimizedArrayList<>();
		
		String i_token = null;
		int[] i_data = new int[1];
		
		while ((i_token = nextToken(p_str, p_sep, i_data)) != null)
		{
			i_list.add(i_token);
		}
		
		return i_list;
	}

	/**
	 * Goes through the text twice: once to count and size the array, and once to fill it. When the
	 * count is zero, the empty array is returned without the second pass.
	 */
	public static String[] splitToArray(String p_str, char p_sep)
	{
		String[] i_result = new String[countTokens(p_str, p_sep)];
		
		if (i_result.length > 0)
		{
			String i_token = null;
			int i_pos = 0;
			int[] i_data = new int[1];
			
			while ((i_token = nextToken(p_str, p_sep, i_data)) != null)
			{
				i_result[i_pos] = i_token;
				i_pos++;
			}
			
			return i_result;
		}
		
		return i_result;
	}
	
	/**
	 * Compares each token in place by its bounds, ignoring case, without making substrings.
	 * Returns true at the first match.
	 */
	public static boolean listContainsIgnoreCase(String p_str, char p_sep, String p_model)
	{
		if (! pString.isValid(p_str))
		{
			return false;
		}
		int[] i_data = nextSubstringData();
		while (nextSubstring(p_str, p_sep, i_data))
		{
			if (pString.equalsIgnoreCase(p_str, i_data[1], i_data[2], p_model))
			{
				return true;
			}
		}
		return false;
	}
}
