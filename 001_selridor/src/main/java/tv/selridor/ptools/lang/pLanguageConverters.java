/*
 * Registry that maps a language code to its number converters and shares one default instance
 * through getDefaultInstance. The constructor registers "en" with the plain English converter
 * followed by the year-style variant, and "fr" with the French converter. Each language's first
 * converter is also added to a separate parser list. Spelling and initial lookups return one entry
 * per converter of the language, while parsing tries each parser in turn.
 */
package tv.selridor.ptools.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.selridor.ptools.string.pString;

public class pLanguageConverters
{


	private static pLanguageConverters DEFAULT = new pLanguageConverters();

	/**
	 * Maps a language code to its converters in registration order. Index 0 holds the language's
	 * primary converter.
	 */
	private HashMap<String, List<pLanguageConverter>> m_data_converters;
	

	/**
	 * Holds one parser per language, English before French.
	 */
	private ArrayList<pLanguageConverter> m_data_parsers;
	
	private pLanguageConverters()
	{

		m_data_parsers = new ArrayList<pLanguageConverter>();
		
		m_data_converters = new HashMap<String, List<pLanguageConverter>>(2);

		ArrayList<pLanguageConverter> i_converters = new ArrayList<pLanguageConverter>(2);
		i_converters.add(new pEnglishLanguageConverter());
		m_data_parsers.add(i_converters.get(i_converters.size()-1));
		i_converters.add(new pEnglishLanguageConverter_ThousandsAsTeens());
		m_data_converters.put("en", i_converters);

		i_converters = new ArrayList<pLanguageConverter>(1);
		i_converters.add(new pFrenchLanguageConverter());
		m_data_parsers.add(i_converters.get(i_converters.size()-1));
		m_data_converters.put("fr", i_converters);
		
	}
	
	
	
	private static final char[] CHAR_EMPTY_ARRAY = new char[0];



	public String[] convertNumber(String p_lang, long p_number)
	{
		// An unknown language falls back to the decimal digits. For "en" and 1984, the result
		// holds "one thousand nine hundred eighty four" and "nineteen eighty four".
		final List<pLanguageConverter> i_converters = m_data_converters.get(p_lang);
		if (i_converters != null)
		{
			if (i_converters.size() > 1)
			{
				final ArrayList<String> i_result = new ArrayList<String>(i_converters.size());
				for (pLanguageConverter i_converter : i_converters)
					i_result.add(i_converter.convertNumber(p_number));
				return i_result.toArray(pString.STRINGS_EMPTY_ARRAY);
			}
			else
			{
				return new String[] { i_converters.get(0).convertNumber(p_number) };
			}
		}
		
		return new String[] { p_number + "" };
	}
	
	public char[] firstLetter(String p_lang, long p_number)
	{
		final List<pLanguageConverter> i_converters = m_data_converters.get(p_lang);
		if (i_converters != null)
		{
			if (i_converters.size() > 1)
			{
				final char[] i_result = new char[i_converters.size()];
				int i = 0;
				for (pLanguageConverter i_converter : i_converters)
				{
					i_result[i] = i_converter.firstLetter(p_number);
					++i;
				}
				return i_result;
			}
			else
			{
				return new char[] { i_converters.get(0).firstLetter(p_number) };
			}
		}
		
		return new char[] { pString.toString(p_number).charAt(0) };
	}
	
	public char[] firstLetterFirst(String p_lang, CharSequence p_str, int p_offset, int p_endIndex)
	{
		final List<pLanguageConverter> i_converters = m_data_converters.get(p_lang);
		if (i_converters != null)
		{
			// Only the primary converter is asked. A 0 result and an unknown language both return
			// the empty array.
			final char c = i_converters.get(0).firstLetterFirst(p_str, p_offset, p_endIndex);
			if (c > 0)
				return new char[] { c };
		}
		
		return CHAR_EMPTY_ARRAY;
	}

	public int parse(String p_str, int p_start, int p_end) throws NumberFormatException
	{
		for (int i=0, i_len=m_data_parsers.size(); i<i_len; ++i)
		{
			// pNumberFormatException extends NumberFormatException, so when a parser rejects the
			// text, the exception is caught here and the next parser is tried.
			try
			{
				return m_data_parsers.get(i).parse(p_str, p_start, p_end);
			}
			catch (NumberFormatException e)
			{
				/* try the next one or die! */
			}
		}
		
		throw new pNumberFormatException("String is not number: ", p_str);
	}

	public int parse(String p_str, int p_start, int p_end, int p_default)
	{
		for (int i=0, i_len=m_data_parsers.size(); i<i_len; ++i)
		{
			// A result equal to p_default counts as no match. For example, with p_default 0,
			// "zero" is passed on to each later parser and still ends as 0.
			final int i_result = m_data_parsers.get(i).parse(p_str, p_start, p_end, p_default);
			if (i_result != p_default)
				return i_result;
		}
		
		return p_default;
	}
	


	public static pLanguageConverters getDefaultInstance()
	{
		return DEFAULT;
	}


}
