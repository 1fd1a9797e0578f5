/*
 * Reads values from the first element of an HTML body whose type attribute is application/ld+json,
 * using text search instead of a JSON parser. Each lookup builds a key pattern that starts with a
 * comma and has no space around the colon, so a key that opens its object, or JSON written with
 * spaces, is not found. Strings are JSON-decoded, arrays come back as raw text, and integers are
 * scanned digit by digit.
 */
package tv.selridor.fwrk.media.library.provider;

import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHTMLUtil;

public class pJSONLD {

	private pJSONLD()
	{
		super();
	}

	public static CharSequence getValue(CharSequence p_body, CharSequence p_name)
	{
		String i_ld;

		i_ld = pString.valueOf(pHTMLUtil.getElementValueByAttribute(p_body.toString(), 0, "type", "application/ld+json"), null);
		return getValueFromJSON(i_ld, p_name);
	}
	public static CharSequence getArrayValue(CharSequence p_body, CharSequence p_name)
	{
		String i_ld;

		i_ld = pString.valueOf(pHTMLUtil.getElementValueByAttribute(p_body.toString(), 0, "type", "application/ld+json"), null);
		// Returns the raw text up to the first ']', so ,"genre":["Drama","Comedy"] gives
		// "Drama","Comedy" with the quotes kept.
		if (pString.isValid(i_ld))
		{
			String i_value;
			int i_pos;

			i_value = new StringBuilder(",\"").append(p_name).append("\":[").toString();
			i_pos = ((String)i_ld).indexOf(i_value);
			if (i_pos > 0)
			{
				int i_end;

				i_end = ((String)i_ld).indexOf(']', i_pos + i_value.length());
				if (i_end > 0)
					return ((String)i_ld).substring(i_pos + i_value.length(), i_end);
			}
		}
		return null;
	}
	public static CharSequence getValueFromJSON(String i_ld, CharSequence p_name)
	{
		if (pString.isValid(i_ld))
		{
			String i_value;
			int i_pos;

			i_value = new StringBuilder(",\"").append(p_name).append("\":\"").toString();
			i_pos = ((String)i_ld).indexOf(i_value);
			if (i_pos > 0)
			{
				int i_end;

				// The value ends at the next unescaped quote character and is then JSON-decoded.
				i_end = i_pos + i_value.length();
				while ((i_end = ((String)i_ld).indexOf('"', i_end)) > 0 && isEscaped(i_ld, i_end))
					i_end++;
				if (i_end > 0)
					return pJSON.decodeJSON(i_ld, i_pos + i_value.length(), i_end);
			}
		}
		return null;
	}
	/**
	 * Counts the backslashes just before the quote: after a\" the single backslash escapes the
	 * quote, while after a\\" the two backslashes cancel out and the quote ends the value.
	 */
	private static boolean isEscaped(String p_text, int p_pos)
	{
		int i_count = 0;

		while (p_pos - 1 - i_count >= 0 && p_text.charAt(p_pos - 1 - i_count) == '\\')
			i_count++;
		return (i_count & 1) == 1;
	}
	public static int getIntValueFromJSON(String i_ld, CharSequence p_name)
	{
		if (pString.isValid(i_ld))
		{
			String i_value;
			int i_pos;

			// Accepts an optional minus sign followed by digits, so ,"count":-42, yields -42; a
			// missing key gives -1, which cannot be told apart from a stored -1.
			i_value = new StringBuilder(",\"").append(p_name).append("\":").toString();
			i_pos = i_ld.indexOf(i_value);
			if (i_pos > 0)
			{
				int i_end;
				char c;

				i_end = i_pos+i_value.length();
				c = i_ld.charAt(i_end);
				if (c=='-')
					i_end++;
				for(;;)
				{
					c = i_ld.charAt(i_end);
					if ('0'<=c && c<='9')
						i_end++;
					else
						return pIntegerUtil.parseInt(i_ld, i_pos + i_value.length(), i_end, 10);
				}
			}
		}
		return -1;
	}
}
