/*
 * Lists web addresses for a Discogs artist, with the artist page built from its ID first, followed
 * by the artist's own URL fields.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;

final class SiteUrisMetadata extends JsonFieldStringProvider
{
	SiteUrisMetadata(pDiscogsPlugin owner, String name, String fieldName)
	{
		super(name, null);
	}

	@Override
	public final String extractValue(DiscogsArtist an)
	{
		if (an != null)
		{
			pBaseStringBuilder result = new pBaseStringBuilder();
			// Generate web site from id.
			result.append("http://www.discogs.com/artist/", an.getID());
			// Add web site url from fields.
			String[] urls = an.getUrls();
			// Blank entries are skipped after trimming.
			for (int i = 0; i < urls.length; i++)
			{
				String uri = urls[i].trim();
				if (pString.isValid(uri))
				{
					if (result.length() > 0)
					{
						result.append(",");
					}
					result.append(uri);
				}
			}

			// The artist page always makes this non-empty, so a non-null artist gives ",<artist
			// page>[,url...]" and only a null artist gives null.
			if (result.length() > 0)
			{
				result.insert(0, ",");
				return result.toString();
			}
		}

		return null;
	}
}
