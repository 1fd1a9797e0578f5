package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has duration from objects
 * </p>
 */
public interface pHasDuration
{
    /**
     * Returns the duration as a pDuration; pHasDurationMS gives a long.
     */
    public pDuration getDuration();
}
