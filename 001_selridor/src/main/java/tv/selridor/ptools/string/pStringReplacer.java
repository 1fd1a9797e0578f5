package tv.selridor.ptools.string;

/**
 * pStringReplacer: replaces a string
 */
public interface pStringReplacer
{
	public String replace ( final String in_string );
}
