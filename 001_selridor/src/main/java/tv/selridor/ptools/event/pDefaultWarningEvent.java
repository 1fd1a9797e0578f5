/*
 * Holds the same data and gives the same JSON output as pDefaultErrorEvent; only the added
 * pWarningEvent type sets it apart from an error event.
 */
package tv.selridor.ptools.event;

/**
 * <pre>
 * Warning event Interface <code>pWarningEvent</code> default implementation.
 * </pre>
 */
public class pDefaultWarningEvent extends pDefaultErrorEvent implements pWarningEvent
{
    public pDefaultWarningEvent(Throwable p_ex)
    {
        super(p_ex);
    }

    public pDefaultWarningEvent(Throwable p_ex, String p_context, Object[] p_userdata)
    {
        super(p_ex, p_context, p_userdata);
    }
}
