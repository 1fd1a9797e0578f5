/*
 * A one-method contract for backup actions that take a parent Swing component and an error
 * handler.
 */
package tv.selridor.fwrk.backup;

import java.awt.Component;

import tv.selridor.ptools.event.pErrorEventHandler;

public interface pBackup
{
    public void backup(Component p_owner, pErrorEventHandler p_error_handler);
}
