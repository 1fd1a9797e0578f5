/*
 * Checked exception that carries, besides its message and cause, a traced flag, an optional
 * separate safe text and a lazily created map of named attachments. Constructors without a traced
 * argument start the flag at false. Callers can read or change it at any time through isTraced and
 * setTraced.
 */
package tv.selridor.ptools.lang;

import java.util.Hashtable;
import java.util.Set;

import tv.selridor.ptools.string.pString;

public class pException
	extends Exception
{
	
	
	private static final long serialVersionUID = 7017890128029552501L;
	
	private boolean m_flag_traced;
	private Hashtable<String,Object> m_data_attachments;
	/**
	 * Text kept apart from the message. It stays null unless a constructor taking p_safetext sets
	 * it.
	 */
	private String m_data_safetext;

	public pException(String p_text)
	{
		super(p_text);
		m_flag_traced = false;
	}

	public pException(String p_text, Throwable p_cause)
	{
		super(p_text, p_cause);
		m_flag_traced = false;
	}
	
	public pException(String p_text, Throwable p_cause, boolean p_traced)
	{
		super(p_text, p_cause);
		this.setTraced(p_traced);
	}

	public pException(String p_text, String p_safetext, Throwable p_cause)
	{
		super(p_text, p_cause);
		m_data_safetext = p_safetext;
		m_flag_traced = false;
	}
	
	public pException(String p_text, String p_safetext, Throwable p_cause, boolean p_traced)
	{
		super(p_text, p_cause);
		m_data_safetext = p_safetext;
		this.setTraced(p_traced);
	}
	
	public pException(Throwable p_cause)
	{
		super(p_cause);
		m_flag_traced = false;
	}

	public pException(Throwable p_cause, boolean p_traced)
	{
		super(p_cause);
		this.setTraced(p_traced);
	}

	public boolean isTraced()
	{
		return m_flag_traced;
	}

	public void setTraced(boolean p_set)
	{
		m_flag_traced = p_set;
	}
	
	public void addAttachment(String p_name, Object p_data)
	{
		// Null names or values are ignored without error. The map is created on the first accepted
		// attachment, and a repeated name replaces the earlier value.
		if (p_name == null)
			return;
		if (p_data == null)
			return;
		
		if (m_data_attachments == null)
			m_data_attachments = new Hashtable<String,Object>();
		
		m_data_attachments.put(p_name, p_data);
	}
	
	public Set<String> getAttachmentNames()
	{
		// With no attachments, returns the shared pString.STRINGS_EMPTY_SET instead of creating a
		// new set.
		return m_data_attachments != null ? m_data_attachments.keySet() : pString.STRINGS_EMPTY_SET;
	}
	
	public Object getAttachment(String p_name)
	{
		return m_data_attachments != null ? m_data_attachments.get(p_name) : null;
	}
	
	public String getSafeText()
	{
		return m_data_safetext;
	}
	
}
