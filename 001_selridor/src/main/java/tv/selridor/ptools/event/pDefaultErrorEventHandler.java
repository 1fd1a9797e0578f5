/*
 * Keeps error events in a list keyed by event ID. addError either wraps a throwable in an inner
 * event with a fresh random ID or stores a ready-made event under its own ID, and returns that ID
 * for later removal. The inner event can remove itself from this list, and getExceptions collects
 * the throwables of the stored error events.
 */
package tv.selridor.ptools.event;

import java.util.ArrayList;

import tv.selridor.ptools.util.pCanRemove;
import tv.selridor.ptools.util.pCanRemoveChildren;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pHasExceptions;

/**
 * <pre>
 * Default error event handler.
 * </pre>
 */
public class pDefaultErrorEventHandler extends pDefaultHashtableSimpleList<String, pErrorEvent> implements pErrorEventHandler, pCanRemoveChildren
{
    /**
     * <pre>
     * Default implementation of an error event.
     * </pre>
     */
    private class pError_DefaultErrorHandler extends pDefaultErrorEvent implements pCanRemove
    {
        public pError_DefaultErrorHandler(Throwable p_ex, String p_context, Object[] p_userdata)
        {
            super(p_ex, p_context, p_userdata);
        }

        @Override
        public boolean userRemove()
        {
            // Qualified with the outer instance, so the entry keyed by this event's ID is removed
            // from the owning list.
            pDefaultErrorEventHandler.this.remove(getID());
            return true;
        }

        @Override
        public boolean userCanRemove()
        {
            return true;
        }
    }

    @Override
    public String addError(Throwable p_ex, String p_context, Object[] p_data)
    {
        // A null throwable adds nothing, and the caller gets null instead of an ID.
        if (p_ex == null)
        {
            return null;
        }
        return addError(new pError_DefaultErrorHandler(p_ex, p_context, p_data));
    }

    @Override
    public String addError(pErrorEvent p_event)
    {
        put(p_event.getID(), p_event);
        return p_event.getID();
    }

    @Override
    public boolean hasExceptions()
    {
        if (size() > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public Throwable[] getExceptions()
    {
        if (hasExceptions())
        {
            ArrayList<Throwable> i_result = new ArrayList<Throwable>(size());
            for (Object i_cell : getObjectList())
            {
                if (i_cell instanceof pErrorEvent)
                {
                    i_result.add(((pErrorEvent) i_cell).getException());
                }
            }
            // An event added through the second addError may hold a null throwable, which is
            // copied into the result as it is.
            return i_result.toArray(pHasExceptions.THROWABLE_EMPTY_ARRAY);
        }
        return pHasExceptions.THROWABLE_EMPTY_ARRAY;
    }
}
