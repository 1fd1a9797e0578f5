package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has Default Value Interface
 * </p>
 * <p>
 * Description: interface for objects that can return a default value
 * </p>
 */
public interface pHasDefaultValue
{
    /**
     * Returns this object's default value as a String.
     */
    public String getDefaultValue();
}
