package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

final class RatingProvider2 extends TTVDBStringProvider{
	
	RatingProvider2(pTTVDBPlugin tvdbPlugin, String name, String aliases) {
		super(name, aliases);
	}
	
	/*
	 * Uses the value of the parent method and appends "/10" to it, so the rating is shown as x out of 10.
	 */
	@Override
	public final String getValue(final pStringProviders$pMainStringProvider stringProvider, final pTVShows_Episode show, EpisodeInfo retrievedInformation)
	{
		final String rating;
		// A null from the parent stays null, so a bare "/10" never appears. For example, "7.5"
		// becomes "7.5/10".
		if ((rating = super.getValue(stringProvider, show, retrievedInformation)) != null)
			return rating + "/10";
		return null;
	}
}
