/*
 * A union-list filter that accepts a document group only when the owning group says, through
 * isChildren, that it is one of its children, and rejects any other object. hasFilters returning
 * true marks the filter as active.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.util.pFastListUnion;

class pMediaLibrary$pMediaDocumentGroup_Group$1 extends pFastListUnion {

	final pMediaLibrary.pMediaDocumentGroup_Group group;

	pMediaLibrary$pMediaDocumentGroup_Group$1(
		pMediaLibrary.pMediaDocumentGroup_Group group
	) {
		this.group = group;
	}

	@Override
	public boolean accept(Object p_object) {
		if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
			return (group.isChildren((pMediaLibrary.pMediaDocumentGroup) p_object));
		}
		return false;
	}

	public boolean hasFilters() {
		return true;
	}
}
