/*
 * Supplies a single lazily created URL document type; the synchronized getter keeps one instance
 * across threads.
 */
package tv.selridor.fwrk.document.file;

public class pURLFileDocumentType
	extends pFileDocumentTypeImpl
{
	private static pURLFileDocumentType DEFAULT;

	public static synchronized pURLFileDocumentType getDefaultInstance()
	{
		if(DEFAULT == null)
			DEFAULT = new pURLFileDocumentType();
		return DEFAULT;
	}
}
