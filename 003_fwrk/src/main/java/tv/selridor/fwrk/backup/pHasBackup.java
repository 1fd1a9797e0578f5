/*
 * Lets an object hand out the pBackup that acts for it.
 */
package tv.selridor.fwrk.backup;

public interface pHasBackup
{
    public pBackup getBackup();
}
