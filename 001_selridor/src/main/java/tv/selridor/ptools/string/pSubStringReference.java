package tv.selridor.ptools.string;

/**
 * References a range of a shared String.
 */
public class pSubStringReference {
	/**
	 * Shared and not copied. The range m_start..m_end excludes m_end, and the constructor does not
	 * check it against the String.
	 */
	protected String m_data_str; // must be interpreted as an immutable class!!!
	protected int m_start;
	protected int m_end;
	public pSubStringReference(String p_str, int p_start, int p_end) {
		m_data_str = p_str;
		m_start = p_start;
		m_end = p_end;
	}
	/**
	 * @return its shared referenced String
	 */
	public String getString() {
		return this.m_data_str;
	}
	/**
	 * @return position where the data starts.
	 */
	public int startIndex() {
		return m_start;
	}
	/**
	 * @return position where the data ends.
	 */
	public int endIndex() {
		return m_end;
	}
}
