/*
 * Holds one subtitle dialog line as a value: start and end times, style name, actor and text. They
 * are set only in the constructor and returned unchanged by the pSubtitleDialog getters.
 */
package tv.selridor.fwrk.media.subtitle;

public class pDefaultSubtitleDialog implements pSubtitleDialog
{
	// DATA
	// ==========================================================================

	private long m_data_start;

	private long m_data_end;

	private String m_data_style;

	private String m_data_actor;

	private String m_data_text;

	// PUBLIC
	// ==========================================================================

	public pDefaultSubtitleDialog(long p_start,
																long p_end,
																String p_style,
																String p_actor,
																String p_text)
	{
		// No check is made that start precedes end or that the strings are non-null, so callers
		// get back exactly what was passed in.
		m_data_start = p_start;
		m_data_end = p_end;
		m_data_style = p_style;
		m_data_actor = p_actor;
		m_data_text = p_text;
	}

	// pSubtitleDialog
	@Override
	public long getStart()
	{
		return m_data_start;
	}

	@Override
	public long getEnd()
	{
		return m_data_end;
	}

	@Override
	public String getStyle()
	{
		return m_data_style;
	}

	@Override
	public String getActor()
	{
		return m_data_actor;
	}

	@Override
	public String getText()
	{
		return m_data_text;
	}
}
