/*
 * Adds nothing to its parent type: the constructor passes list, documents, key and id straight to
 * pMediaDocumentGroupGroup.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pMediaDocumentGroupGroup_Genre extends pMediaLibrary.pMediaDocumentGroupGroup {
	public pMediaDocumentGroupGroup_Genre(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
	}
}
