/*
 * Holds the PDF file document type as one shared instance. The synchronized getter creates it on
 * the first call and returns that same object on every later call.
 */
package tv.selridor.fwrk.document.file;

public class pPDFFileDocumentType extends pFileDocumentTypeImpl {

	private static pPDFFileDocumentType DEFAULT = null;

	// ----------------------------------------------------------------------------------

	public static synchronized pPDFFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pPDFFileDocumentType();
		}
		return DEFAULT;
	}

	// ----------------------------------------------------------------------------------

}
