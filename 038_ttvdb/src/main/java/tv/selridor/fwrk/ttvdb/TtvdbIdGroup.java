/*
 * Renders a media document group, including its children, through the group's default provider
 * string. The object must be a pMediaDocumentGroup or the cast fails.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pStringProviders;

final class TtvdbIdGroup extends pStringProviders.pDefaultStringProvider
{
	@SuppressWarnings("unchecked")
	TtvdbIdGroup(final pTTVDBPlugin outerParent, final String id, final Class cls)
	{
		super(id, cls);
	}

	@Override
	public final String toString(final pStringProviders.pMainStringProvider provider, final Object doc)
	{
		return pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_WITH_CHILDREN.toString(provider,
				(pMediaLibrary.pMediaDocumentGroup) doc);  
	}
}
