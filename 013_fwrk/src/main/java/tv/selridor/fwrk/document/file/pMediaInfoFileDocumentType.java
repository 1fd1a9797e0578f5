package tv.selridor.fwrk.document.file;

public class pMediaInfoFileDocumentType extends pFileDocumentTypeImpl {

	private static pMediaInfoFileDocumentType DEFAULT;

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized pMediaInfoFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pMediaInfoFileDocumentType();
		}
		return DEFAULT;
	}
	
}
