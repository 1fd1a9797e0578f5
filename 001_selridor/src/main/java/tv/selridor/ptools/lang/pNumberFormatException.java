/*
 * NumberFormatException that keeps the text that failed to parse and appends it to the message.
 */
package tv.selridor.ptools.lang;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;

public class pNumberFormatException
	extends NumberFormatException
{


	private static final long serialVersionUID = 2986663461418979506L;
	
	
	private String m_data_msg;
	private CharSequence m_data_parsed;
	

	public pNumberFormatException(String message, CharSequence str)
	{
		super(message);
		
		// If pDataUtil.isMutable reports the sequence as mutable, it is copied to a String, so
		// later edits do not change the reported text.
		m_data_parsed = pDataUtil.isMutable(str) ? str.toString() : str;
	}


	@Override
	public String getMessage()
	{
		// Builds the message once under the instance lock and caches it.
		synchronized (this)
		{
			if (m_data_msg == null)
			{
				if (pString.isValid(m_data_parsed))
					m_data_msg = pCharSequenceUtil.concatToString(super.getMessage(), this.m_data_parsed);
				else
					m_data_msg = super.getMessage();
			}
		}
		return m_data_msg;
	}


}
