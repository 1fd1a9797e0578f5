/*
 * Groups the extensions of six web image formats into one document type, created once and shared.
 */
package tv.selridor.fwrk.document.file;

public class pWebImageFileDocumentType extends pFileDocumentTypeImpl {
	
	private static pWebImageFileDocumentType DEFAULT;
	
	// *****************************************************************************************************************
	
	private pWebImageFileDocumentType () {
		super ();
		
		// Registration runs in the private constructor, so it finishes inside the synchronized
		// getDefaultInstance before any caller receives the instance.
		this.addFileExtension (pJPGFileDocumentType.getDefaultInstance ());
		this.addFileExtension (pGIFFileDocumentType.getDefaultInstance ());
		this.addFileExtension (pPNGFileDocumentType.getDefaultInstance ());
		this.addFileExtension (pBMPFileDocumentType.getDefaultInstance ());
		this.addFileExtension (pWebpFileDocumentType.getDefaultInstance ());
		this.addFileExtension (pTIFFFileDocumentType.getDefaultInstance ());
	}

	public static synchronized pWebImageFileDocumentType getDefaultInstance () {
		if (DEFAULT == null) {
			DEFAULT = new pWebImageFileDocumentType ();
		};
		return DEFAULT;
	}
}
