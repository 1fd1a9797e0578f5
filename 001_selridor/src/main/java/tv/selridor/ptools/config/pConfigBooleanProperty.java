/*
 * Boolean configuration property carrying flags for document, user, custom, component and system
 * property sources plus a cache flag. inProperties maps a source index to one of those flags. The
 * two clone methods return a copy whose source properties are either a given Properties object or
 * an adapter that routes reads, writes and removals through a pConfigHandler.
 */
package tv.selridor.ptools.config;

import java.util.Properties;

import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pProperties;

public class pConfigBooleanProperty extends pBooleanProperty implements Cloneable, pConfigHandler.pConfigHandlerProperty
{
	
	/**
	 * Properties view backed by a handler: getProperty ignores the key and default and returns the
	 * handler's current boolean for the bound property as "true" or "false"; setProperty parses
	 * the text, so any value other than a case-insensitive "true" stores false.
	 */
	private static class pProperties_ConfigHandler extends Properties
	{
		private static final long serialVersionUID = 6554767964741926214L;

		private pConfigBooleanProperty m_prop;
		private pConfigHandler m_handler;
		
		public pProperties_ConfigHandler(pConfigBooleanProperty p_prop, pConfigHandler p_handler)
		{
			m_prop = p_prop;
			m_handler = p_handler;
		}
		
		@Override
		public String getProperty(String key)
		{
			return getProperty(key, null);
		}
		
		@Override
		public String getProperty(String key, String defaultValue)
		{
			return Boolean.toString(m_handler.getBoolean(m_prop));
		}
		
		@Override
		public Object setProperty(String key, String p_value)
		{
			return m_handler.setBoolean(m_prop, Boolean.parseBoolean(p_value));
		}

		@Override
		public Object remove(Object key)
		{
			// Removal goes to the handler's user properties only, and returns null when there are
			// none.
			pProperties i_props = m_handler.getUserProperties();
			if (i_props != null)
				return i_props.remove(key);
			else
				return null;
		}
	}
	
	/**
	 * Defaults: user, component and custom sources on; document, system and cache off.
	 */
	private boolean m_flag_cache = false;
	private boolean m_flag_inUserProperties = true;
	private boolean m_flag_inComponentProperties = true;
	private boolean m_flag_inCustomProperties = true;
	private boolean m_flag_inDocumentProperties = false;
	private boolean m_flag_inSystemProperties = false;

	public pConfigBooleanProperty(String p_name, boolean p_default)
	{
		super(p_name, p_default);
	}

	public pConfigBooleanProperty(String p_name, boolean p_default, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_cache)
	{
		this(p_name, p_default, p_inComponentProperties, p_inCustomProperties, p_inUserProperties, false, p_cache);
	}

	public pConfigBooleanProperty(String p_name, boolean p_default, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache)
	{
		super(p_name, p_default);
		m_flag_inComponentProperties = p_inComponentProperties;
		m_flag_inCustomProperties = p_inCustomProperties;
		m_flag_inUserProperties = p_inUserProperties;
		m_flag_inDocumentProperties = p_inDocumentProperties;
		m_flag_cache = p_cache;
	}
	
	public pConfigBooleanProperty(String p_name, pConfigBooleanProperty p_prop)
	{
		// Copies every flag of p_prop except the system flag, which starts false here.
		super(p_name, p_prop.getDefaultBoolean());
		m_flag_inComponentProperties = p_prop.inComponentProperties();
		m_flag_inCustomProperties = p_prop.inCustomProperties();
		m_flag_inUserProperties = p_prop.inUserProperties();
		m_flag_inDocumentProperties = p_prop.inDocumentProperties();
		m_flag_cache = p_prop.cache();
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
	
	public boolean inSystemProperties()
	{
		return m_flag_inSystemProperties;
	}
	
	public boolean inProperties(int p_index)
	{
		// Index -1 matches any source; 0 to 4 are document, user, custom, component and system;
		// any other index returns false.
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
		case 4:
			{
				return inSystemProperties();
			}
		}
		return false;
	}
	
	public pConfigBooleanProperty clone(Properties p_props) throws CloneNotSupportedException
	{
		Object i_obj = super.clone();
		((pConfigBooleanProperty)i_obj).setSourceProperties(p_props);
		return (pConfigBooleanProperty)i_obj;
	}

	public pConfigBooleanProperty clone(pConfigHandler p_handler) throws CloneNotSupportedException
	{
		Object i_obj = super.clone();
		((pConfigBooleanProperty)i_obj).setSourceProperties(new pProperties_ConfigHandler(this, p_handler));
		return (pConfigBooleanProperty)i_obj;
	}
	
	public static pConfigBooleanProperty inSystem(pConfigBooleanProperty p_prop)
	{
		// Changes the given object in place and returns it, so a declaration can wrap its
		// constructor call.
		p_prop.m_flag_inSystemProperties = true;
		return p_prop;
	}
}
