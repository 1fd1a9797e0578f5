/*
 * Spells 1001 to 9999 as two two-digit groups, the way years are read, and keeps the parent's
 * thousands wording for all other values. firstLetter_thousands follows the same split.
 */
package tv.selridor.ptools.lang;

public class pEnglishLanguageConverter_ThousandsAsTeens extends pEnglishLanguageConverter
{
	
	@Override
	public String convert_thousands(long num)
	{
	    if (num >= 1000L)
	    {
	    	// Example: 1984 gives convert_tens(19) + " " + convert_tens(84) = "nineteen eighty
	    	// four". Exactly 1000 takes the other branch and gives "one thousand".
	    	if ((1000L < num && num < 10000L))
	    		return (convert_tens((long) Math.floor(num/100L)) + " " + convert_tens((long) Math.floor(num % 100L)).trim());
	    	else
	    		return (convert_hundreds((long) Math.floor(num/1000L)) + " thousand " + (num % 1000L == 0L ? "" : convert_hundreds(num % 1000L))).trim();
	    }
	    else
	        return (convert_hundreds(num));
	}
	
	@Override
	public char firstLetter_thousands(long num)
	{
	    if (num >= 1000L)
	    {
	    	if ((1000L < num && num < 10000L))
	    		return (firstLetter_tens((long) Math.floor(num/100L)));
	    	else
	    		return (firstLetter_hundreds((long) Math.floor(num/1000L)));
	    }
	    else
	        return (firstLetter_hundreds(num));
	}

}
