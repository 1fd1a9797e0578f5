/*
 * Returns the URL of the series fanart artwork in the season's language, or null when no series
 * data is passed; the season is used only to pick the language.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;

final class SeriesTitleField extends SeasonTitleProvider {
	SeriesTitleField(final pTTVDBPlugin plugin, final String propertyKey, final String title) {
		super(propertyKey, null);

    }
	
	@Override
	public String lookupSeasonTitle(final pTVShows_Season season, SeriesData series, String title) {
		if(series != null ){			    	
			return pTTVDBPlugin.toImageURL(series.getArtwork(pTTVDBPlugin.getLanguage(season)).getFanart());
	    }
	    return null;
	}
}
