/*
 * Builds the comma-led list of encoded poster uris for one season of the show. The season's cached
 * search languages choose which images are fetched, and pTTVDBPlugin.formatEntries does the
 * encoding.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.List;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.string.pString;

final class SeasonPosterUris extends ShowValueProvider
{
	SeasonPosterUris(final pTTVDBPlugin outerParent, final String id, final String cls)
	{
		super(id, null);
	}

	@Override
	public final String resolve(final pTVShows_Season season, final TtvdbShow show, final String id)
	{
		if (season == null || show == null)
		{
			return null;
		}
		String seasonNumber = pTVShows_Season.getTVShowSeason(season);
		
		if (!pString.isValid(seasonNumber))
		{
			// A season without a valid number is treated as season 1, so an empty season value
			// fetches the season 1 posters.
			seasonNumber = "1";
		}
		final List<SearchEntry> seasons = show.getImages(pTTVDBPlugin.getSearchLanguages(season)).getSeasonPosters(
				seasonNumber);

		return pTTVDBPlugin.formatEntries(seasons);
	}
}
