/*
 * A string-keyed, hashtable-backed list of documents whose lastModified comes from the owning
 * document list, so both report one modification time.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.swing.util.pSwingUtil;

class pMediaLibrary$pMediaDocumentList$1 extends pSwingUtil.pDefaultHashtableSimpleList<String, pMediaLibrary.pMediaDocument> {

	final pMediaLibrary.pMediaDocumentList list;

	pMediaLibrary$pMediaDocumentList$1(
		pMediaLibrary.pMediaDocumentList list,
		int initialCapacity
	) {
		super(initialCapacity);
		this.list = list;
	}

	public long lastModified() {

		return list.lastModified();
	}
}
