package tv.selridor.ptools.event;

import tv.selridor.ptools.util.pSimpleList;

/**
 * <pre>
 * Interface for a list of warnings.
 * </pre>
 */
public interface pWarningEventHandler extends pSimpleList
{
    /**
     * <pre>
     * Adds an warning.
     *
     * @param p_ex        - The warning.
     * @param p_context   - The warning context
     * @param p_userdata  - Optional user data relevant to the warning.
     *
     * @return The uniquedID of the event. null if not added becase p_ex was null.
     * </pre>
     */
    String addWarning(Throwable p_ex, String p_context, Object[] p_userdata);

    /**
     * <pre>
     * Removes all warnings.
     * </pre>
     */
    void clear();
}
