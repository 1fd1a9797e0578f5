package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class EpisodeNumberProvider extends TTVDBStringProvider{
	
	EpisodeNumberProvider(pTTVDBPlugin tvdbPlugin, String name, String aliases) {
		// Aliases are dropped: the superclass always gets null.
		super(name, null);
	}
	
	/*
	 * This will get the actual episode number of the show.
	 */		
	@Override
	public final String getValue(final pStringProviders$pMainStringProvider stringProvider, final pTVShows_Episode show, EpisodeInfo retrievedInformation){
		// Both are required, because the show supplies the id and the info supplies the season.
		if (show != null && retrievedInformation != null){
			String season;
			// Falls back to season 1 when no aired season is known
			if (!pString.isValid(season = retrievedInformation.getString("airedSeason")))
				season = "1";
			
			// The season, possibly the "1" fallback, selects the episode number within this show's
			// seasons.
			return pTTVDBPlugin.formatValue(retrievedInformation.getSeries().getSeasons().forShow(pTTVDBPlugin.getShowId(show)).getEpisodeNumber(season));
		}
		return null;
	}
}
