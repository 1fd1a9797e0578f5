/*
 * Keeps one shared instance of this file document type, created lazily on first request under the
 * class lock.
 */
package tv.selridor.fwrk.document.file;

public class pMediaInfo20FileDocumentType extends pFileDocumentTypeImpl {

	private static pMediaInfo20FileDocumentType DEFAULT;

	public static synchronized pMediaInfo20FileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pMediaInfo20FileDocumentType();
		}
		return DEFAULT;
	}
	
}
