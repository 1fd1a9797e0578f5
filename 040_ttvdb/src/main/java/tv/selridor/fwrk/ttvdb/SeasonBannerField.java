/*
 * Returns the season banner image URL from the artwork in the season's language. A season number
 * that is not valid falls back to "1", and a missing season or series gives null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.string.pString;

final class SeasonBannerField extends SeasonTitleProvider {
	SeasonBannerField(final pTTVDBPlugin plugin, final String propertyKey, final String title) {
		super(propertyKey, null);
       
    }
	  @Override
	  public String lookupSeasonTitle(final pTVShows_Season season, SeriesData series, String title) {
	    
	    if((season != null)&&(series != null)){
	    	String tvSeason = pTVShows_Season.getTVShowSeason(season);
	    	if (!pString.isValid(tvSeason))
	    		tvSeason = "1"; 
	    	return pTTVDBPlugin.toImageURL(series.getArtwork(pTTVDBPlugin.getLanguage(season)).getSeasonBanners(tvSeason));

	    }
	    return null;
	  }
}
