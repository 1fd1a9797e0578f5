/*
 * Defines a file document type constructed with "m4a", and shares one lazily created instance
 * through a synchronized accessor that creates it at most once.
 */
package tv.selridor.fwrk.document.file;

public class pMP4AudioFileDocumentType extends pFileDocumentTypeImpl {
  
	public pMP4AudioFileDocumentType() {
		
		super("m4a");
	}
	
	private static pMP4AudioFileDocumentType DEFAULT;
	public static synchronized pMP4AudioFileDocumentType getDefaultInstance() {
		
		if(DEFAULT == null) {
					
			DEFAULT = new pMP4AudioFileDocumentType();
		}
		return DEFAULT;
	}

}
