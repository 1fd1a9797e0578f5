package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Change Support Host Provider Interface
 * </p>
 * <p>
 * Description: provides a pChangeSupportHost
 * </p>
 */
public interface pHasChangeSupportHost
{
    /**
     * Returns the pChangeSupportHost that serves this object's change support.
     */
    public pChangeSupportHost getChangeSupport();
}
