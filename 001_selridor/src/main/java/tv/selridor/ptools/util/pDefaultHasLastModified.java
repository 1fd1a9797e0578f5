package tv.selridor.ptools.util;

/**
 * Pairs either a string or an arbitrary object with a last-modified timestamp, which updated()
 * resets to the current time.
 */
public class pDefaultHasLastModified implements pHasLastModified
{
	private String m_data_string;
	private Object m_data_object;
	private long m_data_lastmodified;
	
	public pDefaultHasLastModified(String p_str, long p_date)
	{
		m_data_string = p_str;
		m_data_lastmodified = p_date;
	}
	
	public pDefaultHasLastModified(Object p_obj, long p_date)
	{
		m_data_object = p_obj;
		m_data_lastmodified = p_date;
	}
	
	public Object getObject()
	{
		return m_data_object;
	}
	
	@Override
    public long lastModified() 
	{
		return m_data_lastmodified;
	}
	
	@Override
    public void updated()
	{
		m_data_lastmodified = System.currentTimeMillis();
	}
	
	@Override
    public String toString()
	{
		// The string constructor leaves the object null, so the string is shown only in that case.
		return m_data_object != null ? m_data_object.toString() : m_data_string;
	}
	
	/**
	 * A null argument counts as time 0, so (null, b with 500) yields 500 and two nulls yield 0.
	 */
	public static long maxLastModified(pHasLastModified p_a, pHasLastModified p_b)
	{
		return Math.max((p_a == null ? 0 : p_a.lastModified()), (p_b == null ? 0 : p_b.lastModified()));
	}
	
	public static long maxLastModified(long p_a, pHasLastModified p_b)
	{
		return Math.max(p_a, (p_b == null ? 0 : p_b.lastModified()));
	}
}
