/*
 * Resets a season's cached show and search languages by writing empty strings under their keys.
 * The next pTTVDBPlugin.findShow and getSearchLanguages calls then find no usable cached value and
 * look both up again.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.string.pStringProviders;

final class ClearAllSeasonTempData extends pStringProviders.pDefaultStringProvider
{
	ClearAllSeasonTempData(final pTTVDBPlugin outerParent, final String id, final Class cls)
	{
		super(id, cls);
	}

	@Override
	public final String toString(final pStringProviders.pMainStringProvider provider, final Object object)
	{
		final pTVShows_Season parent = (pTVShows_Season) object;
		parent.putValue("pTTVDBApi.pTVShow", "");
		parent.putValue("pSearchLanguages", "");
		// Returns null, since the provider is run for its effect on the season and not for any
		// text.
		return null;
	}
}
