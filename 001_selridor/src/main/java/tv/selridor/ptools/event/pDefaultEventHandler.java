/*
 * Collects plain events, errors and warnings in one list keyed by event ID, and serves as event,
 * error and warning handler at once. Errors whose user data carries an "exid" pair are logged
 * once. addError records the exid against the new event's ID in a lazily created index and returns
 * the existing ID for repeats. remove drops the index entry when that event goes, so the same exid
 * can be logged again. getExceptions and hasExceptions see both errors and warnings, because
 * warning events are error events too.
 */
package tv.selridor.ptools.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pCanRemove;
import tv.selridor.ptools.util.pCanRemoveChildren;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pHasExceptions;

/**
 * <pre>
 * Default event handler implementation.
 * </pre>
 */
public class pDefaultEventHandler extends pDefaultHashtableSimpleList<String, pEvent> implements pEventHandler, pErrorEventHandler, pWarningEventHandler, pCanRemoveChildren
{
    /**
     * One shared handler returned by getDefaultInstance, so everything stored there is visible to
     * every caller of it.
     */
    private static final pDefaultEventHandler DEFAULT = new pDefaultEventHandler();

    /**
     * <pre>
     * Default implementation of an event.
     * </pre>
     */
    private class pEvent_DefaultEventHandler extends pDefaultEvent implements pCanRemove
    {
        public pEvent_DefaultEventHandler(String p_context, Object[] p_userdata)
        {
            super(p_context, p_userdata);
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
    /**
     * <pre>
     * Default implementation of an error event.
     * </pre>
     */
    private class pErrorEvent_DefaultEventHandler extends pDefaultErrorEvent implements pCanRemove
    {
        public pErrorEvent_DefaultEventHandler(Throwable p_ex, String p_context, Object[] p_userdata)
        {
            super(p_ex, p_context, p_userdata);
        }

        public pErrorEvent_DefaultEventHandler(String p_id, Throwable p_ex, String p_context, Object[] p_userdata)
        {
            super(p_id, p_ex, p_context, p_userdata);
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

    /**
     * <pre>
     * Default implementation of an warning event.
     * </pre>
     */
    private class pWarningEvent_DefaultEventHandler extends pDefaultWarningEvent implements pCanRemove
    {
        public pWarningEvent_DefaultEventHandler(Throwable p_ex, String p_context, Object[] p_userdata)
        {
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

    /**
     * Maps an exid to the ID of the event first logged with it; it stays null until the first
     * error with an exid arrives.
     */
    private HashMap<String, String> m_index_exid;

    public pDefaultEventHandler()
    {
    }

    @Override
    public pEvent remove(String p_key)
    {
        // The entry is removed before the index is touched, so the index is cleaned only for an
        // event that was really present.
        pEvent i_result = super.remove(p_key);
        synchronized (this)
        {
            if (m_index_exid != null && i_result != null)
            {
                String i_exid = getEXID(i_result.getUserData());
                // The key check keeps the mapping when the removed event merely shares the exid
                // without owning it, for example an event stored through addError(pErrorEvent),
                // which is never indexed.
                if (i_exid != null && p_key.equals(m_index_exid.get(i_exid)))
                {
                    m_index_exid.remove(i_exid);
                }
            }
        }
        return i_result;
    }

    // get the exception id to avoid duplicate errors from being logged
    private String getEXID(Object[] p_data)
    {
        if (p_data != null)
        {
            int i_len = p_data.length;
            for (int i = 0; i < i_len; i++)
            {
                // Every position is tested, not only even ones, so user data is read as loose
                // key/value pairs: {"k", "exid", "E2"} yields "E2", and {"exid", "E1", "x", 5}
                // yields "E1".
                if (p_data[i] != null && p_data[i].equals("exid"))
                {
                    // An "exid" at the end, or one followed by null or by a value failing
                    // pString.isValid, is skipped and the scan goes on.
                    if (i + 1 < i_len)
                    {
                        if (p_data[i + 1] != null)
                        {
                            String i_exid = p_data[i + 1].toString();
                            if (pString.isValid(i_exid))
                            {
                                return i_exid;
                            }
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public String addEvent(String p_context, Object[] p_data)
    {
        if (p_context == null)
        {
            return null;
        }
        pEvent i_event = new pEvent_DefaultEventHandler(p_context, p_data);
        put(i_event.getID(), i_event);
        return i_event.getID();
    }

    @Override
    public String addError(Throwable p_ex, String p_context, Object[] p_data)
    {
        if (p_ex == null)
        {
            return null;
        }

        // get the error id. If we have an exid then we need
        // to check if this exception has already been logged...
        // if it has then get the ID of it and use it so we don't log the same thing many times.
        String i_event_id = UUID.randomUUID().toString();
        // Without an exid the error is always stored as a new event.
        String i_exid = getEXID(p_data);
        if (i_exid != null)
        {
            synchronized (this)
            {
                if (m_index_exid == null)
                {
                    m_index_exid = new HashMap<String, String>();
                    m_index_exid.put(i_exid, i_event_id);
                }
                else
                {
                    if (m_index_exid.containsKey(i_exid))
                    {
                        // A repeated exid returns the ID of the first event and stores nothing, so
                        // the new throwable and context are dropped.
                        return m_index_exid.get(i_exid);
                    }
                    m_index_exid.put(i_exid, i_event_id);
                }
            }
        }

        // The constructor taking an ID is used so the stored event carries the same ID that was
        // put in the index.
        pEvent i_event = new pErrorEvent_DefaultEventHandler(i_event_id, p_ex, p_context, p_data);
        put(i_event.getID(), i_event);
        return i_event.getID();
    }

    @Override
    public String addError(pErrorEvent p_event)
    {
        // Stored as given, with no exid check and no index entry.
        put(p_event.getID(), p_event);
        return p_event.getID();
    }

    @Override
    public String addWarning(Throwable p_ex, String p_context, Object[] p_data)
    {
        if (p_ex == null)
        {
            return null;
        }
        // Warnings are not deduplicated by exid, but because they are error events, getExceptions
        // counts them.
        pEvent i_event = new pWarningEvent_DefaultEventHandler(p_ex, p_context, p_data);
        put(i_event.getID(), i_event);
        return i_event.getID();
    }

    @Override
    public boolean hasExceptions()
    {
        // Builds the whole array just to test its length. Events from addEvent are not counted, so
        // a list holding only those reports false.
        if (getExceptions().length > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public Throwable[] getExceptions()
    {
        ArrayList<Throwable> i_result = new ArrayList<Throwable>(size());
        for (Object i_cell : getObjectList())
        {
            if (i_cell instanceof pErrorEvent)
            {
                // Example: one addEvent, one addError and one addWarning give an array of two
                // throwables.
                i_result.add(((pErrorEvent) i_cell).getException());
            }
        }
        return i_result.toArray(pHasExceptions.THROWABLE_EMPTY_ARRAY);
    }

    @Override
    public String toString()
    {
        return "Events";
    }

    public static pDefaultEventHandler getDefaultInstance()
    {
        return DEFAULT;
    }
}
