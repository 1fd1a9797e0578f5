/*
 * Stores warnings in a list keyed by a fresh random event ID. addWarning wraps each non-null
 * throwable in an inner event that can remove itself from the list, and returns its ID, or null
 * for a null throwable.
 */
package tv.selridor.ptools.event;

import tv.selridor.ptools.util.pCanRemove;
import tv.selridor.ptools.util.pCanRemoveChildren;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;

/**
 * <pre>
 * Default warning event handler implementation.
 * </pre>
 */
public class pDefaultWarningEventHandler extends pDefaultHashtableSimpleList<String, pEvent> implements pWarningEventHandler, pCanRemoveChildren
{
    /**
     * <pre>
     * Default implementation of an warning event.
     * </pre>
     */
    private class pWarning_pDefaultWarningHandler extends pDefaultErrorEvent implements pCanRemove
    {
        public pWarning_pDefaultWarningHandler(Throwable p_ex, String p_context, Object[] p_userdata)
        {
            // The inner event extends pDefaultErrorEvent, not pDefaultWarningEvent, so stored
            // entries are error events but not pWarningEvent instances.
            super(p_ex, p_context, p_userdata);
        }

        @Override
        public boolean userRemove()
        {
            remove(getID());
            return true;
        }

        @Override
        public boolean userCanRemove()
        {
            return true;
        }
    }

    @Override
    public String addWarning(Throwable p_ex, String p_context, Object[] p_data)
    {
        if (p_ex == null)
        {
            return null;
        }
        pEvent i_event = new pWarning_pDefaultWarningHandler(p_ex, p_context, p_data);
        put(i_event.getID(), i_event);
        return i_event.getID();
    }
}
