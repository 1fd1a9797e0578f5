package tv.selridor.fwrk.tmdb;

final class TmdbFirstFieldProvider extends TmdbMediaProvider
{
    TmdbFirstFieldProvider(pTMDBPlugin plugin, String id, String key)
    {
        // The key is null because the overriding extractValue below never reads it.
        super(id, null);
    }

    @Override
    public final String extractValue(Movie movies_Media)
    {
        return movies_Media != null ? pTMDBPlugin.formatImageUris
            (movies_Media.getFirstField()): null;
    }
}
