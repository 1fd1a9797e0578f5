package tv.selridor.ptools.event;

/**
 * <pre>
 * Function that allows the implementing object to provide a {@link pErrorEventHandler pErrorEventHandler}.
 * </pre>
 */
public interface pHasErrorEventHandler
{
    /**
     * <pre>
     * Get the errors this object generated since instanciation.
     *
     * @return The errors.
     * </pre>
     */
    pErrorEventHandler getErrorEventHandler();
}
