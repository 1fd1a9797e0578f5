/*
 * Supplies one shared slideshow document type, created with the base type's no-argument
 * construction by the synchronized getDefaultInstance on its first call.
 */
package tv.selridor.fwrk.document.file;

public class pSlideShowFileDocumentType extends pFileDocumentTypeImpl
{

	private static pSlideShowFileDocumentType DEFAULT;

	public static synchronized pSlideShowFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pSlideShowFileDocumentType();
		}
		return DEFAULT;
	}
}
