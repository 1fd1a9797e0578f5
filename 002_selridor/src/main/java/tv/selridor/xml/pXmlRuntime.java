/*
 * Holds a set of custom properties, created lazily on first read and replaceable with any non-null
 * pProperties, plus one shared default instance that is created on first request under the class
 * lock.
 */
package tv.selridor.xml;

import java.io.Serializable;

import tv.selridor.ptools.util.pProperties;

public class pXmlRuntime implements Serializable
{
	private static final long serialVersionUID = 4559570783926897402L;

	private static pXmlRuntime DEFAULT;
	
	private pProperties m_properties_custom;
	
	public pProperties getCustomProperties()
	{
		if(this.m_properties_custom == null)
		{
			this.m_properties_custom = new pProperties();
		}
		return this.m_properties_custom;
	}

	public void setCustomProperties(pProperties p_properties)
	{
		if(p_properties == null) throw new IllegalArgumentException("Custom properties cannot be null");
		this.m_properties_custom = p_properties;
	}

	public static synchronized pXmlRuntime getDefaultInstance()
	{
		if(DEFAULT == null) DEFAULT = new pXmlRuntime();
		return DEFAULT;
	}
	
}
