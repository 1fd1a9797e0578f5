package tv.selridor.ptools.event;

/**
 * <pre>
 * Interface for an error event
 * </pre>
 */
public interface pErrorEvent extends pEvent
{
    /**
     * <pre>
     * Get the error stored in this event.
     *
     * @return The exception.
     * </pre>
     */
    Throwable getException();
}
