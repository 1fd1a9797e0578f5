/*
 * Defines a file document type constructed with "mp4", sharing one lazily created instance through
 * a synchronized accessor that builds it once.
 */
package tv.selridor.fwrk.document.file;

public class pMP4FileDocumentType extends pFileDocumentTypeImpl {
  
	public pMP4FileDocumentType() {
		
		super("mp4");
	}
	
	private static pMP4FileDocumentType DEFAULT;
	public static synchronized pMP4FileDocumentType getDefaultInstance() {
		
		if(DEFAULT == null) {
					
			DEFAULT = new pMP4FileDocumentType();
		}
		return DEFAULT;
	}

}
