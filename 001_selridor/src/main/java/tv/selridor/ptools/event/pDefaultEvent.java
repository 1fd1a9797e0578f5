package tv.selridor.ptools.event;

import java.util.UUID;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.util.pObject;

/**
 * <pre>
 * Default event interface <code>pEvent</code> implementation.
 * </pre>
 */
public class pDefaultEvent extends pDefaultHasID implements pEvent, pObject.pCanDispose
{
    private String m_data_context;
    private long m_data_datetime;
    private Object[] m_data_userdata;

    /**
     * <pre>
     * Constructor.
     *
     * @param p_context   - The context used by a caller of this event to trigger it.
     * @param p_userdata  - Optional user data relevant to the event.
     * </pre>
     */
    public pDefaultEvent(String p_context, Object[] p_userdata)
    {
        // Each event built without an explicit ID gets a fresh random UUID string.
        this(UUID.randomUUID().toString(), p_context, p_userdata);
    }

    /**
     * <pre>
     * Constructor allowing to specify a specific ID.
     *
     * @param p_id        - The unique ID of this event.
     * @param p_context   - The context used by a caller of this event to trigger it.
     * @param p_userdata  - Optional user data relevant to the event.
     * </pre>
     */
    public pDefaultEvent(String p_id, String p_context, Object[] p_userdata)
    {
        super(p_id);
        m_data_context = p_context;
        // Creation time in milliseconds since the epoch, fixed for the life of the event.
        m_data_datetime = System.currentTimeMillis();
        m_data_userdata = p_userdata;
    }

    @Override
    public void dispose()
    {
        // Only the user data is released, so getUserData() returns null afterwards. Context and
        // date remain.
        m_data_userdata = null;
    }

    @Override
    public String getContext()
    {
        return m_data_context;
    }

    @Override
    public long getDateTime()
    {
        return m_data_datetime;
    }

    @Override
    public Object[] getUserData()
    {
        return m_data_userdata;
    }

    @Override
    public String toString()
    {
        // Falls back to the base class representation when no context was given.
        if (m_data_context != null)
        {
            return m_data_context;
        }
        return super.toString();
    }
}
