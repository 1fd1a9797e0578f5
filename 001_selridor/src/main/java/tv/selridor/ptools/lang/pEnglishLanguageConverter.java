/*
 * Spells non-negative whole numbers as English words and parses single English number words back
 * to integers. convertNumber works down through millions, thousands, hundreds and tens, and each
 * level recurses or delegates to the next one down. Each firstLetter_* method takes the same
 * branches as its convert_* counterpart but returns only the initial, without building the text.
 * The level methods are public and overridable, so a subclass can replace one level and the rest
 * of the chain stays the same.
 */
package tv.selridor.ptools.lang;

import tv.selridor.ptools.string.pString;

public class pEnglishLanguageConverter implements pLanguageConverter
{
	
	protected static String[] ONES = new String[] { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine" };
	/**
	 * Indexed by the tens digit; slot 0 keeps the indexes in line with the digit.
	 */
	protected static String[] TENS = new String[] { "zero", "ten", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
	protected static String[] TEENS = new String[] { "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
	

	/**
	 * Example: 2,500,003 gives convert_millions(2) + " million " + convert_thousands(500003) =
	 * "two million five hundred thousand three". trim removes the trailing space when the
	 * remainder is zero.
	 */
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
	    	return (convert_hundreds((long) Math.floor(num/1000L)) + " thousand " + (num % 1000L == 0L ? "" : convert_hundreds(num % 1000L))).trim();
	    else
	        return (convert_hundreds(num));
	}
	
	public char firstLetter_thousands(long num)
	{
	    if (num >= 1000L)
	    	return (firstLetter_hundreds((long) Math.floor(num/1000L)));
	    else
	        return (firstLetter_hundreds(num));
	}

	/**
	 * Expects 0 to 999, because the hundreds digit indexes ONES. For example, 305 gives "three
	 * hundred five", with no "and".
	 */
	public String convert_hundreds(long num)
	{
	    if (num > 99L)
	    	return (ONES[(int) Math.floor(num/100L)] + " hundred " + (num % 100L == 0L ? "" : convert_tens(num % 100L))).trim();
	    else
	        return (convert_tens(num));
	}
	
	public char firstLetter_hundreds(long num)
	{
	    if (num > 99L)
	    	return (ONES[(int) Math.floor(num/100L)].charAt(0));
	    else
	        return (firstLetter_tens(num));
	}

	/**
	 * Expects 0 to 99. For example, 42 gives TENS[4] + " " + ONES[2] = "forty two", and 40 trims
	 * to "forty".
	 */
	public String convert_tens(long num)
	{
	    if (num < 10L)
	        return ONES[(int) num];
	    else if (num >= 10L && num < 20L)
	        return TEENS[(int) num-10];
	    else
	    	return (TENS[(int) Math.floor(num/10L)] + " " + (num % 10L == 0L ? "" : ONES[(int) num%10])).trim();
	}
	
	public char firstLetter_tens(long num)
	{
	    if (num < 10L)
	        return ONES[(int) num].charAt(0);
	    else if (num >= 10L && num < 20L)
	        return TEENS[(int) num-10].charAt(0);
	    else
	    	return TENS[(int) Math.floor(num/10L)].charAt(0);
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
		// Checks the start of the range for ordinal abbreviations and returns the initial of the
		// spelled ordinal. A result of 0 means no match.
		if (pString.startsWith(true, p_str, p_offset, p_endIndex, "1st"))
			return 'f';
		
		if (pString.startsWith(true, p_str, p_offset, p_endIndex, "2nd"))
			return 's';
		
		if (pString.startsWith(true, p_str, p_offset, p_endIndex, "3rd"))
			return 't';
		
		return 0;
	}

	@Override
	public int parse(CharSequence p_str, int p_start, int p_end) throws NumberFormatException
	{
		
		// Compares the whole range, ignoring case, against single table words, so compound input
		// such as "twenty one" throws. ONES is checked first, then TEENS, so "ten" resolves to 10
		// through TEENS.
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
		
		throw new pNumberFormatException("String is not English number: ", p_str);
	}

	@Override
	public int parse(CharSequence p_str, int p_start, int p_end, int p_default)
	{
		
		// Uses the same lookup as the throwing overload, but returns p_default when nothing
		// matches.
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
