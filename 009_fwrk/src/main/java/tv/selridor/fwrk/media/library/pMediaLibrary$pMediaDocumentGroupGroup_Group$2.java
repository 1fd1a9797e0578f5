/*
 * Filtered list union for a pMediaDocumentGroupGroup_Group. accept() admits only
 * pMediaDocumentGroupGroup objects that the owner's isChildren reports as children and refuses
 * anything else; hasFilters() always returns true.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.util.pFastListUnion;

class pMediaLibrary$pMediaDocumentGroupGroup_Group$2 extends pFastListUnion
{

	final pMediaLibrary.pMediaDocumentGroupGroup_Group owner;

	pMediaLibrary$pMediaDocumentGroupGroup_Group$2(final pMediaLibrary.pMediaDocumentGroupGroup_Group owner)
	{
		super();
		this.owner = owner;
	}

	public boolean accept(final Object object)
	{
		if (object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
		{
			return owner.isChildren((pMediaLibrary.pMediaDocumentGroupGroup) object);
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
