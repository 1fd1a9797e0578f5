package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class SeasonPosterUris.
 */
final class SeasonPosterUris extends SeasonFieldProvider {
	
	/**
 * Instantiates a new season poster uris.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param id the id
 */
SeasonPosterUris(pTTVDBPlugin api,String parentID,String id) {
		// The id is not used. This provider returns season poster uris, not a field value.
		super(parentID,null);
	}
	@Override
	public final String resolveSeasonValue(pHasValues hasValues,TvdbSeries show, String language) {
		if(hasValues != null && show != null) {
			// A missing season falls back to "1". Images are filtered by the item's search
			// languages and come from getSeasonImages.
			String season = pMediaUtil.METADATA_TYPE.SEASON.getProvider().toString(hasValues);
			if(!pString.isValid(season)) season = "1";
			return pTTVDBPlugin.toURIs(show.getImages(pTVShowUtil.getSearchLanguages(hasValues)).getSeasonImages(season));
		}
		return null;
	}
	
}
