package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has Cache Interface
 * </p>
 * <p>
 * Description: interface for objects that support a clearCache() method
 * </p>
 */
public interface pHasCache
{
    /**
     * Discards whatever data the implementing object keeps cached.
     */
    public void clearCache();
}
