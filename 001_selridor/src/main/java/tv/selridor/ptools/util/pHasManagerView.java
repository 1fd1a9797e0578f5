package tv.selridor.ptools.util;

/**
 * Interface to indicate a container of pManagerView
 */
public interface pHasManagerView {

    /**
     * Creates a new pManagerView
     *
     * @return if it was able to create the pManagerView
     */
    public boolean createManagerView();

    /**
     * Retrieve a pManagerView associated if created before
     *
     * @return pManagerView if created before or null
     */
    public pManagerView getManagerView();

}
