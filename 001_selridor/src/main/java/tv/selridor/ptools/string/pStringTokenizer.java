/*
 * Splits text into tokens, either at once into a list that callers then read with a cursor, or
 * lazily through static helpers that carry the cursor in a caller-owned int array. The
 * constructors fill m_tokens one time. After that, nextToken and hasMoreTokens walk m_index
 * through the list, and rewind sets it back to the start. Every splitting path drops empty pieces.
 * The only exception is nextSubstring when empty pieces are allowed. The escape and unescape
 * helpers let a separator character be written inside a token by putting a backslash before it.
 */
package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.util.pArrayListUtil;

public class pStringTokenizer
{
	/**
	 * Filled only by the constructors. Later, safe can trim entries in place or remove them.
	 */
	private pArrayListUtil.pArrayList<String> m_tokens = new pArrayListUtil.pOptimizedArrayList<String>();
	/**
	 * Position of the next token that nextToken returns. It counts from 0 up to m_tokens.size().
	 */
	private int m_index = 0;
	
	public pStringTokenizer(String p_str, String[] p_seps)
	{
		this(p_str, p_seps, false);
	}
	
	/**
	 * Each time around the loop, any text before the nearest separator becomes a token, and the
	 * separator itself is then cut off. When several separators match at the same place, the first
	 * one in p_seps wins, not the longest.
	 */
	public pStringTokenizer(String p_str, String[] p_seps, boolean p_ignorecase)
	{
		int i_pos;
		while ((i_pos = pString.indexOf(p_str, p_seps, p_ignorecase)) >= 0)
		{
			if (i_pos > 0)
			{
				m_tokens.add(p_str.substring(0, i_pos));
			}
			// This keeps the separator at the front of p_str, so the loop below can find out which
			// separator matched and how long it is.
			p_str = p_str.substring(i_pos);
			
			for (int i = 0; i < p_seps.length; i++)
			{
				if (p_ignorecase && pString.startsWithIgnoreCase(p_str, p_seps[i]))
				{
					p_str = p_str.substring(p_seps[i].length());
					break;
				}
				
				if (p_str.startsWith(p_seps[i]))
				{
					p_str = p_str.substring(p_seps[i].length());
					break;
				}
			}
		}
		if (p_str.length() > 0)
		{
			m_tokens.add(p_str);
		}
	}
	
	/**
	 * Empty pieces are never added. For example, "a--b-" with "-" gives "a" and "b".
	 */
	public pStringTokenizer(String p_str, String p_sep, boolean p_ignorecase)
	{
		int i_pos;
		while ((i_pos = pString.indexOf(p_str, p_sep, p_ignorecase)) >= 0)
		{
			if (i_pos > 0)
			{
				m_tokens.add(p_str.substring(0, i_pos));
			}
			p_str = p_str.substring(i_pos + p_sep.length());
		}
		if (p_str.length() > 0)
		{
			m_tokens.add(p_str);
		}
	}
	
	/**
	 * With p_escape set, a backslash makes the next character literal. For "a\,b,c" with ',' the
	 * tokens are "a,b" and "c". As long as there are no escapes, a token is a plain substring from
	 * i_pos. After the first escape, the token is built in i_token from the text before the
	 * backslash plus every character that follows.
	 */
	public pStringTokenizer(String p_str, char p_sep, boolean p_escape)
	{
		boolean i_escape = false;
		boolean i_escaped = false;
		
		int i_pos = 0;
		
		pStringBuilder i_token = null;
		
		final int i_length = p_str.length();
		int c;
		for (int i = 0; i < i_length; i++)
		{
			switch (c = p_str.charAt(i))
			{
				case '\\':
					if (i_escape)
					{
						if (i_token == null)
						{
							i_token = new pStringBuilder();
							// This copies the token's text that comes before the escaping
							// backslash, leaving the backslash out. The guard skips the copy when
							// the backslash opens the token.
							if (i_pos < i - 1)
							{
								i_token.append(p_str, i_pos, i - 1);
							}
						}
						i_token.append((char) c);
						i_escaped = true;
						i_escape = false;
					}
					else if (p_escape)
					{
						i_escape = true;
					}
					else if (i_token != null)
					{
						i_token.append((char) c);
					}
					break;
				default:
					if (i_escape)
					{
						if (i_token == null)
						{
							i_token = new pStringBuilder();
							if (i_pos < i - 1)
							{
								i_token.append(p_str, i_pos, i - 1);
							}
						}
						i_token.append((char) c);
						i_escaped = true;
						i_escape = false;
					}
					else if (p_sep == c)
					{
						// Once a token holds an escape, it lives in i_token and not in p_str. So
						// it is added from there, and the builder is dropped so the next token can
						// start over.
						if (i_escaped)
						{
							if (i_token != null && i_token.length() > 0)
							{
								m_tokens.add(i_token.toString());
							}
							i_token = null;
							i_escaped = false;
							i_escape = false;
						}
						else if (i_pos < i)
						{
							m_tokens.add(p_str.substring(i_pos, i));
						}
						
						i_pos = i + 1;
					}
					else
					{
						if (i_token != null)
						{
							i_token.append((char) c);
						}
					}
					break;
			}
		}
		// This flushes the last token in the same way as at a separator. A plain token runs to the
		// end of the text. An escaped token is taken from its builder.
		if (i_escaped)
		{
			if (i_token != null && i_token.length() > 0)
			{
				m_tokens.add(i_token.toString());
			}
		}
		else if (i_pos < i_length)
		{
			m_tokens.add(p_str.substring(i_pos));
		}
	}
	
	/**
	 * Gives the total number of tokens, not how many are left. It does not change after nextToken
	 * is called.
	 */
	public int countTokens()
	{
		return m_tokens.size();
	}
	
	/**
	 * Returns null, and does not throw, once every token has been read.
	 */
	public String nextToken()
	{
		if (hasMoreTokens())
		{
			String i_result = m_tokens.get(m_index);
			m_index++;
			return i_result;
		}
		return null;
	}
	
	public boolean hasMoreTokens()
	{
		if (m_index < countTokens())
		{
			return true;
		}
		return false;
	}
	
	public void rewind()
	{
		m_index = 0;
	}
	
	/**
	 * Trims every token and drops any that pString.isValid rejects. When an entry is removed, both
	 * i and i_len step back by one, so the entry that slides into slot i is still checked. Returns
	 * this so calls can be chained.
	 */
	public pStringTokenizer safe()
	{
		int i_len = m_tokens.size();
		for (int i = 0; i < i_len; i++)
		{
			String i_token = m_tokens.get(i).trim();
			if (pString.isValid(i_token))
			{
				m_tokens.set(i, i_token);
			}
			else
			{
				m_tokens.remove(i);
				i--;
				i_len--;
			}
		}
		return this;
	}

	/**
	 * Copies the range [p_offset, p_end) and drops escaping backslashes. "\\\\" becomes one
	 * backslash, and "\\," becomes ",". A lone backslash at the end is dropped.
	 */
	public static CharSequence unescape(String p_str, int p_offset, int p_end)
	{
		final int i_len = p_str.length();
		
		if (p_offset >= i_len)
		{
			return "";
		}
		
		boolean i_escape = false;
		
		pStringBuilder i_token = new pStringBuilder();
		
		int c;
		for (int i = p_offset; i < p_end; i++)
		{
			switch (c = p_str.charAt(i))
			{
				case '\\':
					if (i_escape)
					{
						i_token.append("\\");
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
					i_token.append((char) c);
					break;
			}
		}
		
		return i_token;
	}
	
	/**
	 * This is the reverse of the escaping constructor: each backslash is doubled and a backslash
	 * goes before each p_sep. For example, "a,b" with ',' becomes "a\,b". The builder is only made
	 * when the first character needs escaping, and the text before it is copied at that point.
	 * When nothing needs escaping, p_str itself is returned.
	 */
	public static String escape(String p_str, char p_sep)
	{
		pStringBuilder i_result = null;
		
		int c;
		final int i_length = p_str.length();
		for (int i = 0; i < i_length; i++)
		{
			switch (c = p_str.charAt(i))
			{
				case '\\':
					if (i_result == null)
					{
						i_result = new pStringBuilder();
						if (i > 0)
						{
							i_result.append(p_str, 0, i);
						}
					}
					i_result.append("\\\\");
					break;
				default:
					if (p_sep == c)
					{
						if (i_result == null)
						{
							i_result = new pStringBuilder();
							if (i > 0)
							{
								i_result.append(p_str, 0, i);
							}
						}
						i_result.append('\\');
						i_result.append(p_sep);
					}
					else if (i_result != null)
					{
						i_result.append((char) c);
					}
					break;
			}
		}
		return (i_result == null || i_result.length() <= 0) ? p_str : i_result.toString();
	}
	
	/**
	 * Writes the escaped form of p_str onto the end of i_result, using the same rules as the
	 * String version. Each plain character is appended as it is met, so the prefix copy inside the
	 * started checks only runs when a special character comes first.
	 */
	public static void escape(StringBuilder i_result, String p_str, char p_sep)
	{
		boolean started = false;
		int c;
		final int i_length = p_str.length();
		for (int i = 0; i < i_length; i++)
		{
			switch (c = p_str.charAt(i))
			{
				case '\\':
				{
					if (! started)
					{
						started = true;
						if (i > 0)
						{
							i_result.append(p_str, 0, i);
						}
					} 
					i_result.append("\\\\");
					break;
				}
				default:
					if (p_sep == c)
					{
						if (! started)
						{
							started = true;
							if (i > 0)
							{
								i_result.append(p_str, 0, i);
							}
						}
						i_result.append('\\');
						i_result.append(p_sep);
					}
					else if (i_result != null)
					{
						started = true;
						i_result.append((char) c);
					}
					break;
			}
		}
	}

	public static void escape(pAppendable i_result, String p_str, char p_sep)
	{
		boolean started = false;
		int c;
		final int i_length = p_str.length();
		for (int i = 0; i < i_length; i++)
		{
			switch (c = p_str.charAt(i))
			{
				case '\\':
					if (! started)
					{
						started = true;
						if (i > 0)
						{
							i_result.append(p_str, 0, i);
						}
					} 
					i_result.append("\\\\");
					break;
				default:
					if (p_sep == c)
					{
						if (! started)
						{
							started = true;
							if (i > 0)
							{
								i_result.append(p_str, 0, i);
							}
						}
						i_result.append('\\');
						i_result.append(p_sep);
					}
					else if (i_result != null)
					{
						started = true;
						i_result.append((char) c);
					}
					break;
			}
		}
	}
	
	/**
	 * p_data[0] is the read cursor, and it is moved past each piece it looks at. Empty pieces are
	 * skipped. For "a,,b" starting from 0, the calls return "a", then "b" with the cursor at 4,
	 * then null. A null p_str acts like an empty string.
	 */
	public static String nextToken(String p_str, int p_sep, int[] p_data)
	{
		final int len = p_str != null ? p_str.length() : 0;
		
		int s;
		int e;
		int offset = p_data[0];
			
		if (offset < len)
		{
			int i_pos;
			while ((i_pos = p_str.indexOf(p_sep, offset)) >= 0)
			{
				s = offset;
				e = i_pos;
				offset = p_data[0] = i_pos + 1;
				
				if (e > s)
				{
					return p_str.substring(s, e);
				}
			}
			s = offset;
			e = len;
			offset = p_data[0] = len;
			
			if (e > s)
			{
				return p_str.substring(s, e);
			}
		}
		
		return null;
	}

	/**
	 * On success this writes the token bounds into p_data[1] and p_data[2], so p_data must have at
	 * least three slots. With p_allowempty set, empty pieces between separators are reported. An
	 * empty piece after a trailing separator is not, because the cursor is then already at len.
	 */
	public static boolean nextSubstring(String p_str, char p_sep, int[] p_data, boolean p_allowempty)
	{
		final int len = p_str != null ? p_str.length() : 0;
		
		int s;
		int e;
		int offset = p_data[0];
			
		if (offset < len)
		{
			int i_pos;
			while ((i_pos = p_str.indexOf(p_sep, offset)) >= 0)
			{
				s = offset;
				e = i_pos;
				offset = p_data[0] = i_pos + 1;
				
				if (e > s || (p_allowempty && e >= s))
				{
					p_data[1] = s;
					p_data[2] = e;
					return true;
				}
			}
			s = offset;
			e = len;
			offset = p_data[0] = len;
			
			if (e > s || (p_allowempty && e >= s))
			{
				p_data[1] = s;
				p_data[2] = e;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Has the same scan as nextToken, but starts from 0 with a local cursor. So it returns the
	 * first non-empty piece, or null.
	 */
	public static String firstToken(String p_str, int p_sep)
	{
		final int len = p_str != null ? p_str.length() : 0;
		
		int s;
		int e;
		int offset = 0;
			
		if (offset < len)
		{
			int i_pos;
			while ((i_pos = p_str.indexOf(p_sep, offset)) >= 0)
			{
				s = offset;
				e = i_pos;
				offset = i_pos + 1;
				
				if (e > s)
				{
					return p_str.substring(s, e);
				}
			}
			s = offset;
			e = len;
			offset = len;
			
			if (e > s)
			{
				return p_str.substring(s, e);
			}
		}
		
		return null;
	}
	
	/**
	 * Counts only the non-empty pieces. For example, ",a,,b," gives 2.
	 */
	public static int countTokens(String p_str, int p_sep)
	{
		final int len = p_str != null ? p_str.length() : 0;
		
		int s;
		int e;
		int offset = 0;
		int n = 0;
			
		if (offset < len)
		{
			int i_pos;
			while ((i_pos = p_str.indexOf(p_sep, offset)) >= 0)
			{
				s = offset;
				e = i_pos;
				offset = i_pos + 1;
				
				if (e > s)
				{
					n++;
				}
			}
			s = offset;
			e = len;
			offset = len;
			
			if (e > s)
			{
				n++;
			}
		}
		
		return n;
	}
}
