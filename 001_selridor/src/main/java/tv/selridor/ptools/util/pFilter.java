package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Filter
 * </p>
 */
public interface pFilter
{
    /**
     * Returns true if p_object passes; implementations decide which types they accept.
     */
    public boolean accept(Object p_object);
}
