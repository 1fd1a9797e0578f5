/*
 * Reads the movie's UTF-8 string under the key and returns it with a leading comma, or null when
 * the record is null or the string is invalid.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class SiteUrisProperty extends MediaStringBase
{
	SiteUrisProperty(pTMDBPlugin parent, String id, String key)
	{
		super(id,key);
	}

	@Override
	public String fetchFromRecord(Movie rec)
	{
		String out=null;
		if (rec!=null)
		{
			out = rec.getUTF8String(getKey());
			if (!pString.isValid(out)) out = null;
			else out = ","+out;
		}
		return out;
	}
}
