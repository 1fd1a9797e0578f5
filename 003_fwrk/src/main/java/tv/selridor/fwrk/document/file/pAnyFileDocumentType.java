package tv.selridor.fwrk.document.file;

/**
 * The Class pAnyFileDocumentType.
 */
public class pAnyFileDocumentType extends pFileDocumentTypeImpl {

	/**
	 * Created on first use and then shared.
	 */
	private static pAnyFileDocumentType DEFAULT;

	/**
	 * <p>getDefaultInstance.</p>
	 *
	 * @return a {@link tv.selridor.fwrk.document.file.pAnyFileDocumentType} object.
	 */
	public static synchronized pAnyFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pAnyFileDocumentType();
		}
		return DEFAULT;
	}
}
