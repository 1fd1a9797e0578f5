/*
 * Provides the TTML subtitle document type as one lazily created, shared instance behind a private
 * constructor.
 */
package tv.selridor.fwrk.document.file;

public class pTTMLFileDocumentType extends pFileDocumentTypeImpl {
	
	private static pTTMLFileDocumentType DEFAULT;
	
	// *****************************************************************************************************************
	
	private pTTMLFileDocumentType () {
		super ();
	};
	
	// *****************************************************************************************************************

	public static synchronized pTTMLFileDocumentType getDefaultInstance () {
		// Synchronization makes the null check and the creation atomic for concurrent first
		// callers.
		if (DEFAULT == null) {
			DEFAULT = new pTTMLFileDocumentType ();
		}
		return DEFAULT;
	}
}
