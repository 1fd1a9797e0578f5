package tv.selridor.ptools.lang;

/**
 * Thrown when the user may not do what was asked.
 */
public class pUnauthorizedException
	extends Exception
{

	private static final long serialVersionUID = 1L;

	public pUnauthorizedException(String p_text)
	{
		super(p_text);
	}
}
