/*
 * Lets a Java object receive the XML document that created it and the class resolver in use.
 */
package tv.selridor.xml;

import tv.selridor.ptools.util.pJavaClassResolver;

public interface pXmlToJavaObject
{
	public void setCreatorXmlDocument(pXmlDocument p_document);
	public void setJavaClassResolver(pJavaClassResolver p_javaClassResolver);
}
