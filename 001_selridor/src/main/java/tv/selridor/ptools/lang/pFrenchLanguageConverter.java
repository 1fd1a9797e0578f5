/*
 * Spells non-negative whole numbers as French words and parses single French number words back to
 * integers. It uses the same millions, thousands, hundreds and tens chain as the English
 * converter. French-specific forms come from three things: bare "mille" for 1000 to 1999, bare
 * "cent" for 100 to 199, and a table of irregular two-digit numbers that is checked before the
 * regular tens rule. Each firstLetter_* method follows the same branches as its convert_*
 * counterpart, so the initial matches the spelled word.
 */
package tv.selridor.ptools.lang;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSmallIntMap;

public class pFrenchLanguageConverter implements pLanguageConverter
{
	
	private static String[] ONES = new String[] { "zero", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf" };
	/**
	 * Entries 7 and 9 are compound, so 77 is built as "soixante-dix sept".
	 */
	private static String[] TENS = new String[] { "zero", "dix", "vingt", "trente", "quarante", "cinquante", "soixante", "soixante-dix", "quatre-vingt", "quatre-vingt dix" };
	private static String[] TEENS = new String[] { "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix sept", "dix huit", "dix neuf" };
	/**
	 * Holds two-digit numbers whose spelling the regular tens rule cannot build, keyed by value.
	 * It is filled once by the static block below.
	 */
	private static pSmallIntMap<String> EXCEPTIONS = new pSmallIntMap<String>();
	
	static
	{
		// Flat list of alternating number and text pairs. The loop steps by two, so every number
		// must be followed directly by its text.
		final Object[] i_values = new Object[]
				{
					21, "vingt et un", 31, "trente et un", 41, "quarante et un", 51, "cinquante et un", 61, "soixante et un",
					71, "soixante et onze", 72, "soixante douze", 73, "soixante treize", 74, "soixante quatorze", 75, "soixante quinze", 76, "soixante seize",
					91, "quatre vingt onze", 92, "quatre vingt douze", 93, "quatre vingt treize", 94, "quatre vingt quatorze", 95, "quatre vingt quinze", 96, "quatre vingt seize"
				};
		
		for (int i=0; i<i_values.length; i+=2)
			EXCEPTIONS.put((Integer)i_values[i], i_values[i+1].toString());
	}
	

	public String convert_millions(long num)
	{
	    if (num >= 1000000L)
	    	return (convert_millions((long) Math.floor(num/1000000L)) + " million " + (num % 1000000L == 0L ? "" : convert_thousands(num % 1000000L))).trim();
	    else
	        return (convert_thousands(num));
	}
	
	public char firstLetter_millions(long num)
	{
	    if (num >= 1000000L)
	    	return (firstLetter_millions((long) Math.floor(num/1000000L)));
	    else
	        return (firstLetter_thousands(num));
	}

	public String convert_thousands(long num)
	{
	    if (num >= 1000L)
	    {
	    	// Numbers from 1000 to 1999 use bare "mille" with no count. For example, 1500 gives
	    	// "mille cinq cent".
	    	if (num < 2000L)
	    		return ("mille" + ' ' + (num % 1000L == 0L ? "" : convert_hundreds(num % 1000L))).trim();
	    	else
	    		return (convert_hundreds((long) Math.floor(num/1000L)) + " mille " + (num % 1000L == 0L ? "" : convert_hundreds(num % 1000L))).trim();
	    }
	    else
	        return (convert_hundreds(num));
	}
	
	public char firstLetter_thousands(long num)
	{
	    if (num >= 1000L)
	    {
	    	if (num < 2000L)
	    		return ('m');
	    	else
	    		return (firstLetter_hundreds((long) Math.floor(num/1000L)));
	    }
	    else
	        return (firstLetter_hundreds(num));
	}

	public String convert_hundreds(long num)
	{
	    if (num > 99L)
	    {
	    	// Numbers from 100 to 199 use bare "cent". For example, 115 gives "cent quinze".
	    	if (num < 200L)
	    		return ("cent" + ' ' + (num % 100L == 0L ? "" : convert_tens(num % 100L))).trim();
	    	else
	    		return (ONES[(int) Math.floor(num/100L)] + " cent " + (num % 100L == 0L ? "" : convert_tens(num % 100L))).trim();
	    }
	    else
	        return (convert_tens(num));
	}
	
	public char firstLetter_hundreds(long num)
	{
	    if (num > 99L)
	    {
	    	if (num < 200L)
	    		return ('c');
	    	else
	    		return (ONES[(int) Math.floor(num/100L)].charAt(0));
	    }
	    else
	        return (firstLetter_tens(num));
	}
	
	public String convert_tens(long num)
	{
	    if (num < 10L)
	    	return ONES[(int) num];
	    else if (num >= 10L && num < 20L)
	    	return TEENS[(int) num-10];
	    else
	    {
	    	// The exception table takes priority over the regular rule. For example, 71 gives
	    	// "soixante et onze", while 35 falls through to the regular rule and gives "trente
	    	// cinq".
	    	final String i_ex = EXCEPTIONS.get((int)num);
	    	if (i_ex != null)
	    		return i_ex;
	    	else
	    		return (TENS[(int) Math.floor(num/10L)] + ' ' + (num % 10L == 0L ? "" : ONES[(int) num%10])).trim();
	    }
	}
	
	public char firstLetter_tens(long num)
	{
	    if (num < 10L)
	    	return ONES[(int) num].charAt(0);
	    else if (num >= 10L && num < 20L)
	        return TEENS[(int) num-10].charAt(0);
	    else
	    {
	    	// Uses the same exception lookup as convert_tens, so the initial for 91 comes from
	    	// "quatre vingt onze".
	    	final String i_ex = EXCEPTIONS.get((int)num);
	    	if (i_ex != null)
	    		return i_ex.charAt(0);
	    	else
	    		return TENS[(int) Math.floor(num/10L)].charAt(0);
	    }
	}
	
	@Override
	public String convertNumber(long p_number)
	{
		if (p_number == 0L)
			return (ONES[0]);
		else
			return convert_millions(p_number);
	}
	
	@Override
	public char firstLetter(long p_number)
	{
		if (p_number == 0L)
			return 'z';
		else
			return firstLetter_millions(p_number);
	}
	
	@Override
	public char firstLetterFirst(CharSequence p_str, int p_offset, int p_endIndex)
	{
		// The only abbreviation recognised is "1ier". A result of 0 means no match.
		if (pString.startsWith(true, p_str, p_offset, p_endIndex, "1ier"))
			return 'p';
		
		return 0;
	}

	@Override
	public int parse(CharSequence p_str, int p_start, int p_end) throws NumberFormatException
	{
		
		// Compares the whole range, ignoring case. TEENS is checked before TENS, so "dix" gives
		// 10. Multi-word entries such as "dix sept" match only when the range holds exactly that
		// text.
		for (int i=0; i<ONES.length; ++i)
		{
			if (pString.equalsIgnoreCase(p_str, p_start, p_end, ONES[i]))
				return i;
		}
		
		for (int i=0; i<TEENS.length; ++i)
		{
			if (pString.equalsIgnoreCase(p_str, p_start, p_end, TEENS[i]))
				return i + 10;
		}
		
		for (int i=0; i<TENS.length; ++i)
		{
			if (pString.equalsIgnoreCase(p_str, p_start, p_end, TENS[i]))
				return i * 10;
		}
		
		throw new pNumberFormatException("String is not French number: ", p_str);
	}

	@Override
	public int parse(CharSequence p_str, int p_start, int p_end, int p_default)
	{
		
		// Uses the same lookup order, but returns p_default instead of throwing.
		for (int i=0; i<ONES.length; ++i)
		{
			if (pString.equalsIgnoreCase(p_str, p_start, p_end, ONES[i]))
				return i;
		}
		
		for (int i=0; i<TEENS.length; ++i)
		{
			if (pString.equalsIgnoreCase(p_str, p_start, p_end, TEENS[i]))
				return i + 10;
		}
		
		for (int i=0; i<TENS.length; ++i)
		{
			if (pString.equalsIgnoreCase(p_str, p_start, p_end, TENS[i]))
				return i * 10;
		}
		
		return p_default;
	}
	
}
