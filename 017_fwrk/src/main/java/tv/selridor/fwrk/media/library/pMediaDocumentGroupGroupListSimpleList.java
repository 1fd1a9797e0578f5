/*
 * Hashtable-backed list of genre groups keyed by String, created with an initial size, that
 * reports its owning group list's modification time as its own.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroupList;
import tv.selridor.swing.util.pSwingUtil;

final class pMediaDocumentGroupGroupListSimpleList extends pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup>
{
	// attributes
	final pMediaDocumentGroupGroupList list;

	// constructors/finalizer
	pMediaDocumentGroupGroupListSimpleList(pMediaDocumentGroupGroupList list, int p_size)
		{
		super(p_size);
		this.list = list;
		}

	// implementation
	public long lastModified()
		{
		return list.lastModified();
		}
}
