/*
 * Holds one chapter of a media item as plain fields: a start position, an end position that starts
 * at -1 and is never changed here, optional names keyed by language, and enabled and hidden flags
 * that keep their defaults.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;

import tv.selridor.ptools.string.pString;

public class pDefaultMediaChapter implements pMediaChapter
{
	private long m_data_startms = 0, m_data_endms = -1;
	/**
	 * Created on the first valid name, so getName returns null before then; the two-argument
	 * constructor stores its name under the null language key.
	 */
	private HashMap<String, String> m_data_names;
	private boolean m_flag_enabled = true, m_flag_hidden = false;

	public pDefaultMediaChapter ()
	{
	}

	public pDefaultMediaChapter (String p_name, long p_start)
	{
		setName(null, p_name);
		m_data_startms = p_start;
	}

	@Override
	public long getStartPosition ()
	{
		return m_data_startms;
	}

	@Override
	public long getEndPosition ()
	{
		return m_data_endms;
	}

	@Override
	public String getName (String p_lang)
	{
		return m_data_names != null ? m_data_names.get(p_lang) : null;
	}

	public void setName (String p_lang, String p_name)
	{
		if (!pString.isValid(p_name))
			return;
		if (m_data_names == null)
			m_data_names = new HashMap<>(1);
		m_data_names.put(p_lang, p_name);
	}

	@Override
	public boolean hidden ()
	{
		return m_flag_hidden;
	}

	@Override
	public boolean enabled ()
	{
		return m_flag_enabled;
	}
}
