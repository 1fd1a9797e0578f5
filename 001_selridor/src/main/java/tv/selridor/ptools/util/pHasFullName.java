package tv.selridor.ptools.util;

/**
 * Objects that carry a long, natural-language name used for display and for sorting.
 */
public interface pHasFullName {

    /**
     * Get the long name that identifies this object in natural language
     *
     * @return A long name identifying this object
     */
    public String getFullName();
}
