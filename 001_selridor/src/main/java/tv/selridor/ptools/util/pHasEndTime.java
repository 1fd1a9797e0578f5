package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P End Time from objects
 * </p>
 */
public interface pHasEndTime
{
    /**
     * End time as a long, readable here and writable through setEndTime.
     */
    public long getEndTime();

    public void setEndTime(final long p_endtime);
}
