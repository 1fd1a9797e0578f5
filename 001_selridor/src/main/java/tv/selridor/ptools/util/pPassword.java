package tv.selridor.ptools.util;

/**
 * A password value: it holds the text, but its string form never shows it.
 */
public class pPassword {

	private final String m_data_value;

	public pPassword(String p_value) {
		m_data_value = p_value;
	}

	@Override
	public String toString() {
		return m_data_value == null ? "" : "********";
	}

}
