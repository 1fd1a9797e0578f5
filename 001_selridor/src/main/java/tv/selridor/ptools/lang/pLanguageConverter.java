/*
 * Contract for one language's number spelling, initial lookup, ordinal-prefix detection and word
 * parsing. The implementations shown return 0 from firstLetterFirst when nothing matches.
 */
package tv.selridor.ptools.lang;

public interface pLanguageConverter
{
	
	public String convertNumber(long p_number);
	
	public char firstLetter(long p_number);
	
	public char firstLetterFirst(CharSequence p_str, int p_offset, int p_endIndex);
	
	public int parse(CharSequence p_str, int p_start, int p_end) throws NumberFormatException;
	
	public int parse(CharSequence p_str, int p_start, int p_end, int p_default);
	
}
