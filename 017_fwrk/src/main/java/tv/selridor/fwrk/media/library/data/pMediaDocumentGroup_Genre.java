/*
 * Adds nothing to its parent type: the constructor passes list, documents, key and id straight to
 * pMediaDocumentGroup.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pMediaDocumentGroup_Genre extends pMediaLibrary.pMediaDocumentGroup {
	public pMediaDocumentGroup_Genre(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
	}
}
