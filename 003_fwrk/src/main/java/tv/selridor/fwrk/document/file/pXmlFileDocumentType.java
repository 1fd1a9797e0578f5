/*
 * Supplies a single lazily created XML document type; the synchronized getter keeps one instance
 * across threads.
 */
package tv.selridor.fwrk.document.file;

public class pXmlFileDocumentType
	extends pFileDocumentTypeImpl
{
	private static pXmlFileDocumentType DEFAULT;

	public static synchronized pXmlFileDocumentType getDefaultInstance()
	{
		if(DEFAULT == null)
			DEFAULT = new pXmlFileDocumentType();
		return DEFAULT;
	}
}
