/*
 * Supplies a series' network name by reading the "network" field of the retrieved series data,
 * returned as is without formatting.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class NetworkStringProvider extends TTVDBStringProvider{
	
	NetworkStringProvider(pTTVDBPlugin tvdbPlugin, String name, String aliases) {
		super(name, aliases);
	}

	@Override
	public final String getValue(final pStringProviders$pMainStringProvider stringProvider, final pTVShows_Episode show, EpisodeInfo retrievedInformation) {
		if (retrievedInformation != null)
		{
			return retrievedInformation.getSeries().getString("network");
		}
		// Null when nothing was retrieved.
		return null;
	}
}
