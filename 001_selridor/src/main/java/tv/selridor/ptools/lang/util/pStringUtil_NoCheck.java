/*
 * Trims whitespace and control characters from index ranges of character sequences, and builds
 * strings from char-array ranges. Strings equal to "true", "false", " " or "0" come back as
 * literals; anything else is matched against a dictionary before a new string is allocated. trim
 * runs trimStart first and passes its result as the lower limit of trimEnd, so the two scans never
 * cross. Nothing checks the ranges.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.string.pString;

public class pStringUtil_NoCheck
{
	private pStringUtil_NoCheck() {}

	public static int trimStart(CharSequence p_str, int p_offset, int p_endIndex)
	{
		if(p_offset == p_endIndex)
			return p_offset;

		while(p_offset < p_endIndex)
		{
			final char c = p_str.charAt(p_offset);
			switch(c)
			{
				case 0x0009: // \t
				case 0x0020: // space
				case 0x000A: // \n
				case 0x000D: // \r

				case 0x00A0:
				case 0x200B:

					++p_offset;
					break;

				default:
					if(c < ' ')
						++p_offset;
					else
						return p_offset;
			}
		}

		return p_offset;
	}

	public static int trimEnd(CharSequence p_str, int p_offset, int p_endIndex)
	{
		while(p_endIndex > p_offset)
		{
			// The end is exclusive, so the char before p_endIndex is tested; "ab  " over 0..4
			// yields 2.
			final char c = p_str.charAt(p_endIndex - 1);
			switch(c)
			{
				case 0x0009: // \t
				case 0x0020: // space
				case 0x000A: // \n
				case 0x000D: // \r

				case 0x00A0:
				case 0x200B:

					--p_endIndex;
					break;

				default:
					if(c < ' ')
						--p_endIndex;
					else
						return p_endIndex;
			}
		}

		return p_endIndex;
	}

	public static String trim(String p_str, int p_start, int p_end)
	{
		final int p_trimmedStart = trimStart(p_str, p_start, p_end);
		return pCharSequenceUtil.substring(p_str,
			p_trimmedStart,
			trimEnd(p_str, p_trimmedStart, p_end));
	}

	public static String create(char[] s, int p_start, int p_end)
	{
		return create(s, p_start, p_end, null);
	}

	public static String create(char[] s, int p_start, int p_end, String[] p_dictionary)
	{
		final int p_len = p_end - p_start;
		// An empty range returns here before s[p_start] is read.
		if(p_len == 0)
			return "";

		switch(s[p_start])
		{
			case 't':
				if(p_len == 4)
				{
					if(s[p_start + 1] == 'r'
						&& s[p_start + 2] == 'u'
						&& s[p_start + 3] == 'e')
					{
						return "true";
					}
				}
				break;

			case 'f':
				if(p_len == 5)
				{
					if(s[p_start + 1] == 'a'
						&& s[p_start + 2] == 'l'
						&& s[p_start + 3] == 's'
						&& s[p_start + 4] == 'e')
					{
						return "false";
					}
				}
				break;

			case ' ':
				if(p_len == 1)
					return " ";
				break;

			case '0':
				if(p_len == 1)
					return "0";
				break;

			case '1': case '2':
			case '3': case '4': case '5':
			case '6': case '7': case '8': case '9':

				// Only text starting with 1-9 is parsed; a positive result is rebuilt by
				// pString.toString, otherwise the dictionary is tried.
				int i = pIntegerUtil_NoCheck.parseInt(s, p_start, p_end, 10, -1);
				if(i > 0)
					return pString.toString(i);
		}

		if(p_dictionary != null)
		{
			for(String p : p_dictionary)
			{
				if(p_len == p.length())
				{
					int i;
					// The first entry of equal length with all chars equal wins; a full match
					// leaves i at p_end.
					for(i = p_start; i < p_end; ++i)
					{
						if(s[i] != p.charAt(i - p_start))
							break;
					}
					if(i >= p_end)
						return p;
				}
			}
		}

		return new String(s, p_start, p_len);
	}
}
