/*
 * Media provider that appends "/10" to the field value, so "7.5" becomes "7.5/10"; a null value
 * stays null.
 */
package tv.selridor.fwrk.tmdb;

final class TmdbRatingProvider extends TmdbMediaProvider
{
    TmdbRatingProvider(pTMDBPlugin plugin, String id, String key)
    {
        super(id, key);
    }

    @Override
    public final String extractValue(Movie movie)
    {
        String ret; if ( (ret = super.extractValue(movie)) != null )
            return ret + "/10";

        return null;
    }
}
