package tv.selridor.fwrk.tmdb;

final class TmdbSecondFieldProvider extends TmdbMediaProvider
{
    TmdbSecondFieldProvider(pTMDBPlugin plugin, String id, String key)
    {
        // No key is needed, since extractValue is overridden and ignores it.
        super(id, null);
    }

    @Override
    public final String extractValue(Movie movies_Media)
    {
        return movies_Media != null ? pTMDBPlugin.formatImageUris
            (movies_Media.getSecondField()): null;
    }
}
