/*
 * Filtered list union for a pMediaDocumentGroup_Group. accept() admits only pMediaDocumentGroup
 * objects that the owner's isChildren reports as children, and hasFilters() always returns true.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.util.pFastListUnion;

class pMediaLibrary$pMediaDocumentGroup_Group$2 extends pFastListUnion
{

	final pMediaLibrary.pMediaDocumentGroup_Group owner;

	pMediaLibrary$pMediaDocumentGroup_Group$2(final pMediaLibrary.pMediaDocumentGroup_Group owner)
	{
		super();
		this.owner = owner;
	}

	public boolean accept(final Object object)
	{
		if (object instanceof pMediaLibrary.pMediaDocumentGroup)
		{
			return owner.isChildren((pMediaLibrary.pMediaDocumentGroup) object);
		}
		else
		{
			return false;
		}
	}

	public boolean hasFilters()
	{
		return true;
	}

}
