/*
 * Stores the creator document and class resolver given through the interface setters and hands
 * them back through plain getters; both stay null until set.
 */
package tv.selridor.xml;

import tv.selridor.ptools.util.pJavaClassResolver;

public class pXmlToJavaObjectImpl implements pXmlToJavaObject
{
	private pXmlDocument m_xmlDocument;
	private pJavaClassResolver m_javaClassResolver;
	
	public pXmlDocument getCreatorXmlDocument()
	{
		return this.m_xmlDocument;
	}
	
	@Override
	public void setCreatorXmlDocument(pXmlDocument p_document)
	{
		this.m_xmlDocument = p_document;
	}

	public pJavaClassResolver getJavaClassResolver()
	{
		return this.m_javaClassResolver;
	}
	
	@Override
	public void setJavaClassResolver(pJavaClassResolver p_resolver)
	{
		this.m_javaClassResolver = p_resolver;
	}
	
}
