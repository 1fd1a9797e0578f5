package tv.selridor.fwrk.media.library;

class pMediaLibrary$pMediaDocumentGroupList_Groups$2 extends pMediaLibrary.pMediaDocumentGroup {

	final pMediaLibrary.pMediaDocumentGroupList_Groups groups;

	pMediaLibrary$pMediaDocumentGroupList_Groups$2(
		pMediaLibrary.pMediaDocumentGroupList_Groups groups,
		pMediaLibrary.pMediaDocumentGroupList p0,
		pMediaLibrary.pMediaDocumentList p1,
		pMediaLibrary.pGroupKey p2, String p3
	) {
		super(p0, p1, p2, p3);
		this.groups = groups;
	}

	/**
	 * Groups made here can always be removed by the user.
	 */
	@Override
	public boolean userCanRemove() {
		return true;
	}
}
