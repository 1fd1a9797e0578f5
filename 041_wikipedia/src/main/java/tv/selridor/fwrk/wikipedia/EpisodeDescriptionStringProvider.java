/*
 * Supplies an episode's short description on request: toString casts the object to
 * pTVShows_Episode and returns whatever pWikipediaPlugin.findEpisodeDescription finds, which may
 * be null.
 */
package tv.selridor.fwrk.wikipedia;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class EpisodeDescriptionStringProvider extends pDefaultStringProvider {

	EpisodeDescriptionStringProvider(final pWikipediaPlugin plugin, final String id, final Class type) {
		super(id, type);
	}

	public final String toString(final pMainStringProvider provider, final Object object) {
		return pWikipediaPlugin.findEpisodeDescription((pTVShows_Episode) object);
	}
}
