package tv.selridor.ptools.event;

/**
 * <pre>
 * Interface that allows an object to provide it's internal event handler.
 * </pre>
 */
public interface pHasEventHandler
{
    /**
     * <pre>
     * Get the event handler.
     *
     * @return The event handler.
     * </pre>
     */
    pEventHandler getEventHandler();
}
