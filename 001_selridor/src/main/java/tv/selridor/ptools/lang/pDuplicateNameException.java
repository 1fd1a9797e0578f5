package tv.selridor.ptools.lang;

/**
 * Thrown when a name that must be unique is already taken.
 */
public class pDuplicateNameException
	extends IllegalArgumentException
{

	private static final long serialVersionUID = 1L;

	public pDuplicateNameException(String p_text)
	{
		super(p_text);
	}
}
