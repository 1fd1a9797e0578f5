/*
 * Binds the shared TV show helper to TMDB by returning the fixed keys for show, season and episode
 * ids ("metadata.tmdb.id" and its season and episode forms) and the default TMDBApiClient as the
 * API.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.fwrk.metadata.tvshow.pTVShowAPI_Client;
import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;

final class TmdbTVShowUtil extends pTVShowUtil {
	TmdbTVShowUtil(String apiName) {
		super(apiName);
	}
	
	@Override
	public final String getTVShowIDKey() {
		return "metadata.tmdb.id";
	}

	@Override
	public final pTVShowAPI_Client getAPI() {
		return TMDBApiClient.getDefaultInstance();
	}

	@Override
	public final String getTVShowSeasonIDKey() {
		return "metadata.tmdb.season.id";
	}

	@Override
	public final String getTVShowEpisodeIDKey() {
		return "metadata.tmdb.episode.id";
	}
}
