/*
 * Background body of the first artist search. The data array holds owner, artist name, album
 * titles and featured album objects; slot 3 carries the objects in and the result or Throwable
 * out, and the caller reads it after join.
 */
package tv.selridor.fwrk.discogs;

import java.util.List;

import tv.selridor.swing.util.pSwingUtil.pRunnable;

final class FullSearchRunnable extends pRunnable
{
	FullSearchRunnable(DiscogsApiClient owner, Object[] data)
	{
		super(data);
	}

	@Override
	public final void run()
	{
		DiscogsApiClient owner = (DiscogsApiClient) this.getData()[0];
		String artistName = (String) this.getData()[1];
		List albums = (List) this.getData()[2];
		Object[] objects = (Object[]) this.getData()[3];

		try
		{
			DiscogsArtist candidate = owner.getArtistByName2(artistName, albums, objects);
			this.getData()[3] = candidate;
		}
		catch (Throwable t)
		{
			this.getData()[3] = t;
		}
	}
}
