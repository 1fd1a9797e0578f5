/*
 * Declares a read-write start time held as a long.
 */
package tv.selridor.ptools.util;

public interface pHasStartTime {

    public long getStartTime();

    public void setStartTime(long p_value);

}
