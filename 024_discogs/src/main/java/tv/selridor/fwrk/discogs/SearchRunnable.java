/*
 * Background body of the fallback artist search. Data slots are owner, display name, and a list
 * alternating song title and album name; slot 3 receives the match, null, or the Throwable thrown.
 */
package tv.selridor.fwrk.discogs;

import java.util.List;

import tv.selridor.swing.util.pSwingUtil.pRunnable;

final class SearchRunnable extends pRunnable
{
	SearchRunnable(DiscogsApiClient owner, Object[] data)
	{
		super(data);
	}

	@Override
	public final void run()
	{
		DiscogsApiClient owner = (DiscogsApiClient) this.getData()[0];
		String artistName = (String) this.getData()[1];
		List songs = (List) this.getData()[2];

		try
		{
			DiscogsArtist candidate = owner.getArtistByVariousTracks2(artistName, songs);
			this.getData()[3] = candidate;
		}
		catch (Throwable t)
		{
			this.getData()[3] = t;
		}
	}
}
