/*
 * Supplies an episode's long description through the same lookup as the short one: toString casts
 * the object to pTVShows_Episode and returns pWikipediaPlugin.findEpisodeDescription's result,
 * possibly null.
 */
package tv.selridor.fwrk.wikipedia;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class EpisodeLongDescriptionStringProvider extends pDefaultStringProvider {

	EpisodeLongDescriptionStringProvider(final pWikipediaPlugin plugin, final String id, final Class type) {
		super(id, type);
	}

	public final String toString(final pMainStringProvider provider, final Object object) {
		return pWikipediaPlugin.findEpisodeDescription((pTVShows_Episode) object);
	}
}
