/*
 * A union-list filter that accepts a group-of-groups only when the owning group says, through
 * isChildren, that it is one of its children, and rejects any other object. hasFilters returning
 * true marks the filter as active.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.util.pFastListUnion;

class pMediaLibrary$pMediaDocumentGroupGroup_Group$1 extends pFastListUnion {

	final pMediaLibrary.pMediaDocumentGroupGroup_Group group;

	pMediaLibrary$pMediaDocumentGroupGroup_Group$1(
		pMediaLibrary.pMediaDocumentGroupGroup_Group group
	) {
		this.group = group;
	}

	@Override
	public boolean accept(Object p_object) {
		if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
			return (group.isChildren((pMediaLibrary.pMediaDocumentGroupGroup) p_object));
		}
		return false;
	}

	public boolean hasFilters() {
		return true;
	}
}
