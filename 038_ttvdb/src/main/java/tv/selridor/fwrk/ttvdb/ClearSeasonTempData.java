/*
 * Clears the season's temporary lookup data by storing empty strings under the show and
 * search-language keys. That value is neither a show, pObject.NULL nor a pException, so findShow
 * searches again on its next call.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.string.pStringProviders;

final class ClearSeasonTempData extends pStringProviders.pDefaultStringProvider
{
	ClearSeasonTempData(final pTTVDBPlugin outerParent, final String id, final Class cls)
	{
		super(id, cls);
	}

	@Override
	public final String toString(final pStringProviders.pMainStringProvider provider, final Object object)
	{
		final pTVShows_Season parent = (pTVShows_Season) object;
		parent.putValue("pTTVDBApi.pTVShow", "");
		parent.putValue("pSearchLanguages", "");
		// Returns null because the only result is the change to the season's values.
		return null;
	}
}
