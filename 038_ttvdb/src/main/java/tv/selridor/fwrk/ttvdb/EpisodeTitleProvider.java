/*
 * Supplies an episode's title as a string value: the retrieved episode data is narrowed to the
 * show's id, and the title it gives is passed through the plugin's formatting.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class EpisodeTitleProvider extends TTVDBStringProvider{
	
	EpisodeTitleProvider(pTTVDBPlugin tvdbPlugin, String name, String aliases) {
		super(name, null);
	}
	
	@Override
	public final String getValue(final pStringProviders$pMainStringProvider stringProvider, final pTVShows_Episode show, EpisodeInfo retrievedInformation){
		if (retrievedInformation != null){
			 return pTTVDBPlugin.formatValue(retrievedInformation.getEpisode().forShow(pTTVDBPlugin.getShowId(show)).getTitle()); 
		}
		// Without retrieved information there is no title to look up, so null is returned.
		return null;
	}

	
}
