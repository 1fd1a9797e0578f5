/*
 * A removable group-of-groups. It passes its list, documents, key and id unchanged to the parent
 * constructor, keeps the owning groups list in a field, and always allows the user to remove it.
 */
package tv.selridor.fwrk.media.library;

class pMediaLibrary$pMediaDocumentGroupGroupList_Groups$2 extends pMediaLibrary.pMediaDocumentGroupGroup {

	final pMediaLibrary.pMediaDocumentGroupGroupList_Groups groups;

	pMediaLibrary$pMediaDocumentGroupGroupList_Groups$2(
		pMediaLibrary.pMediaDocumentGroupGroupList_Groups groups,
		pMediaLibrary.pMediaDocumentGroupGroupList p_list,
		pMediaLibrary.pMediaDocumentGroupList p_docs,
		String p_key, String p_id
	) {
		super(p_list, p_docs, p_key, p_id);
		this.groups = groups;
	}

	@Override
	public boolean userCanRemove() {
		return true;
	}
}
