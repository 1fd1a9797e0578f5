package tv.selridor.fwrk.media.library;

class pMediaLibrary$pMediaDocumentGroupGroupList_Groups$2 extends pMediaLibrary.pMediaDocumentGroupGroup {

	final pMediaLibrary.pMediaDocumentGroupGroupList_Groups groups;

	pMediaLibrary$pMediaDocumentGroupGroupList_Groups$2(
		pMediaLibrary.pMediaDocumentGroupGroupList_Groups groups,
		pMediaLibrary.pMediaDocumentGroupGroupList p0,
		pMediaLibrary.pMediaDocumentGroupList p1,
		String p2, String p3
	) {
		super(p0, p1, p2, p3);
		this.groups = groups;
	}

	/**
	 * Group-groups made here can always be removed by the user.
	 */
	@Override
	public boolean userCanRemove() {
		return true;
	}
}
