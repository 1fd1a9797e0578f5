/*
 * Derives a year from the show's first-aired value by keeping only the text before the first '-'.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.string.pString;

final class ShowYear extends ShowValueProvider
{
	ShowYear(final pTTVDBPlugin outerParent, final String id, final String propertyID)
	{
		super(id, propertyID);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final String resolve(final pTVShows_Season season, final TtvdbShow show, final String propertyID)
	{
		final String year = super.resolve(season, show, propertyID);

		if (pString.isValid(year))
		{
			final int ndx = year.indexOf('-');

			// For "2005-09-22" ndx is 4 and "2005" is returned. If the text before the dash is not
			// valid, the result is null.
			if (pString.isValid(year, 0, ndx))
			{
				return year.substring(0, ndx);
			}
		}
		return null;
	}
}
