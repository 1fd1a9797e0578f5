/*
 * Appends "/10" to the value the parent provider looks up for the episode under its data key, so a
 * stored "8.4" becomes "8.4/10"; when that lookup gives null, null is returned unchanged.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class RatingStringProvider extends EpisodeTitleStringProvider
{
	RatingStringProvider(pTTVDBPlugin plugin, String id, String nameDataKey)
	{
		super(id, nameDataKey);
	}

	@Override
	public final String lookupEpisodeTitle(pMainStringProvider baseStringProvider,
			pTVShows_Episode episode, TVEpisode episodeMatch)
	{
		String rating;
		if ((rating = super.lookupEpisodeTitle(baseStringProvider, episode, episodeMatch)) != null) {
			rating = (rating+"/10");
		}

		return rating;
	}

}
