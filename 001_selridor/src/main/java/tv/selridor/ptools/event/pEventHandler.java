package tv.selridor.ptools.event;

import tv.selridor.ptools.util.pSimpleList;

/**
 * <pre>
 * Generic event handler.
 * </pre>
 */
public interface pEventHandler extends pSimpleList
{
    /**
     * <pre>
     * Add a new event.
     *
     * @param p_context - The event context.
     * @param p_data    - All user data relevant to the event.
     *
     * @return The unique ID of the event. Returns null if unable to create the event.
     * </pre>
     */
    String addEvent(String p_context, Object[] p_data);

    /**
     * <pre>
     * Removes all events.
     * </pre>
     */
    void clear();
}
