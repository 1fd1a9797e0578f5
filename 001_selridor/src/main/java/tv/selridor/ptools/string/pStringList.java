/*
 * Parses and builds separator-delimited lists held in plain strings, plus pStringListImpl, which
 * stores trimmed elements and joins them lazily. When no separator is given, it is inferred from
 * the list's first non-blank character. A letter, a digit or one of a few punctuation marks means
 * ','; any other character is itself the separator and is skipped by the tokenizer. The tokenizer
 * and getSeparator helpers feed split, first, listContains, addToList, removeFromList and merge,
 * which trim tokens and, when re-joining, drop empty ones. The String-returning add and remove
 * helpers put the separator in front of their result. The other helpers join lists and arrays of
 * objects, pick the first non-empty value, and scan raw strings for distinct or matching elements.
 */
package tv.selridor.ptools.string;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pStringBuilderUtil2;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;

/**
 * Utility functions on strings representing lists.
 */
public class pStringList
{
	/**
	 * A list of trimmed strings, joined with a separator by toString()
	 */
	public static class pStringListImpl extends pDefaultHasID
	{
		// cached result of toString(), reset on add
		private String m_str;

		/**
		 * Created by the first accepted add and never emptied, so when non-null it holds at least
		 * one element; null means the list is empty.
		 */
		private ArrayList<String> m_data;

		/**
		 * Used both to split the text given to the String constructor and to join elements in
		 * toString().
		 */
		private char m_sep;

		/**
		 * Starts empty; m_data stays null until add accepts an element.
		 */
		public pStringListImpl(String p_id, char p_sep)
		{
			super(p_id);
			m_sep = p_sep;
		}

		public pStringListImpl(String p_id, String p_value, char p_sep)
		{
			this(p_id, p_sep);
			// Splits p_value on p_sep with pStringTrimTokenizer and hands each token to add, which
			// trims it again and skips those pString.isValid rejects.
			String i_token = null;
			// One-element array the tokenizer keeps its place in between calls; a new one is made
			// for this scan.
			int[] i_data = new int[1];
			while (  ( i_token = pStringTrimTokenizer.nextToken(
				p_value, p_sep, i_data) ) != null)
				add(i_token);
		}

		public pStringListImpl(String p_id, String[] p_values, char p_sep)
		{
			this(p_id, p_sep);
			// A null array gives an empty list; elements go through add, so rejected ones are
			// dropped and the rest trimmed.
			if (p_values != null)
			{
				for (String i_value : p_values)
					add(i_value);
			}
		}

		public boolean contains(CharSequence p_str)
		{
			// The argument itself is not trimmed, so " b" does not find a stored "b"; an empty
			// list or an invalid argument gives false.
			if (!pString.isValid(p_str)) return false;
			return m_data != null ? m_data.contains(p_str) : false;
		}

		public void add(String p_str)
		{
			// Stores the trimmed text and clears m_str so the next toString() rebuilds it.
			if (!pString.isValid(p_str)) return;

			if (m_data == null) m_data = new java.util.ArrayList<String>();

			m_data.add(p_str.trim());
			m_str = null;
		}

		/**
		 * get(0) is reached only when m_data is non-null, which means an add has already stored an
		 * element.
		 */
		public String firstElement()
		{return m_data != null ? m_data.get(0) : null;}

		/**
		 * Returns the live list, or null when empty; changing it directly does not clear m_str, so
		 * toString() would keep returning the old text.
		 */
		public java.util.List<String> getData()
		{ return m_data; }

		@Override
		public String toString()
		{
			if (m_data == null) return "";
			int i_size = m_data.size();
			if (i_size < 1) return "";
			// Joins once and reuses m_str until add clears it.
			if (m_str == null)
			{
				int t; t = 0;
				for (int i = 0; i < i_size; i++)
					t += m_data.get(i).length();
				// Capacity is the total element length plus one per element, one more than the
				// separators need: with ',' as m_sep, "ab" and "c" give t = 3, capacity 5 and the
				// result "ab,c" of length 4.
				final StringBuilder i_result = new StringBuilder(t + i_size);
				if (m_data != null)
				{
					for (int i = 0; i < i_size; i++)
					{
						// The separator goes before every element but the first, keyed on the
						// builder already holding text.
						if (i_result.length() > 0)
							i_result.append(m_sep);
						i_result.append(m_data.get(i));
					}
				}
				m_str = i_result.toString();
			}
			return m_str;
		}

		/**
		 * The index goes straight to ArrayList.get, which throws IndexOutOfBoundsException outside
		 * 0..size-1; null only when nothing was ever added.
		 */
		public String elementAt(int i)
		{ return m_data != null ? m_data.get(i) : null; }
	}


	/**
	 * Only static helpers; no instances.
	 */
	private pStringList()
	{}

	/**
	 * Joins the strings of the iterator in index order, skipping those pString.isValid rejects.
	 * With "," the text is returned bare; with any other separator a non-empty result gets the
	 * separator in front, so "|" over a and b gives "|a|b".
	 */
	public static String toString(
		final pListUtil.pListIterator<? extends String> p_list,
		final CharSequence p_sep,
		final boolean p_sep_prefix)
	{
		final StringBuilder i_result = new StringBuilder();
		final int i_len = p_list.size();
		for (int i = 0; i < i_len; i++)
		{
			final String p_object = p_list.get(i);
			if (!pString.isValid(p_object)) continue;
			if (i_result.length() > 0)
				i_result.append(p_sep);
			i_result.append(p_object);
		}
		if (p_sep.equals(",")) return i_result.toString();
		if (i_result.length() > 0)
			i_result.insert(0, p_sep);
		return i_result.toString();
	}

	public static String toString(
		final pStringTokenizer p_list,
		final CharSequence p_sep,
		final boolean p_sep_prefix)
	{
		// Drains the tokenizer, which is spent afterwards; tokens are trimmed and empty ones
		// skipped, then the same prefix rule as the iterator version applies.
		final StringBuilder i_result = new StringBuilder();
		while (p_list.hasMoreTokens())
		{
			final String p_object = p_list.nextToken().trim();
			if (!pString.isValid(p_object)) continue;
			if (i_result.length() > 0)
				i_result.append(p_sep);
			i_result.append(p_object);
		}
		if (p_sep.equals(",")) return i_result.toString();
		if (i_result.length() > 0)
			i_result.insert(0, p_sep);
		return i_result.toString();
	}

	public static String toString(final java.util.List<String> p_list,
		final char p_sep,
		final String p_default)
	{
		// Null or empty lists give p_default and a single element is returned as is; longer lists
		// are copied into a char array sized to all lengths plus one per element.
		if (p_list == null) return p_default;
		switch (p_list.size())
		{
			case 0: return p_default;
			case 1: return p_list.get(0);
			default:
			{
				final int i_len = p_list.size();
				int t; t = 0;

				for (int i = 0; i < i_len; i++)
					t += p_list.get(i).length();

				char[] i_result = new char[t + p_list.size()];
				int i_count; i_count = 0;

				for (int i = 0; i < i_len; i++)
				{
					// The separator is keyed on characters written so far, so leading empty
					// strings add no separator: "" then "a" joins to "a".
					if (i_count > 0)
					{
						// append returns the buffer to use from then on, so its result replaces
						// i_result before the count moves on.
						i_result = pStringBuilderUtil2.append(i_result, i_count, p_sep);
						i_count++;
					}
					final String i_item = p_list.get(i);
					i_result = pStringBuilderUtil2.append(i_result, i_count, i_item);
					i_count += i_item.length();
				}
				// i_count is the number of characters written, which is what toString is given.
				return pStringBuilderUtil2.toString(i_result, i_count);
			}
		}
	}

	/**
	 * Same join as the overload above, but the buffer starts at the caller's p_capacity instead of
	 * a computed size.
	 */
	public static String toString(final java.util.List<String> p_list,
		final char p_sep, final String p_default, final int p_capacity)
	{
		if (p_list == null) return p_default;
		switch (p_list.size())
		{
			case 0: return p_default;
			case 1: return p_list.get(0);
			default:
			{
				char[] i_result = new char[p_capacity];
				int i_count; i_count = 0;
				final int i_len = p_list.size();

				for (int i = 0; i < i_len; i++)
				{
					if (i_count > 0)
					{
						i_result = pStringBuilderUtil2.append(i_result, i_count, p_sep);
						i_count++;
					}
					final String i_item = p_list.get(i);
					i_result = pStringBuilderUtil2.append(i_result, i_count, i_item);
					i_count += i_item.length();
				}
				return pStringBuilderUtil2.toString(i_result, i_count);
			}
		}
	}

	/**
	 * Renders each element by type: pHasName by its name, a StringBuilder by its content, a File
	 * by its absolute path, anything else by toString(). A null or empty list gives the separator
	 * alone when p_sep_prefix is set, otherwise "".
	 */
	public static String toString(final java.util.List<? extends Object> p_list,
		final CharSequence p_sep,
		final boolean p_sep_prefix)
	{
		if (p_list != null && p_list.size() >= 1)
		{
			// Parent of the last File seen. Only File elements update it, so other elements in
			// between do not break a run of same-folder files: /a/x, "s", /a/y with "," gives
			// "/a/x,s,y".
			File i_parent = null;
			final StringBuilder i_result = new StringBuilder();
			for (int i = 0; i < p_list.size(); i++)
			{
				final Object p_object = p_list.get(i);
				if (i_result.length() > 0)
					i_result.append(p_sep);
				if (p_object instanceof pHasName)
				{
					i_result.append(((pHasName) p_object).getName());
				}
				else if (p_object instanceof StringBuilder)
				{
					i_result.append((StringBuilder) p_object);
				}
				else if (p_object instanceof File)
				{
					// files sharing the previous file's parent are shown by name only
					if (i_parent != null && i_parent.equals(((File) p_object).getParentFile()))
						i_result.append(((File) p_object).getName());
					else i_result.append(((File) p_object).getAbsolutePath());
					i_parent = ((File) p_object).getParentFile();
				}
				else i_result.append(p_object.toString());
			}
			// A non-empty result with a separator other than "," gets that separator as a prefix.
			if (p_sep.equals(",")) return i_result.toString();
			if (i_result.length() > 0)
				i_result.insert(0, p_sep);
			return i_result.toString();
		}
		return p_sep_prefix ? p_sep.toString() : "";
	}

	/**
	 * Like the list toString, but a file whose folder differs from the previous file's is shown as
	 * ".../folder/name", and a pFileContainer is shown through its File. A prefix separator is
	 * added only when p_sep_prefix is set and the separator is not ",".
	 */
	public static String toShortString(final java.util.List<? extends Object> p_list,
		final CharSequence p_sep,
		final boolean p_sep_prefix)
	{
		if (p_list != null && p_list.size() >= 1)
		{
			File i_parent = null;
			final StringBuilder i_result = new StringBuilder();
			for (int i = 0; i < p_list.size(); i++)
			{
				final Object p_object = p_list.get(i);
				if (i_result.length() > 0)
					i_result.append(p_sep);
				if (p_object instanceof pHasName)
				{
					i_result.append(((pHasName) p_object).getName());
				}
				else if (p_object instanceof StringBuilder)
				{
					i_result.append((StringBuilder) p_object);
				}
				else if (p_object instanceof pFileUtil.pFileContainer)
				{
					// pFileContainer is tested before File and shares i_parent with it, so
					// containers and plain files form one run.
					final File i_file = ((pFileUtil.pFileContainer) p_object).getFile();
					// /a/b/x.txt then /a/b/y.txt with "," gives ".../b/x.txt,y.txt".
					if (i_parent != null && i_parent.equals(i_file.getParentFile()))
						i_result.append(i_file.getName());
					else
					{
						i_parent = i_file.getParentFile();
						// A file without a parent gets its bare name and leaves i_parent null, so
						// the next file starts a new run.
						if (i_parent != null)
						{
							i_result.append(".../");
							i_result.append(i_parent.getName());
							i_result.append('/');
						}
						i_result.append(i_file.getName());
					}
					i_parent = i_file.getParentFile();
				}
				else if (p_object instanceof File)
				{
					if (i_parent != null && i_parent.equals(((File) p_object).getParentFile()))
						i_result.append(((File) p_object).getName());
					else
					{
						i_parent = ((File) p_object).getParentFile();
						if (i_parent != null)
						{
							i_result.append(".../");
							i_result.append(i_parent.getName());
							i_result.append('/');
						}
						i_result.append(((File) p_object).getName());
					}
					i_parent = ((File) p_object).getParentFile();
				}
				else i_result.append(p_object.toString());
			}
			if (p_sep.equals(",")) return i_result.toString();
			if (i_result.length() > 0 && p_sep_prefix)
				i_result.insert(0, p_sep);
			return i_result.toString();
		}
		return p_sep_prefix ? p_sep.toString() : "";
	}

	public static String toString(final Object[] p_list,
		final CharSequence p_sep,
		final boolean p_sep_prefix)
	{
		// Same rendering as the list version without the File cases; the array must be non-null,
		// and the prefix rule of toShortString applies.
		final StringBuilder i_result = new StringBuilder();
		for (Object p_object : p_list)
		{
			if (i_result.length() > 0)
				i_result.append(p_sep);
			if (p_object instanceof pHasName)
			{
				i_result.append(((pHasName) p_object).getName());
			}
			else if (p_object instanceof StringBuilder)
			{
				i_result.append((StringBuilder) p_object);
			}
			else i_result.append(p_object.toString());
		}
		if (p_sep.equals(",")) return i_result.toString();
		if (i_result.length() > 0 && p_sep_prefix)
			i_result.insert(0, p_sep);
		return i_result.toString();
	}

	public static String toDisplayString(final String p_list)
	{
		// Rewrites a list with its inferred separator plus a space between trimmed, non-empty
		// elements; invalid input gives null. "|a|b" becomes "a| b".
		if (!pString.isValid(p_list)) return null;
		return toDisplayString(p_list, getSeparator(p_list));
	}

	/**
	 * A list starting with a letter, a digit or one of "-_.([{*" is separated
	 * by ','; otherwise its first character is the separator.
	 */
	public static StringTokenizer tokenizer(
		String p_list)
	{
		// Trimming first keeps leading blanks from being taken as the separator.
		p_list = p_list.trim();
		if (p_list.length() < 1)
			return new StringTokenizer(p_list, ",");
		if (Character.isLetter(p_list.charAt(0)))
			return new StringTokenizer(p_list, ",");
		if (Character.isDigit(p_list.charAt(0)))
			return new StringTokenizer(p_list, ",");

		if ("-_.([{*".indexOf(p_list.charAt(0)) >= 0)
			return new StringTokenizer(p_list, ",");
		// The first character becomes the separator and is cut from the text: "; a; b" splits on
		// ';' into " a" and " b", which callers trim. StringTokenizer also skips empty tokens
		// between adjacent separators.
		return new StringTokenizer(p_list.substring(1), p_list.substring(0, 1));
	}

	public static StringTokenizer tokenizer(
		final String p_list,
		final int p_start, final int p_end)
	{
		// Same inference over the trimmed range p_start..p_end; tokens come from that substring
		// only.
		final int i_start; i_start = pString.trimStart(p_list, p_start, p_end);
		final int i_end = pString.trimEnd(p_list, i_start, p_end);
		if (i_end - i_start < 1)
			return new StringTokenizer(p_list.substring(i_start, i_end), ",");
		if (Character.isLetter(p_list.charAt(i_start)))
			return new StringTokenizer(p_list.substring(i_start, i_end), ",");
		if (Character.isDigit(p_list.charAt(i_start)))
			return new StringTokenizer(p_list.substring(i_start, i_end), ",");
		if ("-_.([{*".indexOf(p_list.charAt(i_start)) >= 0)
			return new StringTokenizer(p_list.substring(i_start, i_end), ",");
		return new StringTokenizer(
			p_list.substring(i_start + 1, i_end),
			p_list.substring(i_start, i_start + 1));
	}

	public static StringTokenizer tokenizer(
		final String p_list,
		final String p_sep)
	{
		// With a separator, every character of p_sep is a delimiter and no leading character is
		// skipped; null falls back to inference.
		if (p_sep == null)
			return tokenizer(p_list);
		return new StringTokenizer(p_list, p_sep);
	}

	private static String getSeparator(final String p_list)
	{
		// Inference for callers that join again: letters, digits and "-_.([{" give ","; otherwise
		// the first non-blank character, as a one-character string. Blank input gives ",".
		final int i_len = p_list.length();
		if (i_len < 1) return ",";
		final int i_start = pString.trimStart(p_list, 0, i_len);
		final int i_end = pString.trimEnd(p_list, i_start, i_len);
		if (i_end - i_start < 1) return ",";
		if (Character.isLetter(p_list.charAt(i_start))) return ",";
		if (Character.isDigit(p_list.charAt(i_start))) return ",";
		if ("-_.([{".indexOf(p_list.charAt(i_start)) >= 0) return ",";

		return p_list.substring(i_start, i_start + 1);
	}

	public static char getSeparator(final CharSequence p_str,
		final int p_start, final int p_end)
	{
		// Same rule as the String version over p_start..p_end, returning a char; blank ranges give
		// ','.
		final int i_start = pString.trimStart(p_str, p_start, p_end);
		final int i_end = pString.trimEnd(p_str, i_start, p_end);
		if (i_end - i_start < 1) return ',';
		if (Character.isLetter(p_str.charAt(i_start))) return ',';
		if (Character.isDigit(p_str.charAt(i_start))) return ',';
		if ("-_.([{".indexOf(p_str.charAt(i_start)) >= 0) return ',';
		return p_str.charAt(i_start);
	}

	public static List<String> split(final String p_list)
	{ return split(p_list, null); }

	public static List<String> split(final String p_list,
		final String p_sep)
	{
		// An invalid list gives a new empty list; otherwise tokens are trimmed and empty ones
		// dropped, so "|a| |b" gives [a, b].
		if (!pString.isValid(p_list)) return new ArrayList<String>();
		final StringTokenizer i_st = tokenizer(p_list, p_sep);
		final ArrayList<String> i_result = new ArrayList<String>(i_st.countTokens());

		while (i_st.hasMoreTokens())
		{
			final String i_token = pString.trim(i_st.nextToken());
			if (!pString.isValid(i_token)) continue;
			i_result.add(i_token);
		}
		return i_result;
	}

	public static String first(final String p_list)
	{ return first(p_list, null); }

	public static String first(final String p_list,
		final String p_sep)
	{
		// Returns the first trimmed non-empty token, or null for a null list or one without such a
		// token.
		if (p_list == null) return null;
		StringTokenizer i_st = tokenizer(p_list, p_sep);

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (!pString.isValid(i_token)) continue;
			return i_token.trim();
		}
		return null;
	}

	public static boolean listContainsIgnoreCase(
		final String[] p_list,
		final String p_element)
	{
		// Linear scan with pString.equalsIgnoreCase; the array must be non-null.
		for (String i_elem : p_list)
		{
			if (pString.equalsIgnoreCase(i_elem, p_element))
				return true;
		}
		return false;
	}

	public static boolean listContains(
		final String[] p_list,
		final String p_element)
	{
		// Linear scan with pString.equals; the array must be non-null.
		for (String i_elem : p_list)
		{
			if (pString.equals(i_elem, p_element))
				return true;
		}
		return false;
	}

	public static boolean listContains(
		final String p_list,
		final String p_element)
	{ return listContains(p_list, p_element, null); }

	public static boolean listContains(
		final String p_list,
		final String p_element,
		final String p_sep)
	{
		// Invalid lists give false. Each trimmed token is compared with equals, and p_element is
		// not trimmed: "a, b" contains "b" but not " b".
		if (!pString.isValid(p_list)) return false;
		final StringTokenizer i_st = tokenizer(p_list, p_sep);

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (i_token.equals(p_element)) return true;
		}
		return false;
	}

	public static String addToList(
		final String p_list,
		final String p_element)
	{ return addToList(p_list, p_element, null); }

	public static String addToList(
		final String p_list,
		final String p_element,
		final String p_sep)
	{
		// An invalid list gives p_sep, or "", followed by p_element, with no spacing added.
		if (!pString.isValid(p_list)) return (p_sep != null ? p_sep : "") + p_element;
		// An explicit separator wins; otherwise it is inferred so the new element is joined with
		// the one the list already uses.
		final String i_sep = pString.isValid(p_sep) ? p_sep : getSeparator(p_list);
		final StringTokenizer i_st = tokenizer(p_list, p_sep);

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			// Already present as a trimmed token: the list comes back exactly as given.
			if (i_token.equals(p_element)) return p_list;
		}
		// The result is the separator then the re-joined list with p_element appended: "a, b" plus
		// "c" with no separator gives ",a, b, c".
		return (p_sep == null ? i_sep : p_sep) +
			toDisplayString(p_list + (p_sep == null ? i_sep : p_sep) + p_element, p_sep);
	}

	public static String removeFromList(
		final String p_list,
		final String p_element)
	{ return removeFromList(p_list, p_element, null); }

	public static String removeFromList(
		final String p_list,
		final String p_element,
		final String p_sep)
	{
		// Invalid lists give "". Every token equal to p_element is dropped, not just the first,
		// and the separator goes in front: "|a|b|c" without "b" gives "|a| c".
		if (!pString.isValid(p_list)) return "";
		final String i_sep = pString.isValid(p_sep) ? p_sep : getSeparator(p_list);
		return (p_sep == null ? i_sep : p_sep) +
			toDisplayString(p_list, p_sep, p_element);
	}

	private static String toDisplayString(
		final String p_list,
		final String p_sep,
		final String p_toremove)
	{
		// Shared by removeFromList: trims tokens, skips empty ones and those equal to p_toremove,
		// joins the rest with the separator plus a space.
		final StringBuilder i_result = new StringBuilder();

		final StringTokenizer i_st = tokenizer(p_list, p_sep);
		final String i_sep = pString.isValid(p_sep) ? p_sep : getSeparator(p_list);

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (i_token.length() < 1) continue;
			if (pString.equals(i_token, p_toremove)) continue;
			if (i_result.length() > 0)
			{
				i_result.append(i_sep);
				i_result.append(' ');
			}
			i_result.append(i_token);
		}
		return i_result.toString();
	}

	public static StringBuilder removeFromList(
		final String p_list,
		final String p_element,
		final char p_sep)
	{
		// Char-separator form: no leading separator, and the result is a StringBuilder; invalid
		// lists give an empty builder.
		if (!pString.isValid(p_list)) return new StringBuilder();
		return toDisplayString(p_list, p_sep, p_element);
	}

	private static StringBuilder toDisplayString(
		final String p_list,
		final char p_sep,
		final String p_toremove)
	{
		// Kept elements are copied straight from p_list by index range, so no String is made per
		// token.
		final StringBuilder i_result = new StringBuilder(p_list.length());

		// i_data[1]..i_data[2] delimit the current trimmed element
		final int[] i_data = pStringTrimTokenizer.nextSubstringData();

		while (pStringTrimTokenizer.nextSubstring(p_list, p_sep, i_data))
		{
			// Compares the region against p_toremove; every matching element is skipped.
			if (pString.equals(p_list, i_data[1], i_data[2], p_toremove)) continue;
			if (i_result.length() > 0)
			{
				i_result.append(p_sep);
				i_result.append(' ');
			}
			i_result.append(p_list, i_data[1], i_data[2]);
		}
		return i_result;
	}


	public static StringBuilder removeFromList(
		final String p_list,
		final String p_element,
		final char p_sep, final boolean p_space)
	{
		// Like the char version above, but p_space decides whether a space follows each separator.
		if (!pString.isValid(p_list)) return new StringBuilder();
		return toDisplayString(p_list, p_sep, p_element, p_space);
	}


	private static StringBuilder toDisplayString(
		final String p_list,
		final char p_sep,
		final String p_toremove,
		final boolean p_space)
	{
		final StringBuilder i_result = new StringBuilder();

		String i_token = null;
		// Fresh one-element position array for this scan, as in the String constructor.
		final int[] i_data = new int[1];

		while ( (i_token = pStringTrimTokenizer.nextToken(p_list, p_sep, i_data)) != null)
		{
			if (pString.equals(i_token, p_toremove)) continue;
			if (i_result.length() > 0)
			{
				i_result.append(p_sep);
				if (p_space) i_result.append(' ');
			}
			i_result.append(i_token);
		}
		return i_result;
	}

	private static String toDisplayString(
		final String p_list,
		final String p_sep)
	{
		// Re-joins p_list with the given or inferred separator plus a space, skipping empty
		// tokens; used by toDisplayString(String) and addToList.
		final StringBuilder i_result = new StringBuilder();

		final StringTokenizer i_st = tokenizer(p_list, p_sep);
		final String i_sep = pString.isValid(p_sep) ? p_sep : getSeparator(p_list);

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (i_token.length() < 1) continue;
			if (i_result.length() > 0)
			{
				i_result.append(i_sep);
				i_result.append(' ');
			}
			i_result.append(i_token);
		}
		return i_result.toString();
	}

	public static int maxSize(
		java.util.List<String> p_words)
	{
		// Length of the longest string, 0 for a null or empty list; elements must be non-null.
		if (p_words == null) return 0;
		int i_result; i_result = 0;
		final int i_len = p_words.size();
		for (int i = 0; i < i_len; i++)
		{
			final String i_word = p_words.get(i);
			i_result = Math.max(i_word.length(), i_result);
		}
		return i_result;
	}

	public static List<String> removeMaxSize(
		final java.util.List<String> p_words,
		final int p_size)
	{
		// Removes every word whose length equals p_size exactly, keeping order: with p_size 2 from
		// maxSize, ["ab","cd","e"] gives ["e"]. A null list gives a new empty list.
		final ArrayList<String> i_result = new ArrayList<String>();
		if (p_words == null) return i_result;
		final int i_len = p_words.size();
		for (int i = 0; i < i_len; i++)
		{
			final String i_word = p_words.get(i);
			if (i_word.length() == p_size) continue;
			i_result.add(i_word);
		}
		return i_result;
	}

	public static String merge(
		final String p_lista,
		final String p_listb,
		final boolean p_sep_prefix)
	{
		// A null side returns the other unchanged. Otherwise tokens of p_lista then p_listb are
		// trimmed, empties dropped and repeats kept once in first-seen order. They are joined with
		// p_lista's inferred separator through the Object-list toString.
		if (p_lista == null) return p_listb;
		if (p_listb == null) return p_lista;
		// Each list is tokenized with its own inferred separator: merge("|a|b", "b,c") gives
		// "|a|b|c".
		StringTokenizer i_st = tokenizer(p_lista);
		final ArrayList<String> i_result = new ArrayList<String>(i_st.countTokens());

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (!pString.isValid(i_token)) continue;
			// contains is a linear scan, so cost grows with the square of the token count.
			if (i_result.contains(i_token)) continue;
			i_result.add(i_token);
		}

		i_st = tokenizer(p_listb);

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (!pString.isValid(i_token)) continue;
			if (i_result.contains(i_token)) continue;
			i_result.add(i_token);
		}

		return toString(i_result, getSeparator(p_lista), p_sep_prefix);
	}

	public static List<String> newList(final String[] p_lista)
	{
		// Copies valid strings, dropping repeats after the first; a null array gives a new empty
		// list.
		if (p_lista == null) return new ArrayList<String>();
		final ArrayList<String> i_result = new ArrayList<String>(p_lista.length);

		for (String i_token : p_lista)
		{
			if (!pString.isValid(i_token)) continue;
			if (i_result.contains(i_token)) continue;
			i_result.add(i_token);
		} // for i_token : p_lista
		return i_result;
	}

	public static List<String> merge(
		final String[] p_lista,
		final String[] p_listb)
	{
		// A null side goes to newList on the other; otherwise the valid, distinct strings of
		// p_lista then p_listb in first-seen order.
		if (p_lista == null) return newList(p_listb);
		if (p_listb == null) return newList(p_lista);
		final ArrayList<String> i_result = new ArrayList<String>(p_lista.length + p_listb.length);

		for (String i_token : p_lista)
		{
			if (!pString.isValid(i_token)) continue;
			if (i_result.contains(i_token)) continue;
			i_result.add(i_token);
		} // for i_token : p_lista

		for (String i_token : p_listb)
		{
			if (!pString.isValid(i_token)) continue;
			if (i_result.contains(i_token)) continue;
			i_result.add(i_token);
		} // for i_token : p_listb
		return i_result;
	}

	public static String mergeIgnoreCase(
		final String p_lista,
		final String p_listb,
		final boolean p_sep_prefix)
	{
		// A null side returns the other unchanged, with no lowercasing.
		if (p_lista == null) return p_listb;
		if (p_listb == null) return p_lista;

		// Both lists are lowercased before tokenizing, so the result is lowercase; the separator
		// still comes from the original p_lista.
		StringTokenizer i_st = tokenizer(p_lista.toLowerCase());
		final ArrayList<String> i_result = new ArrayList<String>(i_st.countTokens());

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (!pString.isValid(i_token)) continue;
			i_result.add(i_token);
		}

		i_st = tokenizer(p_listb.toLowerCase());

		while (i_st.hasMoreTokens())
		{
			final String i_token = i_st.nextToken().trim();
			if (!pString.isValid(i_token)) continue;
			if (i_result.contains(i_token)) continue;
			i_result.add(i_token);
		}

		return toString(i_result, getSeparator(p_lista), p_sep_prefix);
	}

	/**
	 * Select the first non-empty element in the list. Return NULL when all the
	 * list elements are empty
	 */
	public static String selectValid(final String[] p_strs)
	{
		if (p_strs != null)
		{
			for (String i_str : p_strs)
			{
				if (pString.isValid(i_str)) return i_str;
			}
			return null;
		}
		return null;
	}

	/**
	 * Select the first non-empty element in the list. Return NULL when all the
	 * list elements are empty
	 */
	public static String selectValid(
		final String p_a,
		final String p_b)
	{
		if (pString.isValid(p_a)) return p_a;
		if (pString.isValid(p_b)) return p_b;
		return null;
	}

	/**
	 * Select the first non-empty element in the list. Return NULL when all the
	 * list elements are empty
	 */
	public static String selectValid(
		final String p_a,
		final String p_b,
		final String p_c)
	{
		if (pString.isValid(p_a)) return p_a;
		if (pString.isValid(p_b)) return p_b;
		if (pString.isValid(p_c)) return p_c;
		return null;
	}

	public static String selectValid(
		final List<? extends Object> p_strs)
	{
		// Uses the name of a pHasName element and toString() of any other; the first valid one
		// wins. Null when none qualifies or the list is null; elements must be non-null.
		if (p_strs != null)
		{
			final int i_len = p_strs.size();
			for (int i = 0; i < i_len; i++)
			{
				final Object i_object = p_strs.get(i);
				if (i_object instanceof pHasName)
				{
					final String i_name = ((pHasName) i_object).getName();
					if (pString.isValid(i_name)) return i_name;
				} // if getName
				else
				{
					final String i_value = i_object.toString();
					if (pString.isValid(i_value)) return i_value;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Return true if one of the p_sep separated elements of p_list matches
	 * p_key once trimmed.
	 */
	public static boolean contains(final String p_list, final String p_sep,
		final String p_key)
	{
		int i_pos = 0;
		int offset = 0;
		do
		{
			// Searches from offset, which moves one character past each separator found.
			i_pos = p_list.indexOf(p_sep, offset);
			if (i_pos < 0) break;
			if (pString.regionMatchesTrim(p_list, offset, i_pos, p_key))
				return true;
			offset = i_pos + 1;
		}
		while (true);
		// The loop stops at the last separator, so the tail, or the whole string when there is no
		// separator, is checked here: "a, b ,c" with "," finds "b".
		if (pString.regionMatchesTrim(p_list, offset, p_list.length(), p_key))
			return true;
		return false;
	}

	/**
	 * Return true if one of the non-blank p_sep separated elements of p_list
	 * matches p_key once trimmed.
	 */
	public static boolean containsTrim(final String p_list,
		final char p_sep, final String p_key)
	{
		final int len = p_list.length();
		int i_pos = 0;
		int offset = 0;
		do
		{
			i_pos = p_list.indexOf(p_sep, offset);
			if (i_pos < 0) break;
			final int s = pString.trimStart(p_list, offset, i_pos);
			final int e = pString.trimEnd(p_list, offset, i_pos);
			// Blank segments are skipped before matching, so "a,,b" never matches at its empty
			// middle segment.
			if (e > s && pString.regionMatchesTrim(p_list, offset, i_pos, p_key))
				return true;
			offset = i_pos + 1;
		}
		while (true);
		final int s = pString.trimStart(p_list, offset, len);
		final int e = pString.trimEnd(p_list, offset, len);
		if (e > s && pString.regionMatchesTrim(p_list, offset, len, p_key))
			return true;
		return false;
	}

	/**
	 * Return the distinct trimmed non-empty elements of p_list, each one
	 * preceded by p_out_sep. Returns "" when there is none.
	 */
	public static String uniqTrim(
		final String p_list, final char p_sep, final char p_out_sep)
	{ return uniqTrim(p_list, p_sep, p_out_sep, null); }

	/**
	 * Return the distinct trimmed non-empty elements of p_list, each one
	 * preceded by p_out_sep. Elements equal to p_exception (ignoring case) are
	 * skipped, except when p_list has a single non-empty element.
	 */
	public static String uniqTrim(
		final String p_list, final char p_sep, final char p_out_sep,
		final String p_exception)
	{
		// Created lazily, so when no element is kept the result is "".
		StringBuilder i_result = null;

		// Distinct values seen, compared case-sensitively, so "A;a" gives ",A,a". Created at the
		// first non-empty element even when that element is excepted.
		pArrayListUtil.pArrayList<String> i_dups = null;
		final int len = p_list.length();
		int i_pos = 0;
		int offset = 0;
		// " a;b ; a;;c" with ';' and ',' gives ",a,b,c": the repeated "a" and the empty segment
		// are skipped.
		do
		{
			i_pos = p_list.indexOf(p_sep, offset);
			if (i_pos < 0) break;
			final int s = pString.trimStart(p_list, offset, i_pos);
			final int e = pString.trimEnd(p_list, offset, i_pos);
			if (e > s)
			{
				final String i_value = p_list.substring(s, e);
				if (i_dups == null)
					i_dups = new pArrayListUtil.pOptimizedArrayList<String>();
				if (!i_dups.contains(i_value) &&
					(p_exception == null || !pString.equalsIgnoreCase(i_value, p_exception)))
				{
					i_dups.add(i_value);
					if (i_result == null) i_result = new StringBuilder(p_list.length());
					i_result.append(p_out_sep);
					i_result.append(i_value);
				}
			} // if (e>s)
			offset = i_pos + 1;
		}
		while (true);
		final int s = pString.trimStart(p_list, offset, len);
		final int e = pString.trimEnd(p_list, offset, len);
		if (e > s)
		{
			final String i_value = p_list.substring(s, e);
			// No earlier non-empty element: the last one is returned with no duplicate or
			// exception check, so "x" with exception "x" gives ",x", while "x;x" gives "".
			if (i_dups == null) return p_out_sep + i_value;
			if (!i_dups.contains(i_value) &&
				(p_exception == null || !pString.equalsIgnoreCase(i_value, p_exception)))
			{
				i_dups.add(i_value);
				if (i_result == null) i_result = new StringBuilder(len);
				i_result.append(p_out_sep);
				i_result.append(i_value);
			}
		}
		return i_result != null ? i_result.toString() : "";
	}
}
