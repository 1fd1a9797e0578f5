/*
 * Returns the URL of a series banner image in the season's language, passing no season filter to
 * getSeriesBanners; gives null when no series data is passed.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;

final class ClearSeriesField extends SeasonTitleProvider {
	ClearSeriesField(final pTTVDBPlugin plugin, final String propertyKey, final String title) {
		super(propertyKey, null);
	}
	
	@Override
	public String lookupSeasonTitle(final pTVShows_Season season, SeriesData series, String title) {
	    
		if(series != null ){
			return pTTVDBPlugin.toImageURL(series.getArtwork(pTTVDBPlugin.getLanguage(season)).getSeriesBanners(null));
	    }
	    return null;
	}
}
