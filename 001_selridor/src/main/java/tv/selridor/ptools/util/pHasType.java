package tv.selridor.ptools.util;

/**
 * Objects that carry a type string used for classification.
 */
public interface pHasType {

    /**
     * Get the type assigned to this object that helps in classification
     *
     * @return A type identifying this object
     */
    public String getType();
}
