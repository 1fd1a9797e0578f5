package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has Editable Properties Interface
 * </p>
 * <p>
 * Description: interface for objects that support a setProperty() method
 * </p>
 */
public interface pHasEditableProperties
{
    /**
     * Sets property p_key to p_value; implementations decide which keys apply.
     */
    public void setProperty(final String p_key, final String p_value);
}
