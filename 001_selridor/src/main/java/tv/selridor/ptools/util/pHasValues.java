package tv.selridor.ptools.util;

/**
 * Reads take the attribute as any CharSequence, while writes take the attribute name as a String.
 */
public interface pHasValues {

    /**
     * Objects with specific attributes and values
     *
     * @param p_attribute Attribute whose value should be returned
     * @return value of the parameter
     */
    public Object getValue(CharSequence p_attribute);

    /**
     * Objects with specific attributes and values
     *
     * @param p_variable Attribute whose value should be stored
     * @param p_value Value to store
     */
    public void putValue(String p_variable, Object p_value);
}
