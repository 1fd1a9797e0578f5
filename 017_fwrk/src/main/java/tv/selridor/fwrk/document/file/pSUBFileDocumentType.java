/*
 * Holds one shared SUB document type, created on first request under a lock, with all behaviour
 * inherited from pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pSUBFileDocumentType extends pFileDocumentTypeImpl{

	private static pSUBFileDocumentType DEFAULT;
	
	private pSUBFileDocumentType() {
	}

	public static synchronized pSUBFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) DEFAULT = new pSUBFileDocumentType();
		return DEFAULT;
	}
	
	
}
