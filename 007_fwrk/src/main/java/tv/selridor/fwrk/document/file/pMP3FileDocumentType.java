/*
 * Provides one lazily created, shared instance of this MP3 file document type.
 */
package tv.selridor.fwrk.document.file;

public class pMP3FileDocumentType extends pFileDocumentTypeImpl {
	private static pMP3FileDocumentType DEFAULT;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized pMP3FileDocumentType getDefaultInstance() {
		if (DEFAULT == null)
			DEFAULT = new pMP3FileDocumentType();
		return DEFAULT;
	}
}
