/*
 * Holds one shared STL document type, created on first request under a lock, with all behaviour
 * inherited from pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pSTLFileDocumentType extends pFileDocumentTypeImpl {

	private static pSTLFileDocumentType DEFAULT;
	
	private pSTLFileDocumentType() {
	}

	public static synchronized pSTLFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) DEFAULT = new pSTLFileDocumentType();
		return DEFAULT;
	}
	
}
