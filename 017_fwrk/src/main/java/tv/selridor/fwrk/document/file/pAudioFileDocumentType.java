/*
 * Lazily created shared audio document type holding the CSIDL music-folder constant; all other
 * behaviour is inherited from pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pAudioFileDocumentType extends pFileDocumentTypeImpl {

    public static final int WINAPI_CSIDL_MYMUSIC = 0x000D;
	
	private static pAudioFileDocumentType DEFAULT;
	
	
	public static synchronized pAudioFileDocumentType getDefaultInstance() {
		if(DEFAULT == null) {
			DEFAULT = new pAudioFileDocumentType();
		}
		return DEFAULT;
	}
	
}
