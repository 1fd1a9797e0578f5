/*
 * A removable document group. It passes its list, documents, key and id unchanged to the parent
 * constructor, keeps the owning groups list in a field, and always allows the user to remove it.
 */
package tv.selridor.fwrk.media.library;

class pMediaLibrary$pMediaDocumentGroupList_Groups$2 extends pMediaLibrary.pMediaDocumentGroup {

	final pMediaLibrary.pMediaDocumentGroupList_Groups groups;

	pMediaLibrary$pMediaDocumentGroupList_Groups$2(
		pMediaLibrary.pMediaDocumentGroupList_Groups groups,
		pMediaLibrary.pMediaDocumentGroupList p_list,
		pMediaLibrary.pMediaDocumentList p_docs,
		pMediaLibrary.pGroupKey p_key, String p_id
	) {
		super(p_list, p_docs, p_key, p_id);
		this.groups = groups;
	}

	@Override
	public boolean userCanRemove() {
		return true;
	}
}
