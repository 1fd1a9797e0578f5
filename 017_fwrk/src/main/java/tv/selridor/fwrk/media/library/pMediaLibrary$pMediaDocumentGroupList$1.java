/*
 * A string-keyed, hashtable-backed list of document groups whose lastModified is taken from the
 * owning group list, so both report the same modification time.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.swing.util.pSwingUtil;

class pMediaLibrary$pMediaDocumentGroupList$1 extends pSwingUtil.pDefaultHashtableSimpleList<String, pMediaLibrary.pMediaDocumentGroup> {

	final pMediaLibrary.pMediaDocumentGroupList list;

	pMediaLibrary$pMediaDocumentGroupList$1(
		pMediaLibrary.pMediaDocumentGroupList list,
		int initialCapacity
	) {
		super(initialCapacity);
		this.list = list;
	}

	public long lastModified() {

		return list.lastModified();
	}
}
