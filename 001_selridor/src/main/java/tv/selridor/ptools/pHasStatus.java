/*
 * Declares one accessor through which an object exposes its current status as an untyped value.
 */
package tv.selridor.ptools;

public interface pHasStatus
{

   Object getStatus();

}
