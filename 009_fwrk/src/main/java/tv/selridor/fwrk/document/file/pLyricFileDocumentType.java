package tv.selridor.fwrk.document.file;

/**
 * The lyric file type: plug-ins include their lyric formats in it.
 */
public class pLyricFileDocumentType extends pFileDocumentTypeImpl {

	private static pLyricFileDocumentType DEFAULT;

	/**
	 * Created on first use. Synchronized so concurrent first calls create only one.
	 */
	public static synchronized pLyricFileDocumentType getDefaultInstance() {
		if(DEFAULT == null) {
			DEFAULT = new pLyricFileDocumentType();
		}
		return DEFAULT;
	}

}
