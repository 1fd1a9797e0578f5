package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has Added Date Interface
 * </p>
 * <p>
 * Description: interface for objects that have an added date
 * </p>
 */
public interface pHasAddedDate
{
    /**
     * Returns the added date as a long; implementations set its unit.
     */
    public long getAdded();
}
