/*
 * Appends /10 to the base string value of a movie, so a base value of 7.5 becomes 7.5/10.
 */
package tv.selridor.fwrk.tmdb;

final class RatingProperty extends MediaStringBase
{
	RatingProperty(pTMDBPlugin parent, String id, String key)
	{
		super(id,key);
	}

	@Override
	public String fetchFromRecord(Movie rec)
	{
		String out = super.fetchFromRecord(rec);
		// A missing value stays null rather than becoming the literal text null/10.
		if (out!=null) out+="/10";
		return out;
	}
}
