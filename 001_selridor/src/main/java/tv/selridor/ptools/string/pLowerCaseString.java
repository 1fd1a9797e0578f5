/*
 * A read-only CharSequence over a string lowercased once at construction, so every accessor sees
 * the lowercase text.
 */
package tv.selridor.ptools.string;

public class pLowerCaseString implements CharSequence {

	private String m_data_string;
	
	public pLowerCaseString(String p_str)
	{
		// Uses the default locale; a null argument throws NullPointerException.
		m_data_string=p_str.toLowerCase();
	}
	
	public String toLowerCase()
	{
		return m_data_string;
	}
	
	@Override
	public String toString()
	{
		return m_data_string;
	}
	
	@Override
	public char charAt(int index) {
		return m_data_string.charAt(index);
	}

	@Override
	public int length() {
		return m_data_string.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return m_data_string.subSequence(start, end);
	}

}
