package tv.selridor.ptools.util;

/**
 * An object that can be associated to a name
 */
public interface pHasName {

    /**
     * get Name
     *
     * @return name
     */
    public String getName();
}
