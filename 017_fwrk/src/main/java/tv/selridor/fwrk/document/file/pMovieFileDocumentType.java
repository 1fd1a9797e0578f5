/*
 * Lazily created shared movie document type with CSIDL folder constants; all other behaviour is
 * inherited from pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pMovieFileDocumentType extends pFileDocumentTypeImpl {
	
    public static final int CSIDL_MYMUSIC = 0x000D;
    public static final int CSIDL_MYVIDEO = 0x000E;
    
	private static pMovieFileDocumentType DEFAULT;
	
	
	public static synchronized pMovieFileDocumentType getDefaultInstance() {
		if(DEFAULT == null) {
			DEFAULT = new pMovieFileDocumentType();
		}
		return DEFAULT;
	}
	
}
