package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class PosterStringProvider extends TTVDBStringProvider{
	
	PosterStringProvider(pTTVDBPlugin tvdbPlugin, String name, String aliases) {
		super(name, aliases);
	}

	/*
	 * Returns the poster entry of the show, prefixed with a comma, or null when none is available.
	 */
	@Override
	public final String getValue(final pStringProviders$pMainStringProvider stringProvider, final pTVShows_Episode show, EpisodeInfo retrievedInformation){
		// Without retrieved information there is nothing to look up, so the provider yields null.
		if (retrievedInformation != null)
		{
			final String poster;
			// The context is built from this episode info, its API cast to ShowFinder, and its
			// JSON object. A null entry also yields null.
			if ((poster = pTTVDBPlugin.formatEntry(new EntryContext(retrievedInformation, (ShowFinder) retrievedInformation.getApi(), retrievedInformation.getJSONObject(), EntryType.POSTER))) != null)
				return "," + poster;
		}
		return null;
	}
}
