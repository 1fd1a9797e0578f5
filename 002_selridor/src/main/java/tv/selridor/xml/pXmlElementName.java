package tv.selridor.xml;

import java.io.Serializable;
import java.util.Objects;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.util.pHasName;

/**
 * Container for XML element names with namespace
 */
public class pXmlElementName implements Serializable, pHasName
{
	private static final long serialVersionUID = -4389504121458195382L;
	private String m_name;
	private String m_namespace;

	public pXmlElementName( final String p_name,  final String p_namespace)
	{	super();
		setName(p_name);
		m_namespace = p_namespace;
	}

	@Override
	public String getName()
	{	return m_name;
	}

	public void setName(String p_name)
	{	m_name = p_name;
	}

	public String getNamespace()
	{	return m_namespace;
	}
	
	@Override
	public int hashCode()
	{	return pCharSequenceUtil.hashCode( 0, "{", m_namespace, "}", m_name);
	}

	@Override
	public boolean equals( final Object p_b)
	{	if( p_b instanceof pXmlElementName)
		{	final String i_aname = this.getName();
			final String i_anamespace = this.getNamespace();
			final String i_bname = ((pXmlElementName) p_b).getName();
			final String i_bnamespace = ((pXmlElementName) p_b).getNamespace();
			if( this == p_b) return true;
			// a null name or namespace is equal only to a null name or namespace
			if( Objects.equals( i_aname, i_bname) && Objects.equals( i_anamespace, i_bnamespace)) return true;
			return false;
		}
		return super.equals( p_b);
	}

	/** Remove prefix (with ':') from name
	 * 
	 * @param p_name with prefix
	 * @return name without prefix
	 */
	public static String removePrefix( final String p_name)
	{	if( p_name == null) return null;
		final int i_pos = p_name.indexOf( ':', 0);
		if( i_pos >= 0)
		{	return p_name.substring( i_pos+1);
		}
		return p_name;
	}
}
