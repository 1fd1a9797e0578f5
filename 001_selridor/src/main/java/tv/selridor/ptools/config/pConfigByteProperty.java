/*
 * Byte configuration property, optionally bounded by a minimum and maximum held by pByteProperty,
 * carrying flags for document, user, custom and component property sources and a cache flag.
 * inProperties maps a source index to one of those flags.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pByteProperty;

public class pConfigByteProperty extends pByteProperty implements pConfigHandler.pConfigHandlerProperty
{
	/**
	 * Defaults: user, component and custom sources on; document and cache off; the shorter
	 * constructors keep these.
	 */
	private boolean m_flag_cache = false;
	private boolean m_flag_inUserProperties = true;
	private boolean m_flag_inComponentProperties = true;
	private boolean m_flag_inCustomProperties = true;
	private boolean m_flag_inDocumentProperties = false;

	public pConfigByteProperty(String p_name, byte p_default)
	{
		super(p_name, p_default);
	}

	public pConfigByteProperty(String p_name, byte p_default, byte p_minimum, byte p_maximum) 
	{
		super(p_name ,p_default, p_minimum, p_maximum);
	}

	public pConfigByteProperty(String p_name, byte p_default, byte p_minimum, byte p_maximum, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_cache)
	{
		// The eight-argument form leaves document lookup off.
		this(p_name, p_default, p_minimum, p_maximum, p_inComponentProperties, p_inCustomProperties, p_inUserProperties, false, p_cache);
	}

	public pConfigByteProperty(String p_name, byte p_default, byte p_minimum, byte p_maximum, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache)
	{
		super(p_name, p_default, p_minimum, p_maximum);
		m_flag_inComponentProperties = p_inComponentProperties;
		m_flag_inCustomProperties = p_inCustomProperties;
		m_flag_inUserProperties = p_inUserProperties;
		m_flag_inDocumentProperties = p_inDocumentProperties;
		m_flag_cache = p_cache;
	}

	public boolean cache()
	{
		return m_flag_cache;
	}

	public boolean inComponentProperties()
	{
		return m_flag_inComponentProperties;
	}
	
	public boolean inCustomProperties()
	{
		return m_flag_inCustomProperties;
	}
	
	public boolean inUserProperties()
	{
		return m_flag_inUserProperties;
	}

	public boolean inDocumentProperties()
	{
		return m_flag_inDocumentProperties;
	}

	public boolean inProperties(int p_index)
	{
		// Index -1 matches any source and 0 to 3 map to document, user, custom and component;
		// index 4 and any other value return false, as this type has no system flag.
		switch(p_index)
		{
		case -1:
			{
				return true;
			}
		case 0:
			{
				return inDocumentProperties();
			}
		case 1:
			{
				return inUserProperties();
			}
		case 2:
			{
				return inCustomProperties();
			}
		case 3:
			{
				return inComponentProperties();
			}
		}
		return false;
	}
}
