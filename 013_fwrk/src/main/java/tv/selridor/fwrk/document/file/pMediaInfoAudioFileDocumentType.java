package tv.selridor.fwrk.document.file;

public class pMediaInfoAudioFileDocumentType extends pFileDocumentTypeImpl {

	private static pMediaInfoAudioFileDocumentType DEFAULT;

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized pMediaInfoAudioFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pMediaInfoAudioFileDocumentType();
		}
		return DEFAULT;
	}
	
}
