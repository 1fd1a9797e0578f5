package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class SeasonBannerUris.
 */
final class SeasonBannerUris extends SeasonFieldProvider {
	
	/**
 * Instantiates a new season banner uris.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param id the id
 */
SeasonBannerUris(pTTVDBPlugin api,String parentID,String id) {
		// The id is not used. This provider returns season banner uris, not a field value.
		super(parentID,null);
	}
	@Override
	public final String resolveSeasonValue(pHasValues hasValues,TvdbSeries show, String language) {
		if(hasValues != null && show != null) {
			// A missing season falls back to "1". Images are filtered by the item's search
			// languages and come from getSeriesImages.
			String season = pMediaUtil.METADATA_TYPE.SEASON.getProvider().toString(hasValues);
			if(!pString.isValid(season)) season = "1";
			return pTTVDBPlugin.toURIs(show.getImages(pTVShowUtil.getSearchLanguages(hasValues)).getSeriesImages(season));
		}
		return null;
	}
	
}
