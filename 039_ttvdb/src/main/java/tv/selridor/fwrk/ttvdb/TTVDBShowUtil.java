/*
 * Binds the generic TV-show utilities to this plugin by supplying the metadata keys for show,
 * season and episode IDs, and the TTVDBClient singleton as the API.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.metadata.tvshow.pTVShowAPI_Client;
import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;

final class TTVDBShowUtil extends pTVShowUtil {

	TTVDBShowUtil(String parentId) {
		super(parentId);
	}

	public final String getTVShowIDKey() {
		return "metadata.ttvdb.id";
	}

	public final pTVShowAPI_Client getAPI() {
		return TTVDBClient.getInstance();
	}

	public final String getTVShowSeasonIDKey() {
		return "metadata.ttvdb.season.id";
	}

	public final String getTVShowEpisodeIDKey() {
		return "metadata.ttvdb.episode.id";
	}
}
