package tv.selridor.ptools.event;

import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;

/**
 * <pre>
 * Error event interface <code>pErrorEvent</code> default implementation.
 * </pre>
 */
public class pDefaultErrorEvent extends pDefaultEvent implements pErrorEvent, pString.pHasJSONString
{
	/**
	 * Held apart from the user data so dispose() can drop it; getException() then returns null.
	 */
	private Throwable m_data_exception;

    /**
     * <pre>
     * Constructor.
     *
     * @param p_ex        - The error stored in this event.
     * </pre>
     */
    public pDefaultErrorEvent(Throwable p_ex)
    {
        // No context or user data; the base class gives the event a random UUID string as its ID.
        this(p_ex, null, null);
    }

    /**
     * <pre>
     * Constructor.
     *
     * @param p_ex        - The error stored in this event.
     * @param p_context   - The context in which the method was when this error occurred.
     * @param p_userdata  - Optional user data relevant to the error.
     * </pre>
     */
    public pDefaultErrorEvent(Throwable p_ex, String p_context, Object[] p_userdata)
    {
        super(p_context, p_userdata);
        m_data_exception = p_ex;
    }

    /**
     * <pre>
     * Constructor that allows you to specify an ID for this error.
     *
     * @param p_id        - The unique ID of this error.
     * @param p_ex        - The error stored in this event.
     * @param p_context   - The context in which the method was when this error occurred.
     * @param p_userdata  - Optional user data relevant to the error.
     * </pre>
     */
    public pDefaultErrorEvent(String p_id, Throwable p_ex, String p_context, Object[] p_userdata)
    {
        super(p_id, p_context, p_userdata);
        m_data_exception = p_ex;
    }

    @Override
    public void dispose()
    {
        // Clears the exception first, then lets the base class drop the user data. ID, context and
        // date stay readable.
        m_data_exception = null;
        super.dispose();
    }

    @Override
    public Throwable getException()
    {
        return m_data_exception;
    }

    @Override
    public String toString()
    {
        // The exception's message takes precedence over the context, though that message may
        // itself be null.
        if (m_data_exception != null)
        {
            return m_data_exception.getLocalizedMessage();
        }
        return super.toString();
    }

    @Override
    public String toJSONString()
    {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    @Override
    public void append(pJSONObjectBuilder p_builder)
    {
        p_builder.addMember("id", getID());
        p_builder.addMember("context", getContext());
        p_builder.addDateMember("date", getDateTime());
        // A pException contributes its safe text, or its plain message when that text fails
        // pString.isValid. Any other throwable contributes toString(), which is the class name
        // plus the message.
        Throwable ex = getException();
        if (ex instanceof pException) {
            String i_text = ((pException)ex).getSafeText();
            if (!pString.isValid(i_text)) {
                i_text = ex.getMessage();
            }
            p_builder.addMember("exception", i_text);
        } else if (ex != null) {
            p_builder.addMember("exception", ex.toString());
        }
    }
}
