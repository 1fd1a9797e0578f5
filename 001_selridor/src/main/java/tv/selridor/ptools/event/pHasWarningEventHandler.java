package tv.selridor.ptools.event;

/**
 * <pre>
 * Function that allows the implementing object to provide a {@link pWarningEventHandler pWarningEventHandler}.
 * </pre>
 */
public interface pHasWarningEventHandler
{
    /**
     * <pre>
     * Get the warnings this object generated since instanciation.
     *
     * @return The warnings.
     * </pre>
     */
    pWarningEventHandler getWarningEventHandler();
}
