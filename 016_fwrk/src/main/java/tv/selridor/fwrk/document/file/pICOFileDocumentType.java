/*
 * Supplies one lazily created, shared ICO document type; it extends the base file type directly,
 * so it reports no Sanselan format.
 */
package tv.selridor.fwrk.document.file;

public class pICOFileDocumentType extends pFileDocumentTypeImpl
{

	private static pICOFileDocumentType DEFAULT;

	public static synchronized pICOFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pICOFileDocumentType();
		}
		return DEFAULT;
	}
}
