package tv.selridor.ptools.event;

import tv.selridor.ptools.util.pHasExceptions;
import tv.selridor.ptools.util.pSimpleList;

/**
 * <pre>
 * Interface for a list of errors/exceptions.
 * </pre>
 */
public interface pErrorEventHandler extends pSimpleList, pHasExceptions
{
    /**
     * <pre>
     * Adds an error to the list.
     *
     * @param p_ex        - The error.
     * @param p_context   - The error context
     * @param p_userdata  - Optional user data relevant to the error.
     *
     * @return The uniquedID of the event. null if not added becase p_ex was null.
     * </pre>
     */
    String addError(Throwable p_ex, String p_context, Object[] p_userdata);

    /**
     * <pre>
     * Adds an error event.
     *
     * @param p_event - The error event.
     * </pre>
     */
    String addError(pErrorEvent p_event);

    /**
     * <pre>
     * Overrides the remove method to return an object type that better matches what's stored.
     * </pre>
     */
    pEvent remove(String key);

    /**
     * <pre>
     * Removes all errors/exceptions.
     * </pre>
     */
    void clear();
}
