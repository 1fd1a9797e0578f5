/*
 * Holds the user properties for one configuration owner, either a pConfigHost instance or a class,
 * loading defaults through pConfigUtil on first access. Replacing the properties closes the
 * previous file-backed set only if this object created it, then notifies the host and asks it to
 * apply the new values.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.util.pProperties;

public class pConfigData
{
	private pProperties m_properties_user;
	/**
	 * True when the current user properties were created here rather than passed in from outside,
	 * which decides whether they are closed on replacement.
	 */
	private boolean m_flag_properties_user_set_internally = false;

	private Class<?> m_data_host_class;
	private pConfigHost m_data_host;
	
	public pConfigData(pConfigHost p_host)
	{
		m_data_host = p_host;
	}

	public pConfigData(Class<?> p_class)
	{
		m_data_host_class = p_class;
	}

	public pConfigHost getHost()
	{
		return m_data_host;
	}

	public void setHost(pConfigHost p_host)
	{
		m_data_host = p_host;
	}

	public pProperties getUserProperties()
	{
		if (m_properties_user == null)
		{
			if (m_data_host_class != null)
				m_properties_user = pConfigUtil.getDefaultUserProperties(m_data_host_class, m_data_host_class);
			else
				m_properties_user = pConfigUtil.getDefaultUserProperties(getHost(), getHost());
			m_flag_properties_user_set_internally = true;
		}
		return m_properties_user;
	}

	public void setUserProperties(pProperties p_properties, boolean p_internally)
	{
		if (p_properties == null)
			throw new IllegalArgumentException("User properties cannot be null");
		
		// Setting the same instance again returns early, so no close, event or apply happens.
		if (p_properties == m_properties_user)
			return;
		
		pProperties i_properties_old = m_properties_user;
		if (m_flag_properties_user_set_internally && (i_properties_old instanceof pFilePersistentProperties))
			pFilePersistentProperties.close((pFilePersistentProperties)i_properties_old, m_data_host_class != null ? m_data_host_class : getHost());

		m_properties_user = p_properties;
		m_flag_properties_user_set_internally = p_internally;
		
		// A class-based owner has no host, so no event or apply happens; the old value in the
		// event is null if properties were never loaded before.
		if (getHost() != null)
		{
			getHost().firePropertyChange("properties.user", i_properties_old, getUserProperties());
			getHost().applyUserProperties();
		}
	}

	public void setUserProperties(Class<?> p_class)
	{
		if (m_data_host_class != null /* static */)
			setUserProperties(pConfigUtil.getDefaultUserProperties(p_class, m_data_host_class), true);
		else
			setUserProperties(pConfigUtil.getDefaultUserProperties(p_class, getHost()), true);
	}

	public void clearCache()
	{
		if (m_properties_user != null)
			m_properties_user.clearCache();
	}
}
