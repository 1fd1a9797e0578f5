package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has duration from objects
 * </p>
 */
public interface pHasDurationMS
{
    /**
     * Returns the duration as a long count, in milliseconds by name.
     */
    public long getDurationMS();
}
