/*
 * Supplies a single lazily created text document type; the synchronized getter keeps one instance
 * across threads.
 */
package tv.selridor.fwrk.document.file;

public class pTextFileDocumentType
	extends pFileDocumentTypeImpl
{
	private static pTextFileDocumentType DEFAULT;

	public static synchronized pTextFileDocumentType getDefaultInstance()
	{
		if(DEFAULT == null)
			DEFAULT = new pTextFileDocumentType();
		return DEFAULT;
	}
}
