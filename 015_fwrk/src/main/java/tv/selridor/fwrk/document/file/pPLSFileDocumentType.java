/*
 * Holds one lazily created, shared PLS file document type; the synchronized getter makes sure that
 * concurrent first calls still produce a single instance.
 */
package tv.selridor.fwrk.document.file;

public class pPLSFileDocumentType extends pFileDocumentTypeImpl {

	/*****************************************
	 * DEFAULT
	 ***************************************@C*/

	private static pPLSFileDocumentType DEFAULT;

	public static synchronized pPLSFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pPLSFileDocumentType();
		}
		return DEFAULT;
	}
}
