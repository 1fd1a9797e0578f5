/*
 * Stores style properties as name/value strings in a case-insensitive map that is created on the
 * first put, so a lookup before any put returns null instead of failing.
 */
package tv.selridor.fwrk.media.subtitle;

import tv.selridor.ptools.util.pHashMapUtil;

public class pDefaultSubtitleStyle implements pSubtitleStyle
{
	// DATA
	// ==========================================================================

	private pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> m_values;

	// PUBLIC
	// ==========================================================================

	public void put(String p_name, String p_value)
	{
		if (m_values == null)
		{
			m_values = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>();
		}
		m_values.put(p_name, p_value);
	}

	// pSubtitleStyle
	@Override
	public String getValue(String p_name)
	{
		return m_values != null ? m_values.get(p_name) : null;
	}
}
