/*
 * Builds a field string by joining an artist's group list with pipe separators, and gives null
 * when no artist is passed.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.string.pStringList;

final class ArtistNamesField
	extends JsonFieldStringProvider
	{
		ArtistNamesField(pDiscogsPlugin plugin, String sName, String sValue)
		{
			super(sName, sValue);
		}
			@Override
			public final String extractValue(DiscogsArtist da)
			{
				return da != null ? pStringList.toString(da.getGroups(), "|", true) : null;
			}
	}
