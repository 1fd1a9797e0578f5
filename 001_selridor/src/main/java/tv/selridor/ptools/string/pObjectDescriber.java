package tv.selridor.ptools.string;

/**
 * Describes an object as text.
 */
public interface pObjectDescriber {

    /**
     * Returns the text for p_obj; the default implementation uses toString().
     */
    public String describe(Object p_obj);

}
