package tv.selridor.ptools.event;

import tv.selridor.ptools.data.pHasID;

/**
 * <pre>
 * Generic event interface
 * </pre>
 */
public interface pEvent extends pHasID
{
    /**
     * <pre>
     * Get the context of this event. Usually this is the method where the error occurred, a user action ...etc.
     *
     * @return The context of the event.
     * </pre>
     */
    String getContext();

    /**
     * <pre>
     * Get the date and time this event was instanciated.
     *
     * @return The date and time this error was instanciated. Returned as milliseconds.
     * </pre>
     */
    long getDateTime();

    /**
     * <pre>
     * Get any user data relative to this event, such as the values that were sent to the method
     * that generated the error.
     *
     * @return any user supplied data.
     * </pre>
     */
    Object[] getUserData();
}
