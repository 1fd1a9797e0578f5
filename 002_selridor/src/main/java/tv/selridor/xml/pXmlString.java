/*
 * Wraps an XML text so that it can be passed around as its own serializable type; toString returns
 * the wrapped string unchanged, null included.
 */
package tv.selridor.xml;

import java.io.Serializable;

public class pXmlString implements Serializable
{
	private static final long serialVersionUID = 5529501821354213156L;
	
	private String m_xml;
	
	public pXmlString(String p_xml)
	{
		this.m_xml = p_xml;
	}
	
	@Override
	public String toString()
	{
		return this.m_xml;
	}
	
}
