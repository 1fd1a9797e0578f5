package tv.selridor.ptools.io;

/**
 * Declares two methods taking a file name: setStream, and canDoRollOverNow, which returns a
 * boolean.
 */
public interface pRollOverCondition
{
    public void setStream(String fileName);
    public boolean canDoRollOverNow(String fileName);
}
