/*
 * A framework object whose sole constructor just calls the default one.
 */
package tv.selridor.fwrk;

public class pAppServer extends pFrameworkObject
{
    public pAppServer ()
    {
        super();
    }
}
