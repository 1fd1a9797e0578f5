package tv.selridor.fwrk.document.file;

public class pWMAFileDocumentType extends pFileDocumentTypeImpl {

	private static pWMAFileDocumentType DEFAULT;

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized pWMAFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pWMAFileDocumentType();
		}
		return DEFAULT;
	}
	
}
