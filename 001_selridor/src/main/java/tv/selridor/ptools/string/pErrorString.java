package tv.selridor.ptools.string;

/**
 * A pStringAndMore holding an error text and the throwables behind it, if any.
 */
public class pErrorString extends pStringAndMore {

	private final Throwable[] m_exceptions;

	public pErrorString(String p_original, Throwable... p_exceptions) {
		super(p_original);
		m_exceptions = (p_exceptions != null) ? p_exceptions : new Throwable[0];
	}

	public Throwable[] getExceptions() {
		return m_exceptions;
	}
}
