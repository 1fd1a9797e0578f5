/*
 * Parse error whose offset holds a line number and whose message can carry extra detail: either a
 * parsed string appended to the base message on the first getMessage call, or a detail string
 * built once at construction and returned unchanged.
 */
package tv.selridor.ptools.text;

import java.text.ParseException;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;

public class pParseException 
  	extends ParseException
{	
	private static final long serialVersionUID = 5600043607917357948L;
	
	private String m_data_str = null;
	private String m_data_details = null;
	////////////////////////////////////////////////////////////////////////////
	public pParseException(String s, String parsed, int p_line)
	{
		// The line number becomes ParseException's error offset, so getErrorOffset returns it.
		super(s, p_line);
		m_data_str = parsed;
	}
	////////////////////////////////////////////////////////////////////////////
	public pParseException(String s, CharSequence parsed, int p_start, int p_end, int p_line)
	{
		super(s, p_line);
		m_data_details = pCharSequenceUtil.concat(s, parsed, p_start, p_end).toString();
	}
	////////////////////////////////////////////////////////////////////////////
	@Override
	public String getMessage()
	{
		// Locks on the exception so the cached message is built once, even when several threads
		// call getMessage.
		synchronized (this)
		{
			if (m_data_details == null)
			{
				if (pString.isValid(m_data_str))
				{
					// A null base message is written as "null" instead of throwing.
					m_data_details = super.getMessage() + m_data_str;
				}
				else
				{
					m_data_details = super.getMessage();
				}
			}
		}
		return m_data_details;
	}
	////////////////////////////////////////////////////////////////////////////
}
