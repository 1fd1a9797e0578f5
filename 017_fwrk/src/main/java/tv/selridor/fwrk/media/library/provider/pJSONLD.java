/*
 * Extracts values from the first element whose type attribute is application/ld+json, using plain
 * string search instead of a JSON parser. getValue and getArrayValue take an HTML body and locate
 * that block first, while the FromJSON methods take the JSON text directly. Every search needs
 * compact JSON with no whitespace between the quoted key, the colon and the value. A missing key
 * gives null, except in getIntValueFromJSON, which returns -1.
 */
package tv.selridor.fwrk.media.library.provider;

import java.util.ArrayList;
import java.util.List;

import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHTMLUtil;

public class pJSONLD
{

	private pJSONLD()
	{
	}

	public static CharSequence getValue(CharSequence p_body, CharSequence p_name)
	{
		// p_body must not be null, since toString is called on it; a page without the block gives
		// null.
		String i_ld = pString.valueOf(pHTMLUtil.getElementValueByAttribute(
				p_body.toString(), 0, "type", "application/ld+json"), null);
		return getValueFromJSON(i_ld, p_name);
	}

	public static CharSequence getArrayValue(CharSequence p_body, CharSequence p_name)
	{
		String i_ld = pString.valueOf(pHTMLUtil.getElementValueByAttribute(
				p_body.toString(), 0, "type", "application/ld+json"), null);
		return getArrayValueFromJSON(i_ld, p_name);
	}

	/**
	 * Returns the text between the array's brackets, without the brackets; for "a":[1,[2],3] the
	 * depth counter starts at 1, goes to 2 at the inner '[' and reaches 0 at the outer ']', so the
	 * result is 1,[2],3. Brackets inside string values are counted too, and if the brackets never
	 * balance, charAt runs past the end and throws.
	 */
	public static CharSequence getArrayValueFromJSON(String i_ld, CharSequence p_name)
	{
		if (pString.isValid(i_ld)) {
			String  i_pattern = new StringBuilder("\"").append(p_name).append("\":[").toString();
			int s = i_ld.indexOf(i_pattern);
			if (s > 0) {
				// Scan forward to the matching closing bracket
				int b = 1;
				int e = s + i_pattern.length();
				while(true) {
					switch (i_ld.charAt(e)){
					case '[':
						b++;
						break;
					case ']':
						if (--b == 0) {
							return i_ld.substring(s + i_pattern.length(),e);
						}
						break;
					}
					e++;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth count as getArrayValueFromJSON, but with braces; it returns the object's inner
	 * text without the outer braces.
	 */
	public static CharSequence getObjectValueFromJSON(String i_ld, CharSequence p_name)
	{
		if (pString.isValid(i_ld)) {
			String  i_pattern = new StringBuilder("\"").append(p_name).append("\":{").toString();
			int s = i_ld.indexOf(i_pattern);
			if (s > 0) {
				int b = 1;
				int e = s + i_pattern.length();
				while(true) {
					switch (i_ld.charAt(e)){
					case '{':
						b++;
						break;
					case '}':
						if (--b == 0) {
							return i_ld.substring(s + i_pattern.length(),e);
						}
						break;
					}
					e++;
				}
			}
		}
		return null;
	}

	/**
	 * Matches only string values whose key follows a comma, so the first key of an object is never
	 * found. The value ends at the next quote character that no backslash escapes.
	 */
	public static CharSequence getValueFromJSON(String i_ld,
			CharSequence p_name)
	{
		if (pString.isValid(i_ld)) {
			String i_pattern = new StringBuilder(",\"").append(p_name).append(
					"\":\"").toString();
			int s = i_ld.indexOf(i_pattern);
			if (s > 0) {
				int e = indexOfQuote(i_ld, s + i_pattern.length());
				if (e > 0) {
					return pJSON.decodeJSON(i_ld, s + i_pattern.length(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Collects every match of the key in order; the result is an empty list when the key is absent
	 * and null only when i_ld is invalid.
	 */
	public static List<CharSequence> getValuesFromJSON(String i_ld,
			CharSequence p_name)
	{
		if (pString.isValid(i_ld)) {
			ArrayList<CharSequence> i_result = new ArrayList<CharSequence>();
			String i_pattern = new StringBuilder(",\"").append(p_name).append(
					"\":\"").toString();
			int s = 0;
			int i_pos = 0;
			while ((s = i_ld.indexOf(i_pattern, i_pos)) > 0) {
				int e = indexOfQuote(i_ld, s + i_pattern.length());
				if (e > 0) {
					i_result.add(pJSON.decodeJSON(i_ld, s + i_pattern.length(), e));
				}
				// Moving three characters past the start of the match guarantees the next search
				// cannot find the same occurrence again.
				i_pos = s + 3;
			}
			return i_result;
		}
		return null;
	}

	/**
	 * The next quote character from p_from on that no backslash escapes, or -1.
	 */
	private static int indexOfQuote(String i_ld, int p_from)
	{
		int e = p_from - 1;
		while ((e = i_ld.indexOf('\"', e + 1)) > 0) {
			int b = e;
			while ((b > 0) && (i_ld.charAt(b - 1) == '\\')) {
				b--;
			}
			// b walks back over the run of backslashes before the quote; one backslash (e - b = 1)
			// escapes it, while two (e - b = 2) escape each other, so the quote ends the value.
			if (((e - b) & 1) == 0) {
				return e;
			}
		}
		return -1;
	}

	/**
	 * Reads an optional minus sign and then digits right after the colon; for ,"duration":125, it
	 * parses 125. Because -1 also means a missing key, a stored -1 cannot be told apart from no
	 * value.
	 */
	public static int getIntValueFromJSON(String i_ld,
			CharSequence p_name)
	{
		if (pString.isValid(i_ld)) {
			String i_pattern = pStringUtil.concat(",\"", p_name, "\":");
			int s;
			if ((s = i_ld.indexOf(i_pattern)) > 0) {
				int e = s + i_pattern.length();
				char c = i_ld.charAt(e);
				if (c == '-') {
					e++;
				}
				while (('0' <= (c = i_ld.charAt(e))) && (c <= '9')) {
					e++;
				}
				return pIntegerUtil.parseInt(i_ld, s + i_pattern.length(), e, 10);
			}
		}
		return -1;
	}

}
