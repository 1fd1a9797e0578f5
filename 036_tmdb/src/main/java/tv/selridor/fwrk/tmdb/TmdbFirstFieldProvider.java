/*
 * A media provider that uses no key and returns the movie's backdrops formatted by
 * pTMDBPlugin.formatImageUris, or null when there is no movie.
 */
package tv.selridor.fwrk.tmdb;

final class TmdbFirstFieldProvider extends TmdbMediaProvider
{
    TmdbFirstFieldProvider(pTMDBPlugin plugin, String id, String key)
    {
        super(id, null);
    }

    @Override
    public final String extractValue(Movie movie)
    {
        return movie != null ? pTMDBPlugin.formatImageUris
            (movie.getBackdrops()): null;
    }
}
