/*
 * Holds one shared SAMI document type, created on first request under a lock, with all behaviour
 * inherited from pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pSAMIFileDocumentType extends pFileDocumentTypeImpl {

	private static pSAMIFileDocumentType DEFAULT;
	
	private pSAMIFileDocumentType() {
	}
	
	public static synchronized pSAMIFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) DEFAULT = new pSAMIFileDocumentType();
		return DEFAULT;
	}
	
}
