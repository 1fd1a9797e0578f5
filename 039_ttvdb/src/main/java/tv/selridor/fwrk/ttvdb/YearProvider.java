package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasValues;

/**
 * The Class YearProvider.
 */
final class YearProvider extends SeasonFieldProvider {
	
	/**
 * Instantiates a new year provider.
 *
 * @param api the api
 * @param parentID the parent ID
 * @param id the id
 */
YearProvider(pTTVDBPlugin api,String parentID,String id) {
		super(parentID,id);
	}

	@Override
	public final String resolveSeasonValue(pHasValues hasValues,TvdbSeries show, String language) {
		String date = super.resolveSeasonValue(hasValues,show,language);
		if(pString.isValid(date)) {
			// Keeps the text before the first dash, so "2008-01-20" gives "2008". Otherwise the
			// result is null.
			int dash = date.indexOf('-',0);
			if(pString.isValid(date,0,dash)) {
				date = date.substring(0, dash);
				return date;				
			}
		}
		return null;
	}

}
