/*
 * Resolves variable names against a flat array of alternating names and values, with the
 * expression values of pAbstractStringResolver as fallback; it never appends values directly.
 */
package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.pAppendable;

/**
 * pStringResolver_Array
 */
public class pStringResolver_Array extends pAbstractStringResolver
{
	private String[] m_data_variables;

	public pStringResolver_Array( String[] p_variables )
	{
		m_data_variables = p_variables;
	}

	@Override
	protected Object resolveImpl ( CharSequence p_str, int p_start, int p_end )
	{
		if (m_data_variables != null) {
			int i_len = m_data_variables.length;

			// Names sit at even indices, and the value after the first matching name is returned;
			// for example, {"x","1","y","2"} resolves y to "2".
			for (int i = 0; i < i_len; i += 2) {
				if (pString.equals(p_str, p_start, p_end, m_data_variables[i])) return m_data_variables[i + 1];
			}
		}

		// check expression values
		return super.resolveImplValues(p_str, p_start, p_end);
	}

	/** append is not implemented */
	@Override
	protected boolean appendImpl ( pAppendable p_appendable, CharSequence p_str, int p_start, int p_end )
	{
		return false;
	}

	// static
	public static Object expand ( String p_text, String[] p_variables )
	{
		// A String array matches pStringResolver's Object[] constructor, so the pairs become a map
		// and lookup goes through pStringResolver, not this class.
		pStringResolver i_resolver = new pStringResolver(p_variables);
		return i_resolver.expand(p_text);
	}

}
