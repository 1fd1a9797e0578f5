/*
 * String builder that caches its toString result and clears the cache whenever the base class
 * calls updated().
 */
package tv.selridor.ptools.lang;

public final class pStringBuilder extends pBaseStringBuilder
{
	
	
	private String m_tostring;
	

	public pStringBuilder()
	{
		super();
	}


	public pStringBuilder(int p_capacity)
	{
		super(p_capacity);
	}


	public pStringBuilder(CharSequence p_str)
	{
		super(p_str);
	}


	public pStringBuilder(CharSequence p_str, int p_start, int p_end)
	{
		super(p_str, p_start, p_end);
	}
	

	@Override
	protected void updated()
	{
		m_tostring = null;
	}
	
	
	@Override
	public String toString()
	{
		// Repeated calls with no change in between return the same cached String.
		if (m_tostring != null)
			return m_tostring;
		else
			return m_tostring = super.toString();
	}
	
	
}
