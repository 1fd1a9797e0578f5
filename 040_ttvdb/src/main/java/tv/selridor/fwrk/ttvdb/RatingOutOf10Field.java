/*
 * Formats a season field as a rating: the value the base provider looks up gets "/10" appended, so
 * "8.5" becomes "8.5/10", and null stays null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;

final class RatingOutOf10Field extends SeasonTitleProvider {
	RatingOutOf10Field(final pTTVDBPlugin plugin, final String propertyKey, final String title) {
		super(propertyKey, title);
	}
	
	@Override
	public String lookupSeasonTitle(final pTVShows_Season season, SeriesData series,String title) {

        String title0;
        if ((title0 = super.lookupSeasonTitle(season, series, title)) != null) {
            return title0 + "/10";
        }

        return null;
	}
}
